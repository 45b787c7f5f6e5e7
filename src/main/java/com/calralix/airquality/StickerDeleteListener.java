package com.calralix.airquality;

/**
 * Told the drawable resource id of each sticker removed from the editor.
 */
public interface StickerDeleteListener {
	void onStickerDelete(int resId);
}
