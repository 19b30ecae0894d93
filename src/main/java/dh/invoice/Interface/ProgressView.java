/*
 * Two calls with no arguments, so the implementer alone decides how progress looks.
 */
package dh.invoice.Interface;

/** What shows that a request is running. */
public interface ProgressView {
	void showProgress();

	void closeProgress();
}
