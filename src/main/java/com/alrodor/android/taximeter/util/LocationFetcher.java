package com.alrodor.android.taximeter.util;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.api.f;

public class LocationFetcher implements f.b_2, f.c_2 {

    private f client;
    private LocationCallback callback;
    private Location location;

    /**
     * Registers itself on the client through both listener interfaces, so client must be non-null
     * here even though the later methods check for null.
     */
    public LocationFetcher(f client, LocationCallback callback) {
        this.client = client;
        this.client.k(this);
        this.client.l(this);
        this.callback = callback;
    }

    @Override
    public void G0(int i) {
        disconnect();
    }

    @Override
    public void h1(com.google.android.gms.common.b_2 connectionResult) {
    }

    public void disconnect() {
        if (client != null) {
            client.d();
        }
    }

    public void connect() {
        if (client != null) {
            client.e();
        }
    }

    /**
     * Stays null until w1 has run.
     */
    public Location getLastLocation() {
        return location;
    }

    @Override
    public void w1(Bundle connectionHint) {
        // The value is stored before the callback runs, so getLastLocation already returns it
        // inside onLocationReady.
        location = com.google.android.gms.location.d_2.d.b(client);
        callback.onLocationReady(location);
    }

    public interface LocationCallback {
        void onLocationReady(Location location);
    }

}
