package com.alrinor.colormeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;

// Control that implements a horizontal dial

public class HorizDial extends HorizontalScrollView implements ActionMode.Callback, Handler.Callback {
	private static final String TAG = "HorizDial";

	private static final int loglev = 0;

	/**
	 * Only calls with lev <= loglev are formatted and logged, so with loglev at 0 the level 1 to 3
	 * calls in this class print nothing.
	 */
	private static final void Logd(int lev, String msgFormat, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	// An item to place in the dial
	public static class Detent {
		public float value;		// Item value
		public String name;		// Item name
		public String aname;	// Alternate name
		public boolean def;		// True if this is the default value
		public float c;			// center location
		public float w;			// 1/2 the display width

		public int csx;			// First character index of item in mItems text
		public int cex;			// End character index (exclusive) of item in mItems text

		/**
		 * Set by createItems. The search and interpolation code needs ivalue to be monotonic in
		 * list index: increasing, or decreasing when mNeg.
		 */
		private float ivalue;	// internal value of item (ln(value)) if mLog

		Detent(String pname, float pval) {
			name = pname;
			aname = pname;
			value = pval;
			def = false;
		}

		Detent(String pname, String paname, float pval, boolean pdef) {
			name = pname;
			aname = paname;
			value = pval;
			def = pdef;
		}
	}

	private ArrayList <Detent> mList = null;

	// Callback interface to be invoked when the current item changes
	// or a new value is set.
	// Note the callbackIndex is passed from the enclosing class to
	// allow the same callback to be used for multiple HorizDial instances,
	// and find out which one it was that called back.
	public interface ValueChange {
		// callbackIndex is the callbackIndex that was passed to setCallback()
		// so that one callback can be used for more than one HorizDial if
		// desired. val is the user visible value.
		// detenting is true if it results from a scroll detent.
		public void HDupdate(int callbackIndex, float val, boolean setting, boolean detenting);
	}
	private ValueChange changeCallback;	// Value change callback

	int mCurX = -1;			// The current scroll X position. -1 = unset
	int mCurIx = -1;		// ix of closest element
	int mCurI0 = -1;		// ix of lower bound of interpolated region
	float mCurVal = -1e6f;  // Current value (may be interpolated outside detents)
	float mCurCVal = -1e6f; // Current detent closest value (ivalue)
	boolean mAtLimit = false;	// True if position is beyond the end detents
	int mDefIx = -1;		// ix of the default item
	/**
	 * -1e6f means no deferred value. onLayout applies the value as a nearest detent once the item
	 * text has its expected width.
	 */
	float mLastSetVal = -1e6f; // Last external SetVal we couldn't implement

	private SortMeasList mSMList;

	private boolean mAlternate = false; // If true, using alternate [initialized by setList()]
	private boolean mNeg = false;		// If true, values are negative [initialized by setList()]
	private boolean mLog = false;		// If true, values are logarithmic [initialized by setList()]

	private MyTextView mItems;	// Dial item container
	private Paint mPaint;		// Line drawing object for item box
	private Path mPath;

	private float mDip2PixVal;
	private float mHWidth = 0.0f;		// CTR to edge half width [pix] (Used for detecting change)
	private float mLMarg = 0.0f;		// Left margin width [pix]
	private float mSWidth;				// Expected inner scoller width [pix]

	private float mSpWidth = 0.0f;		// Avg. space width [pix] (Used for detecting change)

	private int mLo_left;			// Held layout dimension
	private int mLo_top;
	private int mLo_bottom;
	private int mLo_right;

	int mWms = -1;
	int mHms = -1;

	float mLastX = 0.0f;
	float mLastY = 0.0f;

	private int mTouchSlopSquare;	// touch slop squared
	private static final int DETENT_TIMEOUT = 200; // Timeout after movement before detent

	private Handler mHandler;
	private static final int MSG_FLING = 0;
	private static final int MSG_DETENT = 1;

	private dstate mState = dstate.IDLE;// Our current state
	private int mFlgVel = 0;			// velocityX from most recent fling
	private boolean mInFlng = false;	// We are in a fling

	private boolean mError = false;		// We have end limit error
	private boolean mCError = false;	// Ccurrent error state
	private boolean mBadVal = false;	// True if value being shown is not valid
	private boolean mCBadVal = false;	// Currently displayed value is not valid

	private boolean mEnabled = true;		// current enable state

	private int callbackIndex = -1;		// Callback index from caller

	// Our scroll state
	private enum dstate {
		IDLE,		// Nothing scrolling
		SCROLL,		// onTouchEvent system scrolling
		FLING,		// overScrollBy system scrolling
		ANIMATING	// In an animated scroll to nearest location
	}

	// Constructor when called programatically
	public HorizDial(Context context) {
		super(context);
		construct(context, null, 0);
	}

	// Constructor when created from XML
	public HorizDial(Context context, AttributeSet attrs) {
		super(context, attrs);
		construct(context, attrs, 0);
	}

	// Constructor when created from XML with default style
	public HorizDial(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		construct(context, attrs, defStyle);
	}

	private void construct(Context context, AttributeSet attrs, int defStyle) {
		Logd(1, "Constructor()");

		mDip2PixVal = context.getResources().getDisplayMetrics().density;

		mItems = new MyTextView(context, attrs, defStyle);
		mItems.setId(R.attr.HorizDial_ItemsTextId);
		mItems.setDoFilter(false);
		mItems.setMinHeight(0);
		if (CMA.mFont != null) {
			mItems.setTypeface(CMA.mFont);
		}
		addView(mItems);

			// Set touchslop
		ViewConfiguration vc = ViewConfiguration.get(context);
		int touchSlop = vc.getScaledTouchSlop();
		mTouchSlopSquare = touchSlop * touchSlop; // Save a sq-root

		setWillNotDraw(false);		// Force draw call without background

		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2.0f);
		setBoxcolor();

		mPath = new Path();

		setHorizontalScrollBarEnabled(false);	// Disable scroll bar

		mHandler = new Handler(this);			// Create a handler
	}

