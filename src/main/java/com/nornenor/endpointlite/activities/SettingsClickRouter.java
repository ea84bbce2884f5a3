/*
 * Serves two SettingsActivity buttons with one listener class: onClick passes the stored activity
 * and view to openLicense when routeId is 0, and to onCancelClicked for any other value.
 */
package com.nornenor.endpointlite.activities;

import android.view.View;

/** Routes setOnClickListener calls from SettingsActivity buttons
 *  to their handler methods. */
public final class SettingsClickRouter implements View.OnClickListener {

    public final int              routeId; // 0=openLicense other=onCancelClicked
    public final SettingsActivity activity;

    public SettingsClickRouter(final SettingsActivity activity, final int routeId) {
        this.routeId  = routeId;
        this.activity = activity;
    }

    @Override public void onClick(final View v) {
        if (routeId == 0) SettingsActivity.openLicense(activity, v);
        else               SettingsActivity.onCancelClicked(activity, v);
    }
}
