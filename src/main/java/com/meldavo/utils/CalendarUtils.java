package com.meldavo.utils;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;

import com.meldavo.database.Location;
import com.meldavo.database.Session;

/**
 * Hands sessions to the platform calendar.
 */
public class CalendarUtils {

    /**
     * Opens the calendar's new-event screen filled with the session's title, room and times; the
     * user confirms there.
     */
    public static void addToCalendarActivity(Activity activity, Session session) {
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, session.getTitle());
        // A session whose location uuid matches no row still opens the editor, only without a
        // location.
        Location location = Location.getLocationForUuid(activity, session.getLocation());
        if (location != null)
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location.getLower());
        // The calendar extras take epoch milliseconds, so both session calendars are converted
        // with getTimeInMillis.
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, session.getStartTimeCalendar().getTimeInMillis());
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, session.getEndTimeCalendar().getTimeInMillis());
        activity.startActivity(intent);
    }
}
