/*
 * Animation helper that makes a view rise into place.
 */
package com.zenrovia.duplicateimagefinder.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class ViewUtils {

    /**
     * Slides the view up from its own height into place.
     */
    public static void animSlideUp(View view, Context context) {
        // The view starts shifted down by its own height and ends at its layout position; before
        // layout the height is 0, so nothing visibly moves.
        Animation animation = new TranslateAnimation(0, 0, view.getHeight(), 0);
        animation.setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
        view.startAnimation(animation);
    }
}
