/*
 * Lets the user log a refuel (current and previous mileage, amount paid, fuel quantity and
 * provider) and shows running totals read from the database. onCreateView opens the database,
 * restores the saved provider position and car title, and wires the listeners. Text watchers
 * switch the bottom button between an exit look and a save look as fields fill. Saving validates
 * the mileage, inserts a history row and calls update_stat to refresh the totals; onResume repeats
 * that refresh. update_stat also sets mNoRec when no previous mileage exists, and the save handler
 * reads it.
 */
package com.evvoto.RoadSnapshot.ui;

import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.evvoto.RoadSnapshot.CarInfoWizard;
import com.evvoto.RoadSnapshot.DataBaseHelper;
import com.evvoto.RoadSnapshot.R;
import com.evvoto.RoadSnapshot.Utils.DecimalDigitsInputFilter;
import com.evvoto.RoadSnapshot.Utils.Utils;
import com.evvoto.RoadSnapshot.ViewFuelRecord;

public class CalculatorFragment extends SherlockFragment {
	/**
	 * Opened in onCreateView and closed in onDestroy; update_stat and the save handler both need
	 * it open.
	 */
	private DataBaseHelper mDbHelper;

	private Spinner  mProvider;
	private EditText mMilesCurrent, mMilesPrevious, mThisAmount, mThisPetrol;
	private TextView mTotalAmount, mCostPerMiles, mAverageAmount, mKmDriven;
	private ImageButton mSetupButton;
	private Button mNextButton;
	private Cursor mCursor;

