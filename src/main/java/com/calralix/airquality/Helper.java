/*
 * Static helpers used across the app: a network check, an installed-package check, nearest-city
 * lookup by coordinates, and conversion of server timestamps into display time and localized date
 * labels shifted by 8 hours. It also holds lookup tables from notice file names and PM2.5 levels
 * to drawable and color resources. No method keeps state. The three date methods repeat the same
 * parsing and day-adjustment steps, so a change to one usually belongs in all three.
 */
package com.calralix.airquality;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Calendar;

public class Helper {
	/**
	 * Reports availability only by whether ConnectivityManager has an active NetworkInfo: null
	 * gives false, and any non-null value gives true.
	 */
	public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // if no network is available networkInfo will be null
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null) {
            return true;
        }
        return false;
    } 
	
	/**
	 * Picks the city with the smallest squared difference in lat and lng, treating degrees as flat
	 * distances. Skipping the square root leaves the ordering unchanged. The list must not be
	 * empty, and ties keep the earlier city because the test is strictly less than.
	 */
	public static String getNearestCityID(ArrayList<City> cities, UserLocation location){
		double lat = location.lat;
		double lng = location.lng;
		int selected_index = -1;
		double min_d = 99999.0;
		for(int i=0; i<cities.size(); i++){
			City c = cities.get(i);
			// For a user at (31.2, 121.5), a city at (31.0, 121.0) scores 0.04 + 0.25 = 0.29.
			double d = Math.pow(lat - c.lat, 2) + Math.pow(lng - c.lng, 2);
			if(d<min_d){
				min_d = d;
				selected_index = i;
			}
		}
		
		return cities.get(selected_index).id;
	}
	
	/**
	 * The lookup serves as an existence test: getPackageInfo throws NameNotFoundException when no
	 * package of that name is installed, which turns found to false. The GET_META_DATA flag
	 * affects only the returned info, not the outcome.
	 */
	public static boolean packageExists(Context context, String targetPackage) {
	    PackageManager packageManager = context.getPackageManager();
	     boolean found = true;
	     try 
	     {
	          packageManager.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
	     } catch (PackageManager.NameNotFoundException e){
	          found = false;
	     }
	     return found;
	}
	
	/**
	 * Reads the hour from characters 11-12 and the minute from 14-15, adds 8 to the hour, wraps it
	 * past midnight and zero-pads it; the minute is copied unchanged. For example, hour 17 and
	 * minute 30 give 25, wrapped to 1, so the result is "01:30". A string shorter than 16
	 * characters or a non-numeric hour throws.
	 */
	public static String getUpdateTime(String timestamp){
    	String hstr = timestamp.substring(11, 13);
    	String mstr = timestamp.substring(14, 16);
    	int hour = Integer.parseInt(hstr);
    	hour += 8;
    	if(hour >= 24) hour -= 24;
    	hstr = Integer.toString(hour);
    	if(hstr.length() == 1){
    		hstr = "0" + hstr;
    	}
    	
    	return hstr + ":" + mstr;	
	}
	
	/**
	 * Takes the date from characters 0-3, 5-6 and 8-9 and applies the same 8-hour shift as
	 * getUpdateTime. It then formats month and day with the date_string resource and appends the
	 * localized weekday. Any parse or index failure is caught and yields an empty string.
	 */
	public static String getDateString(Resources res, String timestamp) {
		try{
			String ystr = timestamp.substring(0, 4);
			String mstr = timestamp.substring(5, 7);
			String dstr = timestamp.substring(8, 10);
			int year = Integer.parseInt(ystr);
			int month = Integer.parseInt(mstr);
			int day = Integer.parseInt(dstr);
			
			Calendar cal = Calendar.getInstance();
			// clear() drops the current time-of-day fields so that only the parsed date is set.
			// Calendar months are zero-based, which is why month-1 is passed.
			cal.clear();
			cal.set(year, month-1, day);
			
			String hstr = timestamp.substring(11, 13);
			int hour = Integer.parseInt(hstr);
			hour += 8;
			// Crossing midnight after the shift moves the date forward. Calendar.add rolls over
			// months and years, so 28 Feb 2014 becomes 1 Mar.
			if(hour >= 24) {
				hour -= 24;
				cal.add(Calendar.DATE, +1);//GMT
			}
			// Shifted hours 0 through 5 count as the previous day. On a 5 March date, raw hour 18
			// becomes 26, wraps to 2, moves to 6 March and then back to 5 March. Raw hour 22
			// becomes 6 and stays on 6 March. Raw hour 3 becomes 11 and stays on 5 March.
			if(hour >=0 && hour <= 5){
				cal.add(Calendar.DATE, -1);//GMT
			}
	    	
	    	month = cal.get(Calendar.MONTH) + 1;
	    	day = cal.get(Calendar.DAY_OF_MONTH);
			
			String date_string = res.getString(R.string.date_string, month, day);
	    	int day_of_week = cal.get(Calendar.DAY_OF_WEEK);
	    	
	    	String str_dow = "";
	    	switch(day_of_week){
	    	case Calendar.SUNDAY:
	    		str_dow = res.getString(R.string.week_sunday);
	    		break;
	    	case Calendar.MONDAY:
	    		str_dow = res.getString(R.string.week_monday);
	    		break;
	    	case Calendar.TUESDAY:
	    		str_dow = res.getString(R.string.week_tuesday);
	    		break;
	    	case Calendar.WEDNESDAY:
	    		str_dow = res.getString(R.string.week_wednesday);
	    		break;
	    	case Calendar.THURSDAY:
	    		str_dow = res.getString(R.string.week_thursday);
	    		break;
	    	case Calendar.FRIDAY:
	    		str_dow = res.getString(R.string.week_friday);
	    		break;
	    	case Calendar.SATURDAY:
	    		str_dow = res.getString(R.string.week_saturday);
	    		break;
	    	default:
	    		break;
	    	}
	    	return date_string + " " + str_dow;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Applies the same date adjustment as getDateString, then adds one day and formats the result
	 * with date_tomorrow. This method has no catch, so a malformed timestamp throws to the caller.
	 */
	public static final String getTomorrowName(Resources res, String timestamp){
		String ystr = timestamp.substring(0, 4);
		String mstr = timestamp.substring(5, 7);
		String dstr = timestamp.substring(8, 10);
		int year = Integer.parseInt(ystr);
		int month = Integer.parseInt(mstr);
		int day = Integer.parseInt(dstr);
		
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month-1, day);
		
		String hstr = timestamp.substring(11, 13);
		int hour = Integer.parseInt(hstr);
		hour += 8;
		if(hour >= 24) {
			hour -= 24;
			cal.add(Calendar.DATE, +1);//GMT
		}
		if(hour >=0 && hour <= 5){
			cal.add(Calendar.DATE, -1);//GMT
		}
		
		// Calendar.add rolls over here too: an adjusted 31 Dec becomes 1 Jan of the next year.
		cal.add(Calendar.DATE, +1);
		
		String output = res.getString(R.string.date_tomorrow, cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
		
		return output;
	}
	
	/**
	 * Works like getTomorrowName but moves two days ahead and formats with date_dayafter; a
	 * malformed timestamp also throws here.
	 */
	public static final String getDayAfterTomorrowName(Resources res, String timestamp){
		String ystr = timestamp.substring(0, 4);
		String mstr = timestamp.substring(5, 7);
		String dstr = timestamp.substring(8, 10);
		int year = Integer.parseInt(ystr);
		int month = Integer.parseInt(mstr);
		int day = Integer.parseInt(dstr);
		
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month-1, day);
		
		String hstr = timestamp.substring(11, 13);
		int hour = Integer.parseInt(hstr);
		hour += 8;
		if(hour >= 24) {
			hour -= 24;
			cal.add(Calendar.DATE, +1);//GMT
		}
		if(hour >=0 && hour <= 5){
			cal.add(Calendar.DATE, -1);//GMT
		}
		
		cal.add(Calendar.DATE, +2);
		
		String output = res.getString(R.string.date_dayafter, cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
		
		return output;
	}
	
	/**
	 * Matching is exact and case-sensitive. Any other name falls back to notice_1, and a null name
	 * throws NullPointerException.
	 */
	public static int getCircularNoticeIcon(String name){
	    int icon = R.drawable.notice_1;
	    
		if(name.compareTo("notice_1.png")==0){
            icon = R.drawable.notice_1;
        }
		else if(name.compareTo("notice_2.png")==0){
            icon = R.drawable.notice_2;
        }
		else if(name.compareTo("notice_3.png")==0){
            icon = R.drawable.notice_3;
        }
		else if(name.compareTo("notice_4.png")==0){
            icon = R.drawable.notice_4;
        }
		else if(name.compareTo("notice_5.png")==0){
            icon = R.drawable.notice_5;
        }
		else if(name.compareTo("notice_6.png")==0){
            icon = R.drawable.notice_6;
        }
		else if(name.compareTo("notice_7.png")==0){
            icon = R.drawable.notice_7;
        }
		else if(name.compareTo("notice_8.png")==0){
            icon = R.drawable.notice_8;
        }
		else if(name.compareTo("notice_9.png")==0){
            icon = R.drawable.notice_9;
        }
		else if(name.compareTo("notice_10.png")==0){
            icon = R.drawable.notice_10;
        }
		
		return icon;
	}
	
	/**
	 * Accepts the same names as getCircularNoticeIcon and has the same fallback to the first icon.
	 */
	public static int getSquareNoticeIcon(String name){
	    int icon = R.drawable.notice_1_sq;
	    
		if(name.compareTo("notice_1.png")==0){
            icon = R.drawable.notice_1_sq;
        }
		else if(name.compareTo("notice_2.png")==0){
            icon = R.drawable.notice_2_sq;
        }
		else if(name.compareTo("notice_3.png")==0){
            icon = R.drawable.notice_3_sq;
        }
		else if(name.compareTo("notice_4.png")==0){
            icon = R.drawable.notice_4_sq;
        }
		else if(name.compareTo("notice_5.png")==0){
            icon = R.drawable.notice_5_sq;
        }
		else if(name.compareTo("notice_6.png")==0){
            icon = R.drawable.notice_6_sq;
        }
		else if(name.compareTo("notice_7.png")==0){
            icon = R.drawable.notice_7_sq;
        }
		else if(name.compareTo("notice_8.png")==0){
            icon = R.drawable.notice_8_sq;
        }
		else if(name.compareTo("notice_9.png")==0){
            icon = R.drawable.notice_9_sq;
        }
		else if(name.compareTo("notice_10.png")==0){
            icon = R.drawable.notice_10_sq;
        }
		
		return icon;
	}
	
	/**
	 * Levels 1-6 map to square icons; any other level, including 0, returns the level 1 icon.
	 */
	public static int getSquarePM25Icon(int level){
		int icon = R.drawable.pm25_lv1_sq;
		switch(level){
	        case 1:
	        	icon = R.drawable.pm25_lv1_sq;
	            break;
	        case 2:
	        	icon = R.drawable.pm25_lv2_sq;
	            break;
	        case 3:
	        	icon = R.drawable.pm25_lv3_sq;
	            break;
	        case 4:
	        	icon = R.drawable.pm25_lv4_sq;
	            break;
	        case 5:
	        	icon = R.drawable.pm25_lv5_sq;
	            break;
	        case 6:
	        	icon = R.drawable.pm25_lv6_sq;
	            break;
	        default:
	            break;
	    		}
		return icon;
	}
	
	public static int getCircularPM25Icon(int level){
		int icon = R.drawable.pm25_lv1;
		
		switch(level){
	        case 1:
	            icon = R.drawable.pm25_lv1;
	            break;
	        case 2:
	            icon = R.drawable.pm25_lv2;
	            break;
	        case 3:
	            icon = R.drawable.pm25_lv3;
	            break;
	        case 4:
	            icon = R.drawable.pm25_lv4;
	            break;
	        case 5:
	            icon = R.drawable.pm25_lv5;
	            break;
	        case 6:
	            icon = R.drawable.pm25_lv6;
	            break;
	        default:
	            break;
	    		}
		
		return icon;
	}
	
	public static int getPM25AvgBlockBackground(int level){
		int icon = R.drawable.pm25_lv1_avg;
		
		switch(level){
	        case 1:
	            icon = R.drawable.pm25_lv1_avg;
	            break;
	        case 2:
	            icon = R.drawable.pm25_lv2_avg;
	            break;
	        case 3:
	            icon = R.drawable.pm25_lv3_avg;
	            break;
	        case 4:
	            icon = R.drawable.pm25_lv4_avg;
	            break;
	        case 5:
	            icon = R.drawable.pm25_lv5_avg;
	            break;
	        case 6:
	            icon = R.drawable.pm25_lv6_avg;
	            break;
	        default:
	            break;
	    		}
		
		return icon;
	}
	
	/**
	 * Unlike the icon lookups, this one has a level 0 resource; values outside 0-6 fall back to
	 * level 1.
	 */
	public static int getPM25OneHourBlockBackground(int level){
		int icon = R.drawable.pm25_lv1_1hr;
		
		switch(level){
			case 0:
				icon = R.drawable.pm25_lv0_1hr;
				break;
	        case 1:
	            icon = R.drawable.pm25_lv1_1hr;
	            break;
	        case 2:
	            icon = R.drawable.pm25_lv2_1hr;
	            break;
	        case 3:
	            icon = R.drawable.pm25_lv3_1hr;
	            break;
	        case 4:
	            icon = R.drawable.pm25_lv4_1hr;
	            break;
	        case 5:
	            icon = R.drawable.pm25_lv5_1hr;
	            break;
	        case 6:
	            icon = R.drawable.pm25_lv6_1hr;
	            break;
	        default:
	            break;
	    		}
		
		return icon;
	}
	
	/**
	 * Resolves the color through Resources.getColor instead of returning the resource id, so
	 * callers get a color int ready to use. Level 0 has its own color, and other values outside
	 * 0-6 use level 1.
	 */
	public static int getPM25OneHourTextColor(Resources res, int level){
		int color_id = R.color.pm25_lv1_1hr_text;
		
		switch(level){
			case 0:
				color_id = R.color.pm25_lv0_1hr_text;
				break;
	        case 1:
	        	color_id = R.color.pm25_lv1_1hr_text;
	            break;
	        case 2:
	        	color_id = R.color.pm25_lv2_1hr_text;
	            break;
	        case 3:
	        	color_id = R.color.pm25_lv3_1hr_text;
	            break;
	        case 4:
	        	color_id = R.color.pm25_lv4_1hr_text;
	            break;
	        case 5:
	        	color_id = R.color.pm25_lv5_1hr_text;
	            break;
	        case 6:
	        	color_id = R.color.pm25_lv6_1hr_text;
	            break;
	        default:
	        	color_id = R.color.pm25_lv1_1hr_text;
	            break;
	    		}
		
		return res.getColor(color_id);
	}
	
	/**
	 * Only levels 1-6 have their own entries; anything else, including 0, uses the level 1 color,
	 * resolved to a color value.
	 */
	public static int getPM25AvgTextColor(Resources res, int level){
		int color_id = R.color.pm25_lv1_avg_text;
		
		switch(level){
	        case 1:
	        	color_id = R.color.pm25_lv1_avg_text;
	            break;
	        case 2:
	        	color_id = R.color.pm25_lv2_avg_text;
	            break;
	        case 3:
	        	color_id = R.color.pm25_lv3_avg_text;
	            break;
	        case 4:
	        	color_id = R.color.pm25_lv4_avg_text;
	            break;
	        case 5:
	        	color_id = R.color.pm25_lv5_avg_text;
	            break;
	        case 6:
	        	color_id = R.color.pm25_lv6_avg_text;
	            break;
	        default:
	        	color_id = R.color.pm25_lv1_avg_text;
	            break;
	    		}
		
		return res.getColor(color_id);
	}

	
	
}
