/*
 * Builds the main tabbed screen: four fragment tabs (image, video, audio, other) over a ViewPager
 * that is linked to a TabLayout. onCreate either builds the UI at once, when launched with
 * FROM_HOME_ACTIVITY set to true, or first tries to show an interstitial ad and builds the UI
 * after the ad closes or when no ad is ready. showMessage shows a Snackbar on the tabs and then a
 * dialog with this run's deleted file count and freed space. Pressing OK in that dialog logs a
 * share event and opens a Facebook share of the store listing.
 */
package com.zenrovia.duplicateimagefinder.tabs;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.View;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenrovia.dialog.OnNegativeClickListener;
import com.zenrovia.dialog.OnPositiveClickListener;
import com.zenrovia.dialog.RationaleDialogBuilder;
import com.zenrovia.duplicateimagefinder.Constants;
import com.zenrovia.duplicateimagefinder.R;
import com.zenrovia.duplicateimagefinder.common.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Views are only looked up inside init, so every view field stays null until one of the two
 * onCreate paths reaches it.
 */
public class MainActivity extends BaseActivity {
    public static final String FROM_HOME_ACTIVITY = "FROM_HOME_ACTIVITY";
    private static String TAG = MainActivity.class.getSimpleName();
    /**
     * Public and used as the Snackbar anchor, so showMessage must only run after init has assigned
     * it.
     */
    public TabLayout tabs;
    ViewPager pager;
    public FloatingActionButton fabDeleteButton;
    private BroadcastReceiver mDeepLinkReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Coming from the home screen skips the interstitial ad
        if (getIntent().getBooleanExtra(FROM_HOME_ACTIVITY, false)) {
            init();
        } else {
            initAd();
        }
    }

    /**
     * Sets the content view, so all findViewById calls must come after it; init runs once per
     * creation, either straight from onCreate or from the ad callbacks.
     */
    final void init() {
        setContentView(R.layout.activity_main);
        showToolbarBackButton();
        enableToolbarBackButton();
        tabs = (TabLayout) findViewById(R.id.tab_layout);
        pager = (ViewPager) findViewById(R.id.view_pager);
        fabDeleteButton = (FloatingActionButton) findViewById(R.id.fab_delete);
        setupViewPager(pager);
        tabs.setupWithViewPager(pager);
        showRatingDialog(null);
        Bundle bundle = new Bundle();
        bundle.putString("screen", "Detail");
        FirebaseAnalytics.getInstance(this).logEvent("open", bundle);
    }

    /**
     * init runs in one of three cases: no ad object after the request, an ad that is not loaded
     * yet, or when a shown ad is closed.
     */
    private void initAd() {
        requestNewInterstitial();
        if (mInterstitialAd == null) {
            init();
        } else {
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Requests a fresh ad for a later show, then builds the UI that was held back
                    // while the ad covered the screen.
                    requestNewInterstitial();
                    init();
                }
            });
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                init();
            }
        }
    }

    private void openShareDialog() {
        // The dialog is not cancelable, so it closes only through its Cancel or OK buttons; the
        // counts come from the stored THIS_TIME_DELETED_FILES and THIS_TIME_FREED_MEMORY values.
        RationaleDialogBuilder.with(this)
                .newDialog().setIcon(R.mipmap.ic_launcher).setCancelable(false)
                .setTitle(Html.fromHtml("<font color='#727272'>" + getString(R.string.deleted_files) + "</font>"))
                .setMessage(Html.fromHtml("<font color='#727272'><b> Deleted file : " + readI(Constants.THIS_TIME_DELETED_FILES)
                        + "<br/>Freed disc space : " + Constants.fileSizeToString(readL(Constants.THIS_TIME_FREED_MEMORY)) + "</b><br/><br/>" + getString(R.string.share_desc) + "</font>"))
                .setNegativeButton(R.string.cancel, new OnNegativeClickListener() {
                    @Override
                    public void clicked(DialogInterface dialogInterface, @NonNull View view) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new OnPositiveClickListener() {
                    @Override
                    public void clicked(DialogInterface dialogInterface, @NonNull View view) {
                        share();
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    /**
     * The order of addFragment calls fixes the tab positions 0 to 3; Images serves both image and
     * video, and Audios serves both audio and other, told apart by the string passed in.
     */
    private void setupViewPager(ViewPager viewPager) {
        Adapter adapter = new Adapter(getSupportFragmentManager());
        adapter.addFragment(Images.newInstance("image"), getString(R.string.tab_image));
        adapter.addFragment(Images.newInstance("video"), getString(R.string.tab_video));
        adapter.addFragment(Audios.newInstance("audio"), getString(R.string.tab_audio));
        adapter.addFragment(Audios.newInstance("other"), getString(R.string.tab_other));
        viewPager.setAdapter(adapter);
    }

    private void unregisterDeepLinkReceiver() {
        // The receiver is never assigned in this class, so the null check skips unregistering
        // anything that was not registered.
        if (mDeepLinkReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mDeepLinkReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any exception from unregistering is logged and swallowed, so onStop still completes.
        try {
            unregisterDeepLinkReceiver();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public void share() {
        Bundle bundle = new Bundle();
        bundle.putString("on", "facebook");
        mFirebaseAnalytics.logEvent("share", bundle);
        // The shared link is the Play Store page built from this app's own package name.
        ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())).build();
        ShareDialog dialog = new ShareDialog(this);
        // AUTOMATIC mode lets the Facebook SDK pick how the share dialog is shown.
        dialog.show(content, ShareDialog.Mode.AUTOMATIC);
    }

    public void showMessage(String message) {
        showMessage(message, false);
    }

    public void showMessage(String message, boolean isError) {
        Snackbar snackbar = Snackbar.make(tabs, message, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        if (isError) {
            // The empty listener only adds an OK button; the Snackbar dismisses itself when its
            // action is tapped.
            snackbar.setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        snackbar.show();
        // Every message, error or not, is followed by the share dialog.
        openShareDialog();
    }

    /**
     * Keeps two parallel raw lists in step, so index i in each refers to the same tab; getCount
     * uses the fragment list's size.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final List mFragments = new ArrayList();
        private final List mFragmentTitles = new ArrayList();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            // The cast is needed because the lists are raw; positions outside 0 to size minus 1
            // throw IndexOutOfBoundsException.
            return (Fragment) mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (CharSequence) mFragmentTitles.get(position);
        }
    }

}
