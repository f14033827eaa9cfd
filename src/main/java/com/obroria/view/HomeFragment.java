/*
 * Builds the home screen from three horizontal lists (a snapping top-items banner, latest apps and
 * latest games) plus a native ad placeholder. The setup methods create each list object and
 * adapter once in onCreateView, and later data is copied into those same lists. Results arrive
 * through the HomeLoader.HomeView callbacks. Each success is cached in a static field, so a
 * fragment created later fills itself at once through populateLists instead of showing the
 * progress bar. A null result makes a callback fall back to data held by the host MainActivity. A
 * native ad is requested in onAttach, swapped in by showNativeAd and destroyed in onDetach.
 */
package com.obroria.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PagerSnapHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obroria.R;
import com.obroria.model.apps.AppItem;
import com.obroria.model.apps.DataListWrapper;
import com.obroria.ui.HomeLoader;
import com.obroria.util.AnimationUtil;
import com.obroria.util.Logger;
import com.obroria.util.NativeAdHelper;
import com.obroria.view.adapter.AppIconAdapter;
import com.obroria.view.adapter.AppSquareAdapter;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.VideoOptions;

import java.util.ArrayList;
import java.util.Objects;

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

public class HomeFragment extends Fragment implements HomeLoader.HomeView
{
    /**
     * Static, so these outlive any single fragment instance for the life of the process. A success
     * callback sets one, and an apps or games error clears it.
     */
    private static DataListWrapper latestApps;
    private static DataListWrapper topItems;
    private static DataListWrapper latestGames;
    private View rootView;
    /**
     * Hidden by the setup methods and shown only once their list has data.
     */
    private RelativeLayout appsTopLayout;
    private RelativeLayout gamesTopLayout;
    private AppSquareAdapter appsAdapter;
    private AppSquareAdapter gamesAdapter;
    /**
     * These are the same list objects the adapters were built on. They are filled in place and
     * never replaced after setup.
     */
    private ArrayList<Object> appsItems;
    private ArrayList<Object> gamesItems;
    private ArrayList<AppItem> randomItems;
    private AppIconAdapter randomAdapter;
    /**
     * Looked up again by every method that uses them, so those methods need no call order among
     * themselves.
     */
    private ProgressBar progressBar;
    private ScrollView scrollView;
    /**
     * The ad currently on screen, kept so it can be destroyed when it is replaced or when the
     * fragment detaches.
     */
    private UnifiedNativeAd nativeAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_main_home, container, false);
        ViewCompat.setLayoutDirection(rootView, ViewCompat.LAYOUT_DIRECTION_LTR);

        try
        {
            Objects.requireNonNull(((android.support.v7.app.AppCompatActivity)Objects.requireNonNull(getActivity())).getSupportActionBar()).show();
        }
        catch (NullPointerException e)
        {
            Logger.warn(this, "Couldn't show toolbar", e);
            e.printStackTrace();
        }

        // These must run before populateLists or any data callback, because they create the lists,
        // adapters and section layouts that those write to.
        setupRandomTop();
        setupAppsTop();
        setupGamesTop();

        // If items are not null populate the list, if not just leave the loader and wait
        if ((latestApps == null) && (latestGames == null) && (topItems == null))
        {
            // Nothing is cached yet, so the spinner stays until a callback arrives and calls
            // showContent.
            showProgress();
        }
        else
        {
            populateLists();
        }

        return rootView;
    }

    /**
     * Loading starts here because getContext() and getResources() are available once the fragment
     * is attached, even before any view exists.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Any exception from loadNativeAd is logged so it never escapes onAttach(Context).
        try
        {
            loadNativeAd();
        }
        catch (Exception e)
        {
            Logger.warn(this, "Error refreshing ad", e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The ad unit id comes from resources. The request is asynchronous, and a successful result
     * reaches showNativeAd.
     */
    private void loadNativeAd()
    {
        // Request a native ad from AdMob
        com.google.android.gms.ads.AdLoader.Builder builder = new com.google.android.gms.ads.AdLoader.Builder(
                Objects.requireNonNull(getContext()),
                getResources().getString(R.string.adMob_nativeID)
        );

        // Each loaded ad goes to showNativeAd, which calls destroy() on the previous ad before replacing
        // it.
        builder.forUnifiedNativeAd(nativeAd -> HomeFragment.this.showNativeAd(nativeAd));

        // Video ads start without sound.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        com.google.android.gms.ads.formats.NativeAdOptions adOptions = new com.google.android.gms.ads.formats.NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);

        // A failed load is only logged with its error code, and the placeholder keeps whatever it
        // already held.
        com.google.android.gms.ads.AdLoader adLoader = builder.withAdListener(new com.google.android.gms.ads.AdListener()
        {
            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                Logger.error(this, "Failed to load native ad. Error code: " + errorCode);
            }
        }).build();

        adLoader.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
    }

    /**
     * The previous ad is destroyed before the new one is stored, so this method keeps at most one
     * ad.
     */
    private void showNativeAd(UnifiedNativeAd ad)
    {
        if (nativeAd != null)
            nativeAd.destroy();

        nativeAd = ad;

        FrameLayout frameLayout = rootView.findViewById(R.id.fl_adplaceholder);
        // Without a host there is no inflater for the ad view, so the ad stays stored in nativeAd
        // but is not shown.
        if (getActivity() == null)
        {
            return;
        }
        UnifiedNativeAdView adView = (UnifiedNativeAdView) Objects.requireNonNull(getActivity()).getLayoutInflater().inflate(R.layout.ad_unified, null);
        NativeAdHelper.populateNativeAdView(getActivity(), ad, adView, false);
        // Clearing first keeps only the newest ad view in the placeholder.
        frameLayout.removeAllViews();
        frameLayout.addView(adView);
    }

    /**
     * Called only from onCreateView when at least one static cache is set. It shows the content
     * without the slide-up animation that showContent uses.
     */
    private void populateLists()
    {
        progressBar = rootView.findViewById(R.id.home_fragment_progress);
        scrollView = rootView.findViewById(R.id.home_fragment_scroll);

        if (scrollView.getVisibility() == View.GONE)
        {
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }

        // Lists are cleared and refilled in place because each adapter was built on this same list
        // object; assigning a new list would not reach the adapter. A list whose load failed is
        // null and its section stays hidden.
        if (latestApps != null)
        {
            appsItems.clear();
            appsItems.addAll(latestApps.getDataList().getList());
            appsAdapter.notifyDataSetChanged();
            appsTopLayout.setVisibility(View.VISIBLE);
        }

        if (latestGames != null)
        {
            gamesItems.clear();
            gamesItems.addAll(latestGames.getDataList().getList());
            gamesAdapter.notifyDataSetChanged();
            gamesTopLayout.setVisibility(View.VISIBLE);
        }

        // The list is cleared before the try. When topItems is null, the getDataList() call
        // throws, the error is logged and the banner stays empty.
        randomItems.clear();
        try
        {
            randomItems.addAll(topItems.getDataList().getList());
            randomAdapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            Logger.error(this, "Problem filling list", e);
            e.printStackTrace();

        }
    }




    private void showProgress()
    {
        progressBar = rootView.findViewById(R.id.home_fragment_progress);
        scrollView = rootView.findViewById(R.id.home_fragment_scroll);
        progressBar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
    }

    /**
     * Animates only on the first arrival of data, while the scroll view is still GONE. Later
     * callbacks find it VISIBLE and change nothing here.
     */
    private void showContent()
    {
        progressBar = rootView.findViewById(R.id.home_fragment_progress);
        scrollView = rootView.findViewById(R.id.home_fragment_scroll);
        if (scrollView.getVisibility() == View.GONE)
        {
            Animation intentAnimation = AnimationUtil.getAnimation(AnimationUtil.SLIDE_UP);
            scrollView.setAnimation(intentAnimation);
            scrollView.startAnimation(intentAnimation);
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The section stays hidden until onGamesReceived or populateLists fills gamesItems.
     */
    private void setupGamesTop()
    {
        gamesTopLayout = rootView.findViewById(R.id.games_top_recycler_layout);
        gamesTopLayout.setVisibility(View.GONE);

        TextView mMoreButton = rootView.findViewById(R.id.games_top_more);
        TextView title = rootView.findViewById(R.id.games_top_title);
        // The font is loaded from assets here and loaded again in setupAppsTop.
        Typeface tf = Typeface.createFromAsset(getResources().getAssets(), "fonts/opensans_semibold.ttf");
        mMoreButton.setTypeface(tf);
        title.setTypeface(tf);
        mMoreButton.setOnClickListener(view -> HomeFragment.this.onGamesMoreClicked(view));

        // Games Top
        gamesItems = new ArrayList<>();
        RecyclerView gamesTopRecyclerView = rootView.findViewById(R.id.games_top_recycler_view);
        gamesTopRecyclerView.setHasFixedSize(true);
        gamesTopRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Taps open the item's details without the app id check that openAppInfo makes.
        gamesAdapter = new AppSquareAdapter(gamesItems, (item, pos) -> openGamesItem(item, pos));
        gamesTopRecyclerView.setAdapter(gamesAdapter);
    }

    private void onGamesMoreClicked(View view)
    {
        openGamesList();
    }

    /**
     * Follows the same pattern as setupGamesTop, for the latest applications section.
     */
    private void setupAppsTop()
    {
        appsTopLayout = rootView.findViewById(R.id.applications_top_recycler_layout);
        appsTopLayout.setVisibility(View.GONE);

        // Setup Apps Top
        TextView mMoreButton = rootView.findViewById(R.id.applications_top_more);
        TextView title = rootView.findViewById(R.id.applications_top_title);

        Typeface tf = Typeface.createFromAsset(getResources().getAssets(), "fonts/opensans_semibold.ttf");
        mMoreButton.setTypeface(tf);
        title.setTypeface(tf);


        mMoreButton.setOnClickListener(view -> HomeFragment.this.onAppsMoreClicked(view));

        // Apps Top
        appsItems = new ArrayList<>();
        RecyclerView appsTopRecyclerView = rootView.findViewById(R.id.applications_top_recycler_view);
        appsTopRecyclerView.setHasFixedSize(true);
        appsTopRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        appsAdapter = new AppSquareAdapter(appsItems, (item, pos) -> openAppInfo(item, pos));
        appsTopRecyclerView.setAdapter(appsAdapter);
    }

    private void onAppsMoreClicked(View view)
    {
        openAppsList();
    }

    /**
     * The snap helper stops the banner on one whole item per swipe, and the indicator follows the
     * recycler view's scroll position.
     */
    private void setupRandomTop()
    {
        randomItems = new ArrayList<>();

        ScrollingPagerIndicator scrollingPagerIndicator = rootView.findViewById(R.id.random_top_recycler_view_indicator);
        RecyclerView randomTopRecyclerView = rootView.findViewById(R.id.random_top_recycler_view);
        randomTopRecyclerView.setHasFixedSize(true);
        randomTopRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        randomAdapter = new AppIconAdapter(randomItems, (item, pos) -> openRandomItem(item, pos));
        randomTopRecyclerView.setAdapter(randomAdapter);

        scrollingPagerIndicator.attachToRecyclerView(randomTopRecyclerView);

        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(randomTopRecyclerView);
    }

    /**
     * Items with app id 0 are ignored. Others open AppInfoActivity with the id as a string (42
     * becomes "42") along with the package name.
     */
    private void openAppInfo(AppItem dataSource, int position)
    {
        // Used to open the app details
        if (dataSource.getAppId() != 0)
        {
            Intent intent = new Intent(getContext(), AppInfoActivity.class);
            intent.putExtra("appID", String.valueOf(dataSource.getAppId()));
            intent.putExtra("packageName", dataSource.getPackageName());
            startActivity(intent);

        }
    }

    private void openGamesItem(AppItem dataSource, int position)
    {
        // Used to handle a click on a games recent
        Intent intent = new Intent(getContext(), AppInfoActivity.class);
        intent.putExtra("appID", String.valueOf(dataSource.getAppId()));
        intent.putExtra("packageName", dataSource.getPackageName());
        startActivity(intent);
    }

    private void openRandomItem(AppItem dataSource, int position)
    {
        // Used to handle a click on a random item shown in the slide banner
		Intent intent = new Intent(getContext(), AppInfoActivity.class);
		intent.putExtra("appID",  String.valueOf(dataSource.getAppId()));
		intent.putExtra("packageName", dataSource.getPackageName());
		startActivity(intent);
    }

    /**
     * Here the name extra repeats the category, instead of carrying an entry name as
     * CategoryFragment does.
     */
    private void openGamesList()
    {
        Intent intent = new Intent(getContext(), MoreItemsActivity.class);
        intent.putExtra("category", "games");
        intent.putExtra("name", "games");
        startActivity(intent);
    }

    private void openAppsList()
    {
        Intent intent = new Intent(getContext(), MoreItemsActivity.class);
        intent.putExtra("category", "applications");
        intent.putExtra("name", "applications");
        startActivity(intent);
    }

    @Override
    public void onAppsReceived(DataListWrapper appItemsDataListWrapper)
    {
        // A null result falls back to data held by the host, which must be a MainActivity. With
        // no host, or none held there, nothing changes.
        if(appItemsDataListWrapper == null && getActivity() != null)
        {
        	appItemsDataListWrapper = ((MainActivity)getActivity()).getApps();
        }
        if(appItemsDataListWrapper == null)
            return;

        // showContent runs before the list is filled, and it only animates if the content was
        // still hidden.
        showContent();

		appsItems.clear();
		appsItems.addAll(appItemsDataListWrapper.getDataList().getList());
		appsAdapter.notifyDataSetChanged();
        appsTopLayout.setVisibility(View.VISIBLE);
		// Cached only after the list is filled, so a fragment created later repopulates from it.
		latestApps = appItemsDataListWrapper;
    }

    /**
     * Clears the cache so a fragment created later does not show these apps. If all three caches
     * are null, onCreateView shows the spinner instead.
     */
    @Override
    public void onAppsError(Throwable t)
    {
        Logger.warn(this, "Failed to get latest apps", (Exception)t);
        appsTopLayout.setVisibility(View.GONE);
        latestApps = null;
    }

    /**
     * Same flow as onAppsReceived, except that a missing host is caught as an exception from
     * requireNonNull rather than checked first.
     */
    @Override
    public void onGamesReceived(DataListWrapper gamesDataListWrapper)
    {
        if(gamesDataListWrapper == null)
        {
            try
            {
                // With no host, the exception is logged, gamesDataListWrapper stays null and
                // nothing changes.
                gamesDataListWrapper = ((MainActivity)Objects.requireNonNull(getActivity())).getGames();
            }
            catch (NullPointerException e)
            {
                Logger.warn(this, "Data was null.", e);
                e.printStackTrace();
            }
        }
        if(gamesDataListWrapper == null)
            return;

        Logger.warn(this,"onNewGamesReceived is OK");
        showContent();
        gamesItems.clear();
        gamesItems.addAll(gamesDataListWrapper.getDataList().getList());
        gamesAdapter.notifyDataSetChanged();
        gamesTopLayout.setVisibility(View.VISIBLE);
        latestGames = gamesDataListWrapper;
    }

    @Override
    public void onGamesError(Throwable t)
    {
        Logger.warn(this, "Failed to get latest games", (Exception)t);
        gamesTopLayout.setVisibility(View.GONE);
        latestGames = null;
    }

    /**
     * Same fallback as onAppsReceived. The banner has no section layout to show, only its list to
     * refill.
     */
    @Override
    public void onTopItemsReceived(DataListWrapper topItemsDataListWrapper)
    {
		if(topItemsDataListWrapper == null && getActivity() != null)
		{
			topItemsDataListWrapper = ((MainActivity)getActivity()).getTopItems();
		}
		if(topItemsDataListWrapper == null)
			return;

        Logger.warn(this,"onTopItemsReceived is okey");
        showContent();
        randomItems.clear();
        randomItems.addAll(topItemsDataListWrapper.getDataList().getList());
        randomAdapter.notifyDataSetChanged();
        topItems = topItemsDataListWrapper;
    }

    /**
     * Unlike the apps and games error callbacks, this one keeps the cached topItems and the
     * banner's current items.
     */
    @Override
    public void onTopItemsError(Throwable t)
    {
        Logger.warn(this, "Failed to get Top Items", (Exception)t);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // The ad loaded in onAttach is released with the fragment.
        if (nativeAd != null)
            nativeAd.destroy();
        // Nulled so that a later showNativeAd does not call destroy() on this ad again.
        nativeAd = null;
    }
}
