/*
 * Robolectric tests for the fuel log: CarInfoWizard's questions, Calculator's checks and totals,
 * ViewFuelRecord's edit and delete dialogs, the landscape calculator pane,
 * DecimalDigitsInputFilter and the DataBaseHelper averages. The helpers fill fields with setText,
 * save by pressing next_button and idling the main looper, and read the next started activity.
 * Most tests first set car_type, because Calculator without car details finishes and opens the
 * wizard.
 */
package com.evvoto.RoadSnapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvoto.RoadSnapshot.Model.FuelRecord;
import com.evvoto.RoadSnapshot.Utils.DecimalDigitsInputFilter;
import com.evvoto.RoadSnapshot.Utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class FuelLogTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View root(Activity a) {
		return a.findViewById(android.R.id.content);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * setText goes through the field's input filters like typed text.
	 */
	private static void type(View root, int id, String s) {
		((TextView) root.findViewById(id)).setText(s);
	}

	private static void save(View root, String amount, String current, String petrol) {
		type(root, R.id.this_amount, amount);
		type(root, R.id.miles_current, current);
		type(root, R.id.this_petrol, petrol);
		root.findViewById(R.id.next_button).performClick();
		idle();
	}

	private Activity calculator() {
		Utils.setVar(ctx, "car_type", "Taxi");
		return Robolectric.buildActivity(Calculator.class).setup().get();
	}

	/**
	 * The database is opened before any query.
	 */
	private DataBaseHelper db() {
		DataBaseHelper h = new DataBaseHelper(ctx);
		h.openDataBase();
		return h;
	}

	/**
	 * Each call consumes the intent it returns, so the next call sees the one started after it.
	 */
	private String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void wizardAsksTheCarOnePageAtATimeAndCalculatorShowsIt() {
		// Only created, with no car details: it finishes at once and starts the wizard.
		Activity c = Robolectric.buildActivity(Calculator.class).create().get();
		assertTrue(c.isFinishing());
		assertEquals(CarInfoWizard.class.getName(), started(c));
		CarInfoWizard w = Robolectric.buildActivity(CarInfoWizard.class).setup().get();
		idle();
		View next = w.findViewById(R.id.wizard_next);
		// Next stays disabled until a choice is made or text is typed.
		assertFalse(next.isEnabled());
		shadowOf((ListView) w.findViewById(R.id.wizard_choices)).performItemClick(1);
		assertTrue(next.isEnabled());
		String[] answers = { "Toyota", "Prius" };
		for (String s : answers) {
			next.performClick();
			idle();
			assertFalse(next.isEnabled());
			type(root(w), R.id.wizard_text, s);
			assertTrue(next.isEnabled());
		}
		// After the last question the button reads Save.
		assertEquals("Save", ((TextView) next).getText().toString());
		next.performClick();
		assertTrue(w.isFinishing());
		assertEquals("Taxi", Utils.getVar(ctx, "car_type"));
		assertEquals("Toyota", Utils.getVar(ctx, "car_brand"));
		assertEquals("Prius", Utils.getVar(ctx, "car_model"));

		c = Robolectric.buildActivity(Calculator.class).setup().get();
		assertEquals("Toyota", text(root(c), R.id.title_brand));
		assertEquals("Prius", text(root(c), R.id.title_model));
		c.findViewById(R.id.btn_setup).performClick();
		assertEquals(CarInfoWizard.class.getName(), started(c));
		w = Robolectric.buildActivity(CarInfoWizard.class).setup().get();
		idle();
		// Opened again, the wizard shows the saved answers: choice 1 and Toyota.
		assertEquals(1, ((ListView) w.findViewById(R.id.wizard_choices)).getCheckedItemPosition());
		w.findViewById(R.id.wizard_next).performClick();
		idle();
		assertEquals("Toyota", text(root(w), R.id.wizard_text));
	}

	@Test
	public void saveChecksTheReadingAgainstThePreviousOne() {
		Activity c = calculator();
		View previous = c.findViewById(R.id.miles_previous);
		// With no record, the previous reading shows no_record and cannot be edited.
		assertEquals(ctx.getString(R.string.no_record), text(root(c), R.id.miles_previous));
		assertFalse(previous.isEnabled());
		save(root(c), "300", "12000", "40");
		assertEquals("12000", text(root(c), R.id.miles_previous));
		assertTrue(previous.isEnabled());
		save(root(c), "350", "12400", "45");
		DataBaseHelper db = db();
		Cursor rows = db.db_query_all();
		rows.moveToFirst();
		// Rows come newest first: 12400, 400 km since 12000, 45 used; the first record has 0
		// difference.
		assertEquals(12400, rows.getInt(FuelRecord.CURRENT));
		assertEquals(400, rows.getInt(FuelRecord.DIFF));
		assertEquals(45, rows.getInt(FuelRecord.USE));
		rows.moveToNext();
		assertEquals(0, rows.getInt(FuelRecord.DIFF));
		assertEquals(300, rows.getInt(FuelRecord.COST));
		rows.close();

		save(root(c), "350", "11900", "45");
		// 11900 is below the last reading 12400, so nothing is saved.
		assertEquals(ctx.getString(R.string.mileage_larger_than) + "12400", ShadowToast.getTextOfLatestToast());
		save(root(c), "350", "15500", "45");
		// 15500 exceeds 12400 + 3000 = 15400, so nothing is saved and two rows remain.
		assertEquals(ctx.getString(R.string.not_larger_than) + "12400+ 3000km", ShadowToast.getTextOfLatestToast());
		assertEquals(2, db.db_query_history_size());
	}

	@Test
	public void statisticsShowTotalsAndExitReturnsHome() {
		Activity c = calculator();
		save(root(c), "300", "12000", "40");
		type(root(c), R.id.this_amount, "350");
		type(root(c), R.id.miles_current, "12400");
		assertEquals("Save", text(root(c), R.id.next_button));
		save(root(c), "350", "12400", "45");
		assertEquals("$650", text(root(c), R.id.total_amount));
		assertEquals("400km", text(root(c), R.id.km_driven));
		// 650 over 400 km is 1.625, shown as $1.63/km.
		assertEquals("$1.63/km", text(root(c), R.id.cost_per_miles));
		assertEquals("$1.63/km", text(root(c), R.id.average_amount));
		c.findViewById(R.id.prev_button).performClick();
		assertEquals(ViewFuelRecord.class.getName(), started(c));
		// After the save the button reads Exit, and pressing it opens RoadSnapshot and finishes.
		assertEquals("Exit", text(root(c), R.id.next_button));
		c.findViewById(R.id.next_button).performClick();
		assertEquals(RoadSnapshot.class.getName(), started(c));
		assertTrue(c.isFinishing());
	}

	private ViewFuelRecord records(int... readings) {
		DataBaseHelper db = db();
		// Each row's difference is its reading minus the previous one, the first row taking 0.
		for (int i = 0; i < readings.length; i++)
			db.insertHistory("Shell", readings[i], i == 0 ? 0 : readings[i] - readings[i - 1], 300, 40,
					"2024-01-0" + (i + 1) + " 10:00:00");
		return Robolectric.buildActivity(ViewFuelRecord.class).setup().get();
	}

	private static void choose(ListView list, int row, int option) {
		// The row tap opens an options dialog: option 0 edits, 1 deletes the row, 2 deletes all.
		shadowOf(list).performItemClick(row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		idle();
	}

	@Test
	public void editRefusesABadReadingAndUpdatesTheList() {
		ViewFuelRecord a = records(12000, 12400);
		ListView list = a.findViewById(R.id.list_view);
		// The newest reading is listed first.
		assertEquals("Reading 12400 km", text(list.getAdapter().getView(0, null, list), R.id.row_current));
		choose(list, 0, 0);
		DialogFragment edit = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("fragment_edit_name");
		View v = edit.getView();
		assertEquals("12000", text(v, R.id.miles_previous));
		assertEquals("12400", text(v, R.id.miles_current));
		// 11900 is below the previous 12000: refused with a toast, and the dialog stays open.
		save(v, "320", "11900", "42");
		assertTrue(ShadowToast.getTextOfLatestToast().contains(ctx.getString(R.string.mileage_larger_than)));
		assertTrue(edit.getDialog().isShowing());
		// 12500 is accepted, the dialog closes, and the row shows 500 km over 12000.
		save(v, "320", "12500", "42");
		assertNull(a.getSupportFragmentManager().findFragmentByTag("fragment_edit_name"));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Reading 12500 km", text(row, R.id.row_current));
		assertEquals("+500 km", text(row, R.id.row_diff));
		assertEquals("$320", text(row, R.id.row_cost));
		assertEquals(500, db().db_query_km_total());

		choose(list, 0, 0); // a reading cleared: the button says Exit and closes, keeping the record
		v = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("fragment_edit_name")).getView();
		type(v, R.id.miles_current, "");
		assertEquals("Exit", text(v, R.id.next_button));
		v.findViewById(R.id.next_button).performClick();
		idle();
		assertNull(a.getSupportFragmentManager().findFragmentByTag("fragment_edit_name"));
		assertEquals(500, db().db_query_km_total());
	}

	@Test
	public void deleteRemovesARowAndDeleteAllEmptiesTheList() {
		// Deleting row 0, the newest 12800, leaves 12400 as the last reading.
		ViewFuelRecord a = records(12000, 12400, 12800);
		ListView list = a.findViewById(R.id.list_view);
		choose(list, 0, 1);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(12400, db().db_query_last_miles());
		choose(list, 1, 2);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, db().db_query_history_size());
	}

	@Test
	@Config(qualifiers = "land")
	public void calculatorPaneRecordsAndShowsTheFigures() {
		Utils.setVar(ctx, "car_type", "Taxi");
		RoadSnapshot a = Robolectric.buildActivity(RoadSnapshot.class).setup().get();
		a.findViewById(R.id.home_btn_cal).performClick();
		idle();
		View pane = a.findViewById(R.id.pane);
		save(pane, "300", "12000", "40");
		save(pane, "350", "12400", "45");
		save(pane, "350", "15500", "45");
		assertEquals("$650", text(pane, R.id.total_amount));
		assertEquals("$1.63/km", text(pane, R.id.cost_per_miles));
		assertEquals(2, db().db_query_history_size());
	}

	@Test
	public void decimalFilterRefusesTooManyDigitsEitherSideOfThePoint() {
		EditText e = new EditText(ctx);
		// Three digits before the point and one after: "912.5" is accepted, a fourth leading digit
		// or a second decimal is refused.
		e.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(3, 1) });
		e.setText("12.5");
		e.getText().insert(0, "9");
		assertEquals("912.5", e.getText().toString());
		e.getText().insert(0, "1");
		e.getText().append("5");
		assertEquals("912.5", e.getText().toString());
		e.getText().replace(0, 1, "$");
		// A non-digit in place of a digit is accepted.
		assertEquals("$12.5", e.getText().toString());
		e.setText("1.25");
		// "1.25" has two decimals, so the whole text is refused.
		assertEquals("", e.getText().toString());
	}

	@Test
	public void averagesAreCostPerKmAndThreeMonthsLeavesOlderRowsOut() {
		DataBaseHelper db = db();
		db.insertHistory("Esso", 12000, 0, 300, 40);
		// A single row with 0 km gives an average of 0.
		assertEquals(0, db.db_query_average(), 0);
		assertEquals(0, db.db_query_average_three_month(), 0);
		db.insertHistory("Esso", 12200, 200, 400, 40);
		Calendar old = Calendar.getInstance();
		old.add(Calendar.MONTH, -3);
		// Three months and a minute back, just outside the three-month window.
		old.add(Calendar.MINUTE, -1);
		db.insertHistory("Esso", 9000, 100, 600, 40,
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(old.getTime()));
		// All rows: cost 300 + 400 + 600 = 1300 over 0 + 200 + 100 = 300 km.
		assertEquals(1300 / 300.0, db.db_query_average(), 1e-9);
		// Without the old row: 700 over 200 km.
		assertEquals(700 / 200.0, db.db_query_average_three_month(), 1e-9);
		// The row inserted last, dated over three months back, is not the last reading.
		assertEquals(12200, db.db_query_last_miles());
	}
}
