/*
 * Part of the Facebook SDK stand-in: a video to share.
 */
package com.facebook.share.model;

import android.net.Uri;

public class ShareVideo {
    final Uri mLocalUrl;

    ShareVideo(Uri localUrl) {
        mLocalUrl = localUrl;
    }

    public static class Builder {
        private Uri mLocalUrl;

        public Builder setLocalUrl(Uri localUrl) {
            mLocalUrl = localUrl;
            return this;
        }

        public ShareVideo build() {
            return new ShareVideo(mLocalUrl);
        }
    }
}
