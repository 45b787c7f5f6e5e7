/*
 * Captures either the whole activity window or a given view to an image file and opens a
 * ShareScreenDialog with that file URI, the city id and name, and a label separating current
 * readings from predictions. The constructor fixes those values. shareApp goes through
 * getScreenCapture, which crops the status bar using getStatusBarHeight. Both share paths show a
 * toast when no file could be written.
 */
package com.calralix.airquality.utilities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.calralix.airquality.R;
import com.calralix.airquality.ShareScreenDialog;

import java.io.File;
import java.io.FileOutputStream;

public class ShareScreenHelper {

    // share image file
    public static final String IMAGE_FILE = "share.png";
    public static final String CURRENT = "CURRENT";
    public static final String PREDICTIONS = "PREDICTIONS";

    // member
    private FragmentActivity parent;
    String city_id;
    String city_name;
    String time;

    // constructor
    public ShareScreenHelper(FragmentActivity parent, String city_id, String city_name, int time_position) {
        this.parent = parent;
        this.city_id = city_id;
        this.city_name = city_name;
        // Position 0 maps to CURRENT; any other position, negatives included, maps to PREDICTIONS.
        if(time_position == 0) {
            time = CURRENT;
        } else {
            time = PREDICTIONS;
        }
    }

    // take a screen shot and popup share box
    public void shareApp() {
        String path = getScreenCapture();
        // A null path means the capture or the file write failed.
        if(path != null) {
            ShareScreenDialog share = ShareScreenDialog.newInstance(path, city_id, city_name, time);
            share.show(parent.getSupportFragmentManager(), "SHARE_SCREEN");
        } else {
            String error = parent.getResources().getString(R.string.share_error);
            Toast.makeText(parent, error, Toast.LENGTH_LONG).show();
        }
    }

    // save the view as a JPEG at out_path, then popup share box for it
    public void sharePhotoEdit(View view, String out_path) {
        try {
            // The view must already be laid out; a zero width or height makes createBitmap throw,
            // which ends in the toast below.
            Bitmap image = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(image));
            FileOutputStream ostream = new FileOutputStream(out_path);
            image.compress(Bitmap.CompressFormat.JPEG, 90, ostream);
            ostream.close();
            ShareScreenDialog share = ShareScreenDialog.newInstance("file://" + out_path, city_id, city_name, time);
            share.show(parent.getSupportFragmentManager(), "SHARE_SCREEN");
        } catch (Exception e) {
            e.printStackTrace();
            String error = parent.getResources().getString(R.string.share_error);
            Toast.makeText(parent, error, Toast.LENGTH_LONG).show();
        }
    }

    // get the status bar height
    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's own status_bar_height dimension; 0 is returned when the
        // identifier is not found.
        int resourceId = parent.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if(resourceId > 0) {
            result = parent.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    // generate and save image
    public String getScreenCapture() {

        String path = null;
        FileOutputStream ostream;

        // get screen capture
        View view = parent.getWindow().getDecorView();
        // The drawing cache is enabled only long enough to copy the decor view, and the top
        // status_bar_height rows are cut off, e.g. a 1080x1920 cache with a 63-pixel bar yields
        // 1080x1857.
        view.setDrawingCacheEnabled(true);
        Bitmap bmap = view.getDrawingCache();
        int status_bar_height = getStatusBarHeight();
        Bitmap image = Bitmap.createBitmap(bmap, 0, status_bar_height, bmap.getWidth(), bmap.getHeight() - status_bar_height, null, true);
        view.setDrawingCacheEnabled(false);

        try {

            // create file in applications private space
            File file;
            file = new File(parent.getExternalFilesDir(null), IMAGE_FILE);
            // Any existing file is deleted and recreated, so each capture overwrites the same
            // fixed file name.
            if(!file.isFile()) {
                file.createNewFile();
            } else {
                file.delete();
                file.createNewFile();
            }

            // compress the bit map into above file
            ostream = new FileOutputStream(file);
            try {
                image.compress(Bitmap.CompressFormat.PNG, 10, ostream);
            } finally {
                ostream.close();
            }
            path = "file://" + file.getAbsolutePath();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;

    }

}
