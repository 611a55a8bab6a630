/*
 * Tests the map page of MainActivity: the user header, the chap markers around a fixed location,
 * the info window of a tapped marker and the buttons around the map. Chaps are placed in the
 * database through TestHost.placeChap, at offsets in metres north of LAT, LON converted with M.
 * start places the device at that location both before and after building the activity. map then
 * takes the GoogleMap from the MapInfoWindowFragment inside MapFragment. marker finds a marker by
 * the id of the Chap in its tag, while chapMarkers lists those ids, leaving out the bundle badge.
 */
package it.ralvavan.chapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.appolica.interactiveinfowindow.fragment.MapInfoWindowFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import it.ralvavan.chapapp.firebase.model.Chap;
import it.ralvavan.chapapp.map.MapFragment;
import it.ralvavan.chapapp.map.MapMarkerUserInfoFragment;
import it.ralvavan.chapapp.map.Ripple;
import it.ralvavan.chapapp.placement.TakePhotoActivity;
import it.ralvavan.chapapp.preview.list.ChapListActivity;
import it.ralvavan.chapapp.profile.ProfileActivity;
import it.ralvavan.chapapp.utils.BitmapUtils;
import it.ralvavan.chapapp.utils.Size;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    static final double LAT = 45.0;
    static final double LON = 9.0;
    /** Degrees of latitude per metre. */
    static final double M = 1 / 111320.0;

    private FirebaseUser mUser;
    private MainActivity mActivity;
    private GoogleMap mMap;

    @Before
    public void setUp() {
        TestHost.boot();
        TestHost.register("fb2", "Ben");
        // Registered last, this is the account the header shows; the other account is the author
        // of the placed chaps.
        mUser = TestHost.register("fb1", "Ann");
        MainScreenTest.settings(true);
    }

    private void start() {
        TestHost.locate(LAT, LON);
        mActivity = MainScreenTest.start();
        TestHost.locate(LAT, LON);
        mMap = map(mActivity);
    }

    static GoogleMap map(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        MapFragment mapFragment = (MapFragment) ((MainActivity.PagerAdapter) pager.getAdapter()).getItem(0);
        // A one-element array lets the lambda store the map, since a lambda can only capture
        // effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((MapInfoWindowFragment) mapFragment.getChildFragmentManager().findFragmentById(R.id.info_window_map))
                .getMapAsync(googleMap -> map[0] = googleMap);
        // map[0] stays null if the getMapAsync callback has not run by this idle.
        TestHost.idle();
        return map[0];
    }

    static Marker marker(GoogleMap map, String chapId) {
        for (Marker marker : map.getMarkers()) {
            // The instanceof check first skips markers whose tag is null or not a Chap.
            if (marker.getTag() instanceof Chap && chapId.equals(((Chap) marker.getTag()).getId())) {
                return marker;
            }
        }
        // null when no marker carries that chap id, as for a chap outside the query range.
        return null;
    }

    static List<String> chapMarkers(GoogleMap map) {
        List<String> ids = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // The bundle badge also carries a Chap tag, so it is left out by its id.
            if (marker.getTag() instanceof Chap && !Ripple.BUNDLE_ID.equals(((Chap) marker.getTag()).getId())) {
                ids.add(((Chap) marker.getTag()).getId());
            }
        }
        return ids;
    }

    @Test
    public void showsTheUserAndTheChapsAround() {
        // The chaps sit 10 m, 1000 m and 50000 m north. The first two get markers and the 50 km
        // one does not; the 10 m marker is hidden, while the badge bitmap matches one made for a
        // count of 1.
        TestHost.placeChap("near", TestHost.read("/facebook-user/fb2").toString(), LAT + 10 * M, LON, false, false);
        TestHost.placeChap("mid", TestHost.read("/facebook-user/fb2").toString(), LAT + 1000 * M, LON, true, true);
        TestHost.placeChap("far", TestHost.read("/facebook-user/fb2").toString(), LAT + 50000 * M, LON, false, false);
        start();

        assertEquals("Ann", ((TextView) mActivity.findViewById(R.id.user_name)).getText().toString());
        // With 0 the header reads "chaps placed", with 1 "chap placed". Writing chapsPlaced to the
        // database updates the header while the activity runs.
        assertEquals("0 chaps placed", ((TextView) mActivity.findViewById(R.id.user_chaps)).getText().toString());
        FirebaseDatabase.getInstance().getReference("/users/").child(mUser.getUid()).child("chapsPlaced").setValue(1);
        TestHost.idle();
        assertEquals("1 chap placed", ((TextView) mActivity.findViewById(R.id.user_chaps)).getText().toString());

        List<String> shown = chapMarkers(mMap);
        assertTrue(shown.contains("near"));
        assertTrue(shown.contains("mid"));
        assertFalse(shown.contains("far"));
        assertFalse(marker(mMap, "near").isVisible());
        assertTrue(marker(mMap, "mid").isVisible());
        int size = Size.getPx(mActivity, mActivity.getResources().getInteger(R.integer.map_marker_size));
        // Icons are compared pixel by pixel with sameAs, against bitmaps scaled the same way to
        // map_marker_size in pixels. The chap with both flags true gets the private-video icon,
        // and the one with both false the image icon.
        assertTrue(marker(mMap, "mid").getIcon().getBitmap().sameAs(BitmapUtils.resizeBitmap(R.drawable.ic_marker_private_vid, size, size, mActivity)));
        assertTrue(marker(mMap, "near").getIcon().getBitmap().sameAs(BitmapUtils.resizeBitmap(R.drawable.ic_marker_img, size, size, mActivity)));
        Marker badge = marker(mMap, Ripple.BUNDLE_ID);
        assertTrue(badge.getIcon().getBitmap().sameAs(BitmapUtils.generateBundleBitmap(mActivity, 1)));
    }

    @Test
    public void markerTapShowsTheAuthor() {
        String ben = TestHost.read("/facebook-user/fb2").toString();
        // The author's counter is set to 3 before start; the info window words it as "Chaps
        // placed", capitalised unlike the header.
        FirebaseDatabase.getInstance().getReference("/users/").child(ben).child("chapsPlaced").setValue(3);
        TestHost.placeChap("mid", ben, LAT + 1000 * M, LON, false, false);
        start();
        assertTrue(mMap.clickMarker(marker(mMap, "mid")));
        TestHost.idle();
        assertEquals("Ben", infoText(R.id.username));
        assertEquals("3 Chaps placed", infoText(R.id.chaps_placed));
    }

    private MapFragment mapFragment() {
        return (MapFragment) ((MainActivity.PagerAdapter) ((ViewPager) mActivity.findViewById(R.id.view_pager)).getAdapter()).getItem(0);
    }

    private String infoText(int id) {
        MapInfoWindowFragment mapView = (MapInfoWindowFragment) mapFragment().getChildFragmentManager().findFragmentById(R.id.info_window_map);
        // The info content is taken as the first child fragment of the map view, so this expects
        // exactly that fragment to be attached first.
        MapMarkerUserInfoFragment info = (MapMarkerUserInfoFragment) mapView.getChildFragmentManager().getFragments().get(0);
        return ((TextView) info.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void missingPhotoOrAuthorAndAWindowClosedAtOnceLeaveFieldsEmpty() {
        // The signed-in user has no photo, and the "orphan" chap names an author uid with no
        // /users record.
        FirebaseDatabase.getInstance().getReference("/users/").child(mUser.getUid()).child("photoURL").removeValue();
        TestHost.placeChap("mid", TestHost.read("/facebook-user/fb2").toString(), LAT + 1000 * M, LON, false, false);
        TestHost.placeChap("orphan", "gone", LAT - 1000 * M, LON, false, false);
        start();
        mMap.clickMarker(marker(mMap, "mid"));
        // The same marker is clicked twice with no idle in between. The orphan chap's window must
        // then show an empty username.
        mMap.clickMarker(marker(mMap, "mid"));
        TestHost.idle();
        mMap.clickMarker(marker(mMap, "orphan"));
        TestHost.idle();
        assertEquals("", infoText(R.id.username));
    }

    @Test
    public void badgeSwitchesToArAndButtonsOpenTheirScreens() {
        MainScreenTest.addArSensors();
        start();
        // Tapping the badge checks the AR switch, which is only enabled because the AR sensors
        // were added above.
        mMap.clickMarker(marker(mMap, Ripple.BUNDLE_ID));
        TestHost.idle();
        assertTrue(((SwitchCompat) mActivity.findViewById(R.id.ar_switch)).isChecked());

        // The arrays are parallel: button i must start screens[i]. getNextStartedActivity removes
        // each intent, so every pass sees only its own click.
        int[] buttons = {R.id.place_chap_button, R.id.button_show_history, R.id.user_profile_button, R.id.button_user_chaps};
        Class<?>[] screens = {TakePhotoActivity.class, ChapListActivity.class, ProfileActivity.class, FilterActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            mActivity.findViewById(buttons[i]).performClick();
            TestHost.idle();
            assertEquals(screens[i].getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
