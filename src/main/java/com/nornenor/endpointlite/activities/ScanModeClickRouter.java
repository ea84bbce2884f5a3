package com.nornenor.endpointlite.activities;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

/** Routes click events to ScanModeActivity or Snackbar, chosen by routeId. */
public final class ScanModeClickRouter implements View.OnClickListener {

    public final int      routeId; // 0=onSaveClicked other=Snackbar action
    public final Object   target;  // ScanModeActivity or Snackbar
    public final Object   payload; // List or click listener

    /**
     * Types are not checked here: routeId 0 needs a ScanModeActivity and a List, any other id a
     * Snackbar and a View.OnClickListener.
     */
    public ScanModeClickRouter(final Object target, final Object payload, final int routeId) {
        this.routeId = routeId;
        this.target  = target;
        this.payload = payload;
    }

    @Override public void onClick(final View v) {
        // The List is cast raw, so its element type is never checked at this point.
        if (routeId == 0) ScanModeActivity.onSaveClicked((ScanModeActivity) target, (List) payload, v);
        else               Snackbar.a((Snackbar) target, (View.OnClickListener) payload, v);
    }
}
