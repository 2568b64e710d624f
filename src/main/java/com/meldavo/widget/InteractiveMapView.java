/*
 * Shows a map bitmap in a zoomable child image view and lays a button over each map annotation
 * inside a scrolling child, keeping the buttons aligned with the image as it pans and zooms.
 * setBitmap finds the children on first use, loads the bitmap, inflates one button per annotation
 * and may schedule focusAnnotation to zoom onto a matching one. Touches pass through
 * dispatchTouchEvent: events the gesture detector claims, second-finger downs and every event
 * during a pinch go to onTouchEvent, which tracks a rest, scroll or zoom state and clamps the
 * scale, while drags pan in the gesture listener's onScroll. After each zoom or pan,
 * resizeAndReposition maps every annotation rectangle through the image matrix again. A button
 * click reaches the registered listener only when the touch was a tap and did not end a pinch.
 */
package com.meldavo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.database.Location;
import com.meldavo.database.MapAnnotation;

import java.util.Vector;

public class InteractiveMapView extends FrameLayout implements View.OnClickListener {

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 2;

	/**
	 * Supplies the colours and border widths for the button state drawables; it is set on every
	 * setBitmap call before any button is built.
	 */
	private Location location;
	private GestureDetector gd;
	/**
	 * Holds TOUCH_STATE_REST, TOUCH_STATE_SCROLLING or TOUCH_STATE_ZOOM; while it is zoom,
	 * dispatchTouchEvent routes every event to onTouchEvent and onScroll does not pan.
	 */
	private int mTouchState;
	/**
	 * Set when a second finger lands and cleared on the final up or by onClick, so the click that
	 * ends a pinch is swallowed rather than forwarded.
	 */
	private boolean wasZooming;
	private OnAnnotationClickListener onAnnotaionClickListener;
	/**
	 * Set by the single-tap callback and cleared by onScroll; onClick forwards to the listener
	 * only while it is true.
	 */
	private boolean isTap;
	/**
	 * The identifier given to setBitmap, handed back to the click listener with each clicked
	 * annotation.
	 */
	private String focusIdentifier;

	/**
	 * Size of the last bitmap that had annotations, or zero; a later bitmap of the same size
	 * reuses the existing buttons.
	 */
	private int width, height;

	private ImageViewTouchBase ivt;
	private ScrollHandler scrollHandler;
	boolean buttonTouch = false;

	/**
	 * mid is the point between the two fingers, used as the focus of pinch zooming.
	 */
	PointF start = new PointF(), mid = new PointF();

	/**
	 * oldDist is the finger spacing when the second finger lands and newDist the spacing in the
	 * latest move; their ratio drives the pinch scale.
	 */
	float newDist, oldDist = 1f;

	private int TOUCH_STATE_ZOOM = 1;

	/**
	 * lastScale is the zoom in force when the current pinch began; scale is the current zoom,
	 * clamped to 1..3 while pinching and capped at 3 in focusAnnotation.
	 */
	float lastScale = 1;

	float scale = 1;
	public InteractiveMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public InteractiveMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InteractiveMapView(Context context) {
		super(context);
	}

	/**
	 * Looks the image view and the button container up among this layout's children, so it only
	 * works after they are inflated; setBitmap calls it while scrollHandler is still null.
	 */
	private void init(){
		ivt = (ImageViewTouchBase)findViewById(R.id.imageView);
		gd = new GestureDetector(getContext(), new MyGestureListener());
		scrollHandler = (ScrollHandler)findViewById(R.id.scrollHandler);
	}

	public ScrollHandler getScrollHandler() {
		return scrollHandler;
	}

