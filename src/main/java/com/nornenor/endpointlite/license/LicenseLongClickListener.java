/*
 * Forwards a long press to LicenseActivity.copyOnLongPress with the activity, label and text view
 * bound at construction. It returns that result, which tells Android whether the press was
 * consumed.
 */
package com.nornenor.endpointlite.license;

import android.view.View;
import android.widget.TextView;

public final class LicenseLongClickListener implements View.OnLongClickListener {
    public final LicenseActivity activity;
    public final String label;
    public final TextView targetView;

    public LicenseLongClickListener(LicenseActivity activity, TextView targetView, String label) {
        this.activity = activity;
        this.label = label;
        this.targetView = targetView;
    }

    @Override
    public final boolean onLongClick(View view) {
        return LicenseActivity.copyOnLongPress(this.activity, this.label, this.targetView, view);
    }
}
