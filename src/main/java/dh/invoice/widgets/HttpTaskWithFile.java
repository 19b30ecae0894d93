/*
 * Runs UploadImageRequest.UploadBillImage on a background thread and reports back on the main
 * thread. The progress view, when given, opens before and closes after, and a non-empty answer
 * goes to onHttpSuccess with code 0.
 */
package dh.invoice.widgets;

import android.os.AsyncTask;

import dh.invoice.Interface.HttpReturnData;
import dh.invoice.Interface.ProgressView;
import dh.invoice.camera.cUtil.StringUtil;
import dh.request.UploadImageRequest;

/**
 * Uploads a file off the main thread, given {file path, url, field name with its quotes}, with
 * the progress view shown meanwhile. An empty answer is a failure.
 */
public class HttpTaskWithFile extends AsyncTask<String, Void, String> {
	private final ProgressView mProgressView;
	private final HttpReturnData<String> mHttpReturnData;

	public HttpTaskWithFile(ProgressView progressView, HttpReturnData<String> httpReturnData) {
		mProgressView = progressView;
		mHttpReturnData = httpReturnData;
	}

	@Override
	protected void onPreExecute() {
		if (mProgressView != null) {
			mProgressView.showProgress();
		}
	}

	@Override
	protected String doInBackground(String... params) {
		// The three params must come in the order path, url, field name.
		return UploadImageRequest.UploadBillImage(params[0], params[1], params[2]);
	}

	@Override
	protected void onPostExecute(String result) {
		if (mProgressView != null) {
			mProgressView.closeProgress();
		}
		// The callback object is used without a null check, so it must be given.
		if (!StringUtil.isEmpty(result)) {
			mHttpReturnData.onHttpSuccess(0, "", result);
		} else {
			mHttpReturnData.onHttpFailure(-1, "请求失败");
		}
	}
}
