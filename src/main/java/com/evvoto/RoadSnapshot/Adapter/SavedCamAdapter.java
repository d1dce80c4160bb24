package com.evvoto.RoadSnapshot.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evvoto.RoadSnapshot.R;

/**
 * One row a saved-camera slot: the slot's label and the camera saved there (set by setLocation).
 */
public class SavedCamAdapter extends ArrayAdapter<String> {
	private int mLayout;
	private String[] mLocation = new String[0];

	public SavedCamAdapter(Context context, int layout, String[] camPage) {
		super(context, layout, camPage);
		mLayout = layout;
	}

	/** What each slot holds, in slot order. */
	public void setLocation(String[] location) {
		mLocation = location;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
		((TextView) v.findViewById(R.id.camSlotLabel)).setText(getItem(position));
		((TextView) v.findViewById(R.id.camSlotDesc)).setText(
				position < mLocation.length && mLocation[position] != null ? mLocation[position] : "");
		return v;
	}
}
