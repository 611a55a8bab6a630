/*
 * Part of the Facebook SDK stand-in: photos to share.
 */
package com.facebook.share.model;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class SharePhotoContent extends ShareContent {
    private final List<SharePhoto> mPhotos;

    SharePhotoContent(List<SharePhoto> photos) {
        mPhotos = photos;
    }

    @Override
    public void putInto(Intent intent) {
        intent.putExtra("photoCount", mPhotos.size());
        // Only the first photo goes into the intent, though Facebook's share dialog posts every
        // photo.
        if (!mPhotos.isEmpty()) {
            intent.putExtra("caption", mPhotos.get(0).mCaption);
            intent.putExtra("bitmap", mPhotos.get(0).mBitmap);
        }
    }

    public static class Builder {
        private final List<SharePhoto> mPhotos = new ArrayList<>();

        public Builder addPhoto(SharePhoto photo) {
            mPhotos.add(photo);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(mPhotos);
        }
    }
}
