/*
 * Tests the filter screen, whose four rows switch chap types on and off in /user-settings/<uid>,
 * and its effect on the map. The first test stores showVideoChaps false before the screen opens,
 * checks each row's label and checkbox, then toggles the company row and reads the stored flag
 * back. The second test places an image chap and a video chap near the user, switches off the
 * first row, closes the screen, and checks that only the image marker leaves the map.
 */
package it.ralvavan.chapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    private FirebaseUser mUser;

    @Before
    public void setUp() {
        TestHost.boot();
        mUser = TestHost.register("fb1", "Ann");
    }

    /**
     * Wraps a laid-out row's item view in the local View type.
     */
    private static View row(RecyclerView list, int position) {
        return new View(list.findViewHolderForAdapterPosition(position).itemView);
    }

    /**
     * This name hides android.view.View in the file, which is why the field spells out the full
     * framework name.
     */
    private static final class View {
        final android.view.View mView;

        View(android.view.View view) {
            mView = view;
        }

        String name() {
            return ((TextView) mView.findViewById(R.id.filter_name)).getText().toString();
        }

        CheckBox box() {
            return mView.findViewById(R.id.filter_checkbox);
        }
    }

    @Test
    public void rowsFollowTheSettingsAndTogglesWriteThem() {
        // Written before the screen is built, so its first load already sees video switched off.
        FirebaseDatabase.getInstance().getReference("/user-settings/").child(mUser.getUid()).child("showVideoChaps").setValue(false);
        ActivityController<FilterActivity> controller = Robolectric.buildActivity(FilterActivity.class).setup();
        TestHost.idle();
        RecyclerView list = controller.get().findViewById(R.id.filter_list);
        assertEquals(4, list.getAdapter().getItemCount());
        String[] names = {"filter_show_image", "filter_show_video", "filter_show_personal", "filter_show_company"};
        // The expected row order and states; only video is off, matching the setting stored above.
        boolean[] checked = {true, false, true, true};
        for (int i = 0; i < 4; i++) {
            // Each label is found as a string resource by name at run time.
            int id = TestHost.app().getResources().getIdentifier(names[i], "string", TestHost.app().getPackageName());
            assertEquals(TestHost.app().getString(id), row(list, i).name());
            assertEquals(checked[i], row(list, i).box().isChecked());
        }
        // Row 3 is the company filter, and clicking it unchecks it and must store false.
        row(list, 3).box().performClick();
        TestHost.idle();
        assertEquals(false, TestHost.read("/user-settings/" + mUser.getUid() + "/showCompanyChaps"));
    }

    @Test
    public void aTypeSwitchedOffLeavesTheMapOnClose() {
        String ben = TestHost.register("fb2", "Ben").getUid();
        // Ben owns both chaps, and fb1 is registered again after him, so Ann is the last account
        // set up before the main screen starts.
        TestHost.register("fb1", "Ann");
        MainScreenTest.settings(true);
        // Both chaps sit 500 units of MapTest.M from the centre, one north and one south, and only
        // the video chap passes true as its fifth argument.
        TestHost.placeChap("image", ben, MapTest.LAT + 500 * MapTest.M, MapTest.LON, false, false);
        TestHost.placeChap("video", ben, MapTest.LAT - 500 * MapTest.M, MapTest.LON, true, false);
        TestHost.locate(MapTest.LAT, MapTest.LON);
        MainActivity main = MainScreenTest.start();
        TestHost.locate(MapTest.LAT, MapTest.LON);
        GoogleMap map = MapTest.map(main);
        assertTrue(MapTest.chapMarkers(map).contains("image"));

        ActivityController<FilterActivity> filters = Robolectric.buildActivity(FilterActivity.class).setup();
        TestHost.idle();
        row(filters.get().findViewById(R.id.filter_list), 0).box().performClick();
        TestHost.idle();
        // The test drives the screen through pause, stop and destroy, and the marker change is
        // checked only after it closes.
        filters.pause().stop().destroy();
        TestHost.idle();
        assertFalse(MapTest.chapMarkers(map).contains("image"));
        assertTrue(MapTest.chapMarkers(map).contains("video"));
    }
}
