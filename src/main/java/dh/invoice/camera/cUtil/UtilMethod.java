/*
 * Static helpers for the camera flow: a fixed JSON layout of invoice regions, a camera check that
 * starts the capture screen, cache-directory choice and creation, string-to-file writing, and
 * reading a point from a two-number JSON array. The cache helpers build on each other:
 * getHttpWithFileCache calls getCachePath, which calls ifHaveSD. Failures in the file and JSON
 * helpers are logged through DebugSetting, not thrown.
 */
package dh.invoice.camera.cUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Environment;
import android.widget.Toast;

import dh.invoice.Util.DebugSetting;
import dh.invoice.camera.cView.Fragment_Camera;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;

/**
 * The constant below is a JSON object with an img_id and a format map. Each format entry holds a
 * description and a bounding_box of four corners (low_right, low_left, top_right and top_left),
 * each a two-number array. This is the shape that SingleInfo.getInstanceFromJson and
 * getPointFromSpeStr read.
 */
public class UtilMethod {
	// 发票各识别区域的边框和描述
	public static final String invoiceFormatAdjustStr = "{\n    \"img_id\":\"5585a6087e088\",\n    \"format\": {\n        \"fapiaodaima\": {\n            \"bounding_box\": {\n                \"low_right\": [\n                    608.0, \n                    300.0\n                ], \n                \"low_left\": [\n                    381.00000000000006, \n                    300.0\n                ], \n                \"top_right\": [\n                    254.0, \n                    608.0\n                ], \n                \"top_left\": [\n                    381.00000000000006, \n                    254.0\n                ]\n            }, \n            \"description\": \"\\u53d1\\u7968\\u4ee3\\u7801\"\n        }, \n        \"fapiaojinexiaoxie\": {\n            \"bounding_box\": {\n                \"low_right\": [\n                    281.0, \n                    1304.0\n                ], \n                \"low_left\": [\n                    204.0, \n                    1304.0\n                ], \n                \"top_right\": [\n                    1274.0, \n                    281.0\n                ], \n                \"top_left\": [\n                    204.0, \n                    1274.0\n                ]\n            }, \n            \"description\": \"\\u53d1\\u7968\\u91d1\\u989d\\u5c0f\\u5199\"\n        }, \n        \"fapiaojinedaxie\": {\n            \"bounding_box\": {\n                \"low_right\": [\n                    375.0, \n                    1334.9999999999998\n                ], \n                \"low_left\": [\n                    207.00000000000003, \n                    1334.9999999999998\n                ], \n                \"top_right\": [\n                    1303.0, \n                    375.0\n                ], \n                \"top_left\": [\n                    207.00000000000003, \n                    1303.0\n                ]\n            }, \n            \"description\": \"\\u53d1\\u7968\\u91d1\\u989d\\u5927\\u5199\"\n        }, \n        \"fapiaohaoma\": {\n            \"bounding_box\": {\n                \"low_right\": [\n                    562.0, \n                    347.0\n                ], \n                \"low_left\": [\n                    384.0, \n                    347.0\n                ], \n                \"top_right\": [\n                    301.0, \n                    562.0\n                ], \n                \"top_left\": [\n                    384.0, \n                    301.0\n                ]\n            }, \n            \"description\": \"\\u53d1\\u7968\\u53f7\\u7801\"\n        }, \n        \"kaipiaoren\": {\n            \"bounding_box\": {\n                \"low_right\": [\n                    287.0, \n                    1371.0\n                ], \n                \"low_left\": [\n                    206.0, \n                    1371.0\n                ], \n                \"top_right\": [\n                    1337.0, \n                    287.0\n                ], \n                \"top_left\": [\n                    206.0, \n                    1336.9999999999998\n                ]\n            }, \n            \"description\": \"\\u5f00\\u7968\\u4eba\"\n        }, \n        \"kaipiaoriqi\": {\n            \"bounding_box\": {\n                \"low_right\": [\n                    338.99999999999994, \n                    444.00000000000006\n                ], \n                \"low_left\": [\n                    188.00000000000003, \n                    444.00000000000006\n                ], \n                \"top_right\": [\n                    411.0, \n                    339.0\n                ], \n                \"top_left\": [\n                    188.00000000000003, \n                    411.0\n                ]\n            }, \n            \"description\": \"\\u5f00\\u7968\\u65e5\\u671f\"\n        }, \n        \"fapiaotaitou\": {\n            \"bounding_box\": {\n                \"low_right\": [\n                    482.0, \n                    490.0\n                ], \n                \"low_left\": [\n                    178.00000000000003, \n                    490.0\n                ], \n                \"top_right\": [\n                    446.0, \n                    481.99999999999994\n                ], \n                \"top_left\": [\n                    178.00000000000003, \n                    446.0\n                ]\n            }, \n            \"description\": \"\\u53d1\\u7968\\u62ac\\u5934\"\n        }\n    }\n\n}";

