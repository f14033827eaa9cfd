/*
 * Shows two tabbed pages: page 0 lists available updates and page 1 lists installed apps, each
 * with its own progress bar, retry view and list. AppsPagerAdapter.instantiateItem creates the
 * page views and binds them to this activity's fields, so those fields stay null until the pager
 * lays out its pages. For that reason the first sync is posted to run after that layout.
 * SyncPresenter answers through onApkList for updates, onSyncRequest for installed apps, and
 * onError, which retries once before showing the retry view. Taps open app info for an update or
 * launch an installed app, with one shared 500 ms guard against repeated taps.
 */
package com.obroria.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obroria.R;
import com.obroria.model.sync.ApkList;
import com.obroria.model.sync.AppSummary;
import com.obroria.model.sync.InstalledApk;
import com.obroria.model.sync.SyncRequest;
import com.obroria.ui.SyncPresenter;
import com.obroria.util.DeviceInfo;
import com.obroria.util.Logger;
import com.obroria.view.adapter.InstalledAdapter;
import com.obroria.view.adapter.UpdatesAdapter;

import java.util.ArrayList;

/**
 * Shows the apps on the user's device: available updates and installed apps.
 */
public class UserAppsActivity extends BaseActivity implements SyncPresenter.SyncView {

    private LinearLayout installedWifiView;
    private ProgressBar updatesProgress;
    private LinearLayout updatesWifiView;
    private RecyclerView updatesRecycler;
    private UpdatesAdapter updatesAdapter;
    private ArrayList<AppSummary> updates;
    private ProgressBar installedProgress;
    private SyncPresenter presenter;
    private RecyclerView installedRecycler;
    /**
     * Stays false until one automatic or manual retry has been made; after that, an error shows
     * the retry view instead of syncing again. It is reset in onCreate.
     */
    private boolean retryRequested = false;

