/*
 * Part of the Facebook SDK stand-in (a sharing service): starts the host's share screen with the
 * content in its intent.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareContent;

public class ShareDialog {

    public static final String ACTION_SHARE = "com.facebook.SHARE";

    public static void show(Activity activity, ShareContent content) {
        Intent intent = new Intent(ACTION_SHARE);
        content.putInto(intent);
        activity.startActivity(intent);
    }
}
