package com.alrinor.colormeter;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 *  This sort of represents the model - containing the data/state for the application.
 * 
 */
public class CMA extends Application implements PrefSync {

	private static final String TAG = "CMA";

	public static final boolean logUIEnabled = false;	/* Set to false to statically turn off UI log code */
	private static final int loglev = 0;

	private static final void Logd(int lev, String fmt, Object ... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(fmt, args));
	}

	// Just a generic log routine for use inside instance code when loaded on device
	private final void iLogd(int lev, String fmt, Object ... args) {
		// This reads mConfig, so it must not be called before onCreate has created it.
		if (lev <= loglev || mConfig.aoInstDebugLevel >= lev)
			Log.d(TAG, String.format(fmt, args));
	}

	/** Name of application, for use elsewhere */
	public static String packageName = null;

	/** Reference to the one and only instance of the Application class */
	private static CMA mInstance = null;

	public static CMA getInstance() {
		return mInstance;
	}

	/**
	 * Add a filename to media store.
	 */
	public void addJpegFileToMediaStore(String path) {

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, path);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

		getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Remove a filename from media store
	 */
	public void removeJpegFileFromMediaStore(String path) {
		getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
			MediaStore.Images.Media.DATA + "=?", new String[] {path});
	}

	/* ------------------------------------------------------------ */

	/** ACompat layer that handles various version api functionality */
	public static ACompat mAc = null;

	/** Screen display metrics */
	public static DisplayMetrics mDispMetrics = null;

	/** Font used by the application */
	public static Typeface mFont = null;

	/** Classified display size */
	public static DispSize mDispSize = DispSize.Unknown;

	/** Access to application configuration */
	public AppConfig mConfig;

	/** Access to App preferences */
	private SharedPreferences mPrefs;

	/** Access to available instruments */
	public CIL mInst;

	/** Bluetooth access. Will be null if BT isn't supported. */
	public BT mBt;

	/** Lower Energy Bluetooth access. Will be null if BT isn't supported. */
	public BLE mBle;

	/** Location services */
	private LocationSvc mLoc;

	/** TPG manager if TPG dialog running */
	private TPGMan mTPG;

	/** Access to measurement log */
	private MeasLog mMLog;

	/* ------------------------------ */

	/** Set when state needs to be written to preferences by syncConfig() */
	private boolean dirty = false;

	public long next_expire = 0;

	public static final String ACTION_USB_PERMISSION = "com.alrinor.colormeter.USB_PERMISSION";

	/** Flag to make sure we only do one Ask per USB change */
	public static boolean mAskedForPermissions = false;

	public static PendingIntent mPermissionIntent;

	private final BroadcastReceiver mUsbAttachedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logd(1, "Recieved broadcast '%s'", action);
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				// Clearing the flag lets the next attach ask for permission again. The rescan
				// drops any open connection to the removed device.
				mAskedForPermissions = false;
				mInst.scanUSB();	/* Causes list update and drop of open connection */

			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				if (mBt != null)
					mBt.mBtScanFinished();
		
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				if (mBt != null)
					mBt.mBtScanCallback(intent);
		
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				if (mBt != null) {
					// The rescan happens only when the lost link was the device in use.
					if (mBt.mBtDisconnect(intent)) {	/* We lost our device */
						mAskedForPermissions = false;
						mInst.scanUSB();				/* Causes list update & open disconnect */
					}
				}

			} else if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if(device != null){
							iLogd(1, "permission granted for device " + device);
							mInst.scanUSB();
						}
					} 
					else {
						iLogd(1, "permission denied for device " + device);
					}
				}
			}
		}
	};

	/** Called when the application is starting, before any
	 *  activity, service, or receiver objects (excluding
	 * content provider) have been created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		packageName = getPackageName();
		// This is set first so that code reached from the constructors below can use
		// getInstance().
		mInstance = this;

		/* Set the Android backwards compatibility shims */
		if (Build.VERSION.SDK_INT < 23) {
		    mAc = new ACompat4();
		} else {
		    mAc = new ACompat6();
		}

		mDispMetrics = getResources().getDisplayMetrics();

		/* If this is our first time ... */
		if (mFont == null) {
			// mFont is static, so the asset font is loaded once per process even if onCreate runs
			// again.
			mFont = Typeface.createFromAsset(getResources().getAssets(), "fonts/Roboto-Regular.ttf");

			if (mFont != null)
				Logd(1, "Using ColorMeter Roboto font");
			else
				Logd(0, "Can't find our Roboto font!");
		}

		/* Determine display size */
		float maxw = (mDispMetrics.heightPixels/mDispMetrics.ydpi);
	
		// maxw becomes the larger of the two screen dimensions in inches. Example: 1920 pixels at
		// 400 dpi is 4.8 in, which falls in Medium (4.6 up to 5.4).
		if (maxw < (mDispMetrics.widthPixels/mDispMetrics.xdpi))
			maxw = (mDispMetrics.widthPixels/mDispMetrics.xdpi);
	
		Logd(1, "max display width = %f Inches", maxw);
	
		if (maxw < 4.6) {
			mDispSize = DispSize.Small;
		} else if (maxw < 5.4) {
			mDispSize = DispSize.Medium;
		} else if (maxw < 6.4) {
			mDispSize = DispSize.Large;
		} else {
			mDispSize = DispSize.XLarge;
		}
	
		Logd(1, "mDispSize = %s", mDispSize);

		/* Set up application configuration */
		mConfig = new AppConfig(this);

		/* Set up all possible instruments and configurations */
		mInst = new CIL(this);

		/* Set up possible bluetooth SPP comms */
		mBt = BT.newBT(this);
		Logd(1, "mBt.isSupported = %b", mBt != null);

		/* Set up possible bluetooth Lower Energy comms */
		mBle = BLE.newBLE(this);
		Logd(1, "mBle.isSupported = %b", mBle != null);

		/* Location service */
		mLoc = new LocationSvc(this);
	
		// The preference file name comes from mConfig, so mConfig must exist first. restoreConfig
		// and syncConfig read mPrefs, so mPrefs is assigned before this object is registered for
		// them.
		mPrefs = getSharedPreferences(mConfig.aoPrefRoot, Context.MODE_PRIVATE);

	    /* Register us to be given sync and restore of config ops */
        mConfig.registerPrefSync(this);

		/* Set up notifications for USB detach / permission and Bluetooth events. */
	    mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED); 
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

		registerReceiver(mUsbAttachedReceiver, filter);

		mMLog = newMeasLog();
		if (mMLog != null) {
			Logd(1, "initializing navigation list");
			logInitNavList();
		}
	}

    /**
	 * To be called from the top level main activity, before final exit,
	 * for cleanup of resources that don't get released.
	 */
	public void doExitCleanup()  {
		Logd(1, "doExitCleanup");

		/* Make sure that any errant TPG window is destroyed */
		shutdownTPG();

		/* Kill our connection to the log database */
		if (mMLog != null) {
			mMLog.close();
			mMLog = null;
		}
	}

	/** Open the measurement log database, or null if it can't be opened */
	private MeasLog newMeasLog() {
		MeasLog ml = new MeasLog(this);
		return ml.isOpen() ? ml : null;
	}

	/** Open the measurement log again when the activity comes back after doExitCleanup */
	public void logReopen() {
		if (mMLog == null && (mMLog = newMeasLog()) != null)
			logInitNavList();
	}

	/**
	 * Start location service.
	 * return 0 if started, 1 if no location service.
	 */
	public int locStart() {
		return mLoc != null ? mLoc.start() : 1;
	}

	/**
	 * Stop location service
	 */
	public void locStop() {
		if (mLoc != null)
			mLoc.stop();
	}

	/**
	 * Update the location service to match the current config.
	 * Call to start or stop the service too.
	 */
	public void updateLocationSvc(ColorMeterActivity act, View v) {
		if (logLocation) {
			int rv = mLoc.start();
			// start() returns 0 on success and 1 when there is no provider. Any other value means
			// location permission is needed, and the activity, if given, is asked to request it.
			if (rv != 0) {
				if (rv != 1) {
					if (act != null)
						act.checkFineLocationPerms(null);
				}
				if (rv != 0) {
					if (v != null)
						Toasti.makeText(v, rv == 1 ? "No Location Provider - is Location turned on ?"
						                           : "Need permission to get Location",
					     		        Toast.LENGTH_LONG).show();
					// On any failure continuous location is turned off. This is not marked dirty,
					// so the preference is not saved by this change alone.
					logLocation = false;	/* Turn off continuous location */
				}
			}
		} else {
			mLoc.stop();
		}
	}

	/**
	 * Get the last known (and hopefully recent) location fix
	 * for use in creating an annotation. Return may be null.
	 */
	Location getLocation() {
		return mLoc == null ? null : mLoc.get();
	}

	/* ============================================================ */
	/* ================= Navigation & logging support ============= */
	
	/** Measurement log item. */
	public static class MeasItem {
		public long ts;
		public String tag;					/* Measurement/tag associated with */
		public boolean ivisible;			/* Visibility to app (NOTE: any modifications require an update of navlist) */
		public boolean wvisible;			/* Visibility to log DB (NOTE: any modifications require an update of navlist) */
		public boolean loc_v;				/* Location valid */
		public int rgb;						/* Preview swatch rgb value */
	}

	/**
	 *  Navigation log item. The log displayed in the main App window
	 * log is the list of navigation entries.
	 */
	public static class NavItem {
		public long ts;				/* Time added - used as primary key */
		public MeasItem meas;		/* Associated measurement item, or null */
		public int v_mask;			/* A bit mask indicating the valid contents of the register set */
		public int ch_mask;			/* A bit mask indicating the changed contents of the register set */
		public boolean meas_ch;		/* Flag that the measurement changed */

		public int n;				/* 1 based instance number in tag set */
		public int tot;				/* Total number in tag set */

		/* Running incremental list links, marking at measurement change */
		public int m_fst;			/* Nav item index of first of the tag set */
		public int m_lst;			/* Nav item index of last of the tag set */
		public int m_bwd;			/* Index of next previous measurement change nav item, or -1 */
		public int m_cur;			/* Index of current measurement change nav item */
		public int m_fwd;			/* Index of next measurement change nav item, or -1 */
	}

	/** Measurement tag set item. Collects the tag name, timestamp of the first
      * item and number of measurements in the set. Keyed by the nav index of
      * the first item of the set.
	  */
	public static class TagSet {
		public long ts;				/* Time stamp of first item */
		public String tag;			/* Measurement tag assoc with */
		public int tot;				/* Total number of measurements associated with this tag */
	}

	/** Photographic exposure calibration settings */
	public static class Photo {
		float refK;				// Reflected light calibration constant
		float incCa;			// Ambient incident calibration constant
		float incCo;			// Illumination incident calibration constant
		boolean ambIsRef;		// True to use ambient as if reflected
	}
	Photo photo = new Photo();

	/** Holds the measurement and reference registers,
	  * and the state of changes to them.
	  */
	public static class MeasRefs {

		CIL.Ipatch[] clnts;		/* Array of registers */
		public long ts;		/* time stamp this set was cached */
		public int vmask;	/* Mask of valid fields */
		public int svmask;	/* Mask of spectrally valid fields */
		public int chmask;	/* Mask of changed fields */
		public long[] log_ts;		/* time stamps at last clearChanges() */
		public int navIx = -1; 	/* Current navigation list index */
		/**
		 * This is a nav index used only to detect jumps between clearChanges() calls.
		 */
		private int log_ix = -2;		/* nav Ix at last clearChanges() (for detecting jumps) */

		CIL.Ipatch meas;			/* meas entry of clnts array, for reference */
		CIL.Ipatch ref;			/* ref entry of clnts array, for reference */
		CIL.Ipatch white;	/* wpref entry of clnts array, for reference */
		CIL.Ipatch black;	/* kpref entry of clnts array, for reference */
		CIL.Ipatch red;	/* rpref entry of clnts array, for reference */
		CIL.Ipatch green;	/* gpref entry of clnts array, for reference */
		CIL.Ipatch blue;	/* bpref entry of clnts array, for reference */
		CIL.Ipatch cyan;	/* cpref entry of clnts array, for reference */
		CIL.Ipatch magenta;	/* mpref entry of clnts array, for reference */
		CIL.Ipatch yellow;	/* ypref entry of clnts array, for reference */

		public MeasRefs() {

			// The named fields below alias entries of clnts. clnts must never be reallocated, or
			// they would point at stale patches.
			clnts = new CIL.Ipatch[ValSrc.length];
			log_ts = new long[ValSrc.length];

  			for (int n = 0; n < ValSrc.length; n++) {
				clnts[n] = new CIL.Ipatch();
				log_ts[n] = 0;
			}

			meas  = clnts[ValSrc.MEAS.o()];
			ref   = clnts[ValSrc.MREF.o()];
			white = clnts[ValSrc.WPREF.o()];
			black = clnts[ValSrc.KPREF.o()];
			red   = clnts[ValSrc.RPREF.o()];
			green = clnts[ValSrc.GPREF.o()];
			blue  = clnts[ValSrc.BPREF.o()];
			cyan  = clnts[ValSrc.CPREF.o()];
			magenta = clnts[ValSrc.MPREF.o()];
			yellow  = clnts[ValSrc.YPREF.o()];
		}

		/* Clear all the registers */
		public void clear() {
  			for (int n = 0; n < clnts.length; n++) {
				clnts[n].clear();
			}
			svmask = vmask = 0;
		}

		/* Compute the valid masks, and return the changed mask */
		public int getChMask() {
			int r = 0;

			/* Determine the valid fields */
			vmask = 0;
			svmask = 0;
  			for (int n = 0; n < clnts.length; n++) {
				int mask = ValSrc.get(n).getMask();
				if (clnts[n].isValid())
					vmask |= mask;
				if (clnts[n].isSpecValid())
					svmask |= mask;

				if (log_ts[n] != clnts[n].ts)
					r |= mask;
			}

			Logd(4, "getChMask got vmask 0x%x, svmask 0x%x, chmask 0x%x", vmask, svmask, r);
			return r;
		}

		/* Determine the change flags from the changed mask, and cached info */
		public int changes(int chmask) {
			int r = 0;

			// Only the highest-priority register change is reported: measurement, then reference,
			// then palette. RevCh is added independently.
			if ((ValSrc.MEAS.mask & chmask) != 0) {
				r |= MeasRefsChange.MeasCh;
			} else if ((ValSrc.MREF.mask & chmask) != 0) {
				r |= MeasRefsChange.RefCh;
			} else if ((ValSrc.pmask & chmask) != 0) {
				r |= MeasRefsChange.ColCh;
			}

			// log_ix starts at -2 so that even a navIx of -1 differs from it, and the first call
			// always reports RevCh.
			if (log_ix != navIx)
				r |= MeasRefsChange.RevCh;

			Logd(5, "changes got flags 0x%x from chmask 0x%x", r, chmask);
			return r;
		}

		/* Clear all the changed flags */
		public void clearChanges() {
  			for (int n = 0; n < clnts.length; n++) {
				log_ts[n] = clnts[n].ts;
			}
			log_ix = navIx;
		}
	}

	/** In-memory cache of the saved log item list - used by UI */
	private ArrayList<NavItem> mNavList = null;

	/** If not null, holds all the measurements logged, keyed by timestamp.*/
	private HashMap<Long, MeasItem> mMeasMap = null;

	/** If not null, holds all the measurement tag sets, keyed by start nav index.*/
	private TreeMap<Integer, TagSet> mTagMap = null;

	private int prevIx = -1;				/* nav index prior to recent log jump */

	private ReentrantLock logLock = new ReentrantLock();	// Protects the following

	private NavItem mCurItem = null;		/* Current NavItem being displayed */
	private int mNavStart = -1;				/* Nav index of normalized Nav selection start */
	private int mNavEnd = -1;				/* Nav index of normalized Nav selection end */
	private int mNextMBwd = -1;				/* Nearest visible meas item with lower index */
	private int mNextMFwd = -1;				/* Nearest visible meas item with higher index */

	/* ---------------------------------------- */
	/* Non protected below */

	/** This is the public meas/ref object that a lot of the rest of the
	  * app interacts with, either through callbacks, or via application fields.
	  */
	public MeasRefs val = new MeasRefs();

	/** Temporary patch used for copies to/from ValSrc.NONE */
	private CIL.Ipatch tpatch = new CIL.Ipatch();


	/** Calulate EV for the given patch and ISO. */
	public double compEV(CIL.Ipatch val, float iso) {
		double EV = val.XYZ[1];

		/* In case of meas or ref of 0 */
		if (EV < 0.000001) {
			EV = -1e38;
		} else {
			double R;
	
			if (val.mtype == CIL.MeasType.Ambient) {
				if (photo.ambIsRef) {
					EV /= 1.4;
					R = photo.refK;
				} else {
					R = photo.incCa;
				}
			} else {
				R = photo.refK;
			}
	
			// EV = log2(iso * Y / R). For example, Y = 100, iso = 100 and refK = 12.5 give
			// log2(800) ≈ 9.64. An ambient reading treated as reflected is first divided by 1.4,
			// so the same numbers give log2(571) ≈ 9.16.
			EV = Math.log(iso * EV / R) / Math.log(2.0);
		}

		return EV;
	}


	/**
	 *  Initialise the navigation list and current index state
	 *  when Logging to a database is being used.
	 */
	private void logInitNavList() {

		if (mMLog == null) {
			Logd(1, "Logging not configured");
			return;
		}

		logLock.lock();

		Logd(2, "init of Meas Log Nav list, val.navIx = %d", val.navIx);

		if (mNavList == null)
			mNavList = new ArrayList<NavItem>(logMaxDepth + logMargin());

		if (mMeasMap == null)
			mMeasMap = new HashMap<Long, MeasItem>();

		if (mTagMap == null)
			mTagMap = new TreeMap<Integer, TagSet>();

		if (mMLog != null) {
			/* Create new list */
			mMLog.initNavList(mNavList, mMeasMap);

			/* And annotate it */
			logiAnnotateNavList(mNavList, 0, mNavList.size());
		}

		/* Set navigation Index to current point in cache */
		int ix = val.navIx;
		// logJumpTo does nothing when the target equals the current index, so navIx is moved off
		// first to force the load. A restored -1 becomes -2 here, and logJumpTo then treats a
		// negative target as "the last entry".
		val.navIx--;		/* Force the jump to happen */
		logJumpTo(ix, true, false);

		logLock.unlock();
	}

	/** Recompute the running annotations (measurement counts, tag sets and
	  * measurement change links) of the entries ix0..ix1 of a nav list,
	  * widened to cover the tag sets they fall into.
	  */
	public void logiAnnotateNavList(ArrayList<NavItem> nl, int ix0, int ix1) {
		Logd(2, "logiAnnotateNavList ix0 %d, ix1 %d", ix0, ix1);

		NavItem it = null;
		String ctag = null;		/* Tag of the current tag set */
		int fix = -1;			/* Index of the first item of the current tag set */
		int n = 0;				/* Number of measurements in the current tag set */
		int pme = -1;			/* Previous measurement change index */
		int cme = -1;			/* Current measurement change index */
		boolean recreating = false;
		int count = nl.size();
		int i = ix0;

		/* Widen the start back to the start of its tag set */
		if (ix0 > 0 && ix0 < count) {
			recreating = true;
			// Restart from the first item of the tag set that the preceding item belongs to, so n,
			// tot and the set's TagSet entry are rebuilt whole. An m_fst below 0 means the
			// preceding item is in no set, so the window starts at ix0.
			i = nl.get(ix0 - 1).m_fst;
			if (i < 0)
				i = ix0;
		}

		/* Widen the end to the end of its tag set */
		if (ix1 > 0 && ix1 < count) {
			recreating = true;
			// Extend the end to just past the last member of the tag set holding ix1, so that
			// set's tot and m_lst are recomputed too. While a set is still open, m_lst is -1 and
			// the end is left as is.
			int tt = nl.get(ix1).m_lst;
			if (tt >= 0)
				ix1 = tt + 1;
		}

		/* Pick up the running list values that lead into this window */
		if (i > 0) {
			// The running links are carried in from the item just before the window. This is why
			// ix0 must be at or after the start of a valid annotated prefix.
			it = nl.get(i - 1);
			pme = it.m_bwd;
			cme = it.m_cur;
		}

		// When the whole list is rebuilt, every tag set is dropped. Otherwise only the sets keyed
		// inside [i, ix1) are removed, and sets outside the window keep their entries.
		if (recreating) {
			/* Remove the tag sets we're now going to be replacing */
			for (Integer ix = i; ix != null && ix < ix1; ix = mTagMap.higherKey(ix))
				mTagMap.remove(ix);
		} else {
			mTagMap.clear();
		}

		// The loop deliberately looks at one item past the window, the item at ix1. That item may
		// close the last tag set or be the next measurement change that earlier items link forward
		// to. The loop breaks before that item's own annotations are overwritten.
		for (;; i++) {
			if (i < count)
				it = nl.get(i);

			/* The end of the list or a differently tagged measurement closes the current tag set */
			if (fix != -1 && (i >= count || (it.meas_ch && it.meas != null && it.meas.ivisible && (
			     (ctag == null && it.meas.tag != null) ||
			     (ctag != null && it.meas.tag == null) ||
			     (ctag != null && !it.meas.tag.equals(ctag)))))) {

				// A set closes at the end of the list, or at a visible measurement change whose
				// tag differs from the set's tag (null counts as a distinct tag). Every member
				// gets m_lst set to the set's last index. Only visible measurement members get
				// tot, so register-only items keep tot 0.
				for (int j = i - 1; j >= fix; j--) {
					NavItem ii = nl.get(j);
					ii.m_lst = i - 1;
					if (ii.meas != null && ii.meas.ivisible)
						ii.tot = n;
				}

				/* Update measurement count in the tag set */
				TagSet tagset = mTagMap.get(fix);
				if (tagset != null)
					tagset.tot = n;
				else
					Logd(0, "Failed to get tagset to update tot!");

				n = 0;
				fix = -1;
			}

			/* Link the preceding items forward to this measurement change */
			if (i < count && it.meas_ch && it.meas != null) {
				// Every item from the previous measurement change up to this one points forward to
				// this change. pme/cme then advance, so the next items get m_bwd = the previous
				// change and m_cur = this change (an item that is itself a change has m_cur == its
				// own index).
				for (int j = i - 1; j >= 0 && j >= cme; j--)
					nl.get(j).m_fwd = i;
				pme = cme;
				cme = i;
			}

			if (i >= ix1 || i >= count)
				break;

			if (it.meas != null && it.meas.ivisible) {
				if (it.meas_ch) {
					// n counts only visible measurement changes, so it.n is the 1-based position
					// of this measurement within its tag set. A set starts at its first visible
					// measurement change and is keyed in mTagMap by that nav index.
					n++;

					if (fix < 0) {
						fix = i;
						ctag = it.meas.tag;
						/* Create a tag set entry */
						TagSet tagset = new TagSet();
						tagset.tag = it.meas.tag;
						tagset.ts = it.ts;
						mTagMap.put(fix, tagset);
					}
				}

				it.n = n;

			} else {
				it.n = 0;
			}

			// tot and m_lst are reset here and filled in only when the set closes. m_fwd stays -1
			// until a later measurement change is seen.
			it.tot = 0;
			it.m_cur = cme;
			it.m_fst = fix;
			it.m_lst = -1;
			it.m_bwd = pme;
			it.m_fwd = -1;
		}
	}

	/**
	 * Add a new measurement to the log.
	 */
	public void logMeasurement(CIL.Ipatch val) {

		if (mMLog == null) {
			Logd(1, "Can't log measurement %d", val.ts);
			return;
		}

		logLock.lock();

		mMLog.addMeasurement(val);

		logLock.unlock();
	}

	/**
	 * A new/changed register state has to be logged.
	 * Adds a nav list entry, and trims the log if needed.
	 */
	public void logRegisterChange() {
		Logd(1, "logRegisterChange");

		if (mMLog == null) {
			Logd(1, "Can't log register change");
			return;
		}

		logLock.lock();

		mMLog.addRegisterChange();

		int ix0 = mNavList.size();

		/* A brand new register is being logged. */
		NavItem ni = new NavItem();
		ni.ts = val.ts;
		ni.v_mask = val.vmask;
		ni.ch_mask = val.chmask;
		ni.meas_ch = (ni.ch_mask & ValSrc.MEAS.getMask()) != 0;
		if (val.meas.ts == 0) {
			ni.meas = null;
		} else {
			/* If it's not in the map, add a new one */
			if (mMeasMap.containsKey(val.meas.ts)) {
				// A MeasItem is shared by every nav entry whose measurement has the same
				// timestamp. Tag and visibility edits made through one entry are therefore seen by
				// all of them.
				ni.meas = mMeasMap.get(val.meas.ts);
			} else {
				ni.meas = new MeasItem();
				mMeasMap.put(val.meas.ts, ni.meas);
				ni.meas.ts = val.meas.ts;
				ni.meas.rgb = val.meas.rgb;
				ni.meas.wvisible = ni.meas.ivisible = val.meas.visible;
				ni.meas.tag = val.meas.loc;
				ni.meas.loc_v = val.meas.latlong_v;
			}
		}

		mNavList.add(ni);

		/* Update derived info */
		logiAnnotateNavList(mNavList, ix0, ix0 + 1);

		/* And perhaps trim the Log */
		Logd(2, " log size %d, logMaxDepth %d, margin %d", mNavList.size(), logMaxDepth, logMargin());

		// purgeRows is taken to delete the ndel oldest register rows. The nav list mirrors them by
		// dropping its first ndel entries. Example: logMaxDepth 1000 gives a margin of 50, so the
		// list is allocated for 1050 entries.
		int ndel = mMLog.purgeRows(mMeasMap, logMaxDepth, logMargin()); 

		if (ndel > 0) {
			int len = mNavList.size();			/* Get prior size */
			Logd(2, " log size %d, but purged %d Reg rows from log", len, ndel);

			/* Create new list */
			ArrayList<NavItem> newList;
			newList = new ArrayList<NavItem>(logMaxDepth + logMargin());
			newList.addAll(mNavList.subList(ndel, len));
			mNavList = newList;

			len = mNavList.size();						/* Get new size */
			Logd(2, " now log size %d", len);

			// All nav indices shift down by ndel. The current index clamps at 0, and selection
			// ends that fall off the front become -1 (unset).
			val.navIx -= ndel;
			if (val.navIx < 0)
				val.navIx = 0;
			// log_ix is shifted along with navIx, so changes() does not report a RevCh for a jump
			// that was only caused by the purge.
			val.log_ix -= ndel;
			if (val.navIx < len)
				mCurItem = mNavList.get(val.navIx);
			else
				mCurItem = null;
	
			mNavStart -= ndel;
			if (mNavStart < 0)
				mNavStart = -1;
	
			mNavEnd -= ndel;
			if (mNavEnd < 0)
				mNavEnd = -1;

			dirty = true;

			/* Update derived info */
			logiAnnotateNavList(mNavList, 0, len);
		}

		/* Go to the last item */
		logJumpLatest(false, false, false);

		logLock.unlock();
	}

	/**
	 * Set the visibility of the measurement at the given timestamp to vis
	 */
	public boolean logSetMeasurementVisibility(long mts, Boolean vis) {
		boolean ok = false;

		if (mMLog == null) {
			Logd(1, "MeasLog isn't running");
			return false;
		}

		logLock.lock();

		/* Update the current item */
		if (val.navIx >= 0 && mCurItem.meas != null) {
			mCurItem.meas.ivisible = vis;
			// Showing a measurement updates both flags at once. Hiding it clears only ivisible, so
			// the hidden item stays navigable (navigation tests wvisible) until logNavDone copies
			// ivisible into wvisible.
			mCurItem.meas.wvisible |= vis;
			logiAnnotateNavList(mNavList, val.navIx, val.navIx + 1);
		}

		ok = mMLog.setMeasurementVisibility(mts, vis);
	
		logLock.unlock();

		return ok;
	}

	/**
	 * Set the notes for the measurement at the given timestamp to notes
	 */
	public boolean logSetMeasurementNotes(long mts, String notes) {

		if (mMLog == null) {
			Logd(1, "MeasLog isn't running");
			return false;
		}

		logLock.lock();

		boolean ok = mMLog.setMeasurementNotes(mts, notes);
	
		logLock.unlock();
		return ok;
	}

	/**
	 * The tagname has been changed by the user for the current
	 * measurement. Everything related to the current measurement should
	 * be updated.
	 */
	public boolean logSetCurMeasurementTag(String v) {

		if (mMLog == null) {
			Logd(1, "MeasLog isn't running");
			return false;
		}

		logLock.lock();

		// The register's location tag is updated even when there is no current nav item to carry
		// it.
		val.meas.loc = v;

		if (mCurItem == null || mCurItem.meas == null) {
			logLock.unlock();
			return false;
		}

		/* Shared structure so immediately affects other lists & panels */
		mCurItem.meas.tag = v;

		/* Update derived info */
		logiAnnotateNavList(mNavList, val.navIx, val.navIx + 1);

		boolean ok = mMLog.setMeasurementTag(mCurItem.meas.ts, v);

		logLock.unlock();

		return ok;
	}

	/**
	 * Set the rgb value for given measurement timestamp.
	 */
	public boolean logSetMeasurementRGB(long mts, int rgb) {

		if (mMLog == null) {
			Logd(1, "MeasLog isn't running");
			return false;
		}

		logLock.lock();

		boolean ok = mMLog.setMeasurementRGB(mts, rgb);
	
		logLock.unlock();
		return ok;
	}

	/**
	 * Log that a photo has been taken for a measurement.
	 */
	public boolean logTookPhoto(long mts, String pictPath) {

		Logd(1, "tookPhoto for meas_ts %d to file '%s'", mts, pictPath);

		if (mMLog == null) {
			Logd(1, "MeasLog isn't running");
			return false;
		}

		logLock.lock();

		boolean ok = mMLog.setMeasurementPhoto(mts, pictPath);
	
		logLock.unlock();
		return ok;
	}

	/**
	 * Debug function - dump the contents of the nav list
	 */
	private void logiDumpNavList() {
		Logd(0, "Navigation list:");

		for (int i = 0; i < mNavList.size(); i++) {
			NavItem ni = mNavList.get(i);

			Logd(0, " Nav ix %d: ts %d", i, ni.ts);
			Logd(0, "   meas_ch %b, v_mask 0x%x, ch_mask 0x%x", ni.meas_ch, ni.v_mask, ni.ch_mask);
			if (ni.meas == null) {
				Logd(0, "   !meas");
			} else {
				Logd(0, "   meas_ts %d", ni.meas.ts);
				Logd(0, "   rgb %x", ni.meas.rgb);
				Logd(0, "   wvis %b, ivis %b", ni.meas.wvisible, ni.meas.ivisible);
				Logd(0, "   tag '%s'", ni.meas.tag);
				Logd(0, "   loc_v %b", ni.meas.loc_v);
			}
			Logd(0, "   n/tot %d/%d", ni.n, ni.tot);
			Logd(0, "   fstMix %d, lstMix %d, bwdMix %d, curMix %d, fwdMix %d", ni.m_fst, ni.m_lst, ni.m_bwd, ni.m_cur, ni.m_fwd);
		}
	}

	/**
	 * Debug function - dump the contents of the tagmap list
	 */
	private void logiDumpTagSetList() {
		Logd(0, "Tag Set list:");

		for (Map.Entry<Integer, TagSet> entry : mTagMap.entrySet()) {
			Integer ix = entry.getKey();
			TagSet tset = entry.getValue();

			Logd(0, "  Set ix %d: ts %d, tag '%s', tot %d", ix, tset.ts, tset.tag, tset.tot);
		}
	}

	/** Add all our tag sets to the given list */
	public void addTagSetToList(ArrayList<MeasureFrag.TagJumpItm> itms) {

		if (mMLog == null) {
			/* Nothing to add */
			return;
		}

		logLock.lock();

		MeasureFrag.TagJumpItm itm;

		for (Map.Entry<Integer, TagSet> entry : mTagMap.entrySet()) {
			Integer ix = entry.getKey();
			TagSet tset = entry.getValue();

			itm = new MeasureFrag.TagJumpItm();
			itm.ix = ix;				/* Start of Tag nav index */
			itm.ts = tset.ts;
			// Example entry: tag "Alpha" with 3 measurements shows as "Alpha (3)".
			itm.desc = String.format("%s (%d)", tset.tag, tset.tot);
			itms.add(itm);
		}

		logLock.unlock();
	}

	/**
	 *  This is called after a Nav list edit operation.
	 * It syncs the wvisible to ivisible, and jumps to the latest entry.
	 */
	public void logNavDone() {
		Logd(2, "logNavDone");

		if (mMLog == null) {
			Logd(1, "Logging not configured");
			return;
		}

		logLock.lock();

		int rstix = -1;					/* Start Dirty index */
		int rendix = rstix;				/* End Dirty index */

		/* Sync visiblities and find range */
		for (int ix = 0; ix < mNavList.size(); ix++) {
			NavItem ni = mNavList.get(ix);

			if (ni.meas != null) {
				if (ni.meas.wvisible != ni.meas.ivisible) {
					ni.meas.wvisible = ni.meas.ivisible;

					if (rstix < 0)
						rstix = ix;
					rendix = ix + 1;
				}
			}
		}

		if (rstix >= 0) {
			/* Update derived info */
			logiAnnotateNavList(mNavList, rstix, rendix);
		}

		// saveret is true here, so the position before the jump can be recovered with
		// logReturnToPrevious.
		logJumpLatest(true, true, true);

		logLock.unlock();
	}

	/**
	 * Given a starting navList index, find the next
	 * previous navigation entry pointing at an item with a
	 * visible measurement. (Not necessarily the one marked by m_bwd).
	 * Return negative value if none.
	 */
	private int logiFindNextBwd(int ix) {

		Logd(3, "logiFindNextBwd from ix %d", ix);

		if (ix < 0) {
			ix = -1;
		} else {
			/* Start with the item */
			ix = mNavList.get(ix).m_bwd;
			NavItem ni = null;
	
			// Only hidden measurements (wvisible false) are passed over, by following their own
			// m_bwd link. The search stops at a visible one or at -1.
			if (ix >= 0)
				ni = mNavList.get(ix);
	
		    /* Search for previous */
	   		while (ix >= 0 && ni.meas != null && !ni.meas.wvisible) {
				ix = ni.m_bwd;
				if (ix >= 0)
					ni = mNavList.get(ix);
					
				Logd(4, " now cix %d, wasvis %b", ix, ni.meas.wvisible);
			}

			Logd(3, "         returning %d", ix);
		}

		return ix;
	}

	/**
	 * Given a starting navList index, find the next
	 * following navigation entry pointing at an item with a
	 * visible measurement. (Not necessarily the one marked by m_fwd).
	 * Return negative value if none.
	 */
	private int logiFindNextFwd(int ix) {

		Logd(3, "logiFindNextFwd from ix %d", ix);

		if (ix < 0) {
			ix = -1;
		} else {
			ix = mNavList.get(ix).m_fwd;
			NavItem ni = null;

			if (ix >= 0)
				ni = mNavList.get(ix);
	
			/* Search for next */
	   		while (ix >= 0 && ni.meas != null && !ni.meas.wvisible) {
				ix = ni.m_fwd;
				if (ix >= 0)
					ni = mNavList.get(ix);

				Logd(4, " now cix %d, wasvis %b", ix, ni.meas.wvisible);
			}

			Logd(3, "         returning %d", ix);
		}

		return ix;
	}

	/**
	 *  Set the register or measurement navigation mode, which determines the action of
	 * the prev/next buttons. If changing from register to measurement navigation,
	 * move to the nearest measurement.
	 */
	public void logSetRegChNav(boolean rn) {

		if (mMLog == null) {
			Logd(1, "Logging not configured");
			return;
		}

		Logd(3, "logSetRegChNav to %b, currently %b", rn, mRegNav);

		logLock.lock();

		boolean orn = mRegNav;
		mRegNav = rn;

		if (orn == rn) {
			logLock.unlock();
			return;
		}

		dirty = true;

		/* Are we coming out of Register navigation mode ? */
		if (orn == true && rn == false) {
			int lsi = mNavList.size() - 1;
			/* Apply last register change state */
			if (lsi >= 0) {
				regsAboutToChange();
				NavItem ni = mNavList.get(lsi);
				/* Load full register state from database */
				mMLog.getRegisters(val, ni.ts);
			}
			/* Then move to the current measurement */
			logiMoveToNearestMeas();

		} else {
		/* We are going into register nav mode, so apply the
           current register change state */
			if (mCurItem != null) {
				regsAboutToChange();
				/* Load full register state from database */
				mMLog.getRegisters(val, mCurItem.ts);
				/* Don't reload nav, but do notify */
				regsChanged(false, true);
			}
		}

		logLock.unlock();
	}

	/**
	 * The register nav change mode has just been turned off, and we want to
	 * jump to the nearest measurement. Note assumes logLock is held.
	 */
	private void logiMoveToNearestMeas() {
		Logd(2, "moveToCurrentMeas");

		// Caller must hold logLock. Nothing moves in register mode, with no current item, or when
		// already at the last entry.
		if (mRegNav || mCurItem == null || val.navIx == mNavList.size() - 1) {
			Logd(2, " ar last, reg nav or empty list");
			return;
		}

		/* Try the current Measurement this item falls into */
		val.navIx = mCurItem.m_cur;	/* Set default */
		// The fallback applies when there is no current measurement or it is hidden. It uses the
		// cached nearest visible measurement, preferring the earlier one.
		if (val.navIx < 0 || (mNavList.get(val.navIx).meas != null && !mNavList.get(val.navIx).meas.wvisible)) {
			/* Search for nearest meas */
			if (mNextMBwd >= 0)
				val.navIx = mNextMBwd;
			else if (mNextMFwd >= 0)
				val.navIx = mNextMFwd;
		}
	
		dirty = true;

		if (val.navIx >= 0 && mNavList.get(val.navIx).meas != null) {
			/* Load our new current item */
			mCurItem = mNavList.get(val.navIx);
			mNextMBwd = logiFindNextBwd(val.navIx);
			mNextMFwd = logiFindNextFwd(val.navIx);
			Logd(2, " jumping to nearest Meas ix %d ts %d", val.navIx, mCurItem.meas.ts);
			regsAboutToChange();
			mMLog.getMeasurement(val.meas, mCurItem.meas.ts);
			/* Don't reload nav, but do notify  */
			regsChanged(false, true);
		} else {
			/* Nothing to move to, so jump to last */
			Logd(2, " no wvis meas - jump to latest");
			logJumpLatest(false, true, true);
		}
	}

	/**
	 * Given a desired nav index, find the nix of the nearest measurement
	 * to that nav index, that we could move to. Fwd flag determines preference.
	 * Return nix or -1.
	 */
	private int logiGetNearestMeas(int ix, boolean fwd) {
		Logd(2, "logiGetNearestMeas to %d", ix);

		if (ix < 0)
			ix = 0;

		if (ix >= mNavList.size())
			ix = mNavList.size() - 1;

		if (ix < 0) {
			Logd(2, " empty list");
			ix = -1;
			return ix;
		}

		int nix = ix;		/* Set default */

		// The clamped index is replaced by the measurement change it falls under. A hidden one is
		// then searched past in the direction given by fwd.
		nix = mNavList.get(nix).m_cur;
		if (nix < 0)		/* Before the first measurement: only one after it is near */
			return fwd ? logiFindNextFwd(ix) : -1;
		if (mNavList.get(nix).meas != null && !mNavList.get(nix).meas.wvisible) {
			/* Search for nearest visible meas */
			if (fwd) {
				nix = logiFindNextFwd(nix);
			} else {
				nix = logiFindNextBwd(nix);
			}
		}

		return nix;
	}

	/**
	 * Return true if in register navigation mode.
	 */
	public boolean logGetRegChNav() {
		if (mMLog == null) {
			Logd(1, "Logging not configured");
			return false;
		}

		logLock.lock();
		boolean rv = mRegNav;
		logLock.unlock();
		return rv;
	}

	/**
	 * Return the index of the current log entry.
	 */
	public int logCurLoc() {
		if (mMLog == null) {
			Logd(1, "Logging not configured");
			return -1;
		}

		Logd(3, "logCurLoc returning %d", val.navIx);
		logLock.lock(); 
		int rv = val.navIx;
		logLock.unlock(); 
		return rv;
	}

	/**
	 * Return the total number of entries in the navigation list.
	 */
	public int logTotEntries() {
		if (mMLog == null) {
			Logd(1, "Logging not configured");
			// Without logging, this reports a single entry rather than 0, and logCurLoc reports
			// -1.
			return 1;
		}

		Logd(3, "logTotEntries returning %d", mNavList.size());
		logLock.lock(); 
		int rv = mNavList.size();
		logLock.unlock(); 
		return rv;
	}

	/**
	 * Return true if index can be decreased.
	 * This is different depending on Reg or Meas navigation mode.
	 */
	public boolean logCanBwd() {
		boolean rv = false;

		if (mMLog == null) {
			Logd(1, "Logging not configured");
			return rv;
		}

		logLock.lock(); 
		if (mRegNav) {
			rv = val.navIx > 0;

		} else {
			// This mirrors logJump's decrement: from the last entry, stepping back to its own
			// measurement counts as possible even when no earlier visible measurement exists.
			rv = (mNextMBwd >= 0 || (val.navIx > 0 && val.navIx == mNavList.size() - 1
		                         && val.navIx != mCurItem.m_cur && mCurItem.m_cur >= 0));
		}

		logLock.unlock(); 
		Logd(3, "logCanBwd returning %b", rv);
		return rv;
	}

	/**
	 * Return true if index can be increased.
	 * This is different depending on Reg or Meas navigation mode.
	 */
	public boolean logCanFwd() {
		boolean rv = false;

		if (mMLog == null) {
			Logd(1, "Logging not configured");
			return rv;
		}

		logLock.lock(); 
		if (mRegNav) {
			rv = val.navIx < mNavList.size() - 1;
		} else {
			rv = (val.navIx < mNavList.size() - 1 || mNextMFwd >= 0);
		}

		logLock.unlock(); 
		Logd(3, "logCanFwd returning %b", rv);
		return rv;
	}

	/**
	 * Return true if currently at the latest
	 * log entry. Returns true if no logging is being done.
	 */
	public boolean logIsLatest() {
		boolean rv = true;

		if (mMLog == null)
			return rv;

		logLock.lock(); 
		rv = (val.navIx == mNavList.size() - 1);
		logLock.unlock(); 

		Logd(3, "logIsLatest returning %b", rv);
		return rv;
	}

	/**
	 * Return true if currently at the latest measurement.
	 * Returns true if no logging is being done.
	 */
	public boolean logIsLatestMeas() {
		boolean rv = true;

		if (mMLog == null)
			return rv;

		logLock.lock(); 

		if (val.navIx < 0) {
			logLock.unlock(); 
			return false;
		}

		rv = (mCurItem.meas != null && mNavList.get(mNavList.size()-1).meas != null
		    && mCurItem.meas.ts == mNavList.get(mNavList.size()-1).meas.ts);

		logLock.unlock(); 
		Logd(3, "logIsLatestMeas returning %b", rv);
		return rv;
	}

	/**
	 * Go to the latest (most recently logged item).
	 */
	public void logJumpLatest(boolean saveret, boolean load, boolean notify) {

		Logd(2, "logJumpLatest(%b, %b)", load, notify);
		if (mMLog == null) {
			return;
		}

		logLock.lock(); 

		// This returns before loading even when load is true, so callers relying on a reload must
		// not be at the latest entry already.
		if (val.navIx == mNavList.size() - 1) {
			logLock.unlock(); 
			Logd(2, " already at latest");
			return;
		}

		/* Save current position for return */
		if (saveret) {
			prevIx = val.navIx;
			Logd(2, "logJumpLatest set prevIx = %d", prevIx);
		}

		// For an empty list this yields -1, mCurItem becomes null, and a load clears every
		// register instead.
		val.navIx = mNavList.size() - 1;

		mNextMFwd = -1;
		mNextMBwd = logiFindNextBwd(val.navIx);

		if (val.navIx >= 0) {
			mCurItem = mNavList.get(val.navIx);
			if (load) {
				Logd(2, "Loading last Reg ts %d", mCurItem.ts);
				regsAboutToChange();
				/* Load full register state from database */
				mMLog.getRegisters(val, mCurItem.ts);
				/* Don't reload nav, but do notify  */
				regsChanged(false, notify);
			}

		} else {
			/* Invalidate everything in our current register set */
			mCurItem = null;
			if (load) {
				Logd(2, "Clearing Regs");
				invalidateAllMeas(false, notify);
			}
		}

		dirty = true;
		logLock.unlock(); 
	}

	/**
	 * Find out whether there is a saved previous measurement log index
	 */
	public boolean logHavePrevious() {
		boolean rv = false;

		if (mMLog == null) {
			Logd(1, "Logging not configured");
			return rv;
		}

		logLock.lock(); 
		rv = prevIx >= 0 && prevIx != val.navIx;

		logLock.unlock(); 

		return rv;
	}

	/**
	 * Jump the current measurement position back to a previous
	 * marked measurement position.
	 */
	public boolean logReturnToPrevious() {
		boolean rv = false;

		/* See if there is something to go to */
		if (!logHavePrevious())
			return rv;

		logLock.lock(); 

		/* Perform the jump */
		Logd(2, "logReturnToPrevious jumping to %d", prevIx);
		int tix = prevIx;
		// prevIx is consumed before the jump, so a return can be used only once per saved
		// position. logLock is reentrant, so the nested locking in logHavePrevious and logJumpTo
		// is allowed.
		prevIx = -1;
		rv = logJumpTo(tix, true, true);
	
		logLock.unlock(); 

		return rv;
	}

	/**
	 * Return true if current item is a measurement.
	 */
	public boolean logIsMeas() {
		logLock.lock(); 
		boolean rv = (mCurItem != null && mCurItem.meas != null);
		logLock.unlock(); 
		Logd(3, "logIsMeas returning %b", rv);
		return rv;
	}

	/**
	 * Return subtag for use in current nav display,
	 * returns null if there is no subtag.
	 */
	public  String logGetSubtag() {
		logLock.lock(); 

		if (mCurItem == null || mCurItem.meas == null || mCurItem.meas.ivisible == false) {
			logLock.unlock(); 
			Logd(3, "logGetSubtag returning null");
			return null;
		}

		String rv= String.format("%d/%d", mCurItem.n, mCurItem.tot);

		logLock.unlock(); 

		Logd(3, "logGetSubtag returning '%s'", rv);
		return rv;
	}

	/** Jump the current measurement position to a specific log index. */
	public boolean logJumpTo(int ix, boolean load, boolean notify) {
		if (mMLog == null) {
			Logd(1, "Logging not configured");
			return false;
		}

		logLock.lock(); 

		int cix = val.navIx;

		Logd(2, "logJumpTo %d at ix %d Reg mode %b", ix, cix, mRegNav);

		// A negative target means the last entry. The method returns false for an empty list or
		// when already at ix, and loads nothing in that case.
		if (ix < 0)
			ix = mNavList.size() - 1;

		if (ix >= 0 && ix != cix) {
			val.navIx = ix;
			mCurItem = mNavList.get(val.navIx);
			mNextMBwd = logiFindNextBwd(val.navIx);
			mNextMFwd = logiFindNextFwd(val.navIx);

			// In measurement mode, only the measurement register is reloaded for an entry that is
			// a measurement and not the last one. The last entry, register mode, and entries
			// without a measurement reload the full register set for that entry's timestamp.
			if (!mRegNav && mCurItem.meas != null && ix != mNavList.size() - 1) {
				Logd(1, "Jumped to measurement ts %d", mCurItem.meas.ts);
				if (load) {
					regsAboutToChange();
					/* Load full measurement from database */
					mMLog.getMeasurement(val.meas, mCurItem.meas.ts);
					/* Don't reload nav, but do notify  */
					regsChanged(false, notify);
				}
			} else { 
				Logd(1, "Jumped to registers ts %d", mCurItem.ts);
				if (load) {
					regsAboutToChange();
					/* Load full register state from database */
					mMLog.getRegisters(val, mCurItem.ts);
					/* Don't reload nav, but do notify  */
					regsChanged(false, notify);
				}
			}
			dirty = true;

			logLock.unlock();
			return true;
		}
		logLock.unlock();
		Logd(2, " empty list or no change");
		return false;
	}

	/**
	 * Jump the current measurement position by offset from the current.
	 * In measurement navigation mode this skips invisible items.
	 */
	public boolean logJump(int oset) {
		boolean rv = false;

		Logd(2, "logJump %d at ix %d Reg mode %b", oset, val.navIx, mRegNav);

		if (mMLog == null) {
			Logd(1, "Logging not configured");
			return rv;
		}

		logLock.lock(); 

		if (val.navIx < 0 || oset == 0) {
			logLock.unlock();
			Logd(2, " empty list or no jump");
			return rv;
		}

		int ix = val.navIx;

		if (mRegNav) {
			ix += oset;

			if (ix < 0) {
				ix = 0;

			} else if (ix >= mNavList.size()) {
				ix = mNavList.size() - 1;
			}

		} else {
			// Measurement mode steps along the chains of visible measurements, one step per unit
			// of oset. Going forward, a leftover step lands on the last entry, which holds the
			// latest register state. Example: oset +2 with one visible measurement ahead lands on
			// it, then on the last entry.
			int inc = oset < 0 ? -1 : 1;

			if (inc > 0) {		/* Increment */
				while (mNextMFwd >= 0 && oset != 0) {
					ix = mNextMFwd;
					oset -= inc;
					mNextMFwd = logiFindNextFwd(ix);
					Logd(2, " Inc to %d, oset %d", ix, oset);
				}
				/* If we aren't up to the last reg, make last reg be next */
				if (oset != 0 && ix < mNavList.size() - 1) {
					ix = mNavList.size() - 1;
					oset -= inc;
					Logd(2, " Inc to last reg %d, oset %d", ix, oset);
				}

			} else {			/* Decrement */

				/* If we are at the end of navigation list, jump to current meas loc*/
				if (ix == mNavList.size() - 1 && ix != mCurItem.m_cur && mCurItem.m_cur >= 0) {
					// From the last entry, the first backward step goes to the measurement that
					// entry falls under, unless the last entry is that measurement change itself.
					ix = mCurItem.m_cur;
					oset -= inc;
					Logd(2, " Dec to first meas %d oset %d", ix, oset);
				}
				while (mNextMBwd >= 0 && oset != 0) {
					ix = mNextMBwd;
					oset -= inc;
					mNextMBwd = logiFindNextBwd(ix);
					Logd(2, " Dec to %d, pset %d", ix, oset);
				}
			}
		}

		Logd(2, " landed at ix %d", ix);
		rv = logJumpTo(ix, true, true);
	
		logLock.unlock();

		return rv;
	}

	/**
	 * Set the start in the navigation series, checking that it is
	 * pointing to a measurement
	 */
	public int logSetStart(int ix) {

		if (mMLog == null) {
			Logd(1, "Logging not configured");
			return ix;
		}

		logLock.lock(); 

		ix = logiGetNearestMeas(ix, false);
		mNavStart = ix;

		logLock.unlock();
		return ix;
	}

	/**
	 * Set the end in the navigation series, checking that it is
	 * pointing to a measurement
	 */
	public int logSetEnd(int ix) {

		if (mMLog == null) {
			Logd(1, "Logging not configured");
			return ix;
		}

		logLock.lock(); 

		ix = logiGetNearestMeas(ix, true);
		mNavEnd = ix;

		logLock.unlock();
		return ix;
	}

	/**
	 * Return the current selection start index
	 */
	public int logGetStart() {
		return mNavStart;
	}

	/**
	 * Return the current selection end index
	 */
	public int logGetEnd() {
		return mNavEnd;
	}

	/**
	 * Returns true if a range is currently selected
	 */
	public boolean logInSelectionValid() {
		boolean rv = false;

		logLock.lock(); 

		rv = (mNavStart >= 0 && mNavEnd >= 0 && mNavStart <= mNavEnd);

		logLock.unlock();
		return rv;
	}

	/**
	 * Returns true if current selection is valid and current index within it
	 */
	public boolean logInSelectionRange() {
		boolean rv = false;

		logLock.lock(); 

		if (mNavStart < 0 || mNavEnd < 0 || mNavStart > mNavEnd) {
			logLock.unlock();
			return rv;
		}

		rv = (mNavStart <= val.navIx && val.navIx <= mNavEnd);
		logLock.unlock();
		return rv;
	}

	/**
	 * Returns true if current index is at start of current selection
	 */
	public boolean logAtStartOfSelection() {
		boolean rv = false;

		logLock.lock(); 

		if (mNavStart < 0) {
			logLock.unlock();
			return rv;
		}

		rv = (mNavStart == val.navIx);
		logLock.unlock();
		return rv;
	}

	/**
	 * Returns true if current index is at end of current selection
	 */
	public boolean logAtEndOfSelection() {
		boolean rv = false;

		logLock.lock(); 

		if (mNavEnd < 0) {
			logLock.unlock();
			return rv;
		}

		rv = (mNavEnd == val.navIx);
		logLock.unlock();
		return rv;
	}

	/**
	 * Returns number of measurements in selection range
	 */
	public int logNoMeasSelected() {

		logLock.lock(); 

		// This calls another locking method while logLock is held, which relies on ReentrantLock.
		// Entries are counted per measurement change, not per distinct measurement.
		if (logInSelectionValid()) {
			int i, n = 0;
			int len = mNavList.size();

			for (i = mNavStart; i <= mNavEnd; i++) {
				if (i < 0 || i >= len)
					continue;
	
				NavItem ni = mNavList.get(i);
				if (ni.meas_ch) {
					if (ni.meas != null)
						n++;
				}
			}

			logLock.unlock();
			return n;
		}

		logLock.unlock();
		return 0;
	}

	/**
	 * Change the tag for all the Measurements in the selected range
	 */
	public void logChangeSelectedTags(String tag) {
		NavItem ni;

		logLock.lock(); 

		if (logInSelectionValid()) {
			int i;
			int len = mNavList.size();

			Logd(2, "logChangeSelectedTags %d to %d to '%s'", mNavStart, mNavEnd, tag);

			for (i = mNavStart; i <= mNavEnd; i++) {

				if (i < 0 || i >= len)
					continue;
	
				if (i == val.navIx)
					val.meas.loc = tag;
	
				ni = mNavList.get(i);
				if (ni.meas != null) {
					Logd(2, "logChangeSelectedTags ix %d, ts %d", i, ni.meas.ts);
					ni.meas.tag = tag;

					/* Do the DB update */
					mMLog.setMeasurementTag(ni.meas.ts, tag);
				}
			}

			/* Update derived info */
			logiAnnotateNavList(mNavList, mNavStart, mNavEnd + 1);
		}

		logLock.unlock();
	}


