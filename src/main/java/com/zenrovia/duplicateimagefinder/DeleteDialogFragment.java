/*
 * Confirmation dialog for deleting a tab's selected files. It reads the count and the SD card
 * state from the BaseFragment passed to newInstance, and on Delete it calls that fragment's
 * deleteSelected.
 */
package com.zenrovia.duplicateimagefinder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zenrovia.duplicateimagefinder.common.BaseFragment;

/**
 * Asks before a tab deletes its selected files.
 */
public class DeleteDialogFragment extends DialogFragment {

    /**
     * Static, so every instance shares one target, set by the latest newInstance call.
     */
    static BaseFragment fragment;

    public static DeleteDialogFragment newInstance(BaseFragment tabsFragment) {
        DeleteDialogFragment deleteDialogFragment = new DeleteDialogFragment();
        fragment = tabsFragment;
        return deleteDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The "$$" placeholder in the string resource is replaced by the selected count; with 3
        // files selected, "3" goes in its place.
        String message = getString(R.string.delete_selected_files).replace("$$", fragment.getSelectedItemCounts() + "");
        if (fragment.anySelectedItemOnSDCard()) {
            // The note is appended only when at least one selected file lies on the removable
            // card.
            message += "\n\n" + getString(R.string.delete_sd_card_note);
        }
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        fragment.deleteSelected();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
