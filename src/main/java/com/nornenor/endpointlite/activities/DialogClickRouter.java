package com.nornenor.endpointlite.activities;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.nornenor.endpointlite.license.LicenseActivity;

/** Routes AlertDialog OnClickListener callbacks from MainActivity and
 *  LicenseActivity to their respective handler methods. */
public final class DialogClickRouter implements DialogInterface.OnClickListener {

    public final int           routeId; // 0=finishFromDialog(MainActivity) other=onContinueClicked(LicenseActivity)
    public final AppCompatActivity activity;

    public DialogClickRouter(final AppCompatActivity activity, final int routeId) {
        this.routeId  = routeId;
        this.activity = activity;
    }

    /**
     * routeId 0 requires a MainActivity and any other value a LicenseActivity, otherwise the click
     * throws ClassCastException. dialog and which are passed through unchanged.
     */
    @Override public void onClick(final DialogInterface dialog, final int which) {
        switch (routeId) {
            case 0  -> MainActivity.finishFromDialog((MainActivity) activity, dialog, which);
            default -> LicenseActivity.onContinueClicked((LicenseActivity) activity, dialog, which);
        }
    }
}
