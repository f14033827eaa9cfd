package com.obroria.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obroria.R;
import com.obroria.model.app.AppResponse;
import com.squareup.picasso.Picasso;

/**
 * Full-screen pager over an app's screenshots. Both fields are set only by the two-argument
 * constructor; with the no-argument one, which the system uses to recreate it, dataSource stays
 * null and the pager has no pages.
 */
public class ScreenShotFragment extends Fragment
{
	private AppResponse dataSource;
	private int initialPage;

	/**
	 * Required default constructor
	 */

	public ScreenShotFragment()
	{
	}

	@SuppressLint("ValidFragment")
	public ScreenShotFragment(AppResponse dataSource, int initialPage)
	{
		this.dataSource = dataSource;
		this.initialPage = initialPage;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_app_screen_shot, container, false);

		ViewCompat.setLayoutDirection(v, ViewCompat.LAYOUT_DIRECTION_LTR);

		ViewPager fullShotsPager = v.findViewById(R.id.app_sreen_shot_pager);
		fullShotsPager.setAdapter(new ScreenShotPagerAdapter(getContext()));
		// initialPage is passed as given; ViewPager clamps an index outside 0..count-1 to the
		// nearest end.
		fullShotsPager.setCurrentItem(initialPage);
		return v;

	}

	private class ScreenShotPagerAdapter extends PagerAdapter
	{
		Context context;
		LayoutInflater inflater;

		ScreenShotPagerAdapter(Context context)
		{
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return dataSource == null ? 0 : dataSource.getData().getMedia().getScreenshots().size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// instantiateItem(ViewGroup, int) returns the inflated view itself as the page key, so identity
			// comparison matches a view to its page.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{

			View itemView = inflater.inflate(R.layout.screen_shot_item_full_img, container, false);
			ImageView imageView = itemView.findViewById(R.id.sreen_shot_item_full_image_view);

			// Reads the same screenshot list that sets the page count, so position is in range
			// while that list is unchanged.
			Picasso.get().load(dataSource.getData().getMedia().getScreenshots().get(position).getUrl()).into(imageView);
			container.addView(itemView);
			return itemView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// object is the view returned by instantiateItem(ViewGroup, int); the cast requires the root of
			// screen_shot_item_full_img to be a LinearLayout.
			container.removeView((LinearLayout) object);
		}


	}

}
