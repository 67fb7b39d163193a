package com.alrinor.colormeter;

import android.view.MotionEvent;

/* Debug log of the application: android.util.Log plus text forms for diagnostics */
public class Log {

	public static int d(String tag, String msg) {
		return android.util.Log.d(tag, msg);
	}

	/** The current thread's stack trace, as text */
	public static String stackTraceString() {
		return android.util.Log.getStackTraceString(new Throwable());
	}

	/** A one line description of a touch event */
	public static String Event(MotionEvent ev) {
		return String.format("%s x %.1f y %.1f pointers %d", MotionEvent.actionToString(ev.getActionMasked()),
			ev.getX(), ev.getY(), ev.getPointerCount());
	}
}