	/**
	 * True when the database reports a last mileage of 0. The previous-mileage field then shows a
	 * text label and is disabled, and the save handler skips its range checks.
	 */
	private boolean mNoRec = false;
	int   average_cost = 0, total_cost = 0,
			total_fuel = 0,    last_miles = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.calculate, container, false);
		mDbHelper = new DataBaseHelper(getActivity());		
		// A failure to open the database propagates out of onCreateView, so the view is not
		// created.
		try{ mDbHelper.openDataBase();} 
		catch(SQLException sqle){ throw sqle; }

		mProvider = (Spinner) v.findViewById(R.id.provider);
		// parseInt maps an empty stored value to 0, which selects the first provider.
		mProvider.setSelection( parseInt(Utils.getVar(getActivity(), "provider_pos")));

		mSetupButton = (ImageButton) v.findViewById(R.id.btn_setup);
		mSetupButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), CarInfoWizard.class);
				startActivity(i);
			}
		});

		mNextButton = (Button) v.findViewById(R.id.next_button);

		TextView title_brand = (TextView) v.findViewById(R.id.title_brand);
		TextView title_model = (TextView) v.findViewById(R.id.title_model);
		// With no stored brand, the brand title shows the calculator label and the model title
		// keeps its layout text.
		if (TextUtils.isEmpty(Utils.getVar(getActivity(), "car_brand")))
			title_brand.setText(getText(R.string.label_calculator));
		else {
			title_brand.setText(Utils.getVar(getActivity(), "car_brand"));
			title_model.setText(Utils.getVar(getActivity(), "car_model"));
		}

		mCostPerMiles = (TextView) v.findViewById(R.id.cost_per_miles);
		mMilesCurrent = (EditText) v.findViewById(R.id.miles_current);	
		mMilesPrevious = (EditText) v.findViewById(R.id.miles_previous);
		mThisAmount = (EditText) v.findViewById(R.id.this_amount);
		mThisPetrol = (EditText) v.findViewById(R.id.this_petrol);
		mTotalAmount = (TextView) v.findViewById(R.id.total_amount);

		mCostPerMiles.setFilters(new InputFilter[] {
				new DecimalDigitsInputFilter(8, 2)});
		mAverageAmount = (TextView) v.findViewById(R.id.average_amount);
		mAverageAmount.setFilters(new InputFilter[] {
				new DecimalDigitsInputFilter(8, 2)});
		mKmDriven = (TextView) v.findViewById(R.id.km_driven);
		mKmDriven.setFilters(new InputFilter[] {
				new DecimalDigitsInputFilter(8, 2)});

		mThisAmount.setFilters(new InputFilter[] {
				new DecimalDigitsInputFilter(5, 1)});
		mThisPetrol.setFilters(new InputFilter[] {
				new DecimalDigitsInputFilter(3, 1)});
		
		// The button shows save only when both the amount and the current mileage are filled.
		// Unlike the two mileage watchers below, this watcher does not check the previous mileage.
		mThisAmount.addTextChangedListener(new TextWatcher() {			
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { 
				if (TextUtils.isEmpty(mThisAmount.getText())||TextUtils.isEmpty(mMilesCurrent.getText())) {
					mNextButton.setBackgroundResource(R.drawable.selectable_item_background);
					mNextButton.setText(getText(R.string.exit));
				}
				else {
					mNextButton.setText(getText(R.string.save));
					mNextButton.setBackgroundResource(R.drawable.finish_background);
				} 				
			}
		});
		
		// Fires on gaining and on losing focus, so the reminder can appear twice.
		mMilesPrevious.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (TextUtils.isEmpty(mMilesPrevious.getText().toString())) 
					Toast.makeText(getActivity(), "" + getText(R.string.enter_previous_miles), Toast.LENGTH_LONG).show();		
			}
		});
		// Checks run in order: previous empty, then current empty, then previous greater than
		// current. For example, previous 12000 and current 11500 shows the message followed by
		// 12000. The last check is skipped while mNoRec is set, because the previous field then
		// holds non-numeric text.
		mMilesCurrent.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (TextUtils.isEmpty(mMilesPrevious.getText().toString())) 
					Toast.makeText(getActivity(), getText(R.string.enter_previous_miles), Toast.LENGTH_LONG).show();
				else if (TextUtils.isEmpty(mMilesCurrent.getText().toString())) 
					Toast.makeText(getActivity(), getText(R.string.enter_current_miles), Toast.LENGTH_LONG).show();
				else  if (!mNoRec &&  
						parseInt(mMilesPrevious.getText().toString()) > 
						parseInt(mMilesCurrent.getText().toString())) 
					Toast.makeText(getActivity(), "" + getText(R.string.mileage_larger_than) + 
							parseInt(mMilesPrevious.getText().toString()), Toast.LENGTH_LONG).show();
			}
		});

		// Same readiness rule as the amount watcher, but the previous mileage must also be filled.
		mMilesPrevious.addTextChangedListener(new TextWatcher() {			
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { 
				if (TextUtils.isEmpty(mThisAmount.getText()) || 
						TextUtils.isEmpty(mMilesCurrent.getText()) || 
						TextUtils.isEmpty(mMilesPrevious.getText())) {
					mNextButton.setBackgroundResource(R.drawable.selectable_item_background);
					mNextButton.setText(getText(R.string.exit));
				}
				else {
					mNextButton.setText(getText(R.string.save));
					mNextButton.setBackgroundResource(R.drawable.finish_background);
				} 				
			}
		});
		mMilesCurrent.addTextChangedListener(new TextWatcher() {			
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { 
				if (TextUtils.isEmpty(mThisAmount.getText()) || 
						TextUtils.isEmpty(mMilesCurrent.getText()) || 
						TextUtils.isEmpty(mMilesPrevious.getText())) {
					mNextButton.setBackgroundResource(R.drawable.selectable_item_background);
					mNextButton.setText(getText(R.string.exit));
				}
				else {
					mNextButton.setText(getText(R.string.save));
					mNextButton.setBackgroundResource(R.drawable.finish_background);
				} 				
			}
		});


		// When any of the three fields is empty, the click does nothing here.
		mNextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!TextUtils.isEmpty(mThisAmount.getText())&&
						!TextUtils.isEmpty(mMilesCurrent.getText().toString())&&
						!TextUtils.isEmpty(mMilesPrevious.getText().toString()) ) {
					int miles_current = parseInt(mMilesCurrent.getText().toString());
					// Defaulting to the current mileage makes the stored distance 0 when there is
					// no earlier record, and avoids parsing the "no record" text.
					int miles_previous = miles_current;
					if (mNoRec == false)
					{
						miles_previous = parseInt(mMilesPrevious.getText().toString());
						if (miles_previous > miles_current) {							
							Toast.makeText(getActivity(), "" + getText(R.string.mileage_larger_than) 
									+ miles_previous, Toast.LENGTH_LONG).show();
							return;
						}
						else if (miles_current> miles_previous+3000) {							
							Toast.makeText(getActivity(), "" + getText(R.string.not_larger_than) + 
									miles_previous + "+ 3000km", Toast.LENGTH_LONG).show();
							return;
						}
					}
					// The flag and the provider position are written only after validation passes,
					// so a rejected entry leaves them untouched.
					Utils.setVar(getActivity(), "is_calculate_set", "set");
					int this_amount = parseInt(mThisAmount.getText().toString());
					Utils.setVar(getActivity(), "provider_pos", "" + mProvider.getSelectedItemPosition());
					mDbHelper.insertHistory(mProvider.getSelectedItem().toString(), 
							miles_current, 
							miles_current - miles_previous, 
							this_amount, 
							parseInt(mThisPetrol.getText().toString()));
					// Once a record exists, later saves use the entered previous mileage and its
					// checks.
					mNoRec = false;					
					Toast.makeText(getActivity(), "Done!", Toast.LENGTH_SHORT).show();
					// Refreshes totals from the row just inserted; the fields are then reset
					// below.
					update_stat();
					// Clear up fields for next use
					mMilesPrevious.setText("" + miles_current);	
					// update_stat does not re-enable the field, so after a first record it would
					// otherwise stay disabled from the no-record state.
					mMilesPrevious.setEnabled(true);
					mThisAmount.setText("");
					mMilesCurrent.setText("");
					mThisPetrol.setText("");
					mNextButton.setText(getText(R.string.exit));
					mNextButton.setBackgroundResource(R.drawable.selectable_item_background);
				}
			}
		});
		Button prevButton = (Button) v.findViewById(R.id.prev_button);
		prevButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), ViewFuelRecord.class);
				startActivity(i);
			}
		});

		return v;
	}

	/**
	 * Empty or null text becomes 0; any other non-integer text, including a decimal such as
	 * "12.5", throws NumberFormatException.
	 */
	private int parseInt(String str){
		return TextUtils.isEmpty(str) ? 0 : Integer.parseInt(str);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the database each time the fragment returns to the foreground, so the totals
		// match the stored records.
		update_stat();
	}

	/**
	 * Fills the four summary views from database queries and decides whether a previous mileage
	 * exists.
	 */
	private void update_stat()
	{
		mTotalAmount.setText("$" + mDbHelper.db_query_total_cost());
		// Formats with two decimals, so an average of 0.456 shows as "$0.46/km".
		mCostPerMiles.setText("$" + String.format("%.2f",mDbHelper.db_query_average()) + "/km");
		
		mKmDriven.setText(mDbHelper.db_query_km_total() + "km");
		mAverageAmount.setText("$" + String.format("%.2f",mDbHelper.db_query_average_three_month()) + "/km");
		
		int prev = mDbHelper.db_query_last_miles();
		// A last mileage of 0 is treated as no record.
		if (prev == 0) {
			mNoRec = true;
			mMilesPrevious.setText(getText(R.string.no_record));
			mMilesPrevious.setEnabled(false);
		}
		else {
			mMilesPrevious.setText("" + prev);		
			// Moving focus to the current-mileage field fires its focus listener, which may show a
			// reminder.
			mMilesCurrent.requestFocus();
		}

	}

	/**
	 * Releases the database opened in onCreateView; the null check covers a view that was never
	 * created.
	 */
	@Override public void onDestroy() {
		super.onDestroy();
		if (mDbHelper != null)
			mDbHelper.close();
		if (mCursor != null)
			mCursor.close();	
	}
	@Override public void onStart() { super.onStart();	}
	@Override public void onStop() { super.onStop(); }
}
