// Stand-in for firebase-database's DataSnapshot (not served here): the value of a path at one
// moment, null when the path holds nothing.
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> type) {
        return (T) value;
    }
}
