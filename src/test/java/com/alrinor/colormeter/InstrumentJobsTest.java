/*
 * Robolectric tests drive ColorMeterActivity through its views, menus and dialogs, then check what
 * the CMA application object holds about the instrument and the current measurement. Unless a test
 * sets another application, DemoGate enables the demo spectrometer, and ready() waits for the
 * status line to read READY before the test acts. The StartTest helpers run the main looper
 * (idle), poll a condition (waitFor), set the spectrum the demo instrument reports next (stimulus)
 * and run a measurement or open dialogs. Results are read from the three readout views and from
 * app.val.meas, whose ts field grows with each new reading. Preferences in the "AlriNorColorMeter"
 * file are seeded before start in some tests and checked after actions in others.
 */
package com.alrinor.colormeter;

import static com.alrinor.colormeter.StartTest.dialog;
import static com.alrinor.colormeter.StartTest.idle;
import static com.alrinor.colormeter.StartTest.measure;
import static com.alrinor.colormeter.StartTest.options;
import static com.alrinor.colormeter.StartTest.stimulus;
import static com.alrinor.colormeter.StartTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/* The instrument jobs on the stand-in instrument: connect, measure, actions, modes, calibrate, refresh rate */
@RunWith(RobolectricTestRunner.class)
@Config(application = PassedGate.DemoGate.class)
public class InstrumentJobsTest {

	/**
	 * Matched exactly against the status line, so any change to the instrument name or its status
	 * wording must be made here too.
	 */
	private static final String READY = "Demo Spectrometer - Ready";

	/* A phone with Bluetooth LE */
	public static class BtHost extends PassedGate {
		@Override
		public void onCreate() {
			// Set before super.onCreate, so the feature is already reported when CMA's own
			// start-up runs.
			shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
			super.onCreate();
		}
	}

	private static String status(ColorMeterActivity act) {
		return ((TextView) act.findViewById(R.id.status_tx)).getText().toString();
	}

	/**
	 * Polls until the demo instrument reports ready; tests that must see the earlier "No
	 * Instrument" state call StartTest.start directly instead.
	 */
	private static ColorMeterActivity ready() throws InterruptedException {
		ColorMeterActivity act = StartTest.start();
		waitFor(() -> status(act).equals(READY));
		return act;
	}

	private static Button measureButton(ColorMeterActivity act) {
		return (Button) act.findViewById(R.id.measure_bu);
	}

	private static String readout(ColorMeterActivity act, int i) {
		// Maps index 0 to 2 onto the three readout views; any other index throws
		// ArrayIndexOutOfBoundsException.
		int ro = new int[] { R.id.mresult0_ro, R.id.mresult1_ro, R.id.mresult2_ro }[i];
		return ((TextView) act.findViewById(ro).findViewById(R.id.valueText)).getText().toString();
	}

	/* Spot Emission from the mode spinner */
	private static void emission(ColorMeterActivity act) throws InterruptedException {
		((MySpinner) act.findViewById(R.id.mmodesel_sp)).setSelection(1);
		// Runs the work the selection posts, so callers see the new mode's menu and instrument
		// state.
		idle();
	}

	@Test
	@Config(application = PassedGate.class)
	public void demoInstrumentFromOptions() throws Exception {
		// Plain PassedGate leaves DemoInstEnabled unset, so no instrument opens until the Options
		// checkbox turns it on and stores the flag.
		ColorMeterActivity act = StartTest.start();
		assertEquals("No Instrument", status(act));
		options(act).findViewById(R.id.demoinst_ch).performClick();
		waitFor(() -> status(act).equals(READY));
		assertTrue(act.getSharedPreferences("AlriNorColorMeter", 0).getBoolean("DemoInstEnabled", false));
		assertTrue(measureButton(act).isEnabled());
	}

