package com.evvoto.RoadSnapshot.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evvoto.RoadSnapshot.Cams;
import com.evvoto.RoadSnapshot.DAO.CamManager;
import com.evvoto.RoadSnapshot.Model.CamItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * A marker per camera, with its slot's pin when saved. A marker's info window opens CamPreview,
 * whose chosen slot (setpos 0-29) then holds that camera.
 */
public class MapFragment extends SupportMapFragment implements GoogleMap.OnInfoWindowClickListener {
	private static final int REQUEST_CAM = 1;
	private static final float MAP_ZOOM = 11, PREVIEW_ZOOM = 16;
	private GoogleMap mMap;
	private CamManager mLocationList;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mLocationList = CamManager.getInstance(getActivity());
		mMap = getMap();
		// Opens on the whole of Hong Kong.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(22.35, 114.15), MAP_ZOOM));
		mMap.setOnInfoWindowClickListener(this);
		drawMarkers();
	}

	private void drawMarkers() {
		mMap.clear();
		for (CamItem c : mLocationList.getData()) {
			// The snippet carries the camera key back to onInfoWindowClick.
			MarkerOptions o = new MarkerOptions().position(new LatLng(c.getLat(), c.getLong()))
					.title(c.getChiDesc()).snippet(c.getKey());
			if (c.getRes() != 0)
				o.icon(BitmapDescriptorFactory.fromResource(c.getRes()));
			mMap.addMarker(o);
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		String key = marker.getSnippet();
		CamItem c = mLocationList.getData().get(mLocationList.getPos(key));
		Intent i = PagerContainer.previewIntent(getActivity(), key, marker.getTitle(), c.getLat(), c.getLong());
		i.putExtra("zoomlevel", PREVIEW_ZOOM);
		// Started from the fragment so that FragmentActivity routes the result back here.
		startActivityForResult(i, REQUEST_CAM);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CAM && resultCode == Activity.RESULT_OK) {
			int setpos = data.getIntExtra("setpos", 0);
			CamItem c = mLocationList.getData().get(data.getIntExtra("index", -1));
			Cams.setCam(getActivity(), "p" + (setpos / 6) + "_" + (setpos % 6), c.getKey(),
					c.getChiDesc(), c.getLat(), c.getLong());
			mLocationList.setRes(c.getKey(), Cams.map_pin[setpos]);
			drawMarkers();
		}
	}
}
