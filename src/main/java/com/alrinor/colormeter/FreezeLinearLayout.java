package com.alrinor.colormeter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * LinearLayout that, once laid out, can pin its layout params width/height to its actual pixel
 * size and later restore them. It also records its last measure specs and layout bounds so it can
 * redo its own layout without the parent.
 */
public class FreezeLinearLayout extends LinearLayout
                                implements FreezeViewIf {
    private static final String TAG = "FreezeLL";
    private static final int loglev = 0;

    // Verbosity levels:
    // loglev 0 - Errors & Results + higher
    // loglev 1 - Major events, Function Entry + higher
    // loglev 2 - Major sub events + higher
    // loglev 3 - Fine details + higher

    private final void Logd(int lev, String msgFormat, Object... args) {
        if (lev <= loglev) {
            // Only reached when logging is on. The view then needs a resource id, since the tag is
            // built from its resource name.
            String name = getResources().getResourceName(getId());
            Log.d(TAG + ":" + name.substring(name.lastIndexOf("/") + 1), String.format(msgFormat, args));
        }
    }

    /**
     * Defaults to true, so the first layout pins the size unless setFreeze(false) is called before
     * it.
     */
    private boolean freeze = true;

    /**
     * Original layout params values restored by unfreeze(). They may be the negative
     * MATCH_PARENT/WRAP_CONTENT constants, not pixels.
     */
    private int oWidth, oHeight;

    // memory for measure
    private int wms = -1;
    /**
     * Stays -1 until the first onMeasure records real specs.
     */
    private int hms = -1;

    // memory for layout
    private int lo_left, lo_top, lo_right, lo_bottom;

    private boolean reMeasure = false;
    private int reW, reH;
    private ViewGroup.LayoutParams reLp = null;

    /**
     * Non-null exactly while the size is pinned. It also marks "already pinned", so a later layout
     * can't record the pinned pixels as the original size.
     */
    private LayoutParams mLp;

    public FreezeLinearLayout(Context context) {
        super(context);
    }

    public FreezeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FreezeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Logd(1, "onMeasure got w: %s h: %s", MeasureSpec.toString(widthMeasureSpec), MeasureSpec.toString(heightMeasureSpec));

        // record the measure spec for a possible layout forcing
        wms = widthMeasureSpec;
        hms = heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // extra measure was asked
        if (reMeasure) {
            Logd(1,"re-measuring with w: %s h: %s", MeasureSpec.toString(widthMeasureSpec), MeasureSpec.toString(heightMeasureSpec));
            // w/h were modified, change back
            if (reLp != null) {
                reLp.width = reW;
                reLp.height = reH;
                reLp = null;
            }
            reMeasure = false; // loop break!
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Logd(1, "onLayout() changed %b, left %d, top %d, right %d, bottom %d", changed, left, top, right, bottom);

        // record the layout spec for a possible forced re-layout
        lo_left = left;
        lo_top = top;
        lo_right = right;
        lo_bottom = bottom;
        super.onLayout(changed, left, top, right, bottom);

        // if asked to freeze, remember our layout params w/h
        // and pin them to the current actual w/h
        if (freeze && mLp == null) {
            // LayoutParams here is LinearLayout.LayoutParams, so the parent must supply that type
            // or the cast throws.
            mLp = (LayoutParams)getLayoutParams();
            // Hex, since MATCH_PARENT and WRAP_CONTENT show as 0xffffffff and 0xfffffffe.
            Logd(1,"  got layout width 0x%x, height 0x%x", mLp.width, mLp.height);
            oWidth = mLp.width;
            oHeight = mLp.height;
            mLp.width = getWidth();
            mLp.height = getHeight();
            Logd(1,"  set to %d x %d", mLp.width, mLp.height);
        }
    }

    // interface calls
    public void setFreeze(boolean frozen) {
        // Affects only later layouts. It does not release a size already pinned; unfreeze() does
        // that.
        freeze = frozen;
    }

    /**
     * No-op when not pinned. While freeze is still true, the next layout pins the size again.
     */
    public void unfreeze() {
        if (mLp != null) {
            mLp.width = oWidth;
            mLp.height = oHeight;
            mLp = null;
        }
    }

    /**
     * Calls the LinearLayout measure and layout directly with the recorded values. The parent is
     * not involved, the recorded values are not updated, and no pending re-measure is consumed.
     */
    public void localReLayout() {
        Logd(1, "  localReLayout call, width %d - %d, height %d - %d", lo_left, lo_right, lo_top, lo_bottom);
        super.onMeasure(wms, hms);
        super.onLayout(true, lo_left, lo_top, lo_right, lo_bottom);
    }

    // ask for another measure pass on the next onMeasure,
    // restoring the given layout params w/h before it
    public void localReMeasure(ViewGroup.LayoutParams lp, int w, int h) {
        Logd(1, "  localReMeasure set to true");
        reMeasure = true;
        reLp = lp;
        reW = w;
        reH = h;
    }
}
