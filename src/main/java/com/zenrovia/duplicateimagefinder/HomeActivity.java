/*
 * Home screen that starts or stops the duplicate scan and then hands off to the results tabs.
 * Tapping the progress button runs scanForDupes, which launches SchedulingService, or posts a
 * STOP_IT event if the service is already running. While a scan runs, the activity listens on the
 * app event bus. Each FileCheckEvent updates the progress text. An INTERRUPTED or FINISHED
 * ServiceStatusEvent clears the view and counts the stored rows; when any exist, it opens
 * MainActivity, either directly or after an interstitial ad closes. Bus registration lasts from
 * onCreate to onDestroy, and onStart resets the static guard that limits the results hand-off to
 * once per start.
 */
package com.zenrovia.duplicateimagefinder;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.google.android.gms.ads.AdListener;
import com.zenrovia.ask.Ask;
import com.zenrovia.ask.AskDenied;
import com.zenrovia.developerapps.MainShowActivity;
import com.zenrovia.duplicateimagefinder.alarm.SchedulingService;
import com.zenrovia.duplicateimagefinder.common.BaseActivity;
import com.zenrovia.duplicateimagefinder.events.FileCheckEvent;
import com.zenrovia.duplicateimagefinder.events.ServiceStatusEvent;
import com.zenrovia.duplicateimagefinder.tabs.MainActivity;

import mbanje.kurt.fabbutton.FabButton;

public class HomeActivity extends BaseActivity {

    private static String TAG = HomeActivity.class.getName();
    /**
     * Static guard shared by every HomeActivity instance. It stays 0 until a finish event with
     * stored results has been handled, then rises so later status events skip the hand-off.
     * onStart puts it back to 0.
     */
    private static int SERVICE_STATUS_CHANGED = 0;
    FabButton indeterminate;
    TextView textViewScan;
    private boolean isActivityVisible = false;

    /**
     * Returns the screen to its idle state, with empty progress text and the button's spinner off;
     * runs at creation and after a scan ends.
     */
    final void clear() {
        textViewScan.setText(null);
        indeterminate.showProgress(false);
    }

