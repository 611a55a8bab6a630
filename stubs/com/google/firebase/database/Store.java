/*
 * Part of the Firebase Realtime Database stand-in: the tree, writes, value conversion and the
 * listeners, whose events are posted to the main looper as the real client delivers them.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class Store {

    private final Map<String, Object> mRoot = new TreeMap<>();
    private final List<Registration> mRegistrations = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * No key is checked here, unlike the real client, which throws DatabaseException for a path
     * holding '.', '#', '$', '[' or ']'.
     */
    static String normalize(String path) {
        StringBuilder builder = new StringBuilder();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                builder.append(builder.length() == 0 ? "" : "/").append(part);
            }
        }
        return builder.toString();
    }

    static String join(String path, String child) {
        return normalize(path + "/" + child);
    }

    static String[] parts(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    // ---- reading

    synchronized Object get(String path) {
        Object node = mRoot;
        for (String part : parts(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map) node).get(part);
        }
        return copy(node);
    }

    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new TreeMap<>();
            for (Object entry : ((Map) value).entrySet()) {
                map.put((String) ((Map.Entry) entry).getKey(), copy(((Map.Entry) entry).getValue()));
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List) value) {
                list.add(copy(item));
            }
            return list;
        }
        return value;
    }

    // ---- writing

    void set(String path, Object value) {
        Map<String, Object> update = new HashMap<>();
        update.put(path, value);
        update(update);
    }

    /**
     * Writes every path of the map, then schedules the listeners once.
     */
    void update(Map<String, Object> pathValues) {
        long now = System.currentTimeMillis();
        synchronized (this) {
            for (Map.Entry<String, Object> entry : pathValues.entrySet()) {
                write(normalize(entry.getKey()), toTree(entry.getValue(), now));
            }
        }
        dispatchAll();
    }

    private void write(String path, Object value) {
        String[] parts = parts(path);
        if (parts.length == 0) {
            mRoot.clear();
            if (value instanceof Map) {
                mRoot.putAll((Map) value);
            }
            return;
        }
        Map<String, Object> node = mRoot;
        List<Map<String, Object>> chain = new ArrayList<>();
        for (int i = 0; i < parts.length - 1; i++) {
            chain.add(node);
            Object next = node.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value == null) {
                    return;
                }
                next = new TreeMap<String, Object>();
                node.put(parts[i], next);
            }
            node = (Map<String, Object>) next;
        }
        if (value == null) {
            node.remove(parts[parts.length - 1]);
            // Empty parents disappear, as in the real database.
            for (int i = chain.size() - 1; i >= 0 && node.isEmpty(); i--) {
                chain.get(i).remove(parts[i]);
                node = chain.get(i);
            }
        } else {
            node.put(parts[parts.length - 1], value);
        }
    }

    /**
     * Turns a written value into tree data: maps, lists and leaves (String, Boolean, Long, Double),
     * with ServerValue.TIMESTAMP resolved and POJOs read by their bean properties.
     */
    static Object toTree(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            if (value instanceof Double || value instanceof Float) {
                double d = ((Number) value).doubleValue();
                return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : (Object) d;
            }
            return ((Number) value).longValue();
        }
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        if (value instanceof Map) {
            Map map = (Map) value;
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) {
                return now;
            }
            Map<String, Object> tree = new TreeMap<>();
            for (Object entry : map.entrySet()) {
                Object child = toTree(((Map.Entry) entry).getValue(), now);
                if (child != null) {
                    tree.put(String.valueOf(((Map.Entry) entry).getKey()), child);
                }
            }
            return tree.isEmpty() ? null : tree;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection) value) {
                list.add(toTree(item, now));
            }
            return list;
        }
        // Every public getter and public field is read, with no regard for the real mapper's
        // @Exclude and @PropertyName annotations.
        Map<String, Object> properties = new LinkedHashMap<>();
        for (Method method : value.getClass().getMethods()) {
            String name = propertyName(method);
            if (name != null) {
                try {
                    properties.put(name, method.invoke(value));
                } catch (Exception e) {
                    throw new DatabaseException("Could not read property " + name, e);
                }
            }
        }
        for (Field field : value.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !properties.containsKey(field.getName())) {
                try {
                    properties.put(field.getName(), field.get(value));
                } catch (IllegalAccessException e) {
                    throw new DatabaseException("Could not read field " + field.getName(), e);
                }
            }
        }
        return toTree(properties, now);
    }

    private static String propertyName(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = method.getName();
        String property;
        if (name.startsWith("get") && name.length() > 3) {
            property = name.substring(3);
        } else if (name.startsWith("is") && name.length() > 2
                && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
            property = name.substring(2);
        } else {
            return null;
        }
        return Character.toLowerCase(property.charAt(0)) + property.substring(1);
    }

    // ---- listeners

    static class Registration {
        final Query mQuery;
        final ValueEventListener mValueListener;
        final ChildEventListener mChildListener;
        final boolean mOnce;
        boolean mRemoved;
        boolean mFired;
        Object mLastValue;
        Map<String, Object> mLastChildren = new LinkedHashMap<>();

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
            mQuery = query;
            mValueListener = valueListener;
            mChildListener = childListener;
            mOnce = once;
        }
    }

    void register(Registration registration) {
        synchronized (this) {
            if (!registration.mOnce) {
                mRegistrations.add(registration);
            }
        }
        mMainHandler.post(() -> dispatch(registration));
    }

    /**
     * Removes the listener from this query only; the same listener may stay on other queries.
     */
    synchronized void unregister(Query query, Object listener) {
        for (Registration registration : new ArrayList<>(mRegistrations)) {
            if ((registration.mValueListener == listener || registration.mChildListener == listener)
                    && registration.mQuery.sameAs(query)) {
                registration.mRemoved = true;
                mRegistrations.remove(registration);
            }
        }
    }

    private void dispatchAll() {
        List<Registration> registrations;
        synchronized (this) {
            registrations = new ArrayList<>(mRegistrations);
        }
        for (Registration registration : registrations) {
            mMainHandler.post(() -> dispatch(registration));
        }
    }

    /**
     * Runs on the main looper: compares what the registration last saw with the data now, and
     * tells its listener what changed.
     */
    private void dispatch(Registration registration) {
        if (registration.mRemoved) {
            return;
        }
        Query query = registration.mQuery;
        Object value = query.currentValue();
        if (registration.mValueListener != null) {
            if (registration.mOnce || !registration.mFired || !equal(value, registration.mLastValue)) {
                registration.mFired = true;
                registration.mLastValue = value;
                registration.mValueListener.onDataChange(new DataSnapshot(query.getRef(), value));
            }
            return;
        }
        // onChildMoved is never called in this stub. Children are walked in key order rather than
        // the query's order, so previousChildName is the preceding key.
        Map<String, Object> children = new LinkedHashMap<>();
        if (value instanceof Map) {
            children.putAll((Map<String, Object>) value);
        }
        Map<String, Object> last = registration.mLastChildren;
        registration.mLastChildren = children;
        String previous = null;
        for (Map.Entry<String, Object> entry : last.entrySet()) {
            if (!children.containsKey(entry.getKey()) && !registration.mRemoved) {
                registration.mChildListener.onChildRemoved(
                        new DataSnapshot(query.getRef().child(entry.getKey()), entry.getValue()));
            }
        }
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            DataSnapshot snapshot = new DataSnapshot(query.getRef().child(entry.getKey()), entry.getValue());
            if (registration.mRemoved) {
                return;
            }
            if (!last.containsKey(entry.getKey())) {
                registration.mChildListener.onChildAdded(snapshot, previous);
            } else if (!equal(last.get(entry.getKey()), entry.getValue())) {
                registration.mChildListener.onChildChanged(snapshot, previous);
            }
            previous = entry.getKey();
        }
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
