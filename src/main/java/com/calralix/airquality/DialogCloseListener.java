package com.calralix.airquality;

import android.app.Activity;

/**
 * Closes the dialog screen it is given; the same as BackClickListener under the name the dialogs
 * use.
 */
public class DialogCloseListener extends BackClickListener {

	public DialogCloseListener(Activity activity) {
		super(activity);
	}
}
