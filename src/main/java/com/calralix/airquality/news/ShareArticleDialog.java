/*
 * Dialog that offers ways to share one article link: WeChat moments, a WeChat chat, QQ, Weibo, or
 * any app through the system chooser. The caller sets the link and title with setUrlAndTitle and
 * then shows the fragment. onCreateView tags the link with the user's referrer id, fills the
 * header, wires one click handler per target and writes the app icon to a PNG file. QQ and Weibo
 * get that file as an attachment through initShareIntent, while WeChat gets a thumbnail bitmap
 * that invokeWeChatShareDialog decodes anew.
 */
package com.calralix.airquality.news;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.R;
import com.calralix.airquality.ShareSentence;
import com.calralix.airquality.utilities.Helper;
import com.calralix.airquality.utilities.UserPreferences;
import com.baidu.mobstat.StatService;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class ShareArticleDialog extends DialogFragment {

	Resources res;

	UserPreferences pref;

	/**
	 * Set only through setUrlAndTitle and not kept in the fragment arguments, so both must be set
	 * on the instance before its view is created; onCreateView uses url and title directly.
	 */
	String url;
	String title;

	ImageView icon;
	TextView desc;

	LinearLayout share_moments;
	LinearLayout share_wechat;
	LinearLayout share_qq;
	LinearLayout share_weibo;
	LinearLayout share_others;

	/**
	 * Written by saveDrawableToFile during onCreateView and read when a QQ or Weibo share builds
	 * its attachment URI.
	 */
	File icon_file;

	public void setUrlAndTitle(String url, String title) {
		this.url = url;
		this.title = title;
	}

	public static ShareArticleDialog newInstance() {
		ShareArticleDialog fragment = new ShareArticleDialog();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_share_app, container);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		pref = ((MainApplication) getActivity().getApplicationContext()).userpref;

		res = getActivity().getResources();

		// Appends the user's id as a referrer query parameter and picks the separator by whether a
		// query already exists: "page" becomes "page?referrer=<id>", and "page?a=1" becomes
		// "page?a=1&referrer=<id>".
		if(url.contains("referrer=")) {
			// already added when this dialog's view was first created
		}
		else if(url.contains("?")) {
			url += "&referrer=" + pref.getUUID();
		}
		else {
			url += "?referrer=" + pref.getUUID();
		}

		icon = (ImageView) view.findViewById(R.id.notice_icon);
		desc = (TextView) view.findViewById(R.id.notice_desc);
		icon.setImageResource(R.drawable.calralix_square);
		// The title is parsed as HTML, so any markup in it is rendered rather than shown as text.
		desc.setText(Html.fromHtml(title));

		share_moments = (LinearLayout) view.findViewById(R.id.share_moments);
		share_moments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatService.onEvent(getActivity(),
						"SHARE_WECHAT_MOMENTS", "0");
				invokeWeChatShareDialog(SendMessageToWX.Req.WXSceneTimeline);
			}
		});

		share_wechat = (LinearLayout) view.findViewById(R.id.share_wechat);
		share_wechat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatService.onEvent(getActivity(),
						"SHARE_WECHAT_FRIENDS", "0");
				invokeWeChatShareDialog(SendMessageToWX.Req.WXSceneSession);
			}
		});

		share_qq = (LinearLayout) view.findViewById(R.id.share_qq);
		share_qq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatService.onEvent(getActivity(),
						"SHARE_QQ", "0");
				initShareIntent("tencent.mobileqq", getActivity().getResources().getString(R.string.share_qq_na));
			}
		});

		share_weibo = (LinearLayout) view.findViewById(R.id.share_weibo);
		share_weibo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatService.onEvent(getActivity(),
						"SHARE_WEIBO", "0");
				initShareIntent("com.sina.weibo", getActivity().getResources().getString(R.string.share_weibo_na));
			}
		});

		share_others = (LinearLayout) view.findViewById(R.id.share_others);
		share_others.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatService.onEvent(getActivity(),
						"SHARE_OTHER", "0");
				Intent send_intent = new Intent();
				send_intent.setAction(Intent.ACTION_SEND);

				String msg = title + "\n" + url;
				send_intent.putExtra(Intent.EXTRA_TEXT, msg);

				send_intent.setType("text/plain");
				// The chosen app gets plain text made of the title, a newline and the tagged link;
				// the dialog is dismissed right after the chooser is launched.
				startActivity(Intent.createChooser(send_intent,
						getResources().getText(R.string.share_dialog_title)));
				getDialog().dismiss();
			}
		});

		saveDrawableToFile();

		return view;
	}

	/**
	 * Decodes the square app drawable and writes it as a full-quality PNG named share_icon.png in
	 * the app's external files directory, replacing the file on every view creation. Any failure
	 * is printed and swallowed, so the share buttons still work even if the file was not written.
	 */
	private void saveDrawableToFile() {
		try {
			Bitmap bmp = BitmapFactory.decodeResource(getActivity()
					.getResources(), R.drawable.calralix_square);
			icon_file = new File(getActivity().getExternalFilesDir(null),
					"share_icon.png");
			FileOutputStream outStream = new FileOutputStream(icon_file);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.flush();
			outStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a toast and stops when WeChat is not installed. Otherwise it records the share on the
	 * application object (an empty city, an "APP" sentence and the scene), then sends a webpage
	 * message whose link is the tagged url and whose thumbnail is the square drawable.
	 */
	private void invokeWeChatShareDialog(int scene) {
		if (!Helper.isWeChatInstalled(getActivity())) {
			Toast.makeText(getActivity(), R.string.share_wechat_na,
					Toast.LENGTH_LONG).show();
		} else {
			ShareSentence ss = new ShareSentence("APP", "", "", 0);

			((MainApplication) getActivity().getApplicationContext()).share_city = "";
			((MainApplication) getActivity().getApplicationContext()).share_sentence = ss;
			((MainApplication) getActivity().getApplicationContext()).share_type = scene;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// With density scaling turned off, the thumbnail keeps the drawable's stored pixel
			// size instead of being scaled for the screen.
			options.inScaled = false;
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.calralix_square, options);

			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = url;
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = webpage;
			msg.setThumbImage(bmp);

			msg.title = this.title;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current millisecond time gives each request a distinct transaction id.
			req.transaction = "webpage" + String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = scene;
			((MainApplication) getActivity().getApplicationContext()).wechat_api
					.sendReq(req);
		}
	}

	/**
	 * Asks the package manager for every activity that accepts an image send. It sends the title,
	 * link and icon file directly, without a chooser, to the first activity whose lowercased
	 * package or activity name contains app_package. The error toast appears only when some
	 * activities were found but none matched; with no activities at all, nothing is shown.
	 */
	private void initShareIntent(String app_package, String error_string) {
		boolean found = false;
		Intent send_intent = new Intent();
		send_intent.setAction(Intent.ACTION_SEND);
		send_intent.setType("image/*");

		final PackageManager pm = getActivity().getPackageManager();
		List<ResolveInfo> resInfo = pm.queryIntentActivities(send_intent, 0);
		if (!resInfo.isEmpty()) {
			for (ResolveInfo info : resInfo) {
				if (info.activityInfo.packageName.toLowerCase().contains(
						app_package)
						|| info.activityInfo.name.toLowerCase().contains(
								app_package)) {
					String msg = title + "\n" + url;
					send_intent.putExtra(Intent.EXTRA_TEXT, msg);
					send_intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + icon_file.getAbsolutePath()));
					send_intent.setPackage(info.activityInfo.packageName);
					startActivity(send_intent);
					found = true;
					break;
				}
			}
			if (!found) {
				Toast.makeText(getActivity(), error_string, Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same page name, so the analytics service can
		// time how long the dialog is visible.
		StatService.onPageStart(getActivity(), "ShareNews");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(getActivity(), "ShareNews");
	}
}
