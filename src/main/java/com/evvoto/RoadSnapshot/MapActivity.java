package com.evvoto.RoadSnapshot;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * A map of all cameras; layout map_activity holds the ui.MapFragment.
 */
public class MapActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_activity);
	}
}
