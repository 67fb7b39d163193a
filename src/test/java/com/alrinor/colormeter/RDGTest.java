package com.alrinor.colormeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PassedGate.class)
public class RDGTest {

	/* A reading's settings are written under its readout's prefix, copied with a configuration and read back */
	@Test
	public void settingsTravelThroughPreferencesAndConfigs() {
		ColorMeterActivity act = StartTest.start();
		CMA app = (CMA) act.getApplication();
		SharedPreferences prefs = act.getSharedPreferences(app.mConfig.aoPrefRoot, 0);
		RDG a = new RDG(act), b = new RDG(act);
		a.activateConfigImp(prefs, "Readout_9", CMA.ValSrc.MREF, RDG.Space.Photo);
		a.mB[RDG.B_MIRED] = true;
		a.mI[RDG.I_CSPACE] = CL.SCSpace.AdobeRGB1998.getId();
		a.mCust[0] = 0.7;
		a.syncConfigImp(prefs, false, "Readout_9");
		assertFalse(prefs.contains("Readout_9_Space"));		/* Nothing changed */
		a.syncConfigImp(prefs, true, "Readout_9");
		prefs.edit().putFloat("Readout_9_phSAIE_ISO_val", 400f).commit();

		Readout.copyConfigImp(prefs, "Config_3", null, 9);		/* Photo space: its keys go too */
		assertEquals(400f, prefs.getFloat("Config_3_Readout_9_phSAIE_ISO_val", 0f), 0f);
		b.activateConfigImp(prefs, "Config_3_Readout_9", CMA.ValSrc.MEAS, RDG.Space.XYZ);
		assertSame(CMA.ValSrc.MREF, b.getVSrc());
		assertSame(RDG.Space.Photo, b.getSpace());
		assertArrayEquals(a.mI, b.mI);
		assertArrayEquals(a.mB, b.mB);
		assertArrayEquals(a.mCust, b.mCust, 0.0);

		RDG c = a.cloneRDG();
		c.mI[RDG.I_REP] = 2;
		assertSame(RDG.Space.Photo, c.getSpace());
		assertEquals(0, a.mI[RDG.I_REP]);
	}
}
