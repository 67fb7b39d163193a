/*
 * Displays one configurable colour reading as a framed view inside a measurement list, choosing
 * one of four inflated layouts from the layout bits of the reading's space attributes: a plain
 * value, photographic shutter/aperture/ISO/exposure dials, a pair of swatches, or a TM30-15
 * graphic. A reading's RDGUpdate callback drives checkLayout and then update, which pull strings
 * and numbers from RDG.dispValue into the sub-views. Per-index settings are saved to and restored
 * from SharedPreferences under a "Readout_<index>" prefix, and dirty flags decide what
 * syncConfigImp rewrites. Nested dialog fragments configure the readout or set its value, and an
 * action-mode callback replaces select-all and copy so a whole readout can go to the clipboard.
 */
package com.alrinor.colormeter;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Array;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Serves as the update target of its reading (RDGUpdate), the listener of its four dials
 * (ValueChange), the selection action-mode callback of its text sub-views, and the Handler
 * callback that ends selectable mode after a copy.
 */
public class Readout extends FrameLayout
implements RDG.RDGUpdate, HorizDial.ValueChange, ActionMode.Callback, Handler.Callback {

	private static final String TAG = "Readout";
	private static final int loglev = 0; 	/* 0 = always */
	/**
	 * Formats and logs only when the level is at most loglev; with loglev 0 only level-0 calls
	 * produce output, and the String.format work is skipped for all higher levels.
	 */
	private static final void Logd(int lev, String msgFormat, Object ... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}
	
	// The following is set on all saved configuration variable names
	// in a unique way, so that the readouts can be configured and saved
	// independently. The index elements are zero-based.
	public static final String PK_READOUT = "Readout_";
	/**
	 * Suffixes added to "Readout_" plus the index for the photographic dial state, so for index 2
	 * the shutter key is "Readout_2_phSAIE_shutter_val"; syncConfigImp writes them only while the
	 * photographic layout is active.
	 */
	public static final String PK_PHSAIE_LAST_CONTROL = "_phSAIE_last_control";
	public static final String PK_PHSAIE_SHUTTER_VAL = "_phSAIE_shutter_val";
	public static final String PK_PHSAIE_APERTURE_VAL = "_phSAIE_apeture_val";
	public static final String PK_PHSAIE_ISO_VAL = "_phSAIE_ISO_val";
	public static final String PK_PHSAIE_EXPOSURE_VAL = "_phSAIE_exposure_val";
	
	private ColorMeterActivity mAct;
	private Fragment mFragment;
	private CMA mApp;
	private SharedPreferences mPrefs;
	/**
	 * Non-null only while enableProxy has swapped the real content out for mProxy, so it doubles
	 * as the proxy-mode flag.
	 */
	private LinearLayout mContents = null;		/* Layout TextViews etc. that make up the readout */
	/**
	 * Identity of the params last frozen by onLayout; set back to null by unfreezeLayout so the
	 * next layout pass freezes the new size.
	 */
	private LinearLayout.LayoutParams mLp;		/* Cached layout params */
	/**
	 * Outer size including margins, returned by twidth and theight; both stay 0 until the first
	 * onLayout.
	 */
	private int mLp_w, mLp_h;					/* Cached layout dimensions including margins */
	/**
	 * Width and height from the layout params as first seen, restored by unfreezeLayout so the
	 * view can take a new size when its contents change.
	 */
	private int mOWidth = 0, mOHeight = 0;		/* Original resource width and heigth */
	/**
	 * Starts as LO_NONE, which differs from each of the four layout types, so the first
	 * checkLayout for any of those types inflates its views.
	 */
	private int mLo_type = LO_NONE;				/* Configured layout type */
	private int mTextSizeu = 0, mTextSize2u = 0, mTextSize3u = 0;
												/* Layout units for scalable text size  - 0 = pixles */
	private float mTextSize = 0.0f, mTextSize2 = 0.0f, mTextSize3 = 0.0f;
												/* Layout size for scalable text size  - 0.0f = auto */
	private ImageView mProxy;					/* Image view of layout for transitions etc */
	/**
	 * Stays null when constructed in the layout editor, since construct skips the
	 * activity-dependent setup there.
	 */
	private RDG mReading;
	private SortMeasList mList;
	private int mIndex;
	private CMA.MeasRefs mVal;
	private boolean mEnabled;
	private Paint mPaint;
	private Path mPath;
	private Path mBGPath;
	private AttributeSet mAttrs;
	private int mDefStyle;
	private int boxPrimaryColor;
	private int boxSecondaryColor;
	private int boxBGColor;
	private Paint mBGPaint;
	private int textPrimaryColor;
	private float rdboxrad = 10.0f;			/* box corner radius, in dp */

	/**
	 * Set while a configuration dialog is open on this readout so index changes and cloning can
	 * update it; cleared when the dialog is finished.
	 */
	private RODialog mDialog = null;			// Configuration dialog we are connected to
	private ROSetDialog mSetDialog = null;	// Manual update dialog we are connected to
	private Handler mHandler = null;
	private boolean mSelectAll = false;

	// Layout types, selected from the space attributes by LO_MASK
	private static final int LO_MASK 		= 0x0F000000;
	/**
	 * LO_MASK selects these bits from RDG space attributes; the four values below choose which
	 * layout resource checkLayout inflates.
	 */
	private static final int LO_NONE 		= 0x0F000000;	/* No layout set yet */
	private static final int LO_LO 			= 0x00000000;
	private static final int LO_PH_LO 		= 0x01000000;
	private static final int LO_SWATCH2_LO 	= 0x02000000;
	private static final int LO_TM3015G_LO  = 0x03000000;

	// Space attribute bit set when the value can be re-set
	private static final int CA_SET			= 0x10000000;
	
	// Value sub-view ids
	private TextView mSourceTx;
	private TextView mSpaceTx;
	private TextView mUnitsTx;
	/* LO_LO */
	private OflowHorzScrollView mValueSV;
	private TextView mValueTx;

	/* LO_PH_LO */
	private TextView mShutterLa;
	private HorizDial mShutterDi;
	private TextView mApertureLa;
	private HorizDial mApertureDi;
	private TextView mISOLa;
	private HorizDial mISODi;
	private TextView mExposureLa;
	private HorizDial mExposureDi;
	
	/**
	 * -1e38 marks "no EV returned"; otherwise update stores 2 raised to the returned EV, so an EV
	 * of -1 gives 0.5.
	 */
	private double EVs1 = -1e38;		/* EV before adjustment */
	private boolean mIsFlash = false;	/* Reading is a flash */
	/**
	 * Chooses the dependent dial in updatePhSAIE: 1 means the user set shutter last, so aperture
	 * is recomputed; 0 means shutter is recomputed.
	 */
	private int mLastControl = 0;		/* + 1 = shutter, 0 = aperture */
	/**
	 * Defaults also used by activateConfigImp when no saved value exists; 1/64 s, f/4, ISO 100 and
	 * 0 exposure adjustment.
	 */
	private float mShutterVal = 1.0f/64.0f, mApertureVal = 4.0f,
		mISOVal = 100.0f, mExposureVal = 0.0f;

	// Swatch2 layout
	private TextView mLeftLa;
	private TextView mLeftSw;
	private MyTextView mLeftSt;
	private TextView mRightLa;
	private TextView mRightSw;
	private MyTextView mRightSt;
	
	// IES TM30-15 layout
	private TextView mGraphic1;
	private GraphicDrawable1 mGraphicDwb1;
	private TextView mGraphic2;
	private GraphicDrawable2 mGraphicDwb2;

	private MyTextView mValue1Tx;
	private MyTextView mValue2Tx;
	private MyTextView mValue3Tx;
	private MyTextView mValue4Tx;
	
	public Readout(Context context) {
		super(context);
		construct(context, null, 0);
	}

	public Readout(Context context, AttributeSet attrs) {
		super(context, attrs);
		construct(context, attrs, 0);
	}

	public Readout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		construct(context, attrs, defStyle);
	}
	
	/* Figure out the vertical screen position of this readouts parent */
	private int getScreenY() {
		// Reads the on-screen position of the parent into a two-element array and returns its y
		// part; the parent must be a LinearLayout or the cast throws.
		int[] loc = new int[2];
		LinearLayout vg = (LinearLayout) getParent();
		vg.getLocationOnScreen(loc);
		return (loc[1]);
	}

	/**
	 * Shared by all three constructors; activity, preferences and reading are only set up outside
	 * edit mode, because those casts fail in the layout editor.
	 */
	private void construct(Context context, AttributeSet attrs, int defStyle) {
		Logd(2, "  Constructor");
		if (!this.isInEditMode()) {
			mAct = (ColorMeterActivity)context;
			mAttrs = attrs;
			mDefStyle = defStyle;
			mApp = (CMA)mAct.getApplication();
			mPrefs = mAct.getSharedPreferences(mApp.mConfig.aoPrefRoot, Context.MODE_PRIVATE);
			mReading = new RDG(mAct);
		}
		mFragment = null;

		/* This will force our onDraw() method to be called */
		this.setWillNotDraw(false);
		/* Border and background drawing items */
		boxBGColor = 0xFF000000;
		// The fill paint draws the rounded background in boxBGColor; checkLayout later replaces
		// the colour with the value source's background colour.
		mBGPaint = new Paint();
		mBGPaint.setAntiAlias(true);
		mBGPaint.setStyle(Paint.Style.FILL);
		mBGPaint.setColor(boxBGColor);
		// The stroke paint draws the outline; its colour is picked by setEnabled from the primary
		// or secondary box colour.
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2.0f);
		mPath = new Path();
		mBGPath = new Path();

		// Reused image view that holds the snapshot bitmap while proxy mode is on.
		mProxy = new ImageView(context);
		
		Resources res = this.getResources();
		boxPrimaryColor  = res.getColor(R.color.boxOutlinePrimaryColor);
		boxSecondaryColor  = res.getColor(R.color.boxOutlineSecondaryColor);
		textPrimaryColor = res.getColor(R.color.textPrimaryColor);

		Logd(1, "  Readout constructed");
	}
	
	/**
	 * Only rebuilds the outline paths when the radius really changes; the value is in dp and is
	 * converted in setupDraw4.
	 */
	public void setRoundedBoxRadius(float val) {
		if (val != rdboxrad) {
			rdboxrad = val;
			setupDraw4();
		}
	}
	
	public void setIndeX(int ix) {
		this.mIndex = ix;
	}
	
	/**
	 * Returns true only on a real change; fdirty forces the next syncConfigImp to rewrite
	 * everything under the new prefix, and open dialogs get the new index so their saved state
	 * stays matched to this readout.
	 */
	public boolean changeIndex(int ix) {
		if (ix != mIndex) {
			Logd(1, "  Index has changed from %d to %d", mIndex, ix);
			this.mIndex = ix;
			if (mDialog != null)
				mDialog.setIndeX(ix);
			if (mSetDialog != null)
				mSetDialog.setIndeX(ix);
			fdirty = true;
			mApp.mConfig.prefChanged();
			return true;
		}
		return false;
	}
	
	public int getIndeX() {
		return this.mIndex;
	}
	
	/**
	 * Are we going to allow a fling to delete this item ?
	 * @return true if we are going to delete on a fling
	 */
	public boolean isDeleteOnFling() {
		// The photographic layout with a reading refuses fling-delete; any other layout, or no
		// reading at all, allows it.
		return mReading == null || mLo_type != LO_PH_LO;
	}

	/**
	 * Set up the drawing parameters for the box we use to surround the readout.
	 * @throws none
	 * @return nothing
	 */
	private void setupDraw4() {
		Resources r = this.getResources();
	    // Converts the dp radius to pixels for the display density, so 10 dp on a density-2 screen
	    // becomes 20 px.
	    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	        this.rdboxrad, r.getDisplayMetrics());
	    RectF rect = new RectF();
	    // Attempt to make sure we are always inside the borders of any parent view
	    rect.left = 0.5f;
	    // The outline rectangle is inset half a pixel at top-left and 1.5 px at bottom-right, so a
	    // 2 px stroke stays inside the view; a 200 px wide view gets left 0.5 and right 198.5.
	    rect.right = this.getRight() - this.getLeft() - 1.5f;
	    rect.top = 0.5f;
	    rect.bottom = this.getBottom() - this.getTop() - 1.5f;
	    Logd(3, "setupDraw4 box %f %f %f %f", rect.left, rect.top, rect.right, rect.bottom);
	    mPath.rewind();
	    mPath.addRoundRect(rect, px, px, Path.Direction.CW);
	    // The background rectangle is one pixel further in on every side, so the fill sits just
	    // inside the outline stroke; for 200 px wide it spans 1.5 to 197.5.
	    rect.left = 1.5f;
	    rect.right = this.getRight() - this.getLeft() - 2.5f;
	    rect.top = 1.5f;
	    rect.bottom = this.getBottom() - this.getTop() - 2.5f;
	    Logd(3, "setupDraw4 box %f %f %f %f", rect.left, rect.top, rect.right, rect.bottom);
	    mBGPath.rewind();
	    mBGPath.addRoundRect(rect, px, px, Path.Direction.CW);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Freezes the layout params to the size the view actually got, so the parent keeps it
		// fixed until unfreezeLayout restores the original values.
		super.onLayout(changed, left, top, right, bottom);

		Logd(1, "  Readout ix %d onLayout, changed %b, left %d, top %d, right %d, bottom %d",
				mIndex, changed, left, top, right, bottom);

		/* Get our layout paramaters within the parent */
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)this.getLayoutParams();
		// Captures the resource-defined size only once, before the params are overwritten with
		// pixel sizes below.
		if (mOWidth == 0 || mOHeight == 0) {
			mOWidth = lp.width;
			mOHeight = lp.height;
		}
		// The same params object means the size is already frozen; a new object, or mLp cleared by
		// unfreezeLayout, triggers a new freeze.
		if (mLp != null && mLp == lp) {
			Logd(2, "  got layout already set to %d x %d, total %d x %d", mLp.width, mLp.height, mLp_w, mLp_h);
		} else {
			mLp = lp;
			Logd(2, "  got layout width 0x%x, height 0x%x", mLp.width, mLp.height);
			/* Set our layout sizes from our contents sizes */
			mLp.width = this.getWidth();
			mLp.height = this.getHeight();
			// Totals include margins, so a 300 px wide view with 4 px margins each side gives a
			// twidth of 308.
			mLp_w = mLp.leftMargin + mLp.width + mLp.rightMargin;
			mLp_h = mLp.topMargin + mLp.height + mLp.bottomMargin;
			Logd(2, "  set to %d x %d, total %d x %d", mLp.width, mLp.height, mLp_w, mLp_h);
		}
		// Paths are rebuilt on every layout because they depend on the current bounds.
		setupDraw4();
	}
	
	/* Restore original layout size, so it can shrink, or expand */
	private void unfreezeLayout() {
		// Null params or a size not yet captured leaves the params untouched, but mLp is still
		// cleared.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)this.getLayoutParams();
		if (lp != null && mOWidth != 0 && mOHeight != 0) {
			lp.width = mOWidth;
			lp.height = mOHeight;
			Logd(1, "  Readout ix %d unfreezeLayout restoring original width 0x%x height 0x%x",
					mIndex, lp.width, lp.height);
		}
		mLp = null;		// Clear so we expect a call to onLayout()
	}

	/**
	 * Set the layout of the readout
	 * @throws none
	 * @return nothing
	 */
	private void checkLayout() {

		Logd(1, "  Readout ix %d checkLayout", mIndex);

		// Background colour follows the reading's value source and is refreshed on every call,
		// even when the layout does not change.
		boxBGColor = mReading.getVSrc().getBGColor();
		mBGPaint.setColor(boxBGColor);
		// Only the LO_MASK bits matter here; other attribute bits such as CA_SET do not cause a
		// re-inflate.
		int lo = mReading.getSpace().getAttr() & LO_MASK;
		/* If layout isn't set correctly */
		if (mLo_type != lo) {
			Logd(2, "  layout not set, or changed (lo = 0x%x)", lo);
			// The old frozen size and views are dropped before inflating, because each layout has
			// a different size and a different set of child views.
			unfreezeLayout();
			removeAllViews();
			LayoutInflater inflater = (LayoutInflater) mAct
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflation goes through the AutoScaleFactory inflater tied to the fragment; each
			// branch pairs it with doneLayoutInflator once its resource is inflated.
			LayoutInflater custInflater = AutoScaleFactory.getLayoutInflater(inflater, mFragment);
			if (lo == LO_LO) {
				Logd(2, "  About to inflate readout" );
				custInflater.inflate(R.layout.readout_lo, this, true);
				AutoScaleFactory.doneLayoutInflator(custInflater);
				/* Get references to relevant contents */
				mSpaceTx = (TextView) this.findViewById(R.id.spaceText);
				mSourceTx = (TextView) this.findViewById(R.id.sourceText);
				mUnitsTx = (TextView) this.findViewById(R.id.unitsText);
				mValueSV = (OflowHorzScrollView) this.findViewById(R.id.horizontalScrollView1);
				mValueTx = (TextView) this.findViewById(R.id.valueText);
				// The value text lives in a horizontal scroll view that is also given the
				// measurement list.
				mValueSV.setSMList(mList);
				// Routes the value text's selection action mode to this readout, so its select-all
				// and copy handling is used.
				mValueTx.setCustomSelectionActionModeCallback(this);
				
			} else if (lo == LO_PH_LO) {
				Logd(2, "  About to inflate readout_ph" );
				custInflater.inflate(R.layout.readout_ph_lo, this, true);
				AutoScaleFactory.doneLayoutInflator(custInflater);
				/* Get references to relevant contents */
				mSpaceTx = (TextView) this.findViewById(R.id.spaceText);
				mSourceTx = (TextView) this.findViewById(R.id.sourceText);
				mUnitsTx = (TextView) this.findViewById(R.id.unitsText);
				mShutterLa = (TextView) this.findViewById(R.id.shutterLabel);
				mShutterDi = (HorizDial) this.findViewById(R.id.shutterText);
				mShutterDi.setSMList(mList);
				mShutterDi.setCallback(this, 0);
				// Dial indices 0 to 3 given to setCallback come back as the ix argument of
				// HDupdate, which uses them to tell shutter, aperture, ISO and exposure apart.
				mShutterDi.setList(makeShutterList(), false, true, true);
				mShutterDi.setTaggedSelectionActionModeCallback(this);
				// Newly inflated dials start from the values kept in the fields, so a layout
				// change keeps the user's settings.
				mShutterDi.setValue(mShutterVal, true, false);

				mApertureLa = (TextView) this.findViewById(R.id.apertureLabel);
				mApertureDi = (HorizDial) this.findViewById(R.id.apertureText);
				mApertureDi.setCallback(this, 1);
				mApertureDi.setSMList(mList);
				mApertureDi.setList(makeApertureList(), false, false, true);
				mApertureDi.setTaggedSelectionActionModeCallback(this);
				mApertureDi.setValue(mApertureVal, true, false);

				mISOLa = (TextView) this.findViewById(R.id.isoLabel);
				mISODi = (HorizDial) this.findViewById(R.id.isoText);
				mISODi.setCallback(this, 2);
				mISODi.setSMList(mList);
				mISODi.setList(makeISOList(), false, false, true);
				mISODi.setTaggedSelectionActionModeCallback(this);
				mISODi.setValue(mISOVal, true, false);

				mExposureLa = (TextView) this.findViewById(R.id.exposureLabel);
				mExposureDi = (HorizDial) this.findViewById(R.id.exposureText);
				mExposureDi.setCallback(this, 3);
				mExposureDi.setSMList(mList);
				mExposureDi.setList(makeExposureList(), false, false, false);
				mExposureDi.setTaggedSelectionActionModeCallback(this);
				mExposureDi.setValue(mExposureVal, true, false);
			} else if (lo == LO_SWATCH2_LO) {
				Logd(2, "  About to inflate a_lo_swatch2" );
				custInflater.inflate(R.layout.readout_sw2_lo, this, true);
				AutoScaleFactory.doneLayoutInflator(custInflater);
				/* Get references to relevant contents */
				mLeftLa = (TextView) this.findViewById(R.id.LeftLabel);
				mLeftSw = (TextView) this.findViewById(R.id.LeftSwatch);
				mLeftSt = (MyTextView) this.findViewById(R.id.LeftSubText);
				// The swatch sub-texts get the tagged callback so onPrepareActionMode can find the
				// view from the action mode's tag.
				mLeftSt.setDoFilter(false);
				mLeftSt.setTaggedSelectionActionModeCallback(this);
				mRightLa = (TextView) this.findViewById(R.id.RightLabel);
				mRightSw = (TextView) this.findViewById(R.id.RightSwatch);
				mRightSt = (MyTextView) this.findViewById(R.id.RightSubText);
				mRightSt.setDoFilter(false);
				mRightSt.setTaggedSelectionActionModeCallback(this);
			} else if (lo == LO_TM3015G_LO) {
				// TM30-15 graphical layout
				Logd(2, "  About to inflate a_lo_tm3015g" );
				custInflater.inflate(R.layout.readout_tm3015g_lo, this, true);
				AutoScaleFactory.doneLayoutInflator(custInflater);
				/* Get references to relevant contents */
				mSpaceTx = (TextView) this.findViewById(R.id.spaceText);
				mSourceTx = (TextView) this.findViewById(R.id.sourceText);
				mUnitsTx = (TextView) this.findViewById(R.id.unitsText);
				mGraphic1 = (TextView) this.findViewById(R.id.Graphic1);
				// Each graphic drawable keeps this readout to find its host view's bounds when
				// drawing; setEnabled attaches it as the view background.
				mGraphicDwb1 = new GraphicDrawable1(this);
				mGraphic2 = (TextView) this.findViewById(R.id.Graphic2);
				mGraphicDwb2 = new GraphicDrawable2(this);
				mValue1Tx = (MyTextView) this.findViewById(R.id.value1Text);
				mValue2Tx = (MyTextView) this.findViewById(R.id.value2Text);
				mValue3Tx = (MyTextView) this.findViewById(R.id.value3Text);
				mValue4Tx = (MyTextView) this.findViewById(R.id.value4Text);
				mValue1Tx.setDoFilter(false);
				mValue1Tx.setTaggedSelectionActionModeCallback(this);
				mValue2Tx.setDoFilter(false);
				mValue2Tx.setTaggedSelectionActionModeCallback(this);
				mValue3Tx.setDoFilter(false);
				mValue3Tx.setTaggedSelectionActionModeCallback(this);
				mValue4Tx.setDoFilter(false);
				mValue4Tx.setTaggedSelectionActionModeCallback(this);
			}
			// Recorded only after inflation, so the setters below see the new views.
			mLo_type = lo;
		}
		// Fresh views lose earlier text sizes, so any stored positive sizes are applied again; a
		// size of 0.0 leaves the layout's own sizes.
		if (mTextSize > 0.0f)
			setTextSize(mTextSizeu, mTextSize);
		if (mTextSize2 > 0.0f)
			setTextSize2(mTextSize2u, mTextSize2);
		if (mTextSize3 > 0.0f)
			setTextSize3(mTextSize3u, mTextSize3);
	}
	
	// Set the main text size
	public void setTextSize(int unit, float size) {
		// Called before any layout is inflated, the size is only stored, since LO_NONE matches no
		// branch; checkLayout applies it later.
		mTextSizeu = unit;
		mTextSize = size;
		if (mLo_type == LO_LO) {
			mValueTx.setTextSize(unit, size);
		} else if (mLo_type == LO_PH_LO) {
			mShutterDi.setTextSize(unit, size);
			mApertureDi.setTextSize(unit, size);
			mISODi.setTextSize(unit, size);
			mExposureDi.setTextSize(unit, size);
		} else if (mLo_type == LO_SWATCH2_LO) {
			// Swatch text is drawn at 70% of the main size, so 20 units give 14.
			mLeftSw.setTextSize(unit, size * 0.7f);
			mRightSw.setTextSize(unit, size * 0.7f);
		}
	}
	
	/**
	 * Set the uppper text size
	 * @param unit - TypedValue unit of size
	 * @param size - text size
	 * @throws none
	 * @return nothing
	 */
	public void setTextSize2(int unit, float size) {
		// Applies to the upper header texts, or the swatch labels; the unit is a TypedValue unit
		// code such as COMPLEX_UNIT_SP.
		mTextSize2u = unit;
		mTextSize2 = size;
		if (mLo_type == LO_LO) {
			mSpaceTx.setTextSize(unit, size);
			mSourceTx.setTextSize(unit, size);
			mUnitsTx.setTextSize(unit, size);
		} else if (mLo_type == LO_PH_LO) {
			mSpaceTx.setTextSize(unit, size);
			mSourceTx.setTextSize(unit, size);
			mUnitsTx.setTextSize(unit, size);
		} else if (mLo_type == LO_SWATCH2_LO) {
			mLeftLa.setTextSize(unit, size);
			mRightLa.setTextSize(unit, size);
		} else if (mLo_type == LO_TM3015G_LO) {
			mSpaceTx.setTextSize(unit, size);
			mSourceTx.setTextSize(unit, size);
			mUnitsTx.setTextSize(unit, size);
		}
	}
	
	/**
	 * Set the lower text size
	 * @param unit - TypedValue unit of size
	 * @param size - text size
	 * @throws none
	 * @return nothing
	 */
	public void setTextSize3(int unit, float size) {
		// Applies to the dial labels, swatch sub-texts or the four TM30-15 value texts; the plain
		// layout has no lower text.
		mTextSize3u = unit;
		mTextSize3 = size;
		if (mLo_type == LO_LO) {
			// There is no lower text...
		} else if (mLo_type == LO_PH_LO) {
			mShutterLa.setTextSize(unit, size);
			mApertureLa.setTextSize(unit, size);
			mISOLa.setTextSize(unit, size);
			mExposureLa.setTextSize(unit, size);
		} else if (mLo_type == LO_SWATCH2_LO) {
			mLeftSt.setTextSize(unit, size);
			mRightSt.setTextSize(unit, size);
		} else if (mLo_type == LO_TM3015G_LO) {
			mValue1Tx.setTextSize(unit, size);
			mValue2Tx.setTextSize(unit, size);
			mValue3Tx.setTextSize(unit, size);
			mValue4Tx.setTextSize(unit, size);
		}
	}
	

	/* Return the cached layout width including margins */
	public final int twidth() {
		// Outer width including margins as cached by onLayout.
		return mLp_w;
	}
	
	/* Return the cached layout height including margins */
	public final int theight() {
		return mLp_h;
	}
	
	/**
	 * Handle long click by selecting all the text in the reading.
	 * @params ev - Touch event that caused the long click
	 */
	boolean onLongPress(MotionEvent ev) {
		// Only the plain layout reacts: it makes the value selectable, selects all of it, then a
		// simulated long click starts the action mode; other layouts return false.
		boolean rv = false;
		Logd(1, "  Readout ix %d onLongPress called", mIndex);
		if (mLo_type == LO_LO) {
			mValueTx.setTextIsSelectable(true);
			selectAllTextView(mValueTx);
			// The following causes us to enter the action-mode...
			rv = mValueTx.performLongClick();
		} else if (mLo_type == LO_PH_LO) {
			
		} else if (mLo_type == LO_SWATCH2_LO) {
			
		}
		Logd(1, "  Readout ix %d onLongPress returning", mIndex);
		return rv;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		Logd(4, "  Readout ix %d onDraw called", mIndex);
		// The background is filled only when the RGB part of the colour is non-zero, so pure black
		// of any alpha leaves just the outline.
		if ((boxBGColor & 0x00FFFFFF) != 0)
			canvas.drawPath(mBGPath, mBGPaint);
		canvas.drawPath(mPath, mPaint);
	}
	
	/**
	 * Enable transition proxy mode, so that transition animation
	 * can be used on this View.
	 * Replaces the contents with a single ImageView of this View,
	 * on a black background.
	 */
	public void enableProxy() {
		// A second call while already in proxy mode does nothing, because mContents is non-null.
		if (mContents == null) {
			mContents = (LinearLayout)this.getChildAt(0);
			this.buildDrawingCache();
			// A copy, as destroyDrawingCache below recycles the cache's own bitmap.
			mProxy.setImageBitmap(Bitmap.createBitmap(this.getDrawingCache()));
			mProxy.setBackgroundColor(0xFF000000);
			// After the snapshot is taken the real content is detached and kept in mContents,
			// leaving only the image view in this frame.
			this.removeAllViews();
			this.addView(mProxy);
			this.destroyDrawingCache();
		}
	}
	
	/**
	 * Disable previously enabled transition proxy mode. Restores this
	 * View to it's previous state.
	 */
	public void disableProxy() {
		// Puts back the content view saved by enableProxy and clears mContents, which ends proxy
		// mode.
		if (mContents != null) {
			this.removeAllViews();
			this.addView(mContents);
			mContents = null;
			this.destroyDrawingCache();
		}
	}
	
    /**
     * Create a view for use as a "float" view that tracks the touched
     * item. It is actually just a bitmap copy of ourself.
     */
    public View createFloatView() {
        // Builds a bitmap copy of the current drawing cache, then frees the cache; the returned
        // ImageView is not attached to any parent.
        this.buildLayer();
        this.buildDrawingCache();
		Bitmap bm = Bitmap.createBitmap(this.getDrawingCache());
		Logd(3, "  ######### createFloatView bm w %d h %d",
				bm.getWidth(), bm.getHeight());
		ImageView iv = new ImageView(mAct);
		iv.setVisibility(View.VISIBLE);
		iv.setBackgroundColor(0xFF000000);
		iv.setImageBitmap(bm);
		this.destroyDrawingCache();
		return iv;
    }
	
	/* Clone ourself. */
	/* Used when duplicating ourselves in our parent measurement list */
	public Readout cloneReadout() {
		Logd(3, "  cloneReadout");
		// The constructor creates a fresh reading that is replaced at once by a clone, and that
		// clone must be in place before init, because init hands the values to the reading.
		Readout ro = new Readout(mAct, mAttrs, mDefStyle);
		/* Clone the reading */
		ro.mReading = mReading.cloneRDG();
		/* set our parent params */
		ro.init(mFragment, mList, mVal, mIndex+1);
		/* Set up it's layout */
		ro.checkLayout();
		/* Match our enabled state */
		ro.setEnabled(this.getEnabled());
		/* Render the reading */
		ro.update(true);
		/* Transfer any open configuration dialog to the cloned readout */
		if (mDialog != null) {
			// An open configuration dialog moves to the clone: this readout drops its reference,
			// and the dialog's callback now points at the clone.
			ro.mDialog = mDialog;
			ro.mDialog.setOuter(ro, mIndex+1);
			mDialog = null;
			ro.mDialog.setCallback(ro);
		}
		/* Copy over the current scale factor */
		AutoScaleFactory.copyAutoScaleRec(ro, this);
		Logd(3, "  cloneReadout returning");
		return ro;
	}

	public void delReadout() {
		// Delegates clean-up of the reading to RDG.delRDG.
		mReading.delRDG();
	}
	
	/**
	 * Must follow construction outside edit mode, since it calls into mReading; the index is later
	 * used as the preference prefix.
	 */
	public void init(Fragment frag, SortMeasList list, CMA.MeasRefs val, int ix) {
		mFragment = frag;
		mList = list;
		mIndex = ix;
		mVal = val;
		mReading.init(val);
	}
	
	/**
	 * Return the attribute bits of our measurement set
	 * @return the attribute bits
	 */
	public int getAttr() {
		return mReading.getAttr();
	}
	
	/**
	 * Set prefs alt mode setting, as it would be if the measured
	 * displays alt mode was set.
	 */
	public void setAlt(boolean alt) {
		mReading.setAlt(alt);
	}
	
	public static void clearConfigImp(SharedPreferences prefs, String conf, int ix) {
		// For index 2 the prefix is "Readout_2_"; the trailing underscore keeps index 1's prefix
		// from being the start of index 12's keys.
		String prefix = PK_READOUT + ix + "_";
		String kfilter = prefix + ".*";
		
		ArrayList<String> keys = AppConfig.findKeys(prefs, kfilter);
		SharedPreferences.Editor ed = prefs.edit();
		for (int i = 0; i < keys.size(); i++) {
			ed.remove(keys.get(i));
		}
		ed.commit();
	}
	
	public static void copyConfigImp(SharedPreferences prefs, String dst, String src, int ix) {

		// RDG copies its own keys and returns the space attributes, which decide whether the five
		// photographic keys are copied too.
		String prefix = PK_READOUT + ix;
		int attr;
		
		attr = RDG.copyConfigImp(prefs, dst, src, prefix);
		
		if ((attr & LO_MASK) == LO_PH_LO) {
			AppConfig.copyInt(prefs, dst, src, prefix + PK_PHSAIE_LAST_CONTROL);
			AppConfig.copyFloat(prefs, dst, src, prefix + PK_PHSAIE_SHUTTER_VAL);
			AppConfig.copyFloat(prefs, dst, src, prefix + PK_PHSAIE_APERTURE_VAL);
			AppConfig.copyFloat(prefs, dst, src, prefix + PK_PHSAIE_ISO_VAL);
			AppConfig.copyFloat(prefs, dst, src, prefix + PK_PHSAIE_EXPOSURE_VAL);
		}
	}
	
	/**
	 * fdirty asks for a full rewrite, including the reading's own settings; dirty covers only the
	 * photographic dial values.
	 */
	private boolean fdirty = false;		/* full re-set needed */
	private boolean dirty = false;		/* elements to save neeeds saving */

	public void syncConfigImp() {
		
		Logd(1, "  syncConfigImp ix %d fdirty %b, dirty %b", mIndex, fdirty, dirty);

		// No trailing underscore here because each key suffix begins with one, which gives keys
		// like "Readout_0_phSAIE_ISO_val".
		String prefix = PK_READOUT + mIndex;
		Logd(1, "  syncConfigImp prefix '%s'", prefix);

		/* set the calling parameters */
		mReading.syncConfigImp(mPrefs, fdirty, prefix);
		// The reading syncs first on every call; layout keys are touched only when a flag is set.
		if (fdirty || dirty) {
			SharedPreferences.Editor ed = mPrefs.edit();
			/* Save layout specific configuration */
			if (mLo_type == LO_PH_LO) {
				ed.putInt(prefix + PK_PHSAIE_LAST_CONTROL, mLastControl);
				ed.putFloat(prefix + PK_PHSAIE_SHUTTER_VAL, mShutterVal);
				ed.putFloat(prefix + PK_PHSAIE_APERTURE_VAL, mApertureVal);
				ed.putFloat(prefix + PK_PHSAIE_ISO_VAL, mISOVal);
				ed.putFloat(prefix + PK_PHSAIE_EXPOSURE_VAL, mExposureVal);
			} else {
				// Outside the photographic layout the dial keys are removed, so a later switch
				// back starts from defaults instead of old values.
				ed.remove(prefix + PK_PHSAIE_LAST_CONTROL);
				ed.remove(prefix + PK_PHSAIE_SHUTTER_VAL);
				ed.remove(prefix + PK_PHSAIE_APERTURE_VAL);
				ed.remove(prefix + PK_PHSAIE_ISO_VAL);
				ed.remove(prefix + PK_PHSAIE_EXPOSURE_VAL);
			}
			ed.commit();
			dirty = false;
		}
		// Cleared whether or not anything was written, so a full rewrite happens at most once per
		// changeIndex.
		fdirty = false;
	}

	@SuppressWarnings("deprecation")
	public void activateConfigImp() {
		
		Logd(1, "  activateConfigImp() ix %d", mIndex);
			
		String prefix = PK_READOUT + mIndex;
		
		CMA.ValSrc defrsrc = CMA.ValSrc.MEAS;
		RDG.Space defspace = RDG.Space.XYZ;
		
		// Default space depends on position: XYZ for index 0, Yxy for 1, Lab for 2, and XYZ for
		// any other index.
		if (mIndex == 0) {
			defspace = RDG.Space.XYZ;
		} else if (mIndex == 1) {
			defspace = RDG.Space.Yxy;
		} else if (mIndex == 2) {
			defspace = RDG.Space.Lab;
		}

		/* Read preference in from the stored config */
		mReading.activateConfigImp(mPrefs, prefix, defrsrc, defspace);
		
		// The layout type comes from the space just read from preferences, not from the current
		// views.
		int lo = mReading.getSpace().getAttr() & LO_MASK;

		/* Read layout specific preferences in from the stored config */
		if (lo == LO_PH_LO) {
			// Defaults are reset before reading so a missing key falls back to them rather than to
			// values left from an earlier configuration.
			mLastControl = 0;
			mShutterVal = (1.0f/64.0f);
			mApertureVal = 4.0f;
			mISOVal = 100.0f;
			mExposureVal = 0.0f;
			mLastControl = mPrefs.getInt(prefix + PK_PHSAIE_LAST_CONTROL,mLastControl);
			mShutterVal = mPrefs.getFloat(prefix + PK_PHSAIE_SHUTTER_VAL, mShutterVal);
			mApertureVal = mPrefs.getFloat(prefix + PK_PHSAIE_APERTURE_VAL, mApertureVal);
			mISOVal = mPrefs.getFloat(prefix + PK_PHSAIE_ISO_VAL, mISOVal);
			mExposureVal = mPrefs.getFloat(prefix + PK_PHSAIE_EXPOSURE_VAL, mExposureVal);
			// The multiplier is derived from the exposure value and is not saved, so it is
			// recomputed here; an adjustment of +1 gives 0.5.
			mExposureMult = Math.pow(2.0, -mExposureVal);
		}
		dirty = false;
		fdirty = false;
		// checkLayout only sets dial values when it inflates; if the photographic layout was
		// already present, the explicit setValue calls below make the dials show the restored
		// values.
		checkLayout();		/* (does the dial setCallback()) */
		if (lo == LO_PH_LO) {
			mShutterDi.setValue(mShutterVal, true, false);
			mApertureDi.setValue(mApertureVal, true, false);
			mISODi.setValue(mISOVal, true, false);
			mExposureDi.setValue(mExposureVal, true, false);
		}
		// Redraws with the restored configuration, treating it as a value change.
		update(true);
		Logd(2, "  activateConfigImp() ix %d returning", mIndex);
	}
	
	/**
	 * Return the enabled state of the readout
	 * @return enable state
	 */
	public boolean getEnabled() {
		return mEnabled;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void setEnabled(boolean en) {
		// Overrides View.setEnabled; each branch touches only the views of the current layout, and
		// the outline colour changes in every case.
		mEnabled = en;
		if (mLo_type == LO_LO) {
			mSpaceTx.setEnabled(en);
			mSourceTx.setEnabled(en);
			mUnitsTx.setEnabled(en);
			mValueTx.setEnabled(en);
		} else if (mLo_type == LO_PH_LO) {
			mSpaceTx.setEnabled(en);
			mUnitsTx.setEnabled(en);
			mSourceTx.setEnabled(en);
			// A flash reading keeps the shutter dial disabled whatever the requested state,
			// matching updatePhSAIE, which pins shutter to 1 for a flash.
			if (mIsFlash) {
				mShutterLa.setEnabled(false);
				mShutterDi.setEnabled(false);
			} else {
				mShutterLa.setEnabled(en);
				mShutterDi.setEnabled(en);
			}
			mApertureLa.setEnabled(en);
			mApertureDi.setEnabled(en);
			mISOLa.setEnabled(en);
			mISODi.setEnabled(en);
			mExposureLa.setEnabled(en);
			mExposureDi.setEnabled(en);
		} else if (mLo_type == LO_SWATCH2_LO) {
			mLeftLa.setEnabled(en);
			mLeftSw.setEnabled(en);
			mLeftSt.setEnabled(en);
			mRightLa.setEnabled(en);
			mRightSw.setEnabled(en);
			mRightSt.setEnabled(en);
		} else if (mLo_type == LO_TM3015G_LO) {
			mSpaceTx.setEnabled(en);
			mSourceTx.setEnabled(en);
			mUnitsTx.setEnabled(en);
			// Disabling removes the drawables from the graphic views, so nothing is drawn there
			// until the readout is enabled again.
			if (en) {
				mGraphic1.setBackground(mGraphicDwb1);
				mGraphic2.setBackground(mGraphicDwb2);
			} else {
				mGraphic1.setBackground(null);
				mGraphic2.setBackground(null);
			}
			mValue1Tx.setEnabled(en);
			mValue2Tx.setEnabled(en);
			mValue3Tx.setEnabled(en);
			mValue4Tx.setEnabled(en);
		}
		if (en) {
			mPaint.setColor(boxPrimaryColor);
		} else {
			mPaint.setColor(boxSecondaryColor);
		}
		invalidate();
	}

	/**
	 * Open/show the configuration dialog on this reading.
	 * @return true
	 */

	public boolean onConfigure(View v) {
		Logd(1, "  %d:onConfigure", mIndex);
		// Any earlier dialog with the same tag is removed in the same transaction that shows the
		// new one, so only one configuration dialog exists.
		FragmentManager fmanager = mAct.getFragmentManager();
		FragmentTransaction transaction = fmanager.beginTransaction();
		String tag = "Readout_dialog";
		RODialog prev = (RODialog)(fmanager.findFragmentByTag(tag));
		if (prev != null) {				/* If one is already up somehow */
			Logd(1, "  removing previous RODialog fragment");
			transaction.remove(prev);
		}
		mDialog = new RODialog();
		mDialog.setShowsDialog(true);		/* false => want to embed in another view */
		mDialog.setOuter(this, mIndex);
		mDialog.setTargetFragment(mFragment, 0);
		// show commits the transaction; the dialog reaches this readout through setOuter and the
		// fragment through its target.
		mDialog.show(transaction, tag);
		return true;
	}

	/**
	 * Open/show the Set Value dialog on this reading.
	 * @return true
	 */
	public boolean onSetReadout(View v) {
		Logd(1, "  %d:onSetReadout", mIndex);
		// Same pattern as onConfigure, with its own tag so a set dialog and a configuration dialog
		// do not replace each other.
		FragmentManager fmanager = mAct.getFragmentManager();
		FragmentTransaction transaction = fmanager.beginTransaction();
		String tag = "Readout_set_dialog";
		ROSetDialog prev = (ROSetDialog)(fmanager.findFragmentByTag(tag));
		if (prev != null) {				/* If one is already up somehow */
			Logd(1, "  removing previous ROSetDialog fragment");
			transaction.remove(prev);
		}
		mSetDialog = new ROSetDialog();
		mSetDialog.setShowsDialog(true);		/* false => want to embed in another view */
		mSetDialog.setOuter(this, mIndex);
		mSetDialog.setTargetFragment(mFragment, 0);
		mSetDialog.show(transaction, tag);
		return true;
	}
	
	/**
	 * During restart, re-instate the measurement config or
	 * set value dialog for this readout if one is present.
	 */
	public void restartReadoutDialogs() {
		Logd(1, "  %d:restartReadoutDialogs", mIndex);

		FragmentManager fmanager = mAct.getFragmentManager();

		// After recreation a dialog found by tag is reattached only if its saved index equals this
		// readout's index, so each dialog rejoins its own readout.
		RODialog dialog = (RODialog)(fmanager.findFragmentByTag("Readout_dialog"));
		if (dialog != null && dialog.getIndeX() == mIndex) {
			Logd(1, "  Found existing config dialog for index %d", dialog.getIndeX());
			mDialog = dialog;
			mDialog.setShowsDialog(true);		/* false => want to embed in another view */
			mDialog.setOuter(this, mIndex);
			mDialog.setTargetFragment(mFragment, 0);
		} else {
			// The set dialog is looked for only when no matching configuration dialog was found.
			ROSetDialog setdialog = (ROSetDialog)(fmanager.findFragmentByTag("Readout_set_dialog"));
			if (setdialog != null && setdialog.getIndeX() == mIndex) {
				Logd(1, "  Found existing set dialog for index %d", setdialog.getIndeX());
				mSetDialog = setdialog;
				mSetDialog.setShowsDialog(true);		/* false => want to embed in another view */
				mSetDialog.setOuter(this, mIndex);
				mSetDialog.setTargetFragment(mFragment, 0);
			}
		}
	}

	
	/**
	 * Equals 2 to the power of minus the exposure adjustment; starts at 1.0 because mExposureVal
	 * is 0.0 when this initializer runs.
	 */
	private double mExposureMult = Math.pow(2.0, -mExposureVal);

	public void update(boolean valch) {
		
		Logd(1, "  %d:update, valch %b", mIndex, valch);
		// dispValue fills up to six display strings and three numbers; their meaning depends on
		// the layout branch below.
		Spanned[] retv = new Spanned[6];
		double[] retn = new double[3];
		
		boolean lch = false;
		
		if (mLo_type == LO_LO) {		/* Traditional readout */

			boolean rv = mReading.dispValue(valch, retv, retn, null, null, mFragment);

			mSourceTx.setText(retv[0]);
			mSpaceTx.setText(retv[1]);
			mUnitsTx.setText(retv[2]);
			// Wrapped in a SpannableString so selectAllTextView can put a selection on it, as it
			// only acts on Spannable text.
			mValueTx.setText(new SpannableString(retv[3]));

			// The return value of dispValue sets the enabled look, so an invalid reading is drawn
			// in the secondary colours.
			this.setEnabled(rv);

		} else if (mLo_type == LO_PH_LO) {	/* Photography Shutter/Apeture/Iso Exposure readout */

			boolean rv = mReading.dispValue(valch, retv, retn, null, null, mFragment);

			mSourceTx.setText(retv[0]);
			mSpaceTx.setText(retv[1]);
			mUnitsTx.setText(retv[2]);
			Logd(2, "  %d:update phSAIE, units = '%s'", mIndex, retv[2]);

			Logd(2, "  %d:update phSAIE, retn[0] = %f", mIndex, retn[0]);
			// retn[0] is the EV and retn[1] a flash flag, where anything above 0.5 counts as a
			// flash.
			if (retn[0] == -1e38)				/* EV wasn't returned */
				EVs1 =  -1e38;
			else
				EVs1 =  Math.pow(2.0, retn[0]);
			mIsFlash = (retn[1] > 0.5);
			Logd(2, "  %d:update EVs1 = %f, mIsFlash = %b", mIndex, EVs1, mIsFlash);
			// Recomputes the dependent dial from the new EV and snaps the dials.
			updatePhSAIE(true);

			this.setEnabled(rv);

		} else if (mLo_type == LO_SWATCH2_LO) {	/* Traditional swatch */

			double[] retb = new double[3];
			boolean rv = mReading.dispValue(valch, retv, retn, retb, null, mFragment);
			
			mLeftLa.setText(retv[0]);
			// A non-null retv[2] shows the left swatch as text on a cleared background, with the
			// text blanked when the reading is invalid.
			if (retv[2] != null) {

				mLeftSw.setBackgroundColor(0);
				mLeftSw.setTextColor(textPrimaryColor);
				if (rv) {
					mLeftSw.setText(retv[2]);
				} else {
					mLeftSw.setText("");
				}

			} else {
				// Otherwise the swatch is a colour field from CL.irgb of retn, with transparent
				// text; the right swatch does the same from retb.
				mLeftSw.setBackgroundColor(CL.irgb(1.0f, retn));
				mLeftSw.setTextColor(0);
				mLeftSw.setText("");
			}
			// A change in sub-text visibility changes the needed height, which is tracked in lch.
			if (retv[4] != null) {
				mLeftSt.setText(retv[4]);
				if (mLeftSt.getVisibility() != View.VISIBLE) {
					lch = true;			/* Layout changed */
					mLeftSt.setVisibility(View.VISIBLE);
				}
			} else {
				if (mLeftSt.getVisibility() != View.GONE) {
					lch = true;			/* Layout changed */
					mLeftSt.setVisibility(View.GONE);
				}
			}
			mRightLa.setText(retv[1]);
			if (retv[3] != null) {
				mRightSw.setBackgroundColor(0);
				mRightSw.setTextColor(textPrimaryColor);
				if (rv) {
					mRightSw.setText(retv[3]);
				} else {
					mRightSw.setText("");
				}
			} else {
				mRightSw.setBackgroundColor(CL.irgb(1.0f, retb));
				mRightSw.setTextColor(0);
				mRightSw.setText("");
			}
			if (retv[5] != null) {
				mRightSt.setText(retv[5]);
				if (mRightSt.getVisibility() != View.VISIBLE) {
					lch = true;			/* Layout changed */
					mRightSt.setVisibility(View.VISIBLE);
				}
			} else {
				if (mRightSt.getVisibility() != View.GONE) {
					lch = true;			/* Layout changed */
					mRightSt.setVisibility(View.GONE);
				}
			}

			this.setEnabled(rv);

		} else if (mLo_type == LO_TM3015G_LO) {	/* TM30-15 graphic */
			// Room for 16 bins, each with two entries of three values, for the first graphic.
			double bins[][][] = new double[16][2][3];
			
			boolean rv = mReading.dispValue(valch, retv, retn, null, bins, mFragment);

			// bins[0][0][0] below zero, or an invalid reading, disables both graphics instead of
			// drawing them.
			if (rv && bins[0][0][0] >= 0.0) {
				mGraphicDwb1.setup(bins);
				mGraphicDwb2.setup(retn[0], retn[1]);
			} else {
				mGraphicDwb1.disable();
				mGraphicDwb2.disable();
			}
				
			mSourceTx.setText(retv[0]);
			mSpaceTx.setText(retv[1]);
			// Wrapped as Spannable so select-all can mark the text.
			mValue1Tx.setText(new SpannableString(retv[2]));
			mValue2Tx.setText(new SpannableString(retv[3]));
			mValue3Tx.setText(new SpannableString(retv[4]));
			mValue4Tx.setText(new SpannableString(retv[5]));

			this.setEnabled(rv);

		}
		// Lets the view shrink or grow after sub-texts appeared or vanished, instead of keeping
		// the frozen size.
		if (lch) {
			unfreezeLayout();			// Because layout has changed
		}
		Logd(1, "  %d:update returning", mIndex);
	}
	
	public void re_set() {
		Logd(1, "  %d:re_set", mIndex);
		// Only spaces whose attributes carry CA_SET can be re-set; re_setValue returns null on
		// success or a message, which is only logged.
		if ((mReading.getSpace().getAttr() & CA_SET) != 0) {
			String rv =  mReading.re_setValue();
			if (rv != null) {
				Logd(1, "  %d:re_set failed with '%s'", mIndex, rv);
			}
		}
	}
	
	public void clear() {
		Logd(1, "  %d:clear", mIndex);
		// Delegates clearing of the reading's value to RDG.clearValue.
		mReading.clearValue();
	}
	
	/**
	 * Called by HorizDial when the value changes.
	 * Handle the value in terms of the current layout.
	 */
	@Override
	public void HDupdate(int ix, float val, boolean setting, boolean detenting) {
		Logd(3, "HDupdate %d, val %f setting %b detenting %b", ix, val, setting, detenting);
		boolean changed = false;
		// ix is the index given to setCallback in checkLayout: 0 shutter, 1 aperture, 2 ISO, 3
		// exposure.
		if (ix == 0) {
			if (val != mShutterVal) {
				mShutterVal = val;
				Logd(1, "Shutter val %f", mShutterVal);
				changed = true;
				// A value set by the user makes that control the independent one: shutter sets
				// mLastControl to 1, aperture sets 0; ISO and exposure leave it alone.
				if (setting)
					mLastControl = 1;
			}
		} else if (ix == 1) {
			if (val != mApertureVal) {
				mApertureVal = val;
				Logd(1, "Aperture val %f", mApertureVal);
				changed = true;
				if (setting)
					mLastControl = 0;
			}
		} else if (ix == 2) {
			if (val != mISOVal) {
				mISOVal = val;
				Logd(1, "ISO val %f", mISOVal);
				changed = true;
			}
		} else {	/* ix == 3 */
			if (val != mExposureVal) {
				mExposureVal = val;
				// Kept in step with the value; +1 gives a multiplier of 0.5, which doubles the
				// computed shutter time.
				mExposureMult = Math.pow(2.0, -mExposureVal);
				Logd(1, "Adjust val %f", mExposureVal);
				changed = true;
			}
		}
		/* If detenting or settling a changed value */
		if (detenting || (setting && changed)) {
			// Marks the dial state for the next syncConfigImp and tells the config that
			// preferences changed.
			dirty = true;
			mApp.mConfig.prefChanged();
			/* Recalculate the other values from the supplied ones */
			updatePhSAIE(detenting);
		}
	}

	/**
	 * Update the P Shutter/Apeture/ISO/adjust control set after a change
	 */
	private void updatePhSAIE(boolean detenting) {
		Logd(2, "%d: updatePhSAIE detenting %b mLastControl %d EVs1 %f mIsFlash %b",
				mIndex, detenting, mLastControl, EVs1, mIsFlash);

		// For a flash the shutter is pinned to 1 and made independent, so only aperture follows
		// the reading.
		if (mIsFlash) {		/* It's a EV flash */
			mLastControl = 1;		/* Make shutter not mess with others */
			mShutterLa.setEnabled(false);
			mShutterDi.setEnabled(false);
			mShutterDi.setValue(1.0f, detenting, detenting);
		} else {									/* Else re-enable it */
			mShutterLa.setEnabled(mEnabled);
			mShutterDi.setEnabled(mEnabled);
		}
		// Without an EV every dial is flagged bad and nothing is recomputed.
		if (EVs1 == -1e38) {
			Logd(2, "%d: updatePhSAIE setting BadValue", mIndex);
			mShutterDi.setBadValue(true);
			mApertureDi.setBadValue(true);
			mISODi.setBadValue(true);
			mExposureDi.setBadValue(true);
		} else {
			mShutterDi.setBadValue(false);
			mApertureDi.setBadValue(false);
			mISODi.setBadValue(false);
			mExposureDi.setBadValue(false);
			// Aperture-driven: with f/4, ISO 100, no adjustment and EVs1 0.5, shutter = 16 / (0.5
			// × 1 × 100) = 0.32 s.
			if (mLastControl == 0) {		/* Aperture or Exposure control was last */
				/* Shutter goes (dependent variable) */
				float val;
				Logd(2, "%d: updatePhSAIE: EVs1 %f, mApertureVal %f,  mExposureMult %f, mISOVal %f",
					mIndex, EVs1, mApertureVal, mExposureMult, mISOVal);
				val = (float)((mApertureVal * mApertureVal) / (EVs1 * mExposureMult * mISOVal));
				Logd(2, "%d: updatePhSAIE setting shutter val %f detenting %b", mIndex, val, detenting);
				mShutterDi.setValue(val, detenting, detenting);
			} else {								/* Shutter was last */
				/* Apeture goes (dependent variable) */
				float val;
				Logd(2, "%d: updatePhSAIE: EVs1 %f, mShutterVal %f, mExposureMult %f, mISOVal %f",
					mIndex, EVs1, mShutterVal, mExposureMult, mISOVal);
				// Shutter-driven, the inverse of the formula above: 0.32 s, EVs1 0.5, ISO 100 and
				// multiplier 1 give sqrt(16) = f/4.
				val = (float)Math.sqrt(mShutterVal * EVs1 * mExposureMult * mISOVal);
				Logd(2, "%d: updatePhSAIE setting apature val %f detenting %b", mIndex, val, detenting);
				mApertureDi.setValue(val, detenting, detenting);
			}
		}
		Logd(2, "%d: updatePhSAIE returning", mIndex);
	}
	
	@Override
	public void RDGUpdate() {
		/* Called on a new reading/patch being displayed */
		/* Setup the layout, and then display */
		Logd(2, "%d: RDGUpdate", mIndex);
		// A new reading can bring a new space, so the layout is checked before the values are
		// drawn.
		checkLayout();
		this.update(true);
	}

	/**
	 * Set the system clipboard to the given value.
	 * @param label - a label for the copy
	 * @param text - the text to copy to the clipboard
	 * @return None
	 */
	private void setClipboard(String label, String text) {
		ClipboardManager clipboard = (ClipboardManager) mApp
			.getSystemService(Context.CLIPBOARD_SERVICE);
		// Puts a plain-text clip with the given label on the system clipboard, replacing its
		// current content.
		ClipData clip = ClipData.newPlainText(label, text);
		clipboard.setPrimaryClip(clip);
	}
	
	/**
	 * Select all the Spannable text in the TextView
	 * @param tview - TextView to select the text within
	 */
	public void selectAllTextView(TextView tview) {
		CharSequence chars = tview.getText();
		// Non-Spannable text is left alone; MyTextView also gets fake focus and is put into text
		// selection mode so the selection shows.
		if (Spannable.class.isInstance(chars)) {
			Spannable text = (Spannable)chars;
			Selection.setSelection(text, 0, text.length());
			if (MyTextView.class.isInstance(tview)) {
				MyTextView mtview = (MyTextView)tview;
				mtview.setFakeFocus(true);
				mtview.onTextContextMenuItem(android.R.id.selectTextMode);
			}
		}
	}
	
	/**
	 * Remove any selection of the Spannable text in the TextView
	 * @param tview - TextView to deselect the text within
	 */
	public void deselectTextView(TextView tview) {
		CharSequence chars = tview.getText();
		if (Spannable.class.isInstance(chars)) {
			Spannable text = (Spannable)chars;
			// Undoes selectAllTextView: removes the selection and clears the fake focus.
			Selection.removeSelection(text);
			if (MyTextView.class.isInstance(tview)) {
				MyTextView mtview = (MyTextView)tview;
				mtview.setFakeFocus(false);
			}
		}
	}
	
	/* Action mode and copy/select all support arrives here... */
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		Logd(1, "onCreateActionMode");
		// Returning true lets the action mode start.
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		Logd(1, "onPrepareActionMode");
		// Cleared at each prepare, so copy uses the full-readout format only after select-all in
		// this mode.
		mSelectAll = false;
		if (mLo_type == LO_LO) {
		} else if (mLo_type == LO_PH_LO) {
			// The tagged callback stores the originating view in the mode's tag; its class depends
			// on the layout.
			HorizDial hdial = (HorizDial)mode.getTag();
			hdial.selectCurrentValue();
		} else if (mLo_type == LO_SWATCH2_LO) {
			MyTextView stext = (MyTextView)mode.getTag();
			selectAllTextView(stext);
		} else if (mLo_type == LO_TM3015G_LO) {
			TextView stext = (TextView)mode.getTag();
			selectAllTextView(stext);
		}
		// False tells the framework the menu was not changed.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		Logd(1, "onActionItemClicked");
		
		/* We replace the default copy/select all actions */
		boolean rv = false;
		// Select-all selects every value sub-view so the copy below covers the whole readout; in
		// the plain layout rv stays false and the default select-all runs.
		if (item.getItemId() == android.R.id.selectAll) {
			Logd(1, "is select all");
			this.mSelectAll = true;
			if (mLo_type == LO_LO) {
			} else if (mLo_type == LO_PH_LO) {
	            mShutterDi.selectCurrentValue();
	            mApertureDi.selectCurrentValue();
	            mISODi.selectCurrentValue();
	            mExposureDi.selectCurrentValue();
				rv = true;
			} else if (mLo_type == LO_SWATCH2_LO) {
				selectAllTextView(mLeftSt);
				selectAllTextView(mRightSt);
				rv = true;
			} else if (mLo_type == LO_TM3015G_LO) {
				selectAllTextView(mValue1Tx);
				selectAllTextView(mValue2Tx);
				selectAllTextView(mValue3Tx);
				selectAllTextView(mValue4Tx);
				rv = true;
			}
		} else {
			// Copy is taken over only after select-all; otherwise rv stays false and the default
			// copy handles a partial selection.
			if (item.getItemId() == android.R.id.copy) {
				Logd(1, "is copy");
				if (mLo_type == LO_LO) {
					if (mSelectAll) {
						// Gives text such as "<source>  <space>:  <value>  <units>  <date and
						// time>", using the timestamp of the reading's patch in the default
						// format.
						String text = mSourceTx.getText() + "  " +
								mSpaceTx.getText() + ":  " + mValueTx.getText() + "  " + mUnitsTx.getText() +
								"  " + DateFormat.getDateTimeInstance().format(new Date(mReading.getIpatch().ts));
						setClipboard("Readout", text);
						/* We have to close the action mode ourselves, as we are replacing functionality ... */
						mode.finish();
						rv = true;
					}
				} else if (mLo_type == LO_PH_LO) {
					if (mSelectAll) {
						// Uses each dial's selected text after its label, all separated by spaces,
						// with the date and time at the end.
						String text = mSourceTx.getText() + ":  " +
								mShutterLa.getText() + mShutterDi.getSelectedText() + " " +
								mApertureLa.getText() + mApertureDi.getSelectedText() + " " +
								mISOLa.getText() + mISODi.getSelectedText() + " " +
								mExposureLa.getText() + mExposureDi.getSelectedText() + "  " +
								DateFormat.getDateTimeInstance().format(new Date(mReading.getIpatch().ts));
						setClipboard("Exposure", text);
						/* We have to close the action mode ourselves, as we are replacing functionality ... */
						mode.finish();
						rv = true;
					}
				} else if (mLo_type == LO_SWATCH2_LO) {
					if (mSelectAll) {
						String text = mLeftLa.getText() + ":  " +
								mLeftSt.getText() + " (" + mRightSt.getText() + ")  " +
								DateFormat.getDateTimeInstance().format(new Date(mReading.getIpatch().ts));
						setClipboard("Swatch", text);
						/* We have to close the action mode ourselves, as we are replacing functionality ... */
						mode.finish();
						rv = true;
					}
				} else if (mLo_type == LO_TM3015G_LO) {
					if (mSelectAll) {
						String text = mSourceTx.getText() + ":  " +
								mValue1Tx.getText() + " " +
								mValue2Tx.getText() + " " +
								mValue3Tx.getText() + " " +
								mValue4Tx.getText() + "  " +
								DateFormat.getDateTimeInstance().format(new Date(mReading.getIpatch().ts));
						setClipboard("IES TM-30-15", text);
						/* We have to close the action mode ourselves, as we are replacing functionality ... */
						mode.finish();
						rv = true;
					}
				}
			}
		}
		return rv;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		
		Logd(1, "onDestroyActionMode");

		/* Turn off text selectable mode asynchronously, via a message */
		/* posted to our handler. */
		if (mHandler == null)
			mHandler = new Handler(this);

		// The plain layout ends selectable mode through a queued message, so it runs after the
		// current action-mode teardown; the handler is created on first use.
		if (mLo_type == LO_LO) {
			Message msg = Message.obtain(mHandler, MSG_NORM_COPY_DONE, mValueTx);
			mHandler.sendMessage(msg);		// Will delay and turn off selectable mode
		} else if (mLo_type == LO_PH_LO) {
            // Other layouts clear their selections directly.
            mShutterDi.clearSelection();
            mApertureDi.clearSelection();
            mISODi.clearSelection();
            mExposureDi.clearSelection();
		} else if (mLo_type == LO_SWATCH2_LO) {
			deselectTextView(mLeftSt);		// Make sure everything is deselected
			deselectTextView(mRightSt);
		} else if (mLo_type == LO_TM3015G_LO) {
			deselectTextView(mValue1Tx);		// Make sure everything is deselected
			deselectTextView(mValue2Tx);
			deselectTextView(mValue3Tx);
			deselectTextView(mValue4Tx);
		}
	}

	/*
	 * Handle messages for us, and manipulate text selectable mode on a message
	 */
	private final static int MSG_NORM_COPY_DONE		= 0;
	private final static int MSG_PHSAIE_COPY_DONE	= 1;
	private final static int MSG_SWATCH2_COPY_DONE	= 2;

	@Override
	public boolean handleMessage(Message msg) {
		
		// Only the plain-copy message acts; returning true for every message marks all of them as
		// handled.
		if (msg.what == MSG_NORM_COPY_DONE)
			mValueTx.setTextIsSelectable(false);

		return true;
	}
	
    // Get the shutter speed as a list we can plug into a HorizDial
    private ArrayList<HorizDial.Detent> makeShutterList() {
    	// Shutter detents from 30 s down to 1/20000 s; values are in seconds, as used in
    	// updatePhSAIE.
    	ArrayList<HorizDial.Detent> list = new ArrayList<HorizDial.Detent>();
    	
    	list.add(new HorizDial.Detent("30\u209b", "30\u209b", 30.0f, false));
    	list.add(new HorizDial.Detent("25\u209b", "25\u209b", 25.0f, false));
    	list.add(new HorizDial.Detent("20\u209b", "20\u209b", 20.0f, false));
    	list.add(new HorizDial.Detent("15\u209b", "15\u209b", 15.0f, false));
    	list.add(new HorizDial.Detent("13\u209b", "13\u209b", 13.0f, false));
    	list.add(new HorizDial.Detent("10\u209b", "10\u209b", 10.0f, false));
    	list.add(new HorizDial.Detent("8\u209b", "8\u209b", 8.0f, false));
    	list.add(new HorizDial.Detent("6\u209b", "6\u209b", 6.0f, false));
    	list.add(new HorizDial.Detent("5\u209b", "5\u209b", 5.0f, false));
    	list.add(new HorizDial.Detent("4\u209b", "4\u209b", 4.0f, false));
    	list.add(new HorizDial.Detent("3\u209b", "3\u209b", 3.0f, false));
    	list.add(new HorizDial.Detent("2.5\u209b", "2.5\u209b", 2.5f, false));
    	list.add(new HorizDial.Detent("2\u209b", "2\u209b", 2.0f, false));
    	list.add(new HorizDial.Detent("1.6\u209b", "1.6\u209b", 1.6f, false));
    	list.add(new HorizDial.Detent("1.3\u209b", "1.3\u209b", 1.3f, false));
    	list.add(new HorizDial.Detent("1\u209b", "1\u209b", 1.0f, false));
    	list.add(new HorizDial.Detent("0.8\u209b", "0.8\u209b", 0.8f, false));
    	list.add(new HorizDial.Detent("0.6\u209b", "0.6\u209b", 0.6f, false));
    	list.add(new HorizDial.Detent("0.5\u209b", "0.5\u209b", 0.5f, false));
    	list.add(new HorizDial.Detent("0.4\u209b", "0.4\u209b", 0.4f, false));
    	list.add(new HorizDial.Detent("0.3\u209b", "0.3\u209b", 0.3f, false));

    	// From here the labels show only the denominator, while values are the fraction, so "250"
    	// is 0.004 s.
    	list.add(new HorizDial.Detent("4", "4", 1.0f/4.0f, false));
    	list.add(new HorizDial.Detent("5", "5", 1.0f/5.0f, false));
    	list.add(new HorizDial.Detent("6", "6", 1.0f/6.0f, false));
    	list.add(new HorizDial.Detent("8", "8", 1.0f/8.0f, false));
    	list.add(new HorizDial.Detent("10", "10", 1.0f/10.0f, false));
    	list.add(new HorizDial.Detent("13", "13", 1.0f/13.0f, false));
    	list.add(new HorizDial.Detent("15", "16", 1.0f/16.0f, false));
    	list.add(new HorizDial.Detent("20", "20", 1.0f/20.0f, false));
    	list.add(new HorizDial.Detent("25", "25", 1.0f/25.0f, false));
    	list.add(new HorizDial.Detent("30", "30", 1.0f/30.0f, false));
    	list.add(new HorizDial.Detent("40", "40", 1.0f/40.0f, false));
    	list.add(new HorizDial.Detent("50", "50", 1.0f/50.0f, false));
    	// Within the shutter list only this detent has true as its last argument; the other lists
    	// likewise have one each, at f/4, ISO 100 and 0.0.
    	list.add(new HorizDial.Detent("60", "60", 1.0f/60.0f, true));
    	list.add(new HorizDial.Detent("80", "80", 1.0f/80.0f, false));
    	list.add(new HorizDial.Detent("100", "100", 1.0f/100.0f, false));
    	list.add(new HorizDial.Detent("125", "125", 1.0f/125.0f, false));
    	list.add(new HorizDial.Detent("160", "160", 1.0f/160.0f, false));
    	list.add(new HorizDial.Detent("200", "200", 1.0f/200.0f, false));
    	list.add(new HorizDial.Detent("250", "250", 1.0f/250.0f, false));
    	list.add(new HorizDial.Detent("320", "320", 1.0f/320.0f, false));
    	list.add(new HorizDial.Detent("400", "400", 1.0f/400.0f, false));
    	list.add(new HorizDial.Detent("500", "500", 1.0f/500.0f, false));
    	list.add(new HorizDial.Detent("640", "640", 1.0f/640.0f, false));
    	list.add(new HorizDial.Detent("800", "800", 1.0f/800.0f, false));
    	list.add(new HorizDial.Detent("1000", "1000", 1.0f/1000.0f, false));
    	list.add(new HorizDial.Detent("1250", "1250", 1.0f/1250.0f, false));
    	list.add(new HorizDial.Detent("1600", "1600", 1.0f/1600.0f, false));
    	list.add(new HorizDial.Detent("2000", "2000", 1.0f/2000.0f, false));
    	list.add(new HorizDial.Detent("2500", "2500", 1.0f/2500.0f, false));
    	list.add(new HorizDial.Detent("3200", "3200", 1.0f/3200.0f, false));
    	list.add(new HorizDial.Detent("4000", "4000", 1.0f/4000.0f, false));
    	list.add(new HorizDial.Detent("5000", "5000", 1.0f/5000.0f, false));
    	list.add(new HorizDial.Detent("6400", "6400", 1.0f/6400.0f, false));
    	list.add(new HorizDial.Detent("8000", "8000", 1.0f/8000.0f, false));
    	list.add(new HorizDial.Detent("10000", "10000", 1.0f/10000.0f, false));
    	list.add(new HorizDial.Detent("12500", "12500", 1.0f/12500.0f, false));
    	list.add(new HorizDial.Detent("16000", "16000", 1.0f/16000.0f, false));
    	list.add(new HorizDial.Detent("20000", "20000", 1.0f/20000.0f, false));

    	return list;
    }
    
    // Get the aperture F Number as a list we can plug into a HorizDial
    private ArrayList<HorizDial.Detent> makeApertureList() {
    	ArrayList<HorizDial.Detent> list = new ArrayList<HorizDial.Detent>();
    	
    	// Consecutive f-numbers differ by a factor of about 1.122462, so the squared f-number used
    	// in updatePhSAIE changes by 2^(1/3) per step: 1.0, 1.122, 1.260, 1.414.
    	list.add(new HorizDial.Detent("f/0.7", "f/0.707", 0.707107f, false));
    	list.add(new HorizDial.Detent("f/0.8", "f/0.794", 0.793701f, false));
    	list.add(new HorizDial.Detent("f/0.9", "f/0.891", 0.890899f, false));
    	list.add(new HorizDial.Detent("f/1.0", "f/1.0", 1.0f, false));
    	list.add(new HorizDial.Detent("f/1.1", "f/1.12", 1.122462f, false));
    	list.add(new HorizDial.Detent("f/1.2", "f/1.26", 1.259921f, false));
    	list.add(new HorizDial.Detent("f/1.4", "f/1.41", 1.414214f, false));
    	list.add(new HorizDial.Detent("f/1.6", "f/1.59", 1.587401f, false));
    	list.add(new HorizDial.Detent("f/1.8", "f/1.78", 1.781797f, false));
    	list.add(new HorizDial.Detent("f/2", "f/2", 2.0f, false));
    	list.add(new HorizDial.Detent("f/2.2", "f/2.24", 2.244924f, false));
    	list.add(new HorizDial.Detent("f/2.5", "f/2.52", 2.519842f, false));
    	list.add(new HorizDial.Detent("f/2.8", "f/2.83", 2.828427f, false));
    	list.add(new HorizDial.Detent("f/3.2", "f/3.17", 3.174802f, false));
    	list.add(new HorizDial.Detent("f/3.5", "f/3.56", 3.563595f, false));
    	list.add(new HorizDial.Detent("f/4", "f/4", 4.0f, true));
    	list.add(new HorizDial.Detent("f/4.5", "f/4.49", 4.489848f, false));
    	list.add(new HorizDial.Detent("f/5.0", "f/5.04", 5.039684f, false));
    	list.add(new HorizDial.Detent("f/5.6", "f/5.66", 5.656854f, false));
    	list.add(new HorizDial.Detent("f/6.3", "f/6.35", 6.349604f, false));
    	list.add(new HorizDial.Detent("f/7.1", "f/7.13", 7.12719f, false));
    	list.add(new HorizDial.Detent("f/8", "f/8", 8.0f, false));
    	list.add(new HorizDial.Detent("f/9", "f/8.98", 8.979696f, false));
    	list.add(new HorizDial.Detent("f/10", "f/10.1", 10.079368f, false));
    	list.add(new HorizDial.Detent("f/11", "f/11.3", 11.313708f, false));
    	list.add(new HorizDial.Detent("f/13", "f/12.7", 12.699208f, false));
    	list.add(new HorizDial.Detent("f/14", "f/14.3", 14.254379f, false));
    	list.add(new HorizDial.Detent("f/16", "f/16", 16.0f, false));
    	list.add(new HorizDial.Detent("f/18", "f/18.0", 17.959393f, false));
    	list.add(new HorizDial.Detent("f/20", "f/20.2", 20.158737f, false));
    	list.add(new HorizDial.Detent("f/22", "f/22.6", 22.627417f, false));
    	list.add(new HorizDial.Detent("f/25", "f/25.4", 25.398417f, false));
    	list.add(new HorizDial.Detent("f/28", "f/28.5", 28.508759f, false));
    	list.add(new HorizDial.Detent("f/32", "f/32", 32.0f, false));

    	return list;
    }
    
    // Get the ISO Speed as a list we can plug into a HorizDial
    private ArrayList<HorizDial.Detent> makeISOList() {
    	ArrayList<HorizDial.Detent> list = new ArrayList<HorizDial.Detent>();
    	
    	// ISO detents from 25 to 25600, with 100 marked.
    	list.add(new HorizDial.Detent("25", "25", 25.0f, false));
    	list.add(new HorizDial.Detent("32", "32", 32.0f, false));
    	list.add(new HorizDial.Detent("40", "40", 40.0f, false));
    	list.add(new HorizDial.Detent("50", "50", 50.0f, false));
    	list.add(new HorizDial.Detent("63", "63", 63.0f, false));
    	list.add(new HorizDial.Detent("80", "80", 80.0f, false));
    	list.add(new HorizDial.Detent("100", "100", 100.0f, true));
    	list.add(new HorizDial.Detent("125", "125", 125.0f, false));
    	list.add(new HorizDial.Detent("160", "160", 160.0f, false));
    	list.add(new HorizDial.Detent("200", "200", 200.0f, false));
    	list.add(new HorizDial.Detent("250", "250", 250.0f, false));
    	list.add(new HorizDial.Detent("320", "320", 320.0f, false));
    	list.add(new HorizDial.Detent("400", "400", 400.0f, false));
    	list.add(new HorizDial.Detent("500", "500", 500.0f, false));
    	list.add(new HorizDial.Detent("640", "640", 640.0f, false));
    	list.add(new HorizDial.Detent("800", "800", 800.0f, false));
    	list.add(new HorizDial.Detent("1000", "1000", 1000.0f, false));
    	list.add(new HorizDial.Detent("1250", "1250", 1250.0f, false));
    	list.add(new HorizDial.Detent("1600", "1600", 1600.0f, false));
    	list.add(new HorizDial.Detent("2000", "2000", 2000.0f, false));
    	list.add(new HorizDial.Detent("2500", "2500", 2500.0f, false));
    	list.add(new HorizDial.Detent("3200", "3200", 3200.0f, false));
    	list.add(new HorizDial.Detent("4000", "4000", 4000.0f, false));
    	list.add(new HorizDial.Detent("5000", "5000", 5000.0f, false));
    	list.add(new HorizDial.Detent("6400", "6400", 6400.0f, false));
    	list.add(new HorizDial.Detent("8000", "8000", 8000.0f, false));
    	list.add(new HorizDial.Detent("10200", "10200", 10200.0f, false));
    	list.add(new HorizDial.Detent("12800", "12800", 12800.0f, false));
    	list.add(new HorizDial.Detent("16000", "16000", 16000.0f, false));
    	list.add(new HorizDial.Detent("20300", "20300", 20300.0f, false));
    	list.add(new HorizDial.Detent("25600", "25600", 25600.0f, false));

    	return list;
    }
    
    /**
     * Exposure adjustment detents in steps of one third from -4 to +4; each becomes the multiplier
     * 2^-value in HDupdate.
     */
    private ArrayList<HorizDial.Detent> makeExposureList() {
    	ArrayList<HorizDial.Detent> list = new ArrayList<HorizDial.Detent>();
    	
    	list.add(new HorizDial.Detent("-4.0", "-4.00", -4.0f, false));
    	list.add(new HorizDial.Detent("-3.7", "-3.67", -3.666667f, false));
    	list.add(new HorizDial.Detent("-3.3", "-3.33", -3.333333f, false));
    	list.add(new HorizDial.Detent("-3.0", "-3.00", -3.0f, false));
    	list.add(new HorizDial.Detent("-2.7", "-2.67", -2.666667f, false));
    	list.add(new HorizDial.Detent("-2.3", "-2.33", -2.333333f, false));
    	list.add(new HorizDial.Detent("-2.0", "-2.00", -2.0f, false));
    	list.add(new HorizDial.Detent("-1.7", "-1.67", -1.666667f, false));
    	list.add(new HorizDial.Detent("-1.3", "-1.33", -1.333333f, false));
    	list.add(new HorizDial.Detent("-1.0", "-1.00", -1.0f, false));
    	list.add(new HorizDial.Detent("-0.7", "-0.67", -0.666667f, false));
    	list.add(new HorizDial.Detent("-0.3", "-0.33", -0.333333f, false));
    	list.add(new HorizDial.Detent( "0.0", "0.00", 0.0f, true));
    	list.add(new HorizDial.Detent("+0.3", "+0.33", 0.333333f, false));
    	list.add(new HorizDial.Detent("+0.7", "+0.67", 0.666667f, false));
    	list.add(new HorizDial.Detent("+1.0", "+1.00", 1.0f, false));
    	list.add(new HorizDial.Detent("+1.3", "+1.33", 1.333333f, false));
    	list.add(new HorizDial.Detent("+1.7", "+1.67", 1.666667f, false));
    	list.add(new HorizDial.Detent("+2.0", "+2.00", 2.0f, false));
    	list.add(new HorizDial.Detent("+2.3", "+2.33", 2.333333f, false));
    	list.add(new HorizDial.Detent("+2.7", "+2.67", 2.666667f, false));
    	list.add(new HorizDial.Detent("+3.0", "+3.00", 3.0f, false));
    	list.add(new HorizDial.Detent("+3.3", "+3.33", 3.333333f, false));
    	list.add(new HorizDial.Detent("+3.7", "+3.67", 3.666667f, false));
    	list.add(new HorizDial.Detent("+4.0", "+4.00", 4.0f, false));

    	return list;
    }
    
	/**
	 * Draws the first TM30-15 graphic: a colour bitmap stretched over a square, a reference
	 * circle, a closed path through the deviated points, and one vector per bin. setup must run
	 * before draw shows anything, and disable hides it.
	 */
	private class GraphicDrawable1 extends Drawable {
		private Bitmap bmap;		// The TM30-15 bitmap
		float cX, cY;				// circle centre X & Y
		float rrad;					// Scaling value to use with bin vectors
		private RectF grect;
		private Readout ro;
		/**
		 * Samples per bin, so the deviated path has 16 × 4 = 64 points.
		 */
		final int 		SSAMP = 4; 		/* number of oversample points per bin */
		float[][] 		tvecs 	= new float[16*SSAMP][2];	/* The tvec oversampled hue/sat paths */
		/**
		 * Pairs per bin: even entries hold the reference point and odd entries the deviated point,
		 * both scaled by the same factor as tvecs.
		 */
		float[][] 		shvec 	= new float[16*2][2];	/* The sat hi and lo vectors */
		
		public GraphicDrawable1(Readout pro) {
			ro = pro;
		}
		
		/* Trivial abstract methods */
		@Override
		public void setAlpha(int alpha) {}
		@Override
		public void setColorFilter(ColorFilter cf) {}
		@Override
		public int getOpacity() { return PixelFormat.TRANSLUCENT; }
		
		/** Called with new bins and other data */
		private void setup(double [][][] bins) {
			
			int[] bmc = {
				0xFFCEF6C3,   0xFFF7EAC4,	0xFFFFC5B0,
				0xFFB7EEE1,   0xFFFFFFFF,	0xFFF9C7D5,
				0xFF94E0F9,   0xFFC5D5FA,	0xFFEDC8FB
			};

			// A 3 by 3 bitmap built from the table above, stretched over the whole square in draw.
			bmap = Bitmap.createBitmap(bmc, 3, 3, Bitmap.Config.ARGB_8888);
 
			float maxr = 0.0f;
			
			/* Setup the bins average undeviated colors shvec[][] */
			for (int i = 0; i < 16; i++) {
				shvec[i*2+0][0] = (float)bins[i][0][1];		/* Sat average */
				shvec[i*2+0][1] = (float)bins[i][0][2];
				shvec[i*2+1][0] = (float)bins[i][1][1];		/* Sat deviated */
				shvec[i*2+1][1] = (float)bins[i][1][2];
			}

			/* Convert rectangular to polar */
			for (int b = 0; b < 16; b++) {
				// bins[b][0] is the reference entry and bins[b][1] the deviated one; components 1
				// and 2 are overwritten in place by angle and radius, which changes the caller's
				// array.
				for (int s = 0; s < 2; s++) {
					float ca = (float)bins[b][s][1];
					float cb = (float)bins[b][s][2];
					float ra = (float)Math.atan2(cb, ca);
					float rr = (float)Math.sqrt(ca * ca + cb * cb);

					bins[b][s][1]= ra;
					bins[b][s][2] = rr;
				}
			}

			/* Setup the oversampled vectors. */
			for (int b = 0; b < 16; b++) {
				// Bin 15 blends toward bin 0, which closes the loop.
				int b1 = b < 15 ? b+1 : 0;

				for (int sm = 0; sm < SSAMP; sm++) {
					float ba, ba1;		/* Blend amounts */

					// Blend weights for samples 0 to 3 are 0, 0.25, 0.5 and 0.75 toward the next
					// bin.
					ba1 = (float)sm/(float)SSAMP;	/* hi sample */
					ba  = 1.0f - ba1;		/* lo sample */
				
					float ra0 = (float)bins[b][0][1];		/* Hue angle */
					float ra1 = (float)bins[b1][0][1];
					float rr0 = (float)bins[b][0][2];		/* Saturation radius */
					float rr1 = (float)bins[b1][0][2];
					float ta0 = (float)bins[b][1][1];		/* Hue angle */
					float ta1 = (float)bins[b1][1][1];
					float tr0 = (float)bins[b][1][2];		/* Deviated saturation radius */
					float tr1 = (float)bins[b1][1][2];

					/* Ensure we use the shortest path between a0 & a1 */
					if ((ra1 - ra0) > (float)Math.PI) {
						// Moves the start angle by a full turn so the blend takes the short way:
						// ra0 -3.0 and ra1 3.0 differ by more than pi, so ra0 becomes about 3.283.
						ra0 += 2.0f * (float)Math.PI;
					} else if ((ra1 - ra0) < -(float)Math.PI) {
						ra0 -= 2.0f * (float)Math.PI;
					}
					if ((ta1 - ta0) > (float)Math.PI) {
						ta0 += 2.0f * (float)Math.PI;
					} else if ((ta1 - ta0) < -(float)Math.PI) {
						ta0 -= 2.0f * (float)Math.PI;
					} 

					/* linear interpolate between vectors */
					float ra = ra0 * ba + ra1 * ba1;
					float rr = rr0 * ba + rr1 * ba1;
					float ta = ta0 * ba + ta1 * ba1;
					float tr = tr0 * ba + tr1 * ba1;
					// Dividing by the reference radius makes the reference circle radius 1, so tr
					// is the relative deviation.
					tr = tr / rr;						/* Normalise deviation */
					rr = 1.0f;
					if (tr > maxr)
						maxr = tr;

					tvecs[b * SSAMP + sm][0] = ta;
					tvecs[b * SSAMP + sm][1] = tr;
					// Only the first sample of each bin gives that bin's vector, from the
					// reference point to the deviated point.
					if (sm == 0) {
						shvec[b*2+0][0] = ra;
						shvec[b*2+0][1] = rr;
						shvec[b*2+1][0] = ta;
						shvec[b*2+1][1] = tr;
					}
				}
			}
			/* Scale radius too ... */
			maxr /= 0.8f;

			/* Flatten out */
			for (int sm = 0; sm < 16 * SSAMP; sm++) {
				float a, r;
				a = tvecs[sm][0];
				r = tvecs[sm][1];
				// Converts polar back to x/y scaled by 1/maxr; the largest radius, after the 0.8
				// division above, lands at 80% of half the square, so a maximum of 1.2 becomes
				// 1.5.
				tvecs[sm][0] = (float)Math.cos(a) * r/maxr;
				tvecs[sm][1] = (float)Math.sin(a) * r/maxr;
			}
			/* Flatten out sat vecs */
			for (int sm = 0; sm < 32; sm++) {
				float a, r;
				a = shvec[sm][0];
				r = shvec[sm][1];
				shvec[sm][0] = (float)Math.cos(a) * r/maxr;
				shvec[sm][1] = (float)Math.sin(a) * r/maxr;
			}

			// The unit reference circle then has radius 1/maxr, 0.667 in the example; zero means
			// disabled.
			this.rrad = 1.0f/maxr;		/* use this to scale index and saturation vecs */
		}

		/**
		 * Disable the graphics from being drawn.
		 */
		private void disable() {
			// A zero rrad makes draw return before drawing anything.
			this.rrad = 0.0f;			/* disable graphic */
		}

		
		/* Called when the actual drawing is to occur. */
		@Override
		public void draw(Canvas canvas) {
			
			Rect vbounds = new Rect();
			ro.mGraphic1.getDrawingRect(vbounds);
	
			/* Scale graphic to fit box */
			float dim;
			int height = vbounds.height();
			int width = vbounds.width();
			// Half the smaller side of the host view, so a 200 by 150 view gives 75.
			dim = height < width ? height : width;
			dim *= 0.5f;

			// Nothing is drawn for an empty view or while disabled; the bitmap exists only once
			// setup has run.
			if (dim <= 0.0f || this.rrad <= 0.0f)				/* Hmm */
				return;
	
			this.cX = vbounds.exactCenterX();	/* Centre of the bitmap/circle */
			this.cY = vbounds.exactCenterY();
			
			this.grect = new RectF(this.cX - dim, this.cY - dim,
			                       this.cX + dim, this.cY + dim);
			
			canvas.drawBitmap(bmap, null, grect, null);
			
			/* Draw the other features */
			if (this.rrad > 0.0f) {

				Paint paint = new Paint();
				paint.setStyle(Paint.Style.STROKE);
				paint.setAntiAlias(true);
				paint.setStrokeWidth(2.0f);
			
				/* Draw circle */
				paint.setColor(0xFF000000);
				// The reference circle radius is dim × rrad, 50 px for dim 75 and rrad 0.667.
				canvas.drawCircle(cX, cY, dim * this.rrad, paint);

				/* Draw paths */
				Path path = new Path();
				// Canvas y grows downward, so positive second components plot below the centre.
				path.moveTo(cX + dim * this.tvecs[0][0], cY + dim * tvecs[0][1]);
				for (int i = 1; i < 16*SSAMP; i++) {
					path.lineTo(cX + dim * this.tvecs[i][0], cY + dim * tvecs[i][1]);
				}
				path.close();				/* Join ends together */

				paint.setColor(0xFFFF1010);
				canvas.drawPath(path, paint);

				/* Draw bin vectors */
				path.rewind();
				for (int i = 0; i < 16; i++) {
					// One separate segment per bin: moveTo starts each vector so the segments are
					// not joined.
					path.moveTo(cX + dim * this.shvec[i*2+0][0], cY + dim * this.shvec[i*2+0][1]);
					path.lineTo(cX + dim * this.shvec[i*2+1][0], cY + dim * this.shvec[i*2+1][1]);
				}

				paint.setColor(0xFF1010FF);
				canvas.drawPath(path, paint);
			}
		}
	}
	
	/**
	 * Draws the second TM30-15 graphic: a wedge-shaped chart with a dot placed by two clamped
	 * values. The Paint exists only after setup, and en stays false until then, so draw returns
	 * before using it.
	 */
	private class GraphicDrawable2 extends Drawable {
		private Readout ro;
		float cX, cY;
		private RectF grect;
		float hdim = 0.0f, wdim = 0.0f;
		Paint paint;				/* paintbox */
		double Rf, Rg;
		boolean en = false;
		
		public GraphicDrawable2(Readout pro) {
			ro = pro;
		}
		
		/* Trivial abstract methods */
		@Override
		public void setAlpha(int alpha) {}
		@Override
		public void setColorFilter(ColorFilter cf) {}
		@Override
		public int getOpacity() { return PixelFormat.TRANSLUCENT; }
		
		/** Called with new Rf and Rg values */
		private void setup(double pRf, double pRg) {
			// Clamped to 50..100, the horizontal range of the chart; 120 becomes 100.
			this.Rf = pRf;
			if (this.Rf > 100.0)
				this.Rf = 100.0;
			else if (this.Rf < 50.0)
				this.Rf = 50.0;

			// Clamped to 60..140, the vertical range; 55 becomes 60.
			this.Rg = pRg;
			if (this.Rg > 140.0)
				this.Rg = 140.0;
			else if (this.Rg < 60.0)
				this.Rg = 60.0;
			en = true;
			Logd(0, "  GraphicDrawable2: setup: Rf %f Rg %f", this.Rf, this.Rg);
			paint = new Paint();
		}

		/**
		 * Disable the graphics from being drawn.
		 */
		private void disable() {
			en = false;			/* disable graphic */
		}

		/* Called when the actual drawing is to occur. */
		@Override
		public void draw(Canvas canvas) {

			Rect vbounds = new Rect();
			ro.mGraphic2.getDrawingRect(vbounds);
	
			/* Scale graphic to fit box */
			int height = vbounds.height();
			int width = vbounds.width();
			// Height limited to 1.6 times the width, then halved; chart width is 1.25 times that
			// half, so a 100 by 200 view gives hdim 80 and wdim 100.
			hdim = height < 1.6f * width ? height : 1.6f * width;
			hdim *= 0.5f;
			wdim = 1.25f * hdim;
			Logd(0, "  GraphicDrawable2: draw, hdim %f, wdim %f en %b", hdim, wdim, en);

			if (hdim <= 0.0f || wdim <= 0.0f || !en)		/* Hmm */
				return;
	
			Path path;

			cX = vbounds.exactCenterX();	/* Right centre of the graph */
			// The chart spans cX - wdim to cX, so shifting cX right by half wdim centres it
			// horizontally.
			cX += 0.5f * wdim;
			cY = vbounds.exactCenterY();
			
			this.grect = new RectF(cX - wdim, cY - hdim,
			                       cX, cY + hdim);

			/* Draw the shape */
			path = new Path();
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);

			paint.setColor(0xFF707070);
			path.rewind();
			// Grey triangles from the right-centre apex to 80% of the width at top and bottom
			// edges.
			path.moveTo(cX, cY);
			path.lineTo(cX - 0.80f * wdim, cY + hdim);
			path.lineTo(cX,				cY + hdim);
			path.close();
			path.moveTo(cX, cY);
			path.lineTo(cX - 0.80f * wdim, cY - hdim);
			path.lineTo(cX, cY - hdim);
			path.close();
			canvas.drawPath(path, paint);

			paint.setColor(0xFFffffff);
			path.rewind();
			path.moveTo(cX, 			cY);
			// White triangle from the apex to the left corners, spanning the full width.
			path.lineTo(cX - wdim,		cY + hdim);
			path.lineTo(cX - wdim,		cY - hdim);
			path.close();
			canvas.drawPath(path, paint);

			// Light grey slivers fill between the white triangle's edges and the 80% points.
			paint.setColor(0xFFB0B0B0);
			path.rewind();
			path.moveTo(cX, 			cY);
			path.lineTo(cX - wdim,		cY + hdim);
			path.lineTo(cX - 0.80f * wdim,	cY + hdim);
			path.close();
			path.moveTo(cX, 			cY);
			path.lineTo(cX - wdim,		cY - hdim);
			path.lineTo(cX - 0.80f * wdim,	cY - hdim);
			path.close();
			canvas.drawPath(path, paint);

			/* Add the parameter point */
			float cx = cX + wdim * ((float)Rf - 100.0f)/50.0f;
			// Rf 100 puts the dot at the right edge and 50 at the left; Rg 140 at the top and 60
			// at the bottom. Rf 80 and Rg 110 give x = cX - 0.4 wdim, y = cY - 0.25 hdim.
			float cy = cY - hdim * ((float)Rg - 100.0f)/40.0f;

			/* Add a circular secondary indicator */
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xFF2020FF);
			canvas.drawCircle(cx, cy, 0.07f * hdim, paint);
		}
	}

	/* Dialog for configuring variable */
	public static class RODialog extends DialogFragment
	implements SplitFragIf, RDG.RDGDialogDone, View.OnClickListener {

		private static final String TAG = "RODialog";
		private static final int loglev = 0; 	/* 0 = always */
		private static final void Logd(int lev, String msgFormat, Object ... args) {
			if (lev <= loglev)
				Log.d(TAG, String.format(msgFormat, args));
		}

		private View mView;			/* Our contents view */
		private boolean mInited = false;
		private Dialog mDialog;
		private Readout mOuter;		/* The readout within the Measurement list */
		/**
		 * Only the index survives recreation, since the outer readout is not saved;
		 * restartReadoutDialogs matches on it.
		 */
		private int mIndex;			/* Not anyone anymore, but for state */
		private RDG.RDGDialog mRDGDialog;
		private ImageButton mAdd, mDel, mUp, mDown;
		private Button mDone, mHelp;
		private MergeViews mMergeViews = null;
		
		private SplitFrag mSFImp = new SplitFrag(this);

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Logd(1, "  RODialog onCreate called");
			// Restores the index saved in onSaveInstanceState so a recreated dialog can find its
			// readout again.
			if (savedInstanceState != null) {
				mIndex = savedInstanceState.getInt("mIndex", 0);
			}
		}

		@Override
		public void onSaveInstanceState(Bundle savedInstanceState) {
			/* Replace the RDGDialog with an index */
			super.onSaveInstanceState(savedInstanceState);
			savedInstanceState.putInt("mIndex", mIndex);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			mDialog = super.onCreateDialog(savedInstanceState);
			// A touch outside the dialog cancels it.
			mDialog.setCanceledOnTouchOutside(true);
			return mDialog;
		}
		
		/**
		 * Update the add/delete/up/down button enable state, based on what
		 * the underlying list tells us is OK.
		 */
		private void updateButtons() {

			if (mOuter != null && mView != null) {
				int[] no = new int[2];
				// The list returns a bitmask of allowed actions and fills no with this readout's
				// position and the total: bit 1 add, 2 down, 4 up, 8 delete, so 0x5 enables only
				// add and up.
				int funcs = mOuter.mList.getMeasFuncsAvail(mOuter, no);
				mDialog.setTitle("Readout " + no[0] + " of " + no[1] + " Configuration");
				mAdd.setEnabled((funcs & 1) != 0);
				mDown.setEnabled((funcs & 2) != 0);
				mUp.setEnabled((funcs & 4) != 0);
				mDel.setEnabled((funcs & 8) != 0);
			}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			Logd(1, "  OnCreateView called");

			// Inflated with the auto-scaling inflater; MergeViews then gets the dialog area by its
			// id.
			LayoutInflater custInflater = AutoScaleFactory.getLayoutInflater(inflater, this);
			mView = custInflater.inflate(R.layout.readout_dialog_lo, container, false);
			AutoScaleFactory.doneLayoutInflator(custInflater);

			mMergeViews = new MergeViews(mView, R.id.rdg_dialog);

			/* Wire up buttons */
			mAdd = (ImageButton)mView.findViewById(R.id.add_bu);
			mAdd.setOnClickListener(this);
			mDown = (ImageButton)mView.findViewById(R.id.down_bu);
			mDown.setOnClickListener(this);
			mUp = (ImageButton)mView.findViewById(R.id.up_bu);
			mUp.setOnClickListener(this);
			mDel = (ImageButton)mView.findViewById(R.id.delete_bu);
			mDel.setOnClickListener(this);
			mDone = (Button)mView.findViewById(R.id.done_bu);
			mDone.setOnClickListener(this);
			mHelp = (Button)mView.findViewById(R.id.help_bu);
			mHelp.setOnClickListener(this);
			
			// Either onCreateView or setOuter can come first; intInit runs once when both view and
			// outer readout exist.
			intInit();
			updateButtons();

			return mView;
		}

		private void intInit() {
			// The RDG configuration view is built once and merged into the parent layout; mInited
			// stops a second build when both paths call in.
			if (mOuter != null && mView != null && !mInited) {

				/* Setup the help dialog */
				HelpDialog.renewHelpDialog(mOuter.mAct, mOuter.mFragment);

				LinearLayout parent = (LinearLayout)mView.findViewById(R.id.rdg_parent);
				mRDGDialog = mOuter.mReading.newRDGDialog(
						mOuter.mApp, this, mOuter, this);
	
                mMergeViews.merge(parent, mRDGDialog);

				mInited = true;
			}
		}

		/**
		 * Inform the colour RDG dialog who to update when
		 * the mode changes
		 */
		public void setCallback(RDG.RDGUpdate update_cb) {
			if (mRDGDialog != null)
				mRDGDialog.setCallback(update_cb, this);
		}
		
		@Override
		public void onResume() {
			super.onResume();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			Logd(1, "  onDismiss()");
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			Logd(1, "  onDestroyView()");
		}

		/**
		 * Implement RDGDialogDone.RDGDialogDone()
		 */
		@Override
		public void RDGDialogDone() {
			// Finishes the RDG dialog, clears the readout's reference, and closes the fragment.
			Logd(2, "%d: RDGDialogDone", mIndex);
			if (mRDGDialog != null)
				mRDGDialog.done();

			mOuter.mDialog = null;
			this.dismiss();
		}
		
		/**
		 * Also called when cloneReadout moves the dialog to a new readout; the buttons are
		 * refreshed for the new position.
		 */
		public void setOuter(Readout pouter, int ix) {
			mOuter = pouter;
			mIndex = ix;
			intInit();
			updateButtons();
			Logd(1, "  setOuter ix %d", ix);
		}
		
		public void setIndeX(int ix) {
			Logd(1, "  setIndeX %d", ix);
			mIndex = ix;
		}
		
		public int getIndeX() {
			Logd(1, "  getIndeX %d", mIndex);
			return mIndex;
		}


		/*
		 * Our main action-bar buttons
		 */

		@Override
		public void onClick(View v) {
			
			if (v == mAdd) {		// Create a clone readout
				Logd(1, "  Readout Add button clicked");
				// cloneReadout moves this dialog to the clone through setOuter, so mOuter points
				// at the clone afterwards; the saved original is needed to insert after it.
				Readout oro = mOuter;			// Save original mOuter
				Readout ro = mOuter.cloneReadout();
				mOuter.mList.addMeasAfter(oro, ro);
                updateButtons();

			} else if(v == mDown) {
				Logd(1, "  Readout Down button clicked");
				mOuter.mList.moveMeasDown(mOuter);
                updateButtons();

			} else if(v == mUp) {
				Logd(1, "  Readout Up button clicked");
				mOuter.mList.moveMeasUp(mOuter);
                updateButtons();

			} else if(v == mDel) {
				Logd(1, "  Readout Delete button clicked");
				// Buttons are refreshed before the delete, while mOuter is still in the list; the
				// dialog closes only if the list reports a deletion.
				updateButtons();
				if (mOuter.mList.delMeas(mOuter)) {
					/* Readout has been deleted */
					this.dismiss();
				}

			} else if(v == mDone)  {
				Logd(1, "  Readout Done button clicked");

				if (mRDGDialog != null)
					mRDGDialog.done();

				// The readout's reference is cleared before dismissing, matching RDGDialogDone.
				mOuter.mDialog = null;
				this.dismiss();

			} else if(v == mHelp)  {
				Logd(1, "  Readout Help button clicked");

				RDG.Space space = mOuter.mReading.getSpace();

				// The help page uses the space's bid when non-zero, else its id, as four uppercase
				// hex digits: id 0x1A gives "001A_config.html".
				int cspaceid = space.getId();	// Chart to use
				if (space.getBid() != 0)		// If there is one to use, use it
					cspaceid = space.getBid();
				HelpDialog.newHelpDialog(String.format("%04X_config.html", cspaceid),
					mOuter.mAct, mOuter.mFragment);
			}
		}

		@Override
		public SplitFrag getSplitFrag() {
			return mSFImp;
		}
	}
	
	/* Dialog for setting readout value */
	public static class ROSetDialog extends DialogFragment
	implements SplitFragIf, View.OnClickListener {

		private static final String TAG = "ROSetDialog";
		private static final int loglev = 0; 	/* 0 = always */
		private static final void Logd(int lev, String msgFormat, Object ... args) {
			if (lev <= loglev)
				Log.d(TAG, String.format(msgFormat, args));
		}

		private View mView;			/* Our contents view */
		private boolean mInited = false;
		/**
		 * Set by setOuter; the index and focus position are what survive recreation.
		 */
		private Readout mOuter;		/* The readout within the Measurement list */
		private int mIndex;			/* Not anyone anymore, but for state */
		private int mFocusIx;		/* The current reset focus position */
		private RDG.RDGSetDialog mRDGSetDialog;
		private Button mDone;	/* Done button in 'error' form */
		private Button mHelp1;
		private Button mHelp2;
		private LinearLayout mDoneGroup = null;
		private Dialog mSetDialog;
		/**
		 * Kept so a recreated view shows the Done group again after a failed set.
		 */
		private boolean mErrored = false;
		
		private SplitFrag mSFImp = new SplitFrag(this);

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Logd(1, "  ROSetDialog onCreate called");
			// Restores index and focus position so the set view reopens on the same field.
			if (savedInstanceState != null) {
				mIndex = savedInstanceState.getInt("mIndex", 0);
				mFocusIx = savedInstanceState.getInt("mFocusIx", 0);
			}
		}

		@Override
		public void onSaveInstanceState(Bundle savedInstanceState) {
			/* Replace the RDGSetDialog with an index */
			super.onSaveInstanceState(savedInstanceState);
			savedInstanceState.putInt("mIndex", mIndex);
			// The live focus position is read at save time; with no set view it saves 0.
			if (mRDGSetDialog != null)
				mFocusIx = mRDGSetDialog.getFocusIx();
			else
				mFocusIx = 0;
			savedInstanceState.putInt("mFocusIx", mFocusIx);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			mSetDialog = super.onCreateDialog(savedInstanceState);
			// A touch outside the dialog cancels it; mSetDialog is also used for the title in
			// intInit.
			mSetDialog.setCanceledOnTouchOutside(true);
			return mSetDialog;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			Logd(1, "  OnCreateView called");

			LayoutInflater custInflater = AutoScaleFactory.getLayoutInflater(inflater, this);
			mView = custInflater.inflate(R.layout.readout_setdialog_lo, container, false);
			AutoScaleFactory.doneLayoutInflator(custInflater);

			mDoneGroup = (LinearLayout)mView.findViewById(R.id.done_group);
			mDone = (Button)mView.findViewById(R.id.done_bu);
			mDone.setOnClickListener(this);
			// Visibility follows mErrored, since setRDGresult may have run before this view
			// existed.
			if (mErrored) {
				mDoneGroup.setVisibility(View.VISIBLE);
			} else {
				mDoneGroup.setVisibility(View.GONE);
			}
			intInit();

			return mView;
		}

		private void intInit() {
			// Runs once when both outer readout and view exist; it also needs mSetDialog from
			// onCreateDialog for the title.
			if (mOuter != null && mView != null && !mInited) {

				/* Replace the placeholder view with the set dialog */
				View placeholder = mView.findViewById(R.id.rdg_setdialog);
	            // The set view takes the placeholder's slot and layout params, so it appears where
	            // the layout put the placeholder.
	            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)placeholder.getLayoutParams();
	            ViewGroup parent = (ViewGroup)placeholder.getParent();
	            int ix = parent.indexOfChild(placeholder);
	            parent.removeViewAt(ix);

	            // The saved focus position is passed in so focus is restored after recreation.
	            mRDGSetDialog = mOuter.mReading.newRDGSetDialog(
	            		mOuter.mApp, this, this, mFocusIx);
                parent.addView(mRDGSetDialog, ix, lp);

                mSetDialog.setTitle("Set " + mOuter.mReading.getSpace().getLDesc() + " Value");

				/* Wire up buttons */
				mHelp1 = (Button)mView.findViewById(R.id.help1_bu);
				mHelp1.setOnClickListener(this);
				mHelp2 = (Button)mView.findViewById(R.id.help2_bu);
				mHelp2.setOnClickListener(this);

				/* Setup the help dialog */
				HelpDialog.renewHelpDialog(mOuter.mAct, mOuter.mFragment);

				mInited = true;
			}
		}

		/**
		 * Called with the result of setting the value, non-zero on error.
		 */
		public void setRDGresult(int res) {
			Logd(3, "#########  setRDGresult %d", res);
			// A non-zero result keeps the dialog open and shows the Done group, or records it if
			// there is no view yet; zero dismisses at once.
			if (res != 0) {		// error
				mErrored = true;
				if (mDoneGroup != null) {
					mDoneGroup.setVisibility(View.VISIBLE);
				}
			} else {
				this.dismiss();
			}
		}
		
		@Override
		public void onResume() {
			super.onResume();
		}
		
		/**
		 * Setting the outer readout may complete intInit if the view already exists.
		 */
		public void setOuter(Readout pouter, int ix) {
			mOuter = pouter;
			mIndex = ix;
			intInit();
		}
		
		public void setIndeX(int ix) {
			mIndex = ix;
		}
		
		public int getIndeX() {
			return mIndex;
		}


		/*
		 * Our main action-bar buttons
		 */

		@Override
		public void onClick(View v) {
			
			if(v == mDone)  {
				Logd(1, "  Readout SetVal Done button clicked");

				// Clears the readout's reference before dismissing, so it no longer points at a
				// closed dialog.
				mOuter.mSetDialog = null;
				this.dismiss();

			} else if(v == mHelp1 || v == mHelp2)  {
				Logd(1, "  Readout SetVal Help button clicked");

				// Both help buttons open the same page.
				HelpDialog.newHelpDialog("readout_setval.html", mOuter.mAct, mOuter.mFragment);
			}
		}

		@Override
		public SplitFrag getSplitFrag() {
			return mSFImp;
		}

	}
}
