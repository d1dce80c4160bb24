// Plain stand-in for Google Maps' GoogleMap (the real one needs Play services and a map renderer):
// each marker is a button titled with the marker's title (its icon beside it); tapping the button
// calls the OnInfoWindowClickListener with that marker. The camera is not shown.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final LinearLayout mList;
	private OnInfoWindowClickListener mListener;

	GoogleMap(LinearLayout list) {
		mList = list;
	}

	public Marker addMarker(MarkerOptions o) {
		final Marker m = new Marker(o.getTitle(), o.getSnippet());
		Button b = new Button(mList.getContext());
		b.setText(o.getTitle());
		if (o.getIcon() != null)
			b.setCompoundDrawablesWithIntrinsicBounds(o.getIcon().resId, 0, 0, 0);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onInfoWindowClick(m);
			}
		});
		mList.addView(b);
		return m;
	}

	public void clear() {
		mList.removeAllViews();
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) {
		mListener = l;
	}

	public void moveCamera(CameraUpdate update) {
	}
}
