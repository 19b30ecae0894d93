/*
 * Like the upload callback, but both outcomes also carry a message.
 */
package dh.invoice.Interface;

/** The answer of a request run by HttpTaskWithFile. */
public interface HttpReturnData<T> {
	void onHttpSuccess(int code, String msg, T result);

	void onHttpFailure(int code, String msg);
}
