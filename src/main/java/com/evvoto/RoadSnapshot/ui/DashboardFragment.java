/*
 * Home screen whose buttons each start a different activity, and which puts a count badge on the
 * news button once the shared NewsManager has finished loading. onActivityCreated gets the manager
 * and schedules the badge runnable half a second later. While loading is still going on, the
 * runnable reposts itself every 100 ms. onDetach cancels any pending run.
 */
package com.evvoto.RoadSnapshot.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;

import com.readystatesoftware.viewbadger.BadgeView;
import com.evvoto.RoadSnapshot.Calculator;
import com.evvoto.RoadSnapshot.DAO.NewsManager;
import com.evvoto.RoadSnapshot.License;
import com.evvoto.RoadSnapshot.MapActivity;
import com.evvoto.RoadSnapshot.NewsDisplay;
import com.evvoto.RoadSnapshot.R;
import com.evvoto.RoadSnapshot.SingleCam;

public class DashboardFragment extends Fragment {
	Button mUnlock;
	Button mNewsButton;
	NewsManager mNews;
	/**
	 * Created with the fragment, so posted runnables run on the thread that built it.
	 * onActivityCreated, onDetach and the runnable's own retries all share it.
	 */
	Handler mHandler = new Handler();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mNews = NewsManager.getInstance(getActivity());
		mHandler.postDelayed(mDialogDismissNews, 500);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Stops the polling loop once the fragment leaves its activity, where getActivity() would
		// return null for the badge.
		mHandler.removeCallbacks(mDialogDismissNews);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dashboard, container);

		View button = view.findViewById(R.id.home_btn_start);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), PagerContainer.class));
			}
		});

		button = view.findViewById(R.id.home_btn_single);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SingleCam.class));
			}
		});

		button = view.findViewById(R.id.home_btn_map);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), MapActivity.class));
			}
		});

		// Kept as the anchor view the badge is attached to; the runnable reads it from another
		// callback.
		mNewsButton = (Button) view.findViewById(R.id.home_btn_news);
		button = view.findViewById(R.id.home_btn_news);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), NewsDisplay.class));
			}
		});

		button = view.findViewById(R.id.home_btn_cal);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), Calculator.class));
			}
		});

		mUnlock = (Button) view.findViewById(R.id.home_btn_unlock);
		mUnlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), License.class));
			}
		});

		return view;
	}

	public void onResume() {
		super.onResume();
	}
	// Shows the news count badge once loading is done, otherwise polls again.
	final Runnable mDialogDismissNews = new Runnable() {
		public void run() {
			// A null button also falls to the retry branch, so polling continues until the view
			// exists and loading is done.
			if(!mNews.isLoading() && mNewsButton != null) {
				int size = mNews.getTotalNews();
				BadgeView badge = new BadgeView(getActivity(), mNewsButton);
				badge.setText("" + size);
				badge.setBackgroundResource(R.drawable.badge_ifaux);
				badge.setTextSize(16);
				badge.setBadgeMargin(40, 10);
				// A count of 3, for example, slides in from 100 px to the right with a bounce over
				// one second; a count of 0 appears without animation.
				if(size > 0) {
					TranslateAnimation anim = new TranslateAnimation(100, 0, 0, 0);
					anim.setInterpolator(new BounceInterpolator());
					anim.setDuration(1000);
					badge.toggle(anim, null);
				} else {
					badge.show();
				}
			} else {
				// Removing before reposting keeps at most one check queued on the handler.
				mHandler.removeCallbacks(mDialogDismissNews);
				mHandler.postDelayed(mDialogDismissNews, 100);
			}
		}
	};
	
	/**
	 * Null until onCreateView has run.
	 */
	public Button findNewsButton() {
		return mNewsButton;
	}
}
