package com.eltenix.core.logic;

/**
 * The earlier version's SDK client, kept only for what the old storage helpers (IOUtils) ask of
 * it: the application key that names the per-application storage folder. Nothing in this version
 * sets the key; the one helper this version reaches, IOUtils.loadString, does not use it.
 */
public class SDKClient {
    private static SDKClient instance;

    private String applicationKey;

    public static synchronized SDKClient getInstance() {
        if (instance == null) {
            instance = new SDKClient();
        }
        return instance;
    }

    public String getApplicationKey() {
        return applicationKey;
    }
}
