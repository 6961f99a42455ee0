/*
 * Robolectric tests of HomeActivity's permission prompt and options menu. Each test gets a fresh
 * home through setup(), which runs onCreate through onResume and so issues the permission request
 * and builds the menu; the after-hook tears it down. getNextStartedActivity returns started
 * intents in order and removes each one, so the menu test reads them right after each action.
 */
package com.zenrovia.duplicateimagefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.widget.TextView;

import com.zenrovia.developerapps.MainShowActivity;
import com.zenrovia.duplicateimagefinder.tabs.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The storage permission and home's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void openHome() {
        // setup drives create, start, post-create, resume and visible, so home's first permission
        // request is already recorded.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
    }

    @After
    public void closeHome() {
        controller.pause().stop().destroy();
    }

    @Test
    public void deniedPermissionShowsSnackbarWhoseOkAsksAgain() {
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // Home asks for two permissions in a single request.
        assertTrue(request.requestedPermissions.length == 2);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The snackbar is shown through the main looper, so queued work must run before its views
        // exist.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = (TextView) home.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Please grant the permission", text.getText().toString());
        assertEquals(Color.WHITE, text.getCurrentTextColor());

        home.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // A new request object shows that tapping OK asked again, instead of leaving the old
        // request as the latest.
        assertNotSame(request, shadowOf(home).getLastRequestedPermission());
    }

    @Test
    public void shareProviderHoldsTheStoreLink() throws Exception {
        Menu menu = shadowOf(home).getOptionsMenu();
        // The item must use the support ShareActionProvider, because the reflection below reaches
        // into that library's chooser model.
        assertTrue(MenuItemCompat.getActionProvider(menu.findItem(R.id.item_share)) instanceof ShareActionProvider);
        // The provider keeps its intent in the (package-private) chooser model of its history file.
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("android.support.v7.widget.ActivityChooserModel"), "get",
                ClassParameter.from(Context.class, home), ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        // The intent read back is what a tap on Share sends; it must be a send action whose text
        // ends with this package's store address.
        Intent share = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "https://play.google.com/store/apps/details?id=com.zenrovia.duplicateimagefinder"));
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        Menu menu = shadowOf(home).getOptionsMenu();
        // Other apps opens MainShowActivity.
        menu.performIdentifierAction(R.id.item_other_apps, 0);
        assertEquals(MainShowActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.item_show_results, 0);
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Opening the results also finishes home, so going back from the results does not return
        // to it.
        assertTrue(home.isFinishing());
    }
}
