package com.meldavo.fragment.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.meldavo.database.Booth;
import com.meldavo.fragment.BaseFragment;
import com.meldavo.fragment.detail.BoothDetail;

/**
 * @ClassName: BoothDetailCursorAdapter
 * @Description: Adapter that returns a detail fragment for a corresponding cursor.
 */
public class BoothDetailCursorAdapter extends MultiCursorAdapter {

	/**
	 * Constructor for the class
	 * @param context
	 */
	public BoothDetailCursorAdapter(Context context) {
		super(context);
	}

	/**
	 * Builds a fresh Booth and fragment on every call, reading the row the shared cursor was just
	 * moved to.
	 */
	@Override
	public BaseFragment getItem(int pos) {
		Booth b = new Booth ();
		b.setValues(getCursor(pos), getContext());
		return BoothDetail.newInstance(b);
	}

	/**
	 * These adapters only supply fragments to a pager, so no row view is built.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

}