	// Set the text size for the dial text
	public void setTextSize(int unit, float size) {
		mItems.setTextSize(unit, size);
	}

	// Link the two contols that have to have linked scrolls (or control as text size)
	public void setSMList(SortMeasList smlist) {
		mSMList = smlist;
	}

	// Set the Callback when the item selection changes.
	// This callback can get called before external initial layout has occured.
	public void setCallback(ValueChange vchang, int pcix) {
		changeCallback = vchang;
		callbackIndex = pcix;
	}

	// Return enabled state
	public boolean getEnabled() {
		return mEnabled;
	}

	// Make control enable or disable
	@Override
	public void setEnabled(boolean en) {
		mEnabled = en;
		super.setEnabled(en);
		mItems.setEnabled(en);
		setBoxcolor();
	}

	// Set the dial box color relative to the error state
	private void setBoxcolor() {
		if (mError || mBadVal) {
			if (mEnabled)
				mPaint.setARGB(255,128,32,32); // Use a red box on error
			else
				mPaint.setARGB(255,64,16,16);
		} else {
			if (mEnabled)
				mPaint.setARGB(255,128,128,128);	// Otherwise a grey box
			else
				mPaint.setARGB(255,64,64,64);
		}
	}

		// For editable or selectable text:

	// Selection action mode callback to forward to
	ActionMode.Callback mAMCallback;

	public void setTaggedSelectionActionModeCallback(ActionMode.Callback actionModeCallback) {
		mAMCallback = actionModeCallback;
		mItems.setCustomSelectionActionModeCallback(this);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		boolean ret = false;
		if (mAMCallback != null) {
			mode.setTag(this);	// Mark this as us
			ret = mAMCallback.onCreateActionMode(mode, menu);
		}
		return ret;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return mAMCallback != null ? mAMCallback.onPrepareActionMode(mode, menu) : false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return mAMCallback != null ? mAMCallback.onActionItemClicked(mode, item) : false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		if (mAMCallback != null)
			mAMCallback.onDestroyActionMode(mode);
	}

	// Simulate a thumb cursor selection of the current detent
	public void selectCurrentValue() {
		Logd(1, "selectCurrentValue: mCurIx %d", mCurIx);
		if (mCurIx >= 0) {
			Detent det = mList.get(mCurIx);

			CharSequence chars = mItems.getText();
			if (Spannable.class.isInstance(chars)) {
				Spannable text = (Spannable)chars;
				Selection.setSelection(text, det.csx, det.cex);
				mItems.setFakeFocus(true);
				mItems.onTextContextMenuItem(android.R.id.selectTextMode);
			}
		}
	}

	// Get selected text
	// Return "?" if nothing selected
	public String getSelectedText() {
		String s = "?";
		if (mCurIx >= 0) {
			Detent det = mList.get(mCurIx);
			s = mItems.getText().subSequence(det.csx, det.cex).toString();
		}
		return s;
	}

	// Clear any selection
	public void clearSelection() {
		CharSequence chars = mItems.getText();
		if (Spannable.class.isInstance(chars)) {
			Spannable text = (Spannable)chars;
			Selection.removeSelection(text);
			mItems.setFakeFocus(false);
		}
	}

	// (Re)set the list of detents
	// Values can be set after set list, internal layout won't occur until
	// onLayout.
	public void setList(ArrayList<Detent> list, boolean usealt, boolean neg, boolean uselog) {
		Logd(2, "%d: setList called, mHWidth = %f", callbackIndex, mHWidth);
		mList = list;
		mAlternate = usealt;
		mNeg = neg;
		mLog = uselog;
		if (mHWidth > 0.0f) {
			Logd(2, "%d: setList calling createItems()", callbackIndex);
			float whw = mHWidth;
			mHWidth = 0.0f;	// Force work to be done in createItems
			createItems(whw);
		} else {
			Logd(2, "%d: setList - can't createItems yet, don't know mHWidth", callbackIndex);
		}
	}

