package com.meldavo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose image matrix is the product of a base matrix, which fits the bitmap into the
 * view, and a user matrix holding zoom and pan. The zoom is the user matrix's scale, kept between
 * 1 (the fitted image) and 3.
 */
public class ImageViewTouchBase extends ImageView {

	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 3f;
	private static final float SCALE_RATE = 1.25f;

	private Matrix mBaseMatrix = new Matrix();
	private Matrix mSuppMatrix = new Matrix();
	private Matrix mDisplayMatrix = new Matrix();
	private float[] mMatrixValues = new float[9];
	private Bitmap mBitmap;
	private boolean mLimitUpscale;
	private boolean mFillWidth;

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without the MATRIX scale type, ImageView ignores the matrix set by setImageMatrix.
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * A new view size fits the bitmap again; zoom and pan are kept.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// changed is true only when the view's size or position changed, so other layout passes
		// keep the current base.
		if (changed && mBitmap != null) {
			setBaseMatrix();
			setImageMatrix(getImageViewMatrix());
		}
	}

	/**
	 * Swaps the bitmap under the current base matrix, so it suits a bitmap of the same size.
	 * @param resetSupp true to drop zoom and pan
	 */
	public void setImageBitmap(Bitmap bitmap, boolean resetSupp) {
		super.setImageBitmap(bitmap);
		mBitmap = bitmap;
		if (resetSupp)
			mSuppMatrix.reset();
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Shows the bitmap fitted into the view: whole and centred, or with fillWidth as wide as the
	 * view and from its top when taller.
	 * @param limitUpscale true to enlarge a small bitmap at most 3 times when fitting it
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp, boolean limitUpscale, boolean fillWidth) {
		// These fields are set first because setBaseMatrix reads all three.
		mBitmap = bitmap;
		mLimitUpscale = limitUpscale;
		mFillWidth = fillWidth;
		// Before the first layout the view measures 0 by 0, giving a scale of 0; onLayout fits the
		// bitmap again once the view has a size.
		setBaseMatrix();
		setImageBitmap(bitmap, resetSupp);
	}

	private void setBaseMatrix() {
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float w = mBitmap.getWidth();
		float h = mBitmap.getHeight();
		// Example: a 400x300 view with a 200x300 bitmap gives min(2, 1) = 1; with fillWidth it
		// gives 2, a 600 high image.
		float scale = mFillWidth ? viewWidth / w : Math.min(viewWidth / w, viewHeight / h);
		if (mLimitUpscale)
			scale = Math.min(scale, 3f);
		mBaseMatrix.reset();
		mBaseMatrix.postScale(scale, scale);
		// The vertical offset is clamped at 0, so a taller image starts at its top: height 600 in
		// a 300 view gives 0, not -150.
		mBaseMatrix.postTranslate((viewWidth - w * scale) / 2f, Math.max(0, (viewHeight - h * scale) / 2f));
	}

	private Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		// postConcat applies the user matrix after the base, so zoom and pan act in view pixels.
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	/**
	 * On each axis asked for, an image smaller than the view is centred and a larger one is moved
	 * back so no empty band shows at its edges.
	 * @param animate true to glide to the corrected place instead of jumping
	 * @return the x and y translation applied
	 */
	public float[] center(boolean horizontal, boolean vertical, boolean animate) {
		float[] delta = new float[2];
		if (mBitmap == null)
			return delta;
		// The bitmap bounds mapped through the full matrix give where the image lies in the view.
		RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		getImageViewMatrix().mapRect(rect);
		if (horizontal)
			delta[0] = correction(rect.left, rect.right, getWidth());
		if (vertical)
			delta[1] = correction(rect.top, rect.bottom, getHeight());
		if (animate)
			glide(delta[0], delta[1], 4);
		else {
			postTranslate(delta[0], delta[1]);
			setImageMatrix(getImageViewMatrix());
		}
		return delta;
	}

	private static float correction(float start, float end, int viewSize) {
		// When smaller than the view, it is centred: an image spanning 50 to 250 in a 400 view
		// moves by 100 - 50 = 50.
		if (end - start < viewSize)
			return (viewSize - (end - start)) / 2 - start;
		// When larger, a gap at the start is closed before one at the end.
		if (start > 0)
			return -start;
		if (end < viewSize)
			return viewSize - end;
		return 0;
	}

	/**
	 * Applies the translation in equal steps, one per message loop pass.
	 */
	private void glide(final float dx, final float dy, final int steps) {
		postTranslate(dx / steps, dy / steps);
		setImageMatrix(getImageViewMatrix());
		// Each step moves the remainder divided by the steps left, so the steps are equal and sum
		// to the total: 40 over 4 moves 10 each time.
		if (steps > 1)
			post(new Runnable() {
				public void run() {
					glide(dx - dx / steps, dy - dy / steps, steps - 1);
				}
			});
	}

	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		// Only the x scale is read, since the user matrix is scaled evenly; the base is left out,
		// so 1 means fitted.
		return mMatrixValues[Matrix.MSCALE_X];
	}

	/**
	 * Zooms about the view's centre.
	 * @return the scale used, the given one kept between 1 and 3
	 */
	public float zoomTo(float scale) {
		scale = Math.max(MIN_ZOOM, Math.min(scale, MAX_ZOOM));
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
		return scale;
	}

	/**
	 * Zooms to the scale keeping the point (centerX, centerY) of the view in place, then centres.
	 */
	public void zoomTo(float scale, float centerX, float centerY) {
		// The scale is relative to the current one: going from 1.5 to 3 gives 2.
		float deltaScale = scale / getScale();
		mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		center(true, true, false);
	}

	public void zoomIn() {
		// Each step multiplies by 1.25: 1, 1.25, 1.5625, and so on until it stops at 3.
		zoomTo(getScale() * SCALE_RATE);
	}

	public void zoomOut() {
		zoomTo(getScale() / SCALE_RATE);
	}

	/**
	 * Moves the image; the move shows with the next center or zoom.
	 */
	public void postTranslate(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
	}

	/**
	 * Removes the image and frees its bitmap; zoom and base stay for a bitmap of the same size.
	 */
	public void clear() {
		Bitmap old = mBitmap;
		mBitmap = null;
		setImageDrawable(null);
		// Recycled only after the view has let go of it; the caller must not draw this bitmap
		// again.
		if (old != null)
			old.recycle();
	}
}