/* ============================================================ */
/* ================= END Navigation & logging support ===========*/

	/* ------------------------------ */

	/**
	 * Wrappers for TPGMan operations, so that calling code
	 * doesn't need to know whether a TPG window is active.
	 */

	public void startTPGDialog(Activity act, Fragment frag) { 
		// The TPG manager is created on first use by any of these wrappers. The shutdown and
		// restart wrappers do nothing when none exists.
		if (mTPG == null)
			mTPG = new TPGMan(this);
		mTPG.startDialog(act, frag);
	}

	public void restartTPGDialog(Activity act, Fragment frag) {
		if (mTPG != null)
			mTPG.restartDialog(act, frag);
	}

	/* Note a color setter for use during patch changes */
	public void setTPG_setter(RDG isetter, boolean add) {
		if (mTPG == null)
			mTPG = new TPGMan(this);
		mTPG.colorSetter(isetter, add);
	}

	/* Set the test patch color */
	public int setTPG_color(double r, double g, double b) {
		Logd(1, "setTPG_color %f %f %f", r, g, b);
		if (mTPG == null)
			mTPG = new TPGMan(this);
		return mTPG.set_color(r, g, b);
	}

	public void request_shutdownTPG() {
		Logd(1, "request_shutdownTPG");
		if (mTPG != null) {
			Logd(2, "request_shutdownTPG calling request_closeTPG()");
			mTPG.request_closeTPG();
		}
	}

	public void shutdownTPG() {
		Logd(1, "shutdownTPG");
		if (mTPG != null) {
			Logd(2, "shutdownTPG calling closeTPG()");
			mTPG.closeTPG();
		}
	}

	public void restartTPG() { 
		if (mTPG != null) {
			Logd(1, "doing resetupTPG");
			mTPG.resetupTPG();
		}
	}

	/* ------------------------------ */

	/** Get the current log margin value */
	public int logMargin() {
		// Integer division: 1000 gives 50, and any depth below 20 gives 0.
		return logMaxDepth/20;
	}

	/** Notify the infrastructure that the logging config has
	  * changed so that it can be saved to persistant store if required */
	public void changeLoggingConfig() {
		dirty = true;		/* Mark for later save */
	}

	/** Return the measurement validity state */
	public int measValid() {
		int rv = 0;

		// Bit 1 means the measurement is valid. Bit 4 means any register is valid (measurement,
		// reference or palette), and bit 8 means any is spectrally valid. Example: only a white
		// reference gives 0x4.
		if ((val.vmask & ValSrc.MEAS.getMask()) != 0)
			rv |= 1 | 4;
		if ((val.svmask & ValSrc.MEAS.getMask()) != 0)
			rv |= 8;

		if ((val.vmask & ValSrc.MREF.getMask()) != 0)
			rv |= 4;
		if ((val.svmask & ValSrc.MREF.getMask()) != 0)
			rv |= 8;
	
		if ((val.vmask & ValSrc.pmask) != 0)
			rv |= 4;
		if ((val.svmask & ValSrc.pmask) != 0)
			rv |= 8;

		Logd(5, "measValid returning 0x%x from vmask 0x%x, svmask 0x%x", rv, val.vmask, val.svmask);
		return rv;
	}

	/**
	 * Clear out any reference of val that is incompatible
 	 * with the current measurement type.
	 * Return change flags of the invalidated refs.
	 */
	private int invalidateIncompatRefs() {
		int r = 0;

		// An invalid measurement or a Frequency measurement leaves all references in place.
		if (!val.meas.isValid() || val.meas.mtype == CIL.MeasType.Frequency)
			return r;

		// This covers MREF and the palette registers (ordinals 1 to 9). Each one whose measurement
		// type differs from the current measurement is cleared. The return uses RefCh for the
		// reference and ColCh for palette.
		for (int n = ValSrc.MREF.o(); n < ValSrc.pend; n++) {
			if (val.meas.mtype != val.clnts[n].mtype) {
				if (n == ValSrc.MREF.o())
					r |= MeasRefsChange.RefCh;
				else
					r |= MeasRefsChange.ColCh;
				val.clnts[n].clear();
				val.vmask &= ~ValSrc.get(n).getMask();
				val.svmask &= ~ValSrc.get(n).getMask();
			}
		}

		return r;
	}

	/** Invalidate the current values for all the registers. */
	public void invalidateAllMeas(boolean fresh, boolean notify) {

		regsAboutToChange();

	  	for (int n = 0; n < ValSrc.length; n++) {
			val.clnts[n].clear();
		}

		regsChanged(fresh, notify);
	}


	/* General xfer between patch sources */
	public void copyMeas(ValSrc dst, ValSrc src, boolean notify) {
		CIL.Ipatch spatch, dpatch;

		regsAboutToChange();

		// NONE maps to a scratch patch, so a copy to NONE and back can carry a register's contents
		// through a change.
		spatch = (src == ValSrc.NONE) ? tpatch : val.clnts[src.o()];
		dpatch = (dst == ValSrc.NONE) ? tpatch : val.clnts[dst.o()];

		if (notify && dst == ValSrc.MEAS) {
			Logd(3, "copyMeas creating new copy of meas.");
			/* We are being used "for real", so create a new timestamp */
			dpatch.clone(spatch);
			// A user-driven copy into MEAS becomes a new measurement with a fresh timestamp,
			// keeping the source's timestamp in old_ts. Any photo is copied to a file named from
			// the new timestamp. A true return from copyFile drops the photo reference; otherwise
			// the new file is registered with the media store.
			dpatch.old_ts = dpatch.ts;
			dpatch.ts = System.currentTimeMillis();
			if (spatch.photo != null) {
				dpatch.photo = MeasLog.createImagePath(dpatch.ts);
				if (MeasLog.copyFile(dpatch.photo, spatch.photo)) {
					dpatch.photo = null;
				} else {
					addJpegFileToMediaStore(dpatch.photo);
				}
			}
			logMeasurement(val.meas);

		} else {
			dpatch.copy(spatch);
		}

		/* As a special case, if we are updating a non-reflective white reference,
		 * recompute the rgb colors of the registers of the same type relative to it.
		 */
		if (notify && dst == ValSrc.WPREF
		 && val.white.XYZ_v && val.white.mtype != CIL.MeasType.Reflective
		                    && val.white.mtype != CIL.MeasType.Transmissive) {
			// A new emissive white changes the display rgb of every valid register of the same
			// type. Only rgb values that actually changed are written back to the log.
			double art[] = new double[3];

	  		for (int n = 0; n < ValSrc.length; n++) {
				if (val.clnts[n].XYZ_v
				 && val.clnts[n].mtype == val.white.mtype) {
					int orgb = val.clnts[n].rgb;
					CL.XYZ2sRGB(val.white.XYZ, art, val.clnts[n].XYZ);
					val.clnts[n].rgb = CL.rgb(art);

					if (orgb != val.clnts[n].rgb) {
						logSetMeasurementRGB(val.clnts[n].ts, val.clnts[n].rgb);
					}
				}
			}
		}

		// notify also acts as fresh, so a user copy creates a log entry while a silent copy does
		// not.
		regsChanged(notify, notify);
	}


	/* ---------------------------------------------------------------- */
	/**
	 * Notify callers of register changes that we are about to change,
	 * so they can do things like save changes.
	 */
	public void regsAboutToChange() {
		notifyCallbacksMeasRefsAboutToChange();
	}


	/**
	 * Values in the val structure have been altered,
	 * so compute the changes. If fresh is true, then this is from
	 * processing a raw value. It causes a log entry if any changes occured.
	 * Notification will happen if there were any regs changed flags.
	 * Clears the changed flags.
	 */
	public void regsChanged(Boolean fresh, Boolean notify) {
		Logd(3, "regsChanged: fresh %b, notify %b", fresh, notify);

		// Change detection compares register timestamps against the snapshot taken at the last
		// clearChanges(), not register contents. A register rewritten with the same ts is not seen
		// as changed.
		int chmask = val.getChMask();
		int flags = val.changes(chmask);

		if (flags == 0) {
			Logd(3, "  changes flags = 0x%x, returning", flags);
			return;
		}
		Logd(3, "  changes flags = 0x%x", flags);

		/* If this is from a raw measurement/reg value, then update */
		if (fresh) {
			// The order matters. Incompatible references are cleared only when the measurement
			// changed. val.ts is then stamped, and logRegisterChange reads val.ts, vmask and
			// chmask to build the nav entry.
			val.chmask = chmask;

			if ((flags & MeasRefsChange.MeasCh) != 0) {
				flags |= invalidateIncompatRefs();
			}

			/* Create a timestamp for our state */
			val.ts = System.currentTimeMillis();

			/* Write the new state to log */
			logRegisterChange();
		}

		// clearChanges runs after logRegisterChange has moved navIx to the new latest entry.
		// log_ix then matches, and the next call does not report a spurious RevCh. If flags are 0,
		// the return above leaves the snapshot unchanged.
		val.clearChanges();

		if (notify)
			notifyCallbacksMeasRefsChanged(flags);
	}

	/**
	 * Notify callers of change to the data of the given register,
	 * without recomputing the change state.
	 */
	public void notifyMeasChange(ValSrc v) {
		int flags = 0;

		if (v == ValSrc.MEAS) {
			flags = MeasRefsChange.MeasCh;
		} else if (v == ValSrc.MREF) {
			flags = MeasRefsChange.RefCh;
		} else if (v != ValSrc.NONE) {
			flags = MeasRefsChange.ColCh;
		}
	
		Logd(2, "notifyMeasChange flags 0x%x", flags);

		if (flags != 0)
			notifyCallbacksMeasRefsChanged(flags);
	}

	/* ---------------------------------------------------------------- */

	/** Interface for being notified of changes to measurement registers */
	public interface MeasRefsChange {
		/* Change flags */
		public static final int MeasCh = 0x0001;
		public static final int RefCh = 0x0002;
		public static final int ColCh = 0x0004;
		public static final int RevCh = 0x0008;
		public static final int AllCh = MeasCh | RefCh | ColCh | RevCh;

		/** Measurement register values are about to change - do backing up/saving  */
		public void measRefsAboutToChange(CMA cma);

		/** Measurement register values have changed - cont processing  */
		public void measRefsChanged(CMA cma, int flags);
	}

	private ArrayList<MeasRefsChange> mMeasRefsCallback = new ArrayList<MeasRefsChange>();

	/** Register an interface to be called when measurements change */
	public void registerCallback(MeasRefsChange cbo) {
		mMeasRefsCallback.add(cbo);
	}

	/** Unregister an interface that being notified */
	public void unregisterCallback(MeasRefsChange cbo) {
		mMeasRefsCallback.remove(cbo);
	}

	/** Call all the registered interfaces to signal that */
	/* the measurement state is about to change */
	private void notifyCallbacksMeasRefsAboutToChange() {
		Logd(1, "notifyCallbacksMeasRefsAboutToChange");
		for (int i = 0; i < mMeasRefsCallback.size(); i++) {
			mMeasRefsCallback.get(i).measRefsAboutToChange(this);
		}
	}

	/** Call all the registered interfaces to signal that */
	/* the measurement state has changed */
	private void notifyCallbacksMeasRefsChanged(int regFlags) {
		Logd(1, "notifyCallbacksMeasRefsChanged with flags 0x%x", regFlags);
		for (int i = 0; i < mMeasRefsCallback.size(); i++) {
			mMeasRefsCallback.get(i).measRefsChanged(this, regFlags);
		}
	}

	/* ============================================================ */
	/* ========= Non App wide configuration persistence ============= */

	/* Preference keys */
	private static final String PK_PHOTO_REFK = "Photo_RefK";
	private static final String PK_PHOTO_REFCA = "Photo_RefCa";
	private static final String PK_PHOTO_REFCO = "Photo_RefCo";
	private static final String PK_PHOTO_AMBISREF = "Photo_AmbIsRef";

	private static final String PK_NAV_BYREG = "Nav_ByReg";
	private static final String PK_NAV_CURIX = "Nav_CurIx";
	private static final String PK_NAV_STARTIX = "Nav_StartIx";
	private static final String PK_NAV_ENDIX = "Nav_EndIx";
	private static final String PK_LOG_DEFSAVE = "Log_DefaultSave";
	private static final String PK_LOG_SAVECONT = "Log_SaveContinuous";
	private static final String PK_LOG_SAVELOC = "Log_SaveLocation";
	private static final String PK_LOG_MAXDEPTH = "Log_MaxDepth";
	private static final String PK_LOG_NEXTTAG = "Log_NextTag";

	/* ---------------------------------------------------------------- */

	public Boolean saveByDefault = true;		/* Whether to save measurements by default */
	public Boolean logContMeas = false;			/* Whether to log every measurement */
	public Boolean logLocation = true;			/* Whether to enable Location service */
	public int logMaxDepth = 1;					/* Max depth of the measurement log */
	public String tag = "Alpha";				/* Default Measurement Tag */

	/* True if navigating by register change rather than by measurement */
	private boolean mRegNav = false;

	/** Remove persistent configuration data so defaults will be used */
	public static void clearConfig(SharedPreferences prefs) {
		SharedPreferences.Editor editor =  prefs.edit();

		editor.remove(PK_PHOTO_REFK);
		editor.remove(PK_PHOTO_REFCA);
		editor.remove(PK_PHOTO_REFCO);
		editor.remove(PK_PHOTO_AMBISREF);

		editor.remove(PK_NAV_BYREG);
		editor.remove(PK_NAV_CURIX);
		editor.remove(PK_NAV_STARTIX);
		editor.remove(PK_NAV_ENDIX);
		editor.remove(PK_LOG_DEFSAVE);
		editor.remove(PK_LOG_SAVECONT);
		editor.remove(PK_LOG_SAVELOC);
		editor.remove(PK_LOG_MAXDEPTH);
		editor.remove(PK_LOG_NEXTTAG);

		editor.commit();
	}

	/* Copy our config from one preference set to another */
	public static void copyConfig(SharedPreferences prefs, String destNm, String srcNm) {

		AppConfig.copyFloat(prefs, destNm, srcNm, PK_PHOTO_REFK);
		AppConfig.copyFloat(prefs, destNm, srcNm, PK_PHOTO_REFCA);
		AppConfig.copyFloat(prefs, destNm, srcNm, PK_PHOTO_REFCO);
		AppConfig.copyBoolean(prefs, destNm, srcNm, PK_PHOTO_AMBISREF);

		AppConfig.copyBoolean(prefs, destNm, srcNm, PK_LOG_DEFSAVE);
		AppConfig.copyBoolean(prefs, destNm, srcNm, PK_LOG_SAVECONT);
		AppConfig.copyBoolean(prefs, destNm, srcNm, PK_LOG_SAVELOC);
		AppConfig.copyInt(prefs, destNm, srcNm, PK_LOG_MAXDEPTH);
		AppConfig.copyString(prefs, destNm, srcNm, PK_LOG_NEXTTAG);
	}

 	/* Sync this prefs Config */
	@Override
	public void syncConfig() {
		// Nothing is written unless navigation or logging state has changed since the last sync.
		if (!dirty)
			return;

		/* Update persistent state */
		SharedPreferences.Editor editor =  mPrefs.edit();

		editor.putBoolean(PK_NAV_BYREG, mRegNav);
		editor.putInt(PK_NAV_CURIX, val.navIx);
		editor.putInt(PK_NAV_STARTIX, mNavStart);
		editor.putInt(PK_NAV_ENDIX, mNavEnd);
		editor.putBoolean(PK_LOG_DEFSAVE, saveByDefault);
		editor.putBoolean(PK_LOG_SAVECONT, logContMeas);
		editor.putBoolean(PK_LOG_SAVELOC, logLocation);
		editor.putInt(PK_LOG_MAXDEPTH, logMaxDepth);
		editor.putString(PK_LOG_NEXTTAG, tag);

		editor.commit();
		dirty = false;
	}

	/**
	 * Read stored persistent value from mPrefs shared preferences.
	 */
	@Override
	public void restoreConfig() {
		photo.refK = mPrefs.getFloat(PK_PHOTO_REFK, 12.5f);
		photo.incCa = mPrefs.getFloat(PK_PHOTO_REFCA, 290.0f);
		photo.incCo = mPrefs.getFloat(PK_PHOTO_REFCO, 250.0f);
		photo.ambIsRef = mPrefs.getBoolean(PK_PHOTO_AMBISREF, false);

		mRegNav = mPrefs.getBoolean(PK_NAV_BYREG, false);
		val.navIx = mPrefs.getInt(PK_NAV_CURIX, -1);
		mNavStart = mPrefs.getInt(PK_NAV_STARTIX, -1);
		mNavEnd = mPrefs.getInt(PK_NAV_ENDIX, -1);
		saveByDefault = mPrefs.getBoolean(PK_LOG_DEFSAVE, true);
		logContMeas = mPrefs.getBoolean(PK_LOG_SAVECONT, false);
		logLocation = mPrefs.getBoolean(PK_LOG_SAVELOC, true);

		// logMaxDepth sizes and trims the nav list under logLock, so it is updated while holding
		// the lock.
		logLock.lock();
		logMaxDepth = mPrefs.getInt(PK_LOG_MAXDEPTH, 1);
		logLock.unlock();

		tag = mPrefs.getString(PK_LOG_NEXTTAG, "Tag Name");

	}

	/**
	 *  Apply things like Location Service configuration
	 * when the entire configuration is being re-read.
	 */
	@Override
	public void activateConfig() {

		/* Start/Stop location service */
		updateLocationSvc(null, null);

	}

	/** Enum to represent the different display sizes we are dealing with */
	public enum DispSize {
		Unknown,
		Small,
		Medium,
		Large,
		XLarge
	}

	/** Enum to represent the different registers that can hold a measurement or reference. */
	public enum ValSrc {
		/* id, mask, letter, short desc, rgb, long desc, bg_rgb, uhang, dbkey, ttxy */
		MEAS      (0x0100, 0x0001, "Meas.",   "Measurement", Color.WHITE, "Current Measurement",   Color.BLACK, -1f,  "MEAS",   0),
		/**
		 * id values are persisted to the database and dbkey names table keys, so existing values
		 * must not change.
		 */
		MREF      (0x0200, 0x0002, "Ref.",    "Reference",   0xff80ff00,  "Reference Measurement", 0xff183000,  -1f,  "MREF",   1),
		WPREF     (0x0307, 0x0004, "W",       "White",       0xfff0f0f0,  "White Reference",       0xff202020,  -1f,  "WPREF",  16),
		KPREF     (0x0300, 0x0008, "K",       "Black",       Color.BLACK, "Black Reference",       0xff100015,  -1f,  "KPREF",  17),
		RPREF     (0x0304, 0x0010, "R",       "Red",         0xffff331a,  "Red Reference",         0xff300000,  66f,  "RPREF",  32),
		YPREF     (0x0306, 0x0020, "Y",       "Yellow",      0xffffff00,  "Yellow Reference",      0xff282000,  117f, "YPREF",  33),
		GPREF     (0x0302, 0x0040, "G",       "Green",       0xff1aff1a,  "Green Reference",       0xff001800,  179f, "GPREF",  48),
		CPREF     (0x0303, 0x0080, "C",       "Cyan",        0xff1affff,  "Cyan Reference",        0xff002020,  260f, "CPREF",  49),
		BPREF     (0x0301, 0x0100, "B",       "Blue",        0xff1a33ff,  "Blue Reference",        0xff000023,  316f, "BPREF",  64),
		MPREF     (0x0305, 0x0200, "M",       "Magenta",     0xffff1aff,  "Magenta Reference",     0xff200010,  381f, "MPREF",  65),
		NONE      (0x0000, 0x0000, null,      null,          0,           null,                    0,           -1f,  "NONE",   0),
		ALLREF    (0x0400, 0x0000, null,      "All Refs",    0xff80ff00,  "All References",        Color.BLACK, -1f,  "ALLREF", 0),
		ALL       (0x0401, 0x0000, null,      "All Regs",    Color.WHITE, "All Registers",         Color.BLACK, -1f,  "ALL",    0);


		private static final ValSrc[] vals = values();
		/**
		 * Registers are the constants before NONE, and their ordinal is their index in
		 * MeasRefs.clnts: length = 10, palette range pstart 2 to pend 10 (plength 8). New
		 * registers must go before NONE, and palette ones between WPREF and MPREF.
		 */
		public final static int length = ValSrc.NONE.ordinal();
		public final static int pstart = ValSrc.WPREF.ordinal();	/* Preference range start */
		public final static int pend = ValSrc.MPREF.ordinal() + 1;/* Preference range end */
		public final static int plength = pend - pstart;	/* Preference part size */
		/**
		 * pmask is declared with its initializer before the static block, so the block's OR is not
		 * overwritten. Here it becomes 0x004 | … | 0x200 = 0x3FC.
		 */
		public static int pmask = 0;					/* Preference part mask */

		private final int id;		/* persistent ID */ 
		private final int mask;		/* Valid field bitmask */
		private final String letter;	/* A single letter description */
		private final String sdesc;	/* short description, for tab names etc */
		private final String ldesc;	/* long description */
		private final int rgb;		/* RGB color of tab */
		private final int bg_rgb;	/* RGB background color to contrast with rgb */
		private final float uhang;	/* Upper hue angle in deg. for classifying colors */
		private final String dbkey;		/* database key value */
		private final int ttxy;		/* location of Tab Title text */

		/* Static setup of the preference mask */
		static {
			for (int i = pstart; i < pend; i++)
				pmask |= vals[i].mask;
		}
	
		private ValSrc(int pid,
		              int amask, 
		              String plet, 
		              String psdesc, 
		              int prgb,
		              String pldesc,
		              int pbg_rgb,
		              float puhang,
		              String pdbkey,
					  int pttxy
		               ) {
			id = pid;
			mask = amask;
			letter = plet;
			sdesc = psdesc;
			ldesc = pldesc;
			rgb = prgb;
			bg_rgb = pbg_rgb;
			uhang = puhang;
			dbkey = pdbkey;
			ttxy = pttxy;
		}

		/** Return the array index value of this object, which == ordinal() */
		public final int o() { return ordinal(); }

		/** Return the ValSrc for the given array index value */
		public static ValSrc get(int index) { return vals[index]; }

		/** Return the persisted ID value we can write to database */
		public final int getId() { return id; }
		/* Return the ValSrc for the give persisted ID value */
		public final static ValSrc fromId(int pid, ValSrc def) {
			ValSrc rv = def;

			for (ValSrc s : vals) {
				if (s.id == pid) {
					rv = s;
					break;
				}
			}
			return rv;
		}

		/* Return the valid field bit mask */
		public final int getMask() { return mask; }
		/* Return the ValSrc for the give valid flag mask */
		public final static ValSrc fromMask(int amask, ValSrc def) {
			ValSrc rv = def;

			// This is a linear search where the first match wins. NONE, ALLREF and ALL all have
			// mask 0, so fromMask(0, …) gives NONE.
			for (ValSrc s : vals) {
				if (s.mask == amask) {
					rv = s;
					break;
				}
			}
			return rv;
		}
	
		/** Return the single letter description */
		public final String toLetter() { return letter; }

		/** Return the short name description */
		public final String toShortString() { return sdesc; }

		/** Return the long name description */
		@Override
		public final String toString() { return ldesc; }

		/** Return the table key value to use */
		public final String getDbkey() { return dbkey; }

		/** Return fixed color */
		public final int getColor() { return rgb; }

		/** Return fixed background color, compliments rgb */
		public final int getBGColor() { return bg_rgb; }

		/** Return location of Title Text */
		public final int getTTloc() { return ttxy; }

		/** Return the register whose color best matches the given Measurement */
		public final static ValSrc closest(CIL.Ipatch val, CIL.Ipatch w) {

			double LCh[] = new double[3];

			if (!val.XYZ_v)
				return ValSrc.WPREF;

			boolean refl = true;
			if (val.mtype != CIL.MeasType.Reflective && val.mtype != CIL.MeasType.Transmissive)
				refl = false;

			double XYZ[] = new double[3];
			XYZ[0] = val.XYZ[0];
			XYZ[1] = val.XYZ[1];
			XYZ[2] = val.XYZ[2];

			if (w != null && w.XYZ_v
			 && w.mtype == val.mtype) {
				/* Relative to the given white */
				CL.XYZ2LCh(w.XYZ, LCh, XYZ);
			} else {
				if (refl == false) {
					// Without a matching white, an emissive reading with Y above 1 is scaled so
					// that Y = 100. Example: (50, 40, 30) becomes (125, 100, 75). Y is overwritten
					// last because the scale factor reads it.
					if (XYZ[1] > 1.0) {
						/* If Emissive, normalize to nominal white */
						XYZ[0] *= 100 / XYZ[1];
						XYZ[2] *= 100 / XYZ[1];
						XYZ[1] = 100;
					}
				}
				/* Relative to D50 */
				CL.XYZ2LCh(CL.D50_100, LCh, XYZ);
			}

			// Chroma below 30 counts as neutral. Black is decided on the unnormalised Y: below 10
			// for emissive readings, below 20 for reflective or transmissive ones.
			if (LCh[1] < 30.0) {
				if (refl == false) {
					if (val.XYZ[1] < 10.0)
						return ValSrc.KPREF;
				} else {
					if (val.XYZ[1] < 20.0)
						return ValSrc.KPREF;
				}
				return ValSrc.WPREF;
			}

			// Magenta's bound of 381 wraps past 360. A hue below 21° is magenta, and so is a hue
			// from 316° to 360°. Example: 10° gives MPREF, 50° gives RPREF.
			if (LCh[2] < ValSrc.MPREF.uhang - 360) {
				return ValSrc.MPREF;
			}

			// Palette constants are ordered by ascending upper hue angle (R 66, Y 117, G 179, C
			// 260, B 316, M 381). This loop returns the first one whose bound exceeds the hue, so
			// reordering them changes the classification.
			for (int r=RPREF.o(); r < ValSrc.pend; r++) {
				if (LCh[2] < ValSrc.vals[r].uhang) {
					return ValSrc.vals[r];
				}
			}

			return ValSrc.WPREF;
		}

		/**
		 *  Compute the representative display rgb of a patch, and store it in the patch's rgb.
		 * An emissive patch is shown relative to w if w is a valid white of the same type,
		 * else relative to D50, scaled up to the patch's Y if it is brighter.
		 */
		public final static void comp_rep_rgb(CIL.Ipatch p, CIL.Ipatch w) {
			double wXYZ[];
			double art[] = new double[3];
			boolean refl = true;

			if (!p.XYZ_v) {
				p.rgb = 0;
				return;
			}

			if (p.mtype != CIL.MeasType.Reflective && p.mtype != CIL.MeasType.Transmissive)
				refl = false;

			if (refl || w == null || !w.XYZ_v 
			 || w.mtype != p.mtype ) {
				wXYZ = new double[3];
				wXYZ[0] = CL.D50_100[0];
				wXYZ[1] = CL.D50_100[1];
				wXYZ[2] = CL.D50_100[2];
				// Emissive patches brighter than the D50 white get the white scaled up to their Y,
				// so they map into range instead of clipping. wXYZ[1] is set last because the
				// ratio uses it.
				if (refl == false			/* If it's emissive */
				 && p.XYZ[1] > wXYZ[1]) {	/* and brighter than white */
					/* normalize white to it */
					wXYZ[0] *= p.XYZ[1] / wXYZ[1];
					wXYZ[2] *= p.XYZ[1] / wXYZ[1];
					wXYZ[1] = p.XYZ[1];
				}
			} else {
				// A valid same-type white is used directly, only for emissive patches. Reflective
				// and transmissive patches always use D50.
				wXYZ = w.XYZ;
			}

			CL.XYZ2sRGB(wXYZ, art, p.XYZ);
			p.rgb = CL.rgb(art);
		}
	}

}
