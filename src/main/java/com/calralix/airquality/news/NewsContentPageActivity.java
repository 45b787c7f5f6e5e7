/*
 * Lists the current news feed items and opens the chosen one in the article screen. On creation it
 * marks the news page as read, sets up the list, then starts a background task. That task
 * downloads the feed JSON, turns each entry into a News item and, on the main thread, swaps the
 * results into the list the adapter displays. While loading, the spinner replaces the list; on
 * failure a toast is shown and the old, possibly empty, list stays visible.
 */
package com.calralix.airquality.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.R;
import com.calralix.airquality.utilities.MyHttpClient;
import com.calralix.airquality.utilities.UserLocation;
import com.calralix.airquality.utilities.UserPreferences;
import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewsContentPageActivity extends Activity {	
	ImageView loading_spin;
	ListView list_view;
	NewsAdapter adapter;
	/**
	 * Shared by the adapter and the click handler, so it is refilled in place rather than
	 * replaced.
	 */
	ArrayList<News> news;
	HttpClient http_client;
	UserPreferences pref;
	AnimationDrawable animationDrawable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_content_page);
		
		// save a tag indicating that news content page has been read
		((MainApplication) getApplicationContext()).tag_store.setValue("read_news", "1");
		
		http_client = MyHttpClient.getNewHttpClient();
		
		// The connect and socket read timeouts are both 10 seconds.
		HttpConnectionParams.setConnectionTimeout(http_client.getParams(), 10000);
		HttpConnectionParams.setSoTimeout(http_client.getParams(), 10000);
		
		pref = ((MainApplication) getApplicationContext()).userpref;		
		
		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			
				onBackPressed();
			}			
		});		
				
		loading_spin = (ImageView) findViewById(R.id.loading_spin);
		loading_spin.setBackgroundResource(R.anim.loading_data);	
		animationDrawable = (AnimationDrawable) loading_spin.getBackground();
		loading_spin.post(new Runnable() {
			@Override
			public void run() {
				animationDrawable.start();
			}
		});	
						
		news = new ArrayList<News>();
		
		list_view = (ListView) findViewById(R.id.list_view);
		adapter = new NewsAdapter(this, R.layout.item_news_article, news);
		list_view.setAdapter(adapter);
		
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Intent intent = new Intent(NewsContentPageActivity.this, NewsArticleActivity.class);
				// Only the link and title are passed; the article screen appends the extra query
				// parameters itself.
				intent.putExtra("URL", news.get(pos).url);
				intent.putExtra("TITLE", news.get(pos).title);
				startActivity(intent);
			}	       		
		});
		
		new GetContentPageTask().executeOnExecutor(Executors.newCachedThreadPool());		
	}	
	
	@Override
	public void onResume() {	    		
		super.onResume();		
		StatService.onPageStart(this, "NewsContentPage");
	}	
	
	@Override
	public void onPause() {
		super.onPause();		
		StatService.onPageEnd(this, "NewsContentPage");		
	}
	
	private class GetContentPageTask extends AsyncTask<Void, Void, ArrayList<News>> {		
		@Override
		protected void onPreExecute() {						
			loading_spin.setVisibility(View.VISIBLE);
			list_view.setVisibility(View.GONE);
		}
		
		@Override
		protected ArrayList<News> doInBackground(Void... params) {												
			ArrayList<News> results = new ArrayList<News>();
			
			double lat = 0;
			double lng = 0;
			
			UserLocation loc = pref.getUserLocation();
			
			if (loc != null) {
				lat = loc.lat;
				lng = loc.lng;
			}
			
			String p = "";
			int[] choices = pref.getPersonalisedChoices();
				
			for (int i = 0; i < choices.length; i++) {
				if (i > 0) {
					p += ",";
				}
				p += Integer.toString(choices[i]);
			}
											
			// Same feed request as the background update check: fixed channel, platform and
			// version, plus location (0.0 when unknown), comma-joined choices and the identifier.
			StringBuilder sb_url = new StringBuilder();
			
			sb_url.append("https://news.feedhost.example/feed/?feed=json");				
			sb_url.append("&channel=" + "15");
			sb_url.append("&lat=" + Double.toString(lat));
			sb_url.append("&lng=" + Double.toString(lng));
			sb_url.append("&pp=" + p);
			sb_url.append("&platform=" + "android");
			sb_url.append("&uuid=" + pref.getUUID());
			sb_url.append("&version=" + "1.6");
								
			String url = sb_url.toString();
											
			String json_text = "";
						
			try {
				HttpGet request = new HttpGet(url);
				request.addHeader("Accept-Language","zh-cn,zh");
				request.addHeader("charset","utf-8");
				HttpResponse http_response = http_client.execute(request);
				HttpEntity entity = http_response.getEntity();			
				json_text = EntityUtils.toString(entity, "UTF-8");
				// The body must be a top-level JSON array; an object or an error page throws and
				// the task yields null.
				JSONArray news_array = new JSONArray(json_text);				
								
				for(int i=0; i<news_array.length(); ++i) {							
					JSONObject x = news_array.getJSONObject(i);
					
					News n = new News();
										
					// Every entry must carry id, title, excerpt, date and permalink; one missing
					// or mistyped field throws, so no partial list is returned.
					n.id = x.getInt("id");
					n.title = x.getString("title"); 
					n.excerpt = x.getString("excerpt"); 			
					n.date = x.getString("date");
					n.url = x.getString("permalink");
					 
					results.add(n);
				}				
			} catch (Throwable e) {				
				return null;
			} 
						
			return results;
		}
			
		@Override
	    protected void onPostExecute(ArrayList<News> results) {
	        // Null means failure: the existing items are kept and a toast is shown instead.
	        if (results != null) {					
				// Clearing and refilling keeps the adapter's list reference valid before
				// notifyDataSetChanged redraws the rows.
				news.clear();
				news.addAll(results);
				adapter.notifyDataSetChanged();				
			} else {
				Toast.makeText(NewsContentPageActivity.this, R.string.data_error, Toast.LENGTH_LONG).show();
			}
								
			// Runs in both branches, so the list becomes visible again even after a failed load.
			loading_spin.setVisibility(View.GONE);
			list_view.setVisibility(View.VISIBLE);				        
	    }
	}
	
	private class NewsAdapter extends ArrayAdapter<News> {
    	private Context context;
    	ArrayList<News> items;
   	 
    		public NewsAdapter(Context context, int textViewResourceId, ArrayList<News> items) {
    			super(context, textViewResourceId, items);
    			this.items = items;
    			this.context = context;    		
    		}
    	
    		@Override
    	    public View getView(int position, View convertView, ViewGroup parent) {
    			// Reuses the recycled row when one is offered and inflates a new item layout
    			// otherwise.
    			View v = convertView;
    			if (v == null) {
    				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	        		
    				v = vi.inflate(R.layout.item_news_article, null);
    			}
    			
    			TextView title = (TextView) v.findViewById(R.id.title);
    			TextView desc = (TextView) v.findViewById(R.id.desc);
    			
    			// Title and excerpt are rendered as HTML, so entities in the feed such as "A &amp;
    			// B" display as "A & B"; the date is shown as plain text.
    			title.setText(Html.fromHtml(items.get(position).title));	                
    			desc.setText(Html.fromHtml(items.get(position).excerpt));
    			((TextView) v.findViewById(R.id.date)).setText(items.get(position).date);
    			
    			return v;
    		}
	}
}
