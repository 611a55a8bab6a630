/*
 * Shows a styled Google Map centred on the user's position, with markers for chaps and a header
 * with the signed-in user's name, photo and placed-chap count. onActivityCreated binds views and
 * requests the map asynchronously, and onMapReady stores it and builds the marker images. Between
 * onResume and onPause one CompositeDisposable holds subscriptions to the user's Firebase fields,
 * to location updates and to two chap maps from the shared DoubleRadiusGeoQuery. Location moves
 * the ripple and camera, the all-chaps map adds and removes markers, and the inner-chaps map hides
 * markers and sets the ripple count.
 */
package it.ralvavan.chapapp.map;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.appolica.interactiveinfowindow.InfoWindow;
import com.appolica.interactiveinfowindow.InfoWindowManager;
import com.appolica.interactiveinfowindow.fragment.MapInfoWindowFragment;
import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import durdinapps.rxfirebase2.RxFirebaseDatabase;

import io.reactivex.disposables.CompositeDisposable;

import it.ralvavan.chapapp.FilterActivity;
import it.ralvavan.chapapp.MainActivity;
import it.ralvavan.chapapp.R;
import it.ralvavan.chapapp.firebase.geofire.ChapLocationManager;
import it.ralvavan.chapapp.firebase.geofire.DoubleRadiusGeoQuery;
import it.ralvavan.chapapp.firebase.model.Chap;
import it.ralvavan.chapapp.firebase.model.ChapUser;
import it.ralvavan.chapapp.preview.list.ChapListActivity;
import it.ralvavan.chapapp.profile.ProfileActivity;
import it.ralvavan.chapapp.utils.CircleTransform;
import it.ralvavan.chapapp.utils.Size;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MapFragment extends Fragment implements
        OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener {

    private DatabaseReference mUserReference;
    /**
     * One marker per chap id currently drawn; addNewChaps consults it to avoid duplicate markers
     * and checkDeletedChaps prunes it.
     */
    private Map<String, Marker> mMarkers = new HashMap<>();
    /**
     * Latest inner-radius chaps from the geo query; their markers are kept hidden.
     */
    private Map<String, Chap> mInnerChaps = new HashMap<>();
    private Map<String, Chap> mAllChaps = new HashMap<>();
    private TextView mUserChaps, mUserName;
    private ImageButton mUserProfileButton;
    private FloatingActionButton mUserChapsButton, mPlaceChapButton;

    private GoogleMap mGoogleMap;
    private MapMarkerImages mMapMarkerImages;
    private Ripple mRipple;
    /**
     * Last position applied by setLocation; null until the first one, which decides between a jump
     * and an animated camera move.
     */
    private LatLng mLocation;
    private int mRadarDiameter;
    private MapInfoWindowFragment mMapFragment;
    private ImageButton mShowHistory;
    /**
     * Recreated on every onResume and disposed in onPause, so no Firebase or location updates
     * reach the views while paused.
     */
    private CompositeDisposable disposable;
    private int inRadius = 0;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Dereferences the current Firebase user directly, so a user must be signed in before this
        // fragment is created; all header subscriptions read below this node.
        mUserReference = FirebaseDatabase.getInstance().getReference("/users/")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());

        mUserChapsButton = getView().findViewById(R.id.button_user_chaps);
        mPlaceChapButton = getView().findViewById(R.id.place_chap_button);
        mUserProfileButton = getView().findViewById(R.id.user_profile_button);
        mUserName = getView().findViewById(R.id.user_name);
        mUserChaps = getView().findViewById(R.id.user_chaps);
        mShowHistory = getView().findViewById(R.id.button_show_history);

        mMapMarkerImages = new MapMarkerImages(getActivity());
        mRadarDiameter = getResources().getInteger(R.integer.radar_diameter);


        // Requests the map only once; getMapAsync later calls onMapReady, and until then
        // mGoogleMap stays null and chap updates are ignored.
        if (mGoogleMap == null && getActivity() != null) {
            // Try to obtain the map from the info window map fragment.
            mMapFragment = (MapInfoWindowFragment) getChildFragmentManager().findFragmentById(R.id.info_window_map);

            // Check if we were successful in obtaining the map.
            if (mMapFragment != null) {
                mMapFragment.getMapAsync(this);
            }
        }

        // The cast requires the host activity to be MainActivity.
        mPlaceChapButton.setOnClickListener(v -> {
            ((MainActivity) getActivity()).addChap();
        });

        mShowHistory.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), ChapListActivity.class));
        });

        mUserProfileButton.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), ProfileActivity.class));
        });

        // Opens FilterActivity through the host activity.
        mUserChapsButton.setOnClickListener(v -> {
            getActivity().startActivity(new Intent(getActivity(), FilterActivity.class));
        });
    }

    @Override
    public void onDestroy() {
        // Forgets the markers and stops the ripple so nothing keeps animating after the fragment
        // is gone.
        mMarkers.clear();
        if (mRipple != null) {
            mRipple.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh composite is needed because a disposed CompositeDisposable immediately disposes
        // anything added to it later.
        disposable = new CompositeDisposable();

        // Picks the singular string only when the count is exactly 1, e.g. 1 gives "1 " plus the
        // singular text and 3 gives "3 " plus the plural text.
        disposable.add(RxFirebaseDatabase.observeValueEvent(mUserReference.child(ChapUser.CHAPS_PLACED_KEY))
                .map(dataSnapshot -> (Long) dataSnapshot.getValue())
                .subscribe(p -> mUserChaps.setText(new StringBuilder().append(p).append(" ")
                        .append(getString(p == 1 ? R.string.map_activity_chaps_placed_1 : R.string.map_activity_chaps_placed)).toString())));

        disposable.add(RxFirebaseDatabase.observeValueEvent(mUserReference.child(ChapUser.USERNAME_KEY))
                .map(dataSnapshot -> dataSnapshot.getValue().toString())
                .subscribe(username -> mUserName.setText(username)));

        // With no stored photo the placeholder stays.
        disposable.add(RxFirebaseDatabase.observeValueEvent(mUserReference.child(ChapUser.PHOTO_ULR_KEY))
                .filter(DataSnapshot::exists)
                .map(dataSnapshot -> dataSnapshot.getValue().toString())
                .subscribe(url -> Glide.with(getActivity())
                        .load(url)
                                .placeholder(R.drawable.ic_avatar_60)
                        .centerCrop()
                        .transform(new CircleTransform(getContext()))
                        .into(mUserProfileButton)
                ));

        // Every location fix is converted to a LatLng and handed to setLocation.
        disposable.add(ChapLocationManager.getInstance().getLocationObservable().subscribe(location -> setLocation(new LatLng(location.getLatitude(), location.getLongitude()))));

        // Stale markers are removed before new ones are added, so checkDeletedChaps compares the
        // existing markers against the new set first.
        disposable.add(DoubleRadiusGeoQuery.getInstance().getAllChapsObservable().subscribe(stringChapMap -> {
            if(mGoogleMap == null) return;
            mAllChaps = stringChapMap;
            checkDeletedChaps();
            addNewChaps();
        }));

        // The empty error handler consumes any error from this stream, which then stops delivering
        // updates.
        disposable.add(DoubleRadiusGeoQuery.getInstance().getInnerChapsObservable().subscribe(stringChapMap -> {
            if(mGoogleMap == null) return;
            mInnerChaps = stringChapMap;
            processInnerChaps();
            if (mRipple != null) {
                // The ripple shows how many chaps lie inside the inner radius, e.g. three inner
                // chaps give a count of 3.
                mRipple.setCount(mInnerChaps.size());
            }
        }, ex -> {}));
    }

    @Override
    public void onPause() {
        if (disposable != null) {
            disposable.dispose();
        }
        super.onPause();
    }

    /**
     * Sets the ripple's count back to inRadius; does nothing before a ripple exists.
     */
    public void clear() {
        if (mRipple != null) {
            mRipple.setCount(inRadius);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.setOnMarkerClickListener(this);
        // Marker icons are built here because BitmapDescriptorFactory needs the Maps SDK
        // initialised, and getMarkerIcon reads them once chap updates start being accepted.
        mMapMarkerImages.init();

        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.map_style));
        googleMap.setOnMarkerClickListener(this);

        googleMap.setBuildingsEnabled(true);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        // With panning disabled, the camera stays where setLocation puts it, while zooming is
        // still allowed.
        googleMap.getUiSettings().setScrollGesturesEnabled(false);
        // The zoom of 19 that setLocation uses on its first call is the upper limit set here.
        googleMap.setMaxZoomPreference(19.0f);
        googleMap.setMinZoomPreference(1.0f);

        // setLocation stores a position only once a map exists, so this runs when the map is
        // delivered again; the old ripple is stopped, a new one is drawn on this map and the
        // camera is recentred with animation.
        if (mLocation != null) {
            if (mRipple != null) {
                mRipple.stop();
            }
            mRipple = new Ripple(getContext(), googleMap, mRadarDiameter, mLocation, 3, 2000);
            setLocation(mLocation);
        }
    }

    /**
     * Markers whose chap is in the inner set are hidden and all others shown, e.g. markers {a, b}
     * with inner {b} leave a visible and b hidden.
     */
    void processInnerChaps() {
        Iterator<Map.Entry<String, Marker>> it = mMarkers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Marker> pair = it.next();
            Marker marker = pair.getValue();
            if (mInnerChaps.containsKey(pair.getKey())) {
                marker.setVisible(false);
            } else {
                marker.setVisible(true);
            }
        }
    }

    /**
     * Removes a marker from the map and from mMarkers through the iterator, which avoids a
     * ConcurrentModificationException; e.g. markers {a, b} with all chaps {b, c} remove only a.
     */
    void checkDeletedChaps() {
        Iterator<Map.Entry<String, Marker>> it = mMarkers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Marker> pair = it.next();
            if (!mAllChaps.containsKey(pair.getKey())) {
                Marker marker = pair.getValue();
                marker.remove();
                it.remove();
            }
        }
    }

    /**
     * Creates markers only for chaps without one and otherwise just updates visibility, so an
     * existing marker keeps its first position and icon; e.g. all {b, c} with marker {b} adds c.
     */
    void addNewChaps() {
        Iterator<Map.Entry<String, Chap>> iterator = mAllChaps.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Chap> pair = iterator.next();
            Marker marker = mMarkers.get(pair.getKey());
            boolean isInner = mInnerChaps.containsKey(pair.getKey());
            if (marker == null) {
                Chap chap = pair.getValue();
                MarkerOptions markerSpec = new MarkerOptions()
                        .position(new LatLng(chap.getLat(), chap.getLon()))
                        .zIndex(10f);
                markerSpec.icon(getMarkerIcon(chap));
                markerSpec.visible(!isInner);
                markerSpec.title(chap.getTitle());
                marker = mGoogleMap.addMarker(markerSpec);
                // The tag carries the chap to onMarkerClick, which relies on it to decide what to
                // open.
                marker.setTag(chap);
                // Stored under chap.getId() but looked up by the map key above, so the two must be
                // equal or a new marker is added on every update.
                mMarkers.put(chap.getId(), marker);
            } else {
                marker.setVisible(!isInner);
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Markers without a chap tag are consumed with no action.
        Chap model = (Chap) marker.getTag();
        if (model == null) {
            return true;
        }

        // A marker whose chap id equals Ripple.BUNDLE_ID opens the AR view instead of an info
        // window.
        if (model.getId().equals(Ripple.BUNDLE_ID)) {
            ((MainActivity) getActivity()).showAr();
        } else {
            // Each click builds a new user info fragment; toggle then shows the window, or closes
            // it when it is already open.
            MapMarkerUserInfoFragment fragment = MapMarkerUserInfoFragment.newInstance(model.getUser());
            InfoWindow infoWindow = new InfoWindow(marker, new InfoWindow.MarkerSpecification(0, Size.getPx(getActivity(), 25)), fragment);
            mMapFragment.infoWindowManager().setContainerSpec(getContainerSpec());
            mMapFragment.infoWindowManager().toggle(infoWindow, true);
            // We must return true in order to suppress the default behavior -
            // centering the marker and reopening the info window.
        }

        return true;
    }

    InfoWindowManager.ContainerSpecification getContainerSpec() {
        return new InfoWindowManager.ContainerSpecification(getResources().getDrawable(R.drawable.profile_show));
    }


    /**
     * Fixes arriving before the map is ready are dropped and not stored in mLocation.
     */
    public void setLocation(LatLng location) {
        if (mGoogleMap == null) {
            return;
        }

        // The first accepted fix creates the ripple and jumps the camera to zoom 19; later fixes
        // move the ripple with animation and animate the camera while keeping the user's current
        // zoom.
        boolean animated = false;
        if (mLocation != null) {
            animated = true;
        }
        if (mRipple != null) {
            mRipple.setPosition(location, animated);
        } else {
            mRipple = new Ripple(getContext(), mGoogleMap, mRadarDiameter, location, 3, 2000);
            // A new ripple starts with inRadius as its count until the next inner-chaps update.
            mRipple.setCount(inRadius);
        }

        mLocation = location;
        if (mGoogleMap != null) {
            float zoom;
            if(animated) {
                zoom = mGoogleMap.getCameraPosition().zoom;
            }else{
                zoom = 19;
            }

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(location)
                    .zoom(zoom)
                    .build();
            if (animated)
                mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            else
                mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Returns null while the image helper is missing, and its getters also return null until
     * init() has run.
     */
    BitmapDescriptor getMarkerIcon(Chap chap) {
        if (mMapMarkerImages == null) {
            return null;
        }

        // Private chaps get blue icons and public ones red, and a non-empty video URL selects the
        // video icon; e.g. a private chap with an empty video URL gets imageBlue.
        return chap.getPrivateChap() ?
                !TextUtils.isEmpty(chap.getVideoURL()) ?
                        mMapMarkerImages.videoBlue() : mMapMarkerImages.imageBlue() :
                !TextUtils.isEmpty(chap.getVideoURL()) ?
                        mMapMarkerImages.videoRed() : mMapMarkerImages.imageRed();
    }

}
