/*
 * Stand-in for Google Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient
 * (play-services-ads-identifier), which is not served here. It plays a plain ad service: each
 * application gets one advertising id, made on first request and kept in the application's own
 * SharedPreferences, and limit-ad-tracking is off. Only the members the library calls are here.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    private static final String PREFS_NAME = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
    private static final String ID_KEY = "advertising_id";

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        SharedPreferences preferences =
                context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class) {
            String id = preferences.getString(ID_KEY, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                if (!preferences.edit().putString(ID_KEY, id).commit()) {
                    throw new IOException("advertising id could not be stored");
                }
            }
            return new Info(id, false);
        }
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
