/*
 * Tests the settings screen: account choice, paid-only gating, the one-time pro thanks dialog,
 * backing up and restoring camera slots and fuel history through StubServer, resetting camera
 * slots, and switching language. Helpers open the screen with a device account and optional pro
 * install, click preferences and idle the looper, read the latest alert dialog, and poll for
 * results of work on real threads. post reaches the stub server directly under the same email,
 * either to seed a backup before a restore or to read what a backup stored. The server data is
 * reset before each test so backups do not carry over.
 */
package com.evvoto.RoadSnapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evvoto.RoadSnapshot.DAO.CamManager;
import com.evvoto.RoadSnapshot.Model.CamItem;
import com.evvoto.RoadSnapshot.Utils.Utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class PreferencesTest {
	/**
	 * MAIL is both the device account name and the email in every post form. That way post reads
	 * and writes the backup the app keeps under the chosen account.
	 */
	private static final String MAIL = "a@b.c";
	private final Application ctx = RuntimeEnvironment.getApplication();

	@Before
	public void resetServer() {
		StubServer.reset();
	}

	private void pro() {
		PackageInfo p = new PackageInfo();
		p.packageName = Utils.PRO_PACKAGE;
		shadowOf(ctx.getPackageManager()).installPackage(p);
	}

	/** Settings with one Google account on the device, optionally chosen, optionally pro (thanks already shown). */
	private Preferences open(boolean pro, boolean chosen) {
		// Choosing the account writes it to "list_account" before the screen is built. Setting
		// "licenceshowmsg" keeps the pro thanks dialog from showing.
		shadowOf(AccountManager.get(ctx)).addAccount(new Account(MAIL, "com.google"));
		if (chosen)
			Utils.setVar(ctx, "list_account", MAIL);
		if (pro) {
			pro();
			Utils.setVar(ctx, "licenceshowmsg", "true");
		}
		return Robolectric.buildActivity(Preferences.class).setup().get();
	}

	private static void click(Preferences a, String key) {
		// performClick needs the preference screen. Idling afterwards lets the dialog or toast the
		// click causes appear before it is checked.
		a.findPreference(key).performClick(a.getPreferenceScreen());
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String title(AlertDialog d) {
		// String.valueOf turns a missing title into "null", so a comparison fails rather than
		// throwing.
		return String.valueOf(shadowOf(d).getTitle());
	}

	private static String msg(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	private static void ok(AlertDialog d) {
		// Idling after the press lets the button's handler finish its posted work.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private String s(int id) {
		return ctx.getString(id);
	}

	private boolean toasted(int id) {
		// Only the latest toast is compared, so an earlier toast with the same text does not
		// count.
		return s(id).equals(ShadowToast.getTextOfLatestToast());
	}

	/** Background tasks and HTTP run on real threads: idle the main looper until c holds, up to 10 s. */
	private static void waitFor(BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		assertTrue(c.getAsBoolean());
	}

	/** The texts shown by row pos of a dialog's list. */
	private static String row(AlertDialog d, int pos) {
		ListView l = d.getListView();
		// Every slot list has 30 rows: five pages of six slots, p0_0 to p4_5.
		assertEquals(30, l.getAdapter().getCount());
		return texts(l.getAdapter().getView(pos, null, l));
	}

	private static String texts(View v) {
		// Collects the text of every TextView depth first, each followed by "|". For example, a
		// row holding two text views "a" and "b" gives "a|b|".
		String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	private static String post(String page, String form) throws Exception {
		// The body is "email=" plus MAIL followed by form, so any extra fields in form must begin
		// with "&".
		HttpURLConnection c = (HttpURLConnection) new URL("https://www.backup-server.example/roadsnapshot/" + page).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("email=" + MAIL + form).getBytes("UTF-8"));
		// The "\\A" delimiter reads the whole response as one token, and an empty body returns "".
		try (Scanner sc = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			return sc.hasNext() ? sc.next() : "";
		}
	}

	@Test
	public void accountNeededAndChosenFromDeviceAccounts() {
		// With no account on the device, the account list shows the no_id dialog. Backup and
		// restore each toast no_login_id, two toasts in all.
		Preferences a = Robolectric.buildActivity(Preferences.class).setup().get();
		click(a, "list_account");
		assertEquals(s(R.string.no_id), title(dialog()));
		click(a, "backup");
		assertTrue(toasted(R.string.no_login_id));
		click(a, "restore");
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(toasted(R.string.no_login_id));

		a = open(false, false);
		click(a, "list_account");
		// Item 0 is the only account added by open.
		shadowOf(dialog()).clickOnItem(0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(MAIL, ((ListPreference) a.findPreference("list_account")).getValue());
		assertTrue(a.findPreference("list_account").getSummary().toString().contains(MAIL));
	}

	@Test
	public void notProShowsPaidOnlyLeadingToLicense() {
		Preferences a = open(false, true);
		// Each paid-only feature shows the same dialog, and its OK button starts License.
		for (String key : new String[] {"backup", "restore", "backup_history", "restore_history"}) {
			click(a, key);
			assertEquals(s(R.string.paid_only), title(dialog()));
			ok(dialog());
			assertEquals(License.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void proThanksOnFirstVisitOnly() {
		// Pro is installed without "licenceshowmsg", so the first visit shows the thanks dialog.
		// The second visit adds no dialog, and the count stays at 1.
		pro();
		Robolectric.buildActivity(Preferences.class).setup();
		assertEquals(s(R.string.paid_success_title), title(dialog()));
		Robolectric.buildActivity(Preferences.class).setup();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void backupCamsSendsSlotsTitlesAndPage() throws Exception {
		Preferences a = open(true, true);
		click(a, "backup");
		// With no camera saved in any slot, backup only shows empty_cam.
		assertEquals(s(R.string.empty_cam), msg(dialog()));

		CamItem cam = CamManager.getInstance(a).getData().get(0);
		Cams.setCam(a, "p1_2", cam.getKey(), cam.getChiDesc(), cam.getLat(), cam.getLong());
		StubServer.down(true); // a failed upload is no backup
		click(a, "backup");
		ok(dialog());
		waitFor(() -> toasted(R.string.backup_fail));
		// After a failed upload the progress dialog is dismissed and no backup date is recorded.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("", Utils.getVar(a, "last_backup_date"));
		StubServer.down(false);

		Cams.setTitle(a, 1, "Work");
		Utils.setInt(a, "setdefaultpage", 3);
		click(a, "backup");
		assertEquals(s(R.string.backup_this_cam), title(dialog()));
		// Row 8 is slot p1_2, since 1 * 6 + 2 = 8.
		assertTrue(row(dialog(), 8).contains(cam.getChiDesc()));
		ok(dialog());
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		waitFor(() -> toasted(R.string.backup_success));
		// A successful backup puts today's date in the preference summary.
		assertTrue(a.findPreference("backup").getSummary().toString().contains(today));

		// The stored backup holds one entry per slot, with "" for empty slots, plus the page
		// titles and default_page as a string.
		JSONObject o = new JSONArray(post("get.php?mode=cam", "")).getJSONObject(0);
		assertEquals(cam.getKey(), o.getString("p1_2"));
		assertEquals("", o.getString("p4_5"));
		assertEquals("Work", o.getString("title_1"));
		assertEquals(Cams.getTitle(a, 0), o.getString("title_0"));
		assertEquals("3", o.getString("default_page"));
	}

	@Test
	public void restoreCamsAfterWarning() throws Exception {
		Preferences a = open(true, true);
		CamItem cam = CamManager.getInstance(a).getData().get(1);
		String f = "&title_0=A&title_1=B&title_2=Home&title_3=D&title_4=E&default_page=2";
		for (int i = 0; i < 30; i++) // slot 5 holds a camera this list no longer has
			f += "&p" + i / 6 + "_" + i % 6 + "=" + (i == 13 ? cam.getKey() : i == 5 ? "GONE1" : "");
		post("set.php?mode=cam", f);
		// The local state before restore is that camera in p0_0 with map_pin[0]. This shows
		// whether cancelling keeps it and confirming replaces it.
		Cams.setCam(a, "p0_0", cam.getKey(), "x", 0, 0);
		CamManager m = CamManager.getInstance(a);
		m.setRes(cam.getKey(), Cams.map_pin[0]);

		click(a, "restore"); // looked at, then cancelled: the map keeps its pins
		waitFor(() -> s(R.string.restore_this_cam).equals(title(dialog())));
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The pin is read through the manager's list at that key's position.
		assertEquals(Cams.map_pin[0], m.getData().get(m.getPos(cam.getKey())).getRes());
		click(a, "restore");
		waitFor(() -> s(R.string.restore_this_cam).equals(title(dialog())));
		assertTrue(row(dialog(), 13).contains(cam.getChiDesc()));
		ok(dialog());
		// Confirming the slot list leads to a second warning before anything is overwritten.
		assertEquals(s(R.string.restore_warning), msg(dialog()));
		ok(dialog());
		assertEquals(cam.getKey(), Cams.getKeyByCam(a, "p2_1"));
		assertEquals(cam.getChiDesc(), Cams.getDescByCam(a, "p2_1"));
		// p0_0 is cleared because the backup has "" there. p0_5 ends empty because GONE1 matches
		// no camera in the list.
		assertEquals("", Cams.getKeyByCam(a, "p0_0"));
		assertEquals("", Cams.getKeyByCam(a, "p0_5"));
		assertEquals("Home", Cams.getTitle(a, 2));
		assertEquals(2, Utils.getInt(a, "setdefaultpage"));

		StubServer.reset(); // this account now has no backup
		click(a, "restore");
		waitFor(() -> s(R.string.empty_cam).equals(msg(dialog())));
		AlertDialog empty = dialog();
		StubServer.down(true); // no answer: the same, with no crash
		click(a, "restore");
		// Comparing against the earlier dialog makes sure a new empty_cam dialog was shown, not
		// the old one still being found.
		waitFor(() -> dialog() != empty && s(R.string.empty_cam).equals(msg(dialog())));
	}

	@Test
	public void backupHistorySendsEveryRecord() throws Exception {
		Preferences a = open(true, true);
		click(a, "backup_history");
		assertEquals(s(R.string.empty_history), msg(dialog()));

		DataBaseHelper db = new DataBaseHelper(a);
		db.openDataBase();
		// Two records are written straight into the local database so that the backup has
		// something to send.
		db.insertHistory("Shell", 1000, 300, 400, 30, "2024-01-02 10:00:00");
		db.insertHistory("Esso", 1300, 300, 500, 35, "2024-02-03 11:00:00");
		StubServer.down(true);
		click(a, "backup_history");
		waitFor(() -> toasted(R.string.backup_fail));
		// As with cameras, a failed upload leaves no progress dialog showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		StubServer.down(false);
		click(a, "backup_history");
		waitFor(() -> toasted(R.string.backup_success));
		JSONArray r = new JSONArray(post("get.php?mode=fuel_history", ""));
		// The server holds exactly the two records sent.
		assertEquals(2, r.length());
		String all = r.toString();
		assertTrue(all.contains("Shell") && all.contains("Esso") && all.contains("2024-02-03"));
		assertTrue(a.findPreference("backup_history").getSummary().toString()
				.contains(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
	}

	@Test
	public void restoreHistoryKeepsDatesAndWarnsOverRecords() throws Exception {
		// Two records in the stub server's fuel history format are stored under MAIL before the
		// screen opens.
		String rows = "[{\"i\":\"1\",\"p\":\"Shell\",\"c\":\"1000\",\"f\":\"300\",\"m\":\"400\",\"u\":\"30\",\"d\":\"2024-01-02 10:00:00\"},"
				+ "{\"i\":\"2\",\"p\":\"Esso\",\"c\":\"1300\",\"f\":\"300\",\"m\":\"500\",\"u\":\"35\",\"d\":\"2024-02-03 11:00:00\"}]";
		post("set.php?mode=fuel_history", "&data=" + URLEncoder.encode(rows, "UTF-8"));
		Preferences a = open(true, true);
		click(a, "restore_history");
		// With no local records, restore runs without a warning.
		waitFor(() -> toasted(R.string.restore_success));
		DataBaseHelper db = new DataBaseHelper(a);
		db.openDataBase();
		assertEquals(2, db.db_query_history_size());
		String dates = "";
		Cursor c = db.db_query_all();
		while (c.moveToNext())
			dates += c.getString(1) + c.getString(6) + "|";
		assertTrue(dates, dates.contains("Shell2024-01-02") && dates.contains("Esso2024-02-03"));

		click(a, "restore_history");
		// With records already present, restore asks first with not_empty_history.
		assertEquals(s(R.string.not_empty_history), msg(dialog()));
		int toasts = ShadowToast.shownToastCount();
		ok(dialog());
		// Waits for any new toast, whatever its text. The count staying at 2 shows the restore
		// replaced the records rather than adding to them.
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(2, db.db_query_history_size());

		// a backup row without its litres: nothing of it is taken, the records here stay
		post("set.php?mode=fuel_history", "&data=" + URLEncoder.encode(rows.replace(",\"u\":\"35\"", ""), "UTF-8"));
		click(a, "restore_history");
		ok(dialog());
		waitFor(() -> toasted(R.string.restore_fail));
		// The failed restore dismisses its progress dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, db.db_query_history_size());
	}

	@Test
	public void resetCamsLeavesTheDefaultPage() {
		Preferences a = open(false, true);
		// A camera saved on page 0 checks that reset also clears slots outside page 4.
		Cams.setCam(a, "p0_3", "K107F", "x", 0, 0);
		click(a, "reset_cam");
		assertEquals(s(R.string.reset_cam_alert), msg(dialog()));
		ok(dialog());
		String[] def = {"K107F", "H215F", "K952F", "H802F", "K901F", "H702F"};
		for (int i = 0; i < 30; i++)
			assertEquals(i >= 24 ? def[i - 24] : "", Cams.getKeyByCam(a, "p" + i / 6 + "_" + i % 6));
		// The default slots get a description, not only a key.
		assertTrue(Cams.getDescByCam(a, "p4_5").length() > 0);
		assertTrue(toasted(R.string.reset_cam_ok));
	}

	@Test
	public void languageReloadsCamsAndRenamesSavedSlots() throws Exception {
		Preferences a = open(false, false);
		Cams.setCam(a, "p3_4", "K107F", "old", 0, 0);
		// The zh reload must give a description containing a CJK ideograph. The en reload must
		// give printable ASCII only.
		assertTrue(choose(a, "zh").matches(".*[\\u4e00-\\u9fff].*"));
		assertTrue(choose(a, "en").matches("[\\x20-\\x7e]+"));
	}

	/** Picks a language in the locale list; returns slot p3_4's description once the reload is done. */
	private String choose(Preferences a, String lang) throws Exception {
		ListPreference p = (ListPreference) a.findPreference("locale");
		p.performClick(a.getPreferenceScreen());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The item index comes from the list's own values, so the test does not depend on their
		// order.
		shadowOf(dialog()).clickOnItem(p.findIndexOfValue(lang));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// The language switch shows a ProgressDialog while it reloads. The wait ends when that
		// dialog is dismissed.
		assertTrue(d instanceof ProgressDialog);
		waitFor(() -> !d.isShowing());
		assertEquals(lang, p.getValue());
		CamManager m = CamManager.getInstance(a);
		String desc = Cams.getDescByCam(a, "p3_4");
		// The saved slot's description must match the reloaded camera list's description for the
		// same key.
		assertEquals(m.getData().get(m.getPos("K107F")).getChiDesc(), desc);
		return desc;
	}
}
