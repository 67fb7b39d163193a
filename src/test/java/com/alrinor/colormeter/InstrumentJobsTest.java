package com.alrinor.colormeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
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

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/* The instrument jobs on the stand-in instrument: connect, measure, actions, modes, calibrate, refresh rate */
@RunWith(RobolectricTestRunner.class)
@Config(application = InstrumentJobsTest.Demo.class)
public class InstrumentJobsTest {

	private static final String READY = "Demo Spectrometer - Ready";

	/* The app of a user who has switched the demo instrument on */
	public static class Demo extends PassedGate {
		@Override
		public void onCreate() {
			getSharedPreferences("AlriNorColorMeter", MODE_PRIVATE).edit().putBoolean("DemoInstEnabled", true).commit();
			super.onCreate();
		}
	}

	/* A phone with Bluetooth LE */
	public static class BtHost extends PassedGate {
		@Override
		public void onCreate() {
			shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
			super.onCreate();
		}
	}

	/* Idle the main looper until cond holds, while the instrument works on its own thread */
	private static void until(BooleanSupplier cond) {
		for (long end = System.currentTimeMillis() + 10000; ; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try { Thread.sleep(5); } catch (InterruptedException e) { }
		}
	}

	/* After a press: until the instrument is done */
	private static void idle() {
		until(() -> !CMA.getInstance().mInst.mBusy);
	}

	private static String status(ColorMeterActivity act) {
		return ((TextView) act.findViewById(R.id.status_tx)).getText().toString();
	}

	private static View dialog(ColorMeterActivity act, String tag) {
		idle();
		return ((DialogFragment) act.getFragmentManager().findFragmentByTag(tag)).getView();
	}

	/* The Options dialog, from the menu's configuration popup */
	private static View options(ColorMeterActivity act) {
		shadowOf(act).clickMenuItem(R.id.request_app_config);
		idle();
		shadowOf(act.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.conf_options_bu).performClick();
		return dialog(act, "AppOpt_dialog");
	}

