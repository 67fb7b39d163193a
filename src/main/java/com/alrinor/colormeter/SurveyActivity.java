/*
 * Activity that finishes right after it is created and shows nothing. reminder_delay_ms is a
 * public constant of zero.
 */
package com.alrinor.colormeter;

import android.app.Activity;
import android.os.Bundle;

public class SurveyActivity extends Activity {

	private static final String TAG = "SurveyActivity";
	private static final int loglev = 0;
	private static final void Logd(int lev, String msgFormat, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	public final static long reminder_delay_ms = 0L;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passing null means no saved state is handed to the superclass.
		super.onCreate(null);

		Logd(1, "onCreate()");

		/* Nothing to show, close straight away */
		finish();
	}
}
