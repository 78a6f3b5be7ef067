/*
 * Writes the current location and a value string to one Firebase Realtime Database path, and lets
 * callers attach or detach value listeners there. Each operation gets its reference through
 * getReference.
 */
package com.alrodor.android.taximeter.meter;

import android.location.Location;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteStore {

    private String path;
    private DatabaseReference reference;

    public RemoteStore(String remotePath) {
        this.path = remotePath;
    }

    private synchronized DatabaseReference getReference() {
        // Returns the stored reference when there is one. Otherwise it returns a reference for
        // path from the default FirebaseDatabase instance.
        if (reference != null) {
            return reference;
        }

        FirebaseDatabase db = FirebaseDatabase.getInstance();
        return db.getReference(path);
    }

    public void addValueListener(ValueEventListener listener) {
        if (getReference() != null) {
            getReference().addValueEventListener(listener);
        }
    }

    public void removeValueListener(ValueEventListener listener) {
        if (getReference() != null) {
            getReference().removeEventListener(listener);
        }
    }

    public void pushLocation(Location location, String valor) {
        // With a null path, pushing and clearing do nothing.
        if (path == null) {
            return;
        }

        if (getReference() != null) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("lon", location.getLongitude());
            data.put("lat", location.getLatitude());
            data.put("valor", valor);
            // setValue replaces everything at the path with this map of lon, lat and valor, so
            // only the latest fix is kept.
            getReference().setValue(data);
        }
    }

    public void clearData() {
        if (path == null) {
            return;
        }

        if (getReference() != null) {
            getReference().removeValue();
        }
    }

}
