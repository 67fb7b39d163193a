/*
 * An EditText that adapts number entry to the locale's decimal separator, can make the enter key
 * fire the editor action, and hands paste and focus changes to registered callbacks. Measure and
 * layout calls record their arguments. This lets requestLayout, while filtering is on, re-measure
 * in place and re-lay out only when the measured size changes, either through a FreezeViewIf
 * parent or by laying itself out again. The filtered path needs onMeasure to have run once; until
 * then, or when visibility changes or filtering is off, requests go to the normal layout pass.
 */
package com.alrinor.colormeter;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormatSymbols;

public class MyEditText extends EditText {

    private static final int loglev = 0;
    /**
     * Replaced in construct with a name ending in the view's resource entry name when the view has
     * an id.
     */
    private String TAG = "MyEditTExt";

    private Boolean mMultiLineDone = false;

    private final void Logd(int lev, String msgFormat, Object... args) {
        if (lev <= loglev)
            Log.d(TAG, String.format(msgFormat, args));
    }

    public MyEditText(Context context) {
        super(context);
        construct(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct(context);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        construct(context);
    }

    private void construct(Context context) {
        int id = getId();
        if (id != NO_ID)
            TAG = "MyEditText."+getResources().getResourceEntryName(id);

        checkDecimalSeparator();
    }

    @Override
    public void setInputType(int type) {
        super.setInputType(type);
        checkDecimalSeparator();
    }

    /**
     * For decimal input in a locale whose separator is not '.', a DigitsKeyListener is swapped for
     * one accepting both '.' and ','. It is re-run from setInputType because setting the type
     * installs a new key listener.
     */
    private void checkDecimalSeparator() {
        if ((getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0) {
            DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            if (dfs.getDecimalSeparator() != '.'
                    && DigitsKeyListener.class.isInstance(getKeyListener())) {
                if ((getInputType() & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0) {
                    // Signed Decimal
                    setKeyListener(DigitsKeyListener.getInstance("0123456789-.,"));
                } else {
                    // Unsigned Decimal
                    setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
                }
            }
        }
    }

    /**
     * Set state of Multi line support on field.
     * This turns off the newline character, and generates some action.
     * Should correspond to whether we have sufficient room on the screen for
     * multi-line input or not.
     */
    public void setMultiLineDone(boolean state) {
        mMultiLineDone = state;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);

        // super has already filled outAttrs, so clearing the flag here overrides what the base
        // class set.
        if (mMultiLineDone) {
            // Clear the no-enter-action flag, so that enter executes
            // the action rather than generating a newline.
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        
        return conn;
    }

    @Override
    public void invalidate() {
        Logd(1, "invalidate");
        super.invalidate();
    }

    // Find measure braindamage - it is not called on resize ?
    boolean mOnMeasure = false;
    int wmspec = 0;
    int hmspec = 0;

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Logd(1, "onMeasure w 0x%x h 0x%x", widthMeasureSpec, heightMeasureSpec);
        // The recorded specs are reused by requestLayout to re-measure without a parent pass.
        mOnMeasure = true;
        wmspec = widthMeasureSpec;
        hmspec = heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Logd(1, "       w now 0x%x, h now 0x%x", getMeasuredWidth(), getMeasuredHeight());
    }

    // Find layout braindamage - it is not called on resize ?
    private int lo_left, lo_top, lo_right, lo_bottom;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        Logd(1, "onLayout: changed %b left %d top %d right %d bot %d",
                changed, left, top, right, bottom);

        // Kept so requestLayout can lay the view out again from the same left and top.
        lo_left = left;
        lo_top = top;
        lo_right = right;
        lo_bottom = bottom;

        super.onLayout(changed, left, top, right, bottom);
    }


    /**
     * Field initialisers run after the EditText constructor, so any requestLayout issued inside it
     * sees filter as false and takes the normal path.
     */
    private boolean filter = true;

    public void setDoFilter(boolean state) {
        filter = state;
    }

    // Hmm. Not sure about this, it seems that when we resize
    // a text box, it ends up calling requestLayout() before
    // doing a measure (again), so we use to updated sizes, and re-layout.
    FreezeViewIf parent = null;

    public void setReLayoutParent(FreezeViewIf v) {
        parent = v;
    }

    /**
     * Visibility last seen by requestLayout; a change forces a normal layout request, so the
     * parent can account for the view appearing or vanishing.
     */
    int vis = this.getVisibility();

    /**
     * Last size produced by the filtered path; starting at 0 means the first filtered call with a
     * non-zero size triggers a re-layout.
     */
    int w = 0;
    int h = 0;

    @Override
    public void requestLayout() {

        int nvis = this.getVisibility();
        if (!filter
                || vis != nvis
                || !mOnMeasure)
        {
            Logd(1, "requestLayout calling super, measure w 0x%x h 0x%x", wmspec, hmspec);
            vis = nvis;
            super.requestLayout();

        } else {
            Logd(1, "requestLayout measure w 0x%x h 0x%x", wmspec, hmspec);
            // Re-measures with the last specs from onMeasure instead of asking the parent for a
            // new pass.
            super.onMeasure(wmspec, hmspec);
            int nw = getMeasuredWidth();
            int nh = getMeasuredHeight();

            Logd(1, " requestLayout nw %d nh %d, ow %d oh %d", nw, nh, w, h);

            if (w != nw || h != nh) {
                w = nw;
                h = nh;

                // A registered parent handles the re-layout itself, and no local layout is done.
                if (parent != null) {
                    Logd(1, " requestLayout calling parent.localReLayout");
                    parent.localReLayout();

                } else {

                    // Fix for Android braindamage :-(
                    // We need to add the bottom offset to the height
                    int bot;
                    int rig;
                    // Worked case: laid out with right 300 and bottom 80, a new measure of 200 by
                    // 50 gives onLayout a right of 500 and a bottom of 130.
                    rig = lo_right + nw;
                    bot = lo_bottom + nh;

                    Logd(1, " super.onLayout: left %d top %d right %d bot %d",
                            lo_left, lo_top, rig, bot);
                    super.onLayout(true, lo_left, lo_top, rig, bot);
                }
            }
        }
        Logd(1, "requestLayout done");

    }

    // Command paste intercept 
    private PasteText pasteCallback = null;

    public interface PasteText {
        boolean doPasteText(TextView v);
    }

    public void setPasteHandler(PasteText cbhandler) {
        pasteCallback = cbhandler;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste && pasteCallback != null) {
            // The handler's result is returned and the base paste is skipped, so the handler must
            // insert any text itself.
            return pasteCallback.doPasteText(this);
        }
        return super.onTextContextMenuItem(id);
    }

    // Focus interception
    public interface FollowFocus {
        void focusCallback(TextView v, int id);
    }

    private FollowFocus mFocusCallback = null;
    int mFocusIx = 0;

    public void setFollowFocusHandler(FollowFocus cbhandler, int ix) {
        mFocusCallback = cbhandler;
        mFocusIx = ix;
    }

    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Runs on both gaining and losing focus, after the base handling, and passes the index
        // given at registration.
        if (mFocusCallback != null) {
            mFocusCallback.focusCallback(this, mFocusIx);
        }
    }
}
