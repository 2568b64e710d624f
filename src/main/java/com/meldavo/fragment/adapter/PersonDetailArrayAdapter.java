package com.meldavo.fragment.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.meldavo.database.Person;
import com.meldavo.fragment.BaseFragment;
import com.meldavo.fragment.detail.PersonDetail;

import java.util.Vector;

/**
 * @ClassName: PersonDetailArrayAdapter
 * @Description: Adapter that returns a detail fragment for a corresponding person.
 */
public class PersonDetailArrayAdapter extends MultiCursorAdapter {

	/**
	 * Replaced, not copied, by setPeopleVector; the cursor list of the parent is unused here.
	 */
	private Vector<Person> peopleVector;
	/**
	 * Constructor for the class
	 * @param context
	 */
	public PersonDetailArrayAdapter(Context context) {
		super(context);
		peopleVector = new Vector<Person>();
	}

	@Override
	public BaseFragment getItem(int pos) {
		// Throws if pos is outside the current vector.
		return PersonDetail.newInstance(peopleVector.elementAt(pos));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
	
	@Override
	public int getCount() {
		// Overrides the cursor-based count so paging follows the person list.
		return peopleVector.size();
	}
	
	/**
	 * This method sets up the people list
	 * @param peopleVector to display in a list view
	 */
	public void setPeopleVector(Vector<Person> peopleVector) {
		this.peopleVector = peopleVector;
	}

}
