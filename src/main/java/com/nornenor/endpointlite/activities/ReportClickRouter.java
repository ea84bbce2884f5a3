/*
 * Lets one listener class serve two ReportActivity buttons: onClick forwards the stored activity
 * and the clicked view to onBackClicked when routeId is 0, and to onShareClicked for every other
 * routeId.
 */
package com.nornenor.endpointlite.activities;

import android.view.View;

/** Routes setOnClickListener calls to ReportActivity.onBackClicked
 *  and ReportActivity.onShareClicked. */
public final class ReportClickRouter implements View.OnClickListener {

    public final int            routeId; // 0=onBackClicked other=onShareClicked
    public final ReportActivity activity;

    public ReportClickRouter(final ReportActivity activity, final int routeId) {
        this.routeId  = routeId;
        this.activity = activity;
    }

    @Override public void onClick(final View v) {
        if (routeId == 0) ReportActivity.onBackClicked(activity, v);
        else               ReportActivity.onShareClicked(activity, v);
    }
}
