/*
 * Dialog that shares one notice to WeChat moments, a WeChat chat, QQ, Weibo, or any app through
 * the system chooser. newInstance packs the notice and its city and time labels into the fragment
 * arguments. onCreateView unpacks them, fills the header, wires one handler per target and writes
 * the notice's square icon to a PNG file. Every target receives the notice's share text and a
 * fixed download page link tagged with the user's referrer id, and only WeChat moments links to a
 * different page from the rest. The chooser path attaches the saved file, while WeChat gets a
 * freshly decoded thumbnail.
 */
package com.calralix.airquality.notices;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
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

public class ShareNoticeDialog extends DialogFragment {

	Resources res;

	UserPreferences pref;

	String city_id;
	String city_name;
	String time;
	Notice notice;

	ImageView icon;
	TextView desc;

	LinearLayout share_moments;
	LinearLayout share_wechat;
	LinearLayout share_qq;
	LinearLayout share_weibo;
	LinearLayout share_others;

	/**
	 * Set by saveDrawableToFile and read only by the chooser share, which attaches it as a file
	 * URI.
	 */
	File icon_file;

	/**
	 * The notice and names go in the fragment's arguments, so a dialog the system rebuilds, as
	 * after turning the device, shows the same notice.
	 */
	public static ShareNoticeDialog newInstance(Notice notice, String city_id,
			String city_name, String time) {
		ShareNoticeDialog fragment = new ShareNoticeDialog();
		Bundle args = new Bundle();
		args.putSerializable("NOTICE", notice);
		args.putString("CITY_ID", city_id);
		args.putString("CITY_NAME", city_name);
		args.putString("TIME", time);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The arguments are read before anything else, so a dialog rebuilt by the system restores
		// its notice the same way a new one does.
		notice = (Notice) getArguments().getSerializable("NOTICE");
		city_id = getArguments().getString("CITY_ID");
		city_name = getArguments().getString("CITY_NAME");
		time = getArguments().getString("TIME");
		View view = inflater.inflate(R.layout.dialog_share_notice, container);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		pref = ((MainApplication) getActivity().getApplicationContext()).userpref;

		res = getActivity().getResources();

		icon = (ImageView) view.findViewById(R.id.notice_icon);
		desc = (TextView) view.findViewById(R.id.notice_desc);
		// The header uses icon, the same image as the list row; the square icon_sq is used only
		// for the saved file and the WeChat thumbnail.
		icon.setImageResource(notice.icon);
		desc.setText(notice.desc);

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

				// The message is the share text, a blank line, the app message string, a newline,
				// and the friends page tagged with the referrer id.
				String msg = notice.share_text
						+ "\n\n"
						+ getResources().getString(
								R.string.share_app_message_actual) + "\n"
						+ "http://dl.sharelink.example/friends.html" + "?referrer="
						+ pref.getUUID();
				send_intent.putExtra(Intent.EXTRA_TEXT, msg);
				// The PNG written by saveDrawableToFile is added as a stream extra, even though
				// the type set below is text/plain.
				send_intent.putExtra(Intent.EXTRA_STREAM,
						Uri.parse("file://" + icon_file.getAbsolutePath()));

				send_intent.setType("text/plain");
				startActivity(Intent.createChooser(send_intent, getResources()
						.getText(R.string.share_dialog_title)));
				getDialog().dismiss();
			}
		});

		// Must run after notice has been read from the arguments, because it decodes
		// notice.icon_sq.
		saveDrawableToFile();

		return view;
	}

	/**
	 * Writes notice.icon_sq as a full-quality PNG named notice.png in the app's external files
	 * directory, replacing any earlier file; errors are printed and swallowed.
	 */
	private void saveDrawableToFile() {
		try {
			Bitmap bmp = BitmapFactory.decodeResource(getActivity()
					.getResources(), notice.icon_sq);
			icon_file = new File(getActivity().getExternalFilesDir(null),
					"notice.png");
			FileOutputStream outStream = new FileOutputStream(icon_file);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.flush();
			outStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void invokeWeChatShareDialog(int scene) {
		if (!Helper.isWeChatInstalled(getActivity())) {
			Toast.makeText(getActivity(), R.string.share_wechat_na,
					Toast.LENGTH_LONG).show();
		} else {
			// The sentence carries the notice's code and share_city gets the city id, so the
			// application records which notice and city were shared before the request goes out.
			ShareSentence ss = new ShareSentence(notice.code, "", "", 0);

			((MainApplication) getActivity().getApplicationContext()).share_city = city_id;
			((MainApplication) getActivity().getApplicationContext()).share_sentence = ss;
			((MainApplication) getActivity().getApplicationContext()).share_type = scene;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// Keeps the thumbnail at its stored pixel size instead of scaling it for screen
			// density.
			options.inScaled = false;
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					notice.icon_sq, options);

			WXWebpageObject webpage = new WXWebpageObject();
			// Shares to moments link to the moments page, while chats use the same friends page as
			// the other targets; both links carry the referrer id.
			if (scene == SendMessageToWX.Req.WXSceneTimeline) {
				webpage.webpageUrl = "http://dl.sharelink.example/moments.html"
						+ "?referrer=" + pref.getUUID();
			} else {
				webpage.webpageUrl = "http://dl.sharelink.example/friends.html" + "?referrer="
						+ pref.getUUID();
			}

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = webpage;
			msg.setThumbImage(bmp);

			msg.title = notice.share_text;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = "webpage"
					+ String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = scene;
			((MainApplication) getActivity().getApplicationContext()).wechat_api
					.sendReq(req);
		}
	}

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
					String msg = notice.share_text
							+ "\n\n"
							+ getResources().getString(
									R.string.share_app_message_actual) + "\n"
							+ "http://dl.sharelink.example/friends.html" + "?referrer="
							+ pref.getUUID();
					send_intent.putExtra(Intent.EXTRA_TEXT, msg);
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
		// Paired with onPageEnd under the same page name so that analytics can time the dialog.
		StatService.onPageStart(getActivity(), "ShareNotice");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(getActivity(), "ShareNotice");
	}
}
