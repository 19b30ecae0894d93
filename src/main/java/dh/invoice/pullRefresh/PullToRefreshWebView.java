/*
 * Puts a WebView created in code under the pull-to-refresh header and lets a pull start only while
 * the page is scrolled to its very top.
 */
package dh.invoice.pullRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** A WebView that refreshes when pulled down at the top of its page. */
public class PullToRefreshWebView extends PullToRefreshBase<WebView> {

	public PullToRefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected WebView createRefreshableView(Context context, AttributeSet attrs) {
		return new WebView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		return getRefreshableView().getScrollY() == 0;
	}
}