	public void setBitmap(Bitmap mutableBitmap, Vector<MapAnnotation> mapAnnotations, Location location, String focusinUuid, boolean fillWidth){
		this.location = location;
		// The first call runs init; a later bitmap with the stored size only swaps the image,
		// keeping the old buttons and focusIdentifier and skipping the focus step.
		if (scrollHandler == null)
			init();
		else if (mutableBitmap.getWidth() == width && mutableBitmap.getHeight() == height){
			ivt.setImageBitmap(mutableBitmap, false);
			return;
		}

		// Existing buttons are dropped before the new ones are built, so annotations from an
		// earlier bitmap never remain; the stored size goes with them.
		scrollHandler.removeAllViews();
		width = height = 0;
		ivt.setImageBitmapResetBase(mutableBitmap, true, false, fillWidth);
		ivt.center(!fillWidth, true, false);

		if (mapAnnotations != null && mapAnnotations.size() > 0) {
			// Width and height are stored only when there are annotations, so the fast path is
			// taken only for a bitmap of the size whose buttons are shown.
			width = mutableBitmap.getWidth();
			height = mutableBitmap.getHeight();
			focusIdentifier = focusinUuid;

			// The matrix is read after the bitmap is loaded and centred, so the first placement of
			// each button matches the image as shown.
			Matrix m = ivt.getImageMatrix();
			View focusingAnnotation = null;
			for (MapAnnotation annotation : mapAnnotations) {
				View convertView = View.inflate(getContext(),R.layout.annotation_button, null);
				Button button = (Button) convertView.findViewById(R.id.button);
				scrollHandler.addView(convertView, annotation.x  + annotation.right, annotation.y + annotation.bottom);
				setButtonLayoutParams(convertView, annotation, m);
				button.setTag(annotation);
				button.setOnClickListener(this);
				button.setBackgroundDrawable(getListSelectorDrawable());
				// A button is chosen when the focus id is a substring of the annotation's location
				// or booth uuid; if several match, the last one wins.
				if (focusinUuid != null && ((annotation.locationUuid != null && annotation.locationUuid.contains(focusinUuid)) || (annotation.boothUuid != null && annotation.boothUuid.contains(focusinUuid)))){
					focusingAnnotation  = convertView;
				}
			}
			if (focusingAnnotation != null){
				final View found = focusingAnnotation;
				// Focusing is posted to run after the current work on the message loop;
				// focusAnnotation itself reposts until the view has a height.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						focusAnnotation(found);
					}
				});
			}
		}

	}

	/**
	 * A StateListDrawable uses the first state set that matches in the order added, so in an
	 * unfocused window the plain border style shows even when pressed, pressed beats selected, and
	 * selected and focused share colours. It reads location, so setBitmap must have set it.
	 */
	Drawable getListSelectorDrawable (){
		final StateListDrawable stateDrawable = new StateListDrawable();
		stateDrawable.addState(new int[]{-android.R.attr.state_window_focused}, 
				configureShapeDrawable(Color.TRANSPARENT, location.getBorderColorRgba(), location.getBorderWidth()));
		stateDrawable.addState(new int[]{android.R.attr.state_pressed}, 
				configureShapeDrawable(location.getHighlightedBackgroundColorRgba(), location.getHighlightedBorderColorRgba(), location.getHighlightedBorderWidth()));
		stateDrawable.addState(new int[]{android.R.attr.state_selected}, 
				configureShapeDrawable(location.getSelectedBackgroundColorRgba(), location.getSelectedBorderColorRgba(), location.getSelectedBorderWidth()));
		stateDrawable.addState(new int[]{android.R.attr.state_focused}, 
				configureShapeDrawable(location.getSelectedBackgroundColorRgba(), location.getSelectedBorderColorRgba(), location.getSelectedBorderWidth()));
		return stateDrawable;
	}

	/**
	 * Fills the rectangle with the background colour, then strokes the same rectangle in the
	 * border colour; the stroke paint is built on the first draw as a copy of the fill paint and
	 * reused afterwards.
	 */
	Drawable configureShapeDrawable (final int backgroundColor,final int borderColor, final int borderWidth){
		final ShapeDrawable drawable = new ShapeDrawable(new RectShape()){
			Paint strokepaint;
			@Override
			protected void onDraw(Shape shape, Canvas canvas, Paint fillpaint) {
				if (strokepaint ==null){
					strokepaint = new Paint(fillpaint);
					strokepaint.setColor(borderColor);
					strokepaint.setStrokeWidth(MeasureSpec.makeMeasureSpec(borderWidth, 1));
					strokepaint.setStyle(Paint.Style.STROKE);					
				}
				fillpaint.setColor(backgroundColor);
				shape.draw(canvas, fillpaint);
				shape.draw(canvas, strokepaint);
			}
		};
		return drawable;
	}
	
	/**
	 * Zooms so the button fills about 70% of the view height, pans it to the centre, then flashes
	 * it. Example: view height 1000 and button height 350 give 700 / 350 = 2.0; a 100-high button
	 * gives 7, capped to 3.
	 */
	public void focusAnnotation(final View child) {
		MapAnnotation annotation = (MapAnnotation)child.findViewById(R.id.button).getTag();
		final AbsoluteLayout.LayoutParams params = getLayoutParamsFor(child, annotation, ivt.getImageMatrix());

		// A view with no height has not been laid out, so neither the image matrix that places
		// the button; this retries on the next message loop pass until it has.
		if (getHeight() == 0){
			// not laid out yet, try again later
			new Handler().post(new Runnable() {
				
				@Override
				public void run() {
					focusAnnotation(child);
				}
			});
		} else {
			int bheight = params.height;
			int hheight = (int)(getHeight() * 0.70f);
			scale = (float) hheight / bheight;
			if (scale > 3)
				scale = 3;

			// zoomTo returns the scale it applied; it is stored in both scale and lastScale so the
			// next pinch starts from it.
			lastScale = scale = ivt.zoomTo(scale);
			resizeAndReposition();

			Matrix m = ivt.getImageMatrix();

			// p is the top-left where the button would sit if centred; for an 800 by 1000 view and
			// a 200 by 100 button it is (300, 450). dx and dy measure how far the mapped
			// annotation corner lies from it.
			int p[] = new int[] {(getWidth() - params.width) / 2,(getHeight() - params.height) / 2};
			float pos[] = new float[] {annotation.x, annotation.y};
			m.mapPoints(pos);

			float dx = pos[0] - p[0];
			float dy = pos[1] - p[1];

			// The image is moved by minus dx and dy, then the button container is scrolled by the
			// same offset less the array returned by center, as in onScroll.
			ivt.postTranslate((int)-dx, (int)-dy);
			float[] dist = ivt.center(true, true, false);
			scrollHandler.scrollBy((int)(dx - dist[0]), (int)(dy - dist[1]));

			final Button button = (Button)child.findViewById(R.id.button);

			// The background is replaced by a transition drawable that runs forward for 800 ms,
			// reverses at 800 ms, and at 2000 ms gives way to the state-list drawable again.
			button.setBackgroundResource(R.drawable.annotation_transition);
			final TransitionDrawable transition = (TransitionDrawable) button.getBackground();
			transition.startTransition(800);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					transition.reverseTransition(800);
				}
			}, 800);
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					button.setBackgroundDrawable(getListSelectorDrawable());
				}
			}, 2000);
			// One more repositioning runs after the work now queued, so the buttons match the
			// matrix once zoom and pan have been applied.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					resizeAndReposition();
				}
			});

		}

	}
	/**
	 * Every event is fed to the gesture detector once init has run. Events it consumes,
	 * second-finger downs and all events during a pinch go only to onTouchEvent and never reach
	 * the buttons; the rest are dispatched to the children as usual, as is every event before
	 * init.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = true;
		if (gd != null && (gd.onTouchEvent(ev) || (ev.getAction() & MotionEvent.ACTION_MASK) ==  MotionEvent.ACTION_POINTER_DOWN || mTouchState == TOUCH_STATE_ZOOM))
			onTouchEvent(ev);
		else
			ret = super.dispatchTouchEvent(ev);

		return ret;
	}

	/**
	 * Distance between the first two pointers, so the event needs at least two.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Returns false before init, leaving the touch unhandled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ivt != null){
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mTouchState = TOUCH_STATE_SCROLLING;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// The pinch scale below is computed relative to lastScale, the zoom at the moment
				// this finger lands.
				lastScale = scale;
				wasZooming = true;
				mTouchState = TOUCH_STATE_ZOOM;
				oldDist = spacing(ev);
				// With the fingers 5 px apart or less, the previous midpoint is kept as the zoom
				// focus.
				if (oldDist > 5f) {
					midPoint(mid, ev);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// After a pinch, the buttons are placed again now and once more after the current
				// event has been handled.
				if (wasZooming) {
					wasZooming = false;
					resizeAndReposition();
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							resizeAndReposition();
						}
					});
				}
				// falls through
			case MotionEvent.ACTION_POINTER_UP:
				// Shared by final up, cancel and second-finger up: the scale reached becomes the
				// base for the next pinch and the state returns to rest.
				lastScale = scale;
				mTouchState = TOUCH_STATE_REST;
				buttonTouch = false;
				
				// Only a second-finger up schedules repositioning here; a final up or cancel after
				// a pinch did so above.
				if (MotionEvent.ACTION_POINTER_UP == (ev.getAction() & MotionEvent.ACTION_MASK))
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						resizeAndReposition();
					}
				});
				break;
			case MotionEvent.ACTION_MOVE:
				if (mTouchState == TOUCH_STATE_ZOOM) {
					// pinch zooming
					newDist = spacing(ev);
					// The change is added to lastScale rather than multiplied. Example: lastScale
					// 1.5, fingers from 200 to 300 px give 1.575, so 1.5 + 0.575 = 2.075; from 200
					// to 100 they give 0.525, so 1.5 - 0.475 = 1.025. The result is then clamped
					// to 1..3.
					scale = (newDist * 1.05f / oldDist) ;

					if (scale >= 1) {
						scale = lastScale + (scale - 1) ;
					} else {
						scale = lastScale - (1 - scale) ;
					}

					if (scale < 1) {
						scale = 1;
					} else if (scale > 3)
						scale = 3;
					ivt.zoomTo(scale, mid.x, mid.y);
					resizeAndReposition();

				}	
				break;
			}
			return true;
		}
		return false;
	}

	/**
	 * Resets the scroll to the origin because every button position is recomputed absolutely from
	 * the current image matrix; each child's button must carry its MapAnnotation as tag.
	 */
	public void resizeAndReposition() {

		if (scrollHandler !=null ){
			scrollHandler.scrollTo(0, 0);
			Matrix m = ivt.getImageMatrix();
			int count = scrollHandler.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = scrollHandler.getChildAt(i);
				MapAnnotation annotation = (MapAnnotation)child.findViewById(R.id.button).getTag();
				setButtonLayoutParams(child, annotation, m);
			}
		}
	}

	/**
	 * When the mapped rectangle is taller than wide, the annotation is marked rotated and the
	 * label gets swapped width and height, is placed at y equal to the height and is turned 270°
	 * about its origin so the text runs vertically; the rotation is attached once, and rotated is
	 * never cleared here.
	 */
	private void setButtonLayoutParams(View button,MapAnnotation annotation, Matrix m) {
		AbsoluteLayout.LayoutParams params = getLayoutParamsFor(button, annotation, m);
		final TextView label = (TextView)button.findViewById(R.id.label);
		
		if (params.width < params.height){
			annotation.rotated = true;
			label.setLayoutParams(new AbsoluteLayout.LayoutParams(params.height, params.width, 0, params.height));
			if (label.getAnimation() == null){
				Animation ani = getRoationAnimation(0, 0);
				label.setAnimation(ani);
				ani.startNow();
			}
		}
		
		button.setLayoutParams(params);
	}
	/**
	 * Maps the left-top and right-bottom corners through the matrix; size is the absolute
	 * difference, so corners mapped in either order give a positive size. Example: scale 2 with
	 * offset (10, 0) maps (5, 5)-(25, 15) to (20, 10)-(60, 30), giving width 40, height 20, x 20,
	 * y 10. Existing params are changed in place.
	 */
	private AbsoluteLayout.LayoutParams getLayoutParamsFor(View button, MapAnnotation annotation, Matrix m) {

		float[] lt = new float[] {annotation.x, annotation.y};
		float[] rb = new float[] {annotation.right, annotation.bottom};

		m.mapPoints(lt);
		m.mapPoints(rb);

		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)button.getLayoutParams();
		if (params == null)		
			params = new AbsoluteLayout.LayoutParams((int)Math.sqrt((rb[0]-lt[0]) * (rb[0]-lt[0])), (int)Math.sqrt((rb[1]-lt[1]) * (rb[1]-lt[1])), (int)(lt[0]), (int)(lt[1]));
		else {
			params.width = (int)Math.sqrt((rb[0]-lt[0]) * (rb[0]-lt[0]));
			params.height = (int)Math.sqrt((rb[1]-lt[1]) * (rb[1]-lt[1]));
			params.x = (int)(lt[0]);
			params.y = (int)(lt[1]);
		}
		return params;
	}

	/**
	 * A zero-length rotation kept after it ends acts as a fixed 270° turn rather than a visible
	 * animation; with no repeats the repeat mode has no effect.
	 */
	private Animation getRoationAnimation(float pivotx, float pivoty) {
		Animation ra = new RotateAnimation(0, 270, pivotx, pivoty);
		ra.setDuration(0);
		ra.setRepeatCount(0);
		ra.setRepeatMode(Animation.REVERSE);
		ra.setFillAfter(true);

		return ra;
	}

	/**
	 * The state-list background is restored, replacing any focus flash, and the listener runs in a
	 * posted task; wasZooming is always cleared, so only the one click that ends a pinch is
	 * swallowed.
	 */
	@Override
	public void onClick(final View view) {
		if (!wasZooming) {
			view.setBackgroundDrawable(getListSelectorDrawable());

			if (isTap && onAnnotaionClickListener != null ) {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						onAnnotaionClickListener.onAnnotationClicked((MapAnnotation) view.getTag(), focusIdentifier);
					}
				});
			}
		}
		wasZooming = false;
	}

	public void setOnAnnotaionClickListener(OnAnnotationClickListener onAnnotaionClickListener) {
		this.onAnnotaionClickListener = onAnnotaionClickListener;
	}

	public static interface OnAnnotationClickListener{
		public void onAnnotationClicked(MapAnnotation annotation, String focusinUuid);
	}

	/**
	 * Left empty, so click listeners set on the map itself are discarded.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
	}

	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Returning false keeps the tap unconsumed, so dispatchTouchEvent still passes it to the
		 * children and the button gets its click.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			isTap = true;
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// Returning true marks the drag as consumed, so dispatchTouchEvent routes those moves
			// to onTouchEvent instead of the buttons.
			if (mTouchState != TOUCH_STATE_ZOOM) {
					ivt.postTranslate((int)-distanceX, (int)-distanceY);
					float[] dist = ivt.center(true, true, false);
					scrollHandler.scrollBy((int)(distanceX - dist[0]), (int)(distanceY - dist[1]));
				isTap = false;
			}
			return true;
		}
	}

	public void clear(){
		if (ivt != null)
			ivt.clear();
	}

	/**
	 * zoomOut and zoomIn need setBitmap to have run once, unlike clear, which checks first.
	 */
	public void zoomOut(){
		ivt.zoomOut();
	}

	public void zoomIn(){
		ivt.zoomIn();
	}
}
