// Stand-in for the analytics library that AnalyticsTracker calls (not served here, real name
// unknown): it logs each event, screen view and session start or stop under the tag "Analytics".
package c.c.a.a.a;

import android.content.Context;
import android.util.Log;

public class a_2 {

    private static final String TAG = "Analytics";
    private final String trackingId;

    public a_2(Context context, String trackingId) {
        this.trackingId = trackingId;
    }

    /** An event: category, action and label (label may be null). */
    public void b(String category, String action, String label) {
        Log.i(TAG, trackingId + " event: " + category + " / " + action + " / " + label);
    }

    /** A screen view. */
    public void c(String screen) {
        Log.i(TAG, trackingId + " screen: " + screen);
    }

    /** Session start for the given context. */
    public void d(Context context) {
        Log.i(TAG, trackingId + " start: " + context.getClass().getSimpleName());
    }

    /** Session stop for the given context. */
    public void e(Context context) {
        Log.i(TAG, trackingId + " stop: " + context.getClass().getSimpleName());
    }
}
