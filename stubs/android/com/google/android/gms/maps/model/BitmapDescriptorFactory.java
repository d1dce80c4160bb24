// Plain stand-in for Google Maps' BitmapDescriptorFactory (the real one needs Play services): an
// icon from a drawable resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(resId);
	}
}
