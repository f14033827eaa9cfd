/*
 * Robolectric tests of the home screen against the shared stub store server, plus static helpers
 * that CategoryTest also uses. started() waits until three logged responses to limit-25 requests,
 * the home screen's loads, have arrived. row() lays a list out large enough to bind the wanted
 * row, and tap() and name() build on it. The tests check the three sections and where their taps
 * and More buttons lead, that failed loads hide the sections that depend on them while the banner
 * keeps its items, and that a failed section stays hidden after switching tabs.
 */
package com.obroria.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obroria.R;
import com.obroria.stubserver.StoreServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static com.obroria.Launcher.runUntil;
import static com.obroria.Launcher.shown;
import static com.obroria.Launcher.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
    @Before
    public void setUp()
    {
        StoreServer.startShared();
        StoreServer.failNext(0);
    }

    /** Starts the app and waits until the home screen's three loads were answered. */
    static Activity started() throws Exception
    {
        Activity main = startApp();
        // "<-- " lines are logged responses, so counting three for "/limit/25 " waits until every
        // home load has answered, whether it succeeded or failed. The trailing space limits the
        // match to paths ending in /limit/25.
        runUntil(() -> ShadowLog.getLogs().stream().filter(l -> l.msg.contains("<-- ") && l.msg.contains("/limit/25 ")).count() >= 3, 20000);
        return main;
    }

    static int count(Activity a, int id)
    {
        // Counts adapter items rather than laid-out rows, so it works before any layout.
        return ((RecyclerView) a.findViewById(id)).getAdapter().getItemCount();
    }

    static View row(Activity a, int listId, int i)
    {
        RecyclerView list = a.findViewById(listId);
        // An exact 2000×2000 measure and layout binds enough rows for
        // findViewHolderForAdapterPosition to find row i. Without layout it would return null.
        int size = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 2000, 2000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Taps row i of the list and returns the intent the app started. */
    static Intent tap(Activity a, int listId, int i)
    {
        row(a, listId, i).performClick();
        // Returns null if the tap started nothing, as with the categories' last row.
        return shadowOf(a).getNextStartedActivity();
    }

    static String name(Activity a, int listId, int i, int nameId)
    {
        return ((TextView) row(a, listId, i).findViewById(nameId)).getText().toString();
    }

    @Test
    public void homeShowsServerListsAndOpensDetailsAndMore() throws Exception
    {
        Activity main = started();
        runUntil(() -> shown(main, R.id.games_top_recycler_layout) && shown(main, R.id.applications_top_recycler_layout)
                && count(main, R.id.random_top_recycler_view) == 12, 20000);
        assertEquals(6, count(main, R.id.applications_top_recycler_view));
        assertEquals(6, count(main, R.id.games_top_recycler_view));

        // Newest first: the catalogue's latest application and game.
        Intent app = tap(main, R.id.applications_top_recycler_view, 0);
        assertEquals("Sound Sketch", name(main, R.id.applications_top_recycler_view, 0, R.id.app_info_square_name));
        assertEquals(AppInfoActivity.class.getName(), app.getComponent().getClassName());
        assertEquals("5006", app.getStringExtra("appID"));
        assertEquals("com.example.soundsketch", app.getStringExtra("packageName"));

        Intent game = tap(main, R.id.games_top_recycler_view, 0);
        assertEquals("Dragon Path", name(main, R.id.games_top_recycler_view, 0, R.id.app_info_square_name));
        assertEquals("5011", game.getStringExtra("appID"));
        assertEquals("com.example.dragonpath", game.getStringExtra("packageName"));

        // The banner: most downloaded first.
        Intent top = tap(main, R.id.random_top_recycler_view, 0);
        assertEquals(AppInfoActivity.class.getName(), top.getComponent().getClassName());
        assertEquals("5007", top.getStringExtra("appID"));

        main.findViewById(R.id.applications_top_more).performClick();
        Intent more = shadowOf(main).getNextStartedActivity();
        assertEquals(MoreItemsActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("applications", more.getStringExtra("category"));
        // The applications More button passes the section as both category and name.
        assertEquals("applications", more.getStringExtra("name"));
        main.findViewById(R.id.games_top_more).performClick();
        more = shadowOf(main).getNextStartedActivity();
        assertEquals(MoreItemsActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("games", more.getStringExtra("name"));
    }

    @Test
    public void failedLoadsHideTheirSections() throws Exception
    {
        Activity first = started();
        runUntil(() -> shown(first, R.id.games_top_recycler_layout) && count(first, R.id.random_top_recycler_view) == 12, 20000);

        // The three home loads of the next start answer HTTP 500: the sections shown from the
        // kept lists are hidden, the banner keeps its items.
        StoreServer.failNext(3);
        // A new MainActivity is built directly, and its three loads meet the three queued
        // failures.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(() -> logged("Failed to get latest apps") && logged("Failed to get latest games")
                && logged("Failed to get top items"), 20000);
        assertFalse(shown(main, R.id.applications_top_recycler_layout));
        assertFalse(shown(main, R.id.games_top_recycler_layout));
        assertEquals(12, count(main, R.id.random_top_recycler_view));
    }

    @Test
    public void failedListStaysHiddenWhenTheTabComesBack() throws Exception
    {
        // With failingPath set to "/games/", the games load fails while applications still load.
        // finally clears it so later tests are unaffected.
        StoreServer.failingPath = "/games/";
        try
        {
            Activity main = started();
            runUntil(() -> logged("Failed to get latest games") && shown(main, R.id.applications_top_recycler_layout), 20000);
            BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
            tabs.setSelectedItemId(R.id.bottom_navigation_category);
            // Idling after each tab switch lets the fragment changes finish before the next step
            // and the checks.
            shadowOf(Looper.getMainLooper()).idle();
            tabs.setSelectedItemId(R.id.bottom_navigation_home);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shown(main, R.id.applications_top_recycler_layout));
            assertFalse(shown(main, R.id.games_top_recycler_layout));
        }
        finally
        {
            StoreServer.failingPath = null;
        }
    }

    static boolean logged(String message)
    {
        // Matches whole messages logged under the MainActivity tag.
        return ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.equals(message));
    }
}
