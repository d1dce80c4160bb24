/*
 * Tests home screen navigation. In the default configuration each of six dashboard buttons starts
 * its own activity, and the settings menu item opens Preferences. In landscape the calculator
 * button puts a CalculatorFragment into the pane instead of starting an activity, while the map
 * and news buttons still start theirs.
 */
package com.evvoto.RoadSnapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evvoto.RoadSnapshot.ui.CalculatorFragment;
import com.evvoto.RoadSnapshot.ui.PagerContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@RunWith(AppTestRunner.class)
public class RoadSnapshotTest {

	@Test
	public void dashboardButtonsAndSettingsOpenTheirScreens() {
		RoadSnapshot a = Robolectric.buildActivity(RoadSnapshot.class).setup().get();
		// ids and screens are parallel arrays: button i must start screens[i], so both must keep
		// the same order and length.
		int[] ids = { R.id.home_btn_start, R.id.home_btn_single, R.id.home_btn_map, R.id.home_btn_news,
				R.id.home_btn_cal, R.id.home_btn_unlock };
		Class<?>[] screens = { PagerContainer.class, SingleCam.class, MapActivity.class, NewsDisplay.class,
				Calculator.class, License.class };
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		// clickMenuItem returns true only if the activity handled the item.
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_settings));
		assertEquals(Preferences.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeMenuShowsCalculatorInPaneAndOpensTheRest() {
		RoadSnapshot a = Robolectric.buildActivity(RoadSnapshot.class).setup().get();
		a.findViewById(R.id.home_btn_cal).performClick();
		// Idling lets the fragment transaction commit before the pane is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.pane) instanceof CalculatorFragment);
		// The calculator's total_amount view must be on screen inside the pane, not just attached.
		assertTrue(a.findViewById(R.id.pane).findViewById(R.id.total_amount).isShown());
		a.findViewById(R.id.home_btn_map).performClick();
		assertEquals(MapActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.home_btn_news).performClick();
		assertEquals(NewsDisplay.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
