/*
 * Hosts a chromaticity plot view and drives an instrument Measure menu item, an options popup and
 * a standard gamut popup around it. onResume registers the fragment for instrument and
 * measurement/reference callbacks and refreshes at once, and onPause unregisters both. Instrument
 * events go through inst_event, which updates the Measure item and reports asynchronous
 * measurement errors, while measurement changes call the plot's update methods. Both PopupWindow
 * inner classes change the plot settings through mOuter.mPlot and clear the fragment's reference
 * to themselves when dismissed. Whether each popup is open is kept in a flag that outlives onPause
 * and is saved with instance state, so onCreateView can reopen it after re-creation.
 */
package com.alrinor.colormeter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

// Chromaticity plot fragment

public class ChromPlotFrag extends SplitFragment implements
	CMA.MeasRefsChange,
	CIL.InstStateChange {

	private static final String TAG = "ChromPlotFrag";
	private static final int loglev = 0;

	private	ColorMeterActivity	mAct;	// Activity
	private	CMA					mApp;	// Application
	private	AppConfig			mConf;	// Global settings
	private	CIL					mInst;	// Instrument connection
	private ViewGroup			mContainer;
	private	int					mContainerId;
	private View				mView;	// Context for operations dialog pop-up
	private OpDialog			mDialog = null;
	/**
	 * True while the options popup should be on screen; onPause keeps it across the dismiss,
	 * onSaveInstanceState saves it, and onCreateView reopens the popup when it is set.
	 */
	private boolean				mDialogActive = false;
	private OpSGams				mSgams = null;
	/**
	 * Same role as mDialogActive, but for the standard gamut popup.
	 */
	private boolean				mSgamsActive = false;
	private	ChromPlot			mPlot;		// The chromaticity plot view
	/**
	 * Filled by getLocationOnScreen as {x, y}; only the y value is used to place the popups.
	 */
	private	int[]				mLoc = new int[2];	// Coords for op dialog

	private HelpDialog			dialog = null;

	/**
	 * Null until onCreateOptionsMenu runs; updateMeasureButton returns early while it is null.
	 */
	private MenuItem			mMeasure = null;

	private MenuItem			mOptions;
	private MenuItem			mHelp;
	private Menu				mMenu;

	/**
	 * Formats and logs only when lev is at most loglev, so with loglev 0 every level 1 and 2 call
	 * here is skipped without formatting.
	 */
	private static final void Logd(
		int lev, String msgFormat, Object ... args
	) {
		if (lev <= loglev) {
			Log.d(TAG, String.format(msgFormat, args));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                      Bundle savedInstanceState) {
	
		Logd(1, "onCreateView, savedInstanceState ? %b",
			(savedInstanceState != null));

		mContainer = container;
		// Kept so getContainerId can report which container holds this fragment.
		mContainerId = container.getId();
	    Logd(1, "onCreateView mContainerId = 0x%x\n", mContainerId);

		mAct = (ColorMeterActivity) getActivity();
		mApp = (CMA) mAct.getApplication();
		mConf = mApp.mConfig;
		mInst = mApp.mInst;

		// Inflate the layout for this fragment
		View view = null;
		// Note inflater is not the same as passed to onCreateOptionsMenu
		LayoutInflater custInflater = AutoScaleFactory.getLayoutInflater(inflater, this);
		view = custInflater.inflate(R.layout.chromplot_lo, container, false);
		AutoScaleFactory.doneLayoutInflator(custInflater);

		mPlot = (ChromPlot)view.findViewById(R.id.chromplot_vw);
		// The plot is given this fragment and the application's measurement values, which
		// measRefsChanged later asks it to redraw.
		mPlot.init(this, mApp.val);

		// Indicate that we have things to add to the Menu (ie. onCreateOptionsMenu)
		setHasOptionsMenu(true);	

		mView = view;	/* Context for showing dialog */

		// The popup flags are restored before the checks below, so a popup that was open when
		// state was saved is opened again.
		if (savedInstanceState != null) {
			mDialogActive = savedInstanceState.getBoolean("mDialogActive", false);
			mSgamsActive = savedInstanceState.getBoolean("mSgamsActive", false);
			mPlot.restoreInstanceState(savedInstanceState);
		}

	    if (mDialogActive && mDialog == null)
			startDialog(true);

		if (mSgamsActive && mSgams == null)
			startSgams(true);

		AcpDialog.renewAcpDialog(mApp, mAct, (SplitFragment)this, null);

		HelpDialog.renewHelpDialog(mAct, this);

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    // Written after onPause has dismissed the popups, which is why onPause puts the flags back
	    // after each dismiss.
	    savedInstanceState.putBoolean("mDialogActive", mDialogActive);
	    savedInstanceState.putBoolean("mSgamsActive", mSgamsActive);
		if (mPlot != null) {
			mPlot.saveInstanceState(savedInstanceState);
		}
	}

	public int getContainerId() {
		return mContainerId;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Logd(1, "onCreateOptionsMenu() called");
		inflater.inflate(R.menu.chrom_menu, menu);
		mMenu = menu;

		mMeasure = menu.findItem(R.id.chrom_measure);
		mOptions = menu.findItem(R.id.chrom_options);
		mHelp = menu.findItem(R.id.chrom_request_help);

		// In split screen only Options stays in this fragment's menu, under a different title;
		// Measure and Help are hidden.
		if (mAct.isSplit()) {
			// In split screen, hide Measure and Help here
			mMeasure.setVisible(false);
			mHelp.setVisible(false);
			mOptions.setTitle(R.string.chrom_options2_mi);
		} else {
			// Since we may be being re-created, make sure measure button is in
			// the correct state.
			updateMeasureButton();
		}
	}

	/**
	 * Sets the Measure item's title and enabled state from the repeat mode and the instrument
	 * flags. In single mode it reads Measure and is enabled only when the instrument is ready, not
	 * busy and needs no calibration. In continuous mode a busy instrument shows Stop, which is
	 * enabled only while mRetriggering, so a stop already requested leaves it greyed until the
	 * instrument is idle.
	 */
	private void updateMeasureButton() {
		if (mMeasure == null || mAct.isSplit())
			return;
		if (mConf.getRepeatMode() == AppConfig.RepeatMode.SINGLE) {
			mMeasure.setTitle(R.string.measure_butval);
			if (mInst.mReady && !mInst.mBusy
			 && mInst.needsCalibration() == CIL.inst_calt_none) {
				mMeasure.setEnabled(true);
			} else {
				mMeasure.setEnabled(false);
			}
		} else {
			if (mInst.mReady && mInst.needsCalibration() == CIL.inst_calt_none) {
				if (mInst.mBusy) {
					mMeasure.setTitle(R.string.measstop_butval);
					if (!mInst.mRetriggering)
						mMeasure.setEnabled(false);		// Waiting for stop
					else
						mMeasure.setEnabled(true);
				} else {
					mMeasure.setTitle(R.string.measstart_butval);
					mMeasure.setEnabled(true);
				}
			} else {
				mMeasure.setTitle(R.string.measstart_butval);
				mMeasure.setEnabled(false);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mDialog != null) {
			// dismiss clears mDialogActive, so the flag is saved and put back; the popup must
			// reopen after resume or re-creation.
			boolean temp = mDialogActive;
			mDialog.dismiss();
			mDialogActive = temp;
		}
		if (mSgams != null) {
			boolean temp = mSgamsActive;
			mSgams.dismiss();
			mSgamsActive = temp;
		}
		if (mApp != null)
			mApp.unregisterCallback(this);
		if (mInst != null)
			mInst.unregisterCallback(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Logd(1, "onResume called");
		mInst.registerCallback(this);
		mApp.registerCallback(this);
		// Events missed while paused are caught up by running the instrument handler and a full
		// measurement refresh right away.
		inst_event();
		measRefsChanged(mApp, CMA.MeasRefsChange.AllCh);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Logd(1, "  onDestroyView()");
	}

	/**
	 * Creates the options popup on first use, marks it active and shows it at the fragment's top
	 * right. With defer true the show is posted to the view's queue and made only if the popup is
	 * still active by then, so a dismiss in between cancels it.
	 */
	private void startDialog(boolean defer) {
		if (mDialog == null) {
			mDialog = new OpDialog(getActivity());
			mDialog.setOuter(this, mView, mContainer);
		}
		mDialogActive = true;

		// The popup is pinned to the right edge at the screen top of this fragment's view. mLoc[1]
		// is the y value read here, or again when a deferred popup is shown.
		mView.getLocationOnScreen(mLoc);
		if (defer) {
			// Show the PopupWindow on the next event loop to avoid the 
			// scrambled dialog problem when restoring instance state.
			mView.post(new Runnable() {
				@Override
				public void run() {
					mView.getLocationOnScreen(mLoc);	/* Now that it is laid out */
					if (mDialog != null && mDialogActive)
						mDialog.showAtLocation(mView, Gravity.TOP | Gravity.RIGHT, 0, mLoc[1]);
				}
			});
		} else {
			mDialog.showAtLocation(mView, Gravity.TOP | Gravity.RIGHT, 0, mLoc[1]);
		}
	}

	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rv = true;
		Logd(1, "onOptionsItemSelected called");
		int iid = item.getItemId(); 

		if (iid == R.id.chrom_measure) {
			Logd(1, "Measure selected");
			// In single mode the item is disabled at once so it cannot start a second measurement;
			// updateMeasureButton enables it again when an instrument event reports the instrument
			// idle.
			if (mConf.getRepeatMode() == AppConfig.RepeatMode.SINGLE) {
				if (mInst.mReady) {
					mMeasure.setEnabled(false);	// Just once
					mInst.start_measure(mApp.val.meas);
				}
			} else if (mConf.getRepeatMode() == AppConfig.RepeatMode.CONTINUOUS) {
				if (mInst.mReady) {
					// In continuous mode the same item toggles: while retriggering it requests a
					// stop and greys out until the stop arrives, otherwise it starts measuring and
					// shows the Stop title.
					if (mInst.mRetriggering) {
						mInst.stop_measure();
						mMeasure.setEnabled(false);		// Waiting for stop
					} else {
						mMeasure.setTitle(R.string.measstop_butval);
						mInst.start_measure(mApp.val.meas);
					}
				}
			}
		} else if (iid == R.id.chrom_options) {
			Logd(1, "Options selected");
			startDialog(false);
		} else if (item.getItemId() == R.id.chrom_request_help) {
			Logd(1, "onOptionsItemSelected got chrom_request_help - chromaticity_graph.html.html");
			HelpDialog.newHelpDialog("chromaticity_graph.html", mAct, this);
		} else {
			rv = false;
		}
		return rv;
	}

    /**
     * Same sequence as startDialog for the standard gamut popup; OpDialog's gamut button also
     * calls it, one event loop after the options popup has closed.
     */
    final void startSgams(boolean defer) {
		Logd(1, "Standard Gamut Menu selected");
		if (mSgams == null) {
			mSgams = new OpSGams(getActivity());
			mSgams.setOuter(this, mView, mContainer);
		}
		mSgamsActive = true;

		mView.getLocationOnScreen(mLoc);
		Logd(1, "About to show Standard Gamut Menu");
		if (defer) {
			// Show the PopupWindow on the next event loop to avoid the 
			// scrambled dialog problem when restoring instance state.
			mView.post(new Runnable() {
				@Override
				public void run() {
					mView.getLocationOnScreen(mLoc);	/* Now that it is laid out */
					if (mSgams != null && mSgamsActive)
						mSgams.showAtLocation(mView, Gravity.TOP | Gravity.RIGHT, 0, mLoc[1]);
				}
			});
		} else {
			mSgams.showAtLocation(mView, Gravity.TOP | Gravity.RIGHT, 0, mLoc[1]);
		}
	}

	// Callback when the instrument state or configuration changes
	@Override
	public void instChange(CIL ilink, CIL.InstChange chtype) {

		Logd(1, "instChange callback, change " +chtype.toString() + 
			" state " + mInst.mIState.toString());

		// A nonzero mStepRes means calibration is in progress, and every change event, including
		// the switch, is dropped until it ends.
		if (mInst.mStepRes != 0) {
			Logd(1, "instChange: ignoring event when calibration in progress");
			return;
		}

		if (chtype == CIL.InstChange.ISTATE) {
			Logd(1, "instChange: handling ISTATE");
			inst_event();
		} else if (chtype == CIL.InstChange.ICONFIG) {
			Logd(1, "instChange: handling ICONFIG");
			inst_event();
		} else if (chtype == CIL.InstChange.ISWITCH) {
			Logd(1, "instChange: handling ISWITCH");

			// The instrument switch acts like the measure button
			onOptionsItemSelected(mMeasure);
		}
	}

	@Override
	public void measRefsAboutToChange(CMA ap) {
	}

	@Override
	public void measRefsChanged(CMA ap, int flags) {
		Logd(1, "measRefsChanged callback flags 0x%x", flags);

		// MeasCh and RefCh refresh the measured value and ColCh refreshes the primaries.
		// onResume passes AllCh, which has all four bits set, so both refreshes run.
		if ((flags & (CMA.MeasRefsChange.MeasCh | CMA.MeasRefsChange.RefCh)) != 0) {
			Logd(1, "update measurement");
			mPlot.updateVal();
		}
		if ((flags & CMA.MeasRefsChange.ColCh) != 0) {
			Logd(1, "update prims");
			mPlot.updatePlotPrimsVals();
		}
	}

	/**
	 * eventRecurs is true while inst_event2 runs; eventLoop records that another event came in
	 * meanwhile.
	 */
	private boolean eventRecurs = false;
	private boolean eventLoop = false;

	/**
	 * Keeps inst_event2 from running nested. If an event arrives while inst_event2 is running, for
	 * example from a callback raised by async_result or stop_measure, the nested call only sets
	 * eventLoop and returns. The outer call then runs inst_event2 once more, repeating until a
	 * pass ends with no new event.
	 */
	private void inst_event() {

		Logd(1, "inst_event: eventLoop = %b", eventLoop);

		if (eventRecurs) {
			/* We deferred a change event while handling other events */
			eventLoop = true;
		} else {
			eventRecurs = true;

			do {
				eventLoop = false;
				inst_event2();
			} while (eventLoop);

			eventRecurs = false;
		}
	}

	private void inst_event2() {

		Logd(1, "inst_event2: init, inst status or config change, mReady %b mBusy %b", mInst.mReady, mInst.mBusy);

		updateMeasureButton();

		// Results are read only when the instrument is ready and either idle or in continuous
		// mode, where it stays busy between triggered measurements.
		if (mInst.mReady && (!mInst.mBusy || mConf.getRepeatMode() == AppConfig.RepeatMode.CONTINUOUS)) {
			int rv = mInst.async_result();
			if (rv != CIL.inst_ok) {
				Logd(2, "mInst.async_result = 0x%x", rv);
				// Display the error
				int mode = -1;
				// Four particular error codes open the AcpDialog with their own mode number; every
				// other error is shown as a toast with the instrument's message text.
				if (rv == CIL.inst_errA)
					mode = 4;
				else if (rv == CIL.inst_errB)
					mode = 5;
				else if (rv == CIL.inst_errC)
					mode = 6;
				else if (rv == CIL.inst_errD)
					mode = 7;
				if (mode != -1) {
					AcpDialog.newAcpDialog(mApp, mAct, (SplitFragment)this, null, mode);
				} else {
					String mesa[] = new String[1];
					mInst.getErrm(mesa, rv);		// Ignor stat for simplicity
					Toasti.makeText(mView, "Measurement failed with " + mesa[0], Toast.LENGTH_LONG).show();
					// After a failure in continuous mode, measuring is stopped and the abort
					// cleared so the instrument does not keep retriggering on the error.
					if (mConf.getRepeatMode() == AppConfig.RepeatMode.CONTINUOUS) {
						mInst.stop_measure();
						mInst.clearAbort();		// Force back to idle
					}
				}
			}
		}
	}

	/**
	   The popup window with options
	**/
	public static class OpDialog extends PopupWindow implements
		View.OnClickListener {

		private static final String TAG = "OpDialog";
		private static final int loglev = 0;

		private Context mContext;
		ChromPlotFrag mOuter;
		private View mView;
		private RadioButton mCS_xy;
		private RadioButton mCS_uv;
		private RadioButton mIlloc_none;
		private RadioButton mIlloc_daylight;
		private RadioButton mIlloc_blackbody;
		private RadioButton mIlloc_k;
		private RadioButton mIlloc_m;
		private RadioButton mCt_none;
		private RadioButton mCt_cct;
		private RadioButton mCt_vis;
		private CheckBox mCnts;
		private Button mSgams;
		private View mPview;

	 	private static final void Logd(
			int lev, String msgFormat, Object ... args
		) {
			if (lev <= loglev) {
				Log.d(TAG, String.format(msgFormat, args));
			}
		}

		public OpDialog(Context context) {
			super(context);
			Logd(1, "OpDialog constructor called");
			mContext = context;

			setFocusable(true);
		}

		/**
		 * Shows the plot's current standard gamut on the gamut button and resizes the popup to fit
		 * its new contents.
		 */
		private void setSgams() {
			CL.SCSpace sval = mOuter.mPlot.getSCS();
			mSgams.setText(sval.toString());
			// So we have correct layout of our custom elements.
			mView.measure(
				mPview.getMeasuredWidth() + View.MeasureSpec.AT_MOST,
				mPview.getMeasuredHeight() + View.MeasureSpec.AT_MOST + 100);
			setWidth(mView.getMeasuredWidth());
			setHeight(mView.getMeasuredHeight());
	        update();
		}

		/**
		 * Inflates the options layout and checks each radio button and the check box to match the
		 * plot's current settings, so the popup always opens showing the present state. Must be
		 * called before the popup is shown, since it sets the content view.
		 */
		public void setOuter(ChromPlotFrag outer, View anchorView,
		                     ViewGroup container) {
			// We are a class embeded in the outer fragment, to allow easy
			// shared access
			mOuter = outer;
			mPview = anchorView;
			LayoutInflater inflater = 
				(LayoutInflater) mOuter.getActivity().
			                     getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LayoutInflater custInflater = AutoScaleFactory.getLayoutInflater(inflater,
			                                                                 mOuter);
			mView = custInflater.inflate(R.layout.chromplot_options_lo,
			                             container, false);
			AutoScaleFactory.doneLayoutInflator(custInflater);
			mCS_uv = (RadioButton)mView.findViewById(R.id.chrom_uv_bu);
			mCS_uv.setOnClickListener(this);
			mCS_xy = (RadioButton)mView.findViewById(R.id.chrom_xy_bu);
			mCS_xy.setOnClickListener(this);

			// A space other than these two leaves both space buttons unchecked.
			switch (mOuter.mPlot.getSpace()) {
				/* xy */
				case ChromPlot.XY1931:
					mCS_xy.setChecked(true);
					break;
	
				/* uv */
				case ChromPlot.UV1976:
					mCS_uv.setChecked(true);
					break;
	
				default:
					break;
			}
			mIlloc_none = (RadioButton)mView.findViewById(R.id.chrom_illoc_none_bu);
			mIlloc_none.setOnClickListener(this);
			mIlloc_daylight =
				(RadioButton)mView.findViewById(R.id.chrom_illoc_daylight_bu);
			mIlloc_daylight.setOnClickListener(this);
			mIlloc_blackbody =
				(RadioButton)mView.findViewById(R.id.chrom_illoc_blackbody_bu);
			mIlloc_blackbody.setOnClickListener(this);
			int sval = mOuter.mPlot.getIllLocus();
			if (sval == CL.ChromLocus.IS_none) {	/* None */
				mIlloc_none.setChecked(true);
			} else if (sval == CL.ChromLocus.IS_D) {	/* Daylight */
				mIlloc_daylight.setChecked(true);
			} else if (sval == CL.ChromLocus.IS_P) {	/* Blackbody */
				mIlloc_blackbody.setChecked(true);
			}
			mIlloc_k = (RadioButton)mView.findViewById(R.id.chrom_illoc_k);
			mIlloc_k.setOnClickListener(this);
			mIlloc_m = (RadioButton)mView.findViewById(R.id.chrom_illoc_m);
			mIlloc_m.setOnClickListener(this);
			// getIllUnits true selects the k button, false the m button.
			if (mOuter.mPlot.getIllUnits()) {
				mIlloc_k.setChecked(true);
			} else {
				mIlloc_m.setChecked(true);
			}
			mCt_none = (RadioButton)mView.findViewById(R.id.chrom_ct_none);
			mCt_none.setOnClickListener(this);
			mCt_cct = (RadioButton)mView.findViewById(R.id.chrom_ct_cct);
			mCt_cct.setOnClickListener(this);
			mCt_vis = (RadioButton)mView.findViewById(R.id.chrom_ct_vis);
			mCt_vis.setOnClickListener(this);
			sval = mOuter.mPlot.getColorTempType();
			if (sval == ChromPlot.CT_None) {
				mCt_none.setChecked(true);
			} else if (sval == ChromPlot.CT_CCT) {
				mCt_cct.setChecked(true);
			} else if (sval == ChromPlot.CT_VCT) {
				mCt_vis.setChecked(true);
			}
			mCnts = (CheckBox)mView.findViewById(R.id.chrom_prims);
			mCnts.setOnClickListener(this);
			mCnts.setChecked(mOuter.mPlot.getPlotClnts());

			mSgams = (Button)mView.findViewById(R.id.sgams_bu);
			mSgams.setOnClickListener(this);

			setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
			setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
			setContentView(mView);
		}

		// Handle Button press
		@Override
		public void onClick(View v) {
			Logd(1, "onClick called");
			/* RadioButton */
			if (v == mCS_uv) {
				mOuter.mPlot.updateSpace(ChromPlot.UV1976);
			} else if (v == mCS_xy) {
				mOuter.mPlot.updateSpace(ChromPlot.XY1931);
			} else if (v == mIlloc_none) {
				mOuter.mPlot.updateIllLocus(CL.ChromLocus.IS_none);
			} else if (v == mIlloc_daylight) {
				mOuter.mPlot.updateIllLocus(CL.ChromLocus.IS_D);
			} else if (v == mIlloc_blackbody) {
				mOuter.mPlot.updateIllLocus(CL.ChromLocus.IS_P);
			} else if (v == mIlloc_k) {
				mOuter.mPlot.updateIllUnits(true);
			} else if (v == mIlloc_m) {
				mOuter.mPlot.updateIllUnits(false);
			} else if (v == mCt_none) { // None
				mOuter.mPlot.updateColorTempType(ChromPlot.CT_None);
			} else if (v == mCt_cct) { // CCT
				mOuter.mPlot.updateColorTempType(ChromPlot.CT_CCT);
			} else if (v == mCt_vis) { // Visual
				mOuter.mPlot.updateColorTempType(ChromPlot.CT_VCT);
			} else if (v == mCnts) { // Primaries
				Logd(1, "onClick got mCnts");
				mOuter.mPlot.updatePlotPrims(mCnts.isChecked());
			} else if (v == mSgams) { // Standard Gamut menu
				Logd(1, "onClick got mSgams");
				// The popup is closed first and the gamut popup is opened from a posted Runnable
				// on the next event loop, so the two popups are not shown together.
				this.dismiss();
				Handler handler = new Handler();
				// Arrange to bring up the standard gamut display 
				// on the next event loop
				handler.post(new Runnable() {
					@Override
					public void run() {
						mOuter.startSgams(false);
					}
				});
				return;
			}
			this.dismiss();
		}

		// Force dialog to go to null on exit 
		@Override
		public void dismiss() {
			// Clearing the fragment's reference makes the next Options press build a fresh popup
			// that reads the plot settings again; clearing mDialogActive stops a pending deferred
			// show.
			if (mOuter != null) {
				mOuter.mDialog = null;
				mOuter.mDialogActive = false;
			}
			super.dismiss();
		}
	}

	// Pop up Standard Gamut list
	public static class OpSGams extends PopupWindow implements
		View.OnClickListener {

		private static final String TAG = "OpSGams";
		private static final int loglev = 0;

		private Context mContext;
		private ChromPlotFrag mOuter;
		private View mView;
		private RadioButton mSps[];
		private RadioGroup mLinLayout;
		private LinearLayout.LayoutParams mLp;

	 	private static final void Logd(
			int lev, String msgFormat, Object ... args
		) {
			if (lev <= loglev) {
				Log.d(TAG, String.format(msgFormat, args));
			}
		}

		public OpSGams(Context context) {
			super(context);
			Logd(1, "OpSGams constructor called");
			mContext = context;
			setFocusable(true);
		}	

		/**
		 * Inflates the gamut layout, keeps its single XML radio button as entry 0 and adds one
		 * button per remaining gamut, then checks the plot's current gamut.
		 */
		public void setOuter(ChromPlotFrag outer, View anchorView, 
			ViewGroup container) {
			// We are a class embeded in the outer fragment, to allow easy
			// shared access
			mOuter = outer;
			LayoutInflater inflater = 
				(LayoutInflater) mOuter.getActivity().
			                     getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LayoutInflater custInflater = AutoScaleFactory.getLayoutInflater(inflater,
			                                                              mOuter);
			mView = custInflater.inflate(R.layout.chromplot_sgams_lo,
				                             container, false);
			AutoScaleFactory.doneLayoutInflator(custInflater);

			mLinLayout = (RadioGroup)mView.findViewById(R.id.LinearLayout1);
			// Indexed by gamut ordinal, so mSps[getSCS().o()] below is the button of the plot's
			// current gamut.
			mSps = new RadioButton[CL.SCSpace.gam_length];

			// Static first one
			mSps[0] = (RadioButton)mView.findViewById(R.id.chrom_gam_none);
			mSps[0].setOnClickListener(this);

			// Copy the layout parameters of the initial one
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mSps[0].getLayoutParams();
			mLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			                                    LinearLayout.LayoutParams.WRAP_CONTENT);
			mLp.gravity = lp.gravity;
			mLp.weight = lp.weight;
			mLp.bottomMargin = lp.bottomMargin;
			mLp.leftMargin = lp.leftMargin;
			mLp.rightMargin = lp.rightMargin;
			mLp.topMargin = lp.topMargin;

			int pl = mSps[0].getPaddingLeft();
			int pr = mSps[0].getPaddingRight();
			int pt = mSps[0].getPaddingTop();
			int pb = mSps[0].getPaddingBottom();

			for (int i = CL.SCSpace.gam_start+1; i < CL.SCSpace.gam_end; i++) {
				mSps[i] = new RadioButton(mContext);
				mSps[i].setGravity(mSps[0].getGravity());
				mSps[i].setMaxLines(1);
				mSps[i].setTypeface(mSps[0].getTypeface());

				// Same text size, in pixels
				mSps[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, mSps[0].getTextSize());
				mSps[i].setText(CL.SCSpace.get(i).toString());
				mSps[i].setOnClickListener(this);
				// Must keep same as mSps[0], since we set these in XML layout.
				mSps[i].setPadding(pl, pt, pr, pb);
				// This should be the same as the mSps[0] border padding, but it wasn't 
				// until these were set to 0. 
				mSps[i].setMinimumWidth(0);
				mSps[i].setMinimumHeight(0);
				mSps[i].setMinWidth(0);
				mSps[i].setMinHeight(0);
				// Inserted at child position i, so the group's order matches the array order.
				mLinLayout.addView(mSps[i], i, mLp);
			}

			mSps[mOuter.mPlot.getSCS().o()].setChecked(true);

			setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
			setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
			setContentView(mView);
		}

		// Handle Button press
		@Override
		public void onClick(View v) {
			Logd(1, "onClick called");
			/* RadioButton */
			int i;
			CL.SCSpace iid = CL.SCSpace.None;
			Logd(1, "onClick checking mSps");
			// Looks up which button was pressed; if none matches, iid stays None and the gamut is
			// cleared.
			for (i = 0; i < CL.SCSpace.gam_length; i++) {
				if (v == mSps[i]) {
					iid = CL.SCSpace.get(i);
					break;
				}
			}

			mOuter.mPlot.updateSCS(iid);

			this.dismiss();
		}

		// Force dialog to go to null on exit 
		@Override
		public void dismiss() {
			// Unlike OpDialog, the references are cleared after the window is dismissed rather
			// than before.
			super.dismiss();
			if (mOuter != null) {
				mOuter.mSgams = null;
				mOuter.mSgamsActive = false;
			}
		}
	}
}
