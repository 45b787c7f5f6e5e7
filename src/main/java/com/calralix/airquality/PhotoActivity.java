package com.calralix.airquality;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calralix.airquality.tasks.AqiDataListener;
import com.calralix.airquality.tasks.AqiFetchTask;
import com.calralix.airquality.utilities.DataCache;
import com.calralix.airquality.utilities.UserPreferences;
import com.calralix.airquality.utilities.WeatherUtils;
import com.velvovik.usagetracker.UsageTracker;
import com.baidu.mobstat.StatService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This activity is used to create the photo/canvas from the camera page
 * 
 */

public class PhotoActivity extends Activity implements AqiDataListener {
	static final String TAG = PhotoActivity.class.getSimpleName();

    // Parcel keys
    public static final String PHOTO_URI = "photo_uri";
    /**
     * THEME_CITY and THEME_AQI are also the argument keys for PhotoEditorFragment.newInstance, so
     * the activity extras and the fragment arguments share these names.
     */
    public static final String THEME_CITY = "theme_city";
    public static final String THEME_AQI = "theme_aqi";

    Context context;

    UserPreferences userPreferences;

    private RelativeLayout cameraButton;
    private RelativeLayout galleryButton;

    // Theme arguments
    private String cityName = "--";
    /**
     * Stays null until a cached value or a fetch result arrives, and is passed to the editor as it
     * stands.
     */
    private String aqiData;

    /**
     * Set either by createImageFile before the camera runs or by the gallery result, and read in
     * onActivityResult. Kept in the instance state, for the system may recreate this activity
     * while the camera is in front.
     */
    private String photoPath = "";

    /*
     * Take a uri returned from the camera/gallery and translate it to a location on disk
     */
    private String getPathFromUri(Uri uri) {
        // When the resolver returns no cursor, or one without a first row or a DATA column, the raw
        // URI path is used. Otherwise the DATA column of the first row is read.
        String result;

        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            result = uri.getPath();
        } else {
            int index = cursor.getColumnIndex(Media.DATA);
            result = cursor.moveToFirst() && index >= 0 ? cursor.getString(index) : uri.getPath();
            cursor.close();
        }

        return result;
    }

    /**
     * Load aqi info for the given cityId. Will try to first load the most recent cached data and then update if enough time has passed
     * 
     * @param cityId
     *            ID of city
     */
    private void loadAqi(String cityId) {
        // Cached data is used at once. A fetch only starts when shouldLoadCache is false and the
        // network is up, and its result comes back through onAQIDataReceived.
        DataCache dataCache = new DataCache(this);

        // Try to display info as soon as possible
        String cachedData = dataCache.getCachedData(cityId + AqiFetchTask.CACHE_SUFFIX);
        if (!cachedData.isEmpty()) {
            aqiData = cachedData;
        }

        // If enough time has passed, try to get data from the server
        if (!dataCache.shouldLoadCache(cityId + AqiFetchTask.CACHE_SUFFIX) && WeatherUtils.isNetworkAvailable(this)) {
            Log.d(TAG, "Fetching aqi data for " + cityId);
            new AqiFetchTask(userPreferences, dataCache, this).execute(cityId);
        }
    }

    private void setupClickListeners() {
        ImageView backImageView;
        backImageView = (ImageView) findViewById(R.id.back_iv);
        backImageView.setOnClickListener(new BackClickListener(this));

        galleryButton = (RelativeLayout) findViewById(R.id.btn_gallery);
        galleryButton.setOnClickListener(new GalleryClickListener(this));

        cameraButton = (RelativeLayout) findViewById(R.id.btn_camera);
        // Without the camera feature, the button is both disabled and removed from layout so it
        // can't be tapped.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            cameraButton.setOnClickListener(new CameraClickListener(this));
        } else {
            cameraButton.setEnabled(false);
            cameraButton.setVisibility(View.GONE);
        }
    }

    final File createImageFile() throws IOException {
        // createTempFile adds a random part between this prefix and ".jpg", so two photos taken in
        // the same second still get different files.
        String imageFileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File image = File.createTempFile(imageFileName, ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        // The camera result (request 1001) carries no path, so it must be recorded here before the
        // camera is launched.
        photoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onAQIDataReceived(String data) {
        Log.d(TAG, "AQI Data received");
        Log.d(TAG, data);

        // Overwrites any cached value. Only what is held when a photo result arrives reaches the
        // editor.
        aqiData = data;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001: photo taken with the camera, 1002: photo chosen from the gallery
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            Log.i(TAG, "Photo " + photoPath);
        } else if (requestCode == 1002 && resultCode == RESULT_OK) {
            Uri choosePhotoUri = data.getData();
            photoPath = getPathFromUri(choosePhotoUri);
            Log.i(TAG, "Selected " + photoPath);
        } else {
            Log.e(TAG, "Received unexpected result");
            return;
        }

        // Cancelled or unknown results returned above, so the editor only ever starts with a photo
        // path.
        Intent intent = new Intent(this, PhotoEditorActivity.class);
        intent.putExtra(PHOTO_URI, photoPath);
        intent.putExtra(THEME_CITY, cityName);
        intent.putExtra(THEME_AQI, aqiData);
        startActivity(intent);
        
        // Finishing here means going back from the editor skips this picker screen.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString(PHOTO_URI, "");
        }
        setContentView(R.layout.activity_photo);
        userPreferences = ((MainApplication) getApplicationContext()).userpref;

        ArrayList<City> cities = ((MainApplication) getApplicationContext()).cstore.getCityList();
        if (cities.size() > 0) {
            String currentCity = WeatherUtils.findCityId(cities, userPreferences.getUserLocation());

            loadAqi(currentCity);

            // Try to get name for the current city
            for (City city : cities) {
                if (city.id.equals(currentCity)) {
                    cityName = city.name;
                    break;
                }
            }

        } else
        // In this state we don't have a city to base the photo on
        {
            Log.e(TAG, "Failed to find current city");
            finish();
            return;
        }

        // Start the tutorial activity the first time this is called
        if (userPreferences.showPhotoTutorial()) {
            Intent intent = new Intent(this, PhotoTutorialActivity.class);
            startActivity(intent);
        }

        setupClickListeners();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(PHOTO_URI, photoPath);
    }

    @Override
    public void onPause() {
        super.onPause();
        //百度统计
        StatService.onPageEnd(this, "PhotoPage");
        UsageTracker.onPageEnd(this, "PhotoPage");
    }

    @Override
    public void onResume() {
        super.onResume();
        //百度统计
        StatService.onPageStart(this, "PhotoPage");
        UsageTracker.onPageStart(this, "PhotoPage");
    }
}
