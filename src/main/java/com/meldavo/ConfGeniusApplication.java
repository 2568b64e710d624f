/*
 * Holds application-wide state. On start it sets up the preference singleton, crash reporting,
 * push messaging and an analytics session, and it starts a background thread that parses a bundled
 * plist. Activities then read and write shared state through it: the selected event and day (both
 * saved to the "appPreferences" SharedPreferences), the auth key with its half-hour validity
 * window, and in-memory caches for typefaces, bitmaps and the event's list of day labels.
 * Selecting an event clears the day cache, so the next getDayVector call rebuilds it from the
 * event's start and end times.
 */
package com.meldavo;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.format.DateFormat;

import com.localytics.android.LocalyticsSession;
import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.loopj.android.airbrake.AirbrakeNotifier;
import com.meldavo.database.CommonHolder;
import com.meldavo.database.Event;
import com.meldavo.database.Location;
import com.meldavo.receiver.IntentReceiver;
import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

public class ConfGeniusApplication extends Application {

    /**
     * authTime starts at 0, so isAuthValid returns false until setAuthKey or setAuthTime records a
     * time.
     */
    private long authTime = 0L;
    private String authKey = "";

    public String notification;

    private boolean updateRunning;

    private boolean applicationVisible;

    private Event selectedEvent;

    private long selectedDay;

    private LocalyticsSession analytics;

    private Hashtable<String, Bitmap> bitmapTable = new Hashtable<String, Bitmap>();
    private Hashtable<String, Location> locationTable = new Hashtable<String, Location>();

    /**
     * dayTable maps each day label to the time in millis at which the walk in getDayVector reached
     * that day, and dayVector holds the same labels in insertion order. Both stay null until
     * addDayToTable or getDayVector fills them.
     */
    private Hashtable<String, Long> dayTable;
    private Vector<String> dayVector;
    private Hashtable<String, Typeface> typeFaceTable;

    /**
     * Written by the loader thread started in onCreate. It stays null until parsing finishes, and
     * it stays null if parsing throws.
     */
    private PList boothSessionsLink;

    private boolean appRunning;

    public void setAppRunning(boolean appRunning) {
        this.appRunning = appRunning;
    }

    public boolean isAppRunning() {
        return appRunning;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Called first, so the singleton is built from the application context, and getInstance
        // keeps whichever context came first. newAnalyticsSessiong below also reads
        // LOCALYTICS_KEYS from it.
        ConfgeniousPreferences.getInstance(this);
        AirbrakeNotifier.register(this, "YOUR_AIRBRAKE_API_KEY");

        UAirship.takeOff(this);
        PushManager.enablePush();
        PushManager.shared().setIntentReceiver(IntentReceiver.class);

        PushPreferences prefs = PushManager.shared().getPreferences();
        Logger.info("My Application onCreate - App APID: " + prefs.getPushId());

        // Parsing runs off the main thread, so getBoothSessionsLink can return null until it
        // completes.
        new Thread(new Runnable() {

            public void run() {
                loadBoothSessionsLink();
            }
        }).start();

        typeFaceTable = new Hashtable<String, Typeface>();

        // newAnalyticsSessiong has already opened and uploaded the session; here it is closed and
        // uploaded a second time.
        LocalyticsSession localytics = newAnalyticsSessiong();
        localytics.close();
        localytics.upload();

    }

