/*
 * Drives the instrument measurement screen: a fragment with instrument status, mode and
 * display-type spinners, three readouts over a measurement list, and a panel for stepping through
 * the measurement log with notes, photo, location and tag controls. Instrument and register events
 * arrive through the CIL and CMA callbacks. These are registered in continueLCheck once the
 * license dialogs are settled and removed again in onHideOrPause. Instrument events pass through
 * the re-entrancy guard in inst_event to event2, which refreshes the controls, starts a
 * calibration or reports an error. Clicks, gestures, spinner picks and editor actions call the CMA
 * log and register methods, whose change callbacks then redraw the views. Nested classes provide
 * the measurement-action dialog, the configuration popup, the register-copy dialog and the
 * navigation-spinner item types, while popup-showing flags survive recreation through the instance
 * bundle and display choices persist in SharedPreferences.
 */
package com.alrinor.colormeter;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * One object plays every listener role for its own views, so each handler tells its sources apart
 * by comparing the view, parent or id against the fields below.
 */
public class MeasureFrag extends SplitFragment implements View.OnClickListener, View.OnLongClickListener,
                                                View.OnTouchListener, GestureDetector.OnGestureListener,
                                                GestureDetector.OnDoubleTapListener,
                                                CMA.MeasRefsChange, CIL.InstStateChange,
                                                AdapterView.OnItemSelectedListener,
                                                PulldownButton.OnItemSelectedListener,
		                                        MultiButton.OnItemSelectedListener,
		                                        View.OnFocusChangeListener,
		                                        TextView.OnEditorActionListener,
		                                        SortMeasList.Callback,
												PrefSync, AcpDialog.LicenseCheckContinue
{
	private final static String TAG = "MeasureFrag";
	/**
	 * Every Logd call in this class passes level 1 or 2, so with loglev at 0 none of them print,
	 * and String.format is skipped as well.
	 */
	private final static int loglev = 0;

	/**
	 * The level test runs before String.format, so a suppressed message costs nothing beyond
	 * building the varargs array.
	 */
	private static final void Logd(final int lev, final String msgFormat, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	/**
	 * The activity, application, instrument and configuration handles are all fetched in
	 * onCreateView; before that they are null, which onHiddenChanged and onHideOrPause check for.
	 */
	private ColorMeterActivity mAct = null;
	private View mView;
	private CMA mApp;
	private CIL mInst;
	private AppConfig mConf;

	private ViewGroup mContainer;
	/**
	 * Kept so the owning activity can find which container this fragment was placed in, through
	 * getContainerId.
	 */
	private int mContainerId;

	private TextView mStatus;
	private MySpinner mMeasMode;
	private MyArrayAdapter<CIL.Immode> mMeasModeAA;
	private MySpinner mDispType;
	private MyArrayAdapter<CIL.Idisptype> mDispTypeAA;
	private SortMeasList mMeasList;
	private Readout mRO0;
	private Readout mRO1;
	private Readout mRO2;
	private ImageButton mCPlot;
	private ImageButton mSPlot;
	private ImageButton mTPGbut;
	private MyNavBar mRevBar;
	private FreezeLinearLayout mRevContLayout;
	private MyArrayAdapter<ReviewMItm> mRevContMuAA;
	private MySpinner mRevContMu;
	private ShapeDrawable mRevContDrawable;
	private Paint mRevContPaint;
	private TextView mDate;
	/**
	 * Resource colors read once in onCreateView; the three nav colors are handed to the navigation
	 * bar and also reused for the date background gradient.
	 */
	int mTextPrimaryColor;
	int mTextSecondaryColor;
	int mNavLocationColor;
	int mNavSelectColor;
	int mNavMarkColor;
	private GradientDrawable mSelDrawable;
	/**
	 * Entry 0 is the top and entry 1 the bottom color of mSelDrawable; after changing either
	 * entry, setColors must be called again for the drawable to pick up the new values.
	 */
	int[] mSelColors = new int[2];
	private MyEditText mTag;
	private MyArrayAdapter<TagJumpItm> mRevJumpMuAA;
	private ArrayList<TagJumpItm> mReviewJumpLi;
	private ArrayList<ReviewMItm> mReviewMenuLi;
	private RegTT mRegTT;
	private Button mFBwd;
	private Button mBwd;
	private Button mFwd;
	private Button mFFwd;
	/**
	 * True while the fast-forward button has been turned into a return-to-previous button; the
	 * tap, double-tap and long-press handlers check it before choosing between logReturnToPrevious
	 * and a forward jump.
	 */
	private boolean mFFwdIsReturn;
	private MyEditText mNotes;
	private MultiButton mMultiBut;
	private ImageButton mNotesBut;
	private ImageButton mPictBut;
	private ImageButton mLocBut;
	private PulldownButton mSetClnt;
	private Button mSetRef;
	private Button mMeasure;
	private Button mDebug;

	/**
	 * Three parallel lists for the SetClnt pulldown, filled in reverse ValSrc order, so position p
	 * holds ValSrc pend-1-p; updateMeasurements and onItemSelected rely on that mapping.
	 */
	private ArrayList<CMA.ValSrc> mClntEnum;
	private ArrayList<String> mClntList;
	private ArrayList<Integer> mClntCols;

	private MeasActDialog mActDialog;
	private RegCopyDialog mRegCopyDialog;

	private SharedPreferences mPrefs;

	private MyImageButton mSaveState;
	private Drawable mSSDis;
	private Drawable mSSNo;
	private Drawable mSSYes;

	private MenuItem mConfigurations;
	private MeasConfigMenu mConfDialog = null;
	private AcpDialog ddialog = null;
	private HelpDialog dialog = null;

	/**
	 * Once set, onCreateView returns no view and onResume and continueLCheck do nothing; the flag
	 * is also saved in the bundle so a recreated instance stays inert.
	 */
	private boolean mRemoved = false;
	private boolean mConfDialogActive = false;
	/**
	 * Screen coordinates of mView; only the y value is used, to place the configuration popup
	 * level with the top of this fragment.
	 */
	private int[] mScrLoc = new int[2];
	private boolean mLand = false;                // landscape variant

	private boolean mHidden = false;            // True if hidden
	private boolean mAskedPermis = false;
	private boolean mSetClntActive = false;

	private boolean mRevMuActive = false;
	private boolean mTagJumpMode = false;
	private boolean mTagEdit = false;
	private boolean mSelTagEdit = false;

	/* Option Menu buttons that we might change dynamically: */
	private MenuItem mAimTargetOn;
	private MenuItem mAimTargetOff;
	private MenuItem mRecalibrate;
	private MenuItem mCalRefRate;
	private MenuItem mCalTransWhite;
	private MenuItem mCalEmisRange;
	private MenuItem mMeasRefRate;
	private MenuItem mClearOptCalibs;
	private MenuItem mClearRegs;
	private MenuItem mCopyRegs;
	private MenuItem mFeedback;
	private MenuItem mHelp;

	public static final boolean debugbut = false;

	/* Config */
	private boolean dirty = false;

	/**
	 * Whether the log navigation panel (bar, tag row and notes) is shown; it is toggled by a long
	 * press on the save button and persisted under PK_REVIEW.
	 */
	private Boolean mRevContEn = false;
	private boolean mRegNav = false;
	private boolean mAgeDisp = false;

	/**
	 * Keys for the four display settings written by syncConfig and removed or copied by
	 * clearConfig and copyConfig.
	 */
	private final static String PK_REVIEW = "Meas_review";
	private final static String PK_MULTI = "Meas_multi";
	private final static String PK_AGEDISP = "Meas_agedisp";
	private final static String PK_NOTESVIS = "Meas_notesvis";

	/**
	 * Each 4-entry icon array is indexed by the state of the other two items of the
	 * notes/photo/location trio, as worked out in updateReviewCont.
	 */
	private Drawable mNotesDraw[] = new Drawable[4];
	private boolean mNotesVis = false;
	private boolean mNotesEdit = false;
	private Drawable mPictDraw[] = new Drawable[4];
	private Drawable mPictBrk[] = new Drawable[4];
	private Drawable mLocDraw[] = new Drawable[4];
	private boolean mMultiButActive = false;

	/* Selected multi-button position */
	private int mMultiPos = 0;

	public MeasureFrag() {
		super();
	}

	/* Duplicate just the minimum state that a fragment might have */
	public void transferState(final MeasureFrag src) {
		// Only the popup and menu showing flags are copied, so a replacement fragment reopens the
		// same popups; views and listeners are rebuilt by its own onCreateView.
		mConfDialogActive = src.mConfDialogActive;
		mSetClntActive = src.mSetClntActive;
		mRevMuActive = src.mRevMuActive;
		mTagJumpMode = src.mTagJumpMode;
		mMultiButActive = src.mMultiButActive;
		Logd(2, " transferState mConfDialogActive %b, mSetClntActive %b, mRevMuActive %b, mTagJumpMode %b, mMultiButActive %b",
		     mConfDialogActive, mSetClntActive, mRevMuActive, mTagJumpMode, mMultiButActive);
	}

	@Override
	public View onCreateView(final LayoutInflater inflator,
	                         final ViewGroup container,
	                         Bundle savedInstanceState) {
		Logd(1, "onCreateView() called, savedInstanceState = %s",
		     savedInstanceState == null ? "null" : "valid");
		// The activity is cast to ColorMeterActivity, so this fragment can only be attached to
		// that activity type.
		mAct = (ColorMeterActivity) getActivity();
		mApp = (CMA) mAct.getApplication();
		mConf = mApp.mConfig;
		mInst = mApp.mInst;

		/* Get a handle to the Preferences for fragment setting */
		mPrefs = mAct.getSharedPreferences(mApp.mConfig.aoPrefRoot, Context.MODE_PRIVATE);

		// Remember our container
		mContainer = container;
		// container is dereferenced here without a null check, so the fragment must be added to a
		// real container view.
		mContainerId = container.getId();

		/* If configuration are being restored... */
		if (savedInstanceState != null) {
			// Restores the flags written by onSaveInstanceState; the key strings must stay
			// identical on both sides, and a missing key reads as false.
			mConfDialogActive = savedInstanceState.getBoolean("mConfDialogActive", false);
			mSetClntActive = savedInstanceState.getBoolean("mSetClntActive", false);
			mRevMuActive = savedInstanceState.getBoolean("mRevMuActive", false);
			mTagJumpMode = savedInstanceState.getBoolean("mTagJumpMode", false);
			mMultiButActive = savedInstanceState.getBoolean("mMultiButActive", false);
			mRemoved = savedInstanceState.getBoolean("mRemoved", false);
		}
		Logd(1, "mConfDialogActive %b, mSetClntActive %b, mRevMuActive %b, mTagJumpMode %b, mMultiButActive %b, removed %b",
		     mConfDialogActive, mSetClntActive, mRevMuActive, mTagJumpMode, mMultiButActive,
		     mRemoved);

		// A fragment marked removed builds nothing and returns a null view, which is why
		// onSaveInstanceState checks mSetClnt before touching any control.
		if (!mRemoved) {
			// The detector receives the events that onTouch forwards from the nav buttons, the
			// trio icons and the notes field, and calls back into the gesture and double-tap
			// methods here.
			detector = new GestureDetector(mAct, this);
			detector.setOnDoubleTapListener(this);

			final Resources res = mAct.getResources();
			mTextPrimaryColor = res.getColor(R.color.textPrimaryColor);
			mTextSecondaryColor = res.getColor(R.color.textSecondaryColor);

			mNavLocationColor = res.getColor(R.color.navLocationColor);
			mNavSelectColor = res.getColor(R.color.navSelectColor);
			mNavMarkColor = res.getColor(R.color.navMarkColor);

			// Each use of the factory inflater is paired with doneLayoutInflator once inflation is
			// over, in this method and in both nested dialogs.
			final LayoutInflater alay = AutoScaleFactory.getLayoutInflater(inflator, this);
			if (mAct.isMeasLand())
				mView = alay.inflate(R.layout.measure_land_lo, container, false);
			else
				mView = alay.inflate(R.layout.measure_lo, container, false);
			AutoScaleFactory.doneLayoutInflator(alay);

			int i;

			if (mAct.isMeasLand())
				mLand = true;
			else
				mLand = false;
			mStatus = (TextView) mView.findViewById(R.id.status_tx);

			// The mode and display-type adapters sit directly over the instrument's own lists, so
			// updateSpinners only needs notifyDataSetChanged to show changes in them.
			mMeasModeAA = new MyArrayAdapter<CIL.Immode>(mAct, R.layout.dialog_spinner_item,
			                                             mInst.mModelist);
			mMeasModeAA.setDropDownViewResource(R.layout.dialog_spinner_dropdown_item);
			mMeasMode = (MySpinner) mView.findViewById(R.id.mmodesel_sp);
			mMeasMode.setAdapter(mMeasModeAA);
			mMeasMode.setOnItemSelectedEvenIfUnchangedListener(this);

			mDispTypeAA = new MyArrayAdapter<CIL.Idisptype>(mAct, R.layout.dialog_spinner_item,
			                                                mInst.mDispTypelist);
			mDispTypeAA.setDropDownViewResource(R.layout.dialog_spinner_dropdown_item);
			mDispType = (MySpinner) mView.findViewById(R.id.disptype_sp);
			mDispType.setAdapter(mDispTypeAA);
			mDispType.setOnItemSelectedEvenIfUnchangedListener(this);

			mMeasList = (SortMeasList) mView.findViewById(R.id.SortMeasList1);
			mMeasList.setTouchListener(this);

			// The three readouts share the measurement list and application values, and differ
			// only in the index passed as the last argument.
			mRO0 = (Readout) mView.findViewById(R.id.mresult0_ro);
			mRO0.init(this, mMeasList, mApp.val, 0);
			mRO1 = (Readout) mView.findViewById(R.id.mresult1_ro);
			mRO1.init(this, mMeasList, mApp.val, 1);
			mRO2 = (Readout) mView.findViewById(R.id.mresult2_ro);
			mRO2.init(this, mMeasList, mApp.val, 2);

			// The plot buttons start disabled; updateReadouts enables them later from bits 4 and 8
			// of measValid.
			mCPlot = (ImageButton) mView.findViewById(R.id.chrom_bu);
			mCPlot.setOnClickListener(this);
			mCPlot.setEnabled(false);

			mSPlot = (ImageButton) mView.findViewById(R.id.graph_bu);
			mSPlot.setOnClickListener(this);
			mSPlot.setEnabled(false);

			mTPGbut = (ImageButton) mView.findViewById(R.id.tpg_bu);
			mTPGbut.setOnClickListener(this);
			mTPGbut.setEnabled(true);

			// mRevContEn is still false at this point, so the bar and the tag row start hidden
			// until the preferences are activated or the user toggles them.
			mRevBar = (MyNavBar) mView.findViewById(R.id.progress_sb);
			mRevBar.setVisibility(mRevContEn ? View.VISIBLE : View.GONE);
			mRevBar.setColors(mNavLocationColor, mNavSelectColor, mNavMarkColor);

			mRevContLayout = (FreezeLinearLayout) mView.findViewById(R.id.review_lo);
			mRevContLayout.setFreeze(false);
			mRevContLayout.setVisibility(mRevContEn ? View.VISIBLE : View.GONE);

			mNotesBut = (ImageButton) mView.findViewById(R.id.notes_bu);
			mNotesBut.setOnTouchListener(this);
			mNotesDraw[0] = res.getDrawable(R.drawable.ic_notes_but);
			mNotesDraw[1] = res.getDrawable(R.drawable.ic_notes_p_but);
			mNotesDraw[2] = res.getDrawable(R.drawable.ic_notes_l_but);
			mNotesDraw[3] = res.getDrawable(R.drawable.ic_notes_pl_but);

			mPictBut = (ImageButton) mView.findViewById(R.id.picture_bu);
			mPictBut.setOnTouchListener(this);
			mPictDraw[0] = res.getDrawable(R.drawable.ic_picture_but);
			mPictDraw[1] = res.getDrawable(R.drawable.ic_picture_n_but);
			mPictDraw[2] = res.getDrawable(R.drawable.ic_picture_l_but);
			mPictDraw[3] = res.getDrawable(R.drawable.ic_picture_nl_but);
			mPictBrk[0] = res.getDrawable(R.drawable.ic_picturebrk_but);
			mPictBrk[1] = res.getDrawable(R.drawable.ic_picturebrk_n_but);
			mPictBrk[2] = res.getDrawable(R.drawable.ic_picturebrk_l_but);
			mPictBrk[3] = res.getDrawable(R.drawable.ic_picturebrk_nl_but);

			mLocBut = (ImageButton) mView.findViewById(R.id.location_bu);
			mLocBut.setOnTouchListener(this);
			mLocDraw[0] = res.getDrawable(R.drawable.ic_location_but);
			mLocDraw[1] = res.getDrawable(R.drawable.ic_location_n_but);
			mLocDraw[2] = res.getDrawable(R.drawable.ic_location_p_but);
			mLocDraw[3] = res.getDrawable(R.drawable.ic_location_np_but);

			// The three trio buttons become the options of one multi-button; mMultiPos, restored
			// from PK_MULTI, picks which one is shown.
			mMultiBut = new MultiButton(mAct);
			mMultiBut.add(mNotesBut, mNotesDraw[0]);
			mMultiBut.add(mPictBut, mPictDraw[0]);
			mMultiBut.add(mLocBut, mLocDraw[0]);
			mMultiBut.selectBut(mMultiPos);
			mMultiBut.setOnItemSelectedListener(this);

			// Both gradient colors start at 0 (transparent), so the date line has no selection
			// tint until updateReviewCont runs.
			mSelColors[0] = 0;
			mSelColors[1] = 0;
			mSelDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
			                                    mSelColors);

			mDate = (TextView) mView.findViewById(R.id.date_tx);
			mDate.setText("Date Placeholder");
			mDate.setBackgroundDrawable(mSelDrawable);

			// The tag-jump list always starts with a sentinel item whose ix of -1 and ts of 0 make
			// onItemSelected skip the jump; the app's tag set is appended after it.
			mReviewJumpLi = new ArrayList<TagJumpItm>();
			TagJumpItm tjitm = new TagJumpItm();
			tjitm.ix = -1;
			tjitm.ts = 0;
			tjitm.desc = "Don't Jump";
			mReviewJumpLi.add(tjitm);
			mApp.addTagSetToList(mReviewJumpLi);
			mRevJumpMuAA = new MyArrayAdapter<TagJumpItm>(mAct, R.layout.dialog_spinner_item,
			                                              mReviewJumpLi);
			mRevJumpMuAA.setDropDownViewResource(R.layout.dialog_spinner_dropdown_item);

			// The navigation menu lists every ReviewMItm in declaration order; the items' labels
			// are changed later through the ReviewMItm static setters, not by rebuilding this
			// list.
			mReviewMenuLi = new ArrayList<ReviewMItm>();
			for (i = 0; i < ReviewMItm.length; i++) {
				mReviewMenuLi.add(ReviewMItm.get(i));
			}
			mRevContMuAA = new MyArrayAdapter<ReviewMItm>(mAct, R.layout.dialog_spinner_item,
			                                              mReviewMenuLi);
			mRevContMuAA.setDropDownViewResource(R.layout.dialog_spinner_dropdown_item);
			mRevContMuAA.setNormalViewText("Tag Placeholder");
			mRevContMu = (MySpinner) mView.findViewById(R.id.tag_sp);
			mRevContMu.setOnItemSelectedEvenIfUnchangedListener(this);

			// The spinner shows the tag list only while a tag jump is pending, so the adapter is
			// chosen from the restored mTagJumpMode.
			if (mTagJumpMode) {
				mRevContMu.setAdapter(mRevJumpMuAA);
			} else {
				mRevContMu.setAdapter(mRevContMuAA);
			}
			mRevContMu.setSpinShowing(mRevMuActive);

			// PathShape scales its 100x100 viewport to the drawable's bounds, so a rectangle from
			// y=8 to y=100 fills all but the top 8% of the tag row's background.
			final float sz = 100.0f;
			final float vsh = 8.0f;
			final Path RevContPath = new Path();
			RevContPath.addRect(0.0f, vsh, sz, sz, Path.Direction.CW);
			final PathShape RevContShape = new PathShape(RevContPath, sz, sz);
			mRevContDrawable = new ShapeDrawable(RevContShape);
			mRevContPaint = mRevContDrawable.getPaint();
			mRevContPaint.setStyle(Paint.Style.FILL);
			mRevContMuAA.setNormalViewBackground(mRevContDrawable);

			mTag = (MyEditText) mView.findViewById(R.id.tag_et);
			mTag.setOnFocusChangeListener(this);
			mTag.setOnEditorActionListener(this);
			mTag.setText("Tag Placeholder");

			mRegTT = (RegTT) mView.findViewById(R.id.regtt);
			mRegTT.setContainer(mRevContLayout);

			mFBwd = (Button) mView.findViewById(R.id.fbwd_bu);
			mFBwd.setOnTouchListener(this);
			mFBwd.setEnabled(false);

			mBwd = (Button) mView.findViewById(R.id.bwd_bu);
			mBwd.setOnClickListener(this);
			mBwd.setEnabled(false);

			mFwd = (Button) mView.findViewById(R.id.fwd_bu);
			mFwd.setOnClickListener(this);
			mFwd.setEnabled(false);

			mFFwdIsReturn = false;
			mFFwd = (Button) mView.findViewById(R.id.ffwd_bu);
			mFFwd.setOnTouchListener(this);
			mFFwd.setEnabled(false);

			/* Multi-line notes editing, with the Done action ending the edit */
			mNotes = (MyEditText) mView.findViewById(R.id.notes_et);
			mNotes.setOnFocusChangeListener(this);
			mNotes.setOnEditorActionListener(this);
			mNotes.setOnTouchListener(this);
			mNotes.setMultiLineDone(true);
			// Notes open in edit mode only when the shown entry is the latest measurement and has
			// no notes yet; older or annotated entries start read-only.
			if (mApp.val.meas.notes == null && mApp.logIsLatestMeas())
				mNotesEdit = true;
			else
				mNotesEdit = false;

			updateNotesView();

			mSetClnt = (PulldownButton) mView.findViewById(R.id.setclnt_bu);
			mSetClnt.setEnabled(false);
			mClntEnum = new ArrayList<CMA.ValSrc>();
			mClntList = new ArrayList<String>();
			mClntCols = new ArrayList<Integer>();

			// Walking down from pend-1 to pstart fills the pulldown in reverse order; for example,
			// were pend 5 and pstart 2, positions 0, 1 and 2 would hold sources 4, 3 and 2.
			for (i = CMA.ValSrc.pend - 1; i >= CMA.ValSrc.pstart; i--) {
				final CMA.ValSrc src = CMA.ValSrc.get(i);
				mClntEnum.add(src);
				mClntList.add(new String(src.toShortString()));
				mClntCols.add(src.getColor());
			}
			mSetClnt.setList("\u27a7", mClntList, mClntCols);
			mSetClnt.setOnItemSelectedListener(this);
			mSetClnt.setPdShowing(mSetClntActive);

			mSetRef = (Button) mView.findViewById(R.id.setref_bu);
			mSetRef.setOnClickListener(this);
			mSetRef.setEnabled(false);
			mMeasure = (Button) mView.findViewById(R.id.measure_bu);
			mMeasure.setOnClickListener(this);
			mMeasure.setOnLongClickListener(this);
			mSaveState = (MyImageButton) mView.findViewById(R.id.save_bu);
			mSaveState.setOnClickListener(this);
			mSaveState.setOnLongClickListener(this);
			mSSDis = res.getDrawable(R.drawable.ic_savebutton_dis);
			mSSYes = res.getDrawable(R.drawable.ic_savebutton_yes);
			mSSNo = res.getDrawable(R.drawable.ic_savebutton_no);
			// The save button starts with the disabled icon and stays hidden; updateReadouts
			// switches its icon once a valid measurement exists.
			mSaveState.setImageDrawable(mSSDis);
			mRevContEn = false;
			mSaveState.setVisibility(View.GONE);

			setHasOptionsMenu(true);

			// When recreated with the configuration popup open, the popup is shown again after
			// layout (defer true), since the screen position is not known yet.
			if (mConfDialogActive && mConfDialog == null)
				startConfDialog(true);

			// Dialog fragments restored by the framework lose their link back to this fragment, so
			// the restart helpers reattach them before they can receive events.
			restartMeasActionDialog();
			restartRegCopyDialog();
			mConf.restartDialogs(mAct, this);
			
		    ddialog = AcpDialog.renewAcpDialog(mApp, mAct, this, this);
		    mApp.restartTPGDialog(mAct, this);
			
			/* Check the product type constants match the configuration: */
		    if (mConf.aoIsDemo != AcpLicense.isDemo
				|| mConf.aoIsLC != AcpLicense.isLC) {

		    	/* Not meant to be running - display error message */
				Logd(1, "onCreateView() got product type assert:");
				Logd(1, "mConf.aoIsDemo %b AcpLicense.isDemo %b",
				        mConf.aoIsDemo, AcpLicense.isDemo);
				Logd(1, "mConf.aoIsLC %b AcpLicense.isLC %b",
				        mConf.aoIsLC, AcpLicense.isLC);
				AcpDialog tdialog = AcpDialog.newAcpDialog(mApp, mAct, this,
				                                           null, 8);
				return null;
			}

		    /* If no license dialog is showing and we are not timed out */
		    if (ddialog == null && !mConf.aoDemoTimeout) {

				Logd(1, "no ddialog or DemoTimeout");
				if (mConf.aoFreshInstall) {
					Logd(1, "freshInstall");
					ddialog = AcpDialog.newAcpDialog(mApp, mAct, this, this, 0);
				} else if (mConf.aoEULAchange) {
					Logd(1, "EULAchange");
					ddialog = AcpDialog.newAcpDialog(mApp, mAct, this, this, 1);
				}
			}

			HelpDialog.renewHelpDialog(mAct, this);

			Logd(1, "onCreateView() done");
			return mView;
		} else {        // mRemoved
			return null;
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outstate) {
		super.onSaveInstanceState(outstate);
		if (mSetClnt != null) {		/* A fragment restored as removed built no controls */
			mSetClntActive = mSetClnt.isPdShowing();
			mMultiButActive = mMultiBut.isPdShowingAndDismiss();
			mSetClntActive = mSetClnt.isPdShowing();
			mRevMuActive = mRevContMu.isActive();
		}

		Logd(1,
		     "onSaveInstanceState called, saving mConfDialogActive %b, mSetClntActive %b, mRevMuActive %b, mTagJumpMode %b, mMultiButActive %b, removed = %b",
		     mConfDialogActive, mSetClntActive, mRevMuActive, mTagJumpMode, mMultiButActive,
		     mRemoved);

		// These keys must match the ones read back in onCreateView; mRemoved is saved too so a
		// removed fragment stays inert after recreation.
		outstate.putBoolean("mConfDialogActive", mConfDialogActive);
		outstate.putBoolean("mSetClntActive", mSetClntActive);
		outstate.putBoolean("mRevMuActive", mRevMuActive);
		outstate.putBoolean("mTagJumpMode", mTagJumpMode);
		outstate.putBoolean("mMultiButActive", mMultiButActive);
		outstate.putBoolean("mRemoved", mRemoved);
	}

	/* Not strictly destroyed, but treat as if it was. */
	public void setRemoved() {
		Logd(2, " setRemoved");
		// Sets the flag only; the lifecycle methods check it later.
		mRemoved = true;
	}

	public int getContainerId() {
		return mContainerId;
	}

	public boolean isLand() {
		return mLand;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		Logd(1, "onCreateOptionsMenu() called");
		inflater.inflate(R.menu.measure_menu, menu);
		// The items are cached so updateOptionMenu can change their visibility later; until
		// mCalRefRate is set, updateOptionMenu returns at once.
		mConfigurations = menu.findItem(R.id.request_app_config);
		mAimTargetOn = menu.findItem(R.id.aim_target_on);
		mAimTargetOff = menu.findItem(R.id.aim_target_off);
		mRecalibrate = menu.findItem(R.id.request_recalibrate);
		mCalRefRate = menu.findItem(R.id.request_calrefrate);
		mCalTransWhite = menu.findItem(R.id.request_caltranswhite);
		mCalEmisRange = menu.findItem(R.id.request_calemisrange);
		mMeasRefRate = menu.findItem(R.id.request_measrefrate);
		mClearOptCalibs = menu.findItem(R.id.request_clearoptcalibs);
		mClearRegs = menu.findItem(R.id.request_clearregs);
		mCopyRegs = menu.findItem(R.id.request_copy_reg);
		mFeedback = menu.findItem(R.id.meas_feedback);
		mHelp = menu.findItem(R.id.meas_request_help);

		updateOptionMenu();
		return;
	}

	@Override
	/* Disable/Enable context dependant items: */
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is refreshed here only for instruments with an aim target; a USB rescan is
		// started every time the menu is prepared.
		if (mInst != null
				&& mCalRefRate != null
				&& mInst.hasAimTarget()) {
			updateOptionMenu();
		}

		CIL.rescanUSB();    
	}

	@Override
	public void onResume() {
		super.onResume();
		Logd(1, "onResume() hidden = %b, removed = %b", mHidden, mRemoved);

		if (!mRemoved) {
			// The demo timeout is rechecked on each resume when no license dialog is open; on
			// timeout, mode 2 is used if the SurveySent preference is true and mode 3 otherwise.
			if (ddialog == null) {
				Logd(1, "no ddialog");
				mConf.checkDemoTimeout();
				if (mConf.aoDemoTimeout) {

					if (mApp.getSharedPreferences(mApp.mConfig.aoPrefRoot, 0).getBoolean(
							"SurveySent", false)) {
						ddialog = AcpDialog.newAcpDialog(mApp, mAct, this, this, 2);
					} else {
						ddialog = AcpDialog.newAcpDialog(mApp, mAct, this, this, 3);
					}
				}
			}

			// mHidden comes from onHiddenChanged; a hidden fragment is hidden again rather than
			// shown, so onShow does not register its callbacks.
			if (!mHidden) {
				Logd(1, "Not hidden, so calling onShow()");
				onShow();
			} else {
				Logd(1, "Was hidden, so hide again");
				getFragmentManager().beginTransaction().hide(this).commit();
			}
		}
	}

	public void onShow() {
		Logd(1, "onShow() must not be hidden");

		// When a license dialog is pending, continueLCheck is not called here; the dialog, given
		// this fragment as its continuation, is left to call it.
		if (ddialog == null && !mRemoved) {
			continueLCheck(0);
		}
    }

	@Override
	public void continueLCheck(int state) {
		Logd(1, "continueLCheck()");
		if (!mRemoved) {
			ddialog = null;
			if (state != 0) {
				mAct.finish();
			} else {
				if (mConf.aoFreshInstall) {
					mConf.installedOK(mAct, mView);
				}
				if (mConf.aoEULAchange) {
					mConf.eulaOK();
				}
				mConf.registerPrefSync(this);

				mInst.registerCallback(this);    // Don't do if just Hiding
				mApp.registerCallback(this);    // Allow review changes
				inst_event();
				measRefsChanged(mApp, 15);

				// External-storage permission is asked for at most once per fragment instance.
				if (!mAskedPermis) {
					mAct.checkExtStoragePerms(mView);
					mAskedPermis = true;
				}
			}
		}
	}

	/**
	 * Undoes the three registrations made in continueLCheck; the null checks allow a call before
	 * onCreateView has fetched the handles.
	 */
	public void onHideOrPause() {
		Logd(1, "onHideOrPause() - de-registering & hiding");
		if (mApp != null)
			mApp.unregisterCallback(this);

		if (mInst != null)
			mInst.unregisterCallback(this);

		if (mApp != null)
			mApp.mConfig.deregisterPrefSync(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		Logd(1, "onPause() - saving state");

		// Remove dependant dialogs:
		if (mConfDialog != null) {
			/* Dismiss will reset mConfDialogActive, so preserve around dismiss */
			final boolean temp = mConfDialogActive;
			mConfDialog.dismiss();
			mConfDialogActive = temp;
			Logd(2, " onPause retainin mConfDialogActive = %b", mConfDialogActive);
		}

		// The measurement list writes its own configuration on every pause.
		if (mMeasList != null) {
			mMeasList.syncConfig();
		}

		onHideOrPause();
	}

	@Override
	public void onHiddenChanged(final boolean hidden) {
		Logd(1, "onHiddenChanged: hidden changed to %b", hidden);
		mHidden = hidden;

		// Hidden changes can arrive before onCreateView has run; without this check onHideOrPause
		// and onShow would dereference null handles.
		if (mAct == null || mApp == null || mConf == null) {    // Not set up yet
			return;
		}

		if (hidden) {
			onHideOrPause();
		} else {    // Showing
			onShow();
		}
	}

	@Override
	public void instChange(CIL inst, CIL.InstChange chtype) {

		// ISTATE and ICONFIG both lead to a full inst_event pass; ISWITCH is handled as a press of
		// the Measure button, going through the same checks as onClick.
		Logd(1, "instChange callback, change " + chtype.name()
		     + " state " + mInst.mIState.toString());
		if (mInst.mStepRes != CIL.csr_idle) {
			Logd(1, "instChange: ignoring event when calibration in progress");
		}

		if (chtype == CIL.InstChange.ISTATE) {
			Logd(1, "instChange: handling ISTATE");
			inst_event();
		} else if (chtype == CIL.InstChange.ICONFIG) {
			Logd(1, "instChange: handling ICONFIG");
			inst_event();
		} else if (chtype == CIL.InstChange.ISWITCH) {
			Logd(1, "instChange: handling ISWITCH");
			/* Emulate press of Measure Button */
			onClick(mMeasure);
		} else {
			Logd(1, "instChange: handling OTHER");
			/* Do nothing */
		}
	}

	/* Called just before the registers change */
	@Override
	public void measRefsAboutToChange(CMA ap) {
		/* Save any pending notes edit before the registers change */
		saveNotesChanges();
	}

	@Override
	public void measRefsChanged(CMA ap, int flags) {
		// re_setReadouts runs for any flags. A MeasCh bit leads to updateMeasurements, which
		// covers readouts, the navigation panel and the menu. Otherwise RefCh or ColCh redraws the
		// readouts with new values, any other non-zero flags redraw only the navigation panel, and
		// zero does nothing more.
		Logd(1, "measRefsChanged callback flags 0x%x", flags);

		re_setReadouts();
		if ((flags & CMA.MeasRefsChange.MeasCh) != 0) {
			updateMeasurements();
		} else if (flags != 0) {
			if ((flags & CMA.MeasRefsChange.RefCh) != 0
					|| (flags & CMA.MeasRefsChange.ColCh) != 0) {
				updateReadouts(true);
			}
			updateReviewCont();
		}
	}

	private void updateStatus() {
		// The instrument name is prefixed with " - " only when it is not the empty string;
		// otherwise just the state is shown.
		if (mStatus != null) {
			if (!"".equals(mInst.mInstName))
				mStatus.setText(mInst.mInstName + " - " + mInst.mIState.toString());
			else
				mStatus.setText(mInst.mIState.toString());
		}
	}

	public void updateOptionMenu() {
		Logd(1, "updateOptionMenu() called");

		// Called from event2 and updateMeasurements before the menu may exist; the return avoids
		// touching uncreated items.
		if (mInst == null || mCalRefRate == null)
			return;

		final int availCals = mInst.availableCalibrations();

		if (mInst.hasAimTarget()) {
			if (mInst.isAimTargetOn()) {
				mAimTargetOn.setVisible(false);
				mAimTargetOff.setVisible(true);
			} else {
				mAimTargetOn.setVisible(true);
				mAimTargetOff.setVisible(false);
			}
		} else {
			mAimTargetOn.setVisible(false);
			mAimTargetOff.setVisible(false);
		}
		// Recalibrate is enabled when any available calibration is outside the three that have
		// their own menu items; for example, if availCals holds only the ref_freq bit, the masked
		// result is 0 and the item is disabled.
		mRecalibrate.setEnabled((~(CIL.inst_calt_ref_freq
				| CIL.inst_calt_trans_vwhite
				| CIL.inst_calt_emis_int_time) & availCals) != 0);
		mCalRefRate.setVisible((CIL.inst_calt_ref_freq & availCals) != 0);
		mCalTransWhite.setVisible((CIL.inst_calt_trans_vwhite & availCals) != 0);
		mCalEmisRange.setVisible((CIL.inst_calt_emis_int_time & availCals) != 0);
		mMeasRefRate.setVisible((mInst.getCap2() & CIL.inst2_emis_refr_meas) != 0);
		mClearOptCalibs.setVisible(mInst.areOptCalibsValid());
		/* Clear Regester if we are looking at latest meas and latest meas is valid: */
		mClearRegs.setVisible((mApp.logIsLatest() && mApp.measValid() != 0));
		/* Copy if we are looking at latest meas and latest meas is valid,
		 * or not looing at latest meas and have a valid 'old' meas */
		mCopyRegs.setVisible((mApp.logIsLatest() && (mApp.measValid() & 1) != 0)
		                     || (!mApp.logIsLatest() && (mApp.measValid() & 4) != 0));
		mFeedback.setVisible(mConf.aoIsDemo);

		// Reopens the multi-button popup if it was showing before recreation.
		mMultiBut.setPdShowing(mMultiButActive);
	}

	private void updateSpinners() {
		mMeasModeAA.notifyDataSetChanged();
		final int msel = mInst.getMeasSel();
		Logd(1, "updateSpinners: got msel %d", msel);
		// An index of -1 or one past the list's end leaves the current selection unchanged.
		if (msel >= 0 && msel < mMeasMode.getCount()) {
			mMeasMode.setSelection(msel, true);    // true = animate
			Logd(2, "updateSpinners: done setSelection %d", msel);
		}

		mDispTypeAA.notifyDataSetChanged();
		final int dsel = mInst.getDispSel();
		if (dsel >= 0 && dsel < mDispType.getCount()) {
			mDispType.setSelection(dsel, true);    // true = animate
		}
	}

	/* Update the readouts, settign values and enable flags */
	private void updateReadouts(final boolean valch) {
		Logd(2, "Update Readouts: valch = %b", valch);

		mMeasList.updateReadouts(valch);

		/* Enable plots if register type has a valid plot */
		final int stat = mApp.measValid();
		// Bit 4 of measValid enables the chrom_bu plot, bit 8 the graph_bu plot, and bit 1 enables
		// SetRef and SetClnt and decides which save icon is shown.
		mCPlot.setEnabled((stat & 4) != 0);
		mSPlot.setEnabled((stat & 8) != 0);

		mSetRef.setEnabled((stat & 1) != 0);

		mSetClnt.setEnabled((stat & 1) != 0);

		if ((stat & 1) != 0) {
			if (mApp.val.meas.visible)
				mSaveState.setImageDrawable(mSSYes);
			else
				mSaveState.setImageDrawable(mSSNo);
		} else {
			mSaveState.setImageDrawable(mSSDis);
		}
	}

	private void saveNotesChanges() {
		/* If we're in notes edit and the note has changed: */
		Logd(1, "checking for notes edit change");
		// Compares the edit text with the measurement's notes only while editing; the two
		// null-safe cases together with the equals test mean only a real change is written.
		if (mNotesEdit) {
			String notes = mNotes.getText().toString();
			// An empty edit is stored as null, so clearing the text removes the note instead of
			// saving "".
			if (notes.length() == 0)
				notes = null;
			if ((mApp.val.meas.notes == null && notes != null)
					|| (mApp.val.meas.notes != null && notes == null)
					|| (mApp.val.meas.notes != null && notes != null && !mApp.val.meas.notes
							.equals(notes))) {
				if (notes == null)
					Logd(1, "saving notes change to null");
				else
					Logd(1, "saving notes change to '%s'", notes);

				// Cache the note on the current register, mark accordingly:
				mApp.val.meas.notes = notes;
				// The note is written both to the in-memory measurement and to the log entry found
				// by the measurement's timestamp.
				mApp.logSetMeasurementNotes(mApp.val.meas.ts, notes);
			}
		}
	}

	private void updateNotesView() {
		if (mNotesEdit) {
			mNotes.setCursorVisible(true);
			mNotes.setFocusable(true);
			mNotes.setFocusableInTouchMode(true);
		} else {
			mNotes.setCursorVisible(false);
			mNotes.setFocusable(false);
			mNotes.setFocusableInTouchMode(false);
		}
		// The notes field shows only when both the navigation panel and the notes panel are on.
		mNotes.setVisibility(mRevContEn && mNotesVis ? View.VISIBLE : View.GONE);
	}

	private void updateEditTag() {
		if (mTagEdit) {
			mRevContMu.setVisibility(View.GONE);
			// The editor is preloaded with the measurement's loc; requesting focus makes
			// onFocusChange bring up the keyboard.
			mTag.setText(mApp.val.meas.loc);
			mTag.setVisibility(View.VISIBLE);
			mTag.requestFocus();
		} else {
			mTag.setVisibility(View.GONE);
			// Moving focus to the layout takes it from the tag editor, which makes onFocusChange
			// hide the keyboard.
			mRevContLayout.requestFocus();
			mRevContMu.setVisibility(View.VISIBLE);
		}
	}

	private void stopEditTag() {
		// Called at the start of most input handlers; it does nothing unless a tag edit is open.
		if (mTagEdit) {
			mTagEdit = false;
			updateEditTag();	
		}
	}

	private void updateReviewCont() {
		Logd(2, "updateReviewCont en %b", mRevContEn);

		// Everything below updates only while the navigation panel is enabled; with it hidden, log
		// changes leave these views as they are.
		if (mRevContEn) {
			mRevBar.setNavLocation(mApp.logTotEntries(), mApp.logCurLoc(), 1);
			mRevBar.setSelRange(mApp.logGetStart(), mApp.logGetEnd());

			if (mApp.val.meas.notes != null) {
				mNotesBut.setAlpha(1.0f);
			} else {
				mNotesBut.setAlpha(0.5f);
			}

			int pstate;

			// pstate 0 means no photo path, 1 a path whose file exists, 2 a path whose file is
			// missing; only state 1 shows the photo icon at full opacity.
			if (mApp.val.meas.photo == null) {
				pstate = 0;
				mPictBut.setAlpha(0.5f);
			} else if (new File(mApp.val.meas.photo).exists()) {
				pstate = 1;
				mPictBut.setAlpha(1.0f);
			} else {
				pstate = 2;
				mPictBut.setAlpha(0.5f);
			}

			if (mApp.val.meas.latlong_v) {
				mLocBut.setAlpha(1.0f);
			} else {
				mLocBut.setAlpha(0.5f);
			}

			/* Even with broken links, indicate when notes & location are available */
			if (pstate == 0) {
				if (mApp.val.meas.notes != null) {
					if (mApp.val.meas.latlong_v) {
						mNotesBut.setImageDrawable(mNotesDraw[2]);
						mPictBut.setImageDrawable(mPictDraw[3]);
						mLocBut.setImageDrawable(mLocDraw[1]);
					} else {
						mNotesBut.setImageDrawable(mNotesDraw[0]);
						mPictBut.setImageDrawable(mPictDraw[1]);
						mLocBut.setImageDrawable(mLocDraw[1]);
					}
				} else {
					if (mApp.val.meas.latlong_v) {
						mNotesBut.setImageDrawable(mNotesDraw[2]);
						mPictBut.setImageDrawable(mPictDraw[2]);
						mLocBut.setImageDrawable(mLocDraw[0]);
					} else {
						mNotesBut.setImageDrawable(mNotesDraw[0]);
						mPictBut.setImageDrawable(mPictDraw[0]);
						mLocBut.setImageDrawable(mLocDraw[0]);
					}
				}
			} else if (pstate == 1) {
				if (mApp.val.meas.notes != null) {
					if (mApp.val.meas.latlong_v) {
						mNotesBut.setImageDrawable(mNotesDraw[3]);
						mPictBut.setImageDrawable(mPictDraw[3]);
						mLocBut.setImageDrawable(mLocDraw[3]);
					} else {
						mNotesBut.setImageDrawable(mNotesDraw[1]);
						mPictBut.setImageDrawable(mPictDraw[1]);
						mLocBut.setImageDrawable(mLocDraw[3]);
					}
				} else {
					if (mApp.val.meas.latlong_v) {
						mNotesBut.setImageDrawable(mNotesDraw[3]);
						mPictBut.setImageDrawable(mPictDraw[2]);
						mLocBut.setImageDrawable(mLocDraw[2]);
					} else {
						mNotesBut.setImageDrawable(mNotesDraw[1]);
						mPictBut.setImageDrawable(mPictDraw[0]);
						mLocBut.setImageDrawable(mLocDraw[2]);
					}
				}
			} else {	// Broken link
				mPictBut.setImageDrawable(mPictBrk[0]);
				if (mApp.val.meas.notes != null) {
					if (mApp.val.meas.latlong_v) {
						mNotesBut.setImageDrawable(mNotesDraw[2]);
						mPictBut.setImageDrawable(mPictBrk[3]);
						mLocBut.setImageDrawable(mLocDraw[1]);
					} else {
						mNotesBut.setImageDrawable(mNotesDraw[0]);
						mPictBut.setImageDrawable(mPictBrk[1]);
						mLocBut.setImageDrawable(mLocDraw[1]);
					}
				} else {
					if (mApp.val.meas.latlong_v) {
						mNotesBut.setImageDrawable(mNotesDraw[2]);
						mPictBut.setImageDrawable(mPictBrk[2]);
						mLocBut.setImageDrawable(mLocDraw[0]);
					} else {
						mNotesBut.setImageDrawable(mNotesDraw[0]);
						mPictBut.setImageDrawable(mPictBrk[0]);
						mLocBut.setImageDrawable(mLocDraw[0]);
					}
				}
			}

			// The notes text is reloaded only while the notes panel is open, so a hidden panel
			// keeps its last text.
			if (mNotesVis) {
				mNotes.setText(mApp.val.meas.notes);
			}
			updateNotesView();

			updateEditTag();

			// Button labels are changed only when the mode flips, which mRegNav tracks, so a
			// redraw in the same mode leaves them alone.
			if (mApp.logGetRegChNav()) {
				if (!mRegNav) {
					mFBwd.setText("\u226a");
					mBwd.setText("\u2009<\u2008");
					mFwd.setText("\u2008>\u2009");
					mFFwd.setText("\u226b");
					mRegNav = true;
				}
				mRegTT.setVisibility(View.VISIBLE);
			} else {
				if (mRegNav) {
					mFBwd.setText("\u219e");
					mBwd.setText("\u2190");
					mFwd.setText("\u2192");
					mFFwd.setText("\u21a0");
					mRegNav = false;
				}
				mRegTT.setVisibility(View.GONE);
			}
			// The RegTT view gets the register valid and changed masks even when it is hidden.
			mRegTT.setValues(mApp.val.vmask, mApp.val.chmask);

			long ts;
			// In register-change mode or on the latest entry the register timestamp is shown;
			// otherwise the measurement's timestamp, falling back to the register's when it is 0.
			if (mApp.logGetRegChNav() || mApp.logIsLatest()) {
				ts = mApp.val.ts;
			} else {
				ts = mApp.val.meas.ts;
				if (ts == 0)
					ts = mApp.val.ts;
			}

			if (ts != 0) {
				// Age is a field-by-field difference with borrowing. For example, then 09:59:50
				// and now 10:05:03 on the same day: seconds 3-50 = -47 becomes 13 and borrows one
				// minute, minutes 5-59-1 = -55 becomes 5 and borrows one hour, hours 10-9-1 = 0.
				if (mAgeDisp) {
					final GregorianCalendar cnow = new GregorianCalendar();
					final GregorianCalendar cthen = new GregorianCalendar();

					cthen.setTimeInMillis(ts);
					int years = cnow.get(Calendar.YEAR) - cthen.get(Calendar.YEAR);
					int months = cnow.get(Calendar.MONTH) - cthen.get(Calendar.MONTH);
					int days = cnow.get(Calendar.DAY_OF_MONTH)
							- cthen.get(Calendar.DAY_OF_MONTH);
					int hours = cnow.get(Calendar.HOUR_OF_DAY) - cthen.get(Calendar.HOUR_OF_DAY);
					int minutes = cnow.get(Calendar.MINUTE) - cthen.get(Calendar.MINUTE);
					int seconds = cnow.get(Calendar.SECOND) - cthen.get(Calendar.SECOND);

					// Each borrow adds the range of the field as measured on the earlier calendar:
					// 60 for seconds and minutes, 24 for hours, 12 for months, and the month
					// length of the earlier time for days. From day 31 to day 2 of the next month,
					// days become 2-31+31 = 2 and months 1-1 = 0.
					if (seconds < 0) {
						seconds += (cthen.getActualMaximum(Calendar.SECOND) + 1)
								- cthen.getActualMinimum(Calendar.SECOND);
						minutes--;
					}
					if (minutes < 0) {
						minutes += (cthen.getActualMaximum(Calendar.MINUTE) + 1)
								- cthen.getActualMinimum(Calendar.MINUTE);
						hours--;
					}
					if (hours < 0) {
						hours += (cthen.getActualMaximum(Calendar.HOUR_OF_DAY) + 1)
								- cthen.getActualMinimum(Calendar.HOUR_OF_DAY);
						days--;
					}
					if (days < 0) {
						days += (cthen.getActualMaximum(Calendar.DAY_OF_MONTH) + 1)
								- cthen.getActualMinimum(Calendar.DAY_OF_MONTH);
						months--;
					}
					if (months < 0) {
						months += (cthen.getActualMaximum(Calendar.MONTH) + 1)
								- cthen.getActualMinimum(Calendar.MONTH);
						years--;
					}

					// Years, months and days appear when positive; hours only when years are 0;
					// minutes only when years and months are 0; seconds only when days are 0 as
					// well. The example above reads " 5 Mins 13 Secs ago".
					String age = "";
					if (years > 0)
						age += " " + years + (years != 1 ? " Yrs" : " Yr");
					if (months > 0)
						age += " " + months + " Mo";
					if (days > 0)
						age += " " + days + (days != 1 ? " Dys" : " Dy");
					if (years == 0) {
						if (hours > 0)
							age += " " + hours + (hours != 1 ? " Hrs" : " Hr");
						if (months == 0) {
							if (minutes > 0)
								age += " " + minutes + (minutes != 1 ? " Mins" : " Min");
							if (days == 0)
								age += " " + seconds + (seconds != 1 ? " Secs" : " Sec");
						}
					}

					age += " ago";
					mDate.setText(age);
				} else {		    // Format the date according to the comfiguration
					// The "E" pattern adds the weekday between the time and the date, which use
					// the device's time and date formats.
					final Date date = new Date(ts);
					mDate.setText(
							DateFormat.getTimeFormat(mApp).format(date) + " "
									+ new SimpleDateFormat("E").format(date)
									+ " " + DateFormat.getDateFormat(mApp).format(date));
				}
				mDate.setEnabled(true);
			} else {
				mDate.setText(null);
				mDate.setEnabled(false);
			}

			// With no measurement the tag row is blank and the background cleared. A measurement
			// with a subtag gets the subtag prefix and a fully opaque swatch of its rgb; without a
			// subtag the swatch and text color use alpha 0x80.
			if (!mApp.logIsMeas()) {
				mRevContMuAA.setNormalViewText("");
				mRevContMuAA.setNormalViewText_RGB(mTextPrimaryColor);
				mRevContPaint.setColor(0);
			} else {
				final String stag = mApp.logGetSubtag();
				if (stag == null) {
					mRevContMuAA.setNormalViewText(mApp.val.meas.loc);
					mRevContPaint.setColor(mApp.val.meas.rgb);
					mRevContPaint.setAlpha(128);	    // 50%
					mRevContMuAA.setNormalViewText_RGB(0x80000000
					                                   | CL.contrast_rgb(mApp.val.meas.rgb));
				} else {
					mRevContMuAA.setNormalViewText(stag + " " + mApp.val.meas.loc);
					mRevContPaint.setColor(mApp.val.meas.rgb);
					mRevContPaint.setAlpha(255);
					mRevContMuAA.setNormalViewText_RGB(0xff000000
					                                   | CL.contrast_rgb(mApp.val.meas.rgb));
				}
			}

			// At the start of the selection only the bottom half of the date is tinted, at the end
			// only the top half, inside it both halves, and outside it neither; the select color
			// marks a valid selection and the mark color an incomplete one.
			if (mApp.logAtStartOfSelection()) {
				// Top is transparent
				mSelColors[0] = 0;
				// Bottom is selected:
				if (mApp.logInSelectionValid())
					mSelColors[1] = mNavSelectColor;
				else
					mSelColors[1] = mNavMarkColor;
				mSelDrawable.setColors(mSelColors);
			} else if (mApp.logAtEndOfSelection()) {
				// Top is selected
				if (mApp.logInSelectionValid())
					mSelColors[0] = mNavSelectColor;
				else
					mSelColors[0] = mNavMarkColor;
				// Bottom is transparent:
				mSelColors[1] = 0;
				mSelDrawable.setColors(mSelColors);
			} else if (mApp.logInSelectionRange()) {
				if (mApp.logInSelectionValid()) {
					// Top is selected
					mSelColors[0] = mNavSelectColor;
					// Bottom is selected:
					mSelColors[1] = mNavSelectColor;
				} else {
					// Top is marked
					mSelColors[0] = mNavMarkColor;
					// Bottom is marked:
					mSelColors[1] = mNavMarkColor;
				}
				mSelDrawable.setColors(mSelColors);
			} else {
				// Selection transparent
				mSelColors[0] = 0;
				mSelColors[1] = 0;
				mSelDrawable.setColors(mSelColors);
			}

			// The spinner's closed view is drawn from the adapter's normal-view text and
			// background, so notifying the adapter is what shows the new tag text and color.
			mRevContMuAA.notifyDataSetChanged();
			mRevContMu.setEnabled(true);

			// The menu labels live in the enum itself, so updating them here changes what the next
			// opened dropdown shows.
			ReviewMItm.setNavM(mApp.logGetRegChNav());
			ReviewMItm.setDateM(mAgeDisp);
			ReviewMItm.setNoMeasSel(mApp.logNoMeasSelected());

			final boolean fwd = mApp.logCanFwd();
			mFwd.setEnabled(fwd);
			mFFwd.setEnabled(fwd);
			// At the end of the log with a previous position saved, fast-forward becomes a return
			// button; once forward motion is possible again its label goes back to the label of
			// the current navigation mode.
			if (!fwd && mApp.logHavePrevious()) {
				mFFwd.setText("\u21a9");
				mFFwdIsReturn = true;
				mFFwd.setEnabled(true);
			} else {
				if (mFFwdIsReturn) {
					if (mRegNav) {
						mFFwd.setText("\u226b");
					} else {
						mFFwd.setText("\u21a0");
					}
				}
				mFFwdIsReturn = false;
			}

			final boolean bwd = mApp.logCanBwd();
			mBwd.setEnabled(bwd);
			mFBwd.setEnabled(bwd);
		}
	}

	private void re_setReadouts() {
		Logd(2, "re_set Readouts");

		// Delegates to the measurement list, which owns the three readouts.
		mMeasList.re_setReadouts();
	}

	private void updateMeasureButton() {
		Logd(1, "updateMeasureButton()");

		// In single mode the button works only when the instrument is ready, not busy and needs no
		// calibration. In continuous mode a busy instrument shows Stop, which is enabled only
		// while retriggering.
		if (mConf.getRepeatMode() == AppConfig.RepeatMode.SINGLE) {
			mMeasure.setText(R.string.measure_butval);
			if (mInst.mReady && !mInst.mBusy
					&& mInst.needsCalibration() == CIL.inst_calt_none) {
				mMeasure.setEnabled(true);
			} else {
				mMeasure.setEnabled(false);
			}
		} else {

			if (mInst.mReady && mInst.needsCalibration() == CIL.inst_calt_none) {
				if (mInst.mBusy) {
					mMeasure.setText(R.string.measstop_butval);
					if (!mInst.mRetriggering) {
						mMeasure.setEnabled(false);			// Can't stop 
					} else {
						mMeasure.setEnabled(true);
					}
				} else {
					mMeasure.setText(R.string.measstart_butval);
					mMeasure.setEnabled(true);
				}
			} else {
				mMeasure.setText(R.string.measstart_butval);
				mMeasure.setEnabled(false);
			}
		}
	}

	/* To make sure event2 isn't recursed, inst_event()
	 * blocks the recursing, and sets a flag to loop back */
	private boolean eventRecurs = false;
	/**
	 * eventRecurs marks that event2 is running; eventLoop records that another event came in
	 * meanwhile and needs one more pass.
	 */
	private boolean eventLoop = false;
	
	private void inst_event() {
		Logd(1, "inst_event: eventLoop = %b", eventLoop);

		// A call made while event2 is running only sets eventLoop and returns; the outer call then
		// runs event2 again. Any number of nested calls during one pass collapse into a single
		// extra pass.
		if (eventRecurs) {		// Don't recurse
			eventLoop = true;
			return;
		} else {
			eventRecurs = true;
		}

		do {
			eventLoop = false;
			event2();
		} while (eventLoop);
		eventRecurs = false;
	}

	void event2() {
		Logd(1, "inst_event2, mReady %b mBusy %b mStepRes %s",
		     mInst.mReady, mInst.mBusy, CIL.csr_toString(mInst.mStepRes));

		// A non-idle calibration step means a calibration is under way, so this fragment stops
		// listening and hands over to the calibration screen.
		if (mInst.mStepRes != CIL.csr_idle) {
			Logd(1, "switching to Calibrate Fragment");
			mInst.unregisterCallback(this);		/* Also done on pause */
			mAct.switchToCalibrate();

		} else {     // mStepRes == 0

			// While the instrument is not ready, only the spinners, menu, status and Measure
			// button are refreshed, with no calibration or result checks.
			if (!mInst.mReady) {
				updateSpinners();
				updateOptionMenu();
				updateStatus();
				updateMeasureButton();
			} else {
				Logd(1, "instrument is in a ready state");

				/* While a single measurement is in progress, just
				   update the readouts and status: */
				if (mConf.getRepeatMode() == AppConfig.RepeatMode.SINGLE
						&& mInst.mBusy) {
					updateReadouts(false);
					updateReviewCont();
					updateStatus();
					updateMeasureButton();
				} else {
					updateSpinners();
					updateOptionMenu();
					updateStatus();
					/* Calibration requirement may depend on selected measurement mode */
					if (mInst.needsCalibration() != CIL.inst_calt_none) {
						Logd(1, "Measure: needs calibration - starting calibration sequence");
						mInst.start_cal_sequence(CIL.inst_calt_needed);
					} else {
						int[] mmodes = new int[1];
						updateMeasureButton();

						// If the current measurement mode has the calibration flag, a hint is
						// posted to the UI thread; a null window token means the view is detached,
						// for example while the fragment is hidden, so no toast is shown.
						if (mAct != null && mInst.getMeasConf(mmodes, null, null) == 0
								&& CIL.imodetst(mmodes[0], CIL.inst_mode_calibration)) {
							if (mView != null) {
								mView.post(new Runnable() {
									@Override
									public void run() {
										if (mView.getWindowToken() != null) {    /* Not if hidden */
											Toasti.makeText(mView,
											                "Set instrument sensor to measurement position",
											                Toast.LENGTH_LONG).show();
										}
									}
								});
							}
						} else {
							// Four specific error codes open AcpDialog modes 4 to 7; any other
							// error shows its message in a toast and, in continuous mode, stops
							// the measurement and clears the abort.
							final int rv = mInst.async_result();
							if (rv != CIL.inst_ok) {
								Logd(2, "mInst.async_result = 0x%x", rv);

								/* Instrument error we need a special message for: */
								int mode = -1;
								if (rv == CIL.inst_errA) {
									mode = 4;
								} else if (rv == CIL.inst_errB) {
									mode = 5;
								} else if (rv == CIL.inst_errC) {
									mode = 6;
								} else if (rv == CIL.inst_errD) {
									mode = 7;
								}

								if (mode != -1) {
									AcpDialog adialog = AcpDialog.newAcpDialog(mApp,
									                                           mAct,
									                                           this,
									                                           null,
									                                           mode);
								} else {
									String[] mesa = new String[1];
									mInst.getErrm(mesa, rv);
									Toasti.makeText(mView,
									                "Measurement failed with " + mesa[0],
									                Toast.LENGTH_LONG).show();

									// Release continuous measurement on error
									if (mConf.getRepeatMode()
											== AppConfig.RepeatMode.CONTINUOUS) {
										mInst.stop_measure();
										mInst.clearAbort();
									}
								}
							}
						}
					}
				}
			}
			Logd(2, "Done event2()");
		}
	}

	public void updateMeasurements() {
		Logd(2, "updateMeasurements:");

		/* Default SetClnt to the closest register */
		final CMA.ValSrc vt = CMA.ValSrc.closest(
				mApp.val.meas, mApp.val.white);
		mSetClnt.setButton(CMA.ValSrc.pend - 1 - vt.o());
		updateReadouts(true);
		updateReviewCont();
		updateOptionMenu();
	}

	/* Meas Configuration Menu dialog, or non-dialog. We just need
 	 * to manage the starting and cleanup */
	private void startConfDialog(boolean defer) {
		// Create the menu if it doesn't exist yet.
		if (mConfDialog == null) {
			mConfDialog = new MeasConfigMenu(getActivity());
			mConfDialog.setOuter(this, mView, mContainer);
		}

		mConfDialogActive = true;
		Logd(2, " mConfDialogActive set to true");

		// The popup is placed at the top right with y at this view's screen top, so it sits level
		// with the fragment.
		mView.getLocationOnScreen(mScrLoc);

		// When deferred, the location is read again inside the posted Runnable after layout, and
		// the popup is shown only if it still exists and is still marked active.
		if (defer) {
			mView.post(new Runnable() {
				@Override
				public void run() {
					mView.getLocationOnScreen(mScrLoc);	/* Now that it is laid out */
					if (mConfDialog != null && mConfDialogActive)
						mConfDialog.showAtLocation(mView, Gravity.TOP | Gravity.RIGHT,
						                           /*x*/ 0,
						                           /*y*/ mScrLoc[1]
						);
				}
			});
		} else {
			mConfDialog.showAtLocation(mView, Gravity.TOP | Gravity.RIGHT,
			                           /*x*/ 0,
			                           /*y*/ mScrLoc[1]
			);
		}
	}

	/* Measure action dialog - simple */
	private void startMeasActionDialog() {
		FragmentManager fmanager = mAct.getFragmentManager();

		// Close any active MeasActDialog
		FragmentTransaction transaction = fmanager.beginTransaction();
		MeasActDialog prev = (MeasActDialog) fmanager.findFragmentByTag("MeasAction_dialog");
		if (prev != null) {
			Logd(1, "  removing previous MeasAction fragment");
			transaction.remove(prev);
		}

		mActDialog = new MeasActDialog();
		mActDialog.setShowsDialog(true);
		mActDialog.setOuter(mAct, this);
		mActDialog.show(transaction, "MeasAction_dialog");
	}

	/* Restart the dialog if we were recreated with it active */
	private boolean restartMeasActionDialog() {
		Logd(1, " restartMeasActionDialog");

		// Restart any MeasAction dialog we might have had open.
		// Make sure if it's restarted, mOuter matches, and it's been setup
		MeasActDialog dialog = (MeasActDialog) mAct.getFragmentManager()
		                                           .findFragmentByTag("MeasAction_dialog");
		if (dialog != null) {
			Logd(1, "  Found existing MeasAction dialog");
			mActDialog = dialog;
			mActDialog.setShowsDialog(true);
			mActDialog.setOuter(mAct, this);
			return true;
		}

		return false;
	}

	/* Register Copy dialog - simple */
	private void startRegCopyDialog() {
		Logd(1, " startRegCopyDialog");

		FragmentManager fmanager = mAct.getFragmentManager();

		// Close any active RegCopyDialog
		FragmentTransaction transaction = fmanager.beginTransaction();
		RegCopyDialog prev = (RegCopyDialog) fmanager.findFragmentByTag("RegCopy_dialog");
		if (prev != null) {
			Logd(1, "  removing previous RegCopy fragment");
			transaction.remove(prev);
		}

		mRegCopyDialog = new RegCopyDialog();
		mRegCopyDialog.setShowsDialog(true);
		mRegCopyDialog.setOuter(mAct, this);
		mRegCopyDialog.show(transaction, "RegCopy_dialog");
	}

	/* Restart the dialog if we were recreated with it active */
	private boolean restartRegCopyDialog() {
		Logd(1, " restartRegCopyDialog");

		// Restart any RegCopy dialog we might have had open.
		// Make sure if it's restarted, mOuter matches, and it's been setup
		RegCopyDialog dialog = (RegCopyDialog) mAct.getFragmentManager()
		                                           .findFragmentByTag("RegCopy_dialog");
		if (dialog != null) {
			Logd(1, "  Found existing RegCopy dialog");
			mRegCopyDialog = dialog;
			mRegCopyDialog.setShowsDialog(true);
			mRegCopyDialog.setOuter(mAct, this);
			return true;
		}

		return false;
	}

	/**
	 * Called when the measurement list is touched; it only closes any open tag edit.
	 */
	@Override
	public void onTouch() {
		/* If configuration starts touch, end potential tag edit */
		stopEditTag();
	}

	@Override
	public void onClick(View v) {
		/* If configuration starts touch, end potential tag edit */
		stopEditTag();

		// Handles a click on the Measure button, or a call from instChange for a hardware switch.
		if (v == mMeasure/*R.id.measure_bu*/) {
			Logd(1, "Measure button clicked");

			// Each start clears the measurement first and redraws the readouts and navigation
			// panel, so the old values and date disappear before the new result arrives.
			if (mConf.getRepeatMode() == AppConfig.RepeatMode.SINGLE) {
				/* Single shot */
				if (mInst.mReady) {    // Shouldn't be busy or button would be disabled
					// Clear old values
					mApp.val.meas.clear();

					updateReadouts(false);
					updateReviewCont();    // Fix date, reset navigation
					mMeasure.setEnabled(false);
					mInst.start_measure(mApp.val.meas);
				}
			} else {
				/* Continuous */
				if (mConf.getRepeatMode() == AppConfig.RepeatMode.CONTINUOUS
						&& mInst.mReady) {    // Shouldn't be busy or button would be disabled
					// In continuous mode the same button stops a retriggering run, disabling
					// itself until event2 enables it again, or starts a run and changes its label
					// to Stop.
					if (mInst.mRetriggering) {
						mInst.stop_measure();
						mMeasure.setEnabled(false);
					} else {
						mApp.val.meas.clear();

						updateReadouts(false);
						updateReviewCont();    // Fix date, reset navigation
						mMeasure.setText(R.string.measstop_butval);
						mInst.start_measure(mApp.val.meas);
					}
				}
			}
		} else if (v == mCPlot/*R.id.chrom_bu*/) {
			mAct.switchToChromPlot();
		} else if (v == mSPlot/*R.id.graph_bu*/) {
			mAct.switchToSpecPlot();
		} else if (v == mTPGbut/*R.id.tpg_bu*/) {
			mApp.startTPGDialog(mAct, this);
		} else if (v == mSetRef/*R.id.setref_bu*/) {
			Logd(1, "Got SetRef clicked");

			// On an older entry the shown measurement is copied into NONE, the log jumps to the
			// latest entry, and NONE is copied into MREF; on the latest entry MEAS is copied
			// straight into MREF.
			if (!mApp.logIsLatest()) {
				mApp.copyMeas(CMA.ValSrc.NONE, CMA.ValSrc.MEAS, false);
				mApp.logJumpLatest(true, true, false);
				mApp.copyMeas(CMA.ValSrc.MREF, CMA.ValSrc.NONE, true);
			} else {
				mApp.copyMeas(CMA.ValSrc.MREF, CMA.ValSrc.MEAS, true);
			}
		} else if (v == mSaveState/*R.id.save_bu*/) {
			Logd(1, "Toggle Saved State, reg ts %d", mApp.val.ts);

			// Visibility is toggled only when bit 1 of measValid is set; the new value goes to the
			// log under the measurement's timestamp.
			final int stat = mApp.measValid();
			if ((stat & 1) != 0) {

				mApp.val.meas.visible = mApp.val.meas.visible ? false : true;
				mApp.logSetMeasurementVisibility(mApp.val.meas.ts, mApp.val.meas.visible);
				if (mApp.val.meas.visible)
					mSaveState.setImageDrawable(mSSYes);
				else
					mSaveState.setImageDrawable(mSSNo);
				updateReviewCont();    /* Notify visibility change */
			}

		} else if (v == mBwd/*R.id.bwd_bu*/) {
			// Plain clicks step one entry; the fast buttons take larger steps through the gesture
			// handlers.
			mApp.logJump(-1);
		} else if (v == mFwd/*R.id.fwd_bu*/) {
			mApp.logJump(1);
		} else if (v == mDebug) {
		}
	}

	@Override
	public boolean onLongClick(View v) {
		boolean handled = true;

		/* If configuration starts touch, end potential tag edit */
		stopEditTag();

		if (v == mMeasure/*R.id.measure_bu*/) {
			Logd(1, "Measure button long pressed");
			startMeasActionDialog();
		} else if (v == mSaveState/*R.id.save_bu*/) {    /* Toggle review controls */
			Logd(1, "Meas Saved State button long pressed");

			// Cancels the click that would otherwise follow this long press, so the saved state is
			// not toggled as well.
			mSaveState.setCancel();    /* Cancel the following touch */

			// Marks the settings dirty for syncConfig; turning the panel off also ends log
			// navigation through logNavDone.
			mRevContEn = mRevContEn ? false : true;

			dirty = true;
			mConf.prefChanged();

			mRevBar.setVisibility(mRevContEn ? View.VISIBLE : View.GONE);
			mRevContLayout.setVisibility(mRevContEn ? View.VISIBLE : View.GONE);
			mNotes.setVisibility(mRevContEn && mNotesVis ? View.VISIBLE : View.GONE);
			if (!mRevContEn) {
				mApp.logNavDone();
			} else {
				updateReviewCont();
			}
		} else {
			handled = false;
		}

		return handled;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = true;

		Logd(1, "onEditorAction called, action %d", actionId);
		if (v == mTag) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				Logd(1, "done key was pressed");
				// With a selection edit, the new text goes to every selected measurement;
				// otherwise only the current one is changed, and when that is the latest
				// measurement the app's default tag follows it.
				if (mSelTagEdit) {
					mApp.logChangeSelectedTags(mTag.getText().toString());
				} else {
					// Update the value on the current reg, mark accordingly:
					final String tag = mTag.getText().toString();
					mApp.logSetCurMeasurementTag(tag);
					/* Setting tag on current measurement as well: */
					if (mApp.logIsLatestMeas())
						mApp.tag = tag;
				}
				mTagEdit = false;
				updateReviewCont();	    // Just re-do selected item
			} else {
				handled = false;
			}
		} else if (v == mNotes) {
			// Done saves the notes, leaves edit mode, redraws the panel and moves focus away,
			// which hides the keyboard through onFocusChange.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				Logd(1, "done key was pressed");
				saveNotesChanges();
				mNotesEdit = false;
				updateReviewCont();
				mRevContLayout.requestFocus();
			} else {
				handled = false;
			}
		} else {
			handled = false;
		}
		return handled;
	}

	// When notes lose focus, save any changes.
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		Logd(1, "onFocusChange called");
		// Either editor gaining focus shows the soft keyboard and losing it hides it; the notes
		// are saved on every focus change, so leaving the field keeps the edit.
		if (v == mTag || v == mNotes) {
			if (hasFocus) {		// Someone given edit focus
				Logd(1, "%s has focus - showing keyboard", v == mTag ? "mTag" : "mNotes");

				// Popup keyboard
				final InputMethodManager imm = (InputMethodManager) mApp.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(v, 0);    /* Show keyboard */
			} else {			// A View has lost edit focus
				Logd(1, "%s lost focus - hiding keyboard", v == mTag ? "mTag" : "mNotes");

				final InputMethodManager imm = (InputMethodManager) mApp.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}

			if (v == mNotes) {
				saveNotesChanges();
			}
		}
	}

	@Override
	public void onItemSelected(View view, int position) {
		stopEditTag();

		// The position maps back to a register through mClntEnum; an older entry is staged through
		// NONE and copied after jumping to the latest entry, as for SetRef.
		if (view == mSetClnt) {
			final CMA.ValSrc dst = mClntEnum.get(position);
			Logd(1, "Got SetClnt '%s' selected", dst.toShortString());

			if (!mApp.logIsLatest()) {
				mApp.copyMeas(CMA.ValSrc.NONE, CMA.ValSrc.MEAS, false);
				mApp.logJumpLatest(true, true, false);
				mApp.copyMeas(dst, CMA.ValSrc.NONE, true);
			} else {
				mApp.copyMeas(dst, CMA.ValSrc.MEAS, true);
			}
		}
		else if (view == mMultiBut) {
			// Only records the chosen trio button and marks the settings dirty for syncConfig.
			mMultiPos = position;
			dirty = true;
			mConf.prefChanged();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {

		stopEditTag();

		if (parent == mMeasMode) {
			Logd(1, "Got mMeasMode onItemSelected");

			// A mode change can call for calibration; this path starts the available calibrations,
			// where event2 starts only the needed ones.
			mInst.setMeasModeSelection(mMeasMode.getSelectedItemPosition());
			if (mInst.needsCalibration() != CIL.inst_calt_none) {
				Logd(1, "starting calibration");
				mInst.start_cal_sequence(CIL.inst_calt_available);
			}
		} else if (parent == mDispType) {
			Logd(1, "Got mDispType onItemSelected");

			mInst.setDisplayTypeSelection(mDispType.getSelectedItemPosition());
		} else if (parent == mRevContMu) {
			Logd(1, "Got mRevContMu onItemSelected");
			// A tag-jump pick moves to the tagged entry unless it is the sentinel, then the normal
			// menu adapter is put back.
			if (mTagJumpMode) {
				final TagJumpItm itm = (TagJumpItm) mRevContMu.getSelectedItem();
				if (itm.ix >= 0 && itm.ts != 0) {
					mApp.logJumpTo(itm.ix, true /*show*/, true /*doReview*/);
				}
				mRevContMu.setAdapter(mRevContMuAA);
				mTagJumpMode = false;
			} else {
				final ReviewMItm itm = (ReviewMItm) mRevContMu.getSelectedItem();
				Logd(2, "mRevContMu selected %s", itm.toString());
				// The toggles flip a setting and redraw, which also relabels the menu items
				// through the ReviewMItm setters.
				if (itm == ReviewMItm.TOGNAVM) {
					mApp.logSetRegChNav(mApp.logGetRegChNav() ? false : true);
					updateReviewCont();
				} else if (itm == ReviewMItm.TOGDATE) {
					mAgeDisp = mAgeDisp ? false : true;
					dirty = true;
					updateReviewCont();
				} else if (itm == ReviewMItm.ETAG) {
					/* This current review register must be a meas */
					if (mApp.val.meas.ts != 0) {
						// The tag edit starts from an idle handler, so it runs after the spinner
						// has finished its selection handling; returning false removes the handler
						// after one run.
						MessageQueue.IdleHandler handler = new MessageQueue.IdleHandler() {
							@Override
							public boolean queueIdle() {
								mSelTagEdit = false;
								mTagEdit = true;
								updateEditTag();
								return false;
							}
						};
						Looper.myQueue().addIdleHandler(handler);
					}
				} else if (itm == ReviewMItm.MARKSTART) {
					// logSetStart returns a negative index when there is nothing to mark; when it
					// marks a different entry, the log jumps back to ix so the current entry stays
					// shown.
					final int ix = mApp.val.navIx;
					final int nix = mApp.logSetStart(ix);
					if (nix < 0) {
						Toasti.makeText(v, "No measurement to mark as start",
						                Toast.LENGTH_LONG).show();
					} else if (nix != ix) {
						mApp.logJumpTo(ix, true /*show*/, true /*doReview*/);
					}
					updateReviewCont();
				} else if (itm == ReviewMItm.MARKEND) {
					final int ix = mApp.val.navIx;
					final int nix = mApp.logSetEnd(ix);
					if (nix < 0) {
						Toasti.makeText(v, "No measurement to mark as end",
						                Toast.LENGTH_LONG).show();
					} else if (nix != ix) {
						mApp.logJumpTo(ix, true /*show*/, true /*doReview*/);
					}
					updateReviewCont();
				} else if (itm == ReviewMItm.JUMPSTART) {
					// logGetStart and logGetEnd return a negative index when no mark is set, which
					// gives a toast instead of a jump.
					final int ix = mApp.logGetStart();
					if (ix < 0) {
						Toasti.makeText(v, "No start mark to jump to", Toast.LENGTH_LONG)
						      .show();
					} else {
						mApp.logJumpTo(ix, true /*show*/, true /*doReview*/);
					}
				} else if (itm == ReviewMItm.JUMPEND) {
					final int ix = mApp.logGetEnd();
					if (ix < 0) {
						Toasti.makeText(v, "No end mark to jump to", Toast.LENGTH_LONG)
						      .show();
					} else {
						mApp.logJumpTo(ix, true /*show*/, true /*doReview*/);
					}
				} else if (itm == ReviewMItm.JUMPTAG) {
					// The tag list is rebuilt each time, with the sentinel first, so tags added
					// since the last jump are included.
					mReviewJumpLi.clear();
					TagJumpItm tjitm = new TagJumpItm();
					tjitm.ix = -1;
					tjitm.ts = 0;
					tjitm.desc = "Don't Jump";
					mReviewJumpLi.add(tjitm);

					mApp.addTagSetToList(mReviewJumpLi);

					mRevContMu.setAdapter(mRevJumpMuAA);
					mTagJumpMode = true;

					/* Pop up the tag list once the adapter has been switched */
					mView.post(new Runnable() {
						@Override
						public void run() {
							mRevContMu.performClick();
						}
					});

				} else if (itm == ReviewMItm.ETAGS) {
					/* This current review register must be selected regs */
					if (!mApp.logInSelectionValid()) {
						Toasti.makeText(parent, "No measurement range selected",
						                Toast.LENGTH_LONG).show();
					} else {
						// Same deferred start as ETAG, but mSelTagEdit makes the Done action
						// change every tag in the marked range.
						MessageQueue.IdleHandler handler = new MessageQueue.IdleHandler() {
							@Override
							public boolean queueIdle() {
								mSelTagEdit = true;
								mTagEdit = true;
								updateEditTag();
								return false;
							}
						};
						Looper.myQueue().addIdleHandler(handler);
					}
				}
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		Logd(1, "onNothingSelected called");
		stopEditTag();

		// A dismissed tag list puts back the menu adapter, so the next selection is read as a
		// ReviewMItm.
		if (mTagJumpMode) {        // Restore the original adapter
			mRevContMu.setAdapter(mRevContMuAA);
			mTagJumpMode = false;
		}
	}

	// Handle the preference menu selection.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int mid = item.getItemId();

		Logd(1, "onOptionsItemSelected called");
		boolean handled = true;

		/* If configuration starts touch, end potential tag edit */
		stopEditTag();

		// From the menu the popup is shown at once, since the view is already laid out.
		if (mid == R.id.request_app_config) {
			Logd(1, "onOptionsItemSelected got request_app_config");
			startConfDialog(false);
		} else if (mid == R.id.aim_target_on) {
			Logd(1, "onOptionsItemSelected got aim_target_on");
			// The aim-target items are swapped here directly, without a full updateOptionMenu.
			mInst.setAimTarget(true);
			mAimTargetOn.setVisible(false);
			mAimTargetOff.setVisible(true);
		} else if (mid == R.id.aim_target_off) {
			Logd(1, "onOptionsItemSelected got aim_target_off");
			mInst.setAimTarget(false);
			mAimTargetOn.setVisible(true);
			mAimTargetOff.setVisible(false);
		} else if (mid == R.id.request_recalibrate) {
			Logd(1, "onOptionsItemSelected got request_recalibrate");
			// Recalibrate asks for all available calibrations; the next three items each start one
			// specific calibration type.
			mInst.start_cal_sequence(CIL.inst_calt_available);
		} else if (mid == R.id.request_calrefrate) {
			Logd(1, "onOptionsItemSelected got request_calrefrate");
			mInst.start_cal_sequence(CIL.inst_calt_ref_freq);
		} else if (mid == R.id.request_caltranswhite) {
			Logd(1, "onOptionsItemSelected got request_caltranswhite");
			mInst.start_cal_sequence(CIL.inst_calt_trans_vwhite);
		} else if (mid == R.id.request_calemisrange) {
			Logd(1, "onOptionsItemSelected got request_calemisrange");
			mInst.start_cal_sequence(CIL.inst_calt_emis_int_time);
		} else if (mid == R.id.request_measrefrate) {
			Logd(1, "onOptionsItemSelected got request_measrefrate");
			mInst.start_refr_measure(mApp.val.meas);
		} else if (mid == R.id.request_clearoptcalibs) {
			Logd(1, "onOptionsItemSelected got request_clearoptcalibs");
			mInst.clearOptCalibs();
			mClearOptCalibs.setVisible(false);
		} else if (mid == R.id.request_clearregs) {
			Logd(1, "onOptionsItemSelected got request_clearregs");
			// Clears every register and the readouts, then refreshes the way a measurement change
			// would.
			mApp.invalidateAllMeas(true, true);
			mMeasList.clearReadouts();
			updateMeasurements();
		} else if (mid == R.id.request_copy_reg) {
			Logd(1, "onOptionsItemSelected got copy register");
			startRegCopyDialog();
		} else if (mid == R.id.meas_feedback) {
			// The survey activity opens only in demo builds; the method still returns false for
			// this item.
			if (mConf.aoIsDemo) {
				Logd(1, "onOptionsItemSelected got meas_feedback");
				Intent intent = new Intent(mAct, SurveyActivity.class);
				intent.setAction("Feedback");
				startActivity(intent);
			}
			handled = false;
		} else if (mid == R.id.meas_request_help) {
			Logd(1, "onOptionsItemSelected got meas_request_help - quickstart.html");
			HelpDialog.newHelpDialog("quickstart.html", mAct, this);
		} else {
			handled = false;
		}

		return handled;
	}

	/**
	 * Records which measurement a pending photo belongs to, so onActivityResult can discard the
	 * result if the shown measurement has changed.
	 */
	String mPhotoPath = null;
	long mPhoto_ts = 0;

	private void takePicture(View v) {
		Logd(1, "takePicture");

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Check if there is a camera Activity and do the request:

		final PackageManager pm = mApp.getPackageManager();
		// The capture intent is sent only if some activity can handle it; otherwise a toast
		// explains why.
		if (takePictureIntent.resolveActivity(pm) == null) {
			/* No camera Apps., don't bother asking */
			Toasti.makeText(v, "No App. to take Picture", Toast.LENGTH_LONG).show();
		} else {
			// The file name comes from the measurement timestamp; if createFile returns null, no
			// capture starts and the pending fields stay unchanged.
			String photoPath = MeasLog.createImagePath(mApp.val.meas.ts);
			File photoFile = MeasLog.createFile(photoPath);
			Uri photoURI;
			if (photoFile != null) {
				mPhoto_ts = mApp.val.meas.ts;
				mPhotoPath = photoPath;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					photoURI = Uri.fromFile(photoFile);
				} else {
					photoURI = FileProvider.getUriForFile(mApp, CMA.packageName + ".fileprovider",
					                                      photoFile);
				}
				Logd(1, " about started Activity takePicture URI '%s'",
				     photoURI.toString());
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				startActivityForResult(takePictureIntent, ColorMeterActivity.REQUEST_TAKE_PHOTO);
				Logd(1, "started Activity takePicture");
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logd(1, "onActivityResult code %d", requestCode);
		// We were asked to take a picture. If it succeeded and the location is still the same,
		// save the resulting picture name in the measurement.
		if (requestCode == ColorMeterActivity.REQUEST_TAKE_PHOTO) {
			Logd(1, "onActivityResult got REQUEST_TAKE_PHOTO with result '%s",
			     resultCode == Activity.RESULT_OK ? "OK" : "No");

			// The photo is kept only when capture succeeded and the same measurement is still
			// shown. Any earlier photo file is deleted and removed from the media store before the
			// new one is added and logged.
			if (resultCode == Activity.RESULT_OK
					&& mApp.val.meas.ts == mPhoto_ts) {
				Logd(1, "  saving photo '%s' to meas_ts %d", mPhotoPath, mPhoto_ts);
				/* Delete any existing picture, and remove it from the media store */
				if (mApp.val.meas.photo != null) {
					(new File(mApp.val.meas.photo)).delete();
					mApp.removeJpegFileFromMediaStore(mApp.val.meas.photo);
				}
				mApp.addJpegFileToMediaStore(mPhotoPath);
				mApp.val.meas.photo = mPhotoPath;
				mApp.logTookPhoto(mPhoto_ts, mPhotoPath);
				mPhoto_ts = 0;
				mPhotoPath = null;
			}
		}
	}

	/* Support for double tap, fling, etc. */
	private GestureDetector detector;

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// Records which view was touched, because the gesture callbacks get only the MotionEvent;
		// returning the detector's result decides whether the view's own handling goes on.
		mDoubleLongTapView = v;
		return detector.onTouchEvent(ev);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	private View mDoubleLongTapView = null;

	/**
	 * A long press jumps 1000 entries on the fast buttons (or returns, when fast-forward is in
	 * return mode) and opens the trio popup on any trio button.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		final View v = mDoubleLongTapView;

		Logd(1, "G.D. Got Long Press");
		if (v == mFBwd) {
			mApp.logJump(-1000);
		} else if (v == mFFwd) {
			if (mFFwdIsReturn)    // Acting as a return button
				mApp.logReturnToPrevious();
			else
				mApp.logJump(1000);
		} else if (v == mLocBut || v == mPictBut || v == mNotesBut) {
			Logd(1, "Multi-button long pressed");
			mMultiBut.show();
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		return;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	// The following are double tap listener callbacks, fed by the same detector.
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// Double tap jumps 100 entries, takes a photo for any measured entry, or enters notes edit
		// mode; only the photo and notes cases report the event handled.
		boolean handled = false;
		final View v = mDoubleLongTapView;

		Logd(1, "G.D. Got Double Tap");

		if (v == mFBwd) {
			mApp.logJump(-100);
		} else if (v == mFFwd) {
			if (mFFwdIsReturn)    // Acting as a return button
				mApp.logReturnToPrevious();
			else
				mApp.logJump(100);
		} else if (v == mLocBut) {
			Logd(1, "DoubleTap Loc button");
		} else if (v == mPictBut) {

			Logd(1, "DoubleTap Pict button");

			if (mApp.val.meas.ts != 0) {
				takePicture(v);
			}
			handled = true;
		} else if (v == mNotes || v == mNotesBut) {
			Logd(1, "  Got Double Tap on mNotes or mNotes button");
			if (!mNotesEdit && mApp.val.meas.ts != 0) {
				mNotesEdit = true;
				updateNotesView();
				mNotes.requestFocus();
			}
			handled = true;
		}

		return handled;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		final View v = mDoubleLongTapView;

		Logd(1, "G.D. Got Single Tap");
		// Single tap jumps 10 entries. On the trio it opens the location in a map app, views or
		// takes a photo, or toggles the notes panel; a tap on the empty notes field starts
		// editing.
		if (v == mFBwd) {
			mApp.logJump(-10);
		} else if (v == mFFwd) {
			if (mFFwdIsReturn)    // Acting as a return button
				mApp.logReturnToPrevious();
			else
				mApp.logJump(10);
		} else if (v == mLocBut) {
			Logd(1, "mLocBut press with loc_v %b", mApp.val.meas.latlong_v);

			if (mApp.val.meas.latlong_v) {
				// Builds a standard geo URI with the same coordinates as the position and the
				// query, so map apps both center on it and mark it.
				Uri locatn = Uri.parse(
						"geo:" + mApp.val.meas.latitude + "," + mApp.val.meas.longitude
								+ "?q=" + mApp.val.meas.latitude + ","
								+ mApp.val.meas.longitude);
				Logd(1, " about to startActivity to map location '%s'", locatn.toString());
				Intent viewLocationIntent = new Intent(Intent.ACTION_VIEW, locatn);
				final PackageManager pm = mApp.getPackageManager();
				if (viewLocationIntent.resolveActivity(pm) == null) {
					Toasti.makeText(v, "No App. to display Location", Toast.LENGTH_LONG).show();
				} else {
					startActivity(viewLocationIntent);
				}
			}
		} else if (v == mPictBut) {
			Logd(1, "mPictBut press with photo '%s', latestmeas %b, meas.ts %d",
			     mApp.val.meas.photo, mApp.logIsLatestMeas(), mApp.val.meas.ts);
			// A photo is taken on a single tap only for the latest measurement with no photo yet;
			// an existing photo is viewed if its file exists, and a broken path does nothing.
			if (mApp.val.meas.photo == null && mApp.logIsLatestMeas() && mApp.val.meas.ts != 0) {
				takePicture(v);
			} else if (mApp.val.meas.photo != null) {
				Intent viewImageIntent = new Intent(Intent.ACTION_VIEW);
				Uri photoURI;
				final File f = new File(mApp.val.meas.photo);
				if (f.exists()) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
						photoURI = Uri.fromFile(f);
					} else {
						photoURI = FileProvider.getUriForFile(mApp,
						                                      CMA.packageName + ".fileprovider",
						                                      f);
					}
					viewImageIntent.setDataAndType(photoURI, "image/*");
					// Read permission is granted to the viewer so it can open the FileProvider URI
					// used from API level N onward.
					viewImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					Logd(1, " about to startActivity to view image URI '%s'",
					     photoURI.toString());
					final PackageManager pm = mApp.getPackageManager();
					if (viewImageIntent.resolveActivity(pm) == null) {
						Toasti.makeText(v, "No App. to display Picture", Toast.LENGTH_LONG)
						      .show();
					} else {
						startActivity(viewImageIntent);
					}
				}
			}
		} else if (v == mNotesBut) {
			Logd(1, "mNotesBut press with notes vis %b, latest meas %b, meas.ts %d",
			     mApp.val.meas.notes != null, mApp.logIsLatestMeas(), mApp.val.meas.ts);
			// Opening the notes panel makes existing or older notes read-only and focuses an empty
			// note on the latest measurement; closing it saves edits first and drops edit mode.
			if (!mNotesVis && mApp.val.meas.ts != 0) {
				mNotesVis = true;
				mNotes.setText(mApp.val.meas.notes);
				if (mApp.val.meas.notes != null || !mApp.logIsLatestMeas())
					mNotesEdit = false;
				updateNotesView();
				if (mApp.val.meas.notes == null && mApp.logIsLatestMeas()) {
					mNotes.requestFocus();
				}
			} else {
				saveNotesChanges();
				mNotesVis = false;
				mNotesEdit = false;
				updateNotesView();
				mRevContLayout.requestFocus();
			}
		} else if (v == mNotes) {
			Logd(1, "mNotes touch");
			if (!mNotesEdit && mApp.val.meas.ts != 0 && mApp.val.meas.notes == null) {
				Logd(1, " notes is empty - start edit");
				mNotesEdit = true;
				updateNotesView();
				mNotes.requestFocus();
			}
		}
		return false;
	}

	/**
	 * Removes the four display keys, so later reads fall back to their defaults.
	 */
	public static void clearConfig(SharedPreferences prefs) {
		final SharedPreferences.Editor ed = prefs.edit();
		ed.remove(PK_REVIEW);
		ed.remove(PK_MULTI);
		ed.remove(PK_AGEDISP);
		ed.remove(PK_NOTESVIS);
		ed.commit();
	}

	/**
	 * Copies each key between the dst and src configuration names, using the stored type of each
	 * key.
	 */
	public static void copyConfig(SharedPreferences prefs, String dst, String src) {
		AppConfig.copyBoolean(prefs, dst, src, PK_REVIEW);
		AppConfig.copyInt(prefs, dst, src, PK_MULTI);
		AppConfig.copyBoolean(prefs, dst, src, PK_AGEDISP);
		AppConfig.copyBoolean(prefs, dst, src, PK_NOTESVIS);

	}

	@Override
	public void syncConfig() {
		// Writes only when a setting has changed since the last write; dirty is cleared
		// afterwards, so repeated calls are cheap.
		if (dirty) {
			final SharedPreferences.Editor ed = mPrefs.edit();
			ed.putBoolean(PK_REVIEW, mRevContEn);
			ed.putInt(PK_MULTI, mMultiPos);
			ed.putBoolean(PK_AGEDISP, mAgeDisp);
			ed.putBoolean(PK_NOTESVIS, mNotesVis);
			ed.commit();
			dirty = false;
		}
	}

	@Override
	public void restoreConfig() {

		Logd(1, "restoreConfig()");
		// Reloads the fields only; activateConfig then applies them to the views.
		getConfig();
	}

	@Override
	public void activateConfig() {
		Logd(1, "activateConfig()");
		// Needs the views from onCreateView, since it touches them without null checks.
		mRevBar.setVisibility(mRevContEn ? View.VISIBLE : View.GONE);
		mRevContLayout.setVisibility(mRevContEn ? View.VISIBLE : View.GONE);
		mNotes.setVisibility(mRevContEn && mNotesVis ? View.VISIBLE : View.GONE);
		mMultiBut.selectBut(mMultiPos);
		updateSpinners();
	}

	private void getConfig() {
		Logd(1, "getConfig()");

		/* Review controls always start disabled */
		mRevContEn = false;

		// PK_REVIEW is not read back here; only the trio position, the age display and notes
		// visibility come from preferences, with defaults 0, false and false.
		mMultiPos = mPrefs.getInt(PK_MULTI, 0);
		mAgeDisp = mPrefs.getBoolean(PK_AGEDISP, false);
		mNotesVis = mPrefs.getBoolean(PK_NOTESVIS, false);
	}

	/**
	 * Dialog for the repeat mode, the non-adaptive option and logging settings; it reads and
	 * writes state through the mOuter fragment and is recreated by the framework, so setOuter must
	 * run before it is used.
	 */
	public static class MeasActDialog extends DialogFragment
			implements SplitFragIf, RadioGroup.OnCheckedChangeListener,
			           AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener,
			           View.OnFocusChangeListener,
			           View.OnClickListener {

		private static final String TAG = "MeasActDialog";
		private final static int loglev = 0;

		private static final void Logd(final int lev, final String msgFormat, Object... args) {
			if (lev <= loglev)
				Log.d(TAG, String.format(msgFormat, args));
		}

		private LinearLayout mMainLayout;
		private Dialog mDialog;

		private TextView mLogging;
		private RadioButton mSingle;
		private RadioButton mContinuous;
		private RadioGroup mMeasAction;
		private CheckBox mNonAdaptive;
		private CheckBox mSaveByDefault;
		private CheckBox mSaveLocation;
		private CheckBox mSaveContinuous;

		private LinearLayout mLogDepthGroup;
		private MyArrayAdapter<LogDepthItm> mLogDepthAA;
		private MySpinner mLogDepth;
		private ArrayList<LogDepthItm> mLogDepthLi;

		private LinearLayout mTagNameGroup;
		private MyEditText mTagName;

		private Button mDone;
		private Button mHelp;

		private MeasureFrag mOuter;
		private Activity mAct;
		/**
		 * Supplies the SplitFragIf helper used by the shared split-fragment code.
		 */
		private SplitFrag mSFImp = new SplitFrag(this);

		public MeasActDialog() {
			super();
		}

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Logd(1, "MeasActDialog onCreate called");
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Touching outside closes the dialog, which counts as leaving without the Done
			// button's tag save.
			mDialog = super.onCreateDialog(savedInstanceState);
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.setTitle("Measurement Action");
			return mDialog;
		}

		@Override
		public View onCreateView(final LayoutInflater inflator,
		                         final ViewGroup container,
		                         final Bundle savedInstanceState) {
			Logd(1, "MeasActDialog OnCreateView called");

			final LayoutInflater alay = AutoScaleFactory.getLayoutInflater(inflator, this);
			final View lv = alay.inflate(R.layout.meas_action_dialog_lo, container, false);
			AutoScaleFactory.doneLayoutInflator(alay);

			// Without an outer link the layout is returned unwired; onResume then dismisses the
			// dialog.
			if (mOuter == null) {
				Logd(1, "  OnCreateView, null mOuter - giving up");
			} else {
				int i;
				int ix = -1;
				double de = 100000000;

				mMainLayout = (LinearLayout) lv.findViewById(R.id.main_lo);

				mSingle = (RadioButton) lv.findViewById(R.id.single_bu);
				mContinuous = (RadioButton) lv.findViewById(R.id.continuous_bu);
				// The radio buttons are set before the change listener is attached, so the initial
				// check does not write the repeat mode back.
				if (mOuter.mConf.getRepeatMode() == AppConfig.RepeatMode.SINGLE)
					mSingle.setChecked(true);
				else
					mContinuous.setChecked(true);

				mMeasAction = (RadioGroup) lv.findViewById(R.id.measAction_grp);
				mMeasAction.setOnCheckedChangeListener(this);

				mNonAdaptive = (CheckBox) lv.findViewById(R.id.nonadaptive_ch);
				mNonAdaptive.setOnClickListener(this);
				mNonAdaptive.setChecked(mOuter.mConf.aoNonAdaptive);

				mLogging = (TextView) lv.findViewById(R.id.logging_tx);

				mSaveByDefault = (CheckBox) lv.findViewById(R.id.defsave_ch);
				mSaveByDefault.setOnClickListener(this);
				mSaveByDefault.setChecked(mOuter.mApp.saveByDefault);

				mSaveLocation = (CheckBox) lv.findViewById(R.id.locsave_ch);
				mSaveLocation.setOnClickListener(this);
				mSaveLocation.setChecked(mOuter.mApp.logLocation);

				mSaveContinuous = (CheckBox) lv.findViewById(R.id.contsave_ch);
				mSaveContinuous.setOnClickListener(this);
				mSaveContinuous.setChecked(mOuter.mApp.logContMeas);
				mSaveContinuous.setVisibility(View.VISIBLE);

				mLogDepthGroup = (LinearLayout) lv.findViewById(R.id.logdepth_ll);
				mLogDepthLi = new ArrayList<LogDepthItm>();
				// The depth list leaves out the first enum entry; the entry closest to logMaxDepth
				// is selected, and ties go to the earlier one. With logMaxDepth 500 the distances
				// are 490, 100, 1500 and 9500, so "400" at index 1 is picked.
				for (i = 1; i < LogDepthItm.length; i++) {
					mLogDepthLi.add(LogDepthItm.get(i));
				}
				for (i = 0; i < mLogDepthLi.size(); i++) {
					int d = mLogDepthLi.get(i).getVal() - mOuter.mApp.logMaxDepth;
					d = Math.abs(d);
					if (d < de) {
						de = d;
						ix = i;
					}
				}
				mLogDepthAA = new MyArrayAdapter<LogDepthItm>(mAct, R.layout.dialog_spinner_item,
				                                              mLogDepthLi);
				mLogDepthAA.setDropDownViewResource(R.layout.dialog_spinner_dropdown_item);
				mLogDepth = (MySpinner) lv.findViewById(R.id.nomeas_sp);
				mLogDepth.setAdapter(mLogDepthAA);
				mLogDepth.setSelection(ix);
				mLogDepth.setOnItemSelectedEvenIfUnchangedListener(this);

				mTagNameGroup = (LinearLayout) lv.findViewById(R.id.tagname_ll);
				mTagName = (MyEditText) lv.findViewById(R.id.tag_et);
				mTagName.setOnFocusChangeListener(this);
				mTagName.setOnEditorActionListener(this);
				mTagName.setText(mOuter.mApp.tag);

				/* Logging controls are hidden */
				mLogging.setVisibility(View.GONE);
				mSaveByDefault.setVisibility(View.GONE);
				mSaveLocation.setVisibility(View.GONE);
				mSaveContinuous.setVisibility(View.GONE);
				mLogDepthGroup.setVisibility(View.GONE);
				mTagNameGroup.setVisibility(View.GONE);

				mDone = (Button) lv.findViewById(R.id.done_bu);
				mDone.setOnClickListener(this);

				mHelp = (Button) lv.findViewById(R.id.help_bu);
				mHelp.setOnClickListener(this);
			}

			return lv;
		}

		@Override
		public void onResume() {
			super.onResume();

			// A dialog restored with no outer link has nothing to act on, so it closes itself.
			if (mOuter == null) {
				Logd(1, "  onResume(), null mOuter - giving up");
				dismiss();
			}
		}

		/**
		 * Has to run before the view is created, since onCreateView and every handler read through
		 * mOuter.
		 */
		public void setOuter(final Activity activity, final MeasureFrag pouter) {
			Logd(1, "  setOuter()");
			mAct = activity;
			mOuter = pouter;
		}

		// Show or hide the keyboard as the tag gains or loses focus.
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			Logd(1, "onFocusChange called");
			if (v == mTagName) {
				if (hasFocus) {		// This View has focus
					Logd(1, "mNotes has focus - showing keyboard");

					// Popup keyboard
					final InputMethodManager imm = (InputMethodManager) mOuter.mApp
							.getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(v, 0);    /* Show keyboard */
				} else {			// This View has lost focus
					Logd(1, "mNotes has lost focus - hiding keyboard");

					final InputMethodManager imm = (InputMethodManager) mOuter.mApp
							.getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		}

		@Override
		public void onCheckedChanged(final RadioGroup group, final int id) {
			// Changing the radio group writes the repeat mode at once and relabels the Measure
			// button.
			if (group == mMeasAction) {
				if (id == R.id.single_bu) {
					Logd(1, "  Set to single");
					mOuter.mConf.setRepeatMode(AppConfig.RepeatMode.SINGLE);
					mOuter.updateMeasureButton();
					mSaveContinuous.setVisibility(View.GONE);
				} else if (id == R.id.continuous_bu) {
					Logd(1, "  Set to continuous");
					mOuter.mConf.setRepeatMode(AppConfig.RepeatMode.CONTINUOUS);
					mOuter.updateMeasureButton();
					mSaveContinuous.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void onClick(final View v) {
			if (v == mNonAdaptive) {
				Logd(1, "Non-adapative button clicked");
				mOuter.mConf.changeNonAdaptiveSetting(getView(), mNonAdaptive.isChecked());
			} else if (v == mSaveByDefault) {
				Logd(1, "Save By Default button clicked");
				mOuter.mApp.saveByDefault = mSaveByDefault.isChecked();
				mOuter.mApp.changeLoggingConfig();
			} else if (v == mSaveLocation) {
				Logd(1, "Save Location button clicked");
				mOuter.mApp.logLocation = mSaveLocation.isChecked();
				mOuter.mApp.changeLoggingConfig();
				// The location service update may turn logging of location back off, so the
				// checkbox is reset from the resulting setting.
				mOuter.mApp.updateLocationSvc(mOuter.mAct, v);
				// Reflect the resulting setting
				mSaveLocation.setChecked(mOuter.mApp.logLocation);

			} else if (v == mSaveContinuous) {
				Logd(1, "Save Continuous button clicked");
				mOuter.mApp.logContMeas = mSaveContinuous.isChecked();
				mOuter.mApp.changeLoggingConfig();
			} else if (v == mDone) {
				Logd(1, "Done button clicked");
				final String tag = mTagName.getText().toString();
				// The tag is saved only when it differs; a null current tag counts as different
				// from any non-empty text.
				if (mOuter.mApp.tag == null ? tag.length() != 0 : !mOuter.mApp.tag.equals(tag))
					saveNewTag(tag);
				dismiss();
			} else if (v == mHelp) {
				Logd(1, "Done button clicked");
				HelpDialog.newHelpDialog("meas_action_dialog.html", mAct, mOuter);
				// Don't close the Dialog
			}
		}

		@Override
		public void onItemSelected(final AdapterView<?> parent, final View v, final int pos,
		                           long id) {
			if (parent == mLogDepth) {
				final LogDepthItm itm = (LogDepthItm) mLogDepth.getSelectedItem();
				Logd(2, "Selected %s", itm.toString());
				mOuter.mApp.logMaxDepth = itm.getVal();
				mOuter.mApp.changeLoggingConfig();
				Logd(2, "Log depth set to %d", itm.getVal());
			}
		}

		@Override
		public void onNothingSelected(final AdapterView<?> parent) {
			Logd(1, "onNothingSelected called");
		}

		@Override
		public boolean onEditorAction(final TextView v, final int actionId, KeyEvent event) {
			boolean handled = true;
			Logd(1, "onEditorAction called, action %d", actionId);
			if (v == mTagName) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					Logd(1, "done key was pressed");
					// Done saves the tag without closing the dialog.
					saveNewTag(mTagName.getText().toString());
				}
			} else {
				handled = false;
			}
			return handled;
		}

		@Override
		public void onDismiss(final DialogInterface dialog) {
			super.onDismiss(dialog);
		}

		private void saveNewTag(final String ptag) {
			String tag = ptag;
			// An empty tag is stored as null, matching the comparison made by the Done button.
			if (tag.length() == 0)
				tag = null;
			mOuter.mApp.tag = tag;
			mOuter.mApp.changeLoggingConfig();
			mMainLayout.requestFocus();
		}

		@Override
		public SplitFrag getSplitFrag() {
			return mSFImp;
		}

		/**
		 * Log depth choices; toString gives the label shown in the spinner and getVal the depth
		 * stored in logMaxDepth.
		 */
		public enum LogDepthItm {
			N1("1", 1),
			N10("10", 10),
			N400("400", 400),
			N2000("2000", 2000),
			N10000("10000", 10000);

			private String desc;
			private int val;

			LogDepthItm(final String pdesc, final int pval) {
				desc = pdesc;
				val = pval;
			}

			/**
			 * values() returns a new array on each call, so caching it lets get(i) index it
			 * without copying.
			 */
			public final static LogDepthItm[] vals = values();
			public final static int length = vals.length;

			public static LogDepthItm get(final int i) {
				return vals[i];
			}

			public final int o() {
				return ordinal();
			}

			@Override
			public final String toString() {
				return desc;
			}

			public final int getVal() {
				return val;
			}
		}
	}

	/* Menu of configurations */
	public static class MeasConfigMenu extends PopupWindow implements
	                                                       View.OnClickListener,
	                                                       View.OnLongClickListener {
		private final static String TAG = "MeasConfigMenu";
		private final static int loglev = 0;

		private static final void Logd(final int lev, final String msgFormat, Object... args) {
			if (lev <= loglev)
				Log.d(TAG, String.format(msgFormat, args));
		}

		private View mPview;
		private Context mContext;
		private View mView;
		private CheckBox mRef;
		private LinearLayout mLinLayout;
		private CheckBox[] mConfigs;
		private Button mManage;
		private Button mOptions;

		/**
		 * Link to the owning fragment; dismiss uses it to clear the fragment's popup fields.
		 */
		private MeasureFrag mOuter;    // Outer fragment
		private ArrayList<AppConfig.Config> mConfigList;
		private int mCix;

		public MeasConfigMenu(final Context context) {
			super(context);
			Logd(1, "MeasConfigMenu constructor called");
			mContext = context;
			// A focusable popup takes key input, so the back key closes it.
			setFocusable(true);        // Return closes
		}

		/**
		 * Builds the whole menu before it is shown: one checkbox per saved configuration with the
		 * current one checked, plus the Manage and Options buttons sized to a common width.
		 */
		public void setOuter(final MeasureFrag pouter, final View pview, final ViewGroup container) {
			mOuter = pouter;
			mPview = pview;		// View for placing menu

			// Inflating here allows controlling prior to show:
			final LayoutInflater inflator = (LayoutInflater) mOuter.getActivity()
					.getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			final LayoutInflater alay = AutoScaleFactory.getLayoutInflater(inflator, mOuter);
			mView = alay.inflate(R.layout.meas_config_menu_lo, container, false);
			AutoScaleFactory.doneLayoutInflator(alay);

			final int unchangedColor = pouter.getResources()
			                                 .getColor(R.color.configMenuNotChanged);

			final SharedPreferences prefs = mContext
					.getSharedPreferences(mOuter.mConf.aoPrefRoot, Context.MODE_PRIVATE);
			// Entry 0 of the list is the reference configuration, shown by the checkbox from the
			// layout.
			mConfigList = AppConfig.createConfigArray(prefs);

			/* Find out who is selected */
			final int id = mOuter.mConf.getLastSyncId();
			// Falls back to the reference entry when no configuration has the last synced id.
			mCix = 0;
			int i;
			for (i = 0; i < mConfigList.size(); i++) {
				if (mConfigList.get(i).getId() == id) {
					mCix = i;
					break;
				}
			}

			mLinLayout = (LinearLayout) mView.findViewById(R.id.LinearLayout1);
			mRef = (CheckBox) mView.findViewById(R.id.conf_def_bx);
			mRef.setOnClickListener(this);
			mRef.setOnLongClickListener(this);

			// The checked entry is drawn in the unchanged color when the settings still match the
			// loaded configuration.
			if (mCix == 0) {
				mRef.setChecked(true);
				/* Show unchanged color if settings haven't been */
				/* changed since currect selected config was loaded */
				if (mOuter.mConf.getCurrUnchanged()) {
					mRef.setTextColor(unchangedColor);
				}
			}

			// One LayoutParams object is shared by the added checkboxes and both buttons, so
			// changing lp later changes all of them together.
			final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mRef.getLayoutParams();

			final int paddingLeft = mRef.getPaddingLeft();
			final int paddingRight = mRef.getPaddingRight();
			final int paddingTop = mRef.getPaddingTop();
			final int paddingBottom = mRef.getPaddingBottom();

			mConfigs = new CheckBox[mConfigList.size()];
			mConfigs[0] = mRef;

			/* Configure each of the preset configurations */
			mConfigs[0].setText(mConfigList.get(0).toString());
			for (i = 1; i < mConfigList.size(); i++) {
				mConfigs[i] = new CheckBox(mContext);
				mConfigs[i].setGravity(mRef.getGravity());
				mConfigs[i].setMaxLines(1);

				mConfigs[i].setTypeface(mRef.getTypeface());
				mConfigs[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, mRef.getTextSize());

				mConfigs[i].setText(mConfigList.get(i).toString());
				if (i == mCix) {
					mConfigs[i].setChecked(true);
					/* Show unchanged color if settings haven't been */
					/* changed since currect selected config was loaded */
					if (mOuter.mConf.getCurrUnchanged()) {
						mConfigs[i].setTextColor(unchangedColor);
					}
				}
				mConfigs[i].setOnClickListener(this);
				mConfigs[i].setOnLongClickListener(this);

				mConfigs[i].setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
				mConfigs[i].setMinimumWidth(0);
				mConfigs[i].setMinimumHeight(0);
				mConfigs[i].setMinWidth(0);
				mConfigs[i].setMinHeight(0);

				// Inserting at index i places each new checkbox just after the reference checkbox
				// and before the buttons.
				mLinLayout.addView(mConfigs[i], i, lp);
			}

			mManage = (Button) mView.findViewById(R.id.conf_manage_bu);
			mManage.setOnClickListener(this);
			mManage.setLayoutParams(lp);

			mOptions = (Button) mView.findViewById(R.id.conf_options_bu);
			mOptions.setOnClickListener(this);
			mOptions.setOnLongClickListener(this);
			mOptions.setLayoutParams(lp);

			// Every checkbox plus Manage and Options is measured unconstrained to find the widest
			// one.
			View mxv = null;
			int mxw = 0;

			/* Find the maximum clickable width */
			for (i = 0; i < mConfigList.size() + 2; i++) {
				View vv;
				if (i < mConfigList.size()) {
					vv = mConfigs[i];
				} else if (i == mConfigList.size()) {
					vv = mManage;
				} else {
					vv = mOptions;
				}

				vv.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				final int w = vv.getMeasuredWidth();

				if (w > mxw) {
					mxw = w;
					mxv = vv;
				}
			}

			/* Make the widest button that wrap content for row,
			 * and expand the other buttons to match */
			mxv.setLayoutParams(
					new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					                              android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

			// The widest view got its own wrap-content params above; setting the shared lp to
			// match parent then stretches every other view to the width that view sets.
			lp.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;

			// The popup wraps its content, so its width is set by the widest item.
			setWidth(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			setContentView(mView);
		}

		// Implement View.OnClickListener
		@Override
		public void onClick(final View v) {
			Logd(1, "onClick called");

			// Manage and Options each open a dialog and then close this popup, which clears the
			// fragment's popup fields.
			if (v == mManage) {        // Start the configuration dialog
				Logd(1, "Manage button pressed");
				mOuter.mConf.startConfigDialog(mOuter.mAct, mOuter);
				dismiss();
			} else if (v == mOptions) {    // Start the options dialog
				Logd(1, "Options button pressed");
				// A USB rescan is started before the options dialog opens.
				CIL.rescanUSB();
				mOuter.mConf.startOptionsDialog(mOuter.mAct, mOuter);
				dismiss();
			} else {
				Logd(1, "onClick checking Configs");
				// A configuration checkbox moves the check mark, loads that configuration by id,
				// records the new index and closes the popup.
				for (int i = 0; i < mConfigList.size(); i++) {
					if (v == mConfigs[i]) {
						Logd(2, "selected config %d '%s'", i,
						     mConfigList.get(i).toString());

						/* Move the check mark to the selected config and load it */
						mConfigs[mCix].setChecked(false);    /* unselect */
						mConfigs[i].setChecked(true);    /* select */
						mOuter.mConf.loadConfigById(mConfigList.get(i).getId());
						mCix = i;
						mOuter.mConf.setSelectionIndex(mCix);
						dismiss();
						break;
					}
				}
			}
		}

		@Override
		public boolean onLongClick(final View v) {
			boolean handled = true;
			int i;

			// A long press on Options opens the debug dialog instead of the options dialog.
			if (v == mOptions) {
				Logd(1, "Options button long pressed");
				mOuter.mConf.startDebugDialog(mOuter.mAct, mOuter);
				dismiss();
			} else {
				Logd(1, "onLongClick checking Configs");
				// Ignore reference (0)
				for (i = 1; i < mConfigList.size(); i++) {
					// Saving by long press works only on the selected configuration and never on
					// the reference entry, since the loop starts at 1.
					if (v == mConfigs[i]) {
						// Ignore if not current item.
						if (mCix == i) {
							mOuter.mConf
									.saveConfigById(mConfigList.get(i).getId());
							Toasti.makeText(mPview, "Saved Configuration",
							                Toast.LENGTH_SHORT).show();
							dismiss();
							break;
						}
					}
				}
				// The loop breaks only after a save, so reaching the end means nothing was saved
				// and the press is reported unhandled.
				if (i >= mConfigList.size())
					handled = false;
			}

			return handled;
		}

		// Dismiss the popup window.
		@Override
		public void dismiss() {
			// Clears the fragment's link and active flag so a later menu request builds a new
			// popup; onPause restores the flag around this call.
			if (mOuter != null) {
				mOuter.mConfDialog = null;
				mOuter.mConfDialogActive = false;
				Logd(2, " dismiss setting mConfDialogActive set to false");
			}
			super.dismiss();
		}
	}

	/* Register Copy dialog - simple */
	public static class RegCopyDialog extends DialogFragment implements
	                                                         SplitFragIf,
	                                                         AdapterView.OnItemSelectedListener,
	                                                         View.OnClickListener {

		private static final String TAG = "RegCopyDialog";
		private final static int loglev = 0;

		private static final void Logd(final int lev, final String msgFormat, Object... args) {
			if (lev <= loglev)
				Log.d(TAG, String.format(msgFormat, args));
		}

		/**
		 * Dialog that copies one register into another, or copies every reference register
		 * (ALLREF) or every register (ALL) from an older log entry into the latest.
		 */
		private Dialog mDialog;

		private TextView mCopyText;
		private MySpinner mSrc;
		private TextView mToText;
		private MySpinner mDst;

		private Button mDone;
		private Button mOK;
		private Button mHelp;

		private MeasureFrag mOuter;
		private CMA mApp;
		private Activity mAct;
		private ArrayList<CMA.ValSrc> mSrcEnum;
		private ArrayList<String> mSrcList;
		private ArrayList<Integer> mSrcCols;
		private ArrayList<Integer> mSrcBGCols;
		private ArrayList<CMA.ValSrc> mDstEnum;
		private ArrayList<String> mDstList;
		private ArrayList<Integer> mDstCols;
		private ArrayList<Integer> mDstBGCols;
		private MyArrayAdapter<String> mSrcAA;
		private MyArrayAdapter<String> mDstAA;

		private boolean mError = false;

		private SplitFrag mSFImp = new SplitFrag(this);

		public RegCopyDialog() {
			super();
		}

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Logd(1, "RegCopyDialog onCreate called");
		}

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			mDialog = super.onCreateDialog(savedInstanceState);
			mDialog.setCanceledOnTouchOutside(true);
			// The title bar is turned off here, before the dialog's content view is set.
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);    // Don't draw the title
			return mDialog;
		}

		@Override
		public View onCreateView(final LayoutInflater inflator,
		                         final ViewGroup container,
		                         final Bundle savedInstanceState) {
			Logd(1, "RegCopyDialog OnCreateView called");

			final LayoutInflater alay = AutoScaleFactory.getLayoutInflater(inflator, this);
			final View lv = alay.inflate(R.layout.regcopy_dialog_lo, container, false);
			AutoScaleFactory.doneLayoutInflator(alay);

			if (mOuter == null) {
				Logd(1, "  OnCreateView, null mOuter - giving up");
			} else {

				int i;
				boolean hasref = false;
				boolean hasmeas = false;
				// On the latest entry the labels keep their defaults; on an older one they read
				// "Copy old" and "to new".
				final boolean latest = mApp.logIsLatest();

				mCopyText = (TextView) lv.findViewById(R.id.copy_tx);

				mSrc = (MySpinner) lv.findViewById(R.id.src_sp);

				mToText = (TextView) lv.findViewById(R.id.to_tx);

				mDst = (MySpinner) lv.findViewById(R.id.dst_sp);

				if (!latest) {
					mCopyText.setText("Copy old");
					mToText.setText("to new");
				}

				mDone = (Button) lv.findViewById(R.id.done_bu);
				mDone.setOnClickListener(this);
				mOK = (Button) lv.findViewById(R.id.ok_bu);
				mOK.setOnClickListener(this);
				mHelp = (Button) lv.findViewById(R.id.help_bu);
				mHelp.setOnClickListener(this);

				mSrcEnum = new ArrayList<CMA.ValSrc>();
				mSrcList = new ArrayList<String>();
				mSrcCols = new ArrayList<Integer>();
				mSrcBGCols = new ArrayList<Integer>();

				// On the latest entry or in register-change navigation every valid register is a
				// source; on an older entry only its measurement is, and only if valid.
				if (latest || mApp.logGetRegChNav()) {
				/* Add available values */
					for (i = 0; i < CMA.ValSrc.length; i++) {
						if (mApp.val.clnts[i].isValid()) {
							final CMA.ValSrc ren = CMA.ValSrc.get(i);
							if (ren == CMA.ValSrc.MEAS)
								hasmeas = true;
							else
								hasref = true;
							mSrcEnum.add(ren);
							mSrcList.add(new String(ren.toString()));
							mSrcCols.add(ren.getColor());
							mSrcBGCols.add(0);
						}
					}
				} else if (mApp.val.meas.isValid()) {
				/* Want to copy meas to eiher meas or register */
				/* so add measurement: */
					final CMA.ValSrc ren = CMA.ValSrc.MEAS;
					mSrcEnum.add(ren);
					mSrcList.add(new String(ren.toString()));
					mSrcCols.add(ren.getColor());
					mSrcBGCols.add(0);
				}

				/* Only add other register sources when we have a meas and ref */
				if (!latest && hasref) {
					// The bulk sources are added only for older entries with a valid reference
					// register, ALL also needing a valid measurement; they use black text on their
					// own background color.
					CMA.ValSrc ren = CMA.ValSrc.ALLREF;
					mSrcEnum.add(ren);
					mSrcList.add(new String(ren.toString()));
					mSrcCols.add(0xff000000);
					mSrcBGCols.add(ren.getColor());
					if (hasmeas) {
						ren = CMA.ValSrc.ALL;
						mSrcEnum.add(ren);
						mSrcList.add(new String(ren.toString()));
						mSrcCols.add(0xff000000);
						mSrcBGCols.add(ren.getColor());
					}
				}

				// With no source the dialog shows only an error text and the Done and Help
				// buttons.
				if (mSrcEnum.size() == 0) {
					mError = true;
					mCopyText.setText("Error - No source to copy from");
					mSrc.setVisibility(View.GONE);
					mToText.setVisibility(View.GONE);
					mDst.setVisibility(View.GONE);
					mOK.setVisibility(View.GONE);
				} else {

					mSrcAA = new MyArrayAdapter<String>(mAct, R.layout.dialog_spinner_item,
					                                    mSrcList);
					mSrcAA.setDropDownViewResource(
							R.layout.dialog_spinner_centered_dropdown_item);
					mSrcAA.setEntryColor(mSrcCols);
					mSrcAA.setEntryBGColor(mSrcBGCols);
					mSrc.setAdapter(mSrcAA);
					mSrc.setOnItemSelectedEvenIfUnchangedListener(this);

					mDstEnum = new ArrayList<CMA.ValSrc>();
					mDstList = new ArrayList<String>();
					mDstCols = new ArrayList<Integer>();

				/* Add available values */
					for (i = 0; i < CMA.ValSrc.length; i++) {
						// Every register is offered as a destination, valid or not.
						final CMA.ValSrc ren = CMA.ValSrc.get(i);
						mDstEnum.add(ren);
						mDstList.add(new String(ren.toString()));
						mDstCols.add(ren.getColor());
					}

					mDstAA = new MyArrayAdapter<String>(mAct, R.layout.dialog_spinner_item,
					                                    mDstList);
					mDstAA.setDropDownViewResource(
							R.layout.dialog_spinner_centered_dropdown_item);
					mDstAA.setEntryColor(mDstCols);
					mDstAA.setEntryBGColor(mDstBGCols);
					mDst.setAdapter(mDstAA);
					mDst.setOnItemSelectedEvenIfUnchangedListener(this);
				}
			}

			return lv;
		}

		@Override
		public void onResume() {
			super.onResume();

			// Dismisses a dialog that has no outer link; otherwise syncs the destination spinner
			// with the current source.
			if (mOuter == null) {
				Logd(1, "  onResume(), null mOuter - giving up");
				dismiss();
				return;
			}

			checkSrc();
		}

		// Called when we are instantiated.
		public void setOuter(final Activity activity, final MeasureFrag pouter) {
			Logd(1, "  setOuter()");
			mAct = activity;
			mOuter = pouter;
			// mApp has to be set here, because onCreateView reads it before any other setup.
			mApp = mOuter.mApp;
		}

		@Override
		public void onClick(final View v) {
			if (v == mDone) {
				Logd(1, "Cancel button clicked");
				dismiss();
			} else if (v == mOK) {
				Logd(1, "OK button clicked");
				final CMA.ValSrc src = mSrcEnum.get(mSrc.getSelectedItemPosition());

				// Sources at or after NONE's ordinal take the bulk path, which copies a whole
				// range of registers instead of a single pair.
				if (src.o() >= CMA.ValSrc.NONE.o()) {
					// The registers are copied into temp first, because jumping to the latest
					// entry replaces the values in mApp.val.clnts.
					final CIL.Ipatch[] temp = new CIL.Ipatch[CMA.ValSrc.length];
					final int st;
					// ALL starts the range at MEAS's ordinal and any other bulk source at MREF's;
					// the range runs to the end of ValSrc.
					if (src == CMA.ValSrc.ALL) {
						st = CMA.ValSrc.MEAS.o();
					} else {
						st = CMA.ValSrc.MREF.o();
					}

					Logd(1, "src = %s, st = %d", src.toShortString(), st);
					int i;
					for (i = st; i < CMA.ValSrc.length; i++) {
						temp[i] = new CIL.Ipatch();
						temp[i].copy(mApp.val.clnts[i]);
						Logd(1, "Saving %s, val = %b",
						     CMA.ValSrc.get(i).toShortString(),
						     mApp.val.clnts[i].XYZ_v);
					}
					mApp.logJumpLatest(true, true, false);
					for (i = st; i < CMA.ValSrc.length; i++) {
						mApp.val.clnts[i].copy(temp[i]);
						Logd(1, "Dst %s, val = %b",
						     CMA.ValSrc.get(i).toShortString(),
						     mApp.val.clnts[i].XYZ_v);
					}
					// regsChanged is called with both of its flags set to true, so the copied
					// values are shown in the readouts and passed on.
					mApp.regsChanged(true /* setreadouts */, true /* propagate */);
				} else {
					final CMA.ValSrc dst = mDstEnum.get(mDst.getSelectedItemPosition());

					// A single copy from an older entry goes through NONE across the jump to the
					// latest entry, as in the fragment's SetRef path.
					if (!mApp.logIsLatest()) {
						mApp.copyMeas(CMA.ValSrc.NONE, src, false);
						mApp.logJumpLatest(true, true, false);
						mApp.copyMeas(dst, CMA.ValSrc.NONE, true);
					} else {
						mApp.copyMeas(dst, src, true);
					}
				}
				dismiss();
			} else if (v == mHelp) {
				Logd(1, "Help button clicked");
				HelpDialog.newHelpDialog("regcopy_dialog.html", mAct, mOuter);
				// Don't close the Dialog
			}
		}

		private void checkSrc() {
			// For a bulk source the destination spinner is disabled and shows the source's name
			// and color instead of a register; any other source turns it back on with its normal
			// text.
			final int ix = mSrc.getSelectedItemPosition();

			if (ix >= 0 && ix < mSrcEnum.size()) {
				final CMA.ValSrc ren = mSrcEnum.get(ix);

				if (ren == CMA.ValSrc.ALLREF || ren == CMA.ValSrc.ALL) {
					mDst.setEnabled(false);
					mDstAA.setNormalViewText(ren.toString());
					mDstAA.setNormalViewText_RGB(0xff000000);
					mDstAA.setNormalViewBackground(ren.getColor());
					mDstAA.notifyDataSetChanged();
				} else {
					mDst.setEnabled(true);
					mDstAA.setNormalViewText(null);
					mDstAA.notifyDataSetChanged();
				}
			}
		}

		@Override
		public void onItemSelected(final AdapterView<?> parent, final View v, final int pos,
		                           long id) {
			// Changing the source updates the destination spinner's state; picking a destination
			// needs no action until OK.
			if (parent == mSrc) {
				Logd(2, "Selected Src ix %d", mSrc.getSelectedItemPosition());
				checkSrc();
			} else if (parent == mDst) {
				Logd(2, "Selected Dst ix %d", mSrc.getSelectedItemPosition());
			}
		}

		@Override
		public void onNothingSelected(final AdapterView<?> parent) {
			Logd(1, "onNothingSelected called");
		}

		@Override
		public void onDismiss(final DialogInterface dialog) {
			super.onDismiss(dialog);
		}

		@Override
		public SplitFrag getSplitFrag() {
			return mSFImp;
		}

	}

	/**
	 * Item of the tag-jump list; ix is the log index to jump to, and ix of -1 or ts of 0 marks the
	 * "Don't Jump" entry that onItemSelected ignores.
	 */
	public static class TagJumpItm {
		public int ix;
		public String desc;
		public long ts;

		@Override
		public final String toString() {
			return desc;
		}
	}

	/**
	 * Navigation-menu actions; their labels are changeable static state, so every spinner that
	 * shows these items sees the same labels.
	 */
	public enum ReviewMItm {
		TOGNAVM("Toggle Nav. Mode"),
		TOGDATE("Toggle Date Mode"),
		ETAG("Change this Tag"),
		JUMPTAG("Jump to Tag"),
		MARKSTART("Mark Start"),
		MARKEND("Mark End"),
		JUMPSTART("Jump to Start"),
		JUMPEND("Jump to End"),
		ETAGS("Change Marked Tags");

		/**
		 * Each toggle label names the mode the toggle switches to, so it is the opposite of the
		 * current mode.
		 */
		private static final String tognavm_meas = "Show all changes";
		private static final String tognavm_reg = "Show just Measurments";
		private static final String togdate_age = "Show Date";
		private static final String togdate_date = "Show Age";

		private String desc;

		ReviewMItm(final String pdesc) {
			desc = pdesc;
		}

		public final static ReviewMItm[] vals = values();
		public final static int length = vals.length;

		public static ReviewMItm get(final int i) {
			return vals[i];
		}

		public final int o() {
			return ordinal();
		}

		@Override
		public final String toString() {
			return desc;
		}

		/**
		 * In register-change mode TOGNAVM offers "Show just Measurments"; otherwise it offers
		 * "Show all changes".
		 */
		public static void setNavM(final boolean regm) {
			ReviewMItm.TOGNAVM.desc = regm ? tognavm_reg : tognavm_meas;
		}

		public static void setDateM(final boolean agem) {
			ReviewMItm.TOGDATE.desc = agem ? togdate_age : togdate_date;
		}

		/**
		 * A count of 0 keeps the generic label; for example, a count of 3 reads "Change 3 Marked
		 * Tags".
		 */
		public static void setNoMeasSel(final int count) {
			if (count == 0)
				ReviewMItm.ETAGS.desc = "Change Marked Tags";
			else
				ReviewMItm.ETAGS.desc = String.format("Change %d Marked Tags", count);
		}
	}
}
