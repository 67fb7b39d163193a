package com.alrinor.colormeter;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PatternMatcher;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

/* Configuration management for application */
public class AppConfig implements
	PrefSync {

	/* Debugging */
	private static final String TAG = "AppConfig";
	private static final int loglev = 0;
	/**
	 * Formatting happens only when the level passes, so with loglev 0 the level 1 and above calls
	 * here cost only the test.
	 */
	static final private void Logd(int lev, String msgFormat, Object ... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	/**
	 * These strings are stored keys in user preferences and in exported files. Changing one
	 * orphans any data already stored under it.
	 */
	private static final String PK_DEMOENABLED = "DemoInstEnabled";
	private static final String PK_BTREQUESTED = "BluetoothRequested";
	private static final String PK_HIRESSPECEN = "HiResSpecEnabled";
	private static final String PK_NONADAPTIVE = "NonAdaptiveEnabled";
	private static final String PK_MEASRPTMODE = "MeasRepeatMode";
	private static final String PK_SPLITSCREEN = "SplitScreenEnabled";
	private static final String PK_INSTDEBUGLEV = "InstDebugLevel";
	private static final String PK_INSTDEBUGLEVTIME = "InstDebugLevelTime";
	private static final String PK_CONFIG_IX = "Config_ix";
	private static final String PK_EULAVERSION = "EULAVersion";
	private static final String PK_INSTALLED = "Installed";
	private static final String PK_PALETINSTAL = "PalletInstalled";

	private static final String PK_LASTSYNCID = "ConfigLastSyncId";
	private static final String PK_CURRUNCHANGED = "ConfigCurrUnchanged";
	private static final String PK_CONFIG_PFX = "Config_";
	private static final String PK_CONFIGS_LIST = "Configs";
	private static final String PK_LABEL = "_label";
	private static final String PK_PRESET = "_preset";
	private static final String PK_VERSION = "Version";
	private static final String PK_PVERSION = "_Version";

	/* Configuration Dialogs */
	private AppConfDialog mConfDialog = null;
	private AppOptDialog mOptDialog = null;
	private DebugDialog mDebDialog = null;

	/* Application general permenant data */
	private final CMA mApp;

	public boolean aoIsLC;				// Is LC edition
	public boolean aoIsNC;				// Is NC edition
	public boolean aoIsDemo;			// Is Demo edition
	public boolean aoEULAchange;		// Needs new EULA accepted
	public boolean aoFreshInstall;		// Is fresh install / first time use
	public boolean aoPalettesInstalled = false;	// Color pallets already installed
	public boolean aoHasDemoInst;		// It has Demo spectrometer instrument
	public boolean aoDemoTimeout = false;

	/* Application persistent state (Exluding overall arrangment & General Settings) */
	public String aoPrefRoot;			// Preference root path

	/* User selection options */
	public boolean aoDemoInstEnabled;	// Demo mode Instrument enabled
	public boolean aoBluetoothRequested = false;
	public boolean aoHighResSpec;		// High Resolution spectra enabled
	public boolean aoNonAdaptive;		// Non Adaptive measurement enabled
	public boolean aoSplitScreen;		// Split screen for large format devices

	/* Previous option values, to detect changes on activation */
	private boolean old_demoinst;
	private boolean old_highres;
	private boolean old_nonadapt;

	public enum RepeatMode {
		SINGLE(0),
		CONTINUOUS(1);
		private final int id;
		private RepeatMode(int pid) { id = pid; }
		public int getId() {
			return id;
		}
		private static final RepeatMode[] vals = values();
		/**
		 * Ids are stored in preferences, so existing ids must keep their values. An unknown id
		 * returns def.
		 */
		public static RepeatMode fromId(int pid, RepeatMode def) {
			for (RepeatMode candidate : vals) {
				if (candidate.id == pid)
					return candidate;
			}
			return def;
		}
	}
	private RepeatMode aoRepeatMode;

	/* Instrument debugging level options */
	public int aoInstDebugLevel = 0;					// Debug logging level
	private long mInstDebugLevelTime = 0;				// When mInstDebugLevel was set, 0 if was off

	/* Configuration persistent application state, built from descrete fields or by copying Config_nnn to/from above, */
	private SharedPreferences mPrefs;

	/**
	 * Id 1 is the original default. -1 means no config is known to match.
	 */
	private int mLastSyncId = -1;		// Config_nnn ID that was last synced, or -1 for build in orignal default.
	private boolean mCurrUnchanged = false;	// Current state hasn't changed from mLastSyncId
	private boolean mLastDirty = false;	// Preferences were written since resume, and need to be committed

	/**
	 * 21 days: 21 × 24 × 60 × 60 × 1000 = 1,814,400,000 ms.
	 */
	static private final long demotimeout =  21L * 24L * 60L * 60L * 1000L;		// Demo version timeout, in msec.

	/* Hooked objects that need configuration info */
	private ArrayList<PrefSync> mPrefObjs = new ArrayList<PrefSync>();

	/* Construct the application configuration object */
	public AppConfig(CMA appContext) {
		// The whole constructor must set every field before the final registerPrefSync(this),
		// because registering calls restoreConfig and activateConfig at once.
		Logd(1,"AppConfig constructor");
		mApp = appContext;

		/* Determine the application edition */
		aoIsLC = CIL.lc_application != 0;
		aoIsDemo = CIL.demo_application != 0;
		aoIsNC = CIL.nc_application != 0;
		aoHasDemoInst = CIL.instDemoInst != CIL.instUnknown;
		Logd(2, "  CIL.instDemoInst = %d", CIL.instDemoInst);

		/* Use separate preferences for Demo and main versions */
		if (aoIsDemo)
			aoPrefRoot = "AlriNorColorMeterDemo";
		else 
			aoPrefRoot = "AlriNorColorMeter";

		/* Get the preferences */
		mPrefs = appContext.getSharedPreferences(aoPrefRoot, Context.MODE_PRIVATE);
		
		// The absence of the "Installed" key, written only by installedOK, marks a first run. Only
		// a store that already exists is upgraded.
		if (!mPrefs.contains(PK_INSTALLED)) {
			Logd(1, "No preferences - assume fresh install");
			aoFreshInstall = true;
		} else {
			upgradePreferences();
		}

		/* See if Pallets are installed already */
		if (mPrefs.contains(PK_PALETINSTAL)) {
			Logd(1, "Built in Color Pallets are installed");
			aoPalettesInstalled = true;
		}

		/* See if there's a new EULA version */
		String cur_eula_v = mPrefs.getString(PK_EULAVERSION, "__");
		String eula_v = AcpDialog.getEula_v(mApp);

		// The "__" default is used only for the log text. A missing key counts as a change
		// whatever the stored value.
		if ((!mPrefs.contains(PK_EULAVERSION)) || (!eula_v.equals(cur_eula_v))) {
			Logd(1, "EULA version has changed from %s to %s", cur_eula_v, eula_v);
			aoEULAchange = true;
		}

		/* If this is the demo edition, then check timer */
		checkDemoTimeout();

		/* Register ourselves, so that restore and activate is called */
		registerPrefSync(this);
}	/* AppConfig */

	/* Create the current list of configurations */
	static public ArrayList<Config> createConfigArray(SharedPreferences prefs) {
		// Index 0 of the returned list is always the built-in "Original Default" with id 1, and it
		// has no keys of its own. The rest follow the order of the "Configs" string, whose ids are
		// joined by '_'. For example "2_5_3" gives ids 1, 2, 5, 3.
		Logd(1,"createConfigArray");

		ArrayList<Config> configList = new ArrayList<Config>();
		String label;
		int id = 1;							// Config id = 1 is the original default
		label = "Original Default";
		Config cnfg = new Config(1, label);
		cnfg.setPreset(label);
		configList.add(cnfg);

		/* Add the rest of the confs */

		String[] tokens = prefs.getString(PK_CONFIGS_LIST, "").split("[_]");
		// Splitting an empty string gives one empty token, not zero tokens, so an empty first
		// token means there are no user configs.
		if (tokens.length > 0 && tokens[0].length() > 0) {	// Added details
			for (int i = 0; i < tokens.length; i++) {
				// A token that is not a number makes parseInt throw NumberFormatException. An id
				// whose Config_<id>_label key is missing is skipped, so it drops out of the list
				// silently.
				id = Integer.parseInt(tokens[i]);
				label = prefs.getString(PK_CONFIG_PFX + id + PK_LABEL, null);
				if (label != null) {
					Config cnfgLoaded = new Config(id, label);
					label = prefs.getString(PK_CONFIG_PFX + id + PK_PRESET, null);
					if (label != null)
						cnfgLoaded.setPreset(label);
					configList.add(cnfgLoaded);
				}
			}
		}
		Logd(1,"returning %d configs", configList.size());

		return configList;
	}

	/* Allocate a new configuration ID */
	static private int allocateConfigID(ArrayList<Config> configList) {
		// Returns the smallest id from 2 up that no listed config uses. For example, ids 1, 2, 3
		// and 5 give 4. Index 0 is skipped because it always holds id 1.
		int id = 2;
		for (;;) {
			int i;
			for (i = 1; i < configList.size(); i++) {
				if (configList.get(i).getId() == id)
					break;
			}
			if (i >= configList.size()) {
				Logd(1, "new id = %d", id);
				return id;
			}
			id++;
		}
	}

	/* Write the given array list to Configs preferences */
	static private void writeConfList(ArrayList<Config> configList, SharedPreferences prefs) {
		SharedPreferences.Editor ed;
		StringBuilder clist = new StringBuilder();
		ed = prefs.edit();
		// Starts at index 1 so the original default is never written. The saved order is the list
		// order, which is how Up and Down moves persist. With only the default present, an empty
		// string is written, which createConfigArray reads back as no user configs.
		for (int i = 1; i < configList.size(); i++) {
			if (i > 1)
				clist.append('_');
			clist.append(configList.get(i).getId());
		}
		ed.putString(PK_CONFIGS_LIST, clist.toString());
		ed.commit();
	}

	/* See if the demo timed out */
	public void checkDemoTimeout() {
		if (aoIsDemo) {
			PackageManager packageManager = CMA.getInstance().getPackageManager();
			String packageName = CMA.getInstance().getPackageName();

			try {
				PackageInfo pinfo = packageManager.getPackageInfo(packageName,0);
				Logd(1, "First Install time %s", DateFormat.getDateTimeInstance().format(new Date(pinfo.firstInstallTime)));
				// The demo period runs from the last update, not the first install, so updating
				// restarts it.
				long time = System.currentTimeMillis() - pinfo.lastUpdateTime;
				Logd(1, "Last Update time %s, %d secs, limit %d secs"
					, DateFormat.getDateTimeInstance().format(new Date(pinfo.lastUpdateTime))
					, time / 1000, demotimeout / 1000);
				// A negative elapsed time, with the clock set before the last update, also counts
				// as expired. A failed package lookup leaves the demo running.
				if ((time < 0) || (time > demotimeout)) {
					Logd(1, "Demo has timed out by %d seconds", time - demotimeout);
					aoDemoTimeout = true;
				}
			} catch (PackageManager.NameNotFoundException e) {
				Logd(1, "failed to get lastUpdateTime");
			}
		}
	}

	/* User acknowledges installation is OK */
	public void installedOK(ColorMeterActivity act, View view) {
		Logd(1, "installedOK");

		installPresets();
		aoFreshInstall = false;

		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean(PK_INSTALLED, true);
		ed.commit();
	}

	/* Record an accepted User EULA */
	public void eulaOK() {
		aoEULAchange = false;

		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString(PK_EULAVERSION, AcpDialog.getEula_v(mApp));
		ed.commit();

		AcpDialog.doneEula();
	}

	/* Set the Bluetooth Requested state */
	public void setBluetoothRequested(boolean val) {
		aoBluetoothRequested = val;

		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean(PK_BTREQUESTED, aoBluetoothRequested);
		ed.commit();
	}

	/* Install color pallettes */
	public void installPalettes() {
		Logd(1, "installPallettes");

		AssetManager am = mApp.getAssets();

		final byte[] buffer = new byte[16384]; 

		String flist[];
		try {
			flist = am.list("ncpalettes");
		} catch (IOException ex) {
			Logd(1, "Failed to get ncpalettes asset file list '%s'", ex.toString());
			return;
		}
		Logd(3, "There are %d files in ncpalettes assets list", flist.length);

		// Palettes go to a fixed folder under external storage, outside the app-private area.
		String dname =  Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.alrinor/ncpalettes";

		File file = new File(dname);
		if (!file.exists()) {
			if (!file.mkdirs())
				Logd(1, "Failed to create directory '%s'", dname);
		}

		// A file that fails to open or copy is logged and skipped, and the rest are still copied.
		for (String fname : flist) {
			String iname = "ncpalettes/" + fname; 
			String oname = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.alrinor/ncpalettes/" + fname;

			InputStream in;
			try {
				in = am.open(iname);
			} catch (IOException ex) {
				Logd(1, "Failed to open input file '%s': '%s'", iname, ex.toString());
				continue;
			}

			OutputStream out;
			try {
				out = new FileOutputStream(new File(oname));
			} catch (IOException ex) {
				Logd(1, "Failed to open output stream '%s': '%s'", oname, ex.toString());
				try {
					in.close();
				} catch (IOException cex) {
				}
				continue;
			}

			try {
				int bread;
				Logd(4, "Copying '%s' to '%s'", iname, oname);
				while (true) {
					bread = in.read(buffer);
					if (bread == -1)
						break;
					out.write(buffer, 0, bread);
				}
			} catch (IOException ex) {
				Logd(1, "Failed to copy data from files '%s' to '%s': '%s'", iname, oname, ex.toString());
			}

			try {
				in.close();
				out.close();
			} catch (IOException ex) {
				Logd(1, "Failed to close files '%s' & '%s': '%s'", iname, oname, ex.toString());
			}
		}

		// A rescan is requested only when the asset list had entries.
		if (flist.length > 0) {
			CL.NamedColor.doRescan();
		}

		// The palettes are marked installed even if single files failed, so they are not copied
		// again on the next start. A failure to list the assets returns before this point and
		// leaves them unmarked.
		aoPalettesInstalled = true;

		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean(PK_PALETINSTAL, true);
		ed.commit();
	}

	/* Replace existing measurement configs with installed preset configs */
	private void installPresets() {
		Logd(1, "installPresets");
		int id;
		SharedPreferences prefs;

		AssetManager am = mApp.getAssets();

		String flist[]  = null;
		try {
			flist = am.list("psetconfigs");
		} catch (IOException ex) {
			Logd(1, "Failed to get psetconfigs asset file list '%s'", ex.toString());
		}
		Logd(3, "There are %d files in psetconfigs assets list", flist.length);

		/* Add all the files in out assets/psetconfigs directory */
		id = 2;
		// Presets take ids 2, 3 and so on in asset listing order, replacing the whole Configs
		// list. Any Config_<id> keys under those ids are overwritten by the import.
		StringBuilder  clist = new StringBuilder();
		for (String fname : flist) {
			try {
				prefs = mPrefs;
				InputStream in = am.open("psetconfigs/" + fname);
				// A parse error is only logged, and the id is still added to the list.
				String res = importConfigImp(prefs, id, in, true);
				if (res != null)
					Logd(1, "Import preset file '%s' failed with '%s'", fname, res);
				in.close();
				if (id > 2)
					clist.append('_');
				clist.append(id);
				id++;
			} catch (IOException e) {
				Logd(1, "Failed to import preset file '%s', '%s'", fname, e.toString());
				continue;
			}
		}

		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString(PK_CONFIGS_LIST, clist.toString());
		ed.commit();
	}

	/* Upgrade preferences for various reasons */
	private void upgradePreferences() {
		Logd(1, "upgradePreferences");

		// A store with no Version key predates that key and is treated as version 10006.
		int vers = mPrefs.getInt(PK_VERSION, 10006);		// before there was Version

		if (vers <= 10006) {

			/* Replace "Inst_i_m_MeasMode" preferences that aren't String's with a symbolic mode String. */

			Map<String, ?> map = mPrefs.getAll();
			// The SIMPLE_GLOB ".*" matches any run of characters. The second search catches the
			// same MeasMode keys inside saved Config_<id> copies.
			ArrayList<String> keys = findKeys(mPrefs, "Inst_.*_.*_MeasMode");
			keys.addAll(findKeys(mPrefs, PK_CONFIG_PFX + ".*" + "Inst_.*_.*_MeasMode"));	// Also check for Config measures
			SharedPreferences.Editor ed = mPrefs.edit();
			for (int i = 0; i < keys.size(); i++) {
				String key = keys.get(i);
				// Only non-String values are converted, so a store that is already converted is
				// left alone. A zero mode is left as stored.
				if (!(map.get(key) instanceof String)) {
					int mode = mPrefs.getInt(key, 0);
					if (mode != 0) {
						String sym = CIL.instModeToSym106(mode);
						ed.putString(key, sym);
					}
				}
			}

			/* Bump preference version. */
			ed.putInt(PK_VERSION, 10007);
			// The conversions and the Version bump to 10007 go out in one commit, so the upgrade
			// runs at most once per store.
			ed.commit();
		}
	}

	/************************************************************/
	/* Functions for saving and restoring configuration */


	/* Clear the configuration for potential stored data that should be fresh */
	static public void clearConfig(SharedPreferences prefs) {
		Logd(1, "clearConfig");

		SharedPreferences.Editor ed;

		ed = prefs.edit();
		ed.remove(PK_DEMOENABLED);
		ed.remove(PK_BTREQUESTED);
		ed.remove(PK_HIRESSPECEN);
		ed.remove(PK_NONADAPTIVE);
		ed.remove(PK_MEASRPTMODE);
		ed.remove(PK_SPLITSCREEN);
		ed.remove(PK_INSTDEBUGLEV);
		ed.remove(PK_INSTDEBUGLEVTIME);
		ed.commit();
	}

	/* Copy the configuration preferences from src to dst. */
	static public void copyConfig(SharedPreferences prefs, String dst, String src) {
		Logd(1, "copyConfig to '%s' from '%s'", dst, src);

		copyBoolean(prefs, dst, src, PK_HIRESSPECEN);
		copyBoolean(prefs, dst, src, PK_NONADAPTIVE);
		copyInt(prefs, dst, src, PK_MEASRPTMODE);
		copyBoolean(prefs, dst, src, PK_SPLITSCREEN);
	}

	/* Write the last sync state to preferences if it has changed */
	@Override
	public void syncConfig() {
		Logd(1, "syncConfig and mLastDirty = %b", mLastDirty);

		// Writes the sync id and the unchanged flag only when something since the last write set
		// mLastDirty.
		if (mLastDirty) {
			Logd(2, "syncConfig saving mLastSyncId %d mCurrUnchanged %b", mLastSyncId, mCurrUnchanged);
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putInt(PK_LASTSYNCID, mLastSyncId);
			ed.putBoolean(PK_CURRUNCHANGED, mCurrUnchanged);
			ed.commit();
			mLastDirty = false;
		}
	}

	/* Restore values from preferences */
	@Override
	public void restoreConfig() {
		Logd(1, "restoreConfig");

		// Captures the options as they were before rereading, so activateConfig can tell which
		// ones changed and re-apply only those to the instrument.
		old_demoinst = aoDemoInstEnabled;
		old_highres = aoHighResSpec;
		old_nonadapt = aoNonAdaptive;

		// Each field is first set to its built-in default, which is then the fallback when the key
		// is absent. clearAppConfig relies on this to restore defaults by removing keys.
		mLastSyncId = -1;		// No defined last sync starts off assuming original default unchanged
		mLastSyncId = mPrefs.getInt(PK_LASTSYNCID, mLastSyncId);

		mCurrUnchanged = false;
		mCurrUnchanged = mPrefs.getBoolean(PK_CURRUNCHANGED, mCurrUnchanged);

		Logd(2, "restoreConfig: read mCurrUnchanged = %b", mCurrUnchanged);

		/* Restore configurable user options */
		aoDemoInstEnabled = aoIsDemo;
		// The demo instrument defaults to on only in the demo edition. It is forced off below when
		// the build has no demo instrument, whatever is stored.
		aoDemoInstEnabled = mPrefs.getBoolean(PK_DEMOENABLED, aoDemoInstEnabled);
		Logd(2, "  prefs.aoDemoInstEnabled = %b", aoDemoInstEnabled);

		if (aoHasDemoInst == false)
			aoDemoInstEnabled = false;

		aoBluetoothRequested = false;
		aoBluetoothRequested = mPrefs.getBoolean(PK_BTREQUESTED, aoBluetoothRequested);

		aoHighResSpec = false;
		aoHighResSpec = mPrefs.getBoolean(PK_HIRESSPECEN, aoHighResSpec);

		aoNonAdaptive = false;
		aoNonAdaptive = mPrefs.getBoolean(PK_NONADAPTIVE, aoNonAdaptive);

		aoRepeatMode = RepeatMode.SINGLE;
		aoRepeatMode = RepeatMode.fromId(mPrefs.getInt(PK_MEASRPTMODE, RepeatMode.SINGLE.getId()), aoRepeatMode);

		// Small and Medium displays always run unsplit, and any stored value is ignored. XLarge
		// defaults to split and other sizes default to unsplit.
		if (CMA.mDispSize == CMA.DispSize.Small
		 || CMA.mDispSize == CMA.DispSize.Medium) {
			aoSplitScreen = false;
		} else {
			aoSplitScreen = CMA.mDispSize == CMA.DispSize.XLarge;
			aoSplitScreen = mPrefs.getBoolean(PK_SPLITSCREEN, aoSplitScreen);
		}

		aoInstDebugLevel = 0;
		aoInstDebugLevel = mPrefs.getInt(PK_INSTDEBUGLEV, aoInstDebugLevel);

		mInstDebugLevelTime = 0;
		mInstDebugLevelTime = mPrefs.getLong(PK_INSTDEBUGLEVTIME, mInstDebugLevelTime);

		/* Check for timeout on Instrument Debug level */
		timeoutInstDebugLevel();		// May reset aoInstDebugLevel to 0

		// The debug level timeout check above runs before this, so an expired level is never
		// pushed to the instrument layer.
		CIL.setInstDebugLevel(aoInstDebugLevel);
	}

	/* Apply changed options to the instrument */
	@Override
	public void activateConfig() {
		Logd(1, "activateConfig");

		// Each instrument call runs only for an option that changed since restoreConfig and only
		// when an instrument object exists.
		if (old_demoinst != aoDemoInstEnabled && mApp.mInst != null)
			mApp.mInst.scanUSB();

		if (old_highres != aoHighResSpec && mApp.mInst != null)
			mApp.mInst.changeHiResMode();

		if (old_nonadapt != aoNonAdaptive && mApp.mInst != null)
			mApp.mInst.changeNonAdaptiveMode();
	}

	/* Change the repeat mode and save it */
	public void setRepeatMode(RepeatMode nmode) {
		// Writes only on an actual change, and then marks the live state as changed.
		if (nmode != aoRepeatMode) {
			aoRepeatMode = nmode;

			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putInt(PK_MEASRPTMODE, aoRepeatMode.getId());
			ed.commit();

			Logd(2, "setRepeatMode set mCurrUnchanged false");
			mCurrUnchanged = false;
		}
	}

	/* Return the repeat mode */
	public RepeatMode getRepeatMode() {
		return aoRepeatMode;
	}

	/* Configuration dialog was requested, from given parent */
	public void startConfigDialog(Activity act, Fragment fragment) {
		Logd(1, "  startConfigDialog()");

		FragmentManager fmanager = act.getFragmentManager();
		FragmentTransaction transaction = fmanager.beginTransaction();

		/* Replace dialog if it's allready started */
		AppConfDialog prev = (AppConfDialog) fmanager.findFragmentByTag("AppConf_dialog");
		// Any existing instance is removed in the same transaction as the new one is added, so at
		// most one dialog exists per tag.
		if (prev != null) {
			Logd(1, "  removing previous AppConf fragment");
			transaction.remove(prev);
		}

		mConfDialog = new AppConfDialog();
		mConfDialog.setShowsDialog(true);
		mConfDialog.setOuter(act, fragment, this);
		mConfDialog.setTargetFragment(fragment,0);
		mConfDialog.show(transaction, "AppConf_dialog");
	}

	/* Options dialog was requested, from given parent */
	public void startOptionsDialog(Activity act, Fragment fragment) {
		Logd(1, "  startOptionsDialog()");

		FragmentManager fmanager = act.getFragmentManager();
		FragmentTransaction transaction = fmanager.beginTransaction();

		/* Replace dialog if it's allready started */
		AppOptDialog prev = (AppOptDialog) fmanager.findFragmentByTag("AppOpt_dialog");
		if (prev != null) {
			Logd(1, "  removing previous Options fragment");
			transaction.remove(prev);
		}

		mOptDialog = new AppOptDialog();
		mOptDialog.setShowsDialog(true);
		mOptDialog.setOuter(act, fragment, this);
		mOptDialog.setTargetFragment(fragment,0);
		mOptDialog.show(transaction, "AppOpt_dialog");
	}

	/* Debug dialog was requested, from given parent */
	public void startDebugDialog(Activity act, Fragment fragment) {
		Logd(1, "  startDebugDialog()");

		FragmentManager fmanager = act.getFragmentManager();
		FragmentTransaction transaction = fmanager.beginTransaction();

		/* Replace dialog if it's allready started */
		DebugDialog prev = (DebugDialog) fmanager.findFragmentByTag("AppDeb_dialog");
		if (prev != null) {
			Logd(1, "  removing previous Debug fragment");
			transaction.remove(prev);
		}

		mDebDialog = new DebugDialog();
		mDebDialog.setShowsDialog(true);
		mDebDialog.setOuter(act, fragment, this);
		mDebDialog.setTargetFragment(fragment,0);
		mDebDialog.show(transaction, "AppDeb_dialog");
	}

	/* Try and restart any active Dialog after Orientation change */
	public boolean restartDialogs(Activity act, Fragment fragment) {
		Logd(1, "  restartDialogs()");
		FragmentManager fmanager = act.getFragmentManager();
		boolean restarted = false;

		// After recreation the system rebuilds the fragment without its links to this object, so
		// setOuter is called again. Only the first dialog found is re-linked, checking
		// configuration, then options, then debug.
		mConfDialog = (AppConfDialog) fmanager.findFragmentByTag("AppConf_dialog");
		if (mConfDialog != null) {
			mConfDialog.setShowsDialog(true);
			mConfDialog.setOuter(act, fragment, this);
			mConfDialog.setTargetFragment(fragment,0);
			restarted = true;
		} else {
			mOptDialog = (AppOptDialog) fmanager.findFragmentByTag("AppOpt_dialog");
			if (mOptDialog != null) {
				mOptDialog.setShowsDialog(true);
				mOptDialog.setOuter(act, fragment, this);
				mOptDialog.setTargetFragment(fragment,0);
				restarted = true;
			} else {
				mDebDialog = (DebugDialog) fmanager.findFragmentByTag("AppDeb_dialog");
				if (mDebDialog != null) {
					mDebDialog.setShowsDialog(true);
					mDebDialog.setOuter(act, fragment, this);
					mDebDialog.setTargetFragment(fragment,0);
					restarted = true;
				}
			}
		}
		return restarted;
	}

	/************************************************************/
	/* Functions for activating configuration */

	/* Clear all current configuration */
	private void clearAppConfig() {
		Logd(1, "clearAppConfig");

		/* Clear each class in turn */
		clearConfig(mPrefs);			// Our own
		CMA.clearConfig(mPrefs);
		ColorMeterActivity.clearConfig(mPrefs);
		CIL.clearConfig(mPrefs);
		MeasureFrag.clearConfig(mPrefs);
		ChromPlot.clearConfig(mPrefs);
		SpecPlot.clearConfig(mPrefs);
		SortMeasList.clearConfig(mPrefs);
	}

	/* Copy app config to or from the given src to dst. Either src or dst can be null for current. */
	private void copyAppConfig(String dst, String src) {

		// When src is null, the live state is copied out. Every registered object is synced first
		// so the live keys hold what is in memory.
		Logd(1, "copyAppConfig to '%s' from '%s'", dst, src);

		/* If we are copying from the current, first write a sync */
		if (src == null)
			syncAppConfig();

		/* Copy each class in turn */
		copyConfig(mPrefs, dst, src);		// Our own
		CMA.copyConfig(mPrefs, dst, src);
		ColorMeterActivity.copyConfig(mPrefs, dst, src);
		CIL.copyConfig(mPrefs, dst, src);
		MeasureFrag.copyConfig(mPrefs, dst, src);
		ChromPlot.copyConfig(mPrefs, dst, src);
		SpecPlot.copyConfig(mPrefs, dst, src);
		SortMeasList.copyConfig(mPrefs, dst, src);
	}

	/* Load a configuration by configuration ID */
	public boolean loadConfigById(int id) {
		// Id 1 or below loads the original default. Afterwards the sync state is always id,
		// unchanged and dirty. The method returns false only when all three already held, which
		// callers use to skip a redraw.
		boolean changed = false;

		Logd(1, "loadConfigById %d", id);

		/* If configuration is the original default */
		if (id <= 1) {
			// The original default has no stored copy. Removing every live key lets each class
			// fall back to its built-in defaults on restore.
			clearAppConfig();
		} else {
			/* Else copy it to current */
			copyAppConfig(null, PK_CONFIG_PFX + id);
		}
		
		/* Now activate the current configuration */
		activateAppConfig();

		/* Compare with what was already current */
		if (mLastSyncId != id || !mCurrUnchanged || !mLastDirty) {
			mLastSyncId = id;
			mCurrUnchanged = true;
			mLastDirty = true;
			changed = true;
		}
		return changed;
	}

	/* Save the configuration by ID */
	public boolean saveConfigById(int id) {
		// Id 1 cannot be saved over. A true return means the sync state changed and the display
		// needs refreshing.
		if (id > 1) {
			copyAppConfig(PK_CONFIG_PFX + id, null);
			if (mLastSyncId != id || !mCurrUnchanged || !mLastDirty) {
				mLastSyncId = id;
				mCurrUnchanged = true;
				mLastDirty = true;
				return true;
			}
		}
		return false;
	}

	/* Return the currently last synced ID */
	public int getLastSyncId() {
		return mLastSyncId;
	}

	/* Return whether the current config is unchanged */
	public boolean getCurrUnchanged() {
		Logd(1, "getCurrUnchanged returing mCurrUnchanged %b", mCurrUnchanged);
		return mCurrUnchanged;
	}

	/* Record the selected Config index */
	public void setSelectionIndex(int ix) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putInt(PK_CONFIG_IX, ix);
		ed.commit();
	}

	/************************************************************/
	/* Management of objects that save and restore configuration */

	/* Register an object to save and restore configuration needs. */
	public void registerPrefSync(PrefSync obj) {

		Logd(1, "registerPrefSync on class %s", obj.getClass().getCanonicalName());

		// A newly registered object is brought in line with the current preferences at once.
		mPrefObjs.add(obj);
		obj.restoreConfig();
		obj.activateConfig();
	}

	/* Deegister an object to save and restore preferences needs. */
	public void deregisterPrefSync(PrefSync obj) {

		Logd(1, "registerPrefSync on class %s", obj.getClass().getCanonicalName());

		// Synced before removal so its last in-memory state reaches the preferences.
		obj.syncConfig();
		mPrefObjs.remove(obj);
	}

	/* A preference value has changed, so the current config no longer matches the last sync */
	public void prefChanged() {
		Logd(1, "prefChanged");

		// Only the change from unchanged to changed marks the state dirty, so repeated calls cost
		// nothing.
		if (mCurrUnchanged) {
			Logd(2, "prefChanged set mCurrUnchanged false");
			mCurrUnchanged = false;
			mLastDirty = true;
		}
	}

	/* Sync configuration of all registered objects. */
	public void syncAppConfig() {
		Logd(1, "syncAppConfig");

		/* Check for timeout on Instrument Debug level */
		timeoutInstDebugLevel();		// May reset aoInstDebugLevel to 0

		for (int i = 0; i < mPrefObjs.size(); i++) {
			mPrefObjs.get(i).syncConfig();
		}
	}

	/* Restore then activate configuration of all registered objects. */
	public void activateAppConfig() {
		Logd(1, "restoreConfig then activateAppConfig");
		int i;

		// Every object is restored before any is activated, so one object's activation can depend
		// on another's restored values.
		for (i = 0; i < mPrefObjs.size(); i++) {
			Logd(1, "  on class %s", mPrefObjs.get(i).getClass().getCanonicalName());
			mPrefObjs.get(i).restoreConfig();
		}

		for (i = 0; i < mPrefObjs.size(); i++) {
			Logd(1, "  on class %s", mPrefObjs.get(i).getClass().getCanonicalName());
			mPrefObjs.get(i).activateConfig();
		}
	}

	/************************************************************/
	/* General utility functions */

	static SharedPreferences.Editor putObject (SharedPreferences.Editor edit, String key, Object val) {
		// Only these six types are stored, and any other value is ignored. Doubles go in as long
		// bits, so they must be read with getDouble.
		if (val instanceof Boolean) {
			edit = edit.putBoolean(key, (Boolean)val);
		} else if (val instanceof Float) {
			edit = edit.putFloat(key, (Float)val);
		} else if (val instanceof Double) {
			edit = putDouble(edit, key, (Double)val);
		} else if (val instanceof Integer) {
			edit = edit.putInt(key, (Integer)val);
		} else if (val instanceof Long) {
			edit = edit.putLong(key, (Long)val);
		} else if (val instanceof String) {
			edit = edit.putString(key, (String)val);
		}
		return edit;
	}

	// Missing methods for Doubles
	static double getDouble(SharedPreferences prefs, String key, double defaultValue) {
		// Doubles are kept as the long bit pattern of the value, because SharedPreferences has no
		// double type. A key written by putDouble must be read back with this method and not with
		// getLong.
		return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToLongBits(defaultValue))); 
	}

	// Missing methods for Doubles
	static SharedPreferences.Editor putDouble(SharedPreferences.Editor edit, String key, double value) {
		// Stores the raw IEEE bits in a long, so a value read back through getDouble is exactly
		// the one written. copyDouble moves these bits as a plain long.
		return edit.putLong(key, Double.doubleToRawLongBits(value));
	}

	/* Copy a boolean value, using name constructed with optional src and dst prefixes. */
	static public void copyBoolean(SharedPreferences prefs, String dst, String src, String key) {

		SharedPreferences.Editor ed;
		String spath, dpath;

		// A null prefix addresses the live key itself. Otherwise the prefix and the key are joined
		// by '_'. For example, src "Config_3" with key "HiResSpecEnabled" reads
		// "Config_3_HiResSpecEnabled".
		spath = (src == null) ? key : src + "_" + key;
		dpath = (dst == null) ? key : dst + "_" + key;

		// When the source key is absent, the destination is removed rather than given a default.
		// This way "not set, use built-in default" carries over to the copy.
		if (!prefs.contains(spath)) {
			if (prefs.contains(dpath)) {
				ed = prefs.edit();
				ed.remove(dpath);
				ed.commit();
			}
		} else {
			boolean val = prefs.getBoolean(spath, false);
 
			// Commits only when the destination is missing or differs, so copying an unchanged
			// config writes nothing.
			if (!prefs.contains(dpath) || val != prefs.getBoolean(dpath, false)) {
				ed = prefs.edit();
				ed.putBoolean(dpath, val);
				ed.commit();
			}
		}
	}

	/* Copy an int value, using name constructed with optional src and dst prefixes. */
	static public void copyInt(SharedPreferences prefs, String dst, String src, String key) {

		SharedPreferences.Editor ed;
		String spath, dpath;

		spath = (src == null) ? key : src + "_" + key;
		dpath = (dst == null) ? key : dst + "_" + key;

		if (!prefs.contains(spath)) {
			if (prefs.contains(dpath)) {
				ed = prefs.edit();
				ed.remove(dpath);
				ed.commit();
			}
		} else {
			int val = prefs.getInt(spath, 0);
 
			if (!prefs.contains(dpath) || val != prefs.getInt(dpath, 0)) {
				ed = prefs.edit();
				ed.putInt(dpath, val);
				ed.commit();
			}
		}
	}

	/* Copy an float value, using name constructed with optional src and dst prefixes. */
	static public void copyFloat(SharedPreferences prefs, String dst, String src, String key) {

		SharedPreferences.Editor ed;
		String spath, dpath;

		spath = (src == null) ? key : src + "_" + key;
		dpath = (dst == null) ? key : dst + "_" + key;

		if (!prefs.contains(spath)) {
			if (prefs.contains(dpath)) {
				ed = prefs.edit();
				ed.remove(dpath);
				ed.commit();
			}
		} else {
			float val = prefs.getFloat(spath, 0.0f);
 
			if (!prefs.contains(dpath) || val != prefs.getFloat(dpath, 0.0f)) {
				ed = prefs.edit();
				ed.putFloat(dpath, val);
				ed.commit();
			}
		}
	}

	/* Copy a double value, using name constructed with optional src and dst prefixes. */
	static public void copyDouble(SharedPreferences prefs, String dst, String src, String key) {

		SharedPreferences.Editor ed;
		String spath, dpath;

		spath = (src == null) ? key : src + "_" + key;
		dpath = (dst == null) ? key : dst + "_" + key;

		if (!prefs.contains(spath)) {
			if (prefs.contains(dpath)) {
				ed = prefs.edit();
				ed.remove(dpath);
				ed.commit();
			}
		} else {
			long val = prefs.getLong(spath, 0);
 
			if (!prefs.contains(dpath) || val != prefs.getLong(dpath, 0)) {
				ed = prefs.edit();
				ed.putLong(dpath, val);
				ed.commit();
			}
		}
	}

	/* Copy an String value, using name constructed with optional src and dst prefixes. */
	static public void copyString(SharedPreferences prefs, String dst, String src, String key) {

		SharedPreferences.Editor ed;
		String spath, dpath;

		spath = (src == null) ? key : src + "_" + key;
		dpath = (dst == null) ? key : dst + "_" + key;

		if (!prefs.contains(spath)) {
			if (prefs.contains(dpath)) {
				ed = prefs.edit();
				ed.remove(dpath);
				ed.commit();
			}
		} else {
			String val = prefs.getString(spath, null);
 
			if (!prefs.contains(dpath) || val != prefs.getString(dpath, null)) {
				ed = prefs.edit();
				ed.putString(dpath, val);
				ed.commit();
			}
		}
	}

	/* Search all the preferences keys and return an array list of those that match the given pattern. */
	static public ArrayList<String> findKeys(SharedPreferences prefs, String pattern) {

		Set<String> keys = prefs.getAll().keySet();
		ArrayList<String> rv = new ArrayList<String>();

		// PATTERN_SIMPLE_GLOB matches the whole key, where '.' is any character and '*' repeats
		// the one before it.
		PatternMatcher pm = new PatternMatcher(pattern, PatternMatcher.PATTERN_SIMPLE_GLOB);

		for (Iterator<String> it = keys.iterator(); it.hasNext();) {
			String key = it.next();

			if (pm.match(key)) {
				rv.add(key);
			}
		}
			
		return rv;
	}

	/* Make a valid filename from input name */
	static private String makeFilename(String iname) {

		final Pattern PATTERN = Pattern.compile("[^A-Za-z0-9_]"); 
		final int MAX_LENGTH = 127;

		final StringBuffer sb = new StringBuffer();
		final Matcher m = PATTERN.matcher(iname);

		while (m.find()) {
			// Only spaces are replaced in the output. For example "My Config" becomes "My_Config".
			if (m.group().charAt(0) == ' ') {
				m.appendReplacement(sb, "_");
			}
		}
		m.appendTail(sb);

		final String encoded = sb.toString();
		// Result is capped at 127 characters.
		final int end = Math.min(encoded.length(), MAX_LENGTH);
		return encoded.substring(0, end);
	}

	/* Export a configuration file. Return the status or null if OK. */
	static String exportConfig(SharedPreferences prefs, int id, String fname) {
		String error;		// If non-null, is error
		FileOutputStream ostr;

		Logd(1, "exportConfig id = %d", id);

		/* Collect the keys and their values for export */
		Map<String, ?> map = prefs.getAll();
		Set<String> keys = map.keySet();
		Object obj;
		Map<String, Object> smap = new HashMap<String, Object>();

		String match = PK_CONFIG_PFX + id;
		Logd(4,"export Config keys for match '%s' = ", match);
		for (String key : keys) {
			Logd(5," '%s'", key);
			if (key.startsWith(match + "_")) {
				obj = map.get(key);
				if (obj != null) {
					// Keys are saved without their Config_<id> prefix, so a file can be imported
					// under any id.
					String skey = key.substring(match.length());
					smap.put(skey, obj);
					Logd(5, "Exporting key '%s'", key);
				}
			}
		}

		/* Add our settings file version */
		PackageManager packageManager = CMA.getInstance().getPackageManager();
		String packageName = CMA.getInstance().getPackageName();
		// 10000 is written as the version when the package info cannot be read.
		int vcode = 10000;

		try {
			vcode = packageManager.getPackageInfo(packageName,0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Logd(1, "failed to get versionCode");
		}
		/* Add the version to the end */
		smap.put(PK_PVERSION, vcode);

		/* Open the file and write the preferences */
		try {
			Logd(1, "Saving to '%s'", fname);
			ostr = new FileOutputStream(fname);
			try {
				XmlUtils.writeMapXml(smap, ostr);
				ostr.close();
				error = null;
			} catch (XmlPullParserException e) {
				error = String.format("export got exception '%s'", e.toString());
			} catch (IOException e) {
				error = String.format("export got exception '%s'", e.toString());
			}
		} catch (FileNotFoundException e) {
			error = String.format("export unable to open '%s'", fname);
		}

		return error;
	}

	/* Import a configuration file. Return the status or null if OK. */
	static String importConfig(SharedPreferences prefs, int id, String fname) {
		FileInputStream istr;

		Logd(1, "importConfig id = %d", id);

		/* Open the file and read the preferences */
		try {
			istr = new FileInputStream(fname);
		} catch (FileNotFoundException e) {
			return String.format("import unable to open '%s'", fname);
		} catch (IOException e) {
			return String.format("import got exception '%s'", e.toString());
		}
		return importConfigImp(prefs, id, istr, false);
	}

	static String importConfigImp(SharedPreferences prefs, int id, InputStream istr, boolean preset) {

		// Null means success. A String is the error text shown to the user.
		Object ret = importConfigImp1(istr);
		String error = null;
		if (ret instanceof String) {		// Was error
			error = (String) ret;
		} else {	// Sucessfull read of map
			Map<String,Object> smap = (Map<String,Object>) ret;
			importConfigImp2(prefs, id, smap, preset);
		}
		return error;
	}

	/* First step of importing - parse the XML, convert it to Map */
	/* Return error string or resulting map */
	static Object importConfigImp1(InputStream istr) {
		Object result;

		try {
			/* Parse the file and get the preferences as a map */
			result = XmlUtils.readMapXml(istr);
			if (!(((Map<?,?>) result).get(PK_PVERSION) instanceof Integer))
				result = "import found no settings file version";
		} catch (XmlPullParserException e) {
			result = String.format("import got exception '%s'", e.toString());
		} catch (IOException e) {
			result = String.format("import got exception '%s'", e.toString());
		} finally {
			try {
				istr.close();
			} catch (IOException e) {
			}
		}
		return result;
	}

	/* Second step of importing - rewrite the map into the app */
	static void importConfigImp2(SharedPreferences prefs, int id, Map<String,Object> smap, boolean preset) {

		// The Config_<id> prefix is joined directly to imported keys that already start with '_'.
		// For example, "_label" becomes "Config_4_label".
		String prefix = PK_CONFIG_PFX + id;	// Prefix to all keys for this Config

		/* Setup for writing to preferences */
		SharedPreferences.Editor ed = prefs.edit();
		
		/* Clear existing config */
		ArrayList<String> dlist = findKeys(prefs, prefix + "_.*");
		// Every existing key of this config is removed first, so keys missing from the file fall
		// back to defaults rather than keeping old values.
		for (int i = 0; i < dlist.size(); i++) {
			ed.remove(dlist.get(i));
		}

		String label;
		// A preset records the file's label as its original label, which restorePresets matches on
		// later. A plain import removes any preset mark.
		if (preset) {
			label = (String) smap.get(PK_LABEL);
			ed.putString(prefix + PK_PRESET, label);
		} else {
			ed.remove(prefix + PK_PRESET);
		}

		/* Get the version of the imported map */
		int vers = (Integer) smap.get(PK_PVERSION);

		PatternMatcher pm = null;
		if (preset) {
			pm = new PatternMatcher("_Inst_.*_.*_MeasMode", PatternMatcher.PATTERN_SIMPLE_GLOB);
		}
		String key;
		Object obj;
		String defmeasmode = "_Default_MeasMode";

		/* For all the keys in the imported preferences, write them to the config */
		Set<String> keys = smap.keySet();
		for (Iterator<String> it = keys.iterator(); it.hasNext();) {
			key = it.next();
			obj = smap.get(key);
			if (obj != null) {
				Logd(5, "About to import key '%s'", key);
				// For presets, the file's own default mode is dropped and each instrument-specific
				// MeasMode key is stored as the default mode instead. If several match, the last
				// one in map iteration order wins.
				if (preset) {						// If this is a preset
					if (key.equals(defmeasmode))
						continue;					// Don't import the default mode
					if (pm.match(key))				// Translate any measurement instrument modes
						key = defmeasmode;
				}
				ed = putObject(ed, prefix + key, obj);
				Logd(5, "Saving key '%s'", prefix + key);
			}
		}

		ed.commit();
	}

	/************************************************************/
	/* User options updating */

	/* Called by user to change non-adaptive measurement mode */
	public void changeNonAdaptiveSetting(View view, boolean setting) {
		if (aoNonAdaptive != setting) {
			aoNonAdaptive = setting;

			// The new setting is persisted even if the instrument rejects it. The failure is shown
			// only when the instrument is ready.
			int ev = mApp.mInst.changeNonAdaptiveMode();

			if (ev != 0) {
				String mesa[] = new String[1];

				mApp.mInst.getErrm(mesa, ev);

				if (mApp.mInst.mReady)
					Toasti.makeText(view, "Changing non-adaptive mode failed with " + mesa[0], Toasti.LENGTH_LONG).show();
			}

			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putBoolean(PK_NONADAPTIVE, aoNonAdaptive);
			ed.commit();
			Logd(2, "changeNonAdaptiveSetting set mCurrUnchanged false");
			mCurrUnchanged = false;
		}
	}

	/* Change the instrument debug level, for instruments */
	public void changeInstDebugLevel(int lev) {
		if (aoInstDebugLevel != lev) {
			aoInstDebugLevel = lev;
			SharedPreferences.Editor ed = mPrefs.edit();

			// Level 0 removes both keys instead of storing 0, so restore reads the defaults, off
			// with no start time. Any other level restarts the one-day timer.
			if (lev == 0) {
				mInstDebugLevelTime = 0;
				ed.remove(PK_INSTDEBUGLEV);
				ed.remove(PK_INSTDEBUGLEVTIME);
			} else {
				mInstDebugLevelTime = System.currentTimeMillis();
				ed.putInt(PK_INSTDEBUGLEV, aoInstDebugLevel);
				ed.putLong(PK_INSTDEBUGLEVTIME, mInstDebugLevelTime);
			}
			ed.commit();
			Logd(1, "Saved aoInstDebugLevel to config");
		}
		// Pushed to the instrument layer even when the level is unchanged.
		CIL.setInstDebugLevel(lev);
	}

	/* Check for timeout on Instrument Debug level */
	public void timeoutInstDebugLevel() {
		// A zero time means the level is off and never times out.
		final long timeout = DateUtils.DAY_IN_MILLIS;
		if (mInstDebugLevelTime != 0) {
			long diff = System.currentTimeMillis() - mInstDebugLevelTime;
			if (diff > timeout) {
				Logd(1, "  timing out InstDebugLevel to 0");
				changeInstDebugLevel(0);
			}
		}
	}
	/************************************************************/
	/* Configuration user interface dialog */

	public static class AppConfDialog extends DialogFragment
		implements
			SplitFragIf,
			View.OnClickListener,
			AdapterView.OnItemSelectedListener,
			View.OnLongClickListener,
			TextView.OnEditorActionListener,
			FileDialogCallbacks {

		/* Debugging */
		private static final String TAG = "AppConfDialog";
		private static final int loglev = 0;
		static final private void Logd(int lev, String msgFormat, Object ... args) {
			if (lev <= loglev)
				Log.d(TAG, String.format(msgFormat, args));
		}

		private Fragment mFrag;
		private Activity mAct;
		private AppConfig mOuter;
		private View mView;
		private Dialog mDialog;

		static class CustomArrayAdapter<T> extends MyArrayAdapter<T> {
			AppConfDialog mConfDialog;
			int mTextPrimaryColor;
			int mPresetConfigColor;

			public CustomArrayAdapter(Context ctx, int resource, List<T> objects, AppConfDialog confdialog) {
				super(ctx, resource, objects);
				mConfDialog = confdialog;

				Resources res = ctx.getResources();
				mTextPrimaryColor = res.getColor(R.color.textPrimaryColor);
				mPresetConfigColor = res.getColor(R.color.presetConfig);

			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The closed spinner uses the drop-down view too, so it shows the same underline
				// and color.
				return getDropDownView(position, convertView, parent);
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);

				TextView text = (TextView) view.findViewById(android.R.id.text1);

				// Position indexes mConfigList, so the adapter and this list must stay the same
				// object.
				Config cnfg = mConfDialog.mConfigList.get(position);

				/* Underline the last synced configuration */
				if (cnfg.getId() == mConfDialog.mOuter.mLastSyncId) {
					text.setPaintFlags(text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				} else {
					text.setPaintFlags(text.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
				}
				if (cnfg.isPreset()) {
					text.setTextColor(mPresetConfigColor);
				} else {
					text.setTextColor(mTextPrimaryColor);
				}

				return view;
			}
		}

		private MySpinner mConfigSel;					// Select which config is in use
		private CustomArrayAdapter<Config> mConfigSelAA;
		private ArrayList<Config> mConfigList;	// User labeled list of configs. First one is the original default (id = 1)
		private String mConfigsString;
		private Button mRest;				// Restore current configuration
		private Button mSave;				// Saving current configuration
		private Button mRPresets;			// Reset to factory presets
		private Button mNew;				// Add new configuration
		private Button mLabel;				// Label adding/revise configuration
		private Button mExp;				// Export configuration
		private Button mImp;				// Import configuration
		private Button mDel;				// Delete selected configuration
		private Button mUp;					// Move selection up
		private Button mDown;				// Move selection down
		private Button mDone;				// Finished with configuration
		private EditText mLabelEdit;		// Edit box for labeling new configurations

		private Button mHelp;				// Help/instructions

		private FileDialog mFileDialog = null;
		private boolean mFileDialogExp;
		private String mFileDialogFname;
		private int mFileDialogId;

		static private final int EDOP_NONE = 0;		// No Edit operation happening
		static private final int EDOP_NEW = 1;		// New Edit operation happening
		static private final int EDOP_LABEL = 2;	/* Label Edit operation happening */
		private int mEdOp = EDOP_NONE;				// What kind of editing operation we're in (add/label)

		/* Try and setup permission if not already */
		private boolean mAskedPermis = false;

		/* A delegate to help with Split/Full frag swaping */
		private SplitFrag mSFImp = new SplitFrag(this);

		/* Constructor */
		public AppConfDialog() {
		}

		/* Setup files dialog */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Logd(1, "AppConfDialog onCreate called");
			if (savedInstanceState != null) {
				// The file dialog's mode, name and id survive recreation here so the recovered
				// FileDialog can be linked again in onCreateView.
				mFileDialogExp = savedInstanceState.getBoolean("fileDialogExp", false);
				mFileDialogFname = savedInstanceState.getString("fileDialogFname", null);
				mFileDialogId = savedInstanceState.getInt("fileDialogId", 0);
				mEdOp = savedInstanceState.getInt("edOp", EDOP_NONE);
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			mDialog = super.onCreateDialog(savedInstanceState);
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.setTitle("Manage ColorMeter Configurations");
			return mDialog;
		}

		@Override
		public void onSaveInstanceState(Bundle savedInstanceState) {
			super.onSaveInstanceState(savedInstanceState);
			savedInstanceState.putBoolean("fileDialogExp", mFileDialogExp);
			savedInstanceState.putString("fileDialogFname", mFileDialogFname);
			savedInstanceState.putInt("fileDialogId", mFileDialogId);
			savedInstanceState.putInt("edOp", mEdOp);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			Logd(1, "AppConfDialog OnCreateView called");

			// This is the way we force the layout against it's use in a Dialog.
			LayoutInflater custInflater = AutoScaleFactory.getLayoutInflater(inflater, this);
			mView = custInflater.inflate(R.layout.appconfig_dialog_lo, container, false);
			AutoScaleFactory.doneLayoutInflator(custInflater);

			if (mOuter == null) {
				Logd(1, "  OnCreateView, null mOuter - giving up");
				return mView;
			}

			mConfigList = AppConfig.createConfigArray(mOuter.mPrefs);

			/* Setup for selecting config */
			mConfigSelAA = new CustomArrayAdapter<Config>(getActivity(), R.layout.dialog_spinner_item, mConfigList, this);
			mConfigSelAA.setDropDownViewResource(R.layout.dialog_spinner_dropdown_item);
			mConfigSel = (MySpinner) mView.findViewById(R.id.configl_sp);
			mConfigSel.setAdapter(mConfigSelAA);
			mConfigSel.setOnItemSelectedEvenIfUnchangedListener(this);			// Allow duplicate selection

			/* Setup for Label setting */
			mLabelEdit = (EditText) mView.findViewById(R.id.label_ed);
			mLabelEdit.setOnEditorActionListener(this);
			mLabelEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						Logd(1, "============onFocusChange adjusting layout up");
						((ColorMeterActivity)mAct).adjustLayoutUp(true);

					}
				}
			});

			mRPresets = (Button) mView.findViewById(R.id.restpsts_bu);
			mRPresets.setOnClickListener(this);
			mRPresets.setOnLongClickListener(this);

			mExp = (Button) mView.findViewById(R.id.exp_bu);
			mExp.setOnClickListener(this);

			mImp = (Button) mView.findViewById(R.id.imp_bu);
			mImp.setOnClickListener(this);

			mDel = (Button) mView.findViewById(R.id.del_bu);
			mDel.setOnClickListener(this);

			mUp = (Button) mView.findViewById(R.id.up_bu);
			mUp.setOnClickListener(this);

			mDown = (Button) mView.findViewById(R.id.down_bu);
			mDown.setOnClickListener(this);

			mNew = (Button) mView.findViewById(R.id.new_bu);
			mNew.setOnClickListener(this);

			mLabel = (Button) mView.findViewById(R.id.label_bu);
			mLabel.setOnClickListener(this);

			mSave = (Button) mView.findViewById(R.id.save_bu);
			mSave.setOnClickListener(this);

			mRest = (Button) mView.findViewById(R.id.rest_bu);
			mRest.setOnClickListener(this);

			mDone = (Button) mView.findViewById(R.id.done_bu);
			mDone.setOnClickListener(this);

			mHelp = (Button) mView.findViewById(R.id.help_bu);
			mHelp.setOnClickListener(this);

			/* Select current config */
			int ix = mOuter.mPrefs.getInt(PK_CONFIG_IX, 0);
			// A stored index past the end, after configs were deleted, falls back to the original
			// default.
			if (ix >= mConfigList.size())
				ix = 0;
			mConfigSel.setSelection(ix);

			/* Recover the FileDialog, so we at least cancel/complete it */
			mFileDialog = (FileDialog) mAct.getFragmentManager().findFragmentByTag("ConfFile_dialog");
			// A FileDialog that outlived recreation is linked to this dialog again so its callback
			// still arrives.
			if (mFileDialog != null) {
				String dirname = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS).getPath();
				mFileDialog.setShowsDialog(true);
				mFileDialog.setOuter(mAct, mFrag, mOuter, this, mFileDialogExp, dirname, mFileDialogFname, ".cmc.xml", mFileDialogId);
				mFileDialog.setTargetFragment(mFrag,0);
			}

			HelpDialog.renewHelpDialog(mAct, mFrag);

			return mView;
		}

		/* Update the button enable according to current state */
		private void setButtonState() {
			boolean selnot1st, selnotlast, anychanged;
			int pos, id;

			pos = mConfigSel.getSelectedItemPosition();
			if (pos > (mConfigList.size()-1))
				pos = mConfigList.size()-1;
			id = mConfigList.get(pos).getId();

			// Index 0, the original default, cannot be deleted, relabeled, saved over or exported.
			// Nothing can be moved while a label is being edited.
			selnot1st = pos != 0;
			selnotlast = pos != mConfigList.size()-1;
			anychanged = true;
			// Save and Restore are offered only when the live state is not an unchanged copy of
			// the selected config.
			if (id == mOuter.mLastSyncId && mOuter.mCurrUnchanged)
				anychanged = false;

			/* Disable buttons according to condition */
			if (!selnot1st || mEdOp != EDOP_NONE) {
				mDel.setEnabled(false);
				mLabel.setEnabled(false);
				mSave.setEnabled(false);
				mExp.setEnabled(false);
			} else {
				mDel.setEnabled(true);
				mLabel.setEnabled(true);
				mSave.setEnabled(anychanged);			// Allow saving if current doesn't match display
				mExp.setEnabled(true);
			}
			// Index 1 cannot move up, so the original default always stays first.
			if (pos <= 1 || mEdOp != EDOP_NONE) {
				mUp.setEnabled(false);
			} else {
				mUp.setEnabled(true);
			}
			if (!selnot1st || !selnotlast || mEdOp != EDOP_NONE) {
				mDown.setEnabled(false);
			} else {
				mDown.setEnabled(true);
			}
			if (mEdOp != EDOP_NONE) {
				mNew.setEnabled(false);
				mRest.setEnabled(false);
				mDone.setEnabled(false);
			} else {
				mNew.setEnabled(true);
				mRest.setEnabled(anychanged);			// Allow restoring if current doesn't match display
				mDone.setEnabled(true);
			}
		}

		@Override
		public void onResume() {
			super.onResume();

			if (mOuter == null) {
				Logd(1, "  onResume(), null mOuter - giving up");
				dismiss();
				return;
			}

			/* Try and setup permission if not already */
			if (!mAskedPermis) {
				((ColorMeterActivity)mAct).checkExtStoragePerms(mView);
				// Storage permission is asked for at most once per dialog instance.
				mAskedPermis = true;
			}
		}

		/* Setup data links to the outer class */
		public void setOuter(Activity act, Fragment fragment, AppConfig outer) {
			mAct = act;
			mFrag = fragment;
			mOuter = outer;
		}

		/* Write the currently selected index to prefs */
		private void writeSelIx() {
			SharedPreferences.Editor ed = mOuter.mPrefs.edit();
			ed.putInt(PK_CONFIG_IX, mConfigSel.getSelectedItemPosition());
			ed.commit();
		}

		/* The user has selected an item */
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
			Logd(1, "onItemSelected called pos %d", pos);
			writeSelIx();
			setButtonState();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			Logd(1, "onNothingSelected called");
		}

		/* The user has clicked a button */
		@Override
		public void onClick(View v) {
			SharedPreferences.Editor ed;

			if (v == mRPresets) {
				Logd(1, "Restore presets button clicked");
				Toasti.makeText(mView, "Long press Restore Presets button to activate", Toasti.LENGTH_SHORT).show();
			} else if (v == mExp) {
				int id, pos;

				Logd(1, "Export button clicked");

				pos = mConfigSel.getSelectedItemPosition();
				id = mConfigList.get(pos).getId();
				mFileDialogId = id;
				// Export defaults to the config's label made into a file name, or "Configuration"
				// when the config has no label.
				mFileDialogFname = mOuter.mPrefs.getString(PK_CONFIG_PFX + mFileDialogId + PK_LABEL, null);
				if (mFileDialogFname == null)
					mFileDialogFname = "Configuration";

				mFileDialogFname = makeFilename(mFileDialogFname);

				String dirname = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS).getPath();

				FragmentManager fmanager = mAct.getFragmentManager();
				FragmentTransaction transaction = fmanager.beginTransaction();

				/* Replace dialog if it's allready started */
				FileDialog prev = (FileDialog) fmanager.findFragmentByTag("ConfFile_dialog");
				if (prev != null) {
					Logd(1, "  removing previous FileDialog fragment");
					transaction.remove(prev);
				}

				mFileDialog = new FileDialog();
				mFileDialog.setShowsDialog(true);
				mFileDialogExp = true;
				mFileDialog.setOuter(mAct, mFrag, mOuter, this, mFileDialogExp, dirname, mFileDialogFname, ".cmc.xml", mFileDialogId);
				mFileDialog.setTargetFragment(mFrag,0);
				mFileDialog.show(transaction, "ConfFile_dialog");

				/* FileDialogCallback is called when file is selected */

			} else if (v == mImp) {
				int id;

				Logd(1, "Import button clicked");

				// The id is allocated before a file is chosen and passed through FileDialog, so
				// the callback imports straight into it.
				id = allocateConfigID(mConfigList);
				mFileDialogId = id;
				mFileDialogFname = "";

				String dirname = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS).getPath();

				FragmentManager fmanager = mAct.getFragmentManager();
				FragmentTransaction transaction = fmanager.beginTransaction();

				/* Replace dialog if it's allready started */
				FileDialog prev = (FileDialog) fmanager.findFragmentByTag("ConfFile_dialog");
				if (prev != null) {
					Logd(1, "  removing previous FileDialog fragment");
					transaction.remove(prev);
				}

				mFileDialog = new FileDialog();
				mFileDialog.setShowsDialog(true);
				mFileDialogExp = false;
				mFileDialog.setOuter(mAct, mFrag, mOuter, this, mFileDialogExp, dirname, mFileDialogFname, ".cmc.xml", mFileDialogId);
				mFileDialog.setTargetFragment(mFrag,0);
				mFileDialog.show(transaction, "ConfFile_dialog");

				/* FileDialogCallback is called when file is selected */

			} else if (v == mDel) {
				int pos, id;
				Logd(1, "Delete button clicked");
				pos = mConfigSel.getSelectedItemPosition();
				// Stops at index 0 so the original default can never be deleted.
				if (pos <= 0)
					return;		// Can't delete config[0]

				id = mConfigList.get(pos).getId();

				/* Clear out the saved values */
				ArrayList<String> dlist = AppConfig.findKeys(mOuter.mPrefs, PK_CONFIG_PFX + id + "_.*");
				// All Config_<id> keys are removed before the id leaves the list.
				ed = mOuter.mPrefs.edit();
				for (int i = 0; i < dlist.size(); i++) {
					Logd(2, "  deleting '%s'", dlist.get(i));
					ed.remove(dlist.get(i));
				}
				ed.commit();

				/* Remove it frome array and resave current Config list */
				mConfigList.remove(pos);
				writeConfList(mConfigList, mOuter.mPrefs);

				// If the deleted config was the last sync, the sync id goes to -1 and the state is
				// marked dirty so this is written out.
				pos = mConfigSel.getSelectedItemPosition();
				if (pos >= mConfigList.size())
					pos = mConfigList.size()-1;

				/* If this is configuration is the last sync, then it no longer is */
				if (mOuter.mLastSyncId == id) {
					mOuter.mLastSyncId = -1;
					Logd(2, "Delete button set mCurrUnchanged false");
					mOuter.mCurrUnchanged = false;
					mOuter.mLastDirty = true;
				}

				mConfigSelAA.notifyDataSetChanged();
				setButtonState();
			} else if (v == mUp) {
				int pos;
				Logd(1, "Up button clicked");
				pos = mConfigSel.getSelectedItemPosition();

				/* Skip if it's the selected base or 1st config */
				if (pos <= 1)
					return;

				/* Move list entry up by one */
				Config cf = mConfigList.get(pos);
				// The list order is persisted through writeConfList, and the selection through
				// writeSelIx.
				mConfigList.remove(pos);
				mConfigList.add(pos - 1, cf);

				mConfigSelAA.notifyDataSetChanged();

				/* Set new selection item */
				mConfigSel.setSelection(pos - 1);
				writeSelIx();

				/* Save reindexed Configs list */
				writeConfList(mConfigList, mOuter.mPrefs);

				setButtonState();
			} else if (v == mDown) {
				int pos;
				Logd(1, "Down button clicked");
				pos = mConfigSel.getSelectedItemPosition();

				/* Skip if it's the base or last config */
				if (pos <= 0 || pos >= mConfigList.size()-1)
					return;

				/* Move list entry down by one */
				Config cf = mConfigList.get(pos);
				mConfigList.remove(pos);
				mConfigList.add(pos + 1, cf);

				mConfigSelAA.notifyDataSetChanged();

				/* Set new selection item */
				mConfigSel.setSelection(pos + 1);
				writeSelIx();

				/* Save reindexed Configs list */
				writeConfList(mConfigList, mOuter.mPrefs);

				setButtonState();
			} else if (v == mNew) {
				Logd(1, "New button clicked");
				mEdOp = EDOP_NEW;
				mLabelEdit.setText("");
				mLabelEdit.setHint("Label");
				mConfigSel.setVisibility(View.GONE);
				mLabelEdit.setVisibility(View.VISIBLE);
				mLabelEdit.requestFocus();
				setButtonState();
			} else if (v == mLabel) {
				int pos;
				Logd(1, "Label button clicked");
				pos = mConfigSel.getSelectedItemPosition();
				if (pos <= 0)
					return;		// Can't relabel config[0]
				mEdOp = EDOP_LABEL;
				mLabelEdit.setText(mConfigList.get(pos).toString());
				mConfigSel.setVisibility(View.GONE);
				mLabelEdit.setVisibility(View.VISIBLE);
				mLabelEdit.requestFocus();
				setButtonState();
			} else if (v == mSave) {
				int id, pos;
				Logd(1, "Save button clicked");
				pos = mConfigSel.getSelectedItemPosition();
				id = mConfigList.get(pos).getId();
				if (mOuter.saveConfigById(id)) {
					mConfigSelAA.notifyDataSetChanged();			// Since we've redrawn
					setButtonState();
				}
			} else if (v == mRest) {
				int id, pos;
				Logd(1, "Restore button clicked");
				pos = mConfigSel.getSelectedItemPosition();
				id = mConfigList.get(pos).getId();
				if (mOuter.loadConfigById(id)) {
					mConfigSelAA.notifyDataSetChanged();			// Since we've redrawn
					setButtonState();
				}
			} else if (v == mDone) {

				Logd(1, "Done button clicked");
				dismiss();
			} else if (v == mHelp) {

				Logd(1, "Done button clicked");
				HelpDialog.newHelpDialog("configuration_dialog.html", mAct, mFrag);
			}
		}

		@Override
		public boolean onLongClick(View v) {
			boolean handled = true;
			if (v == mRPresets) {
				Logd(1, "Restore presets button long pressed");
				restorePresets();
				Toasti.makeText(mView, "Presets Restored", Toasti.LENGTH_SHORT).show();
			} else {
				handled = false;
			}
			return handled;
		}

		/* Add a new configuration, given it's id and label, optionaly importing the current configuration */
		private void addNewConfig(int id, String label, boolean imp) {

			Logd(1, "addNewConfig id %d label %s import %b", id, label, imp);

			/* Add an entry after currently selected item */
			int pos = mConfigSel.getSelectedItemPosition();
			Config cnfg = new Config(id, label);
			// The new entry is inserted just after the selection and becomes the selection.
			mConfigList.add(pos + 1, cnfg);

			mConfigSel.setSelection(pos + 1);
			writeSelIx();

			SharedPreferences.Editor ed = mOuter.mPrefs.edit();
			ed.putString(PK_CONFIG_PFX + id + PK_LABEL, label);
			ed.commit();

			/* Save reindexed Configs list */
			writeConfList(mConfigList, mOuter.mPrefs);

			// An import is copied into the live keys and activated. A new config created by label
			// instead takes a copy of the live state. Either way it becomes the last sync below.
			if (imp) {
				/* Update preset fields from prefs label */
				label = mOuter.mPrefs.getString(PK_CONFIG_PFX + id + PK_PRESET, null);
				if (label != null)
					cnfg.setPreset(label);

				/* Activate the now imported configuration */
				mOuter.copyAppConfig(null, PK_CONFIG_PFX + id);
				mOuter.activateAppConfig();
			} else {
				/* Copy the current to the new */
				mOuter.copyAppConfig(PK_CONFIG_PFX + id, null);
			}

			if (mOuter.mLastSyncId != id || !mOuter.mCurrUnchanged || !mOuter.mLastDirty) {
				mOuter.mLastSyncId = id;
				mOuter.mCurrUnchanged = true;
				mOuter.mLastDirty = true;
			}
			mConfigSelAA.notifyDataSetChanged();
			setButtonState();
		}

		/* The user has hit "done" on a keyboard */
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			Logd(1, "onEditorAction called, action %d", actionId);
			String label = mLabelEdit.getText().toString();
			// Only DONE with a non-empty label commits. Any other action still leaves edit mode
			// below.
			if (actionId == EditorInfo.IME_ACTION_DONE && label.length() > 0) {
				Logd(1, "done key was pressed");

				if (mEdOp == EDOP_NEW) {
					int id = allocateConfigID(mConfigList);
					addNewConfig(id, label, false);
				} else if (mEdOp == EDOP_LABEL) {
					SharedPreferences.Editor ed;
					int pos, id;

					pos = mConfigSel.getSelectedItemPosition();
					id = mConfigList.get(pos).getId();
					mConfigList.get(pos).setLabel(label);

					ed = mOuter.mPrefs.edit();
					ed.putString(PK_CONFIG_PFX + id + PK_LABEL, label);
					ed.commit();

					mConfigSelAA.notifyDataSetChanged();
				}

			}

			mEdOp = EDOP_NONE;
			mLabelEdit.setVisibility(View.GONE);
			mConfigSel.setVisibility(View.VISIBLE);
			setButtonState();
			return true;
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
		}

		/* FileDialog is calling us back */
		@Override
		public void onFileDialogCallback(Boolean exp,String fpath, int id) {
			String res;

			if (exp) {
				res = exportConfig(mOuter.mPrefs, id, fpath);
			} else {
				res = importConfig(mOuter.mPrefs, id, fpath);
				// A file with no label is listed as "unknown".
				if (res == null) {
					/* Add the imported config to the selection spinner */
					String label = mOuter.mPrefs.getString(PK_CONFIG_PFX + id + PK_LABEL, "unknown");
					addNewConfig(id, label, true);
				}
			}

			if (res != null)
				Toasti.makeText(mView, res, Toasti.LENGTH_LONG).show();
		}

		/* Restore the built in Presets */
		public void restorePresets() {
			// Presets are matched by original label. A match is overwritten in place under its own
			// id, and anything unmatched is appended with a new id. Non-preset configs are never
			// touched.
			Logd(1, "restorePresets");
			int id;
			String label;

			/* Make sure original config is saved to copy from */
			mOuter.syncAppConfig();

			AssetManager am = mOuter.mApp.getAssets();
			String flist[]  = null;
			try {
				flist = am.list("psetconfigs");
			} catch (IOException ex) {
				Logd(1, "Failed to get psetconfigs asset file list '%s'", ex.toString());
			}
	
			/* Process all the files in out assets/psetconfigs directory */
			for (String fname : flist) {
				InputStream istr;
				try {
					istr = am.open("psetconfigs/" + fname);
				} catch (IOException e) {
					Logd(1, "restore got exception '%s'", e.toString());
					continue;
				}
				Object res = importConfigImp1(istr);
				if (res instanceof String) {		// Was error
					Logd(1, "restore got error '%s'", res);
					continue;
				}
				Map<String,Object> smap = (Map<String,Object>) res;

				/* Look for a config with the given preset label */
				label = (String) smap.get(PK_LABEL);

				if (label == null)
				 	continue;

				// Zero means no existing preset with this original label has been found.
				id = 0;			// Non preset config to start with
				/* Search for an existing imported config with the the given preset label */
				for (int i = 0; i < mConfigList.size(); i++) {
					Config cnfg = mConfigList.get(i);
					if (cnfg.isPreset()) {
						if (cnfg.getOLabel().equals(label)) {
							id = cnfg.getId();
							break;
						}
					}
				}

				/* Compute label and id */
				label = (String) smap.get(PK_LABEL);
				if (id == 0) {						// new preset
					id = allocateConfigID(mConfigList);
					Config cnfg = new Config(id, label);
					cnfg.setPreset(label);
					mConfigList.add(cnfg);
				}

				/* Rewrite the imported config */
				importConfigImp2(mOuter.mPrefs, id, smap, true);
			}

			// New presets are appended, so the list is written once after all files are processed.
			writeConfList(mConfigList, mOuter.mPrefs);
			mConfigSelAA.notifyDataSetChanged();
		}



		/* SplitFragIf implementation */
		@Override
		public SplitFrag getSplitFrag() {
			return mSFImp;
		}
	}

	/************************************************************/
	/* Application options dialog */

	public static class AppOptDialog extends DialogFragment
		implements
			SplitFragIf,
			View.OnClickListener {

		/* Debugging */
		private static final String TAG = "AppOptDialog";
		private static final int loglev = 0;
		static final private void Logd(int lev, String msgFormat, Object ... args) {
			if (lev <= loglev)
				Log.d(TAG, String.format(msgFormat, args));
		}

		private Fragment mFrag;
		private Activity mAct;
		private AppConfig mOuter;
		private Dialog mDialog;
		private Button mDone;				// Finished with options
		private CheckBox mDemoInst;			// Demo/Real instrument being used
		private CheckBox mHighRes;			// High resolution spectra
		private CheckBox mNonAdaptive;		// Non Adaptive measure
		private CheckBox mSplitScreen;		// Split Screen
		private TextView mNextCheck;		// Time until the next internet check is needed
		private Button mHelp;				// Help/instructions

		/* A delegate to help with Split/Full frag swaping */
		private SplitFrag mSFImp = new SplitFrag(this);

		/* Constructor */
		public AppOptDialog() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Logd(1, "AppOptDialog onCreate called");
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			mDialog = super.onCreateDialog(savedInstanceState);
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.setTitle("ColorMeter Options");
			return mDialog;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view;

			Logd(1, "AppOptDialog OnCreateView called");

			// This is the way we force the layout against it's use in a Dialog.
			LayoutInflater custInflater = AutoScaleFactory.getLayoutInflater(inflater, this);
			view = custInflater.inflate(R.layout.appoptions_dialog_lo, container, false);
			AutoScaleFactory.doneLayoutInflator(custInflater);

			if (mOuter == null) {
				Logd(1, "  OnCreateView, null mOuter - giving up");
				return view;
			}

			mDemoInst = (CheckBox) view.findViewById(R.id.demoinst_ch);
			mDemoInst.setOnClickListener(this);
			mDemoInst.setEnabled(mOuter.aoHasDemoInst);
			mDemoInst.setChecked(mOuter.aoDemoInstEnabled);
			
			mHighRes = (CheckBox) view.findViewById(R.id.highres_ch);
			mHighRes.setOnClickListener(this);
			mHighRes.setChecked(mOuter.aoHighResSpec);

			mNonAdaptive = (CheckBox) view.findViewById(R.id.nonadaptive_ch);
			mNonAdaptive.setOnClickListener(this);
			mNonAdaptive.setChecked(mOuter.aoNonAdaptive);

			mSplitScreen = (CheckBox) view.findViewById(R.id.splitscreen_ch);
			// Hidden on Small and Medium displays, matching restoreConfig forcing split screen off
			// there.
			if (CMA.mDispSize == CMA.DispSize.Small || CMA.mDispSize == CMA.DispSize.Medium) {
				mSplitScreen.setVisibility(View.GONE);
			} else {
				mSplitScreen.setOnClickListener(this);
				mSplitScreen.setChecked(mOuter.aoSplitScreen);
			}
			
			if (!mOuter.aoIsDemo && !mOuter.aoIsNC) {
				mNextCheck = (TextView) view.findViewById(R.id.nextcheck_tx);
				mNextCheck.setVisibility(View.VISIBLE);
				// next_expire is in ms and truncates to whole days, clamped at 0. For example,
				// 129,600,000 ms (1.5 days) shows as 1.
				int days = (int) (mOuter.mApp.next_expire / (1000 * 60 * 60 * 24));
				Logd(1, "mNextCheck got next_expire %d, days %d", mOuter.mApp.next_expire, days);
				if (days < 0)
					days = 0;
				mNextCheck.setText(
					String.format("Internet Connection is needed in %d days", days));
			}

			mDone = (Button) view.findViewById(R.id.done_bu);
			mDone.setOnClickListener(this);

			mHelp = (Button) view.findViewById(R.id.help_bu);
			mHelp.setOnClickListener(this);
	
			return view;
		}

		@Override
		public void onResume() {
			super.onResume();

			if (mOuter == null) {
				Logd(1, "  onResume(), null mOuter - giving up");
				dismiss();
				return;
			}	
		}

		/* Setup data links to the outer class */
		public void setOuter(Activity act, Fragment fragment, AppConfig outer) {
			mAct = act;
			mFrag = fragment;
			mOuter = outer;
		}

		/* The user has clicked a button */
		@Override
		public void onClick(View v) {
			if (v == mDemoInst) {
				Logd(1, "DemoInst button clicked");
				// A change is stored, marks the live state as changed and rescans USB.
				if (mOuter.aoDemoInstEnabled != mDemoInst.isChecked()) {
					mOuter.aoDemoInstEnabled = mDemoInst.isChecked();
					SharedPreferences.Editor ed = mOuter.mPrefs.edit();
					ed.putBoolean(PK_DEMOENABLED, mOuter.aoDemoInstEnabled);
					ed.commit();
					Logd(2, "DemoInst button, setting mCurrUnchanged false");
					mOuter.mCurrUnchanged = false;
					mOuter.mApp.mInst.scanUSB();
				}
			} else if (v == mHighRes) {
				Logd(1, "HighRes button clicked");
				if (mOuter.aoHighResSpec != mHighRes.isChecked()) {
					mOuter.aoHighResSpec = mHighRes.isChecked();
					int ev = mOuter.mApp.mInst.changeHiResMode();
					if (ev != 0) {
						String mesa[] = new String[1];
		
						mOuter.mApp.mInst.getErrm(mesa, ev);

						if (mOuter.mApp.mInst.mReady)
							Toasti.makeText(getView(), "Changing spectral resolution failed with " + mesa[0], Toasti.LENGTH_LONG).show();
					}

					SharedPreferences.Editor ed = mOuter.mPrefs.edit();
					ed.putBoolean(PK_HIRESSPECEN, mOuter.aoHighResSpec);
					ed.commit();
					Logd(2, "HiRes button setting mCurrUnchanged false");
					mOuter.mCurrUnchanged = false;
				}
			} else if (v == mNonAdaptive) {
				Logd(1, "Non-adapative button clicked");
				mOuter.changeNonAdaptiveSetting(getView(), mNonAdaptive.isChecked());
			} else if (v == mSplitScreen) {
				Logd(1, "SplitScreen button clicked");
				if (mOuter.aoSplitScreen != mSplitScreen.isChecked()) {
					mOuter.aoSplitScreen = mSplitScreen.isChecked();
					SharedPreferences.Editor ed = mOuter.mPrefs.edit();
					ed.putBoolean(PK_SPLITSCREEN, mOuter.aoSplitScreen);
					ed.commit();
					Logd(2, "SplitScreen button setting mCurrUnchanged false");
					mOuter.mCurrUnchanged = false;
					((ColorMeterActivity)mAct).setupSplit();
				}
			} else if (v == mDone) {
				Logd(1, "Done button clicked");
				dismiss();
			} else if (v == mHelp) {

				Logd(1, "Help button clicked");
				HelpDialog.newHelpDialog("options_dialog.html", mAct, mFrag);
			}
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
		}

		/* SplitFragIf implementation */
		@Override
		public SplitFrag getSplitFrag() {
			return mSFImp;
		}
	}

	/************************************************************/
	/* Debug logging selection and mailing */
	
	public static class DebugDialog extends DialogFragment
		implements
			SplitFragIf,
			View.OnClickListener,
			AdapterView.OnItemSelectedListener {

		/* Debugging */
		private static final String TAG = "DebugDialog";
		private static final int loglev = 0;
		static final private void Logd(int lev, String msgFormat, Object ... args) {
			if (lev <= loglev)
				Log.d(TAG, String.format(msgFormat, args));
		}

		private Fragment mFrag;
		private Activity mAct;
		private AppConfig mOuter;
		private Dialog mDialog;
		private MySpinner mInstLevSel;					// Select which instrument debug level
		private ArrayList<InstDebLevel> mInstLevList;
		private MyArrayAdapter<InstDebLevel> mInstLevSelAA;
		public enum InstDebLevel {
			OFF(0, "Off"),
			L1(1, "1"),
			L2(2, "2"),
			L3(3, "3"),
			L4(4, "4"),
			L5(5, "5"),
			L6(6, "6"),
			L7(7, "7"),
			L8(8, "8"),
			L9(9, "9");

			private final int lev;
			private final String desc;
			InstDebLevel(int plev, String pdesc) {
				lev = plev;
				desc = pdesc;
			}
			private static final InstDebLevel[] vals = values();
			public static final int length = vals.length;
			/**
			 * i must be in the range 0 to length-1.
			 */
			public static InstDebLevel get(int i) {
				return vals[i];
			}

			public int getLevel() {
				return lev;
			}

			/**
			 * An unknown level maps to OFF.
			 */
			public static InstDebLevel fromLev(int plev) {
				for (InstDebLevel candidate : vals) {
					if (candidate.lev == plev)
						return candidate;
				}
				return OFF;
			}

			@Override
			public String toString() {
				return desc;
			}
		}

		private TextView mSize;
		private Button mView;
		private Button mMail;
		private Button mClear;
		private Button mDone;
		private Button mHelp;

		/* A delegate to help with Split/Full frag swaping */
		private SplitFrag mSFImp = new SplitFrag(this);

		/* Constructor */
		public DebugDialog() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Logd(1, "DebugDialog onCreate called");
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			mDialog = super.onCreateDialog(savedInstanceState);
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.setTitle("Debug Logging");
			return mDialog;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view;

			Logd(1, "DebugDialog OnCreateView called");

			// This is the way we force the layout against it's use in a Dialog.
			LayoutInflater custInflater = AutoScaleFactory.getLayoutInflater(inflater, this);
			view = custInflater.inflate(R.layout.appdebug_dialog_lo, container, false);
			AutoScaleFactory.doneLayoutInflator(custInflater);

			if (mOuter == null) {
				Logd(1, "  OnCreateView, null mOuter - giving up");
				return view;
			}

			mInstLevList = new ArrayList<InstDebLevel>();
			int i;
			// The list is built in declaration order, so a spinner position equals the enum
			// ordinal used to select the stored level below.
			for (i = 0; i < InstDebLevel.length; i++) {
				mInstLevList.add(InstDebLevel.get(i));
			}

			/* Setup for selecting Instrument debug levels */
			mInstLevSelAA = new MyArrayAdapter<InstDebLevel>(getActivity(), R.layout.dialog_spinner_item, mInstLevList);
			mInstLevSelAA.setDropDownViewResource(R.layout.dialog_spinner_dropdown_item);
			mInstLevSel = (MySpinner) view.findViewById(R.id.instlevel_sp);
			mInstLevSel.setAdapter(mInstLevSelAA);
			mInstLevSel.setOnItemSelectedEvenIfUnchangedListener(this);			// Allow duplicate selection
			mInstLevSel.setSelection(InstDebLevel.fromLev(mOuter.aoInstDebugLevel).ordinal());

			mView = (Button) view.findViewById(R.id.view_bu);
			mView.setOnClickListener(this);

			mMail = (Button) view.findViewById(R.id.mail_bu);
			mMail.setOnClickListener(this);

			mClear = (Button) view.findViewById(R.id.clear_bu);
			mClear.setOnClickListener(this);

			mSize = (TextView) view.findViewById(R.id.logsize_tx);

			mDone = (Button) view.findViewById(R.id.done_bu);
			mDone.setOnClickListener(this);

			mHelp = (Button) view.findViewById(R.id.help_bu);
			mHelp.setOnClickListener(this);

			String filename = mOuter.mApp.getExternalFilesDir("") + "/log.txt";
			copyLog(filename);
			updateLogSize(filename);

			return view;
		}

		@Override
		public void onResume() {
			super.onResume();

			if (mOuter == null) {
				Logd(1, "  onResume(), null mOuter - giving up");
				dismiss();
				return;
			}	
		}

		/* Setup data links to the outer class */
		public void setOuter(Activity act, Fragment fragment, AppConfig outer) {
			mAct = act;
			mFrag = fragment;
			mOuter = outer;
		}

		/* The user has clicked a button */
		@Override
		public void onClick(View v) {
			String filename = mOuter.mApp.getExternalFilesDir("") + "/log.txt";


			if (v == mView) {
				Logd(1, "View button clicked");
				copyLog(filename);
				updateLogSize(filename);
				HelpDialog.newHelpDialog(filename, mAct, mFrag);
			} else if (v == mMail) {
				Logd(1, "eMail button clicked");
				copyLog(filename);
				updateLogSize(filename);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "debug.logs@vendor.example" });

				/* Get the manufacturer and model */
				String manufacturer = Build.MANUFACTURER;
				String model = Build.MODEL;
				// The manufacturer is prefixed unless the model name already starts with it.
				if (!model.startsWith(manufacturer)) {
					model = manufacturer + " " + model;
				}

				/* Get the version of the app */
				PackageManager packageManager = mAct.getPackageManager();
				String packageName = mAct.getPackageName();
				String versionName = "not available";
				try {
					versionName = packageManager.getPackageInfo(packageName,0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					Logd(1, "failed to get versionName");
				}
			
				/* Note the date we generated this */
				String date = DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis()));			
				
				String info = "Device: " + model + "\n"
						+ "Android Version: " + Build.VERSION.RELEASE
						+ "\n" + "Package: " + packageName + "\n" + "Version: "
						+ versionName + "\n" + "LogDate: " + date + "\n"
						+ "InstDebugLevel: " + mOuter.aoInstDebugLevel + "\n";

				intent.putExtra(Intent.EXTRA_SUBJECT, "ColorMeter Debug Log - " + date);
				intent.putExtra(Intent.EXTRA_TEXT, info);

				/* On Nougat and newer use FileProvider */
				Uri contentUri;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					contentUri = Uri.parse("file://"+filename);
				} else {
					contentUri = FileProvider.getUriForFile(mOuter.mApp, CMA.packageName + ".fileprovider", new File(filename));
				}
				intent.putExtra(Intent.EXTRA_STREAM, contentUri);
		
				mAct.startActivity(Intent.createChooser(intent, "Send mail..."));

			} else if (v == mClear) {
				Logd(1, "Clear Log button clicked");
				boolean res;
				String cmdline;

				File file = new File(filename);
				// Removes the saved file and empties the system log buffer, so the next dump
				// starts fresh.
				res = file.delete();
				Logd(1, "delete '%s' returned %b", filename, res);
				cmdline = "logcat -c";

				int xcode = 0;
				Logd(1, "clear log about to '%s'", cmdline);
				try {
					Process process = Runtime.getRuntime().exec(cmdline);
					xcode = process.waitFor();
				} catch (IOException e) {
					Logd(1, "clear log got IOExceptio");
				} catch (InterruptedException e) {
					Logd(1, "clear log got InterruptedException");
				}
				if (xcode != 0) {
					Logd(1, "clear log got exit code %d", xcode);
				}
				updateLogSize(filename);

			} else if (v == mDone) {
				Logd(1, "Done button clicked");
				dismiss();
			} else if (v == mHelp) {

				Logd(1, "Done button clicked");
				HelpDialog.newHelpDialog("debug_dialog.html", mAct, mFrag);
			}
		}

		/* The user has selected an item */
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
			Logd(1, "onItemSelected called pos %d", pos);

			if (parent == mInstLevSel) {
				InstDebLevel lev = (InstDebLevel) mInstLevSel.getSelectedItem();
				if (mOuter != null && lev != null)
					mOuter.changeInstDebugLevel(lev.getLevel());
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			Logd(1, "onNothingSelected called");
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
		}

		/* Dump the system log into the given file */
		private void copyLog(String filename) {
			boolean res;
			String cmdline;

			File file = new File(filename);
			res = file.delete();
			Logd(1, "delete '%s' returned %b", filename, res);
			// The file is deleted first so the dump does not append to an older one.
			cmdline = "logcat -d -v time -f" + filename;

			int xcode = 0;
			try {
				Process process = Runtime.getRuntime().exec(cmdline);
				xcode = process.waitFor();
			} catch (IOException e) {
				Logd(1, "copyLog got IOExceptio");
			} catch (InterruptedException e) {
				Logd(1, "copyLog got InterruptedException");
			}
			if (xcode != 0) {
				Logd(1, "copyLog got exit code %d", xcode);
			}
			// When the dump is empty, a marker is written so the viewer and mail still get
			// readable content.
			if (file.length() == 0) {
				String emes =	"\n" +
								"    ####################\n" +
								"        Log is Empty\n" +
								"    ####################\n";
				try {
					/* Setup the stream writer on the file */
					FileOutputStream os = new FileOutputStream(file, true);
					os.write(emes.getBytes());
					os.close();
				} catch (Exception ex) {
					Logd(1, "Appending empty message to logfile failed");
				}
			}
		}

		private void updateLogSize(String filename) {
			File file = new File(filename);
			long length = file.length();
			// Shown in whole KB, truncated. For example, 1500 bytes shows as 1.
			mSize.setText("Log Size " + length/1024 + " k Bytes");
		}

		/* SplitFragIf implementation */
		@Override
		public SplitFrag getSplitFrag() {
			return mSFImp;
		}
	}

	/************************************************************/
	/* Configuration file record */
	public static class Config {
		private final int id;
		private String label;
		private boolean preset;
		private String olabel;

		/**
		 * The id is fixed for the life of the record. The label is the user-visible name and may
		 * change.
		 */
		Config(int pid, String plabel) {
			id = pid;
			label = plabel;
			preset = false;
			olabel = null;
		}

		public int getId() {
			return id;
		}

		public void setLabel(String nlabel) {
			label = nlabel;
		}

		/**
		 * The original preset label is kept apart from the label, so a renamed preset still
		 * matches in restorePresets.
		 */
		public void setPreset(String nolabel) {
			preset = true;
			olabel = nolabel;
		}

		public boolean isPreset() {
			return preset;
		}

		public String getOLabel() {
			return olabel;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/************************************************************/
	/* File copy dialog */
	public static interface FileDialogCallbacks {
		/* Call back to caller when Save/Load File completed */
		void onFileDialogCallback(Boolean exp, String fpath, int id);
	}

	public static class FileDialog extends DialogFragment
		implements
			SplitFragIf,
			View.OnClickListener,
			AdapterView.OnItemClickListener,
			TextView.OnEditorActionListener {

		/* Debugging */
		private static final String TAG = "fileDialog";
		private static final int loglev = 0;
		static final private void Logd(int lev, String msgFormat, Object ... args) {
			if (lev <= loglev)
				Log.d(TAG, String.format(msgFormat, args));
		}

		private Fragment mFrag;
		private Activity mAct;
		private AppConfig mOuter;
		private View mView;
		private Dialog mDialog;

		private Boolean mExport = false;
		private String mDirname;
		private String mFilename;
		private String mExt;
		private int mId;

		private TextView mDir;					// Directory being shown
		private ListView mFileSel;				// File list to select
		private MyArrayAdapter<String> mFileSelAA;
		private ArrayList<String> mSelList;
		private TextView mAnFname;				// Answer Filename lable
		private EditText mFileEdit;				// Answer Filename
		private Button mCancel;					// Cancel button
		private Button mDone;					// Done button
		private Button mHelp;					// Help button

		/* A delegate to help with Split/Full frag swaping */
		private SplitFrag mSFImp = new SplitFrag(this);

		private FileDialogCallbacks mCBack;		// Calling object

		/* Constructor */
		public FileDialog() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Logd(1, "FileDialog onCreate called");
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			mDialog = super.onCreateDialog(savedInstanceState);
			mDialog.setCanceledOnTouchOutside(true);
			if (mExport)
				mDialog.setTitle("Export Configuration to File");
			else
				mDialog.setTitle("Import Configuration from File");
			return mDialog;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			Logd(1, "FileDialog OnCreateView called");

			// This is the way we force the layout against it's use in a Dialog.
			LayoutInflater custInflater = AutoScaleFactory.getLayoutInflater(inflater, this);
			mView = custInflater.inflate(R.layout.appconfig_file_lo, container, false);
			AutoScaleFactory.doneLayoutInflator(custInflater);

			if (mOuter == null || mDirname == null) {
				Logd(1, "  OnCreateView, null mOuter - giving up");
				return mView;
			}

			mDir = (TextView) mView.findViewById(R.id.dir_tx);
			mDir.setText(mDirname);

			/* Create the directory list */
			mSelList = new ArrayList<String>();
			File f = new File(mDirname);
			if (f != null) {
				String files[] = f.list();
				if (files != null) {
					for (int i = 0; i < files.length; ++i) {
						// Only names with the extension are listed, shown without it. For example,
						// "Lab.cmc.xml" shows as "Lab".
						if (files[i].endsWith(mExt))			// We only want certain sort of files
							mSelList.add(files[i].substring(0, files[i].length() - mExt.length()));
					}
				}
			}

			/* Setup for selecting file */
			mFileSelAA = new MyArrayAdapter<String>(getActivity(), R.layout.dialog_spinner_item, mSelList);
			mFileSel = (ListView) mView.findViewById(R.id.files_lv);
			mFileSel.setAdapter(mFileSelAA);
			mFileSel.setOnItemClickListener(this);			// Allow selection of existing files

			mAnFname = (TextView) mView.findViewById(R.id.TextView03);

			mFileEdit = (EditText) mView.findViewById(R.id.filename_ed);
			mFileEdit.setText(mFilename);

			if (mExport) {
				mAnFname.setText("Save to File:");
				mFileEdit.setOnEditorActionListener(this);
				mFileEdit.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			} else {
				// For import, the name can only be set by picking from the list.
				mAnFname.setText("Load from File:");
				/* Make it clear that field can't be edited */
				mFileEdit.setClickable(false);
				mFileEdit.setCursorVisible(false);
				mFileEdit.setFocusable(false);
				mFileEdit.setFocusableInTouchMode(false);
			}

			/* Set callback for keyboard up */
			mFileEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						Logd(1, "============onFocusChange adjusting layout up");
						((ColorMeterActivity)mAct).adjustLayoutUp(true);
					}
				}
			});

			mCancel = (Button) mView.findViewById(R.id.cancel_bu);
			mCancel.setOnClickListener(this);

			mDone = (Button) mView.findViewById(R.id.done_bu);
			mDone.setOnClickListener(this);

			mHelp = (Button) mView.findViewById(R.id.help_bu);
			mHelp.setOnClickListener(this);

			if (mExport)
				mDone.setText("Export");
			else
				mDone.setText("Import");

			HelpDialog.renewHelpDialog(mAct, mFrag);

			return mView;
		}

		@Override
		public void onResume() {
			super.onResume();

			if (mOuter == null) {
				Logd(1, "  onResume(), null mOuter - giving up");
				dismiss();
				return;
			}	
		}

		/* Setup data links to the outer class */
		public void setOuter(Activity act, Fragment fragment, AppConfig outer, FileDialogCallbacks cback, boolean export, String dname, String fname, String ext, int id) {
			mAct = act;
			mFrag = fragment;
			mOuter = outer;
			mCBack = cback;
			mExport = export;
			mDirname = dname;
			mFilename = fname;
			mExt = ext;
			mId = id;
		}

		/* The user has selected an item */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			Logd(1, "onItemClick called pos %d", pos);
			if (pos < 0 || pos >= mSelList.size())
				return;
			mFileEdit.setText(mSelList.get(pos));
		}

		/* The user has clicked a button */
		@Override
		public void onClick(View v) {
			if (v == mCancel) {
				Logd(1, "Cancel button clicked");
				dismiss();
			} else if (v == mDone) {
				Logd(1, "Done button clicked");
				doCallback();
				dismiss();
			} else if (v == mHelp) {

				Logd(1, "Help button clicked");
				if (mExport) {
					HelpDialog.newHelpDialog("config_export_dialog.html", mAct, mFrag);
				} else {
					HelpDialog.newHelpDialog("config_import_dialog.html", mAct, mFrag);
				}
			}
		}

		/* The user has hit "done" on a keyboard */
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			Logd(1, "onEditorAction called, action %d", actionId);
			String txt = mFileEdit.getText().toString();
			if (actionId == EditorInfo.IME_ACTION_DONE && txt.length() > 0) {
				Logd(1, "done key was pressed");
				doCallback();
				dismiss();
			}
			return true;
		}

		private void doCallback() {
			mFilename = mFileEdit.getText().toString();
			if (mCBack != null) {
				// Rebuilds the full path from the folder, the name and the extension.
				mCBack.onFileDialogCallback(mExport, mDirname + "/" + mFilename + mExt, mId);
			}
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
		}
		/* SplitFragIf implementation */
		@Override
		public SplitFrag getSplitFrag() {
			return mSFImp;
		}
	}

}
