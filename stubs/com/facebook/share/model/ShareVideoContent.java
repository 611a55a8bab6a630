/*
 * Part of the Facebook SDK stand-in: a video with a title and description to share.
 */
package com.facebook.share.model;

import android.content.Intent;

public class ShareVideoContent extends ShareContent {
    private final String mTitle;
    private final String mDescription;
    private final ShareVideo mVideo;

    ShareVideoContent(String title, String description, ShareVideo video) {
        mTitle = title;
        mDescription = description;
        mVideo = video;
    }

    @Override
    public void putInto(Intent intent) {
        intent.putExtra("title", mTitle);
        intent.putExtra("description", mDescription);
        // Only the local URI goes into the intent, where Facebook's share dialog uploads the video
        // itself.
        intent.putExtra("videoUrl", mVideo == null ? null : mVideo.mLocalUrl);
    }

    public static class Builder {
        private String mTitle;
        private String mDescription;
        private ShareVideo mVideo;

        public Builder setContentTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setContentDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setVideo(ShareVideo video) {
            mVideo = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(mTitle, mDescription, mVideo);
        }
    }
}
