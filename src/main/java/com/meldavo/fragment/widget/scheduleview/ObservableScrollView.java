package com.meldavo.fragment.widget.scheduleview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds one child that may be larger than itself on both axes; dragging pans it in both
 * directions, scrolling stays within the child, and every scroll is reported to the listener.
 */
public class ObservableScrollView extends FrameLayout {

	private OnScrollListener mOnScrollListener;
	private int mTouchSlop;
	private float mLastX, mLastY;
	private boolean mDragging;

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	/**
	 * The child is measured without limits, so it takes the size its content asks for.
	 */
	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed) {
		// Both axes are unbounded and margins are ignored, so the child can be wider and taller
		// than this view.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(unspecified, unspecified);
	}

	/**
	 * Keeps the scroll position between 0 and the amount the child exceeds this view.
	 */
	@Override
	public void scrollTo(int x, int y) {
		if (getChildCount() > 0) {
			View child = getChildAt(0);
			// When the child is smaller than this view, min gives a negative bound and max lifts
			// it to 0. A 1200 px wide child in a 480 px view allows x from 0 to 720.
			x = Math.max(0, Math.min(x, child.getWidth() - getWidth()));
			y = Math.max(0, Math.min(y, child.getHeight() - getHeight()));
		}
		super.scrollTo(x, y);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Called for every change, including ones clamped by scrollTo.
		if (mOnScrollListener != null)
			mOnScrollListener.onScrollChanged(this);
	}

	/**
	 * Touches go to the blocks until the finger has moved beyond the touch slop; from then on the
	 * gesture is a drag of this view.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mLastX = ev.getX();
			mLastY = ev.getY();
			mDragging = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && !mDragging) {
			// Once set, the flag stays true until the next ACTION_DOWN.
			mDragging = Math.abs(ev.getX() - mLastX) > mTouchSlop || Math.abs(ev.getY() - mLastY) > mTouchSlop;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mLastX = ev.getX();
			mLastY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// Only whole pixels are scrolled; the remainder stays in mLastX/mLastY for the next move.
			int dx = (int) (mLastX - ev.getX());
			int dy = (int) (mLastY - ev.getY());
			// With mLastX 100.0 and a move to 97.6, dx is 2 and mLastX becomes 98.0.
			mLastX -= dx;
			mLastY -= dy;
			scrollBy(dx, dy);
		}
		// Returning true keeps the move events coming to this view.
		return true;
	}
}