    /**
     * Returns the cached typeface for an asset path, loading and caching it on first use. If
     * loading throws, it returns null and caches nothing, so the next call tries again.
     */
    public Typeface getTypeFaceForPath(String path) {
        Typeface tf = typeFaceTable.get(path);

        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(getAssets(), path);
            } catch (Exception e) {
                return tf;
            }
            typeFaceTable.put(path, tf);
        }

        return tf;
    }

    private void loadBoothSessionsLink() {
        try {
            PListXMLParser parser = new PListXMLParser();
            PListXMLHandler handler = new PListXMLHandler();
            parser.setHandler(handler);

            parser.initParser();
            // Reads booths_sessions.plist from the assets. Any parse or I/O error is printed and
            // leaves boothSessionsLink unchanged.
            parser.parse(getAssets().open("booths_sessions.plist"));

            this.boothSessionsLink = handler.getPlist();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PList getBoothSessionsLink() {
        return boothSessionsLink;
    }

    /**
     * Builds a new session with LOCALYTICS_KEYS, opens it and uploads. Closing it is left to the
     * caller, as onCreate does.
     */
    public LocalyticsSession newAnalyticsSessiong() {
        LocalyticsSession s = new LocalyticsSession(this,
                ConfgeniousPreferences.getInstance(this).LOCALYTICS_KEYS);
        s.open();
        s.upload();
        return s;
    }

    public Event getSelectedEvent() {
        return selectedEvent;
    }

    public boolean isUpdateRunning() {
        return updateRunning;
    }

    /**
     * Broadcasts "update_broadcast" on every call, even when the flag keeps its value, so
     * receivers read isUpdateRunning for the current state.
     */
    public void setUpdateRunning(boolean updateRunning) {
        this.updateRunning = updateRunning;
        sendBroadcast(new Intent("update_broadcast"));
    }

    /**
     * Expects a non-null event, since its uuid is stored. Clearing the day cache makes the next
     * getDayVector rebuild the list for this event, and commit writes the preference
     * synchronously.
     */
    public void setSelectedEvent(Event selectedEvent) {
        this.selectedEvent = selectedEvent;
        dayTable = null;
        dayVector = null;

        SharedPreferences.Editor e = ConfgeniousPreferences.getSharedPreferences(this).edit();
        e.putString(Constants.SELECTED_EVENT, selectedEvent.getUuid());
        e.commit();
    }

    public long getSelectedDay() {
        return selectedDay;
    }

    public boolean isApplicationVisible() {
        return applicationVisible;
    }

    public void setApplicationVisible(boolean applicationVisible) {
        this.applicationVisible = applicationVisible;
    }

    /**
     * Keeps the day in memory and saves it as a yyyyMMdd string under SELECTED_DAY, computed in
     * the device's default time zone.
     */
    public void setSelectedDay(long selectedDay) {
        this.selectedDay = selectedDay;

        SharedPreferences.Editor e = ConfgeniousPreferences.getSharedPreferences(this).edit();

        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(selectedDay);

        StringBuilder b = new StringBuilder();

        // Calendar.MONTH is zero-based, so one is added. Single-digit values get a leading zero:
        // month index 2 and day 5 become "03" and "05" after the four-digit year.
        int month = c.get(java.util.Calendar.MONTH) + 1;
        int day = c.get(java.util.Calendar.DAY_OF_MONTH);

        b.append(c.get(java.util.Calendar.YEAR));
        b.append((month >= 10 ? String.valueOf(month) : "0" + month));
        b.append(day >= 10 ? String.valueOf(day) : "0" + day);

        e.putString(Constants.SELECTED_DAY, b.toString());

        e.commit();
    }

    public long getAuthTime() {
        return authTime;
    }

    public boolean isAuthValid() {
        long now = System.currentTimeMillis();
        // 1000 * 60 * 30 = 1,800,000 ms. A key set at time t stays valid while now - t is below
        // that.
        return now - authTime < (1000 * 60 * 30); // 30 min.
    }

    public void setAuthTime(long authTime) {
        this.authTime = authTime;
    }

    public String getAuthKey() {
        return authKey;
    }

    /**
     * Setting a key also restarts the validity window from now.
     */
    public void setAuthKey(String authKey) {
        this.authKey = authKey;
        setAuthTime(System.currentTimeMillis());
    }

    /**
     * Returns true and appends the label when it is new. A duplicate label returns false and keeps
     * its first time and position.
     */
    public boolean addDayToTable(String day, long time) {
        if (dayTable == null) {
            dayTable = new Hashtable<String, Long>();
        }

        if (dayVector == null) {
            dayVector = new Vector<String>();
        }

        if (!dayTable.containsKey(day)) {
            dayTable.put(day, time);
            dayVector.add(day);
            return true;
        }

        return false;
    }

    public Hashtable<String, Long> getDayTable() {
        return dayTable;
    }

    /**
     * Returns null when no event is selected, and returns the cached vector once it is built.
     * Otherwise it walks day by day from the event's start to its end and adds one label per step.
     */
    public Vector<String> getDayVector() {

        // return if already called
        if (getSelectedEvent() == null || dayVector != null) {
            return dayVector;
        }

        Calendar start = getSelectedEvent().getStartTime();
        Calendar end = getSelectedEvent().getEndTime();

        // The comparison keeps the start's time of day. A start of Monday 09:00 and an end of
        // Wednesday 17:00 give three labels. An end of Wednesday 08:00 gives only two, because
        // Wednesday 09:00 is after the end.
        while (start.getTimeInMillis() <= end.getTimeInMillis()) {

            String day = CommonHolder.getDay(this, start.get(Calendar.DAY_OF_WEEK))
                    + CommonHolder.convertToLocale(DateFormat.format(" (dd.MM.yyyy)", start)
                    .toString());

            addDayToTable(day, start.getTimeInMillis());
            // On a lenient Calendar, a day past the month's end rolls over into the next month.
            start.set(Calendar.DAY_OF_MONTH, start.get(Calendar.DAY_OF_MONTH) + 1);
        }

        return dayVector;
    }

    public void resetDayTable() {
        dayTable = null;
        dayVector = null;
    }

    public void addBitmap(String key, Bitmap b) {
        bitmapTable.put(key, b);
    }

    public Bitmap getBitmap(String key) {
        return bitmapTable.get(key);
    }

    public boolean hasBitmap(String key) {
        return bitmapTable.containsKey(key);
    }

    /**
     * Returns null for a null or blank uuid. Otherwise it returns the entry from locationTable if
     * present, else the result of Location.getLocationForUuid, which may also be null.
     */
    public Location getLocation(String uuid, Context ctx) {
        if (uuid == null || uuid.trim().length() <= 0) {
            return null;
        }
        if (locationTable.containsKey(uuid)) {
            return locationTable.get(uuid);
        }

        Location locInterface = Location.getLocationForUuid(ctx, uuid);
        if (locInterface != null)
            return locInterface;

        return null;
    }
}
