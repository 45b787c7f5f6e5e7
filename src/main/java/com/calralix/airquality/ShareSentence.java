/*
 * Plain data holder for a share sentence: an id, a display text, a share text and an int icon
 * value, all in public fields.
 */
package com.calralix.airquality;

public class ShareSentence {
	public String id;
	public String text;
	public String share_text;
	public int pm25_icon;
	
	public ShareSentence() {
		
	}
	
	public ShareSentence(String id, String text, String share_text, int pm25_icon) {
		this.id = id;
		this.text = text;
		this.share_text = share_text;
		this.pm25_icon = pm25_icon;
	}
}
