/*
 * Limits how far a TextView's layout requests travel. Once it has been measured, and while
 * filtering is on and the visibility is unchanged, requestLayout remeasures with the last specs
 * and does nothing more unless the size changed. If the size changed, it asks the FreezeViewIf
 * parent to relay locally, or lays itself out again from its last origin. It also wraps a
 * selection action mode callback, tagging each mode with this view, and keeps a fake focus flag
 * that isFocused reports.
 */
package com.alrinor.colormeter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/*
	See if we can fix TextView resizing,
*/
public class MyTextView extends TextView implements ActionMode.Callback {
	private String TAG = "MyTextView";
	private static final int loglev = 0;	// 1 verbose
	private final void Logd(int lev, String msgFormat, Object ... args) {
		if (lev <= loglev) Log.d(TAG, String.format(msgFormat, args));
	}

	/**
	 * Field initialisers run after the TextView constructor, so any requestLayout made from it
	 * sees filter false and takes the normal path. mOnMeasure turns true at the first measure, and
	 * only after that can filtering apply.
	 */
	boolean mOnMeasure = false;
	int wmspec = 0, hmspec = 0;
	private boolean filter = true;		/* Filter out rules changes requiring remeasure */
	FreezeViewIf parent = null;
	ActionMode.Callback mAMCallback;
	/**
	 * Visibility seen at the last normal layout request; a change sends the next request up the
	 * tree as usual.
	 */
	int vis = getVisibility();
	/**
	 * Size seen by the last filtered remeasure; starting at 0, the first filtered remeasure always
	 * counts as a change.
	 */
	int w = 0, h = 0;
	private int lo_left, lo_top, lo_right, lo_bottom;
	private boolean mFakeFocus = false;

    public MyTextView(Context context) {
		super(context);
		construct(context);
    }
    
    public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		construct(context);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		construct(context);
	}

	private void construct(Context context) {
		int id = getId();
		if (id != View.NO_ID)
			TAG = "MyTextView." + getResources().getResourceEntryName(id);
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	public void invalidate() {
		Logd(1, "invalidate");
		super.invalidate();
	}

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Logd(1, "onMeasure w 0x%x h 0x%x",widthMeasureSpec,heightMeasureSpec);

		mOnMeasure = true;
		// The specs are kept so that requestLayout can remeasure without a parent pass.
		wmspec = widthMeasureSpec;
		hmspec = heightMeasureSpec;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Logd(1, "       w now 0x%x, h now 0x%x",getMeasuredWidth(), getMeasuredHeight());
	}

	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		Logd(1, "onLayout: changed %b left %d top %d right %d bot %d",changed,left,top,right,bottom);
		// The bounds are kept so that requestLayout can lay out again from the same top-left
		// corner.
		lo_left = left;
		lo_top = top;
		lo_right = right;
		lo_bottom = bottom;
		super.onLayout(changed, left, top, right, bottom);
    }

	public void setDoFilter(boolean state) {
		filter = state;
	}

	public void setReLayoutParent(FreezeViewIf v) {
		parent = v;
	}

	/* When filtering, remeasure in place and only relayout if the size changed */
	public void requestLayout() {
		int nvis = getVisibility();
		// The filtered path needs filtering on, the same visibility as before and at least one
		// earlier measure.
		if (filter && vis == nvis
		  && mOnMeasure ) {

			Logd(1, "requestLayout measure w 0x%x h 0x%x",wmspec,hmspec);
			super.onMeasure(wmspec, hmspec);
			int nw = getMeasuredWidth();
			int nh = getMeasuredHeight();
			Logd(1, " requestLayout, nw %d nh %d, ow %d oh %d",nw,nh,w,h);
			// When the size is the same, nothing is laid out and no request reaches the parent.
			if (w != nw || h != nh) {
				w = nw;
				h = nh;
				if (parent != null) {
					Logd(1, " requestLayout calling parent.localReLayout");
					parent.localReLayout();
				} else {
					// The new right and bottom are the last left and top plus the new size,
					// e.g. 100 + 50 = 150.
					int right = lo_left+nw;
					int bottom = lo_top+nh;
					Logd(1, " super.onLayout: left %d top %d right %d bot %d",lo_left, lo_top, right, bottom);
					super.onLayout(true, lo_left, lo_top, right, bottom);
				}
		    }

		} else {
			Logd(1, "requestLayout measure w 0x%x h 0x%x, calling super.requestLayout",wmspec,hmspec);
			// The current visibility is recorded so that later requests compare against it.
			vis = nvis;
			super.requestLayout();
		}

		Logd(1, "requestLayout done");
	}

	/* Set a selection action mode callback, with the mode tagged with this view */
	public void setTaggedSelectionActionModeCallback(ActionMode.Callback actionModeCallback) {
		mAMCallback = actionModeCallback;
		// Registers this view as the callback so that it can tag each mode before delegating to
		// the stored callback.
		super.setCustomSelectionActionModeCallback(this);
	}

	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Without a stored callback this returns false, so no action mode starts.
		boolean rv = false;
		if (mAMCallback != null) {
			mode.setTag(this);
			rv = mAMCallback.onCreateActionMode(mode, menu);
		}
		return rv;
	}

	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return mAMCallback != null ? mAMCallback.onPrepareActionMode(mode, menu) : true;
	}

	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return mAMCallback != null ? mAMCallback.onActionItemClicked(mode, item) : false;
	}

	public void onDestroyActionMode(ActionMode mode) {
		if (mAMCallback != null)
			mAMCallback.onDestroyActionMode(mode);
	}

	/* Set a fake focus state and report it as a window focus change */
	public void setFakeFocus(boolean val) {
		// Only a change is reported, through onWindowFocusChanged, as if the window focus had
		// changed.
		if (mFakeFocus != val) {
			mFakeFocus = val;
			onWindowFocusChanged(val);
		}
	}

	/* Report focus while fake focus is set */
	public boolean isFocused() {
		return mFakeFocus ? true : super.isFocused();
	}
	
}
