/*
 * Tests the screen that picks friends for a private photo chap. setUp registers Ben and Cat,
 * leaves Ann signed in, and gives Ann's Facebook login a friend list of Ben, Cat and Dan, who is
 * not registered. It then starts the main screen and its service, stores an image in
 * ResourceHolder, and opens InvitePeopleActivity with a title and description. The tests check the
 * list, which is a select-all row followed by friends who use the app, and check that completing
 * stores a private chap whose members are the chosen friends.
 */
package it.ralvavan.chapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdkAccess;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import it.ralvavan.chapapp.placement.CompleteChapActivity;
import it.ralvavan.chapapp.placement.InvitePeopleActivity;
import it.ralvavan.chapapp.placement.ResourceHolder;

@RunWith(RobolectricTestRunner.class)
public class InvitePeopleTest {

    private FirebaseUser mUser;
    private String mBen;
    private String mCat;
    private InvitePeopleActivity mActivity;
    private RecyclerView mList;

    @Before
    public void setUp() {
        TestHost.boot();
        mBen = TestHost.register("fb2", "Ben").getUid();
        mCat = TestHost.register("fb3", "Cat").getUid();
        mUser = TestHost.register("fb1", "Ann");
        // The friends the host's Facebook holds for Ann; fb9 does not use the app.
        FacebookSdkAccess.signIn(new AccessToken.Account("fb1", "Ann", "ann@example.com", null,
                "[{\"id\":\"fb2\",\"name\":\"Ben\"},{\"id\":\"fb3\",\"name\":\"Cat\"},{\"id\":\"fb9\",\"name\":\"Dan\"}]"));
        MainScreenTest.settings(true);
        TestHost.locate(MapTest.LAT, MapTest.LON);
        PlaceChapTest.startMainAndItsService();
        // The photo chap's image is supplied through ResourceHolder before the screen opens.
        ResourceHolder.setImage(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        mActivity = Robolectric.buildActivity(InvitePeopleActivity.class, new Intent()
                .putExtra(InvitePeopleActivity.CHAP_TYPE_KEY, CompleteChapActivity.TYPE_PHOTO)
                .putExtra(InvitePeopleActivity.CHAP_TITLE_KEY, "Secret")
                .putExtra(InvitePeopleActivity.CHAP_DESCRIPTION_KEY, "For friends")).setup().get();
        TestHost.idle();
        mList = mActivity.findViewById(R.id.people_list);
    }

    private CheckBox box(int position) {
        return mList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.checkbox);
    }

    @Test
    public void listsFriendsWhoUseTheAppAndSelectsAll() {
        // Dan does not use the app, so the list holds row 0 plus Ben and Cat.
        assertEquals(3, mList.getAdapter().getItemCount());
        String names = "";
        // The order of Ben and Cat is not fixed, so their names are joined and matched with
        // contains.
        for (int i = 1; i < 3; i++) {
            names += ((TextView) mList.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.user_name)).getText();
        }
        assertTrue(names.contains("Ben") && names.contains("Cat"));

        // Row 0 acts as select-all, and unchecking any friend afterwards must clear it too.
        box(0).performClick();
        TestHost.idle();
        assertTrue(box(1).isChecked() && box(2).isChecked());
        box(1).performClick();
        TestHost.idle();
        assertFalse(box(0).isChecked());
    }

    @Test
    public void completePlacesAPrivateChapForTheSelected() {
        // Selects all first, so both friends become members.
        box(0).performClick();
        TestHost.idle();
        mActivity.findViewById(R.id.button_complete_chap).performClick();
        // MainActivity starts at once, and the chap is saved afterwards, so the test waits for the
        // /user-chaps entry.
        assertEquals(MainActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        TestHost.idleUntil(() -> TestHost.read("/user-chaps/" + mUser.getUid()) != null);
        // Ann has no other chaps, so the first key under her node is the new chap's id.
        String id = ((Map<String, Object>) TestHost.read("/user-chaps/" + mUser.getUid())).keySet().iterator().next();
        assertEquals(true, TestHost.read("/chaps-list/" + id + "/privateChap"));
        assertEquals("Secret", TestHost.read("/chaps-list/" + id + "/title"));
        Map<String, Object> members = (Map<String, Object>) TestHost.read("/chap-members/" + id);
        // Only the two selected friends are members, and Ann herself is not among them.
        assertEquals(2, members.size());
        assertTrue(members.containsKey(mBen) && members.containsKey(mCat));
    }
}
