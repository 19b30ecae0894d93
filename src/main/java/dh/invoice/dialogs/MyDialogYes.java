/*
 * Builds a titleless dialog from a shared layout and fills its title, message and single button
 * through setters that write straight into that layout's views. The subclasses reveal a second
 * button and a text field in the same layout.
 */
package dh.invoice.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import dh.invoice.project.R;

/**
 * A dialog with a title, a message and one button. It shows itself when it is made.
 */
public class MyDialogYes extends Dialog {

	public MyDialogYes(Context context) {
		super(context);
		// The window feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_my);
		// The dialog is shown before any setter runs, so titles, messages and buttons set
		// afterwards change a dialog already on screen.
		show();
	}

	/**
	 * Overridden because the window's own title is removed; the text goes into the layout's title
	 * view instead.
	 */
	@Override
	public void setTitle(CharSequence title) {
		((TextView) findViewById(R.id.txtDialogTitle)).setText(title);
	}

	public void setMessage(String message) {
		((TextView) findViewById(R.id.txtDialogMessage)).setText(message);
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		Button button = (Button) findViewById(R.id.btnDialogYes);
		button.setText(text);
		button.setOnClickListener(listener);
	}
}
