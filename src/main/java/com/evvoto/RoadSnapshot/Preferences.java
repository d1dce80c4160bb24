/*
 * Runs a settings screen that picks a Google account and a language, and backs up or restores a
 * 5-page by 6-slot camera layout and a local history table through a remote service. Preference
 * clicks check for a chosen account, the pro install and a connection, then show a progress dialog
 * and start an AsyncTask that posts form data. On the UI thread, each task's onPostExecute calls
 * sendDone, getDone, historyParseJSON or failed, and these dismiss the shared mDialog. Cam restore
 * takes two steps: reviewRestore keeps the fetched backup in mJson until the user confirms twice.
 * Every slot is addressed by a key of the form "p<page>_<slot>", from "p0_0" to "p4_5".
 */
package com.evvoto.RoadSnapshot;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.evvoto.RoadSnapshot.Adapter.SavedCamAdapter;
import com.evvoto.RoadSnapshot.DAO.CamManager;
import com.evvoto.RoadSnapshot.Model.CamItem;
import com.evvoto.RoadSnapshot.Utils.DeviceUuidFactory;
import com.evvoto.RoadSnapshot.Utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Preferences extends PreferenceActivity implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {
	
	private static final String TAG = "Preferences";
	/**
	 * Formats the last-backup dates as yyyy-MM-dd; it is used only from UI-thread callbacks, so
	 * the shared instance is never formatted from two threads at once.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	
	private AccountManager mAccountManager;
	/**
	 * Every account of type "com.google" found in onCreate; their names become both the entries
	 * and the stored values of the account list.
	 */
	private Account[] mAccounts;
	private ListPreference mAccountPref;
	private ListPreference mLocalePref;
	private Preference mReset;
	private Preference mBackup;
	private Preference mRestore;
	private Preference mBackupHistory;
	private Preference mRestoreHistory;
	/**
	 * The one progress dialog in use; every path that dismisses it also nulls it, so a later
	 * callback's null/isShowing check skips the dismiss.
	 */
	private ProgressDialog mDialog;
	/**
	 * The cam backup last previewed by reviewRestore, kept until restoreClickListener applies it.
	 */
	private JSONObject mJson;
	/**
	 * CamManager singleton; callers treat a getPos result of -1 as "key not in the loaded list",
	 * otherwise it is an index into feedArray.
	 */
	private CamManager mLocationList;
	
	private SavedCamAdapter mListAdapter;
	/**
	 * Cam list that the getPos indices point into, so it has to be reloaded from CamManager after
	 * each LoadData, as mDialogDismissData does.
	 */
	private List<CamItem> feedArray = new ArrayList<CamItem>();
	
	private DataBaseHelper mDbHelper;
	
	private Handler mHandler = new Handler();
	/**
	 * Polls on the main thread every 100 ms until CamManager stops loading. It then dismisses the
	 * dialog, reloads feedArray and rewrites each saved slot with the description and coordinates
	 * from the newly loaded data. removeCallbacks before each postDelayed keeps only one poll
	 * pending.
	 */
	final Runnable mDialogDismissData = new Runnable() {
		public void run() {
			if ( mLocationList.isLoading() ) {
				mHandler.removeCallbacks(mDialogDismissData);
				mHandler.postDelayed(mDialogDismissData, 100);
			} else  {
				if ( mDialog != null && mDialog.isShowing() ) {
					mDialog.dismiss();
					mDialog = null;
				}
				
				feedArray = mLocationList.getData();
				
				// Five pages of six slots give the 30 keys that fit cam_key; x runs from 0 to 29
				// in page-major order, so "p1_2" lands at x = 8.
				int TotalPage = 5, TotalCamPerPage = 6;
				int x = 0, q, selectIndex;
				String[] cam_key = new String[30];
				
				// Refresh the saved cams with the newly loaded data
				for ( int page = 0; page < TotalPage; page ++ ) {
					for ( q = 0; q < TotalCamPerPage; q ++ ) {

						cam_key[x] = Cams.getKeyByCam(Preferences.this, "p"+page+"_"+q);
						// An empty key marks an unused slot, and that slot is left as it is.
						if ( !TextUtils.isEmpty(cam_key[x]) ) {
							selectIndex = mLocationList.getPos(cam_key[x]);
							
							CamItem fi = feedArray.get(selectIndex);
							Cams.setCam(Preferences.this, "p"+page+"_"+q, cam_key[x], fi.getChiDesc(), fi.getLat(), fi.getLong());
						}
						x++;
					}
				}
			}
		}
	};
	
	/**
	 * Only the positive button acts. It clears all 30 slots, then places the six default keys in
	 * page 4, slot x, with pin Cams.map_pin[x]; a default key not found in the list leaves its
	 * slot empty.
	 */
	DialogInterface.OnClickListener resetCamDataClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	        	String[] default_cam_key = new String[] {"K107F", "H215F", "K952F", "H802F", "K901F", "H702F"};
		
	    		// Reset Cam
	    		for ( int page = 0; page < 5; page ++ )
	    			for ( int q = 0; q < 6; q ++ )
	    				Cams.setCam(Preferences.this, "p"+page+"_"+q, "", "", 0, 0);
	    		
	    		int selectIndex;
	        	for ( int x = 0; x < 6; x ++ ) {
	    			// For example, default_cam_key[2] is written to "p4_2" and gets
	    			// Cams.map_pin[2] as its pin.
	    			selectIndex = mLocationList.getPos(default_cam_key[x]);
					if ( selectIndex != -1 ) {
						
						CamItem fi = feedArray.get(selectIndex);
						Cams.setCam(Preferences.this, "p4_"+x, default_cam_key[x], fi.getChiDesc(), fi.getLat(), fi.getLong());
						mLocationList.setRes(default_cam_key[x], Cams.map_pin[x]);
					}
	        	}
	        	Toast.makeText(Preferences.this, Preferences.this.getText(R.string.reset_cam_ok), Toast.LENGTH_LONG).show();
		            break;
	        }
	    }
	};
	
	/**
	 * Runs when the user accepts the warning that history rows already exist; from here on it is
	 * the same path that onPreferenceClick takes for an empty table, and the restore replaces the
	 * existing rows.
	 */
	DialogInterface.OnClickListener restoreHistoryDataClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which){
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	        	mDialog = ProgressDialog.show(Preferences.this, "", Preferences.this.getText(R.string.dialog_restore), true);
	    		
	    		GetHistoryData get_data = new GetHistoryData();
	    		get_data.execute();
		            break;
	        }
	    }
	};
	
	 /**
	  * OK in the backup preview uploads the cams. The empty-cam and empty-history error dialogs
	  * also use this listener, but they have only a negative button, so there it does nothing.
	  */
	 DialogInterface.OnClickListener backupDataClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which){
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	        	backupProcess("cam");
		            break;
	        }
	    }
	};
	
	/**
	 * OK in the paid-only dialog opens the License screen, but only when a connection is present;
	 * otherwise it shows a toast.
	 */
	DialogInterface.OnClickListener paidDialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which){
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	        	if ( Utils.isOnline(Preferences.this) )
	        		startActivity(new Intent(Preferences.this, License.class));
				else
					Toast.makeText(Preferences.this, Preferences.this.getText(R.string.no_connection), Toast.LENGTH_LONG).show();
		            break;
	        }
	    }
	};
	
	/**
	 * Second confirmation of a cam restore; it applies the backup that reviewRestore stored in
	 * mJson.
	 */
	DialogInterface.OnClickListener restoreClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which){
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	        	if ( mJson != null )
					camParseJSON(mJson);
		            break;
	        }
	    }
	};
	
	/**
	 * OK in the restore preview does not restore yet. It opens a non-cancelable warning whose OK
	 * goes on to restoreClickListener.
	 */
	DialogInterface.OnClickListener restoreDataClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which){
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	        	AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
	 	    	builder.setIcon(android.R.drawable.ic_dialog_alert)
				   		.setTitle(R.string.warning)
				   		.setMessage(R.string.restore_warning)
				   		.setCancelable(false)
						.setPositiveButton(R.string.OK, restoreClickListener)
						.setNegativeButton(R.string.Cancel, restoreClickListener)
						.show();
	        		break;
	        }
	    }
	};
	  
	/**
	 * Loads the preference layout, takes the cam list and opens the local database; an
	 * SQLException is rethrown, so the activity fails to create. It then wires the five action
	 * preferences, the language list and the account list to this class's listeners.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
        
        mLocationList = CamManager.getInstance(this);
        feedArray = mLocationList.getData();
        
        mDbHelper = new DataBaseHelper(this);
  		try {

  			mDbHelper.openDataBase();
  	 
  		}catch(SQLException sqle){
  	 
  			throw sqle;
  	 
  		}
        
        // lang and langCode are parallel: entry i is shown and value i is saved, so "English"
        // stores "en"; refreshResource receives that code.
        CharSequence[] lang = { "Auto", getText(R.string.lang_tc), "English"};
        CharSequence[] langCode = {"auto", "zh", "en"};
        
        mBackup = findPreference("backup");
        mBackup.setOnPreferenceClickListener(this);
        mRestore = findPreference("restore");
        mRestore.setOnPreferenceClickListener(this);
        mBackupHistory = findPreference("backup_history");
        mBackupHistory.setOnPreferenceClickListener(this);
        mRestoreHistory = findPreference("restore_history");
        mRestoreHistory.setOnPreferenceClickListener(this);
        mReset = findPreference("reset_cam");
        mReset.setOnPreferenceClickListener(this);
        mLocalePref = (ListPreference) findPreference("locale");
        mLocalePref.setEntryValues(langCode);
        mLocalePref.setEntries(lang);
        mLocalePref.setOnPreferenceChangeListener(this);
        
        mAccountManager = AccountManager.get(this);
        mAccounts = mAccountManager.getAccountsByType("com.google");
        
        // acc serves as both entries and values, so the saved preference value is the account
        // name, which the upload tasks send as "email".
        CharSequence[] acc = new CharSequence[mAccounts.length];
        int x = 0;
        for (Account account : mAccounts) {
        	acc[x] = account.name;
        	x ++;
        }

        // Captures the account count for the click listener below; with no Google account, a click
        // shows the no_id dialog and returns false.
        final int q = x;
		mAccountPref = (ListPreference) findPreference("list_account");
		mAccountPref.setEntryValues(acc);
		mAccountPref.setEntries(acc);
		mAccountPref.setOnPreferenceChangeListener(this);
		mAccountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if ( q == 0 ) {
					new AlertDialog.Builder(Preferences.this)
						    .setTitle(R.string.no_id)
						    .setMessage(R.string.no_id_msg)
						    .setIcon(android.R.drawable.ic_dialog_alert)
						    .setNegativeButton(android.R.string.cancel, null)
						    .show();
					return false;
				}
				return true;
			}
		});
    }
	
	/**
	 * Fills each summary from its resource format string with the current entry or last-backup
	 * date, and registers the change listener that onPause removes. The pro-installed notice shows
	 * once: "licenceshowmsg" is set to "true" before the dialog opens.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        
        mAccountPref.setSummary(String.format((String)getText(R.string.account), mAccountPref.getEntry()));
        mLocalePref.setSummary(String.format((String)getText(R.string.language), mLocalePref.getEntry()));
        mBackup.setSummary(String.format((String)getText(R.string.last_bckup), Utils.getVar(this, "last_backup_date")));
        mBackupHistory.setSummary(String.format((String)getText(R.string.last_bckup), Utils.getVar(this, "last_backup_history_date")));
        
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        
        if ( Utils.isProInstalled(this) && !Utils.getVar(this, "licenceshowmsg").equals("true") ) {
        	Utils.setVar(this, "licenceshowmsg", "true");
			new AlertDialog.Builder(this)
			   		.setIcon(android.R.drawable.ic_dialog_info)
			   		.setTitle(R.string.paid_success_title)
			   		.setMessage(R.string.paid_success_desc)
			   		.setCancelable(true)
			   		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			    	    @Override
			    	    public void onClick(DialogInterface dialog, int which){
			    	        	dialog.dismiss();
			    	    }
			    	})
					.show();
		}
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    /**
     * Shows a loading dialog, asks CamManager to reload in the chosen language code, and starts
     * the poll that ends the dialog once loading stops.
     */
    private void refreshResource(String val) {
    	mDialog = ProgressDialog.show(this, "", getText(R.string.dialog_load), true);
    	// Re-load data
		mLocationList.LoadData(val);
		mHandler.post(mDialogDismissData);
    }
    
    /**
     * Fires after a value has been saved, so on this screen its plain-text summaries replace the
     * ones that onPreferenceChange set from resources.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        if (key.equals("list_account")) {
        	mAccountPref.setSummary("Account: "+mAccountPref.getEntry());
        } else if (key.equals("locale")) {
        	mLocalePref.setSummary("Language: "+mLocalePref.getEntry());
        } else if (key.equals("backup")) {
        	// A change to the "backup" key records today's date as the last cam backup.
        	Calendar now = Calendar.getInstance();
        	String date = sdf.format(now.getTimeInMillis());
        	
	        Utils.setVar(this, "last_backup_date", date);
	        mBackup.setSummary("Last backup: "+ date);
        }
    }

	/**
	 * Always returns true, so every new value is accepted and saved; only a locale change reloads
	 * the cam data.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		
		String val = (String) newValue;
		if ( preference.getKey().equals("list_account") ) {
			mAccountPref.setSummary(String.format((String)getText(R.string.account), mAccountPref.getEntry()));
		} else if ( preference.getKey().equals("locale") ) {
			mLocalePref.setSummary(String.format((String)getText(R.string.language), mLocalePref.getEntry()));
			refreshResource(val);
		} else if ( preference.getKey().equals("backup") ) {
        	Calendar now = Calendar.getInstance();
        	String date = sdf.format(now.getTimeInMillis());
        	
	        Utils.setVar(this, "last_backup_date", date);
			mBackup.setSummary(String.format((String)getText(R.string.last_bckup), date));
		}
		return true;
	}
    
    /**
     * Non-cancelable prompt shown when a backup or restore is tried without the pro install.
     */
    private void paidOnlyDialog() {
    	new AlertDialog.Builder(this)
		   		.setIcon(android.R.drawable.ic_dialog_info)
		   		.setTitle(R.string.paid_only)
		   		.setMessage(R.string.paid_only_desc)
		   		.setCancelable(false)
				.setPositiveButton(R.string.paid_OK, paidDialogClickListener)
				.setNegativeButton(R.string.Cancel, paidDialogClickListener)
				.show();
    }

	/**
	 * Shared click handler for the five action preferences. Any click, "reset_cam" included, first
	 * needs a chosen account. Each network action then needs the pro install and a connection, and
	 * an empty or non-empty state picks between an error, a warning or starting the task. Returns
	 * true in every case except the missing account.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		
		if ( TextUtils.isEmpty(mAccountPref.getEntry()) ) {
			Toast.makeText(this, getText(R.string.no_login_id), Toast.LENGTH_LONG).show();
			return false;
		}
		
		if ( preference.getKey().equals("backup") ) {
			
			if ( Utils.isProInstalled(this) ) {
			
				if ( Utils.isOnline(this) ) {
					
					AlertDialog.Builder builder;
					AlertDialog alert;
					// With at least one cam set, the preview shows the 30 slot descriptions in the
					// order of CamManager's cam key strings before the user confirms the upload.
					if ( Cams.isAnyCamSet(this) ) {
						builder = new AlertDialog.Builder( new ContextThemeWrapper(this, Utils.getTheme(true)) );

						String[] camKeyString = mLocationList.getCamKeyString();
						// The loop reads 30 entries, so getCamKeyString must return at least 30.
						String[] key_string_array = new String[30];
						for ( int pos = 0; pos < 30; pos ++ )
							key_string_array[pos] = Cams.getDescByCam(this, camKeyString[pos]);
						
						mListAdapter = new SavedCamAdapter(this, R.layout.cam_list_item, mLocationList.getCamPage());
						mListAdapter.setLocation(key_string_array);
						
						builder.setTitle(R.string.backup_this_cam);
						builder.setAdapter(mListAdapter, null);
						builder.setPositiveButton(R.string.OK, backupDataClickListener);
						builder.setNegativeButton(R.string.Cancel, backupDataClickListener);
					} else {
						builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.error);
						builder.setMessage(R.string.empty_cam);
						builder.setNegativeButton(R.string.Cancel, backupDataClickListener);
					}
					alert = builder.create();
					alert.show();
				}
				else
					Toast.makeText(this, getText(R.string.no_connection), Toast.LENGTH_LONG).show();
			} else
				paidOnlyDialog();
			
		} else if ( preference.getKey().equals("restore") ) {
				
			if ( Utils.isProInstalled(this) ) {
				if ( Utils.isOnline(this) ) {
					mDialog = ProgressDialog.show(this, "", getText(R.string.dialog_restore), true);
					
					GetCamData get_data = new GetCamData();
					get_data.execute();
				}
				else
					Toast.makeText(this, getText(R.string.no_connection), Toast.LENGTH_LONG).show();
			} else
				paidOnlyDialog();
			
		} else if ( preference.getKey().equals("backup_history") ) {
			
			if ( Utils.isProInstalled(this) ) {
				if ( Utils.isOnline(this) ) {
					// History is uploaded only when the table has rows; with none, an error dialog
					// is shown and no request is made.
					if ( mDbHelper.db_query_history_size() > 0 ) {
						backupProcess("history");
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.error);
						builder.setMessage(R.string.empty_history);
						builder.setNegativeButton(R.string.Cancel, backupDataClickListener);
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
				else
					Toast.makeText(this, getText(R.string.no_connection), Toast.LENGTH_LONG).show();
			} else
				paidOnlyDialog();
		
		} else if ( preference.getKey().equals("restore_history") ) {
				
			if ( Utils.isProInstalled(this) ) {
				if ( Utils.isOnline(this) ) {
					// An empty table is restored straight away; a non-empty one first gets a
					// warning, because historyParseJSON deletes every existing row.
					if ( mDbHelper.db_query_history_size() == 0 ) {
						
						mDialog = ProgressDialog.show(this, "", getText(R.string.dialog_restore), true);
						
						GetHistoryData get_data = new GetHistoryData();
						get_data.execute();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.warning);
						builder.setMessage(R.string.not_empty_history);
						builder.setPositiveButton(R.string.OK, restoreHistoryDataClickListener);
						builder.setNegativeButton(R.string.Cancel, restoreHistoryDataClickListener);
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
				else
					Toast.makeText(this, getText(R.string.no_connection), Toast.LENGTH_LONG).show();
			} else
				paidOnlyDialog();
			
		} else if ( preference.getKey().equals("reset_cam") ) {
    		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.warning);
			builder.setMessage(R.string.reset_cam_alert);
			builder.setPositiveButton(R.string.OK, resetCamDataClickListener);
			builder.setNegativeButton(R.string.Cancel, resetCamDataClickListener);
			AlertDialog alert = builder.create();
			alert.show();
    	}
		return true;
	}

  	/**
  	 * Shows a progress dialog and starts the upload.
  	 * @param type cam/history
  	 */
	private void backupProcess(String type) {
		mDialog = ProgressDialog.show(this, "", getText(R.string.dialog_load), true);
		
		if ( type.equals("cam") ) {
			SendData send_data = new SendData();
			send_data.execute();
		} else {
			PostData postData = new PostData();
			postData.execute();
		}
	}

  	/**
  	 * Called on the UI thread by GetCamData. A null backup (network or parse failure) and a backup
  	 * whose 30 slots are all empty both end in the same empty_cam error; anything else goes to the
  	 * preview.
  	 */
  	void getDone( JSONObject json ) {
  		if ( mDialog != null && mDialog.isShowing() ) {
  			mDialog.dismiss();
  			mDialog = null;
		}
  		if ( json != null && !isBackupEmpty(json) ) { 
  			reviewRestore(json);
  		} else {
  			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error);
			builder.setMessage(R.string.empty_cam);
			builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
  		}
	}
	
	/**
	 * Builds the preview from the backup's slot keys. A key missing from the cam list shows as a
	 * blank row. Because the loop stops at the first missing JSON key, every later row stays null.
	 * The backup is kept in mJson for the confirm step.
	 */
	private void reviewRestore( JSONObject json) {

		int x = 0, selectIndex;
		String[] key_string_array = new String[30];
		
		int TotalPage = 5, TotalCamPerPage = 6;
		// Stops at the first missing key
		pages:
 		for ( int page = 0; page < TotalPage; page ++ )
			for ( int q = 0; q < TotalCamPerPage; q ++ )
				try {
					// getString throws JSONException when the backup has no such slot key, and
					// that ends both loops.
					selectIndex = mLocationList.getPos(json.getString("p"+page+"_"+q));
					if ( selectIndex > -1 ) {
						CamItem fi = feedArray.get(selectIndex);
						key_string_array[x] = fi.getChiDesc();
					} else
						key_string_array[x] = "";
					x ++;
				} catch (JSONException e) {
					e.printStackTrace();
					break pages;
				}
		
		AlertDialog.Builder builder = new AlertDialog.Builder( new ContextThemeWrapper(this, Utils.getTheme(true)) );
		mListAdapter = new SavedCamAdapter(this, R.layout.cam_list_item, mLocationList.getCamPage());
		mListAdapter.setLocation(key_string_array);
		builder.setTitle(R.string.restore_this_cam);
		builder.setAdapter(mListAdapter, null);
		builder.setPositiveButton(R.string.OK, restoreDataClickListener);
		builder.setNegativeButton(R.string.Cancel, restoreDataClickListener);
		builder.show();
		
		mJson = json;
	}
	
	/**
	 * Replaces every history row with the fetched array. Each element must carry provider,
	 * current, diff, cost, used and datein, and the numeric fields must parse as ints. If any
	 * element fails, the deletion is undone and failed reports restore_fail.
	 */
	private void historyParseJSON( JSONArray json ) {
		JSONObject obj;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		// One transaction: a row that can't be read leaves the records here as they were
		db.beginTransaction();
		try {
			int count = json.length();
			
			this.mDbHelper.delete_all("history");
			for ( int x = 0; x < count; x ++ ) {
				obj = json.getJSONObject(x);
				this.mDbHelper.insertHistory(  obj.getString("provider"), obj.getInt("current"), 
		    				obj.getInt("diff"), obj.getInt("cost"), obj.getInt("used"), obj.getString("datein"));
			}
			// Marks the work as done; the endTransaction in finally then commits it, while on the
			// exception path it rolls back.
			db.setTransactionSuccessful();
			if ( mDialog != null && mDialog.isShowing() ) {
	  			mDialog.dismiss();
	  			mDialog = null;
			}
			Toast.makeText(this, this.getText(R.string.restore_success), Toast.LENGTH_LONG).show();
		} catch (JSONException e) {
			Log.e("log_tag", "Error in JSON "+ e.toString());
			failed(R.string.restore_fail);
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Applies a confirmed cam backup. It clears every pin, writes all 30 slots, then restores the
	 * five page titles and the default page. A missing field stops the work with only a log line,
	 * and slots or titles written before that point keep their new values.
	 */
	private void camParseJSON( JSONObject json) {
		
		try {
			int x = 0, selectIndex;
			String[] cam_key = new String[30];
			
			// Reset Res
			mLocationList.resetRes();
			
	 		for ( int page = 0; page < 5; page ++ )
				for ( int q = 0; q < 6; q ++ ) {
					cam_key[x] = json.getString("p"+page+"_"+q);
					selectIndex = mLocationList.getPos(cam_key[x]);
					// A key missing from the list (or none) restores as an empty slot, as reviewRestore shows it
					if ( selectIndex > -1 ) {
						CamItem fi = feedArray.get(selectIndex);
						Cams.setCam(Preferences.this, "p"+page+"_"+q, cam_key[x], fi.getChiDesc(), fi.getLat(), fi.getLong());
						// Pins are indexed by slot position x from 0 to 29, so this path expects
						// Cams.map_pin to hold at least 30 entries.
						mLocationList.setRes(cam_key[x], Cams.map_pin[x]);
					} else
						Cams.setCam(this, "p"+page+"_"+q, "", "", 0, 0);
					x ++;
				}

	 		// change title name
	 		Cams.setTitle(this, 0, json.getString("title_0"));
	 		Cams.setTitle(this, 1, json.getString("title_1"));
	 		Cams.setTitle(this, 2, json.getString("title_2"));
	 		Cams.setTitle(this, 3, json.getString("title_3"));
	 		Cams.setTitle(this, 4, json.getString("title_4"));
	 		
	 		//change default page
	 		Utils.setInt(this, "setdefaultpage", json.getInt("default_page"));

			Toast.makeText(this, this.getText(R.string.restore_success), Toast.LENGTH_LONG).show();
		} catch (JSONException e) {
			Log.e("log_tag", "Error in JSON " + e.toString());
		}
	}
	
	/**
	 * Returns false at the first non-empty slot. It returns true when all 30 slots are empty, and
	 * also when a slot key is missing before any non-empty slot has been seen.
	 */
	private boolean isBackupEmpty( JSONObject json ) {
		
		try {
	 		for ( int page = 0; page < 5; page ++ )
				for ( int q = 0; q < 6; q ++ ) {
					if ( !TextUtils.isEmpty(json.getString("p"+page+"_"+q)) ) {
						return false;
					}
				}
	 		return true;
		} catch (JSONException e) {
			Log.e("log_tag", "Error in JSON " + e.toString());
		}
		return true;
	}
	
	/**
	 * Called on the UI thread after an upload succeeds. It saves today's date under the cam or the
	 * history key, updates that preference's summary and shows a toast.
	 */
	void sendDone( String type ) {
		if ( mDialog != null && mDialog.isShowing() ) {
  			mDialog.dismiss();
  			mDialog = null;
		}
		
		Calendar now = Calendar.getInstance();
    	String date = sdf.format(now.getTimeInMillis());
    	
		if ( type.equals("cam") ) {
			Utils.setVar(this, "last_backup_date", date);
			mBackup.setSummary(String.format((String)getText(R.string.last_bckup), date));
		} else {
			Utils.setVar(this, "last_backup_history_date", date);
			mBackupHistory.setSummary(String.format((String)getText(R.string.last_bckup), date));
		}
		
		Toast.makeText(this, this.getText(R.string.backup_success), Toast.LENGTH_LONG).show();
	}
	
	/** Ends the wait and says what failed. */
	void failed( int message ) {
		if ( mDialog != null && mDialog.isShowing() ) {
  			mDialog.dismiss();
  			mDialog = null;
		}
		Toast.makeText(this, this.getText(message), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Reads the whole stream line by line and adds "\n" after every line, the last included, so
	 * "a" and "b" come back as "a\nb\n". An IOException returns whatever was read so far, and the
	 * stream is closed either way.
	 */
	public static String convertStreamToString(InputStream is) {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
	    StringBuilder sb = new StringBuilder();
	    String line;
	    try {
	        while ((line = reader.readLine()) != null) {
	          sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
	
	/**
	 * Turns the rows into a JSON array text, posts it form-encoded in UTF-8 along with version,
	 * email and device uuid, and returns the response body. An empty list returns "" without any
	 * request, and protocol or I/O errors also return "", which PostData reports as a failure.
	 */
	public String makeRequest(String uri, ArrayList<Map<String, String>> map) throws Exception {  
		
		if (map.size() == 0)
			return "";
		
		String json = "[";
		// Puts a comma before every object but the first, so two rows give "[{...},{...}]".
		boolean first = true;
		
		for (Map<String, String> data: map) {
			
			if ( !first ) {
				json += ",";
			}
			first = false;
			JSONObject data_json = new JSONObject();
			Iterator<Map.Entry<String, String>> iter2 = data.entrySet().iterator();
			while ( iter2.hasNext() ) {
				Map.Entry<String, String> pairs2 = iter2.next();
				data_json.put(pairs2.getKey(), pairs2.getValue());
			}
			json += data_json.toString();
		}
		json += "]";
	
		HttpPost httppost = new HttpPost(uri);
		
		HttpParams hp = new BasicHttpParams();
		HttpProtocolParams.setVersion(hp, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(hp, "utf-8");
		
		HttpClient httpclient = new DefaultHttpClient(hp);
		
		httpclient.getParams().setParameter("http.protocol.content-charset", "UTF-8");
		
		String versionName = "";
        try {
			versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		try {
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("version", versionName));
	        nameValuePairs.add(new BasicNameValuePair("email", mAccountPref.getValue()));
	        nameValuePairs.add(new BasicNameValuePair("uuid", new DeviceUuidFactory(this).getDeviceUuid().toString()));
	        nameValuePairs.add(new BasicNameValuePair("data", json));
	        
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
	        
			HttpResponse response = httpclient.execute(httppost);
			
			return EntityUtils.toString(response.getEntity());
			
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		
		return "";
	}
	
	/**
	 * Copies every row of db_query_all into a map, storing columns 0 to 6 under "i", "p", "c",
	 * "f", "m", "u" and "d" in that order. A null or empty cursor gives an empty list. The cursor
	 * is closed whenever one was returned.
	 */
	private ArrayList<Map<String, String>> dbToMap() {
		
		ArrayList<Map<String, String>> bigMap = new ArrayList<Map<String, String>>();
		Cursor result = this.mDbHelper.db_query_all();
	
 		if ( null != result && result.getCount() > 0 ) {
 	 		result.moveToFirst();
 	 		
	 		do {
	 			Map<String, String> map = new HashMap<String, String>();
	 			map.put("i", result.getString(0));
		        map.put("p", result.getString(1));
		        map.put("c", result.getString(2));
		        map.put("f", result.getString(3));
		        map.put("m", result.getString(4));
		        map.put("u", result.getString(5));
		        map.put("d", result.getString(6));
		        bigMap.add(map);
	        } while ( result.moveToNext() );
 		}
 		if ( result != null )
 			result.close();
 		
 		return bigMap;
	}
	 
	/**
	 * Uploads the history off the UI thread; the upload counts as successful only when the body is
	 * exactly "OK" or "done".
	 */
	private class PostData extends AsyncTask<String, Integer, String> {
		
	    @Override
	    protected String doInBackground(String... param) {
	    	String result = null;
	    	
	    	try {
				result = makeRequest("https://www.backup-server.example/roadsnapshot/set.php?mode=fuel_history", dbToMap());
			} catch (Exception e) {
				e.printStackTrace();
			}
	        
	    	return result;
	    }
	    
	    @Override
	    protected void onPostExecute( String result ){
	    	super.onPostExecute(result);
	    	if ( result != null && ( result.equals("OK") || result.equals("done") ) ) {
				sendDone("history");
	    	} else
	    		failed(R.string.backup_fail);
	    }
	}
	
	/**
	 * Posts version, email, uuid, the five page titles, the default page and the 30 slot keys, 39
	 * pairs in all. Each slot key is read from the variable "keyp<page>_<slot>" and sent under
	 * "p<page>_<slot>". Returns true only for a body of exactly "OK" or "done"; any exception
	 * during the request gives false.
	 */
	private class SendData extends AsyncTask<String, Integer, Boolean> {
		
		@Override
	    protected Boolean doInBackground(String... urls) {
			
			String versionName = "";
	        try {
				versionName = Preferences.this.getPackageManager().getPackageInfo(Preferences.this.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	        
	        // 2 is only the initial capacity; the list grows to hold all 39 pairs.
	        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("version", versionName));
	        nameValuePairs.add(new BasicNameValuePair("email", mAccountPref.getValue().toString()));
	        nameValuePairs.add(new BasicNameValuePair("uuid", new DeviceUuidFactory(Preferences.this).getDeviceUuid().toString()));
	        nameValuePairs.add(new BasicNameValuePair("title_0", Cams.getTitle(Preferences.this, 0)));
	        nameValuePairs.add(new BasicNameValuePair("title_1", Cams.getTitle(Preferences.this, 1)));
	        nameValuePairs.add(new BasicNameValuePair("title_2", Cams.getTitle(Preferences.this, 2)));
	        nameValuePairs.add(new BasicNameValuePair("title_3", Cams.getTitle(Preferences.this, 3)));
	        nameValuePairs.add(new BasicNameValuePair("title_4", Cams.getTitle(Preferences.this, 4)));
	        nameValuePairs.add(new BasicNameValuePair("default_page", ""+Utils.getInt(Preferences.this, "setdefaultpage")));
	        
			int TotalPage = 5, TotalCamPerPage = 6;
	 		for ( int page = 0; page < TotalPage; page ++ )
				for ( int q = 0; q < TotalCamPerPage; q ++ ) {
					String cam_val = Utils.getVar(Preferences.this, "keyp"+page+"_"+q);
					nameValuePairs.add(new BasicNameValuePair("p"+page+"_"+q, cam_val));
				}
	        
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost("https://www.backup-server.example/roadsnapshot/set.php?mode=cam");
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		    	
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				
				Log.i("postData", response.getStatusLine().toString());
				
				String strRet = EntityUtils.toString(entity);
				
				Log.i("postData", strRet);
				return strRet.equals("OK") || strRet.equals("done");
			} catch (Exception e) {
				Log.e("log_tag", "Error in http connection " + e.toString());
			}
			return false;
		}
	    
	    @Override
	    protected void onPostExecute( Boolean result ){
	    	super.onPostExecute(result);
	    	
	    	if ( result )
	    		sendDone("cam");
	    	else
	    		failed(R.string.backup_fail);
	    }
	}
	
	/**
	 * Fetches the history backup for the chosen account as a JSON array. A failure in the request
	 * or the parse returns null, and onPostExecute treats null the same as an empty array: failed
	 * with empty_history.
	 */
	private class GetHistoryData extends AsyncTask<String, Integer, JSONArray> {
	    @Override
	    protected JSONArray doInBackground(String... urls) {
	    	
        	JSONArray jsonArray = null;
			String versionName = "";
	        try {
				versionName = Preferences.this.getPackageManager().getPackageInfo(Preferences.this.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	        
        	ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("version", versionName));
            nameValuePairs.add(new BasicNameValuePair("email", mAccountPref.getValue().toString()));

    		try {
    			HttpClient httpclient = new DefaultHttpClient();
    			HttpPost httppost = new HttpPost("https://www.backup-server.example/roadsnapshot/get.php?mode=fuel_history");
    			
    			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
    	    	
    			HttpResponse response = httpclient.execute(httppost);
    			HttpEntity entity = response.getEntity();
    			
    			String str = convertStreamToString(entity.getContent());
        		jsonArray = new JSONArray(str);
    		
    		} catch (Exception e) {
				Log.e("log_tag", "Error in http connection " + e.toString());
    		}
    		return jsonArray;
    	}
	    
	    @Override
	    protected void onPostExecute( JSONArray result ){
	    	super.onPostExecute(result);
	    	if ( null == result || result.length() == 0 )
	    		failed(R.string.empty_history);
	    	else 
				historyParseJSON(result);
	    }
	}
	
	/**
	 * Fetches the cam backup. The body must be a JSON array whose first object holds the slots,
	 * titles and default page. An empty array makes getJSONObject(0) throw, so the task returns
	 * null and getDone shows the empty_cam error.
	 */
	private class GetCamData extends AsyncTask<String, Integer, JSONObject> {
	    @Override
	    protected JSONObject doInBackground(String... urls) {
	    	JSONObject obj = null;
			String versionName = "";
	        try {
				versionName = Preferences.this.getPackageManager().getPackageInfo(Preferences.this.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	        
        	ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("version", versionName));
            nameValuePairs.add(new BasicNameValuePair("email", mAccountPref.getValue().toString()));

    		try {
    			HttpClient httpclient = new DefaultHttpClient();
    			HttpPost httppost = new HttpPost("https://www.backup-server.example/roadsnapshot/get.php?mode=cam");
    			
    			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
    	    	
    			HttpResponse response = httpclient.execute(httppost);
        		HttpEntity entity = response.getEntity();
        		
        		String str = convertStreamToString(entity.getContent());
        		
        		JSONArray jsonArray = new JSONArray(str);
        		obj = jsonArray.getJSONObject(0);
    		
    		} catch (Exception e) {
				Log.e("log_tag", "Error in http connection " + e.toString());
    		}
    		return obj;
	    }
	  
	    @Override
	    protected void onPostExecute( final JSONObject result ) {
	    	super.onPostExecute(result);
	    	Preferences.this.getDone(result);
	    }
	}

}
