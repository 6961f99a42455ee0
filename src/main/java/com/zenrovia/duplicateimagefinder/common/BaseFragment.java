/*
 * Abstract base for the tab fragments hosted in MainActivity, giving them a shared options menu, a
 * selection action mode, the delete dialog and a file viewer. Subclasses supply the layout, the
 * tab name and the selection operations that these shared parts call back into. The activity field
 * is set in onCreateView and is read by every later callback, so those callbacks depend on the
 * view having been created. startActionMode keeps the contextual mode in step with the selection
 * count. Ending the mode clears the selection, hides the floating delete button and drops the
 * stored mode.
 */
package com.zenrovia.duplicateimagefinder.common;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.zenrovia.duplicateimagefinder.Constants;
import com.zenrovia.duplicateimagefinder.DeleteDialogFragment;
import com.zenrovia.duplicateimagefinder.R;
import com.zenrovia.duplicateimagefinder.SmartSelectDialogFragment;
import com.zenrovia.duplicateimagefinder.tabs.MainActivity;
import com.zenrovia.duplicateimagefinder.util.FileUtil;

import java.io.File;

public abstract class BaseFragment
        extends Fragment
{
    private static String TAG = BaseFragment.class.getName();
    /**
     * True and never reassigned in this class, so removeScrollOffSet never adds its listener.
     */
    private static boolean SCROLLING_OFFSET_OFF = true;
    /**
     * For {@link MainActivity}
     */
    public MainActivity activity;
    /*AdMob*/
    protected AdView mAdView;
    /**
     * The {@link RecyclerView} for this fragment
     */
    public RecyclerView recyclerView;
    /**
     * The {@link ProgressBar} for this fragment
     */
    public ProgressBar progressBar;
    /*Action Mode*/
    protected ActionMode mActionMode;

    public enum FILE_SELECTION {
        ALL, DELETED, SELECTED, SELECTED_ON_SD
    };
    /**
     * Decides what the Select All menu item does: with no selection it opens smart select,
     * otherwise it clears the selection.
     */
    protected abstract boolean anyItemSelected();
    /**
     * Gets the tab type name, logged when the tab is opened.
     *
     * @return String
     */
    abstract protected String getTabType();


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Handles Smart Select
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_select_all:
                // With a selection present, the same button works as deselect-all and also ends
                // any open action mode.
                if(!anyItemSelected()) {
                    SmartSelectDialogFragment.newInstance(this).
                            show(activity.getSupportFragmentManager(), "smartSelectDialog");
                } else {
                    selectAll(false);
                    if(mActionMode != null) {
                        mActionMode.finish();
                        mActionMode = null;
                    }
                }
                break;
        }
        // Always returns the superclass result, so handling Select All here does not report the
        // item as consumed.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes the selected items
     */
    abstract public void deleteSelected();

    /**
     * Selects all items
     * @param select true or false
     */
    abstract protected void selectAll(boolean select);

    /**
     * Checks if any item is saved on SD Card
     * @return true or false
     */
    abstract public boolean anySelectedItemOnSDCard();

    /**
     * Gets the number of selected items
     */
    abstract public int getSelectedItemCounts();

    /**
     * ActionMode CallBack
     * This is not available in API < 11
     */

    @SuppressLint("NewApi")
    protected ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.main_menu, menu);
            // When FileUtil.isAndroid5() is true, the delete menu item is removed and the
            // activity's floating delete button is shown instead. The button opens the same delete
            // dialog. Its listener is set again each time a mode is created.
            if(FileUtil.isAndroid5()) {
                menu.removeItem(R.id.action_delete_selected);
                activity.show(activity.fabDeleteButton);
                activity.fabDeleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDeleteDialog();
                    }
                });
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu is left unchanged after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {

                case R.id.action_delete_selected:
                    showDeleteDialog();
                    return true;
                case R.id.action_select_all:
                    // Inside the action mode, Select All only deselects and then ends the mode.
                    selectAll(false);
                    closeActionMode();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, including the back button, so cleanup lives here rather
            // than in each action.
            activity.hide(activity.fabDeleteButton);
            mode.finish();
            selectAll(false);
            closeActionMode();
        }
    };

    /**
     * Finishes and forgets the current mode; does nothing when no mode is open.
     */
    protected void closeActionMode() {
        if(mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Get the layout for this fragment
     *
     * @return the layout resource id
     *
     */
    abstract protected int getFragmentLayout();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Set here rather than in the constructor because getActivity() only returns the host once
        // the fragment is attached.
        activity = (MainActivity) getActivity();
        return inflater.inflate(getFragmentLayout(), container, false);
    }
    /**
     * Set-up and initialize the common views ({@link #recyclerView}
     * and {@link #progressBar}) between the fragments
     *
     * @param view
     *      The view to inflate this fragment
     * @param savedInstanceState
     *      The fragment's previous state, if any
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout from getFragmentLayout is expected to contain ad_view, rv and progressBar.
        // Any missing id leaves its field null.
        mAdView = (AdView)view.findViewById(R.id.ad_view);
        recyclerView = (RecyclerView)view.findViewById(R.id.rv);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);

        // Lets the recycler view's items open the activity's context menu.
        activity.registerForContextMenu(recyclerView);

        Bundle params = new Bundle();
        params.putString("name",getTabType());
        // Records which tab was opened, using the name from getTabType.
        activity.mFirebaseAnalytics.logEvent("open_tab", params);

    }
    /**
     * Overrides removes offset so that user doesn't have to pull down tabs.
     * recyclerView need to set before using
     */

    public void removeScrollOffSet() {
        // Needs recyclerView and its adapter to be set. Scrolling down sets the top padding to
        // toolbar height + 4; scrolling up adds the tabs height too. Example: toolbar 56, tabs 48
        // gives 60 down and 108 up. Padding is only reset when it differs.
        if(!SCROLLING_OFFSET_OFF && recyclerView!= null && recyclerView.getAdapter() != null) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int tabsHeight = activity.tabs.getHeight();
                    int toolbarHeight = activity.toolbar.getHeight();
                    int y = 4 + toolbarHeight;
                    if(dy > 0) {
                        if(recyclerView.getPaddingTop() != y) {
                            recyclerView.setPadding(0, y, 0,0);
                        }
                    } else if(dy < 0) {
                        if(recyclerView.getPaddingTop() != tabsHeight + y) {
                            recyclerView.setPadding(0,y + tabsHeight, 0, 0);
                        }
                    }

                }
            });
        }

    }
    public void showDeleteDialog() {
        DeleteDialogFragment.newInstance(this).
                show(activity.getSupportFragmentManager(), "deleteDialog");
    }

    /**
     * Opens Image with appropriate activity
     */
    public void imageViewer(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        String format = "";
        if (Constants.isImageFile(path)) {
            format = "image/*";
        } else if(Constants.isVideoFile(path)) {
            format = "video/*";
        }
        Uri uri = Uri.fromFile(new File(path));
        intent.setDataAndType(uri, format);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Shown when no installed app can handle the view intent.
            Toast.makeText(getActivity(), "No Application Available to View Image", Toast.LENGTH_SHORT).show();
        }
    }

    public void startActionMode() {
        // Action modes need API 11 or later; on older versions this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            int items = getSelectedItemCounts();
            // A zero count closes the mode. Otherwise a mode is started once and its title is
            // refreshed, e.g. 3 items gives "3 " plus the selected string.
            if(items <= 0) {
                closeActionMode();
            } else {
                if(mActionMode == null) {
                    // The activity may return null here, which the next check guards against
                    // before setting the title.
                    mActionMode = activity.startActionMode(mActionModeCallback);
                }
                if(mActionMode != null) {
                    mActionMode.setTitle(items +" "+getString(R.string.selected));
                }
            }
        }
    }
}
