/*
 * Draws an animated marker group on a GoogleMap at one location: several ground overlays that
 * repeatedly grow and fade like radar rings, a round background marker, a user avatar marker and a
 * count badge marker. The constructor creates the rings and the background and starts each ring's
 * endless animator. It then calls refresh to load the avatar asynchronously and adds the badge.
 * setPosition moves every piece together, either at once or through one-pass animators kept in
 * positionAnimators so that a later move can cancel an earlier one. setCount redraws the badge
 * only when the number changes.
 */
package it.ralvavan.chapapp.map;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.animation.DecelerateInterpolator;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import it.ralvavan.chapapp.R;
import it.ralvavan.chapapp.firebase.FirebaseHelper;
import it.ralvavan.chapapp.firebase.model.Chap;
import it.ralvavan.chapapp.firebase.model.ChapUser;
import it.ralvavan.chapapp.utils.BitmapUtils;
import it.ralvavan.chapapp.utils.CircleTransform;
import it.ralvavan.chapapp.utils.Size;

import java.util.ArrayList;
import java.util.List;

public class Ripple {
    /**
     * Id of the Chap tagged on the badge marker, so code that reads marker tags can tell the badge
     * apart from a real chap.
     */
    public static final String BUNDLE_ID = "BUNDLE_ID";
    private float mRadius;
    private LatLng mLocation;
    private Context mContext;
    private GoogleMap mMap;
    private List<GroundOverlay> mOverlays;
    private List<ValueAnimator> mRippleAnimators = new ArrayList<>();
    /**
     * Duration in milliseconds of position animations only; ring animations take theirs from
     * R.integer.radar_animation_duration.
     */
    private long mAnimationDuration;
    private Marker mBackground, mChapOverlay, mUserOverlay;
    /**
     * When true, the ring animators keep running but their update listener skips every change, so
     * the rings freeze at their last size and transparency.
     */
    boolean mIsPaused = false;
    /**
     * Used as both the width and the height of the avatar bitmap, taken from Size.getPx(context,
     * 56).
     */
    private float mAvatarRadius;
    private int mCount = 0;
    /**
     * Animators from the latest animated setPosition call; each call cancels and clears them
     * before adding new ones.
     */
    List<ValueAnimator> positionAnimators = new ArrayList<>();

