/*
 * Adapts three static StockTakeActivity dialog handlers to DialogInterface.OnClickListener:
 * onClick forwards the activity, dialog and button index to the handler chosen by routeId, 0 for
 * onSaveAndExit, 1 for exitWithoutSaving and any other value for onConfirmClearPositive.
 */
package com.nornenor.endpointlite.activities;

import android.content.DialogInterface;

/**
 * Routes AlertDialog button callbacks from StockTakeActivity to their handler methods.
 */
public final class StockTakeDialogRouter implements DialogInterface.OnClickListener {

    public final int               routeId;  // 0=onSaveAndExit 1=exitWithoutSaving other=onConfirmClearPositive
    public final StockTakeActivity activity;

    public StockTakeDialogRouter(final StockTakeActivity activity, final int routeId) {
        this.routeId  = routeId;
        this.activity = activity;
    }

    @Override public void onClick(final DialogInterface d, final int w) {
        switch (routeId) {
            case 0  -> StockTakeActivity.onSaveAndExit(activity, d, w);
            case 1  -> StockTakeActivity.exitWithoutSaving(activity, d, w);
            default -> StockTakeActivity.onConfirmClearPositive(activity, d, w);
        }
    }
}
