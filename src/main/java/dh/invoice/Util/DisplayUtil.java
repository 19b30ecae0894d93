/*
 * Converts density units to pixels and reads the screen's size.
 */
package dh.invoice.Util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class DisplayUtil {
	public static int dip2px(Context context, float dip) {
		// Adding 0.5 before truncating rounds to the nearest pixel: at density 2, 1.3 dip gives
		// 3.1, so 3.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** The screen's width (x) and height (y) in pixels. */
	public static Point getScreenMetrics(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	/** The screen's height over its width. */
	public static float getScreenRate(Context context) {
		Point screen = getScreenMetrics(context);
		// Depends on orientation: 1080 wide by 1920 high gives 1.78, and turned sideways gives
		// 0.56.
		return (float) screen.y / screen.x;
	}
}
