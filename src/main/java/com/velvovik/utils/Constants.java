/*
 * Shared string keys and values: short field names for tokens, device and user ids, user and event
 * records, cache file name suffixes, and Chinese weather condition and wind force labels.
 */
package com.velvovik.utils;

public class Constants {
    /**
     * Several keys share a value: TOKEN and U_TYPE are both "t", U_EVENT, U_DT_EVENT and U_DT_END
     * are all "e", and U_VIEW and U_VALUE are both "v", so the string alone does not show which
     * constant was used.
     */
    public static final String TOKEN = "t";
    public static final String DEVICE_ID = "did";
    public static final String USER_ID = "uids";
    public static final String SECRET_KEY = "YOUR_SECRET_KEY";
    public static final String TRUSTED_CERT_CN = "weather-service.example";
    // Mark: User & Event
    public static final String U_TYPE = "t";
    /**
     * Integer kinds: USER 0, VIEW 1 and EVENT 2 are distinct values, unlike several of the string
     * keys beside them.
     */
    public static final int USER = 0;
    public static final String REC_ID = "rid";
    public static final int EVENT = 2;
    public static final String U_EVENT = "e";
    public static final String U_DT_EVENT = "e";
    public static final String U_DT_START = "s";
    public static final String U_DT_END = "e";
    public static final int VIEW = 1;
    public static final String U_VIEW = "v";
    public static final String U_NAME = "n";
    public static final String U_VALUE = "v";
    public static final String UUID = "uuid";
    public static final String USAGE = "u";
    // Mark: Cache File
    public static final String FILE_MAP = ".map";
    public static final String FILE_WEATHER = "_weather";
    public static final String FILE_CHART = "_chart";

    // Mark: Weather list
    // 云量
    public static final String WEATHER_SUNNY = "晴";
    public static final String WEATHER_CLOUDY = "多云";
    public static final String WEATHER_OVERCAST = "阴";
    // 降水量
    public static final String WEATHER_RAIN_WITH_SNOW = "雨夹雪";
    public static final String WEATHER_SHOWER = "阵雨";
    public static final String WEATHER_THUNDER_SHOWER = "雷阵雨";
    public static final String WEATHER_THUNDER_SHOWER_HAIL = "雷阵雨伴有冰雹";
    public static final String WEATHER_LIGHT_RAIN = "小雨";
    public static final String WEATHER_MODERATE_RAIN = "中雨";
    public static final String WEATHER_HEAVY_RAIN = "大雨";
    public static final String WEATHER_HARD_RAIN = "暴雨";
    public static final String WEATHER_RAINSTORM = "大暴雨";
    public static final String WEATHER_HEAVY_RAINSTORM = "特大暴雨";
    public static final String WEATHER_LIGHT_TO_MODERATE_RAIN = "小到中雨";
    public static final String WEATHER_MODERATE_TO_HEAVY_RAIN = "中到大雨";
    public static final String WEATHER_HEAVY_TO_HARD_RAIN = "大到暴雨";
    public static final String WEATHER_HARD_RAIN_TO_RAINSTORM = "暴雨到大暴雨";
    public static final String WEATHER_RAINSTORM_TO_HEAVY = "大暴雨到特大暴雨";
    public static final String WEATHER_ICE_RAIN = "冻雨";
    // 风力
    public static final String WIND_BREEZEE = "微风";
    /**
     * Each wind value embeds its grade range followed by the grade character, not a plain number.
     */
    public static final String WIND_3_TO_4 = "3-4级";  // 风力 3-4
    public static final String WIND_4_TO_5 = "4-5级";  // 风力 4-5
    public static final String WIND_5_TO_6 = "5-6级";  // 风力 5-6
    public static final String WIND_6_TO_7 = "6-7级";  // 风力 6-7
    public static final String WIND_7_TO_8 = "7-8级";  // 风力 7-8
    public static final String WIND_8_TO_9 = "8-9级";  // 风力 8-9
    public static final String WIND_9_TO_10 = "9-10级";  // 风力 9-10
    public static final String WIND_10_TO_11 = "10-11级";  // 风力 10-11
    public static final String WIND_11_TO_12 = "11-12级";  // 风力 11-12
    // 降雪
    public static final String WEATHER_SNOW_SHOWER = "阵雪";
    public static final String WEATHER_LIGHT_SNOW = "小雪";
    public static final String WEATHER_MODERATE_SNOW = "中雪";
    public static final String WEATHER_HEAVY_SNOW = "大雪";
    public static final String WEATHER_SNOWSTORM = "暴雪";
    public static final String WEATHER_LIGHT_TO_MODERATE_SNOW = "小到中雪";
    public static final String WEATHER_MODERATE_TO_HEAVY_SNOW = "中到大雪";
    public static final String WEATHER_HEAVY_TO_SNOWSTORM = "大到暴雪";
    // 雾
    public static final String WEATHER_FOG = "雾";
}
