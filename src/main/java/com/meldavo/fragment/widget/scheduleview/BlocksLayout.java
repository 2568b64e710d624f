/*
 * Lays out a schedule grid. A TimeRulerView child defines the time axis, each BlockView child is
 * placed by its column and its start and end times, and a "now" child marks the current time. The
 * orientation is read once from preferences. When SHOW_LOCATION_ON_Y_AXIS is false, time runs down
 * and the columns run across; when it is true, the two are swapped. ensureChildren locates the
 * required ruler and now views by id before each measure, layout or clearing pass.
 */
package com.meldavo.fragment.widget.scheduleview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.apps.iosched.util.UIUtils;
import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;

/**
 * {@link ViewGroup} that positions {@link BlockView} instances according to the
 * {@link TimeRulerView} child that should be defined in XML.
 */
public class BlocksLayout extends ViewGroup {

	/**
	 * Number of location columns; onMeasure multiplies it by the column size along the column
	 * axis.
	 */
	private int mColumns = 18;
	private TimeRulerView mRulerView;
	/**
	 * Ruler size cached by onMeasure for use in onLayout.
	 */
	private int timeRulerViewWidth;
	private int timeRulerViewHeight;
	private View mNowView;
	private int locationWidth;
	private int locationHeight;
	private final boolean showLocationOnYAxis;
	private int timerWidth;
	private int timerHeight;
	/**
	 * Used only for 1 to 7 columns; while it is 0, those columns get width 0.
	 */
	private int screenSize;

	public void setScreenSize(int screenSize) {
		this.screenSize = screenSize;
	}

	public BlocksLayout(Context context) {
		this(context, null);
	}

