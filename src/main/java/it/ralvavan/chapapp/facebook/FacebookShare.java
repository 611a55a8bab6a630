/*
 * Shares a Chap through the Facebook share dialog. A chap with an image URL is shared as a photo,
 * and any other chap as a video. For photos, Glide loads the image URL as a bitmap asynchronously
 * and the dialog opens from the load callback, so it appears only after the bitmap has arrived.
 * For videos, the video URL is first passed through the proxy object from ChapApplication, and the
 * URL it returns is given to the dialog as the video's local URL.
 */
package it.ralvavan.chapapp.facebook;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;

import it.ralvavan.chapapp.ChapApplication;
import it.ralvavan.chapapp.firebase.model.Chap;

public class FacebookShare {

    public static void shareChap(Chap chap, final AppCompatActivity activity) {
        // TextUtils.isEmpty treats null and empty alike, so a chap without an image URL always
        // takes the video path.
        if (!TextUtils.isEmpty(chap.getImageURL())) {
            shareImage(chap.getTitle(), chap.getMessage(), chap.getImageURL(), activity);
        } else {
            shareVideo(chap.getTitle(), chap.getMessage(), chap.getVideoURL(), activity);
        }
    }

    public static void shareImage(final String title, final String description, String imageUrl, final AppCompatActivity activity) {
        Glide.with(activity).load(imageUrl)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    // Only onResourceReady is overridden, so a failed image load shows no dialog
                    // and reports nothing to the caller.
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                        SharePhoto.Builder builder = new SharePhoto.Builder().setBitmap(resource)
                                .setCaption(title);
                        SharePhoto sharePhoto = builder.build();

                        SharePhotoContent.Builder contentBuilder =
                                new SharePhotoContent.Builder().addPhoto(sharePhoto);

                        SharePhotoContent content = contentBuilder.build();

                        ShareDialog.show(activity, content);
                    }
                });
    }

    public static void shareVideo(final String title, final String description, String videoUrl, final AppCompatActivity activity) {
        // The dialog receives the proxy's URL, not the raw remote URL; it is parsed into a Uri for
        // setLocalUrl.
        String proxyUrl = ChapApplication.getProxy(activity).getProxyUrl(videoUrl);
        ShareVideo shareVideo = new ShareVideo.Builder().
                setLocalUrl(Uri.parse(proxyUrl))
                .build();

        ShareVideoContent.Builder contentBuilder = new ShareVideoContent.Builder()
                .setContentTitle(title)
                .setContentDescription("http://share.example/")
                .setVideo(shareVideo);

        ShareVideoContent content = contentBuilder.build();

        ShareDialog.show(activity, content);
    }
}
