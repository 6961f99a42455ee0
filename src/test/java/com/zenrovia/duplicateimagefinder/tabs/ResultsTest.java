/*
 * Checks MainActivity's tabbed results over files from a real scan. Setup writes pairs of equal
 * files of each type plus a single image, gives each file a distinct modification time, runs
 * SchedulingService and opens the activity. tab() switches the pager and wraps the tab's fragment
 * and list in BaseFragmentView; row() and showsText read the views from there. Each step idles the
 * main looper, because AsyncTask results and UI work are posted to it.
 */
package com.zenrovia.duplicateimagefinder.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrovia.duplicateimagefinder.Constants;
import com.zenrovia.duplicateimagefinder.DbHelper;
import com.zenrovia.duplicateimagefinder.GridItem;
import com.zenrovia.duplicateimagefinder.R;
import com.zenrovia.duplicateimagefinder.alarm.SchedulingService;
import com.zenrovia.duplicateimagefinder.common.BaseFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The results screen over files that the app's scan found: its tabs, selection, delete, viewer,
 * playback and rating dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
    private File root;
    private MainActivity main;

    @Before
    public void scanAndOpenResults() throws Exception {
        // Runs AsyncTask background work on the calling thread, so only the results that are
        // posted back wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        root = Environment.getExternalStorageDirectory();
        // Pairs A (png), V (mp4), S (mp3) and T (txt) have equal contents; U is a single png with
        // no copy.
        String[][] files = {{"a1.png", "A"}, {"a2.png", "A"}, {"u.png", "U"}, {"v1.mp4", "V"}, {"v2.mp4", "V"},
                {"s1.mp3", "S"}, {"s2.mp3", "S"}, {"t1.txt", "T"}, {"t2.txt", "T"}};
        for (int i = 0; i < files.length; i++) {
            File file = new File(root, files[i][0]);
            Files.write(file.toPath(), files[i][1].getBytes());
            // Times rise by 1000 ms in array order, so a1 is older than a2 and s1 older than s2.
            // This fixes the oldest-first order that the selection tests rely on.
            file.setLastModified(1000000000000L + i * 1000L);
        }
        Robolectric.buildIntentService(SchedulingService.class, new Intent()).create().handleIntent().destroy();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private BaseFragmentView tab(int position) {
        main.pager.setCurrentItem(position);
        idle();
        // Assumes the adapter's getItem returns the fragment already shown, not a new one, so the
        // fragment's list is the one on screen.
        return new BaseFragmentView(((MainActivity.Adapter) main.pager.getAdapter()).getItem(position));
    }

    /** A tab's fragment and the row views of its list. */
    static class BaseFragmentView {
        final Object fragment;
        final RecyclerView list;

        BaseFragmentView(Object fragment) {
            this.fragment = fragment;
            this.list = ((BaseFragment) fragment).recyclerView;
        }

        View row(int position) {
            // Returns null for a position that is not laid out, and the call then throws a
            // NullPointerException.
            return list.findViewHolderForAdapterPosition(position).itemView;
        }
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly; invisible
     * views are searched too.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void tabsListTheGroupsOfTheirType() {
        String[] titles = {"Images", "Videos", "Audios", "Others"};
        // Images and Videos list the two files of their pair. Audios and Others show three rows
        // for two files; the single U image is left out.
        int[] rows = {2, 2, 3, 3};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], main.tabs.getTabAt(i).getText().toString());
            assertEquals(rows[i], tab(i).list.getAdapter().getItemCount());
        }
        // The Others tab's first row has view type 0.
        assertEquals(0, tab(3).list.getAdapter().getItemViewType(0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recycledCardDropsTheLateThumbnailOfItsEarlierItem() throws Exception {
        RecyclerView list = tab(0).list;
        Images.ImageAdapter adapter = (Images.ImageAdapter) list.getAdapter();
        Images.ImageAdapter.ViewHolder recycled = (Images.ImageAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);
        File picture = new File(root, "b1.png");
        // A real 40x40 PNG for b1, so its thumbnail can be decoded; b2.png is never written.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", picture);
        adapter.setItems(Arrays.asList(new GridItem(picture.getPath(), "B"), new GridItem(root + "/b2.png", "B")));
        // The recycled holder starts loading b1, then is rebound to the missing b2. A fresh holder
        // then loads b1. The loop waits up to 250 × 20 ms, or 5 s, for that thumbnail. The
        // recycled holder must stay empty, because b1's late result must not land on a card that
        // now shows b2.
        adapter.onBindViewHolder(recycled, 0);
        adapter.onBindViewHolder(recycled, 1);
        Images.ImageAdapter.ViewHolder fresh = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(fresh, 0);
        for (int i = 0; i < 250 && fresh.picture.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(fresh.picture.getDrawable() != null);
        assertEquals(null, recycled.picture.getDrawable());
    }

    @Test
    public void tickingStartsTheActionModeWithTheCount() {
        tab(0).row(1).findViewById(R.id.checkBoxSelect).performClick();
        assertTrue(showsText(main.getWindow().getDecorView(), "1 selected"));
        // Ticking one box must title the action mode "1 selected" and show the delete button.
        assertEquals(View.VISIBLE, main.fabDeleteButton.getVisibility());
    }

    private void smartSelect(int choice) {
        main.toolbar.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        idle();
        // choice is the index of the clicked item in the list that the select-all dialog offers.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
        idle();
    }

    @Test
    public void smartSelectKeepsTheFirstOrTheLastCopy() {
        Images images = (Images) tab(0).fragment;
        // Choice 0 selects a2 only, the newer copy, so a1 is the one kept.
        smartSelect(0);
        List selected = images.getItemsBy(images.gGridItems, BaseFragment.FILE_SELECTION.SELECTED);
        assertEquals(1, selected.size());
        assertTrue(((GridItem) selected.get(0)).getPath().endsWith("a2.png"));

        Audios audios = (Audios) tab(2).fragment;
        // Choice 1 selects s1 and leaves s2, the newer copy, unselected. Rows 1 and 2 hold these
        // two files.
        smartSelect(1);
        List<GridItem> rows = audios.audioAdapter.getItems();
        assertTrue(rows.get(1).getPath().endsWith("s1.mp3") && rows.get(1).isSelected());
        assertFalse(rows.get(2).isSelected());
    }

    @Test
    public void deleteRemovesFilesAndRowsStoresCountsAndOffersSharing() {
        BaseFragmentView images = tab(0);
        images.row(0).findViewById(R.id.checkBoxSelect).performClick();
        images.row(1).findViewById(R.id.checkBoxSelect).performClick();
        File undeletable = new File(root, "a2.png");
        undeletable.delete();
        // a2.png becomes a non-empty folder that File.delete cannot remove, so one of the two
        // deletions fails.
        new File(undeletable, "inside").mkdirs();
        main.fabDeleteButton.performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete 2 selected files?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Because of some restriction on your device, 1 files could not be deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(root, "a1.png").exists());
        assertTrue(new File(root, "a2.png").exists());
        assertTrue(new DbHelper(main).getRowsByGroup("image").isEmpty());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt(Constants.THIS_TIME_DELETED_FILES, 0));
        // Only a1.png was removed, and it held the single byte "A", so 1 file and 1 byte are
        // stored.
        assertEquals(1L, PreferenceManager.getDefaultSharedPreferences(main).getLong(Constants.LIFE_TIME_FREED_MEMORY, 0));
        assertEquals(0, images.list.getAdapter().getItemCount());
        assertTrue(showsText(main.getWindow().getDecorView(), "1 Files Deleted"));

        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.deleted_files), shadowOf(share).getTitle().toString());
        share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void thumbnailTapOpensAViewerOrToasts() {
        View picture = tab(0).row(0).findViewById(R.id.imageView);
        picture.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals(Uri.fromFile(new File(root, "a1.png")), view.getData());

        // Makes startActivity throw ActivityNotFoundException when no activity resolves the
        // intent, which sends the second tap down the "no viewer" path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        picture.performClick();
        assertEquals("No Application Available to View Image", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playStartsAndStopsTheAudio() {
        String path = new File(root, "s1.mp3").getAbsolutePath();
        // Registers s1.mp3 with a 1000 ms duration and no preparation delay, since
        // ShadowMediaPlayer fails on data sources it does not know.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        BaseFragmentView audios = tab(2);
        audios.row(1).findViewById(R.id.imageViewAudioPlay).performClick();
        // mediaPlayer is private, so it is read by reflection; it is null when nothing is playing.
        MediaPlayer player = ReflectionHelpers.getField(audios.fragment, "mediaPlayer");
        assertTrue(player.isPlaying());
        assertTrue(((Audios) audios.fragment).audioAdapter.anyItemPlayingNow().getPath().equals(path));

        idle();
        // A second tap on the playing row must stop playback and clear both the player field and
        // the playing item.
        audios.row(1).findViewById(R.id.imageViewAudioPlay).performClick();
        assertEquals(null, ReflectionHelpers.getField(audios.fragment, "mediaPlayer"));
        assertEquals(null, ((Audios) audios.fragment).audioAdapter.anyItemPlayingNow());
    }

    @Test
    public void ratingDialogOpensTheStorePage() {
        // The rating dialog opened during setup is still the latest dialog.
        android.support.v7.app.AlertDialog rating = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.rate_title), ((TextView) rating.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.zenrovia.duplicateimagefinder"), store.getData());
    }
}
