/*
 * Walks storage depth-first, computes an MD5 hash for each file that passes ImageFileFilter, and
 * stores path and hash as GridItem rows through DbHelper. The two-argument traverseFiles is the
 * entry point: it creates the DbHelper and empties the table before the walk. The one-argument
 * recursion writes through mDbHelper, so it depends on that setup. Excluded folders are read from
 * preferences at construction, and setForceStop ends the walk at the next visited entry. Each
 * visited path is announced as a FileCheckEvent, which the home screen shows as progress.
 */
package com.zenrovia.duplicateimagefinder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenrovia.duplicateimagefinder.events.FileCheckEvent;
import com.zenrovia.duplicateimagefinder.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MD5Checksum {
    private static final String TAG = MD5Checksum.class.getName();
    private final Context context;
    SharedPreferences sharedPref;
    private HashMap dupHash = new HashMap();
    private HashMap dupMapSet = new HashMap();
    private List imageItems = new ArrayList();
    private DbHelper mDbHelper;
    /**
     * Folders from NOT_SELECTED_DIRS; each is skipped with everything under it.
     */
    private Set skipDirs = new HashSet();
    private boolean isStop;

    public MD5Checksum(Context context) {
        this.context = context;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        String excludedDirs = this.sharedPref.getString("NOT_SELECTED_DIRS", null);
        if (excludedDirs != null) {
            // Entries are stored joined by ~~. Blanks are dropped because an empty entry plus the
            // separator would make skipDirectory's prefix test match every absolute path. Example:
            // /a~~~~/b splits into /a, an empty entry and /b, and only /a and /b are kept.
            skipDirs.addAll(Arrays.asList(excludedDirs.split("~~")));
            skipDirs.removeAll(Arrays.asList("", " ", null));
        }
    }

    /**
     * Returns the digest as lowercase hex without leading zeros, so a hash whose first byte is
     * 0x0a gives 31 characters. Returns null if reading or hashing fails.
     */
    private String checkSum(String filePath) {
        String checkSum = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            MessageDigest md5er = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            // Reads in 8 KB chunks until read returns -1 at end of file, so a file is never held
            // in memory all at once.
            while ((read = fis.read(buffer)) > 0) {
                md5er.update(buffer, 0, read);
            }
            byte[] md5 = md5er.digest();
            BigInteger bi = new BigInteger(1, md5);
            checkSum = bi.toString(16);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(TAG, "COULDN'T CLOSE THE FILE :: " + e.getMessage());
                }
            }
        }

        return checkSum;
    }

    /**
     * True for an excluded folder and everything under it: excluding /a/b skips /a/b/c, not /a/bc.
     */
    final boolean skipDirectory(String absolutePath) {
        for (Object skipDir : skipDirs) {
            String dir = (String) skipDir;
            if (absolutePath.equals(dir) || absolutePath.startsWith(dir + File.separator)) {
                return true;
            }
        }
        return false;
    }

    public void setForceStop(boolean bool) {
        this.isStop = bool;
    }

    public void traverseFiles(File file) {
        // isStop is checked on every call, so a stop request takes effect at the next file or
        // directory, not in the middle of a hash.
        if (file == null || isStop) return;
        String filePath = file.getAbsolutePath();

        try {
            DFFApplication.getEventBus().post(new FileCheckEvent(filePath));
        } catch (Exception e) {
            Log.e(TAG, "EXCEPTION WHILE PUBLISHING MSG : " + e.getMessage());
        }

        if (file.isDirectory()) {
            // A new filter is built for each directory, so the scan preferences are re-read at
            // every level.
            File[] files = file.listFiles(new ImageFileFilter(this, this.context));
            if (files != null) {
                for (File child : files) {
                    traverseFiles(child);
                }
            }
        } else {
            long length = file.length();
            // files larger than 100 MB are not hashed
            if (length > 100000000) {
                return;
            }
            String checkSum = checkSum(filePath);
            // A file whose hash failed is still inserted, with a null checksum.
            mDbHelper.insert(new GridItem(filePath, checkSum), null);
        }
    }

    public void traverseFiles(File file, Map param) {
        try {
            mDbHelper = new DbHelper(this.context);
            // The table is cleared first so the stored rows reflect only this walk.
            mDbHelper.cleanDB();
            traverseFiles(file);
            try {
                // A missing or unreadable SD card path, or an exception while looking it up, only
                // skips the second walk.
                File sdCardPathIfExists = FileUtil.getSDCardPathIfExists();
                if (sdCardPathIfExists.exists() && sdCardPathIfExists.canRead()) {
                    traverseFiles(sdCardPathIfExists);
                }
            } catch (Exception e) {
                Log.w(TAG, "NO EXTERNAL SD CARD");
            }
            List list = new ArrayList();
            if (!dupMapSet.isEmpty()) {
                Iterator iterator = dupMapSet.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    Set files = (Set) dupMapSet.get(key);
                    for (Object path : files) {
                        GridItem item = new GridItem((String) path, key);
                        list.add(item);
                    }
                }
            }
            if (!list.isEmpty()) {

            }
            if (!imageItems.isEmpty()) {

            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
