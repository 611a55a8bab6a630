/*
 * Callback with no arguments for a click on an AR item.
 */
package it.ralvavan.chapapp.ar;

public interface AROnClickListener {
    void OnARItemClick();
}
