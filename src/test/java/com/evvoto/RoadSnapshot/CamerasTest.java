/*
 * Robolectric tests for the camera screens, run under AppTestRunner with StubServer started before
 * each test. The helpers idle the main looper, poll for up to about ten seconds for work finished
 * on other threads, and treat a 320x240 bitmap as a downloaded snapshot. The tests cover
 * SingleCam's region and camera pickers, the nearest-camera and saved pages of PagerContainer,
 * CamPreview's share, set and close actions, distance sorting, CamManager's regions, slots and
 * languages, and the snapshot cache of BitmapUtils.
 */
package com.evvoto.RoadSnapshot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.location.*;
import android.net.*;
import android.os.*;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.evvoto.RoadSnapshot.DAO.CamManager;
import com.evvoto.RoadSnapshot.Model.CamItem;
import com.evvoto.RoadSnapshot.Utils.BitmapUtils;
import com.evvoto.RoadSnapshot.Utils.Utils;
import com.evvoto.RoadSnapshot.ui.GPSFragment;
import com.evvoto.RoadSnapshot.ui.PagerContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(AppTestRunner.class)
public class CamerasTest {
	Context ctx;

	@Before
	public void setUp() {
		StubServer.start();
		ctx = RuntimeEnvironment.getApplication();
	}

	static void idle() {
		// Runs what is queued on the main looper, including results posted there by background
		// threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier ok) throws InterruptedException {
		// At most 200 polls of 50 ms, about 10 s; each poll idles the looper so posted callbacks
		// can make the condition true, and the final assert fails the test if it never does.
		for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(ok.getAsBoolean());
	}

	/** Whether v shows a downloaded 320x240 snapshot. */
	static boolean snap(View v) {
		Object d = ((ImageView) v).getDrawable();
		// Anything that is not a BitmapDrawable counts as no snapshot.
		Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		return b != null && b.getWidth() == 320 && b.getHeight() == 240;
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** Text child n of a slot: 1 the caption, 2 the distance. */
	static String slotText(View button, int n) {
		// Assumes the button and its two texts share one parent, with the texts at children 1 and
		// 2.
		return text(((ViewGroup) button.getParent()).getChildAt(n));
	}

	LocationManager lm() {
		return (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
	}

	static Location at(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}

	@Test
	public void singleCamPicksRegionAndCameraAndRemembersThem() throws Exception {
		ActivityController<SingleCam> c = Robolectric.buildActivity(SingleCam.class).setup();
		SingleCam a = c.get();
		Spinner map = a.findViewById(R.id.mMap), area = a.findViewById(R.id.mArea);
		View name = a.findViewById(R.id.mAreaName), view = a.findViewById(R.id.mView), full = a.findViewById(R.id.mFullView);
		// Three regions, and five cameras in the first one.
		assertEquals(3, map.getCount());
		assertEquals("Kowloon", map.getItemAtPosition(1));
		assertEquals(5, area.getCount());
		waitFor(() -> snap(view) && text(name).equals("Gloucester Road near Fenwick Street"));
		// Without the key package installed, the ad is shown.
		assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());

		map.setSelection(1);
		waitFor(() -> text(name).equals("Princess Margaret Road, Ho Man Tin"));
		assertEquals("Waterloo Road, Kowloon Tong", area.getItemAtPosition(1));
		// Last on the first camera stays at 0; it does not wrap.
		a.findViewById(R.id.mBtnLast).performClick();
		idle();
		assertEquals(0, area.getSelectedItemPosition());
		for (int i = 0; i < 6; i++) {
			a.findViewById(R.id.mBtnNext).performClick();
			idle();
		}
		// Six Next presses from 0 over five cameras stop at the last one, 4, rather than wrapping.
		assertEquals(4, area.getSelectedItemPosition());
		waitFor(() -> text(name).equals("West Kowloon Highway, Yau Ma Tei"));

		// Tapping the snapshot opens the full view; tapping the full view or pressing Back closes
		// it, and Back is reported as handled.
		view.performClick();
		assertEquals(View.VISIBLE, full.getVisibility());
		full.performClick();
		assertEquals(View.GONE, full.getVisibility());
		view.performClick();
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.GONE, full.getVisibility());
		c.pause().stop().destroy();

		// With the RoadSnapshotKey package installed, a new SingleCam hides the ad and comes back
		// on the region and camera chosen before.
		PackageInfo pro = new PackageInfo();
		pro.packageName = "com.evvoto.RoadSnapshotKey";
		shadowOf(ctx.getPackageManager()).installPackage(pro);
		SingleCam b = Robolectric.buildActivity(SingleCam.class).setup().get();
		waitFor(() -> text(b.findViewById(R.id.mAreaName)).equals("West Kowloon Highway, Yau Ma Tei"));
		assertEquals(1, ((Spinner) b.findViewById(R.id.mMap)).getSelectedItemPosition());
		assertEquals(4, ((Spinner) b.findViewById(R.id.mArea)).getSelectedItemPosition());
		assertEquals(View.GONE, b.findViewById(R.id.adView).getVisibility());
	}

