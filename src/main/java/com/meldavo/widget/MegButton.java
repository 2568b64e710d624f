/*
 * Button whose XML constructors read the unnamespaced attributes fontFromAssets and isTitle and
 * pass them to Utils.setCustomTypeFace; isTitle is true only for the exact string "true", and the
 * code-only constructor applies no font.
 */
package com.meldavo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.meldavo.utils.Utils;

public class MegButton extends Button{

	public MegButton(Context context) {
		super(context);
	}
	public MegButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupFont(attrs.getAttributeValue(null, "fontFromAssets"), "true".equals(attrs.getAttributeValue(null, "isTitle")));
	}

	public MegButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupFont(attrs.getAttributeValue(null, "fontFromAssets"), "true".equals(attrs.getAttributeValue(null, "isTitle")));
	}

	private void setupFont(String fontfile, boolean isTitle) {
		Utils.setCustomTypeFace(getContext(), this, fontfile, isTitle);
	}

}
