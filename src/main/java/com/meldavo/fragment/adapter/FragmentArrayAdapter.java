package com.meldavo.fragment.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.meldavo.fragment.BaseFragment;

import java.util.Vector;

/**
 * @ClassName: FragmentArrayAdapter
 * @Description: Adapter over a fixed list of fragments, one page each, in insertion order.
 */
public class FragmentArrayAdapter extends BaseAdapter implements FragmentAdapter {

	private Vector<BaseFragment> fragmentVector = new Vector<BaseFragment>();

	/**
	 * This method appends a fragment as the next page.
	 * @param fragment
	 */
	public void addFragment(BaseFragment fragment) {
		fragmentVector.add(fragment);
	}

	@Override
	public int getCount() {
		return fragmentVector.size();
	}

	@Override
	public BaseFragment getItem(int position) {
		// A position outside 0..getCount()-1 throws ArrayIndexOutOfBoundsException.
		return fragmentVector.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they stay stable only because pages are only ever appended.
		return position;
	}

	@Override
	public String getPageTitle(int position) {
		return getItem(position).getPageTitle();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

}
