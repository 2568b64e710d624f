/*
 * Key strings shared across the app for SharedPreferences entries and Intent extras.
 * ConfGeniusApplication stores the selected event and day under SELECTED_EVENT and SELECTED_DAY.
 */
package com.meldavo;

public interface Constants {

    String EMAIL_ADD = "emailAdd";

    String AUTHENTICATED = "authenticated";

    String DATA_VERSION = "dataVersion";

    String DATA_LOADED = "dataLoaded";

    String EULA_ACCEPTED = "eulaAccepted";

    String SELECTED_EVENT = "selectedEvent";
    String SELECTED_DAY = "selectedDay";

    String DOCUMENTS_AUTHENTICATED = "documentsAuthenticated";

    String APP_VERSION = "appVersion";

    String EXTRA_EVENT_UUID = "uuid";

    String EXTRA_URL = "url";
}
