/*
 * Main menu screen: five buttons pass their view ids to the host activity through Callbacks, an
 * unlock button opens the License screen, and a count badge is put on the news button once
 * NewsManager has finished loading. onStart schedules the badge poll, and onDetach cancels it and
 * swaps in no-op callbacks.
 */
package com.evvoto.RoadSnapshot.ui;

import android.app.Activity;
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
import com.evvoto.RoadSnapshot.DAO.NewsManager;
import com.evvoto.RoadSnapshot.License;
import com.evvoto.RoadSnapshot.R;

public class MainMenuFragment extends Fragment implements View.OnClickListener{
	/**
	 * No-op until onAttach, so clicks before attachment are ignored.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;
	NewsManager mNews;
	
	Button mNewsButton;
	Button mUnlock;
	BadgeView mBadge;
	Handler mHandler = new Handler();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.main_menu, null);

		mNewsButton = (Button)v.findViewById(R.id.home_btn_news);
		
		// These five buttons all go to onClick, which forwards their ids.
		for (int id : new int[] { R.id.home_btn_start, R.id.home_btn_single, R.id.home_btn_map, R.id.home_btn_news, R.id.home_btn_cal })
			v.findViewById(id).setOnClickListener(this);
		mUnlock = ((Button) v.findViewById(R.id.home_btn_unlock));
		
		// The unlock button has its own listener and is never forwarded to the activity.
		mUnlock.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),License.class));
			}
		});
		
		return v;
	}
	
	public void onStart(){
		super.onStart();
		
		// Fetched again on every start; the first badge check runs 500 ms later.
		mNews = NewsManager.getInstance(getActivity());
		
		mHandler.postDelayed(mDialogDismissNews,500);
	}
	
	final Runnable mDialogDismissNews = new Runnable(){
		@Override
		public void run(){
			// Polls every 100 ms until the news has finished loading and the button exists. After
			// that it puts the count badge in place of the last one and stops.
			if (mNews.isLoading() == false && mNewsButton != null) {
            	final int totalNews = mNews.getTotalNews();
            	// The old badge is taken out of its parent first, so repeated starts do not leave
            	// stacked badges.
            	if (mBadge != null)
            		((ViewGroup) mBadge.getParent()).removeView(mBadge);
            	mBadge = new BadgeView(getActivity(), mNewsButton);
            	mBadge.setText(totalNews+"");
            	mBadge.setBackgroundResource(R.drawable.badge_ifaux);
            	mBadge.setTextSize(16);
            	mBadge.setBadgeMargin(50, 20);
            	// With news, the badge slides in from 100 pixels to the right with a bounce over
            	// one second; with none it appears without animation.
            	if(totalNews > 0){
            		TranslateAnimation anim = new TranslateAnimation(100, 0, 0, 0);
            		anim.setInterpolator(new BounceInterpolator());
            		anim.setDuration(1000);
            		mBadge.toggle(anim,null);
            	}else{
            		mBadge.show();
            	}
			}else{
				mHandler.removeCallbacks(mDialogDismissNews);
				mHandler.postDelayed(mDialogDismissNews, 100);
			}
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		
		mCallbacks = (Callbacks) activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
		// Stops the polling: with no activity the badge could not be built.
		mHandler.removeCallbacks(mDialogDismissNews);
	}
	
	public interface Callbacks {
		public void onMainMenuItemChecked(int res, boolean buttonChecked);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.home_btn_unlock:
			break;
		default:
			// Every other id goes to the activity, always with buttonChecked false.
			mCallbacks.onMainMenuItemChecked(id,false);
		}
	}
	
	private static Callbacks sDummyCallbacks = new Callbacks(){
		@Override
		public void onMainMenuItemChecked(int res, boolean buttonChecked) {}
	};
}
