package com.alrinor.colormeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;

/* The readout dialogs as a user drives them: tap a readout to configure it, double tap to set its value */
@RunWith(RobolectricTestRunner.class)
@Config(application = PassedGate.DemoGate.class)
public class RDGDialogTest {

	private static final String GREY = "380 50\n730 50\n";

	private static Readout ro(ColorMeterActivity act, int i) {
		return (Readout) act.findViewById(new int[] { R.id.mresult0_ro, R.id.mresult1_ro, R.id.mresult2_ro }[i]);
	}

	private static String text(ColorMeterActivity act, int i, int id) {
		return ((TextView) ro(act, i).findViewById(id)).getText().toString();
	}

	/* Tap (or double tap) readout i, and return its configuration (or set value) dialog's view */
	private static View tap(ColorMeterActivity act, int i, boolean twice) {
		SortMeasList l = (SortMeasList) act.findViewById(R.id.SortMeasList1);
		Readout r = ro(act, i);
		MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, r.getLeft() + 1, r.getTop() + r.getHeight() / 2, 0);
		if (twice)
			l.onDoubleTap(ev);
		else
			l.onSingleTapConfirmed(ev);
		shadowOf(Looper.getMainLooper()).idle();
		return dialog(act, twice).getView();
	}

	private static DialogFragment dialog(ColorMeterActivity act, boolean set) {
		return (DialogFragment) act.getFragmentManager().findFragmentByTag(set ? "Readout_set_dialog" : "Readout_dialog");
	}

	/* Choose the item of spinner id that reads item */
	private static void choose(View v, int id, String item) {
		MySpinner sp = (MySpinner) v.findViewById(id);
		SpinnerAdapter a = sp.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItem(i).toString().equals(item)) {
				sp.setSelection(i);
				return;
			}
		}
		throw new AssertionError(item);
	}

	/* Type the components into the set dialog and press Done on the last */
	private static void type(View v, String... comps) {
		int[] ids = { R.id.comp0, R.id.comp1, R.id.comp2 };
		for (int i = 0; i < comps.length; i++)
			((TextView) v.findViewById(ids[i])).setText(comps[i]);
		((TextView) v.findViewById(ids[comps.length - 1])).onEditorAction(EditorInfo.IME_ACTION_DONE);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static double[] values(String text) {
		String[] t = text.trim().split(" +");
		double[] v = new double[t.length];
		for (int i = 0; i < t.length; i++)
			v[i] = Double.parseDouble(t[i]);
		return v;
	}

	/* A 50 % grey: category, space, an option and the source change readout 0's text at once, and are
	 * saved. Add puts a copy below it, sized as it is. */
	@Test
	public void configuringAReadoutChangesItsText() throws Exception {
		ColorMeterActivity act = RDGTest.measure(GREY);
		View v = tap(act, 0, false);
		choose(v, R.id.catsel_sp, "CIE Relative");
		assertEquals("L*a*b*", text(act, 0, R.id.spaceText));
		assertEquals(116.0 * Math.cbrt(0.5) - 16.0, values(text(act, 0, R.id.valueText))[0], 0.006);

		choose(v, R.id.catsel_sp, "Color Temperature");
		double cct = values(text(act, 0, R.id.valueText))[0];
		assertEquals(5003.0, cct, 10.0);		/* D50's chromaticity */
		v.findViewById(R.id.m_bu).performClick();
		assertEquals("mired", text(act, 0, R.id.unitsText));
		assertEquals(1e6 / cct, values(text(act, 0, R.id.valueText))[0], 0.2);

		choose(v, R.id.rtypesel_sp, CMA.ValSrc.WPREF.toString());
		assertEquals("---", text(act, 0, R.id.valueText));
		assertFalse(ro(act, 0).getEnabled());

		v.findViewById(R.id.done_bu).performClick();
		CMA app = (CMA) act.getApplication();
		app.mConfig.syncAppConfig();
		SharedPreferences prefs = act.getSharedPreferences(app.mConfig.aoPrefRoot, 0);
		assertEquals(RDG.Space.CT.getId(), prefs.getInt("Readout_0_Space", 0));
		assertEquals(CMA.ValSrc.WPREF.getId(), prefs.getInt("Readout_0_Source", 0));
		assertTrue(prefs.getBoolean("Readout_0_CTMired", false));

		tap(act, 0, false).findViewById(R.id.add_bu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup list = (ViewGroup) act.findViewById(R.id.readoutLayout);
		assertEquals(4, list.getChildCount());
		TextView orig = (TextView) list.getChildAt(0).findViewById(R.id.unitsText);
		TextView copy = (TextView) list.getChildAt(1).findViewById(R.id.unitsText);
		assertEquals("mired", copy.getText().toString());
		assertEquals(orig.getTextSize(), copy.getTextSize(), 0f);
	}

	/* A fast swipe right, starting at height y of the readout list */
	private static void fling(SortMeasList l, int y) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 4; i++)
			l.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP
			    : MotionEvent.ACTION_MOVE, 20 + 40 * i, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/* Down in its dialog moves readout 0 below readout 1. A fling to the right then deletes the readout
	 * it starts on, and none when it starts below the readouts. */
	@Test
	public void moveAndFlingAway() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("AlriNorColorMeter", 0).edit().putInt("NumReadouts", 2).commit();
		ColorMeterActivity act = RDGTest.measure(GREY);
		SortMeasList l = (SortMeasList) act.findViewById(R.id.SortMeasList1);
		ViewGroup list = (ViewGroup) act.findViewById(R.id.readoutLayout);
		View first = list.getChildAt(0), second = list.getChildAt(1);
		View v = tap(act, 0, false);
		v.findViewById(R.id.down_bu).performClick();
		v.findViewById(R.id.done_bu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(first, list.getChildAt(1));

		assertTrue(list.getBottom() + 20 < l.getHeight());
		fling(l, list.getBottom() + 20);
		assertEquals(2, list.getChildCount());
		fling(l, second.getTop() + second.getHeight() / 2);
		assertEquals(1, list.getChildCount());
		assertSame(first, list.getChildAt(0));
	}

	/* A L*a*b* value set on the measurement shows in each readout; the next measurement replaces it */
	@Test
	public void settingAValueAppliesIt() throws Exception {
		ColorMeterActivity act = RDGTest.measure(GREY);
		View v = tap(act, 2, true);
		assertEquals(116.0 * Math.cbrt(0.5) - 16.0, values(((TextView) v.findViewById(R.id.comp0)).getText().toString())[0], 0.006);
		type(v, "50", "20", "-10");
		assertNull(dialog(act, true));
		assertEquals("50.00  20.00  -10.00", text(act, 2, R.id.valueText));
		double[] xyz = new double[3];
		CL.Lab2XYZ(CL.D50_100, xyz, new double[] { 50.0, 20.0, -10.0 });
		double[] shown = values(text(act, 0, R.id.valueText));
		for (int i = 0; i < 3; i++)
			assertEquals(xyz[i], shown[i], 0.006);

		act.findViewById(R.id.measure_bu).performClick();
		CMA app = (CMA) act.getApplication();
		for (int i = 0; i < 500 && (app.mInst.mBusy || text(act, 2, R.id.valueText).startsWith("50.00")); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(116.0 * Math.cbrt(0.5) - 16.0, values(text(act, 2, R.id.valueText))[0], 0.006);
	}

	/* Entries that aren't a number or not a colour are refused with their message; the dialog and register stay */
	@Test
	public void wrongEntryIsRefused() throws Exception {
		ColorMeterActivity act = RDGTest.measure(GREY);
		String before = text(act, 2, R.id.valueText);
		View v = tap(act, 2, true);
		type(v, "abc", "0", "0");
		TextView err = (TextView) v.findViewById(R.id.errorText);
		assertEquals("L*: 'abc' is not a number", err.getText().toString());
		type(v, "-20", "0", "0");
		assertEquals("The value is out of range", err.getText().toString());
		assertNotNull(dialog(act, true));
		assertEquals(View.VISIBLE, v.findViewById(R.id.done_group).getVisibility());
		assertEquals(before, text(act, 2, R.id.valueText));
	}

	/* Two RGB readouts with TPG on: the second takes over, and the colour it is set to goes to the TPG */
	@Test
	public void tpgSetterTakesOver() throws Exception {
		ColorMeterActivity act = RDGTest.measure(GREY);
		for (int i = 0; i < 2; i++) {
			View v = tap(act, i, false);
			choose(v, R.id.catsel_sp, "RGB");
			v.findViewById(R.id.tpg_ch).performClick();
			v.findViewById(R.id.done_bu).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		View v = tap(act, 0, false);
		assertFalse(((CheckBox) v.findViewById(R.id.tpg_ch)).isChecked());
		v.findViewById(R.id.done_bu).performClick();

		type(tap(act, 1, true), "255", "128", "0");
		assertNull(dialog(act, true));
		Field f = CMA.class.getDeclaredField("mTPG");
		f.setAccessible(true);
		Object tpg = f.get(act.getApplication());
		double[] rgb = new double[3];
		String[] names = { "mRed", "mGreen", "mBlue" };
		for (int i = 0; i < 3; i++) {
			Field c = TPGMan.class.getDeclaredField(names[i]);
			c.setAccessible(true);
			rgb[i] = c.getDouble(tpg);
		}
		assertEquals(1.0, rgb[0], 1e-9);
		assertEquals(128.0 / 255.0, rgb[1], 1e-9);
		assertEquals(0.0, rgb[2], 1e-9);
	}
}
