// Plain stand-in for Google Maps' SupportMapFragment (the real one needs Play services and a map
// renderer): its view is a vertical list (id android.R.id.list) of buttons, one per marker of its
// GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class SupportMapFragment extends Fragment {
	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView sv = new ScrollView(getActivity());
		LinearLayout list = new LinearLayout(getActivity());
		list.setOrientation(LinearLayout.VERTICAL);
		list.setId(android.R.id.list);
		sv.addView(list);
		mMap = new GoogleMap(list);
		return sv;
	}

	/** The map, once the view is created. */
	public final GoogleMap getMap() {
		return mMap;
	}
}
