// Plain stand-in for Google Maps' BitmapDescriptor (the real one needs Play services): the drawable
// resource of a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	public final int resId;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}
}
