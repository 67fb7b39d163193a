/*
 * Lets a LinearLayout measure shorter than an exact height its parent demands: onMeasure rewrites
 * an EXACTLY height spec as AT_MOST with the same size, then hands both specs to LinearLayout,
 * leaving width and other height modes unchanged.
 */
package com.alrinor.colormeter;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

/** LinearLayout that treats an exact height constraint as an upper bound,
 *  letting its content measure smaller than the given height.
 */
public class VLinearLayout extends LinearLayout {

    private static final String TAG = "VLinearLayout";
    /**
     * Logd prints only messages whose level is at or below this, so the level-1 traces in
     * onMeasure stay silent at 0.
     */
    private static final int loglev = 0;

    private static final void Logd(int lev, String fmt, Object... args) {
        if (lev <= loglev) {
            String msg = String.format(fmt, args);
            Log.d(TAG, msg);
        }
    }

    public VLinearLayout(Context context) {
        super(context);
    }

    public VLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {

        int hmode = MeasureSpec.getMode(heightMeasureSpec);
        int hsize = MeasureSpec.getSize(heightMeasureSpec);
        Logd(1,"############# onMeasure %s %s", MeasureSpec.toString(widthMeasureSpec), MeasureSpec.toString(heightMeasureSpec));

        if (hmode == MeasureSpec.EXACTLY) {
            // Adding works because the mode sits in the spec's top bits and the size below them:
            // EXACTLY 400 becomes AT_MOST 400.
            heightMeasureSpec = hsize + MeasureSpec.AT_MOST;
        }

        Logd(1,"              modified %s %s", MeasureSpec.toString(widthMeasureSpec), MeasureSpec.toString(heightMeasureSpec));

        super.onMeasure(widthMeasureSpec,heightMeasureSpec);


        Logd(1,"After super got measured %d %d", this.getMeasuredWidth(), this.getMeasuredHeight());
    }
}
