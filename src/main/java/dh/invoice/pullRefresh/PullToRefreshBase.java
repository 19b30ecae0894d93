/*
 * Stacks a hidden text header above a child view made by the subclass and turns a downward drag at
 * the child's top into a refresh. onInterceptTouchEvent takes over the gesture, and onTouchEvent
 * shows one header text below the pull distance and another at or past it. A release past that
 * distance calls the listener. mRefreshing is set there and cleared only by
 * onPullDownRefreshComplete, and it blocks new pulls, so the listener must call that method when
 * its refresh ends.
 */
package dh.invoice.pullRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A view of type T under a header. Pulling down far enough while the view is at its top shows the
 * header and, on release, calls the listener's onPullDownToRefresh; the header stays until
 * onPullDownRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final TextView mHeader;
	private final T mRefreshableView;
	private final float mPullDistance;
	private final int mTouchSlop;
	private OnRefreshListener<T> mRefreshListener;
	private CharSequence mLastUpdatedLabel = "";
	private float mDownY;
	private boolean mRefreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// 60 density-independent pixels converted to pixels; at a density of 3, a pull must reach
		// 180 pixels.
		mPullDistance = 60 * context.getResources().getDisplayMetrics().density;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setVisibility(GONE);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mRefreshableView = createRefreshableView(context, attrs);
		// Height 0 with weight 1 lets the child take all the height the header leaves.
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the view is at its top, where a pull down refreshes. */
	protected abstract boolean isReadyForPullDown();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mRefreshListener = listener;
	}

	public void setLastUpdatedLabel(CharSequence label) {
		mLastUpdatedLabel = label;
	}

	public void onPullDownRefreshComplete() {
		mRefreshing = false;
		mHeader.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The down is recorded but never taken, so taps and ordinary scrolls still reach the
		// child.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = event.getY();
			return false;
		}
		// A move is taken only when no refresh runs, the child is at its top, and the finger has
		// gone down more than the touch slop since the down. An upward move gives a negative
		// difference and is never taken.
		return event.getAction() == MotionEvent.ACTION_MOVE && !mRefreshing && isReadyForPullDown()
				&& event.getY() - mDownY > mTouchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float pulled = event.getY() - mDownY;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				mHeader.setVisibility(VISIBLE);
				mHeader.setText((pulled >= mPullDistance ? "松开刷新" : "下拉刷新") + "\n最后更新：" + mLastUpdatedLabel);
				break;
			case MotionEvent.ACTION_UP:
				// Without a listener, a long pull just hides the header, the same as a short one.
				if (pulled >= mPullDistance && mRefreshListener != null) {
					mRefreshing = true;
					mHeader.setText("正在刷新…");
					mRefreshListener.onPullDownToRefresh(this);
				} else {
					mHeader.setVisibility(GONE);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				mHeader.setVisibility(GONE);
				break;
			default:
				break;
		}
		return true;
	}
}
