/*
 * Binds a list of Person objects into list rows, taking the row the ArrayAdapter inflates and then
 * filling in the name, position, attachment clip and portrait. When showAnchors is set, rows are
 * grouped by the key from getTemp(). The first person bound with a key owns that group's visible
 * header, and separtedTable records this. notifyDataSetChanged discards that record so header
 * ownership is worked out again for the new data. Portraits are requested from LoadImageService
 * with this adapter's Handler. A null result leaves the placeholder drawable in the row.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.database.Person;
import com.meldavo.service.LoadImageService;
import com.meldavo.utils.Utils;

import java.util.Hashtable;
import java.util.Vector;

public class PeopleArrayAdapter extends ArrayAdapter<Person> {
	private Context context;
	private Animation animation;
	private boolean showAnchors;
	private Handler mHandler;
	private Drawable listDivider;
	
	/**
	 * Maps each group key to the uuid of the person whose row shows that group's header. Storing
	 * the uuid rather than a position lets the same person's row show the header again when it is
	 * rebound after scrolling.
	 */
	private Hashtable<String, String> separtedTable = new Hashtable<String, String>();	
	/**
	 * Records the group key of every position bound while anchors are on. Entries are added as
	 * rows are bound and are never cleared.
	 */
	private Hashtable<Integer, String> categoryTable = new Hashtable<Integer, String>();
	
	public PeopleArrayAdapter(Context context, int textViewResourceId, boolean showAnchors, Drawable listDivier, Vector<Person> people) {
		// Passing R.id.title as the field id makes the base adapter write the item's string form
		// there. getView later overwrites it with the formatted name.
		super(context,textViewResourceId, R.id.title, people);
		this.context = context;
		listDivider = listDivier;
		this.showAnchors = showAnchors;
		// Created on the thread that builds the adapter and handed to LoadImageService with every
		// portrait request.
		mHandler = new Handler();
	}
	
	public void notifyDataSetChanged() {
		// Starting from an empty table lets the first row bound for each key after a data change
		// claim the header. Without this, a removed person could keep a key, and then no remaining
		// row would show that group's header.
		separtedTable = new Hashtable<String, String>();
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Person person = getItem(position);
		
		View view = super.getView(position, convertView, parent);
		
		String type = person.getTemp();
		if(showAnchors){
			// Example: A (uuid 1) and B (uuid 2) both have key X and are bound in that order. A
			// stores X→1 and shows the header, and B is hidden. When A is rebound, its uuid
			// matches the stored 1, so the header shows again.
			if (!separtedTable.containsKey(type)) {
				separtedTable.put(type, person.getUuid());
				view.findViewById(R.id.list_category_item).setVisibility(View.VISIBLE);
			}
			else if(separtedTable.get(type).equals(person.getUuid())){
				view.findViewById(R.id.list_category_item).setVisibility(View.VISIBLE);
			}
			else{
				// A recycled row may still show a header from the item it held before, so the
				// header must be hidden explicitly.
				view.findViewById(R.id.list_category_item).setVisibility(View.GONE);
			}
			categoryTable.put(position, type);
			((TextView)view.findViewById(android.R.id.text1)).setText(person.getTemp(getContext()));
			((TextView)view.findViewById(android.R.id.text1)).setGravity(Gravity.LEFT);
			Utils.setCustomTypeFace(context, ((TextView)view.findViewById(android.R.id.text1)) , context.getString(R.string.primaryFont), false);
			((ImageView)view.findViewById(R.id.categorySeperator)).setImageDrawable(listDivider);
		}

		// The clip icon reflects whether the person's documents string is non-empty.
		Utils.attachmentIcon((ImageView)view.findViewById(R.id.clip), !TextUtils.isEmpty(person.getDocuments()));
		
		// With both first name and title empty, only the last name is shown, so no dangling ", "
		// appears. Otherwise last "Smith", first "Ann" and title "Dr" give "Smith, Ann Dr".
		if(person.getFirstName().equals("")&& person.getTitle().equals("")){
			((TextView)view.findViewById(R.id.title)).setText(person.getLastName());
		}
		else{
			((TextView)view.findViewById(R.id.title)).setText(person.getLastName() + ", " + person.getFirstName() + " " + person.getTitle());
		}
		
		((TextView)view.findViewById(R.id.rowBottom)).setText(person.getPosition());
		
		ImageView iv =(ImageView)view.findViewById(R.id.icon);
		
		// Visibility is reset on every bind because the view may be recycled from a row that
		// changed it.
		view.findViewById(R.id.icon).setVisibility(View.VISIBLE);
		view.findViewById(R.id.myplanIndicator).setVisibility(View.GONE);
		
		boolean animate = false;
		
		if (!animate) {
			// A non-null bitmap is shown at once, and null falls back to the placeholder.
			Bitmap bitmap =  LoadImageService.loadImage(context, person.getImage(), mHandler, 0);
			if(bitmap!=null) {
				BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
				iv.setImageDrawable(bitmapDrawable);
			} else {
				iv.setImageResource(R.drawable.place_holder);
			}
		}
		view.findViewById(R.id.right_arrow).setVisibility(View.VISIBLE);
		
		return view;
	}

	private Animation getRotationAnimation() {
		if (animation == null) {
			animation = new RotateAnimation(0, 270, 0, 0);
			animation.setDuration(0);
			animation.setRepeatCount(0);
			animation.setRepeatMode(Animation.REVERSE);
			animation.setFillAfter(true);
		}

		return animation;
	}
	
}
