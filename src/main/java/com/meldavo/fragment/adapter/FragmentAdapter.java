package com.meldavo.fragment.adapter;

import android.widget.Adapter;

import com.meldavo.fragment.BaseFragment;

/**
 * @ClassName: FragmentAdapter
 * @Description: Interface for all adapters of fragments.
 */
public interface FragmentAdapter extends Adapter {
	/**
	 * Returns a new page fragment for the position; pager adapters delegate to this.
	 */
	public BaseFragment getItem(int position);
	/**
	 * Title shown for the page at the position.
	 */
	public String getPageTitle(int position);
}
