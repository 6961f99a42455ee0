/*
 * Decides which entries the recursive scan in MD5Checksum visits, using the scan-type preferences
 * read once when the filter is built.
 */
package com.zenrovia.duplicateimagefinder;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;
import java.util.Set;

class ImageFileFilter implements FileFilter {
    final MD5Checksum md5Checksum;
    private Set supportedExts;
    private boolean scanAll;

    public ImageFileFilter(MD5Checksum md5Checksum, Context context) {
        this.md5Checksum = md5Checksum;
        supportedExts = new HashSet();
        scanAll = false;
        // Each type preference defaults to true when unset, so with no saved settings images,
        // video, audio and other files are all scanned.
        boolean shouldScanImage = md5Checksum.sharedPref.getBoolean("pref_scan_image", true);
        boolean shouldScanVideo = md5Checksum.sharedPref.getBoolean("pref_scan_video", true);
        boolean shouldScanAudio = md5Checksum.sharedPref.getBoolean("pref_scan_audio", true);
        boolean shouldScanOthers = md5Checksum.sharedPref.getBoolean("pref_scan_others", true);

        if (shouldScanImage) supportedExts.addAll(Constants.SUPPORTED_IMAGE_FILE_EXTS_SET);
        if (shouldScanVideo) supportedExts.addAll(Constants.SUPPORTED_VIDEO_FILE_EXTS_SET);
        if (shouldScanAudio) supportedExts.addAll(Constants.SUPPORTED_AUDIO_FILE_EXTS_SET);
        // The others flag overrides the extension list: when it is set, every non-hidden file
        // passes whatever the three type switches say, so video off with others on still accepts a
        // video file.
        scanAll = shouldScanOthers;
    }

    @Override
    public boolean accept(File pathname) {
        boolean accepted = false;
        if (!pathname.getName().startsWith(".")) {
            if (pathname.isDirectory()) {
                // Directories pass unless they are excluded in settings or are a folder named data
                // directly inside a folder named Android.
                if (!md5Checksum.skipDirectory(pathname.getAbsolutePath()) && !("data".equals(pathname.getName()) && "Android".equals(pathname.getParentFile().getName()))) {
                    accepted = true;
                }
            } else if (scanAll || supportedExts.contains(Constants.getExt(pathname.getName()))) {
                accepted = true;
            }
        }
        return accepted;
    }
}
