/*
 * Hosts the photo editor. It reads the photo path, city name and AQI string from the launching
 * intent, builds a sticker pager and a theme pager, and adds a PhotoEditorFragment that draws the
 * photo, the stickers and the theme overlay. Sticker taps arrive in onClickCallback, which adds
 * the sticker to the fragment and counts it by resource id. The fragment reports deletions through
 * onStickerDelete, which lowers that count. Theme page changes call applyTheme on the fragment,
 * and onThemeChosen hides the pickers and rebinds the share button. onShareClicked saves the
 * canvas, asks the media scanner to index the file and reports the theme index with per-sticker
 * position and count.
 */
package com.calralix.airquality;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calralix.airquality.adapter.PhotoEditorStickerBarAdapter;
import com.calralix.airquality.adapter.PhotoEditorThemeAdapter;
import com.calralix.airquality.model.AQIDataSimple;
import com.calralix.airquality.model.StickerObject;
import com.calralix.airquality.utilities.ExtendedViewPager;
import com.calralix.airquality.utilities.ShareScreenHelper;
import com.velvovik.usagetracker.UsageTracker;
import com.baidu.mobstat.StatService;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class PhotoEditorActivity extends FragmentActivity implements OnPageChangeListener, StickerClickListener, StickerDeleteListener {
    // Photo creator and sticker editor
    PhotoEditorFragment editorFragment;

    // Theme arguments
    String themeAqi;
    /**
     * Both theme strings come straight from the intent. They are handed unchanged to the theme
     * adapter and the fragment, and themeAqi is parsed again in onShareClicked to get its
     * city_code.
     */
    String themeCity;

    // Options available
    public static final int OPTION_STICKER = 0;
    public static final int OPTION_THEME = 1;

    private static final String TAG = PhotoEditorActivity.class.getSimpleName();

    // Theme options
    private ArrayList themeResIds = new ArrayList<Integer>();

    // UI elements
    private LinearLayout optionBar;
    private LinearLayout shareButton;
    private TextView statusText;
    private ExtendedViewPager stickerPager;
    private CirclePageIndicator stickerIndicator;
    private PhotoEditorStickerBarAdapter stickerAdapter;
    private ExtendedViewPager themePager;
    private CirclePageIndicator themeIndicator;
    private PhotoEditorThemeAdapter themeAdapter;
    private ImageView backButton;

    // State
    private int selectedSticker = 0;
    /**
     * Index of the last selected theme page, written as the leading "T" number of the statistics
     * string. It is reset to 0 when applying the chosen theme throws.
     */
    private int currentTheme = 0;

    // Statistics
    private HashMap<Integer, Integer> stickerCounts = new HashMap<Integer, Integer>();
    /**
     * Maps each sticker resource id to its index in the list built in setupPagers, for example cry
     * to 0, birds to 5 and orange to 23. It is read only when building the statistics string.
     */
    private HashMap<Integer, Integer> stickerPositions = new HashMap<Integer, Integer>();
    private int lastStickerIndex = 0;

    private final int optionStickerId = 0;
    private final int optionThemeId = 1;

    /**
     * Must run after setContentView, because every lookup here reads the inflated activity layout.
     */
    private void findViews() {
        statusText = (TextView) findViewById(R.id.tv_title);

        optionBar = (LinearLayout) findViewById(R.id.option_bar_layout);
        optionBar.setOnTouchListener(new EditorTouchListener(this));

        backButton = (ImageView) findViewById(R.id.back_iv);
        backButton.setOnClickListener(new EditorBackListener(this));

        shareButton = (LinearLayout) findViewById(R.id.btn_next);
        // The share button starts on ShareClickListener. onThemeChosen later replaces it with
        // ThemeClickListener, so the same button does different things before and after a theme is
        // chosen.
        shareButton.setOnClickListener(new ShareClickListener(this));

        stickerPager = (ExtendedViewPager) findViewById(R.id.vp_option_content);
        stickerIndicator = (CirclePageIndicator) findViewById(R.id.indicator_option);

        themePager = (ExtendedViewPager) findViewById(R.id.vp_theme);
        themeIndicator = (CirclePageIndicator) findViewById(R.id.indicator_theme);
        // Theme changes are driven by onPageSelected below. The indicator takes the pager's
        // listener slot in setupPagers and passes the page changes on.
        themeIndicator.setOnPageChangeListener(this);
    }

    /**
     * Builds 24 stickers in six groups of 5, 4, 3, 4, 4 and 4, with the second constructor
     * argument running from 0 to 5 across the groups. It then builds the five theme layouts,
     * giving each list its adapter and indicator. themeCity and themeAqi must already be set,
     * because the theme adapter receives them here.
     */
    private void setupPagers() {
        ArrayList<StickerObject> stickerResIds;
        StickerObject newSticker;

        stickerResIds = new ArrayList<StickerObject>();
        newSticker = new StickerObject(R.drawable.cry, 0, 0);
        stickerResIds.add(newSticker);
        newSticker = new StickerObject(R.drawable.cool, 0, 0);
        stickerResIds.add(newSticker);
        newSticker = new StickerObject(R.drawable.shock, 0, 0);
        stickerResIds.add(newSticker);
        newSticker = new StickerObject(R.drawable.sweat, 0, 0);
        stickerResIds.add(newSticker);
        newSticker = new StickerObject(R.drawable.think, 0, 0);
        stickerResIds.add(newSticker);

        newSticker = new StickerObject(R.drawable.birds, 1, 0);
        stickerResIds.add(newSticker);
        newSticker = new StickerObject(R.drawable.cat, 1, 0);
        stickerResIds.add(newSticker);
        newSticker = new StickerObject(R.drawable.girl, 1, 0);
        stickerResIds.add(newSticker);
        newSticker = new StickerObject(R.drawable.rabbit, 1, 0);
        stickerResIds.add(newSticker);

        newSticker = new StickerObject(R.drawable.cars, 2, 0);
        stickerResIds.add(newSticker);
        newSticker = new StickerObject(R.drawable.flur, 2, 0);
        stickerResIds.add(newSticker);
        newSticker = new StickerObject(R.drawable.pollution, 2, 0);
        stickerResIds.add(newSticker);

        newSticker = new StickerObject(R.drawable.leaf, 3, 0);
        stickerResIds.add(newSticker);
        newSticker = new StickerObject(R.drawable.lemon, 3, 0);
        stickerResIds.add(newSticker);
        newSticker = new StickerObject(R.drawable.tomato, 3, 0);
        stickerResIds.add(newSticker);
        newSticker = new StickerObject(R.drawable.banana, 3, 0);
        stickerResIds.add(newSticker);

        newSticker = new StickerObject(R.drawable.bicycle, 4, 0);
        stickerResIds.add(newSticker);
        newSticker = new StickerObject(R.drawable.bird, 4, 0);
        stickerResIds.add(newSticker);
        newSticker = new StickerObject(R.drawable.flair, 4, 0);
        stickerResIds.add(newSticker);
        newSticker = new StickerObject(R.drawable.loveheart, 4, 0);
        stickerResIds.add(newSticker);

        newSticker = new StickerObject(R.drawable.blue, 5, 0);
        stickerResIds.add(newSticker);
        newSticker = new StickerObject(R.drawable.brick, 5, 0);
        stickerResIds.add(newSticker);
        newSticker = new StickerObject(R.drawable.chick, 5, 0);
        stickerResIds.add(newSticker);
        newSticker = new StickerObject(R.drawable.orange, 5, 0);
        stickerResIds.add(newSticker);

        // The adapter receives the whole flat list; how the stickers are spread across pages is
        // left to the adapter.
        stickerAdapter = new PhotoEditorStickerBarAdapter(getSupportFragmentManager(), stickerResIds);
        stickerAdapter.notifyDataSetChanged();
        stickerPager.setAdapter(stickerAdapter);

        // Create a mapping between sticker resource id's and their position in the sticker window
        for(int i = 0; i < stickerResIds.size(); i++) {
            // Keys are resource ids, so if the same drawable were listed twice, the later index
            // would overwrite the earlier one.
            stickerPositions.put(stickerResIds.get(i).getResId(), i);
        }
        // The indicator is attached only after the pager has its adapter, so it can read the page
        // count.
        stickerIndicator.setViewPager(stickerPager);
        stickerIndicator.setPageColor(getResources().getColor(R.color.indicator_inactive));
        stickerIndicator.setFillColor(getResources().getColor(R.color.indicator_active));
        stickerIndicator.setStrokeColor(getResources().getColor(R.color.color_nine));

        // List order fixes the page index. Page 0 is photo_theme_base1, the same layout the
        // fragment applies in onCreateView, so the first page shown matches the theme on the
        // photo.
        themeResIds.add(R.layout.photo_theme_base1);
        themeResIds.add(R.layout.photo_theme_base2);
        themeResIds.add(R.layout.photo_theme_base3);
        themeResIds.add(R.layout.photo_theme_base4);
        themeResIds.add(R.layout.photo_theme_base5);

        themeAdapter = new PhotoEditorThemeAdapter(getSupportFragmentManager(), themeResIds, themeCity, themeAqi);
        themeAdapter.notifyDataSetChanged();
        themePager.setAdapter(themeAdapter);

        // Binding the indicator to the pager makes the indicator relay page changes to the
        // listener registered in findViews, which ends in onPageSelected.
        themeIndicator.setViewPager(themePager);
        themeIndicator.setPageColor(getResources().getColor(R.color.indicator_inactive));
        themeIndicator.setFillColor(getResources().getColor(R.color.indicator_active));
        themeIndicator.setStrokeColor(getResources().getColor(R.color.color_nine));
    }

    @Override
    public void onClickCallback(StickerObject sticker, int position, int optionBarId) {
        // First time we see sticker, initialize count, otherwise just increase it
        int stickerId = sticker.getResId();
        int count;
        if (stickerCounts.containsKey(stickerId)) {
            count = stickerCounts.get(stickerId);
            count++;
        } else {
            count = 1;
        }
        stickerCounts.put(stickerId, count);
        // The fragment creates the sticker at the centre of the canvas and makes it the selected
        // one.
        editorFragment.addSticker(sticker.getResId());
        
        // Both trackers get a fixed value of 0, so which sticker was added shows up only in the
        // counts sent on share.
        StatService.onEvent(this, "STICKER_ADD", "0");
        UsageTracker.onEvent(this, "StickerPage", "STICKER_ADD", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_editor);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        themeCity = intent.getStringExtra(PhotoActivity.THEME_CITY);
        themeAqi = intent.getStringExtra(PhotoActivity.THEME_AQI);

        findViews();
        setupPagers();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The fragment receives the same three extras; PHOTO_URI holds the file path string that
        // PhotoActivity put there.
        editorFragment = PhotoEditorFragment.newInstance(intent.getStringExtra(PhotoActivity.PHOTO_URI), themeCity, themeAqi);
        ft.add(R.id.frm_photo_edit, editorFragment);
        ft.commit();
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        currentTheme = position;
        Log.d(TAG, "Going to theme " + String.valueOf(position));
        try {
            editorFragment.applyTheme((Integer)themeResIds.get(position));
            currentTheme = position;
        } catch(Exception e) {
            // If something went wrong just apply default theme
            editorFragment.applyTheme((Integer)themeResIds.get(0));
            currentTheme = 0;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(this, "StickerPage");
        UsageTracker.onPageEnd(this, "StickerPage");
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onPageStart(this, "StickerPage");
        UsageTracker.onPageStart(this, "StickerPage");
    }

    /**
     * The header text is changed first. Stickers are then deselected so none is in its selected
     * state when the container view is captured. After that, the capture is written to a
     * timestamped JPEG and the file is passed to the media scanner.
     */
    public void onShareClicked() {
        statusText.setText(getString(R.string.photo_edit_header2));

        editorFragment.onPreScreenshot();

        // getView returns the fragment's root only once its view has been created; the container
        // is looked up inside it.
        View v1 = editorFragment.getView().findViewById(R.id.photo_editor_container);

        // Create a path in the user's public pictures directory where the picture will be placed
        String imageFileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CalraLix");
        // mkdir creates only the last directory level, and its return value is ignored, so an
        // existing folder is fine.
        dir.mkdir();
        Log.i(TAG, "Save dir " + dir.getAbsolutePath());
        File outputFile = new File(dir, imageFileName);
        Log.i(TAG, "Output file " + outputFile.toString());

        // The AQI string is parsed again only to get its city_code for the helper.
        new ShareScreenHelper(this, new AQIDataSimple(themeAqi).city_code, themeCity, 0).sharePhotoEdit(v1, outputFile.toString());

        // Tell the media scanner to index the new file and add it to the media library
        Log.i(TAG, "Scanning for new media");
        // The scan runs asynchronously; MediaScanListener is called back when it finishes.
        MediaScannerConnection.scanFile(this, new String[] { outputFile.toString() }, null, new MediaScanListener(this));
        
        // Send statistics
        StringBuilder sb = new StringBuilder();
        sb.append("T");
        sb.append(currentTheme);
        // Key order comes from the HashMap, so it is not fixed. Example: theme 2, cool added twice
        // (position 1), birds added then deleted (count 0) and orange added once (position 23)
        // gives "T2S1_2S23_1", with the S parts in any order.
        for(int stickerId : stickerCounts.keySet()) {
            int count = stickerCounts.get(stickerId);
            
            // Stickers that were added and then all deleted stay in the map with a count of 0, and
            // this check leaves them out.
            if(count > 0) {
                int pos = stickerPositions.get(stickerId);
                sb.append("S");
                sb.append(pos);
                sb.append("_");
                sb.append(count);
            }
        }
        
        StatService.onEvent(this, "PHOTO_CREATED", "0");
        UsageTracker.onEvent(this, "StickerPage", "PHOTO_CREATED", sb.toString());
    }

    @Override
    public void onStickerDelete(int resId) {
        if (stickerCounts.containsKey(resId)) {
            int count = stickerCounts.get(resId);
            count--;
            stickerCounts.put(resId, count);
            
            StatService.onEvent(this, "STICKER_DEL", "0");
            UsageTracker.onEvent(this, "StickerPage", "STICKER_DEL", 0);
        }
    }

    /**
     * Hides the theme pager and option bar and shows the theme overlay. The share button is
     * rebound, so its next tap goes to ThemeClickListener, which shares.
     */
    public void onThemeChosen() {
        themeIndicator.setVisibility(View.GONE);
        themePager.setVisibility(View.GONE);
        // The fragment keeps its theme container hidden from onCreateView on, so the overlay
        // appears only from this call.
        editorFragment.showTheme();
        optionBar.setVisibility(View.GONE);
        shareButton.setOnClickListener(new ThemeClickListener(this));
        statusText.setText(getString(R.string.photo_edit_header1));
    }
}
