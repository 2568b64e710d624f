/*
 * Reads the app's build-time configuration (booleans, strings, integers and a string array) from
 * Android resources once, into final fields of a lazily created singleton, so callers use
 * getInstance(context).FIELD instead of querying resources. It also derives the content provider
 * authority and URI from the package name and splits comma-separated segment lists. Static helpers
 * open three private SharedPreferences files and read the installed version code.
 */
package com.meldavo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

public class ConfgeniousPreferences {

    /*
     * Architecture & device
     */

    public final String VALUE_DEVICE = "android"; // Architecture

    /**
     * Fixed values, not read from resources.
     */
    public final String VALUE_DEVICE_ID = "0";

    public final String VALUE_LANGUAGE = "DE";

    public final boolean RATE_APPLICATION_ENABLED;

    public final String FLURRY_KEY;

    /*
     * Constants
     */

    public final String PKG;

    public final String SECURITY_PASSWORD;

    public final String VALUE_CLIENT;

    public final String VALUE_ORGANIZER;

    public final String VALUE_CLIENT_VERSION;

    public final boolean SESSION_SHOW_MODERATOR_ON_TOP;

    public final boolean AUTO_LOAD_IMAGES;

    public final boolean DOWNLOAD_DOCUMENTS;

    public final boolean SHOW_PERSON_IMAGE;

    public final boolean SHOW_EULA;

    public final boolean SHOW_CREDENTIALS;

    public final boolean LOGO_ANIMATION_ENABLED;

    public final String FORCED_SELECTED_DATE;

    public final boolean ENABLE_FORECED_DATE_FOR_FIRST_LAUNCH;

    public final boolean PASSWORD_CASESENSITIVE;

    public final String SPLASH_SCREEN_ACTION_DOCUMENT;

    public final String[] SEGEMENTED_CONTROLS_OVERVIEW;

    public final String[] SEGEMENTED_CONTROLS_MYPLAN;

    public final String[] SEGEMENTED_CONTROLS_MYNOTES;

    public final String[] SEGEMENTED_CONTROLS_SEARCH;

    public final String AUTHORITY;

    public final Uri CONTENT_URI;

    public final boolean SHOW_LOCATION_IN_LIST;

    public final boolean DISPLAY_MAPS_TAB;

    public final String LOCALYTICS_KEYS;

    public final String[] HEADER_IMAGE_ACTION;

    public final int SPLASH_SCREEN_TIMEOUT;

    public final boolean SHOW_PARENT_WHEN_CLICKING_ON_SUBSESSION;

    public final boolean SHOW_TRACKS_FILTER_SESSION;

    public final boolean SHOW_TRACKS_FILTER_BOOTH;

    public final boolean WELCOME_VIDEO_ENABLED;

    public final boolean SEARCH_IN_DESCRIPTIONS;

    public final boolean SEROKI_ENABLED;

    public final boolean SEROKI_SHOW_IN_TABBAR;

    public final String SEROKI_MOBILE_WEBSITE_URL;

    public final String SEROKI_UUID_POST_URL;

    public final boolean SEROKI_HIDE_MAPS_TAB;

    public final boolean SESSIONS_ORDER_BY_TITLE;

    public final boolean ENABLE_SCHEDULE_VIEW;

    public final boolean SHOW_LOCATION_ON_Y_AXIS;

    public final int NUMBER_OF_INSTRUCTIONS;

    public final int SCALE_SCHEDULE_WIDTH;

    public final int SCALE_SCHEDULE_HEIGHT;

