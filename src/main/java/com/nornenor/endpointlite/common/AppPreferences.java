/*
 * Persists the app's settings in one private SharedPreferences file: load builds an AppSettings
 * from every stored key, giving each key its own fallback, and save writes the same keys back. The
 * keys used by load and save must match one to one. The order of load's arguments must match the
 * AppSettings constructor. load is static, but save is an instance method reached through
 * INSTANCE.
 */
package com.nornenor.endpointlite.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.nornenor.endpointlite.model.AppSettings;

public final class AppPreferences {

    public static final AppPreferences INSTANCE = new AppPreferences();

    private static final String PREFS_NAME = "endpoint_lite_config";

    private AppPreferences() {
    }

    /**
     * Every call opens the same named file in private mode, so load and save always see the same
     * store.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Falls back to def when the stored value is null
    private static String getStringOrDefault(SharedPreferences p, String key, String def) {
        // The default is never null at any call site here, so the method never returns null.
        String value = p.getString(key, def);
        return value != null ? value : def;
    }

    /**
     * Any key that is not stored takes its default, so a fresh install still yields a fully filled
     * AppSettings.
     */
    public static AppSettings load(Context ctx) {
        final SharedPreferences p = prefs(ctx);
        // The arguments are positional and mostly Strings, so swapping two of them would still
        // compile but would put values into the wrong fields. The two booleans come from
        // getBoolean with their own defaults.
        return new AppSettings(
                getStringOrDefault(p, "terminalNumber", "T001"),
                getStringOrDefault(p, "userName", ""),
                getStringOrDefault(p, "userId", ""),
                getStringOrDefault(p, "countFunctionName", "Stock Take"),
                getStringOrDefault(p, "sessionTitle", ""),
                getStringOrDefault(p, "sessionField1", ""),
                getStringOrDefault(p, "sessionField2", ""),
                getStringOrDefault(p, "scanOrderMode", "BARCODE_ONLY"),
                p.getBoolean("recordLocation", false),
                getStringOrDefault(p, "password", "1234"),
                getStringOrDefault(p, "adminPassword", "9999"),
                getStringOrDefault(p, "licenseKey", ""),
                getStringOrDefault(p, "licenseApiUrl", "https://vendor.example/api/license"),
                getStringOrDefault(p, "shareMethod", "LOCAL"),
                getStringOrDefault(p, "shareEmail", ""),
                getStringOrDefault(p, "ftpHost", ""),
                getStringOrDefault(p, "ftpPort", "21"),
                getStringOrDefault(p, "ftpUser", ""),
                getStringOrDefault(p, "ftpPassword", ""),
                getStringOrDefault(p, "ftpPath", ""),
                getStringOrDefault(p, "apiBaseUrl", ""),
                getStringOrDefault(p, "apiKey", ""),
                getStringOrDefault(p, "smbPath", ""),
                getStringOrDefault(p, "smbUsername", ""),
                getStringOrDefault(p, "smbPassword", ""),
                getStringOrDefault(p, "bluetoothDevice", ""),
                p.getBoolean("showSplashScreen", true)
        );
    }

    /**
     * Every field is written under the key that load reads. If a key is renamed here but not in
     * load, load silently returns that key's default.
     */
    public void save(Context ctx, AppSettings s) {
        final SharedPreferences.Editor e = prefs(ctx).edit();
        e.putString("terminalNumber", s.getTerminalNumber());
        e.putString("userName", s.getUserName());
        e.putString("userId", s.getUserId());
        e.putString("countFunctionName", s.getCountFunctionName());
        e.putString("sessionTitle", s.getSessionTitle());
        e.putString("sessionField1", s.getSessionField1());
        e.putString("sessionField2", s.getSessionField2());
        e.putString("scanOrderMode", s.getScanOrderMode());
        e.putBoolean("recordLocation", s.getRecordLocation());
        e.putString("password", s.getPassword());
        e.putString("adminPassword", s.getAdminPassword());
        e.putString("licenseKey", s.getLicenseKey());
        e.putString("licenseApiUrl", s.getLicenseApiUrl());
        e.putString("shareMethod", s.getShareMethod());
        e.putString("shareEmail", s.getShareEmail());
        e.putString("ftpHost", s.getFtpHost());
        e.putString("ftpPort", s.getFtpPort());
        e.putString("ftpUser", s.getFtpUser());
        e.putString("ftpPassword", s.getFtpPassword());
        e.putString("ftpPath", s.getFtpPath());
        e.putString("apiBaseUrl", s.getApiBaseUrl());
        e.putString("apiKey", s.getApiKey());
        e.putString("smbPath", s.getSmbPath());
        e.putString("smbUsername", s.getSmbUsername());
        e.putString("smbPassword", s.getSmbPassword());
        e.putString("bluetoothDevice", s.getBluetoothDevice());
        e.putBoolean("showSplashScreen", s.getShowSplashScreen());
        // apply updates the in-memory store at once and writes to disk in the background without a
        // result, so a load right after sees the new values but a failed disk write is not
        // reported.
        e.apply();
    }
}
