package com.calralix.airquality.notices;

import java.io.Serializable;

/**
 * Serializable so a share dialog can keep its notice in its arguments.
 */
public class Notice implements Serializable {
	public String code;
	public String desc;
	public int icon;
	/**
	 * icon_sq is decoded for share thumbnails and the saved image.
	 */
	public int icon_sq;
	public String share_text;
}
