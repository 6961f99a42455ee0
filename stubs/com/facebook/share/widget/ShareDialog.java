// Stand-in (stubs/) for Facebook sharing, a sign-in service that is not rebuilt here: it hands
// the link to the system's share chooser instead.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public enum Mode {
        AUTOMATIC
    }

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * The mode argument is ignored here, unlike in the Facebook SDK, where it chooses how the
     * dialog is shown.
     */
    public void show(ShareLinkContent content, Mode mode) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, content.getContentUrl().toString());
        activity.startActivity(Intent.createChooser(send, null));
    }
}
