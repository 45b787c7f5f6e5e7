/*
 * Plain holder for one share entry's rank, type, text, image, icon and link fields.
 */
package com.calralix.airquality.prize;

public class ShareItem {
	public int rank;
	public int type;
	public String content;
	public String image;
	public String icon;
	public String url;
}
