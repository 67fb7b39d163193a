/*
 * Runs an instrument calibration sequence one step at a time. It shows the instrument's current
 * step result in the UI and moves the sequence on when the user clicks or the instrument reports a
 * change. onResume registers for instrument callbacks and refreshes at once. State and config
 * changes are routed to inst_event, which folds re-entrant calls into a loop around inst_event2.
 * inst_event2 reads the instrument's public fields (ready, busy, step result, step message) to set
 * button labels, visibility and message text, and starts the next step itself at the start and end
 * results. When the instrument is not ready or reaches the idle result, the fragment returns to
 * the measure screen, as Cancel also does.
 */
package com.alrinor.colormeter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

public class CalibrateFrag extends SplitFragment
 implements View.OnClickListener, CIL.InstStateChange,
 AdapterView.OnItemSelectedListener {

	private final static String TAG = "CalibrateFrag";
	/**
	 * With a level of 0, only Logd calls at level 0 or lower are printed; every call in this class
	 * uses level 1 or 2, so none of them print.
	 */
	private final static int loglev = 0;

	/**
	 * The format string is only expanded when the level passes, so suppressed calls skip the
	 * String.format work.
	 */
	private final static void Logd(int lev, String format, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(format, args));
	}

    private ColorMeterActivity mAct;
    private CMA mApp;
    private CIL mInst;

	private Button mCalibrate;
	private Button mSkip;
	private Button mCancel;
	private TextView mStatus;
	private TextView mMessage;

	public CalibrateFrag() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mAct = (ColorMeterActivity)getActivity();

		mApp = (CMA)mAct.getApplication();
		// The instrument object is shared through the application, and this fragment reads and
		// writes its public fields directly.
		mInst = mApp.mInst;

		// The wrapped inflater must be released with doneLayoutInflator after the single inflate
		// call.
		inflater = AutoScaleFactory.getLayoutInflater(inflater, this);
		View v = inflater.inflate(R.layout.calibrate_lo, container, false);
		AutoScaleFactory.doneLayoutInflator(inflater);

		mStatus = (TextView)v.findViewById(R.id.status_tx);

		// Set up the adapter for the measurement mode
		mMeasModeAA = new MyArrayAdapter<CIL.Immode>(
			mAct, R.layout.dialog_spinner_item,
			mInst.mModelist); 
		mMeasModeAA.setDropDownViewResource(R.layout.dialog_spinner_dropdown_item);
		mMeasMode = (MySpinner)v.findViewById(R.id.mmodesel_sp);
		mMeasMode.setAdapter(mMeasModeAA);
		// This listener variant is used so that setting the same position again, as updateSpinner
		// does on each refresh, still reaches onItemSelected.
		mMeasMode.setOnItemSelectedEvenIfUnchangedListener(this);

		mMessage = (TextView)v.findViewById(R.id.cmessage_tx);
		mMessage.setText("");

		mCalibrate = (Button)v.findViewById(R.id.calibrate_bu);
		// Calibrate stays disabled until inst_event2 sees a step result that waits for the user.
		mCalibrate.setEnabled(false);
		mCalibrate.setOnClickListener(this);
		mSkip = (Button)v.findViewById(R.id.skip_bu);
		mSkip.setOnClickListener(this);
		mCancel = (Button)v.findViewById(R.id.cancel_bu);
		mCancel.setOnClickListener(this);

		setHasOptionsMenu(true);
		
		HelpDialog.renewHelpDialog(mAct, this);

		return v;
	}

	/* Transfer state to this fragment from another fragment */
	public void transferState(CalibrateFrag other) {
	}

	/* Save our state to the bundle */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		Logd(1,"onSaveInstanceState() called");
	}


	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		Logd(1,"onCreateOptionsMenu() called");
		inflater.inflate(R.menu.cal_menu, menu);
		mHelp = menu.findItem(R.id.cal_request_help);
	}

	@Override
	public void onResume() {
		super.onResume();
		Logd(1,"onResume - registerCallback");
		mInst.registerCallback(this);
		// Refreshes at once after registering, so any state change made while paused is shown
		// without waiting for a callback.
		inst_event();
	}

	@Override
	public void onPause() {
		super.onPause();
		Logd(1,"onPause - unregisterCallback");
		// Unregistering here stops instrument callbacks from updating views while the fragment is
		// paused.
		mInst.unregisterCallback(this);
	}

	/* ----------------------------- */
	/* Handle asynch instChange callback */
	@Override
	public void instChange(CIL inst, CIL.InstChange chtype) {
		Logd(1,"instChange callback, change "+chtype.toString()
		 +" state "+mInst.mIState.toString());
		// ISTATE and ICONFIG only trigger a refresh. ISWITCH is handled like a press of Calibrate.
		// Any other change type is ignored.
		if (chtype == CIL.InstChange.ISTATE) {
			inst_event(); 
		} else if (chtype == CIL.InstChange.ICONFIG) {
			inst_event(); 
		} else if (chtype == CIL.InstChange.ISWITCH) {
			onClick(mCalibrate); 
		}
	}

	@Override
	public void onClick(View v) {
		Logd(1,"onClick");

		if (v == mCancel) {
			Logd(1,"got Cancel");
			mInst.abort_cal_sequence();
			mAct.returnToMeasure();

		} else if (v == mCalibrate || v == mSkip) {
			Logd(1,"got Calibrate/Skip/Continue - mStepRes = %s"
			       , CIL.csr_toString(mInst.mStepRes)
			);
			// The optional flag in mCalc[0] is set for Skip and cleared for Calibrate before any
			// step runs, so the next step reads the user's choice.
			if (v == mSkip) {
				mInst.mCalc[0] |= CIL.inst_calc_optional_flag;
			} else {
				mInst.mCalc[0] &= ~CIL.inst_calc_optional_flag;
			}

			// At csr_start the user's OK is recorded first. mStepRes is then read again below, so
			// when it is start, config, calib or cont, one step also runs in the same click.
			if (mInst.mStepRes == CIL.csr_start) {
				mInst.ok_calstep();
				Logd(2, " user has OK'd calib");
			}

			if (mInst.mStepRes == CIL.csr_start
			 || mInst.mStepRes == CIL.csr_config
			 || mInst.mStepRes == CIL.csr_calib
			 || mInst.mStepRes == CIL.csr_cont
			) {
				Logd(2, " Continue - do the next step");
				mInst.start_one_calstep();

			} else if (mInst.mStepRes == CIL.csr_error) {
				// On an error the whole sequence is aborted and restarted. It uses the needed
				// calibration type if mCalNeeded is set, otherwise the available type.
				Logd(2, " Retry - abort and restart");
				mCalibrate.setText("Continue");	
				mInst.abort_cal_sequence();
				mInst.start_cal_sequence(mInst.mCalNeeded ? 
				    CIL.inst_calt_needed : CIL.inst_calt_available);
			}
		}
	}

	//// Mode Selection
	private MySpinner		mMeasMode;
	private MyArrayAdapter<CIL.Immode> 	mMeasModeAA;

	/* Mode select callback */
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
		if (parent == mMeasMode) {
			Logd(1,"Got mMeasMode onItemSelected");
			// The spinner's current position is used rather than pos. The message is then
			// refreshed from the step message the instrument now holds.
			mInst.setMeasModeSelection(mMeasMode.getSelectedItemPosition());
			mMessage.setText(mInst.mStepMes[0]);
			Logd(1, "mStepMes = '%s'", mInst.mStepMes[0]);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		Logd(1,"onNothingSelected called");
	}

	private MenuItem mHelp;
	private HelpDialog dialog = null;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logd(1,"onOptionsItemSelected called");

		// Handle item selection
		switch (item.getItemId()) {

		case R.id.cal_request_help:
			Logd(1,"onOptionsItemSelected got cal_request_help");
			HelpDialog.newHelpDialog("calibration_view.html", mAct, this);
			return true;

		default:
			break;
		}
		return false;
	}

	/*
	 * Instrument Display formatting methods
	 */
	private void showStatus() {
		Logd(1,"showStatus");
		// The instrument name is only prefixed when it is not empty.
		if (!"".equals(mInst.mInstName))
			mStatus.setText(mInst.mInstName + " - " + mInst.mIState.toString());
		else
			mStatus.setText(mInst.mIState.toString());

		if (mInst.mReady == false) {
			mMessage.setEnabled(false);
			mMessage.setText("");
		}

		// Cancel is hidden while a calibration is needed, so the user cannot leave a required
		// calibration from this screen.
		if (mInst.mCalNeeded == false) {
			mCancel.setVisibility(View.VISIBLE);
		} else {
			mCancel.setVisibility(View.INVISIBLE);
		}
	}

	private void showCalType() {
		int calt = mInst.mCalt;
		// The needed and available types both show the current measurement mode. An unknown type
		// is shown as hex, so a value of 16 appears as "0x10".
		if (calt == CIL.inst_calt_all) {
			mMessage.setText("Calibrating all available measurement modes");
		} else if (calt == CIL.inst_calt_needed) {
			mMessage.setText("Calibrating mode " 
			  + CIL.getMeasModeDesc(mInst.getMeasMode()));
		} else if (calt == CIL.inst_calt_available) {
			mMessage.setText("Calibrating mode " 
			  + CIL.getMeasModeDesc(mInst.getMeasMode()));
		} else if (calt == CIL.inst_calt_trans_vwhite) {
			mMessage.setText("Calibrating transmissive white ref.");
		} else if (calt == CIL.inst_calt_emis_int_time) {
			mMessage.setText("Calibrating emissive range");
		} else if (calt == CIL.inst_calt_ref_freq) {
			mMessage.setText("Calibrating refresh rate");
		} else {
			mMessage.setText(String.format("Calibrating type 0x%x", calt));
		}
	}

	private void updateSpinner() {
		mMeasModeAA.notifyDataSetChanged();
		int msel = mInst.getMeasSel();
		Logd(1,"updateSpinners: got msel %d", msel);
		// The selection is only applied when it falls inside the adapter's range. A negative msel
		// leaves the spinner unchanged.
		if (msel >= 0 && msel < mMeasMode.getCount()) {
			mMeasMode.setSelection(msel, true);
			Logd(1,"updateSpinners: done setSelection %d", msel);
		}
	}

	/* Handle asynch instrument activity */
	private boolean eventRecurs = false;
	private boolean eventLoop = false;

	/**
	 * If inst_event is entered again while inst_event2 runs, the nested call only sets eventLoop
	 * and returns. The outer loop then runs inst_event2 once more, so any number of nested events
	 * become a single extra pass.
	 */
	private void inst_event() {
		Logd(1,"inst_event: eventLoop = %b",eventLoop);
		if (eventRecurs) {
			eventLoop = true;
			return;
		}
		eventRecurs = true;
		do {
			eventLoop = false;
			inst_event2();
		} while(eventLoop);

		eventRecurs = false;
	}

	void inst_event2() {
		Logd(1,"inst_event2, mReady %b mBusy %b mStepRes %s",
		       mInst.mReady, mInst.mBusy, CIL.csr_toString(mInst.mStepRes));
		// The UI is only driven while the instrument is ready and a sequence is active. Otherwise
		// the fragment leaves for the measure screen.
		if (mInst.mReady == true && mInst.mStepRes != CIL.csr_idle) {
			showStatus();	/* Get instrument status etc. */
			Logd(1,"instrument is in a ready state");
			// While busy, only the calibration type is shown, and Calibrate stays disabled so a
			// step cannot be started twice.
			if (mInst.mBusy) {
				/* Indicate what we're busy doing */
				Logd(1,"instrument is busy, showing cal type");
				showCalType();
				mCalibrate.setEnabled(false);
			} else {
				Logd(1,"instrument is not busy, mStepRes = %s",
				   CIL.csr_toString(mInst.mStepRes));
				updateSpinner();	/* Force adjust UI to configuration */

				// Skip visibility is only updated for results that wait for the user. For any
				// other result it keeps its last setting.
				if (mInst.mStepRes == CIL.csr_config
				    || mInst.mStepRes == CIL.csr_calib
				    || mInst.mStepRes == CIL.csr_cont) {
					if ((mInst.mCalc[0] & CIL.inst_calc_optional_flag) != 0) {
						Logd(2, " Calibration is optional");
						mSkip.setVisibility(View.VISIBLE);
					} else {
						mSkip.setVisibility(View.GONE);
					}
				}

				// A start result is followed at once by one step. If the result is still start
				// afterwards, the prompt and Continue are shown and the method returns, skipping
				// the status refresh at the end.
				if (mInst.mStepRes == CIL.csr_start) {
					Logd(2, " Event - do the next step");
					mInst.start_one_calstep();
					if (mInst.mStepRes == CIL.csr_start) {
						mMessage.setText(mInst.mStepMes[0]);
						mMessage.setEnabled(true);
						mCalibrate.setText("Continue");
						mCalibrate.setEnabled(true);
						return;		// Leave without refreshing the status
					}
				} else if (mInst.mStepRes == CIL.csr_config) {
					Logd(2, " Event - in calib config, wait for user to set config & continue");
					mMessage.setText(mInst.mStepMes[0]);
					mMessage.setEnabled(true);
					mCalibrate.setEnabled(true);
				} else if (mInst.mStepRes == CIL.csr_calib) {
					Logd(2, " Event - in progress, wait for user continue");
					mMessage.setText(mInst.mStepMes[0]);
					mMessage.setEnabled(true);
					mCalibrate.setText("Calibrate");
					mCalibrate.setEnabled(true);
				} else if (mInst.mStepRes == CIL.csr_cont) {
					Logd(2, " Event - need to continue, wait for user continue");
					mMessage.setText(mInst.mStepMes[0]);
					mMessage.setEnabled(true);
					mCalibrate.setText("Continue");
					mCalibrate.setEnabled(true);
				} else if (mInst.mStepRes == CIL.csr_end) {
					// An end result moves on to the next step without any user input.
					Logd(2, " Event - end, do the next step");
					mInst.start_one_calstep();
				} else if (mInst.mStepRes == CIL.csr_error) {
					Logd(2, " Event - error, wait for user continue");
					mMessage.setText(mInst.mStepMes[0]);
					mMessage.setEnabled(true);
					mCalibrate.setText("Retry");
					mCalibrate.setEnabled(true);
				} else {
					Logd(1,"Unhandled mInst.mStepRes %s"
					  , CIL.csr_toString(mInst.mStepRes));
				}

				// Status is read again after the branches, because a step started above may have
				// changed the ready flag, name or needed flag.
				showStatus();	/* Get instrument status etc. */
			}
		} else {
			Logd(1,"calibration is done mREady %b, csr_idle %b - popBack to measure",
			   mInst.mReady, mInst.mStepRes == CIL.csr_idle);
			mAct.returnToMeasure();
		}
	}

}
