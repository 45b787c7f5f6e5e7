/*
 * Static helpers shared across the app: network and installed-package checks, an MD5-signed
 * request URL built from stored preferences and location, nearest-city lookup, day and time labels
 * derived from timestamp strings, and mappings from pollution levels or index values to drawables,
 * colours and text. The methods keep no state and can be called in any order. getSignedURL relies
 * on getMD5Digest. The three date helpers share one rule: shift the parsed hour by 8 and count
 * shifted hours 0 to 5 as the previous day, so a change to that rule must be made in all three.
 */
package com.calralix.airquality.utilities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calralix.airquality.City;
import com.calralix.airquality.R;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Helper {

    // check if there is cell service or network available
    public static boolean isNetworkAvailable(Context context) {

        // get connectivity manager
        ConnectivityManager conn_mgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The result depends only on whether an active network entry exists; its connected state
        // is not checked.
        NetworkInfo netinfo = conn_mgr.getActiveNetworkInfo();

        // check if there is an active network
        return netinfo != null;
    }

    // check if Wechat is installed
    public static boolean isWeChatInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean is_installed;
        try {
            // Only the exception decides the result; the returned package info is discarded, and
            // the flag only affects what would have been gathered.
            packageManager.getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES);
            is_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            is_installed = false;
        }
        return is_installed;
    }

    // generate the md5 signature given a string
    public static String getMD5Digest(String plain) {

        try {

            // get signature
            MessageDigest m = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that encoding.
            m.update(plain.getBytes());
            byte[] digests = m.digest();
            StringBuffer res = new StringBuffer();

            // loop through the digest
            for (byte digest : digests) {
                // Masking with 0xFF turns the signed byte into 0..255, so %02x prints exactly two
                // lowercase hex digits, e.g. byte -1 gives "ff" and 10 gives "0a"; the 16 digest
                // bytes give a 32-character string.
                res.append(String.format("%02x", digest & 0xFF));
            }
            return res.toString();

        } catch (Exception e) {
            // Any failure, including a null argument, ends here and yields an empty string instead
            // of an exception.
            e.printStackTrace();
            return "";
        }
    }

    // the server URL of an API path with the signed query the city data request uses
    public static String getSignedURL(UserPreferences pref, String path) {
        int[] user_choices = pref.getPersonalisedChoices();
        String choices_str = "";
        for (int i = 0; i < user_choices.length; i++) {
            // Choices are joined with %2C, the URL-encoded comma, e.g. {1, 3} gives "1%2C3"; an
            // empty array leaves p empty.
            if (i > 0) { choices_str += "%2C"; }
            choices_str += Integer.toString(user_choices[i]);
        }
        UserLocation loc = pref.getUserLocation();
        // Without a stored location both coordinates are sent as 0.
        double lat = 0, lng = 0;
        if (loc != null) {
            lat = loc.lat;
            lng = loc.lng;
        }
        // api_ts is the current time in whole seconds since the epoch.
        String request_url = path + "?api_ts=" + Long.toString(new Date().getTime() / 1000) + "&channel=15&key=YOUR_API_KEY"
                + "&lat=" + Double.toString(lat) + "&lng=" + Double.toString(lng) + "&p=" + choices_str
                + "&platform=android&uuid=" + pref.getUUID() + "&version=1.6";
        // The token is the MD5 of path and query plus a fixed salt, while the server prefix is
        // added outside the hash, so a new parameter must be appended to request_url before this
        // line to be covered by the token.
        return pref.getServer() + request_url + "&token=" + getMD5Digest(request_url + "YOUR_API_SALT");
    }

    // get the nearest city id given current location
    public static String getNearestCityID(ArrayList<City> cities, UserLocation current_location) {

        // loop through cities and find the nearest one to current location
        double lat = current_location.lat;
        double lng = current_location.lng;
        // Only cities with a squared distance under 99999 can win, and ties keep the earlier city;
        // if none qualifies, including for an empty list, selected_index stays -1 and get throws.
        double min_d = 99999;
        double d;
        int selected_index = -1;
        for(int i = 0; i < cities.size(); i ++) {
            City c = cities.get(i);
            // Squared degree differences suffice for ordering because a square root keeps the
            // order, e.g. from (39.9, 116.4) a city at (31.2, 121.5) scores 8.7² + 5.1² = 75.69 +
            // 26.01 = 101.7.
            d = Math.pow(lat - c.lat, 2) + Math.pow(lng - c.lng, 2);
            if(d < min_d) {
                min_d = d;
                selected_index = i;
            }
        }
        return cities.get(selected_index).id;

    }

    // check whether a package exists
    public static boolean packageExists(Context context, String target) {
        PackageManager packageManager = context.getPackageManager();
        boolean packageExists = false;
        try {
            // Works for any package name, with GET_META_DATA as the flag; as above, only the
            // exception decides the result.
            packageManager.getPackageInfo(target, PackageManager.GET_META_DATA);
            packageExists = true;
        }
        catch(PackageManager.NameNotFoundException e) {
            packageExists = false;
        }
        return packageExists;
    }

    // get the update time
    public static String getUpdateTime(String api_time) {

        // Expects the hour at characters 11-12 and minutes at 14-15, as in yyyy-MM-dd HH:mm;
        // shorter strings throw.
        String hour_str = api_time.substring(11, 13);
        String minutes_str = api_time.substring(14, 16);

        int hour = Integer.parseInt(hour_str);
        // Shifts the hour by 8 with wraparound at 24, e.g. 17 becomes 25 and then 1, giving
        // "01:30" for minutes 30; minutes are kept as given.
        hour += 8;
        if(hour >= 24) {
            hour -= 24;
        }

        hour_str = Integer.toString(hour);
        // Pads a single digit so hours 0 to 9 still print as two characters.
        if(hour_str.length() == 1) {
            hour_str = "0" + hour_str;
        }

        return hour_str + ":" + minutes_str;

    }

    // get the date string from API time
    public static String getDateString(Resources res, String api_time) {

        try {

            // parse the year, month and date from time string, -1 month
            String year_str = api_time.substring(0, 4);
            String month_str = api_time.substring(5, 7);
            String date_str = api_time.substring(8, 10);
            int year = Integer.parseInt(year_str);
            int month = Integer.parseInt(month_str);
            int date = Integer.parseInt(date_str);
            Calendar cal = Calendar.getInstance();
            // clear() zeroes the time fields so day arithmetic starts from midnight of the parsed
            // date; Calendar months are 0-based, hence month - 1 here and + 1 when reading back.
            cal.clear();
            cal.set(year, month - 1, date);

            String hour_string = api_time.substring(11, 13);
            int hour = Integer.parseInt(hour_string);
            hour += 8;
            if(hour >= 24) {
                // Passing 24 after the shift rolls the date forward one day; add() carries over
                // month and year ends.
                cal.add(Calendar.DAY_OF_MONTH, 1);
                hour -= 24;
            }

            // Shifted hours 0 to 5 count as the previous day. Trace: input hour 20 becomes 28,
            // moves the date forward and leaves 4, which moves it back, so the label keeps the
            // input date; input hour 2 becomes 10 and changes nothing.
            if(hour >= 0 && hour <= 5) {
                cal.add(Calendar.DAY_OF_MONTH, -1);
            }

            month = cal.get(Calendar.MONTH) + 1;
            date = cal.get(Calendar.DAY_OF_MONTH);
            String date_string = res.getString(R.string.date_string, month, date);

            // get the day of week
            int day_of_week = cal.get(Calendar.DAY_OF_WEEK);
            String str_dow = "";
            switch(day_of_week) {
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
            }

            // get the today text and append to date string
            String today_string = res.getString(R.string.time_today_top);
            return today_string + " " + date_string + " " + str_dow;

        } catch(Exception e) {
            // Any parse failure, such as a short or non-numeric string, yields an empty string
            // here.
            e.printStackTrace();
            return "";
        }
    }

    // get the name of tomorrow
    public final static String getTomorrowName(Resources res, String api_time) {

        // Repeats the parsing and hour adjustment of getDateString but without a try block, so a
        // malformed string throws instead of returning empty.
        String year_str = api_time.substring(0, 4);
        String month_str = api_time.substring(5, 7);
        String date_str = api_time.substring(8, 10);
        int year = Integer.parseInt(year_str);
        int month = Integer.parseInt(month_str);
        int date = Integer.parseInt(date_str);
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, date);

        String hour_string = api_time.substring(11, 13);
        int hour = Integer.parseInt(hour_string);
        hour += 8;
        if(hour >= 24) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            hour -= 24;
        }
        if(hour >= 0 && hour <= 5) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }

        // One day after the adjusted date, so it stays in step with the day shown by
        // getDateString.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return res.getString(R.string.date_tomorrow, cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    // get the name of Dayafter tomorrow
    public final static String getDayAfterTomorrowName(Resources res, String api_time) {

        String year_str = api_time.substring(0, 4);
        String month_str = api_time.substring(5, 7);
        String date_str = api_time.substring(8, 10);
        int year = Integer.parseInt(year_str);
        int month = Integer.parseInt(month_str);
        int date = Integer.parseInt(date_str);
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, date);

        String hour_string = api_time.substring(11, 13);
        int hour = Integer.parseInt(hour_string);
        hour += 8;
        if(hour >= 24) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            hour -= 24;
        }
        if(hour >= 0 && hour <= 5) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }

        // Two days after the same adjusted date.
        cal.add(Calendar.DAY_OF_MONTH, 2);
        return res.getString(R.string.date_dayafter, cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    // get the PM25 icon given PM25 level
    public static int getSquarePM25Icon(int pm25_level) {
        // The default branch is listed first but only catches values other than 2 to 6, so 0, 1
        // and out-of-range levels all get the level 1 icon.
        switch(pm25_level) {
            default:
                return R.drawable.pm25_lv1_sq;
            case 2:
                return R.drawable.pm25_lv2_sq;
            case 3:
                return R.drawable.pm25_lv3_sq;
            case 4:
                return R.drawable.pm25_lv4_sq;
            case 5:
                return R.drawable.pm25_lv5_sq;
            case 6:
                return R.drawable.pm25_lv6_sq;
        }
    }
    /**
     * Same mapping as getSquarePM25Icon, using the circular drawables.
     */
    public static int getCircularPM25Icon(int pm25_level) {
        switch(pm25_level) {
            default:
                return R.drawable.pm25_lv1;
            case 2:
                return R.drawable.pm25_lv2;
            case 3:
                return R.drawable.pm25_lv3;
            case 4:
                return R.drawable.pm25_lv4;
            case 5:
                return R.drawable.pm25_lv5;
            case 6:
                return R.drawable.pm25_lv6;
        }
    }
    public static int getPM25AvgBlockBackground(int pm25_level) {
        // Unlike the icon helpers, level 0 has its own background; anything outside 0 to 6 falls
        // back to level 1.
        switch(pm25_level) {
            default:
                return R.drawable.pm25_lv1_avg;
            case 0:
                return R.drawable.pm25_lv0_avg;
            case 2:
                return R.drawable.pm25_lv2_avg;
            case 3:
                return R.drawable.pm25_lv3_avg;
            case 4:
                return R.drawable.pm25_lv4_avg;
            case 5:
                return R.drawable.pm25_lv5_avg;
            case 6:
                return R.drawable.pm25_lv6_avg;
        }
    }
    /**
     * Same mapping as the average background, for the one-hour block.
     */
    public static int getPM25OneHourBlockBackground(int pm25_level) {
        switch(pm25_level) {
            default:
                return R.drawable.pm25_lv1_1hr;
            case 0:
                return R.drawable.pm25_lv0_1hr;
            case 2:
                return R.drawable.pm25_lv2_1hr;
            case 3:
                return R.drawable.pm25_lv3_1hr;
            case 4:
                return R.drawable.pm25_lv4_1hr;
            case 5:
                return R.drawable.pm25_lv5_1hr;
            case 6:
                return R.drawable.pm25_lv6_1hr;
        }
    }
    public static int getPM25OneHourTextColor(Resources res, int pm25_level) {
        int color_id;
        // Level 1 and any unlisted level share the level 1 colour; getColor resolves the resource
        // id to an ARGB value.
        switch(pm25_level) {
            default:
                color_id = R.color.pm25_lv1_1hr_text;
                break;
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
        }
        return res.getColor(color_id);
    }
    public static int getPM25AvgTextColor(Resources res, int pm25_level) {
        int color_id;
        // Same mapping as the one-hour text colour, for the average block.
        switch(pm25_level) {
            default:
                color_id = R.color.pm25_lv1_avg_text;
                break;
            case 0:
                color_id = R.color.pm25_lv0_avg_text;
                break;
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
        }
        return res.getColor(color_id);
    }
    public static String getAQDescription(Resources res, int aq_value) {
        // Bands are upper-inclusive: up to 50, 51-100, 101-150, 151-200, 201-300, then above 300;
        // negative values fall into the first band.
        if(aq_value <= 50) {
            return res.getString(R.string.voting_lv1);
        } else if(aq_value <= 100) {
            return res.getString(R.string.voting_lv2);
        } else if(aq_value <= 150) {
            return res.getString(R.string.voting_lv3);
        } else if(aq_value <= 200) {
            return res.getString(R.string.voting_lv4);
        } else if(aq_value <= 300) {
            return res.getString(R.string.voting_lv5);
        } else {
            return res.getString(R.string.voting_lv6);
        }
    }
    public static int getAQColour(Resources res, int aq_value) {
        // Uses the same bands as getAQDescription but returns the colour resource id, not a
        // resolved colour, so the caller must resolve it.
        if(aq_value <= 50) {
            return R.color.voting_lv1_text;
        } else if(aq_value <= 100) {
            return R.color.voting_lv2_text;
        } else if(aq_value <= 150) {
            return R.color.voting_lv3_text;
        } else if(aq_value <= 200) {
            return R.color.voting_lv4_text;
        } else if(aq_value <= 300) {
            return R.color.voting_lv5_text;
        } else {
            return R.color.voting_lv6_text;
        }
    }

}
