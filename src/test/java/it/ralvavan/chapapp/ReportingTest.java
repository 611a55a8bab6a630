/*
 * Opens a chap's preview on the main screen, taps its more button and picks items from the popup
 * menu. It then checks what each choice writes to the database, which toast it shows, whether the
 * preview closes and whether the chap leaves the geo query's maps. The menu is found as the first
 * ListView in the activity's newest window, and its item ids are read from the list's adapter.
 */
package it.ralvavan.chapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import chapbackend.ChapBackendServer;
import it.ralvavan.chapapp.firebase.geofire.DoubleRadiusGeoQuery;
import it.ralvavan.chapapp.preview.MediaChapPreviewFragment;

@RunWith(RobolectricTestRunner.class)
public class ReportingTest {

    private FirebaseUser mUser;
    private String mBen;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        TestHost.boot();
        // Takes the port from the api_base_url resource, so the app's backend calls, such as
        // removing a chap, reach the server started here.
        ChapBackendServer.start(Uri.parse(TestHost.app().getString(R.string.api_base_url)).getPort());
        mBen = TestHost.register("fb2", "Ben").getUid();
        // The second sign-in replaces the first, so the second registered user is the current one
        // and the chap placed for the first counts as another user's.
        mUser = TestHost.register("fb1", "Ann");
        MainScreenTest.settings(true);
        MainScreenTest.addArSensors();
        // The two chaps lie 5 * MapTest.M north and south of the fix given below, close enough
        // that the other user's chap is among the inner chaps.
        TestHost.placeChap("theirs", mBen, MapTest.LAT + 5 * MapTest.M, MapTest.LON, false, false);
        TestHost.placeChap("mine", mUser.getUid(), MapTest.LAT - 5 * MapTest.M, MapTest.LON, false, false);
        TestHost.locate(MapTest.LAT, MapTest.LON);
        mActivity = MainScreenTest.start();
        // The fix is simulated again after start, so listeners the activity registers while
        // starting receive one.
        TestHost.locate(MapTest.LAT, MapTest.LON);
    }

    /**
     * Taps the more button of the chap's preview; the list of the menu that pops up.
     */
    private ListView more(String chapId) {
        MediaChapPreviewFragment preview = PreviewTest.open(mActivity, chapId);
        preview.getView().findViewById(R.id.button_preview_more).performClick();
        TestHost.idle();
        // The popup is added to the window manager as its own window, and the last view in that
        // list is the newest.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(mActivity.getWindowManager())).getViews();
        return find(windows.get(windows.size() - 1));
    }

    /**
     * Searches depth-first in child order and returns the first ListView found, or null when the
     * tree has none.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = find(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private static List<Integer> items(ListView menu) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // This cast works only while the popup's adapter returns MenuItem objects.
            ids.add(((MenuItem) menu.getAdapter().getItem(i)).getItemId());
        }
        return ids;
    }

    private void choose(ListView menu, int itemId) {
        // An id missing from the menu gives position -1.
        int position = items(menu).indexOf(itemId);
        menu.performItemClick(null, position, menu.getAdapter().getItemId(position));
        TestHost.idle();
    }

    /**
     * Presses the positive button of the latest dialog, which must be a MaterialDialog shown by
     * the step before.
     */
    private void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestHost.idle();
    }

    private boolean previewShown() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.chap_preview_fragment) != null;
    }

    @Test
    public void reportingAnotherUsersChapClosesItAndDropsItFromTheLists() {
        ListView menu = more("theirs");
        assertTrue(items(menu).contains(R.id.menu_item_report_chap));
        assertFalse(items(menu).contains(R.id.menu_item_remove_chap));
        // Holding the chap before the report makes its later absence show that reporting removed
        // it.
        assertTrue(DoubleRadiusGeoQuery.getInstance().getInnerChapsObservable().getValue().containsKey("theirs"));
        choose(menu, R.id.menu_item_report_chap);
        // A report stores true under the chap id and then the reporter's uid.
        assertEquals(true, TestHost.read("/user-reported-chaps/theirs/" + mUser.getUid()));
        assertEquals(mActivity.getString(R.string.toast_thanks_for_report), ShadowToast.getTextOfLatestToast());
        assertFalse(previewShown());
        assertFalse(DoubleRadiusGeoQuery.getInstance().getInnerChapsObservable().getValue().containsKey("theirs"));
    }

    @Test
    public void reportingTheUserOffersToBlockThem() {
        choose(more("theirs"), R.id.menu_item_report_user);
        assertEquals(true, TestHost.read("/reported-users/" + mBen));
        assertEquals(mActivity.getString(R.string.toast_thanks_for_report), ShadowToast.getTextOfLatestToast());
        confirm();
        assertEquals(true, TestHost.read("/personal-blocked-users/" + mUser.getUid() + "/" + mBen));
        assertEquals(mActivity.getString(R.string.toast_block_successful), ShadowToast.getTextOfLatestToast());
        assertFalse(previewShown());
    }

    @Test
    public void blockingAsksFirst() {
        choose(more("theirs"), R.id.menu_item_block_user);
        // Nothing is written under the user's blocked list until the dialog is confirmed.
        assertNull(TestHost.read("/personal-blocked-users/" + mUser.getUid()));
        confirm();
        assertEquals(true, TestHost.read("/personal-blocked-users/" + mUser.getUid() + "/" + mBen));
    }

    @Test
    public void removingOwnChapGoesThroughTheBackend() {
        ListView menu = more("mine");
        // For one's own chap, removal is the first item.
        assertEquals(R.id.menu_item_remove_chap, (int) items(menu).get(0));
        choose(menu, R.id.menu_item_remove_chap);
        // Removal goes over HTTP to the server on another thread, so the looper runs until the
        // preview closes rather than for a fixed number of passes.
        TestHost.idleUntil(() -> !previewShown());
        assertNull(TestHost.read("/chaps-list/mine"));
        assertNull(TestHost.read("/chap-placement/mine"));
        assertNull(TestHost.read("/user-chaps/" + mUser.getUid() + "/mine"));
        assertFalse(DoubleRadiusGeoQuery.getInstance().getAllChapsObservable().getValue().containsKey("mine"));
    }

    @Test
    public void aMenuWithNoChapOffersUserActionsOnly() {
        ChapReportingMenu reporting = new ChapReportingMenu(mActivity);
        View anchor = mActivity.findViewById(R.id.ar_switch);
        // A null chap id leaves only the user actions in the menu.
        reporting.show(mBen, null, anchor);
        TestHost.idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(mActivity.getWindowManager())).getViews();
        List<Integer> ids = items(find(windows.get(windows.size() - 1)));
        assertTrue(ids.contains(R.id.menu_item_report_user));
        assertFalse(ids.contains(R.id.menu_item_report_chap));
    }
}
