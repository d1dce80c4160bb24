/*
 * Records a fuel fill-up and shows running cost statistics. When no car type is stored, it hands
 * over to CarInfoWizard and finishes. Otherwise it reads odometer readings, the amount paid and
 * the petrol quantity, checks them, inserts a history row through DataBaseHelper and refreshes the
 * summary views. The flag mNoRec is shared between update_stat, the focus listeners and the save
 * handler: it marks the state where the database holds no earlier mileage. The next button works
 * as Save when the required fields are filled and as Exit otherwise.
 */
package com.evvoto.RoadSnapshot;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evvoto.RoadSnapshot.Utils.DecimalDigitsInputFilter;
import com.evvoto.RoadSnapshot.Utils.Utils;

public class Calculator extends Activity {
	private DataBaseHelper mDbHelper;
	private Button mNextButton;
	private EditText mMilesCurrent;
	private EditText mMilesPrevious;
	private TextView mCostPerMiles;
	private EditText mThisAmount;
	private EditText mThisPetrol;
	private TextView mTotalAmount;
	private TextView mKmDriven;
	private TextView mAverageAmount;
	private Cursor mCursor;
	/**
	 * True while the database reports no last mileage. The previous-miles field then holds a
	 * label, not a number, so numeric comparisons against it are skipped and the first save
	 * records a distance of zero.
	 */
	private boolean mNoRec = false;
	private ImageButton mSetupButton;
	private Spinner mProvider;
	int average_cost = 0;
	int total_cost = 0;
	int total_fuel = 0;
	int last_miles = 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Without a stored car type, the wizard is started and this activity finishes before the
		// layout or database is touched. Android then goes straight to onDestroy, which is why
		// onDestroy checks mDbHelper for null.
		if (TextUtils.isEmpty(Utils.getVar(this, "car_type"))) {
			Intent i = new Intent(this, CarInfoWizard.class);
			this.startActivity(i);
			finish();
			return;
		}
		setContentView(R.layout.calculate);