	public BlocksLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BlocksLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Every dimension is cut to whole pixels before the scale preference multiplies the
		// column-axis size; for example, 100.7 px becomes 100, and a scale of 2 gives 200.
		showLocationOnYAxis = ConfgeniousPreferences
				.getInstance(context).SHOW_LOCATION_ON_Y_AXIS;
				if (!showLocationOnYAxis) {
			locationHeight = (int) getResources().getDimension(
					R.dimen.scheduleViewLocationYAxisHeight);
			locationWidth = (int) getResources().getDimension(
					R.dimen.scheduleViewLocationYAxisWidth) * ConfgeniousPreferences
					.getInstance(context).SCALE_SCHEDULE_WIDTH;
			timerWidth = (int) getResources().getDimension(
					R.dimen.scheduleViewTimeXAxisWidth);
			timerHeight = (int) getResources().getDimension(
					R.dimen.scheduleViewTimeXAxisHeight);
		} else {
			locationHeight = (int) getResources().getDimension(
					R.dimen.scheduleViewLocationXAxisHeight) * ConfgeniousPreferences
					.getInstance(context).SCALE_SCHEDULE_HEIGHT;
			locationWidth = (int) getResources().getDimension(
					R.dimen.scheduleViewLocationXAxisWidth);
			timerWidth = (int) getResources().getDimension(
					R.dimen.scheduleViewTimeYAxisWidth);
			timerHeight = (int) getResources().getDimension(
					R.dimen.scheduleViewTimeYAxisHeight);
		}
	}

	/**
	 * Make sure that required child views have been inflated.
	 */
	private void ensureChildren() {
		mRulerView = (TimeRulerView) findViewById(R.id.blocks_ruler);
		// With ruler drawing off, getHeaderWidth returns 0, so blocks start at the layout's edge.
		mRulerView.setDrawRuler(false);
		if (mRulerView == null) {
			throw new IllegalStateException("Must include a R.id.blocks_ruler view.");
		}
		mRulerView.setDrawingCacheEnabled(true);

		mNowView = findViewById(R.id.blocks_now);
		if (mNowView == null) {
			throw new IllegalStateException("Must include a R.id.blocks_now view.");
		}
		mNowView.setDrawingCacheEnabled(true);
	}

	/**
	 * May run before the first measure, so the ruler is looked up here if needed.
	 */
	public void setTimePeriod(int startTime, int endTime) {
		if (mRulerView == null)
			mRulerView = (TimeRulerView) findViewById(R.id.blocks_ruler);
		mRulerView.setTimePeriod(startTime, endTime);
	}

	/**
	 * Remove all nested {@link BlockView} instances from this layout.
	 */
	public void removeAllBlocks() {
		ensureChildren();
		// removeAllViews also drops the ruler and the now view, so they are re-added at indexes 0
		// and 1.
		removeAllViews();

		// Push back the ruler and now views
		addView(mRulerView);
		addView(mNowView);
	}

	/**
	 * Add the given {@link BlockView} as a nested {@link View}.
	 */
	public void addBlock(BlockView blockView) {
		blockView.setDrawingCacheEnabled(true);
		// Inserting at index 1 puts the block after the ruler and ahead of earlier blocks and the
		// now view, so the now line is drawn over the blocks.
		addView(blockView, 1);
	}

	/** {@inheritDoc} */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ensureChildren();

		// Measure children so we can obtain dimensions
		mRulerView.measure(widthMeasureSpec, heightMeasureSpec);
		mNowView.measure(widthMeasureSpec, heightMeasureSpec);

		timeRulerViewWidth = mRulerView.getMeasuredWidth();
		timeRulerViewHeight = mRulerView.getMeasuredHeight();
		int width = timeRulerViewWidth;
		int height = timeRulerViewHeight;
		// The time axis takes the ruler's size and the column axis takes mColumns times the column
		// size; for example, 18 columns of 100 px give 1800 px.
		if (!showLocationOnYAxis) {
			width = mColumns * locationWidth;
		} else {
			height = mColumns * locationHeight;
		}
		width = resolveSize(width, widthMeasureSpec);
		height = resolveSize(height, heightMeasureSpec);

		// Measure ourselves
		setMeasuredDimension(width, height);
	}

	/** {@inheritDoc} */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		ensureChildren();

		// Repeats the rule in setColumns so a screenSize set later still applies; for example,
		// 1080 / 4 gives 270 px per column.
		if (mColumns > 0 && mColumns < 8) {
			int width = screenSize / mColumns;
			if (!showLocationOnYAxis) {
				locationWidth = width;
			}
		}

		// Position the ruler
		final TimeRulerView ruler = mRulerView;

		final int headerWidth = ruler.getHeaderWidth();
		int x = 0;
		int f1 = 0;
		// x and f1 are 0/1 selectors: with vertical time the ruler keeps its measured size,
		// otherwise it is sized timerWidth by timerHeight.
		if (!showLocationOnYAxis) {
			x = 1;

			f1 = 0;
		} else {
			f1 = 1;
		}

		ruler.layout(0, 0, timeRulerViewWidth * x + f1 * timerWidth, timeRulerViewHeight * x + f1 * timerHeight);

		// Position all children other than ruler
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
				continue;

			// Only blocks are placed in this loop; the ruler was placed above and the now view is
			// placed below.
			if (child instanceof BlockView) {
				final BlockView blockView = (BlockView) child;
				int blockLeft = 0;
				int blockTop = 0;
				int blockRight = 0;
				int blockBottom = 0;
				if (!showLocationOnYAxis) {
					blockTop = ruler.getTimeOffset(blockView.getStartTime());
					blockBottom = ruler.getTimeOffset(blockView.getEndTime());
					// For example, column 2 with 270 px columns and header 0 spans from 540 to
					// 810.
					blockLeft = headerWidth + blockView.getColumn() * locationWidth;
					blockRight = blockLeft + locationWidth;
				} else {
					blockTop = headerWidth + blockView.getColumn() * locationHeight;
					blockBottom = blockTop + locationHeight;
					blockLeft = ruler.getTimeOffset(blockView.getStartTime());
					blockRight = ruler.getTimeOffset(blockView.getEndTime());
				}
				child.layout(blockLeft, blockTop, blockRight, blockBottom);
			}
		}

		// Position now-line
		final View nowView = mNowView;
		// The line's measured height gives its thickness along the time axis, and it spans the
		// whole layout across that axis.
		final long nowTime = UIUtils.getCurrentTime(getContext());
		int nowLeft = 0;
		int nowTop = 0;
		int nowRight = 0;
		int nowBottom = 0;
		if (!showLocationOnYAxis) {
			nowTop = ruler.getTimeOffset(nowTime);
			nowBottom = nowTop + nowView.getMeasuredHeight();
			nowLeft = 0;
			nowRight = getWidth();
		} else {
			nowLeft = ruler.getTimeOffset(nowTime);
			nowRight = nowLeft + nowView.getMeasuredHeight();
			nowTop = 0;
			nowBottom = getHeight();
		}
		nowView.layout(nowLeft, nowTop, nowRight, nowBottom);
	}

	/**
	 * Position of the now line along the time axis; it is valid only after layout.
	 */
	public int getNowViewOffset() {
		return !showLocationOnYAxis ? mNowView.getTop() : mNowView.getLeft();
	}

	public void setColumns(int value) {
		mColumns = value;
		if (mColumns > 0 && mColumns < 8) {
			int width = screenSize / mColumns;
			if (!showLocationOnYAxis) {
				locationWidth = width;
			}
		}
	}

}
