/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package it.ralvavan.chapapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="it.ralvavan.chapapp.permission.C2D_MESSAGE";
    }
}