	/* The stand-in measures this spectrum: lines "wavelength_nm value" */
	private static void stimulus(String spectrum) throws IOException {
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "stimulus.txt").toPath(), spectrum.getBytes());
	}

	private static ColorMeterActivity ready() {
		ColorMeterActivity act = StartTest.start();
		until(() -> status(act).equals(READY));
		return act;
	}

	private static Button measureButton(ColorMeterActivity act) {
		return (Button) act.findViewById(R.id.measure_bu);
	}

	/* Spot Emission from the mode spinner */
	private static void emission(ColorMeterActivity act) {
		((MySpinner) act.findViewById(R.id.mmodesel_sp)).setSelection(1);
		idle();
	}

	@Test
	@Config(application = PassedGate.class)
	public void demoInstrumentFromOptions() {
		ColorMeterActivity act = StartTest.start();
		assertEquals("No Instrument", status(act));
		options(act).findViewById(R.id.demoinst_ch).performClick();
		until(() -> status(act).equals(READY));
		assertTrue(act.getSharedPreferences("AlriNorColorMeter", 0).getBoolean("DemoInstEnabled", false));
		assertTrue(measureButton(act).isEnabled());
	}

	/*
	 * Discovery finds a JETI SPP device, the RFCOMM link opens and the stand-in opens over it; the
	 * link is lost. Then a BLE scan finds a Cube, GATT connects, and the stand-in opens over it.
	 */
	@Test
	@Config(application = BtHost.class)
	public void bluetoothInstruments() {
		CMA app = (CMA) RuntimeEnvironment.getApplication();
		BluetoothAdapter bta = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(bta).setEnabled(true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		ColorMeterActivity act = StartTest.start();
		assertTrue(bta.isDiscovering());
		BluetoothDevice jeti = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(jeti).setName("JETI specbos");
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, jeti));
		until(() -> status(act).equals(READY));
		assertFalse(bta.isDiscovering());
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, jeti));
		until(() -> status(act).equals("No Instrument"));

		BluetoothDevice cube = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
		shadowOf(cube).setName("Cube");
		UUID su = BLE.BLEDevice.UUID_CUBE_SERVICE;
		byte[] adv = new byte[20];
		ByteBuffer.wrap(adv).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
		    .putLong(su.getLeastSignificantBits()).putLong(su.getMostSignificantBits());
		shadowOf(bta).getSingleLeScanCallback().onLeScan(cube, -40, adv);
		BluetoothGatt gatt = shadowOf(cube).getBluetoothGatts().get(0);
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
		shadowOf(cube).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
		/* The shadow confirms the descriptor write within writeDescriptor; a device's stack does so later */
		shadowOf(gatt).getGattCallback().onDescriptorWrite(gatt, cccd, BluetoothGatt.GATT_SUCCESS);
		until(() -> status(act).equals(READY));
	}

	/* The stand-in's USB device plugged in: Android starts the app through its USB_DEVICE_ATTACHED filter */
	@Test
	@Config(application = PassedGate.class)
	public void usbInstrument() {
		UsbInterface ui = new UsbInterface(0, 0, null, 255, 0, 0);
		ui.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0) });
		UsbConfiguration uc = new UsbConfiguration(1, null, 0, 50);
		uc.setInterfaces(new Parcelable[] { ui });
		UsbDevice dev = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1209, 0x0001, 0, 0, 0, null, null, "1.0",
		    new UsbConfiguration[] { uc }, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
		UsbManager um = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(um).addOrUpdateUsbDevice(dev, true);
		ColorMeterActivity act = Robolectric.buildActivity(ColorMeterActivity.class,
		    new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dev)).setup().get();
		until(() -> status(act).equals(READY));
		shadowOf(um).removeUsbDevice(dev);
		act.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, dev));
		until(() -> status(act).equals("No Instrument"));
	}

	/* Single shots from Measure: the reading follows the stimulus (first mode: spot reflectance) */
	@Test
	public void measureFollowsStimulus() throws IOException {
		ColorMeterActivity act = ready();
		CMA app = (CMA) act.getApplication();
		Button meas = measureButton(act);
		stimulus("380 50\n730 50\n");
		meas.performClick();
		assertFalse(meas.isEnabled());
		idle();
		assertTrue(meas.isEnabled());
		assertEquals(CIL.MeasType.Reflective, app.val.meas.mtype);
		assertArrayEquals(new double[] { 48.21, 50.0, 41.245 }, app.val.meas.XYZ, 1e-3);	/* Half of D50 */
		stimulus("380 10\n730 90\n");
		meas.performClick();
		idle();
		assertTrue(app.val.meas.XYZ[2] < 30.0 && app.val.meas.XYZ[0] > 50.0);
	}

	/* Measure from the menus of the chromaticity and the spectral plots */
	@Test
	public void measureFromPlots() {
		ColorMeterActivity act = ready();
		CMA app = (CMA) act.getApplication();
		measureButton(act).performClick();
		idle();
		int[] plots = { R.id.chrom_bu, R.id.chrom_measure, R.id.graph_bu, R.id.spec_measure };
		for (int i = 0; i < plots.length; i += 2) {
			act.findViewById(plots[i]).performClick();
			idle();
			long ts = app.val.meas.ts;
			shadowOf(act).clickMenuItem(plots[i + 1]);
			idle();
			assertTrue(app.val.meas.ts > ts);
			act.onBackPressed();
		}
	}

	/* Long press on Measure: continuous start and stop, non-adaptive, back to single */
	@Test
	public void measurementActionDialog() {
		ColorMeterActivity act = ready();
		CMA app = (CMA) act.getApplication();
		Button meas = measureButton(act);
		meas.performLongClick();
		View dlg = dialog(act, "MeasAction_dialog");
		dlg.findViewById(R.id.continuous_bu).performClick();
		assertEquals("Start", meas.getText().toString());
		meas.performClick();
		assertEquals("Stop", meas.getText().toString());
		long[] ts = { 0, 0 };
		until(() -> app.val.meas.ts > (ts[0] == 0 ? (ts[0] = app.val.meas.ts) : ts[0]) && ++ts[1] > 2);
		meas.performClick();
		idle();
		assertFalse(app.mInst.mRetriggering);
		assertEquals("Start", meas.getText().toString());

		dlg.findViewById(R.id.nonadaptive_ch).performClick();
		assertTrue((app.mInst.getMeasMode() & CIL.inst_mode_emis_nonadaptive) != 0);
		dlg.findViewById(R.id.single_bu).performClick();
		dlg.findViewById(R.id.done_bu).performClick();
		idle();
		assertNull(act.getFragmentManager().findFragmentByTag("MeasAction_dialog"));
		assertEquals("Measure", meas.getText().toString());
		assertTrue(act.getSharedPreferences("AlriNorColorMeter", 0).getBoolean("NonAdaptiveEnabled", false));
	}

	/* Mode spinner (no display types on a spectrometer), then high resolution from Options */
	@Test
	public void modesAndHighResolution() throws IOException {
		ColorMeterActivity act = ready();
		CMA app = (CMA) act.getApplication();
		MySpinner modes = (MySpinner) act.findViewById(R.id.mmodesel_sp);
		assertEquals("[Spot Reflectance, Spot Emission, Ambient]", app.mInst.mModelist.toString());
		assertEquals(0, ((MySpinner) act.findViewById(R.id.disptype_sp)).getCount());
		stimulus("380 1\n730 1\n");
		for (int i = 1; i < 3; i++) {
			modes.setSelection(i);
			idle();
			measureButton(act).performClick();
			idle();
			assertEquals(i == 1 ? CIL.MeasType.Emission : CIL.MeasType.Ambient, app.val.meas.mtype);
		}
		assertEquals("emis_ambient", act.getSharedPreferences("AlriNorColorMeter", 0)
		    .getString("Inst_Demo Spectrometer_0_MeasMode", null));
		assertEquals(36, app.val.meas.sp.spec_n);
		options(act).findViewById(R.id.highres_ch).performClick();
		measureButton(act).performClick();
		idle();
		assertEquals(106, app.val.meas.sp.spec_n);
	}

	/* The optional dark calibration from the menu: Calibrate, Skip and Cancel each return to Measure */
	@Test
	public void darkCalibration() {
		ColorMeterActivity act = ready();
		Menu menu = shadowOf(act).getOptionsMenu();
		assertFalse(menu.findItem(R.id.request_recalibrate).isEnabled());
		emission(act);
		assertTrue(menu.findItem(R.id.request_recalibrate).isEnabled());
		for (int bu : new int[] { R.id.calibrate_bu, R.id.skip_bu, R.id.cancel_bu }) {
			shadowOf(act).clickMenuItem(R.id.request_recalibrate);
			idle();
			View cal = act.getFragmentManager().findFragmentByTag("cal").getView();
			assertTrue(((TextView) cal.findViewById(R.id.cmessage_tx)).getText().toString().startsWith("Place cap"));
			assertEquals(View.VISIBLE, cal.findViewById(R.id.skip_bu).getVisibility());
			cal.findViewById(bu).performClick();
			idle();
			assertNull(act.getFragmentManager().findFragmentByTag("cal"));
			assertTrue(measureButton(act).isShown() && measureButton(act).isEnabled());
		}
	}

	/* Refresh rate from the menu: a Frequency reading */
	@Test
	public void refreshRate() throws IOException {
		ColorMeterActivity act = ready();
		CMA app = (CMA) act.getApplication();
		emission(act);
		stimulus("refresh 75\n380 1\n730 1\n");
		assertTrue(shadowOf(act).getOptionsMenu().findItem(R.id.request_measrefrate).isVisible());
		shadowOf(act).clickMenuItem(R.id.request_measrefrate);
		idle();
		assertEquals(CIL.MeasType.Frequency, app.val.meas.mtype);
		assertEquals(75.0, app.val.meas.frequency, 0.0);
	}
}
