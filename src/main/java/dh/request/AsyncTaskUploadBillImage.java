/*
 * Uploads one bill image in the background and reports the server's answer through the callback on
 * the main thread. When a progress view is given it is shown before and closed after. A non-empty
 * result goes to onHttpSuccess with code 0 and an empty one to onHttpFailure with -1.
 */
package dh.request;

import android.content.Context;
import android.os.AsyncTask;

import dh.invoice.Interface.HttpRequestUpload;
import dh.invoice.Interface.ProgressView;
import dh.invoice.camera.cUtil.StringUtil;

public class AsyncTaskUploadBillImage extends AsyncTask<String, Integer, String> {
    private Context mContext;
    private ProgressView mProgressView;
    private HttpRequestUpload<String> mHttpRequestUpload;

    public AsyncTaskUploadBillImage(Context context, ProgressView progressView, HttpRequestUpload<String> httpRequestUpload) {
        mContext = context;
        mProgressView = progressView;
        mHttpRequestUpload = httpRequestUpload;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (null != mProgressView)
            mProgressView.showProgress();
    }

    @Override
    protected String doInBackground(String... params) {
        // Expects at least three arguments in this order: file path, upload URL and file name;
        // fewer throw ArrayIndexOutOfBoundsException.
        String filePath = params[0];
        String uploadUrl = params[1];
        String uploadFileName = params[2];
        String result = UploadImageRequest.UploadBillImage(filePath, uploadUrl, uploadFileName);
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (null != mProgressView)
            mProgressView.closeProgress();
        if (!StringUtil.isEmpty(result)) {
            mHttpRequestUpload.onHttpSuccess(0, result);
        } else {
            mHttpRequestUpload.onHttpFailure(-1);
        }
    }
}
