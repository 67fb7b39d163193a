package com.alrinor.colormeter;

import android.app.Fragment;
import android.view.View;

import java.util.LinkedList;

/**
 * Holds a fragment's share of the screen as width and height fractions, plus the autoscaled view
 * records that are updated when that share changes.
 */
public class SplitFrag {

	private static final String TAG = "SplitFrag";
	private static final int loglev = 0;
	private static final void Logd(int lev, String msgFormat, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	private Fragment frag = null;
	/**
	 * 1.0 means the full screen dimension.
	 */
	private float wsplit = 1.0f, hsplit = 1.0f;

	public float mScale = 0.0f;			/* 0.0 = auto, or explicit 1.0 or .5 etc. */
	public float mWidth = nsval, mHeight = nsval;
	public int mMeasuredWidth = 0, mMeasuredHeight = 0;
	public int mScaleMode = SCALE_UNKNOWN;
	public boolean mLayoutLandscape = false;
	public float mAspectRatio = 0.7f;
	public float mDefMaxRatio = 1.0f;
	public boolean mAllSqrt = false;
	
	public static final int SCALE_UNKNOWN = 0;
	public static final int SCALE_WIDTH = 1;
	public static final int SCALE_HEIGHT = 2;
	public static final int SCALE_WIDTHORHEIGHT = 3;
	/**
	 * Marker that mWidth/mHeight are unset. clear() restores it.
	 */
	private static final float nsval = -5000.0f;		/* "not-set" value for mWidth/mHeight */

	private boolean inited = false;
	private float mDip2PixVal;
	private float mSip2PixVal;		/* SP scale to pixel conversion */
	private float mSip2DipVal;		/* SP scale to DIP conversion */

	LinkedList<AutoScaleFactory.ASLoutRecord> mRecList;

	SplitFrag(Fragment pfrag) {
		frag = pfrag;
		mRecList = new LinkedList<AutoScaleFactory.ASLoutRecord>();
	}

	public void clear() {
		Logd(1, "clear");
		mRecList.clear();
		mWidth = nsval;
		mHeight = nsval;
		inited = false;
	}
	
	/**
	 * Runs lazily, since resources need an attached fragment. E.g. density 3.0 and scaledDensity
	 * 3.3 give SIP2DIP 1.1.
	 */
	private void init() {
		mDip2PixVal = frag.getResources().getDisplayMetrics().density;
		mSip2PixVal = frag.getResources().getDisplayMetrics().scaledDensity;
		mSip2DipVal = mSip2PixVal / mDip2PixVal;
		Logd(1, "density = %f, scaledDensity = %f, SIP2DIP = %f", mDip2PixVal, mSip2PixVal, mSip2DipVal);
		inited = true;
	}

	public final float sip2Dip(float sip) {
		return sip * mSip2DipVal;
	}

	public final float sip2Pix(float sip) {
		return sip * mSip2PixVal;
	}

	public final float dip2PixF(float dip) {
		return dip * mDip2PixVal;
	}

	/**
	 * Rounds half up: 10 dp at density 1.55 gives 15.5, so 16. dip2PixD gives 15 and dip2PixU
	 * gives 16.
	 */
	public final int dip2Pix(float dip) {
		return (int)Math.floor(dip * mDip2PixVal + 0.5f);
	}

	public final int dip2PixU(float dip) {
		return (int)Math.ceil(dip * mDip2PixVal);
	}

	public final int dip2PixD(float dip) {
		return (int)Math.floor(dip * mDip2PixVal);
	}

	/* Set fragments width and height percentages */
	public void setFragSplit(float widthp, float heightp) {
		wsplit = widthp;
		hsplit = heightp;
		// Takes effect at once on all registered views.
		updateViews();
	}

	/* Get fragments width and height percentages */
	public float getWidthP() { return wsplit; }
	public float getHeightP() { return hsplit; }

	/* Get fragments width and height in dp */
	public float getFragSplitWidth() {
		// E.g. screenWidthDp 800 with split 0.5 gives 400 dp.
		return frag.getResources().getConfiguration().screenWidthDp * wsplit;
	}
	public float getFragSplitHeight() {
		return frag.getResources().getConfiguration().screenHeightDp * hsplit;
	}

	/* Current width or height, assuming we are not initially scaling to realize larger screen estate. */
	public static float width(Fragment f) {
		float width;
		if (SplitFragIf.class.isInstance(f)) {
			width = ((SplitFragIf)f).getSplitFrag().getFragSplitWidth();
		} else {
			width = f.getResources().getConfiguration().screenWidthDp;
		}
		return width;
	}
	public static float height(Fragment f) {
		float height;
		if (SplitFragIf.class.isInstance(f)) {
			height = ((SplitFragIf)f).getSplitFrag().getFragSplitHeight();
		} else {
			height = f.getResources().getConfiguration().screenHeightDp;
		}
		return height;
	}

	/* Copy the split settings from src to dst */
	public static void copyFragSplit(SplitFragIf dst, SplitFragIf src) {
		dst.getSplitFrag().setFragSplit(src.getSplitFrag().getWidthP(), src.getSplitFrag().getHeightP());
	}
	
	/* The following is to allow views within the fragment
	 * to be scaled to match the views area, and thus fragment
	 * scaling.
	 */

	/* Register a view that requires this fragment for scaling. */
	public void addRec(AutoScaleFactory.ASLoutRecord rec) {
		mRecList.add(rec);
		Logd(1, "addRec frag %s view %s#%x, count = %d", frag.getClass().getSimpleName(), 
			rec.mView.getClass().getSimpleName(), rec.mView.hashCode(), mRecList.size());
	}

	public void delRec(AutoScaleFactory.ASLoutRecord rec) {
		mRecList.remove(rec);
	}

	/* Update all the scaled views because this fragments size has changed */
	public void updateViews() {
		Logd(1, "updateViews");
		// While detached nothing is updated and init stays deferred.
		if (frag.getActivity() == null) {
			Logd(1, "Not attached to Activity");
			return;
		}
		if (inited == false)
			init();

		if (mRecList.size() > 0) {
			mWidth = frag.getResources().getConfiguration().screenWidthDp * wsplit;
			mHeight = frag.getResources().getConfiguration().screenHeightDp * hsplit;
			SortMeasList sml = null;
			for (AutoScaleFactory.ASLoutRecord rec : mRecList) {
				// Only the last SortMeasList not created during inflation is used, after all
				// records are updated.
				if (rec.onInflate == false && SortMeasList.class.isInstance(rec.mView)) {
					sml = (SortMeasList)rec.mView;
				}
				rec.update();
			}
			/* Hack to use them now */
			if (sml != null) {
				Logd(3, "Calling SortMeasList.useLayoutParameters");
				sml.useLayoutParameters();
			}
		} else {
			Logd(1, "mRecList count = %d", mRecList.size());
		}
	}

	/* Update the single given scaling view because
	 * this fragments size has changed
	 */
	public void updateView(AutoScaleFactory.ASLoutRecord rec) {
		// Unlike updateViews, this has no attachment check, so the fragment must be attached.
		if (inited == false)
			init();
		mWidth = frag.getResources().getConfiguration().screenWidthDp * wsplit;
		mHeight = frag.getResources().getConfiguration().screenHeightDp * hsplit;
		rec.update();
	}

	/**
	 * Runs at most once, while the measured size is still zero. It needs at least one record. It
	 * updates at scale 0.5 and then 1.0 inside a fixed box, leaving mScale back at 0 (auto). The
	 * landscape box is 961 x 528.
	 */
	private void compFragScaling() {
		View fview;

		if (mMeasuredWidth != 0 || mMeasuredHeight != 0)
			return;

		/* Compute scale nessesary per fragment */
		fview = mRecList.getFirst().mView.getRootView();

		/* Pick some view size */
		if (mLayoutLandscape == false) {
			mWidth = 600.0f;
			mHeight = 880.0f;
		} else {
			/* Half of a 1922 x 1056 HDTV rectangle */
			mWidth = (float)Math.floor(1922.0/2.0);
			mHeight = (float)Math.floor(1056.0/2.0);
		}
		mScale = 0.5f;
		for (AutoScaleFactory.ASLoutRecord rec : mRecList) {
			rec.update();
		}
		mScale = 0.0f;

		fview.measure(
				View.MeasureSpec.makeMeasureSpec((int)mWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec((int)mHeight, View.MeasureSpec.AT_MOST));
		Logd(1, "~1 view %s has .5 x measured w %d h %d", fview.toString(), fview.getMeasuredWidth(), fview.getMeasuredHeight());

		mScale = 1.0f;
		for (AutoScaleFactory.ASLoutRecord rec : mRecList) {
			rec.update();
		}

		mScale = 0.0f;

		// Forces the second measure to redo the layout.
		fview.forceLayout();
		fview.measure(
				View.MeasureSpec.makeMeasureSpec((int)mWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec((int)mHeight, View.MeasureSpec.AT_MOST));
		

		mMeasuredWidth = fview.getMeasuredWidth();
		mMeasuredHeight = fview.getMeasuredHeight();
		Logd(1, "~1 view %s has measured w %d h %d", fview.toString(),fview.getMeasuredWidth(), fview.getMeasuredHeight());
	}
}
