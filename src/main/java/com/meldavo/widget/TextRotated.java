/*
 * Draws one string vertically along the view's right edge, reading bottom to top, in the secondary
 * font named in string resources, at 12dp and in the track label colour. setText stores the text
 * and invalidates; onDraw draws nothing while the text is null.
 */
package com.meldavo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.meldavo.R;
import com.meldavo.utils.Utils;

public class TextRotated extends View {

	private int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
	private TextPaint paint;
	private Rect textBounds;
	private Typeface typeface = Utils.decodeTypeFace(getContext(), getResources().getString(R.string.secondaryFont));
	private String text;

	public TextRotated(Context context) {
		super(context);
	}

	public TextRotated(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextRotated(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);			
		paint.setColor(getResources().getColor(R.color.track_label_color));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(textSize);
		paint.setStrokeWidth(0.01f);
		paint.setTypeface(typeface);
		if (text != null){
			canvas.save();
			super.onDraw(canvas);
			Path p = new Path();
			// The path runs from the bottom-right corner straight up, so the text reads upward, is
			// centred along the height by the centre alignment and stands to the left of the edge,
			// inside the view.
			p.moveTo(getWidth(), getHeight());
			p.lineTo(getWidth(), 0);
			canvas.drawTextOnPath(text , p, 0f, 0f, paint);
			canvas.restore();
		}
	}

	public void setText(String text){
		this.text = text;
		textBounds = null;
		invalidate();
	}
}
