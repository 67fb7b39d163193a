/*
 * Ends the whole app: the activity finishes as soon as it is created, and finish kills its own
 * process.
 */
package com.alrinor.colormeter;

import android.app.Activity;
import android.os.Bundle;

public class ExitActivity extends Activity {

	private static final String TAG = "ExitActivity";
	private static final int loglev = 0;

 	private static final void Logd(
		int lev, String msgFormat, Object ... args
	) {
		if (lev <= loglev) {
			Log.d(TAG, String.format(msgFormat, args));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logd(1, "onCreate()");
		// Passing null instead of the saved bundle means no earlier state is restored.
		super.onCreate(null);	// Don't restore any state !
		finish();
		Logd(2, "isChild %b, mFinished = %b", isChild(), isFinishing());
	}

	@Override
	public void finish() {
		// The process is killed before the usual finish runs, and exit(0) follows as a further
		// stop.
		android.os.Process.killProcess(android.os.Process.myPid());
		super.finish();
		Runtime.getRuntime().exit(0);	// Thorough
	}
}
