/*
 * Binds sessions read from a cursor into sectioned list rows. A row shows a header when its start
 * time falls in a different day or hour than the row above, plus title, time span with a localized
 * suffix and optional location, my-plan checkbox, track strip, optional note and table image. The
 * section format is fixed in the constructor, and getSectionsCount walks the cursor with the same
 * format. Images go through an ImageServiceAdapterComponent once setListView has built one from a
 * non-null activity component. Otherwise they come from LoadImageService, whose success messages
 * arrive on mHandler and fill bitmapdrawableTable.
 */
package com.meldavo.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.database.CommonHolder;
import com.meldavo.database.Session;
import com.meldavo.database.Track;
import com.meldavo.service.LoadImageService;
import com.meldavo.utils.ImageServiceActivityComponent;
import com.meldavo.utils.ImageServiceAdapterComponent;
import com.meldavo.utils.Utils;
import com.meldavo.widget.TextRotated;

import java.util.Hashtable;

public class SessionsCursorAdapter extends CustomSimpleCursorAdapter {

	/**
	 * Both tables are replaced on every notifyDataSetChanged.
	 */
	public Hashtable<String, String> separtedTable = new Hashtable<String, String>();
	public Hashtable<Integer, String> categoryTable = new Hashtable<Integer, String>();
	private boolean showAnchors;
	private boolean showDetailDisclosure;
	private Context context;
	/**
	 * Time of the last refresh triggered by an arriving image, used to throttle refreshes.
	 */
	private long lastNotification = 0;
	private Hashtable<String, BitmapDrawable> bitmapdrawableTable = new Hashtable<String, BitmapDrawable>();
	private boolean showNotes;
	private String sectionTimeFormat;
	private boolean showFullTime;
	private ImageServiceAdapterComponent adapterComponent;
	private ImageServiceActivityComponent activityComponent;

	private Handler mHandler = new Handler() { // mHandler is Handler that receives a message with some image
		@Override
		public void handleMessage(Message msg) { // reaction for message with image
			switch (msg.what) {
				case LoadImageService.LOADING_IMAGE_SUCCESS:
					// The first bitmap stored for a url wins; later messages for the same url
					// don't replace it.
					if (!bitmapdrawableTable.containsKey(msg.getData().getString("url")))
						bitmapdrawableTable.put(msg.getData().getString("url"), new BitmapDrawable((Bitmap) msg.obj));
					// At most one refresh per 2000 ms: after a refresh at t=0, images at 500 ms
					// and 2600 ms both go into the cache, but only the second triggers a refresh,
					// which also shows the first.
					if (System.currentTimeMillis() - lastNotification > 2000) {
						lastNotification = System.currentTimeMillis();
						notifyDataSetChanged();
						notifyDataSetInvalidated();
					}
					break;
			}

		}
	};

	public SessionsCursorAdapter(Context context, int layout, Cursor c, boolean showAnchors, Drawable listSeperator, boolean dayAsSection,
			boolean showDetailDisclosure, boolean showFullTime, ImageServiceActivityComponent activityComponent) {
		super(context, layout, c, 2, listSeperator);
		this.activityComponent = activityComponent;
		this.context = context;
		this.showAnchors = showAnchors;
		this.showDetailDisclosure = showDetailDisclosure;
		this.showFullTime = showFullTime;
		// Day sections use the full date; the hour format puts 09:15 and 09:45 both under "09:00".
		if (dayAsSection)
			sectionTimeFormat = "EEEE dd MMM, yyyy";
		else
			sectionTimeFormat = "kk:00";
	}

	/**
	 * Has no effect without an activity component, in which case getView keeps using
	 * LoadImageService. Repeated calls reuse the component, swapping the list view only when it
	 * differs and always updating topviews.
	 */
	public void setListView(ListView listView, int topviews) {
		if (activityComponent != null){
			if (adapterComponent == null) {
				adapterComponent = new ImageServiceAdapterComponent(activityComponent, listView, R.id.icon, 0, topviews);
			} else {
				if (adapterComponent.getListView() != listView) {
					adapterComponent.setListView(listView);
				}
				adapterComponent.setTopViews(topviews);
			}
		}
	}

