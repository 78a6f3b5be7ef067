package com.alrodor.android.taximeter.meter;

import android.location.Location;

import com.google.firebase.database.d_2;
import com.google.firebase.database.g;
import com.google.firebase.database.q;

import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteStore {

    private String path;
    private d_2 reference;

    public RemoteStore(String remotePath) {
        this.path = remotePath;
    }

    private synchronized d_2 getReference() {
        if (reference != null) {
            return reference;
        }

        g db = g.b();
        return db.e(path);
    }

    public void addValueListener(q listener) {
        if (getReference() != null) {
            getReference().b(listener);
        }
    }

    public void removeValueListener(q listener) {
        if (getReference() != null) {
            getReference().e(listener);
        }
    }

    /**
     * A null path makes this a no-op. The LinkedHashMap keeps insertion order: lon, lat, then
     * valor.
     */
    public void pushLocation(Location location, String valor) {
        if (path == null) {
            return;
        }

        if (getReference() != null) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("lon", location.getLongitude());
            data.put("lat", location.getLatitude());
            data.put("valor", valor);
            getReference().j(data);
        }
    }

    /**
     * Like pushLocation, this does nothing when path is null.
     */
    public void clearData() {
        if (path == null) {
            return;
        }

        if (getReference() != null) {
            getReference().i();
        }
    }

}
