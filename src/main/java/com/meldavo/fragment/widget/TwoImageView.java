/*
 * Draws one badge over the normal image: either an enlarge icon near the bottom-right or a "new"
 * icon scaled into the top-left corner. The two setters exclude each other: each one clears the
 * other flag and replaces secondImage. onDraw paints the badge after the base image.
 */
package com.meldavo.fragment.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.meldavo.R;

public class TwoImageView extends ImageView {

	private Bitmap secondImage;
private boolean showEnlargeImage;
private boolean showNewIconImage;
	public TwoImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TwoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwoImageView(Context context) {
		super(context);

	}

	/**
	 * Neither setter invalidates the view, so the badge changes on the next redraw.
	 */
	public void showEnlargeButton(boolean b) {
		showEnlargeImage=b;
		showNewIconImage=false;
		if (b)
			secondImage = ((BitmapDrawable) this.getContext().getResources()
					.getDrawable(R.drawable.icon_enlarge)).getBitmap();
		else {
			secondImage = null;
		}
	}
	
	public void showNewIcon(boolean b) {
		showNewIconImage=b;
		showEnlargeImage=false;
		if (b)
			secondImage = ((BitmapDrawable) this.getContext().getResources()
					.getDrawable(R.drawable.icon_new)).getBitmap();
		else {
			secondImage = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (secondImage != null) {
			if (this.showEnlargeImage) {
				// Inset 10 px from the bottom-right; for a 100x100 view and a 24 px icon, it is
				// drawn at (66, 66).
				canvas.drawBitmap(secondImage, getWidth() - secondImage.getWidth()-10, getHeight()
						- secondImage.getHeight()-10, new Paint());
			} else if (this.showNewIconImage){
				Matrix m = new Matrix();
				// ScaleToFit.START keeps the icon's aspect ratio and aligns it to the top-left.
				m.setRectToRect(new RectF(0, 0, secondImage.getWidth(),
						secondImage.getHeight()), new RectF(0, 0,
						MeasureSpec.makeMeasureSpec(30, 1),
						MeasureSpec.makeMeasureSpec(30, 1)),
						Matrix.ScaleToFit.START);
				canvas.drawBitmap(secondImage, m, new Paint());
			}
		}
	}
}
