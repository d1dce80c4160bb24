// Plain stand-in for Google Maps' MarkerOptions (the real one needs Play services and a map
// renderer): title, snippet and icon of a marker; the position is not kept, as nothing draws it.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	private String mTitle, mSnippet;
	private BitmapDescriptor mIcon;

	public MarkerOptions position(LatLng latLng) {
		return this;
	}

	public MarkerOptions title(String title) {
		mTitle = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		mSnippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}
}
