/*
 * Shows one traffic-camera still, chosen by the "key" extra, in a dialog-style activity, and
 * offers three actions. Share fetches a static map around the lat/long extras and stacks it under
 * the locally cached camera image in a 320x480 bitmap. It writes that bitmap as a JPEG under
 * Pictures/RoadSnapshot on a background task, then opens a share chooser. Set lists the saved
 * camera slots and returns the chosen slot with the "index" extra through setResult. Any other
 * click, including the background and Cancel, closes the screen.
 */
package com.evvoto.RoadSnapshot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvoto.RoadSnapshot.Adapter.SavedCamAdapter;
import com.evvoto.RoadSnapshot.DAO.CamManager;
import com.evvoto.RoadSnapshot.Utils.BitmapUtils;
import com.evvoto.RoadSnapshot.Utils.Utils;
import com.evvoto.RoadSnapshot.ui.MapFragment;
import com.evvoto.RoadSnapshot.ui.PagerFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class CamPreview extends Activity implements View.OnClickListener {

	private TextView mTv;
	private ImageView mIV;
	private Button mBtnShare;
	private Button mBtnCancel;
	private Button mBtnSet;
	private String mKey;
	private String mTitle;
	private ProgressDialog mDialog;
	private SavedCamAdapter mListAdapter;
	private CamManager mLocationList;
	private float mLat, mLong;
	private int mIndex;
	private float mZoom;
	LinearLayout mapcancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map_dialog);
		mLocationList = CamManager.getInstance(CamPreview.this);

		/* set up the association between current location and cam location */
		String[] camKeyString = mLocationList.getCamKeyString();
		// Builds a description label for each of 30 slots. getCamKeyString must therefore return
		// at least 30 entries, or this loop throws.
		String[] key_string_array = new String[30];
		for (int pos = 0; pos < 30; pos++) {
			key_string_array[pos] = Cams.getDescByCam(CamPreview.this,
					camKeyString[pos]);
		}

		mListAdapter = new SavedCamAdapter(CamPreview.this,
				R.layout.cam_list_item, mLocationList.getCamPage());
		mListAdapter.setLocation(key_string_array);

		LinearLayout mBg = (LinearLayout) findViewById(R.id.bg);
		// The background has no id of its own in onClick, so tapping it falls to the else branch
		// and finishes the activity.
		mBg.setOnClickListener(this);

		mTv = (TextView) findViewById(R.id.tv);
		mIV = (ImageView) findViewById(R.id.iv);
		mBtnShare = (Button) findViewById(R.id.btnShare);
		mBtnShare.setOnClickListener(this);
		mBtnCancel = (Button) findViewById(R.id.btnCancel);
		mBtnCancel.setOnClickListener(this);
		mBtnSet = (Button) findViewById(R.id.btnSet);
		mBtnSet.setOnClickListener(this);

		Intent i = getIntent();
		mKey = i.getStringExtra("key");
		mTitle = i.getStringExtra("title");
		// Missing extras default to -1 for index, latitude and longitude, and to 17 for the zoom
		// level.
		mIndex = i.getIntExtra("index", -1);
		mLat = i.getFloatExtra("lat", -1);
		mLong = i.getFloatExtra("long", -1);
		mZoom = i.getFloatExtra("zoomlevel", 17);
		mTv.setText(i.getStringExtra("title"));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// calculate the screen size
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// In portrait, the image is sized to the screen width minus 6 pixels, with the height
			// kept at a 320:240 ratio. For example, a width of 720 gives 714 × 240 / 320 = 535,
			// because integer division has already truncated before Math.floor runs.
			int displayWidth = display.getWidth() - 6;
			int newHeight = (int) Math.floor(displayWidth * 240 / 320);
			mIV.setLayoutParams(new LinearLayout.LayoutParams(displayWidth,
					newHeight));
		}
		loadImage(mKey);

	}

	/**
	 * Does nothing for an empty key. The listener only replaces the image when the fetch returns a
	 * bitmap, so a failed fetch leaves the view as it was.
	 */
	private void loadImage(String cctv) {
		if (!TextUtils.isEmpty(cctv)) {
			String url = "http://tdcctv.data.one.gov.hk/" + cctv + ".JPG";
			BitmapUtils.fetchImageWithTimeCheck(CamPreview.this, url, cctv,
					null, null, new BitmapUtils.OnFetchCompleteListener() {
						@Override
						public void onFetchComplete(Object cookie, Bitmap result) {
							if (result != null)
								mIV.setImageBitmap(result);
						}
					});

		}
	}

	private void saveImage(final Bitmap bmp, final File f) {
		// Compressing and writing run off the UI thread. After a write failure, logged, nothing is
		// shared.
		new AsyncTask<String, Void, File>() {
			@Override
			protected File doInBackground(String... params) {
				try (FileOutputStream bos = new FileOutputStream(f)) {
					bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
					bos.flush();
				} catch (final FileNotFoundException e) {
					e.printStackTrace();
					return null;
				} catch (final IOException e) {
					e.printStackTrace();
					return null;
				}
				return f;
			}

			@Override
			protected void onPostExecute(File f) {
				// The composed bitmap is recycled whether or not the write succeeded, since
				// nothing uses it after this point.
				if (bmp != null)
					bmp.recycle();
				if (f == null)
					return;
				// Shares the written file by a file Uri, with the camera title as the subject.
				Intent share = new Intent(Intent.ACTION_SEND);
				share.putExtra(Intent.EXTRA_SUBJECT, mTitle);
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
				share.setType("image/jpeg");
				startActivity(Intent.createChooser(share, getText(R.string.share)));
			}
		}.execute();
	}

	@SuppressLint("NewApi")
	private Bitmap getBitmap(Context context, String key) {
		File f;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			f = new File(CamPreview.this.getExternalCacheDir(), key + ".tmp");
		else
			f = new File(Environment.getExternalStorageDirectory(),
					"/Android/data/"
							+ context.getApplicationInfo().packageName
							+ "/cache/" + key + ".tmp");
		return PagerFragment.decodeFile(f);
	}

	@Override
	public void onClick(View v) {
		final int m_click = v.getId();
		// Sharing needs a network connection. Offline, only a toast is shown and no dialog is
		// opened.
		if (m_click == R.id.btnShare) {
			if (Utils.isOnline(this)) {
				mDialog = ProgressDialog.show(this, "",
                        "Loading. Please wait...", true);
				// Requests a 320x240 map centred on the camera's coordinates, with a red marker at
				// the same point. The zoom is truncated to an int, so 16.7 becomes 16.
				String s_map = "http://maps.googleapis.com/maps/api/staticmap?size=320x240&maptype=mobile&sensor=false&key="
						+ "YOUR_GOOGLE_MAPS_API_KEY"
						+ "&zoom="
						+ (int) mZoom
						+ "&center="
						+ mLat
						+ ","
						+ mLong
						+ "&markers=color:red%7C"
						+ mLat
						+ ","
						+ mLong;
				BitmapUtils.fetchMap(this, s_map, mKey, "" + (int) mZoom, new BitmapUtils.OnFetchCompleteListener() {
					@Override
					public void onFetchComplete(Object cookie, Bitmap b) {
						if (b != null) {
							// The map is drawn from y=240, filling the lower half (rows 240–479).
							// The camera image, when present, is drawn from the top-left corner,
							// so a 320x240 image fills the upper half.
							int fullWidth = 320;
							int fullHeight = 480;
							Bitmap mResultBmp = Bitmap.createBitmap(fullWidth,
									fullHeight, Bitmap.Config.ARGB_8888);
							Canvas cv = new Canvas(mResultBmp);
							cv.drawBitmap(b, 0f, 240, null);
							Bitmap bitmap = getBitmap(CamPreview.this, mKey);
							// the cached camera image may not exist yet
							if (bitmap != null)
								cv.drawBitmap(bitmap, 0f, 0f, null);
							cv.save(Canvas.ALL_SAVE_FLAG);
							cv.restore();
							if (bitmap != null)
								bitmap.recycle();
							// The file name comes from the current time down to the second, in the
							// form RS_yyyyMMdd_kkmmss.jpg, where kk is the hour in the range 1–24.
							String fileName = "RS_"
									+ DateFormat.format("yyyyMMdd_kkmmss",
											new Date()) + ".jpg";
							String path = Environment
									.getExternalStorageDirectory()
									+ File.separator
									+ "Pictures"
									+ File.separator
									+ "RoadSnapshot"
									+ File.separator + fileName;
							File f = new File(path);
							// Creates the RoadSnapshot picture directory on first use so that the
							// FileOutputStream can open the file.
							if (!f.exists())
								f.getParentFile().mkdirs();
							saveImage(mResultBmp, f);
						}
						// Dismissed once the save is started, or the map could not be had. Writing
						// and sharing continue in the background task.
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.dismiss();
							mDialog = null;
						}
					}
				});
			} else {
				Toast.makeText(this, getText(R.string.no_connection),
						Toast.LENGTH_LONG).show();
			}
		} else if (m_click == R.id.btnSet) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_cam_position);
			// Choosing an entry returns the picked position as "setpos" with the original "index".
			// The intent only carries these extras back through setResult and is never started.
			builder.setAdapter(mListAdapter,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int pos) {
							Intent i = new Intent(CamPreview.this
									.getBaseContext(), MapFragment.class);
							i.putExtra("setpos", pos);
							i.putExtra("index", mIndex);
							setResult(Activity.RESULT_OK, i);
							finish();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			// Reached for the Cancel button and the background layout.
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a loading dialog that is still showing, for example when the activity is
		// destroyed before the map fetch completes.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			mDialog = null;
		}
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
