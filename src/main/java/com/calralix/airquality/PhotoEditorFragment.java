package com.calralix.airquality;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calralix.airquality.tasks.BitmapLoadTask;
import com.calralix.airquality.model.AQIDataSimple;
import com.calralix.airquality.model.AQIDataSimple.PredItem;
import com.calralix.airquality.utilities.WeatherUtils;
import com.calralix.airquality.views.TouchView;

import java.util.ArrayList;

/**
 * Shows the loaded photo, the sticker TouchViews on the canvas and the theme overlay.
 */
public class PhotoEditorFragment extends Fragment {

    // Max size for loaded bitmaps
    public static final int IMG_WIDTH = 480;
    /**
     * Bounds passed to BitmapLoadTask for the loaded photo.
     */
    public static final int IMG_HEIGHT = 800;

    public static final int IMG_SIZE = 100;

    private static final String TAG = PhotoEditorFragment.class.getSimpleName();

    // UI elements
    private ImageView photoView;
    private RelativeLayout canvasLayout;
    private LinearLayout controlsLayout;
    private RelativeLayout themeLayout;

    // Current state
    private int currentViewId = 0;
    /**
     * Used as the id of the next sticker. It only ever increases, so ids stay unique after
     * deletions.
     */
    private int stickerCount = 0;

    // Center of the canvas (used as the origin when scaling/rotating)
    private int canvasCenterX;
    /**
     * Recomputed on every addSticker, because the canvas size is only known after layout.
     */
    private int canvasCenterY;

    // Sticker views on the canvas
    private ArrayList stickerViews;

    // Notified when a sticker is deleted
    StickerDeleteListener listener;

    // Current fragment instance
    private static PhotoEditorFragment instance;

    // Theme information
    private String cityName;
    private AQIDataSimple aqiData;

    // Path where to find the loaded image
    private String photoPath;

    public PhotoEditorFragment() {
        // Holds TouchView objects only. Reads cast back to TouchView.
        stickerViews = new ArrayList<TouchView>();
    }

    private void loadPhoto() {
        Log.d(TAG, "Loading image " + photoPath);
        new BitmapLoadTask(photoView, IMG_WIDTH, IMG_HEIGHT).execute(photoPath);
    }

    // Populate a view representing a full theme with icons
    public static void applyThemeImage(View v, int imgId, Drawable img) {
        ImageView iconView = (ImageView)v.findViewById(imgId);
        if (iconView != null) {
            if (img != null) {
                iconView.setImageDrawable(img);
            } else {
                iconView.setImageResource(R.drawable.aqi_primary_0);
            }
        }
    }

    // Populate a view representing a full theme with AQI predictions
    public static void applyThemePrediction(LayoutInflater inflater, View v, int viewLayoutId, int predId, ArrayList<PredItem> predList,
            boolean notAllDay) {

        LinearLayout lay;

        lay = (LinearLayout)v.findViewById(viewLayoutId);

        // Layouts without this container get no prediction cells.
        if (lay != null) {

            for (PredItem item : predList) {

                // One cell is created per PredItem. With notAllDay, every cell gets width 0 and
                // weight 10, so the cells split the row evenly.
                View cell = inflater.inflate(predId, null);
                applyThemeText(cell, R.id.tv_aqi_predict_time, item.session);
                applyThemeText(cell, R.id.tv_aqi_predict_text, item.desc);
                ImageView iconView = (ImageView)cell.findViewById(R.id.iv_aqi_predict_icon);
                iconView.setImageResource(WeatherUtils.getAqiIcon(item.level));

                if (notAllDay) {
                    LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    cellParams.weight = 10;
                    cell.setLayoutParams(cellParams);
                }

                lay.addView(cell);
            }
        }

    }

    // Populate a view representing a full theme with a text field
    public static void applyThemeText(View v, int tvId, String text) {
        // A missing view is ignored, and null text shows "--".
        TextView textView = (TextView)v.findViewById(tvId);
        if (textView != null) {
            if (text != null) {
                textView.setText(text);
            } else {
                textView.setText("--");
            }
        }
    }

    /**
     * Takes image location and theme data and returns a new instance of this object
     * 
     * @param filepath
     *            Location of image on disk
     * @param cityName
     *            Name of city
     * @param aqiData
     *            AQI information for given city
     * @return the new fragment
     */
    public static PhotoEditorFragment newInstance(String filepath, String cityName, String aqiData) {
        // Keys are the PhotoActivity extra names, and onCreateView reads them back from these
        // arguments.
        PhotoEditorFragment pef = new PhotoEditorFragment();
        Bundle args = new Bundle();
        args.putString(PhotoActivity.PHOTO_URI, filepath);
        args.putString(PhotoActivity.THEME_CITY, cityName);
        args.putString(PhotoActivity.THEME_AQI, aqiData);
        pef.setArguments(args);

        return pef;
    }

