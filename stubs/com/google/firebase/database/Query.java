/*
 * Part of the Firebase Realtime Database stand-in: a location with an optional
 * orderByChild/startAt/endAt filter, on which listeners are added.
 */
package com.google.firebase.database;

import java.util.Map;
import java.util.TreeMap;

public class Query {

    final Store mStore;
    final String mPath;
    private final String mOrderBy;
    private final String mStart;
    private final String mEnd;

    Query(Store store, String path, String orderBy, String start, String end) {
        mStore = store;
        mPath = path;
        mOrderBy = orderBy;
        mStart = start;
        mEnd = end;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(mStore, mPath);
    }

    public Query orderByChild(String child) {
        return new Query(mStore, mPath, child, mStart, mEnd);
    }

    public Query startAt(String value) {
        return new Query(mStore, mPath, mOrderBy, value, mEnd);
    }

    public Query endAt(String value) {
        return new Query(mStore, mPath, mOrderBy, mStart, value);
    }

    /**
     * The data at this location, less the children that the filter leaves out.
     */
    Object currentValue() {
        Object value = mStore.get(mPath);
        // Unlike the real client, startAt and endAt take effect here only after orderByChild, and
        // only children whose ordered child is a String can match, while the real client also
        // orders numbers and booleans.
        if (mOrderBy == null || !(value instanceof Map)) {
            return value;
        }
        // Matches come back in key order, not in the order of the ordered child as the real client
        // gives them.
        Map<String, Object> filtered = new TreeMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
            Object key = entry.getValue() instanceof Map ? ((Map) entry.getValue()).get(mOrderBy) : null;
            if (key instanceof String
                    && (mStart == null || mStart.compareTo((String) key) <= 0)
                    && (mEnd == null || mEnd.compareTo((String) key) >= 0)) {
                filtered.put(entry.getKey(), entry.getValue());
            }
        }
        return filtered.isEmpty() ? null : filtered;
    }

    boolean sameAs(Query other) {
        return mPath.equals(other.mPath) && java.util.Objects.equals(mOrderBy, other.mOrderBy)
                && java.util.Objects.equals(mStart, other.mStart) && java.util.Objects.equals(mEnd, other.mEnd);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        mStore.register(new Store.Registration(this, listener, null, true));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mStore.register(new Store.Registration(this, listener, null, false));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        mStore.register(new Store.Registration(this, null, listener, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        mStore.unregister(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        mStore.unregister(this, listener);
    }
}
