/*
 * Rotates bitmaps with filtering. A 90-degree turn of a 640x480 bitmap gives 480x640.
 */
package dh.invoice.Util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageUtil {
	/** The bitmap turned clockwise by degrees. */
	public static Bitmap turnRightBitmap(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
