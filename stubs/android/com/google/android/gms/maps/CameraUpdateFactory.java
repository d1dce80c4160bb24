// Plain stand-in for Google Maps' CameraUpdateFactory (the real one needs Play services and a map
// renderer): makes the CameraUpdate the stand-in map ignores.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate();
	}
}
