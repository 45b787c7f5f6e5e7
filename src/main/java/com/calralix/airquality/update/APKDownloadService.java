/*
 * Runs on the IntentService worker thread, so the blocking HTTP fetch and the file write stay off
 * the main thread, one intent at a time. The whole response is read into memory and written over
 * update.apk before the installer is started. Any exception along the way is printed, and then no
 * installer opens.
 */
package com.calralix.airquality.update;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.calralix.airquality.utilities.MyHttpClient;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Downloads the APK named by the extra APK_URL into the app's external files and opens the
 * package installer on it.
 */
public class APKDownloadService extends IntentService {

	public APKDownloadService() {
		super("APKDownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String apk_url = intent.getStringExtra("APK_URL");
		try {
			HttpClient http_client = MyHttpClient.getNewHttpClient();
			HttpResponse http_response = http_client.execute(new HttpGet(apk_url));
			byte[] apk = EntityUtils.toByteArray(http_response.getEntity());
			File file = new File(getExternalFilesDir(null), "update.apk");
			FileOutputStream out = new FileOutputStream(file);
			out.write(apk);
			out.close();

			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			// A service has no activity task of its own, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(install);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
