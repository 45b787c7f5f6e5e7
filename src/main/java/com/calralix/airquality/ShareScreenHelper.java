package com.calralix.airquality;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

public class ShareScreenHelper {

	public static final String IMAGE_FILE = "share.png";
	public static final String CURRENT = "CURRENT";
	public static final String PREDICTIONS = "PREDICTIONS";
	
	String city_id;
	String city_name;
	String time;
	
	private FragmentActivity parent;
	
	public ShareScreenHelper(FragmentActivity parent, String city_id, String city_name, int time_position) {
		this.parent = parent;
		this.city_id = city_id;
		this.city_name = city_name;
		if (time_position == 0) this.time = CURRENT;
		else this.time = PREDICTIONS;
	}
	
	public void shareApp() {
		String path = getScreenCapture();
		if (path != null) {
			ShareScreenDialog dialog = ShareScreenDialog.newInstance(path, city_id, city_name, time);
			dialog.show(parent.getSupportFragmentManager(), "SHARE_SCREEN");
		}else {
			Toast.makeText(parent, 
					parent.getResources().getString(R.string.share_error), 
					Toast.LENGTH_LONG).show();
		}
	}
	
	public int getStatusBarHeight() { 
		int result = 0;
		// Looks up the platform's status_bar_height dimension by name and returns 0 if the
		// resource ID is not found.
		int resourceId = parent.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = parent.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	public String getScreenCapture() {
		String s = null;
		View view = parent.getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		Bitmap bmap = view.getDrawingCache();
		int status_bar_height = getStatusBarHeight();
		// Crops the status bar off the top. For example, a 1080×1920 capture with a 63 px bar
		// yields a 1080×1857 image starting at y = 63.
		Bitmap image = Bitmap.createBitmap(bmap, 0, status_bar_height, bmap.getWidth(), 
				bmap.getHeight() - status_bar_height, null, true);
		view.setDrawingCacheEnabled(false);
		try {
			File file = new File(parent.getExternalFilesDir(null), IMAGE_FILE);// save to the private location;
			// Deleting and recreating means share.png always holds only the newest capture.
			if(!file.isFile()){
				file.createNewFile();
			}else{
				file.delete();
				file.createNewFile();
			}
			FileOutputStream ostream = new FileOutputStream(file); // save
			try {
				// PNG is lossless, so the quality value of 10 has no effect on the output.
				image.compress(Bitmap.CompressFormat.PNG, 10, ostream);// save the Screen shot to path
			} finally {
				ostream.close();
			}
			s = "file://" + file.getAbsolutePath();
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return s;
	}
}
