package com.calralix.airquality;

import com.calralix.airquality.model.StickerObject;

/**
 * Host of the sticker pages: told which sticker was tapped, its place on its page and the option
 * bar it came from.
 */
public interface StickerClickListener {
	void onClickCallback(StickerObject sticker, int position, int optionBarId);
}
