package com.evvoto.RoadSnapshot.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches images off the main thread through a cache file in getExternalCacheDir(), and hands
 * them back on the main thread.
 */
public class BitmapUtils {
	/** A cache file younger than this is used instead of downloading again. */
	public static final long FRESH_MS = 60 * 1000;

	public interface OnFetchCompleteListener {
		void onFetchComplete(Object cookie, Bitmap result);
	}

	/** The snapshot of camera key, cached as KEY.tmp; result null on failure. */
	public static void fetchImageWithTimeCheck(Context c, String url, String key,
			BitmapFactory.Options opts, Object cookie, OnFetchCompleteListener listener) {
		fetch(new File(c.getExternalCacheDir(), key + ".tmp"), url, opts, cookie, listener);
	}

	/** The static map around camera key at zoom, cached as KEY_mapZOOM.tmp. */
	public static void fetchMap(Context c, String url, String key, String zoom,
			OnFetchCompleteListener listener) {
		fetch(new File(c.getExternalCacheDir(), key + "_map" + zoom + ".tmp"), url, null, null, listener);
	}

	private static boolean isFresh(File f) {
		return f.exists() && System.currentTimeMillis() - f.lastModified() < FRESH_MS;
	}

	private static void fetch(final File f, final String url, final BitmapFactory.Options opts,
			final Object cookie, final OnFetchCompleteListener listener) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				Bitmap b = null;
				try {
					if (!isFresh(f))
						download(url, f);
					b = BitmapFactory.decodeFile(f.getPath(), opts);
				} catch (Exception e) {
					e.printStackTrace();
					f.delete();
				}
				final Bitmap result = b;
				main.post(new Runnable() {
					public void run() {
						listener.onFetchComplete(cookie, result);
					}
				});
			}
		}).start();
	}

	private static void download(String url, File f) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(15000);
		con.setReadTimeout(15000);
		try {
			InputStream in = con.getInputStream();
			OutputStream out = new FileOutputStream(f);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			out.close();
			in.close();
		} finally {
			con.disconnect();
		}
	}
}
