/*
 * Gives an image a pressed look: touch down tints its drawable with translucent black, and release
 * or cancel removes the tint.
 */
package com.calralix.airquality.utilities;

import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImageClickOnTouchListener implements View.OnTouchListener {

    // handle touch callback
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        switch(motionEvent.getAction()) {

            // down touch
            case MotionEvent.ACTION_DOWN:
                ImageView view_down = (ImageView) view;
                // The view must be an ImageView with a drawable, since it is cast and its drawable
                // used directly.
                view_down.getDrawable().setColorFilter(0x66000000, PorterDuff.Mode.SRC_ATOP);
                view_down.invalidate();
                break;

            // up or cancel touch
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ImageView view_up = (ImageView) view;
                view_up.getDrawable().clearColorFilter();
                view_up.invalidate();
                break;

        }
        // Returning false leaves the event unconsumed, so click listeners still fire.
        return false;
    }
}
