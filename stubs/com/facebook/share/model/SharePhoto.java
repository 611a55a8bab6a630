/*
 * Part of the Facebook SDK stand-in: a photo to share.
 */
package com.facebook.share.model;

import android.graphics.Bitmap;

/**
 * Bitmap and caption stay in package-private fields with no getters in this stub, unlike the
 * Facebook SDK's SharePhoto, which exposes them through public getBitmap and getCaption.
 */
public class SharePhoto {
    final Bitmap mBitmap;
    final String mCaption;

    SharePhoto(Bitmap bitmap, String caption) {
        mBitmap = bitmap;
        mCaption = caption;
    }

    public static class Builder {
        private Bitmap mBitmap;
        private String mCaption;

        public Builder setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
            return this;
        }

        public Builder setCaption(String caption) {
            mCaption = caption;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(mBitmap, mCaption);
        }
    }
}
