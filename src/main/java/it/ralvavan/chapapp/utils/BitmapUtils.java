/*
 * Static helpers for pictures with no state kept between calls. They scale a bitmap or drawable to
 * an exact size, encode to JPEG, and decode a uri or byte array in two passes: first the bounds
 * alone, then the pixels with a power-of-two sample size chosen by sampleSize. They also draw a
 * count onto the clustered marker.
 */
package it.ralvavan.chapapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;

import it.ralvavan.chapapp.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Scaling, decoding and encoding of pictures, and the bundle marker with its count.
 */
public class BitmapUtils {

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        // Scales to exactly width by height whatever the aspect ratio, with filtering on for
        // smoother results.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap resizeBitmap(int drawableRes, int width, int height, Context context) {
        // The full-size decoded resource is only an intermediate; just the scaled copy is
        // returned.
        return resizeBitmap(BitmapFactory.decodeResource(context.getResources(), drawableRes), width, height);
    }

    /**
     * JPEG bytes at full quality, as they are uploaded.
     */
    public static byte[] getBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 gives the largest JPEG output. Any transparency is dropped, because JPEG has
        // no alpha.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /**
     * Decodes the picture at the uri, sampled down by powers of two while it stays at least the
     * asked size.
     */
    public static Bitmap decodeSampledBitmapFromUri(Uri uri, int width, int height, Context context) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        // The stream is opened a second time below, because this decode consumes it.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        // The sample size comes from the real dimensions read in the first pass; see sampleSize
        // for a worked case.
        options.inSampleSize = sampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        // The second pass returns null when the data cannot be decoded; throwing keeps one failure
        // path, IOException, for callers.
        if (bitmap == null) {
            throw new IOException("Not a picture: " + uri);
        }
        return bitmap;
    }

    public static Bitmap decodeSampledBitmapFromBytes(byte[] bytes, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Same two-pass scheme as for a uri, except the array can be read twice without reopening
        // anything.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = sampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Doubles the sample size while halving once more would still leave both sides at least the
     * asked size; integer division applies. For example, 4000x3000 asked at 1000x700: 2000 and
     * 1500 pass, so 2; 1000 and 750 pass, so 4; 500 is below 1000, so the result is 4, decoding to
     * 1000x750.
     */
    static int sampleSize(BitmapFactory.Options options, int width, int height) {
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * The clustered marker with the number of chaps written in its middle.
     */
    public static Bitmap generateBundleBitmap(Context context, int count) {
        Bitmap marker = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_marker_clustered)
                .copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(marker);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(context.getResources().getColor(R.color.colorAccent));
        // 45 dp converted to pixels for the screen density.
        paint.setTextSize(Size.getPx(context, 45));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // Half of ascent plus descent shifts the baseline so the digits are centred vertically.
        // With ascent -40 and descent 10, the baseline sits 15 pixels below the middle.
        canvas.drawText(String.valueOf(count), marker.getWidth() / 2f,
                marker.getHeight() / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return marker;
    }
}
