/*
 * Exercises the search tab of the main screen against the stub store server. setUp starts the app,
 * switches the bottom navigation to search, waits for the search bar and keeps its text field.
 * find walks a view tree for the first view of a type, press taps one of the bar's buttons, and
 * search types a query repeatedly until a condition holds. The tests cover matching results,
 * clearing, the drawer, voice input, queries too short to search, and the retry view after a
 * failed request.
 */
package com.obroria.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obroria.R;
import com.obroria.stubserver.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static com.obroria.Launcher.runUntil;
import static com.obroria.Launcher.shown;
import static com.obroria.view.CategoryTest.requested;
import static com.obroria.view.HomeTest.count;
import static com.obroria.view.HomeTest.started;
import static com.obroria.view.HomeTest.name;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
    private Activity main;
    private ViewGroup bar;
    private EditText edit;

    @Before
    public void setUp() throws Exception
    {
        StoreServer.startShared();
        StoreServer.failNext(0);
        main = started();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.bottom_navigation_search);
        // The search bar is built after the tab changes, so the test waits before reading it.
        runUntil(() -> main.findViewById(R.id.searchBar) != null, 20000);
        bar = main.findViewById(R.id.searchBar);
        edit = find(bar, EditText.class);
    }

    @After
    public void tearDown()
    {
        StoreServer.failNext(0);
    }

    static <T extends View> T find(View view, Class<T> type)
    {
        // Depth-first: the view itself is checked first, then each child's subtree in order; null
        // when nothing matches.
        if (type.isInstance(view))
            return type.cast(view);
        // The instanceof test in the loop condition makes a plain view iterate zero times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    private int results()
    {
        // Counts the rows of the search results list.
        return count(main, R.id.search_recycler_view);
    }

    /** The bar's buttons: 0 navigation (back while searching), 2 speech. */
    private void press(int button)
    {
        ((ViewGroup) bar.getChildAt(0)).getChildAt(button).performClick();
    }

    @Test
    public void queryShowsMatchesBackClearsNavigationOpensDrawerVoiceSearches()
    {
        edit.requestFocus();
        // Two catalogue apps match "box".
        search("box", () -> results() == 2);
        assertEquals("Tune Box", name(main, R.id.search_recycler_view, 0, R.id.app_info_name));
        assertEquals("File Box", name(main, R.id.search_recycler_view, 1, R.id.app_info_name));

        press(0);   // back
        // Back empties the results and the text, and the title shows again.
        assertEquals(0, results());
        assertEquals("", edit.getText().toString());
        assertTrue(shown(main, R.id.search_title_txt));
        // The same query, typed again a moment after the bar was cleared, is searched again.
        long end = System.currentTimeMillis() + 1000;
        runUntil(() -> System.currentTimeMillis() > end, 20000);
        search("box", () -> results() == 2);

        press(0);   // navigation
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer slides open frame by frame.
        runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        }, 20000);

        press(2);   // speech: its answer becomes the query
        Intent speech = shadowOf(main).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        Intent answer = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("tile", "style")));
        // The first recognised phrase becomes the query.
        shadowOf(main).receiveResult(speech, Activity.RESULT_OK, answer);
        assertEquals("tile", edit.getText().toString());
        runUntil(() -> results() == 1, 20000);
        assertEquals("Tile Match", name(main, R.id.search_recycler_view, 0, R.id.app_info_name));
    }

    @Test
    public void shortQueryNotSearchedErrorRetryViewThenSearchesAgain()
    {
        search("maze", () -> results() == 1);
        assertEquals("Maze Craft", name(main, R.id.search_recycler_view, 0, R.id.app_info_name));

        // One character: no search at all.
        edit.setText("b");
        // Waits 1.5 s, long enough for a search to have been sent, before checking the server saw
        // none.
        long end = System.currentTimeMillis() + 1500;
        runUntil(() -> System.currentTimeMillis() > end, 20000);
        assertFalse(requested("query=b/"));

        // An error empties the list and shows the retry view; its tap clears it.
        StoreServer.failNext(1);
        search("ma", () -> shown(main, R.id.search_list_wifi_view));
        assertEquals(0, results());
        main.findViewById(R.id.search_list_wifi_txt).performClick();
        // Tapping the retry text hides the retry view.
        assertFalse(shown(main, R.id.search_list_wifi_view));

        // The search works again after the error.
        search("tile", () -> results() == 1);
        assertEquals("Tile Match", name(main, R.id.search_recycler_view, 0, R.id.app_info_name));
    }

    /**
     * Types the query. The presenter subscribes to the bar a moment after binding it, so the
     * query is typed again while nothing came of it.
     */
    private void search(String query, BooleanSupplier done)
    {
        // The time after which the query is typed again; starting at 0 types it on the first pass,
        // and the array lets the lambda update it.
        long[] next = {0};
        runUntil(() -> {
            if (done.getAsBoolean())
                return true;
            // Retypes at most every 1.5 s while the condition is false, so an early keystroke the
            // presenter missed is repeated.
            if (System.currentTimeMillis() > next[0])
            {
                edit.setText(query);
                next[0] = System.currentTimeMillis() + 1500;
            }
            return false;
        }, 20000);
    }
}
