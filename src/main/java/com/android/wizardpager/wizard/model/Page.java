package com.android.wizardpager.wizard.model;

import java.util.ArrayList;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * One wizard step: a key, a title, and its answer in data under SIMPLE_DATA_KEY. A page with
 * choices takes one of them; a page without takes free text.
 */
public class Page implements PageTreeNode {
	public static final String SIMPLE_DATA_KEY = "_";

	private final ModelCallbacks mCallbacks;
	private final String mKey, mTitle;
	private final String[] mChoices;
	private final Bundle mData = new Bundle();

	public Page(ModelCallbacks callbacks, String key, String title, String[] choices) {
		mCallbacks = callbacks;
		mKey = key;
		mTitle = title;
		mChoices = choices;
	}

	public String getKey() {
		return mKey;
	}

	public String getTitle() {
		return mTitle;
	}

	/** The choices, or null for a text page. */
	public String[] getChoices() {
		return mChoices;
	}

	public Bundle getData() {
		return mData;
	}

	public boolean isCompleted() {
		return !TextUtils.isEmpty(mData.getString(SIMPLE_DATA_KEY));
	}

	public void notifyDataChanged() {
		mCallbacks.onPageDataChanged(this);
	}

	@Override
	public Page findByKey(String key) {
		return mKey.equals(key) ? this : null;
	}

	@Override
	public void flattenCurrentPageSequence(ArrayList<Page> dest) {
		dest.add(this);
	}
}
