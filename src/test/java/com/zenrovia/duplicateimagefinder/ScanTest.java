/*
 * Runs the app's scan under Robolectric and checks what it leaves behind. writeFiles puts three
 * files on emulated external storage before each test, two of them with equal bytes. tapScan opens
 * the home screen, taps its button and returns the service intent that Robolectric recorded.
 * runService then runs SchedulingService on that intent synchronously. The tests read the outcome
 * from Otto bus events, the notification shadow, DbHelper rows and shared preferences. The last
 * two tests call DbHelper and ImageFileFilter directly, without a scan.
 */
package com.zenrovia.duplicateimagefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.zenrovia.duplicateimagefinder.alarm.AlarmReceiver;
import com.zenrovia.duplicateimagefinder.alarm.SchedulingService;
import com.zenrovia.duplicateimagefinder.events.FileCheckEvent;
import com.zenrovia.duplicateimagefinder.tabs.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scan from home, stop a scan, the scheduled scan; and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private Application app;
    private File root;
    /**
     * Set only by tapScan, so tests that never tap leave it null, and destroyHome skips it.
     */
    private ActivityController<HomeActivity> home;

    @Before
    public void writeFiles() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted in advance so that the shadow application reports these permissions as held when
        // the app checks them during the scan.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_COARSE_LOCATION");
        root = Environment.getExternalStorageDirectory();
        new File(root, "Pictures").mkdirs();
        // a.jpg and b.jpg both hold "same" and c.jpg holds "other". The scan therefore stores
        // three rows and finds one duplicate.
        Files.write(new File(root, "Pictures/a.jpg").toPath(), "same".getBytes());
        Files.write(new File(root, "Pictures/b.jpg").toPath(), "same".getBytes());
        Files.write(new File(root, "Pictures/c.jpg").toPath(), "other".getBytes());
    }

    @After
    public void destroyHome() {
        if (home != null) home.pause().stop().destroy();
    }

    private Intent tapScan() {
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().findViewById(R.id.circle_indeterminate_fab).performClick();
        // Robolectric records started services without running them. This returns the recorded
        // intent so that runService can execute it, and gives null if no service was started.
        return shadowOf(app).getNextStartedService();
    }

    private void runService(Intent intent) {
        // create, handleIntent and destroy run onHandleIntent on the test thread, so everything
        // the scan posts has happened by the time this returns.
        Robolectric.buildIntentService(SchedulingService.class, intent).create().handleIntent().destroy();
    }

    private Notification lastNotification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The most recent notification, or null when none has been posted; the scheduled-scan test
        // relies on that null.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    @Test
    public void scanFromHomeFindsDuplicatesAndOpensResults() {
        Intent intent = tapScan();
        assertEquals(SchedulingService.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromHome", false));
        final List<String> labels = new ArrayList<String>();
        // Otto calls this subscriber synchronously on each FileCheckEvent. That lets the test read
        // the progress label while the scan runs, rather than only after it ends.
        Object labelReader = new Object() {
            @Subscribe
            public void onFileScan(FileCheckEvent event) {
                labels.add(((TextView) home.get().findViewById(R.id.textview_scan_progress)).getText().toString());
            }
        };
        DFFApplication.getEventBus().register(labelReader);
        try {
            runService(intent);
        } finally {
            // Unregistered in finally so that the shared static bus keeps no subscriber that
            // points at this test's activity.
            DFFApplication.getEventBus().unregister(labelReader);
        }
        assertTrue(labels.contains("Scanning : \n" + new File(root, "Pictures/a.jpg").getAbsolutePath()));
        assertEquals(3, new DbHelper(app).getAllRows().size());
        // The single equal pair a.jpg and b.jpg gives the count of 1.
        assertEquals("1 duplicates found. Tap to see them.", shadowOf(lastNotification()).getBigText());
        assertEquals(MainActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
        // After a scan started from home, the test expects the results screen to open and home to
        // finish.
        assertTrue(home.get().isFinishing());
    }

    @Test
    public void scanWithoutDuplicatesToasts() {
        // With b.jpg removed, a.jpg and c.jpg differ, so the scan finds no duplicates.
        new File(root, "Pictures/b.jpg").delete();
        runService(tapScan());
        assertEquals(app.getString(R.string.no_dups_found), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home.get()).getNextStartedActivity());
    }

    @Test
    public void tappingAgainStopsTheScan() {
        final Intent intent = tapScan();
        Object stopper = new Object() {
            @Subscribe
            public void onFileScan(FileCheckEvent event) {
                // Makes the ActivityManager shadow report SchedulingService as running, then taps
                // the button again during the first file event. The home screen therefore takes
                // the second tap as a tap on a running scan, and the test expects the stored rows
                // and the progress label to end up empty.
                ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
                running.service = new ComponentName(app, SchedulingService.class);
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
                home.get().findViewById(R.id.circle_indeterminate_fab).performClick();
            }
        };
        DFFApplication.getEventBus().register(stopper);
        try {
            runService(intent);
        } finally {
            DFFApplication.getEventBus().unregister(stopper);
        }
        assertTrue(new DbHelper(app).getAllRows().isEmpty());
        assertEquals("", ((TextView) home.get().findViewById(R.id.textview_scan_progress)).getText().toString());
    }

    @Test
    public void scheduledScanNotifiesOnlyWhenTheCountChanged() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Expects an alarm aimed at AlarmReceiver to exist as soon as the app is created.
        // getNextScheduledAlarm is null otherwise, and this line throws.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        new AlarmReceiver().onReceive(app, new Intent());
        Intent intent = shadowOf(app).getNextStartedService();
        // A scan started by the receiver, unlike one from home, carries no fromHome extra.
        assertFalse(intent.getBooleanExtra("fromHome", false));
        runService(intent);
        assertEquals("1 duplicates found. Tap to see them.", shadowOf(lastNotification()).getBigText());

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Same files give the same count of 1, already stored under LAST_SCAN_DUP_COUNTS, so the
        // test expects no notification.
        runService(intent);
        assertNull(lastNotification());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt(Constants.LAST_SCAN_DUP_COUNTS, 0));
    }

    @Test
    public void groupsOnlySharedChecksumsOfTheType() {
        DbHelper db = new DbHelper(app);
        // Empties the table so that only the rows inserted below count.
        db.cleanDB();
        // c1 is shared by a jpg, a png and an mp3, c2 has a single txt, c3 is shared by an mp3 and
        // a wav, and two jpgs have a null checksum. The whole table then yields only c1 and c3.
        // Within images, c1 keeps a.jpg and b.png. Within audio, only c3 remains, because c1 has
        // just one mp3. The txt alone in c2 leaves "other" empty.
        for (String[] row : new String[][]{{"/a.jpg", "c1"}, {"/b.png", "c1"}, {"/c.mp3", "c1"}, {"/d.txt", "c2"},
                {"/e.mp3", "c3"}, {"/f.wav", "c3"}, {"/g.jpg", null}, {"/h.jpg", null}}) {
            db.insert(new GridItem(row[0], row[1]), null);
        }
        Map<String, Set<String>> all = db.getRowsByGroup(null);
        assertEquals(2, all.size());
        assertEquals(3, all.get("c1").size());
        assertEquals(Arrays.asList("/a.jpg", "/b.png"), new ArrayList<String>(db.getRowsByGroup("image").get("c1")));
        assertEquals(1, db.getRowsByGroup("audio").size());
        assertNotNull(db.getRowsByGroup("audio").get("c3"));
        assertTrue(db.getRowsByGroup("other").isEmpty());
        assertTrue(db.getRowsByGroup("video").isEmpty());
        // Counts 2 of the four rows with image extensions.
        assertEquals(2, db.getItemsByType("image").size());
        // Removing a.jpg leaves b.png alone in c1 among images, so no image group is left.
        db.delete(new GridItem("/a.jpg", "c1"));
        assertTrue(db.getRowsByGroup("image").isEmpty());
    }

    @Test
    public void filterFollowsTypePreferencesHiddenEntriesAndExcludedFolders() throws Exception {
        File android = new File(root, "Android/data");
        android.mkdirs();
        File excluded = new File(root, "Excluded");
        excluded.mkdirs();
        // Images and "others" are switched off and audio stays at its default. The excluded folder
        // is stored as its path followed by "~~".
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_scan_others", false).putBoolean("pref_scan_image", false)
                .putString("NOT_SELECTED_DIRS", excluded.getAbsolutePath() + "~~").commit();
        ImageFileFilter filter = new ImageFileFilter(new MD5Checksum(app), app);
        // Files are judged by name and type setting alone; song.MP3 does not exist and is still
        // accepted, and upper-case extensions match.
        assertFalse(filter.accept(new File(root, "Pictures/a.jpg")));
        assertTrue(filter.accept(new File(root, "song.MP3")));
        assertFalse(filter.accept(new File(root, "notes.txt")));
        // A hidden name is rejected even though audio is enabled.
        assertFalse(filter.accept(new File(root, ".hidden.mp3")));
        // Folders are accepted whatever the type settings, except Android/data and excluded
        // folders. Android itself, the parent of Android/data, passes.
        assertTrue(filter.accept(new File(root, "Pictures")));
        assertFalse(filter.accept(android));
        assertTrue(filter.accept(android.getParentFile()));
        assertFalse(filter.accept(excluded));
        File sameStart = new File(root, "Excluded2");
        sameStart.mkdirs();
        // Excluded2 begins with the excluded path yet passes, so the exclusion matches the whole
        // path rather than a prefix.
        assertTrue(filter.accept(sameStart));
    }
}
