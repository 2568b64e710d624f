package com.meldavo.fragment.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.meldavo.database.Person;
import com.meldavo.fragment.BaseFragment;
import com.meldavo.fragment.detail.PersonDetail;

/**
 * @ClassName: PersonDetailCursorAdapter
 * @Description: Adapter that returns a detail fragment for a corresponding cursor.
 */
public class PersonDetailCursorAdapter extends MultiCursorAdapter {

	/**
	 * Constructor for the class
	 * @param context
	 */
	public PersonDetailCursorAdapter(Context context) {
		super(context);
	}

	@Override
	public BaseFragment getItem(int pos) {
		Person p = new Person();
		// Unlike the other cursor adapters, Person takes the context first.
		p.setValues(getContext(), getCursor(pos));

		return PersonDetail.newInstance(p);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

}
