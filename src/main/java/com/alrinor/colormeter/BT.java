package com.alrinor.colormeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

// Operations to deal with finding and opening Bluetooth links

public class BT {

	private static final String TAG = "BT";
	/**
	 * The format string is only built when lev is at or below loglev. With loglev 0, only level 0
	 * messages are logged.
	 */
	static final void Logd(int lev, String msgFormat, Object... args) { if (lev <= loglev) Log.d(TAG, String.format(msgFormat, args)); }
	private static final int loglev = 0;		// Only messages at or below this level are logged

	private final CMA mApp;
	private BluetoothAdapter mBta = null;
	private boolean mUserReqPending = false;
	private boolean mUserRequested = false;
	private BTDevice mDev = null;
	private Handler mHandler;

	private long idle_period = IDLE_PERIOD_1;
	private long scan_start = System.currentTimeMillis();

	private BT(CMA appContext) {
		Logd(1, "Constructed BT");
		mApp = appContext;
		mHandler = new Handler();
	}

	public static BT newBT(CMA appContext) {
		return new BT(appContext);
	}

	public void userResponded(boolean result) {
		// Only a reply to a request made by initBTscans counts.
		if (mUserReqPending == true) {
			// ignore result at this stage
			mUserReqPending = false;		// No longer pending
			mUserRequested = true;			// Even if result = false, don't ask again
		}
	}

	/**
	 * A true return means scanning was not started, either while waiting on the user or because no
	 * adapter could be found or enabled.
	 */
	public boolean initBTscans(ColorMeterActivity activity) {		// Returns false only if scanning has been started
		Logd(2, "initBTscans");
		if (mUserReqPending) {
			return true;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			BluetoothManager bMgr = (BluetoothManager)mApp.getSystemService(Context.BLUETOOTH_SERVICE);
			if (bMgr == null) {
				Logd(2, " getSystemService(BT) failed");
				return true;
			}
			mBta = bMgr.getAdapter();
			if (mBta == null) {
				Logd(2, " mBtm.getAdapter failed");
			}
		} else {
			mBta = mBta.getDefaultAdapter();
			if (mBta == null) {
				Logd(2, " getDefaultAdapter failed");
			}
		}
		if (mBta != null && mBta.isEnabled()) {		// User already enabled the ADAPTER
			if (mApp.mConfig.aoBluetoothRequested) {// so there is no need to ask the user to turn it on again
				mApp.mConfig.setBluetoothRequested(false);
			}
			isActive = true;
			startScanning();
			return false;
		}
		// Ask the user at most once, whether it was asked in the saved config or in this session.
		if (mApp.mConfig.aoBluetoothRequested || mUserRequested) {
			return true;
		}
		// Set before launching the request, so calls made while the dialog is up return at once.
		mUserReqPending = true;
		mUserRequested = true;
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		activity.startActivityForResult(enableBtIntent, ColorMeterActivity.REQUEST_ENABLE_BT);
		Logd(2, " asking user to enable BT");
		return true;
	}

	public void disableBTscans() {
		Logd(2, "disableBTscans");
		isActive = false;
		stopScan();
		// Removed after stopScan so a pending loop run cannot start discovery again.
		mHandler.removeCallbacks(mScanLoop);
	}
	
	public void enableBTscans() {
		Logd(2, "enableBTscans");
		if (!isActive) {
			isActive = true;
			startScanning();
		}
	}
	
	private static final long SCAN_PERIOD = 20000L;
	private static final long IDLE_PERIOD_1 = 2000L;
	private static final long IDLE_PERIOD_2 = 20000L;
	private static final long IDLE_PERIOD_3 = 60000L;
	private static final long SCAN_EPOC_2 = 120000L;		// Switch to wait 20 seconds between scans if scanning for 2 minutes
	private static final long SCAN_EPOC_3 = 600000L;		// Switch to wait 60 seconds between scans if scanning for 10 minutes

	private boolean isActive = false;						// BT scanning has been enabled
	private boolean isScanning = false;						// BT scanning is running

