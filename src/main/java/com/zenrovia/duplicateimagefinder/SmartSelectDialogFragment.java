/*
 * Dialog listing the smartselect options for a duplicates tab. The chosen index is turned into a
 * selection rule by Constants.smartSelectMap() and passed to selectAll(true, ...) on the tab.
 */
package com.zenrovia.duplicateimagefinder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;

import com.zenrovia.duplicateimagefinder.tabs.Audios;
import com.zenrovia.duplicateimagefinder.tabs.Images;

public class SmartSelectDialogFragment extends DialogFragment {
    private static String TAG = SmartSelectDialogFragment.class.getSimpleName();

    /**
     * Static, so the tab set by the latest newInstance call is the one every open dialog acts on.
     */
    static Fragment fragment;

    public static SmartSelectDialogFragment newInstance(Fragment tabsFragment) {
        SmartSelectDialogFragment dialogFragment = new SmartSelectDialogFragment();
        fragment = tabsFragment;
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setItems(R.array.smartselect, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Only Audios and Images tabs are handled; for any other fragment type the choice
                // does nothing.
                if (fragment instanceof Audios) {
                    Audios audios = (Audios) fragment;
                    audios.selectAll(true, Constants.smartSelectMap().get(which));
                }
                if (fragment instanceof Images) {
                    Images images = (Images) fragment;
                    images.selectAll(true, Constants.smartSelectMap().get(which));
                }
            }
        });

        return builder.create();
    }
}
