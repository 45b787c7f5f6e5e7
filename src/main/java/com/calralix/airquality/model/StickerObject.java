/*
 * Serializable sticker record with a preview id, page number and type. The resource id is always
 * the preview id, and getPage decides which pager page groups the sticker.
 */
package com.calralix.airquality.model;

import java.io.Serializable;

public class StickerObject implements Serializable{

	private int previewId;
	private int resId;
	private int page;
	private int type;
	
	public StickerObject(int previewId, int page, int type) {
		super();
		this.previewId = previewId;
		this.resId = previewId;
		this.page = page;
		this.type = type;
	}

	public int getPreviewId() {
		return previewId;
	}

	public int getResId() {
		return resId;
	}

	public int getPage() {
		return page;
	}
	
}