	// Measure a string length for a text paint
	private static final float measureText(StringBuilder sb, TextPaint p) {
		int len = sb.length();
		return p.measureText(sb.subSequence(0, len), 0, len);
	}

	// Take the given window width, and create the detent space items
	private void createItems(float twidth) {
		Logd(2, "%d: createItems twidth %f", callbackIndex, twidth);
		TextPaint tp = mItems.getPaint();

		// Compute the average space width
		StringBuilder sps = new StringBuilder();
		// Ten spaces are measured and divided by ten to get an average space width that is less
		// affected by per-glyph rounding.
		sps.append("          ");		// Write 10 spaces
		float spw = 0.1f * measureText(sps, tp);

		// Bail out now if nothing changed
		if (twidth == mHWidth && spw == mSpWidth) {
			Logd(2, "%d: createItems) - no change, whw %f == mHWidth %f && spw %f == mSpWidth %f",
			  callbackIndex, twidth, mHWidth, spw, mSpWidth);
			return;
		}

		sps.setLength(0);

		mHWidth = twidth;
		mSpWidth = spw;

		// Number of spaces needed to cover the half width
		int nsp = (int)Math.ceil(mHWidth / spw);
		Logd(3, "spw = %f, nsp = %d", spw, nsp);

		// Make buffer of correct length to fill the width,
		// and use a CharBuffer over it so that it will be
		// treated as a single unit for txt width calcualtion.
		char[] spaces = new char[nsp-1];
		Arrays.fill(spaces, ' ');
		CharBuffer spacescb = CharBuffer.wrap(spaces);

		sps.append(spacescb);
		float p1 = measureText(sps, tp); // compute left most edge for 0'th item

		mSWidth = p1;		// Left blank is entire scroller width

		// Add the detent locations with spacing

		for (int i = 0; i < mList.size(); ++i) {
			Detent det = mList.get(i);

			// If no detent has def set, mDefIx keeps its previous value. It may stay -1, which
			// setToDetent ignores.
			if (det.def)
				mDefIx = i;

				// Compute the internal value for the item
			if (mLog) {
				// With mLog every value must be positive: Math.log gives -Infinity for zero and
				// NaN for a negative value.
				det.ivalue = (float)Math.log(det.value);
			} else {
				det.ivalue = det.value;
			}

			sps.append("  ");
			// csx and cex index the finished text. selectCurrentValue and getSelectedText use them
			// to select and read the item name.
			det.csx = sps.length();
			if (mAlternate)
				sps.append(det.aname);
			else
				sps.append(det.name);
			det.cex = sps.length();
			sps.append("  ");
			float p2 = measureText(sps, tp);
			// Example: with spw 10, p1 100 and p2 180 (two spaces, the name, two spaces), c =
			// floor(140.5) = 140 and w = 0.5 * (80 - 20) = 30.
			det.c = (float)Math.floor(0.5f * (p2 + p1) + 0.5f);
			det.w = 0.5f * (p2 - p1 - 2.0f * spw);   // Subtract space char width
			Logd(3,"det %d '%s' c = %f w = %f", i, det.name, det.c, det.w);
			p1 = p2;
		}
		// The same blank run is appended after the items so the last detent can also be scrolled
		// under the center.
		sps.append(spacescb);
		mSWidth = measureText(sps, tp);	// Total inner scroller width

		mItems.setText(sps.subSequence(0, sps.length()));
		Logd(2, "%d: createItems created text length %d", callbackIndex, sps.length());
	}

