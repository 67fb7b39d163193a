package com.alrinor.colormeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.alrinor.colormeter.StartTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashSet;

/* The stand-in instrument as the app drives it: the demo, past the licence gate */
@RunWith(RobolectricTestRunner.class)
@Config(application = PassedGate.DemoGate.class)
public class CILTest {

	private static CIL open(ColorMeterActivity act, int mode) throws InterruptedException {
		CIL inst = ((CMA) act.getApplication()).mInst;
		idle();
		assertEquals(CIL.InstState.READY, inst.mIState);
		for (int i = 0; i < inst.mModelist.size(); i++)
			if (inst.mModelist.get(i).code == mode) {
				inst.setMeasModeSelection(i);
				shadowOf(Looper.getMainLooper()).idle();
				return inst;
			}
		throw new AssertionError("no mode " + mode);
	}

	/* The values the Java code takes from the class-init natives */
	@Test
	public void classInitConstants() {
		assertEquals(0, CIL.inst_ok);
		assertEquals(0, CIL.lc_application);
		assertEquals(0, CIL.demo_application);
		assertEquals(0, CIL.nc_application);
		assertNotEquals(CIL.instUnknown, CIL.instDemoInst);
		HashSet<Integer> ids = new HashSet<>();
		for (CIL.MeasType t : CIL.MeasType.values()) {
			assertTrue(ids.add(t.getId()));
			assertEquals(t, CIL.MeasType.fromPid(t.getId(), null));	/* What the log stores reloads */
		}
		assertEquals(0.9642, CL.D50[0], 0.0);		/* Set again after CL's own initialisation */
	}

	/* Measure presses the demo's measurement of the stimulus: built in, then from stimulus.txt */
	@Test
	public void demoMeasuresTheStimulus() throws Exception {
		ColorMeterActivity act = StartTest.start();
		CIL inst = open(act, CIL.inst_mode_emis_spot);
		CMA app = (CMA) act.getApplication();
		assertEquals("Demo Spectrometer", inst.mInstName);
		View measure = act.findViewById(R.id.measure_bu);
		measure.performClick();
		idle();
		CIL.Ipatch m = app.val.meas;
		assertEquals(CIL.InstState.READY, inst.mIState);
		assertEquals(CIL.MeasType.Emission, m.mtype);
		assertEquals(100.0, m.XYZ[1], 1e-9);		/* Planck 6500 K at 100 cd/m2 */
		assertEquals(6500.0, CL.XYZ2cct(new double[3], CL.icxIT_Ptemp, CL.icxOT_CIE_1931_2, m.XYZ, false), 5.0);
		assertEquals(36, m.sp.spec.length);
		long ts = m.ts;

		try (PrintWriter w = new PrintWriter(new File(app.getFilesDir(), "stimulus.txt"))) {
			w.println("# equal energy");
			for (int wl = 380; wl <= 730; wl += 5)
				w.println(wl + " 1.0");
		}
		measure.performClick();
		idle();
		assertTrue(m.ts > ts);
		double[] yxy = new double[3];
		CL.XYZ2Yxy(yxy, m.XYZ);
		assertEquals(73.0, yxy[0], 0.2);			/* 683 lm/W x 1 mW over 380..730 nm */
		assertEquals(0.333, yxy[1], 0.002);
		assertEquals(0.333, yxy[2], 0.002);
		assertEquals(1.0, m.sp.spec[0], 0.0);
	}

	/* Stop in continuous mode aborts the reading under way; the next reading is whole */
	@Test
	public void stopAbortsTheMeasurement() throws Exception {
		ColorMeterActivity act = StartTest.start();
		CIL inst = open(act, CIL.inst_mode_ref_spot);
		CMA app = (CMA) act.getApplication();
		app.mConfig.setRepeatMode(AppConfig.RepeatMode.CONTINUOUS);
		View measure = act.findViewById(R.id.measure_bu);
		measure.performClick();
		measure.performClick();
		idle();
		assertEquals(CIL.InstState.READY, inst.mIState);
		assertEquals(0L, app.val.meas.ts);			/* Aborted: nothing measured */

		app.mConfig.setRepeatMode(AppConfig.RepeatMode.SINGLE);
		measure.performClick();
		idle();
		assertEquals(CIL.MeasType.Reflective, app.val.meas.mtype);
		assertEquals(100.0, app.val.meas.sp.norm, 0.0);
		assertTrue(app.val.meas.XYZ[0] > app.val.meas.XYZ[2]);	/* The built-in red */
	}
}
