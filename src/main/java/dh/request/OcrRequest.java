/*
 * Runs the OCR exchange in two steps that the caller puts in order. updateImageStep0 uploads the
 * photo and keeps the job's img_id, and a later getInfosRes posts that id to ask for the result.
 * Each broadcast is limited to this app's package, so receivers in other apps never get it.
 */
package dh.request;

import android.app.Activity;
import android.content.Intent;

import dh.config.IPManager;
import dh.invoice.Interface.HttpRequestUpload;
import dh.invoice.Util.DebugSetting;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-shot OCR: uploads the photo, which starts a job on the OCR server, then asks for that job's
 * result. Every answer, or "" for a failed request, goes out as the app's own broadcast
 * "OCR_RESULT" with extra "result".
 */
public class OcrRequest {
	private final Activity mActivity;
	private String imgId;

	public OcrRequest(Activity activity) {
		mActivity = activity;
	}

	public void updateImageStep0(String filePath) {
		new AsyncTaskUploadBillImage(mActivity, null, new HttpRequestUpload<String>() {
			@Override
			public void onHttpSuccess(int code, String result) {
				try {
					// A successful upload broadcasts nothing; the result comes later from
					// getInfosRes.
					imgId = new JSONObject(result).getString("img_id");
				} catch (JSONException e) {
					DebugSetting.printException(e);
					// An answer without img_id is broadcast as it is, and imgId stays as it was
					// before.
					sendResult(result);
				}
			}

			@Override
			public void onHttpFailure(int code) {
				sendResult("");
			}
		}).execute(filePath, IPManager.http_ocr_upload_invoice, "\"reco_img\"");
	}

	/** Asks for the job's result; does nothing while the upload has not given the job's id. */
	public void getInfosRes() {
		if (imgId == null) {
			return;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("img_id", imgId);
		// Only img_id is sent, unsigned, together with the url for the task.
		map.put("url", IPManager.http_ocr_get_infos_res);
		new AsyncTaskRequestTest(null, new HttpRequestUpload<String>() {
			@Override
			public void onHttpSuccess(int code, String result) {
				sendResult(result);
			}

			@Override
			public void onHttpFailure(int code) {
				sendResult("");
			}
		}).execute(map);
	}

	private void sendResult(String result) {
		Intent intent = new Intent("OCR_RESULT");
		intent.setPackage(mActivity.getPackageName());
		intent.putExtra("result", result);
		mActivity.sendBroadcast(intent);
	}
}
