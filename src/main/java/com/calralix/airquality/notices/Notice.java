package com.calralix.airquality.notices;

public class Notice {
	public String code;
	public String desc;
	public int icon;
	/**
	 * icon_sq is decoded for share thumbnails and the saved image.
	 */
	public int icon_sq;
	public String share_text;
}
