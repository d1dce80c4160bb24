/*
 * Shows a still image from a road camera that the user picks with two spinners: a region and then
 * a camera within that region. onResume reads saved positions from the default shared preferences.
 * If the language changed, onResume also reloads the CamManager data behind a progress dialog,
 * polling until loading ends, and then LoadData builds the adapters and restores the selections.
 * Picking a region runs SetAdapterATask, which refills the shared key and description lists behind
 * the camera spinner; picking a camera runs SetAdapterBTask, which fetches that camera's image and
 * saves the positions. Tapping the image opens a full-size overlay, rotated in portrait, that a
 * tap or Back closes.
 */
package com.evvoto.RoadSnapshot;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.evvoto.RoadSnapshot.DAO.CamManager;
import com.evvoto.RoadSnapshot.Model.CamItem;
import com.evvoto.RoadSnapshot.Utils.BitmapUtils;
import com.evvoto.RoadSnapshot.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SingleCam extends Activity implements AdapterView.OnItemSelectedListener,
		View.OnClickListener
{
	private String _APP_TAG = "SingleCam";
	private AdView adView;

	/*
	 * Preference Setting
	 */
	private SharedPreferences mPrefs;

	/**
	 * Key and description of the selected camera, always set together from the same list index;
	 * mDesc becomes the caption only when an image for the key arrives.
	 */
	private String mKey;
	private String mDesc;
	private String mLastKey;

	private String mLastLocalePref;
	private String mLocale;
	private String mLocalePref;
	private Bitmap mImage;

	/**
	 * Created on the UI thread during construction, so the runs posted to it for polling execute
	 * on the UI thread.
	 */
	private Handler mHandler = new Handler();

	private CamManager mLocationList;
	private ProgressDialog mDialog;
	private TextView mAreaName;
	private Button mBtnRefresh;
	private ImageButton mBtnLast;
	private ImageButton mBtnNext;
	private ImageView mView;
	private Spinner mMap;
	private Spinner mArea;
	
	private ArrayAdapter<String> mAdapterMap = null;
	private ArrayAdapter<String> mAdapterArea = null;
	
	private int mLastMapPos = 0;
	private int mLastAreaPos = 0;
	/**
	 * mKeyValue and mDescValue are parallel: index i in both comes from the same CamItem.
	 * mDescValue is the list mAdapterArea displays, so it is cleared and refilled in place rather
	 * than replaced.
	 */
	private List<String> mKeyValue = new ArrayList<String>();
	private List<String> mDescValue = new ArrayList<String>();
	
	private ImageView mFullView;
	/**
	 * True until the first region refill, so the saved camera position is restored once; every
	 * later region change starts at the first camera.
	 */
	private boolean mFirstLoad = true;
	/**
	 * Holds only the rotated copy made for portrait, which is recycled when the overlay closes;
	 * mImage is shown directly otherwise.
	 */
	private Bitmap mFull = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which is why this call comes
		// first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.single_cam);

		setProgressBarIndeterminateVisibility(false);
		
		adView = (AdView) this.findViewById(R.id.adView);
		if (!Utils.isProInstalled(this)) {
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		} else {
			adView.setVisibility(View.GONE);
		}
		
		mLocale = Language.getLanguage(this);
		// Starting equal to the current language means the first onResume does not reload data;
		// only a language change while the activity was away does.
		mLastLocalePref = mLocale;
		
		mLocationList = CamManager.getInstance(this);
		
		mAreaName = (TextView) findViewById(R.id.mAreaName);
		mBtnLast = (ImageButton) findViewById(R.id.mBtnLast);
		mBtnNext = (ImageButton) findViewById(R.id.mBtnNext);
		mBtnLast.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);
		
		mBtnRefresh = (Button) findViewById(R.id.mBtnRefresh);

			mBtnRefresh.setOnClickListener(this);

		mMap = (Spinner) findViewById(R.id.mMap);
		mArea = (Spinner) findViewById(R.id.mArea);

		mMap.setOnItemSelectedListener(this);
		mArea.setOnItemSelectedListener(this);

		mView = (ImageView) findViewById(R.id.mView);
		mView.setOnClickListener(this);
		
		mFullView = (ImageView) findViewById(R.id.mFullView);
		mFullView.setVisibility(ImageView.GONE);
		mFullView.setOnClickListener(this);
		
	}

	private void LoadData()
	{
		
		try
		{
			mAdapterMap = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mLocationList.getRegionArray());
			mAdapterMap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			// Region positions are looked up by their string form, so with mLastMapPos 2 the key
			// is "2".
			List<CamItem> feedArray = mLocationList.getData(mLocationList.getRegionPos().get(""+mLastMapPos));
			mKeyValue.clear();
			mDescValue.clear();
			for (CamItem item : feedArray)
			{
				mKeyValue.add(item.getKey());
				mDescValue.add(item.getChiDesc());
			}
			
			mAdapterArea = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mDescValue);
			mAdapterArea.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			mMap.setAdapter(mAdapterMap);
			mArea.setAdapter(mAdapterArea);
			
		} catch (IndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}
		
		/*
		 * Set Last Map Pos from Preference
		 */
		try
		{
			// Saved positions are clamped: a saved region position of 5 with only 3 regions falls
			// back to 0.
			if (mMap.getCount() > mLastMapPos)
			{
				mMap.setSelection(mLastMapPos);
			} else
			{
				mMap.setSelection(0);
			}
		} catch (IndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}
		
		/*
		 * Set Last Area Pos from Preference
		 */
		try
		{
			if (mArea.getCount() > mLastAreaPos)
			{
				mArea.setSelection(mLastAreaPos);
			} else
			{
				mArea.setSelection(0);
			}
		} catch (IndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> v, View arg1, int pos, long arg3)
	{
		switch (v.getId())
		{
			case R.id.mMap :
				// Setting an adapter also fires this callback, so the region lists are refilled
				// only when they are empty or the region differs from the last applied one.
				if ((mKeyValue.size() <= 0) || (pos != mLastMapPos))
				{
					SetAdapterATask taska = new SetAdapterATask();
					taska.execute(pos);
				}
				break;
			case R.id.mArea :
				// Every camera selection starts a load, including the one fired after a region
				// refill or a Last/Next press.
				SetAdapterBTask taskb = new SetAdapterBTask();
				taskb.execute(pos);
				break;
		}
	}

	/**
	 * Runs after each camera pick; commit writes the three values synchronously.
	 */
	private void SetPref()
	{
		if (mPrefs != null)
		{
			SharedPreferences.Editor ed = mPrefs.edit();
			
			ed.putString("mLastKey", mLastKey);
			ed.putInt("mLastMapPos", mLastMapPos);
			ed.putInt("mLastAreaPos", mLastAreaPos);
			
			/*
			 * Write all preferences
			 */
			ed.commit();
		}
	}
	
	private void loadImage(String key)
	{
		if (!TextUtils.isEmpty(key))
		{
			setProgressBarIndeterminateVisibility(true);
			
			if (!TextUtils.isEmpty(key))
			{
				
				// On a null result the listener does nothing, so the previous image and caption
				// stay on screen.
				BitmapUtils.fetchImageWithTimeCheck(this,
						"http://tdcctv.data.one.gov.hk/"+ key +".JPG",
						key,
						null,
						null,
						new BitmapUtils.OnFetchCompleteListener()
						{

							@Override
							public void onFetchComplete(Object cookie, Bitmap result)
							{
								if (result != null)
								{
									mImage = result;
									mView.setImageBitmap(mImage);
									// The caption comes from mDesc as it is when the image
									// arrives, not as it was when the fetch began.
									mAreaName.setText(mDesc);
									setProgressBarIndeterminateVisibility(false);
								}
							}
						}
				);
			}
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.mFullView :
				// Only mFull is recycled here, because in landscape the overlay shows mImage
				// itself, which stays in use by mView.
				mFullView.setImageBitmap(null);
				mFullView.setVisibility(ImageView.GONE);
				if (mFull != null)
				{
					mFull.recycle();
					mFull = null;
				}
				break;
			case R.id.mView :
				if (mImage != null)
				{
					if (this.getResources().getConfiguration().orientation
							 == Configuration.ORIENTATION_PORTRAIT)
					{
						// In portrait the image is turned 90 degrees into a new bitmap with width
						// and height swapped, so a 640x480 frame becomes 480x640.
						Matrix matrix = new Matrix();
						matrix.postRotate(90);
						mFull = Bitmap.createBitmap(mImage, 0, 0, mImage.getWidth(), mImage.getHeight(), matrix, true);
						
						mFullView.setImageBitmap(mFull);
					} else
					{						
						mFullView.setImageBitmap(mImage);
					}
					
					mFullView.setVisibility(ImageView.VISIBLE);
				}
				break;
			case R.id.mBtnLast :
				// At the first camera pos is -1 and nothing happens; otherwise setSelection fires
				// onItemSelected, which loads the image.
				int pos = mArea.getSelectedItemPosition() - 1;
				if (pos >= 0)
				{
					try
					{
						if (mArea.getCount() > pos)
						{
							mArea.setSelection(pos);
						} else
						{
							mArea.setSelection(0);
						}
					} catch (IndexOutOfBoundsException e)
					{
						e.printStackTrace();
					}
				}
			break;
			case R.id.mBtnRefresh :
				if (mKey != "")
				{
					// Re-fetches the image for the currently selected camera key.
					loadImage(mKey);
				}
				break;
			case R.id.mBtnNext :
				// There is no wraparound: with 5 cameras and the last selected, pos is 5, which is
				// not below 5, so the selection is left as it is.
				pos = mArea.getSelectedItemPosition() + 1;
				
				try
				{
					if (pos < mArea.getCount())
					{
						if (mArea.getCount() > pos)
						{
							mArea.setSelection(pos);
						} else
						{
							mArea.setSelection(0);
						}
					}
				} catch (IndexOutOfBoundsException e)
				{
					e.printStackTrace();
				}
				break;
		}
	}

	private class SetAdapterBTask extends AsyncTask<Integer, Void, Integer>
	{

		/**
		 * Only echoes the position, so the real work runs in onPostExecute on the UI thread after
		 * a pass through the task queue.
		 */
		@Override
		protected Integer doInBackground(Integer... params)
		{
			return params[0];
		}

		@Override
		protected void onPostExecute(Integer pos)
		{
			// Read here on the UI thread, which alone refills the lists. A pick made before a region
			// change may lie past the new list; the region's own selection follows it.
			if (pos >= mKeyValue.size())
				return;
			mLastAreaPos = pos;
			mKey = mKeyValue.get(pos);
			mDesc = mDescValue.get(pos);
			
			// Kept separately from mKey so that SetPref can save it as the last viewed camera.
			mLastKey = mKey;
			loadImage(mKey);
			SetPref();
		}
	}
	
	/**
	 * Polls every 100 ms until CamManager finishes loading, then dismisses the dialog and rebuilds
	 * the spinners from the new data. removeCallbacks before reposting keeps at most one pending run.
	 */
	final Runnable mDialogDismissData = new Runnable()
	{
		@Override
		public void run()
		{
			if (mLocationList.isLoading())
			{
				mHandler.removeCallbacks(mDialogDismissData);
				mHandler.postDelayed(mDialogDismissData, 100);
			} else
			{
				if (mDialog.isShowing())
				{
					mDialog.dismiss();
				}
				
				// LoadData sets new adapters, which fires onItemSelected again for both spinners.
				mLocationList.getData();
				LoadData();
			}
		}
	};
	
	private class SetAdapterATask extends AsyncTask<Integer, Void, Integer>
	{

		@Override
		protected Integer doInBackground(Integer... params)
		{
			return params[0];
		}

		@Override
		protected void onPostExecute(Integer pos)
		{
			// mDescValue backs mAdapterArea, so it is refilled here on the UI thread.
			List<CamItem> feedArray = mLocationList.getData(mLocationList.getRegionPos().get(""+pos));
			mKeyValue.clear();
			mDescValue.clear();
			for (CamItem item : feedArray)
			{
				mKeyValue.add(item.getKey());
				mDescValue.add(item.getChiDesc());
			}
			// The list was mutated in place, so the adapter must be told to redraw it.
			mAdapterArea.notifyDataSetChanged();
			
			try
			{
				if (mFirstLoad)
				{
					mFirstLoad = false;
					
					if (mLastAreaPos > mDescValue.size())
					{
						mArea.setSelection(0);
					} else
					{
						if (mArea.getCount() > mLastAreaPos)
						{
							mArea.setSelection(mLastAreaPos);
						} else
						{
							mArea.setSelection(0);
						}
					}
				} else
				{
					mArea.setSelection(0);
				}
			} catch (IndexOutOfBoundsException e)
			{
				e.printStackTrace();
			}
			// Updated only after the refill, so onItemSelected compares new picks against the
			// region whose cameras are actually loaded.
			mLastMapPos = pos;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back first closes an open overlay and consumes the key; otherwise it takes its
			// default action.
			if (mFullView.getVisibility() == ImageView.VISIBLE)
			{
				mFullView.setImageBitmap(null);
				mFullView.setVisibility(ImageView.GONE);
				if (mFull != null)
				{
					mFull.recycle();
					mFull = null;
				}
				return true;
			}
			
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPause()
	{
		if (adView != null) {
			adView.pause();
		} 
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (adView != null) {
			adView.resume();
		} 
		
		// Saved positions are reread on every resume, before LoadData uses them below.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		if (mPrefs != null)
		{
			mLastKey = mPrefs.getString("mLastKey", "");
			mLastMapPos = mPrefs.getInt("mLastMapPos", 0);
			mLastAreaPos = mPrefs.getInt("mLastAreaPos", 0);
		}
		
		mLocale = Language.getLanguage(this);
		// On a language change, LoadData below still runs at once with the current data, and the
		// poll runs it again when loading finishes.
		if (!mLastLocalePref.equals(mLocale)) {
			mLastLocalePref = mLocale;
			
			mDialog = ProgressDialog.show(this, "",
					getText(R.string.dialog_load), true);
			mLocationList.LoadData(mLocale);
			mHandler.post(mDialogDismissData);
		}
		
		LoadData();
	}
	
	@Override
	protected void onDestroy() 
	{
		if (adView != null) {
			adView.destroy();
		} 

		// The fetched image is recycled only here, when the activity is being destroyed.
		if (mImage != null)
		{
			mImage.recycle();
			mImage = null;
		}
		// Drops any pending poll so it cannot run after the activity is destroyed, and the dialog
		// it would have dismissed.
		mHandler.removeCallbacks(mDialogDismissData);		
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
}
