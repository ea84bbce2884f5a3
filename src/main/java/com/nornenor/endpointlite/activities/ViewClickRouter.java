/*
 * Dispatches clicks from four unrelated sources through one untyped target, cast according to
 * routeId: a MenuAction goes to MainActivity.invokeAction, a PasswordActivity to onCancelClicked,
 * a ScanModeActivity to onBackClicked, and anything else to MaterialDatePicker.a.
 */
package com.nornenor.endpointlite.activities;

import android.view.View;

import com.google.android.material.datepicker.MaterialDatePicker;

import menu.MenuAction;

/** Routes click events to handler methods in MainActivity, PasswordActivity,
 *  ScanModeActivity and MaterialDatePicker, chosen by routeId. */
public final class ViewClickRouter implements View.OnClickListener {

    public final int    routeId; // 0=MainActivity 1=PasswordActivity 2=ScanModeActivity other=MaterialDatePicker
    public final Object target;

    public ViewClickRouter(final Object target, final int routeId) {
        this.routeId = routeId;
        this.target  = target;
    }

    @Override public void onClick(final View v) {
        // The target must match the cast for its routeId, otherwise the click throws
        // ClassCastException.
        switch (routeId) {
            case 0  -> MainActivity.invokeAction((MenuAction) target, v);
            case 1  -> PasswordActivity.onCancelClicked((PasswordActivity) target, v);
            case 2  -> ScanModeActivity.onBackClicked((ScanModeActivity) target, v);
            default -> MaterialDatePicker.a((MaterialDatePicker) target, v);
        }
    }
}
