package com.alrinor.colormeter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/** A toast-like popup that is positioned relative to an anchor view
 *  and dismisses itself after a delay.
 *  Toasti.makeText() mimics Toast.makeText(), and show() mimics Toast.show().
 *  Likely only one such Toasti should exist at any one time, because they share
 *  a static layout.
 */
public class Toasti {
	private static final String TAG = "Toasti";
	private static final int loglev = 0;

	/**
	 * Formats and logs only when lev is at most loglev, so with loglev 0 only level-0 calls
	 * produce output.
	 */
	private static final void Logd(int lev, String fmt, Object... args) {
		if (lev <= loglev) {
			String msg = String.format(fmt, args);
			Log.d(TAG, msg);
		}
	}

	public static final int LENGTH_SHORT = 0;
	public static final int LENGTH_LONG = 1;

	private static final int SHORT_DELAY = 3000; // 3 seconds
	private static final int LONG_DELAY = 5000; // 5 seconds

	/** Popup holding a toast
	 */
	private PopupWindow popupWindow;

	private static View rootview;
	private static View toastLayout;

	/** The anchor used in the call to popupWindow.showAtLocation().
	 */
	private View anchorView;

	/** The gravity used in the call to popupWindow.showAtLocation().
	 */
	private int gravity = Gravity.NO_GRAVITY;

	/** Milliseconds to wait before dismissing
	 */
	private int delay;

	/** The yOffset used in the call to popupWindow.showAtLocation().
	 */
	private int yOffset = 0;

	/** The xOffset used in the call to popupWindow.showAtLocation().
	 */
	private int xOffset = 0;

	@SuppressLint("InflateParams")
	/** Simulate Toast.makeText()
	 */
	public static Toasti makeText(View anchor, CharSequence text, int duration) {
		Toasti result = new Toasti();

		// The application context is used for both the inflater and the popup, not the anchor's
		// own context.
		Context context = anchor.getContext().getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The anchor's root view is supplied as the parent for the layout inflater.
		rootview = anchor.getRootView();

		// Inflating with a parent but attachToRoot false lets the root view supply layout params
		// without the content being added to it.
		toastLayout = inflater.inflate(R.layout.toasti_lo, (ViewGroup)rootview, false);
		TextView tx = (TextView) toastLayout.findViewById(R.id.toasti_tx);
		tx.setText(text);
		tx.setBackgroundColor(0xb0c0c0c0);
		tx.setTextColor(0xb0000000);


		// Any duration other than LENGTH_SHORT gets the long delay.
		if (duration == Toasti.LENGTH_SHORT)
			result.delay = SHORT_DELAY;
		else
			result.delay = LONG_DELAY;

		result.anchorView = anchor;
		result.popupWindow = new PopupWindow(context);
		result.popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
		result.popupWindow.setContentView(toastLayout);
		result.popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		result.popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		// Measuring here makes getMeasuredHeight() valid for the yOffset below.
		toastLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		result.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

		int aloc[] = new int[2];

		result.anchorView.getLocationOnScreen(aloc);
		result.xOffset = 0;	// centred
		// Places the toast 90% of the way down the anchor's free space. With the anchor at y=200,
		// anchor height 1000 and toast height 100, this gives 200 + (900*9)/10 = 1010. A toast
		// taller than the anchor gives a negative adjustment.
		result.yOffset = aloc[1] + ((result.anchorView.getMeasuredHeight() - toastLayout.getMeasuredHeight()) * 9)/10;

		return result;
	}

	public static Toasti makeText(View anchor, int duration, String format, Object... args) {
		return makeText(anchor, String.format(format, args), duration);
	}

	/** set where the toast will be placed.
	 * @param newGravity
	 * @param newXOffset
	 * @param newYOffset
	 */
	public void setGravity(int newGravity, int newXOffset, int newYOffset) {
		// Replaces the placement computed in makeText(), so it must be called before show() to
		// take effect.
		gravity = newGravity;
		xOffset = newXOffset;
		yOffset = newYOffset;
	}

	public void show() {
		popupWindow.showAtLocation(anchorView, gravity, xOffset, yOffset);
		// The Handler binds to the calling thread's Looper, so show() needs a Looper thread. The
		// Timer fires on its own thread, so the dismiss is posted back to the caller's thread.
		final Handler handler = new Handler();
		final Timer t = new Timer();
		//TimerTask to post a runnable to close the popup on the thread that called show()
		t.schedule(
			new TimerTask() {
				public void run() {
					t.cancel();		// its one task is done, so its thread ends
					handler.post(
							new Runnable() {
								public void run() {
									try {
										popupWindow.dismiss();
									} catch (Exception e) {
										// ignored
									}
								}
							});
				}
			}, delay);
	}

}
