/*
 * Robolectric tests of app start-up against the shared stub store server. They cover the splash
 * screen's texts and its hand-off to MainActivity, the connectivity check's stop flag, clearing
 * downloaded APKs after long inactivity or on terminate, and the ad and analytics logs of the main
 * page. setUp starts the shared server with no queued failures. tearDown sets the catalogue's
 * "stop" flag back to false, because one test sets it to true, and calls startShared again.
 */
package com.obroria;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obroria.stubserver.StoreServer;
import com.obroria.ui.ConnectionMonitor;
import com.obroria.util.CacheCleaner;
import com.obroria.view.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static com.obroria.Launcher.runUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        StoreServer.startShared();
        // Zero queued failures, so nothing an earlier test left pending makes these requests fail.
        StoreServer.failNext(0);
    }

    @After
    public void tearDown()
    {
        StoreServer.catalogue().addProperty("stop", false);
        StoreServer.startShared();
    }

    @Test
    public void splashShowsLogoNameVersionThenOpensMain() throws Exception
    {
        Launcher.installProviders();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The package's launch intent resolves to the splash activity. setup runs it through
        // create, start and resume, so its views are filled before the assertions.
        Activity splash = Robolectric.buildActivity(Launcher.activityClass(launch), launch).setup().get();
        assertEquals("Obroria", ((TextView) splash.findViewById(R.id.splash_text)).getText().toString());
        assertEquals("1.0", ((TextView) splash.findViewById(R.id.versionText)).getText().toString());
        View logo = splash.findViewById(R.id.splash_logo_img);
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the started intent for the checks after the
        // wait.
        runUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 20000);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The network watch ended with its first answer: a later change starts nothing more.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits a full second of real time, so any late second start from the broadcast would
        // already be recorded when the null check runs.
        long end = System.currentTimeMillis() + 1000;
        runUntil(() -> System.currentTimeMillis() > end, 20000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Running a second of the main looper's queued work must leave the splash layout as it
        // was: logo visible, connecting view hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.connectingLayout).getVisibility());
    }

    /**
     * Runs one connectivity check on a fresh ConnectionMonitor and returns the stop flag that the
     * callback reported. onConnected is ignored, and only onStreamState ends the wait. The monitor
     * is closed before returning, so each call starts from a new one.
     */
    private Boolean check()
    {
        Boolean[] result = new Boolean[1];
        ConnectionMonitor monitor = new ConnectionMonitor(app, new ConnectionMonitor.ConnectionCallback()
        {
            public void onConnected(boolean online) { }
            public void onStreamState(boolean stop) { result[0] = stop; }
        });
        monitor.observeConnectivity();
        runUntil(() -> result[0] != null, 20000);
        monitor.close();
        return result[0];
    }

    @Test
    public void switchOffCheckStopsOnlyWhenSiteSaysStop()
    {
        assertFalse(check());
        StoreServer.catalogue().addProperty("stop", true);
        assertTrue(check());
        // Server unreachable or no network: the app goes on.
        System.setProperty("obroria.server", "http://127.0.0.1:1/");
        assertFalse(check());
        StoreServer.startShared();
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(check());
    }

    @Test
    public void longInactivityOrTerminateClearsDownloads() throws Exception
    {
        // Downloads sit in a per-package folder under the download directory, the same layout as
        // apk() in AppInfoTest.
        File apk = new File(CacheCleaner.getDownloadDirectory(), "com.example.notes/com.example.notes.apk");
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());
        long now = System.currentTimeMillis();
        // Six days since the last open keeps the file and eight days removes it, so the cut-off is
        // between the two, and onCreate is what checks it. commit writes synchronously, so the
        // value is stored before onCreate reads it.
        app.getSharedPreferences("inactivity", 0).edit().putLong("last_opened", now - TimeUnit.DAYS.toMillis(6)).commit();
        app.onCreate();
        assertTrue(apk.exists());
        app.getSharedPreferences("inactivity", 0).edit().putLong("last_opened", now - TimeUnit.DAYS.toMillis(8)).commit();
        app.onCreate();
        assertFalse(apk.exists());
        // The folder is made again because clearing may have removed it together with the file.
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());
        app.onTerminate();
        assertFalse(apk.exists());
    }

    @Test
    public void adsUnfilledAndEventsLogged() throws Exception
    {
        Activity main = Launcher.startApp();
        runUntil(() -> Launcher.shown(main, R.id.games_top_recycler_layout), 20000);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("Failed to load native ad. Error code: 3")));
        // Events are collected from the FirebaseAnalytics log tag and joined into one string, so
        // the three lifecycle events may come from separate log lines. The joined string is also
        // the failure message.
        String events = ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(l -> l.msg)
                .filter(m -> m.contains("screen_name=MainPage")).collect(Collectors.joining());
        assertTrue(events, events.contains("event=Created") && events.contains("event=Start") && events.contains("event=Resumed"));
        // The banner ad view is still shown even though the native ad failed to load.
        assertTrue(Launcher.shown(main, R.id.adView));
    }
}