	static void runAll(List<Runnable> tasks) {
		// Tasks queued while others run are run in the same loop; the final idle runs the parts
		// they post to the UI thread.
		while (!tasks.isEmpty())
			tasks.remove(0).run();
		idle();
	}

	@Test
	public void singleCamChangesItsListsOnTheUiThreadAndFollowsTheLanguage() throws Exception {
		List<Runnable> background = new ArrayList<Runnable>();
		// AsyncTasks queue into the list instead of running, so the test decides when each
		// background part runs.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		ActivityController<SingleCam> c = Robolectric.buildActivity(SingleCam.class).setup();
		SingleCam a = c.get();
		Spinner map = a.findViewById(R.id.mMap), area = a.findViewById(R.id.mArea);
		runAll(background);
		area.setSelection(3);
		idle();
		runAll(background);
		// New Territories (four cameras) picked, then Next, before the tasks have run
		map.setSelection(2);
		idle();
		a.findViewById(R.id.mBtnNext).performClick();
		idle();
		background.remove(0).run(); // the region task's background part: the spinner's list is not its to change
		// Five is still the first region's count; only the UI-thread part of the task may swap the
		// list.
		assertEquals(5, area.getAdapter().getCount());
		runAll(background);
		// The second pass runs the tasks queued by the first pass.
		runAll(background);
		// New Territories has four cameras.
		assertEquals(4, area.getCount());
		waitFor(() -> text(a.findViewById(R.id.mAreaName)).equals(area.getSelectedItem()));

		// back from the settings with another language: the lists follow once it is loaded
		c.pause();
		Utils.setVar(a, "locale", "zh");
		CamManager m = CamManager.getInstance(a);
		// resume runs while this thread holds m's monitor, so code on another thread that
		// synchronizes on m cannot enter until resume has returned.
		synchronized (m) {
			c.resume();
		}
		// Waits up to about 10 s for the reload off the main thread, then lets 200 ms of looper
		// time run its posted updates.
		for (int i = 0; i < 200 && m.isLoading(); i++)
			Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// The loading dialog must be closed once the language is loaded.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("九龍", map.getItemAtPosition(1));
	}

