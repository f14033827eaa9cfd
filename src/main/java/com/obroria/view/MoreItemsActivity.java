package com.obroria.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obroria.R;
import com.obroria.model.apps.AppItem;
import com.obroria.model.apps.DataListWrapper;
import com.obroria.ui.CategoryLoader;
import com.obroria.util.Logger;
import com.obroria.view.adapter.AppInfoPagingAdapter;

import java.util.ArrayList;

/**
 * Activity created to show more items of a category.
 * Loads items from an API and shows it using a recycler view inside a list,
 * allowing the user to easily navigate between different apps.
 */

public class MoreItemsActivity extends BaseActivity implements CategoryLoader.CategoryView {

    /**
     * Each screen's own loader, made in onCreate and disposed in onDestroy.
     */
    private CategoryLoader itemsPresenter;
    private ProgressBar progressBar;
    private String categoryName;
    private RecyclerView recyclerView;
    private LinearLayout wifiView;
    private int page = 1;
    private ArrayList<AppItem> items;
    private AppInfoPagingAdapter adapter;
    private boolean retried = false;
    private boolean opening = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logEvent("MoreItems", "Created");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_list);

        // Extras are read on every create, a recreated screen's too. Missing extras give an empty
        // category name.
        try {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                categoryName = "";
            } else {
                categoryName = extras.getString("name");
            }
        } catch (Exception e) {
            Logger.info(this, "Error in cache Extras", e);
        }

        // Set up the toolbar at the top of the screen.
        retried = false;
        setDefaultToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(categoryName);

        // Send a request to get the items in the selected category from the server.
        itemsPresenter = new CategoryLoader(this);
        itemsPresenter.loadCategory(categoryName);

        // Initializing views.
        setupViews();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Binding views in the layout to variables.
     * Setting up some listeners and configurations.
     */
    private void setupViews() {
        progressBar = findViewById(R.id.category_list_progressbar);
        progressBar.setVisibility(View.VISIBLE);

        recyclerView = findViewById(R.id.category_list_recycler_view);
        recyclerView.setVisibility(View.GONE);

        wifiView = findViewById(R.id.category_list_wifi_view);
        TextView wifiText = findViewById(R.id.category_list_wifi_txt);
        wifiText.setOnClickListener(this::onRetryClicked);
        wifiView.setVisibility(View.GONE);

        // Setting the adapter to show the items.
        items = new ArrayList<>();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayout.VERTICAL, false));
        // The adapter holds this same list, so appending to items and notifying is enough to show
        // new pages.
        adapter = new AppInfoPagingAdapter(items, this::openAppInfo);
        recyclerView.setAdapter(adapter);
        adapter.setReachedListener(this::loadNextPage);
    }

    private void onRetryClicked(View view) {
        logEvent("MoreItems", "User tried again to load.");
        retried = true;
        itemsPresenter.loadCategory(categoryName);
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        wifiView.setVisibility(View.GONE);
    }

    /**
     * Open the selected application in a separate activity.
     *
     * @param appItem appitem selected by the user to open.
     * @param i       i is the position of the selected item.
     */
    private void openAppInfo(AppItem appItem, int i) {
        logEvent("MoreItems", "User clicked: " + appItem.getPackageName());
        // Ignores further taps for 500 ms so a quick double tap does not open two AppInfoActivity
        // screens.
        if (!opening) {
            opening = true;
            Intent intent = new Intent(this, AppInfoActivity.class);
            // Sending information to the new Activity.
            intent.putExtra("appID", String.valueOf(appItem.getAppId()));
            intent.putExtra("packageName", appItem.getPackageName());
            startActivity(intent);
            // Star a new handler to reset the opening flag.
            new Handler().postDelayed(this::resetOpenFlag, 500);
        }
    }

    private void resetOpenFlag() {
        opening = false;
    }

    /**
     * received the apps to be shown from the items presenter.
     *
     * @param dataListWrapper apps to be shown.
     */
    @Override
    public void showApps(DataListWrapper dataListWrapper) {
        logEvent("MoreItems", "Items received: " + dataListWrapper.getDataList().getList().size());
        Logger.info(this, "data received");

        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        // Appends rather than replaces, so each received page extends the list. An empty page
        // ends the list: reaching its end asks for nothing more.
        if (dataListWrapper.getDataList().getList().isEmpty()) {
            adapter.setReachedListener(() -> { });
        }
        items.addAll(dataListWrapper.getDataList().getList());
        adapter.notifyDataSetChanged();
    }

    /**
     * If a error occured while getting items from the server.
     * Try again once.
     *
     * @param throwable Throwable about the error.
     */
    @Override
    public void showError(Throwable throwable) {
        logEvent("MoreItems", "Failed to get data.");
        // Only first-page failures are handled: one automatic retry, then the retry view. Failures
        // on later pages leave the shown list as it is. A manual retry also sets retried, so its
        // failure goes straight to the retry view.
        if (page == 1) {
            if (!retried) {
                retried = true;
                itemsPresenter.loadCategory(categoryName);
            } else {
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                wifiView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        logEvent("MoreItems", "Closed");
        super.onDestroy();
        itemsPresenter.dispose();
    }

    /**
     * If reached at the end of the page of items.
     * This function is called as the listener.
     */
    public void loadNextPage() {
        logEvent("MoreItems", "User reached at bottom of list.");
        // Offsets count from 0, so the next page starts at the number of apps already shown. page
        // advances in steps of 25, and after the first call showError no longer sees page 1.
        page += 25;
        Logger.info(this, String.valueOf(page));
        itemsPresenter.loadCategoryPage(categoryName, items.size());
    }
}
