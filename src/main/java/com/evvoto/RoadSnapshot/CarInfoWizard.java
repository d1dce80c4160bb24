package com.evvoto.RoadSnapshot;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.android.wizardpager.wizard.model.ModelCallbacks;
import com.android.wizardpager.wizard.model.Page;
import com.android.wizardpager.wizard.ui.PageFragment;
import com.android.wizardpager.wizard.ui.PageFragmentCallbacks;
import com.evvoto.RoadSnapshot.Utils.Utils;

/**
 * Asks the car's type, brand and model one page at a time. Next is enabled once the page is
 * filled; the last step saves the three answers as Utils vars car_type, car_brand and car_model
 * and closes. Each page starts from the saved value.
 */
public class CarInfoWizard extends FragmentActivity implements ModelCallbacks,
		PageFragmentCallbacks {
	private Page[] mPages;
	private int mStep;
	private Button mNextButton, mPrevButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Built before super.onCreate, which may restore a page fragment that asks for its page.
		mPages = new Page[] {
				new Page(this, "car_type", getString(R.string.fuel_car_type),
						getResources().getStringArray(R.array.fuel_car_types)),
				new Page(this, "car_brand", getString(R.string.fuel_car_brand), null),
				new Page(this, "car_model", getString(R.string.fuel_car_model), null) };
		for (Page p : mPages)
			p.getData().putString(Page.SIMPLE_DATA_KEY, Utils.getVar(this, p.getKey()));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard);
		mNextButton = (Button) findViewById(R.id.wizard_next);
		mPrevButton = (Button) findViewById(R.id.wizard_prev);
		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mStep < mPages.length - 1) {
					showStep(mStep + 1);
					return;
				}
				for (Page p : mPages)
					Utils.setVar(CarInfoWizard.this, p.getKey(),
							p.getData().getString(Page.SIMPLE_DATA_KEY));
				finish();
			}
		});
		mPrevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStep(mStep - 1);
			}
		});
		showStep(0);
	}

	private void showStep(int step) {
		mStep = step;
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.wizard_container, PageFragment.create(mPages[step].getKey())).commit();
		mPrevButton.setEnabled(step > 0);
		mNextButton.setText(step == mPages.length - 1 ? R.string.save : R.string.fuel_next);
		onPageDataChanged(mPages[step]);
	}

	@Override
	public void onPageDataChanged(Page page) {
		mNextButton.setEnabled(mPages[mStep].isCompleted());
	}

	@Override
	public void onPageTreeChanged() {
	}

	@Override
	public Page onGetPage(String key) {
		for (Page p : mPages)
			if (p.findByKey(key) != null)
				return p;
		return null;
	}
}
