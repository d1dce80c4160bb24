/*
 * Shows the cameras nearest to the device's position as a grid of image buttons, each slot with a
 * caption and a distance label. setLayout walks the inflated layout and fills three parallel lists
 * in the order it meets the views; gotLocation ranks every camera by distance and keeps one per
 * button, and updateAllCams writes distance text into each slot and fetches images when the
 * nearest set changes. A handler reruns updateAllCams every 6 seconds from onResume until
 * onDetach. Unless Utils.isProInstalled reports true, only slot 0 loads an image or opens a
 * camera; the other slots show a lock or a dialog.
 */
package com.evvoto.RoadSnapshot.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvoto.RoadSnapshot.DAO.CamManager;
import com.evvoto.RoadSnapshot.License;
import com.evvoto.RoadSnapshot.Model.CamItem;
import com.evvoto.RoadSnapshot.R;
import com.evvoto.RoadSnapshot.Utils.BitmapUtils;
import com.evvoto.RoadSnapshot.Utils.Utils;
import com.evvoto.RoadSnapshot.ui.widget.AutoResizeTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GPSFragment extends Fragment implements View.OnClickListener{
	/**
	 * Indexed by slot: loadImage and updateMeter use the same index i into all three lists and
	 * into mClosest, so the order setLayout adds views in decides which camera each slot shows.
	 */
	private List<ImageButton> mIV = new ArrayList<ImageButton>();
	private List<AutoResizeTextView> mTV = new ArrayList<AutoResizeTextView>();
	private List<TextView> mMV = new ArrayList<TextView>();
	/**
	 * Starts as the no-op callbacks, so a click before onAttach or after onDetach does nothing.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;
	private static GPSFragment sInstance;
	private boolean mFirstLoad = true;
	
	private static Context mContext;
	
	/**
	 * Number of buttons given an id so far; the next one gets 10050 plus this count.
	 */
	private int mIBCount = 0;
	
	/**
	 * Time of the last accepted location from any provider, used to throttle network fixes.
	 */
	long mLastNetworkUpdate = 0;
	private Handler mHandler = new Handler();
	
	private CamManager mLocationList;
	Location mLastLocation;
	
	private int mDisplayWidth, mDisplayHeight;
	/**
	 * mClosest is the latest ranked list with one camera per button; mLastClosest is the list
	 * whose images were last loaded, compared by key to avoid refetching.
	 */
	private ArrayList<CamItem> mClosest, mLastClosest;

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		public void onCamClicked(CamItem cam);
	}
	
	/**
	 * Returns one shared instance, but replaces the static context on every call. onAttach replaces
	 * it too, with the activity, so a fragment the framework restores has it before onCreate.
	 */
	public static GPSFragment newInstance(Context c){
		mContext = c;
		if(sInstance == null){
			sInstance = new GPSFragment();
		}
		return sInstance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(mContext != null){
			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			
			// Tiles are half the screen width in portrait and a third in landscape, at a 4:3
			// ratio; a 1080-pixel-wide portrait display gives 540 by 540*240/320 = 405.
			if(mContext.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
				mDisplayWidth = display.getWidth()/2;
				mDisplayHeight = (int)Math.floor( (mDisplayWidth*240)/320);
			}else{
				//Config.ORIENTATION_LANDSCAPE
				mDisplayWidth = display.getWidth()/3;
				mDisplayHeight = (int)Math.floor( (mDisplayWidth*240)/320);
			}
			
			if(mLocationList == null){
				mLocationList = CamManager.getInstance(mContext);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		setHasOptionsMenu(true);
		
		View v = inflater.inflate(R.layout.cam_view_6, container, false);
		
		// Emptied so a recreated view does not append a second set of slots after the old view's
		// slots.
		mIV.clear();
		mTV.clear();
		mMV.clear();
		mIBCount = 0;
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) { 
		super.onViewCreated(view, savedInstanceState);
	    
		if (view instanceof FrameLayout){
			setLayout((ViewGroup) view);
	    }
	}
	
	@SuppressWarnings("deprecation")
	private void setLayout(ViewGroup v){
		View vi;
		ImageButton iv;
		int icount = v.getChildCount();
		for( int i=0; i < icount ; i++){
			vi = v.getChildAt(i);
			if(vi instanceof LinearLayout){
				setLayout((ViewGroup)vi);
			}else if(vi instanceof FrameLayout){
				setLayout((ViewGroup)vi);
			}else if(vi instanceof ImageButton){
				iv = (ImageButton)vi;
				// Only buttons still at -1 (no id) are taken, and each then gets an id, so a
				// second walk over the same views adds none twice; the third such button becomes
				// 10052.
				if(iv.getId()==-1){
					iv.setOnClickListener(this);
					// The first slot always shows the loading placeholder; later slots do only
					// when Utils.isProInstalled is true.
					if(mIBCount==0 || Utils.isProInstalled(getActivity())){
						iv.setImageResource(R.drawable.cam_loading);
					}
					iv.setLayoutParams(new LinearLayout.LayoutParams(mDisplayWidth, mDisplayHeight));
					iv.setId(10050+mIBCount);
					mIV.add(iv);
					mIBCount++;
				}
			}else if(vi instanceof AutoResizeTextView){
				mTV.add((AutoResizeTextView)vi);
			}else if(vi instanceof TextView){
				// Any other TextView is made visible and becomes that slot's distance label.
				vi.setVisibility(View.VISIBLE);
				mMV.add((TextView)vi);
			}
		}
	}
	
	public void gotLocation(Location location){
		// The identity check skips the same Location object delivered again.
		if(location != null && location != mLastLocation){
			//minimum 15 sec per network location
			if(location.getProvider().equals("network") && mLastNetworkUpdate+(1000*15) > System.currentTimeMillis()){
				return;
			}
			mLastNetworkUpdate = System.currentTimeMillis();
			mClosest =  getClosestLocation(location);
			updateAllCams();
			mLastLocation = location;
		}
	}
	
	private ArrayList<CamItem> getClosestLocation(Location location) {
		if(location == null) return null;
		ArrayList<CamItem> closecams = new ArrayList<CamItem>();
				        
		float lat = (float) location.getLatitude();
		float lon = (float) location.getLongitude();

		if(mLocationList == null){
			mLocationList = CamManager.getInstance(mContext);
		}
		List<CamItem> cam_items = mLocationList.getData();
		for (CamItem cam_item : cam_items) {
			// Each distance is stored on the item first, because the sort below ranks items
			// through CamItem.compareTo.
			cam_item.setDist(distFrom(lat, lon, cam_item.getLat(), cam_item.getLong()));
		}
		Collections.sort(cam_items, new FloatComparator());
		
		// Takes the first entry after sorting for each button, so the list length always equals
		// the slot count.
		int q = mIV.size();
		for (int cam=0;cam < q; cam++){
			closecams.add(cam_items.get(cam));
		}
		return closecams;
	}

	/**
	 * Haversine distance: the radius is in miles and 1609 converts miles to metres, so points one
	 * degree of latitude apart give about 69.09 miles, or about 111,170 m.
	 */
	public static float distFrom(float lat1, float lng1, float lat2, float lng2) {
		double earthRadius = 3958.75;
		double dLat = Math.toRadians(lat2-lat1);
		double dLng = Math.toRadians(lng2-lng1);
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
		           Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
		           Math.sin(dLng/2) * Math.sin(dLng/2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		double dist = earthRadius * c;
		int meterConversion = 1609;
		return (float) (dist * meterConversion);
    }
	
	
	private void updateAllCams(){
		if( mClosest == null ) return;
		String key;
		int q=0;
		try{
			q = mIV.size();
		}catch(IndexOutOfBoundsException e){
			View v = getView();
			if(v instanceof FrameLayout){
				mIV.clear();
				mTV.clear();
				mMV.clear();
				mIBCount = 0;
				setLayout((ViewGroup)v);
				q = mIV.size();
			}
		}
		// Same keys in the same order means the same cameras, so only distance labels change and
		// the loaded images stay.
		if(mLastClosest != null && arrayEquals(mLastClosest,mClosest)){
    		//update only distance text
    		for (int cam=0; cam < q; cam++){
            	try{
            		CamItem mc = mClosest.get(cam);
            		key = mc.getKey();
            		updateMeter( key, cam, mc.getChiDesc(), mc.getDist() );
            	}catch(IndexOutOfBoundsException e){
            		e.printStackTrace();
            		break;
            	}
            }
    	}
		// Runs on the first pass after onResume or when the nearest set changed. mLastClosest
		// advances only when every slot succeeds, so a failure retries on the next tick.
		if( mFirstLoad || !arrayEquals(mLastClosest,mClosest)){
	        try{
	    		for (int cam=0; cam < q; cam++){
	            	CamItem mc = mClosest.get(cam);
	            	key = mc.getKey();
	            	updateMeter( key, cam, mc.getChiDesc(), mc.getDist() );
	            	loadImage( key, cam, mc.getChiDesc(), mc.getDist() );
	            }
	            
	    		mLastClosest = mClosest;
	    		mFirstLoad = false;
	        }catch(IndexOutOfBoundsException e){
	        	e.printStackTrace();
	        }
	    }
	}
	
	/**
	 * Compares keys position by position over the length of arr1. A null list counts as different,
	 * so the first ranking always reloads.
	 */
	public boolean arrayEquals(ArrayList<CamItem> arr1, ArrayList<CamItem> arr2){
		if(arr1 == null) return false;
		if(arr2 == null) return false;
		
		int x = 0;
		for (CamItem item : arr1){
			if(! item.getKey().equals(arr2.get(x).getKey())){
				return false;
			}
			x++;
		}
		
		return true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    setUserVisibleHint(true);    
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Makes the next updateAllCams refetch the images even if the nearest set has not changed.
		mFirstLoad = true;
		mHandler.postDelayed(mReloadCams, 500);
	}
	
	Runnable mReloadCams = new Runnable(){
		@Override
		public void run() {
			// Drops any pending copy before posting again, so repeated posts collapse into one
			// 6-second chain.
			mHandler.removeCallbacks(mReloadCams);
			updateAllCams();
			mHandler.postDelayed(mReloadCams, 6000);
		}
	};
	
	/**
	 * Clears each button's image and detaches its drawable's callback.
	 */
	public void recycleBmp(){
		for(ImageView iv : mIV){
			BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
			iv.setImageBitmap(null);
			bd.setCallback(null);
		}
	}
	
	private void updateMeter(String key, final int pos, String desc, float dist) {
		String meter;
		
		// 1500 m becomes "1.50km"; 999 m stays "999m".
		if ( dist > 999 ){ 
			meter = String.format( "%.2f", dist/1000 ) +"km";
		}else{
			meter = String.format( "%.0f", dist ) +"m";
		}
		mMV.get(pos).setText( meter );
	}
	
	private void loadImage(final String key, final int pos, String desc, float dist) {
		mTV.get(pos).setText(desc);
		//not load image if not pro and not the first cam
		if( pos != 0 && !Utils.isProInstalled(mContext)){
			mIV.get(pos).setImageResource(R.drawable.icon_lock);
		}else if(!TextUtils.isEmpty(key)){
			// The callback writes into the slot by its captured position once the fetch finishes,
			// unless the slot has moved on to another camera. A null result leaves the current image.
			BitmapUtils.fetchImageWithTimeCheck(mContext, "http://tdcctv.data.one.gov.hk/"+key+".JPG", key, null, null, new BitmapUtils.OnFetchCompleteListener(){
				public void onFetchComplete(Object cookie, Bitmap result){
					if( result != null && key.equals(mClosest.get(pos).getKey())){
						mIV.get(pos).setImageBitmap( result );
						mIV.get(pos).setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
					}
				}
			});
		}
	}
	
	/**
	 * Ordering comes from CamItem.compareTo; getClosestLocation keeps the leading entries of this
	 * sort.
	 */
	public class FloatComparator implements Comparator<CamItem>{
		@Override
		public int compare(CamItem o1, CamItem o2) {
			return o1.compareTo(o2);
		}
	}

	/**
	 * The positive button opens License only when Utils.isOnline is true, otherwise it shows a
	 * no-connection toast; the negative button just closes the dialog.
	 */
	DialogInterface.OnClickListener paidDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
            	if(Utils.isOnline(getActivity())){
            		startActivity(new Intent(getActivity(),License.class));
            	}else{
            		Toast toast = Toast.makeText(getActivity(), getText(R.string.no_connection), Toast.LENGTH_LONG);
            		toast.show();
            	}
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            }
        }
	};
	
	@Override
	public void onClick(View v) {
		int cam = 0;
		// Finds the clicked button's slot index, which is also its index in mClosest.
		for(ImageButton iv : mIV){
			if (v.getId() == iv.getId()) {
				// Only a slot whose camera has a non-empty key responds.
				if (mClosest != null && mClosest.get(cam) != null && mClosest.get(cam).getKey() != null && !mClosest.get(cam).getKey().equals("")) {
					//for 2nd photo onward only available for PRO version
					if(cam==0 || Utils.isProInstalled(getActivity())){
						mCallbacks.onCamClicked(mClosest.get(cam));
					}else{
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setIcon(android.R.drawable.ic_dialog_info)
								.setTitle(R.string.paid_only)
								.setMessage(R.string.paid_only_gps_desc)
								.setCancelable(false)
								.setPositiveButton(R.string.paid_OK, paidDialogClickListener)
								.setNegativeButton(R.string.Cancel, paidDialogClickListener)
								.show();				
					}
				}
				break;
			}
			cam++;
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	
		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		
		mCallbacks = (Callbacks) activity;
		// Replaces the static context with the attached activity, which CamManager and the image
		// fetch use.
		mContext = activity;
	}	
	
	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
		
		// Stops the refresh loop that onResume started.
		mHandler.removeCallbacks(mReloadCams);
	}
	
	private static Callbacks sDummyCallbacks = new Callbacks(){
		@Override
		public void onCamClicked(CamItem cam) {
		}
	};
	
}
