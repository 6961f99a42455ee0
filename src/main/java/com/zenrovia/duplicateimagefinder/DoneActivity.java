/*
 * Reads this delete's totals and the lifetime totals from the default preferences, and shows each
 * as a count plus a formatted size through a string resource with two format arguments.
 */
package com.zenrovia.duplicateimagefinder;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shown after a delete: this time's and the lifetime's deleted files and freed space.
 */
public class DoneActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_done);
        // Keys never written read as 0, so a first visit shows "0 B" freed. Counts are read as int
        // and sizes as long; a key written with the other type makes the getter throw
        // ClassCastException.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ((TextView) findViewById(R.id.textViewThisTime)).setText(getString(R.string.done_this_time,
                prefs.getInt(Constants.THIS_TIME_DELETED_FILES, 0),
                Constants.fileSizeToString(prefs.getLong(Constants.THIS_TIME_FREED_MEMORY, 0))));
        ((TextView) findViewById(R.id.textViewLifeTime)).setText(getString(R.string.done_life_time,
                prefs.getInt(Constants.LIFE_TIME_DELETED_FILES, 0),
                Constants.fileSizeToString(prefs.getLong(Constants.LIFE_TIME_FREED_MEMORY, 0))));
    }
}
