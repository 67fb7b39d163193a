/*
 * Finds one matching Bluetooth LE color meter by running short scans separated by growing idle
 * gaps, connects to it over GATT, and lets callers exchange commands with it synchronously.
 * initBLEscans must run first to fetch the adapter and start the scan loop. A scan hit that
 * matches the advertised name and a 128-bit service entry creates a BLEDevice and halts scanning.
 * BLEDevice steps through connecting, discovery and notification setup to ready, then reports to
 * BLE, which triggers the app's instrument rescan; closing the device clears mDev and restarts
 * scanning. sendCommand and receiveReply block the calling thread on locks that the GATT callbacks
 * signal.
 */
package com.alrinor.colormeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

		/*
		 * Bluetooth Low Energy (i.e., SwatchMate Cube color meter)
		 */

public class BLE {
	private static final String TAG = "BLE";
	/**
	 * Messages are logged only when their level is at most this value, so with 0 every Logd call
	 * in this file, at level 1 or 2, is suppressed.
	 */
	private static final int loglev =  0 ;

	/**
	 * String.format runs only when the level passes, though the arguments are still evaluated by
	 * the caller.
	 */
	static final void Logd(int lev, String msgFormat, Object...args) {
		if (lev <= loglev)
		Log.d(TAG, String.format(msgFormat, args));
	}

	/**
	 * Application object that supplies the Bluetooth system service, the configuration flags and
	 * the instrument hook called by devReady and devClosed.
	 */
	final CMA mApp;
	/**
	 * Activity from the latest initBLEscans call; used to reset its coarse-location denial state
	 * when a scan fails to start or the adapter is off.
	 */
	private ColorMeterActivity mAct = null;
	/**
	 * Handler created on the constructing thread; the scan loop is posted to it, so all scan
	 * timing runs on that thread's looper.
	 */
	private Handler mHandler;
	private BluetoothAdapter mBta = null;
		// While mUserReqPending is set, initBLEscans() returns without doing anything.
	private boolean mUserReqPending = false;
		// mUserRequested is a sticky flag, set once the user has responded to a pending request
	private boolean mUserRequested = false;

	/**
	 * The granted flag is ignored, and the call only has an effect while a request is pending.
	 */
	public void userResponded(boolean granted) {
		if (mUserReqPending) {
			mUserReqPending = false;
			mUserRequested = true;
		}
	}

	/**
	 * The single device found by scanning; while it is non-null, startScanning does nothing and
	 * scan hits are ignored.
	 */
	private BLEDevice mDev = null;

