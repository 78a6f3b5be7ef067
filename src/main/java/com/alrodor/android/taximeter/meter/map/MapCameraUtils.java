/*
 * Moves a Google map's camera: an instance remembers one map through initMap and recentres it on
 * each updateCamera at a fixed zoom, while the static helpers work on whatever map is passed in.
 */
package com.alrodor.android.taximeter.meter.map;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Camera helpers for the app's maps. A map that is not ready yet (null) is left alone.
 */
public class MapCameraUtils {

    /**
     * updateCamera uses this zoom level on every call, while callers of moveCamera choose their
     * own.
     */
    private static final float FOLLOW_ZOOM = 16F;

    /**
     * This is null until initMap runs and is read again on each updateCamera call, so a later
     * initMap redirects all the moves that follow.
     */
    private GoogleMap map;

    public void initMap(GoogleMap map) {
        this.map = map;
    }

    /**
     * Centres the map given to initMap on the position; before that it changes nothing.
     */
    public void updateCamera(double latitude, double longitude) {
        moveCamera(map, FOLLOW_ZOOM, latitude, longitude);
    }

    public static void moveCamera(GoogleMap map, float zoom, double latitude, double longitude) {
        if (map != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
        }
    }

    /**
     * Marks the position and pads the map's edges by the given pixels, so the point stays clear
     * of the map's controls.
     */
    public static void adjustCamera(GoogleMap map, LatLng position, int padding) {
        // Unlike moveCamera, this has no null check, so the map must already be ready; each call
        // adds another marker rather than moving an earlier one.
        map.addMarker(new MarkerOptions().position(position));
        map.setPadding(padding, padding, padding, padding);
    }

}
