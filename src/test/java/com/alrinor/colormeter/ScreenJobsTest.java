package com.alrinor.colormeter;

import static com.alrinor.colormeter.StartTest.dialog;
import static com.alrinor.colormeter.StartTest.measure;
import static com.alrinor.colormeter.StartTest.stimulus;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.function.IntPredicate;

/* The screen jobs: registers, split screen and Back, the plots, the TPG dialog, the options */
@RunWith(RobolectricTestRunner.class)
@Config(application = PassedGate.DemoGate.class)
public class ScreenJobsTest {

	private static CMA app() {
		return (CMA) RuntimeEnvironment.getApplication();
	}

	/* Launch as the launcher does; the demo instrument is connected */
	private static ActivityController<ColorMeterActivity> launch() throws Exception {
		ActivityController<ColorMeterActivity> c = StartTest.launch();
		StartTest.waitFor(() -> app().mInst.mReady);
		return c;
	}

	private static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/* An item of the options menu as it is built now */
	private static void menu(ColorMeterActivity act, int id) {
		act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(act).getOptionsMenu().findItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean shown(ColorMeterActivity act, int id) {
		View v = act.findViewById(id);
		return v != null && v.isShown();
	}

	private static double[] reg(CMA.ValSrc r) {
		return app().val.clnts[r.o()].isValid() ? app().val.clnts[r.o()].XYZ.clone() : null;
	}

	/* Set Ref, a palette register from the list and again from the button, the copy dialog, clear */
	@Test
	public void registers() throws Exception {
		ColorMeterActivity act = launch().get();
		measure(act);
		double[] red = reg(CMA.ValSrc.MEAS);
		click(act.findViewById(R.id.setref_bu));
		assertArrayEquals(red, reg(CMA.ValSrc.MREF), 0.0);

		/* The list, then the button body: it offers the register closest to the measurement */
		View clnt = act.findViewById(R.id.setclnt_bu);
		click(clnt.findViewById(R.id.pdbut));
		ListView list = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
		assertEquals("Green", list.getItemAtPosition(3));
		list.performItemClick(null, 3, 3);
		assertArrayEquals(red, reg(CMA.ValSrc.GPREF), 0.0);
		stimulus("380 50\n730 50\n");
		measure(act);
		double[] grey = reg(CMA.ValSrc.MEAS);
		assertEquals("\u27a7White", ((TextView) clnt.findViewById(R.id.button)).getText().toString());
		click(clnt.findViewById(R.id.button));
		assertArrayEquals(grey, reg(CMA.ValSrc.WPREF), 0.0);
		assertArrayEquals(red, reg(CMA.ValSrc.MREF), 0.0);

		menu(act, R.id.request_copy_reg);
		View copy = dialog(act, "RegCopy_dialog");
		((MySpinner) copy.findViewById(R.id.src_sp)).setSelection(1);
		((MySpinner) copy.findViewById(R.id.dst_sp)).setSelection(CMA.ValSrc.KPREF.o());
		click(copy.findViewById(R.id.ok_bu));
		assertArrayEquals(red, reg(CMA.ValSrc.KPREF), 0.0);

		menu(act, R.id.request_clearregs);
		for (CMA.ValSrc r : new CMA.ValSrc[] { CMA.ValSrc.MEAS, CMA.ValSrc.MREF, CMA.ValSrc.GPREF, CMA.ValSrc.WPREF, CMA.ValSrc.KPREF })
			assertNull(reg(r));
		assertFalse(act.findViewById(R.id.chrom_bu).isEnabled());
	}

	/* A plot view drawn on black */
	private static Bitmap draw(View plot) {
		Bitmap bm = Bitmap.createBitmap(plot.getWidth(), plot.getHeight(), Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.BLACK);
		plot.draw(new Canvas(bm));
		return bm;
	}

	/* Whether a pixel of the colour lies within d pixels of the graph point (gx, gy), the plot area
	 * (inside the frame) showing view = { x0, x1, y0, y1 } */
	private static boolean near(Bitmap bm, float[] view, double gx, double gy, int d, IntPredicate colour) {
		Rect f = null;
		for (int y = 0; y < bm.getHeight(); y++)
			for (int x = 0; x < bm.getWidth(); x++)
				if (bm.getPixel(x, y) == GraphMan.FRAME_COLOR) {
					if (f == null)
						f = new Rect(x, y, x, y);
					f.union(x, y);
				}
		int px = Math.round(f.left + (float)(gx - view[0]) / (view[1] - view[0]) * f.width());
		int py = Math.round(f.bottom - (float)(gy - view[2]) / (view[3] - view[2]) * f.height());
		for (int y = py - d; y <= py + d; y++)
			for (int x = px - d; x <= px + d; x++)
				if (colour.test(bm.getPixel(x, y)))
					return true;
		return false;
	}

	private static final IntPredicate WHITE = c -> Color.blue(c) > 0x90 && Color.red(c) - Color.blue(c) < 0x20;
	private static final IntPredicate GREEN = c -> Color.green(c) > 0x80 && Color.red(c) < 0.7 * Color.green(c) && Color.blue(c) < 0.3 * Color.green(c);
	private static final IntPredicate YELLOW = c -> Color.red(c) > 0x50 && Math.abs(Color.red(c) - Color.green(c)) < 0x18 && Color.blue(c) < 0.3 * Color.red(c);
	private static final IntPredicate GREY = c -> Color.red(c) > 0x80 && Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c);

