/*
 * Holds one file's path, checksum and UI flags (selected, playing) and answers questions about the
 * file on disk. The selection flag gates both deleteIfSelected and isOnSdCard, so what gets
 * deleted and whether the SD card warning shows come from the same state. Sorting compares live
 * last-modified times, so the order can change if files are touched between sorts.
 */
package com.zenrovia.duplicateimagefinder;

import com.zenrovia.duplicateimagefinder.util.FileUtil;

import java.io.File;
import java.util.Comparator;
import java.util.Date;

/**
 * One file of a duplicate group, or with a null path a group header. Ordered oldest
 * last-modified first, then by path.
 */
public class GridItem implements Comparable<GridItem>, Comparator<GridItem> {
    private String path;
    private String checksum;
    private boolean selected;
    private boolean playing;
    /**
     * Taken when the item is made, so freed space still counts after the file is gone.
     */
    private long size;

    public GridItem() {
    }

    /**
     * The length is read once here; a missing file gives 0.
     */
    public GridItem(String path, String checksum) {
        this.path = path;
        this.checksum = checksum;
        this.size = new File(path).length();
    }

    /**
     * The checksum stays null with this constructor.
     */
    public GridItem(String path, boolean selected) {
        this.path = path;
        this.selected = selected;
        this.size = new File(path).length();
    }

    public String getPath() {
        return path;
    }

    public String getChecksum() {
        return checksum;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public String getFileName() {
        return new File(path).getName();
    }

    public Date getLastModifiedAt() {
        return new Date(new File(path).lastModified());
    }

    public long getSize() {
        return size;
    }

    /**
     * True when the file is gone from disk; a header never is.
     */
    public boolean isDeleted() {
        return path != null && !new File(path).exists();
    }

    /**
     * Deletes the file of a selected item that is not yet deleted; true if it went.
     */
    public boolean deleteIfSelected() {
        // Short-circuits: an unselected or already-missing file returns false without any delete
        // attempt.
        return selected && !isDeleted() && new File(path).delete();
    }

    /**
     * Selected and on the external SD card, where only the document-tree grant can delete it.
     */
    public boolean isOnSdCard() {
        // An unselected item answers false even when it is on the card, so a caller can ask every
        // item and count only those that will be deleted.
        return selected && path != null && FileUtil.isOnExtSdCard(new File(path));
    }

    @Override
    public int compare(GridItem a, GridItem b) {
        // lastModified is 0 for a missing file, so deleted files sort first. A 09:00 file comes
        // before a 10:00 one, and two files from 10:00 order by path, with "/a/x.jpg" before
        // "/b/x.jpg".
        int byDate = Long.compare(new File(a.path).lastModified(), new File(b.path).lastModified());
        return byDate != 0 ? byDate : a.path.compareTo(b.path);
    }

    @Override
    public int compareTo(GridItem other) {
        // compareTo and compare share one rule, so sorting with or without this comparator gives
        // the same order.
        return compare(this, other);
    }
}
