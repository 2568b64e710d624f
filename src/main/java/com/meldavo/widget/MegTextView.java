/*
 * Text view that takes its font from the unnamespaced XML attributes fontFromAssets and isTitle
 * through Utils.setCustomTypeFace; isTitle counts only when exactly "true", and constructing it
 * without attributes leaves the default font.
 */
package com.meldavo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.meldavo.utils.Utils;

public class MegTextView extends TextView{

	public MegTextView(Context context) {
		super(context);
	}
	public MegTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupFont(attrs.getAttributeValue(null, "fontFromAssets"), "true".equals(attrs.getAttributeValue(null, "isTitle")));
	}

	public MegTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupFont(attrs.getAttributeValue(null, "fontFromAssets"), "true".equals(attrs.getAttributeValue(null, "isTitle")));
	}

	private void setupFont(String fontfile, boolean isTitle) {
		Utils.setCustomTypeFace(getContext(), this, fontfile, isTitle);
	}

}
