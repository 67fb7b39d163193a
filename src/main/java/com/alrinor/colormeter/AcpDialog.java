package com.alrinor.colormeter;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/*
 * This class handles several kinds of dialog :
 *
 * 1) User license and E.U.L.A. notice, with a license check.
 *
 * 2) Demo notices.
 *
 * 3) License, installation, system compatibility and internal error notices.
 */

public class AcpDialog extends DialogFragment 
implements SplitFragIf, View.OnClickListener, AcpLicense.LicenseCheckResult {
	private static final String TAG = "AcpDialog";
	// Logging level
	private final static int loglev = 0;
	/**
	 * Messages above loglev are dropped, so with loglev 0 every level-1 call in this class is
	 * silent.
	 */
	private final static void Logd(int lev, String msgFormat, Object ... args) {
		if (lev <= loglev) {
			Log.d(TAG, String.format(msgFormat, args));
		}
	}


	// Callback to call once the check has completed
	public interface LicenseCheckContinue {
		void continueLCheck(int demo);
		// 0 continue normally
		// 1 exit
	}
	private LicenseCheckContinue callback = null;

	/* Archived widgets state */
	/*  Dialog mode */
	private int mode = FIRSTRUN;

	/**
	 * Modes FIRSTRUN to DEMOTOSVY build the EULA or demo screens. INVALID and above build notice
	 * screens whose only button is Exit.
	 */
	public final static int FIRSTRUN = 0;
	// Show EULA when the first run of a version of the app that is after FIRSTRUN
	public final static int SHOWEULA = 1;
	// The Demo is finished
	public final static int DEMOTO  = 2;
	// ditto, but with a link to the feedback survey
	public final static int DEMOTOSVY  = 3;
	// The default license is invalid.
	public final static int INVALID = 4;
	// Time out on a timed license, so no longer valid
	public final static int TIMEOUT = 5;
	// Installation tamper detected
	public final static int TAMPER = 6;
	// System compat problem
	public final static int SYSCOMPAT = 7;
	// Internal error
	public final static int ASSERT = 8;

	/*  E.U.L.A. */
	private static boolean eula_read = false;		// GLOBAL EULA has been read
	private static String eula = null;				// GLOBAL EULA text
	private static String eula_v = null;			// GLOBAL Extracted version

	/* License check state */
	private int lstate = 3;

	/* UI state */
	private Boolean expanded = false;
	private Boolean agreed = false;

	private TextView mText;
	private Button mExpand;
	private TextView mEULA;
	private CheckBox mAgree;
	private Button mQuit;
	private Button mContinue;

	private Activity mAct;					// Calling parent
	private CMA mApp;
	private AppConfig mConf;
	private Dialog mDialog;

	/* Set to true once onCreateView has been called */
	private Boolean mInited = false;

	/* Split fragment interface implementation */
	private SplitFrag mSFImp = new SplitFrag(this);

	private int getMode() {
		return mode;
	}

	// Create a new AcpDialog.
	// return the new AppDialog fragment.
	static AcpDialog newAcpDialog(CMA papp,
	                              Activity pact, Fragment pfrag, LicenseCheckContinue pcback
	                              , int pmode) {
		Logd(1, "newAcpDialog - mode %d", pmode);

		FragmentManager mgr = pact.getFragmentManager();

		// Remove any old AcpDialogs
		FragmentTransaction trans = mgr.beginTransaction();
		// At most one AcpDialog is kept under this tag, because the old one is removed in the same
		// transaction that adds the new one.
		AcpDialog prev = (AcpDialog)mgr.findFragmentByTag("AcpDialog");

		if (prev != null) {
			Logd(1, "  removing previous AcpDialog fragment");
			trans.remove(prev);
		}

		AcpDialog acpdp = new AcpDialog();
		acpdp.setShowsDialog(true);
		// onCreateView and onClick dereference mConf and mAct, so they are set before the dialog
		// is shown.
		acpdp.setOuter(papp, papp.mConfig, pact, pcback, pmode);
		acpdp.setTargetFragment(pfrag, 0);

		// show() adds the fragment to the transaction and commits it, which also applies the
		// removal above.
		acpdp.show(trans, "AcpDialog");

		return acpdp;
	}

	// Re-new an exisiting dialog, for a new MainFrag after configuration change.
	// return the new AppDialog fragment.
	static AcpDialog renewAcpDialog(CMA papp, Activity pact, Fragment pfrag, LicenseCheckContinue pcback) {
		Logd(1, "renewAcpDialog");

		FragmentManager mgr = pact.getFragmentManager();

		// Get any old AcpDialogs
		AcpDialog acpdp = (AcpDialog)mgr.findFragmentByTag("AcpDialog");

		// acpdp is null when no fragment is registered under the "AcpDialog" tag.
		if (acpdp != null) {
			acpdp.setShowsDialog(true);
			// A mode of -1 keeps the mode restored in onCreate. The other references are lost when
			// the framework recreates the fragment, and they must be set again before onCreateView
			// or onClick uses them.
			acpdp.setOuter(papp, papp.mConfig, pact, pcback, -1);
			acpdp.setTargetFragment(pfrag, 0);
		}

		// Don't show - all we want here is to give the existing dialog
		// valid references to the app, activity and callback.

		return acpdp;
	}

	/* Split fragment interface implementation */
	@Override
	public SplitFrag getSplitFrag() {
		return mSFImp;
	}

	// Return the EULA version string
	public static String getEula_v(CMA app) {
		if (!eula_read)
			readEula(app);
		
		// This never returns null; an absent Version line or a failed read gives "".
		return (eula_v == null) ? "" : eula_v;
	}

	// Return the EULA text
	public static String getEula(CMA app) {
		if (!eula_read)
			readEula(app);
		
		// This may return null when the asset could not be read.
		return eula;
	}

	// Read the EULA text into a static String, and the version up into eula_v
	// If this fails, eula'll be left null, but this isn't important.
	private static void readEula(CMA app) {
		InputStream is = null;
		try {
			AssetManager am = app.getAssets();
			StringBuilder buf = new StringBuilder();
			String nlstr;

			is = am.open("legal/eula.txt");

			BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			// Read the first line, and then the following lines adding '\n'
			// between.   This avoid adding a newline to the output if the last line
			// of the file is newline terminated. 
			nlstr = "";
			for (int lineno = 1;;lineno++) {
				String line;
				if ((line = in.readLine()) == null)
					break;

				// Only the first four lines are searched for the version, and a later match
				// overwrites an earlier one. substring(8) drops the "Version " prefix, so "Version
				// 2.1" gives "2.1".
				if (lineno <= 4 && line.startsWith("Version ", 0)) {
					eula_v = line.substring(8);
				}

				buf.append(nlstr);
				buf.append(line);
				nlstr = "\n";
			}
			eula = buf.toString();

		} catch (IOException e) {
			Logd(1, "Failed to read asset file 'legal/eula.txt', '%s'", e.toString());
		}
		// eula_read is set even when the read above failed, so a missing asset is not retried
		// until doneEula. It stays false only if close() throws.
		try {
			if (is != null)
				is.close();
			eula_read = true;
		} catch (IOException e) {
			;
		}
	}

	// Done reading EULA
	public static void doneEula() {
		// Clears the cached text so that the next getEula or getEula_v reads the asset again.
		eula_read = false;
		eula = null;
		eula_v = null;
	}


	/* Handle the lifecycle */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logd(1, "AcpDialog onCreate called");

		if (savedInstanceState != null) {
			mode = savedInstanceState.getInt("mode", FIRSTRUN);
			lstate = savedInstanceState.getInt("lstate", 3);
			expanded = savedInstanceState.getBoolean("expanded", false);
			agreed = savedInstanceState.getBoolean("agreed", false);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mDialog = super.onCreateDialog(savedInstanceState);

		// A touch outside the dialog does not close it.
		mDialog.setCanceledOnTouchOutside(false);

		return mDialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys and defaults must match the ones read back in onCreate.
		outState.putInt("mode", mode);
		outState.putInt("lstate", lstate);
		outState.putBoolean("expanded", expanded);
		outState.putBoolean("agreed", agreed);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		Logd(1, "AcpDialog OnCreateView called, mode = %d", mode);

		View view;

		// Auto scale any of the following view creations
		LayoutInflater ninflater = AutoScaleFactory.getLayoutInflater(inflater, this);

		view = ninflater.inflate(R.layout.disclaimer_dialog_lo, container, false);
		AutoScaleFactory.doneLayoutInflator(ninflater);

		mText = (TextView) view.findViewById(R.id.discl_tx);
			
		mExpand = (Button) view.findViewById(R.id.expand_bu);
		mExpand.setOnClickListener(this);
			
		mEULA = (TextView) view.findViewById(R.id.eula_tx);

		mAgree = (CheckBox) view.findViewById(R.id.i_agree_cb);
		mAgree.setOnClickListener(this);
			
		mQuit = (Button) view.findViewById(R.id.retryquit_bu);
		mQuit.setOnClickListener(this);

		mContinue = (Button) view.findViewById(R.id.continue_bu);
		mContinue.setOnClickListener(this);

        // Non-license configuration
        if (mode == FIRSTRUN
          || mode == SHOWEULA
          || mode == DEMOTO
          || mode == DEMOTOSVY) {

			if (mConf.aoIsDemo) {
				if (mode == FIRSTRUN) {
					mDialog.setTitle("Welcome");
					mText.setText(R.string.demointro);
					mContinue.setText("Continue");
					mQuit.setVisibility(View.GONE);
					mContinue.setText("Continue");
					mQuit.setVisibility(View.GONE);

				} else {
					mDialog.setTitle("Demo has finished");

					mQuit.setText("Exit");
					if (mode == DEMOTOSVY) {
						mText.setText(R.string.demodonesurvey);
						mContinue.setText("Provide Feedback");
					} else {
						mText.setText(R.string.demodone);
						mContinue.setVisibility(View.GONE);
					}
				}

			} else {
				if (mode == FIRSTRUN) {
					mDialog.setTitle("Welcome");
				} else {
					mDialog.setTitle("EULA has changed");
				}

				mText.setText(R.string.disclaimer);
				mExpand.setVisibility(View.VISIBLE);
				mEULA.setText(AcpDialog.getEula(mApp));
				mAgree.setVisibility(View.VISIBLE);

				mQuit.setText("Exit");

				if (mode == FIRSTRUN) {
					mContinue.setText("Check License");
				} else {
					mContinue.setText("Continue");
				}

				// Reapplies the expanded EULA view restored from saved state; nothing collapses it
				// again.
				if (expanded) {
					mText.setVisibility(View.GONE);
					mExpand.setVisibility(View.GONE);
					mEULA.setVisibility(View.VISIBLE);
				}
				// Continue and Exit are never enabled together: the agree box enables one and
				// disables the other, the same rule onClick applies.
				mAgree.setChecked(agreed);
				mContinue.setEnabled(mAgree.isChecked());
				mQuit.setEnabled(!mAgree.isChecked());
			}

		} else {
			int ecode;

			// License problem of some kind.
			ecode = CIL.getdcode();

			// A positive code from CIL.getdcode() overrides the mode. Any value above zero shows
			// the System Compatibility notice, even for INVALID or TAMPER.
			if (ecode <= 0 && mode != SYSCOMPAT) {
				if (mode == INVALID) {
					int lcode = CIL.getscode();
					mDialog.setTitle("License Confirmation");
					String rtext = getResources().getString(R.string.runlicense);
					// %02x pads to at least two hex digits, so 5 gives "0x05" and 0x1a3 gives
					// "0x1a3". A zero code adds no suffix.
					if (lcode != 0)
						rtext += String.format(" (Code 0x%02x)", lcode);
					mText.setText(rtext);
					mQuit.setText("Exit");
					mContinue.setVisibility(View.GONE);

				} else if (mode == TIMEOUT) {
					int lcode = CIL.getscode();
					mDialog.setTitle("License Confirmation");
					String rtext = getResources().getString(R.string.runlicensenc);
					if (lcode != 0)
						rtext += String.format(" (Code 0x%02x)", lcode);
					mText.setText(rtext);
					mQuit.setText("Exit");
					mContinue.setVisibility(View.GONE);

				} else if (mode == TAMPER) {
					ecode = CIL.getdcode();
					mDialog.setTitle("Installation Problem");
					String rtext = getResources().getString(R.string.installerr);
					// Here ecode is at most zero, so the suffix appears only for a negative code,
					// which %x prints in two's complement; for example, -1 gives "0xffffffff".
					if (ecode != 0)
						rtext += String.format(" (Code 0x%02x)", ecode);
					mText.setText(rtext);
					mQuit.setText("Exit");
					mContinue.setVisibility(View.GONE);

				} else {
					ecode = CIL.getdcode();
					mDialog.setTitle("Internal Error");
					String rtext = getResources().getString(R.string.asserterr);
					if (ecode != 0)
						rtext += String.format(" (Code 0x%02x)", ecode);
					mText.setText(rtext);
					mQuit.setText("Exit");
					mContinue.setVisibility(View.GONE);
				}
			} else {
				// Native diagnostics run only for codes 0x80 to 0xff. For SYSCOMPAT with a code of
				// zero or below, the notice still shows, and the code is appended regardless.
				if (ecode >= 0x80 && ecode < 0x100) {
					// Run the native diagnostics for the system compatibility problem
					CIL.syscompdiag();
				}
				mDialog.setTitle("System Compatibility Problem");
				String rtext = getResources().getString(R.string.syscompat);
				rtext += String.format(" (Code 0x%02x)", ecode);
				mText.setText(rtext);
				mQuit.setText("Exit");
				mContinue.setVisibility(View.GONE);
			}
		}

		mInited = true;

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	/* Externally set the needed outer variables */
	public void setOuter(CMA papp, AppConfig pconf,
	                     Activity pact, LicenseCheckContinue pcallback, int pmode) {
		mApp = papp;
		mConf = pconf;
		mAct = pact;
		callback = pcallback;
		if (pmode >= 0)
			mode = pmode;
	}


	/** Handle button or checkbox UI events */
	@Override
	public void onClick(View v) {
		if (mInited) {
			if (v == mExpand) {
				expanded = true;
				mText.setVisibility(View.GONE);
				mExpand.setVisibility(View.GONE);
				mEULA.setVisibility(View.VISIBLE);

			} else if (v == mAgree) {
				agreed = mAgree.isChecked();
				mContinue.setEnabled(agreed);
				mQuit.setEnabled(!agreed);

			} else if (v == mQuit) {
				Logd(1, "Quit button clicked - mode %d, lstate %d", mode, lstate);
				Logd(1, "Exit");
				dismiss();
				((ColorMeterActivity)mAct).doExit();

			} else if (v == mContinue) {
				Logd(1, "Continue button clicked - mode %d, lstate %d", mode, lstate);
				if (mode == DEMOTOSVY) {
					Logd(1, "Feedback button clicked");
					Intent it1 = new Intent(mAct, SurveyActivity.class);
					it1.setAction("Feedback2");
					/* Do it as a new task */
					it1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					             | Intent.FLAG_ACTIVITY_NO_HISTORY
					             | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(it1);
					dismiss();
					// Finish the calling activity
					mAct.finish();

				} else {
					if (!mConf.aoIsDemo && mode != SHOWEULA) {
						// lstate is 3 until the first result arrives. A result of 0 leaves
						// Continue labelled Retry, and clicking it restarts the check here; other
						// values take the exit path below.
						if (mode == FIRSTRUN && (lstate == 3 || lstate == 0)) {
							mDialog.setTitle("License Check");
							mText.setText(R.string.licensecheck);
							mText.setVisibility(View.VISIBLE);
							mExpand.setVisibility(View.GONE);
							mEULA.setVisibility(View.GONE);
							mAgree.setVisibility(View.GONE);
							mQuit.setVisibility(View.GONE);
							// Every button is hidden while the check runs, so the dialog waits for
							// the lchresult callback, which shows Exit again unless the result is
							// 1.
							mContinue.setVisibility(View.GONE);
							AcpLicense r = new AcpLicense(mApp, this);
							r.check();
						} else {
							Logd(1, "Exit");
							// Without a callback, the activity is exited directly instead of
							// reporting 1.
							if (callback != null) {
								callback.continueLCheck(1);
							} else {
								((ColorMeterActivity)mAct).doExit();
							}
							dismiss();
						}
					} else {
						// In demo mode or for SHOWEULA, any callback is told to continue with 0.
						if (callback != null)
							callback.continueLCheck(0);
						dismiss();
					}
				}
			}
		}
	}

    /* Callback for AcpLicense */
	@Override
	public void lchresult(int pstate, int syndrome) {
		Logd(1, "Got license check callback, result %d, syndrome 0x%x", pstate, syndrome);
		lstate = pstate;
		if (lstate == 1) {
			// Next license check in four days
			mApp.next_expire = 96 * 3600 * 1000;
			if (callback != null)
				callback.continueLCheck(0);
			dismiss();
		} else {
			if (lstate == 2) {
				mDialog.setTitle("Not Licensed");
				mText.setText(R.string.licensefail);
				mQuit.setText("Exit");
				mQuit.setEnabled(true);
				mQuit.setVisibility(View.VISIBLE);
				mContinue.setVisibility(View.GONE);

			} else {
				mDialog.setTitle("Check of License failed");
				String rtext = getResources().getString(R.string.licenseretry);
				rtext += String.format(" (Code 0x%02x)", syndrome);
				mText.setText(rtext);
				mQuit.setText("Exit");
				mQuit.setEnabled(true);
				mQuit.setVisibility(View.VISIBLE);
				mContinue.setText("Retry");
				mContinue.setEnabled(true);
				mContinue.setVisibility(View.VISIBLE);
			}
		}
	}
}
