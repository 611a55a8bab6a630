/*
 * Holds four marker icons, image or video in red or blue, each scaled to a square whose side comes
 * from the map_marker_size integer resource passed through Size.getPx. The constructor computes
 * only that size; init() builds the icons and must run before the getters, which return null until
 * then.
 */
package it.ralvavan.chapapp.map;

import android.content.Context;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import it.ralvavan.chapapp.R;
import it.ralvavan.chapapp.utils.BitmapUtils;
import it.ralvavan.chapapp.utils.Size;

public class MapMarkerImages {
    Context mContext;
    int mMarkerSize;
    BitmapDescriptor mImageBlue, mImageRed, mVideoBlue, mVideoRed;

    public MapMarkerImages(Context context) {
        mContext = context;
        mMarkerSize = Size.getPx(context, mContext.getResources().getInteger(R.integer.map_marker_size));
    }


    /**
     * BitmapDescriptorFactory needs the Maps SDK initialised, so calling this before the map is
     * ready can fail; MapFragment calls it from onMapReady.
     */
    public void init() {
        mImageRed = resizedBitmapDescriptor(R.drawable.ic_marker_img);
        mImageBlue = resizedBitmapDescriptor(R.drawable.ic_marker_private_img);
        mVideoRed = resizedBitmapDescriptor(R.drawable.ic_marker_vid);
        mVideoBlue = resizedBitmapDescriptor(R.drawable.ic_marker_private_vid);
    }


    /**
     * Resizes the drawable to mMarkerSize by mMarkerSize pixels and wraps it for use as a marker
     * icon.
     */
    BitmapDescriptor resizedBitmapDescriptor(int id) {
        return BitmapDescriptorFactory.fromBitmap(BitmapUtils.resizeBitmap(id, mMarkerSize, mMarkerSize, mContext));
    }


    public BitmapDescriptor imageRed() {
        return mImageRed;
    }


    public BitmapDescriptor imageBlue() {
        return mImageBlue;
    }


    public BitmapDescriptor videoRed() {
        return mVideoRed;
    }


    public BitmapDescriptor videoBlue() {
        return mVideoBlue;
    }
}
