package com.alrinor.colormeter;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.LinearLayout;

import java.util.ArrayList;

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
		private final String ldesc;	/* Long description */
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

	public static class RDGDialog extends LinearLayout {
		public RDGDialog(Context ctx) {
			super(ctx);
		}

		void setCallback(RDGUpdate cb, Fragment frag) {
		}

		void done() {
		}
	}

	public static class RDGSetDialog extends LinearLayout {
		CMA mApp;
		MyEditText mEView;

		public RDGSetDialog(Context ctx) {
			super(ctx);
		}

		int getFocusIx() {
			return 0;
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

	private ColorMeterActivity mAct;
	private CMA mApp;
	private CMA.MeasRefs mVal;
	private CMA.ValSrc mSrc = CMA.ValSrc.MEAS;
	private Space mSpace = Space.XYZ;
	int[] mI = IDEFS.clone();
	boolean[] mB = new boolean[BKEYS.length];
	double[] mCust = CUSTDEFS.clone();
	double[] mSetV = null;			/* User set value in the space's coordinates, null = none */
	private boolean mAlt = false;	/* First plain readout */
	private boolean mDirty = false;	/* Settings need writing */

	public RDG(ColorMeterActivity act) {
		mAct = act;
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
			return rdg;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	void delRDG() {
		if (mB[B_TPG])
			mApp.setTPG_setter(this, false);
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
				return REPS[mI[I_REP]] + " (" + (cs.toShortString() != null ? cs.toShortString() : cs.name()) + ")";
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

	/* Forget the user set value */
	void clearValue() {
		mSetV = null;
	}

	CIL.Ipatch getIpatch() {
		return mVal.clnts[mSrc.ordinal()];
	}

	RDGDialog newRDGDialog(CMA app, Fragment frag, RDGUpdate updateCb, RDGDialogDone doneCb) {
		return new RDGDialog(app);
	}

	RDGSetDialog newRDGSetDialog(CMA app, Fragment frag, Readout.ROSetDialog resultCb, int focusIx) {
		return new RDGSetDialog(app);
	}

	/* Another reading has become the test pattern generator's colour setter */
	void disable_tpg() {
		if (mB[B_TPG]) {
			mB[B_TPG] = false;
			mDirty = true;
			mApp.mConfig.prefChanged();
		}
	}
}
