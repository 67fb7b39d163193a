/*
 * Shows a spectral plot of the current measurement values, starts and stops measurements from a
 * Measure menu item, and hosts a popup for choosing which plot traces are drawn. The fragment
 * listens to the application and the instrument only between onResume and onPause. Instrument
 * events go through inst_event, which turns re-entrant calls into another pass of a loop.
 * inst_event2 then refreshes the menu item and collects an async result, turning error codes into
 * a dialog or a toast. Whether the popup is open is kept in mDialogActive and the saved bundle, so
 * a recreated view can reopen it.
 */
package com.alrinor.colormeter;

import android.content.Context;
import android.os.Bundle;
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

/**
 * Gets measurement-reference changes and instrument state changes as callbacks.
 */
public class SpecPlotFrag extends SplitFragment implements CMA.MeasRefsChange, CIL.InstStateChange {

	private static final String TAG = "SpecPlotFrag";
	/**
	 * Logd prints only when lev <= loglev; with loglev 0 a Logd(1, ...) call is skipped, so every
	 * call here is silent.
	 */
	private static final int loglev = 0;
	private static final void Logd(int lev, String msgFormat, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	private ColorMeterActivity mAct;
	private CMA mApp;
	private AppConfig mConf;
	private CIL mInst;
	private View mView;
	private ViewGroup mContainer;
	private int mContainerId;
	private SpecPlot mPlot = null;
	private OpDialog mDialog = null;
	/**
	 * True while the options popup should be showing; onPause keeps it across the dismiss so it
	 * can be saved and used to reopen the popup.
	 */
	private boolean mDialogActive = false;
	/**
	 * Filled with the screen x,y of mView; only the y value is used to place the popup.
	 */
	private int mLoc[] = new int[2];
	private HelpDialog dialog = null;
	private MenuItem mMeasure = null;
	private MenuItem mOptions;
	private MenuItem mHelp;
	/**
	 * eventRecurs is true while inst_event runs; eventLoop records that another event came in
	 * during that time.
	 */
	private boolean eventRecurs = false;
	private boolean eventLoop = false;

	@Override
	public View onCreateView(
			LayoutInflater infl,
			ViewGroup container,
			Bundle savedInstanceState) {
		Logd(1, "onCreateView, savedInstanceState ? %b",
				(savedInstanceState != null));

		// container is dereferenced here, so this view must be created inside a parent; its id is
		// kept for getContainerId.
		mContainer = container;
		mContainerId = container.getId();

		mAct = (ColorMeterActivity) getActivity();
		mApp = (CMA) mAct.getApplication();
		mConf = mApp.mConfig;
		mInst = mApp.mInst;

		/* Create a customized layout inflater */
		infl = AutoScaleFactory.getLayoutInflater(infl, this);

		// The scaling inflater must be inflating while this runs, and it is released right after.
		View view = infl.inflate(R.layout.specplot_lo, container, false);

		AutoScaleFactory.doneLayoutInflator(infl);

		/* Obtain handle to plot */
		mPlot = (SpecPlot)view.findViewById(R.id.specplot_vw);
		// The plot must be initialised before restoreInstanceState below and before any callback
		// calls updateVal.
		mPlot.init(this, mApp.val);

		setHasOptionsMenu(true);	// tell system we would like options menu

		mView = view;	/* Hold onto main view */

		// With no bundle, mDialogActive keeps its earlier value and the plot keeps its init state.
		if (savedInstanceState != null) {
			mDialogActive = savedInstanceState.getBoolean("mDialogActive", false);
			mPlot.restoreInstanceState(savedInstanceState);
		}

		// Showing is deferred because the new view has not been laid out yet and has no screen
		// position.
		if (mDialogActive && mDialog == null) {
			/* Recreate options dialog */
			startDialog(true);
		}

		AcpDialog.renewAcpDialog(mApp, mAct, this, null);
		HelpDialog.renewHelpDialog(mAct, this);

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The key must match the one read back in onCreateView.
		savedInstanceState.putBoolean("mDialogActive", mDialogActive);
		// mPlot is null if onCreateView never ran.
		if (mPlot != null) {
			mPlot.saveInstanceState(savedInstanceState);
		}
	}

	/* Retrieve the current container id. */
	public int getContainerId() {
		return mContainerId;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Logd(1, "onCreateOptionsMenu() called");
		inflater.inflate(R.menu.spec_menu, menu);
		mMeasure = menu.findItem(R.id.spec_measure);
		mOptions = menu.findItem(R.id.spec_options);
		mHelp = menu.findItem(R.id.spec_request_help);

		// In split layout only the options item stays, with another title; otherwise the Measure
		// item is set from the instrument state.
		if (mAct.isSplit()) {
			mMeasure.setVisible(false);
			mHelp.setVisible(false);
			mOptions.setTitle(R.string.spec_options2_mi);
		} else {
			updateMeasureButton();
		}
	}


	/* Make sure the measure button is up to date */
	private void updateMeasureButton() {
		// Nothing to do before the menu exists or while the Measure item is hidden in split
		// layout.
		if (mMeasure != null && !mAct.isSplit()) {
			// Single mode: enabled only when the instrument is ready, not busy and needs no
			// calibration.
			if (mConf.getRepeatMode() == AppConfig.RepeatMode.SINGLE) {
				mMeasure.setTitle(R.string.measure_butval);
				if (mInst.mReady == false
						|| mInst.mBusy == true
						|| mInst.needsCalibration() != CIL.inst_calt_none) {
					mMeasure.setEnabled(false);
				} else {
					mMeasure.setEnabled(true);
				}
			} else {
				// Other repeat modes: when ready and calibrated, a busy instrument shows the stop
				// title and is enabled only while mRetriggering is set. An idle one shows an
				// enabled start title, and any other state shows a disabled start title.
				if (mInst.mReady
						&& mInst.needsCalibration() == CIL.inst_calt_none) {
					if (mInst.mBusy) {
						mMeasure.setTitle(R.string.measstop_butval);
						// Currently triggering ?
						if (!mInst.mRetriggering)
							mMeasure.setEnabled(false);	// Not while trigger is active... 
						else
							mMeasure.setEnabled(true);	// Rather than while waiting for trigger. 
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
	}


	@Override
	public void onPause() {
		super.onPause();
		if (mDialog != null) {
			boolean temp = mDialogActive;
			// OpDialog.dismiss clears mDialogActive and the outer mDialog reference.
			mDialog.dismiss();		// this will clear mDialogActive, so snag it first 
			mDialogActive = temp;
		}
		// These are null if the fragment pauses before onCreateView has set them.
		if (mApp != null) {
			mApp.unregisterCallback(this);
		}
		if (mInst != null) {
			mInst.unregisterCallback(this);
		}
	}

	@Override
	public void onResume() {	// Must re-register callbacks when resumed from stopped state
		super.onResume();

		Logd(1, "onResume called");

		// No null check here, so onCreateView must have run first.
		mInst.registerCallback(this);
		mApp.registerCallback(this);

		/* Seed event loop */
		inst_event();
		measRefsChanged(mApp, CMA.MeasRefsChange.AllCh);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		Logd(1, "  onDestroyView()");
	}

	/**
	 * The popup is built once and reused until it is dismissed. The flag is set before showing, so
	 * a deferred show still happens.
	 */
	private void startDialog(boolean defer) {
		if (mDialog == null) {
			mDialog = new OpDialog(this.getActivity());
			mDialog.setOuter(this, mView, mContainer);
		}
		mDialogActive = true;

		// The popup is pinned to the right edge with x offset 0, its top at the view's screen y.
		mView.getLocationOnScreen(mLoc);
		if (defer) {
			/* Show the popup later from the view's message queue */
			mView.post(new Runnable() {
				public void run() {
					mView.getLocationOnScreen(mLoc);	/* Now that it is laid out */
					// Checked again because the popup may have been dismissed before the posted
					// task runs.
					if (mDialog != null && mDialogActive)
						mDialog.showAtLocation(mView, Gravity.RIGHT|Gravity.TOP, 0, mLoc[1]);
				}
			});
		} else {
			mDialog.showAtLocation(mView, Gravity.RIGHT|Gravity.TOP, 0, mLoc[1]);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the three handled items and false for anything else, leaving it to the
		// system.
		boolean rv = true;
		Logd(1, "onOptionsItemSelected called");
		int iid = item.getItemId();
		if (iid == R.id.spec_measure) {
			Logd(1, "Measure selected");
			// Single mode starts one measurement. Continuous mode stops it if mRetriggering is
			// set, or starts it after switching the title to stop. Other modes do nothing here.
			if (mConf.getRepeatMode() == AppConfig.RepeatMode.SINGLE) {
				if (mInst.mReady) {
					/* Disable Measure button too, in case there is lag in mBusy callback */
					mMeasure.setEnabled(false);
					mInst.start_measure(mApp.val.meas);
				}
			} else if (mConf.getRepeatMode() == AppConfig.RepeatMode.CONTINUOUS) {
				if (mInst.mReady) {
					/* Toggle continuous sample mode */
					if (mInst.mRetriggering) {
						mInst.stop_measure();
						mMeasure.setEnabled(false); /* Hopefully preempt or backup busy callback */
					} else {
						mMeasure.setTitle(R.string.measstop_butval);
						mInst.start_measure(mApp.val.meas);
					}
				}
			}
		} else if (iid == R.id.spec_options) {
			Logd(1, "Options selected");
			// Shown immediately, since the view is already laid out when the menu is used.
			startDialog(false);
		} else if (item.getItemId() == R.id.spec_request_help) {		// Help
			Logd(1, "onOptionsItemSelected got spec_request_help");
			HelpDialog.newHelpDialog("spectral_graph.html", mAct, this);
		} else {
			rv = false;
		}
		return rv;
	}

	/** Plot options dialog
	 */
	public static class OpDialog extends PopupWindow implements View.OnClickListener {

		private static final String TAG = "OpDialog";
		private static final int loglev = 0;
		private static final void Logd(int lev, String msgFormat, Object... args) {
			if (lev <= loglev)
				Log.d(TAG, String.format(msgFormat, args));
		}

		private CheckBox mRef;
		/**
		 * One checkbox per source index j in [pstart, pend), stored at j - pstart.
		 */
		private CheckBox mPrim[];
		private Button mDone;
		private SpecPlotFrag mOuter;
		private View mView;
		private View mPview;		/* The plot view, holding the popup */

		private LinearLayout mLinLayout;
		private LinearLayout.LayoutParams mLp;
		private Context mContext;

		public OpDialog(Context context) {
			super(context);
			Logd(1, "OpDialog constructor called");
			mContext = context;
			setFocusable(true);
		}

		/* Init outer fragment parent */
		public void setOuter(SpecPlotFrag pouter, View pview, ViewGroup container) {
			mOuter = pouter;
			mPview = pview;

			// setOuter must run before the popup is shown, because it builds and sets the content
			// view, and mOuter.mPlot must already exist.
			LayoutInflater inflater = (LayoutInflater)pouter.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			/* Create a customized layout inflater */
			inflater = AutoScaleFactory.getLayoutInflater(inflater, mOuter);

			mView = inflater.inflate(R.layout.specplot_options_lo, container, false);

			AutoScaleFactory.doneLayoutInflator(inflater);


			mLinLayout = (LinearLayout) mView.findViewById(R.id.LinearLayout1);

			mRef = (CheckBox)mView.findViewById(R.id.spec_ref);
			mRef.setOnClickListener(this);
			mRef.setChecked(mOuter.mPlot.getPlotEn(CMA.ValSrc.MREF.o()));

			// This one LayoutParams object is shared by every added checkbox and the Done button,
			// so the width change further down applies to all of them.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mRef.getLayoutParams(); 
			int paddingLeft = mRef.getPaddingLeft();
			int paddingRight = mRef.getPaddingRight();
			int paddingTop = mRef.getPaddingTop();
			int paddingBottom = mRef.getPaddingBottom();

			mPrim = new CheckBox[CMA.ValSrc.plength];
			for (int j = CMA.ValSrc.pstart; j < CMA.ValSrc.pend; j++) {
				// For example, with pstart 3, source 3 goes in slot 0 and is added at child index
				// 1, right after the reference checkbox.
				int i = j - CMA.ValSrc.pstart;
				mPrim[i] = new CheckBox(mContext);
				// Each new checkbox copies the reference checkbox's gravity, typeface, pixel text
				// size and padding so they all look alike.
				mPrim[i].setGravity(mRef.getGravity());
				mPrim[i].setMaxLines(1);
				mPrim[i].setTypeface(mRef.getTypeface());
				mPrim[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, mRef.getTextSize());
				mPrim[i].setText(CMA.ValSrc.get(j).toShortString());
				mPrim[i].setChecked(mOuter.mPlot.getPlotEn(j));
				mPrim[i].setOnClickListener(this);
				/* Layout params don't bring along padding, so carry it along here */
				mPrim[i].setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
				// Zero minimums let the text and padding alone decide the size.
				mPrim[i].setMinimumWidth(0);
				mPrim[i].setMinimumHeight(0);
				mPrim[i].setMinWidth(0);
				mPrim[i].setMinHeight(0);

				/* Layout params can only be added when the view is added */
				mLinLayout.addView(mPrim[i], i+1, lp);
			}

			mDone = (Button)mView.findViewById(R.id.spec_done_bu);
			mDone.setOnClickListener(this);
			mDone.setLayoutParams(lp);

			/* find the widest */
			int mxw = 0;
			View mxv = null;
			// Visits the reference box at pstart-1, each primary box, then Done at pend. With
			// pstart 1 and pend 4 that is five views. measure(0, 0) gives each view its natural
			// width.
			for (int j = CMA.ValSrc.pstart-1; j <= CMA.ValSrc.pend; j++) {
				View vv;
				int i = j - CMA.ValSrc.pstart;

				if (j < CMA.ValSrc.pstart) {
					vv = mRef;
				} else if (j < CMA.ValSrc.pend) {
					vv = mPrim[i];
				} else {
					vv = mDone;
				}
				vv.measure(0, 0);
				int w = vv.getMeasuredWidth();
				if (w > mxw) {
					mxw = w;
					mxv = vv;
				}
			}
			// The widest view gets its own WRAP_CONTENT params and so fixes the popup width. The
			// shared lp then becomes MATCH_PARENT, stretching the others to that width.
			mxv.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			lp.width = LinearLayout.LayoutParams.MATCH_PARENT;

			setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
			setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
			setContentView(mView);
		}

		/** Implement View.OnClickListener callback */
		public void onClick(View v) {
			Logd(1, "onClick called");
			// Reference box and primary boxes set their source's plot flag from the checked state;
			// Done closes the popup.
			if (v == mRef) {
				Logd(1, "onClick got mRef");
				mOuter.mPlot.setPlotEn(CMA.ValSrc.MREF.o(), mRef.isChecked());
			} else if (v == mDone) {
				dismiss();
			} else {
				int j;
				Logd(1, "onClick checking Prims");
				// A view that is not a primary box leaves j at plength and is ignored.
				for (j = 0; j < CMA.ValSrc.plength; j++) {
					if (v == mPrim[j]) {
						break;
					}
				}
				if (j < CMA.ValSrc.plength) {
					mOuter.mPlot.setPlotEn(CMA.ValSrc.pstart + j, mPrim[j].isChecked());
				}
			}
		}

		/**
		 * Clears the outer links, so the next startDialog builds a new popup.
		 */
		public void dismiss() {
			if (mOuter != null) {
				mOuter.mDialog = null;
				mOuter.mDialogActive = false;
			}
			super.dismiss();
		}
	}

	/** Implement MeasRefsChange callback */
	public void measRefsAboutToChange(CMA app) {
		/* We don't need to do anything */
	}
	/**
	 * flags are only logged; the plot is always refreshed in full.
	 */
	public void measRefsChanged(CMA app, int flags) {
		Logd(1, "measRefsChanged callback flags 0x%x", flags);
		mPlot.updateVal();
	}

	/** Implement InstStateChange callback */
	public void instChange(CIL inst, CIL.InstChange chtype) {
		Logd(1, "instChange callback, change "+ chtype.toString() + " state " + mInst.mIState.toString());

		// A nonzero mStepRes drops every event, including ISWITCH.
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
			// A switch event acts as if the Measure item were selected.
			onOptionsItemSelected(mMeasure);
		}
	}

	/**
	 * If an event arrives while inst_event2 runs, the nested call only sets eventLoop and returns,
	 * and the outer loop runs inst_event2 again. Any number of nested events become one extra
	 * pass.
	 */
	private void inst_event() {
		/* Guard against re-entry: an event arriving while one is
		 * being handled causes the handler to run again afterwards.
		 */
		Logd(1, "event: eventLoop = %b", eventLoop);
		if (eventRecurs == true) {
			eventLoop = true;
			return;
		}

		eventRecurs = true;
		do {
			eventLoop = false;
			inst_event2();
		} while (eventLoop == true);
		eventRecurs = false;
	}

	private void inst_event2() {
		Logd(1, "inst_event2: init, inst status or config change, mReady %b mBusy %b",
				mInst.mReady, mInst.mBusy);
		// The menu item is refreshed even when no result is collected.
		updateMeasureButton();

		/* Only handle results when ready and not busy, or in continuous mode */
		if (mInst.mReady == false
				|| (mInst.mBusy == true && mConf.getRepeatMode() != AppConfig.RepeatMode.CONTINUOUS)) {
			return;
		}

		int rv = mInst.async_result();

		if (rv != CIL.inst_ok) {
			Logd(2, "mInst.async_result = 0x%x", rv);
			int mode = -1;
			// Four specific codes map to AcpDialog modes 4 to 7; any other code gets a generic
			// toast using the text getErrm puts into mesa[0].
			if (rv == CIL.inst_errA)
				mode = 4;
			else if (rv == CIL.inst_errB)
				mode = 5;
			else if (rv == CIL.inst_errC)
				mode = 6;
			else if (rv == CIL.inst_errD)
				mode = 7;
			if (mode != -1) {	// Have specific error 
				AcpDialog.newAcpDialog(mApp, mAct, this, null, mode);
			} else {			// Show generic error
				String mesa[] = new String[1];
				mInst.getErrm(mesa, rv);
				Toasti.makeText(mView, String.format("Measurement failed with %s", mesa[0]), Toasti.LENGTH_LONG).show();
				/* Properly abort continuous sample mode */
				if (mConf.getRepeatMode() == AppConfig.RepeatMode.CONTINUOUS) {
					mInst.stop_measure();
					mInst.clearAbort();
				}
			}
		}
	}
}
