/*
 * Robolectric tests of the measure screen's readouts and of the settings a reading keeps. The
 * first two tests write a flat spectrum, start the activity, wait until the demo instrument
 * reports ready and press Measure, all through the StartTest helpers. They then parse the numbers
 * each readout shows, or read private Readout fields by reflection. The third test drives RDG
 * directly, writing settings to preferences under a key prefix, copying them under a configuration
 * prefix and reading them back into a second RDG.
 */
package com.alrinor.colormeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = PassedGate.class)
public class RDGTest {

	/* Start, and measure the stimulus (lines "nm value") with the demo instrument */
	static ColorMeterActivity measure(String stimulus) throws Exception {
		// The spectrum file is written before the activity starts, so the first press of Measure
		// reads this spectrum.
		StartTest.stimulus(stimulus);
		ColorMeterActivity act = StartTest.start();
		// waitFor polls up to 500 times, 10 ms apart, and fails the test if mReady never turns
		// true, so Measure is only pressed on a ready instrument.
		StartTest.waitFor(() -> ((CMA) act.getApplication()).mInst.mReady);
		StartTest.measure(act);
		return act;
	}

	private static Readout ro(ColorMeterActivity act, int i) {
		// Readout index 0 to 2 maps to its view id; any other index throws
		// ArrayIndexOutOfBoundsException.
		return (Readout) act.findViewById(new int[] { R.id.mresult0_ro, R.id.mresult1_ro, R.id.mresult2_ro }[i]);
	}

	private static CharSequence text(ColorMeterActivity act, int i, int id) {
		return ((TextView) ro(act, i).findViewById(id)).getText();
	}

	private static void assertValues(double[] exp, CharSequence text, double tol) {
		// Trimming and then splitting on runs of spaces gives one token per value even with
		// padding, e.g. " 48.21  50.00 41.25" gives three.
		String[] v = text.toString().trim().split(" +");
		// The count is checked first, so a missing or extra value fails here rather than on an
		// index.
		assertEquals(exp.length, v.length);
		for (int i = 0; i < exp.length; i++)
			assertEquals(exp[i], Double.parseDouble(v[i]), tol);
	}

