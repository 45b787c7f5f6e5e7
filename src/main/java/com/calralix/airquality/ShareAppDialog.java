/*
 * Offers a dialog for recommending the app, with five share targets that each log a Baidu
 * statistics event first. The two WeChat rows go through invokeWeChatShareDialog, which records
 * share details on MainApplication and sends a link through WeChatShare. The QQ and Weibo rows use
 * initShareIntent to send plain text directly to a matching installed app, and the last row opens
 * the system chooser. Every text or link carries a referrer query parameter built from the user's
 * UUID in UserPreferences. onCreateView also writes the app icon to a PNG file each time the view
 * is built.
 */
package com.calralix.airquality;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.calralix.airquality.notices.Notice;
import com.calralix.airquality.utilities.Helper;
import com.calralix.airquality.utilities.UserPreferences;
import com.calralix.airquality.wxapi.WeChatShare;
import com.baidu.mobstat.StatService;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class ShareAppDialog extends DialogFragment {	
	LinearLayout share_moments;
	LinearLayout share_wechat;
	LinearLayout share_qq;
	LinearLayout share_weibo;
	LinearLayout share_others;
	
	Resources res;
	Notice notice;
	String city_name;
	String city_id;
	String time;
	ImageView icon;
	TextView desc;
	UserPreferences pref;
	
	File icon_file;
	
	public static ShareAppDialog newInstance() {
		ShareAppDialog fragment = new ShareAppDialog();
		return fragment;
	}	
	
	@Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_share_app, container);
		// requestFeature has to run before the dialog's content is set, which happens after
		// onCreateView, so the title bar is removed here.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
		this.pref = ((MainApplication)getActivity().getApplicationContext()).userpref;
		
		res = getActivity().getResources();			
		
		icon = (ImageView)view.findViewById(R.id.notice_icon);
		desc = (TextView)view.findViewById(R.id.notice_desc);
		
		icon.setImageResource(R.drawable.calralix_square);
		desc.setText(R.string.share_app_message);
		
		share_moments = (LinearLayout) view.findViewById(R.id.share_moments);
		share_moments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatService.onEvent(getActivity(), "SHARE_WECHAT_MOMENTS", "0");
				invokeWeChatShareDialog(SendMessageToWX.Req.WXSceneTimeline);
			}
		});
		share_wechat = (LinearLayout) view.findViewById(R.id.share_wechat);
		share_wechat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatService.onEvent(getActivity(), "SHARE_WECHAT_FRIENDS", "0");
				invokeWeChatShareDialog(SendMessageToWX.Req.WXSceneSession);
			}
		});
		share_qq = (LinearLayout) view.findViewById(R.id.share_qq);
		share_qq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatService.onEvent(getActivity(), "SHARE_QQ", "0");
				initShareIntent("tencent.mobileqq", getActivity().getResources().getString(R.string.share_qq_na));
			}
		});
		share_weibo = (LinearLayout) view.findViewById(R.id.share_weibo);
		share_weibo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatService.onEvent(getActivity(), "SHARE_WEIBO", "0");
				initShareIntent("com.sina.weibo", getActivity().getResources().getString(R.string.share_weibo_na));
			}
		});
		share_others = (LinearLayout) view.findViewById(R.id.share_others);
		share_others.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatService.onEvent(getActivity(), "SHARE_OTHER", "0");
				Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                String msg;
                // Message text, a newline, then the friends link with ?referrer= and the user's
                // UUID; initShareIntent builds the same string.
                msg = getResources().getString(R.string.share_app_message_actual) + "\n" + "http://dl.airapp.example/friends.html" + "?referrer=" + pref.getUUID();
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                sendIntent.setType("text/plain");
                // The chooser lets any app that accepts text/plain take the message, and the
                // dialog is dismissed right after the chooser is launched.
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_dialog_title)));
                getDialog().dismiss();
			}
		});
		
		// Runs on every onCreateView, overwriting share_icon.png in the app's external files
		// directory.
		saveDrawableToFile();
		return view;
	}
	
	private void saveDrawableToFile() {
		try {
			Bitmap bmp = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.calralix_square);
	    	icon_file = new File(getActivity().getExternalFilesDir(null), "share_icon.png");
	        FileOutputStream out = new FileOutputStream(icon_file);
	        // PNG is lossless, so the quality argument of 100 does not change the output.
	        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
	        out.flush();
	        out.close();
		}
		catch(Exception ex) {
			// Any failure is printed, and the dialog still opens.
			ex.printStackTrace();
		}
	}
	
	private void invokeWeChatShareDialog(int scene) {
		// Without WeChat installed, a toast explains and nothing is stored or sent.
		if(!Helper.isWeChatInstalled(getActivity())) {
			Toast.makeText(getActivity(), R.string.share_wechat_na, Toast.LENGTH_LONG).show();
			return;
		}
        // The sentence, an empty city and the scene are stored on the application object before
        // shareLink is called, replacing whatever an earlier share left there.
        ShareSentence ss = new ShareSentence("APP", "", "", 0);
        ((MainApplication)getActivity().getApplicationContext()).share_city = "";
		((MainApplication)getActivity().getApplicationContext()).share_sentence = ss;
		((MainApplication)getActivity().getApplicationContext()).share_type = scene;
		// scene 1 is moments, otherwise friends
		String share_url = (scene == SendMessageToWX.Req.WXSceneTimeline) ? "http://dl.airapp.example/moments.html" : "http://dl.airapp.example/friends.html";
		// Both links take the same referrer suffix, so the same UUID is attached whichever scene
		// is chosen.
		share_url = share_url + "?referrer=" + pref.getUUID();
		WeChatShare.shareLink(getActivity(), scene, ss, R.drawable.calralix_square, "", res.getString(R.string.share_app_message_actual), share_url);
	}
	
	/**
	 * Finds the first text/plain ACTION_SEND handler whose lower-cased package or activity class
	 * name contains app_package, and sends the referral text straight to it without a chooser.
	 * app_package itself is not lower-cased, so it must be passed in lower case; for example
	 * "tencent.mobileqq" matches a package named com.tencent.mobileqq.
	 */
	private void initShareIntent(String app_package, String error_string) {
		boolean found = false;
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("text/plain");
        // gets the list of activities that can handle the intent.
        List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(share, 0);
        if(!resInfo.isEmpty()){
            for (ResolveInfo info : resInfo) {
            	if (info.activityInfo.packageName.toLowerCase().contains(app_package) || info.activityInfo.name.toLowerCase().contains(app_package)) {
            		String msg = getResources().getString(R.string.share_app_message_actual) + "\n" + "http://dl.airapp.example/friends.html" + "?referrer=" + pref.getUUID();
            		share.putExtra(Intent.EXTRA_TEXT, msg);
	                share.setPackage(info.activityInfo.packageName);
	                startActivity(share);
	                found = true;
	                break;
                }
            }
            // The toast appears only when handlers exist but none match; an empty handler list
            // returns without any message.
            if(!found) {
				Toast.makeText(getActivity(), error_string, Toast.LENGTH_LONG).show();
            }
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Logs the dialog as its own page, ended under the same name in onPause.
		StatService.onPageStart(getActivity(), "ShareApp");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(getActivity(), "ShareApp");
	}
}
