/*
 * Tests invite codes and chap removal against the backend server that setUp starts on the port
 * from api_base_url. One test opens ActivityGenerateCode and checks that it shows Ann's stored
 * six-character code. The other calls ChapService directly and checks that a user's code is
 * stable, that unknown codes and a user's own code are refused, that accepting Ben's code records
 * the referral and counts the invite, and that Ann cannot remove Ben's chap.
 */
package it.ralvavan.chapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.jakewharton.retrofit2.adapter.rxjava2.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import chapbackend.ChapBackendServer;
import it.ralvavan.chapapp.api.ChapService;
import it.ralvavan.chapapp.api.ChapServiceFactory;

@RunWith(RobolectricTestRunner.class)
public class InviteCodeTest {

    private String mBen;
    private FirebaseUser mUser;

    @Before
    public void setUp() throws Exception {
        TestHost.boot();
        ChapBackendServer.start(Uri.parse(TestHost.app().getString(R.string.api_base_url)).getPort());
        mBen = TestHost.register("fb2", "Ben").getUid();
        mUser = TestHost.register("fb1", "Ann");
    }

    @Test
    public void showsTheUsersInviteCode() {
        ActivityGenerateCode activity = Robolectric.buildActivity(ActivityGenerateCode.class).setup().get();
        TextView code = activity.findViewById(R.id.invite_code);
        // The code arrives asynchronously, so the test waits until the text is filled.
        TestHost.idleUntil(() -> code.getText().length() > 0);
        // The shown code must be the one stored under /user-codes for Ann.
        assertEquals(TestHost.read("/user-codes/" + mUser.getUid()), code.getText().toString());
        assertEquals(6, code.getText().length());
    }

    @Test
    public void inviteCodesAndChapRemovalFollowTheRules() {
        ChapService service = ChapServiceFactory.create();
        String bensCode = service.generateInviteCodeForUser(mBen).blockingFirst().response().body().getCode();
        // Asking twice for Ben must return the same code.
        assertEquals(bensCode, service.generateInviteCodeForUser(mBen).blockingFirst().response().body().getCode());
        String ownCode = service.generateInviteCodeForUser(mUser.getUid()).blockingFirst().response().body().getCode();

        // An unknown code and the user's own code are both refused.
        assertFalse(service.checkInviteCode("NOSUCH", mUser.getUid()).blockingFirst().response().isSuccessful());
        assertFalse(service.checkInviteCode(ownCode, mUser.getUid()).blockingFirst().response().isSuccessful());
        Result<Void> accepted = service.checkInviteCode(bensCode, mUser.getUid()).blockingFirst();
        assertTrue(accepted.response().isSuccessful());
        // Accepting Ben's code stores Ben as Ann's referrer and sets his invite count to 1.
        assertEquals(mBen, TestHost.read("/user-referal/" + mUser.getUid()));
        assertEquals(1L, TestHost.read("/user-invites/" + mBen + "/number"));

        TestHost.placeChap("bens", mBen, 45, 9, false, false);
        // Ann is not the owner, so removal must fail and the chap entry must remain.
        assertFalse(service.removeChap(mUser.getUid(), "bens").blockingFirst().response().isSuccessful());
        assertNotNull(TestHost.read("/chaps-list/bens"));
    }
}