	public SessionsCursorAdapter(Context context, int layout, Cursor c, Drawable listSeperator, ImageServiceActivityComponent activityComponent) {
		// Shorthand with anchors on, hour sections, no disclosure arrow and showFullTime false.
		this(context, layout, c, true, listSeperator, false, false, false, activityComponent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh Session is filled from the cursor row on every bind, so no state carries over
		// between rows.
		final Session session = new Session();
		session.setListItemValues((Cursor) getItem(position));
		View view = super.getView(position, convertView, parent);
		// The uuid is kept on the row under the R.id.note key.
		view.setTag(R.id.note, session.getUuid());
		String startTimeValue = session.getStartTime();
		String endTimeValue = session.getEndTime();

		String category = DateFormat.format(sectionTimeFormat, CommonHolder.parseDatabaseTimeToCalendar(startTimeValue)).toString();
		if (showAnchors) {
			String categoryPrev = "";

			// Position 0 compares against "", so the first row always shows a header; with hour
			// sections, 09:15 then 09:45 hides the second header and a following 10:05 shows one.
			if (position > 0) {
				Session sessionPre = new Session();
				// Moving the cursor to the previous row is harmless here because the current row's
				// values were already copied into session.
				sessionPre.setValues((Cursor) getItem(position - 1));
				categoryPrev = DateFormat.format(sectionTimeFormat, sessionPre.getStartTimeCalendar()).toString();
			}

			if (category.equalsIgnoreCase(categoryPrev)) {
				view.findViewById(R.id.list_category_item).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.list_category_item).setVisibility(View.VISIBLE);
			}
			((TextView) view.findViewById(android.R.id.text1)).setText(category);
		}

		Utils.attachmentIcon(((ImageView) view.findViewById(R.id.clip)), !TextUtils.isEmpty(session.getDocuments()));

		((TextView) view.findViewById(R.id.sessionTitle)).setText(session.getTitle());
		// Start 09:00 and end 10:30 give "09:00 - 10:30 " plus the uhr string; the end part is
		// left out when the raw start and end strings are equal.
		StringBuilder sb = new StringBuilder(DateFormat.format("kk:mm", CommonHolder.parseDatabaseTimeToCalendar(startTimeValue)).toString());
		if (!endTimeValue.equals(startTimeValue))
			sb.append(" - " + DateFormat.format("kk:mm", CommonHolder.parseDatabaseTimeToCalendar(endTimeValue)).toString());
		sb.append(" " + context.getString(R.string.uhr));
		if (ConfgeniousPreferences.getInstance(context).SHOW_LOCATION_IN_LIST && !TextUtils.isEmpty(session.getRowBottom()))
			sb.append(", ").append(session.getRowBottom());
		
		// Final so the click listener below can update the same checkbox.
		final CheckBox myPlanIndicator = (CheckBox) view.findViewById(R.id.myplanIndicator);
		myPlanIndicator.setChecked(session.isMyPlan());
		
		((TextView) view.findViewById(R.id.rowBottom)).setText(sb.toString());

		// When the preference is off the strip is hidden; when on with no matching track it
		// becomes transparent and blank, without its visibility being set.
		if (ConfgeniousPreferences.getInstance(context).SHOW_TRACKS_FILTER_SESSION) {
			Track track = Track.getTrackForUuidAllValues(context, session.getTrack());
			if (track != null) {
				view.findViewById(R.id.trackColor).setBackgroundColor(track.getColorOrWhiteIfZero());
				((TextRotated) view.findViewById(R.id.trackColor)).setText(track.getShortTitle());
			} else {
				view.findViewById(R.id.trackColor).setBackgroundColor(Color.TRANSPARENT);
				((TextRotated) view.findViewById(R.id.trackColor)).setText(null);
			}
		} else {
			view.findViewById(R.id.trackColor).setVisibility(View.GONE);
		}
		// The arrow is only ever made visible here; without the flag it keeps the layout's or the
		// recycled view's visibility.
		if (showDetailDisclosure)
			view.findViewById(R.id.right_arrow).setVisibility(View.VISIBLE);

		ImageView iv = ((ImageView) view.findViewById(R.id.icon));
		
		// A cached image is applied at once; otherwise a request keyed by the image and this row's
		// position is registered with the component.
		if (adapterComponent != null){
			boolean applied = adapterComponent.applyCachedImage(session.getTableImage(), iv);
			if (!applied){ //if not cached
				adapterComponent.addManagedImageRequest(session.getTableImage(), position);
			}
		} else { //regular, time consuming logic
			BitmapDrawable bitmapDrawable = null;
			if (session.getTableImage() != null) {
				bitmapDrawable = bitmapdrawableTable.get(session.getTableImage());
			}

			if (bitmapDrawable == null) {
				// mHandler is handed over so a LOADING_IMAGE_SUCCESS message can fill the cache
				// and trigger a throttled refresh; until then the icon is hidden.
				Bitmap bitmap = LoadImageService.loadImage(context, session.getTableImage(), mHandler, 0);
				if (bitmap != null) {
					bitmapDrawable = new BitmapDrawable(bitmap);
					bitmapdrawableTable.put(session.getTableImage(), bitmapDrawable);
				}
			}
			if (bitmapDrawable != null) {
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setVisibility(View.GONE);
			}
			iv.setImageDrawable(bitmapDrawable);
		}
		// The note reads the label plus the text stored under this session's uuid, or an empty
		// string when none is stored.
		if (showNotes) {
			view.findViewById(R.id.note).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.note)).setText(context.getString(R.string.note) + ": "
					+ ConfgeniousPreferences.getNotesData(context).getString(session.getUuid(), ""));
		}
		iv.setTag(session.getTitle());
		view.findViewById(R.id.myplanIndicator).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The session is not modified, so checkbox and stored value both use the negation
				// of the value read at bind time until the row is rebound from the cursor.
				myPlanIndicator.setChecked(!session.isMyPlan());
				ContentValues cv = new ContentValues();
				cv.put("my_plan", !session.isMyPlan() ? 1 : 0);
				context.getContentResolver().update(Session.SessionMetaData.CONTENT_URI, cv, "uuid=?",
						new String[] { String.valueOf(session.getUuid()) });
				
			}
		});

		return view;
	}

	@Override
	public String getCategoryString(int position) {
		// Looks up the per-position category text.
		return categoryTable.get(position);
	}

	@Override
	public int getPositionForSection(int section) {
		// Section numbers are treated directly as positions.
		return section;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public void notifyDataSetChanged() {
		// Both tables are replaced before the base refresh so stale entries don't survive it.
		separtedTable = new Hashtable<String, String>();
		categoryTable = new Hashtable<Integer, String>();
		super.notifyDataSetChanged();
	}

	public void setShowNotes(boolean b) {
		this.showNotes = b;
	}

	/**
	 * Counts runs of equal section text over the whole cursor, matching the headers getView shows;
	 * with hour sections 09:15, 09:45, 11:00 the result is 2. The cursor is left moved past the
	 * last row.
	 */
	public int getSectionsCount(){
		int sections = 0;
		int count = getCount();
		if (count > 0){
			Cursor currentCursor = getCursor();
			String prevSection = null;
			int i = 0;
			// moveToPosition returns false past the last row, which ends the loop.
			while (currentCursor.moveToPosition(i)){
				Session currentSession = new Session();
				currentSession.setValues(currentCursor);
				String currentSection = DateFormat.format(sectionTimeFormat, currentSession.getStartTimeCalendar()).toString();
				if (!currentSection.equals(prevSection)){
					prevSection = currentSection;
					sections++;
				}
				i++;
			}
		}
		return sections;
	}
}
