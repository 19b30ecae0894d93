package dh.invoice.Interface;

import android.app.Activity;

/**
 * The object that the WebView pages reach as "android".
 */
public class JavaScriptinterface {
	private final Activity mActivity;

	public JavaScriptinterface(Activity activity) {
		mActivity = activity;
	}
}
