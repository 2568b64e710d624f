package com.meldavo.fragment.widget.scheduleview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;

import com.google.android.apps.iosched.util.UIUtils;
import com.meldavo.R;
import com.meldavo.database.Session;
import com.meldavo.widget.MegButton;

import java.util.TimeZone;
import java.util.Vector;

/**
 * A button that displays a session block, colored according to the session's
 * track.
 */
public class BlockView extends MegButton {

	/**
	 * All sessions grouped in this block. Times, title, id and starred state come from the first
	 * session only.
	 */
	private Vector<Session>	sessions;
	/** Flags to use when formatting time labels for each block. */
	private static final int		TIME_STRING_FLAGS	= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME;

	private final int						mColumn;
	private final long					mStartTime;
	private final long					mEndTime;
	private final String				mBlockId;
	private final String				mTitle;
	private final boolean				mContainsStarred;
	private boolean multipleSessionsAssociated;
	

	/**
	 * Create a new {@link BlockView} using the given {@link Context}, populated
	 * with details from the given {@link Session}. The returned {@link BlockView}
	 * is ready for measurement.
	 */
	public BlockView(Context context, Session session, int column) {
		super(context);

		mBlockId = session.getUuid();
		mTitle = session.getTitle();
		mStartTime = session.getStartTimeCalendar().getTimeInMillis();
		mEndTime = session.getEndTimeCalendar().getTimeInMillis();
		mContainsStarred = session.isMyPlan();
		sessions = new Vector<Session>();
		sessions.add(session);
		mColumn = column;

		setText(mTitle);
		final Resources res = getResources();

		final int textColor = res.getColor(R.color.track_label_color);

		int baseColor = 0;
		if (session.getTrackObject() != null) {
			baseColor = session.getTrackObject().getColor();
		}
		// A track colour of 0, or no track at all, is drawn gray.
		if (baseColor == 0) {
			// Unaffiliated track gets gray
			baseColor = res.getColor(android.R.color.darker_gray);
		}

		final LayerDrawable blockDrawable = (LayerDrawable) context.getResources().getDrawable(R.drawable.btn_block);
		// SRC_ATOP tints layer 0 with the track colour and keeps the shape's own alpha.
		blockDrawable.getDrawable(0).setColorFilter(baseColor, PorterDuff.Mode.SRC_ATOP);
		// Layer 1 shows only for sessions in My Plan; otherwise it is fully transparent.
		blockDrawable.getDrawable(1).setAlpha(mContainsStarred ? 0xff : 0);

		setGravity(Gravity.CENTER);
		setTextColor(textColor);

		setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				res.getInteger(R.integer.blockViewTextSize));
		setBackgroundDrawable(blockDrawable);

	}

	/**
	 * Appends the session without changing the block's times or title.
	 */
	public void addSession(Session session) {
		sessions.add(session);
	}

	public String getBlockId() {
		return mBlockId;
	}

	public String getBlockTimeString() {
		// formatDateTime uses the default zone, so this switches the whole process default to the
		// conference zone first.
		TimeZone.setDefault(UIUtils.CONFERENCE_TIME_ZONE);
		return DateUtils.formatDateTime(getContext(), mStartTime, TIME_STRING_FLAGS);
	}

	/** Return start time for this block. */
	public long getStartTime() {
		return mStartTime;
	}

	/** Return ending time for this block. */
	public long getEndTime() {
		return mEndTime;
	}

	/** Return column this view is assigned to. */
	public int getColumn() {
		return mColumn;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public Vector<Session> getSessions() {
		return sessions;
	}
	
	/**
	 * Replaces the title with the overlap label and count, e.g. "… (3)".
	 */
	public void setAsMultipleSessionsAssociated(int counter) {
		setText(getResources().getString(R.string.overlapping_sessions_calendar) + " (" + counter + ")");
		multipleSessionsAssociated = true;
		}

	public boolean isMultipleSessionsAssociated() {
		return multipleSessionsAssociated;
	} 
}
