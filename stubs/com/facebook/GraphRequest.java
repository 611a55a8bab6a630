/*
 * Part of the Facebook SDK stand-in: the friends request, answered with the friends that the host
 * holds for the token's account.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;

public class GraphRequest {

    private final AccessToken mToken;
    private final GraphJSONArrayCallback mCallback;

    private GraphRequest(AccessToken token, GraphJSONArrayCallback callback) {
        mToken = token;
        mCallback = callback;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken token, GraphJSONArrayCallback callback) {
        return new GraphRequest(token, callback);
    }

    /**
     * This stub makes no network call: executeAsync answers from the friends JSON saved at login,
     * where Facebook's SDK queries the Graph API.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken.Account account = mToken == null ? null : AccessToken.accountForToken(mToken.getToken());
            if (account == null) {
                mCallback.onCompleted(null, new GraphResponse(new FacebookRequestError("No valid access token")));
                return;
            }
            try {
                JSONArray friends = new JSONArray(account.friendsJson == null ? "[]" : account.friendsJson);
                mCallback.onCompleted(friends, new GraphResponse(null));
            } catch (JSONException e) {
                mCallback.onCompleted(null, new GraphResponse(new FacebookRequestError(e.getMessage())));
            }
        });
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }
}
