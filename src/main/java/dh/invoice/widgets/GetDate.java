/*
 * Gives the current time, which the requests send as their time parameter.
 */
package dh.invoice.widgets;

public class GetDate {
	/** Now, in milliseconds since the epoch, as a string. */
	public static String getLongTime() {
		return String.valueOf(System.currentTimeMillis());
	}
}
