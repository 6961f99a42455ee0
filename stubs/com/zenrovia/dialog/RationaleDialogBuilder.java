// Stand-in (stubs/) for the maker's dialog builder, which no registry serves: the chain that
// MainActivity calls, on a real AlertDialog. A listener gets the dialog and the tapped button.
package com.zenrovia.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class RationaleDialogBuilder {
    private final Activity activity;
    private AlertDialog.Builder builder;

    private RationaleDialogBuilder(Activity activity) {
        this.activity = activity;
    }

    public static RationaleDialogBuilder with(Activity activity) {
        return new RationaleDialogBuilder(activity);
    }

    public RationaleDialogBuilder newDialog() {
        builder = new AlertDialog.Builder(activity);
        return this;
    }

    public RationaleDialogBuilder setIcon(int iconId) {
        builder.setIcon(iconId);
        return this;
    }

    public RationaleDialogBuilder setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public RationaleDialogBuilder setTitle(CharSequence title) {
        builder.setTitle(title);
        return this;
    }

    public RationaleDialogBuilder setMessage(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    public RationaleDialogBuilder setNegativeButton(int textId, final OnNegativeClickListener listener) {
        builder.setNegativeButton(textId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.clicked(dialog, ((AlertDialog) dialog).getButton(which));
            }
        });
        return this;
    }

    public RationaleDialogBuilder setPositiveButton(int textId, final OnPositiveClickListener listener) {
        builder.setPositiveButton(textId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.clicked(dialog, ((AlertDialog) dialog).getButton(which));
            }
        });
        return this;
    }

    public AlertDialog show() {
        return builder.show();
    }
}
