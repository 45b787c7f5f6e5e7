/*
 * Displays one campaign image inside the pager and, when it has a link, opens that link on tap.
 * onCreateView reads the URL and LINK arguments that the pager adapter sets, then starts an
 * asynchronous load through the shared ImageLoader with the options built in initImageLoader. It
 * hides the progress spinner once the bitmap arrives. initImageLoader must run before
 * displayImage, because it assigns both image_loader and options.
 */
package com.calralix.airquality;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class CampaignImageFragment extends Fragment {
	private DisplayImageOptions options;
	private ImageLoader image_loader;
	
	/**
	 * Spinner shown while loading; only onLoadingComplete hides it, so it stays visible after a
	 * failed or cancelled load.
	 */
	ProgressBar progress;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_campaign_image, container, false);
		
		progress = (ProgressBar)v.findViewById(R.id.progress);
		
		Bundle data = getArguments();
		// Both arguments come from the adapter's Bundle; LINK is an empty string when the campaign
		// item had no url.
		final String url = data.getString("URL");
		final String link = data.getString("LINK");
		
		initImageLoader();

		final ImageView image = (ImageView)v.findViewById(R.id.image);
		image_loader.displayImage(url, image, options,
		        new ImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						progress.setVisibility(View.GONE);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
        		},
        		new ImageLoadingProgressListener() {

					@Override
					public void onProgressUpdate(String imageUri, View view, int current, int total) {
					}
        		}
		);
		
		// An empty link leaves the image without a click handler.
		if(link.compareTo("")!=0) {
			image.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Logs a CLICK_ON_CAMPAIGN statistics event before leaving for the link.
					StatService.onEvent(getActivity(), "CLICK_ON_CAMPAIGN", "0");	
					// ACTION_VIEW lets the system choose an app that can handle the link, such as
					// a browser.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(link));
					startActivity(intent);
				}
			});
		}

		return v;
	}
	
	private void initImageLoader() {
		image_loader = ImageLoader.getInstance();
		// Scales the image exactly to the view, caches it on disc, decodes it in full 32-bit
		// colour and fades it in over 200 ms.
		options = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.EXACTLY)
	    	.cacheOnDisc(true)
	    	.bitmapConfig(Bitmap.Config.ARGB_8888)
	    	.displayer(new FadeInBitmapDisplayer(200))
	    		.build();
	}
}
