/*
 * Draws a horizontally centred row of square indicator drawables, one per page of a ViewPager,
 * with the selected drawable at the current page. setViewPager subscribes the indicator to adapter
 * and page changes on one pager at a time. The page count and row width are taken only in
 * onAdapterChanged, and the selected index in onPageSelected and onAdapterChanged. A pager that
 * already has its adapter when attached shows no dots until an adapter is set again.
 */
package it.ralvavan.chapapp.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import it.ralvavan.chapapp.R;
import it.ralvavan.chapapp.utils.Size;

public class GWPageIndicator extends View implements ViewPager.OnAdapterChangeListener, ViewPager.OnPageChangeListener{

    private int mCount = 0;
    private int mPosition = 0;

    /**
     * Total row width for the current count, used for centring. It is recomputed only on an
     * adapter change, so setBitmapWidth or setPadding take effect at the next one.
     */
    private float mWidth;

    private ViewPager mViewPager;
    private float mBitmapWidth;
    private float mPadding;

    private Drawable mUnselected;
    private Drawable mSelected;

    public GWPageIndicator(Context context) {
        super(context);
        init(context);
    }

    public GWPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GWPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    void init(Context context) {
        setUnselected(context.getResources().getDrawable(R.drawable.indicator_unselected));
        setSelected(context.getResources().getDrawable(R.drawable.indicator_selected));

        setBitmapWidth(Size.getPx(context , 8));
        setPadding(Size.getPx(context , 6));
    }

    public void setViewPager(ViewPager viewPager){
        // Listeners are removed from the previous pager first, so calling this again with the same
        // pager does not register twice.
        if(mViewPager != null) {
            mViewPager.removeOnAdapterChangeListener(this);
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        mViewPager.addOnAdapterChangeListener(this);
        mViewPager.addOnPageChangeListener(this);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With 3 pages, 8-px dots and 6-px gaps the row is 36 px wide; on a 360-px canvas it
        // starts at 162, with squares at x 162, 176 and 190, each from y 0.
        float start = (canvas.getWidth() / 2 - mWidth / 2);
        for (int i = 0; i < mCount; i++) {

            float xStart = start + i * (getBitmapWidth() + getPadding());
            if(mPosition == i) {
                getSelected().setBounds((int) xStart, 0,
                        (int) (xStart + getBitmapWidth()), (int) getBitmapWidth());
                getSelected().draw(canvas);
            } else{
                getUnselected().setBounds((int) xStart, 0,
                        (int) (xStart + getBitmapWidth()), (int) getBitmapWidth());
                getUnselected().draw(canvas);
            }
        }
    }

    @Override
    public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter oldAdapter,
                                 @Nullable PagerAdapter newAdapter) {
        mCount = newAdapter == null ? 0 : newAdapter.getCount();
        // With no pages the width becomes minus one padding, but the loop then draws nothing.
        mWidth = mCount * getBitmapWidth() + (mCount - 1) * getPadding();
        mPosition = viewPager.getCurrentItem();

        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        // Also taken from the pager when the adapter changes.
        mPosition  = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    public float getBitmapWidth() {
        return mBitmapWidth;
    }

    public void setBitmapWidth(float mBitmapWidth) {
        this.mBitmapWidth = mBitmapWidth;
    }

    public float getPadding() {
        return mPadding;
    }

    public void setPadding(float mPadding) {
        this.mPadding = mPadding;
    }

    public Drawable getUnselected() {
        return mUnselected;
    }

    public void setUnselected(Drawable mUnselected) {
        this.mUnselected = mUnselected;
        invalidate();
    }

    public Drawable getSelected() {
        return mSelected;
    }

    public void setSelected(Drawable mSelected) {
        this.mSelected = mSelected;
        invalidate();
    }
}
