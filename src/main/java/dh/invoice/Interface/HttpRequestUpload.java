/*
 * T is the parsed result passed on success; a failure carries only the code.
 */
package dh.invoice.Interface;

/** The answer of a request run by AsyncTaskRequestTest or AsyncTaskUploadBillImage. */
public interface HttpRequestUpload<T> {
	void onHttpSuccess(int code, T result);

	void onHttpFailure(int code);
}
