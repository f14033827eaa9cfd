package com.obroria;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obroria.stubserver.StoreServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would, with Robolectric as the host: the stand-in store server, then
 * the manifest's Application and launcher activity. The app's own flow goes on to MainActivity,
 * and what its home screen then shows is printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    @Test
    public void start() throws Exception
    {
        System.out.println("Store server: " + StoreServer.startShared());
        Activity main = startApp();
        runUntil(() -> shown(main, R.id.games_top_recycler_layout), 30000);
        System.out.println("Home screen of " + main.getString(R.string.app_name));
        printSection(main, "Top", R.id.random_top_recycler_view);
        printSection(main, ((TextView) main.findViewById(R.id.applications_top_title)).getText(), R.id.applications_top_recycler_view);
        printSection(main, ((TextView) main.findViewById(R.id.games_top_title)).getText(), R.id.games_top_recycler_view);
    }

    /**
     * Starts the launcher activity the manifest names and follows the app until the activity it
     * opens next, which is returned started.
     */
    public static Activity startApp() throws Exception
    {
        installProviders();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        List<Intent> next = new ArrayList<>();
        runUntil(() -> next.add(shadowOf(splash).getNextStartedActivity()) && next.get(next.size() - 1) != null, 30000);
        Intent intent = next.get(next.size() - 1);
        return Robolectric.buildActivity(activityClass(intent), intent).setup().get();
    }

    /**
     * Creates the content providers the manifest declares, as the system does before the app runs.
     * FileProvider's static cache of roots starts empty, as in a new process: each run has new app
     * directories.
     */
    @SuppressWarnings("unchecked")
    public static void installProviders() throws Exception
    {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        for (ProviderInfo provider : info.providers)
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException
    {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /**
     * Runs the main looper, where the app's background results arrive, until done holds.
     */
    public static void runUntil(BooleanSupplier done, long timeoutMillis)
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for the app");
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    public static boolean shown(Activity activity, int id)
    {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    private static void printSection(Activity activity, CharSequence title, int listId)
    {
        RecyclerView list = activity.findViewById(listId);
        List<String> names = new ArrayList<>();
        collectTexts(list, names);
        System.out.println(title + " (" + list.getAdapter().getItemCount() + " apps): " + String.join(", ", names));
    }

    private static void collectTexts(View view, List<String> texts)
    {
        if (view instanceof TextView && view.getId() != View.NO_ID
                && activityIdName(view).endsWith("_name"))
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    private static String activityIdName(View view)
    {
        return view.getResources().getResourceEntryName(view.getId());
    }
}