	public static void openCamera(Activity act) {
		// 检查是否有相机，并调用相机
		if (act.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			Intent i = new Intent(act, Fragment_Camera.class);
			act.startActivity(i);
		} else {
			Toast.makeText(act, "相机不存在", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 获取缓存路径
	 */
	public static String getCachePath(Context mContext) {
		// Prefers the app's external cache directory. It falls back to the internal files
		// directory when external storage is not mounted, or when getExternalCacheDir returns
		// null, which it can do even while storage reports mounted.
		String result = "";
		if (ifHaveSD()) {
			File cacheDir = mContext.getExternalCacheDir();
			if (cacheDir != null) {
				result = cacheDir.getPath();
			} else {
				result = mContext.getFilesDir().getPath();
			}
		} else {
			result = mContext.getFilesDir().getPath();
		}
		return result;
	}

	/**
	 * 是否有SD卡
	 */
	public static boolean ifHaveSD() {
		boolean tag = false;
		String sDStateString = android.os.Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; a read-only mount returns false, so callers fall back to the
		// internal files directory.
		if (sDStateString.equals(Environment.MEDIA_MOUNTED)) {
			tag = true;
		}
		return tag;
	}

	/**
	 * 目录
	 */
	public static String getHttpWithFileCache(Context context) {
		String rootPath = UtilMethod.getCachePath(context);
		// A cache path of /x/cache yields /x/cache/HttpWithFileCache. mkdirs creates any missing
		// parents on first use, and later calls find the directory already there.
		rootPath = rootPath + "/HttpWithFileCache";
		File dirFile = new File(rootPath);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return rootPath;
	}

	/**
	 * Replaces the file's contents, since FileWriter is opened without append, and uses the
	 * platform default charset. An IOException, such as one from a missing parent directory, is
	 * only logged, so callers cannot tell whether the write happened.
	 */
	public static void saveStrToFile(String path, String value) {
		File file = new File(path);
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(file), 1024);
			out.write(value);
		} catch (IOException e) {
			DebugSetting.printException(e);
		} finally {
			if (out != null) {
				try {
					// Flushes the 1024-char buffer before closing so the tail of value reaches the
					// file; the file is closed even when the flush fails.
					try {
						out.flush();
					} finally {
						out.close();
					}
				} catch (IOException e) {
					DebugSetting.printException(e);
				}
			}
		}
	}

	/**
	 * Reads index 0 as x and index 1 as y, each cast from double to float, and ignores further
	 * elements: [608.0, 300.0] gives PointF(608, 300). A null array, fewer than two elements or a
	 * non-numeric value returns null, so callers must check the result.
	 */
	public static PointF getPointFromSpeStr(JSONArray jsonArray) {
		PointF result = null;
		try {
			result = new PointF(
					(float) jsonArray.getDouble(0),
					(float) jsonArray.getDouble(1));
		} catch (Exception e) {
			DebugSetting.printException(e);
		}
		return result;
	}

}
