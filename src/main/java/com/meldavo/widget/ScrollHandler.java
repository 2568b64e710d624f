package com.meldavo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

/**
 * Layer over the map image that carries the annotation buttons at absolute positions; the map
 * view scrolls it along with the image.
 */
public class ScrollHandler extends AbsoluteLayout {

	/**
	 * This two-argument constructor is the one that layout inflation calls.
	 */
	public ScrollHandler(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