	// Start the scan cycle if not already scanning. NOTE! should be called only from the main thread!
	private void startScanning() {
		Logd(3, "startScanning");
		if (isActive == true						// scanning activated, and
		 && mDev == null							// no BT device is found, and
		 && mBta != null && isScanning == false) {	// start scanning if we got a valid adaptor and aren't scanning
			idle_period = IDLE_PERIOD_1;			// start with short repeat
			scan_start = System.currentTimeMillis();
			Logd(4, " starting BT scan");
			// This posted mScanLoop run ends the discovery after 20 seconds.
			mHandler.postDelayed(mScanLoop, SCAN_PERIOD);
			isScanning = true;
			mBta.startDiscovery();
		} else {
			Logd(4, " already scanning: isActive %b, mDev == null %b, mBta != null %b, isScanning %b", isActive, mDev == null, mBta != null, isScanning);
		}
	}

	// Called by disableBTscans. NOTE! should be called only from the main thread!
	// The isScanning flag is cleared here.
	private void stopScan() {
		Logd(3, "stopScan");
		if (isScanning == true) {
			isScanning = false;
			if (mBta != null) {
				mBta.cancelDiscovery();
			}
		}
	}

	// called from the mScanLoop Runnable to handle finishing the current scan and setting a timer to start another
	public void mBtScanFinished() {
		Logd(1, " mBtScanFinished");
		if (isScanning == true) {
			// Drops the pending loop call so it cannot end the next scan early.
			mHandler.removeCallbacks(mScanLoop);
			mBta.cancelDiscovery();
			isScanning = false;
			if (isActive == true) {
				// Measured from scan_start, which only startScanning sets, so the idle time grows
				// over a long search. After 3 minutes of scanning the wait becomes 20 seconds, and
				// after 11 minutes 60 seconds.
				long scan_elapsed = System.currentTimeMillis() - scan_start;
				if (scan_elapsed > SCAN_EPOC_3) {
					idle_period = IDLE_PERIOD_3;
				} else if (scan_elapsed > SCAN_EPOC_2) {
					idle_period = IDLE_PERIOD_2;
				} else {
					idle_period = IDLE_PERIOD_1;
				}
				Logd(1, " onBtScan going idle for %d secs\n", (int)(idle_period/1000L));
				mHandler.postDelayed(mScanLoop, idle_period);
			}
		}
	}

	// A BT device was found by discovery. Opens it if it is a matching instrument.
	public void mBtScanCallback(Intent intent) {
		Logd(1, " mBtScanCallback");
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		// Only one device is handled at a time. Once mDev is set, later finds are ignored until
		// devClosed clears it.
		if (device != null && mDev == null) {
			Logd(1, " mBtScanCallback found device '%s'", device.getName() == null ? "(null)" : device.getName());
			if (device != null && device.getName() != null
			 && (device.getName().startsWith("JETI")
			  )) {
				Logd(1, " Creating BT device '%s'", device.getName());
				// new never yields null, so scanning is always stopped while the link is being
				// opened.
				if ((mDev = new BTDevice(this, device, CIL.instSpectraval)) != null) {
					disableBTscans();					// Make sure all scanning is stopped
				}
			}
		}
	}

	// Finishes the current scan if scanning, otherwise starts a new one
	private Runnable mScanLoop = new Runnable() {
		@Override public void run() {
			if (mBta == null) {					// I don't think this can actually happen...
				Logd(1, " Le mScanLoop started with mBta == null\n");
				isScanning = false; 			// protect against it happening.
			}
			if (isScanning == true) {
				mBtScanFinished();
			} else if (isActive == true) {
				mHandler.postDelayed(mScanLoop, SCAN_PERIOD);
				isScanning = true;
				mBta.startDiscovery();
			}
		}
	};

	public boolean mBtDisconnect(Intent intent) {
		Logd(1, " mBtDisconnect");
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		boolean retv = false;
		if (device == null) {
			return retv;
		}
		Logd(1, " mBtDisconnect found device '%s'", device.getName() == null ? "(null)" : device.getName());
		if (mDev != null) {
			if (mDev.isSameBluetoothDevice(device)) {
				Logd(1, " mBtDisconnect disconnecting '%s'", device.getName());
				mDev.close();
				retv = true;
			}
		}
		return retv;
	}

	public BTDevice getDevice() {		// return BTDevice if present and ready otherwise null
		return mDev != null && mDev.isReady() ? mDev : null;
	}


	// Should only be called by mDev
	// Set mDev to null and re-enable scanning
	private void devClosed() {
		mDev = null;
		enableBTscans();
	}