	// Based on the location and size of the detent position, work out
	// the appropriate detent and interpolated value.
	// Call the ValueChange handler if it is scroll/fling triggered.
	private void trackCurIx() {
		// Until a list and a width are known, every tracking field is reset to its unset sentinel,
		// so the callers' mCurIx < 0 checks stop further use.
		if (mList == null || mHWidth == 0.0f) {
			Logd(2,"trackCurIx mList %s mHWidth %f mCurxIx %d", mList == null ? "null" : "Valid", mHWidth, mCurIx);
			mCurX = -1;
			mCurIx = -1;
			mCurI0 = -1;
			mCurVal = -1e6f;
			mCurCVal = -1e6f;
			mAtLimit = false;
			return;		// Don't have list to track yet
		}

		int size = mList.size();	// number of detent values

		int x = getScrollX();	// Current scroll position
		Logd(3, "%d: trackCurIx(): curX x %d mLastX %d, mCurIx", callbackIndex, x, mCurX, mCurIx);
		// Results are recomputed only when the scroll position changed. Repeated calls from onDraw
		// are therefore cheap.
		if (x != mCurX) {
			mCurX = x;

			// Find what detent we're closest too, so we can figure out it's value.

			Logd(3, "%d: trackCurIx() searching for nearest detent", callbackIndex);

			// Make sure current index is plausible before starting iteration
			if (mCurIx >= size)
				mCurIx = size-1;

			if (mCurIx < 0)
				mCurIx = 0;

			float xx = mCurX + mHWidth - mLMarg;		// Scroller position under the center of the dial
			float cerr = Math.abs(mList.get(mCurIx).c - xx); // Current error

			float nerr;
			while (mCurIx < size-1 && (nerr = Math.abs(mList.get(mCurIx+1).c - xx)) < cerr ) {
				mCurIx++;
				cerr = nerr;
			}

			while (mCurIx > 0 && (nerr = Math.abs(mList.get(mCurIx-1).c - xx)) < cerr) {
				mCurIx--;
				cerr = nerr;
			}

				// Closest detent
			mCurCVal = mList.get(mCurIx).ivalue;
			Logd(3, "%d: trackCurIx() mCurIx %d mCurCVal %f", callbackIndex, mCurIx, mCurCVal);

			int i0;

				// Locations increase with the index whatever the sign of the values, so the
				// bracketing pair is found by location alone.
				i0 = (xx < mList.get(mCurIx).c) ? mCurIx - 1 : mCurIx;

				// Beyond the first or last detent nothing is extrapolated. The value sticks at the
				// end detent's value and mAtLimit is set.
				if (i0 < 0 || i0 > size - 2) {	// Off the end ?
					mCurVal = mCurCVal;
					mAtLimit = true;
				} else {

					// Interpolate between detents so the scroll is smooth, since
					// detents are likely to be equaly spaced in value space.

					int i1 = i0 + 1;
					Logd(3, "%d: curIX %d, xx = %f\n", callbackIndex, mCurIx, xx);
					Logd(3, "%d: i0 %d c %f ival %f", callbackIndex, i0, mList.get(i0).c, mList.get(i0).ivalue);
					Logd(3, "%d: i1 %d c %f ival %f", callbackIndex, i1, mList.get(i1).c, mList.get(i1).ivalue);
					float f;
					// Example: c0 100, c1 160, ivalues 1 and 2, xx 130 gives f = 30/60 * 1 = 0.5
					// and a value of 1.5. With mLog the result is exponentiated afterwards.
					f = (xx - mList.get(i0).c) / (mList.get(i1).c - mList.get(i0).c) *
						(mList.get(i1).ivalue - mList.get(i0).ivalue);
					mCurVal = mList.get(i0).ivalue + f;
					Logd(3, "%d: interp val %f", callbackIndex, mCurVal);
					mAtLimit = false;
				}

			if (mLog) {
				mCurVal = (float)Math.exp(mCurVal);
				mCurCVal = (float)Math.exp(mCurCVal);
			}

			Logd(2, "%d: mCurVal %f mCurCVal %f atLimit %b", callbackIndex, mCurVal, mCurCVal, mAtLimit);

			mCurI0 = i0;

				// We are still part way through scroll or fling, so set display val
			if (changeCallback != null && (mState == dstate.SCROLL || mState == dstate.FLING)) {
				boolean vset = (mState == dstate.SCROLL || mState == dstate.FLING);
				Logd(2, "%d: trackCurIx calling HDupdate(cix %d, val %f setting %b detenting false)",callbackIndex, callbackIndex, mCurVal, vset);
				changeCallback.HDupdate(callbackIndex, mCurVal, vset, false);
			}
		}
		Logd(2, "%d: trackCurIx returning ix %d c = %f, value = %f", callbackIndex, mCurIx, mList.get(mCurIx).c, mCurVal);
	}

	// Set a bad value indication
	public void setBadValue(boolean state) {
		mBadVal = state;
		if (mBadVal != mCBadVal)
			invalidate();
	}

