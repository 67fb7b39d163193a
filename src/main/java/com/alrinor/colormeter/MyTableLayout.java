/*
 * Caches its measured size and the specs it was measured with, reusing that size for identical
 * specs while freeze is true, which is the default. Each layout records its bounds, and the first
 * frozen layout pins the LinearLayout params to the laid-out pixel size. A child MyTextView can
 * call localReLayout through FreezeViewIf to remeasure and relay the table with the stored specs
 * and bounds. unfreeze clears the cache and restores the params.
 */
package com.alrinor.colormeter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;

/*
	TableLayout that, while frozen, returns the previously measured width
	and height when measured again with the same MeasureSpecs, and fixes
	its layout params to the size from its first layout.
*/
public class MyTableLayout extends TableLayout implements FreezeViewIf {
	/**
	 * Replaced in construct with the view's resource entry name when it has an id.
	 */
	private String TAG = "FreezeTableLayout";
	private static final int loglev = 0;	// 1 verbose
	private final void Logd(int lev, String msgFormat, Object ... args) {
		if (lev <= loglev) Log.d(TAG, String.format(msgFormat, args));
	}

	private LinearLayout.LayoutParams mLp;
	private int oWidth, oHeight;
	private boolean freeze = true;

	/**
	 * -1 means no specs are cached; w and h are the size measured with wms and hms.
	 */
	int wms = -1;
	int hms = -1;
	int w = 0;
	int h = 0;
	private int lo_left, lo_top, lo_right, lo_bottom;

	public MyTableLayout(Context context) {
		super(context);
		construct(context);
	}

	public MyTableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		construct(context);
	}

	private void construct(Context context) {
		// getId is set from the attributes during the super constructor, so only the attribute
		// constructor can produce the named tag.
		int id = getId();
		if (id != View.NO_ID)
			TAG = "TableLayout." + getResources().getResourceEntryName(id);
	}

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Logd(1, "onMeasure w %s h %s", View.MeasureSpec.toString(widthMeasureSpec),
		              View.MeasureSpec.toString(heightMeasureSpec));

		// Identical specs while frozen reuse the cached size, and the children are not measured
		// again; any other specs measure fully and refresh the cache.
		if (freeze && wms != -1 && hms != -1
		  	&& wms == widthMeasureSpec && hms == heightMeasureSpec) {

			setMeasuredDimension(w, h);

		} else {

			wms = widthMeasureSpec;
			hms = heightMeasureSpec;
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			w = getMeasuredWidth();
			h = getMeasuredHeight();
			Logd(1, "       now  w 0x%x h 0x%x", w, h);
    	}
	}

	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		Logd(1, "onLayout: changed %b left %d top %d right %d bot %d",changed,left,top,right,bottom);
		lo_left = left;
		lo_top = top;
		lo_right = right;
		lo_bottom = bottom;
		super.onLayout(changed, left, top, right, bottom);
		if (freeze && mLp == null) {
			// The cast requires the parent to give this view LinearLayout params.
			mLp = (LinearLayout.LayoutParams)getLayoutParams();
			Logd(1, "  got layout width 0x%x, height 0x%x",mLp.width, mLp.height);
			oWidth = mLp.width;
			oHeight = mLp.height;
			mLp.width = getWidth();
			mLp.height = getHeight();
			Logd(1, "  set to %d x %d",mLp.width, mLp.height);
		}
    }

	/* Remeasure and relayout with the last specs and bounds */
	public void localReLayout() {
		Logd(1, "  got localReLayout call");
		// Calls the super methods directly, skipping the size cache and the pinning, with the
		// specs and bounds from the last onMeasure and onLayout.
		super.onMeasure(wms, hms);
		super.onLayout(true, lo_left, lo_top, lo_right, lo_bottom);
	}

	public void setFreeze(boolean f) {		/* Freeze size while set */
		freeze = f;
	}

	public void unfreeze() {		/* Unfreeze */
		// Clearing the specs forces the next onMeasure to measure fully.
		hms = -1;
		wms = -1;
		if (mLp != null) {
			mLp.width = oWidth;
			mLp.height = oHeight;
			mLp = null;
		}
	}

}
