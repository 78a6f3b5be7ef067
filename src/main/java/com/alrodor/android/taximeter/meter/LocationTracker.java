/*
 * Holds the last accepted location fix and decides whether a new fix should replace it. It
 * measures distances from that fix and sends local broadcasts for the first fix and for later
 * updates. The active flag is only stored here, and callers set and read it.
 */
package com.alrodor.android.taximeter.meter;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LocationTracker {

    private Context context;
    private Location lastLocation;
    private boolean active;

    public LocationTracker(Context context) {
        this.context = context;
    }

    private boolean equalsNullSafe(String a, String b) {
        // Two nulls count as equal, so providers that are both missing match.
        if (a == null)
            return b == null;

        return a.equals(b);
    }

    public float distanceFromLast(Location location) {
        // Needs a stored last location, so call hasLastLocation first.
        return lastLocation.distanceTo(location);
    }

    public boolean hasLastLocation() {
        return lastLocation != null;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public boolean isBetterLocation(Location location) {
        // A fix that reports a speed under 1 m/s is rejected first, whatever its age or accuracy.
        // A fix with no speed goes on to the other checks.
        if (location.hasSpeed() && location.getSpeed() < 1) {
            return false;
        }

        // Accuracy is a radius in metres, so a positive delta means the new fix is less precise.
        // The value is cut to an int: 20.7 against 5 gives 15, which is not significant, and 21
        // against 5 gives 16, which is.
        int accuracyDelta = (int) (location.getAccuracy() - lastLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 15;

        long timeDelta = location.getTime() - lastLocation.getTime();
        // A fix more than 10 s newer is taken unless its accuracy is worse by more than 15. A fix
        // more than 10 s older is always rejected.
        boolean isSignificantlyNewer = timeDelta > 10000;
        boolean isSignificantlyOlder = timeDelta < -10000;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer && !isSignificantlyLessAccurate) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        boolean isFromSameProvider = equalsNullSafe(location.getProvider(), lastLocation.getProvider());

        // Within the 10 s window, a newer fix is also taken when it is no less precise, or when it
        // is at most 15 worse and comes from the same provider.
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }

        return false;
    }

    public boolean isActive() {
        return active;
    }

    public void sendFirstLocation(Location location, int units, long cost, String distance) {
        // Carries the meter state as it is at the first fix, so the receiver can show units, cost
        // and distance at once.
        Intent i = new Intent("com.seeitapps.FIRST_LOCATION");
        i.putExtra("latitude", location.getLatitude());
        i.putExtra("longitude", location.getLongitude());
        i.putExtra("units", units);
        i.putExtra("cost", cost);
        i.putExtra("distance", distance);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    public void sendLocationUpdate(Location location) {
        Intent i = new Intent("com.seeitapps.UPDATE_LOCATION");
        i.putExtra("latitude", location.getLatitude());
        i.putExtra("longitude", location.getLongitude());
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    public void setLastLocation(Location location) {
        lastLocation = location;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

}
