package com.meldavo.fragment.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;

import java.util.Hashtable;

/**
 * @ClassName: ActionAdapter
 * @Description: Adapter that shows action bubbles, each with a name, a type label and an icon.
 */
public class ActionAdapter extends ArrayAdapter<Integer> {
	/**
	 * Only read when a note label is computed; with a null uuid the note bubble's type stays 0.
	 */
	private String uuid;
	private boolean myplan;
	private Hashtable<Integer,Integer> drawableTable;
	private Hashtable<Integer,Integer> actionTypeTable;
	public ActionAdapter(Context context, int resource, int textViewResourceId, String uuid) {
		super(context, resource, textViewResourceId);
		this.uuid = uuid;
		drawableTable = new Hashtable<Integer, Integer>();
		actionTypeTable = new Hashtable<Integer, Integer>();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass inflates the row and sets the text view from the item; the lines below
		// then overwrite the text with the name resource.
		View v = super.getView(position, convertView, parent);
		((TextView)v.findViewById(R.id.actionType)).setText(actionTypeTable.get(getItem(position)));
		((TextView)v.findViewById(R.id.actionName)).setText(getItem(position));
		((ImageView)v.findViewById(R.id.actionBubble)).setImageResource(drawableTable.get(getItem(position)));
		return v;
	}
	
	
	
	/**
	 * Both tables are filled here, so items must be added through this method or getView finds no
	 * entry and unboxes a null drawable.
	 */
	@Override
	public void add(Integer object) {
		super.add(object);
		// The type is computed once per add, so later changes to myplan or the note need setMyplan
		// or notifyDataSetChanged to refresh it.
		actionTypeTable.put(object, getActionType(object));
		drawableTable.put(object, getActionDrawable(object));
	}

	/**
	 * Maps an action name resource to its bubble drawable.
	 * @param actionName string resource id of the action
	 * @return drawable resource id, or 0 if unknown
	 */
	public static Integer getActionDrawable(int actionName) {
		int icon = 0;
		if (actionName == R.string.action_bubble_myplan_large) {
			icon = R.drawable.action_bubble_myplan_selector;
		} else if (actionName == R.string.action_bubble_note_large) {
			icon = R.drawable.action_bubble_notes_selector;
		} else if (actionName == R.string.action_bubble_location_large) {
			// Location and map actions share the same map bubble drawable.
			icon = R.drawable.action_bubble_map_selector;
		} else if (actionName == R.string.action_bubble_contact_large) {
			icon = R.drawable.action_bubble_contacts_selector;
		} else if (actionName == R.string.action_bubble_calendar_large) {
			icon = R.drawable.action_bubble_calendar_selector;
		} else if (actionName == R.string.action_bubble_map_large) {
			icon = R.drawable.action_bubble_map_selector;
		}
		return icon;
	}
	
	/**
	 * Maps an action name resource to its type label, reflecting the
	 * my-plan state and whether a note exists for the uuid.
	 * @param actionName string resource id of the action
	 * @return string resource id of the type label, or 0 if unknown
	 */
	public Integer getActionType(int actionName) {
		int type = 0;
		if (actionName == R.string.action_bubble_myplan_large) {
			if(myplan)
				type = R.string.action_bubble_myplan_small_selected;
			else
				type = R.string.action_bubble_myplan_small;
		} else if (actionName == R.string.action_bubble_note_large && uuid != null){
			// An empty or missing stored note yields the plain label; any text yields the selected
			// label.
			if (TextUtils.isEmpty( ConfgeniousPreferences.getNotesData(getContext()).getString(uuid, null))){
				type = R.string.action_bubble_note_small;
			}
			else {
				type = R.string.action_bubble_note_small_selected;
			}
		} else if (actionName == R.string.action_bubble_location_large) {
			type = R.string.action_bubble_location_small;
		} else if (actionName == R.string.action_bubble_contact_large) {
			type = R.string.action_bubble_contact_small;
		} else if (actionName == R.string.action_bubble_calendar_large) {
			// The calendar action reuses the my-plan label, not a calendar one.
			type = R.string.action_bubble_myplan_small;
		} else if (actionName == R.string.action_bubble_map_large) {
			type = R.string.action_bubble_map_small;
		}
		return type;
	}
	
	/**
	 * Re-reads the stored note before redrawing, so a note edited elsewhere updates its label.
	 */
	@Override
	public void notifyDataSetChanged() {
		if (uuid != null)
			actionTypeTable.put(R.string.action_bubble_note_large, getActionType(R.string.action_bubble_note_large));
		super.notifyDataSetChanged();
	}
	
	/**
	 * Sets the my-plan state and refreshes the my-plan type label.
	 * @param myplan whether the item is in my plan
	 */
	public void setMyplan(boolean myplan) {
		this.myplan = myplan;
		// Only the my-plan entry is recomputed; this call does not redraw, so notifyDataSetChanged
		// must follow for the change to show.
		actionTypeTable.put(R.string.action_bubble_myplan_large, getActionType(R.string.action_bubble_myplan_large));
	}
	
	/**
	 * @return whether the item is in my plan
	 */
	public boolean isMyplan() {
		return this.myplan;
	}
}