	// Set the dial to the detent or interpolated value (set upper/lower limit error)
	// or bad value.
	// return mError
	// Snapping to items should be performed only after measurement completes
	public boolean setValue(float val, boolean nearest, boolean smooth) {
		int xi = 0;					// Target scroll X position
		float x = 0;				// mLMarg relative x value
		int i0;						// lower bracketing index
		int i1;						// upper bracketing index

		boolean rv = false;			// Return value - false if no top/bot end error

		if (mList == null || mHWidth == 0.0f) {
			Logd(2, "%d: SetValue val %f, mList %s mHWidth %f mCurxIx %d - deferring", callbackIndex, val,
			    mList == null ? "null" : "Valid", mHWidth, mCurIx);
			mLastSetVal = val;
			return rv;		// Can't do it yet, may not have final layout created
		}

		int size = mList.size();	// number of detent values

		// -1e38f is the bad-reading sentinel. It only flags the display and leaves the scroll
		// position and mError unchanged.
		if (val == -1e38f) {	// Handle bad values uniformly
			Logd(2, "%d: setValue val %f - invalid reading", callbackIndex, val);
			mBadVal = true;
			if (mBadVal != mCBadVal)
				invalidate();
			return rv;
		}
		mBadVal = false;

		Logd(3, "%d: setValue val %f nearest %b smooth %b", callbackIndex, val, nearest, smooth);

		// Convert external value to interal ivalue:
		if (mLog) {
			val = (float)Math.log(val);
		}

		// The nearest search walks by ivalue from the current index, so the list must be monotonic
		// in ivalue. A value beyond an end detent snaps to that detent and returns true.
		if (nearest) {	// Use value to set nearest detent location
			int ix = mCurIx;		// Start at existing index
			Logd(3, "%d: setValue searching for nearest detent to val %f", callbackIndex, val);
			if (ix >= size)
				ix = size-1;
			if (ix < 0)
				ix = 0;
			float cerr = Math.abs(mList.get(ix).ivalue - val); // Current error
			float nerr;
			while (ix < size-1 && (nerr = Math.abs(mList.get(ix+1).ivalue - val)) < cerr) {
				ix++;
				cerr = nerr;
			}
			while (ix > 0 && (nerr = Math.abs(mList.get(ix-1).ivalue - val)) < cerr) {
				ix--;
				cerr = nerr;
			}

				// Test if value is past the ends
			float nval = mList.get(ix).ivalue;
			if (mNeg) {
				if ((ix == 0 && val > nval) || (ix == size-1 && val < nval))
					rv = true;	// End value error
			} else {
				if ((ix == 0 && val < nval) || (ix == size-1 && val > nval))
					rv = true;	// End value error
			}

			x = mList.get(ix).c;
			Logd(2, "%d: after nearest search clval %f ix %d x %f limit %b", callbackIndex,
			  mList.get(ix).ivalue, ix, x, rv);
		} else {

			// Use value to set interpolated position along with nearest location

			Logd(3, "%d: setValue searching for val %f", callbackIndex, val);

			// Note ivalue is really lnval, not val,
			// so locate between detent index i0 and i1 bounding a value

			i0 = mCurI0;		// Start at preceding index
			// The search starts at the last bracketing pair. It is clamped so i0 and i0+1 are both
			// valid, which needs at least two detents.
			if (i0 > size - 2)
				i0 = size - 2;
			if (i0 < 0)
				i0 = 0;

			Logd(2, "%d: setValue ival %f, start i0 = %d", callbackIndex, val, i0);

			if (mNeg) {
				// Detents will have negative values, but increasing indexes/locations,
				// so when locating the interpolation, we have to flip roles of
				// i0 and i1, and up/down direction.
				
				// Move down to bracketing values
				while (val > mList.get(i0).ivalue && i0 > 0)
					i0--;

				// Move up to bracketing values
				while (val < mList.get(i0+1).ivalue && i0 < size - 2)
					i0++;

				// Test if value is past the ends
				if (val > mList.get(i0).ivalue) {
					rv = true;	// End value error
					val = mList.get(i0).ivalue;	// Clamp val to lowest end value
				} else if (val < mList.get(i0+1).ivalue) {
					rv = true;	// End value error
					val = mList.get(i0+1).ivalue;	// Clamp val to highest end value
				}
			} else {

				// Move down to bracketing values
				while (val < mList.get(i0).ivalue && i0 > 0)
					i0--;

				// Move up to bracketing values
				while (val > mList.get(i0+1).ivalue && i0 < size - 2)
					i0++;

				// Test if value is past the ends
				if (val < mList.get(i0).ivalue) {
					rv = true;	// End value error
					val = mList.get(i0).ivalue;	// Clamp val to lowest end value
				} else if (val > mList.get(i0+1).ivalue) {
					rv = true;	// End value error
					val = mList.get(i0+1).ivalue;	// Clamp val to highest end value
				}
			}

			i1 = i0 + 1;
			// Linear map from ivalue to text position. Example: ivalues 1 and 2 at c 100 and 160
			// with val 1.25 give x = 115.
			x = (val - mList.get(i0).ivalue) / (mList.get(i1).ivalue - mList.get(i0).ivalue) *
				(mList.get(i1).c - mList.get(i0).c) + mList.get(i0).c;

			Logd(2, "%d: after search ival %f i0 %d x %f limit %b",
			  callbackIndex, val, i0, x, rv);
		}

		// This converts a text position into the scroll position that puts it under the dial
		// center, rounded to the nearest pixel.
		xi = (int)(x - mHWidth + mLMarg + 0.5f);

		// An animated move stays ANIMATING until MSG_DETENT fires. overScrollBy re-arms that
		// message on every step, so IDLE arrives 200 ms after movement stops.
		if (smooth) {
			mState = dstate.ANIMATING;
			Logd(2, "%d: ## setValue set mState to %s", callbackIndex, mState.toString());

			mHandler.removeMessages(MSG_FLING, this);
			mHandler.removeMessages(MSG_DETENT, this);
			Message msg = Message.obtain(mHandler, MSG_DETENT, this); // Used message types
			mHandler.sendMessageDelayed(msg, DETENT_TIMEOUT);
			Logd(2, "%d: setValue sending delayed idle message", callbackIndex);

			smoothScrollTo(xi, 0);
		} else {
			// With IDLE set before trackCurIx, the position is updated without calling the value
			// callback.
			scrollTo(xi, 0);	// Subject to limits, of course

			mState = dstate.IDLE;
			Logd(2, "%d: ## setValue set mState to %s", callbackIndex, mState.toString());

			trackCurIx();
		}

		Logd(2, "%d: setValue neareset %b smooth %b setScrollX %d", callbackIndex, nearest, smooth, xi);

		mError = rv;	// Mark whether there is an end error condition

		// onDraw copies mError and mBadVal into mCError and mCBadVal and recolors the box, so a
		// redraw is requested only on a change.
		if (mError != mCError || mBadVal != mCBadVal)
			invalidate();
		return rv;
	}

