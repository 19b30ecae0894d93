/*
 * The current photo path is one static field shared by the whole app, so each successful save
 * replaces the previous one.
 */
package dh.invoice.Util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Keeps the current photo: the file that saveBitmap last wrote. */
public class FileUtil {
	private static String path = "";

	/** The current photo's path, or "" when there is none. */
	public static String path() {
		return path;
	}

	public static void clear() {
		path = "";
	}

	/** Writes the bitmap as a JPEG under the app's photo folder and makes it the current photo. */
	public static void saveBitmap(Bitmap bitmap) {
		File dir = new File(Environment.getExternalStorageDirectory(), "dh_invoice");
		dir.mkdirs();
		// The file is named by the current time in milliseconds, inside a folder that mkdirs
		// creates when needed.
		File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
		// try-with-resources closes the stream even when writing fails.
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// Set only once compress has returned. An IOException, including a folder that could
			// not be made, keeps the old path and is logged.
			path = file.getPath();
		} catch (IOException e) {
			DebugSetting.printException(e);
		}
	}
}
