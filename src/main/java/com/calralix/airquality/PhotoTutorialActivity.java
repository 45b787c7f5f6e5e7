/*
 * Shows the photo tutorial layout. A click anywhere on its main container goes to
 * TutorialDismissListener. PhotoActivity starts it when showPhotoTutorial returns true.
 */
package com.calralix.airquality;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

public class PhotoTutorialActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_tutorial);

        LinearLayout mainContainer = (LinearLayout) findViewById(R.id.ll_photo_tutorial_main_container);
        mainContainer.setOnClickListener(new TutorialDismissListener(this));
    }
}
