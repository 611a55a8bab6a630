/*
 * Custom view that draws a white oval with a drop shadow, inset from its bounds, and, when text is
 * set, a bold centred label in the accent colour on top.
 */
package it.ralvavan.chapapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import it.ralvavan.chapapp.utils.Size;

public class ShadowCircleLabel extends View {

    Paint mPaint, mTextPaint;
    RectF mRect;
    int mShadowSize;
    String mText;

    public ShadowCircleLabel(Context context) {
        super(context);
        init();
    }

    public ShadowCircleLabel(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShadowCircleLabel(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        mRect = new RectF();
        // Shadow radius from Size.getPx(10). The oval is inset by twice this on each side so the
        // shadow fits inside the view.
        mShadowSize = Size.getPx(getContext(), 10);
        mTextPaint = new Paint();
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setTextSize(Size.getPx(getContext(), 90));
        mTextPaint.setColor(getContext().getResources().getColor(R.color.colorAccent));
        mTextPaint.setAntiAlias(true);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        // The shadow is blurred by mShadowSize, offset right by a third of it and down by the full
        // amount. Example: a 30 px size gives a 10 px right offset and a 30 px downward one.
        mPaint.setShadowLayer(mShadowSize, mShadowSize/3, mShadowSize, getResources().getColor(R.color.shadowColor));

        // A shadow layer on shapes other than text is drawn only in software on most API levels,
        // hence the software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, mPaint);
        }
    }

    public String getText() {
        return mText;
    }

    /**
     * invalidate schedules onDraw so the new text appears.
     */
    public void setText(String mText) {
        this.mText = mText;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
        // Example: a 200 by 200 view with a 30 px shadow gets an oval spanning 60 to 140 on each
        // axis.
        mRect.inset(mShadowSize * 2, mShadowSize * 2);
        canvas.drawOval(mRect, mPaint);
        if (mText != null) {
            // Centred horizontally. The baseline sits below the middle by a third of the text
            // size, so with a text size of 270 px it drops by 90 px and the glyphs look vertically
            // centred.
            canvas.drawText(mText, canvas.getWidth() / 2, (canvas.getHeight()/2 + Size.getPx(getContext(), 90)/3) , mTextPaint);
        }
    }
}
