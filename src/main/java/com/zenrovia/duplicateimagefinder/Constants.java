/*
 * Static helpers shared by the scan, the database and the screens. The extension tests pick a
 * file's kind, the Smart Select map turns a list row into an option key, and the formatters turn
 * byte counts and dates into display text. Other classes read and write the preference-key strings
 * through SharedPreferences, so renaming one orphans the value already stored under it.
 */
package com.zenrovia.duplicateimagefinder;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * File types, Smart Select options, preference keys and the formats the screens show.
 */
public class Constants {
    /**
     * Entries are lower case without the dot, matching what getExt returns, so "PHOTO.JPG" counts
     * as an image.
     */
    public static final Set<String> SUPPORTED_IMAGE_FILE_EXTS_SET = new HashSet<String>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp"));
    public static final Set<String> SUPPORTED_VIDEO_FILE_EXTS_SET = new HashSet<String>(Arrays.asList(
            "mp4", "3gp", "mkv", "webm", "avi", "mov", "m4v", "flv", "wmv"));
    public static final Set<String> SUPPORTED_AUDIO_FILE_EXTS_SET = new HashSet<String>(Arrays.asList(
            "mp3", "wav", "ogg", "m4a", "aac", "flac", "amr", "wma", "mid"));

    public static final String DONT_SELECT_FIRST = "DONT_SELECT_FIRST";
    public static final String DONT_SELECT_LAST = "DONT_SELECT_LAST";

    public static final String THIS_TIME_DELETED_FILES = "THIS_TIME_DELETED_FILES";
    public static final String THIS_TIME_FREED_MEMORY = "THIS_TIME_FREED_MEMORY";
    public static final String LIFE_TIME_DELETED_FILES = "LIFE_TIME_DELETED_FILES";
    public static final String LIFE_TIME_FREED_MEMORY = "LIFE_TIME_FREED_MEMORY";
    public static final String LAST_SCAN_DUP_COUNTS = "LAST_SCAN_DUP_COUNTS";

    public static final boolean SHOW_ADS = true;

    /**
     * Lower-case extension without the dot; "" when the name has none.
     */
    public static String getExt(String name) {
        // Only the last dot counts: "clip.final.MP4" gives "mp4" and ".nomedia" gives "nomedia".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    public static boolean isImageFile(String path) {
        return SUPPORTED_IMAGE_FILE_EXTS_SET.contains(getExt(path));
    }

    public static boolean isVideoFile(String path) {
        return SUPPORTED_VIDEO_FILE_EXTS_SET.contains(getExt(path));
    }

    /**
     * Row index of R.array.smartselect to the option it stands for.
     */
    public static Map<Integer, String> smartSelectMap() {
        // A fresh map on each call, so a caller may change it without affecting others.
        Map<Integer, String> map = new HashMap<Integer, String>();
        map.put(0, DONT_SELECT_FIRST);
        map.put(1, DONT_SELECT_LAST);
        return map;
    }

    /**
     * 1536 gives "1.5 KB"; units step by 1024.
     */
    public static String fileSizeToString(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unit = 0;
        double value = size;
        // Stops at TB, so 3 * 1024^5 bytes prints "3072 TB"; a negative size skips the loop and
        // prints in B.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // "0.#" keeps at most one decimal and drops a trailing zero: 1600 bytes is 1.5625 KB,
        // shown as "1.6 KB", while 2048 shows as "2 KB".
        return new DecimalFormat("0.#").format(value) + " " + units[unit];
    }

    public static String format(Date date) {
        // A new formatter on each call, in the default locale and time zone; SimpleDateFormat
        // keeps mutable state, so one shared across threads would need a lock.
        return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss a").format(date);
    }
}
