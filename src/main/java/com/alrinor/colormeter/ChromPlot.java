package com.alrinor.colormeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/* Chromaticity Plot View */
public class ChromPlot extends View implements PrefSync, GraphMan.ViewReset {
    private static final String TAG = "ChromPlot";
    private static final int loglev = 0;	/* Trace logging level */
	private static final void Logd(int lev, String format, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(format, args));
	}

    private CMA mApp;
    private ColorMeterActivity mAct;
    private SharedPreferences mPrefs;

	private int itype;			/* Viewed Illuminant locus type (ChromLocus interface) */
	private int cttype;			/* Colour temperature type */

	private SplitFragment mFrag;	/* Fragment invoking this view */
	private GraphMan gman;
	
    /* Graph type */
    public final static int XY1931 = 0;	/* CIE xy 1931 */
    public final static int UV1976 = 1;	/* CIE 1976 u'v' */ 
    private int gtype;			/* Graph type, 0 = XY1931, 1 = UV1976 */
	private int iitype;			/* Undoctored (non-"None") itype */
	private boolean ttype;		/* Illuminant temperature type, false = Mired, true = Kelvin */
	private int otype;			/* Chromaticity observer type */
	private boolean pclnts;		/* Plot primary client values */
	private CL.SCSpace rcsprims;	/* Reference color space primaries */

    public final static int CT_None = 0;	/* Don't display color temp */
    public final static int CT_CCT = 1;		/* CCT */
    public final static int CT_VCT = 2;		/* Virtual response CT */

	/* Persistent state keys */
    private static final String PK_SPACE = "ChromPlot_space";
    private static final String PK_LOCUS = "ChromPlot_locus";
    private static final String PK_LOCUSLVALID = "ChromPlot_locus_lvalid";
	private static final String PK_LOCKELVIN = "ChromPlot_loc_kelvin";	/* Illuminant locus units kelvin, not mired */
	private static final String PK_COLORTEMPTYPE = "ChromPlot_colortemptype";	/* Color temperature type */
	private static final String PK_PPRIMS = "ChromPlot_plotclnts";				/* Plot primaries */
	private static final String PK_SCSPACE = "ChromPlot_SCSpace";				/* Standard color space */

	private final boolean use_threads = true;

	private Bundle isstate = null;	/* Saved instance state to restore */

	private boolean zoomed = false;		/* Current view is not default */
	/**
	 * Construct spectral locus calculations / graph segments,
	 *          */
	private setup_seg_thread spl_thread[] = new setup_seg_thread[4];
	private GraphMan.Feature spl_seg[] = new GraphMan.Feature[4];
	private CL.ChromLocus il_loc;		/* Illuminant chromaticity locus */

	private setup_seg_thread il_thread[] = new setup_seg_thread[4];
	private GraphMan.Feature il_seg[] = new GraphMan.Feature[4];


	/* Spectral locus range and plot segment info */
	private CL.ChromLocus spl_loc;			/* Spectrum locus */
	double spl_wlrange[] = new double[2];
	double spl_drange[] = new double[2];
	private GraphMan.Feature spl_pseg;

	double il_wlrange[] = new double[2];
	double il_drange[] = new double[2];
	double il_krange[] = new double[2];

	/* Scratch variables used internally by onDraw() */
	double spl_wlsegs[] = new double[2*4]; 
	double spl_wldists[] = new double[2*4];
	double il_wlsegs[] = new double[2*4]; 
	double il_wldists[] = new double[2*4];
	private GraphMan.Feature feat = new GraphMan.Feature(true);
	private GraphMan.Feature clntsfeat = null;			/* Primary client values */
	private GraphMan.Feature rcsfeat = null;             /* Reference color space features */
	CMA.MeasRefs mVal = null;	/* Pointer to value latest measurement / reference */
	boolean m_ctvalid = false;		/* So same color temp is available outside onDraw */
	double m_ctxyz[] = new double [3];
	private GraphMan.Feature ctfeat = new GraphMan.Feature();		/* Feature to draw Color Temp. line */

	public ChromPlot(Context con) {
		super(con);
		construct(con);
	}

	public ChromPlot(Context con, AttributeSet attrs) {
		super(con, attrs);
		construct(con);
	}

	public ChromPlot(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		construct(context);
	}

	private void construct(Context con) {
		mAct = (ColorMeterActivity) con;
		mApp = (CMA) mAct.getApplication();
		mPrefs = mAct.getSharedPreferences(mApp.mConfig.aoPrefRoot, Context.MODE_PRIVATE);

		otype = CL.icxOT_CIE_1931_2;

		/* Set default or persistent preferences */
        getConfig();
		/* (setSpace() is called in init()) */

		ctfeat.line_points = new float[4];
	}

	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		/* invalidate the graph layout so that it gets recomputed */
		gman.reset_layout();

		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public void onAttachedToWindow() {
		/* Add callback here to receive config */
		mApp.mConfig.registerPrefSync(this);
	}

	@Override
	public void onDetachedFromWindow() {
		/* Remove callback */
		mApp.mConfig.deregisterPrefSync(this);
	}

	public void saveInstanceState(Bundle savedInstanceState) {
		float xy_off[], xy_scale[];;
		xy_off = new float[2];
		xy_scale = new float[2];

		Logd(2, "saveInstanceState zoomed %b", zoomed);
		savedInstanceState.putBoolean("zoomed", zoomed);

		// The offset and scale are saved only for a zoomed view, since an unzoomed view is rebuilt
		// from defaults.
		if (gman != null && zoomed) {
			if (gman.get_view(GraphMan.view_t.ABSSIZE, xy_off, xy_scale)) {
				savedInstanceState.putBoolean("offscalevalid", true);
				savedInstanceState.putFloat("x_off", xy_off[0]);
				savedInstanceState.putFloat("y_off", xy_off[1]);
				savedInstanceState.putFloat("x_scale", xy_scale[0]);
				savedInstanceState.putFloat("y_scale", xy_scale[1]);
				Logd(2, "saveInstanceState off %f %f, scale %f %f", xy_off[0], xy_off[1], xy_scale[0], xy_scale[1]);
			}
		}
	}

	/* Restore state - squirrel away the isstate, and apply it later */
	public void restoreInstanceState(Bundle savedInstanceState) {
		// The state is applied later, by restoreConfig(), after the space and loci have been
		// rebuilt, and it is applied only once.
		isstate = savedInstanceState;
	}

	/* Actually implement instance state restoration */
	/* Called from restoreConfig() */
	private void imp_restoreInstanceState() {
		float xy_off[], xy_scale[];;
		xy_off = new float[2];
		xy_scale = new float[2];

		if (isstate == null)
			return;
		zoomed = isstate.getBoolean("zoomed", false);
		Logd(2, "imp_restoreInstanceState zoomed %b", zoomed);
		if (gman != null && zoomed) {
			if (isstate.getBoolean("offscalevalid", false)) {
				xy_off[0] = isstate.getFloat("x_off", 0.0f);
				xy_off[1] = isstate.getFloat("y_off", 0.0f);
				xy_scale[0] = isstate.getFloat("x_scale", 100.0f);
				xy_scale[1] = isstate.getFloat("y_scale", 100.0f);

				Logd(2, "imp_restoreInstanceState off %f %f, scale %f %f", xy_off[0], xy_off[1], xy_scale[0], xy_scale[1]);
				gman.set_view(GraphMan.view_t.ABSSIZE, xy_off, xy_scale);
			}
		}
		// Clearing the state means a later restoreConfig() cannot apply the same state a second
		// time.
		isstate = null;
	}

	/* Clear persistent config values */
	public static void clearConfig(SharedPreferences prefs) {
		SharedPreferences.Editor ed;
		ed = prefs.edit();
		// The keys and their int or boolean types must match those read in getConfig() and copied
		// in copyConfig().
		ed.remove(PK_SPACE);
		ed.remove(PK_LOCUS);
		ed.remove(PK_LOCUSLVALID);
		ed.remove(PK_LOCKELVIN);
		ed.remove(PK_COLORTEMPTYPE);
		ed.remove(PK_PPRIMS);
		ed.remove(PK_SCSPACE);
		ed.commit();
	}

	/* Transfer config values between preferences */
	public static void copyConfig(SharedPreferences prefs, String dstPrefRoot, String srcPrefRoot){
		AppConfig.copyInt(prefs, dstPrefRoot, srcPrefRoot, PK_SPACE);
		AppConfig.copyInt(prefs, dstPrefRoot, srcPrefRoot, PK_LOCUS);
		AppConfig.copyInt(prefs, dstPrefRoot, srcPrefRoot, PK_LOCUSLVALID);
		AppConfig.copyBoolean(prefs, dstPrefRoot, srcPrefRoot, PK_LOCKELVIN);
		AppConfig.copyInt(prefs, dstPrefRoot, srcPrefRoot, PK_COLORTEMPTYPE);
		AppConfig.copyBoolean(prefs, dstPrefRoot, srcPrefRoot, PK_PPRIMS);
		AppConfig.copyInt(prefs, dstPrefRoot, srcPrefRoot, PK_SCSPACE);
	}

    /* PrefSync interface */
    @Override
    public void syncConfig() {}		/* Nothing to sync */

    /* PrefSync interface */
    @Override
    public void restoreConfig() {
		Logd(1, "restoreConfig()");
        getConfig();		/* Update from preferences */
		setSpace();			/* Set graphical space plot */
		updateIllLocus();	/* Calculate and set illuminant locus */
		computeColorTemp();
		clntsfeat = null;	/* Flush so client primaries / ref prims get re-calculated */
		rcsfeat = null;
		// This runs last, so the saved view is applied after setSpace() has set the graph
		// parameters.
		imp_restoreInstanceState();
    }

    /* PrefSync interface */
    @Override
    public void activateConfig() {
		invalidate();		/* Redisplay */
    }

    /* Called on creation */
    private void getConfig() {
		Logd(1, "getConfig()");

		gtype = mPrefs.getInt(PK_SPACE, 0);
		// iitype keeps the user's locus choice even when it is none. itype may be replaced by the
		// last valid locus whenever a color temperature display needs one.
		itype = iitype = mPrefs.getInt(PK_LOCUS, CL.ChromLocus.IS_P);
		cttype = mPrefs.getInt(PK_COLORTEMPTYPE, CT_CCT);

		if ((cttype != CT_None) && (itype == CL.ChromLocus.IS_none))
			itype = mPrefs.getInt(PK_LOCUSLVALID, CL.ChromLocus.IS_P);
		
		ttype = mPrefs.getBoolean(PK_LOCKELVIN, true);
		pclnts = mPrefs.getBoolean(PK_PPRIMS, false);

		clntsfeat = null;

		int rcssel = mPrefs.getInt(PK_SCSPACE, CL.SCSpace.None.getSel());
		rcsprims = CL.SCSpace.fromSel(rcssel);
		rcsfeat = null;
    }

	/* Initialise with parent fragment info */
	public void init(SplitFragment frag, CMA.MeasRefs pval) {
		Logd(1, "init()");

		mFrag = frag;
		mVal = pval;
		// gman must exist before setSpace(), which is why the constructor does not call
		// setSpace().
		gman = new GraphMan(mFrag, this, getContext(), this);	/* Pass parent handlers */
		gman.setup_screen_params(18.0f);	/* Fixed 18 point text */
        setSpace();            /* Space and Illuminant locus defaults */
        updateIllLocus();
		computeColorTemp();

		gman.set_view(GraphMan.view_t.RESET, null, null);

		invalidate();
	}

	/* Update functions */
	public void updateSpace(int a_gtype) {
		Logd (1, "updateSpace(old %d, new %d)", gtype, a_gtype);
		if (a_gtype != gtype) {
			float xy_off[], xy_scale[];;
			xy_off = new float[2];
			xy_scale = new float[2];
			double xyz[] = new double[3];
			double sinp[] = {0.0, 0.5, 0.866025, 1.0,
			                 0.866025, 0.5, 0.0, -0.5,
			                 -0.866025, -1.0, -0.866025, -0.5};
			double cosp[] = {1.0, 0.866025, 0.5, 0.0,
			                 -0.5, -0.866025, -1.0, -0.866025,
			                 -0.5, -0.0, 0.5, 0.866025};
			double xyzp[][] = new double [sinp.length][3];
			double minx, maxx, miny, maxy;

			/* Compute a perimeter line around the current view center, */
			/* and convert it to the new chromaticity plot space. */
			/* Then calculate a new view to match the mapped perimeter, */
			/* so we retain approximately the same area of view. */

			boolean vvalid = gman.get_view(GraphMan.view_t.ABSSIZE, xy_off, xy_scale);

			// Chrom2XYZ depends on gtype, so the view centre and perimeter must be converted to
			// XYZ before gtype changes, and back with XYZ2Chrom only after it changes.
			xyz[0] = 1.0;
			xyz[1] = xy_off[0];
			xyz[2] = xy_off[1];
			// 12 points at 30-degree steps on an ellipse whose radius is 0.25 of the view scale.
			// The ellipse spans 0.5 × scale, so doubling its span reproduces the scale when the
			// mapping is the identity.
			for (int i = 0; i < sinp.length; i++) {
				xyzp[i][0] = 1.0;
				xyzp[i][1] = xy_off[0] + sinp[i] * 0.25 * xy_scale[0];
				xyzp[i][2] = xy_off[1] + cosp[i] * 0.25 * xy_scale[1];
			}

			/* Convert from old space to XYZ */
			Chrom2XYZ(xyz, xyz);
			for (int i = 0; i < sinp.length; i++)
				Chrom2XYZ(xyzp[i], xyzp[i]);

			gtype = a_gtype;
			SharedPreferences.Editor ed;
			ed = mPrefs.edit();
			ed.putInt(PK_SPACE, gtype);
			ed.commit();
			mApp.mConfig.prefChanged();

			setSpace();			/* Space has changed */
			updateIllLocus();	/* Locus type dependant on space */
			computeColorTemp();

			/* Convert from XYZ to new space */
			XYZ2Chrom(xyz, xyz);
			for (int i = 0; i < sinp.length; i++)
				XYZ2Chrom(xyzp[i], xyzp[i]);

			xy_off[0] = (float)xyz[1];
			xy_off[1] = (float)xyz[2];

			/* Find min and max of perimeter */
			minx = 1e6;
			maxx = -1e6;
			miny = 1e6;
			maxy = -1e6;

			for (int i = 0; i < sinp.length; i++) {
				if (xyzp[i][1] > maxx)
					maxx = xyzp[i][1];
				if (xyzp[i][1] < minx)
					minx = xyzp[i][1];
				if (xyzp[i][2] > maxy)
					maxy = xyzp[i][2];
				if (xyzp[i][2] < miny)
					miny = xyzp[i][2];
			}

			xy_scale[0] = 2.0f * (float)(maxx-minx);
			xy_scale[1] = 2.0f * (float)(maxy-miny);
	
			// The new view is applied only when the old one was valid and zoomed. Otherwise the
			// reset view from setSpace() is kept.
			if (vvalid && zoomed)
				gman.set_view(GraphMan.view_t.ABSSIZE, xy_off, xy_scale);

			clntsfeat = null;	/* Flush so client primaries / ref prims get re-calculated */
			rcsfeat = null;

			invalidate();		/* Re-display */
		}
	}

	public int getSpace() {
		return gtype;
	}

	public void updateIllLocus(int a_itype) {
		if (a_itype != itype) {
			itype = a_itype;
			iitype = a_itype;
			SharedPreferences.Editor ed;
			ed = mPrefs.edit();
			ed.putInt(PK_LOCUS, itype);
			if (itype != CL.ChromLocus.IS_none) {
				// PK_LOCUSLVALID remembers the last non-none locus so that enabling color
				// temperature later can restore it.
				ed.putInt(PK_LOCUSLVALID, itype);
			} else {	/* Turn off CT display too */
				cttype = CT_None;
				ed.putInt(PK_COLORTEMPTYPE, cttype);
			}

			ed.commit();
			mApp.mConfig.prefChanged();
			computeColorTemp();
			updateIllLocus();
			invalidate();		/* Re-display */
		}
	}

	public int getIllLocus() {
		return itype;
	}

	public void updateIllUnits(boolean a_ttype) {
		if (a_ttype != ttype) {
			ttype = a_ttype;
			SharedPreferences.Editor ed;
			ed = mPrefs.edit();
			ed.putBoolean(PK_LOCKELVIN, ttype);
			ed.commit();
			mApp.mConfig.prefChanged();
			updateIllLocus();
			invalidate();		/* Re-display */
		}
	}

	public boolean getIllUnits() {
		return ttype;
	}

	public void updateColorTempType(int a_cttype) {
		if (a_cttype != cttype) {
			cttype = a_cttype;
			// A color temperature needs a locus, so if none is set, the last valid one is used.
			// When color temperature is turned off, the user's own choice comes back.
			if (cttype != CT_None) {
				if (itype == CL.ChromLocus.IS_none)
					itype = mPrefs.getInt(PK_LOCUSLVALID, CL.ChromLocus.IS_P);
			} else {
				itype = iitype;
			}
			SharedPreferences.Editor ed;
			ed = mPrefs.edit();
			ed.putInt(PK_COLORTEMPTYPE, cttype);
			ed.commit();
			mApp.mConfig.prefChanged();
			computeColorTemp();
			updateIllLocus();
			invalidate();		/* Re-display */
		}
	}

	public int getColorTempType() {
		return cttype;
	}

	/* Called to enable/disable display of primary client values */
	public void updatePlotPrims(boolean a_pclnts) {
		Logd(1, "updatePlotPrims(old %b, new %b)", pclnts, a_pclnts);
		if (a_pclnts != pclnts) {
			pclnts = a_pclnts;
			SharedPreferences.Editor ed;
			ed = mPrefs.edit();
			ed.putBoolean(PK_PPRIMS, pclnts);
			ed.commit();
			mApp.mConfig.prefChanged();

			clntsfeat = null;	/* Flush so client primaries get re-calculated */
			invalidate();		/* Re-display */
		}
	}

	public boolean getPlotClnts() {
		return pclnts;
	}

	/* Called when one or more client primary values have changed */
	public void updatePlotPrimsVals() {
		Logd(1, "updatePlotPrimValss, enable %b", pclnts);
		if (pclnts) {	/* Only if enabled */
			clntsfeat = null;	/* Flush so client primaries get re-calculated */
			invalidate();		/* Re-display */
		}
	}

	/* Update standard color space */
	public void updateSCS(CL.SCSpace a_rcsprims) {
		if (a_rcsprims != rcsprims) {
			rcsprims = a_rcsprims;
			SharedPreferences.Editor ed;
			ed = mPrefs.edit();
			ed.putInt(PK_SCSPACE, rcsprims.getSel());
			ed.commit();
			mApp.mConfig.prefChanged();

			rcsfeat = null;	/* Flush so ref primaries get re-calculated */
			invalidate();	/* Re-display */
		}
	}

	public CL.SCSpace getSCS() {
		return rcsprims;
	}

	/* Notify that values have been updated */
	public void updateVal() {
		computeColorTemp();
		invalidate();		/* Re-display */
	}

	/* Convert XYZ value to chosen graph coordinate space */
	private void XYZ2Chrom(double out[], double in[]) {

		if (gtype == XY1931) {
			CL.XYZ2Yxy(out, in);		/* CIE 1931 xy */
		} else {
			CL.XYZ21976UCS(out, in);	/* CIE 1976 u'v' */
		}
	}

	/* Convert chosen graph coordinate space to XYZ */
	private void Chrom2XYZ(double out[], double in[]) {
		if (gtype == XY1931) {
			CL.Yxy2XYZ(out, in);		/* CIE 1931 xy */
		} else {
			CL.S1976UCS2XYZ(out, in);	/* CIE 1976 u'v' */
		}
	}

	/* Convert Yxy value to chosen graph coordinate space */
	private void Yxy2Chrom(double out[], double in[]) {

		if (gtype == XY1931) {
			out[0] = in[0];		/* Y */
			out[1] = in[1];		/* x */
			out[2] = in[2];		/* y */
		} else {
			CL.Yxy2XYZ(out, in);			/* Convert to XYZ */
			CL.XYZ21976UCS(out, out);	/* CIE 1976 u'v' */
		}
	}

	/* Compute displayed color temperature */
	private void computeColorTemp() {
		if (mVal != null
		 && mVal.meas.XYZ_v
		 && cttype != CT_None
		 && itype != CL.ChromLocus.IS_none) {
			// The D-locus temperature type is used only for IS_D, and every other locus uses the P
			// type. The final argument selects the virtual response CT.
			CL.XYZ2cct(m_ctxyz,
				(itype == CL.ChromLocus.IS_D ? CL.icxIT_Dtemp : CL.icxIT_Ptemp),
				otype, mVal.meas.XYZ,
				cttype == CT_VCT);

			m_ctvalid = true;
		} else
			m_ctvalid = false;
	}

	/* Setup spectrum locus, picking rendering space and computing ranges */
	private void setSpace() {
		Logd(2, "setSpace, gtype %d, itype %d, ttype %b", gtype, itype, ttype);

		float min_x, max_x, min_y, max_y;
		min_y = -0.1f;
		min_x = -0.1f;
		if (gtype == XY1931) {
			max_x = 0.80f;
			max_y = 0.90f;
		} else {
			max_x = 0.70f;
			max_y = 0.70f;
		}

		// Aspect ratio is 1.0/0.9 ≈ 1.11 for xy and 0.8/0.8 = 1 for u'v'.
		gman.setup_graph_params(min_x, max_x, min_y, max_y,
			 (max_y-min_y)/(max_x-min_x), false, true);

		spl_loc = new CL.ChromLocus(CL.ChromLocus.IS_sp, otype, gtype);

		for (int j = 0; j < 4; j++) {
			spl_thread[j] = new setup_seg_thread();
			spl_seg[j] = new GraphMan.Feature();
		}

		spl_loc.range(spl_wlrange, spl_drange);
		Logd(3, "spl wl range = %f - %f", spl_wlrange[0], spl_wlrange[1]);

		/* Construct line segment joining the two ends of the spectrum locus */
		spl_pseg = new GraphMan.Feature();
		double xy[] = new double[2];

		spl_pseg.line_points = new float[2*2];

		spl_loc.xy(xy, null, null, spl_wlrange[0]);
		spl_pseg.line_points[0] = (float)xy[0];
		spl_pseg.line_points[1] = (float)xy[1];
		Logd(3, "wl %f got xy %f %f", spl_wlrange[0], xy[0], xy[1]);

		spl_loc.xy(xy, null, null, spl_wlrange[1]);
		spl_pseg.line_points[2] = (float)xy[0];
		spl_pseg.line_points[3] = (float)xy[1];
		Logd(3, "wl %f got xy %f %f", spl_wlrange[1], xy[0], xy[1]);

		spl_pseg.line_no = 2*2;
		spl_pseg.line_width = 1.0f;
		spl_pseg.line_type = GraphMan.lineType.SOLID;
		spl_pseg.line_color = 0x909010;	/* Olive */

		updateIllLocus();
	}

	/* Update il_loc and il_seg objects based on choosen itype */
	private void updateIllLocus() {

		if (itype != CL.ChromLocus.IS_none) {
			il_loc = new CL.ChromLocus(itype, otype, gtype);

			for (int j = 0; j < 4; j++) {
				il_thread[j] = new setup_seg_thread();
				il_seg[j] = new GraphMan.Feature();
			}

			il_loc.range(il_wlrange, il_drange);
			Logd(3, "il_loc wl range = %f - %f", il_wlrange[0], il_wlrange[0]);

			// Inverting swaps the ends, so the low Kelvin value comes from the high end. A range
			// of 100 to 500 gives 2000 to 10000.
			il_krange[0] = 1e6/(il_wlrange[1]);
			il_krange[1] = 1e6/(il_wlrange[0]);
		}
	}

	/* Implement ViewReset interface */
	/* Called when the view has been reset to defaults */
	@Override
	public void viewReset() {
		Logd(1, "viewReset()");
		zoomed = false;
	}

	/* Implement ViewReset interface */
	/* Called when the view has been zoomed in or out */
	@Override
	public void viewZoom() {
		Logd(1, "viewZoom()");
		zoomed = true;
	}

	/* Implement ViewReset interface */
	/* Called when the view has been scrolled */
	@Override
	public void viewScroll() {
		Logd(1, "viewScroll()");
		zoomed = true;
	}

	/* Draw the Chromaticity Plot */
	@Override
	protected void onDraw(Canvas canvas) {
		Logd(6, "onDraw");

		/* Get clip rectangle */
		RectF gc = gman.getGraphClip();
		gman.onDraw(canvas);
		float tsize = 18.0f;		// Fixed 18 point text

		int spl_nsegs, il_nsegs;

		/* Plot background spectral locus */
		spl_nsegs = spl_loc.segments(spl_wlsegs, spl_wldists, gc);
		for (int j = 0; j < spl_nsegs; j++) {
			spl_thread[j].set_parms(spl_seg[j], spl_loc,
				spl_wlrange, spl_drange,
			    spl_wlsegs, spl_wldists, spl_nsegs, j);
			// run() is called directly, so segments are built one after another before the joins.
			spl_thread[j].run();
		}

		/* Plot Ill locus */
		il_nsegs = 0;
		if (itype != CL.ChromLocus.IS_none)
			il_nsegs = il_loc.segments(il_wlsegs, il_wldists, gc);

		for (int j = 0; j < il_nsegs; j++) {
			il_thread[j].set_parms(il_seg[j], il_loc,
				il_wlrange, il_drange,
			    il_wlsegs, il_wldists, il_nsegs, j);
			il_thread[j].run();
		}

		/* Join the threads */
		for (int j = 0; j < spl_nsegs; j++)
			spl_thread[j].really_join();
		for (int j = 0; j < il_nsegs; j++)
			il_thread[j].really_join();

		/* Finish off outer segments */
		for (int j = 0; j < spl_nsegs; j++)
			gman.drawFeature(canvas, spl_seg[j]);
		/* Now draw the line joining the spectrum locus ends */
		gman.drawFeature(canvas, spl_pseg);

		/* Finish off il segments */
		for (int j = 0; j < il_nsegs; j++)
			gman.drawFeature(canvas, il_seg[j]);

		/*
		 * Create the features for the client primary and ref gamut values,
		 * and plot them. These all depend/cache the values of pclnts & rcsprims.
		 */

		if (pclnts) {

			Logd(6, "Plot primaries is enabled");

			if (clntsfeat == null) {
				double Yxy[];
				int nclnts;

				Yxy = new double[3];
				clntsfeat = new GraphMan.Feature();
				clntsfeat.line_points = new float[2 * CMA.ValSrc.plength];
				nclnts = 0;	/* Total number of valid primary points */

				/* Loop through valid value points */
				for (int i = CMA.ValSrc.pstart; i < CMA.ValSrc.pend; i++) {
					if (mVal.clnts[i].isValid()) {

						XYZ2Chrom(Yxy, mVal.clnts[i].XYZ);

						clntsfeat.labels.add(new GraphMan.Label(
						            (float)Yxy[1], (float)Yxy[2],
						            GraphMan.mark_t.SQUARE,
						            CMA.ValSrc.get(i).toLetter(), GraphMan.anch_t.BACK,
						            tsize, 1.0f, 0.0f,
									CL.XYZ2rgbd(mVal.clnts[i].XYZ, 0.0)));

						/* White and Black prefs never count for primaries line */
						CMA.ValSrc ty = CMA.ValSrc.get(i);
						if (ty == CMA.ValSrc.WPREF
							|| ty == CMA.ValSrc.KPREF) {
							continue;
						}
						clntsfeat.line_points[nclnts * 2 + 0] = (float)Yxy[1];	/* x */
						clntsfeat.line_points[nclnts * 2 + 1] = (float)Yxy[2];	/* y */
						nclnts++;
					}
				}
				// With fewer than 3 points no outline is drawn, but the point labels are still
				// kept.
				if (nclnts >= 3) {	/* third point required for valid area */
					/* Add first point again to make a loop */
					clntsfeat.line_points[nclnts * 2 + 0] = clntsfeat.line_points[0];
					clntsfeat.line_points[nclnts * 2 + 1] = clntsfeat.line_points[1];

					clntsfeat.line_no = nclnts * 2 + 2;
					clntsfeat.line_width = 1.0f;
					clntsfeat.line_type = GraphMan.lineType.SOLID;
					clntsfeat.line_color = 0x80f070;	/* Med Green */
				} else {
					clntsfeat.line_points = null;
					clntsfeat.line_no = 0;
				}
				Logd(6, "Created primaries features with %d points and %d labels",
				      clntsfeat.line_no, clntsfeat.labels.size());
			}
			Logd(6, "Drawing primaries features with %d points and %d labels",
			      clntsfeat.line_no, clntsfeat.labels.size());
			gman.drawFeature(canvas, clntsfeat);
		}

		/* Draw standard reference primaries and white point */
		if (rcsprims != null && rcsprims != CL.SCSpace.None) {
			Logd(6, "Plot reference gamuts is enabled");

			if (rcsfeat == null) {
				double primsYxy[][] =  rcsprims.getYxy();
				double secYxy[][] =  rcsprims.getsYxy();
				double Yxy[];

				Yxy = new double[3];
				rcsfeat = new GraphMan.Feature();
				// This holds 3 primaries plus the closing point, which is 4 points or 8 floats.
				// getYxy() must supply a 4th row for the white point, and getsYxy() must supply 3
				// rows.
				rcsfeat.line_points = new float[2*4];

				int i = 0;
				/* Add primary triangle */
				for (i = 0; i < 3; i++) {
					Yxy2Chrom(Yxy, primsYxy[i]);
					rcsfeat.line_points[i*2 + 0] = (float)Yxy[1];	/* x */
					rcsfeat.line_points[i*2 + 1] = (float)Yxy[2];	/* y */

					rcsfeat.labels.add(new GraphMan.Label(
						    (float)Yxy[1], (float)Yxy[2],
					        GraphMan.mark_t.CIRCLE, null, GraphMan.anch_t.FRONT,
					        tsize, 1.0f, 0.0f,
							CL.Yxy2rgbd(primsYxy[i], 0.0)));

					/* Add secondary */
					Yxy2Chrom(Yxy, secYxy[i]);
					rcsfeat.labels.add(new GraphMan.Label(
						    (float)Yxy[1], (float)Yxy[2],
					        GraphMan.mark_t.CIRCLE, null, GraphMan.anch_t.FRONT,
					        tsize, 1.0f, 0.0f,
							CL.Yxy2rgbd(secYxy[i], 0.0)));
				}
				rcsfeat.line_points[i*2 + 0] = rcsfeat.line_points[0];	/* Close loop */
				rcsfeat.line_points[i*2 + 1] = rcsfeat.line_points[1];

				rcsfeat.line_no = 2*4;
				rcsfeat.line_width = 1.0f;
				rcsfeat.line_type = GraphMan.lineType.SOLID;
				rcsfeat.line_color = 0x10a0a0;	/* Dark Cyan */

				/* Add white */
				Yxy2Chrom(Yxy, primsYxy[3]);		/* Last one is white */

				rcsfeat.labels.add(new GraphMan.Label(
					    (float)Yxy[1], (float)Yxy[2],
				        GraphMan.mark_t.CIRCLE, null, GraphMan.anch_t.FRONT,
				        tsize, 1.0f, 0.0f,
						CL.Yxy2rgbd(primsYxy[3], 0.0)));

				Logd(6, "Created ref gamut features with %d points and %d labels",
				      rcsfeat.line_no, rcsfeat.labels.size());
			}

			Logd(6, "Drawing ref gamut features with %d points and %d labels",
			      rcsfeat.line_no, rcsfeat.labels.size());
			gman.drawFeature(canvas, rcsfeat);
		}

		/* Draw a dotted line from measured value to its color temperature point */
		if (m_ctvalid) {
			double Yxy[][] = new double[3][3];
			float wh_unit[] = new float[2];

			XYZ2Chrom(Yxy[0], mVal.meas.XYZ);
			XYZ2Chrom(Yxy[1], m_ctxyz);
			gman.get_text_unit(wh_unit);
			Logd(4, "dotted line from %f %f to %f %f", Yxy[0][1], Yxy[0][2], Yxy[1][1], Yxy[1][2]);
			Logd(4, "Unit w h = %f %f", wh_unit[0], wh_unit[1]);

			// The direction runs from the color temperature point to the measurement. The line
			// overshoots the measurement by +d and the color temperature point by -d.
			Yxy[2][1] = Yxy[0][1] - Yxy[1][1];
			Yxy[2][2] = Yxy[0][2] - Yxy[1][2];

			double len = Math.sqrt(Yxy[2][1] * Yxy[2][1] + Yxy[2][2] * Yxy[2][2]);

			/* If they are on top of each other, just draw a fixed diagonal */
			if (Math.abs(len) < 1e-12) {
				// 1.06065 is 1.5/√2, so a fixed diagonal one and a half text units long is drawn
				// when the two points coincide.
				Yxy[2][1] = -1.06065 * Math.sqrt(wh_unit[0] * wh_unit[1]);
				Yxy[2][2] = -Yxy[2][1];
			} else { 
				/* Extend each end by 1.5 text units */
				len = 1.5 * Math.sqrt(wh_unit[0] * wh_unit[1])/len;
	
				Yxy[2][1] *= len;
				Yxy[2][2] *= len;
			}

			ctfeat.line_points[0] = (float)(Yxy[0][1] + Yxy[2][1]);	/* x */
			ctfeat.line_points[1] = (float)(Yxy[0][2] + Yxy[2][2]);	/* y */
			ctfeat.line_points[2] = (float)(Yxy[1][1] - Yxy[2][1]);	/* x */
			ctfeat.line_points[3] = (float)(Yxy[1][2] - Yxy[2][2]);	/* y */
			ctfeat.line_no = 2 * 2;
			ctfeat.line_width = 1.0f;
			ctfeat.line_type = GraphMan.lineType.DOTTED;
			ctfeat.line_color = 0x10ff10;	/* Green */

			gman.drawFeature(canvas, ctfeat);
		}

		// feat is reused between draws, so old labels must be cleared before the points are added
		// again.
		feat.labels.clear();
		/* Draw Ref / Meas points and labels */
		if (mVal != null && mVal.ref.XYZ_v) {
			double Yxy[];
			Yxy = new double[3];
			XYZ2Chrom(Yxy, mVal.ref.XYZ);
			feat.labels.add(new GraphMan.Label(
						    (float)Yxy[1], (float)Yxy[2],
						    GraphMan.mark_t.UTRIANG, "Ref.", GraphMan.anch_t.BACK,
						    tsize, 1.0f, 0.0f,
							0xff10ff10));	/* Green */
		}
		if (mVal != null && mVal.meas.XYZ_v) {
			double Yxy[];
			Yxy = new double[3];
			XYZ2Chrom(Yxy, mVal.meas.XYZ);
			feat.labels.add(new GraphMan.Label(
							(float)Yxy[1], (float)Yxy[2],
							GraphMan.mark_t.TRIANG, "Meas.", GraphMan.anch_t.FRONT,
							tsize, 1.0f, 0.0f,
							0xffffffff));	/* White */
		}
		gman.drawFeature(canvas, feat);

		gman.onDrawDone(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        return gman.onTouchEvent(event);
	}


	/**
	 * Holds the arguments for one setup_chl_seg() call, covering segment six of nsegs.
	 */
	private class setup_seg_thread extends Thread {
		private GraphMan.Feature segf;
		private CL.ChromLocus chloc;
		private double[] wlrange;
		private double[] drange;
		private double[] wlsegs;
		private double[] wldists;
		private int nsegs;
		private int six;

		public void set_parms(GraphMan.Feature isegf, CL.ChromLocus ichloc,
		      double[] iwlrange, double[] idrange,
		      double[] iwlsegs, double[] iwldists,
			  int insegs, int isix) {
			segf = isegf;
			chloc = ichloc;
			wlrange = iwlrange;
			drange = idrange;
			wlsegs = iwlsegs;
			wldists = iwldists;
			nsegs = insegs;
			six = isix;
		}

		@Override
		public void run() {
			ChromPlot.this.setup_chl_seg(segf, chloc, wlrange, drange,
		         wlsegs, wldists, nsegs, six);
		}

		public void really_join() {
			try {
				join();
			} catch(InterruptedException e) {}
		}
	}

	/* Setup and draw the locus segments, in a single threaded way. */
	protected void setup_draw_chl(Canvas canvas, CL.ChromLocus chloc, double[] wlrange, double[] drange) {
		int nsegs;

		/* Get clip rectangle */
		RectF gc = gman.getGraphClip();
		// The spectrum locus scratch arrays and spl_seg[0] are reused here, and each segment is
		// drawn before the next one overwrites it.
		nsegs = chloc.segments(spl_wlsegs, spl_wldists, gc);
		for(int j = 0; j < nsegs; j++) {
			setup_chl_seg(spl_seg[0], chloc, wlrange, drange,
		         spl_wlsegs, spl_wldists, nsegs, j);
			/* And draw immediately */
			gman.drawFeature(canvas, spl_seg[0]);
		}
	}


	/*
	 * Update a ChromPlot locus segment.
	 */
	protected void setup_chl_seg(GraphMan.Feature segf, CL.ChromLocus chloc,
	        double[] wlrange, double[] drange,
	        double[] wlsegs, double[] wldists,
		    int nsegs, int six) {

		float pnts[] = new float[4];
		double xy[] = new double[2];
		double xy_n[] = new double[2];
		Matrix g2l2l = gman.getG2l2l();
		double tperss;
		boolean isill = chloc.isill();
		float tsize = 18.0f;		// Fixed 18 point text
		CL.ChromLocus chlocK;
		double wlkdist0, wlkdist1;

		// Label positions and text come from chlocK, while the curve points below are still taken
		// from chloc.
		if (isill && ttype) {	/* Kelvin locus display */
			chlocK = new CL.ChromLocusK(chloc);
			double wlk0, wlk1;
			// Segment ends are swapped as well as inverted so that wlk0 stays the smaller value.
			// For example, mired 250 to 200 becomes 4000 K to 5000 K.
			wlk0 = 1e6/wlsegs[six * 2 + 1];
			wlk1 = 1e6/wlsegs[six * 2 + 0];
			// The Kelvin scale runs opposite to mired, so the segment's distance range is mirrored
			// within drange. With drange = {0, 10} and a segment spanning distance 2 to 5, the
			// Kelvin span becomes 5 to 8.
			wlkdist0 = drange[0] + drange[1] - wldists[six * 2 + 1];
			wlkdist1 = drange[0] + drange[1] - wldists[six * 2 + 0];
		} else  {			/* wavelength / distance */
			chlocK = chloc;
			double wlk0, wlk1;
			wlk0 = wlsegs[six * 2 + 0];
			wlk1 = wlsegs[six * 2 + 1];
			wlkdist0 = wldists[six * 2 + 0];
			wlkdist1 = wldists[six * 2 + 1];
		}

		/* Slightly smaller text for Ill locus */
		if (isill)
			tsize *= 0.900f;

		int nlocp;
		if (isill) {	/* crude aproximation */
			// With the arrays sized for 4 segments, this gives at least 12 points per segment for
			// an illuminant locus and 37 for the spectrum locus.
			nlocp = 50/nsegs;
		} else {
			nlocp = 150/nsegs;
		}

		/* Init. the line feature */
		/* Number of locus wl entries to plot per segment */
		segf.line_points = new float[nlocp * 2];

		Logd(7, "####################################################");
		Logd(7, "Seg %d, wl %f - %f, dist %f - %f",
		     six, wlsegs[six * 2 + 0], wlsegs[six * 2 + 1],
		     wldists[six * 2 + 0], wldists[six * 2 + 1]);

		/* Map the segment's distance range to the screen */
		pnts[0] = (float)wldists[six * 2 + 0];
		pnts[1] = (float)wldists[six * 2 + 0];
		pnts[2] = (float)wldists[six * 2 + 1];
		pnts[3] = (float)wldists[six * 2 + 1];
		g2l2l.mapPoints(pnts);
		pnts[2] -= pnts[0];
		pnts[3] -= pnts[1];

		/* Screen size of the segment's distance range */
		double scale = Math.sqrt(0.5 * (pnts[2] * pnts[2] + pnts[3] * pnts[3])); 
		Logd(7, "Seg %d, scale %f", six, scale);

		int ii = 0;

		/* Start the line feature */
		for (int i = ii; i < nlocp; i++) {
			// Linear interpolation from the segment start at i = 0 to its end at i = nlocp-1.
			double wl = (wlsegs[six * 2 + 1] - wlsegs[six * 2 + 0])*i/(nlocp-1.0) + wlsegs[six * 2 + 0];

			// Odd-indexed points are skipped except the last one and those within 20 nm of 517 nm.
			// ii counts floats, so line_no is twice the number of points kept.
			if (!isill && Math.abs(wl - 517) > 20
			 && ((i & 1) != 0) && i < (nlocp - 1)) {
				continue;		/* Skip every other point, unless ends or near 517nm */
			}

			chloc.xy(xy, null, null, wl);
			segf.line_points[ii++] = (float)xy[0];
			segf.line_points[ii++] = (float)xy[1];
		}

		segf.line_no = ii;
		segf.line_width = 1.0f;
		segf.line_type = GraphMan.lineType.SOLID;
		segf.line_color = 0xb0b010;	/* Dark Yellow */

		/*
		 * Now work out text markers.
		 *  Preferrably on nice, even wavelengths.
		 */
		if (isill)
			tperss = 5.55;		/* Default ticks per screen size */
		else
			tperss = 5.0;		/* Default ticks per screen size */

		double nticks = scale * tperss;
		// With at least 2.5 ticks, fd is never more than the span divided by 1.5. For example, a
		// span of 0.6 gives fd 0.4.
		if (nticks < 2.5)
			nticks = 2.5;

		double fd = (wlkdist1 - wlkdist0)/(nticks-1.0);		/* Ideal distance between ticks */
		Logd(7, "Seg %d, nticks %f, ideal dist fd %f", six, nticks, fd);

		/* x values of tick results from chloc.dist() */
		double qx1 = 1.0, qx2 = 1.0;
		double ary1[] = new double[1];;
		double prop1 = 1.0;
		double prop2;
	
		boolean done1 = false, done2 = false;

		/* First sub-results */
		double qwl1, qwl2;

		/* Minimum spacing as a fraction of the tick distance */
		final double min_spc = 0.15;

		int i1, i2;
		double tx1, tx2;

		/* x values to be passed to chloc.dist() */
		tx1 = wlkdist0 - min_spc * fd;
		tx2 = wlkdist0 - min_spc * (fd * 0.5);

		double fd2;
		int nfr;

		fd2 = fd * 0.5;		/* Reduced fd */
		nfr = -1;			/* Not yet set format digits */

		double rgb[] = new double[3];

		segf.labels.clear();
		String lab = new String();
		GraphMan.anch_t anch;
		i1 = i2 = 0;
		// These start values differ from each other, so the aliasing test qwl2 == qwl1 cannot
		// match before any tick has been placed.
		qwl1 = -2e9;
		qwl2 = -1e9;

		// Two tick generations are interleaved. The 1st uses spacing fd and its labels are drawn
		// at full strength. The 2nd uses half that spacing, and its labels get a weight prop2 that
		// shrinks as the nice step outgrows the available span.
		while (tx1 < wlkdist1 || tx2 < wlkdist1) {	/* Generate markers */

			/* 1st generation */
			if (tx1 < wlkdist1) {
				double twl, wl0, wl1;
				double dwl;

				Logd(7, "%d:1 targ dist %f, fd %f", i1, tx1, fd);

				/* Working range being considered */
				wl0 = (tx1 + min_spc * fd);
				chlocK.wl(ary1, wl0);
				wl0 = ary1[0];
				twl = wl0;
				// wl0 is kept just past the previous tick so that a new tick never repeats or goes
				// behind it.
				if (wl0 < qwl1) {
					wl0 = qwl1 + 1e-5;
					twl = wl0;
				}
	
				wl1 = (tx1 + (1.0 + min_spc) * fd);
				// A leftover span under 0.2 of the tick distance is merged into this step and ends
				// the generation, so no tiny final interval is produced.
				if ((drange[1] - wl1) < (0.2 * fd)) {
					wl1 = drange[1];
					done1 = true;
				}
				chlocK.wl(ary1, wl1);
				wl1 = ary1[0];
				dwl = wl1 - wl0;
				Logd(7, "%d:1 wl0 %f, wl1 %f, dwl %f, wl0 %f", i1, wl0, wl1, dwl, wl0);

				double nn0;
				nn0 = GraphMan.nicenum_le(dwl);
				if (nfr < 0) {
					// The format digits are set only once here. For nn0 0.5, log10(0.25) floors to
					// -1, giving "%.1f". For nn0 10, log10(5) floors to 0, giving "%.0f".
					nfr = (int)-Math.floor(Math.log10(0.5 * nn0));
					if (nfr < 0)
						nfr = 0;
				}

				// prop1 is clamped below to the range 0 to 1 and then used as the label weight
				// passed to CL.irgb.
				prop1 = 1.0 - (2.0*nn0 - dwl)/dwl;

				// The tick is snapped to a multiple of nn0 and then pulled into [wl0, wl1]. For
				// example, twl 523.4 with nn0 10 snaps to 520, which is below wl0 = 523.4, so it
				// becomes 530.
				qwl1 = Math.floor(twl/nn0) * nn0;
				if (qwl1 > wl1)
					qwl1 -= nn0;
				if (qwl1 < wl0)
					qwl1 += nn0;

				chlocK.dist(ary1, qwl1);
				qx1 = ary1[0];

				if (prop1 < 0.0)
					prop1 = 0.0;
				else if (prop1 > 1.0)
					prop1 = 1.0;
				Logd(7, "%d:1, ### Created: qwl1 %f, prop1 %f", i1, qwl1, prop1);
			}

			/* 2nd generation */
			while (tx2 < wlkdist1 && !(tx1 < wlkdist1 && qwl2 >= qwl1)) {
				double twl, wl0, wl1;
				double dwl;
				double px2 = tx2;

				Logd(7, "%d:2 targ dist %f, (end %f), fd2 %f", i2, tx2, wlkdist1, fd2);

				/* Working range being considered */
				wl0 = (tx2 + min_spc * fd2);
				if (wl0 >= drange[1])		/* chloc.wl() returns range limit */
					done2 = true;
				chlocK.wl(ary1, wl0);
				wl0 = ary1[0];
				twl = wl0;
				if (wl0 < qwl2) {
					wl0 = qwl2 + 1e-5;
					twl = wl0;
				}

				wl1 = (tx2 + (1.0 + min_spc) * fd2);
				if ((drange[1] - wl1) < (0.2 * fd2)) {
					wl1 = drange[1];
					done2 = true;
				}
				chlocK.wl(ary1, wl1);
				wl1 = ary1[0];
				dwl = wl1 - wl0;
				Logd(7, "%d:2 wl0 %f, wl1 %f, dwl %f, wl0 %f", i2, wl0, wl1, dwl, wl0);

				double nn0;

				nn0 = GraphMan.nicenum_le(dwl);
				// Unlike the 1st generation, this recomputes nfr on every pass. The 1st-generation
				// label formatted below uses whatever nfr was set last.
				nfr = (int)-Math.floor(Math.log10(nn0));
				if (nfr < 0)
					nfr = 0;

				prop2 = (2.0 * nn0 - dwl)/nn0;

				qwl2 = Math.floor(twl/nn0) * nn0;
				if (qwl2 > wl1)
					qwl2 -= nn0;
				if (qwl2 < wl0)
					qwl2 += nn0;

				chlocK.dist(ary1, qwl2);
				qx2 = ary1[0];

				if (prop2 < 0.0)
					prop2 = 0.0;
				else if (prop2 > 1.0)
					prop2 = 1.0;
				Logd(7, "%d:2, ### Created: qwl2 %f, prop2 %f", i2, qwl2, prop2);

				boolean doit = true;

				/* If second segment is aliased with first, skip it. */
				if (qwl2 == qwl1)
					doit = false;
	
				if (doit) {
					/* Create 2nd segment label info */
					chlocK.xy(xy, xy_n, rgb, qwl2);
					String fmt = String.format("%%.%df", nfr);
					lab = String.format(fmt, qwl2);
				
					if (isill) {
						anch = GraphMan.anch_t.FRONT;
						// The normal is flipped so that its x is never negative, and the anchor is
						// flipped to match so the label stays on the same side of the locus.
						if (xy_n[0] < 0.0) {
							anch = GraphMan.anch_t.BACK;
							xy_n[0] = -xy_n[0];
							xy_n[1] = -xy_n[1];
						}
					} else {
						anch = GraphMan.anch_t.BACK;
						if (xy_n[0] < 0.0) {
							anch = GraphMan.anch_t.FRONT;
							xy_n[0] = -xy_n[0];
							xy_n[1] = -xy_n[1];
						}
					}
					Logd(7, " *** out i2 %d qwl2 %f prop2 %f", i2, qwl2, prop2);
					GraphMan.Label la = new GraphMan.Label((float)xy[0], (float)xy[1], GraphMan.mark_t.NONE,
					                             lab, anch, tsize, (float)xy_n[0], (float)xy_n[1],
					                            CL.irgb(prop2, rgb[0], rgb[1], rgb[2]));
					segf.labels.add(la);
				}

				/* Set next location */
				if (done2)
					tx2 = wlkdist1;
				else
					tx2 = qx2;
				// A minimum step of 0.1 of the tick distance guarantees that the loop ends even
				// when dist() does not move forward.
				if (tx2 < (px2 + 0.1 * fd2)) {
					Logd(7, " forcing tx2 advance");
					tx2 = (px2 + 0.1 * fd2);
				}

				i2++;	/* output increment */
			}
	
			/* 1st generation */
			if (tx1 < wlkdist1) {
				double px1 = tx1;

				/* If aliased with the 2nd generation label, */
				/* use the full proportion */
				if (qwl2 == qwl1)
					prop1 = 1.0;

				chlocK.xy(xy, xy_n, rgb, qwl1);
				String fmt = String.format("%%.%df", nfr);
				lab = String.format(fmt, qwl1);
			
				if (isill) {
					anch = GraphMan.anch_t.FRONT;
					if (xy_n[0] < 0.0) {
						anch = GraphMan.anch_t.BACK;
						xy_n[0] = -xy_n[0];
						xy_n[1] = -xy_n[1];
					}
				} else {
					anch = GraphMan.anch_t.BACK;
					if (xy_n[0] < 0.0) {
						anch = GraphMan.anch_t.FRONT;
						xy_n[0] = -xy_n[0];
						xy_n[1] = -xy_n[1];
					}
				}
				Logd(7, " *** out i1 %d wl1 %f prop1 %f", i1, qwl1, prop1);
				GraphMan.Label la = new GraphMan.Label((float)xy[0], (float)xy[1], GraphMan.mark_t.NONE,
				                             lab, anch, tsize, (float)xy_n[0], (float)xy_n[1],
				                            CL.irgb(prop1, rgb[0], rgb[1], rgb[2]));
				segf.labels.add(la);

				/* Set next location */
				if (done1)
					tx1 = wlkdist1;
				else
					tx1 = qx1;
				// A minimum step of 0.1 fd guarantees that the outer loop ends.
				if (tx1 < (px1 + 0.1 * fd)) {
					Logd(7, " forcing tx1 advance");
					tx1 = (px1 + 0.1 * fd);
				}

				i1++;	/* output increment */
			}
		}
	}
}
