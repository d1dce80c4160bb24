package com.evvoto.RoadSnapshot.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.evvoto.RoadSnapshot.CamPreview;
import com.evvoto.RoadSnapshot.DAO.CamManager;
import com.evvoto.RoadSnapshot.Model.CamItem;
import com.evvoto.RoadSnapshot.R;
import com.evvoto.RoadSnapshot.Utils.Utils;

/**
 * Swipes between the cameras nearest you (GPSFragment) and the five pages of saved cameras. While
 * resumed it feeds GPSFragment the locations of the gps and network providers.
 */
public class PagerContainer extends FragmentActivity implements GPSFragment.Callbacks {
	private static final String[] PROVIDERS = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
	private ViewPager mPager;
	private GPSFragment mGps;
	private LocationManager mLocationManager;

	private LocationListener mListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			mGps.gotLocation(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pager_container);
		// A restored pager already holds its first page: the locations go to that one.
		mGps = (GPSFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.camPager + ":0");
		if (mGps == null)
			mGps = GPSFragment.newInstance(this);
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mPager = (ViewPager) findViewById(R.id.camPager);
		mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return position == 0 ? mGps : PagerFragment.newInstance(position - 1);
			}

			@Override
			public int getCount() {
				return 6;
			}
		});
		mPager.setCurrentItem(Utils.getInt(this, "setdefaultpage"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (String p : PROVIDERS)
			mLocationManager.requestLocationUpdates(p, 5000, 10, mListener);
		// handed over once the pages are laid out, so GPSFragment has its slots
		mPager.post(new Runnable() {
			public void run() {
				for (String p : PROVIDERS)
					mGps.gotLocation(mLocationManager.getLastKnownLocation(p));
			}
		});
	}

	@Override
	protected void onPause() {
		mLocationManager.removeUpdates(mListener);
		super.onPause();
	}

	@Override
	public void onCamClicked(CamItem cam) {
		startActivity(previewIntent(this, cam.getKey(), cam.getChiDesc(), cam.getLat(), cam.getLong()));
	}

	/** Opens CamPreview on a camera; its index is the camera's position in CamManager. */
	static Intent previewIntent(Context c, String key, String title, float lat, float lng) {
		Intent i = new Intent(c, CamPreview.class);
		i.putExtra("key", key);
		i.putExtra("title", title);
		i.putExtra("index", CamManager.getInstance(c).getPos(key));
		i.putExtra("lat", lat);
		i.putExtra("long", lng);
		return i;
	}
}
