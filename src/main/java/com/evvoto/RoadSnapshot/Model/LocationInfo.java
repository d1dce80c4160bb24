/*
 * Stores a string id with a latitude and longitude; they are set in the constructor and read only
 * through getters.
 */
package com.evvoto.RoadSnapshot.Model;

public class LocationInfo {
	String mId = "";
	float  mLat = 0,  mLong = 0;

	public LocationInfo(String Id, float Lat, float Long)
	{
		mId = Id;
		mLat = Lat;
		mLong = Long;
	}

	public String getId() {
		return mId;
	}
	public float getLat() {
		return mLat;
	}
	public float getLong() {
		return mLong;
	}
	
}
