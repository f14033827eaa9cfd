/*
 * Exercises the screen of apps on the device: the updates tab lists installed apps whose catalogue
 * version is newer, and the installed tab lists packages and launches one on tap. setUp installs
 * two packages into Robolectric's package manager with versions chosen against the catalogue, so
 * exactly one has an update. row lays out a recycler view so its holders exist before a row is
 * read or tapped. The second test queues two server failures to reach the retry view, then reloads
 * from it.
 */
package com.obroria.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obroria.Launcher;
import com.obroria.R;
import com.obroria.stubserver.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserAppsTest {

    /**
     * The same package manager the activity reads, so installed packages are visible to it.
     */
    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();

    @Before
    public void setUp() throws Exception {
        Launcher.installProviders();
        StoreServer.startShared();
        StoreServer.failNext(0);
        // The catalogue has version 320 of Pocket Notes and 194 of File Box.
        install("com.example.notes", "Pocket Notes", 1);
        install("com.example.filebox", "File Box", 194);
    }

    @After
    public void tearDown() {
        StoreServer.failNext(0);
    }

    private void install(String pkg, String label, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The label is given directly, so no string resource is needed.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(pm).installPackage(info);
    }

    private static Activity open() {
        return Robolectric.buildActivity(UserAppsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserAppsActivity.class)).setup().get();
    }

    private static View row(RecyclerView list, int position) {
        // Runs pending work, then measures and lays the list out at 1000 by 3000, so holders exist
        // for the rows that fit.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsUpdatesAndOpensInstalledApp() throws Exception {
        ComponentName main = new ComponentName("com.example.notes", "com.example.notes.Main");
        // Registers a launcher activity for the notes package so tapping its row finds something
        // to start.
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);

        Activity activity = open();
        RecyclerView updates = activity.findViewById(R.id.user_app_update_recycler);
        Launcher.runUntil(() -> updates.isShown(), 20000);
        // Only Pocket Notes is listed as an update.
        assertEquals(1, updates.getAdapter().getItemCount());
        assertEquals("Pocket Notes", text(row(updates, 0), R.id.update_app_name));

        ((TabLayout) activity.findViewById(R.id.user_apps_tabs)).getTabAt(1).select();
        RecyclerView installed = activity.findViewById(R.id.user_app_installed_recycler);
        Launcher.runUntil(() -> installed.isShown(), 20000);
        int notes = -1;
        // The installed list can hold other packages too, so the row is found by package; notes
        // stays -1 if it is missing.
        for (int i = 0; i < installed.getAdapter().getItemCount(); i++)
            if (text(row(installed, i), R.id.installed_app_package).equals("com.example.notes"))
                notes = i;
        assertTrue(installed.getAdapter().getItemCount() >= 2);
        assertEquals("Pocket Notes", text(row(installed, notes), R.id.installed_app_name));
        row(installed, notes).performClick();
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    /** The first error retries on its own, the second shows the retry view, whose tap reloads. */
    @Test
    public void updatesRetryOnceThenRetryView() {
        // Two queued failures: the automatic retry fails as well.
        StoreServer.failNext(2);
        Activity activity = open();
        View retry = activity.findViewById(R.id.user_update_wifi_view);
        RecyclerView updates = activity.findViewById(R.id.user_app_update_recycler);
        Launcher.runUntil(() -> retry.isShown(), 20000);
        assertEquals(View.GONE, updates.getVisibility());

        // The server now answers, so the tap reloads the one update and hides the retry view.
        activity.findViewById(R.id.user_update_wifi_txt).performClick();
        Launcher.runUntil(() -> updates.isShown(), 20000);
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(1, updates.getAdapter().getItemCount());
    }
}
