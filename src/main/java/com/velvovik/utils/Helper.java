/*
 * Static helpers: request parameter name lists, shallow JSONArray merging, MD5 hex digests,
 * reading an HTTP response body into a string, and random numbers and strings. The methods keep no
 * state between calls apart from the public static fields and arrays.
 */
package com.velvovik.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;

public class Helper {
    // Mark: 生成 API 的数组
    public static String GET_TIMESTAMP = "ts";
    public static String GET_SID = "sid";
    public static String GET_UUID = "uuid";
    public static String GET_DID = "did";
    public static String GET_VERSION = "version";
    public static String GET_CHANNEL = "channel";
    public static String GET_LAT = "lat";
    public static String GET_LON = "lon";
    /**
     * Built from the fields above when the class initializes; reassigning one of those fields
     * later does not change this array.
     */
    public static String[] GET_USER_ALL = {GET_TIMESTAMP, GET_SID, GET_UUID, GET_DID, GET_VERSION, GET_CHANNEL, GET_LAT, GET_LON};

    public static String GET_PAGE = "page";
    public static String GET_PERIOD = "period";
    public static String[] GET_PAGE_ALL = {GET_TIMESTAMP, GET_SID, GET_PAGE, GET_PERIOD};

    public static String GET_EVENT = "event";
    public static String GET_VALUE = "value";
    public static String[] GET_EVENT_ALL = {GET_TIMESTAMP, GET_SID, GET_PAGE, GET_EVENT, GET_VALUE};

    /* Mark:浅合并数组 */
    public static JSONArray concatArray(JSONArray... arrs)
            throws JSONException {
        // Elements are added by reference, so nested arrays or objects are shared with the inputs;
        // calling with no arguments gives an empty array.
        JSONArray result = new JSONArray();
        for (JSONArray arr : arrs) {
            for (int i = 0; i < arr.length(); i++) {
                result.put(arr.get(i));
            }
        }
        return result;
    }

    /**
     * Mark: 生成 MD5
     * @param plain text to hash
     * @return lowercase hex digest, or an empty string on failure
     */
    public static String getMD5Digest(String plain){
        String ret = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // under different charsets.
            md.update(plain.getBytes());

            byte byteData[] = md.digest();

            //convert the byte to hex format
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<byteData.length; i++){
                // Masking with 0xff makes the byte unsigned, and a single digit is padded: byte
                // 0x0a gives "a", appended as "0a"; the 16 digest bytes give 32 characters.
                String hex=Integer.toHexString(0xff &  byteData[i]);
                if(hex.length()==1){
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            ret = hexString.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Mark: Process HttpResponse
     * @param httpResponse response to read
     * @return the response body, or the exception message on failure
     */
    public static String processResponse(HttpResponse httpResponse) {
        String data = "";
        try {
            InputStream inputStream = httpResponse.getEntity().getContent();
            InputStreamReader in = new InputStreamReader(inputStream);
            BufferedReader bufferedreader = new BufferedReader(in);
            StringBuilder stringBuilder = new StringBuilder();
            String stringReadLine = null;
            try {
                while ((stringReadLine = bufferedreader.readLine()) != null) {
                    // Every line, including the last, gets a "\n", so a non-empty result always
                    // ends with a newline and CR LF endings become "\n".
                    stringBuilder.append(stringReadLine + "\n");
                }
            } finally {
                // Closing the reader also closes the entity's underlying stream.
                in.close();
            }
            Log.d("httpResponse","---------------");
            Log.d("httpResponse",httpResponse.getStatusLine().toString());
            Log.d("httpResponse","---------------");
            data = stringBuilder.toString();
        } catch (IllegalStateException e) {
            Log.e("httpResponse", "Processing encountered illegal state exception");
            // The exception message can be null, and it is then returned as is.
            data = e.getMessage();
        } catch (IOException e) {
            Log.e("httpResponse", "Processing encountered io exception");
            data = e.getMessage();
        }
        return data;
    }

    /**
     * Mark: 随机数
     * @param min lower bound, inclusive
     * @param max upper bound, inclusive
     * @return random number in [min, max]
     */
    public static int randInt(int min, int max) {
        Random rand = new Random();
        // Inclusive range: randInt(3, 5) calls nextInt(3) for 0 to 2 and adds 3; max below min
        // makes the bound non-positive and nextInt throws.
        return rand.nextInt((max - min) + 1) + min;
    }

    /**
     * Mark: 随机字符串
     */
    static public String randString(int size){
        // 36 characters of digits and lowercase letters, each equally likely; a size of 0 or less
        // returns an empty string.
        String letter ="0123456789qwertyuiopasdfghjklzxcvbnm";

        Random rand = new Random();

        StringBuilder s = new StringBuilder();
        for(int i = 0; i < size; i++)
            s.append(letter.charAt(rand.nextInt(letter.length())));
        return s.toString();
    }
}
