package com.evvoto.RoadSnapshot.DAO;

import android.content.Context;

import com.evvoto.RoadSnapshot.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The traffic news from the backup server. Each getInstance call made while no load is running
 * starts a fresh load in the background, so every screen that asks gets the news of the moment.
 */
public class NewsManager {
	private static final String URL_NEWS = "http://www.backup-server.example/roadsnapshot/get.php?mode=news";
	private static NewsManager sInstance;

	private volatile boolean mLoading;
	private volatile List<Map<String, String>> mNews = new ArrayList<Map<String, String>>();

	public static synchronized NewsManager getInstance(Context c) {
		if (sInstance == null) {
			sInstance = new NewsManager();
		}
		if (!sInstance.mLoading) {
			sInstance.load();
		}
		return sInstance;
	}

	private void load() {
		mLoading = true;
		new Thread(new Runnable() {
			public void run() {
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(URL_NEWS).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					JSONArray arr = new JSONArray(Preferences.convertStreamToString(conn.getInputStream()));
					for (int i = 0; i < arr.length(); i++) {
						JSONObject o = arr.getJSONObject(i);
						Map<String, String> item = new HashMap<String, String>();
						item.put("date", o.optString("date"));
						item.put("title", o.optString("title"));
						item.put("content", o.optString("content"));
						list.add(item);
					}
				} catch (Exception e) {
					list.clear();
				}
				mNews = list;
				mLoading = false;
			}
		}).start();
	}

	public boolean isLoading() {
		return mLoading;
	}

	public int getTotalNews() {
		return mNews.size();
	}

	/** The items of the last finished load, each with the keys date, title and content. */
	public List<Map<String, String>> getNews() {
		return mNews;
	}
}