	// Set the dial exactly to the given detent index.
	// Don't call from within a callback !!
	private void setToDetent(int ix, boolean smooth) {
		if (mList == null || mList.size() == 0 || ix < 0) {
			Logd(2, "%d: setToDetent ix %d mList %s mList.size %d",
			  callbackIndex, ix, mList == null ? "null" : "Valid", mList == null ? -1 : mList.size());
			return;
		}

		// Same centering as setValue, but for an exact detent, and mError is left as it is.
		int x = (int)(mList.get(ix).c - mHWidth + mLMarg + 0.5f);

		Logd(2, "%d: setToDetent ix %d smooth %b, c = %f, setScrollX = %d", callbackIndex, ix, smooth, mList.get(ix).c, x);
		if (smooth) {
			mState = dstate.ANIMATING;
			Logd(2, "%d: ## setToDetent set mState to %s", callbackIndex, mState.toString());

			mHandler.removeMessages(MSG_FLING, this);
			mHandler.removeMessages(MSG_DETENT, this);
			Message msg = Message.obtain(mHandler, MSG_DETENT, this); // Used message types
			mHandler.sendMessageDelayed(msg, DETENT_TIMEOUT);
			Logd(2, "%d: setValue sending delayed idle message", callbackIndex);

			smoothScrollTo(x, 0);
		} else {
			scrollTo(x, 0);	// Subject to limits, of course

			mState = dstate.IDLE;
			Logd(2, "%d: ## setToDetent set mState to %s", callbackIndex, mState.toString());

			trackCurIx();
		}
	}

	// Re-measure [debugging]
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mWms = widthMeasureSpec;
		mHms = heightMeasureSpec;

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	// We have a new layout [debugging]
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		mLo_left = left;
		mLo_top = top;
		mLo_right = right;
		mLo_bottom = bottom;

		super.onLayout(changed, left, top, right, bottom);
		Logd(2, "%d: onLayout changed %b left %d top %d right %d bot %d", callbackIndex, changed, left, top, right, bottom );

		// Figure out what width to use for items layout

		// Left to center, including margin
		float whw = 0.5f * (getRight() - getLeft() - getPaddingLeft() - getPaddingRight());
		// The child text is laid out after the left padding, so mLMarg enters every conversion
		// between scroll position and detent center.
		mLMarg = getPaddingLeft();	// Recover edge margin width

		Logd(2, "mHWidth = %f\n", whw);
		Logd(2, "mLMarg = %f\n", mLMarg);

		// We must iterate the text to create it after our dimensions are known
		Logd(2, "%d: mList %s, whw = %f\n", callbackIndex, mList == null ? "null" : "Valid", whw);
		if (mList != null && whw > 0.0f) {
			createItems(whw);
		}

		// Fully laid out now, so force detent to be set

			// If it doesn't look like layout is fully valid, we don't
			// know which values to set, so wait for a later layout.

