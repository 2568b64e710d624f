/*
 * Maps times to pixel offsets along the schedule's time axis and can draw a divider line and label
 * for each hour. The orientation comes from preferences. The constructor fixes minuteLength as one
 * hour's length divided by 60. The view measures itself at one hour-length for each hour from
 * mStartHour up to mEndHour. BlocksLayout places blocks with getTimeOffset and getHeaderWidth.
 * Lines and labels are drawn only while drawRuler is set.
 */
package com.meldavo.fragment.widget.scheduleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.utils.Utils;

/**
 * {@link View} that draws a time-based ruler with a divider line and a text
 * label for each hour, laid out vertically or horizontally depending on the
 * configured schedule axis.
 */
public class TimeRulerView extends View {

	/**
	 * Defaults that the constructor replaces with dimension resources.
	 */
	private int mHourWidth = 70;
	private int mHourHeight = 60;
	private float mLabelTextSize = 20;
	private int mLabelPaddingLeft = 8;
	private int mLabelColor = Color.BLACK;
	private int mDividerColor = getResources().getColor(android.R.color.darker_gray);
	/**
	 * The end hour is exclusive, so the default range covers 17 hours.
	 */
	private int mStartHour = 7, mEndHour = 24;
	/**
	 * Width scale factor: it stays 1 unless time runs horizontally, and onDraw divides the label y
	 * by twice its value.
	 */
	int width = 1;
	private Paint mDividerPaint = new Paint();
	private Paint mLabelPaint = new Paint();
	private Typeface typeFace;
	private boolean drawRuler;
	private final boolean showLocationsOnYAxis;
	/**
	 * Pixels per minute along the time axis.
	 */
	private float minuteLength;

	public TimeRulerView(Context context) {
		this(context, null);
	}

	public TimeRulerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimeRulerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		showLocationsOnYAxis = ConfgeniousPreferences
				.getInstance(context).SHOW_LOCATION_ON_Y_AXIS;
				mLabelTextSize = getResources().getDimension(
				R.dimen.scheduleLabelTextSize);
		typeFace = Utils.decodeTypeFace(context, getResources().getString(
				R.string.primaryFont));
		// For example, a 60 px hour scaled by 2 gives mHourHeight 120, so minuteLength is 2.
		if (!showLocationsOnYAxis) {
			mHourWidth = (int) getResources().getDimension(
					R.dimen.scheduleViewTimeXAxisWidth);
			mHourHeight = (int) getResources().getDimension(R.dimen.scheduleViewTimeXAxisHeight)
					* ConfgeniousPreferences.getInstance(context).SCALE_SCHEDULE_HEIGHT;
			minuteLength = mHourHeight / 60f;
		} else {
			width = ConfgeniousPreferences.getInstance(context).SCALE_SCHEDULE_WIDTH;
			mHourWidth = (int) getResources().getDimension(R.dimen.scheduleViewTimeYAxisWidth)* width;
			mHourHeight =(int) getResources().getDimension(R.dimen.scheduleViewTimeYAxisHeight);
			minuteLength = mHourWidth / 60f;
		}
		mLabelPaddingLeft = 0;
	}

	/** Return the pixel offset along the time axis for the given time. */
	public int getTimeOffset(long timeMillis) {
		Time time = new Time();
		time.set(timeMillis);
		final int minuteOffset = ((time.hour - mStartHour) * 60) + time.minute;
		return (int) (minuteOffset * minuteLength);
	}

	/** {@inheritDoc} */
	@Override
	synchronized protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The time axis is hours times the hour length; for example, 17 × 120 gives 2040 px.
		final int hours = mEndHour - mStartHour;
		int width = 0;
		int height = 0;
		if (!showLocationsOnYAxis) {
			width = mHourWidth;
			height = hours * mHourHeight;
		} else {
			height = mHourHeight;
			width = mHourWidth * hours;
		}
		width = resolveSize(width, widthMeasureSpec);
		height = resolveSize(height, heightMeasureSpec);

		setMeasuredDimension(width, height);
	}

	/** {@inheritDoc} */
	@Override
	synchronized protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Length of one hour along whichever axis carries time.
		int hourHeight = mHourHeight;
		if (showLocationsOnYAxis) {
			hourHeight = mHourWidth;
		}
		// f1 = 1 selects horizontal time and f2 = 1 selects vertical time; the products below pick
		// x or y.
		int f1 = 0;
		int f2 = 0;
		if (!showLocationsOnYAxis) {
			f1 = 0;

			f2 = 1;
		} else {
			f1 = 1;
			f2 = 0;
		}
		final Paint dividerPaint = mDividerPaint;
		dividerPaint.setColor(mDividerColor);
		dividerPaint.setStyle(Paint.Style.FILL);

		final Paint labelPaint = mLabelPaint;
		labelPaint.setColor(mLabelColor);
		labelPaint.setTextSize(mLabelTextSize);
		labelPaint.setTypeface(this.typeFace);
		labelPaint.setAntiAlias(true);

		final Paint.FontMetricsInt fm = labelPaint.getFontMetricsInt();
		final int labelHeight = Math.abs(fm.ascent);
		final int labelOffset = labelHeight + mLabelPaddingLeft;

		final int w = f1 * getRight();
		final int h = f2 * getBottom();

		// one divider line and label per hour
		final int hours = mEndHour - mStartHour;
		for (int hour = 0; hour < hours; hour++) {
			final int hourOffset = hour * hourHeight;
			final int hourOffset1 = (hour + 1) * hourHeight;

			if (drawRuler) {
				// Each divider is hourHeight long and crosses the time axis at that hour's offset.
				canvas.drawLine(f1 * hourOffset, f2 * hourOffset, f1 * hourOffset + f2 * hourHeight, f2 * hourOffset + f1
						* hourHeight, dividerPaint);

				int hr = hour + mStartHour;

				// Hour 0 gets no label.
				if (hr > 0) {

					final String text = hr + ":" + "00";
					final int length = text.length();

					// With vertical time, the label sits a third of mHourWidth across and 10 px
					// plus the text size below its line. With horizontal time, it sits 10 px past
					// its line at y = (hourHeight + text size) / (2 × width); for example, (240 +
					// 20) / 4 = 65.
					float x = (hourOffset + 10) * f1 + mHourWidth * f2 / 3;
					float y = f2 * (hourOffset + mLabelTextSize + 10) + f1 * (hourHeight + mLabelTextSize) / (2 * width);
					canvas.drawText(text, 0, length, x, y, labelPaint);
				}
			}
		}
	}

	/**
	 * Returns one hour's length while the ruler is drawn, otherwise 0.
	 */
	public int getHeaderWidth() {
		int width = (int) (drawRuler ? minuteLength * 60f : 0);
		return width;
	}

	public void setDrawRuler(boolean b) {
		this.drawRuler = b;
	}

	/**
	 * Set the range of time that this view should represent.
	 */
	public void setTimePeriod(int startHour, int endHour) {
		mStartHour = startHour;
		mEndHour = endHour;
		requestLayout();
	}
}
