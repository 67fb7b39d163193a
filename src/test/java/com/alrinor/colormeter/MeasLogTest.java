package com.alrinor.colormeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.DatabaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = PassedGate.DemoGate.class)
public class MeasLogTest {

	private final ArrayList<CIL.Ipatch> taken = new ArrayList<CIL.Ipatch>();

	/* Measure a flat reflectance of each value (Y) with the demo instrument */
	private void measure(ColorMeterActivity act, int... values) throws Exception {
		CMA app = (CMA) act.getApplication();
		StartTest.waitFor(() -> app.mInst.mReady);
		for (int v : values) {
			StartTest.stimulus("380 " + v + "\n730 " + v + "\n");
			StartTest.measure(act);
			taken.add(new CIL.Ipatch());
			taken.get(taken.size() - 1).copy(app.val.meas);
		}
	}

	/* Measurements logged before and after the app was away come back in a new process: the latest in
	 * the registers, the earlier a jump back */
	@Test
	public void measurementsComeBackAfterARestart() throws Exception {
		ActivityController<ColorMeterActivity> c = StartTest.launch();
		CMA app = (CMA) c.get().getApplication();
		app.logMaxDepth = 10;
		measure(c.get(), 50);
		c.pause().stop().restart().resume();		/* Away and back: the log is closed and opened again */
		measure(c.get(), 20);
		CIL.Ipatch first = taken.get(0), last = taken.get(1);
		c.pause().stop();

		CMA app2 = new PassedGate.DemoGate();
		Method attach = Application.class.getDeclaredMethod("attach", Context.class);
		attach.setAccessible(true);
		attach.invoke(app2, app.getBaseContext());
		app2.onCreate();
		assertEquals(last.ts, app2.val.meas.ts);
		assertArrayEquals(last.XYZ, app2.val.meas.XYZ, 1e-9);
		assertEquals(CIL.MeasType.Reflective, app2.val.meas.mtype);
		assertArrayEquals(last.sp.spec, app2.val.meas.sp.spec, 1e-9);
		assertTrue(app2.logJump(-1));
		assertEquals(first.ts, app2.val.meas.ts);
		assertEquals(50.0, app2.val.meas.XYZ[1], 1e-6);
	}

	/* Past the log depth the oldest register sets go, and the nav list still matches the log. The
	 * reference set after the first measurement is then the first entry: a start mark on it finds no
	 * measurement before it, an end mark the one after it. */
	@Test
	public void purgeKeepsNavListAndLogInStep() throws Exception {
		ColorMeterActivity act = StartTest.start();
		CMA app = (CMA) act.getApplication();
		app.logMaxDepth = 10;
		measure(act, 10);
		act.findViewById(R.id.setref_bu).performClick();
		measure(act, 20, 30, 40, 50, 60, 70, 80, 90, 100);
		assertEquals(9, app.val.navIx);
		assertEquals(10, DatabaseUtils.queryNumEntries(new MeasLog(app).mDb, MeasLog.MeasLogContract.Regs.TABLE_NAME));
		assertTrue(app.logJumpTo(0, true, true));
		assertEquals(taken.get(0).ts, app.val.meas.ts);
		assertFalse(app.logJump(-1));
		assertEquals(-1, app.logSetStart(0));
		assertEquals(1, app.logSetEnd(0));
	}
}
