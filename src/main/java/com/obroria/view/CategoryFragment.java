/*
 * Shows two swipeable lists, games at page 0 and applications at page 1, built from string-array
 * resources and kept in step with a two-tab TabLayout. Tapping an entry opens MoreItemsActivity
 * with the category and the tapped name as extras, and tapping an application also sends an
 * analytics event. One isNavigating flag, shared by both lists, ignores further taps for 500 ms
 * after each launch. The last entry of each array never launches anything. setupViewPager must run
 * after rootView is inflated, because it loads the name arrays that both the pages and the open
 * methods index.
 */
package com.obroria.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DividerItemDecoration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obroria.R;
import com.obroria.util.Logger;
import com.obroria.view.adapter.CategoryAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class CategoryFragment extends Fragment
{
	/**
	 * Filled in setupViewPager. List positions reported by the adapters index straight into these
	 * arrays.
	 */
	private String[] applicationNames;
	private String[] gameNames;
	private View rootView;
	/**
	 * Set on each launch and cleared 500 ms later. While it is true, taps on either list are
	 * ignored.
	 */
	private boolean isNavigating = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState)
	{
		// Kept in a field because setupViewPager looks up the pager and the tabs from it.
		rootView = inflater.inflate(R.layout.fragment_main_category, container, false);
		ViewCompat.setLayoutDirection(rootView, ViewCompat.LAYOUT_DIRECTION_LTR);

		((BaseActivity)getActivity()).logEvent("Category", "Started");

		try
		{
			// A null host, or a null from getSupportActionBar(), is caught and logged so view creation still
			// completes.
			Objects.requireNonNull(((android.support.v7.app.AppCompatActivity)Objects.requireNonNull(getActivity())).getSupportActionBar()).show();
        }
        catch (NullPointerException e)
        {
            Logger.warn(this, "Failed to show toolbar", e);
        }

        setupViewPager();

		return rootView;
	}

	private void setupViewPager()
	{
		// Populates the item list
		applicationNames = getResources().getStringArray(R.array.applicationsList);
		gameNames = getResources().getStringArray(R.array.gameList);

		ViewPager myViewPager = rootView.findViewById(R.id.category_view_pager);
		CategoryPagerAdapter myPagerAdapter = new CategoryPagerAdapter();
		myViewPager.setAdapter(myPagerAdapter);
		myViewPager.setCurrentItem(1);

		TabLayout tabLayout = rootView.findViewById(R.id.category_tabs);

		// The tab is selected by hand because the sync listeners are added only afterwards, so
		// they would not carry over setCurrentItem(1).
		TabLayout.Tab tab = tabLayout.getTabAt(1);
		if (tab != null)
		{
			tab.select();
		}

		// Page swipes select the matching tab, and the next listener makes tab taps move the
		// pager, so the two stay in step in both directions.
		TabLayout.TabLayoutOnPageChangeListener pageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
		myViewPager.addOnPageChangeListener(pageChangeListener);
		TabLayout.ViewPagerOnTabSelectedListener tabSelectedListener = new TabLayout.ViewPagerOnTabSelectedListener(myViewPager);
		tabLayout.addOnTabSelectedListener(tabSelectedListener);
	}

	private class CategoryPagerAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			// Fixed at two pages. instantiateItem(View, int) builds only positions 0 and 1.
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager)container).removeView((View)object);
		}

        @Override
        public Object instantiateItem(View collection, int position)
        {
            View rootView;

            LayoutInflater inflater = (LayoutInflater)collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int resId = 0;

            switch (position)
			{
				case 0:
				{
					resId = R.layout.category_games;
					break;
				}

				case 1:
				{
					resId = R.layout.category_applications;
					break;
				}
			}

            rootView = inflater.inflate(resId, null);
            // A freshly inflated view has not been laid out, so getWidth() returns 0 here and the
            // translation comes out as 0 for both pages.
            rootView.setTranslationX(rootView.getWidth() * -1 * position);

            if (position == 0)
            {
			    //Setup Game list
				ArrayList<String> gameArrayList = new ArrayList<>(Arrays.asList(gameNames));
				// The adapter list copies gameNames in order, so the position it reports is a
				// valid index into gameNames. For example, tapping the third entry calls
				// openGame(2).
				CategoryAdapter gameAdapter = new CategoryAdapter(gameArrayList, (name, pos) -> onGameClicked(name, pos));
				RecyclerView gameRecyclerView = rootView.findViewById(R.id.categoty_games_list);
				gameRecyclerView.setHasFixedSize(true);
				gameRecyclerView.setLayoutManager(new LinearLayoutManager(CategoryFragment.this.getContext(), LinearLayoutManager.VERTICAL, false));
				gameRecyclerView.setAdapter(gameAdapter);
				gameRecyclerView.addItemDecoration(new DividerItemDecoration(CategoryFragment.this.getContext(), LinearLayoutManager.VERTICAL));
				ViewCompat.setNestedScrollingEnabled(gameRecyclerView, true);
			}
			else if(position == 1)
			{
				//Setup app list
                ArrayList<String> appsArrayList = new ArrayList<>(Arrays.asList(applicationNames));
				CategoryAdapter appAdapter = new CategoryAdapter(appsArrayList, (name, pos) -> onAppClicked(name, pos));
				RecyclerView appRecyclerView = rootView.findViewById(R.id.categoty_app_list);
				appRecyclerView.setHasFixedSize(true);
				appRecyclerView.setLayoutManager(new LinearLayoutManager(CategoryFragment.this.getContext(), LinearLayoutManager.VERTICAL, false));
				appRecyclerView.setAdapter(appAdapter);
				appRecyclerView.addItemDecoration(new DividerItemDecoration(CategoryFragment.this.getContext(), LinearLayoutManager.VERTICAL));

				ViewCompat.setNestedScrollingEnabled(appRecyclerView, true);
			}

			((ViewPager)collection).addView(rootView, 0);
			// The page view itself is returned as the key that isViewFromObject compares against.
			return rootView;
		}

		private void onGameClicked(String appName, int position)
		{
			CategoryFragment.this.openGame(position);
		}

		private void onAppClicked(String appName, int position)
		{
			CategoryFragment.this.openApplication(position);
		}

		/**
		 * Returning null means the pager keeps no adapter state across recreation, and the pages
		 * are rebuilt from the arrays.
		 */
		@Override
		public Parcelable saveState()
		{
			return null;
		}
	}

	/**
	 * Example: with five game names, pos 4 returns at once. pos 1 launches the games list with
	 * gameNames[1], unless another launch happened in the last 500 ms.
	 */
	public void openGame(int pos)
	{
		// The last entry does not open a list
		if (pos == gameNames.length - 1)
			return;

		if (isNavigating)
			return;

		// Set before startActivity so that a second tap arriving while the activity starts finds
		// the flag already set.
		isNavigating = true;
		Intent gameIntent = new Intent(getContext(), MoreItemsActivity.class);
		gameIntent.putExtra("category", "games");
		gameIntent.putExtra("name", gameNames[pos]);
		startActivity(gameIntent);
		// The Handler is created on the main thread during a click, so the reset is posted back to
		// that same thread and the flag is only touched there.
		Handler handler = new Handler();
		handler.postDelayed(this::resetGameClick, 500);
	}

	private void resetGameClick()
	{
		isNavigating = false;
	}

	/**
	 * Follows the same rules as openGame, but with the applications array. A failed analytics call
	 * is caught, so the reset is still scheduled.
	 */
	public void openApplication(int pos)
	{
		// The last entry does not open a list
		if (pos == applicationNames.length - 1)
			return;

		if (isNavigating)
			return;

		isNavigating = true;
		Intent applicationIntent = new Intent(getContext(), MoreItemsActivity.class);
		applicationIntent.putExtra("category", "applications");
		applicationIntent.putExtra("name", applicationNames[pos]);
		startActivity(applicationIntent);

		// A host that is not a BaseActivity, or no host at all, throws here and is only logged.
		try
		{
			((BaseActivity)getActivity()).logEvent("Category", "App: " + applicationNames[pos]);
		}
		catch (Exception e)
		{
			Logger.warn(this, "Error when sending app data to appInfo", e);
		}

		Handler handler = new Handler();
		handler.postDelayed(this::resetAppClick, 500);
	}

	private void resetAppClick()
	{
		isNavigating = false;
	}
}
