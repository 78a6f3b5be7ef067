// Stand-in for firebase-database (not served here): a small in-process store. Values live in
// memory under their path; listeners are kept per path, so a listener added through one reference
// can be removed through another. A listener gets the current value when it is added and every
// change after, always on the main looper, whatever thread wrote the value.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, List<ValueEventListener>> listeners = new HashMap<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    synchronized void addListener(String path, ValueEventListener listener) {
        List<ValueEventListener> list = listeners.get(path);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(path, list);
        }
        list.add(listener);
        dispatch(path, listener, values.get(path));
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        List<ValueEventListener> list = listeners.get(path);
        if (list != null) {
            list.remove(listener);
        }
    }

    synchronized void write(String path, Object value) {
        if (value == null) {
            values.remove(path);
        } else {
            values.put(path, value instanceof Map ? new LinkedHashMap<>((Map<?, ?>) value) : value);
        }
        List<ValueEventListener> list = listeners.get(path);
        if (list != null) {
            for (ValueEventListener listener : list) {
                dispatch(path, listener, values.get(path));
            }
        }
    }

    private synchronized boolean isListening(String path, ValueEventListener listener) {
        List<ValueEventListener> list = listeners.get(path);
        return list != null && list.contains(listener);
    }

    private void dispatch(final String path, final ValueEventListener listener, final Object value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isListening(path, listener)) {
                    listener.onDataChange(new DataSnapshot(value));
                }
            }
        });
    }
}
