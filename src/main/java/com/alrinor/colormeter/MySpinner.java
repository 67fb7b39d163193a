/*
 * Extends Spinner so that a separate listener hears every setSelection, even one that leaves the
 * selection unchanged, and reports nothing selected when the pulldown closes without a choice. The
 * adapter must be a MyArrayAdapter; setAdapter registers this spinner with it, and the adapter
 * reports back through onPulldownDisplayed and onNothingSelected. Text size, padding and enabled
 * state are stored here and passed on to the adapter, including an adapter set later. onLayout can
 * open the pulldown on request and can pin the layout params to the laid-out size until unfreeze.
 */
package com.alrinor.colormeter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/* Hack Spinner to be able to receive selection callbacks on pop-down */
public class MySpinner extends Spinner implements FreezeViewIf {
	private static final String TAG = "MySpinner";
	private static final int loglev = 0;
	private static final void Logd(int lev, String msgFormat, Object ... args) {
		if (lev <= loglev) Log.d(TAG, String.format(msgFormat, args));
	}

	/**
	 * mylistener receives the forced callbacks; mThis is set in setAdapter and passed from the
	 * posted nothing-selected runnable.
	 */
	AdapterView.OnItemSelectedListener mylistener;
	MySpinner mThis;
	MyArrayAdapter mAdapter = null;  /* MyArrayAdapter adapter associated with this */
	/**
	 * Set by setSelection and cleared when the pulldown opens; onNothingSelected uses it to tell
	 * whether the pulldown closed without a choice.
	 */
	private boolean wasSelected = false;
	/**
	 * mMakeActive is a pending request to open the pulldown, used up in onLayout; mIsActive is
	 * true from onPulldownDisplayed until onNothingSelected.
	 */
	private boolean mMakeActive = false;
	private boolean mIsActive = false;
	/**
	 * A size of 0 means no size has been set; the values are kept so that setAdapter can apply
	 * them to an adapter set later.
	 */
	private float mTextSize = 0;
	private int mTextSizeu;
	private boolean mPaddingSet = false;
	private int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;
	/**
	 * mLp non-null means the params are frozen; oWidth and oHeight keep the original values for
	 * unfreeze.
	 */
	private ViewGroup.LayoutParams mLp;
	private int oWidth, oHeight;
	private boolean freeze = false;

	public MySpinner(Context context) {
		super(context);
	}

	public MySpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MySpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}	

	/* Select and always notify the listener, even if the selection is unchanged */
	public void setSelection(int position) {
		// AdapterView only notifies its own listener when the selection changes, so this calls
		// mylistener directly after every call, with the position as passed.
		Logd(1, "got setSelection pos %d",position);
		super.setSelection(position);
		wasSelected = true;
		if (mylistener != null) {
			View v = getSelectedView();
			int selection = getSelectedItemPosition();
			mylistener.onItemSelected(this, v, position, getAdapter().getItemId(selection));
		}
	}

	/* Note that the pulldown is showing */
	public void onPulldownDisplayed() {
		mIsActive = true;
		wasSelected = false;
	}

	/* Request the pulldown be shown on the next layout */
	public void setSpinShowing(boolean show) {
		mMakeActive = show;
		Logd(1, "  setSpinShowing got mMakeActive = %b",mMakeActive);
	}

	/* Post a nothing selected callback if no selection was made */
	public void onNothingSelected(MyArrayAdapter aa) {
		Logd(3, "onNothingSelected, wasSelected = %b",wasSelected);
		// Calls from an adapter that has since been replaced are ignored.
		if (aa != mAdapter) {
			Logd(3, " callback from non current adapter ignored");
			return;
		}
		mIsActive = false;
		if (!wasSelected && mylistener != null) {
			Logd(3,"posting callback onNothingSelected");
			// Posting runs the callback after the current message; mylistener is checked again
			// because it may be cleared in between.
			post(new Runnable() {
				public void run() {
					if (mylistener != null) {
						Logd(3,"running callback onNothingSelected");
						mylistener.onNothingSelected(mThis);
					}
				}
			});
		}
	}

	public boolean isActive() {
		return mIsActive;
	}

	/* Set the listener called on selection even if it is unchanged */
	public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
		mylistener = listener;
	}

	/* Hook this spinner into the adapter */
	public void setAdapter(SpinnerAdapter adapter) {
		Logd(1,"got setAdapter");
		// The cast requires a MyArrayAdapter, and any other adapter throws ClassCastException; the
		// adapter keeps this spinner for its callbacks.
		mAdapter = (MyArrayAdapter)adapter;
		mAdapter.setSpinner(this);
		mThis = this;
		super.setAdapter(adapter);
		// Reapplies a text size or padding that was set before this adapter existed.
		if (mTextSize > 0.0) {
			Logd(1,"setAdapter setting textSize %f",mTextSize);
			mAdapter.setTextSize(mTextSizeu, mTextSize);
		}
		if (mPaddingSet) {
			Logd(1,"setAdapter setting padding %d %d %d %d",mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
			mAdapter.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
		}
	}

	/* set enabled state */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (mAdapter != null)
			mAdapter.setEnabled(enabled);
	}

	/* See if we can handle the text size */
	public void setTextSize(int unit, float size) {
		mTextSize = size;
		mTextSizeu = unit;
		Logd(1,"got textSize %f",mTextSize);
		if (mAdapter != null) {
			Logd(1,"setAdapter setting textSize %f",mTextSize);
			mAdapter.setTextSize(mTextSizeu, mTextSize);
			// Notifies the adapter so that existing item views are rebuilt with the new size.
			mAdapter.notifyDataSetChanged();
		}
	}

	/* See if we can handle the padding size */
	public void setPadding(int val) {
		// The same value is used for all four sides; mPaddingSet lets setAdapter apply it again
		// later.
		mPaddingLeft = val;
		mPaddingTop = val;
		mPaddingRight = val;
		mPaddingBottom = val;
		mPaddingSet = true;
		if (mAdapter != null) {
			Logd(1,"setAdapter setting padding %d %d %d %d",mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
			mAdapter.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
		}
	}

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		Logd(1, "onLayout: changed %b left %d top %d right %d bot %d",changed,left,top,right,bottom);
		Logd(1, "onLayout: mMakeActive = %b",mMakeActive);
		super.onLayout(changed, left, top, right, bottom);
		// On the first layout after freezing, the original width and height are saved and the
		// params are replaced with the current pixel size. Later layouts keep mLp, so the
		// originals are not overwritten.
		if (freeze && mLp == null) {
			mLp = getLayoutParams();
			Logd(1, "  got layout width 0x%x, height 0x%x",mLp.width, mLp.height);
			oWidth = mLp.width;
			oHeight = mLp.height;
			mLp.width = getWidth();
			mLp.height = getHeight();
			Logd(1, "  set to %d x %d",mLp.width, mLp.height);
		}
		// Opens the pulldown once, by simulating a click, and only when it is not already showing;
		// the request is then cleared.
		if (!mIsActive && mMakeActive) {
			Logd(1, "got mMakeActive");
			performClick();
			mMakeActive = false;
		}
    }

	/**
	 * Has no effect for this view.
	 */
	public void localReLayout() {
		// Not implemented
	}

	public void setFreeze(boolean f) {		/* Freeze size at the next layout */
		freeze = f;
	}

	public void unfreeze() {		/* Unfreeze */
		// Restores the saved params without requesting a layout, so the change takes effect on the
		// next layout. freeze is left as it is, so a later onLayout with freeze still true pins
		// the size again.
		if (mLp != null) {
			mLp.width = oWidth;
			mLp.height = oHeight;
			mLp = null;
		}
	}

}
