/*
 * Launcher activity that inflates layout main and handles the action-bar menu and the main menu's
 * callbacks. The settings item opens Preferences. Each main-menu button either puts
 * CalculatorFragment into the pane container or starts another activity.
 */
package com.evvoto.RoadSnapshot;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evvoto.RoadSnapshot.ui.CalculatorFragment;
import com.evvoto.RoadSnapshot.ui.MainMenuFragment;
import com.evvoto.RoadSnapshot.ui.PagerContainer;

/**
 * The launcher: the dashboard in portrait, the main menu beside a pane in landscape.
 */
public class RoadSnapshot extends SherlockFragmentActivity implements MainMenuFragment.Callbacks {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_settings) {
			startActivity(new Intent(this, Preferences.class));
			return true;
		}
		// Other items go to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onMainMenuItemChecked(int res, boolean buttonChecked) {
		// res is the view id of the menu button. Any id not listed here does nothing.
		switch (res) {
		case R.id.home_btn_cal:
			// replace removes whatever fragment the pane held. There is no back-stack entry, so
			// Back leaves the activity instead of undoing this. A view with id pane must exist in
			// the current layout.
			getSupportFragmentManager().beginTransaction().replace(R.id.pane, new CalculatorFragment()).commit();
			break;
		case R.id.home_btn_start:
			startActivity(new Intent(this, PagerContainer.class));
			break;
		case R.id.home_btn_single:
			startActivity(new Intent(this, SingleCam.class));
			break;
		case R.id.home_btn_map:
			startActivity(new Intent(this, MapActivity.class));
			break;
		case R.id.home_btn_news:
			startActivity(new Intent(this, NewsDisplay.class));
			break;
		}
	}
}
