/*
 * Stand-in for com.android.installreferrer.api.ReferrerDetails of Google's install-referrer
 * library, which is not served here: the referrer record the store serves for this install
 * (see InstallReferrerClient).
 */
package com.android.installreferrer.api;

/**
 * Holds one referrer record as fixed values, set once by a package-private constructor and read
 * back unchanged by its getters.
 */
public class ReferrerDetails {
    private final String installReferrer;
    private final boolean googlePlayInstantParam;
    private final long installBeginTimestampSeconds;
    private final long referrerClickTimestampSeconds;

    ReferrerDetails(String installReferrer, boolean googlePlayInstantParam,
                    long installBeginTimestampSeconds, long referrerClickTimestampSeconds) {
        this.installReferrer = installReferrer;
        this.googlePlayInstantParam = googlePlayInstantParam;
        this.installBeginTimestampSeconds = installBeginTimestampSeconds;
        this.referrerClickTimestampSeconds = referrerClickTimestampSeconds;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }

    public boolean getGooglePlayInstantParam() {
        return googlePlayInstantParam;
    }

    public long getInstallBeginTimestampSeconds() {
        return installBeginTimestampSeconds;
    }

    public long getReferrerClickTimestampSeconds() {
        return referrerClickTimestampSeconds;
    }
}
