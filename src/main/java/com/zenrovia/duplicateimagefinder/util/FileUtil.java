/*
 * Finds the removable SD card by listing /storage and tells whether a file lies on it; each
 * isOnExtSdCard call lists /storage again.
 */
package com.zenrovia.duplicateimagefinder.util;

import android.os.Build;

import java.io.File;

public class FileUtil {
    private static final File STORAGE = new File("/storage");

    /**
     * The removable SD card's root: a volume under /storage other than the emulated internal
     * storage. Null when there is none.
     */
    public static File getSDCardPathIfExists() {
        File[] volumes = STORAGE.listFiles();
        if (volumes != null) {
            for (File volume : volumes) {
                // "emulated" and "self" are skipped; the first other directory in listFiles order
                // wins, and that order is unspecified when several cards are mounted.
                if (volume.isDirectory() && !"emulated".equals(volume.getName()) && !"self".equals(volume.getName())) {
                    return volume;
                }
            }
        }
        return null;
    }

    public static boolean isAndroid5() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isOnExtSdCard(File file) {
        File sdCard = getSDCardPathIfExists();
        // The separator keeps "/storage/card2/x" from matching a card at "/storage/card", and the
        // card's root itself doesn't count as being on it.
        return sdCard != null && file.getAbsolutePath().startsWith(sdCard.getAbsolutePath() + File.separator);
    }
}
