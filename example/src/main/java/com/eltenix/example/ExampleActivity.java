package com.eltenix.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.eltenix.analytics.external.DTDLogLevel;
import com.eltenix.analytics.external.DTDTrackingStatus;
import com.eltenix.analytics.external.analytics.DTDAccrualType;
import com.eltenix.analytics.external.analytics.DTDAnalytics;
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration;
import com.eltenix.analytics.external.analytics.DTDCustomEventParameters;
import com.eltenix.analytics.internal.core.Core;

import kotlin.Unit;

/**
 * The host's part: what an app writes to start the library and report a few things.
 */
public class ExampleActivity extends Activity {
    private static final String TAG = "ExampleApp";
    /** The application key the backend stand-in has a configuration for (stubs/.../config.json). */
    public static final String APP_KEY = "5a3e5f1c-0c2b-4d7a-9e1f-2b6c8d9e0f11";
    /** Where the backend is, for example http://127.0.0.1:8080. */
    public static final String EXTRA_BACKEND_URL = "backendUrl";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The library's proxy URL setting: every request goes to this host instead of the default one.
        Core.INSTANCE.getAnalyticsProxy().setProxyUrl(getIntent().getStringExtra(EXTRA_BACKEND_URL));

        DTDAnalytics.INSTANCE.setInitializationCompleteCallback(() -> {
            Log.i(TAG, "Initialization complete");
            return Unit.INSTANCE;
        });
        DTDAnalytics.INSTANCE.setIdentifiersListener(eltenixId -> Log.i(TAG, "Backend id " + eltenixId));

        DTDAnalyticsConfiguration configuration = new DTDAnalyticsConfiguration();
        configuration.setLogLevel(DTDLogLevel.Debug);
        configuration.setTrackingAvailability(DTDTrackingStatus.Enable);
        configuration.setCurrentLevel(2);
        DTDAnalytics.INSTANCE.initialize(APP_KEY, configuration, this);

        DTDAnalytics.INSTANCE.setUserId("example-player-7");
        DTDAnalytics.INSTANCE.setCurrentLevel(3);

        DTDCustomEventParameters parameters = new DTDCustomEventParameters();
        parameters.add("weapon", "bow");
        parameters.add("score", 1250L);
        DTDAnalytics.INSTANCE.customEvent("boss_defeated", parameters);
        DTDAnalytics.INSTANCE.currencyAccrual("gold", 40, "quest", DTDAccrualType.Earned);
        DTDAnalytics.INSTANCE.tutorial(1);

        DTDAnalytics.INSTANCE.sendBufferedEvents();
    }
}
