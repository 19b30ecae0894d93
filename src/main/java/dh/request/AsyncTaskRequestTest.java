/*
 * Runs one HTTP request off the main thread and reports the answer back on it: the progress view,
 * if one is given, is shown before and closed after, a non-empty response goes to onHttpSuccess
 * with code 0 and an empty one to onHttpFailure with -1.
 */
package dh.request;

import android.os.AsyncTask;

import dh.invoice.Interface.HttpRequestUpload;
import dh.invoice.Interface.ProgressView;
import dh.invoice.camera.cUtil.StringUtil;

import java.util.HashMap;

public class AsyncTaskRequestTest extends AsyncTask<HashMap<String, String>, Void, String> {
    private ProgressView mProgressView;
    private HttpRequestUpload<String> mHttpRequestUpload;

    public AsyncTaskRequestTest(ProgressView progressView, HttpRequestUpload<String> httpRequestUpload) {
        mProgressView = progressView;
        mHttpRequestUpload = httpRequestUpload;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mProgressView != null)
            mProgressView.showProgress();
    }

    @Override
    protected String doInBackground(HashMap<String, String>... params) {
        // Only the first map is used; its "url" entry is taken out before the rest is passed to
        // ResultByTest, which also removes it from the caller's map.
        String url = params[0].get("url");
        params[0].remove("url");
        String result = HttpRequest.ResultByTest(url, params[0]);
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (mProgressView != null)
            mProgressView.closeProgress();
        if (!StringUtil.isEmpty(result)) {
            mHttpRequestUpload.onHttpSuccess(0, result);
        } else {
            mHttpRequestUpload.onHttpFailure(-1);
        }
    }
}