    // Given an image add it as a sticker to the fragment
    public void addSticker(int stickerResId) {
        // Find coordinates for the center of the canvas to use as rotation/scaling point
        canvasCenterX = canvasLayout.getWidth()/2;
        canvasCenterY = canvasLayout.getHeight()/2;

        BitmapDrawable stickerBitmap = (BitmapDrawable) getResources().getDrawable(stickerResId);

        // Create and display new sticker
        TouchView sticker = new TouchView(getActivity(), instance, stickerBitmap, stickerResId, stickerCount, canvasCenterX, canvasCenterY, 1.5f);
        sticker.setClickable(true);

        stickerViews.add(sticker);
        canvasLayout.addView(sticker);

        Log.i(TAG, "Activating new " + String.valueOf(stickerCount));
        // The new sticker becomes the only selected one, which also shows the control panel.
        setmCurrentView(stickerCount);
        sticker.invalidate();
        stickerCount++;
    }

    /**
     * Theme is incapsulated in the passed in layout. We need to display it and then populate it's text and image fields correctly
     */
    public void applyTheme(int themeResourceId) {
        // Clearing first keeps successive themes from stacking on top of each other.
        themeLayout.removeAllViews();

        LayoutInflater li = getActivity().getLayoutInflater();
        View view = li.inflate(themeResourceId, themeLayout, false);
        themeLayout.addView(view);

        applyThemeText(view, R.id.tv_city, cityName);
        applyThemeText(view, R.id.tv_aqi_value, aqiData.current.aqi);
        // Each whitespace character becomes a line break, so "a b" shows as "a" over "b".
        applyThemeText(view, R.id.tv_time, aqiData.current.date.replaceAll("\\s", "\n"));
        applyThemeText(view, R.id.tv_aqi_weather, aqiData.current.desc.replaceAll("\\s", "\n"));
        applyThemeText(view, R.id.tv_aqi_text, aqiData.current.desc);

        applyThemeImage(view, R.id.iv_weather, getResources().getDrawable(WeatherUtils.getWeatherIcon(aqiData.current.level)));
        applyThemeImage(view, R.id.iv_aqi_icon, getResources().getDrawable(WeatherUtils.getAqiIcon(aqiData.current.level)));

        applyThemePrediction(li, view, R.id.ll_aqi_prediction_all_day, R.layout.cell_aqi, aqiData.daily, true);
        applyThemePrediction(li, view, R.id.ll_aqi_prediction, R.layout.cell_aqi_predict, aqiData.daily, false);
    }

    public void deleteSticker(TouchView sticker) {
        if (sticker != null) {
            Log.i(TAG, "Deleting " + String.valueOf(sticker.getViewId()));
            canvasLayout.removeView(sticker);
            // Make sure we get the index of the element to be removed rather than the id
            int stickerIdx = stickerViews.indexOf(sticker);
            stickerViews.remove(stickerIdx);

            // After deleting we can now assume no element is active
            controlsLayout.setVisibility(View.GONE);

            // Let anyone who needs to know that we are removing a sticker know about it
            listener.onStickerDelete(sticker.getResId());
        }
    }

    // Return the path to the image edited by this fragment
    public String getFilepath() {
        return getArguments().getString(PhotoActivity.PHOTO_URI);
    }

    public int getmCurrentView() {
        return currentViewId;
    }

    // Hide the user interface for themes after creation is done
    public void hideTheme() {
        themeLayout.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement StickerDeleteListener, because deleteSticker
            // reports to it.
            listener = (StickerDeleteListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnStickerDeleteListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_editor, container, false);

        controlsLayout = (LinearLayout)view.findViewById(R.id.control_panel);
        controlsLayout.setVisibility(View.GONE);

        photoView = (ImageView)view.findViewById(R.id.img_photo);
        canvasLayout = (RelativeLayout)view.findViewById(R.id.editor_canvas);
        themeLayout = (RelativeLayout)view.findViewById(R.id.theme_container);
        // Stays hidden until showTheme is called.
        themeLayout.setVisibility(View.GONE);

        cityName = getArguments().getString(PhotoActivity.THEME_CITY);
        aqiData = new AQIDataSimple(getArguments().getString(PhotoActivity.THEME_AQI));

        photoPath = getFilepath();
        loadPhoto();

        // base1 matches page 0 of the theme pager.
        applyTheme(R.layout.photo_theme_base1);
        
        // addSticker hands this reference to every new TouchView.
        instance = this;

        return view;
    }

    // Call this before generating a screenshot
    public void onPreScreenshot() {
        // After screenshot we can't have a sticker in an interactive state
        setmCurrentView(-1);
    }

    // Select a view and mark it as being ready for interaction
    public void setmCurrentView(int selectedId) {
        TouchView currentView = null;

        // At most one sticker ends up selected. When no id matches, currentViewId keeps its old
        // value.
        for(int i = 0; i < stickerViews.size(); i++) {
            TouchView v = (TouchView)stickerViews.get(i);

            // Is this the one selected
            if(v.getViewId() == selectedId) {
                currentViewId = selectedId;
                currentView = v;
                v.setmSelected(true);
            } else {
                v.setmSelected(false);
            }
        }

        Log.i(TAG, "Currently selected " + String.valueOf(selectedId));
        if (currentView != null) {
            controlsLayout.setVisibility(View.VISIBLE);
            // A fresh listener is bound to the newly selected sticker each time.
            controlsLayout.setOnClickListener(new StickerSelectListener(this, currentView));
        } else {
            controlsLayout.setVisibility(View.GONE);
        }
    }

    // Show the user interface for themes
    public void showTheme() {
        themeLayout.setVisibility(View.VISIBLE);
    }
}
