/*
 * Sends one event name to Flurry and to a new Localytics session obtained from the application,
 * closing that session right after tagging. The context's application must be a
 * ConfGeniusApplication.
 */
package com.meldavo.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.localytics.android.LocalyticsSession;
import com.meldavo.ConfGeniusApplication;

public class MEGEventsLog {
    public static void logEvent(Context context, String eventString) {
        LocalyticsSession mLocalyticsSession = ((ConfGeniusApplication)context.getApplicationContext()).newAnalyticsSessiong();
        FlurryAgent.logEvent(eventString);
		mLocalyticsSession.tagEvent(eventString);
		mLocalyticsSession.close();
    }
}
