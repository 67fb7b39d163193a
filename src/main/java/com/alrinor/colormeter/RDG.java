package com.alrinor.colormeter;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/* A reading: the register it shows, the space it shows it in, and that space's options */
public class RDG implements Cloneable {

	private static final String TAG = "RDG";
	private static final int loglev = 0;	/* 0 = always */
	private static final void Logd(int lev, String msgFormat, Object ... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	/** Told when the reading's configuration or value changes */
	public interface RDGUpdate {
		void RDGUpdate();
	}

	/** Told when the configuration dialog should close */
	public interface RDGDialogDone {
		void RDGDialogDone();
	}

	// Space attribute bits. The layout bits are Readout's LO_* values, CA_SET its value-can-be-set bit.
	static final int LO_PH = 0x01000000;		/* Photographic shutter/aperture/ISO/exposure */
	static final int LO_SW2 = 0x02000000;		/* Two swatches */
	static final int LO_TM = 0x03000000;		/* IES TM-30-15 graphic */
	static final int LO_MASK = 0x0F000000;
	static final int CA_SET = 0x10000000;		/* Value can be set, re_setValue() applies */
	static final int OP_WP = 0x00000100;		/* Computed relative to a white point (rdg_white_point_lo) */
	// The option panel of the space (low byte)
	static final int P_RGB = 1, P_ADJ = 2, P_CT = 3, P_CRI = 4, P_NC = 5, P_DEN = 6;

	/**
	 * The spaces a reading can be shown in. The id is persistent (preferences, help page
	 * "%04X_config.html"), grouped by category in its upper byte. A null units shows the units
	 * of the source's measurement type.
	 */
	public enum Space {
		/*     id,    bid,    category,            short desc,     long desc,                     attr,                     units */
		XYZ   (0x0101, 0,      "CIE",               "XYZ",          "CIE 1931 XYZ",                CA_SET,                   null),
		Yxy   (0x0102, 0,      "CIE",               "Yxy",          "CIE 1931 Yxy",                CA_SET,                   null),
		UCS60 (0x0103, 0,      "CIE",               "Yuv",          "CIE 1960 UCS Yuv",            CA_SET,                   null),
		UCS76 (0x0104, 0,      "CIE",               "Yu'v'",        "CIE 1976 UCS Yu'v'",          CA_SET,                   null),
		Lab   (0x0201, 0,      "CIE Relative",      "L*a*b*",       "CIE 1976 L*a*b*",             CA_SET | OP_WP,           ""),
		LCh   (0x0202, 0,      "CIE Relative",      "LCh",          "CIE 1976 LCh(ab)",            CA_SET | OP_WP,           ""),
		Luv   (0x0203, 0,      "CIE Relative",      "L*u*v*",       "CIE 1976 L*u*v*",             CA_SET | OP_WP,           ""),
		LChuv (0x0204, 0,      "CIE Relative",      "LChuv",        "CIE 1976 LCh(uv)",            CA_SET | OP_WP,           ""),
		DIN99 (0x0205, 0,      "CIE Relative",      "DIN99",        "DIN99 L99a99b99",             CA_SET | OP_WP,           ""),
		RGB   (0x0301, 0,      "RGB",               "RGB",          "RGB",                         CA_SET | OP_WP | P_RGB,   ""),
		CT    (0x0401, 0,      "Color Temperature", "CCT",          "Color Temperature",           CA_SET | P_CT,            "K"),
		DE76  (0x0501, 0,      "Color Difference",  "\u0394E*ab",   "CIE 1976 Delta E",            OP_WP,                    ""),
		DE94  (0x0502, 0,      "Color Difference",  "\u0394E*94",   "CIE 1994 Delta E",            OP_WP,                    ""),
		DE94t (0x0503, 0x0502, "Color Difference",  "\u0394E*94t",  "CIE 1994 Textile Delta E",    OP_WP,                    ""),
		DEDIN99(0x0504, 0,     "Color Difference",  "\u0394E DIN99", "DIN99 Delta E",              OP_WP,                    ""),
		DECMC1(0x0505, 0,      "Color Difference",  "\u0394E CMC(1:1)", "CMC(1:1) Delta E",        OP_WP,                    ""),
		DECMC2(0x0506, 0x0505, "Color Difference",  "\u0394E CMC(2:1)", "CMC(2:1) Delta E",        OP_WP,                    ""),
		DE2K  (0x0507, 0,      "Color Difference",  "\u0394E00",    "CIEDE2000 Delta E",           OP_WP,                    ""),
		Adjust(0x0510, 0,      "Color Difference",  "RGB Adjust",   "RGB/CMY Adjustment",          P_ADJ,                    "%"),
		Named (0x0601, 0,      "Named Color",       "Named Color",  "Nearest Named Color",         LO_SW2 | OP_WP | P_NC,    ""),
		Photo (0x0701, 0,      "Photographic",      "Exposure",     "Photographic Exposure",       LO_PH,                    null),
		CRI   (0x0801, 0,      "Light Quality",     "CRI",          "CIE 13.3 Color Rendering Index", P_CRI,                 ""),
		TLCI  (0x0802, 0,      "Light Quality",     "TLCI",         "EBU TLCI-2012",               0,                        ""),
		TM30  (0x0803, 0,      "Light Quality",     "TM-30-15",     "IES TM-30-15",                LO_TM,                    ""),
		Density(0x0901, 0,     "Density",           "Density",      "Density",                     P_DEN,                    "D"),
		UV    (0x0A01, 0,      "Other",             "UV Exposure",  "Permissible UV Exposure",     0,                        "s"),
		Freq  (0x0A02, 0,      "Other",             "Frequency",    "Refresh Rate",                0,                        null);

		private final int id;		/* Persistent id */
		private final int bid;		/* Alternate help id, 0 = none */
		final String cat;			/* Category */
		final String sdesc;			/* Short description, the readout's space label */
		final String ldesc;			/* Long description */
		private final int attr;		/* Attribute bits */
		final String units;			/* Units, null = those of the measurement type */

		Space(int id, int bid, String cat, String sdesc, String ldesc, int attr, String units) {
			this.id = id;
			this.bid = bid;
			this.cat = cat;
			this.sdesc = sdesc;
			this.ldesc = ldesc;
			this.attr = attr;
			this.units = units;
		}

		public int getAttr() {
			return attr;
		}

		public int getId() {
			return id;
		}

		public int getBid() {
			return bid;
		}

		public String getLDesc() {
			return ldesc;
		}

		/* An unknown id gives def */
		public static Space fromId(int id, Space def) {
			for (Space s : values()) {
				if (s.id == id)
					return s;
			}
			return def;
		}
	}

	/** The configuration dialog's content: source, category, space and the space's options */
	public static class RDGDialog extends LinearLayout
	implements AdapterView.OnItemSelectedListener, View.OnClickListener {
		RDG mRdg;						/* The reading configured; it moves to a clone */
		private RDGUpdate mUpdateCb;
		private RDGDialogDone mDoneCb;
		private Fragment mFrag;
		private LayoutInflater mInflater;
		private MySpinner mSrcSp, mCatSp, mSpaceSp;
		private LinearLayout mPanel;	/* The space's options */
		CheckBox mTpg;					/* RGB's TPG option, null when not shown */
		private Button mTpgConf;
		private ArrayList<String> mCats = new ArrayList<String>();
		private ArrayList<Space> mSpaces = new ArrayList<Space>();	/* Of the chosen category */

		public RDGDialog(Context ctx) {
			super(ctx);
		}

		void init(RDG rdg, Fragment frag, RDGUpdate updateCb, RDGDialogDone doneCb) {
			mRdg = rdg;
			mDoneCb = doneCb;
			setCallback(updateCb, frag);
			setOrientation(VERTICAL);
			// The children are moved into the Readout's dialog, so they are kept here
			mInflater = AutoScaleFactory.getLayoutInflater(LayoutInflater.from(getContext()), frag);
			mInflater.inflate(R.layout.rdg_dialog_lo, this, true);
			ArrayList<CMA.ValSrc> srcs = new ArrayList<CMA.ValSrc>();
			for (int i = 0; i < CMA.ValSrc.length; i++)
				srcs.add(CMA.ValSrc.get(i));
			mSrcSp = spinner((MySpinner)findViewById(R.id.rtypesel_sp), srcs, rdg.mSrc.o());
			for (Space s : Space.values()) {
				if (!mCats.contains(s.cat))
					mCats.add(s.cat);
			}
			mCatSp = spinner((MySpinner)findViewById(R.id.catsel_sp), mCats, mCats.indexOf(rdg.mSpace.cat));
			mSpaceSp = (MySpinner)findViewById(R.id.cspacesel_sp);
			spaces();
			mPanel = (LinearLayout)findViewById(R.id.rdg_sd_dialog);
			setPanel();
		}

		void setCallback(RDGUpdate cb, Fragment frag) {
			mUpdateCb = cb;
			mFrag = frag;
		}

		void done() {
			if (mRdg.mDialog == this)
				mRdg.mDialog = null;
			mUpdateCb = null;
		}

		private <T> MySpinner spinner(MySpinner sp, List<T> items, int sel) {
			MyArrayAdapter<T> aa = new MyArrayAdapter<T>(getContext(), R.layout.dialog_spinner_item, items);
			aa.setDropDownViewResource(R.layout.dialog_spinner_dropdown_item);
			sp.setAdapter(aa);
			sp.setSelection(Math.max(Math.min(sel, items.size() - 1), 0), false);
			sp.setOnItemSelectedEvenIfUnchangedListener(this);
			return sp;
		}

		/* The space spinner shows the spaces of our space's category */
		private void spaces() {
			ArrayList<String> names = new ArrayList<String>();
			mSpaces = new ArrayList<Space>();
			for (Space s : Space.values()) {
				if (s.cat.equals(mRdg.mSpace.cat)) {
					mSpaces.add(s);
					names.add(s.ldesc);
				}
			}
			spinner(mSpaceSp, names, mSpaces.indexOf(mRdg.mSpace));
		}

		/* Spinner p.id chooses int option ix among vals (null: the item index) */
		private void option(View p, int id, int ix, List<?> items, int[] vals) {
			int sel = vals == null ? mRdg.mI[ix] : 0;
			for (int i = 0; vals != null && i < vals.length; i++) {
				if (vals[i] == mRdg.mI[ix])
					sel = i;
			}
			spinner((MySpinner)p.findViewById(id), items, sel).setTag(new Object[] { ix, vals });
		}

		/* Radio buttons p.fid and p.tid set boolean option ix false and true */
		private void option(View p, int fid, int tid, int ix) {
			RadioButton f = (RadioButton)p.findViewById(fid), t = (RadioButton)p.findViewById(tid);
			(mRdg.mB[ix] ? t : f).setChecked(true);
			f.setTag(new int[] { ix, 0 });
			t.setTag(new int[] { ix, 1 });
			f.setOnClickListener(this);
			t.setOnClickListener(this);
		}

		/* Show the options of our space: its panel, and the white point of a relative space */
		private void setPanel() {
			int[] los = { R.layout.rdg_none_lo, R.layout.rdg_rgb_lo, R.layout.rdg_rgbcmy_adj_lo, R.layout.rdg_color_temp_lo,
				R.layout.rdg_cri95_lo, R.layout.rdg_named_color_lo, R.layout.rdg_tonedensity_lo };
			int attr = mRdg.mSpace.getAttr(), pn = attr & 0xff;
			mPanel.removeAllViews();
			mTpg = null;
			if (pn != 0 || (attr & OP_WP) == 0)
				mInflater.inflate(los[pn], mPanel, true);
			if ((attr & OP_WP) != 0) {
				option(mInflater.inflate(R.layout.rdg_white_point_lo, mPanel, true), R.id.pswp_sp, I_WP,
					Arrays.asList(WPS), null);
			}
			switch (pn) {
				case P_RGB:
					ArrayList<String> css = new ArrayList<String>();
					int[] ids = new int[CL.SCSpace.rgb_length];
					for (int i = 0; i < ids.length; i++) {
						CL.SCSpace cs = CL.SCSpace.get(CL.SCSpace.rgb_start + i);
						css.add(cs.toString());
						ids[i] = cs.getId();
					}
					option(mPanel, R.id.primaries_sp, I_CSPACE, css, ids);
					option(mPanel, R.id.rep_sp, I_REP, Arrays.asList(REPS), null);
					option(mPanel, R.id.decimal_bu, R.id.hex_bu, B_HEX);
					option(mPanel, R.id.fullrange_bu, R.id.video_bu, B_VIDEO);
					mTpg = (CheckBox)mPanel.findViewById(R.id.tpg_ch);
					mTpg.setChecked(mRdg.mB[B_TPG]);
					mTpg.setOnClickListener(this);
					mTpgConf = (Button)mPanel.findViewById(R.id.tpgconfig_bu);
					mTpgConf.setOnClickListener(this);
					break;
				case P_ADJ:
					option(mPanel, R.id.rgb_bu, R.id.cmy_bu, B_CMY);
					option(mPanel, R.id.full_bu, R.id.chrom_bu, B_CHROMA);
					break;
				case P_CT:
					option(mPanel, R.id.cct_bu, R.id.vis_bu, B_VCT);
					option(mPanel, R.id.blackbody_bu, R.id.daylight_bu, B_DAYLIGHT);
					option(mPanel, R.id.k_bu, R.id.m_bu, B_MIRED);
					break;
				case P_CRI:
					ArrayList<String> rs = new ArrayList<String>();
					for (int i = 0; i <= 14; i++)
						rs.add(i == 0 ? "Ra" : "Ra and R" + i);
					option(mPanel, R.id.cri95rx_sp, I_CRIIX, rs, null);
					break;
				case P_NC:
					ArrayList<CL.NamedColor> pl = CL.NamedColor.getPaletteList();
					int[] pids = new int[pl.size()];
					for (int i = 0; i < pids.length; i++)
						pids[i] = pl.get(i).getId();
					option(mPanel, R.id.ncpalette_sp, I_PALETTE, pl, pids);
					break;
				case P_DEN:
					option(mPanel, R.id.density_sp, I_DEN, Arrays.asList(DENS), null);
					option(mPanel, R.id.abs_bu, R.id.paperrel_bu, B_PAPER);
					break;
			}
			AutoScaleFactory.doneLayoutInflator(mInflater);
		}

		/* A setting changed: it applies at once and is saved. A value set in the old settings is forgotten. */
		private void changed() {
			mRdg.mDirty = true;
			mRdg.mSetV = null;
			mRdg.mApp.mConfig.prefChanged();
			if (mUpdateCb != null)
				mUpdateCb.RDGUpdate();
		}

		private void setSpace(Space s) {
			if (s != mRdg.mSpace) {
				Logd(1, "setSpace %s", s.name());
				mRdg.mSpace = s;
				changed();
				setPanel();
			}
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
			if (parent == mSrcSp) {
				if (mRdg.mSrc != CMA.ValSrc.get(pos)) {
					mRdg.mSrc = CMA.ValSrc.get(pos);
					changed();
				}
			} else if (parent == mCatSp) {
				if (!mCats.get(pos).equals(mRdg.mSpace.cat)) {
					for (Space s : Space.values()) {
						if (s.cat.equals(mCats.get(pos))) {
							setSpace(s);
							break;
						}
					}
					spaces();
				}
			} else if (parent == mSpaceSp) {
				setSpace(mSpaces.get(pos));
			} else {
				Object[] t = (Object[])parent.getTag();
				int ix = (Integer)t[0], val = t[1] != null ? ((int[])t[1])[pos] : pos;
				if (mRdg.mI[ix] != val) {
					mRdg.mI[ix] = val;
					changed();
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

		@Override
		public void onClick(View v) {
			if (v == mTpg) {			/* Become the TPG colour setter, or release the TPG */
				mRdg.mB[B_TPG] = mTpg.isChecked();
				mRdg.mApp.setTPG_setter(mRdg, mRdg.mB[B_TPG]);
				if (!mRdg.mB[B_TPG])
					mRdg.mApp.request_shutdownTPG();
				changed();
			} else if (v == mTpgConf) {	/* Choose the TPG in its own dialog, this one closes */
				mRdg.mApp.startTPGDialog(mFrag.getActivity(), mFrag.getTargetFragment());
				mDoneCb.RDGDialogDone();
			} else {
				int[] t = (int[])v.getTag();
				if (mRdg.mB[t[0]] != (t[1] != 0)) {
					mRdg.mB[t[0]] = t[1] != 0;
					changed();
				}
			}
		}
	}

	/** The set value dialog's content: the measurement type and the components of a value of our space */
	public static class RDGSetDialog extends LinearLayout
	implements MyEditText.FollowFocus, MyEditText.PasteText, TextView.OnEditorActionListener {
		CMA mApp;
		MyEditText mEView;				/* The field with focus */
		private RDG mRdg;
		private Readout.ROSetDialog mResultCb;
		private TextView mError;
		private MySpinner mMode;
		private ArrayList<CIL.MeasType> mModes = new ArrayList<CIL.MeasType>();
		private String[] mLabels = {};
		private MyEditText[] mComp = new MyEditText[3];
		private int mFocusIx = 0;
		private boolean mHex;			/* RGB in hexadecimal */

		public RDGSetDialog(Context ctx) {
			super(ctx);
		}

		void init(RDG rdg, CMA app, Fragment frag, Readout.ROSetDialog resultCb, int focusIx) {
			final int[][] ids = { { R.id.label0, R.id.comp0, R.id.unit0 }, { R.id.label1, R.id.comp1, R.id.unit1 },
				{ R.id.label2, R.id.comp2, R.id.unit2 } };
			mRdg = rdg;
			mApp = app;
			mResultCb = resultCb;
			setOrientation(VERTICAL);
			LayoutInflater li = AutoScaleFactory.getLayoutInflater(LayoutInflater.from(getContext()), frag);
			li.inflate(R.layout.rdg_setdialog_lo, this, true);
			AutoScaleFactory.doneLayoutInflator(li);
			mError = (TextView)findViewById(R.id.errorText);

			CIL.Ipatch p = rdg.getIpatch();
			for (CIL.MeasType t : CIL.MeasType.values()) {
				if (t.isSel())
					mModes.add(t);
			}
			MyArrayAdapter<CIL.MeasType> aa = new MyArrayAdapter<CIL.MeasType>(getContext(), R.layout.dialog_spinner_item, mModes);
			aa.setDropDownViewResource(R.layout.dialog_spinner_dropdown_item);
			mMode = (MySpinner)findViewById(R.id.measmode_sp);
			mMode.setAdapter(aa);
			mMode.setSelection(Math.max(mModes.indexOf(p.mtype), 0), false);

			MyTableLayout table = (MyTableLayout)findViewById(R.id.compTable);
			if ((rdg.getAttr() & CA_SET) != 0)
				mLabels = rdg.compLabels();
			mHex = rdg.mSpace == Space.RGB && rdg.mI[I_REP] == 0 && rdg.mB[B_HEX];
			for (int i = 0; i < 3; i++) {
				table.getChildAt(i).setVisibility(i < mLabels.length ? VISIBLE : GONE);
				if (i >= mLabels.length)
					continue;
				((TextView)findViewById(ids[i][0])).setText(mLabels[i]);
				((TextView)findViewById(ids[i][2])).setText(rdg.mSpace == Space.CT ? (rdg.mB[B_MIRED] ? "mired" : "K")
					: mLabels[i].equalsIgnoreCase("h") ? "\u00b0" : "");
				MyEditText e = mComp[i] = (MyEditText)findViewById(ids[i][1]);
				if (mHex)
					e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				e.setImeOptions(i == mLabels.length - 1 ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
				e.setOnEditorActionListener(this);
				e.setFollowFocusHandler(this, i);
				e.setPasteHandler(this);
				e.setReLayoutParent(table);
			}
			if (mLabels.length == 0) {
				mMode.setVisibility(GONE);
				error("The value of a " + rdg.mSpace.ldesc + " readout can't be set");
				return;
			}
			String v = p.XYZ_v ? rdg.value(p, rdg.white(p)) : null;		/* Start from the current value */
			if (v != null)
				fill(v, 0);
			mFocusIx = Math.min(focusIx, mLabels.length - 1);
			mEView = mComp[mFocusIx];
			mEView.requestFocus();
		}

		int getFocusIx() {
			return mFocusIx;
		}

		@Override
		public void focusCallback(TextView v, int ix) {
			if (v.hasFocus()) {
				mFocusIx = ix;
				mEView = (MyEditText)v;
			}
		}

		/* Fill the fields from ix on with the numbers of a value text, "1.0  2.0  3.0" or "#RRGGBB" */
		private void fill(String s, int ix) {
			s = s.trim();
			if (s.startsWith("#"))
				s = s.substring(1).replaceAll("(..)", "$1 ");
			String[] t = s.trim().split("\\s+");
			for (int i = 0; i + ix < mLabels.length && i < t.length; i++)
				mComp[i + ix].setText(t[i]);
		}

		/* Paste a whole value, such as a readout's copy "source  space:  value  units  date", from the field on */
		@Override
		public boolean doPasteText(TextView v) {
			ClipData cd = ((ClipboardManager)mApp.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
			if (cd != null && cd.getItemCount() > 0) {
				String s = cd.getItemAt(0).coerceToText(mApp).toString();
				fill(s.substring(s.indexOf(':') + 1), ((MyEditText)v).mFocusIx);
			}
			return true;
		}

		/* Done on the last field sets the value */
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId != EditorInfo.IME_ACTION_DONE)
				return false;
			mEView = (MyEditText)v;
			post(new RDGSetDialogHideKeyboard(this));		/* Hide the keyboard */
			double[] val = new double[3];
			for (int i = 0; i < mLabels.length; i++) {
				String s = mComp[i].getText().toString().trim().replace(',', '.');
				try {
					val[i] = mHex ? Integer.parseInt(s, 16) : Double.parseDouble(s);
				} catch (NumberFormatException e) {
					error(mLabels[i] + ": '" + s + "' is not a number");
					return true;
				}
			}
			String err = mRdg.setValue(mModes.get(mMode.getSelectedItemPosition()), val);
			if (err != null)
				error(err);
			else
				mResultCb.setRDGresult(0);
			return true;
		}

		/* Show the error, the dialog stays */
		private void error(String msg) {
			Logd(1, "set error '%s'", msg);
			mError.setText(msg);
			mError.setVisibility(VISIBLE);
			mResultCb.setRDGresult(1);
		}
	}

	private static final String NOVAL = "---";		/* Shown when there is no value */

	// Option indexes of mI[] and mB[], and their preference names (prefix + "_" + name)
	static final int I_CSPACE = 0;		/* RGB: CL.SCSpace id */
	static final int I_REP = 1;			/* RGB: representation, index in REPS */
	static final int I_WP = 2;			/* White point: 0 = automatic, D50, D55, D65, D75, E */
	static final int I_CRIIX = 3;		/* CRI: Ri shown beside Ra, 0 = none */
	static final int I_PALETTE = 4;		/* Named colour: CL.NamedColor id, 0 = the first */
	static final int I_DEN = 5;			/* Density: kind, index in DENS */
	private static final String[] IKEYS = { "RGBSpace", "RGBRep", "WhitePoint", "CRIIndex", "Palette", "DensityKind" };
	private static final int[] IDEFS = { 1, 0, 0, 0, 0, 0 };
	static final int B_HEX = 0;			/* RGB: hexadecimal rather than decimal 0..255 */
	static final int B_VIDEO = 1;		/* RGB: video (studio) range rather than full range */
	static final int B_TPG = 2;			/* RGB: sets the test pattern generator colour */
	static final int B_VCT = 3;			/* Colour temperature: visual rather than correlated */
	static final int B_DAYLIGHT = 4;	/* Colour temperature: daylight rather than black body locus */
	static final int B_MIRED = 5;		/* Colour temperature: in mired rather than Kelvin */
	static final int B_PAPER = 6;		/* Density: relative to the white (paper) register */
	static final int B_CMY = 7;			/* Adjustment: CMY rather than RGB */
	static final int B_CHROMA = 8;		/* Adjustment: chromaticity only */
	private static final String[] BKEYS = { "RGBHex", "RGBVideo", "RGBTPG", "CTVisual", "CTDaylight",
		"CTMired", "DensityPaperRel", "AdjustCMY", "AdjustChroma" };
	private static final String PK_SOURCE = "Source";
	private static final String PK_SPACE = "Space";
	private static final String PK_CUSTPRIMS = "CustPrims";		/* RGB: custom primaries & white x,y */
	private static final double[] CUSTDEFS = { 0.64, 0.33, 0.30, 0.60, 0.15, 0.06, 0.3127, 0.3290 };

	static final String[] REPS = { "RGB", "HSV", "HSL", "HSI" };
	static final String[] DENS = { "Status T", "Status E", "Status A", "Status M", "ISO Visual" };
	static final String[] WPS = { "Auto (white register)", "D50", "D55", "D65", "D75", "E" };
	/* The components a value is set in, of XYZ to DIN99 by ordinal */
	private static final String[] COMPS = { "X Y Z", "Y x y", "Y u v", "Y u' v'", "L* a* b*", "L* C* h", "L* u* v*", "L* C* h", "L99 a99 b99" };

	private CMA mApp;
	private CMA.MeasRefs mVal;
	private CMA.ValSrc mSrc = CMA.ValSrc.MEAS;
	private Space mSpace = Space.XYZ;
	int[] mI = IDEFS.clone();
	boolean[] mB = new boolean[BKEYS.length];
	double[] mCust = CUSTDEFS.clone();
	double[] mSetV = null;			/* User set value in the space's coordinates, null = none */
	private long mSetTs;			/* The time stamp the set value gave its register */
	RDGDialog mDialog = null;		/* Our open configuration dialog */
	private boolean mAlt = false;	/* First plain readout */
	private boolean mDirty = false;	/* Settings need writing */

	public RDG(ColorMeterActivity act) {
		mApp = (CMA)act.getApplication();
	}

	void init(CMA.MeasRefs val) {
		mVal = val;
	}

	RDG cloneRDG() {
		try {
			RDG rdg = (RDG)super.clone();
			rdg.mI = mI.clone();
			rdg.mB = mB.clone();
			rdg.mCust = mCust.clone();
			rdg.mSetV = null;
			if (mDialog != null) {		/* The open dialog goes with the clone's Readout */
				mDialog.mRdg = rdg;
				mDialog = null;
			}
			return rdg;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	void delRDG() {
		if (mB[B_TPG]) {
			mApp.setTPG_setter(this, false);
			mApp.request_shutdownTPG();
		}
	}

	CMA.ValSrc getVSrc() {
		return mSrc;
	}

	Space getSpace() {
		return mSpace;
	}

	int getAttr() {
		return mSpace.getAttr();
	}

	void setAlt(boolean alt) {
		mAlt = alt;
	}

	/* Copy the settings under config src to config dst, and return the attributes of src's space */
	static int copyConfigImp(SharedPreferences prefs, String dst, String src, String prefix) {
		String k = prefix + "_";
		AppConfig.copyInt(prefs, dst, src, k + PK_SOURCE);
		AppConfig.copyInt(prefs, dst, src, k + PK_SPACE);
		for (String n : IKEYS)
			AppConfig.copyInt(prefs, dst, src, k + n);
		for (String n : BKEYS)
			AppConfig.copyBoolean(prefs, dst, src, k + n);
		AppConfig.copyString(prefs, dst, src, k + PK_CUSTPRIMS);
		int id = prefs.getInt((src == null ? "" : src + "_") + k + PK_SPACE, 0);
		return Space.fromId(id, Space.XYZ).getAttr();
	}

	void syncConfigImp(SharedPreferences prefs, boolean fdirty, String prefix) {
		Logd(1, "syncConfigImp '%s' fdirty %b dirty %b", prefix, fdirty, mDirty);
		if (!fdirty && !mDirty)
			return;
		String k = prefix + "_";
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt(k + PK_SOURCE, mSrc.getId());
		ed.putInt(k + PK_SPACE, mSpace.getId());
		for (int i = 0; i < IKEYS.length; i++)
			ed.putInt(k + IKEYS[i], mI[i]);
		for (int i = 0; i < BKEYS.length; i++)
			ed.putBoolean(k + BKEYS[i], mB[i]);
		StringBuilder cp = new StringBuilder();
		for (double v : mCust)
			cp.append(cp.length() > 0 ? "," : "").append(v);
		ed.putString(k + PK_CUSTPRIMS, cp.toString());
		ed.commit();
		mDirty = false;
	}

	void activateConfigImp(SharedPreferences prefs, String prefix, CMA.ValSrc defSrc, Space defSpace) {
		String k = prefix + "_";
		mSrc = CMA.ValSrc.fromId(prefs.getInt(k + PK_SOURCE, defSrc.getId()), defSrc);
		mSpace = Space.fromId(prefs.getInt(k + PK_SPACE, defSpace.getId()), defSpace);
		for (int i = 0; i < IKEYS.length; i++)
			mI[i] = prefs.getInt(k + IKEYS[i], IDEFS[i]);
		for (int i = 0; i < BKEYS.length; i++)
			mB[i] = prefs.getBoolean(k + BKEYS[i], false);
		mCust = CUSTDEFS.clone();
		String cp = prefs.getString(k + PK_CUSTPRIMS, null);
		if (cp != null) {
			String[] vs = cp.split(",");
			for (int i = 0; i < vs.length && i < mCust.length; i++)
				mCust[i] = Double.parseDouble(vs[i]);
		}
		mDirty = false;
		Logd(1, "activateConfigImp '%s' source %s space %s", prefix, mSrc.name(), mSpace.name());
	}

	private static Spanned sp(String s) {
		return new SpannableString(s);
	}

	private static String f3(String f, double[] v) {
		return String.format(f + "  " + f + "  " + f, v[0], v[1], v[2]);
	}

	private static boolean isRefl(CIL.Ipatch p) {
		return p.mtype == CIL.MeasType.Reflective || p.mtype == CIL.MeasType.Transmissive;
	}

	/**
	 * The white that relative values are computed against, as CMA.ValSrc.comp_rep_rgb() chooses
	 * it: a valid white register of the same emissive type, else D50 at Y = 100 (or the chosen
	 * standard white), scaled up to an emissive patch's Y if the patch is brighter.
	 */
	private double[] white(CIL.Ipatch p) {
		CIL.Ipatch w = mVal.white;
		boolean refl = isRefl(p);
		if (mI[I_WP] == 0 && !refl && w.XYZ_v && w.mtype == p.mtype)
			return w.XYZ;
		double[][] wps = { CL.D50_100, CL.D50_100, CL.D55_100, CL.D65_100, CL.D75_100, CL.E_100 };
		double[] s = wps[mI[I_WP]];
		double k = (!refl && p.XYZ[1] > s[1]) ? p.XYZ[1] / s[1] : 1.0;
		return new double[] { s[0] * k, s[1] * k, s[2] * k };
	}

	/* The RGB colour space translator, null if the measured primaries aren't all valid */
	private CL.SCSTrans trans() {
		CL.SCSpace cs = CL.SCSpace.fromId(mI[I_CSPACE], CL.SCSpace.sRGB);
		if (cs.getYxy() != null)
			return new CL.SCSTrans(cs);
		CIL.Ipatch[] regs = { mVal.red, mVal.green, mVal.blue, mVal.white };
		double[][] Yxy = new double[4][3];
		for (int i = 0; i < 4; i++) {
			if (cs == CL.SCSpace.Measured) {
				if (!regs[i].XYZ_v)
					return null;
				CL.XYZ2Yxy(Yxy[i], regs[i].XYZ);
			} else {
				Yxy[i][1] = mCust[2 * i];
				Yxy[i][2] = mCust[2 * i + 1];
			}
			Yxy[i][0] = 1.0;
		}
		CL.SCSpace s = CL.SCSpace.sRGB;		/* sRGB transfer curve */
		return new CL.SCSTrans(Yxy, s.getPow(), s.getSlope(), s.getThr(), s.getOff());
	}

	/* The palette chosen for named colours, or the first one */
	private CL.NamedColor palette() {
		ArrayList<CL.NamedColor> pl = CL.NamedColor.getPaletteList();
		for (CL.NamedColor nc : pl) {
			if (nc.getId() == mI[I_PALETTE])
				return nc;
		}
		return pl.isEmpty() ? null : pl.get(0);
	}

	private void density(double[] d, CIL.Ispect sp) {
		switch (mI[I_DEN]) {
			case 0: CL.spec2DENT(d, sp); break;
			case 1: CL.spec2DENE(d, sp); break;
			case 2: CL.spec2DENA(d, sp); break;
			case 3: CL.spec2DENM(d, sp); break;
			default: CL.spec2DENISO(d, sp); break;
		}
	}

	/* The space label, with the options that change what is shown */
	private String label() {
		switch (mSpace) {
			case RGB:
				CL.SCSpace cs = CL.SCSpace.fromId(mI[I_CSPACE], CL.SCSpace.sRGB);
				return REPS[mI[I_REP]] + " (" + cs.toShortString() + ")";
			case CT:
				return (mB[B_VCT] ? "VCT" : "CCT") + (mB[B_DAYLIGHT] ? " Daylight" : "");
			case Adjust:
				return mB[B_CMY] ? "CMY Adjust" : "RGB Adjust";
			case Density:
				return DENS[mI[I_DEN]] + (mB[B_PAPER] ? " Paper Rel." : "") + " Density";
			case Named:
				CL.NamedColor nc = palette();
				return nc != null ? nc.toString() : mSpace.sdesc;
		}
		return mSpace.sdesc;
	}

	/* The value text of a plain layout space, null if there is none */
	private String value(CIL.Ipatch p, double[] w) {
		double[] c = new double[4];
		int[] inval = new int[1];
		boolean refl = isRefl(p);
		CIL.Ipatch r = mVal.ref;
		double v;

		switch (mSpace) {
			case CRI:
				if (refl || !p.isSpecValid())
					return null;
				double[] R = new double[14];
				v = CL.spec2CRI(inval, R, p.sp);
				if (v == -1.0 || inval[0] != 0)
					return null;
				int ix = mI[I_CRIIX];
				return String.format("Ra %.1f", v) + (ix > 0 ? String.format("  R%d %.1f", ix, R[ix - 1]) : "");
			case TLCI:
				if (refl || !p.isSpecValid())
					return null;
				v = CL.spec2TLCI2012(inval, p.sp);
				return v == -1.0 || inval[0] != 0 ? null : String.format("%.1f", v);
			case Density:
				if (!refl || !p.isSpecValid())
					return null;
				density(c, p.sp);
				if (c[0] < 0.0)
					return null;
				if (mB[B_PAPER]) {
					double[] d = new double[4];
					if (!mVal.white.isSpecValid())
						return null;
					density(d, mVal.white.sp);
					if (d[0] < 0.0)
						return null;
					for (int i = 0; i < 4; i++)
						c[i] -= d[i];
				}
				return mI[I_DEN] == 4 ? String.format("%.2f", c[3]) : f3("%.2f", c);
			case UV:
				if (refl || !p.isSpecValid())
					return null;
				v = CL.spec2ARPANSAUVexp(p.sp);
				return v < 0.0 ? null : String.format("%.1f", v);
			case Freq:
				return p.freq_v ? String.format("%.3f", p.frequency) : null;
		}

		if (!p.XYZ_v)
			return null;
		switch (mSpace) {
			case XYZ:
				return f3("%.2f", p.XYZ);
			case Yxy:
				CL.XYZ2Yxy(c, p.XYZ);
				return String.format("%.2f  %.4f  %.4f", c[0], c[1], c[2]);
			case UCS60:
				CL.XYZ21960UCS(c, p.XYZ);
				return String.format("%.2f  %.4f  %.4f", c[0], c[1], c[2]);
			case UCS76:
				CL.XYZ21976UCS(c, p.XYZ);
				return String.format("%.2f  %.4f  %.4f", c[0], c[1], c[2]);
			case Lab:
				CL.XYZ2Lab(w, c, p.XYZ);
				return f3("%.2f", c);
			case LCh:
				CL.XYZ2LCh(w, c, p.XYZ);
				return f3("%.2f", c);
			case Luv:
				CL.XYZ2Luv(w, c, p.XYZ);
				return f3("%.2f", c);
			case LChuv:
				CL.XYZ2LChuv(w, c, p.XYZ);
				return f3("%.2f", c);
			case DIN99:
				CL.XYZ2DIN99(w, c, p.XYZ);
				return f3("%.2f", c);
			case RGB:
				CL.SCSTrans t = trans();
				if (t == null)
					return null;
				double[] wp = t.getWp();
				for (int i = 0; i < 3; i++)			/* Our white to the space's white */
					c[i] = p.XYZ[i] / w[i] * wp[i];
				t.lookupBwd(c, c);
				if (mI[I_REP] == 1)
					CL.RGB2HSV(c, c);
				else if (mI[I_REP] == 2)
					CL.RGB2HSL(c, c);
				else if (mI[I_REP] == 3)
					CL.RGB2HSI(c, c);
				if (mI[I_REP] != 0)
					return f3("%.1f", c);
				if (mB[B_VIDEO])
					CL.RGB2VidRGB(c, c);
				for (int i = 0; i < 3; i++)
					c[i] *= 255.0;
				if (mB[B_HEX])			/* Clipped to 00..FF */
					return String.format("#%02X%02X%02X", (int)(Math.max(0.0, Math.min(255.0, c[0])) + 0.5),
						(int)(Math.max(0.0, Math.min(255.0, c[1])) + 0.5), (int)(Math.max(0.0, Math.min(255.0, c[2])) + 0.5));
				return f3("%.1f", c);
			case CT:
				v = CL.XYZ2cct(c, mB[B_DAYLIGHT] ? CL.icxIT_Dtemp : CL.icxIT_Ptemp, CL.icxOT_CIE_1931_2, p.XYZ, mB[B_VCT]);
				if (v <= 0.0)
					return null;
				return mB[B_MIRED] ? String.format("%.1f", 1e6 / v) : String.format("%.0f", v);
			case Adjust:
				if (!r.XYZ_v || !mVal.meas.XYZ_v || CL.compRGBCMYadjust(c, mVal, mB[B_CMY], mB[B_CHROMA]) != 0)
					return null;
				return f3("%+.1f", c);
		}

		/* Colour differences of the source from the reference register */
		if (!r.XYZ_v)
			return null;
		double[] rw = white(r);
		switch (mSpace) {
			case DE76: v = CL.XYZDE76(rw, r.XYZ, p.XYZ); break;
			case DE94: v = CL.XYZDE94(rw, r.XYZ, p.XYZ); break;
			case DE94t: v = CL.XYZDE94t(rw, r.XYZ, p.XYZ); break;
			case DEDIN99: v = CL.XYZDEDIN99(rw, r.XYZ, p.XYZ); break;
			case DECMC1: v = CL.XYZDECMC1(rw, r.XYZ, p.XYZ); break;
			case DECMC2: v = CL.XYZDECMC2(rw, r.XYZ, p.XYZ); break;
			default: v = CL.XYZDE2K(rw, r.XYZ, p.XYZ); break;
		}
		return v < 0.0 ? null : String.format("%.2f", v);
	}

	/**
	 * Fill the readout's texts and numbers for the layout of our space (see Readout.update()),
	 * and return true if there is a value.
	 */
	boolean dispValue(boolean valch, Spanned[] retv, double[] retn, double[] retb, double[][][] bins, Fragment frag) {
		CIL.Ipatch p = getIpatch();
		double[] w = white(p);
		int lo = mSpace.getAttr() & LO_MASK;
		boolean rv;

		Logd(2, "dispValue valch %b source %s space %s", valch, mSrc.name(), mSpace.name());
		SpannableString src = new SpannableString(mSrc.toShortString());
		src.setSpan(new ForegroundColorSpan(mSrc.getColor()), 0, src.length(), 0);
		retv[0] = src;
		retv[1] = sp(label());
		retv[2] = mSpace == Space.Freq ? CIL.MeasType.Frequency.dispUnits()
				: mSpace.units == null ? p.mtype.dispUnits() : sp(mSpace.units);
		if (mSpace == Space.CT && mB[B_MIRED])
			retv[2] = sp("mired");

		if (lo == LO_PH) {
			retn[0] = p.XYZ_v ? mApp.compEV(p, 1.0f) : -1e38;	/* EV at ISO 1 */
			retn[1] = (p.mtype == CIL.MeasType.EmissionFlash || p.mtype == CIL.MeasType.AmbientFlash) ? 1.0 : 0.0;
			rv = retn[0] != -1e38;

		} else if (lo == LO_SW2) {
			/* Left the source's colour, right the nearest colour of the palette */
			String[] name = new String[1];
			double[] dde = new double[1];
			CL.NamedColor nc = palette();
			int ix = -1;
			retv[2] = retv[3] = null;
			for (int i = 0; i < 3; i++)
				retn[i] = ((p.rgb >> (16 - 8 * i)) & 0xff) / 255.0;
			if (nc != null && p.XYZ_v) {
				double[] x = new double[3];
				for (int i = 0; i < 3; i++)		/* Relative to D50 at Y = 100 */
					x[i] = p.XYZ[i] / w[i] * CL.D50_100[i];
				ix = nc.closest(name, x, retb, dde, isRefl(p) && p.isSpecValid() ? p.sp : null);
			}
			rv = ix >= 0;
			retv[4] = sp(rv ? name[0] : NOVAL);
			retv[5] = rv ? sp(String.format("\u0394E00 %.2f", dde[0])) : null;

		} else if (lo == LO_TM) {
			double[] o = new double[3], lxyz = new double[3];
			double t = -1.0;
			rv = !isRefl(p) && p.isSpecValid() && CL.spec2TM3015(o, bins, p.sp) == 0;
			if (!rv)
				bins[0][0][0] = -1.0;		/* No data */
			else if (p.XYZ_v)
				t = CL.XYZ2cct(lxyz, CL.icxIT_Ptemp, CL.icxOT_CIE_1931_2, p.XYZ, false);
			retn[0] = o[0];
			retn[1] = o[1];
			retv[2] = sp(rv ? String.format("Rf %.0f", o[0]) : NOVAL);
			retv[3] = sp(rv ? String.format("Rg %.0f", o[1]) : NOVAL);
			retv[4] = sp(t > 0.0 ? String.format("CCT %.0f K", t) : NOVAL);
			if (t > 0.0) {		/* Distance from the black body locus in 1960 uv, + above it */
				double[] a = new double[3], b = new double[3];
				CL.XYZ21960UCS(a, p.XYZ);
				CL.XYZ21960UCS(b, lxyz);
				retv[5] = sp(String.format("Duv %.4f", Math.copySign(Math.hypot(a[1] - b[1], a[2] - b[2]), a[2] - b[2])));
			} else {
				retv[5] = sp(NOVAL);
			}

		} else {
			String v = value(p, w);
			retv[3] = sp(v != null ? v : NOVAL);
			rv = v != null;
		}
		return rv;
	}

	/**
	 * Apply the user set value again to the source register, so that it keeps that value in our
	 * space when the white it is relative to changes. Return null or an error message.
	 */
	String re_setValue() {
		CIL.Ipatch p = getIpatch();
		if (mSetV == null)
			return null;
		if (p.ts != mSetTs) {		/* The register has a new value since */
			mSetV = null;
			return null;
		}
		if (!p.XYZ_v)
			return "register has no value";
		double[] w = white(p);
		double[] c = mSetV.clone();
		switch (mSpace) {
			case XYZ: break;
			case Yxy: CL.Yxy2XYZ(c, c); break;
			case UCS60: CL.S1960UCS2XYZ(c, c); break;
			case UCS76: CL.S1976UCS2XYZ(c, c); break;
			case Lab: CL.Lab2XYZ(w, c, c); break;
			case LCh: CL.LCh2XYZ(w, c, c); break;
			case Luv: CL.Luv2XYZ(w, c, c); break;
			case LChuv: CL.LChuv2XYZ(w, c, c); break;
			case DIN99: CL.DIN992XYZ(w, c, c); break;
			case CT:
				CL.cct2XYZ(c, mB[B_DAYLIGHT] ? CL.icxIT_Dtemp : CL.icxIT_Ptemp, CL.icxOT_CIE_1931_2, mB[B_VCT],
					mB[B_MIRED] ? 1e6 / c[0] : c[0], p.XYZ[1]);
				break;
			case RGB:
				CL.SCSTrans t = trans();
				if (t == null)
					return "no RGB space";
				c = devRGB(c);
				t.lookupFwd(c, c);
				double[] wp = t.getWp();
				for (int i = 0; i < 3; i++)			/* The space's white to our white */
					c[i] = c[i] / wp[i] * w[i];
				break;
			default:
				return "space can't be set";
		}
		System.arraycopy(c, 0, p.XYZ, 0, 3);
		CMA.ValSrc.comp_rep_rgb(p, mVal.white);
		return null;
	}

	/* An RGB set value as full range device RGB 0..1 */
	private double[] devRGB(double[] v) {
		double[] c = v.clone();
		if (mI[I_REP] == 1)
			CL.HSV2RGB(c, c);
		else if (mI[I_REP] == 2)
			CL.HSL2RGB(c, c);
		else if (mI[I_REP] == 3)
			CL.HSI2RGB(c, c);
		else {
			c[0] /= 255.0; c[1] /= 255.0; c[2] /= 255.0;
			if (mB[B_VIDEO])
				CL.VidRGB2RGB(c, c);
		}
		return c;
	}

	/* The labels of the components of a value of our (settable) space */
	String[] compLabels() {
		if (mSpace == Space.RGB)
			return (mI[I_REP] == 0 ? "R G B" : REPS[mI[I_REP]].replace("", " ").trim()).split(" ");
		if (mSpace == Space.CT)
			return new String[] { mB[B_VCT] ? "VCT" : "CCT" };
		return COMPS[mSpace.ordinal()].split(" ");
	}

	/**
	 * Give the source register the value v of our space, of measurement type mt, and show an
	 * RGB value on the TPG if we set its colour. Return null or an error message.
	 */
	String setValue(CIL.MeasType mt, double[] v) {
		CIL.Ipatch p = getIpatch(), o = new CIL.Ipatch();
		double[] sv = mSetV;
		if (mSpace == Space.RGB) {
			if (trans() == null)
				return "The RGB primaries haven't been measured";
			for (double d : devRGB(v)) {
				if (!(d > -1e-6 && d < 1.0 + 1e-6))
					return "The RGB value is out of range";
			}
		}
		o.copy(p);
		mApp.regsAboutToChange();
		if (!p.XYZ_v)
			p.XYZ[1] = 100.0;		/* A colour temperature keeps the register's Y */
		p.mtype = mt;
		p.XYZ_v = true;
		p.sp.clear();				/* The value has no spectrum */
		p.ts = mSetTs = System.currentTimeMillis();
		mSetV = v;
		re_setValue();
		boolean ok = mSpace != Space.CT || p.XYZ[1] > 0.0;
		for (double d : p.XYZ)
			ok &= d >= 0.0 && d <= Double.MAX_VALUE;
		if (!ok) {
			p.copy(o);
			mSetV = sv;
			return "The value is out of range";
		}
		Logd(1, "setValue %s %s %f %f %f", mSrc.name(), mSpace.name(), v[0], v[1], v[2]);
		mApp.regsChanged(true, true);
		if (mSpace == Space.RGB && mB[B_TPG]) {
			double[] d = devRGB(v);
			mApp.setTPG_setter(this, true);
			if (mApp.setTPG_color(d[0], d[1], d[2]) != 0)
				return "The test pattern generator failed";
		}
		return null;
	}

	/* Forget the user set value */
	void clearValue() {
		mSetV = null;
	}

	CIL.Ipatch getIpatch() {
		return mVal.clnts[mSrc.ordinal()];
	}

	RDGDialog newRDGDialog(CMA app, Fragment frag, RDGUpdate updateCb, RDGDialogDone doneCb) {
		mDialog = new RDGDialog(frag.getActivity());
		mDialog.init(this, frag, updateCb, doneCb);
		return mDialog;
	}

	RDGSetDialog newRDGSetDialog(CMA app, Fragment frag, Readout.ROSetDialog resultCb, int focusIx) {
		RDGSetDialog d = new RDGSetDialog(frag.getActivity());
		d.init(this, app, frag, resultCb, focusIx);
		return d;
	}

	/* Another reading has become the test pattern generator's colour setter */
	void disable_tpg() {
		if (mB[B_TPG]) {
			mB[B_TPG] = false;
			mDirty = true;
			mApp.mConfig.prefChanged();
			if (mDialog != null && mDialog.mTpg != null)
				mDialog.mTpg.setChecked(false);
		}
	}
}