		// Opened here and closed in onDestroy. update_stat, called from onResume and after each
		// save, queries through this helper, so it must be open first.
		mDbHelper = new DataBaseHelper(this);
		try {
			mDbHelper.openDataBase();
		} catch (SQLException sqle) {
			throw sqle;
		}
		mProvider = (Spinner) findViewById(R.id.provider);
		// Restores the provider position saved on the last save. When nothing is stored yet, the
		// empty value parses to 0, so the first spinner entry is selected.
		mProvider.setSelection(parseInt(Utils.getVar(this, "provider_pos")));
		mSetupButton = (ImageButton) findViewById(R.id.btn_setup);
		mSetupButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Calculator.this, CarInfoWizard.class);
				Calculator.this.startActivity(i);
			}
		});

		mNextButton = (Button) findViewById(R.id.next_button);
		TextView title_brand = (TextView) findViewById(R.id.title_brand);
		TextView title_model = (TextView) findViewById(R.id.title_model);
		if (TextUtils.isEmpty(Utils.getVar(this, "car_brand"))) {
			title_brand.setText(getText(R.string.label_calculator));
		} else {
			title_brand.setText(Utils.getVar(this, "car_brand"));
			title_model.setText(Utils.getVar(this, "car_model"));
		}
		mCostPerMiles = (TextView) findViewById(R.id.cost_per_miles);
		mMilesCurrent = (EditText) findViewById(R.id.miles_current);
		mMilesPrevious = (EditText) findViewById(R.id.miles_previous);
		mThisAmount = (EditText) findViewById(R.id.this_amount);
		mThisPetrol = (EditText) findViewById(R.id.this_petrol);

		mTotalAmount = (TextView) findViewById(R.id.total_amount);
		mCostPerMiles.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(
				8, 2) });

		mAverageAmount = (TextView) findViewById(R.id.average_amount);
		mAverageAmount.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(
				8, 2) });
		mKmDriven = (TextView) findViewById(R.id.km_driven);
		mKmDriven.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(
				8, 2) });

		mThisAmount.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(
				5, 1) });
		mThisPetrol.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(
				3, 1) });
		mThisAmount.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Only the amount and the current mileage are checked here. The two mileage watchers
			// below also require the previous mileage before they show Save.
			@Override
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(mThisAmount.getText())
						&& !TextUtils.isEmpty(mMilesCurrent.getText())) {
					mNextButton.setText(getText(R.string.save));
					mNextButton
							.setBackgroundResource(R.drawable.finish_background);
				} else {
					mNextButton
							.setBackgroundResource(R.drawable.selectable_item_background);
					mNextButton.setText(getText(R.string.exit));
				}
			}

		});

		// hasFocus is ignored, so the reminder appears both when the field gains focus and when it
		// loses focus while still empty.
		mMilesPrevious.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (TextUtils.isEmpty(mMilesPrevious.getText().toString())) {
					Toast.makeText(
							Calculator.this,
							getText(R.string.enter_previous_miles) + "",
							Toast.LENGTH_LONG).show();
				}
			}
		});
		// The larger-than check is skipped when mNoRec is set, because the previous field then
		// contains the no-record label, which parseInt cannot read as a number.
		mMilesCurrent.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (TextUtils.isEmpty(mMilesPrevious.getText().toString())) {
					Toast.makeText(Calculator.this,
							getText(R.string.enter_previous_miles),
							Toast.LENGTH_LONG).show();
				} else if (TextUtils.isEmpty(mMilesCurrent.getText()
						.toString())) {
					Toast.makeText(Calculator.this,
							getText(R.string.enter_current_miles),
							Toast.LENGTH_LONG).show();
				} else if (!mNoRec
						&& parseInt(mMilesPrevious.getText().toString()) > parseInt(mMilesCurrent
								.getText().toString())) {
					Toast.makeText(
							Calculator.this,
							getText(R.string.mileage_larger_than)
									+ ""
									+ parseInt(mMilesPrevious.getText()
											.toString()), Toast.LENGTH_LONG)
							.show();
				}
			}

		});
		mMilesPrevious.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(mThisAmount.getText())
						&& !TextUtils.isEmpty(mMilesCurrent.getText())
						&& !TextUtils.isEmpty(mMilesPrevious.getText())) {
					mNextButton.setText(getText(R.string.save));
					mNextButton
							.setBackgroundResource(R.drawable.finish_background);
				} else {
					mNextButton
							.setBackgroundResource(R.drawable.selectable_item_background);
					mNextButton.setText(getText(R.string.exit));
				}

			}
		});
		mMilesCurrent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(mThisAmount.getText())
						&& !TextUtils.isEmpty(mMilesCurrent.getText())
						&& !TextUtils.isEmpty(mMilesPrevious.getText())) {
					mNextButton.setText(getText(R.string.save));
					mNextButton
							.setBackgroundResource(R.drawable.finish_background);
				} else {
					mNextButton
							.setBackgroundResource(R.drawable.selectable_item_background);
					mNextButton.setText(getText(R.string.exit));
				}
			}
		});
		mNextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With amount, current and previous all non-empty, this click saves. Otherwise it
				// acts as Exit. In the no-record case the previous field holds the label text,
				// which counts as non-empty.
				if (!TextUtils.isEmpty(mThisAmount.getText())
						&& !TextUtils.isEmpty(mMilesCurrent.getText()
								.toString())
						&& !TextUtils.isEmpty(mMilesPrevious.getText()
								.toString())) {
					/* check if could add new records */
					int current;
					int miles_previous;
					current = parseInt(mMilesCurrent.getText()
							.toString());
					// With no earlier record, previous is taken as current, so the stored distance
					// is 0. Otherwise the reading must lie within previous..previous+3000. For
					// example, with previous 12000, a current of 12500 stores 500, while 11900 or
					// 15001 is rejected with a toast and nothing is saved.
					if (mNoRec)
						miles_previous = current;
					else {
						miles_previous = parseInt(mMilesPrevious
								.getText().toString());
						if (miles_previous > current) {
							Toast.makeText(
									Calculator.this,
									getText(R.string.mileage_larger_than) + ""
											+ miles_previous,
									Toast.LENGTH_LONG).show();
							return;
						} else if (current > miles_previous + 3000) {
							Toast.makeText(
									Calculator.this,
									"" + getText(R.string.not_larger_than)
											+ miles_previous + "+ 3000km",
									Toast.LENGTH_LONG).show();
							return;
						}
					}
					Utils.setVar(Calculator.this, "is_calculate_set", "set");
					int current_amount = parseInt(mThisAmount.getText()
							.toString());
					Utils.setVar(Calculator.this, "provider_pos",
							"" + mProvider.getSelectedItemPosition());

					// Stores the provider name, the odometer reading, the distance since the last
					// reading, the amount and the petrol quantity. An empty petrol field is stored
					// as 0 by parseInt.
					mDbHelper.insertHistory(
							mProvider.getSelectedItem().toString(), current,
							current - miles_previous, current_amount,
							parseInt(mThisPetrol.getText().toString()));
					// From now on a record exists, so later validation compares against a real
					// previous reading.
					mNoRec = false;
					Toast.makeText(Calculator.this, "Done!", Toast.LENGTH_SHORT)
							.show();
					update_stat();
					// Setting previous to the reading just saved chains the next entry onto it.
					// Enabling the field undoes the disable applied in the no-record case.
					// Clearing the fields fires the watchers, and the button is then explicitly
					// reset to Exit.
					mMilesPrevious.setText("" + current);
					mMilesPrevious.setEnabled(true);
					mThisAmount.setText("");
					mMilesCurrent.setText("");
					mThisPetrol.setText("");
					mNextButton.setText(getText(R.string.exit));
					mNextButton
							.setBackgroundResource(R.drawable.selectable_item_background);
				} else {
					// CLEAR_TOP with SINGLE_TOP brings back an existing RoadSnapshot instance and
					// drops the activities above it, instead of stacking a new copy.
					Intent i = new Intent(Calculator.this, RoadSnapshot.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					Calculator.this.startActivity(i);
					finish();
				}

			}
		});

		Button prevButton = (Button) findViewById(R.id.prev_button);
		prevButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Calculator.this, ViewFuelRecord.class);
				Calculator.this.startActivity(i);
			}
		});
	}

	/**
	 * A null or empty string gives 0 rather than an exception. Any other non-numeric text still
	 * throws NumberFormatException.
	 */
	private int parseInt(String s) {
		return TextUtils.isEmpty(s) ? 0 : Integer.parseInt(s);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on every resume keeps the totals current when records change while another
		// screen, such as ViewFuelRecord, is in front.
		update_stat();
	}

	/**
	 * Fills the four summary views from database queries. The averages are cast to float and
	 * rounded to two decimals, so an average of 0.456 is shown as "$0.46/km".
	 */
	private void update_stat() {
		mTotalAmount.setText("$" + mDbHelper.db_query_total_cost());
		mCostPerMiles.setText("$"
				+ String.format("%.2f", (float) mDbHelper.db_query_average())
				+ "/km");
		mKmDriven.setText(mDbHelper.db_query_km_total() + "km");
		mAverageAmount.setText("$"
				+ String.format("%.2f",
						(float) mDbHelper.db_query_average_three_month())
				+ "/km");

		int prev;
		prev = mDbHelper.db_query_last_miles();
		// A last mileage of 0 is treated as having no record. The previous field shows a label and
		// is disabled, which switches the save path to zero distance.
		if (prev == 0) {
			mNoRec = true;
			mMilesPrevious.setText(getText(R.string.no_record));
			mMilesPrevious.setEnabled(false);
		} else {
			mMilesPrevious.setText("" + prev);
			// Moves focus to the current-reading field, the next value the user has to type.
			mMilesCurrent.requestFocus();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both checks guard against onCreate finishing early or the cursor never being set.
		if (mDbHelper != null)
			mDbHelper.close();
		if (mCursor != null)
			mCursor.close();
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
