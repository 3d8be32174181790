/*
 * Stand-in for com.android.installreferrer.api.InstallReferrerClient of Google's install-referrer
 * library (com.android.installreferrer:installreferrer), which is not served here. It plays the
 * store's referrer service on the device: the referrer the store would have recorded for this
 * install is handed to it with handReferrer (only examples and tests call that), a connection then
 * answers OK and serves it, and while none was handed a connection answers FEATURE_NOT_SUPPORTED,
 * as on a device without the store. Only the members the library calls are here.
 */
package com.android.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;

public class InstallReferrerClient {

    /** Response codes passed to InstallReferrerStateListener.onInstallReferrerSetupFinished. */
    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;

        private InstallReferrerResponse() {
        }
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            return new InstallReferrerClient();
        }
    }

    /** What the store recorded for this install; null until a referrer is handed. */
    private static ReferrerDetails storeRecord = null;

    /**
     * Hands the store the referrer of this install, as the store would record it when the app is
     * installed from a referral link; null takes it back. Called only by examples and tests.
     */
    public static synchronized void handReferrer(String installReferrer) {
        if (installReferrer == null) {
            storeRecord = null;
        } else {
            long nowSeconds = System.currentTimeMillis() / 1000L;
            storeRecord = new ReferrerDetails(installReferrer, false, nowSeconds, nowSeconds);
        }
    }

    private static synchronized ReferrerDetails storeRecord() {
        return storeRecord;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private ReferrerDetails connectedRecord = null;

    private InstallReferrerClient() {
    }

    public synchronized boolean isReady() {
        return connectedRecord != null;
    }

    public void startConnection(InstallReferrerStateListener listener) {
        int responseCode;
        synchronized (this) {
            connectedRecord = storeRecord();
            responseCode = connectedRecord != null
                    ? InstallReferrerResponse.OK
                    : InstallReferrerResponse.FEATURE_NOT_SUPPORTED;
        }
        listener.onInstallReferrerSetupFinished(responseCode);
    }

    public synchronized void endConnection() {
        connectedRecord = null;
    }

    public synchronized ReferrerDetails getInstallReferrer() throws RemoteException {
        if (connectedRecord == null) {
            throw new IllegalStateException(
                    "Service not connected. Please start a connection before using the service.");
        }
        return connectedRecord;
    }
}
