/*
 * Shows a full-screen, swipeable set of campaign images passed in through the starting Intent,
 * with a line indicator and a close button. The inner adapter builds one CampaignImageFragment per
 * image and pairs images with links by index, so both lists must have the same length and order.
 */
package com.calralix.airquality;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.viewpagerindicator.LinePageIndicator;

import java.util.ArrayList;

public class CampaignActivity extends FragmentActivity {
	CampaignPagerAdapter adapter;
	ImageView button_close;
	ViewPager pager;
	LinePageIndicator indicators;
	
	/**
	 * Parallel lists read from the IMAGES and LINKS extras; entry i of links is the click target
	 * of image i, and an empty string means the image has no target.
	 */
	ArrayList<String> images;
	ArrayList<String> links;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_campaign);
		
		// The Intent must carry both string-list extras, because data and both lists are used
		// without null checks.
		Bundle data = getIntent().getExtras();
		images = data.getStringArrayList("IMAGES");
		links = data.getStringArrayList("LINKS");

		pager = (ViewPager)findViewById(R.id.pager);
		adapter = new CampaignPagerAdapter(getSupportFragmentManager(),images);
		
		indicators = (LinePageIndicator)findViewById(R.id.indicators);
		
		pager.setAdapter(adapter);
		// Keeps up to five pages on each side of the current one alive, so swiping through a few
		// images does not rebuild their fragments.
		pager.setOffscreenPageLimit(5);
		indicators.setViewPager(pager);

		indicators.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
			}
			
		});
		
		button_close = (ImageView)findViewById(R.id.button_close);
		button_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	public class CampaignPagerAdapter extends FragmentStatePagerAdapter {
		ArrayList<String> images;
		
		public CampaignPagerAdapter(FragmentManager fm,ArrayList<String> arr) {
			super(fm);
			images = arr;
		}

		@Override
		public Fragment getItem(int pos) {
			CampaignImageFragment fragment = new CampaignImageFragment();
			
			Bundle data = new Bundle();
			data.putString("URL", images.get(pos));
			// Reads links from the enclosing activity rather than from a list held by the adapter,
			// so index pos must be valid in both lists.
			data.putString("LINK", links.get(pos));
			fragment.setArguments(data);
			
			return fragment;
		}

		@Override
		public int getCount() {
			return images.size();
		}
		
	    @Override
	    public int getItemPosition(Object object) {
	        // Marks every existing page as stale, so a data change makes the pager recreate all
	        // fragments instead of reusing them.
	        return POSITION_NONE;
	    }
	}

}