    /**
     * Share payload for the toolbar share action: a fixed subject, then the text_share string
     * followed by the store listing address built from this app's package name.
     */
    private Intent getDefaultIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Found an app for you!");
        String text = "https://play.google.com/store/apps/details?id=" + getPackageName();
        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.text_share) + " " + text);
        return intent;
    }

    /**
     * Detects a running service by comparing its class name against each service the
     * ActivityManager reports, returning true on the first match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * We need to ask for permission
     */
    final void requestPermission() {
        // Requests location and storage access together with one rationale message; a refusal of
        // storage is handled by askAgain below.
        Ask.with(this).forPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE").withRationale("In order to read files, please grant storage permission").request();

    }

    /**
     * Runs when storage permission is denied. The snackbar stays until acted on, and its OK action
     * calls requestPermission again, so each refusal leads to another chance to grant.
     */
    @AskDenied("android.permission.WRITE_EXTERNAL_STORAGE")
    public void askAgain() {
        Log.i(TAG, "FILE ACCESS DENIED");
        Snackbar snackbar = Snackbar
                .make(textViewScan, "Please grant the permission", Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestPermission();
                    }
                });

        View sbView = snackbar.getView();
        // The snackbar's message view is looked up by the support library id so its text can be
        // forced to white.
        TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        textViewScan = (TextView) findViewById(R.id.textview_scan_progress);
        indeterminate = (FabButton) findViewById(R.id.circle_indeterminate_fab);
        indeterminate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanForDupes();
            }
        });
        // Starts idle; onResume turns the spinner back on if a scan is already running.
        clear();
        isActivityVisible = true;
        // Registered here and unregistered in onDestroy, so bus events still reach this activity
        // while it is paused or stopped.
        DFFApplication.getEventBus().register(this);

        //request permission for API 23
        if (isMarshMallowOrGreater()) {
            requestPermission();
        }

        Bundle params = new Bundle();
        params.putString("screen", "Home");
        mFirebaseAnalytics.logEvent("open", params);

        //For Ads
        requestNewInterstitial();
        if (mInterstitialAd != null) {
            // When the interstitial closes, a fresh ad is requested and the user goes to the
            // results tabs, with FROM_HOME_ACTIVITY marking where they came from. This is the
            // route taken when onServiceStatusChange or showDetail shows the ad.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                    Intent intent = new Intent(HomeActivity.this, MainActivity.class);
                    intent.putExtra("FROM_HOME_ACTIVITY", true);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem item = menu.findItem(R.id.item_share);
        ShareActionProvider provider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        // The share target is fixed once, at menu creation, from getDefaultIntent.
        provider.setShareIntent(getDefaultIntent());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActivityVisible = false;
        DFFApplication.getEventBus().unregister(this);
    }

    @Subscribe
    public void onFileScan(final FileCheckEvent event) {
        // The view is updated through runOnUiThread because the bus delivers the event on the
        // thread that posted it, which may be the scanning thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textViewScan.setText(getResources().getString(R.string.scanning_for_file) + " : " + "\n" + event.getFileName());
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the showProgress(true) call that scanForDupes makes on start, so returning
        // mid-scan matches the started state.
        if (isMyServiceRunning(SchedulingService.class)) {
            this.indeterminate.showProgress(true);
        }
        isActivityVisible = true;
    }

    @Subscribe
    public void onServiceStatusChange(ServiceStatusEvent event) {
        // Only the two terminal statuses are handled; any other status value is ignored here.
        if (event.status == ServiceStatusEvent.STATUS.INTERRUPTED || event.status == ServiceStatusEvent.STATUS.FINISHED) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clear();
                }
            });
            // The guard lets only the first terminal event after onStart open the results. When no
            // results are found the counter stays 0, so a later terminal event can show the
            // no-duplicates toast again.
            if (SERVICE_STATUS_CHANGED <= 0) {

                // Counts every stored row across groups via getRowsByGroup(null). This database
                // read runs on the delivering thread, not inside runOnUiThread.
                final int size = new DbHelper(this).getRowsByGroup(null).size();
                if (size > 0) {
                    SERVICE_STATUS_CHANGED++;
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With a loaded ad, the ad is shown and its close listener opens
                            // MainActivity; otherwise MainActivity opens directly. Either way this
                            // activity then finishes.
                            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                                mInterstitialAd.show();
                                toast("More than " + size + " Duplicate Files found!");
                            } else {
                                startActivity(MainActivity.class);
                            }
                            finish();
                        }
                    });
                } else {
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toast(R.string.no_dups_found);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.isActivityVisible = true;
        // Resetting the static guard here lets each visible session handle one scan result.
        SERVICE_STATUS_CHANGED = 0;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActivityVisible = false;
    }

    public void scanForDupes() {
        // The same button both starts and stops. A running service is asked to stop by a STOP_IT
        // post on the bus, and the spinner stays on until a terminal status event arrives and
        // calls clear.
        if (isMyServiceRunning(SchedulingService.class)) {
            Bundle params = new Bundle();
            params.putInt("stop", 1);
            mFirebaseAnalytics.logEvent("scan", params);
            DFFApplication.getEventBus().post(new ServiceStatusEvent(ServiceStatusEvent.STATUS.STOP_IT));
        } else {
            Intent schedulerIntent = new Intent(this, SchedulingService.class);
            // The fromHome extra tells the service that the scan was started from this screen.
            schedulerIntent.putExtra("fromHome", true);
            startService(schedulerIntent);
            this.indeterminate.showProgress(true);
            Bundle params = new Bundle();
            params.putInt("start", 1);
            mFirebaseAnalytics.logEvent("scan", params);
        }
    }

    public void selectDirectories(View view) {
        startActivity(DirectorySelectionActivity.class);
    }

    public void showDetail(MenuItem item) {
        // Unlike the status handler, this path does not finish the activity when the ad is shown;
        // the ad's close listener does that after opening MainActivity.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            startActivity(MainActivity.class);
            finish();
        }
    }

    public void showOtherApps(MenuItem item) {
        Bundle params = new Bundle();
        params.putString("link", "Show Other Apps");
        mFirebaseAnalytics.logEvent("open", params);
        startActivity(new Intent(this, MainShowActivity.class));
    }
}
