/*
 * Exercises the My downloads screen with downloads started from app details screens and tracked by
 * the Fetch download manager. setUp holds APK responses for 60 s so downloads stay running, and
 * tearDown clears the cache, runs the looper's pending work and removes the delay. find reads the
 * manager's downloads by tag, download taps Download on a details screen and waits for the app's
 * own record of the download, screen grants storage and builds the list, and tap presses a row or
 * its cancel button. Both tests start three downloads, of which two run and the third waits, then
 * follow the list, its count text and notification 133 as rows are opened, cancelled and
 * completed.
 */
package com.obroria.view;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obroria.Launcher;
import com.obroria.R;
import com.obroria.model.download.DownloadEntry;
import com.obroria.stubserver.StoreServer;
import com.obroria.util.CacheCleaner;
import com.obroria.util.DownloadItemLookup;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyDownloadsTest {

    @Before
    public void setUp() {
        StoreServer.startShared();
        StoreServer.failNext(0);
        // The 60 s delay outlasts the tests' waits, so the first test's downloads are still in
        // progress when it checks them.
        StoreServer.apkDelayMillis = 60000;
    }

    @After
    public void tearDown() {
        CacheCleaner.getInstance().clear();
        // Runs the callbacks posted by clearing so they finish before the next test.
        shadowOf(Looper.getMainLooper()).idle();
        StoreServer.apkDelayMillis = 0;
    }

    /** The download manager's download of the package, or null. */
    private static Download find(String pkg) {
        List<Download> all = new ArrayList<>();
        // Results arrive through a callback, which the following idle runs on the main looper
        // before the list is read.
        CacheCleaner.getFetch().getDownloads(all::addAll);
        shadowOf(Looper.getMainLooper()).idle();
        // The tag holds the package name; the first match wins, and null means the manager has no
        // download for it.
        return all.stream().filter(d -> pkg.equals(d.getTag())).findFirst().orElse(null);
    }

    private static ActivityController<AppInfoActivity> details(Intent intent) {
        // setup runs create, start and resume; the screen shows either its buttons or, while the
        // app is downloading, its progress line.
        ActivityController<AppInfoActivity> details = Robolectric.buildActivity(AppInfoActivity.class, intent).setup();
        Launcher.runUntil(() -> details.get().findViewById(R.id.info_activity_btns_view).isShown()
                || details.get().findViewById(R.id.info_activity_progress_line_view).isShown(), 20000);
        return details;
    }

    /**
     * Taps Download on the app's details and leaves the screen once the app's record of the
     * download has reached the status.
     */
    private static void download(long appId, String pkg, Status status) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<AppInfoActivity> details = details(new Intent(app, AppInfoActivity.class)
                .putExtra("appID", String.valueOf(appId)).putExtra("packageName", pkg));
        details.get().findViewById(R.id.info_activity_btn_right).performClick();
        Launcher.runUntil(() -> {
            Download download = find(pkg);
            // Compares the app's own record, found by the Fetch id, not Fetch's status, so the
            // screen's stored state is what is checked.
            DownloadEntry entry = download == null ? null : DownloadItemLookup.get(download.getId());
            return entry != null && entry.getStatus() == status.getValue();
        }, 20000);
        // Destroys the details screen so it doesn't keep following the download.
        details.pause().stop().destroy();
    }

    private static void tap(Activity activity, int position, boolean cancel) {
        View row = HomeTest.row(activity, R.id.list, position);
        (cancel ? row.findViewById(R.id.download_app_item_btn) : row).performClick();
    }

    /** My downloads, opened with the storage permissions granted. */
    private static ActivityController<MyDownloadsActivity> screen() {
        Context app = RuntimeEnvironment.getApplication();
        // Granting first means the screen doesn't ask for storage as it is built.
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MyDownloadsActivity.class, new Intent(app, MyDownloadsActivity.class)).setup();
    }

    @Test
    public void listsOpensAndCancelsDownloads() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<MyDownloadsActivity> screen = screen();
        Activity activity = screen.get();
        RecyclerView list = activity.findViewById(R.id.list);
        TextView count = activity.findViewById(R.id.my_download_text);
        Launcher.runUntil(() -> "Number of Downloads: 0".equals(count.getText().toString()), 20000);

        // Downloads started from their details screens (a running one fails on the client's 10 s
        // read timeout, so they start once this screen is built): two run at once, the third
        // waits, and they show when the user comes back to the screen.
        download(5001, "com.example.notes", Status.DOWNLOADING);
        download(5002, "com.example.filebox", Status.DOWNLOADING);
        // A limit of two running downloads leaves the third queued.
        download(5003, "com.example.chatter", Status.QUEUED);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 133 summarises 3 active, of which 2 are downloading.
        Launcher.runUntil(() -> shadowOf(manager).getNotification(133) != null, 20000);
        assertEquals("Total active:3 /Downloading:2", shadowOf(manager).getNotification(133)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The list is read again on resume, which is when the three downloads appear.
        screen.pause().resume();
        Launcher.runUntil(() -> list.getAdapter().getItemCount() == 3, 20000);
        assertEquals("Number of Downloads: 3", count.getText().toString());
        // The queued third row shows PENDING.
        assertEquals("(PENDING)", ((TextView) HomeTest.row(activity, R.id.list, 2).findViewById(R.id.download_app_item_plan)).getText().toString());

        // A row opens the app's details, which follow the running download; its Cancel lets the
        // waiting one start.
        tap(activity, 0, false);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppInfoActivity.class.getName(), intent.getComponent().getClassName());
        // The row's intent carries the app id and package of row 0.
        assertEquals("5001", intent.getStringExtra("appID"));
        assertEquals("com.example.notes", intent.getStringExtra("packageName"));
        ActivityController<AppInfoActivity> details = details(intent);
        assertTrue(details.get().findViewById(R.id.info_activity_progress_line_view).isShown());
        assertNull(ShadowToast.getTextOfLatestToast());
        details.get().findViewById(R.id.info_activity_cancel_btn).performClick();
        // The cancel frees a slot, so the queued download moves to DOWNLOADING.
        Launcher.runUntil(() -> find("com.example.chatter").getStatus() == Status.DOWNLOADING, 20000);
        details.pause().stop().destroy();

        // Back on the list, each row still opens its own app, and cancels its own download.
        screen.pause().resume();
        // The cancelled download's row is gone, leaving two.
        Launcher.runUntil(() -> list.getAdapter().getItemCount() == 2, 20000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        tap(activity, 1, false);
        // Row 1 is now the third app, id 5003.
        assertEquals("5003", shadowOf(activity).getNextStartedActivity().getStringExtra("appID"));
        tap(activity, 1, true);
        assertEquals("Number of Downloads: 1", count.getText().toString());
        // Only that row's download is removed; the other keeps running.
        assertNull(find("com.example.chatter"));
        assertEquals(Status.DOWNLOADING, find("com.example.filebox").getStatus());
        tap(activity, 0, true);
        assertEquals("Number of Downloads: 0", count.getText().toString());
        // The notification goes once nothing is active.
        Launcher.runUntil(() -> shadowOf(manager).getNotification(133) == null, 20000);
        assertNull(find("com.example.filebox"));
    }

    @Test
    public void completionsRemoveTheirOwnRowsAfterACancelAndAfterResumes() {
        Context app = RuntimeEnvironment.getApplication();
        // A 2.5 s delay lets downloads complete within the test's waits.
        StoreServer.apkDelayMillis = 2500;
        ActivityController<MyDownloadsActivity> screen = screen();
        Activity activity = screen.get();
        TextView count = activity.findViewById(R.id.my_download_text);
        download(5001, "com.example.notes", Status.DOWNLOADING);
        download(5002, "com.example.filebox", Status.DOWNLOADING);
        download(5003, "com.example.chatter", Status.QUEUED);
        // Built again on each return to the screen, as from a row's details.
        screen.pause().resume();
        screen.pause().resume();
        Launcher.runUntil(() -> "Number of Downloads: 3".equals(count.getText().toString()), 20000);

        // The first row cancelled, the waiting one starts; then each completion removes its own row.
        tap(activity, 0, true);
        // File Box started before the queued app, so it completes first.
        Launcher.runUntil(() -> find("com.example.filebox").getStatus() == Status.COMPLETED, 20000);
        // Worked count: 3 rows, minus the cancel, minus File Box's completion, leaves 1.
        assertEquals("Number of Downloads: 1", count.getText().toString());
        TextView plan = HomeTest.row(activity, R.id.list, 0).findViewById(R.id.download_app_item_plan);
        assertEquals("(DOWNLOADING)", plan.getText().toString());
        // The queued app, started by the cancel, completes and takes the last row with it.
        Launcher.runUntil(() -> "Number of Downloads: 0".equals(count.getText().toString()), 20000);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Launcher.runUntil(() -> shadowOf(manager).getNotification(133) == null, 20000);
    }
}
