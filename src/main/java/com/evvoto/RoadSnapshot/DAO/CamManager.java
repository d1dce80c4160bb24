package com.evvoto.RoadSnapshot.DAO;

import android.content.Context;
import android.text.TextUtils;

import com.evvoto.RoadSnapshot.Cams;
import com.evvoto.RoadSnapshot.Language;
import com.evvoto.RoadSnapshot.Model.CamItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The camera list, read from the asset cams_LANG.txt (one camera a line:
 * key|region|description|latitude|longitude), and the names of the 30 saved slots.
 */
public class CamManager {
	private static CamManager sInstance;
	private Context mContext;
	private volatile boolean mLoading = false;
	// mData is handed out as is (callers sort it); mFileOrder keeps the file's order for regions.
	private List<CamItem> mData = new ArrayList<CamItem>();
	private List<CamItem> mFileOrder = new ArrayList<CamItem>();
	private List<String> mRegions = new ArrayList<String>();

	private CamManager(Context c) {
		mContext = c.getApplicationContext();
	}

	/**
	 * The first call loads the list for the current language before it returns (so does a call
	 * from another application, which happens only when a test host starts a new one).
	 */
	public static synchronized CamManager getInstance(Context c) {
		if (sInstance == null || sInstance.mContext != c.getApplicationContext()) {
			sInstance = new CamManager(c);
			sInstance.load(Language.getLanguage(c));
		}
		return sInstance;
	}

	/** Reloads the list in the background; isLoading() is true until it is done. */
	public void LoadData(final String lang) {
		mLoading = true;
		new Thread(new Runnable() {
			public void run() {
				load(lang);
			}
		}).start();
	}

	public boolean isLoading() {
		return mLoading;
	}

	private synchronized void load(String lang) {
		mLoading = true;
		if ("auto".equals(lang))
			lang = Locale.getDefault().getLanguage().equals("zh") ? "zh" : "en";
		List<CamItem> data = new ArrayList<CamItem>();
		List<String> regions = new ArrayList<String>();
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(
					mContext.getAssets().open("cams_" + lang + ".txt"), "UTF-8"));
			String line;
			while ((line = r.readLine()) != null) {
				String[] f = line.split("\\|");
				if (f.length < 5)
					continue;
				data.add(new CamItem(f[0], f[1], f[2], Float.parseFloat(f[3]), Float.parseFloat(f[4]), 0));
				if (!regions.contains(f[1]))
					regions.add(f[1]);
			}
			r.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mFileOrder = new ArrayList<CamItem>(data);
		mRegions = regions;
		mData = data;
		// saved slots give their cameras their pins
		String[] slots = getCamKeyString();
		for (int x = 0; x < slots.length; x++) {
			String key = Cams.getKeyByCam(mContext, slots[x]);
			if (!TextUtils.isEmpty(key))
				setRes(key, Cams.map_pin[x]);
		}
		mLoading = false;
	}

	/** The list itself, not a copy. */
	public List<CamItem> getData() {
		return mData;
	}

	/** The cameras of one region, in file order. */
	public List<CamItem> getData(String region) {
		List<CamItem> list = new ArrayList<CamItem>();
		for (CamItem item : mFileOrder)
			if (item.getChiReg().equals(region))
				list.add(item);
		return list;
	}

	public String[] getRegionArray() {
		return mRegions.toArray(new String[mRegions.size()]);
	}

	/** Region by position written as a string: "0", "1", .. */
	public HashMap<String, String> getRegionPos() {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int x = 0; x < mRegions.size(); x++)
			map.put("" + x, mRegions.get(x));
		return map;
	}

	/** The position of key in getData(), or -1. */
	public int getPos(String key) {
		List<CamItem> data = mData;
		for (int x = 0; x < data.size(); x++)
			if (data.get(x).getKey().equals(key))
				return x;
		return -1;
	}

	public void setRes(String key, int res) {
		for (CamItem item : mData)
			if (item.getKey().equals(key))
				item.setRes(res);
	}

	public void resetRes() {
		for (CamItem item : mData)
			item.setRes(0);
	}

	/** The 30 slot names p0_0 .. p4_5. */
	public String[] getCamKeyString() {
		String[] keys = new String[30];
		for (int x = 0; x < 30; x++)
			keys[x] = "p" + (x / 6) + "_" + (x % 6);
		return keys;
	}

	/** The 30 slot labels: page title and position, e.g. "Page 1 - 3". */
	public String[] getCamPage() {
		String[] pages = new String[30];
		for (int x = 0; x < 30; x++)
			pages[x] = Cams.getTitle(mContext, x / 6) + " - " + (x % 6 + 1);
		return pages;
	}
}
