/*
 * Lists stored fuel history rows in a ListView and lets the user edit one row, delete it, or
 * delete all rows through a choice dialog. The database is opened in onCreate, and a cursor from
 * db_query_all backs a HistoryAdapter. After each change the old cursor is closed, the query is
 * run again and a new adapter is set on the list. Edits go through EditRecordFragment, which
 * reports back through onFinishEditDialog or onErrorEditDialog.
 */
package com.evvoto.RoadSnapshot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvoto.RoadSnapshot.Adapter.HistoryAdapter;
import com.evvoto.RoadSnapshot.ui.EditRecordFragment;

public class ViewFuelRecord extends FragmentActivity implements
		EditRecordFragment.EditRecordFragmentListener {

	private DataBaseHelper mDbHelper;
	private HistoryAdapter mAdapter;
	private Cursor mCursor;
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.view_fuel_record);

		/*
		 * Init DB
		 */
		mDbHelper = new DataBaseHelper(this);
		try {
			// Any SQLException from opening is rethrown, so a failure to open ends onCreate with
			// that exception.
			mDbHelper.openDataBase();
		} catch (SQLException sqle) {
			throw sqle;
		}

		/*
		 * Init UI
		 */
		TextView activity_title = (TextView) findViewById(android.R.id.title);
		activity_title.setText(getText(R.string.record));

		mListView = (ListView) findViewById(R.id.list_view);
		mCursor = mDbHelper.db_query_all();
		mAdapter = new HistoryAdapter(this, mCursor);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View selectedView,
					int pos, long id) {
				Cursor cursor = (Cursor) adapter.getAdapter().getItem(pos);

				// Columns are read by index: 0 id, 2 current reading, 3 difference from the
				// previous reading, 4 cost, 5 use. With current 12500 and difference 300, previous
				// is 12200.
				final int id_value = cursor.getInt(0);
				final int current = cursor.getInt(2);
				final int previous = current - cursor.getInt(3);
				final int cost = cursor.getInt(4);
				final int use = cursor.getInt(5);

				AlertDialog.Builder builder = new AlertDialog.Builder(ViewFuelRecord.this);
				builder.setTitle(R.string.please_select);

				builder.setItems(R.array.record_list_option,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The 'which' argument contains the index
								// position
								// of the selected item
								switch (which) {
								// which is the index into record_list_option: 0 edits the row, 1
								// deletes it, and 2 deletes every row of history.
								case 0:
									showEditDialog(id_value, previous, current,
											cost, use);
									break;
								case 1:
									mDbHelper.delete("history", id_value);
									// The old cursor is closed before a new query, so only one
									// cursor stays open, and a fresh adapter replaces the one
									// bound to the closed cursor.
									mCursor.close();
									mCursor = null;
									mAdapter = null;
									mCursor = mDbHelper.db_query_all();
									mAdapter = new HistoryAdapter(
											ViewFuelRecord.this, mCursor);
									mAdapter.notifyDataSetChanged();
									mListView.setAdapter(mAdapter);
									break;
								case 2:
									mDbHelper.delete_all("history");
									mCursor.close();
									mCursor = null;
									mAdapter = null;
									mCursor = mDbHelper.db_query_all();
									mAdapter = new HistoryAdapter(
											ViewFuelRecord.this, mCursor);
									mAdapter.notifyDataSetChanged();
									mListView.setAdapter(mAdapter);
									break;
								default:
									break;
								}
							}
						});

				builder.show();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDbHelper.close();
		mCursor.close();

	}

	private void showEditDialog(int id, int previous, int current, int cost,
			int diff) {
		FragmentManager fm = getSupportFragmentManager();
		EditRecordFragment editNameDialog = EditRecordFragment.newInstance(id,
				previous, current, cost, diff);
		editNameDialog.show(fm, "fragment_edit_name");
	}

	@Override
	public void onFinishEditDialog(String id, int previous, int current,
			int cost, int use) {
		// Stores current and the difference current - previous, the reverse of the derivation in
		// onItemClick: previous 12200 and current 12500 store 300.
		mDbHelper.updateHistory(id, current, current - previous, cost, use);
		// Refresh UI Part
		mCursor.close();
		mCursor = null;
		mAdapter = null;
		mCursor = mDbHelper.db_query_all();
		mAdapter = new HistoryAdapter(ViewFuelRecord.this, mCursor);
		mAdapter.notifyDataSetChanged();
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onErrorEditDialog(String err) {
		// Errors from the edit dialog are only shown as a long toast; the database is left
		// unchanged.
		Toast.makeText(this, err, Toast.LENGTH_LONG).show();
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