    /**
     * Runs once per process through getInstance. A missing resource or a bad number here throws
     * out of getInstance and leaves instance null, so a later call tries again.
     */
    private ConfgeniousPreferences(Context context) {

        RATE_APPLICATION_ENABLED = context.getResources().getBoolean(R.bool.configRateApplication);

        FLURRY_KEY = context.getString(R.string.configFlurryKeys);

        PKG = context.getPackageName();

        SECURITY_PASSWORD = context.getString(R.string.configPasswordString);

        VALUE_CLIENT = context.getString(R.string.configClientKey);

        VALUE_ORGANIZER = context.getString(R.string.configOrganizer);

        VALUE_CLIENT_VERSION = context.getString(R.string.configClientVersion);

        SESSION_SHOW_MODERATOR_ON_TOP = context.getResources().getBoolean(
                R.bool.configShowTopModerator);

        AUTO_LOAD_IMAGES = context.getResources().getBoolean(R.bool.configAutoLoadImages);

        DOWNLOAD_DOCUMENTS = context.getResources().getBoolean(R.bool.configAutoLoadDocuments);

        SHOW_PERSON_IMAGE = context.getResources().getBoolean(R.bool.configShowPersonImage);

        SHOW_EULA = context.getResources().getBoolean(R.bool.configPromptEula);

        SHOW_CREDENTIALS = context.getResources().getBoolean(R.bool.configPromptCredentials);

        LOGO_ANIMATION_ENABLED = context.getResources()
                .getBoolean(R.bool.configLogoAnimationEnabled);

        FORCED_SELECTED_DATE = context.getString(R.string.configFirstLaunchDate);

        ENABLE_FORECED_DATE_FOR_FIRST_LAUNCH = context.getResources().getBoolean(
                R.bool.configforcedDateOnFirstLaunchEnabled);

        PASSWORD_CASESENSITIVE = context.getResources().getBoolean(R.bool.configPasswordCaseSensitive);

        SPLASH_SCREEN_ACTION_DOCUMENT = context.getString(R.string.configSplashScreenActionDocument);

        // Each comma-separated resource string becomes a normalized lowercase array; see
        // toSegmentsArray.
        SEGEMENTED_CONTROLS_OVERVIEW = toSegmentsArray(context
                .getString(R.string.configSegementsOverview));

        SEGEMENTED_CONTROLS_MYPLAN = toSegmentsArray(context
                .getString(R.string.configSegementsMyplan));

        SEGEMENTED_CONTROLS_MYNOTES = toSegmentsArray(context
                .getString(R.string.configSegementsMynotes));

        SEGEMENTED_CONTROLS_SEARCH = toSegmentsArray(context
                .getString(R.string.configSegementsSearch));

        AUTHORITY = PKG + ".provider.ContentProvider";

        CONTENT_URI = Uri.parse("content://" + AUTHORITY);

        SHOW_LOCATION_IN_LIST = context.getResources().getBoolean(R.bool.configShowLocationInList);

        DISPLAY_MAPS_TAB = context.getResources().getBoolean(R.bool.configDisplayMapsTab);

        LOCALYTICS_KEYS = context.getString(R.string.configLocalyticsKeys);

        // Kept as the raw resource array, unlike the segment lists, which are normalized.
        HEADER_IMAGE_ACTION = context.getResources().getStringArray(R.array.configHeaderImageAction);

        SPLASH_SCREEN_TIMEOUT = context.getResources().getInteger(R.integer.configSplashScreenTimeout);

        SHOW_PARENT_WHEN_CLICKING_ON_SUBSESSION = context.getResources().getBoolean(
                R.bool.configShowParentWhenClickingOnSubsession);

        SHOW_TRACKS_FILTER_SESSION = context.getResources().getBoolean(
                R.bool.configShowTrackFilterSession);

        SHOW_TRACKS_FILTER_BOOTH = context.getResources().getBoolean(
                R.bool.configShowTrackFilterBooth);

        WELCOME_VIDEO_ENABLED = context.getResources().getBoolean(R.bool.configWelcomeVideoEnabled);

        SEARCH_IN_DESCRIPTIONS = context.getResources().getBoolean(R.bool.configSearchInDescriptions);

        SEROKI_ENABLED = context.getResources().getBoolean(R.bool.configSerokiEnabled);

        SEROKI_SHOW_IN_TABBAR = context.getResources().getBoolean(R.bool.configSerokiShowInTabbar);

        SEROKI_MOBILE_WEBSITE_URL = context.getString(R.string.configSerokiMainPageUrl);

        SEROKI_UUID_POST_URL = context.getString(R.string.configSerokiMyPlanPostUrl);

        SEROKI_HIDE_MAPS_TAB = context.getResources().getBoolean(R.bool.configSerokiHideMapsTab);

        SESSIONS_ORDER_BY_TITLE = context.getResources().getBoolean(R.bool.configSessionsOrderByTitle);

        ENABLE_SCHEDULE_VIEW = context.getResources().getBoolean(R.bool.configScheduleView);

        SHOW_LOCATION_ON_Y_AXIS = context.getResources().getBoolean(R.bool.configShowLocationOnYAxis);

        NUMBER_OF_INSTRUCTIONS = context.getResources().getInteger(
                R.integer.configNumberOfInstructionScreens);

        // The resource is a decimal string. parseFloat and the int cast truncate toward zero, so
        // "2.9" gives 2 and "0.5" gives 0, and a non-numeric string throws NumberFormatException.
        SCALE_SCHEDULE_WIDTH = (int)Float.parseFloat(context.getResources().getString(R.string.configScaleScheduleWidth));

        SCALE_SCHEDULE_HEIGHT = (int)Float.parseFloat(context.getResources().getString(R.string.configScaleScheduleHeight));

    }

    /**
     * Lowercases the value, removes spaces only (not tabs or other whitespace), then splits on
     * commas, so "Day, My Plan,Tracks" becomes ["day", "myplan", "tracks"]. An empty string yields
     * a one-element array holding "", and split drops trailing empty segments.
     */
    static String[] toSegmentsArray(String value) {
        return value.toLowerCase().replaceAll(" ", "").split(",");
    }

    private static ConfgeniousPreferences instance;

    /**
     * Later calls ignore their context and return the instance built from the first one.
     */
    public static ConfgeniousPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new ConfgeniousPreferences(context);
        }
        return instance;
    }

    /**
     * These three helpers open separate files in private mode: general app state (where
     * ConfGeniusApplication stores the selected event and day), notes, and rating data.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getNotesData(Context context) {
        return context.getSharedPreferences("appNotes", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getAppRatePreferences(Context context) {
        return context.getSharedPreferences("appRatePrefs", Context.MODE_PRIVATE);
    }

    /**
     * Returns the package manager's versionCode for this package, or 0 if the lookup throws
     * NameNotFoundException.
     */
    public static int currentVersionCode(Context context) {

        int currentVersionCode = 0;

        try {
            currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        return currentVersionCode;
    }

}
