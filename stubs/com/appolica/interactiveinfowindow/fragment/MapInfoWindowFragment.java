/*
 * Stand-in for interactive-info-window's MapInfoWindowFragment (not served): a fragment that holds
 * the stand-in GoogleMap (a renderer) and a container in which info windows show their fragments.
 */
package com.appolica.interactiveinfowindow.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.appolica.interactiveinfowindow.InfoWindowManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * In this stub the view holds only an empty container for info windows and no map view, unlike the
 * library's fragment, which lays the windows over a real map.
 */
public class MapInfoWindowFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();
    private final List<OnMapReadyCallback> mPending = new ArrayList<>();
    private InfoWindowManager mInfoWindowManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        FrameLayout windowContainer = new FrameLayout(inflater.getContext());
        windowContainer.setId(View.generateViewId());
        root.addView(windowContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mInfoWindowManager = new InfoWindowManager(getChildFragmentManager(), windowContainer);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : mPending) {
            post(callback);
        }
        mPending.clear();
    }

    /**
     * Calls back with the map once this fragment's view exists.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            post(callback);
        } else {
            mPending.add(callback);
        }
    }

    private void post(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(mMap));
    }

    public InfoWindowManager infoWindowManager() {
        return mInfoWindowManager;
    }
}
