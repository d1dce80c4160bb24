package com.evvoto.RoadSnapshot.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ErrorDialogFragment extends DialogFragment {
	private Dialog mDialog = null;

	// A setter method to set the dialog
	// you display on fragment creation.
	public void setDialog(Dialog dialog) {
		mDialog = dialog;
	}

	// Recreated by the framework (a rotation, a restore) it has no dialog: it then shows none.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mDialog == null)
			setShowsDialog(false);
	}

	// Return a Dialog to the DialogFragment.
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Only asked for while showing a dialog, so after setDialog.
		return mDialog;
	}
}
