/*
 * Drives the main activity under Robolectric against the shared stub store server, covering the
 * drawer entries, the update check, downloading or store-opening the update, and back presses.
 * setUp resets the server's failure count before launching the app, and tearDown puts back the
 * catalogue's update version code, the failure count, the APK delay and the cache. Each test
 * therefore starts with an update on offer: the catalogue's version code 2 exceeds the app's own,
 * while 1 counts as up to date. select and updateDialog are shared by the tests;
 * assertInstallerStarted and checkUpToDate wait on the main looper through Launcher.runUntil.
 */
package com.obroria.view;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.obroria.Launcher;
import com.obroria.R;
import com.obroria.stubserver.StoreServer;
import com.obroria.util.CacheCleaner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static com.obroria.Launcher.runUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
    /**
     * Granted or denied per test; updateRules compares it element by element with the requested
     * permissions, so the order matters.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private MainActivity main;

    @Before
    public void setUp() throws Exception
    {
        StoreServer.startShared();
        // The server is shared across tests, so a failure count left queued by an earlier test is
        // cleared before the app starts.
        StoreServer.failNext(0);
        main = (MainActivity) Launcher.startApp();
    }

    @After
    public void tearDown()
    {
        // updateRules lowers the shared catalogue's version code to 1; without restoring 2 a later
        // test would find no update.
        StoreServer.catalogue().getAsJsonObject("update").addProperty("vercode", 2);
        StoreServer.failNext(0);
        // updateDownloadCancelledFromSnackbar sets a 3 s delay that would otherwise slow every
        // later download.
        StoreServer.apkDelayMillis = 0;
        // Removes the downloaded APK so the file-exists checks start from an absent file.
        CacheCleaner.getInstance().clear();
    }

    private Intent select(int id)
    {
        // Calls the drawer handler directly with the menu item. The returned intent is null for
        // items that start no activity, such as About, which shows a dialog instead.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id));
        return shadowOf(main).getNextStartedActivity();
    }

    private AlertDialog updateDialog()
    {
        // Waits up to 20 s for a showing dialog titled for the update, so an earlier dialog such
        // as About can't satisfy the wait.
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && "Update available".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString()), 20000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void drawerEntries()
    {
        assertNull(select(R.id.nav_about));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().endsWith("\nv1.0"));
        // Each later select returns only the activity that its own item started, since every call
        // consumes the next started activity.
        assertEquals(MyDownloadsActivity.class.getName(), select(R.id.my_downloads).getComponent().getClassName());
        assertEquals(UserAppsActivity.class.getName(), select(R.id.nav_device).getComponent().getClassName());
        Intent site = select(R.id.nav_website);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://www.app-market.example", site.getDataString());
        Intent feedback = select(R.id.nav_feedback);
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertEquals("https://feedback.example/form", feedback.getDataString());
        select(R.id.nav_check_update);
        assertEquals("Checking... Please wait.", ShadowToast.getTextOfLatestToast());
        // With catalogue version 2 above the app's 1, the check ends in the update dialog.
        updateDialog();
    }

    @Test
    public void updateAvailableOpensStore()
    {
        ComponentName store = new ComponentName("com.example.store", "com.example.store.Details");
        // Registers an activity that handles VIEW intents with the market scheme, so the app finds
        // a store and the positive button opens it instead of downloading.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(store, filter);
        select(R.id.nav_check_update);
        updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the start posted from the button's click before the intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.obroria", market.getDataString());
    }

    @Test
    public void updateDownloadCancelledFromSnackbar()
    {
        // Keeps the APK response pending long enough for the snackbar's action to be tapped while
        // the download runs.
        StoreServer.apkDelayMillis = 3000;
        // With storage already granted, no permission prompt comes between the dialog and the
        // download.
        shadowOf(main.getApplication()).grantPermissions(STORAGE);
        select(R.id.nav_check_update);
        updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(() -> main.findViewById(android.support.design.R.id.snackbar_action) != null, 20000);
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // Waits 4 s of real time, past the 3 s delay, so a download that wasn't cancelled would
        // have finished and started the installer.
        long end = System.currentTimeMillis() + 4000;
        runUntil(() -> System.currentTimeMillis() > end, 20000);
        StoreServer.apkDelayMillis = 0;
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(new File(CacheCleaner.getDownloadDirectory(), "com.obroria/com.obroria.apk").exists());

        // Update again: the downloaded APK goes to the installer once.
        select(R.id.nav_check_update);
        // With the delay back at 0, this download completes.
        updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(() -> new File(CacheCleaner.getDownloadDirectory(), "com.obroria/com.obroria.apk").exists(), 20000);
        assertInstallerStarted();
        // After the looper runs its pending work, a second installer start would show here.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private void assertInstallerStarted()
    {
        // A one-element array lets the lambda keep the intent it polled, since
        // getNextStartedActivity consumes it.
        Intent[] install = new Intent[1];
        runUntil(() -> (install[0] = shadowOf(main).getNextStartedActivity()) != null, 20000);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The APK goes to the installer as a content URI through the app's provider, not as a file
        // path.
        assertTrue(install[0].getDataString().matches("content://com\\.obroria\\.provider/.*/com\\.obroria\\.apk"));
    }

    private void checkUpToDate()
    {
        // Clears earlier toasts so a stale "up to date" message can't end the wait.
        ShadowToast.reset();
        select(R.id.nav_check_update);
        runUntil(() -> "App is up to date :D".equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    @Test
    public void updateRules()
    {
        // Same version code on the site, or the check failing: up to date, no dialog.
        StoreServer.catalogue().getAsJsonObject("update").addProperty("vercode", 1);
        checkUpToDate();
        StoreServer.catalogue().getAsJsonObject("update").addProperty("vercode", 2);
        // Queues enough failures to cover every request the check makes; a failed check reports up
        // to date rather than showing an error.
        StoreServer.failNext(1000);
        checkUpToDate();
        StoreServer.failNext(0);
        // Neither case opened a dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // No store: permission asked, then the update downloaded and installed.
        shadowOf(main.getApplication()).denyPermissions(STORAGE);
        select(R.id.nav_check_update);
        updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("We need storage permission.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // Drops anything started so far so assertInstallerStarted sees only what follows the
        // grant.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main.getApplication()).grantPermissions(STORAGE);
        // Delivers the grant as the system would, which resumes the download.
        main.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertInstallerStarted();
        assertTrue(new File(CacheCleaner.getDownloadDirectory(), "com.obroria/com.obroria.apk").exists());
    }

    @Test
    public void backPresses()
    {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        // The frames drawing would run while the drawer slides shut.
        for (int i = 0; i < 10; i++)
        {
            // Each of the 10 steps advances the clock 100 ms, 1 s in all, and computeScroll lets
            // the drawer's scroller move.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        tabs.setSelectedItemId(R.id.bottom_navigation_search);
        // Back on a tab other than home returns to home instead of leaving.
        main.onBackPressed();
        assertEquals(R.id.bottom_navigation_home, tabs.getSelectedItemId());
        // The first back on home tries the interstitial; the ads library here never loads one, so
        // it logs and shows no toast.
        main.onBackPressed();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("The interstitial wasn't loaded yet.")));
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Within 3 s of the exit message, though an earlier press's 3 s have run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Timeline: first home press at 0 ms, exit message at 2500 ms, this press at 3100 ms; only
        // the exit message's 600 ms count, so the activity finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