	public static BLE newBLE(CMA appctx) {
		// Returns null below API 18 or when the BLE feature is absent, so callers must check the
		// result before use.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && appctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return new BLE(appctx);
		}
		return null;
	}
		// Constructor is private, use static newBLE() instead
	private BLE(CMA appctx) {
		mApp = appctx;
		mHandler = new Handler();
	}

	/**
	 * Returns false only when scanning was actually started; true means nothing started, because a
	 * user request is pending, the Bluetooth service or adapter is missing, the adapter is off, or
	 * coarse-location permission is not granted.
	 */
	public boolean initBLEscans(ColorMeterActivity act, View debugV){
		mAct = act;
		if (mUserReqPending)
			return true;
		final BluetoothManager bMgr = (BluetoothManager) mApp.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bMgr == null)
			return true;
		if ((mBta = bMgr.getAdapter()) != null
		 && mBta.isEnabled()) {
			Logd(2, "initBLEscans - BLE is enabled");
			if (mApp.mConfig.aoBluetoothRequested)
				mApp.mConfig.setBluetoothRequested(false);
			// Scanning needs coarse-location permission; when this check fails, the method falls
			// through and returns true.
			if (act.checkCoarseLocationPerms(debugV)) {
				isActive = true;
				startScanning();
				return false;
			}
		} else {
			Logd(2, "initBLEscans - BLE is disabled");
			act.resetCoarseLocationPermsDenied();
		}
		return true;
	}
	/**
	 * Clearing isActive first stops the loop from rescheduling itself, and removeCallbacks drops
	 * any scan or idle timer already posted.
	 */
	public void disableBLEscans() {
		isActive = false;
		stopScan();
		mHandler.removeCallbacks(mScanLoop);
	}

	/**
	 * Acts only when inactive, so repeated calls don't post extra scan-loop timers.
	 */
	public void enableBLEscans(){
		if (!isActive) {
			isActive = true;
			startScanning();
		}
	}
	/**
	 * Sixteen bytes compared, position by position, with the data of a complete 128-bit service
	 * list entry in each advertisement.
	 */
	private byte[] cube_uuid = new byte[] {
		0x66, (byte)0x9a,0x0c,0x20,0x00,0x08, 0x78,(byte)0xb7,
		(byte)0xe2,0x11,(byte)0xde,(byte)0xfd, 0x01,0x00, 0x2a,(byte)0x9b
	};

	/**
	 * True from startLeScan until the matching stopLeScan; the loop uses it to decide between
	 * ending a scan window and starting a new one.
	 */
	private boolean isScanning = false;

	/**
	 * Resets the backoff to the shortest idle gap and records the start time that all later
	 * backoff steps are measured from.
	 */
	private void startScanning() {
		if (isActive && mDev == null && mBta != null && !isScanning) {
			idle_period = IDLE_PERIOD_1;
			scan_start = System.currentTimeMillis();
			// The timer is posted before startLeScan, so even if the start fails, the loop still
			// fires and, while isActive holds, keeps cycling and retries the scan.
			mHandler.postDelayed(mScanLoop, SCAN_PERIOD);
			isScanning = true;

			if (!mBta.startLeScan(mLeScanCallback)) {
				Logd(2," startLeScan returned failure");
				if (mAct != null)
					mAct.resetCoarseLocationPermsDenied();
			}
		}
	}

	/**
	 * Alternates windows: a run during a scan stops it and posts an idle delay, and a run during
	 * idle starts a one-second scan and posts SCAN_PERIOD.
	 */
	private Runnable mScanLoop = new Runnable() {
		@Override
		public void run() {
			if (mBta == null) {
				Logd(1, " Le mScanLoop started with mBta == null\n");
				isScanning = false;
			} else if (!mBta.isEnabled()) {
				Logd(1, " Le mScanLoop started with !mBta.isEnable()\n");
				if (mAct != null)
					mAct.resetCoarseLocationPermsDenied();
				isScanning = false;
			}
			if (isScanning) {
				mBta.stopLeScan(mLeScanCallback);
				isScanning = false;
				if (isActive) {
					long scan_elapsed = System.currentTimeMillis() - scan_start;
					// The idle gap grows with time since startScanning: after 3 minutes (180000 ms
					// > 120000) it is 19 s, and after 11 minutes it is 59 s, giving one 1-second
					// scan every 5, 20 or 60 seconds.
					if (scan_elapsed > SCAN_EPOC_3)
						idle_period = IDLE_PERIOD_3;
					else if (scan_elapsed > SCAN_EPOC_2)
						idle_period = IDLE_PERIOD_2;
					else
						idle_period = IDLE_PERIOD_1;
					Logd(1, " onLeScan going idle for %d secs\n", (int)(idle_period/1000));
					mHandler.postDelayed(mScanLoop, idle_period);
				}
			} else if (isActive) {
				// scan_start is not reset here, so the backoff keeps growing across cycles until
				// startScanning runs again.
				mHandler.postDelayed(mScanLoop, SCAN_PERIOD);
				isScanning = true;
				mBta.startLeScan(mLeScanCallback);
			}
		}
	};
	private static final long SCAN_PERIOD = 1000;      // 1 second
	private static final long IDLE_PERIOD_1 = 4000;    // 4 seconds
	private static final long IDLE_PERIOD_2 = 19000;   // 19 seconds
	private static final long IDLE_PERIOD_3 = 59000;   // 59 seconds
	private static final long SCAN_EPOC_2 = 120000;    // 2 minutes
	private static final long SCAN_EPOC_3 = 600000;    // 10 minutes
	private long idle_period = IDLE_PERIOD_1;
	private long scan_start = System.currentTimeMillis();
	/**
	 * Whether scanning is wanted; the loop checks it before rescheduling, so clearing it ends the
	 * cycle after the current window.
	 */
	private boolean isActive = false;

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Hits that arrive after a device has been created are ignored.
			if (mDev == null) {
				Logd(1, " onLeScan found device '%s'", (device.getName() == null) ?
						"(null)"
						:
						device.getName());
				boolean isGood = false;
				if (device.getName() != null
			 	 && device.getName().equals("Cube")) {
					int i;
					// Walks the length-prefixed advertisement structures: each length byte covers
					// the type and data, so i advances by length+1, and a zero length ends the
					// walk. For example, a record starting 02 01 06 11 07 has its second structure
					// at i = 3.
					for (i = 0; i < scanRecord.length-1
				         && scanRecord[i] != 0; i += scanRecord[i] + 1) {
						// Length 17 is one type byte plus 16 data bytes, type 7 is a complete list
						// of 128-bit service UUIDs, and the last test keeps the entry inside the
						// record.
						if (scanRecord[i] == 17                 // Length
					     && scanRecord[i+1] == 7                // Service list type
					     && scanRecord[i]+i < scanRecord.length) {  // Complete length

							int j;
							// j reaches 16 only when every byte equals cube_uuid at the same
							// position.
							for (j = 0; j < 16
								  && scanRecord[i+2+j] == cube_uuid[j];
								  j++)
								;
							if (j >= 16) {
								isGood = true;
								Logd(1, " Found SwatchMate Cube");
								break;
							}
						}
					}
				}
				if (isGood) {
					Logd(1, " Creating BLE device '%s'", device.getName());
					// Constructing the device starts the GATT connection; scanning then stays off
					// until devClosed restarts it.
					mDev = new BLEDevice(BLE.this, device, CIL.instSMCube);
					if (mDev != null)
						disableBLEscans();
				}
			}
		}
	};

	private void stopScan() {
		isScanning = false;
		if (mBta != null)
			mBta.stopLeScan(mLeScanCallback);
	}

	/**
	 * Returns null until setup reaches the ready state, so callers never get a device that is
	 * still connecting.
	 */
	public BLEDevice getDevice() {
		return mDev != null && mDev.isReady() ? mDev : null;
	}

	final void devReady() {
		mApp.mInst.trigger_scanusb(0);
	}

	/**
	 * Clearing mDev first lets startScanning pass its guard and search again.
	 */
	private void devClosed() {
		mDev = null;
		startScanning();
		mApp.mInst.trigger_scanusb(0);
	}

	/**
	 * One GATT connection to the found meter. State moves from CONNECTING through DISCOVERY and
	 * NOTESETUP to READY in the callbacks, and a disconnect or failed setup step closes it.
	 */
	public static class BLEDevice {
		BLE mBLE = null;
		BluetoothGatt mGatt = null;
		private int mItype = CIL.instUnknown;

		/**
		 * Passes the write result from onCharacteristicWrite to the thread waiting in sendCommand;
		 * txResult is -1 while the result is awaited, 0 on success and 1 on error.
		 */
		final Lock txlock = new ReentrantLock();
		final Condition txsent = txlock.newCondition();
		int txResult = 0;
		/**
		 * Passes RX notifications to receiveReply: rxResult -1 means no reply yet, and rxValid
		 * marks rxValues as a reply not yet taken.
		 */
		final Lock rxlock = new ReentrantLock();
		final Condition rxsent = rxlock.newCondition();
		int rxResult = -1;
		boolean rxValid = false;
		byte [] rxValues;

		private static final int ST_CLOSED = 0;
		private static final int ST_CONNECTING = 1;
		private static final int ST_DISCOVERY = 2;
		private static final int ST_NOTESETUP = 3;
		private static final int ST_READY = 4;
		/**
		 * sendCommand and receiveReply refuse to run only when this is ST_CLOSED.
		 */
		int state;

		BluetoothGattService      mCubeService;
		BluetoothGattCharacteristic mCubeRX;
		BluetoothGattCharacteristic mCubeTX;

		/**
		 * Standard client characteristic configuration descriptor, written to switch on RX
		 * notifications.
		 */
		public static final UUID UUID_CUBE_CCONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

		/**
		 * Commands are written to TX, and replies arrive as notifications on RX.
		 */
		public static final UUID UUID_CUBE_SERVICE = UUID.fromString("9B2A0001-FDDE-11E2-B778-0800200C9A66");
		public static final UUID UUID_CUBE_TX      = UUID.fromString("9B2A0002-FDDE-11E2-B778-0800200C9A66");
		public static final UUID UUID_CUBE_RX      = UUID.fromString("9B2A0003-FDDE-11E2-B778-0800200C9A66");

		private BluetoothDevice mDev = null;

		private BLEDevice(BLE ble, final BluetoothDevice device, int itype) {
			mBLE = ble;
			mDev = device;
			mItype = itype;
			state = ST_CONNECTING;
			Logd(1, " Opening device '%s'", mDev.getName());
			// autoConnect is false, so this is a direct connection attempt; progress arrives in
			// gattCB.
			mGatt = mDev.connectGatt(ble.mApp, false, gattCB);
		}

		public boolean isReady() {
			return state == ST_READY;
		}
		public int getItype() {
			return mItype;
		}

		/**
		 * Returns 0 when the write is confirmed, 1 on a write error, a closed device or a write
		 * that couldn't be queued, and -1 when the to-second timeout passes first.
		 */
		int sendCommand(byte[] arg, double to) {
			Logd(1, "sendCommand got %d bytes", arg.length);
			if (state != ST_CLOSED) {
				if (mCubeTX.setValue(arg) == false) {
					Logd(1, "mCubeTX.setValue() failed");
				} else {
					txlock.lock();
					txResult = -1;
					// This is cleared before the write, so that receiveReply waits for a
					// notification that arrives after it, however soon.
					rxResult = -1;
					rxValid = false;
					if (mGatt.writeCharacteristic(mCubeTX)) {
						// Seconds to milliseconds, rounded: 0.25 gives 250.5, which truncates to
						// 250 ms.
						long msec = (long) (1000.0 * to + 0.5);
						long toend = System.currentTimeMillis() + msec;
						Date wait = new Date(toend);
						Logd(1,"sendCommand about to enter wait loop");
						while (txResult == -1) {
							try {
								// awaitUntil releases txlock while waiting, so the callback can
								// take it and set txResult; an interrupt only loops back to wait
								// until the same deadline.
								if (!txsent.awaitUntil(wait))
									break;		// Timed out
							} catch (InterruptedException ex) { }
						}
						txlock.unlock();
						Logd(1,"sendCommand got result %d", txResult);
						return txResult;
					} else {
						Logd(1, "mGatt.writeCharacteristic(ping) failed");
						txlock.unlock();
					}
				}
			}
			return 1;
		}
		/**
		 * Returns the reply in retvals[0]: 0 with data, 1 for a null value or a closed device, and
		 * -1 on timeout, in which case retvals[0] gets whatever rxValues last held.
		 */
		int receiveReply(byte[][] retvals, double to) {
			Logd(1, "recieveReply", retvals.length);

			if (state != ST_CLOSED) {
				rxlock.lock();
				if (rxValid == false) {	// Don't need to wait if have reply already
					long msec = (long) (1000.0 * to + 0.5);
					long toend = System.currentTimeMillis() + msec;
					Date wait = new Date(toend);
					Logd(1,"recieveReply about to enter wait loop");
					while (rxResult == -1) {
						try {
							if (!rxsent.awaitUntil(wait))
								break;		// Timed out
						} catch (InterruptedException ex) { }
					}
				}
				retvals[0] = rxValues;
				// Marks the held reply as taken; whether the next call waits still depends on
				// rxResult, which sendCommand resets to -1.
				rxValid = false;
				rxlock.unlock();
				Logd(1, "recieveReply got result %d", rxResult);
				if (rxResult == 0) {
					Logd(1, "got respose of %d bytes", retvals[0].length);
					if (retvals[0].length >= 4)
						Logd(1, "got %02x %02x %02x %02x", retvals[0][0], retvals[0][1], retvals[0][2], retvals[0][3]);
				}
			} else
				return 1;
			return rxResult;
		}

			// Debug routine to exercise a BLE instrument
		private void doPing() {
			// Runs on a new thread because the two calls below each block for up to one second.
			Thread cmdtestthread = new Thread(new Runnable() {
							public void run() {
								byte[] verbuf = { 0x7e, 0x00, 0x02, 0x00 };

								Logd(1,"About to send Ping");
								int rv;
								if ((rv = sendCommand(verbuf, 1.0)) != 0) {
									Logd(1, "Sent Ping failed with %d", rv);
								} else {
									Logd(1, "Sent Ping suceeded");
								}

								Logd(1,"About to get Ping reply");
								byte[][] buf = new byte[1][0];
								rv = receiveReply(buf, 1.0);
								// A good reply matches the request except for 0x20 in the second
								// byte.
								if (rv != 0)
									Logd(1, "Recieve Ping failed with %d", rv);
								else if (buf[0][0] == 0x7e && buf[0][1] == 0x20
									&& buf[0][2] == 0x02 && buf[0][3] == 0x00) {
									Logd(1, "Recieve Ping suceeded");
								} else {
									Logd(1, "Recieve Ping unexpected");
								}
							}
			});
			cmdtestthread.start();
		}

		/**
		 * Setting ST_CLOSED first makes later sendCommand and receiveReply calls return 1 at once;
		 * devClosed then lets BLE resume scanning.
		 */
		public void close() {
			state = ST_CLOSED;
			mGatt.disconnect();
			mGatt.close();
			mBLE.devClosed();
		}

		private void displayGattServices(List<BluetoothGattService> gattServices) {
			if (gattServices == null) return;

			for (BluetoothGattService gattService : gattServices) {
				Logd(1, "Found service UUID '%s'", gattService.getUuid().toString());

				List<BluetoothGattCharacteristic> gattCharacteristics =
						gattService.getCharacteristics();

				// Loops through available Characteristics.
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					Logd(1, " Found characteristic UUID '%s'", gattCharacteristic.getUuid().toString());
				}
			}
		}

		private BluetoothGattCallback gattCB = new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
				// Discovery starts only from CONNECTING, so a repeated connected event cannot
				// restart setup.
				if (newState == BluetoothProfile.STATE_CONNECTED
				 && state == ST_CONNECTING) {
					Logd(1, "Connected to GATT server.");
					state = ST_DISCOVERY;
					Logd(1, "Start service discovery:");
					mGatt.discoverServices();

				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// A disconnect in any state closes the device, which restarts scanning.
					Logd(1, "Disconnected from GATT server.");
					close();
				}
			}

			@Override
			// New services discovered
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				// Any failed lookup or setup step leaves failed true and closes the device; the
				// characteristics are stored only once the descriptor write has been queued.
				boolean failed = true;
				if (state != ST_DISCOVERY) {
					Logd(1, "Not in state ST_DISCOVERY");
				} else if (status != BluetoothGatt.GATT_SUCCESS) {
					Logd(1, "onServicesDiscovered got error: "+ status);
				} else {
					BluetoothGattService cubeService;
					if ((cubeService = mGatt.getService(UUID_CUBE_SERVICE)) == null) {
						Logd(1, "failed to get Cube service");
					} else {
						BluetoothGattCharacteristic cubeRX;
						if ((cubeRX = cubeService.getCharacteristic(UUID_CUBE_RX)) == null) {
							Logd(1, "getCharacteristic failed to get rx characteristic");
						} else {
							BluetoothGattCharacteristic cubeTX;
							if ((cubeTX = cubeService.getCharacteristic(UUID_CUBE_TX)) == null) {
								Logd(1, "getCharacteristic failed to get tx characteristic");
							} else {
								// Notifications need both this local enable and the descriptor
								// write to the device.
								if (mGatt.setCharacteristicNotification(cubeRX, true) == false) {
									Logd(1, "setCharacteristicNotification(RX) failed");
								} else {
									BluetoothGattDescriptor dscpt;
									if ((dscpt = cubeRX.getDescriptor(UUID_CUBE_CCONFIG)) == null) {
										Logd(1, "getDescriptor(CONFIG) failed");
									} else {
										if (dscpt.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == false) {
											Logd(1, "getDescriptor(CONFIG) failed");
										} else {
											if (mGatt.writeDescriptor(dscpt) == false) {
												Logd(1, "writeDescriptor(CONFIG) failed");
											} else {
												mCubeService = cubeService;
												mCubeTX = cubeTX;
												mCubeRX = cubeRX;
												Logd(1, "setup for RX notifications OK");
												state = ST_NOTESETUP;
												failed = false;
											}
										}
									}
								}
							}
						}
					}
				}
				if (failed) {
					close();
				}
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
				// On error the device is closed, as any other failure during setup is.
				if (status != BluetoothGatt.GATT_SUCCESS) {
					Logd(1, "onDescriptorWrite error: "+ status);
					close();
				} else {
					Logd(1, "onDescriptorWrite got descriptor UUID %s", descriptor.getUuid().toString());
					// Only the setup write advances the state, so devReady is called once per
					// connection.
					if (state == ST_NOTESETUP) {
						state = ST_READY;
						mBLE.devReady();
					}
				}
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				int res;
				if (status == BluetoothGatt.GATT_SUCCESS) {
					Logd(1, "onCharacteristicWrite got characteristic UUID %s", characteristic.getUuid().toString());
					res = 0;
				} else {
					Logd(1, "onCharacteristicWrite error: "+ status);
					res = 1;
				}
				txlock.lock();
				// The -1 check stores and signals only the first result for an outstanding write.
				if (txResult == -1) {
					Logd(1, "onCharacteristicWrite sending signal");
					txResult = res;
					txsent.signal();
				}
				txlock.unlock();
			}

			@Override
			// Characteristic notification
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				Logd(1, "onCharacteristicChanged got characteristic UUID %s", characteristic.getUuid().toString());
				if (characteristic.getUuid().equals(UUID_CUBE_RX)) {
					rxlock.lock();
					// -1 means sendCommand is awaiting a reply, so the waiting receiveReply is
					// woken; otherwise the data is unsolicited, is kept as a valid reply, and the
					// instrument layer is told data has arrived.
					if (rxResult == -1) {
						Logd(1, "Is CUBE_RX that changed, and expecting it");
						if ((rxValues = characteristic.getValue()) == null) {
							Logd(1, "cubeRX.getValue() failed");
							rxResult = 1;
						} else {
							rxResult = 0;
						}
						rxValid = true;
						Logd(1, "onCharacteristicChanged sending signal");
						rxsent.signal();
						rxlock.unlock();
					} else {
						Logd(1, "Is CUBE_RX that changed unexpectedly");
						if ((rxValues = characteristic.getValue()) == null) {
							Logd(1, "cubeRX.getValue() failed");
						} else {
							Logd(1, "cubeRX.getValue() got %d bytes", rxValues.length);
						}
						rxResult = 0;
						rxValid = true;
						rxlock.unlock();
					Logd(1, "onCharacteristicChanged calling icom interrupt");
						mBLE.mApp.mInst.BTLEhasdata();
					}
				}
			}

			@Override
			// Characteristic read
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					Logd(1, "onCharacteristicRead got characteristic UUID %s", characteristic.getUuid().toString());
				} else {
					Logd(1, "onCharacteristicRead error: "+ status);
				}
			}
		};
	} /* class BLEDevice */

} /* class BLE */
