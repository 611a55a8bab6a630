/*
 * Empty class with no state; an instance carries meaning only through its type.
 */
package it.ralvavan.chapapp.eventBus;

public class RefreshChapsEvent {
    public RefreshChapsEvent() {
    }
}
