package com.alrinor.colormeter;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ColorMeterActivity extends Activity implements PrefSync {
	
	private static final String TAG = "ColorMeterActivity";
	private static final int loglev = 0;
	/**
	 * Messages are formatted only when lev <= loglev. With loglev 0, every call here at levels 1
	 * and 2 is dropped.
	 */
	private static final void Logd(int lev,  String msgFormat, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	private boolean dirty = false;
	private CMA mApp;
	private SharedPreferences mPrefs;
	private LinearLayout mLayout;
	private FrameLayout mRight;
	private FrameLayout mLeft;
	private boolean mSplit = false;		// Split current main screen
	private boolean mMeasHide = false;	// Measure view is hidden
	private boolean mMeasLand = false;	// Measure is in Landscape mode
	private MeasureFrag mMeasure = null;
	private CalibrateFrag mCalibrate = null;
	private SpecPlotFrag mSpecPlot = null;
	private ChromPlotFrag mChromPlot = null;
	/**
	 * These values match PLOT_NONE, PLOT_CHROM and PLOT_SPEC.
	 */
	private int mPlotType = PLOT_NONE;
	// Preference keys:
	private static final String PK_MEASHIDE = "ActMeasHide";
	private static final String PK_PLOTTYPE = "ActPlotType";
	public static final String PK_FIRSTPAUSE = "FirstPause";	// Used here to control the survey reminder
	public static final String PK_SURVEYSENT = "SurveySent";	// Used here to control the survey reminder
	// Plot type
	private static final int PLOT_NONE = 0;
	private static final int PLOT_CHROM = 1;
	private static final int PLOT_SPEC = 2;

	// Request result
	public static final int REQUEST_ENABLE_BT = 1;
	public static final int REQUEST_TAKE_PHOTO = 2;

	// Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Logd(1, "onCreate()");
 
		// A second launch into an existing task finishes at once. Android then skips onStart,
		// onResume and onPause, so those methods can rely on mApp and mPrefs being set.
		if (!isTaskRoot()) {
			Logd(1," workaround bug 2373, 26658");
		    finish();
			return;
		}

		mApp = (CMA)getApplication();

		mPrefs = getSharedPreferences(mApp.mConfig.aoPrefRoot, Context.MODE_PRIVATE);

		setContentView(R.layout.main_lo);
		mLayout = (LinearLayout)findViewById(R.id.top_ll);
		mRight = (FrameLayout)findViewById(R.id.right_vi);
		mLeft = (FrameLayout)findViewById(R.id.left_vi);
	}

	@Override
	public void onStart() {
		super.onStart(); 
		Logd(1, "onStart()");
		mApp.logReopen();
	}

	/**
	 * Fragment fields do not survive activity recreation, but the FragmentManager keeps the
	 * fragments. The tags looked up here must match those used in every add() call. This runs on
	 * every onResume.
	 */
	public void setupSplit() {
		FragmentManager fm = getFragmentManager();

		Logd(1, "setupSplit()");
		mMeasure = (MeasureFrag)fm.findFragmentByTag("measure");
		if (mMeasure != null) {
			mMeasLand = mMeasure.isLand();
		}
		mCalibrate = (CalibrateFrag)fm.findFragmentByTag("cal");
		mChromPlot = (ChromPlotFrag)fm.findFragmentByTag("chrom");
		mSpecPlot = (SpecPlotFrag)fm.findFragmentByTag("spec");

		// An existing plot fragment decides mPlotType. Only when none exists does the value from
		// restoreConfig cause a plot of that type to be created.
		if (mChromPlot != null) {
			mPlotType = PLOT_CHROM;
		} else if (mSpecPlot != null) {
			mPlotType = PLOT_SPEC;
		}
		// The plot is committed in its own transaction, so the plot fields below already reflect
		// it.
		if (mPlotType == PLOT_CHROM && mChromPlot == null) {
			Logd(2, "Creating a ChromPlot and adding it");
			mChromPlot = new ChromPlotFrag();
			mChromPlot.getSplitFrag().setFragSplit(mSplit ? 0.5f : 1.0f, 1.0f);
			fm.beginTransaction().add(R.id.left_vi, mChromPlot, "chrom").commit();
		} else if (mPlotType == PLOT_SPEC && mSpecPlot == null) {
			Logd(2, "Creating a SpecPlot and adding it");
			mSpecPlot = new SpecPlotFrag();
			mSpecPlot.getSplitFrag().setFragSplit(mSplit ? 0.5f : 1.0f, 1.0f);
			fm.beginTransaction().add(R.id.left_vi, mSpecPlot, "spec").commit();
		}

		// Measure is hidden but there is nothing else to show
		if (mMeasHide == true
		 && mCalibrate == null
		 && mChromPlot == null
		 && mSpecPlot == null) {
		 	// Keeps something on screen. With measure hidden and no calibrate or plot, the screen
		 	// would be empty. Marked dirty so the unhidden state is saved.
		 	Logd(2, "Unhinding Measure since there are no plots to show");
			mMeasHide = false;
			dirty = true;
		}

		// Split only in landscape with split screen enabled, and only when calibrate is present,
		// measure is visible, or no measure exists yet. A plot shown with measure hidden stays
		// full screen.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
		 && mApp.mConfig.aoSplitScreen
		 && (mCalibrate != null
		  || mMeasure == null
		  || mMeasHide == false)
		) {
			// Landscape split screen
 			FragmentTransaction trans = fm.beginTransaction();

			// Must come before createMeasure, which reads mSplit to choose the measure width and
			// orientation.
			setSplit(true);
			mRight.setVisibility(View.VISIBLE);
			mLeft.setVisibility(View.VISIBLE);

// TODO Is part of this necessary if we already have mHidden ????
			createMeasure(trans);
	
			if (mCalibrate != null) {
				// Must follow createMeasure, because the new CalibrateFrag copies its split from
				// mMeasure and hides it.
				impSwitchToCalibrate(trans);
			}

			Logd(2, "About to commit split screen changes");
			trans.commit();

		} else {
		 	FragmentTransaction trans = fm.beginTransaction();

			// Replace or reset main view any views lurking in left or right frames
			setSplit(false);

			// The plot fragments are dropped but mPlotType is left as is, so a later setupSplit
			// with no plot fragment recreates a plot of that type.
			if (mCalibrate != null || mMeasHide == false) {
				if (mChromPlot != null) {
					Logd(2, "Removing mChromPlot from left container");
					if (trans == null)
						trans = fm.beginTransaction();
					trans.remove(mChromPlot);
					mChromPlot = null;
				}
				if (mSpecPlot != null) {
					Logd(2, "Removing mSpecPlot from left container");
					if (trans == null)
						trans = fm.beginTransaction();
					trans.remove(mSpecPlot);
					mSpecPlot = null;
				}
				mLeft.setVisibility(View.GONE);
				mRight.setVisibility(View.VISIBLE);

				createMeasure(trans);

				if (mCalibrate != null) {
					impSwitchToCalibrate(trans);
				}

			} else {
				// How did this happen ???
				mLeft.setVisibility(View.VISIBLE);
				// Plot-only screen. createMeasure still ensures a measure fragment exists, added
				// or kept hidden because mMeasHide is true.
				mRight.setVisibility(View.GONE);
				createMeasure(trans);
			}

			Logd(2, "About to commit single screen changes");
			trans.commit();
		}
	}

	/**
	 * Measure is laid out landscape only when not split and not portrait. The existing fragment is
	 * reused when that matches; otherwise it is replaced with state carried over. The caller
	 * commits trans.
	 */
	private void createMeasure(FragmentTransaction trans) {

		boolean newMeasLand;
		newMeasLand =
		  (!mSplit
		  && (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT));

		newMeasLand = mSplit ? false : newMeasLand;

		// TODO Is part of this necessary if we already have mHidden ????

		Logd(2, "createMeasure, newMeasLand = %b, currentMeasLand = %b", newMeasLand, mMeasLand);

		if (mMeasure != null && newMeasLand == mMeasLand) {
			// Same measurement view as we had and hopefully right size & position
			if (mMeasHide == true && !mMeasure.isHidden()) {
				Logd(2, "Re-hiding mMeasure");
				trans.hide(mMeasure);
			}

		} else {
			// We don't have an appropriate measure fragment
			Logd(2, "Creating/Replacing Measure with new other orientation or sized one, hide = %b", mMeasHide);
			mMeasLand = newMeasLand;
			MeasureFrag newMeasure = new MeasureFrag();
			newMeasure.getSplitFrag().setFragSplit(mSplit ? 0.5f : 1.0f, 1.0f);
			// The new fragment receives the launch intent's extras as its arguments.
			newMeasure.setArguments(getIntent().getExtras());

			if (mMeasure != null) {
				// State must be copied before the old fragment is removed and marked removed.
				newMeasure.transferState(mMeasure);	// before we destroy it
				trans.remove(mMeasure);
				mMeasure.setRemoved();
				Logd(2, "Set mMeasure with mLayoutLandscape %b to removed", mMeasure.getSplitFrag().mLayoutLandscape);
			}
			mMeasure = newMeasure;

			trans.add(R.id.right_vi, mMeasure, "measure");
			Logd(2, "Set mMeasure to %s", mMeasure == null ? "Null!" : "Not Null");
			if (mMeasHide == true) {
				Logd(2, "Hiding new mMeasure");
				trans.hide(mMeasure);
			}
		}
	}

	public boolean isSplit() {
		return mSplit;
	}

	/**
	 * Width fraction is 0.5 when split and 1.0 otherwise; height is always 1.0. This touches only
	 * existing fragments; new ones set their width when created.
	 */
	private void setSplit(boolean nsplit) {
		mSplit = nsplit;
		float spf = mSplit ? 0.5f : 1.0f;;
		Logd(2, "setting split = %b, width = %f", mSplit, spf);

		if (mCalibrate != null)
			mCalibrate.getSplitFrag().setFragSplit(spf, 1.0f);
		if (mMeasure != null)
			mMeasure.getSplitFrag().setFragSplit(spf, 1.0f);
		if (mChromPlot != null)
			mChromPlot.getSplitFrag().setFragSplit(spf, 1.0f);
		if (mSpecPlot != null)
			mSpecPlot.getSplitFrag().setFragSplit(spf, 1.0f);
	}

	public boolean isMeasLand() {
		return mMeasLand;
	}

	@Override
	public void onResume() {
		super.onResume();
		Intent intent = getIntent();
		String action = intent.getAction();
		Logd(1, "onResume() intent = " + intent + "action: " + action);

		// We're coming to the foreground, so resume scanning
		// & remove the Demo Surevy reminder alarm if set.
		// (If this is a Resume after a screen rotation, the
		// alarm will be set again in the onPause, and we then
		// cancel it.)
		mApp.locStart();
		if (mApp.mConfig.aoIsDemo == true) {
			Intent sintent = new Intent(mApp, SurveyActivity.class);
			sintent.setAction("Reminder2");
			sintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			               | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			// FLAG_NO_CREATE returns null when no matching PendingIntent exists, so there is
			// nothing to cancel. Matching relies on the same class, the action "Reminder2" and
			// request code 0 as in onPause.
			PendingIntent pintent = PendingIntent.getActivity(mApp, 0, sintent, PendingIntent.FLAG_NO_CREATE);
			if (pintent != null) {
				Logd(1, "Cancelling pending Demo Survey reminder Alarm");
				AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				pintent.cancel();
				am.cancel(pintent);
			}
		}

		mApp.mConfig.registerPrefSync(this);
	
		setupSplit();

		if (mApp.mBt != null) {
			mApp.mBt.initBTscans(this);		// Cause measureinst Bluetooth classic discovery
		}
		if (mApp.mBle != null) {
			mApp.mBle.initBLEscans(this, mLayout);		// Cause measureinst Bluetooth LE discovery
		} else {
			// With no BLE, the coarse location refusal is forgotten so a later check may ask
			// again.
			deniedCoarseLocationPerms = false;
		}
		mApp.mInst.scanUSB();			// Cause measureinst USB discovery
 	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Logd(1, "onSaveInstanceState");
	}

	@Override
	public void onPause() {
		super.onPause();
		Logd(1, "onPause with isFinishing() %b", isFinishing());
		if (mApp.mConfig != null) {
			Logd(1, "syncAppConfig called on Activity onPause");
			mApp.mConfig.syncAppConfig();
			mApp.mConfig.deregisterPrefSync(this);
		}
		// We're going to the background, so stop scanning
		// & Start up Demo Survey reminder alarm if needed.
		// The alarm is the safest way to ensure that
		// the reminder Activity is run to start the
		// upload in the background - it runs the reminder
		// even if the ColorMeter app has been totally
		// turned off.
		if (mApp.mConfig.aoIsDemo == true) {
			// isChangingConfigurations() is true across a rotation, where onResume would cancel
			// the alarm straight away.
			if (isChangingConfigurations() == false		// Don't want reminder if just sizing
			 && (mApp.mConfig == null
			  || mApp.mConfig.aoDemoTimeout == false)	// Don't want reminder if Timeout exit
			) {
				if (mPrefs.getBoolean(PK_SURVEYSENT, false) == false) {		// Don't want reminder if survey sent
					// The immediate "Reminder1" survey is started only while PK_FIRSTPAUSE is
					// still false. The alarm below is set on every qualifying pause.
					if (mPrefs.getBoolean(PK_FIRSTPAUSE, false) == false) {
						Logd(1, "Demo first pause");

						Intent intent = new Intent(this, SurveyActivity.class);

						// Prevent re-running whole search chain:
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intent.setAction("Reminder1");

						startActivity(intent);
					}

					// Setup Alarm to start the survey
					Logd(1, "Setting a Demo Survey reminder Alarm");
					Intent sintent = new Intent(mApp, SurveyActivity.class);
					sintent.setAction("Reminder2");
					sintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					               | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					// FLAG_CANCEL_CURRENT replaces any earlier reminder, so at most one is
					// pending.
					PendingIntent pintent = PendingIntent.getActivity(mApp, 0, sintent, PendingIntent.FLAG_CANCEL_CURRENT);
					AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
					// An offset of 0 makes the alarm due at once. RTC_WAKEUP wakes the device to
					// deliver it.
					am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 0, pintent);
				}
			}
		}
		mApp.locStop();
	}

   	@Override
	public void onStop() {
		super.onStop();
		// getChangingConfigurations() is non-zero only while the activity is being destroyed for a
		// configuration change such as a rotation. It is also 0 when the activity merely goes to
		// the background, so exit cleanup runs then too.
		int ch = getChangingConfigurations();
		Logd(1, "onStop with ch 0x%x isFinishing() %b", ch, isFinishing());
		if (ch == 0) {
			// We're definitely going away
			mApp.doExitCleanup();
		}
	}

	public void doExit() {
		Logd(1, "doExit");

		mApp.doExitCleanup();

		overridePendingTransition(0, 0);
		Intent intent = new Intent(this, ExitActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logd(1, "onActivityResult code %d", requestCode);

		if (requestCode == REQUEST_ENABLE_BT) {	
			Logd(1, "onActivityResult got REQUEST_ENABLE_BT with result '%s", resultCode == Activity.RESULT_OK ? "OK" : "No");
			if (mApp.mBt != null) {
				mApp.mBt.userResponded(resultCode == Activity.RESULT_OK ? true : false);
			} else if (mApp.mBle != null) {
				mApp.mBle.userResponded(resultCode == Activity.RESULT_OK ? true : false);
			}
			if (resultCode != Activity.RESULT_OK) {
				mApp.mConfig.setBluetoothRequested(true);		// Can't scan for it now
			}
		}
	}

	// --------------------------- Permission support ------------------------------
	// (Leave this in Activity, like onActivityResult() )
	private Boolean permissionsRequested = false;

	// External storage permission
	private Boolean doExternalStoragePerms = false;
	/**
	 * For each permission, do* marks a request waiting for the open dialog to finish. denied*
	 * remembers a refusal so later checks return false without asking again. requested*View anchors
	 * the rationale toast.
	 */
	private Boolean deniedExternalStoragePerms = false;
	private View requestedExternalStorageView = null;

	// Coarse Location permission
	private Boolean doCoarseLocationPerms = false;
	private Boolean doneCoarseLocationPerms = false;
	private View requestedCoarseLocationView = null;
	private Boolean deniedCoarseLocationPerms = false;

	// Fine Location permission
	private Boolean doFineLocationPerms = false;
	private Boolean deniedFineLocationPerms = false;
	private View requestedFineLocationView = null;


	// Check for external storage permissions
	// Return true if it is OK to proceed.
	// If not granted, request it and return false, then trigger
	// invocation of user action again from onRequestPermissionsResult()
	public boolean checkExtStoragePerms(View view) {
		Logd(2, "checkExtStoragePerms called, pallettesInstalled = %b", mApp.mConfig.aoPalettesInstalled);

		// When the permission is already granted, palettes are installed once if not yet done, and
		// true is returned.
		if (CMA.mAc.checkSelfPermission(mApp, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		                                                      == PackageManager.PERMISSION_GRANTED) {
			Logd(2, "checkExtStoragePerms returning Granted");
			if (mApp.mConfig.aoPalettesInstalled == false) {
				mApp.mConfig.installPalettes();	// Should probably do this elsewhere
			}
		} else if (deniedExternalStoragePerms != false) {
			Logd(2, "checkExtStoragePerms was previously denied");
			return false;
		} else if (permissionsRequested != false) {
			doExternalStoragePerms = true;
			return false;
		} else {
			// The view is kept only to show the rationale toast.
			permissionsRequested = true;
			requestedExternalStorageView = view;
			doRequestExtStoragePerms();
			return false;
		}
		return true;
	}
	/**
	 * The rationale toast is posted and rechecks the window token when it runs, since the view may
	 * have detached by then. The do* flag is cleared before asking so the result handler does not
	 * queue it again.
	 */
	private void doRequestExtStoragePerms() {
		if (CMA.mAc.shouldShowRequestPermissionRationale(this,
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			if (requestedExternalStorageView != null
			 && requestedExternalStorageView.getWindowToken() != null) {
				requestedExternalStorageView.post(new Runnable(){
					@Override
					public void run() {
						if (requestedExternalStorageView.getWindowToken() != null)
							Toasti.makeText(requestedExternalStorageView,
							 "Require External Storage Permission to Load and Save Instrument calibrations, Import & Export Configurations, and Import Color Palettes",
							 Toasti.LENGTH_LONG).show();
					}
				});
			}
		}
		Logd(2, "checkExtStoragePerms calling ask");

		doExternalStoragePerms = false;
		String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		// This request code must match the branch in onRequestPermissionsResult. The same rule
		// applies to the other two request codes.
		CMA.mAc.requestPermissions(this, perms, 0x000A40B7);
	}

	// Check for coarse location permission
	// Return true if it is granted.
	// If not granted, request it and return false, then trigger
	// invocation of user action again from onRequestPermissionsResult()
	public boolean checkCoarseLocationPerms(View view) {
		Logd(2, "checkCoarseLocationPerms called");
		if (CMA.mAc.checkSelfPermission(mApp, Manifest.permission.ACCESS_COARSE_LOCATION)
                                                          == PackageManager.PERMISSION_GRANTED) {
			// Only coarse location clears its denied flag on a granted check.
			deniedCoarseLocationPerms = false;
			Logd(2, "checkCoarseLocationPerms returning Granted");
		} else if (deniedCoarseLocationPerms != false) {
			Logd(2, "checkCoarseLocationPerms was previously denied");
			return false;
		} else if (permissionsRequested != false) {
			doCoarseLocationPerms = true;
			return false;
		} else {
			permissionsRequested = true;
			requestedCoarseLocationView = view;
			doRequestCoarseLocationPerms();
			return false;
		}
		return true;
	}
	private void doRequestCoarseLocationPerms() {
		if (CMA.mAc.shouldShowRequestPermissionRationale(this,
                                                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
			if (requestedCoarseLocationView != null
			 && requestedCoarseLocationView.getWindowToken() != null) {
				requestedCoarseLocationView.post(new Runnable(){
					@Override
					public void run() {
						if (requestedCoarseLocationView.getWindowToken() != null)
							Toasti.makeText(requestedCoarseLocationView, "Require Coarse Location to connect to Bluetooth LE devices", Toasti.LENGTH_LONG).show();
					}
				});
			}
		}
		Logd(2, "checkCoarseLocationPerms calling ask");
		String[] perms = { Manifest.permission.ACCESS_COARSE_LOCATION };
		doCoarseLocationPerms = false;
		CMA.mAc.requestPermissions(this, perms, 0x000E83E8);
	}
	/**
	 * Lets the next checkCoarseLocationPerms show the system dialog again.
	 */
	public void resetCoarseLocationPermsDenied() {
		Logd(2, "resetCoarseLocationPermsDenied called");
		deniedCoarseLocationPerms = false;
	}

	// Check for fine location permission
	// Return true if it is granted.
	// If not granted, request it and return false, then trigger
	// invocation of user action again from onRequestPermissionsResult()
	public boolean checkFineLocationPerms(View view) {
		Logd(2, "checkFineLocationPerms called");

		if (CMA.mAc.checkSelfPermission(mApp, Manifest.permission.ACCESS_FINE_LOCATION)
                                                          == PackageManager.PERMISSION_GRANTED) {
			Logd(2, "checkFineLocationPerms returning Granted");
		} else if (deniedFineLocationPerms != false) {
			Logd(2, "checkFineLocationPerms was previously denied");
			return false;
		} else if (permissionsRequested != false) {
			doFineLocationPerms = true;
			return false;
		} else {
			permissionsRequested = true;
			requestedFineLocationView = view;
			doRequestFineLocationPerms();
			return false;
		}
		return true;
	}
	private void doRequestFineLocationPerms() {
		if (CMA.mAc.shouldShowRequestPermissionRationale(this,
                                                            Manifest.permission.ACCESS_FINE_LOCATION)) {
			if (requestedFineLocationView != null
			 && requestedFineLocationView.getWindowToken() != null) {
				requestedFineLocationView.post(new Runnable(){
					@Override
					public void run() {
						if (requestedFineLocationView.getWindowToken() != null)
							Toasti.makeText(requestedFineLocationView, "Require Fine Location to log Measurement location", Toasti.LENGTH_LONG).show();
					}
				});
			}
		}
		Logd(2, "checkFineLocationPerms calling ask");
		String[] perms = { Manifest.permission.ACCESS_FINE_LOCATION };
		doFineLocationPerms = false;
		CMA.mAc.requestPermissions(this, perms, 0x000E83E9);
	}

	// Once the user has been asked a permission question, this is called.
	// If the permission is granted, subsequent checks in checkXXXXPerms(),
	// cause it to return true.
	@Override
	public void onRequestPermissionsResult(int code,
                     String[] permissions, int[] grantResults) {
		Logd(1, "onRequestPermissionsResult code %d", code);
		// An empty grantResults, which happens when the request is interrupted, changes no denied
		// flag but still moves on to any waiting request.
		for (int i = 0; i < grantResults.length; i++) {
			boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED ? true : false;
			Logd(1, " perm '%s' result %s", permissions[i], granted ? "Granted" : "Denied");
			if (code == 0x000A40B7) {
				deniedExternalStoragePerms = granted ? false : true;
				if (granted != false
				 && mApp.mConfig.aoPalettesInstalled == false) {
					Logd(1, " granted and installing pallettes");
					mApp.mConfig.installPalettes();	// Should probably do this elsewhere
				}
			} else if (code == 0x000E83E8) {
				deniedCoarseLocationPerms = granted ? false : true;
			} else if (code == 0x000E83E9) {
				deniedFineLocationPerms = granted ? false : true;
			}
		}

		// If other requests are in iteration, ask next one.
		if (doExternalStoragePerms != false) {
			doRequestExtStoragePerms();
		} else if (doCoarseLocationPerms != false) {
			doRequestCoarseLocationPerms();
		} else if (doFineLocationPerms != false) {
			doRequestFineLocationPerms();
		} else
			permissionsRequested = false;
	}
	// --------------------------- end Permission support ------------------------------

    /* -------- Reset, Save/restore, sync and activate configuration ----------- */
	public static void clearConfig(SharedPreferences prefs) {
	}
	public static void copyConfig(SharedPreferences prefs, String dst, String src) {
		Logd(1, "saveConfig");
	}
	@Override
	public void syncConfig() {
		Logd(1, "syncConfig dirty = %b", dirty);
		// Writes only when plot type or hidden state changed. commit() writes synchronously.
		if (dirty) {
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putInt(PK_PLOTTYPE, mPlotType);
			ed.putBoolean(PK_MEASHIDE, mMeasHide);
			ed.commit();
			dirty = false;
		}
	}
	@Override
	public void restoreConfig() {
		// Defaults are no plot and measure visible.
		mPlotType = mPrefs.getInt(PK_PLOTTYPE, PLOT_NONE);
		mMeasHide = mPrefs.getBoolean(PK_MEASHIDE, false);
		dirty = false;
		Logd(1, "restoreConfig, restored mPlotType = %d, mMeasHide = %b", mPlotType, mMeasHide);
	}
	@Override
	public void activateConfig() {
		
	}

	/* --------------  Switch main display between calibrate, measure and plots ----------- */

	public void switchToCalibrate() {
		Logd(1, "switchToCalibrate()");
		FragmentManager fm = getFragmentManager();
	 	FragmentTransaction trans = fm.beginTransaction();
		impSwitchToCalibrate(trans);
		trans.commit();
	}

	/**
	 * Always builds a fresh CalibrateFrag, carrying state over from any existing one. mMeasure
	 * must be non-null, since its split is copied and it is hidden. The caller commits trans.
	 */
	private void impSwitchToCalibrate(FragmentTransaction trans) {
		Logd(1, "impSwitchToCalibrate()");
		// Fill new screen area with CalibrateFrag	
		CalibrateFrag newCalibrate = new CalibrateFrag();
		if (mCalibrate != null) {
			Logd(1, " removing existing CalibrateFrag()");
			newCalibrate.transferState(mCalibrate);
			trans.remove(mCalibrate);
		}
		mCalibrate = newCalibrate;
		SplitFrag.copyFragSplit(mCalibrate, mMeasure);
		trans.hide(mMeasure);
		mMeasHide = true;
		dirty = true;
		trans.add(R.id.right_vi, mCalibrate, "cal");
	}

	/**
	 * A first call while split adds the chromaticity plot beside measure. A call when the plot
	 * already exists, or when not split, makes the plot fill the screen with measure hidden. Any
	 * spectral plot is removed.
	 */
	public void switchToChromPlot() {
		boolean isPlot = mChromPlot != null ? true : false;

		FragmentManager fm = getFragmentManager();
	 	FragmentTransaction trans = fm.beginTransaction();

		Logd(1, "switchToChromPlot()");
		if (mSpecPlot != null) {
			Logd(2, "switchToChromPlot: removing existing mSpecPlot");
			trans.remove(mSpecPlot);
			mSpecPlot = null;
		}

		if (mChromPlot == null) {
			Logd(2, "switchToChromPlot: creating mChromPlot");
			mChromPlot = new ChromPlotFrag();
			mChromPlot.getSplitFrag().setFragSplit(mSplit ? 0.5f : 1.0f, 1.0f);
			trans.add(R.id.left_vi, mChromPlot, "chrom");
		}

		if (mSplit == false
		 || isPlot == true) {
		 	Logd(2, "switchToChromPlot: switching to single plot display");
			mRight.setVisibility(View.GONE);
			mLeft.setVisibility(View.VISIBLE);
			trans.hide(mMeasure);
			mMeasHide = true;
			dirty = true;

			// The split is cleared after the plot is added, so the new plot is widened to full
			// screen along with the others.
			if (mSplit == true) {
				setSplit(false);
			}
		}

		trans.commit();

		// Saved only when the plot type actually changes.
		if (mPlotType != PLOT_CHROM)
			dirty = true;
		mPlotType = PLOT_CHROM;
	}
	/**
	 * Mirror of switchToChromPlot for the spectral plot.
	 */
	public void switchToSpecPlot() {
		boolean isPlot = mSpecPlot != null ? true : false;

		FragmentManager fm = getFragmentManager();
	 	FragmentTransaction trans = fm.beginTransaction();

		Logd(1, "switchToSpecPlot()");
		if (mChromPlot != null) {
			Logd(2, "switchToSpecPlot: removing existing mChromPlot");
			trans.remove(mChromPlot);
			mChromPlot = null;
		}

		if (mSpecPlot == null) {
			Logd(2, "switchToSpecPlot: creating mSpecPlot");
			mSpecPlot = new SpecPlotFrag();
			mSpecPlot.getSplitFrag().setFragSplit(mSplit ? 0.5f : 1.0f, 1.0f);
			trans.add(R.id.left_vi, mSpecPlot, "spec");
		}

		if (mSplit == false
		 || isPlot == true) {
		 	Logd(2, "switchToSpecPlot: switching to single plot display");
			mRight.setVisibility(View.GONE);
			mLeft.setVisibility(View.VISIBLE);
			trans.hide(mMeasure);
			mMeasHide = true;
			dirty = true;

			if (mSplit == true) {
				setSplit(false);
			}
		}

		trans.commit();

		if (mPlotType != PLOT_SPEC)
			dirty = true;
		mPlotType = PLOT_SPEC;
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getFragmentManager();

		Logd(1, "onBackPressed, mMeasure = %s, mMeasHide = %b",
		 mMeasure == null ? "Null" : "Not Null", mMeasHide);

		// Back while measure is hidden returns to measure instead of leaving. Calibrate is closed
		// first. Otherwise in landscape split the plot is kept beside measure; otherwise plots are
		// removed and the plot type reset to none.
		if (mMeasure != null
		&& mMeasHide == true) {
		 	FragmentTransaction trans = fm.beginTransaction();

			Logd(2, "measure is hidden - must be cal or plot");

			// Measure view was only hidden, return to it.
			if (mCalibrate != null) {
				Logd(2, "onBackPressed: removing calibrate");
				mApp.mInst.abort_cal_sequence();
				trans.remove(mCalibrate);
				mCalibrate = null;
			} else if (mApp.mConfig.aoSplitScreen
			 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// createMeasure runs while mMeasHide is still true, so any new measure is added
				// hidden and then shown below in the same transaction.
				Logd(2, "Restoring split screen");

				// Make sure we are showing split again.
				setSplit(true);
				mLeft.setVisibility(View.VISIBLE);
				mRight.setVisibility(View.VISIBLE);

				createMeasure(trans);
			} else {
				if (mChromPlot != null) {
					Logd(2, "Removing mChromPlot from left container");
					trans.remove(mChromPlot);
					mChromPlot = null;
				}
				if (mSpecPlot != null) {
					Logd(2, "Removing mSpecPlot from left container");
					trans.remove(mSpecPlot);
					mSpecPlot = null;
				}
				mLeft.setVisibility(View.GONE);
				mRight.setVisibility(View.VISIBLE);
				if (mPlotType != PLOT_NONE)
					dirty = true;
				mPlotType = PLOT_NONE;
			}
			Logd(2, "Showing mMeasure");
			if (mMeasHide == true) {
				trans.show(mMeasure);
				mMeasHide = false;
				dirty = true;
			}
			trans.commit();

			mLayout.invalidate();	// Encourage rendering to update
			
		} else {
			Logd(1, "mMeasure = %s, mMeasHide = %b", mMeasure == null ? "Null" : "Not Null", mMeasHide);
			Logd(1, "doing super.onBackPressed");
			super.onBackPressed();
		}
	}

	/**
	 * When measure is not hidden this performs the default back action, which leaves the activity.
	 */
	void returnToMeasure() {
		Logd(1, "returnToMeasure");
		onBackPressed();
	}

	public boolean isMeasHidden() {
		return mMeasHide;
	}

	/* Pan the window up so that a focused dialog field stays above the soft keyboard */
	void adjustLayoutUp(boolean up) {
		getWindow().setSoftInputMode(up ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
		                                : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
	}

	/* -------- Display data -------------- */

	public void updateMeasurements() {
		// mMeasure is null until setupSplit has run.
		if (mMeasure != null)
			mMeasure.updateMeasurements();
	}
}
