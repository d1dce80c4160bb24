/*
 * Tests the News button's count badge on the home screen in both orientations, the News list with
 * items or its empty message, and the License screen's store link versus its owned text. News
 * loads run on real threads against StubServer, so every wait here polls: it sleeps 50 ms and
 * idles the main looper, up to 200 times, about 10 s. The NewsManager instance is shared between
 * activities, so serverNews must wait for a running load before it resets the server data.
 */
package com.evvoto.RoadSnapshot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evvoto.RoadSnapshot.DAO.NewsManager;
import com.evvoto.RoadSnapshot.Utils.Utils;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class NewsTest {
	// Lets any load still running finish, then gives the server these news titles.
	private static void serverNews(String... titles) throws Exception {
		StubServer.start();
		NewsManager m = NewsManager.getInstance(RuntimeEnvironment.getApplication());
		// Gives up after about 10 s and carries on even if a load is still running.
		for (int i = 0; i < 200 && m.isLoading(); i++) Thread.sleep(50);
		StubServer.reset();
		// Each title gets its own day digit, i + 1, so only up to nine titles give well-formed
		// dates. The second title's date is checked against the list row in
		// newsDisplayListsItemsOrSaysNone.
		for (int i = 0; i < titles.length; i++) StubServer.addNews("2024-05-0" + (i + 1), titles[i], "About " + titles[i]);
	}

	/**
	 * The badge is looked for among the siblings of the News button, in its parent. Only a visible
	 * BadgeView counts. It throws an AssertionError if none appears within about 10 s.
	 */
	private static BadgeView waitForBadge(Activity a) throws Exception {
		for (int i = 0; i < 200; i++) {
			Thread.sleep(50);
			// Idling 100 ms of looper time per pass lets the UI work posted by the background load
			// run.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			ViewGroup p = (ViewGroup) a.findViewById(R.id.home_btn_news).getParent();
			for (int j = 0; j < p.getChildCount(); j++)
				if (p.getChildAt(j) instanceof BadgeView && p.getChildAt(j).getVisibility() == View.VISIBLE)
					return (BadgeView) p.getChildAt(j);
		}
		throw new AssertionError("no badge on the News button");
	}

	/**
	 * Builds a fresh home activity for each server state. Three items give the text "3" with one
	 * animation, and no items give "0" with no animation.
	 */
	private static void checkBadges() throws Exception {
		serverNews("Tunnel closed", "Road works", "Heavy traffic");
		BadgeView b = waitForBadge(Robolectric.buildActivity(RoadSnapshot.class).setup().get());
		assertEquals("3", b.getText().toString());
		assertEquals(1, shadowOf(b).getAnimations().size());

		serverNews();
		b = waitForBadge(Robolectric.buildActivity(RoadSnapshot.class).setup().get());
		assertEquals("0", b.getText().toString());
		assertTrue(shadowOf(b).getAnimations().isEmpty());
	}

	@Test
	public void dashboardNewsButtonCarriesCountBadge() throws Exception {
		checkBadges();
	}

	@Test
	public void landscapeMainMenuNewsButtonCarriesCountBadge() throws Exception {
		// The "+land" qualifier stays in force for the rest of this test, including the extra
		// activity built below.
		RuntimeEnvironment.setQualifiers("+land");
		checkBadges();

		// left before the first look at the news: nothing is drawn for the closed screen
		ActivityController<RoadSnapshot> c = Robolectric.buildActivity(RoadSnapshot.class).setup();
		NewsManager m = NewsManager.getInstance(c.get());
		// Waits for that activity's load to end, so the destroy below comes after the load.
		for (int i = 0; i < 200 && m.isLoading(); i++) Thread.sleep(50);
		c.pause().stop().destroy();
		// Idling one second after destroy runs anything still posted. The test passes only if none
		// of it throws.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/**
	 * Builds a new NewsDisplay each call and polls until it sets a list adapter. This fails if no
	 * adapter appears within about 10 s.
	 */
	private static ListView openNews() throws Exception {
		NewsDisplay a = Robolectric.buildActivity(NewsDisplay.class).setup().get();
		for (int i = 0; i < 200 && a.getListAdapter() == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		assertNotNull(a.getListAdapter());
		return a.getListView();
	}

	@Test
	public void newsDisplayListsItemsOrSaysNone() throws Exception {
		serverNews("Tunnel closed", "Road works");
		ListView list = openNews();
		assertEquals(2, list.getAdapter().getCount());
		// Position 1 is the second item. A null convertView forces a newly inflated row.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("2024-05-02", ((TextView) row.findViewById(R.id.news_row_date)).getText().toString());
		assertEquals("Road works", ((TextView) row.findViewById(R.id.news_row_title)).getText().toString());
		assertEquals("About Road works", ((TextView) row.findViewById(R.id.news_row_content)).getText().toString());
		// The empty view stays hidden while the list has items.
		assertEquals(View.GONE, list.getEmptyView().getVisibility());

		serverNews();
		list = openNews();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.news_none),
				((TextView) list.getEmptyView()).getText().toString());
	}

	@Test
	public void licenseOpensStorePageUnlessProInstalled() {
		// Without the pro package the store button shows and the text lists the pro features.
		// Clicking the button starts an ACTION_VIEW intent for the store page.
		License a = Robolectric.buildActivity(License.class).setup().get();
		View store = a.findViewById(R.id.license_store);
		assertEquals(View.VISIBLE, store.getVisibility());
		assertEquals(a.getString(R.string.license_pro_features), ((TextView) a.findViewById(R.id.license_text)).getText().toString());
		store.performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("market://details?id=com.evvoto.RoadSnapshotKey", i.getDataString());

		// Installing a package named Utils.PRO_PACKAGE counts as owning pro. Only a License
		// activity built after the install is checked.
		PackageInfo pi = new PackageInfo();
		pi.packageName = Utils.PRO_PACKAGE;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
		a = Robolectric.buildActivity(License.class).setup().get();
		assertEquals(a.getString(R.string.license_pro_owned), ((TextView) a.findViewById(R.id.license_text)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.license_store).getVisibility());
	}
}
