/*
 * Shows one wizard Page and writes the user's answer back into it. create puts the page key in the
 * fragment arguments, and onCreateView looks the Page up through the hosting activity, which must
 * implement PageFragmentCallbacks. It then builds either a single-choice list or a text field,
 * filled from the saved answer. Every pick or edit goes through set, which stores the answer under
 * SIMPLE_DATA_KEY and tells the page's callbacks so the host can re-check whether the page is
 * complete.
 */
package com.android.wizardpager.wizard.ui;

import java.util.Arrays;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.wizardpager.wizard.model.Page;
import com.evvoto.RoadSnapshot.R;

/**
 * Shows one wizard Page, fetched from the host's PageFragmentCallbacks by key: a single-choice
 * list when the page has choices, else a text field. Every change goes to the page's data.
 */
public class PageFragment extends Fragment {
	private static final String ARG_KEY = "key";

	/**
	 * The key is kept in the arguments rather than a field because the framework keeps arguments
	 * when it recreates the fragment.
	 */
	public static PageFragment create(String key) {
		PageFragment f = new PageFragment();
		Bundle args = new Bundle();
		args.putString(ARG_KEY, key);
		f.setArguments(args);
		return f;
	}

	private Page mPage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast throws ClassCastException if the host activity does not implement
		// PageFragmentCallbacks.
		mPage = ((PageFragmentCallbacks) getActivity()).onGetPage(getArguments().getString(ARG_KEY));
		View v = inflater.inflate(R.layout.wizard_page, container, false);
		((TextView) v.findViewById(R.id.wizard_title)).setText(mPage.getTitle());
		final String value = mPage.getData().getString(Page.SIMPLE_DATA_KEY);
		ListView list = (ListView) v.findViewById(R.id.wizard_choices);
		EditText text = (EditText) v.findViewById(R.id.wizard_text);
		final String[] choices = mPage.getChoices();
		if (choices != null) {
			text.setVisibility(View.GONE);
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			list.setAdapter(new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_single_choice, choices));
			// indexOf gives -1 when the saved answer is null, empty or not among the choices, so
			// no row is checked. For example, saved "B" with choices {A, B, C} checks row 1.
			int pos = Arrays.asList(choices).indexOf(value);
			if (pos >= 0)
				list.setItemChecked(pos, true);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					set(choices[position]);
				}
			});
		} else {
			list.setVisibility(View.GONE);
			// The saved text is set before the watcher is added, so filling the field does not
			// call set. A null saved value shows as an empty field.
			text.setText(value);
			text.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				// The text is trimmed, so a field holding only spaces stores "" and the page
				// counts as not completed.
				@Override
				public void afterTextChanged(Editable s) {
					set(s.toString().trim());
				}
			});
		}
		return v;
	}

	/**
	 * The data is written before the notify, so the callback sees the new answer when it checks
	 * isCompleted.
	 */
	private void set(String value) {
		mPage.getData().putString(Page.SIMPLE_DATA_KEY, value);
		mPage.notifyDataChanged();
	}
}
