/*
 * Keeps one copy of the downloaded news feed text in a fixed file under the app's external files
 * directory. A write overwrites the whole file, and a read returns the full text or an empty
 * string when the file is missing or reading fails.
 */
package com.calralix.airquality.news;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class NewsCache {
	public static final String NEWS_CONTENT_FILE = "news.content.txt";
	
	Context context;
	
	public NewsCache(Context context) {
		this.context = context;
	}	
	
	public void cacheNewsContentPage(String content) {
		File file = new File(context.getExternalFilesDir(null), NEWS_CONTENT_FILE);
		
		try {
			FileOutputStream os = new FileOutputStream(file);
			os.write(content.getBytes());			
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getNewsContentPage() {
		String result = "";
		
		try {
			StringBuilder text = new StringBuilder();
			
			File file = new File(context.getExternalFilesDir(null), NEWS_CONTENT_FILE);
		
			// A missing file gives an empty string, the same as a failed read, so callers cannot
			// tell the two apart.
			if (file.exists()) {
				BufferedReader breader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"));
			
				char[] buffer = new char[4096];
				int count;
			
				while ((count = breader.read(buffer)) != -1) {
					text.append(buffer, 0, count);
				}
			
				breader.close();
			
				result = text.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		}				
		
		return result;
	}
}
