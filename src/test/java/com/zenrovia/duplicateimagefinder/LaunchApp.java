/*
 * Starts the manifest's launcher activity, prints the visible texts of its window and renders that
 * window to a PNG. launch() does the work in order: it resolves the launcher, builds the activity,
 * then calls printTexts on the decor view before drawing the same view into a bitmap. printTexts
 * recurses on its own and shares no state with launch().
 */
package com.zenrovia.duplicateimagefinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host: launches the launcher activity that the manifest names, prints the
 * texts on its screen and saves a PNG of its window to target/screens/. Not part of the tests:
 * run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives the intent of the activity that the manifest marks as
        // the main launcher. It returns null when there is none, and the next line then throws a
        // NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and makes the activity visible, so the decor view is
        // laid out and has a size before it is measured and drawn below.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View window = activity.getWindow().getDecorView();
        System.out.println("Screen " + launcher.getSimpleName() + ", title: " + activity.getTitle());
        printTexts(window);
        File screens = new File("target/screens");
        screens.mkdirs();
        // The file is named after the activity class, with "Activity" removed and in lower case;
        // for example, HomeActivity is saved as home.png.
        File png = new File(screens, launcher.getSimpleName().replace("Activity", "").toLowerCase() + ".png");
        // The bitmap takes the laid-out window size. A width or height of zero would make
        // createBitmap throw. Native graphics mode is what gives the drawn pixels real content.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or gone view stops the walk here, so none of its children are printed, even
        // visible ones.
        if (view.getVisibility() != View.VISIBLE) return;
        // TextView covers its subclasses, such as buttons; views with empty text are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
