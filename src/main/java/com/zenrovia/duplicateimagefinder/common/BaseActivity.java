/*
 * Base of the activities. onCreate sets up FirebaseAnalytics, and the helpers wrap toasts, the
 * toolbar, the interstitial, the rating dialog and reads and writes of the default preferences.
 * Subclasses must call super.onCreate so that mFirebaseAnalytics is set, and must set a layout
 * containing R.id.toolbar before calling showToolbarBackButton. enableToolbarBackButton uses the
 * toolbar field, so it works only after showToolbarBackButton has assigned it.
 */
package com.zenrovia.duplicateimagefinder.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenrovia.duplicateimagefinder.R;

/**
 * Shared base of the app's screens: analytics, the interstitial ad, the toolbar, toasts and the
 * default preferences.
 */
public class BaseActivity extends AppCompatActivity {
    public FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Null until requestNewInterstitial first runs.
     */
    protected InterstitialAd mInterstitialAd;
    public Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Makes the ad object on first use and loads the next ad into it.
     */
    protected void requestNewInterstitial() {
        if (mInterstitialAd == null) {
            mInterstitialAd = new InterstitialAd(this);
        }
        // Each call requests a new ad into the same object, replacing any ad already loaded.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    protected boolean isMarshMallowOrGreater() {
        // Runtime permission prompts apply from this API level up.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Resolves the string id through the activity's resources, then shows it like a plain message.
     */
    public void toast(int resId) {
        toast(getString(resId));
    }

    public void startActivity(Class<?> activity) {
        startActivity(new Intent(this, activity));
    }

    /**
     * The layout's toolbar becomes the action bar, with the back arrow shown.
     */
    protected void showToolbarBackButton() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar has just run with
        // a toolbar from the layout.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The toolbar's back arrow goes back.
     */
    protected void enableToolbarBackButton() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the same path as the back key, so any onBackPressed override applies.
                onBackPressed();
            }
        });
    }

    /**
     * Asks the user to rate the app; "Rate now" opens its store page, "Later" runs onLater.
     */
    protected void showRatingDialog(DialogInterface.OnClickListener onLater) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                })
                .setNegativeButton(R.string.later, onLater)
                .show();
    }

    public int readI(String key) {
        // A missing key reads as 0. Each key must be read with the type it was written with, since
        // SharedPreferences throws ClassCastException on a mismatch. The write overloads pick the
        // stored type from the argument: write(key, 5) stores an int, while write(key, 5L) stores
        // a long.
        return PreferenceManager.getDefaultSharedPreferences(this).getInt(key, 0);
    }

    public Long readL(String key) {
        // Boxed Long, never null here because the default is 0.
        return PreferenceManager.getDefaultSharedPreferences(this).getLong(key, 0);
    }

    public void write(String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(key, value).apply();
    }

    public void write(String key, long value) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong(key, value).apply();
    }

    public void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public void hide(View view) {
        // GONE also frees the view's space in the layout, unlike INVISIBLE.
        view.setVisibility(View.GONE);
    }
}
