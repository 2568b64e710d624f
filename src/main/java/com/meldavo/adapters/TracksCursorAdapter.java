/*
 * Spinner adapter over a cursor of tracks with an extra leading "all tracks" entry. getCount adds
 * one, and every position above zero reads cursor row position minus one. The closed view shows
 * the short title over a gradient in the track color, and the dropdown shows the full title beside
 * a rotated short-title strip. The leading entry's label depends on type, which is compared with
 * two string resource ids.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.database.Track;
import com.meldavo.widget.TextRotated;

import java.util.Hashtable;

public class TracksCursorAdapter extends SimpleCursorAdapter {

	private Animation animation;
	private Hashtable<String, String> sessionCountTable;
	int type;

	public TracksCursorAdapter(Context context, Cursor c, int type) {
		// Empty from and to arrays mean the base class binds no columns; all text is set by hand
		// below.
		super(context, R.layout.spinner_view, c, new String[]{}, new int[]{}, 0);
		this.type = type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		if (position > 0) {
			// Position 3 shows cursor row 2, because position 0 is the leading entry.
			view = super.getView(position - 1, convertView, parent);

			Track track = new Track((Cursor) getItem(position - 1), false);
			((TextView) view.findViewById(android.R.id.text1)).setText(track.getShortTitleSingleLine());

			// Three evenly spaced stops: fully transparent white at the top blending into the
			// track color by half height, solid color below.
			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x00ffffff, track.getColorOrWhiteIfZero(), track.getColorOrWhiteIfZero() });
			gd.setCornerRadius(4.0f);
			view.setBackgroundDrawable(gd);
		} else {//SET specific first item
			// Inflated fresh for the leading entry; for a type other than the two segments the
			// text keeps the layout default, drawn in white.
			view = View.inflate(parent.getContext(), R.layout.spinner_view, null);
			if (type == R.string.segment_conference) {
				((TextView) view.findViewById(android.R.id.text1)).setText(R.string.all_tracks);
			} else if (type == R.string.segment_exhibition) {
				((TextView) view.findViewById(android.R.id.text1)).setText(R.string.all_tracks_booth);
			}
			((TextView) view.findViewById(android.R.id.text1)).setTextColor(Color.WHITE);
		}

		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = super.getDropDownView(position, convertView, parent);
		if (position > 0) {
			Track track = new Track((Cursor) getItem(position - 1), false);
			((TextView) view.findViewById(android.R.id.text1)).setText(track.getTitle());
			((TextRotated) view.findViewById(R.id.trackColor)).setText(track.getShortTitle());
			view.findViewById(R.id.trackColor).setBackgroundColor(track.getColorOrWhiteIfZero());
		} else {
			if (type == R.string.segment_conference) {
				((TextView) view.findViewById(android.R.id.text1)).setText(R.string.all_tracks);
			} else if (type == R.string.segment_exhibition) {
				((TextView) view.findViewById(android.R.id.text1)).setText(R.string.all_tracks_booth);
			}
			((TextRotated) view.findViewById(R.id.trackColor)).setText(null);
			// The leading entry gets an empty, transparent strip.
			view.findViewById(R.id.trackColor).setBackgroundColor(Color.TRANSPARENT);
		}
		return view;
	}

	/**
	 * Builds once and reuses a zero-duration rotation to 270 degrees about the top-left corner,
	 * kept applied after it ends.
	 */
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

	public void setSessionCountTable(Hashtable<String, String> sessionCountTable) {
		this.sessionCountTable = sessionCountTable;
	}
	
	@Override
	public int getCount() {
		// The extra one is the leading "all tracks" entry.
		return super.getCount()+1;
	}

}
