/*
 * Shows a dialog-styled screen for one pollutant. The title and short name are string resource ids
 * taken from intent extras, the full name comes from a fixed mapping of those ids, and the
 * background is picked from the level. The close icon is wired to DialogCloseListener.
 */
package com.calralix.airquality;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PollutantDialogActivity extends Activity {
    /**
     * These are intent extra keys. POLLUTANT and TITLE must carry string resource ids, because
     * both are passed to getString; any missing extra reads as 0.
     */
    public static final String LEVEL = "level";
    public static final String POLLUTANT = "pollutant";
    public static final String TITLE = "title";

    // Pollutant value
    int levelValue = 0;

    // Pollutant name/title
    int pollutantId;
    int titleId;

    /**
     * Levels 2 to 6 get their own drawable. Any other value, including 1, the default 0 or 7, gets
     * aqi_primary_1.
     */
    private int getLevelIcon(int level) {
        int levelIcon = R.drawable.aqi_primary_1;
        switch (level) {
        case 2:
            levelIcon = R.drawable.aqi_primary_2;
            break;
        case 3:
            levelIcon = R.drawable.aqi_primary_3;
            break;
        case 4:
            levelIcon = R.drawable.aqi_primary_4;
            break;
        case 5:
            levelIcon = R.drawable.aqi_primary_5;
            break;
        case 6:
            levelIcon = R.drawable.aqi_primary_6;
            break;
        default:
            break;
        }
        return levelIcon;
    }

    /**
     * Maps a pollutant text resource id to its name string; an unlisted id gives "--".
     */
    private String getPollutantName(int id) {
        String result = "--";
        
        switch (id) {
        case R.string.aqi_pollutants_text_aqi:
            result = getString(R.string.aqi);
            break;
        case R.string.aqi_pollutants_text_pm25:
            result = getString(R.string.pm25);
            break;
        case R.string.aqi_pollutants_text_pm10:
            result = getString(R.string.pm10);
            break;
        case R.string.aqi_pollutants_text_so2:
            result = getString(R.string.so2);
            break;
        case R.string.aqi_pollutants_text_no2:
            result = getString(R.string.no2);
            break;
        case R.string.aqi_pollutants_text_co:
            result = getString(R.string.co);
            break;
        default:
            break;
        }
        
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish only marks the activity to close, so without an intent the rest of onCreate still
        // runs with the default ids.
        if (getIntent() != null) {
            Intent intent = getIntent();
            pollutantId = intent.getIntExtra(POLLUTANT, 0);
            titleId = intent.getIntExtra(TITLE, 0);
            levelValue = intent.getIntExtra(LEVEL, 0);
        } else {
            finish();
        }

        setContentView(R.layout.activity_pollutants_dialog);

        TextView title = (TextView)findViewById(R.id.tv_title);
        title.setText(getString(titleId));

        TextView pollutant = (TextView)findViewById(R.id.tv_pollutants);
        pollutant.setText(getString(pollutantId));

        TextView fullpollutant = (TextView)findViewById(R.id.tv_full_pollutants);
        fullpollutant.setText(getPollutantName(pollutantId));

        LinearLayout lay = (LinearLayout)findViewById(R.id.ll_backgoround);

        // setBackground exists only from Jelly Bean on, so older versions use
        // setBackgroundDrawable for the same drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            lay.setBackgroundDrawable(getResources().getDrawable(getLevelIcon(levelValue)));
        } else {
            lay.setBackground(getResources().getDrawable(getLevelIcon(levelValue)));
        }

        ImageView imgClose = (ImageView)findViewById(R.id.iv_close);
        imgClose.setOnClickListener(new DialogCloseListener(this));

    }
}
