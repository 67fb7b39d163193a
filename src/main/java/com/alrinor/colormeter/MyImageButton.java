/*
 * An ImageButton whose current touch gesture can be abandoned: after setCancel, each incoming
 * event until the next ACTION_DOWN is replaced by a synthetic ACTION_CANCEL.
 */
package com.alrinor.colormeter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class MyImageButton extends ImageButton {

    private static final int loglev = 0;
    private String TAG = "MyImageButton";

    private final void Logd(int lev, String msgFormat, Object... args) {
        if (lev <= MyImageButton.loglev)
            Log.d(TAG, String.format(msgFormat, args));
    }

    private boolean mCancel = false;

    public MyImageButton(Context context) {
        super(context);
        construct(context);
    }

    public MyImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct(context);
    }

    public MyImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        construct(context);
    }

    private void construct(Context context) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        Logd(3, "dispatchTouchEvent(): %s", Log.Event(ev));

        int action = ev.getActionMasked();

        // Clearing the flag on ACTION_DOWN, before the check, lets each new gesture start
        // normally.
        if (action == MotionEvent.ACTION_DOWN)
            mCancel = false;

        if (mCancel) {
            Logd(3, "cancelling this event");
            // The cancel event is built with zero times and position, dispatched in place of the
            // real one, and recycled once dispatch returns.
            MotionEvent tev = MotionEvent.obtain(
                    0, 0, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
            boolean result =  super.dispatchTouchEvent(tev);
            tev.recycle();
            return result;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    public void setCancel() {
        Logd(3, "cancelling future events");
        // Takes effect from the next dispatched event onward.
        mCancel = true;
    }
}
