package com.nornenor.endpointlite.activities;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.nornenor.endpointlite.license.LicenseActivity;

/** Routes AlertDialog OnClickListener callbacks from MainActivity and
 *  LicenseActivity to their respective handler methods. */
public final class DialogClickRouter implements DialogInterface.OnClickListener {

    public final int           routeId; // 0=finish(MainActivity) other=goToMain(LicenseActivity)
    public final AppCompatActivity activity;

    public DialogClickRouter(final AppCompatActivity activity, final int routeId) {
        this.routeId  = routeId;
        this.activity = activity;
    }

    /**
     * routeId 0 requires a MainActivity and any other value a LicenseActivity, otherwise the click
     * throws ClassCastException. dialog and which are not used, as in the dialogs' own listeners.
     */
    @Override public void onClick(final DialogInterface dialog, final int which) {
        switch (routeId) {
            case 0  -> ((MainActivity) activity).finish();
            default -> ((LicenseActivity) activity).goToMain();
        }
    }
}
