/*
 * Lets one listener class serve eight StockTakeActivity buttons: onClick passes the stored
 * activity and clicked view to the static handler selected by routeId, with 0 to 6 mapped to fixed
 * handlers and any other value falling to onShareClick.
 */
package com.nornenor.endpointlite.activities;

import android.view.View;

/**
 * Routes setOnClickListener calls from StockTakeActivity buttons to their
 * respective click handler methods.
 */
public final class StockTakeClickRouter implements View.OnClickListener {

    public final int               routeId;  // 0=onAddClick 1=onClearClick 2=onSaveClick 3=onCameraScanClick 4=onToggleKeyboardClick 5=onBackClick 6=onReportClick other=onShareClick
    public final StockTakeActivity activity;

    public StockTakeClickRouter(final StockTakeActivity activity, final int routeId) {
        this.routeId  = routeId;
        this.activity = activity;
    }

    @Override public void onClick(final View v) {
        switch (routeId) {
            case 0  -> StockTakeActivity.onAddClick(activity, v);
            case 1  -> StockTakeActivity.onClearClick(activity, v);
            case 2  -> StockTakeActivity.onSaveClick(activity, v);
            case 3  -> StockTakeActivity.onCameraScanClick(activity, v);
            case 4  -> StockTakeActivity.onToggleKeyboardClick(activity, v);
            case 5  -> StockTakeActivity.onBackClick(activity, v);
            case 6  -> StockTakeActivity.onReportClick(activity, v);
            // Any routeId outside 0 to 6, negatives included, lands here, so a mistyped id shares
            // instead of failing.
            default -> StockTakeActivity.onShareClick(activity, v);
        }
    }
}
