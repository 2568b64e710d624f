package com.meldavo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldavo.ConfgeniousPreferences;

import java.util.UUID;

/**
 * Identifies this installation: a random uuid made on first use and kept in the app preferences,
 * so it stays the same until the app data is cleared.
 */
public class DeviceUuidFactory {

    private static final String PREFS_DEVICE_ID = "deviceUuid";

    /**
     * Synchronized so two first calls in the process cannot each make and store a different uuid.
     */
    public static synchronized String getDeviceUuid(Context context) {
        SharedPreferences prefs = ConfgeniousPreferences.getSharedPreferences(context);
        String uuid = prefs.getString(PREFS_DEVICE_ID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes before returning, so the uuid is stored before any caller sees it.
            prefs.edit().putString(PREFS_DEVICE_ID, uuid).commit();
        }
        return uuid;
    }
}