	/* A 50 % grey measured: XYZ is half D50, Yxy D50's chromaticity, L*a*b* neutral. Clearing the
	 * registers leaves the readouts without a value. */
	@Test
	@Config(application = PassedGate.DemoGate.class)
	public void defaultReadoutsShowTheMeasurement() throws Exception {
		ColorMeterActivity act = measure("380 50\n730 50\n");
		double[] w = CL.D50_100;
		// The middle value is compared with 50 directly, while X and Z are half of the white's X
		// and Z.
		assertValues(new double[] { w[0] / 2, 50.0, w[2] / 2 }, text(act, 0, R.id.valueText), 0.006);
		assertValues(new double[] { 50.0, 0.3457, 0.3585 }, text(act, 1, R.id.valueText), 0.0001);
		// L* = 116·cbrt(0.5) − 16 ≈ 76.07 for half the white's luminance; a* and b* are 0 for a
		// neutral.
		assertValues(new double[] { 116.0 * Math.cbrt(0.5) - 16.0, 0.0, 0.0 }, text(act, 2, R.id.valueText), 0.006);
		// One string joins three labels: readout 0's space, readout 1's units and readout 2's
		// space.
		assertEquals("XYZ % L*a*b*", text(act, 0, R.id.spaceText) + " " + text(act, 1, R.id.unitsText) + " " + text(act, 2, R.id.spaceText));
		Spanned src = (Spanned) text(act, 0, R.id.sourceText);
		assertEquals("Measurement", src.toString());
		// getSpans(0, 1) returns the spans covering the first character; if none is there, [0]
		// throws.
		assertEquals(CMA.ValSrc.MEAS.getColor(), src.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
		assertTrue(ro(act, 2).getEnabled());

		shadowOf(act).clickMenuItem(R.id.request_clearregs);
		for (int i = 0; i < 3; i++) {
			assertEquals("---", text(act, i, R.id.valueText).toString());
			assertFalse(ro(act, i).getEnabled());
		}
	}

	/* Readouts restored as exposure, named colour and TM-30 show a 20 % grey: its EV, the palette's
	 * Gray beside its own colour, and no TM-30 value (the stand-in has none). The shutter dial dragged
	 * to its start reads its first detent, 30 s. An ambient reading's EV takes the ambient incident
	 * constant. */
	@Test
	@Config(application = PassedGate.DemoGate.class)
	public void eachLayoutShowsItsReading() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// commit() writes synchronously, so the three readouts come up as Photo, Named and TM30
		// when measure() starts the activity.
		RuntimeEnvironment.getApplication().getSharedPreferences("AlriNorColorMeter", 0).edit()
		    .putInt("NumReadouts", 3).putInt("Readout_0_Space", RDG.Space.Photo.getId()).putInt("Readout_1_Space", RDG.Space.Named.getId())
		    .putInt("Readout_2_Space", RDG.Space.TM30.getId()).commit();
		ColorMeterActivity act = measure("380 20\n730 20\n");
		CMA app = (CMA) act.getApplication();

		// The field is read by name, so renaming EVs1 in Readout makes getDeclaredField throw
		// NoSuchFieldException.
		Field ev = Readout.class.getDeclaredField("EVs1");
		ev.setAccessible(true);
		assertEquals(20.0 / app.photo.refK, ev.getDouble(ro(act, 0)), 1e-9);	/* 2^EV at ISO 1 */
		View dial = ro(act, 0).findViewById(R.id.shutterText);
		long t = SystemClock.uptimeMillis();
		// One ACTION_DOWN at x = 10, then four ACTION_MOVEs at 410, 810, 1210 and 1610, 10 ms
		// apart, along the dial's vertical middle.
		for (int i = 0; i < 5; i++)
			dial.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
			    10 + 400 * i, dial.getHeight() / 2, 0));
		// The dial is drawn once onto a bitmap of its own size before mShutterVal is read.
		dial.draw(new Canvas(Bitmap.createBitmap(dial.getWidth(), dial.getHeight(), Bitmap.Config.ARGB_8888)));
		Field shutter = Readout.class.getDeclaredField("mShutterVal");
		shutter.setAccessible(true);
		assertEquals(30f, shutter.getFloat(ro(act, 0)), 1e-4f);

		assertEquals("Basic Colors", text(act, 1, R.id.RightLabel).toString());
		assertEquals("Gray", text(act, 1, R.id.LeftSubText).toString());
		// One digit from 0 to 2 and two decimals, so the difference shown is below 3.00.
		assertTrue(text(act, 1, R.id.RightSubText).toString().matches("\u0394E00 [0-2]\\.\\d\\d"));
		int left = ((ColorDrawable) ro(act, 1).findViewById(R.id.LeftSwatch).getBackground()).getColor();
		int right = ((ColorDrawable) ro(act, 1).findViewById(R.id.RightSwatch).getBackground()).getColor();
		assertEquals(app.val.meas.rgb, left);
		// Only green and blue are compared, within 1.
		assertEquals(right & 0xff, (right >> 8) & 0xff, 1);		/* A neutral */
		assertTrue(ro(act, 1).getEnabled());

		// The TM30 readout has four value fields, and each must show "---".
		for (int id : new int[] { R.id.value1Text, R.id.value2Text, R.id.value3Text, R.id.value4Text })
			assertEquals("---", text(act, 2, id).toString());
		assertFalse(ro(act, 2).getEnabled());

		((MySpinner) act.findViewById(R.id.mmodesel_sp)).setSelection(2);		/* Ambient */
		// idle runs what the mode change posted and waits until mBusy clears before Measure is
		// pressed again.
		StartTest.idle();
		StartTest.measure(act);
		// In ambient mode the expected value divides Y by incCa instead of scaling by refK.
		assertEquals(app.val.meas.XYZ[1] / app.photo.incCa, ev.getDouble(ro(act, 0)), 1e-9);
	}

	/* A reading's settings are written under its readout's prefix, copied with a configuration and read back */
	@Test
	public void settingsTravelThroughPreferencesAndConfigs() {
		ColorMeterActivity act = StartTest.start();
		CMA app = (CMA) act.getApplication();
		SharedPreferences prefs = act.getSharedPreferences(app.mConfig.aoPrefRoot, 0);
		RDG a = new RDG(act), b = new RDG(act);
		// The prefix "Readout_9" selects the keys; MREF and Photo are the source and space passed
		// in.
		a.activateConfigImp(prefs, "Readout_9", CMA.ValSrc.MREF, RDG.Space.Photo);
		a.mB[RDG.B_MIRED] = true;
		a.mI[RDG.I_CSPACE] = CL.SCSpace.AdobeRGB1998.getId();
		a.mCust[0] = 0.7;
		a.syncConfigImp(prefs, false, "Readout_9");
		assertFalse(prefs.contains("Readout_9_Space"));		/* Nothing changed */
		// Only this second call, with true, writes the keys that the copy below carries.
		a.syncConfigImp(prefs, true, "Readout_9");
		// This ISO key is added by hand after the sync, so the copy is checked on a Photo-space
		// key that sync did not write.
		prefs.edit().putFloat("Readout_9_phSAIE_ISO_val", 400f).commit();

		Readout.copyConfigImp(prefs, "Config_3", null, 9);		/* Photo space: its keys go too */
		assertEquals(400f, prefs.getFloat("Config_3_Readout_9_phSAIE_ISO_val", 0f), 0f);
		// Defaults MEAS and XYZ differ from a's settings, so MREF and Photo can only come from the
		// copied keys.
		b.activateConfigImp(prefs, "Config_3_Readout_9", CMA.ValSrc.MEAS, RDG.Space.XYZ);
		assertSame(CMA.ValSrc.MREF, b.getVSrc());
		assertSame(RDG.Space.Photo, b.getSpace());
		assertArrayEquals(a.mI, b.mI);
		assertArrayEquals(a.mB, b.mB);
		assertArrayEquals(a.mCust, b.mCust, 0.0);

		// After c's I_REP is set to 2, a's stays 0, so the clone does not share a's mI array.
		RDG c = a.cloneRDG();
		c.mI[RDG.I_REP] = 2;
		assertSame(RDG.Space.Photo, c.getSpace());
		assertEquals(0, a.mI[RDG.I_REP]);
	}
}
