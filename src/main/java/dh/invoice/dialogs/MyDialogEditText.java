/*
 * Extends the two-button dialog by showing the shared layout's text field; getMessage reads back
 * whatever that field holds.
 */
package dh.invoice.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import dh.invoice.project.R;

/**
 * A two-button dialog with a text field under its message. It shows itself when it is made.
 */
public class MyDialogEditText extends MyDialogYesNo {

	public MyDialogEditText(Context context) {
		super(context);
		// This runs after the base constructors have already shown the dialog, so the field
		// appears on a dialog that is on screen.
		findViewById(R.id.editDialogMessage).setVisibility(View.VISIBLE);
	}

	/** The text typed into the dialog. */
	public String getMessage() {
		// The field is read at call time, so this gives an empty string when nothing was typed.
		return ((EditText) findViewById(R.id.editDialogMessage)).getText().toString();
	}
}
