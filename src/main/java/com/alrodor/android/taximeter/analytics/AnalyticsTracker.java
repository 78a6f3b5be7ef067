/*
 * Turns app events into calls on one tracker object that is built from the context when this class
 * is constructed. Each event method makes one call to b and each view method makes one call to c,
 * all with fixed strings. startTracking and stopTracking hand a context to d and e.
 */
package com.alrodor.android.taximeter.analytics;

import android.content.Context;

public class AnalyticsTracker {

    private c.c.a.a.a.a_2 tracker;

    public AnalyticsTracker(Context context) {
        tracker = new c.c.a.a.a.a_2(context, "UA-XXXXXXXX-X");
    }

    public void trackMonitorStart() {
        // All report and query events share "Consulta Taxi" as their first argument, and their
        // third argument is null except for the two report-sent events.
        tracker.b("Consulta Taxi", "Inicio monitoreo", null);
    }

    public void trackQueryWithGeo() {
        tracker.b("Consulta Taxi", "Query with Geo", null);
    }

    public void trackQueryWithoutGeo() {
        tracker.b("Consulta Taxi", "Query without Geo", null);
    }

    public void trackReportFromNotification() {
        tracker.b("Consulta Taxi", "Report from Notification", null);
    }

    public void trackReportFailed() {
        // This and trackReportSuccess pass the same first two strings and differ only in the third
        // argument.
        tracker.b("Consulta Taxi", "Report Sent", "Failed");
    }

    public void trackReportSuccess() {
        tracker.b("Consulta Taxi", "Report Sent", "Success");
    }

    public void trackReportMapView() {
        tracker.b("Consulta Taxi", "Report Map - View", null);
    }

    public void startTracking(Context context) {
        tracker.d(context);
    }

    public void trackQueryView() {
        tracker.c("Query View");
    }

    public void trackQueryResultView() {
        tracker.c("QueryResult View");
    }

    public void stopTracking(Context context) {
        tracker.e(context);
    }

    public void trackSharedResult() {
        // This is the only event in the class that passes "Taximetro GPS" as its first argument.
        tracker.b("Taximetro GPS", "Shared Result", null);
    }

}
