/*
 * Sends one form-encoded POST in the background and reports the outcome on the UI thread through
 * an optional listener. The constructor sets 10-second connect and read timeouts. onPreExecute
 * shows a non-cancellable progress dialog unless disableProgressBar was called before execute, and
 * doInBackground sets success. onPostExecute dismisses the dialog and calls onSuccessful or
 * onFailed.
 */
package com.calralix.airquality.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.calralix.airquality.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

public class GenericPostAsyncTask extends AsyncTask<Void, Void, Void> {

	Context context;
	ProgressDialog progress_dialog;
	HttpClient http_client;

	String url;
	/**
	 * Parallel lists: name i is sent with value i.
	 */
	ArrayList<String> para_names;
	ArrayList<String> para_values;

	boolean success = false;
	boolean pbar_disabled = false;

	OnFinishListener listener;

	public GenericPostAsyncTask(Context c, String u, ArrayList<String> p, ArrayList<String> v) {
		context = c;
		url = u;
		para_names = p;
		para_values = v;
		http_client = MyHttpClient.getNewHttpClient();
		HttpConnectionParams.setConnectionTimeout(http_client.getParams(), 10000);
		HttpConnectionParams.setSoTimeout(http_client.getParams(), 10000);
	}

	public interface OnFinishListener {
		public void onSuccessful();
		public void onFailed();
	}

	public void setOnFinishListener(OnFinishListener r) {
		listener = r;
	}
	
	public void disableProgressBar() {
		pbar_disabled = true;
	}
	
	@Override
	protected void onPreExecute() {
		if (!pbar_disabled) {
			progress_dialog = new ProgressDialog(context);
			progress_dialog.setMessage(context.getResources().getString(R.string.please_wait));
			progress_dialog.setCancelable(false);
			progress_dialog.show();
		}
		success = false;
	}

	@Override
	protected Void doInBackground(Void... params) {
		HttpPost post = new HttpPost(url);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			// The loop runs over the names, so a values list shorter than the names throws, and
			// the exception is caught as a failure.
			for (int i = 0; i < para_names.size(); i++) {
				String p = para_names.get(i);
				String v = para_values.get(i);
				nameValuePairs.add(new BasicNameValuePair(p, v));
			}
			// Names and values are URL-encoded as UTF-8.
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
			// Only a 2xx answer counts as success; an error status or an exception marks failure.
			success = http_client.execute(post).getStatusLine().getStatusCode() / 100 == 2;
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Void unused) {
		// Null when the progress bar was disabled, since no dialog was created.
		if (progress_dialog != null) {
			progress_dialog.dismiss();
		}
		if (success) {
			if (listener!=null) {
				listener.onSuccessful();
			}
		} else {
			if (listener!=null) {
				listener.onFailed();
			}
		}
	}

}
