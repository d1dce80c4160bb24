/*
 * Turns one set of raw string fields into a typed record. Numbers are parsed and the capture time
 * is reformatted when the object is built; the id and colour code are translated only when read.
 * getName looks the id up in a fixed table, getColor maps codes to Android colour ints, and
 * getDesc returns the description only for type 2.
 */
package com.evvoto.RoadSnapshot.Model;

import android.graphics.Color;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class SpeedDest{
	/**
	 * Static table shared by all instances; an id missing from it makes getName return null.
	 */
	final static HashMap<String, String> idMap = new HashMap<String, String>() {{
		put("CH", "紅磡海底隧道"); put("EH", "東區海底隧道 "); put("WH", "西區海底隧道");
		put("LRT", "獅子山隧道"); put("SMT", "城門隧道"); put("TCT", "大老山隧道");
		put("TKTL", "經大欖隧道往汀九"); put("TKTM", "經屯門公路往汀九"); put("TSCA", "青沙管制區");
		put("TWCP", "荃灣西經青山公路"); put("TWTM", "荃灣西經屯門公路");
	}};
	
	String id;
	String capture_date; // Date
	int type;
	int data;
	int colour_id;	  	// {0 = no color, 1 = red, 2 = yellow, 3 = green}
	String desc;
	
	public SpeedDest(String sid, String cap_date, String sType, String sData, String color, String descript) {
		id = sid; 	capture_date = praseDate(cap_date);
		// Integer.parseInt throws NumberFormatException if the type, data or colour string is not
		// a plain integer, so construction fails.
		type = Integer.parseInt(sType); data = Integer.parseInt(sData);
		colour_id = Integer.parseInt(color);
		desc = descript;
	}

	public String getId() { return id; }
	public String getName() { return idMap.get(id); }
	public int getType() { return type; }
	public int getData() { return data; }
	public int getColor() {
		int c = 0;
		// Codes outside 1 to 3 fall through with c left at 0, the same result as code 0.
		switch(colour_id) {
		case 1: c = Color.RED; break;
		case 2: c = Color.YELLOW; break;
		case 3: c = Color.GREEN; break;
		case 0: c = 0;
		}
		return c;
	}
	public String getDesc() {
		return type == 2 ? desc : "";
	}
	/**
	 * Parses the input in the default time zone, shifts it with getSecondsDifference and prints it
	 * without the 'T'; a parse failure is only logged and yields an empty string.
	 */
	private String praseDate(String input) {
		String date = "";
		try {
			Date parsed = formatter.parse(input);
			parsed = getSecondsDifference(parsed);

			formatter2.setTimeZone(TimeZone.getDefault());
			date = formatter2.format(parsed);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	/**
	 * Adds the default zone's offset at timeStamp, minus DST savings when timeStamp is in daylight
	 * time. In UTC+8 with no DST, 02:00 becomes 10:00.
	 */
	public static Date getSecondsDifference(Date timeStamp) {
		int offSetSumInMilliSeconds  =  TimeZone.getDefault().getOffset(timeStamp.getTime());

		if (TimeZone.getDefault().inDaylightTime(timeStamp)) {
			int DSTinMillis  =  TimeZone.getDefault().getDSTSavings();
			offSetSumInMilliSeconds -= DSTinMillis;
		}
		return new Date(timeStamp.getTime() + offSetSumInMilliSeconds);
	}

	/**
	 * Shared static formatters; praseDate sets formatter2's zone to the current default before
	 * each use.
	 */
	private static final SimpleDateFormat formatter =
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
	private static final SimpleDateFormat formatter2 =
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	
}
