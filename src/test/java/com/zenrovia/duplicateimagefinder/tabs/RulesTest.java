/*
 * Checks the plain item rules that the results screen uses, on GridItems whose files live in a
 * temporary folder. item() makes a GridItem for a name and checksum and creates its file only when
 * asked, so each test can mix present and missing files. The tests cover pruning, filtering by
 * selection, ordering by age and path, deletion, and the size text.
 */
package com.zenrovia.duplicateimagefinder.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenrovia.duplicateimagefinder.Constants;
import com.zenrovia.duplicateimagefinder.GridItem;
import com.zenrovia.duplicateimagefinder.common.BaseFragment.FILE_SELECTION;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules the results screen rests on: pruning and filtering items, their order and deletion,
 * and the size format.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private GridItem item(String name, String checksum, boolean exists) throws Exception {
        File file = new File(folder.getRoot(), name);
        if (exists) file.createNewFile();
        return new GridItem(file.getAbsolutePath(), checksum);
    }

    @Test
    public void removeDeletedItemsDropsCopiesLeftWithoutDuplicates() throws Exception {
        GridItem a2 = item("a2", "A", true), b2 = item("b2", "B", true), b3 = item("b3", "B", true);
        GridItem c1 = item("c1", "C", true), c2 = item("c2", "C", true);
        // a1 is missing, which leaves a2 alone in A, so a2 goes. Missing b1 still leaves b2 and
        // b3, and C is untouched. The result keeps b2, b3, c1 and c2 in their original order.
        List items = new ArrayList(Arrays.asList(item("a1", "A", false), a2, item("b1", "B", false), b2, b3, c1, c2));
        new Images().removeDeletedItems(items);
        assertEquals(Arrays.asList(b2, b3, c1, c2), items);
    }

    @Test
    public void getItemsByKeepsDeletedItemsOnlyUnderDeleted() throws Exception {
        GridItem gone = item("gone", "A", false), kept = item("kept", "A", true), other = item("other", "A", true);
        gone.setSelected(true);
        kept.setSelected(true);
        List items = Arrays.asList(gone, kept, other);
        Images images = new Images();
        // gone is selected but its file is missing, so it appears only under DELETED and is left
        // out of ALL as well.
        assertEquals(Arrays.asList(kept), images.getItemsBy(items, FILE_SELECTION.SELECTED));
        assertEquals(Arrays.asList(gone), images.getItemsBy(items, FILE_SELECTION.DELETED));
        assertEquals(Arrays.asList(kept, other), images.getItemsBy(items, FILE_SELECTION.ALL));
        // None of these items counts as selected on SD.
        assertTrue(images.getItemsBy(items, FILE_SELECTION.SELECTED_ON_SD).isEmpty());
    }

    @Test
    public void itemsOrderOldestFirstThenByPath() throws Exception {
        GridItem newer = item("a", "X", true), older = item("c", "X", true), sameAge = item("b", "X", true);
        new File(newer.getPath()).setLastModified(2000000000000L);
        new File(older.getPath()).setLastModified(1000000000000L);
        new File(sameAge.getPath()).setLastModified(1000000000000L);
        List<GridItem> items = new ArrayList<GridItem>(Arrays.asList(newer, older, sameAge));
        // A no-argument GridItem serves as the comparator. older and sameAge share the time
        // 1000000000000, so their paths decide the order, b before c; newer comes last.
        Collections.sort(items, new GridItem());
        assertEquals(Arrays.asList(sameAge, older, newer), items);
    }

    @Test
    public void deleteIfSelectedDeletesOnlyASelectedExistingFile() throws Exception {
        GridItem item = item("f", "X", true);
        assertFalse(item.deleteIfSelected());
        assertTrue(new File(item.getPath()).exists());
        item.setSelected(true);
        assertTrue(item.deleteIfSelected());
        assertTrue(item.isDeleted());
        // After a successful delete the file is gone, so a second call returns false.
        assertFalse(item.deleteIfSelected());
        assertFalse(new GridItem().isDeleted());
    }

    @Test
    public void fileSizeToStringStepsBy1024() {
        assertEquals("0 B", Constants.fileSizeToString(0));
        assertEquals("1023 B", Constants.fileSizeToString(1023));
        // 1536 / 1024 = 1.5. Exactly 1024 × 1024 prints "1 MB" with no decimals, and 1023 stays in
        // bytes.
        assertEquals("1.5 KB", Constants.fileSizeToString(1536));
        assertEquals("1 MB", Constants.fileSizeToString(1048576));
    }
}
