/*
 * Holds a coordinate and place names, with a fixed default location and a text form of five fields
 * joined by ## that parseString reads back.
 */
package com.calralix.airquality.utilities;

public class UserLocation {

    // default values
    public static final String default_city = "北京";
    public static final String default_province = "北京";
    public static final String default_address = "北京";
    public static final double default_lat = 39.9167;
    public static final double default_lng = 116.3833;

    // members
    public double lat;
    public double lng;
    public String city;
    public String province;
    public String address;

    // get default values
    public static UserLocation getDefault() {
        UserLocation l = new UserLocation();
        l.city = default_city;
        l.province = default_province;
        l.address = default_address;
        l.lat = default_lat;
        l.lng = default_lng;
        return l;
    }

    // convert to string
    @Override
    public String toString() {
        String str = "";
        // Field order lat, lng, city, province, address must match parseString; a null name is
        // written as the text "null" and read back as that text, not as null.
        str += Double.toString(lat) + "##";
        str += Double.toString(lng) + "##";
        str += city + "##";
        str += province + "##";
        str += address;
        return str;
    }

    // parse the string to location object
    public static final UserLocation parseString(String str) {
        UserLocation location = new UserLocation();
        // The -1 limit keeps trailing empty fields, so an empty address still gives five parts;
        // fewer than five parts throws, and a field containing ## shifts every field after it.
        String[] parts = str.split("##", -1);
        location.lat = Double.parseDouble(parts[0]);
        location.lng = Double.parseDouble(parts[1]);
        location.city = parts[2];
        location.province = parts[3];
        location.address = parts[4];
        return location;
    }
}
