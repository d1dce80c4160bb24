/*
 * Holds an item's key, two text labels, coordinates and an int resource value, plus a distance
 * that is set separately; comparison orders items by that distance, smallest first.
 */
package com.evvoto.RoadSnapshot.Model;

public class CamItem implements Comparable<CamItem> {
	String mPage  = "",
		   mKey   = "", 
		   mChiReg = "", 
		   mChiDesc = "" ;
	/**
	 * mDist is not set by either constructor or by setData, so it stays 0 until setDist is called.
	 */
	float  mLat = 0,  mLong = 0, mDist;
	int mRes;

	public CamItem(){}
	public CamItem(String Key, String chiReg, String chiDesc, float Lat, float Long,
			int res)
	{
		mKey = Key;
		mChiReg = chiReg;
		mChiDesc = chiDesc;
		mLat = Lat;
		mLong = Long;
		mRes = res;
	}
	/**
	 * Leaves mRes and mDist unchanged.
	 */
	public void setData(String Key, String chiReg, String chiDesc, float Lat, float Long){
		mKey = Key;  mChiReg = chiReg;
		mChiDesc = chiDesc;
		mLat = Lat;  mLong = Long;	
	}
	
	public int getRes() {
		return mRes;
	}
	public void setRes(int res) {
		this.mRes = res;
	}
	public String getKey() {
		return mKey;
	}
	public String getChiReg() {
		return mChiReg;
	}
	public String getChiDesc() {
		return mChiDesc;
	}
	public float getLat() {
		return mLat;
	}
	public float getLong() {
		return mLong;
	}
	public float getDist() {
		return mDist;
	}
	public void setDist(float mDist) {
		this.mDist = mDist;
	}
	
	@Override
	public int compareTo(CamItem other) {
		// Compares on mDist alone: distances 2.5 and 4.0 give -1, and equal distances give 0.
		return mDist > other.mDist ? +1 : mDist < other.mDist ? -1 : 0; 
	}

}
