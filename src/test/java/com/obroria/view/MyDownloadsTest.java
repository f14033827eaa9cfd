package com.obroria.view;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.obroria.Launcher;
import com.obroria.R;
import com.obroria.model.app.AppResponse;
import com.obroria.model.download.DownloadEntry;
import com.obroria.stubserver.StoreServer;
import com.obroria.ui.AppRepository;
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

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyDownloadsTest {

    @Before
    public void setUp() {
        StoreServer.startShared();
        StoreServer.failNext(0);
        StoreServer.apkDelayMillis = 60000;
    }

    @After
    public void tearDown() {
        CacheCleaner.getInstance().clear();
        shadowOf(Looper.getMainLooper()).idle();
        StoreServer.apkDelayMillis = 0;
    }

    /**
     * Starts a download through the app's repository and records it as the details screen does.
     * The URL's query (ignored by the server) keeps the ids apart from other tests' downloads,
     * since the screen's listeners stay registered with the shared download manager.
     */
    private static void download(long appId, String name, String pkg) {
        int[] id = {0};
        new AppRepository(new AppRepository.AppCallback() {
            public void onAppFetched(AppResponse app) {}
            public void onDownloadStarted(int downloadId) { id[0] = downloadId; }
            public void onDownloadError(Throwable t) {}
            public void onError(Throwable t) {}
        }).download(System.getProperty("obroria.server") + "files/" + pkg + ".apk?my", pkg);
        Launcher.runUntil(() -> id[0] != 0, 20000);
        DownloadItemLookup.put((long) id[0], new DownloadEntry(appId, Status.ADDED.getValue(), name, pkg));
    }

    private static void tap(RecyclerView list, int position, boolean cancel) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        (cancel ? holder.itemView.findViewById(R.id.download_app_item_btn) : holder.itemView).performClick();
    }

    @Test
    public void listsOpensAndCancelsDownloads() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<MyDownloadsActivity> screen = Robolectric.buildActivity(MyDownloadsActivity.class,
                new Intent(app, MyDownloadsActivity.class)).setup();
        Activity activity = screen.get();
        RecyclerView list = activity.findViewById(R.id.list);
        TextView count = activity.findViewById(R.id.my_download_text);
        Launcher.runUntil(() -> "Number of Downloads: 0".equals(count.getText().toString()), 20000);

        // Downloads started elsewhere (a running one fails on the client's 10 s read timeout,
        // so they start once the screen is built) show when the user comes back to the screen.
        download(5001, "Pocket Notes", "com.example.notes");
        download(5002, "File Box", "com.example.filebox");
        download(5003, "Chatter Lane", "com.example.chatter");
        screen.pause().resume();
        Launcher.runUntil(() -> list.getAdapter().getItemCount() == 3, 20000);
        assertEquals("Number of Downloads: 3", count.getText().toString());

        tap(list, 0, false);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppInfoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("5001", details.getStringExtra("appID"));
        assertEquals("com.example.notes", details.getStringExtra("packageName"));

        // Two run at once, the third waits; cancelling it leaves two downloading.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        tap(list, 2, true);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Number of Downloads: 2", count.getText().toString());
        Launcher.runUntil(() -> shadowOf(manager).getNotification(133) != null, 20000);
        assertEquals("Total active:2 /Downloading:2", shadowOf(manager).getNotification(133)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        tap(list, 0, true);
        tap(list, 0, true);
        assertEquals("Number of Downloads: 0", count.getText().toString());
        Launcher.runUntil(() -> shadowOf(manager).getNotification(133) == null, 20000);
        List<Download> left = new ArrayList<>();
        CacheCleaner.getFetch().getDownloads(left::addAll);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, left.size());
    }
}
