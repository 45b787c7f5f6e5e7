/*
 * Lists the share items stored in user preferences and shares a tapped one to the WeChat timeline,
 * either as an image or as a link. onCreate turns the stored JSON array into ShareItem objects,
 * which ItemAdapter renders. A tap on an image item (type 2) shares the file cached in
 * getFilesDir() if it exists. Otherwise GetImageTask downloads and caches it first, then calls
 * invokeShareImageToWeChatDialog. Other items go to invokeShareLinkToWeChatDialog. The image path
 * writes the city, a placeholder sentence and the scene into MainApplication fields before the
 * request goes to WeChat.
 */
package com.calralix.airquality.prize;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.calralix.airquality.ShareSentence;
import com.calralix.airquality.utilities.Helper;
import com.calralix.airquality.utilities.MyHttpClient;
import com.calralix.airquality.utilities.UserPreferences;
import com.calralix.airquality.wxapi.Util;
import com.calralix.airquality.wxapi.WeChatShare;
import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShareItemsActivity extends Activity {
	UserPreferences pref;
	Resources res;
	
	String city_id;
	
	/**
	 * Built once in onCreate and shared by the adapter and the click listener, so a list position
	 * indexes the same item in both.
	 */
	ArrayList<ShareItem> share_items;
	ItemAdapter adapter;
	ListView item_list;
	
	private ImageLoader image_loader;
	private DisplayImageOptions options;
	
	/**
	 * Assigned to the tapped image item just before its download starts.
	 */
	ShareItem selected_item;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.activity_share_items);
        
        pref = ((MainApplication)getApplicationContext()).userpref;
        res = getResources();

		// Read without a null check, so the starting intent must carry extras with CITY_ID.
		city_id = getIntent().getExtras().getString("CITY_ID");
				
		ImageView button_close = (ImageView)findViewById(R.id.button_close);
        button_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}	
        });
        
        // Used by ItemAdapter for remote thumbnails: disc-cached, downsampled by powers of two and
        // decoded as RGB_565 to save memory.
        image_loader = ImageLoader.getInstance(); 
        options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheOnDisc(true)
		    	.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		    	.bitmapConfig(Bitmap.Config.RGB_565)
		    	.considerExifParams(true)
		    	.displayer(new FadeInBitmapDisplayer(0))
		    	.build();
		
        share_items = new ArrayList<ShareItem>();
        
		// Each element needs type, rank, url and content. Type 1 also needs icon and every other
		// type needs image, because getInt and getString throw on a missing key.
		JSONArray array = pref.getShareItems();
		
		if (array != null) {
			// The try wraps the whole loop, so the first malformed element stops parsing. Items
			// added before it are kept and the list shows just those.
			try {
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					ShareItem item = new ShareItem(); 
					
					item.type = o.getInt("type");
					
					if (item.type == 1) {
						item.icon = o.getString("icon");
					} else {
						item.image = o.getString("image");
					}
					
					item.rank = o.getInt("rank");
					item.url = o.getString("url");
					item.content = o.getString("content");
					
					share_items.add(item);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
    	item_list = (ListView)findViewById(R.id.item_list);
        adapter = new ItemAdapter(this, R.layout.item_share_item, share_items);	
        item_list.setAdapter(adapter);
        item_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	ShareItem item = share_items.get(position);
            	
            	if (item.type == 2) { // Share image
            		// The cache file is named by the URL's last path segment, e.g. "a/b/pic.jpg"
            		// gives "pic.jpg". Two URLs ending in the same segment therefore share one
            		// cached file.
            		String[] temp = item.image.split("/");
            		String filename = temp[temp.length - 1];
                 
            		File file = new File(getFilesDir(), filename);
                 
            		// A file's existence is the cache test, which is why GetImageTask deletes its
            		// file on failure.
            		if(!file.exists()) { // Download the image
            			selected_item = item;
            			// Each download gets a fresh cached thread pool rather than the default
            			// AsyncTask executor.
            			new GetImageTask(ShareItemsActivity.this, item.image, filename).executeOnExecutor(Executors.newCachedThreadPool());
            		}
            		else { // Share the cached image
            			invokeShareImageToWeChatDialog(file.getAbsolutePath());
            		}            		
            	}
            	else { // Share link
            		invokeShareLinkToWeChatDialog(share_items.get(position));
            	}
            }
        });
    }
    
    /**
     * Downloads the image, re-encodes it into getFilesDir() under the given name, then opens the
     * image share. On failure it removes the file it began and closes the dialog.
     */
    public class GetImageTask extends AsyncTask<Void, Void, Void> {

        HttpClient http_client;

        Context context;
        String file_path, url, filename;
        ProgressDialog progress_dialog;
        boolean success;

        /**
         * Builds the HTTP client up front and limits both connecting and waiting for data to 10000
         * ms each.
         */
        public GetImageTask(Context c, String u, String n) {
            context = c;
            url = u;
            filename = n;
            http_client = MyHttpClient.getNewHttpClient();
            HttpConnectionParams.setConnectionTimeout(http_client.getParams(), 10000); // 10 seconds
            HttpConnectionParams.setSoTimeout(http_client.getParams(), 10000); // 10 seconds 
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so the user waits until doInBackground returns, up
            // to the timeouts above.
            progress_dialog = new ProgressDialog(context);
            progress_dialog.setMessage(context.getResources().getString(R.string.please_wait));
            progress_dialog.setCancelable(false);
            progress_dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpGet get = new HttpGet(url);

            try {
                HttpResponse response = http_client.execute(get);
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                // The image is decoded and re-encoded instead of being copied byte for byte. If
                // decoding yields null, compress below throws and the catch path runs.
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                
                File file = new File(getFilesDir(), filename);
                
                // Writes JPEG at quality 80 whatever the source format was; the finally closes the
                // stream even if compress throws.
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                } finally {
                    fos.close();
                }
                bitmap.recycle();

                file_path = file.getAbsolutePath();
                
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                // No file is left behind for a later tap to take as the downloaded image.
                new File(getFilesDir(), filename).delete();
                success = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progress_dialog != null) {
                progress_dialog.dismiss();
            }

            // On failure the dialog simply closes and nothing is shared or shown.
            if (success) {
            	invokeShareImageToWeChatDialog(file_path);
            }
        }
    }
    
    private void invokeShareImageToWeChatDialog(String file) {
    	// If WeChat is not installed
		if (!Helper.isWeChatInstalled(this)) {
			Toast.makeText(this, R.string.share_wechat_na, Toast.LENGTH_LONG).show();
		}
		else {
			// Store the data
			ShareSentence ss = new ShareSentence("SCREEN",  "", "", 0);
			((MainApplication)getApplicationContext()).share_city = city_id;
			((MainApplication)getApplicationContext()).share_sentence = ss;
			((MainApplication)getApplicationContext()).share_type = SendMessageToWX.Req.WXSceneTimeline;
			
			// Load the image and build the message with a thumbnail
	    	Bitmap bmp = BitmapFactory.decodeFile((file.replace("file://", "")));
		    WXImageObject imgObj = new WXImageObject(bmp);
		    
		    WXMediaMessage msg = new WXMediaMessage();
		    msg.mediaObject = imgObj;
		    
		    // The thumbnail is a quarter of each side: an 800x600 image gives 200x150. It must be
		    // made before bmp is recycled on the next line.
		    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 4, bmp.getHeight() / 4, true);
		    bmp.recycle();
		    msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
		    
		    SendMessageToWX.Req req = new SendMessageToWX.Req();
		    // The millisecond timestamp gives each request its own transaction string.
		    req.transaction = "image" + String.valueOf(System.currentTimeMillis());
		    req.message = msg;
		    req.scene = SendMessageToWX.Req.WXSceneTimeline;
		    ((MainApplication)getApplicationContext()).wechat_api.sendReq(req);
		}      
    }
    
    /**
     * Records a statistics event, then shares the item's content and URL, tagged with the user's
     * UUID, as a timeline link.
     */
    private void invokeShareLinkToWeChatDialog(ShareItem item) {
    	StatService.onEvent(this, "SHARE_RED_POCKET_ITEM", "0");
    	
    	ShareSentence ss = new ShareSentence();
    	ss.id = "";
    	ss.pm25_icon = 0;
    	ss.text = item.content;
    	ss.share_text = item.content;
    	String share_text = item.content;
    	String share_url = item.url;
		// Adds the referrer with the right separator: "page?a=1" becomes
		// "page?a=1&referrer=U&link=1", while "page" becomes "page?referrer=U&link=1", where U is
		// the UUID.
		if (share_url.contains("?")) {
			share_url += "&referrer=" + pref.getUUID() + "&link=1";
		}
		else {
			share_url += "?referrer=" + pref.getUUID() + "&link=1";
		}			
		
		WeChatShare.shareLink(this, SendMessageToWX.Req.WXSceneTimeline, ss, 0, item.icon, share_text, share_url);
    }
    
    /**
     * Renders each ShareItem as an icon and its content text, reading the same list the activity's
     * click listener indexes.
     */
    private class ItemAdapter extends ArrayAdapter<ShareItem> {
		private ArrayList<ShareItem> items;
		private Context context;
		
		public ItemAdapter(Context context, int textViewResourceId, ArrayList<ShareItem> items) {
	        super(context, textViewResourceId, items);
	        this.items = items;
	        this.context = context;	        
	    }

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Reuses a recycled row when one is given and inflates a new one otherwise, so the
			// icon and text are always overwritten below.
			if (v == null) {
				v = inflater.inflate(R.layout.item_share_item, null);
			}
			
			ShareItem item = items.get(pos);
			
			
			
			ImageView icon = (ImageView)v.findViewById(R.id.icon);
			TextView content = (TextView)v.findViewById(R.id.content);
			
			// Type 1 icons are read from a file in the app's private storage, named by the icon
			// value. A missing file is logged and leaves the icon unset.
			if (item.type == 1) { // Share link
				try {
	    			FileInputStream in = openFileInput(item.icon);
	    			icon.setImageBitmap(BitmapFactory.decodeStream(in));
	    			in.close();
		    	} catch (IOException e) {
		    		e.printStackTrace();
		    	}
			}
			else {
				// Other types load their image URL through the shared ImageLoader, which clears
				// the view first because of resetViewBeforeLoading.
				image_loader.displayImage(item.image, icon, options);
			}
			
			content.setText(items.get(pos).content);
			
			return v;
		}
	}
}
