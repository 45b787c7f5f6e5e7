/*
 * Plain holder for one feed item parsed from the news JSON.
 */
package com.calralix.airquality.news;

public class News {
	public String title;
	public String excerpt;
	public String date;
	public String url;	
	public int id;	
}
