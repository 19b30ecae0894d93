/*
 * Logs under one tag: messages at debug level, exceptions at error level with their stack trace.
 */
package dh.invoice.Util;

import android.util.Log;

/** The app's log. */
public class DebugSetting {
	private static final String TAG = "invoice";

	public static void toLog(String msg) {
		Log.d(TAG, msg);
	}

	public static void printException(Exception e) {
		Log.e(TAG, e.toString(), e);
	}
}
