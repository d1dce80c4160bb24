/*
 * Builds one page of saved-camera slots. onCreateView inflates the page, collect walks its view
 * tree to gather the slot buttons and captions in layout order, and button q is tied to the slot
 * key p{page}_q, whose camera key and caption are read through Cams. A saved slot first shows a
 * loading image, then the snapshot fetched by BitmapUtils; the button is passed as the cookie, so
 * the callback knows which view to draw on. A tap reads the slot back from the button's tag and
 * opens CamPreview through PagerContainer.previewIntent.
 */
package com.evvoto.RoadSnapshot.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvoto.RoadSnapshot.Cams;
import com.evvoto.RoadSnapshot.R;
import com.evvoto.RoadSnapshot.Utils.BitmapUtils;
import com.evvoto.RoadSnapshot.Utils.Utils;
import com.evvoto.RoadSnapshot.ui.widget.AutoResizeTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of saved cameras: the six slots p{page}_0 .. p{page}_5 under the page title. A tap on a
 * saved slot opens CamPreview.
 */
public class PagerFragment extends Fragment implements View.OnClickListener {
	/**
	 * Page index taken from the arguments; PagerContainer creates pages 0 to 4 from pager
	 * positions 1 to 5.
	 */
	private int mPage;
	/**
	 * Filled in step with mTV by collect, so index q in both lists is slot q; the loop in
	 * onCreateView needs at least as many captions as buttons.
	 */
	private List<ImageButton> mIV = new ArrayList<ImageButton>();
	private List<TextView> mTV = new ArrayList<TextView>();

	/**
	 * The page goes into the arguments bundle rather than a constructor, so it survives the
	 * fragment being recreated from saved state.
	 */
	public static PagerFragment newInstance(int page) {
		PagerFragment f = new PagerFragment();
		Bundle b = new Bundle();
		b.putInt("page", page);
		f.setArguments(b);
		return f;
	}

	/** The bitmap in f, or null when there is none. */
	public static Bitmap decodeFile(File f) {
		// Also null when the file exists but BitmapFactory cannot decode it.
		return f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.pager_page, container, false);
		mPage = getArguments().getInt("page");
		((TextView) v.findViewById(R.id.pagerTitle)).setText(Cams.getTitle(getActivity(), mPage));
		// onCreateView can run again on the same fragment when the pager rebuilds its view;
		// without clearing, the lists would keep the old views and index q would point at them.
		mIV.clear();
		mTV.clear();
		collect((ViewGroup) v.findViewById(R.id.pagerCams));
		for (int q = 0; q < mIV.size(); q++) {
			// For example, page 1 and button 2 give "p1_2", the same key MapFragment writes for
			// setpos 8 (8 / 6 = 1, 8 % 6 = 2).
			String slot = "p" + mPage + "_" + q;
			String key = Cams.getKeyByCam(getActivity(), slot);
			ImageButton ib = mIV.get(q);
			// The tag is how onClick finds the slot without keeping one field per button.
			ib.setTag(slot);
			ib.setOnClickListener(this);
			mTV.get(q).setText(Cams.getDescByCam(getActivity(), slot));
			// An empty or missing key means an unsaved slot: the button keeps its layout image and
			// nothing is fetched.
			if (!TextUtils.isEmpty(key)) {
				ib.setImageResource(R.drawable.cam_loading);
				// The camera key names both the image on the server, e.g. H215F.JPG, and its cache
				// entry.
				BitmapUtils.fetchImageWithTimeCheck(getActivity(), "http://tdcctv.data.one.gov.hk/" + key + ".JPG",
						key, null, ib, new BitmapUtils.OnFetchCompleteListener() {
							public void onFetchComplete(Object cookie, Bitmap result) {
								// A failed fetch gives null and leaves the loading image in place.
								if (result != null) {
									((ImageButton) cookie).setImageBitmap(result);
									((ImageButton) cookie).setScaleType(ImageView.ScaleType.FIT_XY);
								}
							}
						});
			}
		}
		return v;
	}

	/** Finds the slots' buttons and captions in layout order. */
	private void collect(ViewGroup g) {
		// Depth-first, so nested groups are searched where they sit; TextViews that are not
		// AutoResizeTextView are not counted as captions.
		for (int i = 0; i < g.getChildCount(); i++) {
			View c = g.getChildAt(i);
			if (c instanceof ImageButton)
				mIV.add((ImageButton) c);
			else if (c instanceof AutoResizeTextView)
				mTV.add((TextView) c);
			else if (c instanceof ViewGroup)
				collect((ViewGroup) c);
		}
	}

	@Override
	public void onClick(View v) {
		String slot = (String) v.getTag();
		String key = Cams.getKeyByCam(getActivity(), slot);
		// A tap on an unsaved slot does nothing.
		if (TextUtils.isEmpty(key))
			return;
		// The coordinates come from per-slot variables named like "latp0_2" and "longp0_2".
		startActivity(PagerContainer.previewIntent(getActivity(), key, Cams.getDescByCam(getActivity(), slot),
				Float.parseFloat(Utils.getVar(getActivity(), "lat" + slot)),
				Float.parseFloat(Utils.getVar(getActivity(), "long" + slot))));
	}
}
