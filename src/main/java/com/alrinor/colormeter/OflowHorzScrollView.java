package com.alrinor.colormeter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;

/*
 * Support more or less transparent horizontal scrolling
 * inside our SortMeasView so that vertical scrolling
 * isn't locked out.
 */

public class OflowHorzScrollView extends HorizontalScrollView {

	private static final String TAG = "OflowHorzScrollView";
	
	private static final int loglev = 0;
	private static final void Logd(int lev, String msgFormat, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	float mLastX = 0.0f;
	float mLastY = 0.0f;
	private int mTouchSlopSquare;
	private SortMeasList mSMList;

	public OflowHorzScrollView(Context con) {
		super(con);
		construct(con);
	}

	public OflowHorzScrollView(Context con, AttributeSet attrs) {
		super(con, attrs);
		construct(con);
	}

	public OflowHorzScrollView(Context con, AttributeSet attrs, int defStyle) {
		super(con, attrs, defStyle);
		construct(con);
	}

	private void construct(Context con) {
		int touchSlop = ViewConfiguration.get(con).getScaledTouchSlop();
		// Kept squared so the move test can compare squared distances without a square root; a
		// slop of 8 px gives 64.
		mTouchSlopSquare = touchSlop * touchSlop;
	}

	public void setSMList(SortMeasList sml) {
		mSMList = sml;
	}

	/*
	 * Return true if this is a move event in a direction
	 * in which we can still scroll.
	 */
	private boolean isScrollable(MotionEvent ev) {
		boolean ret = false;

		View child = getChildAt(0);
		if (child != null) {
			int scrollX = getScrollX();
			int childWidth = child.getWidth();
			int aWidth = getWidth() - (getPaddingLeft() + getPaddingRight());
			Logd(1, "    delX = %f, mScrollX = %d, childWidth %d, aWidth %d", 
				ev.getX(0) - mLastX, 
				scrollX, childWidth, aWidth);
			// Only a child wider than the padded width can scroll; otherwise every move counts as
			// not scrollable and is never passed to the superclass.
			if (childWidth > aWidth) {
				int action = ev.getActionMasked();
				if (action != MotionEvent.ACTION_MOVE) {
					ret = false;
				} else if (ev.getX(0) < mLastX
				    && scrollX < childWidth - aWidth) {
					ret = true;	// We are scrolling left, not all the way, do it
				} else if (ev.getX(0) > mLastX
				    && scrollX > 0) {
					ret = true;	// We are scrolling right, not all the way, do it
				} else {
					ret = false;
				}
			}
		}

		Logd(1, "    isScrollable() returning %b", ret);

		return ret;
	}

	public boolean onTouchEvent(MotionEvent ev) {

		boolean rv;
		// Tested before mLastX is updated, so direction is relative to the previous event.
		boolean isScroll = isScrollable(ev);

		Logd(1, "    onTouchEvent(): %s", Log.Event(ev));
		int action = ev.getActionMasked();

		if (action == MotionEvent.ACTION_MOVE && isScroll == false) {
			// Stop any scrolling that might be in progress in parent scroller
			Logd(1, "    onTouchEvent() didn't scroll");
			MotionEvent evc = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
			// The cancel goes to the superclass only; returning false afterwards leaves the move
			// to enclosing views.
			super.onTouchEvent(evc);
			evc.recycle();
			rv = false;

		} else {
			// Pass event to parent
			MotionEvent evc = MotionEvent.obtain(ev);
			rv = super.onTouchEvent(evc);
			evc.recycle();
			Logd(1, "    onTouchEvent() super returns %b", rv);

			if (action == MotionEvent.ACTION_MOVE && mSMList != null) {
				// Check if we moved far enough
				int del_x = (int)(mLastX - ev.getX());
				int del_y = (int)(mLastY - ev.getY());
				int distance = del_x * del_x + del_y * del_y;
				if (distance > mTouchSlopSquare) {
					mSMList.childScroll();
				} else {
					Logd(1, "    onTouchEvent() movement too small to notify");
				}
			}
		}

		Logd(1, "    onTouchEvent() returns %b", rv);

		// Recorded after every event, including refused moves, so the next direction test compares
		// against the latest finger position.
		mLastX = ev.getX(0);
		mLastY = ev.getY(0);

		return rv;
	}
}
