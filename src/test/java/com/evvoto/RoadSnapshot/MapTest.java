/*
 * Checks that MapActivity lists one button per camera and that tapping a camera with no pin yet
 * opens CamPreview for a result, passing the camera's key, title, list index, position and a zoom
 * of 16. The result then decides what is stored. A cancelled result leaves the chosen slot empty
 * and the camera unpinned. An OK result stores the camera in that slot and redraws the buttons
 * with that slot's pin.
 */
package com.evvoto.RoadSnapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.evvoto.RoadSnapshot.DAO.CamManager;
import com.evvoto.RoadSnapshot.Model.CamItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.List;

@RunWith(AppTestRunner.class)
public class MapTest {

	@Test
	public void markerSavesCameraIntoChosenSlot() {
		MapActivity a = Robolectric.buildActivity(MapActivity.class).setup().get();
		List<CamItem> cams = CamManager.getInstance(a).getData();
		ViewGroup list = (ViewGroup) a.findViewById(android.R.id.list);
		assertEquals(cams.size(), list.getChildCount());

		// Picks the first camera whose res is 0, meaning it has no pin yet. The loop runs off the
		// list if every camera already has a pin.
		int idx = 0;
		while (cams.get(idx).getRes() != 0)
			idx++;
		CamItem cam = cams.get(idx);
		Button b = (Button) list.getChildAt(idx);
		assertEquals(cam.getChiDesc(), b.getText().toString());
		// An unpinned camera's button has no left drawable, so no pin icon shows.
		assertNull(b.getCompoundDrawables()[0]);

		b.performClick();
		// The preview is started for a result, which lets receiveResult below deliver the chosen
		// slot back to the activity.
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		Intent i = started.intent;
		assertEquals(CamPreview.class.getName(), i.getComponent().getClassName());
		assertEquals(cam.getKey(), i.getStringExtra("key"));
		assertEquals(cam.getChiDesc(), i.getStringExtra("title"));
		assertEquals(idx, i.getIntExtra("index", -1));
		assertEquals(cam.getLat(), i.getFloatExtra("lat", 0), 0);
		assertEquals(cam.getLong(), i.getFloatExtra("long", 0), 0);
		assertEquals(16f, i.getFloatExtra("zoomlevel", 0), 0);

		// Page 2, position 3 is setpos 2*6+3.
		Intent result = new Intent().putExtra("setpos", 15).putExtra("index", idx);
		// This uses the same extras as the OK case, so only the result code differs between the
		// two checks.
		shadowOf(a).receiveResult(i, Activity.RESULT_CANCELED, result);
		// Idling runs any work the activity posted while handling the result before the slot is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", Cams.getKeyByCam(a, "p2_3"));
		assertEquals(0, cam.getRes());

		shadowOf(a).receiveResult(i, Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(cam.getKey(), Cams.getKeyByCam(a, "p2_3"));
		assertEquals(cam.getChiDesc(), Cams.getDescByCam(a, "p2_3"));
		// The camera's res becomes the map_pin entry at index setpos, here map_pin[15].
		assertEquals(Cams.map_pin[15], cam.getRes());
		// The markers were redrawn: the camera's button now shows slot 15's pin.
		b = (Button) list.getChildAt(idx);
		// The button is fetched again after the redraw, and the count still matches the camera
		// list.
		assertEquals(cams.size(), list.getChildCount());
		// Slot 15 is position 3 on its page, and its pin is expected to be built from pin_3.
		assertEquals(R.drawable.pin_3,
				shadowOf(b.getCompoundDrawables()[0]).getCreatedFromResId());
	}
}
