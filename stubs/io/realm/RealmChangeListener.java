/*
 * Part of the Realm stand-in: told of a commit that changed the results.
 */
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
