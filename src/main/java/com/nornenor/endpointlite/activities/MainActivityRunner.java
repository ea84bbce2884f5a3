/*
 * Adapts two static MainActivity callbacks to Runnable: run passes the stored activity to
 * runRefreshDashboard when routeId is 0 and to runCreateFolders for any other value.
 */
package com.nornenor.endpointlite.activities;

/** Runs one of two MainActivity callbacks, chosen by routeId. */
public final class MainActivityRunner implements Runnable {

    public final int          routeId; // 0=runRefreshDashboard other=runCreateFolders
    public final MainActivity activity;

    public MainActivityRunner(final MainActivity activity, final int routeId) {
        this.routeId  = routeId;
        this.activity = activity;
    }

    @Override public void run() {
        switch (routeId) {
            case 0  -> MainActivity.runRefreshDashboard(activity);
            default -> MainActivity.runCreateFolders(activity);
        }
    }
}
