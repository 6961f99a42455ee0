/*
 * Builds a checklist of the top-level folders on external storage, restores their ticks from
 * preferences and saves after every tap. The directories list and the ListView rows share indices,
 * so row i stands for directories.get(i). The stored value lists only unticked folders, so a
 * folder that appears later starts ticked.
 */
package com.zenrovia.duplicateimagefinder;

import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenrovia.duplicateimagefinder.common.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folders at the root of external storage, each with a tick: ticked ones are scanned.
 * The unticked ones are saved under NOT_SELECTED_DIRS, joined by "~~", which MD5Checksum reads.
 */
public class DirectorySelectionActivity extends BaseActivity {
    private static final String NOT_SELECTED_DIRS = "NOT_SELECTED_DIRS";
    /**
     * Absolute paths, in the same order as the names shown in the rows.
     */
    private final List<String> directories = new ArrayList<String>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directory_selection);
        listView = (ListView) findViewById(R.id.list_directories);

        List<String> names = new ArrayList<String>();
        // Null when the storage can't be listed, which leaves the list empty.
        File[] files = Environment.getExternalStorageDirectory().listFiles();
        if (files != null) {
            // Files order by path, so the rows come out alphabetical, with Music before Pictures.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    directories.add(file.getAbsolutePath());
                    names.add(file.getName());
                }
            }
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));

        List<String> notSelected = Arrays.asList(PreferenceManager.getDefaultSharedPreferences(this)
                .getString(NOT_SELECTED_DIRS, "").split("~~"));
        for (int i = 0; i < directories.size(); i++) {
            listView.setItemChecked(i, !notSelected.contains(directories.get(i)));
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click has already toggled the tick, so saving here stores the new state.
                saveNotSelected();
            }
        });
    }

    private void saveNotSelected() {
        // The list is rebuilt from the folders currently shown, so a saved folder that no longer
        // exists drops out at the next save.
        List<String> notSelected = new ArrayList<String>();
        for (int i = 0; i < directories.size(); i++) {
            if (!listView.isItemChecked(i)) {
                notSelected.add(directories.get(i));
            }
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(NOT_SELECTED_DIRS, TextUtils.join("~~", notSelected)).apply();
    }
}