	public static class BTDevice {
		private BT mBT = null;
		private static final int ST_CLOSED = 0;
		private static final int ST_CONNECTING = 1;
		private static final int ST_READY = 2;

		static final UUID spp_uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");	// Standard SerialPort service uuid
		BluetoothDevice mDev = null;
		BluetoothSocket mSock = null;
		private int mItype = CIL.instUnknown;
		private int state;						// Link connection state

		InputStream mInStr = null;
		OutputStream mOutStr = null;

		private BTDevice(BT bt, BluetoothDevice dev, int itype) {
			mBT = bt;
			mDev = dev;
			mItype = itype;
			state = ST_CONNECTING;

			BT.Logd(1, " Creating BTDevice '%s'", mDev.getName());

			// The socket connect blocks, so the link is opened on its own thread and reported
			// through doneConnect on that thread.
			new Thread(new Runnable() {
				@Override public void run() {
					BT.Logd(1, " Thread opening device '%s'", mDev.getName());
					try {
						mSock = mDev.createRfcommSocketToServiceRecord(spp_uuid);
					} catch (IOException e) {
						BT.Logd(1, " createRfcommSocketToServiceRecord failed");
						mSock = null;
						doneConnect(false);
						return;
					}

					try {
						BT.Logd(1, " About to call mSock.connect()");
						mSock.connect();
					} catch (IOException e){
						BT.Logd(1, " mSock.connect() failed with '%s'", e.getMessage());
						doneConnect(false);
						return;
					}

					try {
						mInStr = mSock.getInputStream();
						mOutStr = mSock.getOutputStream();
					} catch (IOException ee) {
						BT.Logd(1, " mSock.getInput/OutputStream() failed");
						doneConnect(false);
						return;
					}

					BT.Logd(1, " Thread opening device '%s' suceeded", mDev.getName());
					doneConnect(true);
					return;
				}
			}).start();
		}

		public boolean isSameBluetoothDevice(BluetoothDevice dev) {
			// Devices are matched by name only, so two instruments with the same name compare
			// equal.
			return this.mDev.getName().equals(dev.getName());
		}

		final void doneConnect(boolean status) {
			BT.Logd(1, " doneConnect(%b)", status);
			if (status == true) {
				state = ST_READY;
				mBT.mApp.mInst.trigger_scanusb(0);
			} else {
				if (mSock != null) {
					try {
						mSock.close();
					} catch (IOException e) {
						Logd(0, " BT: mSock.close() threw exception");
					}
				}
				mSock = null;
				// Let go of the device as close() does, on the main thread as startScanning requires
				mBT.mHandler.post(new Runnable() {
					@Override public void run() {
						close();
					}
				});
			}
		}

		public boolean isReady() {
			BT.Logd(1, " isReady called, state == ST_READY %b mSock != null %b isConnected %b", state == ST_READY, mSock != null, mSock != null && mSock.isConnected());
			return state == ST_READY;
		}

		public int getItype() {
			return mItype;
		}

		// Write the buffer to the device.
		// Returns 0 on success, 1 on a communication error and 2 on a timeout.

		int ser_write(byte[] wbuf, // Buffer to write, not nul terminated
		              int nwch,    // Number of bytes to write (defaults to length of given bytes)
		              double tout  // Timout in seconds
		) {
			int len;

			if (state != ST_READY) {
				BT.Logd(1, "ser_write: not ready");
				return 1;
			}

			// nwch of 0 or less writes the whole buffer.
			if (nwch > 0) {
				len = nwch;
			} else {
				len = wbuf.length;
			}
			if (nwch > len) {
				nwch = len;
			}

			// Rounds seconds to whole msec, e.g. 0.25 s gives 250 msec.
			int ttop = (int)((1000.0 * tout) + 0.5);
			BT.Logd(1, "writing '%s' tout %d msec\n"
			 , nwch > 0 ? CIL.tohex(wbuf, nwch) : CIL.fix(wbuf, wbuf.length)
			 , ttop);

			flush_write_thread th = this.new flush_write_thread();
			th.mOutStr = mOutStr;
			th.wbuf = wbuf;
			th.len = len;
			th.setUncaughtExceptionHandler(th);
			th.start();
			try {
				th.join(ttop);
			} catch (InterruptedException e) {}
			if (th.isAlive()) {
				th.interrupt();
				return 2;
			}
			if (th.res != 0) {
				return 1;
			}

			return 0;
		}