	private static void drag(View v, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2, y = v.getHeight() / 2;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	/* After a measurement and a reference, the chromaticity plot shows the locus, both points and
	 * labelled axes; a drag moves the view, which survives recreation, and a double tap resets it.
	 * With no locus chosen, colour temperature brings its locus back, after a restart too. The
	 * spectral plot shows both spectra on labelled axes. */
	@Test
	public void plots() throws Exception {
		ActivityController<ColorMeterActivity> c = launch();
		measure(c.get());
		click(c.get().findViewById(R.id.setref_bu));
		stimulus("380 50\n730 50\n");
		measure(c.get());
		double[] m = reg(CMA.ValSrc.MEAS), r = reg(CMA.ValSrc.MREF);
		click(c.get().findViewById(R.id.chrom_bu));

		View plot = c.get().findViewById(R.id.chromplot_vw);
		Bitmap bm = draw(plot);
		float[] xy = { -0.1f, 0.8f, -0.1f, 0.9f };
		assertTrue(near(bm, xy, m[0] / (m[0] + m[1] + m[2]), m[1] / (m[0] + m[1] + m[2]), 6, WHITE));
		assertTrue(near(bm, xy, r[0] / (r[0] + r[1] + r[2]), r[1] / (r[0] + r[1] + r[2]), 6, GREEN));
		assertTrue(near(bm, xy, 0.0743, 0.8338, 2, YELLOW));		/* The locus at 520 nm and 600 nm */
		assertTrue(near(bm, xy, 0.6270, 0.3725, 2, YELLOW));
		assertTrue(near(bm, xy, -0.1, 0.4, 12, GREY));		/* y tick labels and x tick labels */
		assertTrue(near(bm, xy, 0.5, -0.1, 12, GREY));

		drag(plot, -60, 40);
		Bitmap moved = draw(plot);
		assertFalse(moved.sameAs(bm));
		c.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		plot = c.get().findViewById(R.id.chromplot_vw);
		assertTrue(draw(plot).sameAs(moved));
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 4; i++)		/* Double tap */
			plot.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 100, 100, 0));
		assertTrue(draw(plot).sameAs(bm));

		menu(c.get(), R.id.chrom_options);
		click(shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.chrom_illoc_none_bu));
		assertFalse(draw(plot).sameAs(bm));
		c.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		menu(c.get(), R.id.chrom_options);
		click(shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.chrom_ct_cct));
		assertTrue(draw(c.get().findViewById(R.id.chromplot_vw)).sameAs(bm));

		c.get().onBackPressed();
		click(c.get().findViewById(R.id.graph_bu));
		bm = draw(c.get().findViewById(R.id.specplot_vw));
		CIL.Ispect sp = app().val.ref.sp;
		float[] wv = { 380, 730, 0, 100 };
		assertTrue(near(bm, wv, 450, 50, 2, WHITE));		/* Measurement, reference, tick labels */
		assertTrue(near(bm, wv, sp.wl(27), sp.spec[27], 2, GREEN));
		assertTrue(near(bm, wv, 380, 50, 12, GREY));
		assertTrue(near(bm, wv, 600, 0, 12, GREY));
	}

	/* Split screen from the options: a plot beside measure, then alone; Back brings measure back
	 * beside it; with the registers cleared the spectral plot's axis spans 0 to 100; calibration
	 * takes measure's place until Cancel; the next start shows the plot */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void splitAndBack() throws Exception {
		ActivityController<ColorMeterActivity> c = launch();
		ColorMeterActivity act = c.get();
		measure(act);
		View opt = StartTest.options(act);
		click(opt.findViewById(R.id.splitscreen_ch));
		click(opt.findViewById(R.id.done_bu));
		click(act.findViewById(R.id.chrom_bu));
		assertTrue(shown(act, R.id.chromplot_vw) && shown(act, R.id.measure_bu));
		click(act.findViewById(R.id.graph_bu));
		assertTrue(shown(act, R.id.specplot_vw) && shown(act, R.id.measure_bu) && !shown(act, R.id.chromplot_vw));
		click(act.findViewById(R.id.graph_bu));
		assertTrue(shown(act, R.id.specplot_vw) && !shown(act, R.id.measure_bu));
		act.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(act, R.id.specplot_vw) && shown(act, R.id.measure_bu));
		menu(act, R.id.request_clearregs);
		Field ymax = SpecPlot.class.getDeclaredField("gmax_y");
		ymax.setAccessible(true);
		assertEquals(100f, ymax.getFloat(act.findViewById(R.id.specplot_vw)), 0f);

		((MySpinner) act.findViewById(R.id.mmodesel_sp)).setSelection(1);		/* Spot Emission */
		menu(act, R.id.request_recalibrate);
		assertTrue(shown(act, R.id.cmessage_tx) && shown(act, R.id.specplot_vw) && !shown(act, R.id.measure_bu));
		click(act.findViewById(R.id.cancel_bu));
		assertTrue(!shown(act, R.id.cmessage_tx) && shown(act, R.id.specplot_vw) && shown(act, R.id.measure_bu));

		c.pause().stop().destroy();
		act = launch().get();
		assertTrue(shown(act, R.id.specplot_vw) && shown(act, R.id.measure_bu));
		assertTrue(act.getSharedPreferences("AlriNorColorMeter", 0).getBoolean("SplitScreenEnabled", false));
	}

	/* The TPG dialog scans, finds no generator, rescans; its settings are kept when the app pauses */
	@Test
	public void tpg() throws Exception {
		ActivityController<ColorMeterActivity> c = launch();
		click(c.get().findViewById(R.id.tpg_bu));
		View d = dialog(c.get(), "TPG_dialog");
		MySpinner tpgs = (MySpinner) d.findViewById(R.id.tpg_sp);
		int[] scans = { 0 };
		tpgs.getAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() { scans[0]++; }
		});
		StartTest.waitFor(() -> d.findViewById(R.id.rescan_bu).isEnabled());
		click(d.findViewById(R.id.rescan_bu));
		StartTest.waitFor(() -> scans[0] > 0 && d.findViewById(R.id.rescan_bu).isEnabled());
		assertEquals(0, tpgs.getCount());

		EditText area = (EditText) d.findViewById(R.id.patcharea_et);
		area.setText("10");
		area.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("10.00%", area.getText().toString());
		((MySpinner) d.findViewById(R.id.background_sp)).setSelection(1);
		click(d.findViewById(R.id.disable_bu));
		assertEquals("Enable TPG", ((TextView) d.findViewById(R.id.disable_bu)).getText().toString());
		click(d.findViewById(R.id.done_bu));
		c.pause();
		SharedPreferences prefs = app().getSharedPreferences("AlriNorColorMeter", 0);
		assertEquals(0.1, AppConfig.getDouble(prefs, "TPG_P_AREA", 0), 1e-12);
		assertEquals("GREY20", prefs.getString("TPG_BGND_ENUM", null));
		assertFalse(prefs.getBoolean("TPG_ENABLED", true));
	}

	/* The options are stored; the demo instrument, turned off, is released (InstrumentJobsTest turns
	 * it on and measures in high resolution; splitAndBack turns split screen on) */
	@Test
	public void options() throws Exception {
		ColorMeterActivity act = launch().get();
		View opt = StartTest.options(act);
		for (int id : new int[] { R.id.highres_ch, R.id.nonadaptive_ch, R.id.demoinst_ch })
			click(opt.findViewById(id));
		click(opt.findViewById(R.id.done_bu));
		StartTest.waitFor(() -> !app().mInst.mReady);
		assertEquals("No Instrument", ((TextView) act.findViewById(R.id.status_tx)).getText().toString());
		assertFalse(act.findViewById(R.id.measure_bu).isEnabled());
		SharedPreferences prefs = app().getSharedPreferences("AlriNorColorMeter", 0);
		assertTrue(prefs.getBoolean("HiResSpecEnabled", false) && prefs.getBoolean("NonAdaptiveEnabled", false));
		assertFalse(prefs.getBoolean("DemoInstEnabled", true));
	}
}
