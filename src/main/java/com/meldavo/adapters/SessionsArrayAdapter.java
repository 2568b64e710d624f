/*
 * Binds Session objects held in an ArrayAdapter to list rows. Each row gets an optional day
 * header, the title, the start time with the row-bottom text, an attachment icon, a my-plan
 * checkbox, an optional track color strip and an image. The checkbox writes its state back through
 * the content resolver, and images are fetched through LoadImageService and cached per image key.
 * Header ownership lives in separtedTable, which notifyDataSetChanged replaces, so a checkbox tap
 * (which calls it) also makes every day's header owner be found again on the next binds.
 */
package com.meldavo.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavo.ConfGeniusApplication;
import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.database.Session;
import com.meldavo.database.Track;
import com.meldavo.service.LoadImageService;
import com.meldavo.utils.Utils;
import com.meldavo.widget.TextRotated;

import java.util.Hashtable;
import java.util.Vector;

public class SessionsArrayAdapter extends ArrayAdapter<Session> {

	/**
	 * Day text, formatted with "EEEE dd MMM, yyyy", mapped to the uuid of the first item in list
	 * order with that day; filled lazily by getView.
	 */
	private Hashtable<String, String> separtedTable = new Hashtable<String, String>();
	/**
	 * Position to day text, written by getView only when anchors are shown.
	 */
	private Hashtable<Integer, String> categoryTable = new Hashtable<Integer, String>();
	private Context context;
	private Drawable listDivider;
	private ConfGeniusApplication app;
	private boolean showAnchors;

	private Vector<Integer> sectionsVector = new Vector<Integer>();
	private Hashtable<Integer, String> sectionTable = new Hashtable<Integer, String>();
	/**
	 * Image key to drawable, so a bitmap loaded once is reused whenever rows are rebound; entries
	 * are never removed.
	 */
	private Hashtable<String, BitmapDrawable> bitmapdrawableTable = new Hashtable<String, BitmapDrawable>();
	/**
	 * Created on the thread that builds the adapter and handed to LoadImageService.loadImage; it
	 * overrides no handleMessage, so messages sent to it cause no action here.
	 */
	private Handler mHandler = new Handler();
	private Animation animation;
	private boolean isDetailViewMode;

	public SessionsArrayAdapter(Context context, int resource, boolean showAnchors, Drawable listDivier) {
		// The base adapter writes the item's toString into R.id.sessionTitle, which getView then
		// overwrites with the title.
		super(context, resource, R.id.sessionTitle);
		this.context = context;
		listDivider = listDivier;
		app = (ConfGeniusApplication) context.getApplicationContext();
		this.showAnchors = showAnchors;
	}

	@Override
	public void notifyDataSetChanged() {
		// A new table makes the next getView calls search again for each day's first item, so
		// headers follow added, removed or reordered items.
		separtedTable = new Hashtable<String, String>();
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Session session = getItem(position);
		View view = super.getView(position, convertView, parent);
		// Same pattern as the separtedTable keys, so the lookup below matches.
		String time = DateFormat.format("EEEE dd MMM, yyyy", session.getStartTimeCalendar()).toString();
		if (showAnchors) {
			// The day's first session in the list owns that day's header, stored as day text to
			// uuid, whichever row reaches getView first. The other rows of the same day hide it.
			if (!separtedTable.containsKey(time)) {
				// The scan always stops because the current session itself has this day; with
				// items Mon 09:00, Mon 11:00, Tue 10:00 the Tue row stops at first = 2.
				int first = 0;
				while (!time.equals(DateFormat.format("EEEE dd MMM, yyyy", getItem(first).getStartTimeCalendar()).toString()))
					first++;
				separtedTable.put(time, getItem(first).getUuid());
			}
			if (separtedTable.get(time).equals(session.getUuid())) {
				view.findViewById(R.id.list_category_item).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.list_category_item).setVisibility(View.GONE);
			}
			categoryTable.put(position, time);
			((TextView) view.findViewById(android.R.id.text1)).setText(time);
			((ImageView) view.findViewById(R.id.categorySeperator)).setImageDrawable(listDivider);
		}

