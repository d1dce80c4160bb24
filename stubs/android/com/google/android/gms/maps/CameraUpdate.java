// Plain stand-in for Google Maps' CameraUpdate (the real one needs Play services and a map
// renderer): a camera move that the stand-in map ignores.
package com.google.android.gms.maps;

public final class CameraUpdate {
	CameraUpdate() {
	}
}
