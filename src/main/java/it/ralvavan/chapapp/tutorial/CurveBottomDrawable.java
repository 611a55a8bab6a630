package it.ralvavan.chapapp.tutorial;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Fills its bounds with one colour, the bottom edge bowed downwards in a curve.
 */
public class CurveBottomDrawable extends Drawable {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public CurveBottomDrawable(int color) {
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The straight sides end a tenth of the height above the bottom; the curve reaches the
        // bottom edge in the middle.
        float curveTop = bounds.bottom - bounds.height() / 10f;
        mPath.reset();
        mPath.moveTo(bounds.left, bounds.top);
        mPath.lineTo(bounds.right, bounds.top);
        mPath.lineTo(bounds.right, curveTop);
        mPath.quadTo(bounds.exactCenterX(), bounds.bottom + (bounds.bottom - curveTop), bounds.left, curveTop);
        mPath.close();
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
