/*
 * Shows groups of files of one type (default "audio") that the database helper reports as sharing
 * a group, and lets the user select, play and delete them. A background task turns each group with
 * two or more entries into a header row followed by its items, with all items selected or cleared,
 * and can leave the first or last item of each group unselected. Deletion starts in the adapter;
 * if an SD-card item fails on Android 5 or later, a folder-tree picker opens and onActivityResult
 * finishes the work. Both paths then record statistics, report skipped items and reload the list.
 * One MediaPlayer is shared by all rows and is released on pause, on stop and when the tab is
 * hidden.
 */
package com.zenrovia.duplicateimagefinder.tabs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrovia.duplicateimagefinder.Constants;
import com.zenrovia.duplicateimagefinder.DbHelper;
import com.zenrovia.duplicateimagefinder.GridItem;
import com.zenrovia.duplicateimagefinder.R;
import com.zenrovia.duplicateimagefinder.common.BaseFragment;
import com.zenrovia.duplicateimagefinder.util.FileUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Audios extends BaseFragment {

    private static String TAG = Audios.class.getName();

    /**
     * Created in onViewCreated; most methods use it without a null check, so they expect the view
     * to exist already.
     */
    AudioAdapter audioAdapter;

    /**
     * Replaced in onCreate by the "Constants.Type" argument when one is given. It picks the
     * database query and decides whether rows show a play button.
     */
    String type = "audio";

    DbHelper dbHelper;
    /**
     * Null whenever nothing is loaded; play and releaseMediaPlayer create and clear it.
     */
    private MediaPlayer mediaPlayer;

    /**
     * The type is stored under the key "Constants.Type", which onCreate reads back.
     */
    public static Audios newInstance(String type) {
        Audios fragment = new Audios();
        Bundle args = new Bundle();
        args.putString("Constants.Type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getTabType() {
        return type;
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.images_videos_audios;
    }

    @Override
    protected void selectAll(boolean select) {
        selectAll(select, null);
    }

    /**
     * This does not flip flags in place. It reloads the whole list from the database with every
     * item set to select, then applies option to each group.
     */
    public void selectAll(boolean select, String option) {
        renderItems(select, option);
    }

    @Override
    public int getSelectedItemCounts() {
        return audioAdapter.getSelectedItemCounts();
    }

    @Override
    public void deleteSelected() {
        audioAdapter.deleteSelected();
    }

    /**
     * Returns true as soon as any listed item is on the SD card, whether selected or not; any
     * exception is logged and gives false.
     */
    @Override
    public boolean anySelectedItemOnSDCard() {
        try {
            for (GridItem item : (List<GridItem>) audioAdapter.getItems()) {
                if (item.isOnSdCard()) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // The adapter exists before the first load so that onPostExecute has a target, even when
        // recyclerView is null and the adapter is never attached.
        audioAdapter = new AudioAdapter(this, getContext());

        if (recyclerView != null) {
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(audioAdapter);
        }
        renderItems(false, null);
    }

    private void renderItems(boolean select, String option) {
        // The parameters go in the order doInBackground reads them: type, select as text, then
        // option, which may be null.
        new PrepareDataSync(this).execute(type, Boolean.toString(select), option);
    }

    static class PrepareDataSync extends AsyncTask<String, Void, List> {
        final Audios audios;

        ProgressDialog progress;

        PrepareDataSync(Audios audios) {
            this.audios = audios;
            // Built on the UI thread, shown in onPreExecute and dismissed in onPostExecute.
            progress = new ProgressDialog(audios.getContext());
        }


        @Override
        protected List doInBackground(String[] params) {
            DbHelper helper = new DbHelper(audios.getActivity());
            // Boolean.valueOf gives true only for "true", ignoring case; anything else, including
            // null, gives false.
            boolean select = Boolean.valueOf(params[1]);
            String option = params[2];
            Map<String, Set<String>> rowsByGroup = helper.getRowsByGroup(params[0]);

            List<List> dataList = new ArrayList<>();
            List values = new ArrayList();
            for (String key : rowsByGroup.keySet()) {
                // Groups with a single entry are dropped; only groups of two or more are shown.
                if (rowsByGroup.get(key).size() > 1) {
                    List<GridItem> subList = new ArrayList<>();
                    for (String item : rowsByGroup.get(key)) {
                        subList.add(new GridItem(item, select));
                    }
                    dataList.add(subList);
                }
            }

            // Each group is flattened behind an empty GridItem, which becomes a header row when
            // its path is null. For example, groups {a,b} and {c,d,e} give [H,a,b,H,c,d,e]. With
            // select true and DONT_SELECT_FIRST, a and c end up unselected.
            for (List subList : dataList) {
                values.add(new GridItem());
                values.addAll(subList);
                // Clearing the flag after addAll still works, because values holds the same
                // GridItem objects. "First" and "last" follow the iteration order of the Set
                // returned by getRowsByGroup.
                if (Constants.DONT_SELECT_FIRST.equals(option)) {
                    ((GridItem) subList.get(0)).setSelected(false);
                } else if (Constants.DONT_SELECT_LAST.equals(option)) {
                    ((GridItem) subList.get(subList.size() - 1)).setSelected(false);
                }
            }


            return values;
        }

        @Override
        protected void onPostExecute(List item) {
            super.onPostExecute(item);

            audios.audioAdapter.setValues(item);

            // A reload with items preselected, as after select-all, opens the action mode straight
            // away.
            if (audios.audioAdapter.getSelectedItemCounts() > 0) {
                audios.startActionMode();
            }
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progress != null) {
                progress.show();
            }
        }
    }


    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 42 is the request code that deleteSelected uses for the folder-tree picker.
        if (requestCode == 42 && Activity.RESULT_OK == resultCode) {
            Uri treeUri = intent.getData();
            // Gives the document at the root of the tree the user chose; every item's path walk
            // starts there.
            Uri documentTree = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                    DocumentsContract.getTreeDocumentId(treeUri));

            for (GridItem item : (List<GridItem>) audioAdapter.getItems()) {
                if (item.isDeleted() || !item.isOnSdCard()) {
                    continue;
                }
                // The path below the SD card's root, the tree the user is asked to choose, e.g.
                // "/storage/x/Music/a.mp3" gives "Music", "a.mp3".
                String[] split = item.getPath().substring(FileUtil.getSDCardPathIfExists().getAbsolutePath().length() + 1).split("/");
                // If the chosen tree is not the SD card root, the first segment is not found and
                // the item is left alone.
                DocumentFile newItem = DocumentFile.fromTreeUri(getActivity(), documentTree);
                for (String s : split) {
                    // A segment that yields null ends the walk with null, so no other file is
                    // deleted in its place.
                    newItem = newItem.findFile(s);
                    if (newItem == null) {
                        break;
                    }
                }
                // Only an existing, writable regular file is deleted; folders and read-only
                // documents are skipped.
                if (newItem != null && newItem.isFile() && newItem.canWrite()) {
                    try {
                        // The database row is removed only when the file was deleted.
                        if (newItem.delete()) {
                            dbHelper.delete(item);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "ERROR WHITE DELETING in onActivityResult => " + e.getMessage());
                    }
                }
            }
        }
        // These run for every result, including a cancelled picker or another request code. Each
        // result is therefore followed by statistics, a skipped-items message and a reload with
        // nothing selected.
        afterDelete();
        showRestrictionMessage();
        renderItems(false, null);
    }

    /**
     * The items list mixes header GridItems and detail GridItems in display order, and uses a raw
     * List.
     */
    public static class AudioAdapter extends RecyclerView.Adapter {

        final Audios audios;
        private List items;
        private Context context;

        /**
         * Returns the first item flagged as playing, or null. The play click handler keeps at most
         * one such flag set.
         */
        final GridItem anyItemPlayingNow() {
            for (GridItem item : (List<GridItem>) items) {
                if (item.isPlaying()) {
                    return item;
                }
            }
            return null;
        }

        public AudioAdapter(Audios audios, Context context) {
            this.audios = audios;
            this.context = context;
            this.items = new ArrayList();
        }

        @Override
        public int getItemViewType(int position) {
            // View type 0 is a header (null path) and 1 is a detail row; onCreateViewHolder and
            // onBindViewHolder both branch on this value.
            return ((GridItem) items.get(position)).getPath() == null ? 0 : 1;
        }


        /**
         * Database rows are removed only for items that deleteIfSelected reports as deleted.
         */
        public void deleteSelected() {
            boolean anyFailedInSdCard = false;
            for (GridItem item : (List<GridItem>) this.items) {
                if (item.deleteIfSelected()) {
                    audios.dbHelper.delete(item);
                } else {
                    // Becomes true once any item whose deleteIfSelected returned false is on the
                    // SD card, and then stays true.
                    anyFailedInSdCard = anyFailedInSdCard ? anyFailedInSdCard : item.isOnSdCard();
                }
            }

            // On Android 5 and later, a failed SD-card deletion asks the user for a folder tree,
            // and the rest of the work continues in onActivityResult, which reloads the list once
            // the selection has been used. Otherwise it finishes and reloads here.
            if (anyFailedInSdCard && FileUtil.isAndroid5()) {
                // Lets the user pick a folder tree, which grants write access used in
                // onActivityResult.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                audios.startActivityForResult(intent, 42);
            } else {
                audios.afterDelete();
                audios.showRestrictionMessage();
                audios.renderItems(false, null);
            }
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 0) {
                View itemView = inflater.inflate(R.layout.list_item_header, parent, false);
                return new AudioAdapter.HeaderViewHolder(this, itemView);
            }
            View itemView = inflater.inflate(R.layout.list_item, parent, false);
            return new AudioAdapter.DetailViewHolder(this, itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            // Header rows show only their static layout, so nothing is bound.
            if (holder.getItemViewType() == 0) {
                return;
            }


            final GridItem item = (GridItem) items.get(position);
            final DetailViewHolder viewHolder = (AudioAdapter.DetailViewHolder) holder;

            viewHolder.textViewTitle.setText(Html.fromHtml("<b>" + audios.getString(R.string.title) + " : </b> " + item.getFileName()));
            viewHolder.textViewLocation.setText(Html.fromHtml("<b>" + audios.getString(R.string.location) + " : </b> " + item.getPath()));
            viewHolder.textViewLastModifiedAt.setText(Html.fromHtml("<b>" + audios.getString(R.string.last_modified_at) + " : </b> " + Constants.format(item.getLastModifiedAt())));
            // An OnClickListener is used instead of a checked-change listener, so this
            // programmatic setChecked on a recycled view never changes the item.
            viewHolder.checkBox.setChecked(item.isSelected());

            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppCompatCheckBox checkBox = (AppCompatCheckBox) v;
                    item.setSelected(checkBox.isChecked());
                    // Called on every toggle, checked or unchecked, so the action mode can reflect
                    // the new count.
                    audios.startActionMode();
                }
            });

            // The button is visible only for the "audio" type; otherwise its image and listener
            // are left untouched.
            if (viewHolder.imageViewAudioPlay.getVisibility() == View.VISIBLE) {
                viewHolder.imageViewAudioPlay
                        .setImageDrawable(ContextCompat.getDrawable(context, item.isPlaying() ?
                                R.drawable.stop_audio : R.drawable.play));

                viewHolder.imageViewAudioPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Example: A is playing and B is tapped. play(A,false) releases the player
                        // and A's flag is cleared. play(B,true) then starts B on a new player, and
                        // B's flag flips to true.
                        if (item.isPlaying()) {
                            audios.play(item.getPath(), false);
                        } else {
                            GridItem anyItemPlaying = anyItemPlayingNow();
                            if (null != anyItemPlaying) {
                                audios.play(anyItemPlaying.getPath(), false);
                                anyItemPlaying.setPlaying(false);
                            }
                            audios.play(item.getPath(), true);
                        }
                        // The flag flips even when play only logged an error. The full refresh
                        // redraws every row, so the previous row's icon changes back too.
                        item.setPlaying(!item.isPlaying());
                        notifyDataSetChanged();
                    }
                });
            }
        }

        public static class DetailViewHolder extends RecyclerView.ViewHolder {
            final AudioAdapter adapter;

            TextView textViewTitle;
            TextView textViewLastModifiedAt;
            TextView textViewLocation;
            AppCompatImageView imageViewAudioPlay;
            AppCompatCheckBox checkBox;

            public DetailViewHolder(AudioAdapter adapter, View itemView) {
                super(itemView);
                this.adapter = adapter;
                textViewTitle = (TextView) itemView.findViewById(R.id.textViewTitle);
                textViewLocation = (TextView) itemView.findViewById(R.id.textViewLocation);
                textViewLastModifiedAt = (TextView) itemView.findViewById(R.id.textViewLastModifiedAt);
                imageViewAudioPlay = (AppCompatImageView) itemView.findViewById(R.id.imageViewAudioPlay);
                checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.checkBox);
                // Visibility is fixed when the holder is created, based on the fragment's type.
                imageViewAudioPlay.setVisibility("audio".equals(adapter.audios.type) ? View.VISIBLE : View.GONE);
            }
        }

        public void setValues(List items) {
            // The given list itself becomes the adapter's list, so later changes to its items show
            // on the next refresh.
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Counts every item flagged as selected, header items included if they are flagged.
         */
        public int getSelectedItemCounts() {
            int counts = 0;
            for (GridItem item : (List<GridItem>) this.items) {
                counts = item.isSelected() ? counts + 1 : counts;
            }
            return counts;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Returns the live list; onActivityResult, afterDelete and showRestrictionMessage iterate
         * it directly.
         */
        public List getItems() {
            return this.items;
        }

        public static class HeaderViewHolder extends RecyclerView.ViewHolder {

            final AudioAdapter adapter;

            LinearLayout llListItemHeader;

            public HeaderViewHolder(AudioAdapter adapter, View itemView) {
                super(itemView);
                this.adapter = adapter;
                llListItemHeader = (LinearLayout) itemView.findViewById(R.id.llListItemHeader);
            }

        }
    }

    /**
     * The null check makes repeated calls harmless; onPause and onStop both call this.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * With startIt false, the path is ignored and the player is stopped and released. With true,
     * the path is parsed as a URI and played, and prepare blocks until the source is ready. The
     * click handler always stops the previous item first, so a start call reaches setDataSource on
     * a fresh player.
     */
    public void play(String path, boolean startIt) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        try {
            if (!startIt) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            } else {
                Uri uri = Uri.parse(path);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(getActivity().getApplicationContext(), uri);
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
        } catch (Exception e) {
            // On failure the error is logged and a toast is shown; mediaPlayer is left as it is.
            Log.e(TAG, "Media player couldn't start" + e.getMessage(), e);
            activity.toast(R.string.unable_to_start_media_player);
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Acts only when a visible tab is being hidden: it reloads with nothing selected, stops
        // playback and closes the action mode.
        if (isVisible() && !isVisibleToUser) {
            selectAll(false);
            releaseMediaPlayer();
            closeActionMode();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle arguments = getArguments();
        // Without arguments, or without the key, type keeps its current value.
        type = arguments != null ? arguments.getString("Constants.Type", type) : type;
        dbHelper = new DbHelper(getActivity());
    }

    @Override
    protected boolean anyItemSelected() {
        // The null check allows a call before onViewCreated has created the adapter.
        return null != audioAdapter && audioAdapter.getSelectedItemCounts() > 0;
    }

    @Override
    public void onStop() {
        super.onStop();
        releaseMediaPlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseMediaPlayer();
    }

    /**
     * Counts items flagged as deleted and adds up their sizes. Because the list is reloaded after
     * each deletion, only the latest round counts.
     */
    final void afterDelete() {
        int count = 0;
        long size = 0;
        for (GridItem item : (List<GridItem>) audioAdapter.getItems()) {
            if (item.isDeleted()) {
                count++;
                size += item.getSize();
            }
        }
        if (count != 0) {
            // The "this time" values are overwritten. The lifetime totals are read, increased and
            // written back.
            activity.write(Constants.THIS_TIME_DELETED_FILES, count);
            activity.write(Constants.THIS_TIME_FREED_MEMORY, size);
            activity.write(Constants.LIFE_TIME_DELETED_FILES, activity.readI(Constants.LIFE_TIME_DELETED_FILES) + count);
            activity.write(Constants.LIFE_TIME_FREED_MEMORY, activity.readL(Constants.LIFE_TIME_FREED_MEMORY) + size);

            Bundle bundle = new Bundle();
            bundle.putInt("count", count);
            bundle.putString("file_type", type);
            // size / 1e6, so 3 deleted items totalling 4,000,000 give count 3 and mb_freed 4.0.
            bundle.putFloat("mb_freed", size / 1e6f);

            activity.mFirebaseAnalytics.logEvent("delete_file", bundle);

            String m = count + " Files Deleted";
            try {
                // If showMessage throws for any reason, the same text is shown as a toast instead.
                activity.showMessage(m, true);
            } catch (Exception e) {
                activity.toast(m);
            }
        }
    }

    final void showRestrictionMessage() {
        int skipCount = 0;
        int selectedItemCount = 0;
        for (GridItem item : (List<GridItem>) audioAdapter.getItems()) {
            if (item.isSelected()) selectedItemCount++;
            if (item.isDeleted()) skipCount++;
        }
        // Selected items minus deleted ones are reported as skipped; for example, 5 selected and 3
        // deleted put "2" in place of "$$". A result of zero or less shows no message, but the
        // action mode is closed in every case.
        if (selectedItemCount - skipCount > 0) {
            String string = getString(R.string.skipped_messge)
                    .replace("$$", "" + (selectedItemCount - skipCount));
            activity.toast(string);
        }
        closeActionMode();
    }
}
