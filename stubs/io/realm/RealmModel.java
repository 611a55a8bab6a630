/*
 * Part of the Realm stand-in: an object the store can keep.
 */
package io.realm;

public interface RealmModel {
}
