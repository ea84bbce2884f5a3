/*
 * Serves several buttons on the license screen with one listener class. The action code fixed at
 * construction sends each click to a static LicenseActivity handler: 0 copies the device id, 1
 * activates, and any other value sends an email request.
 */
package com.nornenor.endpointlite.license;

import android.view.View;

public final class LicenseActionClickListener implements View.OnClickListener {
    public final int action;
    public final LicenseActivity activity;

    public LicenseActionClickListener(LicenseActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                LicenseActivity.onCopyDeviceIdClicked(this.activity, view);
                return;
            case 1:
                LicenseActivity.onActivateClicked(this.activity, view);
                return;
            default:
                LicenseActivity.onEmailRequestClicked(this.activity, view);
                return;
        }
    }
}
