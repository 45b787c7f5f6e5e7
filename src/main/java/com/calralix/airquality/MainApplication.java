package com.calralix.airquality;

import android.app.Application;

import com.calralix.airquality.notices.Notice;
import com.calralix.airquality.notification.TagStore;
import com.calralix.airquality.utilities.CitiesStore;
import com.calralix.airquality.utilities.DefaultDataStore;
import com.calralix.airquality.utilities.UserPreferences;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.velvovik.usagetracker.UsageTracker;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;

/**
 * Holds the app-wide stores and the state the share screens hand to the WeChat callback.
 */
public class MainApplication extends Application {
	public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

	public UserPreferences userpref;
	public CitiesStore cstore;
	public TagStore tag_store;
	public IWXAPI wechat_api;
	public ArrayList<Notice> notices = new ArrayList<Notice>();
	public String ba_previous_page = "";

	// What the last WeChat share sent: the city, the sentence and the scene (0 chat, 1 Moments).
	public String share_city = "";
	public ShareSentence share_sentence;
	public int share_type = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		userpref = new UserPreferences(this);
		cstore = new CitiesStore(this);
		tag_store = new TagStore(this);

		wechat_api = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, false);
		wechat_api.registerApp(WECHAT_APP_ID);
		MiPushClient.registerPush(this, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		UsageTracker.init(userpref.getUUID(), userpref.getServer() + "/v1.6/app/track", "1.6", "15", UsageTracker.ON_LOG);

		// A new install starts with the bundled city list and follows its default cities.
		if (cstore.getCityList().size() == 0) {
			DefaultDataStore defaults = new DefaultDataStore(this);
			if (defaults.setDefaultCityList()) {
				ArrayList<String> sequence = new ArrayList<String>();
				for (City c : cstore.getCityList()) {
					if (c.is_default == 1) {
						sequence.add(c.id);
						defaults.setDefaultPM25Data(c.id);
					}
				}
				cstore.updateCitySequence(sequence);
			}
		}
	}
}
