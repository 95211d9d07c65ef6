// Stand-in for the Google Cloud Messaging client library (not available here; there is no push
// service): registration makes an id on the device and keeps it in the app's "CityGuide" preferences.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFS = "CityGuide";
    private static final String KEY_REG_ID = "gcmRegistrationId";
    private static final String KEY_ON_SERVER = "gcmRegisteredOnServer";

    private GCMRegistrar() { }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void checkDevice(Context context) { }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    /**
     * Stores a random id at once and ignores senderIds; the library instead asks the GCM service
     * and receives the id later by broadcast.
     */
    public static void register(Context context, String... senderIds) {
        prefs(context).edit().putString(KEY_REG_ID, "device-" + UUID.randomUUID()).commit();
    }

    public static void unregister(Context context) {
        prefs(context).edit().remove(KEY_REG_ID).remove(KEY_ON_SERVER).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(KEY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
    }
}
