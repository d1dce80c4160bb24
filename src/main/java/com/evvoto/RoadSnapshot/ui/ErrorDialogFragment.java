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

	// Return a Dialog to the DialogFragment.
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Returns null if setDialog was not called before the dialog is created.
		return mDialog;
	}
}
