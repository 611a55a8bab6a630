/*
 * Part of the Firebase Authentication stand-in: the signed-in user, with the profile of the
 * provider account it signed in with. The uid is the same every time for the same account.
 */
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class FirebaseUser implements UserInfo {

    private final AuthCredential mCredential;
    private final String mUid;

    FirebaseUser(AuthCredential credential) {
        mCredential = credential;
        mUid = UUID.nameUUIDFromBytes((credential.mProviderId + "/" + credential.mAccountId)
                .getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 28);
    }

    @Override
    public String getUid() {
        return mUid;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    public String getDisplayName() {
        return mCredential.mName;
    }

    public String getEmail() {
        return mCredential.mEmail;
    }

    public Uri getPhotoUrl() {
        return mCredential.mPhotoUrl == null ? null : Uri.parse(mCredential.mPhotoUrl);
    }

    public List<? extends UserInfo> getProviderData() {
        return Collections.singletonList(new UserInfo() {
            @Override
            public String getProviderId() {
                return mCredential.mProviderId;
            }

            @Override
            public String getUid() {
                return mCredential.mAccountId;
            }
        });
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // The token is a plain string built from the uid rather than the signed token the real
        // service issues, and forceRefresh is ignored.
        return Tasks.forResult(new GetTokenResult("id-token-" + mUid));
    }
}
