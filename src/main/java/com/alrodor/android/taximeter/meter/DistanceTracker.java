/*
 * Adds up the metres travelled and turns them into completed 100 m fare units. After every
 * addition it sends a local broadcast with the distance text. totalDistance holds the whole sum,
 * and unitBuffer holds the part not yet counted as units.
 */
package com.alrodor.android.taximeter.meter;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DecimalFormat;

public class DistanceTracker {

    private float totalDistance;
    private float unitBuffer;
    private boolean inKilometers;
    private DecimalFormat formatter = new DecimalFormat();
    private Context context;

    public DistanceTracker(Context context) {
        // Keeps at most one decimal place, so a total of 1234 m formats as 1.2 followed by "km".
        this.formatter.setMaximumFractionDigits(1);
        this.context = context;
    }

    private void accumulate(float distance) {
        unitBuffer += distance;
        totalDistance += distance;
        broadcastDistance();
    }

    private boolean hasFullUnit() {
        // The test is strictly greater than, so exactly 100 m stays in the buffer until more
        // distance arrives.
        return unitBuffer > 100;
    }

    private void broadcastDistance() {
        Intent i = new Intent("com.seeitapps.UPDATE_DISTANCE");
        i.putExtra("distance", getDistanceText());
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    // Returns how many whole 100 m units were completed; the remainder is kept for later calls
    public int addDistance(float meters) {
        int units = 0;

        accumulate(meters);
        if (hasFullUnit()) {
            // For example, a buffer of 250 gives 2 units and keeps 50 for the next call.
            units = (int) (unitBuffer / 100);
            unitBuffer = unitBuffer % 100;
        }
        return units;
    }

    public String getDistanceText() {
        // The unit is worked out again on each call from the total: 999 m shows as "999m" and 1000
        // m shows as "1km".
        inKilometers = totalDistance >= 1000;
        return inKilometers
                ? formatter.format(totalDistance / 1000) + "km"
                : formatter.format(totalDistance) + "m";
    }

    public void reset() {
        // Clearing the values here sends no broadcast, so listeners keep the old text until the
        // next addDistance.
        totalDistance = 0f;
        unitBuffer = 0f;
    }

}