	@Test
	public void pagerShowsNearestCamerasAndSavedPages() throws Exception {
		// A saved slot on page 0 and a page title, read by the saved page later.
		Cams.setCam(ctx, "p0_2", "H215F", "Aberdeen Praya Road", 22.2478f, 114.1541f);
		Cams.setTitle(ctx, 0, "Work");
		// Handed over by PagerContainer's post in onResume.
		shadowOf(lm()).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(22.31, 114.18));
		ActivityController<PagerContainer> c = Robolectric.buildActivity(PagerContainer.class).setup();
		PagerContainer a = c.get();
		// expected: the cameras by distance from here
		List<CamItem> cams = new ArrayList<CamItem>(CamManager.getInstance(a).getData());
		for (CamItem cam : cams)
			cam.setDist(GPSFragment.distFrom(22.31f, 114.18f, cam.getLat(), cam.getLong()));
		Collections.sort(cams);
		assertEquals("K107F", cams.get(0).getKey());
		// The nearest-camera slots are the views with ids 10050 to 10055.
		waitFor(() -> snap(a.findViewById(10050)));
		for (int i = 0; i < 6; i++) {
			View b = a.findViewById(10050 + i);
			assertEquals(cams.get(i).getChiDesc(), slotText(b, 1));
			float d = cams.get(i).getDist();
			// Over 999 m the distance shows as km with two decimals, e.g. 1112 becomes "1.11km";
			// otherwise as whole metres, e.g. "640m".
			assertEquals(d > 999 ? String.format("%.2fkm", d / 1000) : String.format("%.0fm", d), slotText(b, 2));
			// Every slot after the first shows the lock icon.
			if (i > 0)
				assertEquals(R.drawable.icon_lock, shadowOf(((ImageView) b).getDrawable()).getCreatedFromResId());
		}
		// a new fix from the provider moves the list
		shadowOf(lm()).simulateLocation(at(22.248, 114.154));
		idle();
		assertEquals("Aberdeen Praya Road", slotText(a.findViewById(10050), 1));
		// A tap on a locked slot opens the paid-only dialog instead of a preview.
		a.findViewById(10052).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.paid_only), shadowOf(dlg).getTitle().toString());
		dlg.dismiss();
		a.findViewById(10050).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(CamPreview.class.getName(), i.getComponent().getClassName());
		assertEquals("H215F", i.getStringExtra("key"));
		assertEquals("Aberdeen Praya Road", i.getStringExtra("title"));
		// index is the camera's position in CamManager.
		assertEquals(CamManager.getInstance(a).getPos("H215F"), i.getIntExtra("index", -2));
		assertEquals(22.2478f, i.getFloatExtra("lat", 0), 0);

		((ViewPager) a.findViewById(R.id.camPager)).setCurrentItem(1);
		idle();
		ViewGroup page = (ViewGroup) a.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.camPager + ":1").getView();
		assertEquals("Work", text(page.findViewById(R.id.pagerTitle)));
		// Touchables come in layout order, so index 2 is slot p0_2 and index 1 is the empty slot
		// p0_1.
		ArrayList<View> buttons = page.getTouchables();
		View saved = buttons.get(2);
		assertEquals("Aberdeen Praya Road", slotText(saved, 1));
		waitFor(() -> snap(saved));
		buttons.get(1).performClick();
		// The empty slot started nothing.
		assertNull(shadowOf(a).getNextStartedActivity());
		saved.performClick();
		i = shadowOf(a).getNextStartedActivity();
		assertEquals("H215F", i.getStringExtra("key"));
		assertEquals(114.1541f, i.getFloatExtra("long", 0), 0);

		// the process ends and the screen comes back: its pages are restored, the static context is not
		Bundle state = new Bundle();
		c.pause().stop().saveInstanceState(state).destroy();
		// Clearing GPSFragment's static fields acts out a new process; the restored pager's first
		// fragment must still fill its slots and set its width.
		ReflectionHelpers.setStaticField(GPSFragment.class, "mContext", null);
		ReflectionHelpers.setStaticField(GPSFragment.class, "sInstance", null);
		PagerContainer b = Robolectric.buildActivity(PagerContainer.class).setup(state).get();
		View first = b.findViewById(10050);
		waitFor(() -> snap(first));
		assertEquals("Aberdeen Praya Road", slotText(first, 1));
		assertTrue(first.getLayoutParams().width > 0);
	}

	Intent preview() {
		// The same extras previewIntent builds for K107F at index 5.
		return new Intent(ctx, CamPreview.class).putExtra("key", "K107F").putExtra("title", "Princess Margaret Road")
				.putExtra("index", 5).putExtra("lat", 22.3112f).putExtra("long", 114.1803f);
	}

	@Test
	public void camPreviewSharesSetsAndCloses() throws Exception {
		// Saved so that row 1 of the set dialog shows a camera.
		Cams.setCam(ctx, "p0_1", "H215F", "Aberdeen Praya Road", 22.2478f, 114.1541f);
		CamPreview a = Robolectric.buildActivity(CamPreview.class, preview()).setup().get();
		assertEquals("Princess Margaret Road", text(a.findViewById(R.id.tv)));
		waitFor(() -> snap(a.findViewById(R.id.iv)));

		a.findViewById(R.id.btnShare).performClick();
		Intent[] started = new Intent[1];
		waitFor(() -> started[0] != null || (started[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
		Intent share = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", share.getType());
		File f = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The name is RS_ then eight digits, an underscore and six digits.
		assertTrue(f.getName().matches("RS_\\d{8}_\\d{6}\\.jpg"));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Pictures/RoadSnapshot"), f.getParentFile());
		Bitmap bm = BitmapFactory.decodeFile(f.getPath());
		assertEquals(320, bm.getWidth());
		// The shared image is 320 wide and twice a snapshot's 240 in height.
		assertEquals(480, bm.getHeight());

		// no map to be had: the wait ends all the same, with nothing to share
		new File(ctx.getExternalCacheDir(), "K107F_map17.tmp").delete();
		StubServer.down(true);
		a.findViewById(R.id.btnShare).performClick();
		android.app.Dialog wait = ShadowDialog.getLatestDialog();
		waitFor(() -> !wait.isShowing());
		StubServer.down(false);
		assertNull(shadowOf(a).getNextStartedActivity());

		// With no active network, share shows a toast and downloads nothing.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		a.findViewById(R.id.btnShare).performClick();
		assertEquals(a.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.btnSet).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter list = dlg.getListView().getAdapter();
		// Thirty rows, five pages of six slots; the label's slot number counts from 1.
		assertEquals(30, list.getCount());
		View row = list.getView(1, null, dlg.getListView());
		assertEquals(Cams.getTitle(a, 0) + " - 2", text(row.findViewById(R.id.camSlotLabel)));
		assertEquals("Aberdeen Praya Road", text(row.findViewById(R.id.camSlotDesc)));
		shadowOf(dlg).clickOnItem(13);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// Row 13 comes back as setpos 13, which MapFragment stores in slot p2_1, together with the
		// index from the intent.
		assertEquals(13, shadowOf(a).getResultIntent().getIntExtra("setpos", -1));
		assertEquals(5, shadowOf(a).getResultIntent().getIntExtra("index", -1));
		assertTrue(a.isFinishing());

		// Cancel and a tap on the background both close the preview.
		for (int id : new int[] { R.id.btnCancel, R.id.bg }) {
			CamPreview b = Robolectric.buildActivity(CamPreview.class, preview()).setup().get();
			b.findViewById(id).performClick();
			assertTrue(b.isFinishing());
		}
	}

	@Test
	public void nearestFirstAndDistances() {
		List<CamItem> l = new ArrayList<CamItem>();
		// Added far first, so the sort has to reorder them.
		for (float lat : new float[] { 22.40f, 22.32f }) {
			l.add(new CamItem("" + lat, "r", "d", lat, 114.18f, 0));
			l.get(l.size() - 1).setDist(GPSFragment.distFrom(22.31f, 114.18f, lat, 114.18f));
		}
		Collections.sort(l);
		// a hundredth of a degree of latitude is about 1.1 km
		assertEquals(1112, l.get(0).getDist(), 5);
		// 0.09 degree of latitude, about 10 km.
		assertEquals(10007, l.get(1).getDist(), 30);
	}

	@Test
	public void slotsRegionsAndLanguages() throws Exception {
		// Slot p1_2 is index 1 * 6 + 2 = 8, used for the page label and the pin below.
		Cams.setCam(ctx, "p1_2", "K901F", "Kwun Tong Road", 0, 0);
		Cams.setTitle(ctx, 1, "Home");
		CamManager m = CamManager.getInstance(ctx);
		assertArrayEquals(new String[] { "Hong Kong Island", "Kowloon", "New Territories" }, m.getRegionArray());
		// Regions are keyed by their position as a string.
		assertEquals("New Territories", m.getRegionPos().get("2"));
		assertEquals("K107F", m.getData("Kowloon").get(0).getKey());
		// An unknown key gives -1.
		assertEquals(-1, m.getPos("NOPE"));
		assertEquals("Home - 3", m.getCamPage()[8]);
		// a saved slot gives its camera the slot's pin
		CamItem k901 = m.getData().get(m.getPos("K901F"));
		assertEquals(Cams.map_pin[8], k901.getRes());
		// resetRes clears the pins, so the next check sees 0.
		m.resetRes();
		assertEquals(0, k901.getRes());

		Locale def = Locale.getDefault();
		try {
			// The default locale decides the language Language.getLanguage returns; pins set from
			// saved slots come back after the reload.
			Locale.setDefault(Locale.TRADITIONAL_CHINESE);
			m.LoadData(Language.getLanguage(ctx));
			waitFor(() -> !m.isLoading());
			assertArrayEquals(new String[] { "港島", "九龍", "新界" }, m.getRegionArray());
			assertEquals(Cams.map_pin[8], m.getData().get(m.getPos("K901F")).getRes());
		} finally {
			// Restored so other tests keep the default locale.
			Locale.setDefault(def);
		}
		// Loading English again leaves CamManager as other tests expect it.
		m.LoadData("en");
		waitFor(() -> !m.isLoading());
		assertEquals("Kowloon", m.getRegionArray()[1]);
	}

	@Test
	public void snapshotCacheIsUsedWhileFresh() throws Exception {
		List<Bitmap> got = new ArrayList<Bitmap>();
		BitmapUtils.OnFetchCompleteListener l = (cookie, b) -> got.add(b);
		File f = new File(ctx.getExternalCacheDir(), "H702F.tmp");
		// The bad address can only succeed through the cache, so a non-null result proves nothing
		// was fetched.
		String ok = "http://tdcctv.data.one.gov.hk/H702F.JPG", bad = "http://tdcctv.data.one.gov.hk/gone";
		BitmapUtils.fetchImageWithTimeCheck(ctx, ok, "H702F", null, null, l);
		waitFor(() -> got.size() == 1);
		assertEquals(240, got.get(0).getHeight());
		// 30 s old: still used, nothing is fetched
		long stamp = System.currentTimeMillis() - 30000;
		f.setLastModified(stamp);
		BitmapUtils.fetchImageWithTimeCheck(ctx, bad, "H702F", null, null, l);
		waitFor(() -> got.size() == 2);
		assertNotNull(got.get(1));
		// An unchanged modification time shows the cache file was not rewritten.
		assertEquals(stamp / 1000, f.lastModified() / 1000);
		// 61 s old: fetched again
		f.setLastModified(System.currentTimeMillis() - 61000);
		BitmapUtils.fetchImageWithTimeCheck(ctx, ok, "H702F", null, null, l);
		waitFor(() -> got.size() == 3);
		assertTrue(f.lastModified() > System.currentTimeMillis() - 10000);
		// Time 0 makes the entry stale, and with the bad address the fetch gives null.
		f.setLastModified(0);
		BitmapUtils.fetchImageWithTimeCheck(ctx, bad, "H702F", null, null, l);
		waitFor(() -> got.size() == 4);
		assertNull(got.get(3));
	}
}
