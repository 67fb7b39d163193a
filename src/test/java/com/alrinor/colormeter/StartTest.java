package com.alrinor.colormeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.licensing.LicensingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/* Start the app the way the launcher does */
	static ActivityController<ColorMeterActivity> launch() {
		LicensingService.register((Application) RuntimeEnvironment.getApplication());
		Intent it = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
		    .setClass(RuntimeEnvironment.getApplication(), ColorMeterActivity.class);
		ActivityController<ColorMeterActivity> c = Robolectric.buildActivity(ColorMeterActivity.class, it).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	static ColorMeterActivity start() {
		return launch().get();
	}

	/* Until cond holds, letting the main looper run what the app posts */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(cond.getAsBoolean());
	}

	/* After a press: until the instrument is done */
	static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> !CMA.getInstance().mInst.mBusy);
	}

	/* The stand-in instrument measures this spectrum next: lines "wavelength_nm value" */
	static void stimulus(String spectrum) throws IOException {
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "stimulus.txt").toPath(), spectrum.getBytes());
	}

	/* Press Measure, until the new reading is in */
	static void measure(ColorMeterActivity act) throws InterruptedException {
		CMA app = (CMA) act.getApplication();
		long ts = app.val.meas.ts;
		act.findViewById(R.id.measure_bu).performClick();
		waitFor(() -> app.val.meas.isValid() && app.val.meas.ts != ts && !app.mInst.mBusy);
	}

	/* The view of a dialog, once the main looper has shown it */
	static View dialog(ColorMeterActivity act, String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((DialogFragment) act.getFragmentManager().findFragmentByTag(tag)).getView();
	}

	/* The configuration popup, from the measure screen's menu */
	static View configMenu(ColorMeterActivity act) {
		shadowOf(act).clickMenuItem(R.id.request_app_config);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(act.getApplication()).getLatestPopupWindow().getContentView();
	}

	/* The Options dialog, from the configuration popup */
	static View options(ColorMeterActivity act) {
		configMenu(act).findViewById(R.id.conf_options_bu).performClick();
		return dialog(act, "AppOpt_dialog");
	}

	/* A fresh install shows the gate; agreeing and checking ends at the stand-in's refusal */
	@Test
	public void freshStartIsRefusedAtTheGate() {
		ColorMeterActivity act = start();
		AcpDialog gate = (AcpDialog) act.getFragmentManager().findFragmentByTag("AcpDialog");
		assertNotNull(gate);
		View v = gate.getView();
		Button check = (Button) v.findViewById(R.id.continue_bu);
		assertEquals("Check License", check.getText().toString());
		assertFalse(check.isEnabled());
		v.findViewById(R.id.i_agree_cb).performClick();
		check.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(((TextView) v.findViewById(R.id.discl_tx)).getText().toString()
		    .startsWith(act.getString(R.string.licenseretry) + " (Code 0x"));
		assertEquals("Retry", check.getText().toString());
		assertTrue(gate.getDialog().isShowing());
		assertFalse(act.getSharedPreferences("AlriNorColorMeter", 0).contains("Installed"));
	}

	/* The app of a user who agreed to an older EULA */
	public static class OldEula extends CMA {
		@Override
		public void onCreate() {
			getSharedPreferences("AlriNorColorMeter", MODE_PRIVATE).edit().putBoolean("Installed", true)
			    .putString("EULAVersion", "0.9").commit();
			super.onCreate();
		}
	}

	/* A changed EULA is shown again; agreeing stores its version, with no licence check */
	@Test
	@Config(application = OldEula.class)
	public void changedEulaIsAgreedAgain() {
		ColorMeterActivity act = start();
		AcpDialog gate = (AcpDialog) act.getFragmentManager().findFragmentByTag("AcpDialog");
		assertEquals("EULA has changed", gate.getDialog().getWindow().getAttributes().getTitle().toString());
		gate.getView().findViewById(R.id.i_agree_cb).performClick();
		gate.getView().findViewById(R.id.continue_bu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(act.getFragmentManager().findFragmentByTag("AcpDialog"));
		assertEquals("1.0", act.getSharedPreferences("AlriNorColorMeter", 0).getString("EULAVersion", null));
		assertTrue(shadowOf(act.getApplication()).getBoundServiceConnections().isEmpty());
	}

	/* A user who passed the gate gets the measure screen, no dialog */
	@Test
	@Config(application = PassedGate.class)
	public void passedGateShowsMeasureScreen() {
		ColorMeterActivity act = start();
		assertNull(act.getFragmentManager().findFragmentByTag("AcpDialog"));
		for (int id : new int[] { R.id.mresult0_ro, R.id.mresult1_ro, R.id.mresult2_ro, R.id.measure_bu })
			assertEquals(View.VISIBLE, act.findViewById(id).getVisibility());
		assertEquals(act.getString(R.string.measure_butval), ((Button) act.findViewById(R.id.measure_bu)).getText().toString());
	}
}