	/*
	 * Discovery finds a JETI SPP device whose RFCOMM connect fails; discovery resumes and finds it
	 * again, the link opens and the stand-in opens over it; the link is lost. Then a BLE scan finds
	 * a Cube, GATT connects, and the stand-in opens over it.
	 */
	@Test
	@Config(application = BtHost.class)
	public void bluetoothInstruments() throws Exception {
		CMA app = (CMA) RuntimeEnvironment.getApplication();
		BluetoothAdapter bta = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// The adapter must be on and location granted before start, or the activity has no
		// discovery running to assert on.
		shadowOf(bta).setEnabled(true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		ColorMeterActivity act = StartTest.start();
		assertTrue(bta.isDiscovering());
		BluetoothDevice jeti = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(jeti).setName("JETI specbos");
		BluetoothSocket sock = jeti.createRfcommSocketToServiceRecord(BT.BTDevice.spp_uuid);
		// The connect now waits, and while it waits the app has stopped discovery, as the next
		// assertions show.
		shadowOf(sock).blockConnect();
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, jeti);
		app.sendBroadcast(found);
		idle();
		assertFalse(bta.isDiscovering());
		// Closing the socket while connect waits makes that connect throw, and the app falls back
		// to discovering again.
		sock.close();		/* The connect throws */
		waitFor(() -> bta.isDiscovering());
		ShadowBluetoothDevice.reset();		/* A new socket, that connects */
		app.sendBroadcast(found);
		waitFor(() -> status(act).equals(READY));
		assertFalse(bta.isDiscovering());
		// The ACL disconnect for the same device is what drops the link and returns the status to
		// "No Instrument".
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, jeti));
		waitFor(() -> status(act).equals("No Instrument"));

		BluetoothDevice cube = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
		shadowOf(cube).setName("Cube");
		UUID su = BLE.BLEDevice.UUID_CUBE_SERVICE;
		byte[] adv = new byte[20];
		// A BLE AD structure: length 17 (type byte plus 16 UUID bytes), type 7 for a complete list
		// of 128-bit service UUIDs, UUID in little-endian order; the trailing zero byte ends the
		// record.
		ByteBuffer.wrap(adv).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
		    .putLong(su.getLeastSignificantBits()).putLong(su.getMostSignificantBits());
		shadowOf(bta).getSingleLeScanCallback().onLeScan(cube, -40, adv);
		// The scan result makes the app call connectGatt once, so the first recorded GATT is the
		// app's.
		BluetoothGatt gatt = shadowOf(cube).getBluetoothGatts().get(0);
		// One primary service with a notifying RX characteristic carrying the CCCD, and a writable
		// TX characteristic, offered to service discovery.
		BluetoothGattService svc = new BluetoothGattService(su, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BLE.BLEDevice.UUID_CUBE_RX,
		    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(BLE.BLEDevice.UUID_CUBE_CCONFIG,
		    BluetoothGattDescriptor.PERMISSION_WRITE);
		rx.addDescriptor(cccd);
		svc.addCharacteristic(rx);
		svc.addCharacteristic(new BluetoothGattCharacteristic(BLE.BLEDevice.UUID_CUBE_TX,
		    BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
		shadowOf(gatt).addDiscoverableService(svc);
		shadowOf(gatt).allowCharacteristicNotification(rx);
		// On the connect the app discovers services and enables RX notifications by writing the
		// CCCD, which the next line checks.
		shadowOf(cube).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
		/* The shadow confirms the descriptor write within writeDescriptor; a device's stack does so later */
		shadowOf(gatt).getGattCallback().onDescriptorWrite(gatt, cccd, BluetoothGatt.GATT_SUCCESS);
		// The status reaches READY only after the descriptor write is confirmed.
		waitFor(() -> status(act).equals(READY));
	}

	/* The stand-in's USB device plugged in: Android starts the app through its USB_DEVICE_ATTACHED filter */
	@Test
	@Config(application = PassedGate.class)
	public void usbInstrument() throws Exception {
		// Vendor-specific interface class 255 with a bulk IN endpoint 0x81 and a bulk OUT endpoint
		// 0x01, both with 64-byte packets.
		UsbInterface ui = new UsbInterface(0, 0, null, 255, 0, 0);
		ui.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0) });
		UsbConfiguration uc = new UsbConfiguration(1, null, 0, 50);
		uc.setInterfaces(new Parcelable[] { ui });
		UsbDevice dev = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1209, 0x0001, 0, 0, 0, null, null, "1.0",
		    new UsbConfiguration[] { uc }, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
		UsbManager um = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		// The true flag grants USB permission, so the app can open the device without a permission
		// request.
		shadowOf(um).addOrUpdateUsbDevice(dev, true);
		// The activity is built with the ATTACHED intent, the way Android launches it through its
		// USB filter.
		ColorMeterActivity act = Robolectric.buildActivity(ColorMeterActivity.class,
		    new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dev)).setup().get();
		waitFor(() -> status(act).equals(READY));
		// The device is taken out of the manager before the DETACHED broadcast, so the app finds
		// it gone.
		shadowOf(um).removeUsbDevice(dev);
		act.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, dev));
		waitFor(() -> status(act).equals("No Instrument"));
	}

	/* Single shots from Measure: the readouts follow the stimulus (first mode: spot reflectance) */
	@Test
	public void measureFollowsStimulus() throws Exception {
		ColorMeterActivity act = ready();
		CMA app = (CMA) act.getApplication();
		Button meas = measureButton(act);
		String[] shown = new String[3];
		// The first pass compares against null, so every readout only has to show something; the
		// second pass needs all three readouts to change.
		for (String stim : new String[] { "380 50\n730 50\n", "380 10\n730 90\n" }) {
			stimulus(stim);
			meas.performClick();
			// Measure stays disabled from the click until the reading is shown, which blocks a
			// second click while one is running.
			assertFalse(meas.isEnabled());
			idle();
			assertTrue(meas.isEnabled());
			for (int i = 0; i < 3; i++) {
				assertNotEquals(shown[i], readout(act, i));
				shown[i] = readout(act, i);
			}
			double[] xyz = app.val.meas.XYZ;
			// Readout 0 shows XYZ with two decimals, separated by two spaces.
			assertEquals(String.format("%.2f  %.2f  %.2f", xyz[0], xyz[1], xyz[2]), shown[0]);
		}
		// The second stimulus reflects 10 at 380 nm and 90 at 730 nm, so compared with the flat
		// grey, X rises and Z falls.
		assertTrue(app.val.meas.XYZ[2] < 30.0 && app.val.meas.XYZ[0] > 50.0);	/* Half of D50 was 48.2 50 41.2 */
	}

	/* Measure from the menus of the chromaticity and the spectral plots */
	@Test
	public void measureFromPlots() throws Exception {
		ColorMeterActivity act = ready();
		CMA app = (CMA) act.getApplication();
		measure(act);
		// Pairs of a button that opens a plot and that plot's measure menu item, hence the step of
		// 2.
		int[] plots = { R.id.chrom_bu, R.id.chrom_measure, R.id.graph_bu, R.id.spec_measure };
		for (int i = 0; i < plots.length; i += 2) {
			act.findViewById(plots[i]).performClick();
			idle();
			long ts = app.val.meas.ts;
			shadowOf(act).clickMenuItem(plots[i + 1]);
			idle();
			assertTrue(app.val.meas.ts > ts);
			// Back returns to the main view, so the next pair's button can be found.
			act.onBackPressed();
		}
	}

	/* Long press on Measure: continuous start and stop, non-adaptive, back to single */
	@Test
	public void measurementActionDialog() throws Exception {
		ColorMeterActivity act = ready();
		CMA app = (CMA) act.getApplication();
		Button meas = measureButton(act);
		// The long press opens the measurement action dialog, which stays open for the whole test.
		meas.performLongClick();
		View dlg = dialog(act, "MeasAction_dialog");
		dlg.findViewById(R.id.continuous_bu).performClick();
		assertEquals("Start", meas.getText().toString());
		meas.performClick();
		assertEquals("Stop", meas.getText().toString());
		Set<Long> readings = new HashSet<>();
		waitFor(() -> { readings.add(app.val.meas.ts); return readings.size() > 3; });	/* 0, then three readings */
		meas.performClick();
		idle();
		// After Stop the instrument no longer retriggers, so no further reading follows.
		assertFalse(app.mInst.mRetriggering);
		assertEquals("Start", meas.getText().toString());

		dlg.findViewById(R.id.nonadaptive_ch).performClick();
		// Non-adaptive emission is a bit in the measurement mode, not a separate mode.
		assertTrue((app.mInst.getMeasMode() & CIL.inst_mode_emis_nonadaptive) != 0);
		// Single puts the button back to "Measure", and Done closes the dialog and stores the
		// non-adaptive flag.
		dlg.findViewById(R.id.single_bu).performClick();
		dlg.findViewById(R.id.done_bu).performClick();
		idle();
		assertNull(act.getFragmentManager().findFragmentByTag("MeasAction_dialog"));
		assertEquals("Measure", meas.getText().toString());
		assertTrue(act.getSharedPreferences("AlriNorColorMeter", 0).getBoolean("NonAdaptiveEnabled", false));
	}

	/* Mode spinner, then high resolution from Options */
	@Test
	public void modesAndHighResolution() throws Exception {
		ColorMeterActivity act = ready();
		CMA app = (CMA) act.getApplication();
		MySpinner modes = (MySpinner) act.findViewById(R.id.mmodesel_sp);
		// The loop relies on this order: index 1 is Emission and index 2 is Ambient.
		assertEquals("[Spot Reflectance, Spot Emission, Ambient]", app.mInst.mModelist.toString());
		stimulus("380 1\n730 1\n");
		for (int i = 1; i < 3; i++) {
			modes.setSelection(i);
			idle();
			measure(act);
			assertEquals(i == 1 ? CIL.MeasType.Emission : CIL.MeasType.Ambient, app.val.meas.mtype);
		}
		// The last mode chosen is stored under a key built from the instrument name and the index
		// 0.
		assertEquals("emis_ambient", act.getSharedPreferences("AlriNorColorMeter", 0)
		    .getString("Inst_Demo Spectrometer_0_MeasMode", null));
		assertEquals(36, app.val.meas.sp.spec_n);
		// High resolution is a spectral setting: the same stimulus measured again gives more
		// spectral samples.
		options(act).findViewById(R.id.highres_ch).performClick();
		measure(act);
		assertEquals(106, app.val.meas.sp.spec_n);
	}

	/* The optional dark calibration from the menu: Calibrate, Skip, Cancel and Back each return to Measure */
	@Test
	public void darkCalibration() throws Exception {
		ColorMeterActivity act = ready();
		Menu menu = shadowOf(act).getOptionsMenu();
		// Recalibration is disabled in spot reflectance and enabled once emission is selected.
		assertFalse(menu.findItem(R.id.request_recalibrate).isEnabled());
		emission(act);
		assertTrue(menu.findItem(R.id.request_recalibrate).isEnabled());
		// 0 marks the pass that uses Back instead of a dialog button.
		for (int bu : new int[] { R.id.calibrate_bu, R.id.skip_bu, R.id.cancel_bu, 0 }) {
			shadowOf(act).clickMenuItem(R.id.request_recalibrate);
			idle();
			View cal = act.getFragmentManager().findFragmentByTag("cal").getView();
			assertTrue(((TextView) cal.findViewById(R.id.cmessage_tx)).getText().toString().startsWith("Place cap"));
			assertEquals(View.VISIBLE, cal.findViewById(R.id.skip_bu).getVisibility());
			if (bu == 0)
				act.onBackPressed();
			else
				cal.findViewById(bu).performClick();
			idle();
			// Only Calibrate runs the calibration, so only that pass checks the step message and
			// result.
			if (bu == R.id.calibrate_bu) {
				assertEquals("Calibration done", CMA.getInstance().mInst.mStepMes[0]);
				assertEquals(CIL.inst_ok, CMA.getInstance().mInst.async_result());
			}
			assertNull(act.getFragmentManager().findFragmentByTag("cal"));
			// Each way out must leave Measure both visible and enabled.
			assertTrue(measureButton(act).isShown() && measureButton(act).isEnabled());
		}
	}

	/*
	 * Emission: the display type stored at the last run is chosen at the start, and a new choice is
	 * stored; the aim target turns on and off from the menu; the dark calibration, once done, is
	 * offered to be cleared, and is gone once cleared.
	 */
	@Test
	public void displayTypeAimTargetOptionalCalibration() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AlriNorColorMeter", 0);
		// Seeded before start, so emis_spot and display type 1 are what the activity restores.
		prefs.edit().putString("Inst_Demo Spectrometer_0_MeasMode", "emis_spot")
		    .putInt("Inst_Demo Spectrometer_DispType", 1).commit();
		ColorMeterActivity act = ready();
		CIL inst = ((CMA) act.getApplication()).mInst;
		MySpinner types = (MySpinner) act.findViewById(R.id.disptype_sp);
		assertEquals(2, types.getCount());
		assertEquals("Refresh (CRT)", types.getSelectedItem().toString());
		// Index 1 of the display type list is the restored choice; choosing 0 must both apply it
		// and write 0 back.
		assertEquals(inst.mDispTypelist.get(1).code, inst.getDispType());
		types.setSelection(0);
		idle();
		assertEquals(inst.mDispTypelist.get(0).code, inst.getDispType());
		assertEquals(0, prefs.getInt("Inst_Demo Spectrometer_DispType", -1));

		Menu menu = shadowOf(act).getOptionsMenu();
		for (boolean on : new boolean[] { true, false }) {
			// At any time only one of the two aim target items is visible, and clicking it
			// switches the aim target and swaps the items.
			assertTrue(menu.findItem(on ? R.id.aim_target_on : R.id.aim_target_off).isVisible());
			assertFalse(menu.findItem(on ? R.id.aim_target_off : R.id.aim_target_on).isVisible());
			shadowOf(act).clickMenuItem(on ? R.id.aim_target_on : R.id.aim_target_off);
			assertEquals(on, inst.isAimTargetOn());
		}

		// The clear item is hidden until a dark calibration has been made.
		assertFalse(menu.findItem(R.id.request_clearoptcalibs).isVisible());
		shadowOf(act).clickMenuItem(R.id.request_recalibrate);
		idle();
		act.getFragmentManager().findFragmentByTag("cal").getView().findViewById(R.id.calibrate_bu).performClick();
		idle();
		assertTrue(menu.findItem(R.id.request_clearoptcalibs).isVisible());	/* The menu was built again */
		shadowOf(act).clickMenuItem(R.id.request_clearoptcalibs);
		// Clearing both invalidates the optional calibrations and hides the item again.
		assertFalse(inst.areOptCalibsValid() || menu.findItem(R.id.request_clearoptcalibs).isVisible());
	}

	/* Refresh rate from the menu: a Frequency reading in a readout set to Refresh Rate */
	@Test
	public void refreshRate() throws Exception {
		// Three readouts, with readout 0 in the frequency space, so the refresh rate reading has a
		// readout to show it in.
		RuntimeEnvironment.getApplication().getSharedPreferences("AlriNorColorMeter", 0).edit()
		    .putInt("NumReadouts", 3).putInt("Readout_0_Space", RDG.Space.Freq.getId()).commit();
		ColorMeterActivity act = ready();
		emission(act);
		// The "refresh 75" line gives the demo instrument a refresh rate to report, alongside the
		// flat spectrum.
		stimulus("refresh 75\n380 1\n730 1\n");
		assertTrue(shadowOf(act).getOptionsMenu().findItem(R.id.request_measrefrate).isVisible());
		shadowOf(act).clickMenuItem(R.id.request_measrefrate);
		idle();
		// Frequency is shown with three decimals.
		assertEquals("75.000", readout(act, 0));
	}
}
