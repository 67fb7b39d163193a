package com.alrinor.colormeter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

// TextView that contains adapter pointer, and sends message to adapter when
// it detects it is being detached from it's window.
//
public class SigTextView extends TextView {
	private String TAG = "SigTextView";
	private static final int loglev = 0;
	private final void Logd(int lev, String msgFormat, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	public SigTextView(Context context) {
		super(context);
		construct(context);
	}
	public SigTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		construct(context);
	}
	public SigTextView(Context context, AttributeSet attrs, int defStyle) { 
		super(context, attrs, defStyle);
		construct(context);
	}
	// Common constructor code :- 
	private void construct(Context context) {
	}

	/**
	 * Stays null until setAdapter is called; without it, detaching notifies nobody.
	 */
	private MyArrayAdapter mAdapter = null;

	public void setAdapter(MyArrayAdapter ad) {
		mAdapter = ad;
	}

	@Override
	protected void onDetachedFromWindow() {
		Logd(1,"got onDetachedFromWindow");
		// The base class handles the detach first, and only then is the adapter told that nothing
		// is selected.
		super.onDetachedFromWindow();
		// Views that never had an adapter set skip the notification.
		if (mAdapter != null) {
			Logd(1,"calling adapter onNothingSelected");
			mAdapter.onNothingSelected();
		}
	}
}
