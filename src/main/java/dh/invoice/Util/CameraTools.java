/*
 * Turns a picked picture's uri into a filesystem path.
 */
package dh.invoice.Util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class CameraTools {
	/** The file path behind a picked picture's uri: a file uri's own path, or the media store's DATA column. */
	public static String uri2filePath(Uri uri, Context context) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		// Gives null when the resolver returns no cursor or no row. The cursor is closed either
		// way.
		Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}
}
