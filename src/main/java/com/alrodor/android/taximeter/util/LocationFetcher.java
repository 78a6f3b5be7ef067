/*
 * Connects a GoogleApiClient and, once it is connected, reads the last known location from the
 * fused provider, stores it and passes it to the callback. The constructor registers this object
 * for connection events, so connect() leads to onConnected.
 */
package com.alrodor.android.taximeter.util;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class LocationFetcher implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient client;
    private LocationCallback callback;
    private Location location;

    public LocationFetcher(GoogleApiClient client, LocationCallback callback) {
        this.client = client;
        this.client.registerConnectionCallbacks(this);
        this.client.registerConnectionFailedListener(this);
        this.callback = callback;
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection is closed, and nothing reconnects here.
        disconnect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    public void disconnect() {
        if (client != null) {
            client.disconnect();
        }
    }

    public void connect() {
        if (client != null) {
            client.connect();
        }
    }

    /**
     * Stays null until onConnected has run.
     */
    public Location getLastLocation() {
        return location;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The value may be null when no location is known, and the callback gets it unchanged.
        location = LocationServices.FusedLocationApi.getLastLocation(client);
        callback.onLocationReady(location);
    }

    public interface LocationCallback {
        void onLocationReady(Location location);
    }

}
