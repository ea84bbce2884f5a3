/*
 * Adapts three static StockTakeActivity editor-action handlers to TextView.OnEditorActionListener,
 * chosen by routeId: 0 for onBarcodeEditorAction, 1 for onQtyEditorAction, anything else for
 * onAddEditorAction.
 */
package com.nornenor.endpointlite.activities;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Routes editor action events to the three editor action handler methods on StockTakeActivity.
 */
public final class StockTakeEditorActionRouter
        implements TextView.OnEditorActionListener {

    public final int              routeId;  // 0=onBarcodeEditorAction 1=onQtyEditorAction other=onAddEditorAction
    public final StockTakeActivity activity;

    public StockTakeEditorActionRouter(final StockTakeActivity activity, final int routeId) {
        this.routeId  = routeId;
        this.activity = activity;
    }

    @Override public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        // The chosen handler's boolean is returned unchanged, so whether the action counts as
        // consumed is decided there, not in this router.
        return switch (routeId) {
            case 0  -> StockTakeActivity.onBarcodeEditorAction(activity, v, actionId, event);
            case 1  -> StockTakeActivity.onQtyEditorAction(activity, v, actionId, event);
            default -> StockTakeActivity.onAddEditorAction(activity, v, actionId, event);
        };
    }
}
