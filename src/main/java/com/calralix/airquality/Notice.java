/*
 * Plain holder for one notice's icons, description, code and share text.
 */
package com.calralix.airquality;

public class Notice {
	public int icon;
	public int icon_sq;
	public String desc;
	public String code;
	public String share_text;
	
	public Notice(){}
}
