/*
 * Adds the second button of the shared layout to the one-button dialog, wired the same way as the
 * first.
 */
package dh.invoice.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import dh.invoice.project.R;

/**
 * A dialog with a title, a message and two buttons. It shows itself when it is made.
 */
public class MyDialogYesNo extends MyDialogYes {

	public MyDialogYesNo(Context context) {
		super(context);
		// This runs after the base constructor has shown the dialog, so the button appears on the
		// visible dialog.
		findViewById(R.id.btnDialogNo).setVisibility(View.VISIBLE);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		Button button = (Button) findViewById(R.id.btnDialogNo);
		button.setText(text);
		button.setOnClickListener(listener);
	}
}