		Logd(2, "%d: onLayout, mList width = %d, expected width %f\n", callbackIndex, mItems.getWidth(), mSWidth);
		// createItems changes the text, which triggers another layout. Snapping waits until the
		// child's width matches the width computed for that text; otherwise the detent centers and
		// scroll range do not yet agree.
		if (mItems.getWidth() == (int)(mSWidth + 0.5f)) {
			if (mLastSetVal != -1e6f) {	// If we deferred a detent set
				Logd(2, "%d: createItems snap to deferred value %f", callbackIndex, mLastSetVal);
				setValue(mLastSetVal, true, false);
				mLastSetVal = -1e6f;
			} else {
				if (mCurIx < 0) {	// First setting ?
					Logd(2, "%d: onLayout, snap to mDefIx %d", callbackIndex, mDefIx);
					setToDetent(mDefIx, false);
				} else {
					Logd(2, "%d: onLayout, snap to mCurVal %f", callbackIndex, mCurVal);
					// Re-snapping to the current value keeps the same reading after a width change
					// moves every detent center.
					setValue(mCurVal, true, false);
				}
			}
		}
	}

	// Handle drawing the graphics
	@Override
	public void onDraw(Canvas canvas) {

		Logd(2, "%d: onDraw() before super, curX x %d", callbackIndex, getScrollX());

		super.onDraw(canvas);

		if (isInEditMode())		// Don't do anything when in layout editor in android studio
			return;

		Logd(2, "%d: onDraw() curX x %d, ix = %d, err %b badval %b", callbackIndex, getScrollX(), mCurIx, mError, mBadVal);

			// Track the current index and value
		trackCurIx();

			// Do nothing further if no list or no tracking yet
		if (mCurIx < 0)
			return;

			// Paint change if error or bad value state changes
		if (mError != mCError || mBadVal != mCBadVal) {
			setBoxcolor();
			mCError = mError;
			mCBadVal = mBadVal;
		}

			// Draw a box around the current item
		float xoff = mLMarg + getScrollX();	// CTR off X
		Detent det = mList.get(mCurIx);	// The current detent
		canvas.drawRect(mHWidth + xoff - det.w - 0.5f,
			0.5f,
			mHWidth + xoff + det.w + 0.5f,
			getBottom() - getTop() - 1.5f,
			mPaint);
	}

	@Override
	public void fling(int velocityX) {
		Logd(2, "%d: fling(%d), curX %d", callbackIndex, velocityX, getScrollX());
		mState = dstate.FLING;
		Logd(2, "%d: ## fling set mState to %s", callbackIndex, mState.toString());
		mInFlng = true;
		mFlgVel = velocityX;
		super.fling(velocityX);
		Logd(2, "%d: after super.fling, curX %d", callbackIndex, getScrollX());
	}

	@Override
	public void computeScroll() {
		Logd(2, "%d: computeScroll()", callbackIndex);

		// Only let the scroller move us while flinging or animating;
		// when idle, undo any change to the scroll position.
		if (mState == dstate.FLING || mState == dstate.ANIMATING) {
			Logd(2, "%d: calling super.computeScroll() mState %s", callbackIndex, mState.toString());
			super.computeScroll();
		} else if (mState == dstate.IDLE && mCurX != getScrollX()) {
			Logd(2, "%d: correcting bogus change in scroll position from %d to %d", callbackIndex, getScrollX(), mCurX);
			scrollTo(mCurX, 0);
		}
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		Logd(2, "%d: onOverScrolled(scrollX %d, scrollY %d, clampedX %b, clampedY %b", callbackIndex, scrollX, scrollY, clampedX, clampedY);
		if (clampedX)
			mInFlng = false;
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
	                               int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		boolean rv;

		Logd(2, "%d: overScrollBy(delX %d, delY %d, scrollX %d, scrollY %d, isTouch %b, mState %s",
		  callbackIndex, deltaX, deltaY, scrollX, scrollY, isTouchEvent, mState.toString());

		// A delta against the direction of the fling
		if (mState == dstate.FLING && mInFlng && mFlgVel * deltaX < 0) {
			Logd(2, "%d: !!!!!! delta %d doesn't match fling %d !!!!!!!!", callbackIndex, deltaX, mFlgVel);
			super.fling(mFlgVel); 	// restart the fling to hopefully continue OK

			rv = false;	// Don't implement this one
		} else {

				// Save last current X value
			mCurX = getScrollX();

			Logd(2, "%d: calling super.overScrollBy()", callbackIndex);
			rv = super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
			            scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);

			if (mState == dstate.FLING) {
				// Move the delayed fling message back to the end of the queue,
				// so that the fling message doesn't drop us out of the
				// FLING state. Don't do this for small deltaX.

				if (Math.abs(deltaX) > 5) {
					mHandler.removeMessages(MSG_FLING, this);
					mHandler.removeMessages(MSG_DETENT, this);
				}

				Message msg = Message.obtain(mHandler, MSG_FLING, this); // Used message types
				mHandler.sendMessageDelayed(msg, DETENT_TIMEOUT);
				Logd(2, "%d: overScrollBy sending delayed detent message", callbackIndex);

			}

			if (mState == dstate.ANIMATING) {
				mHandler.removeMessages(MSG_FLING, this);
				mHandler.removeMessages(MSG_DETENT, this);
				Message msg = Message.obtain(mHandler, MSG_DETENT, this); // Used message types
				mHandler.sendMessageDelayed(msg, DETENT_TIMEOUT);
				Logd(2, "%d: overScrollBy sending delayed idle message", callbackIndex);
			}
		}
		return rv;
	}

	// Timeout Message handler
	// Used to snap dial to neareset detent and
	// set state to IDLE
	// Return true to say we handled it.
	@Override
	public boolean handleMessage(Message msg) {

		if (msg.what == MSG_FLING) {
			Logd(2, "%d: handleMessage fling/scroll timeout", callbackIndex);

			// The end of a scroll or fling snaps to the nearest detent with an animation. The
			// closest detent value is reported with detenting true. MSG_DETENT later sets IDLE.
			mState = dstate.ANIMATING;
			Logd(2, "%d: ## handleMessage set mState to %s", callbackIndex, mState.toString());

			trackCurIx();
			setValue(mCurVal, true, true);// Set to nearest location (also sets mError)

			Logd(2, "%d: handleMessage calling HDupdate(cix %d val %f setting true detenting true)",callbackIndex, callbackIndex, mCurCVal);

			changeCallback.HDupdate(callbackIndex, mCurCVal, true, true);
		}

		// Both message checks run, but each message has only one what value, so at most one branch
		// acts.
		if (MSG_DETENT == msg.what) {
			mState = dstate.IDLE;
			Logd(2, "%d: ## handleMessage set mState to %s", callbackIndex, mState.toString());

			trackCurIx();
		}

		return true;
	}

	// We override so we can make the "decision" about scrolling.
	// (Note that we're far to late to affect it if we only override onTouchEvent)
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Logd(3, "%d: dispatchTouchEvent got ev %s", callbackIndex, Log.Event(ev));

		boolean rv;

		// If the action is ACTION_UP, prevent some of our children
		// from getting it.
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			// Terminate text selection action mode in our child so it doesn't get the
			// up action and run it's own actions !
			MotionEvent tev = MotionEvent.obtain(0,0,MotionEvent.ACTION_CANCEL,0.0f, 0.0f, 0);
			mItems.onTouchEvent(tev);
			tev.recycle();

			// Do our own scroll handling, don't give it to our children.
			rv = onTouchEvent(ev);

		} else {

			// Note that super.dispatchTouchEvent() will result
			// in first event being seen by onInterceptTouchEvent
			// and ev will be modified to become an ACTION_CANCEL,
			// with subsequent ev being discarded, and our onTouchEvent
			// not to be called again if it returns true.

			// This allows us to see the events first,
			// but allow them to be sent on to children.

			rv = super.dispatchTouchEvent(ev);
			Logd(3, "%d: dispatchTouchEvent super.onTouchEvent returned %b", callbackIndex, rv);
		}

		// If we did scrolling
		if (rv && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// A consumed move also scrolls the linked list so the two controls stay in step.
			if (mSMList != null)
				mSMList.childScroll();
		}

		return rv;
	}

	// Have various events arrive at supper to do the hard work,
	// and then do final adjustments.
	// This is called from dispatchTouchEvent on ACTION_UP.
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		boolean rv;
		boolean isScroll = true;
		Message msg;

		Logd(2, "%d: onTouchEvent(): %s, curX %d", callbackIndex, Log.Event(ev), getScrollX());

		final int action = ev.getActionMasked();	// Due to accepting UP fromn dispatchTouchEvent

		if (action == MotionEvent.ACTION_MOVE && !isScroll) {

			// Substitute a CANCEL for a move that didn't scroll

			Logd(2, "    onTouchEvent() didn't scroll");
			MotionEvent tev = MotionEvent.obtain(0,0,MotionEvent.ACTION_CANCEL,0.0f, 0.0f, 0);
			rv = super.onTouchEvent(tev);
			Logd(2, "%d:    super.onTouchEvent() returns %b", callbackIndex, rv);
			tev.recycle();
			rv = false;
		} else {
			if (action == MotionEvent.ACTION_MOVE) {
				// The SCROLL state lets trackCurIx report interpolated values to the callback
				// while the finger drags.
				mState = dstate.SCROLL;
				Logd(2, "%d: ## onTouchEvent set mState to %s", callbackIndex, mState.toString());
			}
			rv = super.onTouchEvent(ev);

			Logd(2, "%d:    super.onTouchEvent() returns %b", callbackIndex, rv);

			if (action == MotionEvent.ACTION_UP) {
				// If no fling follows the release, this message snaps to a detent after 200 ms. If
				// a fling starts, overScrollBy keeps replacing it until the fling slows.
				msg = Message.obtain(mHandler, MSG_FLING, this); // Schedule detent after timeout
				mHandler.sendMessageDelayed(msg, DETENT_TIMEOUT);
				Logd(2, "%d: onTouchEvent sending delayed detent message after ACTION_UP", callbackIndex);
			}
		}

		Logd(2, "%d:    onTouchEvent() returns %b", callbackIndex, rv);
		mLastX = ev.getX(0);
		mLastY = ev.getY(0);
		return rv;
	}
}
