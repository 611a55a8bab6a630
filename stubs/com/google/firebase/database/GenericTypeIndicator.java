/*
 * Part of the Firebase Realtime Database stand-in: names a generic type for DataSnapshot.getValue.
 */
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
