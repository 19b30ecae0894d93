/*
 * Holds no state; each instance is built with the activity that hosts the pages.
 */
package dh.invoice.Interface;

import android.app.Activity;

/**
 * The object that the WebView pages reach as "android".
 */
public class JavaScriptinterface {

	public JavaScriptinterface(Activity activity) {
	}
}
