/*
 * Dialog for editing one fuel record: previous and current mileage, cost and amount of fuel.
 * newInstance packs the values as strings into the arguments, and onCreateView loads them into the
 * fields. Equal previous and current values mark a record with no earlier reading, which locks the
 * previous field. Text watchers switch the main button between exit and save. Saving parses the
 * fields, checks that the current mileage is between previous and previous + 3000, then reports to
 * the host ViewFuelRecord through onFinishEditDialog or onErrorEditDialog.
 */
package com.evvoto.RoadSnapshot.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.evvoto.RoadSnapshot.R;
import com.evvoto.RoadSnapshot.ViewFuelRecord;

public class EditRecordFragment extends DialogFragment {
	/**
	 * Every value is stored as a decimal string. Passing previous 1200 and current 1200 opens the
	 * dialog in no-earlier-reading mode.
	 */
	public static EditRecordFragment newInstance(int id, int previous, int current, int cost, int use) {
		EditRecordFragment frag = new EditRecordFragment();
		Bundle args = new Bundle();
		args.putString("id", id + "");
		args.putString("previous", previous + "");
		args.putString("current", current + "");
		args.putString("cost", cost + "");
		args.putString("use", use + "");
		frag.setArguments(args);
		return frag;
	}

	private String previous, current, cost, use;
	private EditText mMilesPrevious, mMilesCurrent, mThisAmount, mThisPetrol;
	private Button mNextButton, mPrevButton;

	/**
	 * Set by casting the host in onCreateView, so any other host activity throws
	 * ClassCastException there.
	 */
	private ViewFuelRecord activity;

	private String mId;

	/**
	 * Result callbacks: a finished edit with its parsed values, or an error text.
	 */
	public interface EditRecordFragmentListener {
		void onFinishEditDialog(String id, int previous, int current, int cost,
				int use);

		void onErrorEditDialog(String error);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Must come before the dialog's content view is set, which the framework does after
		// onCreateView returns.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity = (ViewFuelRecord) getActivity();
		mId = getArguments().getString("id");
		View view = inflater.inflate(R.layout.fragment_edit_record, container);

		mMilesPrevious = (EditText) view.findViewById(R.id.miles_previous);
		mMilesCurrent = (EditText) view.findViewById(R.id.miles_current);
		mThisAmount = (EditText) view.findViewById(R.id.this_amount);
		mThisPetrol = (EditText) view.findViewById(R.id.this_petrol);

		mNextButton = (Button) view.findViewById(R.id.next_button);
		mNextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Same emptiness test the text watchers use to label the button, so an Exit label
				// means this branch. Fuel may be empty and then parses to 0.
				if (TextUtils.isEmpty(mThisAmount.getText())
						|| TextUtils.isEmpty(mMilesCurrent.getText()
								.toString())
						|| TextUtils.isEmpty(mMilesPrevious.getText()
								.toString())) {
					// The button shows exit here: it closes without saving.
					dismiss();
				} else { // save
					int curMile = parseInt(mMilesCurrent.getText()
							.toString());
					int amount = parseInt(mThisAmount.getText()
							.toString());
					int petrol = parseInt(mThisPetrol.getText()
							.toString());
					int preMile;
					// In this mode the previous field holds a label rather than a number, so the
					// distance is taken as zero.
					if (mNoRec) {
						preMile = curMile;
					} else {
						preMile = parseInt(mMilesPrevious.getText().toString());
						// With previous 1000: current 900 fails here, current 4500 fails the next
						// check (over 4000), and 1000 to 4000 passes.
						if (preMile > curMile) {
							activity.onErrorEditDialog(getText(R.string.label_miles_current)
									+ " "
									+ getText(R.string.mileage_larger_than)
									+ preMile);
							return;
						} else if (curMile > preMile + 3000) {
							activity.onErrorEditDialog(getText(R.string.label_miles_current)
									+ " "
									+ getText(R.string.not_larger_than)
									+ preMile + "+ 3000km");
							return;
						}
					}
					// Reached only after both range checks, or directly in no-earlier-reading
					// mode.
					activity.onFinishEditDialog(mId, preMile, curMile, amount, petrol);
					dismiss();
				}
			}
		});

		mPrevButton = (Button) view.findViewById(R.id.prev_button);
		mPrevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Runs on both gaining and losing focus and reports only the first problem found. It only
		// warns and does not stop saving.
		mMilesCurrent
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (TextUtils.isEmpty(mMilesPrevious.getText()
								.toString())) {
							activity.onErrorEditDialog(""
									+ getText(R.string.enter_previous_miles));
						} else if (TextUtils.isEmpty(mMilesCurrent.getText()
								.toString())) {
							activity.onErrorEditDialog(""
									+ getText(R.string.enter_current_miles));
						} else if (!mNoRec
								&& parseInt(mMilesPrevious.getText()
										.toString()) > parseInt(mMilesCurrent
										.getText().toString())) {
							activity.onErrorEditDialog(getText(R.string.label_miles_current)
									+ " "
									+ getText(R.string.mileage_larger_than));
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
				if (TextUtils.isEmpty(mThisAmount.getText())
						|| TextUtils.isEmpty(mMilesCurrent.getText()
								.toString())
						|| TextUtils.isEmpty(mMilesPrevious.getText()
								.toString())) {
					// Any of the three fields empty gives the Exit look, matching the click
					// handler's close-without-saving branch.
					mNextButton
					.setBackgroundResource(R.drawable.selectable_item_background);
					mNextButton.setText(getText(R.string.exit));
				} else {
					mNextButton.setText(getText(R.string.save));
					mNextButton
							.setBackgroundResource(R.drawable.finish_background);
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
				if (TextUtils.isEmpty(mThisAmount.getText())
						|| TextUtils.isEmpty(mMilesCurrent.getText()
								.toString())
						|| TextUtils.isEmpty(mMilesPrevious.getText()
								.toString())) {
					// Same rule as the previous-mileage watcher, since either field can complete
					// or clear the set.
					mNextButton
					.setBackgroundResource(R.drawable.selectable_item_background);
					mNextButton.setText(getText(R.string.exit));
				} else {
					mNextButton.setText(getText(R.string.save));
					mNextButton
							.setBackgroundResource(R.drawable.finish_background);
				}

			}
		});
		// The watchers are registered before these setText calls, so loading the values already
		// sets the button to Save or Exit.
		if (getArguments() != null) {
			if (getArguments().getString("previous").equals(
					getArguments().getString("current"))) {
				// Must be set here before any click, since both the save path and the focus check
				// read it.
				mNoRec = true;
				mMilesPrevious.setEnabled(false);
				mMilesPrevious.setText(getText(R.string.not_rec));
			} else {
				mMilesPrevious.setText(""
						+ getArguments().getString("previous"));
			}
			mMilesCurrent.setText("" + getArguments().getString("current"));
			mThisAmount.setText("" + getArguments().getString("cost"));
			mThisPetrol.setText("" + getArguments().getString("use"));
		}
		return view;
	}

	/**
	 * Stays false unless the arguments carry equal previous and current values.
	 */
	private boolean mNoRec = false;

	/**
	 * Returns 0 for empty or unparsable text. For example "" gives 0, "12a" gives 0, and
	 * "99999999999" overflows int and gives 0.
	 */
	private int parseInt(String value) {
		int aValue = 0;
		try {
			if (!TextUtils.isEmpty(value)) {
				aValue = Integer.parseInt(value);
			}
		} catch (NumberFormatException e) {
		}
		return aValue;
	}

}
