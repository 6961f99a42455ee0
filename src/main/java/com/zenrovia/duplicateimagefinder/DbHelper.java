/*
 * SQLite store of scan results keyed by absolute path. insert adds or replaces a path's row,
 * cleanDB empties the table and delete drops one row by path. getRowsByGroup reads every row that
 * has a checksum, keeps those of the requested kind by extension and returns only checksums shared
 * by two or more files. getItemsByType flattens that result into GridItems.
 */
package com.zenrovia.duplicateimagefinder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The scanned files: one row a path with its MD5 checksum (null when the file was unreadable).
 */
public class DbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "duplicates.db";
    /**
     * Raising this runs onUpgrade, which drops the table, so every stored checksum is lost and
     * must be scanned again.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "files";
    private static final String COLUMN_PATH = "path";
    private static final String COLUMN_CHECKSUM = "checksum";

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // path is the primary key, so each file has at most one row.
        db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_PATH + " TEXT PRIMARY KEY, " + COLUMN_CHECKSUM + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void cleanDB() {
        getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * Uses the helper's own database when db is null.
     */
    public void insert(GridItem item, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PATH, item.getPath());
        values.put(COLUMN_CHECKSUM, item.getChecksum());
        (db == null ? getWritableDatabase() : db).insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(GridItem item) {
        getWritableDatabase().delete(TABLE, COLUMN_PATH + " = ?", new String[]{item.getPath()});
    }

    /**
     * Checksum to paths (in path order) of the given type ("image", "video", "audio", "other";
     * null for all), only for checksums that two or more such rows share.
     */
    public Map<String, Set<String>> getRowsByGroup(String type) {
        Map<String, Set<String>> groups = new HashMap<String, Set<String>>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{COLUMN_PATH, COLUMN_CHECKSUM},
                COLUMN_CHECKSUM + " IS NOT NULL", null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // The type filter runs in Java on the extension, not in SQL, so every checksummed
                // row is read whatever type is asked for. For example, with a.jpg, b.jpg and c.mp4
                // all sharing checksum X, type "image" maps X to {a.jpg, b.jpg}, while type
                // "video" collects only {c.mp4}, which the pruning below drops.
                if (type == null || type.equals(typeOf(path))) {
                    Set<String> paths = groups.get(cursor.getString(1));
                    if (paths == null) {
                        // TreeSet keeps the group's paths sorted and free of repeats.
                        paths = new TreeSet<String>();
                        groups.put(cursor.getString(1), paths);
                    }
                    paths.add(path);
                }
            }
        } finally {
            cursor.close();
        }
        // Singletons can only be removed after the loop, because a group's size is known only once
        // every row has been read.
        for (Iterator<Set<String>> it = groups.values().iterator(); it.hasNext(); ) {
            if (it.next().size() < 2) {
                it.remove();
            }
        }
        // Groups come out in HashMap order, which is unspecified; only the paths within one group
        // are ordered.
        return groups;
    }

    /**
     * The files of getRowsByGroup(type), each with its checksum.
     */
    public List<GridItem> getItemsByType(String type) {
        List<GridItem> items = new ArrayList<GridItem>();
        for (Map.Entry<String, Set<String>> group : getRowsByGroup(type).entrySet()) {
            for (String path : group.getValue()) {
                // Each GridItem reads its file's length as it is built, so building the list
                // touches the disk once per file.
                items.add(new GridItem(path, group.getKey()));
            }
        }
        return items;
    }

    public List<GridItem> getAllRows() {
        // Unlike getRowsByGroup, this includes rows whose checksum is null and files that have no
        // duplicate.
        List<GridItem> items = new ArrayList<GridItem>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{COLUMN_PATH, COLUMN_CHECKSUM},
                null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                items.add(new GridItem(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    private static String typeOf(String path) {
        // A path with no known extension, including one with no dot at all, is "other".
        String ext = Constants.getExt(path);
        if (Constants.SUPPORTED_IMAGE_FILE_EXTS_SET.contains(ext)) return "image";
        if (Constants.SUPPORTED_VIDEO_FILE_EXTS_SET.contains(ext)) return "video";
        if (Constants.SUPPORTED_AUDIO_FILE_EXTS_SET.contains(ext)) return "audio";
        return "other";
    }
}
