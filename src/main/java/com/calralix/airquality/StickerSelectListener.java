package com.calralix.airquality;

import android.view.View;

import com.calralix.airquality.views.TouchView;

/**
 * The control panel of the selected sticker: a tap deletes that sticker.
 */
public class StickerSelectListener implements View.OnClickListener {
	PhotoEditorFragment editor;
	TouchView sticker;

	public StickerSelectListener(PhotoEditorFragment editor, TouchView sticker) {
		this.editor = editor;
		this.sticker = sticker;
	}

	@Override
	public void onClick(View v) {
		editor.deleteSticker(sticker);
	}
}
