/*
 * Decides at launch whether the user goes to the licence screen or the main screen, optionally
 * showing a splash first. onCreate loads preferences into GlobalState, then either routes at once
 * or fills the splash views with name, version, device id and a coloured licence status line
 * before posting route on a main-thread Handler. route queries LicenseManager again, and goTo
 * starts the chosen activity and finishes this one, while onDestroy drops any pending post.
 */
package com.nornenor.endpointlite.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.nornenor.endpointlite.R;
import com.nornenor.endpointlite.common.AppPreferences;
import com.nornenor.endpointlite.common.GlobalState;
import com.nornenor.endpointlite.license.LicenseActivity;
import com.nornenor.endpointlite.license.LicenseManager;

/**
 * SplashActivity — shows a branded screen for ~2 seconds then routes to
 * LicenseActivity or MainActivity depending on activation status.
 */
public final class SplashActivity extends AppCompatActivity {

    /**
     * Delay before route runs when the splash is shown: 2_000 ms, two seconds.
     */
    private static final int SPLASH_DELAY_MS = 2_000;

    /**
     * Bound to the main looper so the delayed route runs on the UI thread, where starting an
     * activity and showing a Toast belong; onDestroy clears this same handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load config first — needed for showSplashScreen check
        GlobalState.INSTANCE.setConfig(AppPreferences.load(this));

        // Skip splash entirely if disabled in config
        if (!GlobalState.INSTANCE.getConfig().getShowSplashScreen()) {
            // With the splash disabled no layout is inflated; route starts the next activity and
            // finishes this one right away.
            route();
            return;
        }

        setContentView(R.layout.activity_splash);

        // View lookups are null-checked and any exception is swallowed, so a layout missing one of
        // these views, or a failing device-id read, still lets the splash go on to routing.
        try {
            final TextView tvName    = findViewById(R.id.tvAppName);
            final TextView tvVersion = findViewById(R.id.tvAppVersion);
            final TextView tvDevice  = findViewById(R.id.tvDeviceIdSplash);
            if (tvName    != null) tvName.setText(getString(R.string.app_display_name));
            // The version text is the fixed string v01 formatted into splash_version_label.
            if (tvVersion != null) tvVersion.setText(
                    getString(R.string.splash_version_label, "v01"));
            if (tvDevice  != null)
                tvDevice.setText(LicenseManager.INSTANCE.getDeviceId(this));
        } catch (final Exception ignored) {}

        try {
            // Show licence status line
            final TextView tvStatus = findViewById(R.id.tvLicenceStatus);
            // The status is read here only for display; route reads it again when the delay ends,
            // so the screen it opens follows the status at that later moment.
            final LicenseManager.Status status =
                    LicenseManager.INSTANCE.checkStatus(this);
            switch (status) {
                case UNLICENSED -> {
                    if (tvStatus != null) {
                        tvStatus.setText(R.string.splash_status_unlicensed);
                        tvStatus.setTextColor(
                                getColor(R.color.license_expired_text));
                        tvStatus.setVisibility(android.view.View.VISIBLE);
                    }
                }
                case ACTIVE -> {
                    if (tvStatus != null) {
                        tvStatus.setText(
                                LicenseManager.INSTANCE.expiryDescription(this));
                        tvStatus.setTextColor(
                                getColor(R.color.license_active_text));
                        tvStatus.setVisibility(android.view.View.VISIBLE);
                    }
                }
                case EXPIRING_SOON -> {
                    // days is fetched before the null check, so daysUntilExpiry runs even when the
                    // status view is absent.
                    final int days =
                            LicenseManager.INSTANCE.daysUntilExpiry(this);
                    if (tvStatus != null) {
                        tvStatus.setText(
                                getString(R.string.splash_status_expiring, days));
                        tvStatus.setTextColor(
                                getColor(R.color.license_trial_text));
                        tvStatus.setVisibility(android.view.View.VISIBLE);
                    }
                }
                case EXPIRED -> {
                    if (tvStatus != null) {
                        tvStatus.setText(R.string.splash_status_expired);
                        tvStatus.setTextColor(
                                getColor(R.color.license_expired_text));
                        tvStatus.setVisibility(android.view.View.VISIBLE);
                    }
                }
                default -> {}
            }
        } catch (final Exception ignored) {}
        // Proceed after delay
        handler.postDelayed(this::route, SPLASH_DELAY_MS);
    }

    /** A splash left or recreated during the delay routes no more; a recreated one posts anew. */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Route based on licence status.
     *
     * UNLICENSED  → LicenseActivity
     * EXPIRED     → LicenseActivity
     * EXPIRING_SOON → MainActivity + soft toast (do not block)
     * ACTIVE      → MainActivity
     */
    private void route() {
        final LicenseManager.Status status =
                LicenseManager.INSTANCE.checkStatus(this);

        switch (status) {
            case UNLICENSED -> goTo(LicenseActivity.class);

            case EXPIRED -> goTo(LicenseActivity.class);

            case EXPIRING_SOON -> {
                // Soft warning — allow entry
                final int days = LicenseManager.INSTANCE.daysUntilExpiry(this);
                // The Toast uses this activity's context just before goTo finishes it; the long
                // duration keeps the renewal notice on screen while MainActivity appears.
                Toast.makeText(this,
                        getString(R.string.toast_expiring_renew, days),
                        Toast.LENGTH_LONG).show();
                goTo(MainActivity.class);
            }

            case ACTIVE -> goTo(MainActivity.class);
        }
    }

    private void goTo(final Class<?> activityClass) {
        // finish removes the splash from the back stack, so Back from the next screen does not
        // return here.
        startActivity(new Intent(this, activityClass));
        finish();
    }
}
