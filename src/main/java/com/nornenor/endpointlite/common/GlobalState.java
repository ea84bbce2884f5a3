/*
 * Holds app-wide constants and the one current AppSettings in a static field shared across the
 * process. That field starts as a default-constructed AppSettings until setConfig replaces it, for
 * example with what AppPreferences.load returns.
 */
package com.nornenor.endpointlite.common;

import com.nornenor.endpointlite.model.AppSettings;

public final class GlobalState {

    public static final GlobalState INSTANCE = new GlobalState();

    public static final String APP_NAME = "WMS Endpoint Lite";
    public static final String APP_VERSION = "v01";
    public static final String ABN = "00 000 000 000";
    public static final String WEBSITE = "vendor.example";
    public static final String EMAIL = "info@vendor.example";

    public static AppSettings config = new AppSettings();

    public AppSettings getConfig() {
        return config;
    }

    public void setConfig(AppSettings settings) {
        config = settings;
    }

    private GlobalState() {
    }
}
