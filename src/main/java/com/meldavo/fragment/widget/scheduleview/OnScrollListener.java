/*
 * Callback that receives the view whose scroll position changed.
 */
package com.meldavo.fragment.widget.scheduleview;

import android.view.View;

public interface OnScrollListener {
	public void onScrollChanged(View scrollView);
}
