// Plain stand-in for Google Maps' Marker (the real one needs Play services and a map renderer):
// the title and snippet it was added with.
package com.google.android.gms.maps.model;

public final class Marker {
	private final String mTitle, mSnippet;

	public Marker(String title, String snippet) {
		mTitle = title;
		mSnippet = snippet;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}
}
