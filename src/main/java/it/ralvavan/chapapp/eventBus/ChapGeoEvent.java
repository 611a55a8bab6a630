/*
 * Mutable value object carrying a Chap and two boolean flags, entered and inner, each exposed
 * through a plain getter and setter.
 */
package it.ralvavan.chapapp.eventBus;

import it.ralvavan.chapapp.firebase.model.Chap;

public class ChapGeoEvent {

    private Chap chap;
    private boolean inner;
    private boolean entered;

    /**
     * Arguments come as entered, then inner, the reverse of the field order, so callers passing
     * two booleans must follow this signature and not the field layout.
     */
    public ChapGeoEvent(Chap chap, boolean entered, boolean inner) {
        this.chap = chap;
        this.inner = inner;
        this.entered = entered;
    }

    public Chap getChap() {
        return chap;
    }

    public void setChap(Chap chap) {
        this.chap = chap;
    }

    public boolean isEntered() {
        return entered;
    }

    public void setEntered(boolean entered) {
        this.entered = entered;
    }

    public boolean isInner() {
        return inner;
    }

    public void setInner(boolean inner) {
        this.inner = inner;
    }
}
