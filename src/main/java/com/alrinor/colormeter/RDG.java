package com.alrinor.colormeter;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.widget.LinearLayout;

/* A reading: the register it shows, the space it shows it in, and that space's options */
public class RDG {

	/** Told when the reading's configuration or value changes */
	public interface RDGUpdate {
		void RDGUpdate();
	}

	/** Told when the configuration dialog should close */
	public interface RDGDialogDone {
		void RDGDialogDone();
	}

	public enum Space {
		XYZ, Yxy, Lab;

		public int getAttr() {
			return 0;
		}

		public int getId() {
			return ordinal();
		}

		public int getBid() {
			return 0;
		}

		public String getLDesc() {
			return name();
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

	private ColorMeterActivity mAct;
	private CMA mApp;
	private CMA.MeasRefs mVal;
	private CMA.ValSrc mSrc = CMA.ValSrc.MEAS;
	private Space mSpace = Space.XYZ;

	public RDG(ColorMeterActivity act) {
		mAct = act;
		mApp = (CMA)act.getApplication();
	}

	void init(CMA.MeasRefs val) {
		mVal = val;
	}

	RDG cloneRDG() {
		RDG rdg = new RDG(mAct);
		rdg.mSrc = mSrc;
		rdg.mSpace = mSpace;
		return rdg;
	}

	void delRDG() {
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
	}

	static int copyConfigImp(SharedPreferences prefs, String dst, String src, String prefix) {
		return 0;
	}

	void syncConfigImp(SharedPreferences prefs, boolean fdirty, String prefix) {
	}

	void activateConfigImp(SharedPreferences prefs, String prefix, CMA.ValSrc defSrc, Space defSpace) {
		mSrc = defSrc;
		mSpace = defSpace;
	}

	boolean dispValue(boolean valch, Spanned[] retv, double[] retn, double[] retb, double[][][] bins, Fragment frag) {
		for (int i = 0; i < retv.length; i++)
			retv[i] = new android.text.SpannableString("");
		return false;
	}

	String re_setValue() {
		return null;
	}

	void clearValue() {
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

	void disable_tpg() {
	}
}
