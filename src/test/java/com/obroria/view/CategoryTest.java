/*
 * Robolectric tests of the category tab and the list screen MoreItemsActivity. They check which
 * list each row opens, paging through a category with a retry after a failed page and a stop at
 * the end, and one automatic retry before the retry view. Requests are checked through the logged
 * HTTP lines with requests(), and the row helpers come from HomeTest. Every list screen is built
 * through list(), which records its controller, so that tearDown can destroy any still alive
 * before the next test.
 */
package com.obroria.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obroria.R;
import com.obroria.stubserver.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.obroria.Launcher.runUntil;
import static com.obroria.Launcher.shown;
import static com.obroria.view.HomeTest.count;
import static com.obroria.view.HomeTest.started;
import static com.obroria.view.HomeTest.name;
import static com.obroria.view.HomeTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest
{
    @Before
    public void setUp()
    {
        StoreServer.startShared();
        StoreServer.failNext(0);
    }

    /**
     * Every list controller built in the test, kept so tearDown can destroy those not already
     * destroyed.
     */
    private final List<ActivityController<MoreItemsActivity>> opened = new ArrayList<>();

    @After
    public void tearDown()
    {
        StoreServer.failNext(0);
        // Stop the lists' loads.
        for (ActivityController<MoreItemsActivity> c : opened)
            if (!c.get().isDestroyed())
                c.destroy();
    }

    private static Activity categoriesTab() throws Exception
    {
        // Starts the app, switches to the category tab and waits until the fragment has created
        // both category lists.
        Activity main = started();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.bottom_navigation_category);
        runUntil(() -> main.findViewById(R.id.categoty_app_list) != null && main.findViewById(R.id.categoty_games_list) != null, 20000);
        return main;
    }

    static void waitTap()
    {
        // A tap within 500 ms of the last opened list is ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    ActivityController<MoreItemsActivity> list(Intent intent)
    {
        ActivityController<MoreItemsActivity> c = Robolectric.buildActivity(MoreItemsActivity.class, intent).setup();
        opened.add(c);
        return c;
    }

    @Test
    public void categoriesOpenTheirListsWithTheServersApps() throws Exception
    {
        Activity main = categoriesTab();
        assertEquals(4, count(main, R.id.categoty_games_list));
        assertEquals(4, count(main, R.id.categoty_app_list));

        Intent tools = tap(main, R.id.categoty_app_list, 0);
        // Row 0 of the applications list is Tools. Its intent carries the group "applications" and
        // the display name.
        assertEquals("Tools", name(main, R.id.categoty_app_list, 0, R.id.category_text1));
        assertEquals(MoreItemsActivity.class.getName(), tools.getComponent().getClassName());
        assertEquals("applications", tools.getStringExtra("category"));
        assertEquals("Tools", tools.getStringExtra("name"));
        waitTap();
        Intent puzzle = tap(main, R.id.categoty_games_list, 1);
        assertEquals("games", puzzle.getStringExtra("category"));
        assertEquals("Puzzle", puzzle.getStringExtra("name"));
        // The last entry ("Coming soon") opens nothing, on either page.
        waitTap();
        // Row 3 is the last entry on both pages, and tap returns null because no activity starts.
        assertNull(tap(main, R.id.categoty_app_list, 3));
        assertNull(tap(main, R.id.categoty_games_list, 3));

        // The category list: its two apps, newest first, then the next page asked for.
        ActivityController<MoreItemsActivity> toolsList = list(tools);
        Activity list = toolsList.get();
        // Only an empty page ends paging, so even after two apps the list still asks for the page
        // at offset 2.
        runUntil(() -> count(list, R.id.category_list_recycler_view) == 2 && requested("offset=2/group_name/Tools/"), 20000);
        assertTrue(shown(list, R.id.category_list_recycler_view));
        assertEquals("Pocket Notes", name(list, R.id.category_list_recycler_view, 0, R.id.app_info_name));
        assertEquals("File Box", name(list, R.id.category_list_recycler_view, 1, R.id.app_info_name));
        assertEquals(2, count(list, R.id.category_list_recycler_view));

        // Rebuilt by the system, the list keeps its category and loads it again.
        MoreItemsActivity again = toolsList.recreate().get();
        assertEquals("Tools", again.getSupportActionBar().getTitle());
        runUntil(() -> count(again, R.id.category_list_recycler_view) == 2, 20000);
    }

    static boolean requested(String part)
    {
        return requests(part) > 0;
    }

    static long requests(String part)
    {
        // Counts logged GET lines that contain part. For example, "offset=25/group_name/Tools/"
        // matches each try at the second page.
        return ShadowLog.getLogs().stream().filter(l -> l.msg.contains("--> GET") && l.msg.contains(part)).count();
    }

    /** Scrolls the list to row i and lays it out a few rows high, binding the rows then on screen. */
    private static void scrollTo(Activity list, int i)
    {
        RecyclerView view = list.findViewById(R.id.category_list_recycler_view);
        view.scrollToPosition(i);
        // Exact 1000×500 specs give the list a fixed size, so layout binds only the rows that fit
        // around position i. Binding the last rows is what makes the list ask for its next page.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 500);
    }

    @Test
    public void pagesFollowOnWithoutGapsAndStopAtTheEnd() throws Exception
    {
        // 28 more tools: 30 in all, a full first page and 5 apps more.
        JsonArray apps = StoreServer.catalogue().getAsJsonArray("apps");
        for (int i = 0; i < 28; i++)
        {
            // Each copy of the first catalogue app keeps its category and gets its own id from
            // 7000 upward, its own package and its own name. That makes 30 tools, which come as a
            // page of 25 and then 5.
            JsonObject tool = apps.get(0).getAsJsonObject().deepCopy();
            tool.addProperty("id", 7000 + i);
            tool.addProperty("package", "com.example.tool" + i);
            tool.addProperty("name", "Tool " + i);
            apps.add(tool);
        }
        try
        {
            Activity list = list(tap(categoriesTab(), R.id.categoty_app_list, 0)).get();
            runUntil(() -> count(list, R.id.category_list_recycler_view) == 25, 20000);
            // The second page fails once: reaching the end again asks for it again.
            StoreServer.failNext(1);
            // Row 24 is the last of the first page, so reaching it asks for offset 25, and that
            // request fails once.
            scrollTo(list, 24);
            runUntil(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("<-- 500") && l.msg.contains("offset=25/")), 20000);
            // Scrolling to the top and back to row 24 reaches the end again, so offset 25 is asked
            // for a second time. This time it succeeds and gives 25 + 5 = 30 rows, with two
            // requests for that page.
            for (int i : new int[]{0, 12, 24})
                scrollTo(list, i);
            runUntil(() -> count(list, R.id.category_list_recycler_view) == 30, 20000);
            assertEquals(2, requests("offset=25/group_name/Tools/"));

            // The end: one empty page, then nothing more, however often the end is reached.
            scrollTo(list, 29);
            runUntil(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("<-- 200") && l.msg.contains("offset=30/")), 20000);
            long end = System.currentTimeMillis() + 1000;
            // For a second of real time the list is scrolled between top and bottom over and over.
            // After the empty page no further request may follow.
            runUntil(() -> {
                scrollTo(list, 0);
                scrollTo(list, 29);
                return System.currentTimeMillis() > end;
            }, 20000);
            assertEquals(3, requests("group_name/Tools/"));
            assertEquals(30, count(list, R.id.category_list_recycler_view));
        }
        finally
        {
            // The added tools are removed in finally, so later tests see the original shared
            // catalogue even if this one fails.
            for (int i = 0; i < 28; i++)
                apps.remove(apps.size() - 1);
        }
    }

    @Test
    public void oneAutomaticRetryThenTheRetryView() throws Exception
    {
        Activity main = categoriesTab();
        Intent rpg = tap(main, R.id.categoty_games_list, 2);

        // One failure: the automatic retry loads the list (a name with a space takes the quoted route).
        StoreServer.failNext(1);
        ActivityController<MoreItemsActivity> first = list(rpg);
        Activity retried = first.get();
        runUntil(() -> count(retried, R.id.category_list_recycler_view) == 2, 20000);
        assertEquals("Dragon Path", name(retried, R.id.category_list_recycler_view, 0, R.id.app_info_name));
        assertFalse(shown(retried, R.id.category_list_wifi_view));

        // Two failures: the retry view; its tap loads again, also after another list was opened
        // on top of it and closed.
        first.destroy();
        StoreServer.failNext(2);
        Activity failed = list(rpg).get();
        runUntil(() -> shown(failed, R.id.category_list_wifi_view), 20000);
        assertFalse(shown(failed, R.id.category_list_recycler_view));
        assertEquals(0, count(failed, R.id.category_list_recycler_view));
        // A second list for the same category is opened and destroyed on top of the failed one.
        // The failed screen's retry must still reload its own list.
        list(rpg).destroy();
        failed.findViewById(R.id.category_list_wifi_txt).performClick();
        // The tap hides the retry view at once, before the reload has answered.
        assertFalse(shown(failed, R.id.category_list_wifi_view));
        runUntil(() -> count(failed, R.id.category_list_recycler_view) == 2, 20000);
        assertTrue(shown(failed, R.id.category_list_recycler_view));
    }
}