		// Writes and flushes the buffer, recording the result in res
		private class flush_write_thread extends Thread implements Thread.UncaughtExceptionHandler {
			byte[] wbuf;
			OutputStream mOutStr = null;
			int len = 0;
			int done = 0;
			int res = 0;
			@Override public void run() {
				try {
					mOutStr.write(wbuf, 0, len);
					mOutStr.flush();
					res = 0;
				} catch (IOException e) {
					res = 1;
				}
			}
			@Override public void uncaughtException(Thread t, Throwable e) {
				Logd(0, "BT write & flush thread got uncaught Exception");
			}
		}

		// Returns 0 on success, 1 on a communication error and 2 on a timeout.
		int ser_read(byte[][] rbuf,  // Returned nul terminated buffer allocated by caller, filled to first error or termination.
				                     // Buffer must be pre-allocated to [maxochars + 1] size.
		             int pbread[],   // If not null, number of characters read will be written here
		             byte[] tc,      // Optional array of termination characters (NULL if none)
		             int ntc,        // Number of termination characters (0 if none)
		             double tout     // Timeout in seconds
		) {
			int rix = 0;
			int bsize = rbuf[0].length;
			int rv = 0;

			if (state != ST_READY) {
				BT.Logd(1, "ser_read: not ready");
				return 1;
			}

			// Needs room for at least two data bytes plus the nul.
			if (bsize < 3) {
				BT.Logd(1, "ser_read: given too small a buffer (%d)", bsize);
				return 1;           /* Return error */
			}

			// Rounds seconds to whole msec, e.g. 1.2504 s gives 1250 msec.
			long ttop = (long)((1000.0 * tout) + 0.5);
			BT.Logd(8, "ser_read: bytes %d, ttop %d, ntc %d\n", bsize, ttop, ntc);
			// The deadline is for the whole read, not per byte, so a slow trickle of bytes still
			// ends with 2 at the deadline.
			long tot = System.currentTimeMillis() + ttop;

			// Keeps one byte for the nul written after the loop. A 10 byte buffer takes at most 9
			// data bytes, and the count returned is then 10, nul included.
			bsize--;		// allow for guard nul char on input

			// Number of termination characters seen, -1 if not waiting on any
			int j = (tc == null && ntc <= 0) ? -1 : 0;

			while (rv == 0 && bsize > 0 && j < ntc) {
				// Wait for a character to become available
				for (;;) {
					try {
						if (mInStr.available() > 0) {
							break;
						}
					} catch (IOException e) {
						rv = 1;
						break;
					}
					// Polls every 10 msec and checks the deadline only after sleeping, so a
					// timeout can be reported up to about 10 msec late.
					try { Thread.sleep(10); } catch (InterruptedException e) {}
					if (System.currentTimeMillis() > tot) {
						rv = 2;
						break;
					}
				}
				if (rv != 0) {
					break;
				}
				int ch;
				try {
					ch = mInStr.read();
				} catch (IOException e) {
					rv = 1;
					break;
				}
				if (ch < 0) {
					rv = 1;
					break;
				}
				rbuf[0][rix++] = (byte)ch;
				bsize--;
				if (tc != null) {
					for (int i = 0; i < tc.length; i++) {
						if (ch == tc[i]) {
							j++;
							break;
						}
					}
				} else if (ntc > 0) {
					j++;
				}
			}

			// There is always room here, because bsize was reduced by one before reading.
			rbuf[0][rix++] = 0;		// nul terminate, this is why we stopped 1 short of rbuffer_size
			BT.Logd(8, "ser_read: read %d total bytes", rix);

			if (pbread != null) {
				pbread[0] = rix;
			}

 			BT.Logd(8, "ser_read: returning '%s' %d bytes, rv %d"
			 , tc == null && ntc > 0 ? CIL.tohex(rbuf[0], rix) : CIL.fix(rbuf[0], rix)
			 , rix, rv);

			return rv;
		}

		/**
		 * Clears the owning BT's device and restarts scanning through devClosed. startScanning
		 * should be called only from the main thread, so this should be too.
		 */
		public void close() {
			state = ST_CLOSED;
			if (mSock != null) {
				try {
					mSock.close();
				} catch (IOException e) {}
				mSock = null;
			}
			mInStr = null;
			mOutStr = null;
			mBT.devClosed();					// Re-enable BT scanning
		}

	}
}
