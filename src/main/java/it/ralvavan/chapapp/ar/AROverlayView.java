/*
 * Renders one camera-overlay marker that stands for a list of chaps. The marker is placed through
 * a projection-times-rotation matrix, turned by the device azimuth and pulsed in size. setChaps
 * composes the marker bitmap: a single chap gets its creator read under /users/ in Firebase, with
 * the photo loaded by Glide and drawn with the username and age, while several chaps get their
 * count on the cluster image. setAspectRatio must come before setRotationMatrix, because each
 * rotation update rebuilds the projection from the aspect ratio. An off-screen marker gets a
 * pointing arrow, and a tap on its frame calls the click listener.
 */
package it.ralvavan.chapapp.ar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.Matrix;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import it.ralvavan.chapapp.R;
import it.ralvavan.chapapp.firebase.model.Chap;
import it.ralvavan.chapapp.firebase.model.ChapUser;
import it.ralvavan.chapapp.utils.BitmapUtils;
import it.ralvavan.chapapp.utils.CircleTransform;
import it.ralvavan.chapapp.utils.Size;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AROverlayView extends View{

    private List<Chap> chaps;

    // Matrix
    private float[] rotatedProjectionMatrix = new float[16];
    private float[] rotationMatrix = new float[16];
    /**
     * Heading from LocationHelper.getLocalAzimuth; getRotationMatrix treats it as radians,
     * converting it with Math.toDegrees and negating it before rotating the marker.
     */
    private float azimuth = 0;

    private Bitmap rightArrow;
    /**
     * Canvas-space bounds of the marker from the last onDraw, reused every frame and read again by
     * the touch handling to hit-test.
     */
    private RectF itemFrame;
    /**
     * Current pulse factor between 0.95 and 1.4, multiplied into the marker scale in
     * getRotationMatrix.
     */
    private float pulseScale;
    private ValueAnimator pulseAnimator;

    private Bitmap markerBundle;
    /**
     * The bitmap actually drawn each frame, rebuilt by generateBitmap whenever the chaps list or
     * the loaded avatar changes.
     */
    private Bitmap markerBundleText;
    private Bitmap markerBundleSingle;
    /**
     * Circle-cropped creator photo resized to Size.getPx(context, 33) on each side; null until the
     * Glide load for the current single chap completes.
     */
    private Bitmap avatar;
    private ChapUser user;

    /**
     * Ratios of view size to canvas size set in onDraw; getScaledFrame multiplies itemFrame by
     * them so touch coordinates can be compared with it. Both divisions are between ints, so each
     * factor is a whole number, 1 when the sizes match.
     */
    private float scaleFactorX;
    private float scaleFactorY;

    /**
     * True from an ACTION_DOWN inside the marker frame until the following UP or CANCEL; while
     * set, the marker is drawn at 1.4 times its pulsed size.
     */
    private boolean isTouchedDown;
    private AROnClickListener onClickListener;

    private float aspectRatio;
    /**
     * Set by pause; onDraw draws nothing while it holds.
     */
    private boolean mIsPaused;

    /**
     * Chap creator user data.
     */
    private DatabaseReference mUsersDatabaseReference;

    public AROverlayView(Context context) {
        super(context);
        isTouchedDown = false;
        init(context);
    }

    public AROverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        isTouchedDown = false;
        init(context);
    }

    public AROverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        isTouchedDown = false;
        init(context);
    }

    // Avatar glide target
    private Target avatarTarget = new SimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
            // Runs when Glide delivers the photo. The marker is regenerated only if the list still
            // has exactly one chap; nothing is invalidated here, so the new bitmap shows on the
            // next pulse frame.
            AROverlayView.this.avatar
                    = BitmapUtils.resizeBitmap(bitmap,
                    Size.getPx(AROverlayView.this.getContext(), 33),
                    Size.getPx(AROverlayView.this.getContext(), 33));
            if (AROverlayView.this.chaps != null && AROverlayView.this.chaps.size() == 1){
                AROverlayView.this.markerBundleText = generateBitmap(markerBundleSingle);
            }
        }
    };


    void init(Context context) {
        // Creator records are read as children of this reference, keyed by Chap.getUser in
        // setChaps.
        mUsersDatabaseReference = FirebaseDatabase.getInstance().getReference("/users/");
        itemFrame = new RectF();
        rightArrow = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_arrow_right);
        markerBundle = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_marker_clustered);
        markerBundleSingle = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_marker_single);
        // Starts empty rather than null, so onDraw returns early until setChaps supplies chaps and
        // markerBundleText has been built.
        chaps = new ArrayList<>();
        // Loops between 0.95x and 1.4x every 700 ms and reverses, so the marker pulses; every
        // frame calls invalidate. It is paused with the view and ends when the view leaves its
        // window.
        pulseAnimator = ValueAnimator.ofFloat(0.95f, 1.4f);
        pulseAnimator.setDuration(700);
        pulseAnimator.setInterpolator(new BounceInterpolator());
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.addUpdateListener(animation -> {
            AROverlayView.this.pulseScale = (float) animation.getAnimatedValue();
            invalidate();
        });
        pulseAnimator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the pulse after a detach, where onDetachedFromWindow cancelled it.
        pulseAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        pulseAnimator.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * Pause the AR engine.
     */
    public void pause() {
        // With the flag set and the animator paused, no redraws are requested and onDraw draws
        // nothing.
        mIsPaused = true;
        pulseAnimator.pause();
    }

    /**
     * Resume AR engine.
     */
    public void resume() {
        // The flag is cleared so the frames the resumed animator invalidates draw the marker
        // again.
        mIsPaused = false;
        pulseAnimator.resume();
    }

    /**
     * Draws the marker content (avatar and texts, or the bundle count) onto a mutable copy of the given bitmap.
     */
    private Bitmap generateBitmap(Bitmap original){
        Bitmap.Config bitmapConfig =
                original.getConfig();
        // set default bitmap config if none
        if(bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        Bitmap mutableBitmap = original.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(mutableBitmap);

        // Exactly one chap selects the avatar layout and two or more take the count branch. A
        // single chap whose avatar has not loaded also falls to the count branch, so it shows "1"
        // in the accent colour until avatarTarget regenerates the bitmap.
        boolean isMarkerSingle = (chaps != null && chaps.size() == 1);

        // Draw single marker or marker text
        if (isMarkerSingle && avatar != null){
            // Draw user avatar image
            canvas.drawBitmap(avatar,
                    Size.getPx(getContext(), 42),
                    Size.getPx(getContext(), 19),
                    null);
            // Draw user's Username
            if (user != null){
                // The username baseline sits above the creation-time baseline; both lines share
                // centerX, so each is centred on the marker.
                int titleBaseY = Size.getPx(getContext(), 70);
                int subTitleBaseY = Size.getPx(getContext(), 83);
                // Half the single marker width is the horizontal text centre.
                int centerX = markerBundleSingle.getWidth() / 2;

                Paint usernamePaint = new Paint(Paint. ANTI_ALIAS_FLAG);
                usernamePaint.setColor(getContext().getResources().getColor(R.color.colorTextBlack));
                usernamePaint.setTextSize(Size.getPx(getContext(), 11));
                usernamePaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(user.getUsername(), centerX, titleBaseY, usernamePaint);

                // Draw chap creation time
                Paint textPaint = new Paint(Paint. ANTI_ALIAS_FLAG);
                textPaint.setColor(getContext().getResources().getColor(R.color.colorTextBlack));
                textPaint.setTextSize(Size.getPx(getContext(), 11));
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTypeface(
                        Typeface.create("sans-serif-thin", Typeface.NORMAL)
                );
                // The age always describes the first and only chap, because this branch requires a
                // list of size one.
                canvas.drawText(getTimeString(chaps.get(0)), centerX, subTitleBaseY, textPaint);
            }

        } else {
            // Draw bundle count
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(getContext().getResources().getColor(R.color.colorAccent));
            paint.setTextSize(Size.getPx(getContext(), 45));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            // For a cluster the text is the number of chaps, for example "4" for four, centred at
            // half the single-marker width.
            String filesText = String.valueOf(chaps.size());
            int startX = (markerBundleSingle.getWidth()) / 2;
            int baseY = Size.getPx(getContext(), 68);

            canvas.drawText(filesText, startX, baseY, paint);
        }


        // return the mutable bitmap
        return mutableBitmap;
    }

    /**
     * Under one day the age is whole hours, truncated: a chap created 5,400,000 ms ago gives 1
     * hour. From one day on it is the creation date as dd.MM.yyyy in the default time zone.
     * getCreated must hold a Long of epoch milliseconds, or the cast fails.
     */
    String getTimeString(Chap chap) {
        String timeString;
        Date currentDate = new Date();
        long currentTime = currentDate.getTime();
        long diff = currentTime - ((Long) chap.getCreated());
        long div = diff / (24 * 60 * 60 * 1000);
        if (div < 1) {
            int hours = (int) (diff / (1000 * 60 * 60));
            timeString = hours + " " + getContext().getString(R.string.hours_ago);

        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            timeString = sdf.format(new Date((Long) chap.getCreated()));
        }
        return timeString;
    }

    /**
     * Set AR on Click Listener.
     * @param onClickListener ON CLICK LISTENER.
     */
    public void setAROnClickListener(AROnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Set collection of chaps to be displayed.
     * @param chaps CHAPS.
     */
    public void setChaps(List<Chap> chaps){
        // The list is stored by reference, and the Firebase reply later compares against this
        // exact reference. A null list returns before the marker is rebuilt, and onDraw then draws
        // nothing.
        this.chaps = chaps;
        if (chaps == null) {
            return;
        }
        // For one chap the creator is fetched once and asynchronously, so the avatar and name are
        // filled in only after the reply and the Glide load.
        if(this.chaps.size() == 1){
            // Single marker

            mUsersDatabaseReference.child(chaps.get(0).getUser()).addListenerForSingleValueEvent(new
                                    ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            // A reply for a list replaced meanwhile is skipped.
                                            if (dataSnapshot.exists() && chaps == AROverlayView.this.chaps) {
                                                user = dataSnapshot.getValue(ChapUser.class);
                                                if (!TextUtils.isEmpty(user.getPhotoURL()) && getContext() != null) {
                                                    // Loading into the shared avatarTarget lets Glide
                                                    // replace any earlier request bound to it.
                                                    Glide.with(getContext()).load(user.getPhotoURL())
                                                            .asBitmap()
                                                            .transform(new CircleTransform(getContext()))
                                                            .into(avatarTarget);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    }
            );

            // The previous creator is cleared, so the first draw shows no avatar or name.
            Glide.clear(avatarTarget);
            user = null;
            avatar = null;
            // Built at once while avatar is null, so the marker first shows the count "1".
            markerBundleText = generateBitmap(markerBundleSingle);
        } else {
            // Clustered markers
            markerBundleText = generateBitmap(markerBundle);
        }
        invalidate();
    }

    /**
     * Set the camera aspect ratio.
     * @param aspectRatio ASPECT RATIO
     */
    public void setAspectRatio(float aspectRatio) {
        // Read only when setRotationMatrix rebuilds the projection, so a new value takes effect on
        // the next rotation update.
        this.aspectRatio = aspectRatio;
    }

    /**
     * Set the orientation matrix.
     * @param orientation ORIENTATION
     */
    public void setOrientationMatrix(float[] orientation) {
        // Only the azimuth is kept from the orientation; it turns the marker about its centre in
        // getRotationMatrix.
        this.azimuth = LocationHelper.getLocalAzimuth(orientation);
        invalidate();
    }

    /**
     * Set the rotation matrix.
     * @param rotatedMatrix ROTATION MATRIX
     */
    public void setRotationMatrix(float[] rotatedMatrix) {
        // The caller's array is kept, not copied.
        this.rotationMatrix = rotatedMatrix;

        float[] projectionMatrix = generateProjectionMatrix();
        // Projection times rotation is written into rotatedProjectionMatrix in place.
        Matrix.multiplyMM(rotatedProjectionMatrix, 0, projectionMatrix, 0, this.rotationMatrix, 0);

        invalidate();
    }

    /**
     * The frustum spans plus or minus aspectRatio horizontally and plus or minus 1 vertically,
     * with near at the aspect ratio and far at 1. frustumM throws when near is not positive or
     * equals far, so aspectRatio must be positive and other than 1 when setRotationMatrix runs;
     * the default 0 throws.
     */
    private float[] generateProjectionMatrix() {

        float near = this.aspectRatio;
        float far = 1;
        float[] projMatrix = new float[16];
        float left = -this.aspectRatio;
        float right = this.aspectRatio;
        float bottom = -1f;
        float top = 1f;
        Matrix.frustumM(projMatrix, 0, left, right, bottom, top, near, far);

        return projMatrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Paused or empty lists draw nothing, which also keeps markerBundleText from being read
        // before setChaps has built it.
        if(mIsPaused || chaps == null ||chaps.size() == 0) {
            return;
        }

        canvas.save();

        scaleFactorX = getWidth() / canvas.getWidth();
        scaleFactorY = getHeight() / canvas.getHeight();

        // The returned point is horizontally centred on the marker and marks its top edge, so
        // itemFrame hangs the marker below the projected point.
        PointF point = getCanvasPosition(canvas, rotatedProjectionMatrix);

        itemFrame.set(point.x, point.y,
                point.x + markerBundleText.getWidth(), point.y + markerBundleText.getHeight());

        // Drawing through a matrix applies pulse, touch scale and azimuth rotation about the
        // frame's centre, while itemFrame keeps the unscaled, unrotated size.
        canvas.drawBitmap(markerBundleText, getRotationMatrix(itemFrame, true), null);

        // Draw the direction arrow when the item is off screen
        drawArrows(canvas, itemFrame);
    }

    /**
     * Draw arrow circle that will indicate item location, when not in camera range.
     * @param canvas CANVAS.
     * @param frame ITEM FRAME.
     */
    private void drawArrows(Canvas canvas, RectF frame) {
        // The arrow shows only when the frame lies wholly past one edge: left of 0 by its full
        // width, beyond the right edge, below the bottom, or above the top by its full height.
        if (frame.left < -frame.width() || frame.left > canvas.getWidth() ||
                frame.top > canvas.getHeight() || frame.top < -frame.height()) {
            // The arrow is clamped inside the canvas on the marker's side: on a 1080-px canvas
            // with a 96-px arrow, frame.left -500 gives x 0 and 2000 gives x 984.
            float x = Math.min(Math.max(0, frame.left), canvas.getWidth() - rightArrow.getWidth());
            float y = Math.min(Math.max(0, frame.top), canvas.getHeight() - rightArrow.getHeight());
            RectF arrowFrame = new RectF();
            arrowFrame.set(x, y, x + rightArrow.getWidth(), y + rightArrow.getHeight());
            PointF pointCenter = new PointF(frame.centerX(), frame.centerY());
            // The arrow bitmap is rotated by the direction from the canvas centre to the marker
            // centre.
            float angle = angleOf(pointCenter, canvas);
            canvas.drawBitmap(rightArrow, getArrowRotationMatrix(arrowFrame, angle), null);
        }
    }

    /**
     * Calculate angle for rotation of arrow circle around center.
     * @param p point on screen.
     * @param canvas canvas whose center is the rotation origin.
     * @return angle in degrees.
     */
    public static float angleOf(PointF p, Canvas canvas) {
        final double deltaY = (p.y - canvas.getHeight() / 2);
        final double deltaX = (p.x - canvas.getWidth() / 2);

        // Negating the y difference lets atan2 work with y pointing up, and the result is then
        // turned into a clockwise screen angle in (0, 360]. A point straight below the centre
        // gives -π/2 and so 90, straight above gives 270, and straight right gives 360.
        final double result = Math.atan2(-deltaY, deltaX);

        return  (float) ((result < 0) ? Math.toDegrees(Math.abs(result))
                : Math.toDegrees(2 * Math.PI - result));

    }

    private android.graphics.Matrix getArrowRotationMatrix(RectF destBounds, float angle) {
        android.graphics.Matrix transformMatrix = new android.graphics.Matrix();
        transformMatrix.reset();

        // Centring the arrow on the origin lets postRotate turn it in place before it moves to the
        // clamped frame's centre.
        transformMatrix.postTranslate(-destBounds.width() / 2.0f, -destBounds.height() / 2.0f);

        transformMatrix.postRotate(angle);

        transformMatrix.postTranslate(destBounds.centerX(), destBounds.centerY());

        return transformMatrix;
    }


    private PointF getCanvasPosition(Canvas canvas, float[] finalMatrix) {
        float x;
        float y;
        // Elements 0, 1 and 3 are read as the projected x, y and w, and a non-zero w gets the
        // perspective divide. x in -0.5 to 0.5 maps left to right, so 0.2 with w 1 on a 1000-px
        // canvas gives 700; y is flipped so that larger values go up.
        if(finalMatrix[3] == 0.0f) {
            x = (finalMatrix[0] + 0.5f) * canvas.getWidth();
            y = (0.5f - finalMatrix[1]) * canvas.getHeight();
        }
        else {
            x = ((finalMatrix[0] / finalMatrix[3]) + 0.5f) * canvas.getWidth();
            y = (0.5f - (finalMatrix[1] / finalMatrix[3])) * canvas.getHeight();
        }
        // Half the marker width is subtracted so the marker straddles the projected x.
        return new PointF(x - markerBundleText.getWidth() / 2, y);
    }

    private android.graphics.Matrix getRotationMatrix(RectF destBounds, boolean isAddingToCenter){
        android.graphics.Matrix transformMatrix = new android.graphics.Matrix();
        transformMatrix.reset();

        // Order matters: centre the bitmap on the origin, scale by touch and pulse, rotate by the
        // negated azimuth, then move it to the frame centre. Translating first would scale and
        // rotate about the canvas origin instead.
        transformMatrix.postTranslate(-markerBundleText.getWidth() / 2, -markerBundleText.getHeight() / 2);

        float scale = isTouchedDown ? 1.4f : 1.0f;

        transformMatrix.postScale(scale * pulseScale, scale * pulseScale);

        transformMatrix.postRotate((float) Math.toDegrees(-azimuth));

        transformMatrix.postTranslate(destBounds.centerX(), destBounds.centerY());

        return transformMatrix;
    }

    /**
     * Hit-test rectangle in view coordinates, taken from the last draw's itemFrame; it does not
     * follow the pulse, touch enlargement or rotation.
     */
    private RectF getScaledFrame() {
        return new RectF(itemFrame.left * scaleFactorX,
                itemFrame.top * scaleFactorY,
                itemFrame.right * scaleFactorX,
                itemFrame.bottom * scaleFactorY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Consuming the DOWN is what lets this view receive the matching UP or CANCEL.
            case MotionEvent.ACTION_DOWN: {
                if(getScaledFrame().contains(event.getX(),event.getY())) {
                    isTouchedDown = true;
                    return true;
                }

                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Only UP fires the click; CANCEL just releases the marker. onClickListener must be
                // set before any touch lands on the marker.
                if(isTouchedDown) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        this.onClickListener.OnARItemClick();
                    }
                    isTouchedDown = false;
                    return true;
                }
            }
        }

        // A DOWN outside the marker ends up here, and so does an UP or CANCEL with no pressed
        // marker, which falls out of the switch.
        return super.onTouchEvent(event);
    }
}
