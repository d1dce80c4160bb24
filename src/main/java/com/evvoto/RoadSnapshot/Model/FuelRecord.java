/*
 * Holds one fuel record's fields, with distinct integer constants 0 to 6, one per field.
 */
package com.evvoto.RoadSnapshot.Model;

public class FuelRecord {
	public static final int COST = 4, ID = 0, 
	PROVIDER = 1, CURRENT = 2, DIFF = 3, USE = 5, DATE = 6;
	public int _id, cost, current, diff, use;
	public String date, provider;

}
