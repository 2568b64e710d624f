package com.meldavo.fragment.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.meldavo.database.Session;
import com.meldavo.fragment.BaseFragment;
import com.meldavo.fragment.detail.SessionDetail;

/**
 * @ClassName: SessionDetailCursorAdapter
 * @Description: Adapter that returns a detail fragment for a corresponding cursor.
 */
public class SessionDetailCursorAdapter extends MultiCursorAdapter {

	/**
	 * Constructor for the class
	 * @param context
	 */
	public SessionDetailCursorAdapter(Context context) {
		super(context);
	}

	@Override
	public BaseFragment getItem(int pos) {
		Session s = new Session();
		// Reads the row getCursor moved to; a null cursor is passed on unchecked.
		s.setValues(getCursor(pos));

		return SessionDetail.newInstance(s);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

}
