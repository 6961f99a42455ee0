/*
 * Creates two top-level folders, each holding two identical mp3 files, and opens the folder screen
 * from home. It unticks Pictures, runs SchedulingService directly, then checks that only Music's
 * files reach the database. It also checks that the untick survives reopening the screen. All
 * steps share Robolectric's fresh external storage and default preferences.
 */
package com.zenrovia.duplicateimagefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenrovia.duplicateimagefinder.alarm.SchedulingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Folders unticked on the folder screen are left out of the scan.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectorySelectionTest {

    @Test
    public void untickedFolderIsLeftOutOfTheScan() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        for (String folder : new String[]{"Music", "Pictures"}) {
            new File(root, folder).mkdirs();
            // Equal bytes give equal checksums, so each folder forms a duplicate pair.
            Files.write(new File(root, folder + "/1.mp3").toPath(), "same".getBytes());
            Files.write(new File(root, folder + "/2.mp3").toPath(), "same".getBytes());
        }
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ViewGroup content = (ViewGroup) ((ViewGroup) home.get().findViewById(android.R.id.content)).getChildAt(0);
        // Assumes the third child of home's root layout is the folder button; reordering home's
        // layout breaks this lookup.
        content.getChildAt(2).performClick();
        Intent open = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(DirectorySelectionActivity.class.getName(), open.getComponent().getClassName());

        DirectorySelectionActivity screen = Robolectric.buildActivity(DirectorySelectionActivity.class, open).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list_directories);
        // Only the two folders made above exist, so the count is exact, and Pictures sorts after
        // Music.
        assertEquals(2, list.getCount());
        assertEquals("Pictures", list.getItemAtPosition(1));
        assertTrue(list.isItemChecked(0) && list.isItemChecked(1));
        // Clicking row 1 unticks Pictures, and the click listener saves it as not selected.
        shadowOf(list).performItemClick(1);

        // Runs the scan synchronously with a plain intent, as the daily alarm would.
        Robolectric.buildIntentService(SchedulingService.class, new Intent()).create().handleIntent().destroy();
        List<String> scanned = new ArrayList<String>();
        for (GridItem item : new DbHelper(screen).getAllRows()) {
            scanned.add(item.getPath());
        }
        // Two rows, not four: Pictures was skipped, and both of Music's files are stored.
        assertEquals(2, scanned.size());
        assertTrue(scanned.contains(new File(root, "Music/1.mp3").getAbsolutePath()));
        // A fresh activity has only the saved preference to go on, so this checks what was
        // persisted, not the old view's state.
        ListView reopened = Robolectric.buildActivity(DirectorySelectionActivity.class).setup().get().findViewById(R.id.list_directories);
        assertTrue(reopened.isItemChecked(0) && !reopened.isItemChecked(1));
        home.pause().stop().destroy();
    }
}
