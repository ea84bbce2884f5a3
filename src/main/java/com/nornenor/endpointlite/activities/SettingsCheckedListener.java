/*
 * Forwards each checked-state change, with its button and new state, to the static
 * SettingsActivity.onRecordLocationChanged; the listener holds no state.
 */
package com.nornenor.endpointlite.activities;

import android.widget.CompoundButton;

/** Routes a checked-state change to SettingsActivity.onRecordLocationChanged. */
public final class SettingsCheckedListener implements CompoundButton.OnCheckedChangeListener {

    @Override public void onCheckedChanged(final CompoundButton b, final boolean checked) {
        SettingsActivity.onRecordLocationChanged(b, checked);
    }
}
