/*
 * Loads the stored items of one media type from DbHelper on a background task and shows them in a
 * selectable grid, where each cell has a thumbnail, a checkbox and file details. RenderGridAsync
 * builds the ImageAdapter, and the adapter's constructor makes its list and the fragment's
 * gGridItems the same list object. Later pruning in place is therefore seen by both. To delete,
 * ImageAdapter.deleteSelected removes local files at once and queues external SD card files in
 * itemsOnSDCard, then opens a folder-tree picker. onActivityResult deletes the queued files
 * through DocumentFile. Both paths end in afterDelete, which records statistics, and then
 * showRestrictionMessage, which prunes deleted items and refreshes the grid.
 */
package com.zenrovia.duplicateimagefinder.tabs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zenrovia.duplicateimagefinder.Constants;
import com.zenrovia.duplicateimagefinder.DbHelper;
import com.zenrovia.duplicateimagefinder.GridItem;
import com.zenrovia.duplicateimagefinder.R;
import com.zenrovia.duplicateimagefinder.common.BaseFragment;
import com.zenrovia.duplicateimagefinder.util.FileUtil;
import com.zenrovia.duplicateimagefinder.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Images extends BaseFragment {
    /**
     * Log tag used by both the fragment and the adapter when a delete throws.
     */
    static String TAG = Images.class.getSimpleName();
    private static String CATEGORY = Images.class.getSimpleName();
    /**
     * Stays null until RenderGridAsync.doInBackground builds it, so every method that uses it
     * checks for null first.
     */
    ImageAdapter imageAdapter;
    DbHelper dbHelper;
    /**
     * Replaced in the ImageAdapter constructor by the adapter's own list, so pruning either one
     * changes both.
     */
    List gGridItems = new ArrayList();
    /**
     * Defaults to "image" and is overridden by the fragment argument in onCreate. It chooses which
     * rows getItemsByType loads and is sent as file_type in the analytics event.
     */
    private String type = "image";
    /**
     * Filled by ImageAdapter.deleteSelected with selected files on the external SD card, and
     * emptied at the end of onActivityResult.
     */
    List itemsOnSDCard = new ArrayList();

    /**
     * The key is the literal string "Constants.Type", and onCreate reads that same key back.
     */
    public static Images newInstance(String type) {
        Images fragment = new Images();
        Bundle args = new Bundle();
        args.putString("Constants.Type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Drops deleted items and the remaining copy of a checksum whose duplicates were all deleted.
     */
    final void removeDeletedItems(List gridItems) {
        // The first pass collects the checksums that have a deleted item and counts the live items
        // for each checksum.
        Set deletedChecksums = new HashSet();
        Map checksumCount = new HashMap();
        for (Iterator it = gridItems.iterator(); it.hasNext(); ) {
            GridItem gridItem = (GridItem) it.next();
            int count = 1;
            if (gridItem.isDeleted()) {
                deletedChecksums.add(gridItem.getChecksum());
            } else {
                // For example, three live copies of one checksum end the pass with a count of 3,
                // and a deleted copy adds nothing to the count.
                count = checksumCount.containsKey(gridItem.getChecksum()) ? (Integer) checksumCount.get(gridItem.getChecksum()) + 1 : 1;
                checksumCount.put(gridItem.getChecksum(), count);
            }
        }
        // The second pass removes items in place through the iterator. Take checksum A with three
        // items, one of them deleted: the count is 2, so the two live copies stay and only the
        // deleted one goes. If two of the three are deleted, the count is 1, so the lone copy is
        // removed too. A checksum with a single copy and no deleted member stays.
        for (Iterator it = gridItems.iterator(); it.hasNext(); ) {
            GridItem gridItem = (GridItem) it.next();
            int count = checksumCount.containsKey(gridItem.getChecksum()) ? (Integer) checksumCount.get(gridItem.getChecksum()) : 0;
            if ((count < 2 && deletedChecksums.contains(gridItem.getChecksum())) || gridItem.isDeleted()) {
                it.remove();
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Without arguments, the default "image" type is kept.
        this.type = getArguments() != null ? getArguments().getString("Constants.Type", this.type) : this.type;
        // Created here, before onViewCreated starts the task that queries it.
        this.dbHelper = new DbHelper(getActivity());
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Acts only when the tab is being hidden while its view is visible. In that case it clears
     * every checkbox and closes the action mode, so no selection carries over to another tab.
     */
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (!isVisible() || visible) {
            return;
        }
        // The one-argument overload does not start the action mode, unlike the two-argument one.
        selectAll(false);
        if (this.mActionMode != null) {
            this.mActionMode.finish();
        }
    }

    protected String getTabType() {
        return this.type;
    }

    protected int getFragmentLayout() {
        return R.layout.fragment_images;
    }

    final void showRestrictionMessage(List gridItems) {
        int totalSelected = getItemsBy(gridItems, BaseFragment.FILE_SELECTION.SELECTED).size();
        int deletedItems = getItemsBy(gridItems, BaseFragment.FILE_SELECTION.DELETED).size();
        // SELECTED excludes deleted items, so it counts the selected copies still on disk.
        // Example: 4 selected and 3 deleted leaves 1, and the toast shows that number. Zero gives
        // no toast.
        if (totalSelected > 0) {
            this.activity.toast(getString(R.string.restrictions_1).replace("$$", totalSelected + ""));
        }
        // The prune and refresh are posted to the main looper, so they run after this call
        // returns. They always prune gGridItems, whatever list was passed in. The action mode is
        // closed right away.
        if (deletedItems != 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Images.this.removeDeletedItems(Images.this.gGridItems);
                    Images.this.imageAdapter.setItems(Images.this.gGridItems);
                    Images.this.imageAdapter.notifyDataSetChanged();
                }
            });
            closeActionMode();
        }
    }

    protected boolean anyItemSelected() {
        // Counts only selected items that are not deleted, because getSelectedItemCounts filters
        // with SELECTED.
        return this.imageAdapter != null && this.imageAdapter.getSelectedItemCounts() > 0;
    }

    public void selectAll(boolean isSelected) {
        if (this.imageAdapter != null) {
            this.imageAdapter.selectAll(isSelected, null);
        }
    }

    /**
     * Starts the action mode even when the adapter does not exist yet.
     */
    public void selectAll(boolean isSelected, String preference) {
        if (this.imageAdapter != null) {
            this.imageAdapter.selectAll(isSelected, preference);
        }
        startActionMode();
    }

    public void deleteSelected() {
        if (this.imageAdapter != null) {
            this.imageAdapter.deleteSelected();
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reloads the grid from the database each time the view is created.
        new RenderGridAsync(this).execute(this.type);
    }

    public int getSelectedItemCounts() {
        return this.imageAdapter == null ? 0 : this.imageAdapter.getSelectedItemCounts();
    }

    public boolean anySelectedItemOnSDCard() {
        // True when at least one live selected item sits on the external SD card, which is the
        // case that needs the tree picker.
        return getItemsBy(this.gGridItems, FILE_SELECTION.SELECTED_ON_SD).size() > 0;
    }


    /**
     * The document tree calls below need Lollipop. deleteSelected only queues SD card items when
     * FileUtil.isAndroid5() passes.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 42 must match the request code used when deleteSelected opens the tree picker.
        if (requestCode == 42 && Activity.RESULT_OK == resultCode) {
            Uri treeUri = intent.getData();
            // Points at the root document of the tree the user granted, so the walk below starts
            // from there.
            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
            for (GridItem item : (List<GridItem>) this.itemsOnSDCard) {
                // The path below the SD card's root, which is the tree the user is asked to choose
                String p = item.getPath().substring(FileUtil.getSDCardPathIfExists().getAbsolutePath().length() + 1);
                // For example, with an SD root of /storage/sd and an item at
                // /storage/sd/DCIM/a.jpg, p is "DCIM/a.jpg" and folders is ["DCIM", "a.jpg"].
                String[] folders = p.split("/");
                // Walk down the granted tree along the file's path segments. A segment that is
                // missing ends the walk with nothing, so no other file is deleted in its place.
                DocumentFile documentFile = DocumentFile.fromTreeUri(getActivity(), docUri);
                for (String folder : folders) {
                    documentFile = documentFile.findFile(folder);
                    if (documentFile == null) {
                        break;
                    }
                }
                // Only a writable file is deleted. A folder or read-only match is left alone, and
                // its database row stays.
                if (documentFile != null && documentFile.isFile() && documentFile.canWrite()) {
                    try {
                        // The row goes only with the file. A failure is logged and the loop goes on
                        // to the next queued item.
                        if (documentFile.delete()) {
                            this.dbHelper.delete(item);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "ERROR WHITE DELETING in onActivityResult => " + e.getMessage());
                    }
                }
            }
        }

        // This runs even when the picker is cancelled, so deletions already made off the SD card
        // are still reported. The queue is emptied either way; the next delete queues again
        // whatever is still selected.
        this.itemsOnSDCard.clear();
        afterDelete();
        showRestrictionMessage(this.gGridItems);
    }

    /**
     * Reports every item whose deleted flag is set. When there are none, it writes and shows
     * nothing.
     */
    final void afterDelete() {
        List selectedItems = getItemsBy(this.gGridItems, FILE_SELECTION.DELETED);
        int totalSelected = selectedItems.size();
        if (totalSelected != 0) {
            // For example, three deleted files of 2,000,000 bytes each give a selectedSize of
            // 6,000,000 and an mb_freed of 6.0, because the divisor is decimal megabytes.
            long selectedSize = 0;
            for (GridItem gridItem : (List<GridItem>) selectedItems) {
                selectedSize += gridItem.getSize();
            }
            this.activity.write(Constants.THIS_TIME_DELETED_FILES, totalSelected);
            this.activity.write(Constants.THIS_TIME_FREED_MEMORY, selectedSize);
            // The lifetime totals are read, added to and written back. The "this time" values are
            // overwritten on each call.
            this.activity.write(Constants.LIFE_TIME_DELETED_FILES, this.activity.readI(Constants.LIFE_TIME_DELETED_FILES) + totalSelected);
            this.activity.write(Constants.LIFE_TIME_FREED_MEMORY, this.activity.readL(Constants.LIFE_TIME_FREED_MEMORY) + selectedSize);
            Bundle bundle = new Bundle();
            bundle.putInt("count", totalSelected);
            bundle.putString("file_type", this.type);
            bundle.putFloat("mb_freed", selectedSize / 1000000.0f);
            this.activity.mFirebaseAnalytics.logEvent("delete_file", bundle);
            String message = totalSelected + " Files Deleted";
            this.activity.showMessage(message, true);
        }
    }

    /**
     * Returns a new list and leaves the input unchanged. Deleted items only match DELETED, and
     * every other filter skips them.
     */
    final List getItemsBy(List gridItems, BaseFragment.FILE_SELECTION selection) {
        List filteredItem = new ArrayList(gridItems.size());
        for (Object o : gridItems) {
            GridItem gridItem = (GridItem) o;
            if (selection == BaseFragment.FILE_SELECTION.SELECTED && !gridItem.isDeleted() && gridItem.isSelected()) {
                filteredItem.add(gridItem);
            } else if (selection == BaseFragment.FILE_SELECTION.DELETED && gridItem.isDeleted()) {
                filteredItem.add(gridItem);
            } else if (selection == BaseFragment.FILE_SELECTION.ALL && !gridItem.isDeleted()) {
                filteredItem.add(gridItem);
            } else if (selection == BaseFragment.FILE_SELECTION.SELECTED_ON_SD && !gridItem.isDeleted() && gridItem.isSelected() && FileUtil.isAndroid5() && FileUtil.isOnExtSdCard(new File(gridItem.getPath()))) {
                filteredItem.add(gridItem);
            }
        }
        return filteredItem;
    }

    /**
     * Binds the shared item list to grid cells, and holds the selection and delete logic for the
     * fragment.
     */
    public static class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {
        final Images images;
        private List gridItems = new ArrayList();

        /**
         * This runs on the AsyncTask's background thread. It prunes the loaded list in place
         * before sharing it with the fragment.
         */
        public ImageAdapter(Images images, List gridItems) {
            this.images = images;
            images.removeDeletedItems(gridItems);
            this.gridItems = gridItems;
            images.gGridItems = gridItems;
        }

        public final long getItemId(int position) {
            // The position is used as the id, so ids shift when items are pruned.
            return position;
        }

        public int getItemCount() {
            return this.gridItems.size();
        }

        public int getSelectedItemCounts() {
            return getSelectedItem().size();
        }

        /**
         * Does not notify the view; the caller does that, as showRestrictionMessage does.
         */
        public void setItems(List gridItems) {
            this.gridItems = gridItems;
        }

        /**
         * Selects or clears every item; with a preference, keeps the first or last copy of each duplicate group unselected.
         */
        public void selectAll(Boolean isSelected, String preference) {
            // Pruning first means selection and grouping only see live items.
            this.images.removeDeletedItems(this.gridItems);
            for (GridItem gridItem : (List<GridItem>) this.gridItems) {
                gridItem.setSelected(isSelected);
            }
            // Groups the items by checksum, so each list holds one set of duplicates.
            Map categorised = new HashMap();
            for (GridItem gridItem : (List<GridItem>) this.gridItems) {
                String checksum = gridItem.getChecksum();
                if (categorised.get(checksum) == null) {
                    categorised.put(checksum, new ArrayList());
                }
                ((List) categorised.get(checksum)).add(gridItem);
            }
            for (String checkSum : (Set<String>) categorised.keySet()) {
                List similarItems = (List) categorised.get(checkSum);
                // The order comes from GridItem's own comparator, and "first" and "last" below
                // follow that order.
                Collections.sort(similarItems, new GridItem());
                // Groups of one are left as set. For example, DONT_SELECT_FIRST on a group of
                // three leaves items two and three selected and the first unselected. When
                // isSelected is false, everything is already cleared.
                if (preference != null && similarItems.size() > 1) {
                    if (Constants.DONT_SELECT_FIRST.equals(preference)) {
                        ((GridItem) similarItems.get(0)).setSelected(false);
                    } else if (Constants.DONT_SELECT_LAST.equals(preference)) {
                        ((GridItem) similarItems.get(similarItems.size() - 1)).setSelected(false);
                    }
                }
            }
            // Posting keeps the refresh on the main thread whichever thread calls selectAll.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    ImageAdapter.this.notifyDataSetChanged();
                }
            });
        }

        public void deleteSelected() {
            List selectedItems = this.images.getItemsBy(this.gridItems, BaseFragment.FILE_SELECTION.SELECTED);
            // A file that no longer exists is skipped, and its row is left as it is.
            for (GridItem gridItem : (List<GridItem>) selectedItems) {
                File deleteFile = new File(gridItem.getPath());
                if (deleteFile.exists()) {
                    // Files on the external SD card need the storage access framework
                    if (FileUtil.isAndroid5() && FileUtil.isOnExtSdCard(deleteFile)) {
                        this.images.itemsOnSDCard.add(gridItem);
                    } else {
                        try {
                            // The row goes only with the file, so a file that stays keeps its row.
                            if (deleteFile.delete()) {
                                this.images.dbHelper.delete(gridItem);
                            }
                        } catch (Exception e) {
                            Log.e(Images.TAG, "ERROR WHILE DELETING FILE :: " + e.getMessage());
                        }
                    }
                }
            }
            // When anything was queued, the report waits for onActivityResult with request code
            // 42. Otherwise local deletions are reported now.
            if (!this.images.itemsOnSDCard.isEmpty()) {
                this.images.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 42);
            } else {
                this.images.afterDelete();
                this.images.showRestrictionMessage(this.gridItems);
            }
        }

        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_images, parent, false);
            return new ViewHolder(this, v);
        }

        public void onBindViewHolder(final ViewHolder holder, int i) {
            final GridItem gridItem = (GridItem) this.gridItems.get(i);
            // Tapping the thumbnail opens the viewer for this item's path.
            holder.picture.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ImageAdapter.this.images.imageViewer(gridItem.getPath());
                }
            });
            // The tag names the item the holder shows now, so a late load for an item it showed
            // before is dropped. The colours start plain; a vibrant swatch replaces them.
            holder.picture.setTag(gridItem.getPath());
            holder.desContainerReLayout.setBackgroundColor(Color.TRANSPARENT);
            holder.textViewFileSize.setTextColor(holder.defaultTextColors);
            holder.textViewFilePath.setTextColor(holder.defaultTextColors);
            holder.textViewLastModified.setTextColor(holder.defaultTextColors);
            holder.checkBoxSelect.setBackgroundResource(R.color.white);
            holder.checkBoxSelect.setHighlightColor(Color.WHITE);
            // The listener is a click listener, so setting the state here does not feed back into
            // the item. Only a user tap updates the selection and starts the action mode.
            holder.checkBoxSelect.setChecked(gridItem.isSelected());
            holder.checkBoxSelect.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    gridItem.setSelected(((CheckBox) v).isChecked());

                    ImageAdapter.this.images.startActionMode();
                }
            });
            if (Constants.isVideoFile(gridItem.getPath())) {
                // The video thumbnail is built directly in the bind call, and the play overlay is
                // shown.
                holder.picture.setImageBitmap(ThumbnailUtils.createVideoThumbnail(gridItem.getPath(), MediaStore.Video.Thumbnails.MINI_KIND));
                holder.imageViewPlay.setVisibility(View.VISIBLE);
            } else {
                // Glide decodes a 120 by 120 bitmap into a plain target instead of the ImageView,
                // so the tag check below decides whether it still belongs to this holder.
                Glide.with(this.images.getContext()).load(gridItem.getPath()).asBitmap().into(new SimpleTarget<Bitmap>(120, 120) {
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                        if (!gridItem.getPath().equals(holder.picture.getTag())) {
                            return;
                        }
                        holder.picture.setImageBitmap(resource);
                        // Tint the description area with the image's vibrant colour
                        Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
                            public void onGenerated(Palette p) {
                                Palette.Swatch swatch = p.getVibrantSwatch();
                                // Without a vibrant swatch, or once the holder shows another
                                // item, the container keeps its current colours.
                                if (swatch != null && gridItem.getPath().equals(holder.picture.getTag())) {
                                    holder.desContainerReLayout.setBackgroundColor(swatch.getRgb());
                                    holder.textViewFileSize.setTextColor(swatch.getTitleTextColor());
                                    holder.textViewFilePath.setTextColor(swatch.getTitleTextColor());
                                    holder.textViewLastModified.setTextColor(swatch.getTitleTextColor());
                                }
                            }
                        });
                    }
                });
                // A recycled holder that showed a video gets its play overlay hidden again.
                holder.imageViewPlay.setVisibility(View.GONE);
            }
            holder.textViewFilePath.setText(gridItem.getPath());
            // Size and date are read from the file on each bind. File.length and lastModified give
            // 0 for a missing file.
            File file = new File(gridItem.getPath());
            // Long paths get a smaller text size so they fit the cell; others, in a recycled holder
            // too, keep the size of the other texts.
            if (gridItem.getPath().length() > 90) {
                // The single-argument setTextSize takes scaled pixels. The else branch must pass
                // COMPLEX_UNIT_PX, because getTextSize returns pixels.
                holder.textViewFilePath.setTextSize(10.0f);
            } else {
                holder.textViewFilePath.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.textViewFileSize.getTextSize());
            }
            holder.textViewFileSize.setText(Html.fromHtml("<b>" + this.images.getString(R.string.file_size) + " : </b>" + Constants.fileSizeToString(file.length())));
            holder.textViewFilePath.setText(Html.fromHtml("<b>" + this.images.getString(R.string.path) + " : </b>" + gridItem.getPath()));
            holder.textViewLastModified.setText(Html.fromHtml("<b>" + this.images.getString(R.string.last_modified) + " : </b> " + Constants.format(new Date(file.lastModified()))));
        }

        public List getSelectedItem() {
            // A fresh filtered list on each call, so callers may iterate it while the source
            // changes.
            return this.images.getItemsBy(this.gridItems, BaseFragment.FILE_SELECTION.SELECTED);
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            final ImageAdapter adapter;
            public final View mView;
            public ImageView picture;
            public ImageView imageViewFileDetail;
            public ImageView imageViewPlay;
            public AppCompatCheckBox checkBoxSelect;
            public RelativeLayout desContainerReLayout;
            public TextView textViewFileSize;
            public TextView textViewFilePath;
            public TextView textViewLastModified;
            /**
             * Holds the layout's original text colours, so a rebind can undo a swatch tint.
             */
            public ColorStateList defaultTextColors;

            public ViewHolder(ImageAdapter adapter, View view) {
                super(view);
                this.adapter = adapter;
                this.mView = view;
                this.picture = (ImageView) this.mView.findViewById(R.id.imageView);
                this.imageViewFileDetail = (ImageView) this.mView.findViewById(R.id.imageViewFileDetail);
                this.imageViewPlay = (ImageView) this.mView.findViewById(R.id.imageViewPlay);
                this.checkBoxSelect = (AppCompatCheckBox) this.mView.findViewById(R.id.checkBoxSelect);
                this.textViewLastModified = (TextView) this.mView.findViewById(R.id.textViewLastModified);
                this.textViewFilePath = (TextView) this.mView.findViewById(R.id.textViewFilePath);
                this.textViewFileSize = (TextView) this.mView.findViewById(R.id.textViewFileSize);
                this.desContainerReLayout = (RelativeLayout) this.mView.findViewById(R.id.desContainerReLayout);
                // Captured before any binding, while the text still has its layout colour.
                this.defaultTextColors = this.textViewFileSize.getTextColors();
            }
        }
    }

    /**
     * Loads the rows for one type off the main thread and attaches the adapter when done. It keeps
     * a strong reference to the fragment for its whole run.
     */
    static class RenderGridAsync extends AsyncTask<String, Void, List> {
        final Images images;

        RenderGridAsync(Images images) {
            this.images = images;
        }

        private void setLayoutManager() {
            int numberOfColumns;
            // Portrait gives 2 columns, any other orientation 4. Called again in onPostExecute
            // so the grid follows the orientation when loading ends.
            if (this.images.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                numberOfColumns = 2;
            } else {
                numberOfColumns = 4;
            }
            GridLayoutManager llm = new GridLayoutManager(this.images.activity, numberOfColumns);
            llm.setOrientation(GridLayoutManager.VERTICAL);
            if (this.images.recyclerView != null) {
                this.images.recyclerView.setLayoutManager(llm);
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress bar and sets the grid columns before the query starts.
            this.images.activity.show(this.images.progressBar);
            setLayoutManager();
        }

        protected List doInBackground(String... params) {
            // params[0] is the fragment's type, passed in by onViewCreated.
            List items = this.images.dbHelper.getItemsByType(params[0]);
            // The adapter is assigned from the background thread and is only attached to the
            // RecyclerView in onPostExecute.
            this.images.imageAdapter = new ImageAdapter(this.images, items);
            return items;
        }

        protected void onPostExecute(List list) {
            super.onPostExecute(list);
            setLayoutManager();
            // The view may be gone by the time loading ends, so the adapter is attached only when
            // the RecyclerView exists.
            if (this.images.recyclerView != null) {
                this.images.recyclerView.setAdapter(this.images.imageAdapter);
            }
            // Hides the progress bar, then plays the slide animation on it.
            this.images.activity.hide(this.images.progressBar);
            ViewUtils.animSlideUp(this.images.progressBar, this.images.activity);
            this.images.removeScrollOffSet();
        }
    }
}
