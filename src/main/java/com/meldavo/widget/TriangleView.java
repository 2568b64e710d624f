/*
 * Sets the view's background to a triangle in the primary colour pointing up, left, right or down,
 * as given by the unnamespaced direction attribute; a missing attribute or the code-only
 * constructor gives up, and any other value leaves the path empty.
 */
package com.meldavo.widget;

import android.content.Context;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.view.View;

import com.meldavo.R;

public class TriangleView extends View{

	public TriangleView(Context context) {
		super(context);
		createTriangleDrawable("up");
	}

	public TriangleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createTriangleDrawable(attrs.getAttributeValue(null,"direction"));
	}

	public TriangleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createTriangleDrawable(attrs.getAttributeValue(null,"direction"));
	}

	private void createTriangleDrawable(String string) {
		int w = MeasureSpec.makeMeasureSpec(30, 1);
		int h = MeasureSpec.makeMeasureSpec(20, 1);

		Path p = new Path();
		if (string == null){
			string = "up";
		}
		if (string.equals("up")) {
			p.moveTo(0, h);
			p.lineTo(w/2, 0);
			p.lineTo(w, h);
		} else if (string.equals("left")) {
			p.moveTo(w, 0);
			p.lineTo(0, h/2);
			p.lineTo(w, h);
		} else if (string.equals("right")) {
			p.moveTo(0, 0);
			p.lineTo(w, h/2);
			p.lineTo(0, h);
		} else if (string.equals("down")) {
			p.moveTo(0, 0);
			p.lineTo(w /2, h);
			p.lineTo(w, 0);
		}
		p.close();
		// The path is drawn in a w by h box, which PathShape scales to the drawable's bounds, so
		// the triangle stretches to fill the view's background.
		PathShape trianle = new PathShape(p , w, h);
		ShapeDrawable sd = new ShapeDrawable(trianle);
		sd.getPaint().setColor(getContext().getResources().getColor(R.color.primary_color));
		
		this.setBackgroundDrawable(sd);
	}
}
