package com.calralix.airquality;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calralix.airquality.utilities.Helper;
import com.calralix.airquality.utilities.UserPreferences;
import com.calralix.airquality.wxapi.Util;
import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;

import java.util.List;

public class ShareScreenDialog extends DialogFragment {
	ImageView screenshot;
	TextView title;
	String file;
	LinearLayout share_moments;
	LinearLayout share_wechat;
	LinearLayout share_qq;
	LinearLayout share_weibo;
	LinearLayout share_others;
	String city_id;
	String city_name;
	String time;
	UserPreferences pref;
	ImageLoader image_loader;
    DisplayImageOptions options;
	
	public static ShareScreenDialog newInstance(String file, String city_id, String city_name, String time) {
		ShareScreenDialog fragment = new ShareScreenDialog();
		fragment.setFile(file);
		fragment.setCityName(city_id, city_name, time);
		return fragment;
	}
	
	public void setFile(String file) {
		this.file = file;
	}
	
	public void setCityName(String city_id, String city_name, String time) {
		this.city_id = city_id;
		this.city_name = city_name;
		this.time = time;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_share_screen, container);
		pref = ((MainApplication)getActivity().getApplicationContext()).userpref;
		image_loader = ImageLoader.getInstance();
		// Caching is off in both memory and disk, so each time the dialog opens the screenshot is
		// decoded again from the file. It uses ARGB_8888, applies the EXIF orientation and fades
		// in over 100 ms.
		options = new DisplayImageOptions.Builder()
        .resetViewBeforeLoading(true)
        .cacheOnDisc(false)
        .cacheInMemory(false)
        .imageScaleType(ImageScaleType.EXACTLY)
        .bitmapConfig(Bitmap.Config.ARGB_8888)
        .considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(100))
        .build();
		// A window feature must be requested before content is set on the window. onCreateView
		// runs before the dialog receives this view, so the title bar is removed in time.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		screenshot = (ImageView)view.findViewById(R.id.screenshot);
		image_loader.displayImage(file, screenshot, options);
		share_moments = (LinearLayout)view.findViewById(R.id.share_moments);
		share_moments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatService.onEvent(getActivity(), "SHARE_WECHAT_MOMENTS", "0");
				// Both WeChat targets share one path and differ only in the scene constant:
				// timeline here, a single chat session below.
				invokeWeChatShareDialog(SendMessageToWX.Req.WXSceneTimeline);
			}
		});
		share_wechat = (LinearLayout)view.findViewById(R.id.share_wechat);
		share_wechat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatService.onEvent(getActivity(), "SHARE_WECHAT_FRIENDS", "0");
				invokeWeChatShareDialog(SendMessageToWX.Req.WXSceneSession);
			}
		});
		share_qq = (LinearLayout)view.findViewById(R.id.share_qq);
		share_qq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatService.onEvent(getActivity(), "SHARE_QQ", "0");
				String share_message = getActivity().getResources().getString(R.string.share_qq_na);
				// The lowercase fragment is matched against the package and activity names of
				// every image share target. The string resource is shown only when none of them
				// match.
				initShareIntent("tencent.mobileqq", share_message);
			}
		});
		share_weibo = (LinearLayout)view.findViewById(R.id.share_weibo);
		share_weibo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatService.onEvent(getActivity(), "SHARE_WEIBO", "0");
				String share_message = getActivity().getResources().getString(R.string.share_weibo_na);
				initShareIntent("com.sina.weibo", share_message);
			}
		});
		share_others = (LinearLayout)view.findViewById(R.id.share_others);
		share_others.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatService.onEvent(getActivity(), "SHARE_OTHER", "0");
				
				String share_url = "http://dl.sharehub.example/friends.html";
				// The user's UUID is added as a referrer query parameter. The targeted shares in
				// initShareIntent send the bare URL instead.
				String share_additional = "?referrer=" + pref.getUUID();
				String share_message = getResources().getString(R.string.share_app_message_actual) + "\n" + share_url + share_additional;	
				Intent send_intent = new Intent();
				send_intent.setAction(Intent.ACTION_SEND);
				send_intent.putExtra(Intent.EXTRA_TEXT, share_message);
				send_intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(file));
				send_intent.setType("image/*");
				// The chooser lets the user pick any app that accepts an image. The dialog is
				// dismissed right after the chooser is launched.
				startActivity(Intent.createChooser(send_intent, getResources().getText(R.string.share_dialog_title)));
				getDialog().dismiss();
			}
		});				
		return view;
	}
	
    private String buildTransaction(final String type) {
        // Builds a transaction id from the current millisecond count, prefixed by type when one is
        // given, e.g. "image" followed by the digits. A null type yields only the digits.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    
    /**
     * Without WeChat installed, only a toast is shown. Otherwise the share context goes into
     * application-wide fields, and the screenshot is decoded and wrapped as an image message with
     * a thumbnail. The message is then sent with the requested scene through the application's
     * WeChat API object.
     */
    private void invokeWeChatShareDialog(int scene) {
    	boolean is_wechat_installed = Helper.isWeChatInstalled(getActivity());
    	if (!is_wechat_installed) {
    		Toast.makeText(getActivity(), R.string.share_wechat_na, Toast.LENGTH_LONG).show();
    	}
    	else {
        		// The share context is written to the application object before the request goes
        		// out, so it stays readable after this dialog is gone. "SCREEN" marks the sentence
        		// as a screenshot share with empty texts and icon 0.
        		ShareSentence ss = new ShareSentence("SCREEN", "", "", 0);
        		((MainApplication)getActivity().getApplicationContext()).share_city = city_id;
        		((MainApplication)getActivity().getApplicationContext()).share_sentence = ss;
        		((MainApplication)getActivity().getApplicationContext()).share_type = scene;

    			Bitmap bmp = BitmapFactory.decodeFile(file.replace("file://", ""));
    			WXImageObject imgObj = new WXImageObject(bmp);
    			
    			WXMediaMessage msg = new WXMediaMessage();
    			msg.mediaObject = imgObj;
    			
    			// The thumbnail is one eighth of each side, e.g. 1080x1920 becomes 135x240. It
    			// must be made before the next line recycles the source bitmap, which can't be
    			// read afterwards.
    			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 8, bmp.getHeight() / 8, true);
    			bmp.recycle();
    			msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
    			
    			SendMessageToWX.Req req = new SendMessageToWX.Req();
    			req.transaction = buildTransaction("image");
    			req.message = msg;
    			req.scene = scene;
    			((MainApplication)getActivity().getApplicationContext()).wechat_api.sendReq(req);
    	}
	}
	
	/**
	 * Queries every activity that accepts an image ACTION_SEND and sends to the first one whose
	 * package or class name, lowercased, contains app_package. The intent is restricted to that
	 * package, so no chooser appears. When no target matches, a toast shows error_string; when no
	 * activity accepts image sends at all, the list is empty and nothing is shown.
	 */
	private void initShareIntent(String app_package, String error_string) {
		 boolean found = false;
		 Intent send_intent = new Intent();
		 send_intent.setAction(Intent.ACTION_SEND);
		 send_intent.setType("image/*");
		                
		 final PackageManager pm = getActivity().getPackageManager();
		 final List<ResolveInfo> resInfo = pm.queryIntentActivities(send_intent, 0);
		 if (!resInfo.isEmpty()){
		    for (final ResolveInfo info : resInfo) {
		         if (info.activityInfo.packageName.toLowerCase().contains(app_package) || info.activityInfo.name.toLowerCase().contains(app_package) ) {
		        	 String share_url = "http://dl.sharehub.example/friends.html";
		        	 String share_message = getResources().getString(R.string.share_app_message_actual) + "\n" + share_url;
		             send_intent.putExtra(Intent.EXTRA_TEXT, share_message);
		             send_intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(file));
		             send_intent.setPackage(info.activityInfo.packageName);
		             startActivity(send_intent);
		             found = true;
		             break;
		         }
		    }
		    if (!found) {
		       Toast.makeText(getActivity(), error_string, Toast.LENGTH_LONG).show();
		    }
		  }
	}
	
	@Override
    public void onResume() {
    	super.onResume();
    	// Page timing under "ShareScreen" starts here and ends in onPause under the same name, so
    	// each visible period is measured once.
    	StatService.onPageStart(getActivity(), "ShareScreen");
    }
    
    @Override
	public void onPause() {
        super.onPause();
        StatService.onPageEnd(getActivity(), "ShareScreen");
    }   
}
