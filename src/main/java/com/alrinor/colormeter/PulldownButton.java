package com.alrinor.colormeter;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/*
 * Pulldown button for selecting an item from a list.
 */

public class PulldownButton extends FrameLayout implements 
AdapterView.OnItemClickListener, PopupWindow.OnDismissListener, View.OnClickListener {
	private static final String TAG = "PulldownButton";

	private static final int loglev = 0;
	private static final void Logd(int lev, String msgFormat, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	private CustomArrayAdapter<String> mButSelAA;		// Inner class
	private ArrayList<String> mButList;
	private ArrayList<Integer> mButColor;				// Needs to be same size as mButList
	private Context mContext;
	private Button mButton;
	private Button mPDbut;
	private ViewGroup.MarginLayoutParams mLp;
	private int mPos;									// Position on the list
	private int mButOff;								// x start of button in anchor container
	private int mButWidth;								// pixel width of this view
	private boolean mPuwindowActive;					// Set when we shouldn't lose mPuwindow
	private DropdownPopup mPuwindow;					// Inner class
	private OnItemSelectedListener mCallBack = null;
	private String mButPfx = "";						// Prefix text for text on Button

	private float mTextSize;							// Pixel float, actual in final spec
	private int mLeftPad, mTopPad, mRightPad, mBottomPad;

	private int mPresetTextSizeUnit;
	private float mPresetTextsize = 0.0f;
	private boolean mPadSet = false;

	private boolean mEnabled;
	private float mDip2PixVal;

	/**
	 * Dropdown button width as a multiple of text size; 20 px text gives a 32 px button.
	 */
	private static final float mPDbut_width = 1.6f;
	/**
	 * Left margin in dp, applied negated so the dropdown button overlaps the main button.
	 */
	private static final float mPDbut_mleft = 7.0f;

	public PulldownButton(Context context) {
		super(context);
		construct(context, null);
	}

	public PulldownButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		construct(context, attrs);
	}

	public PulldownButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		construct(context, attrs);
	}

	public PulldownButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs);
		construct(context, attrs);
	}

	private final int dip2Pix(float v) {
		// Rounds to the nearest pixel; 7 dp at density 1.5 gives 11 px.
		return (int) (v * mDip2PixVal + 0.5f);
	}

	private void construct(Context context, AttributeSet attrs) {
		Logd(1, "  PulldownButton()");
		mContext = context;
		mDip2PixVal = context.getResources().getDisplayMetrics().density;

		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.pulldownbutton_lo, this, true);

		mButton = (Button) findViewById(R.id.button);
		mButton.setOnClickListener(this);
		mButton.setMinimumWidth(0);
		mButton.setMinimumHeight(0);
		mButton.setMinHeight(0);
		if (CMA.getInstance().mFont != null)
			mButton.setTypeface(CMA.getInstance().mFont);

		mPDbut = (Button) findViewById(R.id.pdbut);
		mPDbut.setOnClickListener(this);
		mPDbut.setMinimumWidth(0);
		mPDbut.setMinimumHeight(0);
		mPDbut.setMinHeight(0);
		if (CMA.getInstance().mFont != null)
			mPDbut.setTypeface(CMA.getInstance().mFont);

		// Apply size or padding that setTextSize() or setPadding() stored while the buttons were
		// null.
		if (mPresetTextsize != 0.0f)
			setTextSize(mPresetTextSizeUnit, mPresetTextsize);
		if (mPadSet) 
			setPadding(mLeftPad, mTopPad, mRightPad, mBottomPad);

		mLp = (ViewGroup.MarginLayoutParams) mPDbut.getLayoutParams();

		mPuwindowActive = false;

		int attrIds[] = { 
			android.R.attr.textSize, 
			android.R.attr.text, 
			android.R.attr.paddingLeft,
			android.R.attr.paddingRight
		};
		TypedArray a = context.obtainStyledAttributes(attrs, attrIds);

		// Zero when no textSize attribute is given, which keeps the layout's sizes.
		mTextSize = a.getDimensionPixelSize(0, 0);
		if (mTextSize > 0) {
			mButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			mPDbut.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			mLp.width = (int)(mPDbut_width * mTextSize + 0.5);
			mLp.leftMargin = -dip2Pix(mPDbut_mleft);
		}

		if (a.getString(1) != null)
			mButton.setText(a.getString(1));

		// -1000 marks an absent attribute so that a real padding of 0 still counts; when absent,
		// the button's own padding is kept.
		int paddingLeft = a.getDimensionPixelSize(2, -1000);
		if (paddingLeft == -1000)
			paddingLeft = mButton.getPaddingLeft();
		int paddingRight = a.getDimensionPixelSize(3, -1000);
		if (paddingRight == -1000)
			paddingRight = mButton.getPaddingRight();
		mButton.setPadding(paddingLeft, mButton.getPaddingTop(),
			paddingRight, mButton.getPaddingBottom());

		a.recycle();

		mButList = new ArrayList<String>();

		mButSelAA = new CustomArrayAdapter<String>(
			context, 
			R.layout.dialog_spinner_dropdown_item, 
			mButList,
			this);

		// The popup is anchored to the main button; show() sets its offset and width from this
		// whole view.
		mPuwindow = new DropdownPopup(context, attrs);
		mPuwindow.setOuter(this);
		mPuwindow.setAdapter(mButSelAA);
		mPuwindow.setOnItemClickListener(this);
		mPuwindow.setOnDismissListener(this);
		mPuwindow.setAnchorView(mButton);
		
		mPuwindow.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
		// Modal, so touches outside the list dismiss it instead of reaching views beneath.
		mPuwindow.setModal(true);

		sizeButton();

		Logd(1, "  PulldownButton constructed");
	}

	/* Set the text size, or remember it until the buttons exist */
	public void setTextSize(int unit, float size) {
		if (mButton == null || mPDbut == null) {
			mPresetTextsize = size;
			mPresetTextSizeUnit = unit;
		} else {
			mButton.setTextSize(unit, size);
			mPDbut.setTextSize(unit, size);
			// Read back in pixels whatever unit was given, since the adapter and the width use
			// pixels.
			mTextSize = mButton.getTextSize();
			mLp.width = (int)(mPDbut_width * mTextSize + 0.5);
			mLp.leftMargin = -dip2Pix(mPDbut_mleft);
			// Redraw rows so the adapter picks up the new mTextSize.
			mButSelAA.notifyDataSetChanged();
			sizeButton();
			mPresetTextsize = 0.0f;
		}
	}

	/* Emulate Button padding to make sure it's pixel size agrees with everything else */
	@Override
	public int getPaddingBottom() {
		return mButton != null ? mButton.getPaddingBottom() : 0;
	}

	@Override
	public int getPaddingLeft() {
		return mButton != null ? mButton.getPaddingLeft() : 0;
	}

	@Override
	public int getPaddingRight() {
		return mButton != null ? mButton.getPaddingRight() : 0;
	}

	@Override
	public int getPaddingTop() {
		return mButton != null ? mButton.getPaddingTop() : 0;
	}
	
	/* Size and pad the dial separately from the Button */
	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		if (mButton == null || mPDbut == null) {
			mPadSet = true;		/* forward for setting later */
			mLeftPad = left;
			mTopPad = top;
			mRightPad = right;
			mBottomPad = bottom;
		} else {
			mButton.setPadding(left, top, right, bottom);

			// The dropdown button uses the left padding on both sides, so it stays symmetric
			// whatever right padding the main button gets.
			mPDbut.setPadding(left, top, left, bottom);
			mPadSet = false;
		}
	}

	/* App/Dialog restore requirements */	
	public boolean isPdShowing() {
		Logd(1, "  isPdShowing returning %b", mPuwindowActive);
		return mPuwindowActive;
	}

	public void setPdShowing(boolean val) {
		mPuwindowActive = val;
		Logd(1, "  setPdShowing got mPuwindowActive = %b", mPuwindowActive);
	}

	/* Dismiss the popup but remember whether it was showing */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mPuwindow != null) {
			// dismiss() can call onDismiss(), which clears mPuwindowActive; restoring it lets
			// onLayout() show the popup again once re-attached.
			boolean temp = mPuwindowActive;
			mPuwindow.dismiss();
			mPuwindowActive = temp;
		}
	}

	/*
	 * Interface definition for a callback to be invoked when an item in this View has been selected.
	 */
	public interface OnItemSelectedListener {
		/**
		 * <p>Callback method to be invoked when an item in this view has been selected.
		 */
		void onItemSelected(View v, int position);
	}

	// Set the callback for item selection
	void setOnItemSelectedListener(OnItemSelectedListener l) {
		mCallBack = l;
	}

	// ~ Programming interface methods --------------------

	public void setButton(int sel) {
		mPos = sel;
		mButton.setText(mButPfx + mButList.get(mPos));
		if (mButColor != null) {
			int fg = mButColor.get(mPos);
			// Colours are stored without alpha: adding 0xff000000 makes them opaque, and
			// 0x5d000000 dims them when disabled. The stored alpha byte must be zero.
			mButton.setTextColor(fg + (mButton.isEnabled() ? 0xff000000 : 0x5d000000)); 
		}
	}

	/* Install a list of items, and a list of a colours for them */
	public void setList(String pfx, ArrayList<String> list, ArrayList<Integer> colors) {
		mButPfx = pfx;
		// Held by reference and shared with the caller and the new adapter.
		mButList = list;
		mButColor = colors;
		mButSelAA = new CustomArrayAdapter<String>(
			mContext, 
			R.layout.dialog_spinner_dropdown_item, 
			mButList,
			this);
		mPuwindow.setAdapter(mButSelAA);
		sizeButton();
		// Selects the last item; the list must not be empty, as index -1 would throw.
		setButton(mButList.size() - 1);
	}

	/* Make the button wide enough for the longest list item */
	private void sizeButton() { 
		int width = 0;
		CharSequence ctext = mButton.getText();
		// Reset first so the old minimum can't inflate the measurements.
		mButton.setMinimumWidth(0);
		for (int i = 0; i < mButList.size(); i++) {
			mButton.setText(mButPfx + mButList.get(i));
			// A spec of 0 is UNSPECIFIED, giving each item's natural width with the prefix; the
			// widest becomes the minimum, then the current text is put back.
			mButton.measure(0, 0);
			if (mButton.getMeasuredWidth() > width)
				width = mButton.getMeasuredWidth();
		}
		mButton.setMinimumWidth(width);
		mButton.setText(ctext);
	}

	/* compute our offset on the screen, and our width */
	private void compButWidth() {
		final LinearLayout.LayoutParams plp = (LinearLayout.LayoutParams) getLayoutParams();
		// The popup is anchored to mButton, so the offset is zero and the width spans this whole
		// view, covering the dropdown button too.
		mButOff = 0;
		mButWidth = getRight() - getLeft();
		Logd(1, "compButWidth got mButOff %d, mButWidth %d", mButOff, mButWidth);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Re-show the popup if it should be showing

		Logd(1, " onLayout mPuwindowActive = %b", mPuwindowActive);

		// compute our start offset on the screen:
		compButWidth();

		if (mPuwindow != null && mPuwindowActive) {
			Logd(1, "  onLayout calling show, %d buttons", mButList.size());
			// Shown again after every layout while the flag is set, including one restored through
			// setPdShowing().
			mPuwindow.show();
		}
	}

	public void setEnabled(boolean en) {
		mEnabled = en;
		mButton.setEnabled(en);
		mPDbut.setEnabled(en);
		if (mButColor != null) {
			int fg = mButColor.get(mPos);
			mButton.setTextColor(fg + (mButton.isEnabled() ? 0xff000000 : 0x5d000000)); 
		}
	}

	// ~ puwindow listeners

	@Override 
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Logd(1, "onItemClick pos %d", position);
		setButton(position);
			
		// Dismissed before the callback; onDismiss() clears mPuwindowActive.
		mPuwindow.dismiss();
		if (mCallBack != null) {
			mCallBack.onItemSelected(this, position);
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
		Logd(1, "onNothingSelected");
	}

	@Override 
	public void onDismiss() {
		Logd(1, "popUp dismissed");
		mPuwindowActive = false;
	}

	@Override 
	public void onClick(View v) {
		if (v == mPDbut) {
			Logd(1, "PullDown clicked");
			/* Trigger window open */
			mPuwindowActive = true;
			mPuwindow.show();
		} else if (v == mButton) {
			Logd(1, "Button clicked");
			/* Trigger callback on current selected item */
			if (mCallBack != null) {
				// Reports the current selection again without opening the list.
				mCallBack.onItemSelected(this, mPos);
			}
		}
	}

	/*
	 * Custom Array Adapter for our dropdown view.
	 *
	 * Applies the font, text size and item colours
	 * of the outer PulldownButton.
	 */
	private static class CustomArrayAdapter<T> extends ArrayAdapter<T> {
		PulldownButton mOuter;

		public CustomArrayAdapter(
			Context context, 
			int resource, 
			List<T> objects,
			PulldownButton outer) {
			super(context, resource, objects);
			mOuter = outer;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);

			TextView tv = (TextView) v.findViewById(android.R.id.text1);

			if (CMA.getInstance().mFont != null)
				tv.setTypeface(CMA.getInstance().mFont);

			// mTextSize is 0 until set, which leaves the row layout's own size.
			if (mOuter.mTextSize > 0)
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mOuter.mTextSize);

			if (mOuter.mButColor != null) {
				// Row positions index mButColor, so it must be at least as long as mButList.
				int fg = mOuter.mButColor.get(position);
				tv.setTextColor(fg + (tv.isEnabled() ? 0xff000000 : 0x5d000000)); 
			}

			Logd(2, "CustomArrayAdapter parent left %d right %d", parent.getLeft(), parent.getRight());

			return v;
		}
	}

	/*
	 * DropdownPopup - ListPopupWindow that positions and sizes
	 * itself from the outer PulldownButton when shown.
	 */

	private static class DropdownPopup extends ListPopupWindow {

		PulldownButton mOuter;

		public DropdownPopup(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		private void setOuter(PulldownButton outer) {
			mOuter = outer;
		}

	 	public void show() {
			/* Make sure we're positioned correctly */
			setHorizontalOffset(mOuter.mButOff);

			setWidth(mOuter.mButWidth);

			super.show();
	 	}
	}
}
