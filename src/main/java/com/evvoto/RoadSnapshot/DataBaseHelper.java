/*
 * Holds the fuel log in one SQLite table. openDataBase must run before any other method, because
 * every query and write goes through mDb, which stays null until then. Writes use insert, update
 * and delete with bound arguments. Sums and counts go through queryInt, and cost-per-km figures go
 * through average. Rows sort by their date text and then by _id.
 */
package com.evvoto.RoadSnapshot;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The fuel log: table history, its columns in FuelRecord's order (_id, provider, current, diff,
 * cost, use, date). Dates are kept as "yyyy-MM-dd HH:mm:ss", so they sort as text.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
	/**
	 * _id breaks ties between rows saved in the same second, putting the later insert first.
	 */
	private static final String ORDER = " ORDER BY date DESC, _id DESC";
	private SQLiteDatabase mDb;

	public DataBaseHelper(Context context) {
		// SQLiteOpenHelper runs onCreate only when the file is new. A higher version number would
		// go to onUpgrade, which leaves the table as it is.
		super(context, "roadsnapshot.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, provider TEXT,"
				+ " current INTEGER, diff INTEGER, cost INTEGER, use INTEGER, date TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void openDataBase() throws SQLException {
		mDb = getWritableDatabase();
	}

	private static String format(Date d) {
		// Locale.US keeps ASCII digits, so stored dates compare correctly as text whatever the
		// device language. A new formatter is made on each call because SimpleDateFormat is not
		// thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(d);
	}

	/**
	 * Used by both insert and update. provider and date are set only on insert, so an update keeps
	 * the row's original provider and date.
	 */
	private static ContentValues values(int current, int diff, int cost, int use) {
		ContentValues v = new ContentValues();
		v.put("current", current);
		v.put("diff", diff);
		v.put("cost", cost);
		v.put("use", use);
		return v;
	}

	public long insertHistory(String provider, int current, int diff, int cost, int use) {
		// Stamps the row with the current time, to the second.
		return insertHistory(provider, current, diff, cost, use, format(new Date()));
	}

	public long insertHistory(String provider, int current, int diff, int cost, int use, String date) {
		ContentValues v = values(current, diff, cost, use);
		v.put("provider", provider);
		v.put("date", date);
		return mDb.insert("history", null, v);
	}

	public void updateHistory(String id, int current, int diff, int cost, int use) {
		// If no row has this _id, nothing changes.
		mDb.update("history", values(current, diff, cost, use), "_id = ?", new String[] { id });
	}

	/**
	 * Deletes the row whose _id matches; the table name comes from the caller.
	 */
	public void delete(String table, int id) {
		mDb.delete(table, "_id = ?", new String[] { "" + id });
	}

	public void delete_all(String table) {
		mDb.delete(table, null, null);
	}

	/** Every row, newest first; the caller closes the cursor. */
	public Cursor db_query_all() {
		return mDb.rawQuery("SELECT * FROM history" + ORDER, null);
	}

	private int queryInt(String sql) {
		Cursor c = mDb.rawQuery(sql, null);
		// SUM over no rows returns one row holding NULL, which getInt reads as 0. The result is 0
		// only when there is no row at all.
		int r = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return r;
	}

	public int db_query_total_cost() {
		return queryInt("SELECT SUM(cost) FROM history");
	}

	public int db_query_km_total() {
		return queryInt("SELECT SUM(diff) FROM history");
	}

	public int db_query_last_miles() {
		// This is the reading of the newest entry by date and then _id, or 0 when the log is
		// empty.
		return queryInt("SELECT current FROM history" + ORDER + " LIMIT 1");
	}

	public int db_query_history_size() {
		return queryInt("SELECT COUNT(*) FROM history");
	}

	/** Cost per km of the rows dated from since on; 0 when they hold no km. */
	private double average(String since) {
		// Comparing as text works because the date format is fixed-width and zero-padded.
		Cursor c = mDb.rawQuery("SELECT SUM(cost), SUM(diff) FROM history WHERE date >= ?",
				new String[] { since });
		c.moveToFirst();
		double cost = c.getDouble(0);
		int km = c.getInt(1);
		c.close();
		// SUM over no matching rows reads as 0, so km 0 returns 0 instead of dividing. For
		// example, cost 300 over 600 km gives 0.5.
		return km == 0 ? 0 : cost / km;
	}

	public double db_query_average() {
		return average("");
	}

	public double db_query_average_three_month() {
		Calendar c = Calendar.getInstance();
		// Goes three calendar months back from now. Calendar clamps the day when the earlier month
		// is shorter.
		c.add(Calendar.MONTH, -3);
		return average(format(c.getTime()));
	}
}