		// The clip icon depends only on whether the documents string is non-empty.
		Utils.attachmentIcon(((ImageView) view.findViewById(R.id.clip)), !TextUtils.isEmpty(session.getDocuments()));

		((TextView) view.findViewById(R.id.sessionTitle)).setText(session.getTitle());
		// kk gives the hour as 01 to 24, so a 14:30 start with row-bottom "Room A" shows "14:30,
		// Room A", and "14:30" when the row-bottom text is empty.
		StringBuilder sb = new StringBuilder(DateFormat.format("kk:mm", session.getStartTimeCalendar()));
		if (!TextUtils.isEmpty(session.getRowBottom())) {
			sb.append(", ").append(session.getRowBottom());
		}
		((TextView) view.findViewById(R.id.rowBottom)).setText(sb.toString());
		// A new listener is attached on every bind, so a recycled view always acts on the session
		// it currently shows.
		view.findViewById(R.id.myplanIndicator).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is flipped in memory first, so the checkbox and the stored value (1 or
				// 0, matched by uuid) both use the new state; notifyDataSetChanged in between
				// rebinds the rows.
				session.setMyPlan(!session.isMyPlan(), context);
				((CheckBox) v.findViewById(R.id.myplanIndicator)).setChecked(session.isMyPlan());
				notifyDataSetChanged();
				ContentValues cv = new ContentValues();
				cv.put("my_plan", session.isMyPlan() ? 1 : 0);
				context.getContentResolver().update(Session.SessionMetaData.CONTENT_URI, cv, "uuid=?",
						new String[] { String.valueOf(session.getUuid()) });
			}
		});

		((CheckBox) view.findViewById(R.id.myplanIndicator)).setChecked(session.isMyPlan());

		// With the preference on and no matching track, the strip becomes transparent and blank,
		// but its visibility is not set there, so it keeps the visibility the view already had.
		if (ConfgeniousPreferences.getInstance(getContext()).SHOW_TRACKS_FILTER_SESSION) {
			Track track = Track.getTrackForUuidAllValues(context, session.getTrack());
			if (track != null) {
				view.findViewById(R.id.trackColor).setBackgroundColor(track.getColorOrWhiteIfZero());
				TextRotated tv = ((TextRotated) view.findViewById(R.id.trackColor));
				tv.setText(track.getShortTitle());
				view.findViewById(R.id.trackColor).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.trackColor).setBackgroundColor(Color.TRANSPARENT);
				((TextRotated) view.findViewById(R.id.trackColor)).setText(null);
			}
		} else {
			view.findViewById(R.id.trackColor).setVisibility(View.GONE);
		}
		view.findViewById(R.id.right_arrow).setVisibility(View.VISIBLE);

		BitmapDrawable bitmapDrawable = null;

		// A null key skips the cache lookup, but the load below is still attempted with it.
		String tableImage = session.getTableImage();
		if (tableImage != null) {
			bitmapDrawable = bitmapdrawableTable.get(tableImage);
		}

		if (bitmapDrawable == null) {
			// A drawable is cached only when loadImage returns a bitmap at once; otherwise the
			// icon is hidden for this bind.
			Bitmap bitmap = LoadImageService.loadImage(context, tableImage, mHandler, 0);
			if (bitmap != null) {
				bitmapDrawable = new BitmapDrawable(bitmap);
				bitmapdrawableTable.put(tableImage, bitmapDrawable);
			}
		}

		ImageView iv = ((ImageView) view.findViewById(R.id.icon));
		iv.setImageDrawable(bitmapDrawable);
		if (bitmapDrawable != null) {
			iv.setVisibility(View.VISIBLE);
		} else {
			iv.setVisibility(View.GONE);
		}
		iv.setTag(session.getTitle());
		return view;

	}

	/**
	 * Builds once and then reuses a zero-duration rotation from 0 to 270 degrees about the view's
	 * top-left corner, kept applied after it ends by setFillAfter.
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

}
