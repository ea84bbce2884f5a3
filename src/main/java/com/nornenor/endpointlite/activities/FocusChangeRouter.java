package com.nornenor.endpointlite.activities;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.datepicker.DateSelector;

/** Routes onFocusChange to the appropriate handler.
 *  Target is either a StockTakeActivity (delegates to onFieldFocusChange)
 *  or an EditText[] (delegates to DateSelector). */
public final class FocusChangeRouter implements View.OnFocusChangeListener {

    public final int    routeId; // 0=onFieldFocusChange other=DateSelector
    public final Object target;

    public FocusChangeRouter(final Object target, final int routeId) {
        this.routeId = routeId;
        this.target  = target;
    }

    /**
     * routeId 0 requires a StockTakeActivity target, any other value an EditText[]; a mismatch
     * throws ClassCastException. Called both when focus is gained and when it is lost.
     */
    @Override public void onFocusChange(final View v, final boolean hasFocus) {
        if (routeId == 0) StockTakeActivity.onFieldFocusChange((StockTakeActivity) target, v, hasFocus);
        else              DateSelector.b((EditText[]) target, v, hasFocus);
    }
}
