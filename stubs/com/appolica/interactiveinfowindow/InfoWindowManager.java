/*
 * Part of the interactive-info-window stand-in: shows one info window's fragment at a time in
 * the map fragment's container.
 */
package com.appolica.interactiveinfowindow;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.view.View;

public class InfoWindowManager {

    private final FragmentManager mFragmentManager;
    private final View mContainer;
    private InfoWindow mShown;

    public InfoWindowManager(FragmentManager fragmentManager, View container) {
        mFragmentManager = fragmentManager;
        mContainer = container;
    }

    public void setContainerSpec(ContainerSpecification spec) {
        mContainer.setBackground(spec.mBackground);
    }

    /**
     * Shows the window, or hides it when it is the one shown.
     */
    public void toggle(InfoWindow infoWindow, boolean animated) {
        if (mShown != null) {
            mFragmentManager.beginTransaction().remove(mShown.getWindowFragment()).commitNow();
        }
        if (mShown != null && mShown.getMarker() == infoWindow.getMarker()) {
            mShown = null;
            return;
        }
        mShown = infoWindow;
        mFragmentManager.beginTransaction().replace(mContainer.getId(), infoWindow.getWindowFragment()).commitNow();
    }

    public static class ContainerSpecification {
        final Drawable mBackground;

        public ContainerSpecification(Drawable background) {
            mBackground = background;
        }
    }
}
