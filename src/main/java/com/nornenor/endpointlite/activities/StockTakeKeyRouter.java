/*
 * Adapts three static StockTakeActivity key handlers to View.OnKeyListener: 0 selects
 * onBarcodeKey, 1 onQtyKey and any other routeId onAddKey.
 */
package com.nornenor.endpointlite.activities;

import android.view.KeyEvent;
import android.view.View;

/**
 * Routes key events to the three key handler methods on StockTakeActivity.
 */
public final class StockTakeKeyRouter implements View.OnKeyListener {

    public final int              routeId;  // 0=onBarcodeKey 1=onQtyKey other=onAddKey
    public final StockTakeActivity activity;

    public StockTakeKeyRouter(final StockTakeActivity activity, final int routeId) {
        this.routeId  = routeId;
        this.activity = activity;
    }

    @Override public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        // The handler's result is passed back as is, so it alone decides whether the key event
        // stops here or continues to the view.
        return switch (routeId) {
            case 0  -> StockTakeActivity.onBarcodeKey(activity, v, keyCode, event);
            case 1  -> StockTakeActivity.onQtyKey(activity, v, keyCode, event);
            default -> StockTakeActivity.onAddKey(activity, v, keyCode, event);
        };
    }
}