    Ripple(Context context, GoogleMap map, float radius, LatLng location, int nRipples, long animationDuration) {
        mContext = context;

        mMap = map;
        mAnimationDuration = animationDuration;
        mLocation = location;
        mRadius = radius;
        mAvatarRadius = Size.getPx(context, 56);
        mOverlays = new ArrayList<>();
        // Each ring gets the radar drawable rendered at 150×150 and a start delay of 600 ms times
        // its index. With three rings they start at 0, 600 and 1200 ms and stay staggered from
        // then on.
        for (int i = 0; i < nRipples; i++) {
            GroundOverlay groundOverlay = mMap.addGroundOverlay(new GroundOverlayOptions()
                    .image(BitmapDescriptorFactory.fromBitmap(getBitmap(
                            R.drawable.radar, new Point(150, 150))))
                    .position(location, mRadius, mRadius));
            // A ring starts fully opaque but with zero size, so it stays invisible until its
            // animator begins.
            groundOverlay.setTransparency(0);
            groundOverlay.setDimensions(0);

            mRippleAnimators.add(animateRipple(groundOverlay, 600 * i));
            mOverlays.add(groundOverlay);

        }
        MarkerOptions markerOptions = new MarkerOptions().position(location);
        // The background is drawn slightly larger than the avatar bitmap, and both are
        // centre-anchored, so it shows as a rim around the avatar.
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitmap(R.drawable.avatar_background, new Point((int) (mAvatarRadius + Size.getPx(context, 4)), (int) (mAvatarRadius + Size.getPx(context, 4))))));
        markerOptions.anchor(0.5f, 0.5f);

        mBackground = mMap.addMarker(markerOptions);
        // refresh adds the avatar marker only after the profile and the image have loaded, so it
        // can appear after the badge added on the next line.
        refresh();
        addChapsOverlay();

    }

    public void setCount(int count) {
        // Skips rebuilding the badge bitmap when the count is unchanged; if the badge does not
        // exist yet, the new count is only stored.
        if (mCount != count) {
            mCount = count;
            if (mChapOverlay != null)
                mChapOverlay.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.generateBundleBitmap(mContext, mCount)));
        }
    }

    /**
     * Ends the endless ring animators once the ripple is discarded.
     */
    void stop() {
        for (ValueAnimator animator : mRippleAnimators) {
            animator.cancel();
        }
    }

    public void refresh() {

        // The old avatar marker is dropped at once, but its replacement is added only when Glide
        // delivers the new image, so no avatar shows in between.
        if (mUserOverlay != null)
            mUserOverlay.remove();


        FirebaseHelper.getUserProfile(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ChapUser user = dataSnapshot.getValue(ChapUser.class);
                Glide.with(mContext).load(user.getPhotoURL())
                        .asBitmap()
                        .override((int) mAvatarRadius, (int) mAvatarRadius)
                        .placeholder(R.mipmap.ic_launcher_circle)
                        .transform(new CircleTransform(mContext))
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                if (resource != null) {
                                    // Glide already limits the image to mAvatarRadius; it is
                                    // resized again so the marker icon has exactly that size.
                                    addUserOverlay(BitmapUtils.resizeBitmap(resource, (int) mAvatarRadius, (int) mAvatarRadius));
                                }
                            }

                        });

            }

            // A cancelled read leaves no avatar marker, because the old one was already removed.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


    }

    private void addChapsOverlay() {
        // Falls back to (0, 0) when no location has been set.
        LatLng location = mLocation != null ? mLocation : new LatLng(0, 0);
        MarkerOptions markerOptions = new MarkerOptions().position(location);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.generateBundleBitmap(mContext, mCount)));
        // A v anchor of -0.6 puts the anchor point above the top of the image, so the badge hangs
        // below the location instead of covering the avatar.
        markerOptions.anchor(0.5f, -0.6f);
        mChapOverlay = mMap.addMarker(markerOptions);
        Chap bundleChap = new Chap();
        bundleChap.setId(BUNDLE_ID);
        mChapOverlay.setTag(bundleChap);
    }

    private void addUserOverlay(Bitmap avatar) {

        // Reads the current mLocation, so an avatar that loads after setPosition appears directly
        // at the newest target.
        LatLng location = mLocation != null ? mLocation : new LatLng(0, 0);
        MarkerOptions markerOptions = new MarkerOptions().position(location);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(avatar));
        markerOptions.anchor(0.5f, 0.5f);
        mUserOverlay = mMap.addMarker(markerOptions);

    }


    public void setPosition(LatLng position, boolean animated) {
        // Stored before any animation, so markers created later, such as the avatar, are placed at
        // the target position.
        mLocation = position;

        // Cancelling stops an earlier move from overwriting the positions set by this one.
        for (ValueAnimator valueAnimator : positionAnimators)
            valueAnimator.cancel();

        positionAnimators.clear();

        if (animated) {
            for (GroundOverlay overlay : mOverlays) {
                // Each animation starts from the piece's current drawn position, so an interrupted
                // move carries on from where it stopped.
                animatePosition(overlay.getPosition(), position,
                        animation -> overlay.setPosition((LatLng) animation.getAnimatedValue()));
            }

            animatePosition(mBackground.getPosition(), position,
                    animation -> mBackground.setPosition((LatLng) animation.getAnimatedValue()));

            if (mChapOverlay != null)
                animatePosition(mChapOverlay.getPosition(), position,
                        animation -> {
                            // The field is read again on every frame, so a null field at that
                            // point is skipped rather than dereferenced.
                            if (mChapOverlay != null)
                                mChapOverlay.setPosition((LatLng) animation.getAnimatedValue());
                        });

            if (mUserOverlay != null)

                animatePosition(mUserOverlay.getPosition(), position,
                        animation -> {
                            if (mUserOverlay != null)
                                mUserOverlay.setPosition((LatLng) animation.getAnimatedValue());

                        });

        } else {

            for (GroundOverlay overlay : mOverlays) {
                overlay.setPosition(position);
            }

            mBackground.setPosition(position);

            if (mUserOverlay != null)
                mUserOverlay.setPosition(position);

            if (mChapOverlay != null)
                mChapOverlay.setPosition(position);


        }
    }


    private Bitmap getBitmap(int drawableRes, Point size) {

        // Renders the drawable into a new ARGB_8888 bitmap of exactly the given size; the bounds
        // stretch the drawable to fill it.
        Drawable drawable = mContext.getResources().getDrawable(drawableRes);
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, size.x, size.y);
        drawable.draw(canvas);

        return bitmap;
    }


    private ValueAnimator animateRipple(final GroundOverlay groundOverlay,
                                        int delay) {

        // One value from 0 to 1 drives both transparency and size. At 0.5 with mRadius 100 the
        // ring is half transparent and 50 metres wide. It reaches full width just as it turns
        // fully transparent, then restarts from 0.
        final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(mContext.getResources().getInteger(R.integer.radar_animation_duration));
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setStartDelay(delay);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        // Decelerating, so a ring expands fast at first and slows near its outer edge.
        animator.setInterpolator(new DecelerateInterpolator());

        animator.addUpdateListener(animation -> {
            if (!mIsPaused) {
                groundOverlay.setTransparency((Float) animation.getAnimatedValue());
                groundOverlay.setDimensions(mRadius * (Float) animation
                        .getAnimatedValue());

            }
        });

        animator.start();

        return animator;
    }


    /**
     * Runs a single pass from from to to over mAnimationDuration and registers the animator so the
     * next setPosition can cancel it.
     */
    private void animatePosition(LatLng from, LatLng to, ValueAnimator.AnimatorUpdateListener listener) {
        final ValueAnimator animator = ValueAnimator.ofObject(new LocationTypeEvalutor(), from, to);

        animator.setDuration(mAnimationDuration);
        animator.setRepeatCount(0);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(listener);
        positionAnimators.add(animator);
        animator.start();
    }

    class LocationTypeEvalutor implements TypeEvaluator<LatLng> {

        @Override
        public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
            // Latitude and longitude are interpolated separately in a straight line: fraction 0.25
            // from (10, 20) to (14, 24) gives (11, 21).
            double lat = startValue.latitude + fraction * (endValue.latitude - startValue.latitude);
            double lon = startValue.longitude + fraction * (endValue.longitude - startValue.longitude);
            return new LatLng(lat, lon);
        }
    }
}
