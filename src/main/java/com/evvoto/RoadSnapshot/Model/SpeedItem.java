/*
 * Collects SpeedDest entries under one id in insertion order; the constructor always stores a
 * first entry.
 */
package com.evvoto.RoadSnapshot.Model;

import java.util.ArrayList;

public class SpeedItem {
	String id;
	ArrayList<SpeedDest> dest;

	public SpeedItem(String id, SpeedDest e){
		dest = new ArrayList<SpeedDest>();
		this.id = id;
		add(e);
	}
	public void add(SpeedDest e){ dest.add(e); }
	public SpeedDest get(int position) { return dest.get(position); }

	/**
	 * Linear scan that returns the first entry whose id matches, or null when none does.
	 */
	public SpeedDest get(String Id) {
		for(SpeedDest e : dest)
			if (e.getId().equals(Id)) return e;
		return null;
	}
	public String getId() { return id; }      
	public int size() { return dest.size(); }  
	
}
