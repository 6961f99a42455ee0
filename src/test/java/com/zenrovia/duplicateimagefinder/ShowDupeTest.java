/*
 * Checks the ShowDupeActivity results grid over the duplicates from a real scan. Setup writes two
 * equal files and one other file to external storage, runs SchedulingService, opens the activity
 * and lets the main looper run. The tests then use the grid adapter, the options menu, the action
 * mode, which is read from a private field, and the latest dialog. idle() is needed after every UI
 * step because the work is posted to the looper.
 */
package com.zenrovia.duplicateimagefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ActionMode;
import android.widget.GridView;
import android.widget.TextView;

import com.zenrovia.duplicateimagefinder.alarm.SchedulingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The older results screen, started by an explicit intent.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowDupeTest {
    private File root;
    private ActivityController<ShowDupeActivity> controller;
    private ShowDupeActivity screen;
    private GridView grid;

    @Before
    public void scanAndOpen() throws Exception {
        root = Environment.getExternalStorageDirectory();
        Files.write(new File(root, "a1.jpg").toPath(), "same".getBytes());
        Files.write(new File(root, "a2.jpg").toPath(), "same".getBytes());
        Files.write(new File(root, "b.jpg").toPath(), "other".getBytes());
        // The scan runs before the activity opens, so the screen loads results that are already
        // stored. The blank intent has no fromHome extra.
        Robolectric.buildIntentService(SchedulingService.class, new Intent()).create().handleIntent().destroy();
        controller = Robolectric.buildActivity(ShowDupeActivity.class).setup();
        screen = controller.get();
        grid = (GridView) screen.findViewById(R.id.gridview);
        idle();
    }

    private static void idle() {
        // Advances the paused main looper by 100 ms, running both posted and short-delayed tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void gridListsTheDuplicatePair() {
        // Only a1.jpg and a2.jpg share content, so b.jpg does not appear.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(new File(root, "a1.jpg").getAbsolutePath(), ((GridItem) grid.getAdapter().getItem(0)).getPath());
    }

    @Test
    public void selectAllThenDeleteOpensDoneWithTheCount() {
        // Select-all is tapped, its action mode is ended, and select-all is tapped again. The
        // title of the fresh mode must still count both items.
        shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.action_select_all, 0);
        idle();
        ActionMode mode = ReflectionHelpers.getField(screen, "mActionMode");
        mode.finish();
        idle();
        shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.action_select_all, 0);
        idle();
        mode = ReflectionHelpers.getField(screen, "mActionMode");
        assertEquals("2 selected", mode.getTitle().toString());
        // Replacing a2.jpg with a non-empty folder makes File.delete fail for it, so only one of
        // the two selected files can go.
        File undeletable = new File(root, "a2.jpg");
        undeletable.delete();
        new File(undeletable, "inside").mkdirs();
        mode.getMenu().performIdentifierAction(R.id.action_discard, 0);
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete 2 Selected Files?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(new File(root, "a1.jpg").exists());
        Intent done = shadowOf(screen).getNextStartedActivity();
        assertEquals(DoneActivity.class.getName(), done.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        DoneActivity doneScreen = Robolectric.buildActivity(DoneActivity.class, done).setup().get();
        // Only a1.jpg, holding the 4 bytes of "same", is removed, which gives 1 file and 4 B.
        assertEquals("Deleted this time: 1 files, 4 B freed",
                ((TextView) doneScreen.findViewById(R.id.textViewThisTime)).getText().toString());
    }

    @Test
    public void fileInfoDialogShowsTheLocation() {
        // Opens a1.jpg's detail dialog, then recreates the activity; the latest dialog afterwards
        // must still show a1.jpg's location.
        grid.getChildAt(0).findViewById(R.id.imageViewFileDetail).performClick();
        idle();
        controller.recreate();
        idle();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(info).getMessage().toString().startsWith("Location\n" + new File(root, "a1.jpg").getAbsolutePath()));
    }
}
