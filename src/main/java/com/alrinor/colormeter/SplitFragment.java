/*
 * Base fragment that owns one SplitFrag, built with the fragment and bound to it, and hands it out
 * through SplitFragIf for size and scaling lookups.
 */
package com.alrinor.colormeter;

import android.app.Fragment;

public class SplitFragment extends Fragment implements SplitFragIf {

	private static final String TAG = "SplitFragment";
	private static final int loglev = 0;
	private static final void Logd(int lev, String msgFormat, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}
	
	private SplitFrag mSFImp = new SplitFrag(this);
	
	@Override
	public SplitFrag getSplitFrag() {
		return mSFImp;
	}
}