    /**
     * Shared by openAppInfo and openApp, so a tap on either list blocks taps on both for 500 ms.
     */
    private boolean launching;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_apps);

        retryRequested = false;

        presenter = new SyncPresenter(this);

        setupToolbar();
        setupViewPager();
    }

    private void setupToolbar() {
        setDefaultToolbar();
        try {
            ActionBar actionBar = getSupportActionBar();
            assert actionBar != null;
            actionBar.setDisplayShowTitleEnabled(false);
        } catch (NullPointerException e) {
            Logger.error(this, "Problem touching toolbar");
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getToolbar().setTitle("Device");
    }

    private void setupViewPager() {
        ViewPager pager = findViewById(R.id.user_apps_view_pager);
        pager.setVisibility(View.VISIBLE);
        pager.setAdapter(new AppsPagerAdapter());
        pager.setCurrentItem(0);

        TabLayout tabLayout = findViewById(R.id.user_apps_tabs);
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        try {
            assert tab != null;
            tab.select();
        } catch (NullPointerException e) {
            Logger.debug(this, "tab.select() threw NPE", e);
        }
        // The two listeners link pager and tabs both ways: swiping selects the matching tab, and
        // tapping a tab moves the pager.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager));

        // Page 0's instantiation replaces updates with a new list, together with the adapter that
        // reads it.
        if (updates == null) {
            updates = new ArrayList<>();
        }
        // Posted so that it runs after the first layout, which instantiates both pages.
        pager.post(presenter::sync);
    }

    /**
     * A manual retry sets retryRequested first, so if this sync fails, onError shows the retry
     * view again instead of syncing once more. Meanwhile the updates page shows only its progress
     * bar.
     */
    private void onRetryClicked(View v) {
        retryRequested = true;
        presenter.sync();
        updatesProgress.setVisibility(View.VISIBLE);
        updatesRecycler.setVisibility(View.GONE);
        updatesWifiView.setVisibility(View.GONE);
    }

    /**
     * Fills the updates list in place, so the adapter holding the same list sees the new rows. It
     * needs page 0 to be instantiated, since it uses that page's views.
     */
    @Override
    public void onApkList(ApkList data) {
        updatesProgress.setVisibility(View.GONE);
        updatesWifiView.setVisibility(View.GONE);
        updatesRecycler.setVisibility(View.VISIBLE);
        try {
            // If data or its list is null, the NullPointerException is logged; by then the list
            // has already been cleared.
            updates.clear();
            updates.addAll(data.getList());
            updatesAdapter.notifyDataSetChanged();
        } catch (NullPointerException e) {
            Logger.debug(this, "No useful data returned. Check interceptor log for details.", e);
        }
        Logger.log("List of updates: " + updates.size());
    }

    /**
     * Example: the first sync fails with retryRequested false, so the flag is set and sync runs
     * again. If that second sync also fails, the progress bar hides and the retry view shows. Only
     * the updates page changes here.
     */
    @Override
    public void onError(Throwable t) {
        Logger.debug(this, "Failed to fetch data", new Exception(t));
        if (!retryRequested) {
            retryRequested = true;
            presenter.sync();
        } else {
            updatesProgress.setVisibility(View.GONE);
            updatesWifiView.setVisibility(View.VISIBLE);
            updatesRecycler.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSyncRequest(SyncRequest data) {
        installedProgress.setVisibility(View.GONE);
        installedWifiView.setVisibility(View.GONE);
        installedRecycler.setVisibility(View.VISIBLE);
        // Each result gets a new InstalledAdapter over data.getApksData(); a tap on a row calls
        // openApp with that app's package name.
        installedRecycler.setAdapter(new InstalledAdapter(this, data.getApksData(),
                this::openApp));
        try {
            installedRecycler.getAdapter().notifyDataSetChanged();
        } catch (NullPointerException e) {
            Logger.debug(this, "Failed to notify adapter", e);
        }
    }

    private void openAppInfo(AppSummary app, int position) {
        if (!launching) {
            launching = true;
            Intent intent = new Intent(this, AppInfoActivity.class);
            intent.putExtra("appID", String.valueOf(app.getId()));
            intent.putExtra("packageName", app.getPackageName());
            startActivity(intent);
            new Handler().postDelayed(this::clearUpdateLaunch, 500);
        }
    }

    private void clearUpdateLaunch() {
        launching = false;
    }

    /**
     * When DeviceInfo.openApp returns false the app could not be opened and a toast says so; the
     * guard clears 500 ms later either way.
     */
    private void openApp(InstalledApk app, String packageName) {
        if (!launching) {
            launching = true;
            if (!DeviceInfo.openApp(this, packageName)) {
                showToast(getResources().getString(R.string.open_app_error));
            }
            new Handler().postDelayed(this::clearInstalledLaunch, 500);
        }
    }

    private void clearInstalledLaunch() {
        launching = false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // finish runs before the superclass handles up navigation, and the superclass's result is
        // returned.
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.stop();
    }

    private void onEmptyViewClick(View view) {

    }

    /**
     * Builds the two pages by hand. Each instantiation inflates a fresh layout and rebinds this
     * activity's view fields for that page, so those fields point at the page created most
     * recently.
     */
    private class AppsPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(View collection, int position) {
            LayoutInflater inflater =
                    (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // getCount is 2, so position is only 0 or 1, and one of the two cases always sets
            // resId.
            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.layout.user_apps_updates;
                    break;
                case 1:
                    resId = R.layout.user_apps_installed;
                    break;
            }
            View layout = inflater.inflate(resId, null);
            layout.setTranslationX(-1 * position * layout.getWidth());

            if (position == 0) {
                updatesWifiView = layout.findViewById(R.id.user_update_wifi_view);
                TextView retry = layout.findViewById(R.id.user_update_wifi_txt);
                retry.setOnClickListener(UserAppsActivity.this::onRetryClicked);
                updatesWifiView.setVisibility(View.GONE);
                updatesProgress = layout.findViewById(R.id.user_update_progressbar);
                updatesProgress.setVisibility(View.VISIBLE);
                updatesRecycler = layout.findViewById(R.id.user_app_update_recycler);
                updatesRecycler.setVisibility(View.GONE);
                // A new list and adapter are made here, so onApkList afterwards fills this list;
                // rows loaded into an earlier list are not carried over.
                updates = new ArrayList<>();
                updatesAdapter =
                        new UpdatesAdapter(UserAppsActivity.this, updates,
                                UserAppsActivity.this::openAppInfo);
                updatesRecycler.setHasFixedSize(true);
                updatesRecycler.setLayoutManager(
                        new LinearLayoutManager(UserAppsActivity.this, LinearLayoutManager.VERTICAL, false));
                updatesRecycler.setAdapter(updatesAdapter);
                updatesRecycler.addItemDecoration(new DividerItemDecoration(UserAppsActivity.this,
                        LinearLayoutManager.VERTICAL));
                ViewCompat.setNestedScrollingEnabled(updatesRecycler, true);
            } else if (position == 1) {
                installedWifiView = layout.findViewById(R.id.user_installed_wifi_view);
                TextView retry = layout.findViewById(R.id.user_installed_wifi_txt);
                retry.setOnClickListener(UserAppsActivity.this::onEmptyViewClick);
                installedWifiView.setVisibility(View.GONE);
                installedProgress = layout.findViewById(R.id.user_installed_progressbar);
                installedProgress.setVisibility(View.VISIBLE);
                installedRecycler = layout.findViewById(R.id.user_app_installed_recycler);
                installedRecycler.setVisibility(View.GONE);
                installedRecycler.setHasFixedSize(true);
                installedRecycler.setLayoutManager(
                        new LinearLayoutManager(UserAppsActivity.this, LinearLayoutManager.VERTICAL, false));
                installedRecycler.addItemDecoration(new DividerItemDecoration(UserAppsActivity.this,
                        LinearLayoutManager.VERTICAL));
                ViewCompat.setNestedScrollingEnabled(installedRecycler, true);
            }
            ((ViewPager) collection).addView(layout, 0);
            return layout;
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            // Returns null, so the adapter saves no state of its own.
            return null;
        }
    }
}
