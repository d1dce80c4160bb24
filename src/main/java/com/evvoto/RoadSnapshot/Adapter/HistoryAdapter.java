/*
 * Fills one history_row view per fuel-log cursor row. CursorAdapter calls newView only when there
 * is no recycled row and calls bindView for every row shown, so bindView sets all six fields each
 * time. Columns are read by the FuelRecord index constants, so the cursor's column order must
 * match them.
 */
package com.evvoto.RoadSnapshot.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.evvoto.RoadSnapshot.R;
import com.evvoto.RoadSnapshot.Model.FuelRecord;

/**
 * One history_row per fuel record: date, provider, reading, distance, cost and fuel.
 */
public class HistoryAdapter extends CursorAdapter {

	public HistoryAdapter(Context context, Cursor c) {
		// Flags 0 turns off auto-requery and the content observer, so the caller must swap or
		// close the cursor.
		super(context, c, 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false because the list attaches the row itself.
		return LayoutInflater.from(context).inflate(R.layout.history_row, parent, false);
	}

	/**
	 * value fills the format arguments of the string resource format before it is shown.
	 */
	private static void set(View row, int id, Context ctx, int format, Object value) {
		((TextView) row.findViewById(id)).setText(ctx.getString(format, value));
	}

	@Override
	public void bindView(View row, Context ctx, Cursor c) {
		((TextView) row.findViewById(R.id.row_date)).setText(c.getString(FuelRecord.DATE));
		((TextView) row.findViewById(R.id.row_provider)).setText(c.getString(FuelRecord.PROVIDER));
		set(row, R.id.row_current, ctx, R.string.fuel_row_current, c.getInt(FuelRecord.CURRENT));
		set(row, R.id.row_diff, ctx, R.string.fuel_row_diff, c.getInt(FuelRecord.DIFF));
		set(row, R.id.row_cost, ctx, R.string.fuel_row_cost, c.getInt(FuelRecord.COST));
		set(row, R.id.row_use, ctx, R.string.fuel_row_use, c.getInt(FuelRecord.USE));
	}
}
