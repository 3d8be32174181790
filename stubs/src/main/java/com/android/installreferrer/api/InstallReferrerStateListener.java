/*
 * Stand-in for com.android.installreferrer.api.InstallReferrerStateListener of Google's
 * install-referrer library, which is not served here (see InstallReferrerClient).
 */
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
