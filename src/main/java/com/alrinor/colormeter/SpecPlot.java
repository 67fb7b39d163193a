package com.alrinor.colormeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/*
	Spectrum line graph view. Use graph manager.
*/

public class SpecPlot extends View implements PrefSync, GraphMan.ViewReset {
	private static final String TAG = "SpecPlot";
	private static final int loglev = 0;
	private static final void Logd(int lev, String msgFormat, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	// Preferenace cross sync prefixes :-
	private static final String PK_PREFIX = "SpecPlot_";	// Keys are prefixed with this
	private static final String PK_ENABLE = "_enable";

	CMA.MeasRefs mVal = null;	// reference to all measurement values set from SplitFragment
	private SplitFragment mFrag;		// Containing fragment
	private float[][] mValPList;		// Plot lists for each value source
	private boolean mValEn[];			// Parallel enable flags for each value source

	private float min_x,max_x,min_y,max_y;		// Overall bounds for user view (from gman)
	private float gmin_x,gmax_x,gmin_y,gmax_y;	// Bounds for just the current graph
	private boolean zoomed = false;			// Cleared if we are back to fit view
	private boolean scrolled = false;		// Cleared if we are back to the fit view

	private GraphMan gman;

	private ColorMeterActivity mAct;
	private CMA mApp;
	private AppConfig mConf;
	private SharedPreferences mPrefs;

	public SpecPlot(Context context) {
		super(context);
		construct(context);
	}

	public SpecPlot(Context context, AttributeSet attrs) {
		super(context, attrs);
		construct(context);
	}

	public SpecPlot(Context context, AttributeSet attrs, int defStyle) { 
		super(context, attrs, defStyle);
		construct(context);
	}

	private void construct(Context context) {
		Logd(2,"SpecPlot()");
		setDrawingCacheEnabled(false);
		mAct = (ColorMeterActivity)context;
		mApp = (CMA)mAct.getApplication();
		mConf = mApp.mConfig;
		mPrefs = mAct.getSharedPreferences(mApp.mConfig.aoPrefRoot, Context.MODE_PRIVATE);

		mValPList = new float[CMA.ValSrc.length][];
		mValEn = new boolean[CMA.ValSrc.length];
		// getConfig overwrites MREF and sources pstart to pend-1 from prefs; every other entry
		// keeps this default.
		mValEn[CMA.ValSrc.MEAS.o()] = true;	// Enable measurement only by default

		getConfig();	// Override with default or prefs
	}

	// Schedule adjust the scaling
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// gman is created in init, so init must run before the first layout.
		gman.reset_layout();
	}


	////// Attach/detach handling :

	@Override
	public void onAttachedToWindow() {
		// Pref sync callbacks are received only while the view is attached.
		mApp.mConfig.registerPrefSync(this);
	}

	@Override
	public void onDetachedFromWindow() {
		mApp.mConfig.deregisterPrefSync(this);
	}

	public void saveInstanceState(Bundle savedInstanceState) {
		float xy_off[] = new float[2];
		float xy_scale[] = new float[2];
		Logd(2,"saveInstanceState scrolled %b, zoomed %b",scrolled,zoomed);
		savedInstanceState.putBoolean("scrolled", scrolled);
		savedInstanceState.putBoolean("zoomed", zoomed);
		savedInstanceState.putFloat("min_x", min_x);
		savedInstanceState.putFloat("min_y", min_y);
		savedInstanceState.putFloat("max_x", max_x);
		savedInstanceState.putFloat("max_y", max_y);
		// Offsets are saved only for a zoomed or scrolled view whose get_view succeeded.
		// "offscalevalid" marks that they exist.
		if (gman != null && (zoomed || scrolled)) {
			if (gman.get_view(zoomed ? GraphMan.view_t.ABSSIZE : GraphMan.view_t.RELSIZE, xy_off, xy_scale)) {
				savedInstanceState.putBoolean("offscalevalid", true);
				savedInstanceState.putFloat("x_off", xy_off[0]);
				savedInstanceState.putFloat("y_off", xy_off[1]);
				savedInstanceState.putFloat("x_scale", xy_scale[0]);
				savedInstanceState.putFloat("y_scale", xy_scale[1]);
				Logd(2,"saveInstanceState off %f %f, scale %f %f",
				    xy_off[0],xy_off[1], xy_scale[0],xy_scale[1]);
			}
		}
	}

	public void restoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			float xy_off[] = new float[2];
			float xy_scale[] = new float[2];
			scrolled = savedInstanceState.getBoolean("scrolled", false);
			zoomed = savedInstanceState.getBoolean("zoomed", false);
			Logd(2,"restoreInstanceState scrolled %b, zoomed %b",scrolled,zoomed);
			min_x = savedInstanceState.getFloat("min_x", min_x);
			min_y = savedInstanceState.getFloat("min_y", min_y);
			max_x = savedInstanceState.getFloat("max_x", max_x);
			max_y = savedInstanceState.getFloat("max_y", max_y);
			// The view is applied only once init has created gman; otherwise just the flags and
			// bounds are restored.
			if (gman != null && (zoomed || scrolled)) {
				if (savedInstanceState.getBoolean("offscalevalid", false)) {
					xy_off[0] = savedInstanceState.getFloat("x_off", 0.0f);
					xy_off[1] = savedInstanceState.getFloat("y_off", 0.0f);
					xy_scale[0] = savedInstanceState.getFloat("x_scale", 100.0f);
					xy_scale[1] = savedInstanceState.getFloat("y_scale", 100.0f);
					Logd(2,"restoreInstanceState off %f %f, scale %f %f",
				    	xy_off[0],xy_off[1], xy_scale[0],xy_scale[1]);
					gman.set_view(zoomed ? GraphMan.view_t.ABSSIZE : GraphMan.view_t.RELSIZE, xy_off, xy_scale);
				}
			}
		}
	}


	////// App config save/restore handling ///////////

	// Remove the SpecPlot plot enable settings
	public static void clearConfig(SharedPreferences prefs) {
		SharedPreferences.Editor ed = prefs.edit();

		// Must cover the same keys as getConfig and copyConfig: MREF plus sources pstart to
		// pend-1.
		ed.remove(PK_PREFIX + CMA.ValSrc.MREF.getId() + PK_ENABLE);
		for (int j = CMA.ValSrc.pstart; j < CMA.ValSrc.pend; j++) {
			ed.remove(PK_PREFIX + CMA.ValSrc.get(j).getId() + PK_ENABLE);
		}
		ed.commit();
	}

	// Copy the SpecPlot plot enable settings
	public static void copyConfig(SharedPreferences prefs, String dst, String src) {
		AppConfig.copyBoolean(prefs, dst, src, PK_PREFIX + CMA.ValSrc.MREF.getId() + PK_ENABLE);
		for (int j = CMA.ValSrc.pstart; j < CMA.ValSrc.pend; j++) {
			AppConfig.copyBoolean(prefs, dst, src, PK_PREFIX + CMA.ValSrc.get(j).getId() + PK_ENABLE);
		}
	}

	@Override
	public void syncConfig() {
	}

	@Override
	public void restoreConfig() {
		Logd(1,"restoreConfig()");
		getConfig();	// get pref and set rep vars
	}

	@Override
	public void activateConfig() {
		Logd(1,"activateConfig()");
		updateVal();
		invalidate();
	}

    // Read values from Pref into reps
	private void getConfig() {
		// Without a stored pref, MREF shows by default and the other configurable sources stay
		// hidden.
		mValEn[CMA.ValSrc.MREF.o()]  = mPrefs.getBoolean(PK_PREFIX + CMA.ValSrc.MREF.getId() + PK_ENABLE, true);
		for (int j = CMA.ValSrc.pstart; j < CMA.ValSrc.pend; j++) {
			mValEn[j]  = mPrefs.getBoolean(PK_PREFIX + CMA.ValSrc.get(j).getId() + PK_ENABLE, false); 
		}
	}

	//////////////////////////////////////////////////////////////////

	// Do the bulk of the work of initializing the graph,
	public void init(SplitFragment frag, CMA.MeasRefs pval) {
		Logd(2,"init()");
		mFrag = frag;
		mVal = pval;

		gman = new GraphMan(mFrag, this, getContext(), this);
		// Inverted sentinels, so the first setVal replaces them with the graph bounds.
		min_y = 1e38f;
		min_x = 1e38f;
		max_y = -1e38f;
		max_x = -1e38f;

		float font_size = 18.0f;	/* background font */
		gman.setup_screen_params(font_size);	/* initialize screen parameters */

		setVal();
		// Reset after setVal so the first view fits the bounds just computed.
		gman.set_view(GraphMan.view_t.RESET,null,null);

		invalidate();		/* redraw the screen */
	}

	// Enable/disable a value on the display
	public void setPlotEn(int ord, boolean en) {
		Logd(2,"setPlotEn(ord %d eb %b)",ord, en);
		// ord indexes CMA.ValSrc. The choice is persisted under that source's key and announced
		// through prefChanged.
		mValEn[ord] = en;
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean(PK_PREFIX + CMA.ValSrc.get(ord).getId() + PK_ENABLE, mValEn[ord]); 
		ed.commit();
		mConf.prefChanged();
		updateVal();
		invalidate();
	}

	// Return whether a value source is enabled on the display
	public boolean getPlotEn(int ord) {
		return mValEn[ord];
	}


	// Update the graph with a new measurement value
	public void updateVal() {
		Logd(2,"updateVal, scolled %b, zoomed %b",scrolled,zoomed);
		boolean vvalid = false;
		float xy_off[] = new float[2];
		float xy_scale[] = new float[2];

		/* Get the current view scale */
		if (zoomed || scrolled)  {
			vvalid = gman.get_view(zoomed ? GraphMan.view_t.ABSSIZE : GraphMan.view_t.RELSIZE, xy_off, xy_scale);
			Logd(2,"updateVal: off %f %f, scale %f %f",xy_off[0],xy_off[1], xy_scale[0],xy_scale[1]);
		}

		setVal();

		if ((zoomed || scrolled) && vvalid) {
			if (zoomed) {
				/* Reset values overwritten by new sample (centered) */
				Logd(2,"updateVal: seting off %f %f, scale %f %f",xy_off[0],xy_off[1], xy_scale[0],xy_scale[1]);
				gman.set_view(GraphMan.view_t.ABSSIZE, xy_off, xy_scale);
			} else {
				// A scrolled view keeps its old offset but takes the scale recomputed for the new
				// bounds.
				gman.get_view(GraphMan.view_t.RELSIZE, null, xy_scale);
				Logd(2,"updateVal: got rel scale %f %f",xy_scale[0],xy_scale[1]);
				Logd(2,"updateVal: seting off %f %f, scale %f %f",xy_off[0],xy_off[1], xy_scale[0],xy_scale[1]);
				gman.set_view(GraphMan.view_t.RELSIZE, xy_off, xy_scale);
			}
		}
		invalidate();		/* Redraw the screen */
	}

	/* Set up the scroll plot and it's scale based on current values */
	/* Should be called when state of mValEn[] changes */
	private void setVal() {
		Logd(2,"setVal()");
		gmin_y = 1e38f;
		gmin_x = 1e38f;
		gmax_y = -1e38f;
		gmax_x = -1e38f;

		/* Add all values that we have, and decide the limits */
		if (mVal != null) {
			for (int j = 0; j < CMA.ValSrc.length; j++) {
				// Cleared before the skip test, so a source that became disabled or empty loses
				// its old line.
				mValPList[j]  = null;	// Dispose of the old data
				if (mValEn[j] == false
			 	 || mVal.clnts[j] == null
				 || mVal.clnts[j].sp == null
				 || mVal.clnts[j].sp.spec == null
				 || mVal.clnts[j].sp.spec_n <= 0)
					continue;		// Skip disabled or empty values

				CIL.Ispect sp = mVal.clnts[j].sp;
				// Interleaved x,y pairs; for example, spec_n 3 gives 6 floats: x0,y0,x1,y1,x2,y2.
				float plist[] = new float[sp.spec_n * 2];
				for (int i = 0; i < sp.spec_n; i++) {
					float x = (float)sp.wl(i);
					float y = (float)sp.spec[i];
					if (x > gmax_x) gmax_x = x;
					if (y > gmax_y) gmax_y = y;
					if (x < gmin_x) gmin_x = x;
					if (y < gmin_y) gmin_y = y;
					plist[i * 2 + 0] = x;
					plist[i * 2 + 1] = y;
				}
				mValPList[j] = plist;
			}
			// Avoids a zero-height y range; a flat spectrum at 50 becomes 50 to 50.000001. With no
			// values at all the limits stay inverted, for the defaults below.
			if (gmin_y <= gmax_y && (gmax_y - gmin_y) < 1e-6f) gmax_y = gmin_y + 1e-6f;	/* Just in case */
		}

		/* Limit the limits with some sane defaults */
		if (gmin_x > gmax_x) { gmin_x = 380.0f; gmax_x = 720.0f; }
		if (gmin_y > gmax_y) { gmin_y = 0.0f; gmax_y = 100.0f; }
		// The y axis always includes zero.
		if (gmin_y > 0.0f) gmin_y = 0.0f;	/* Always clip start up from 0 */
		if (mVal != null && (mVal.meas.mtype == CIL.MeasType.Reflective
	    || mVal.meas.mtype == CIL.MeasType.Transmissive)) {
			// Reflective and transmissive plots always span at least 0 to 100.
			if (gmax_y < 100.0f) gmax_y = 100.0f;
		}

		// Expand min/max so that scrolling and zooming is limited to graph, but 
		// allow for scroll and zoom margins:
		if (min_x > gmin_x) min_x = gmin_x;
		if (max_x < gmax_x) max_x = gmax_x;
		if (min_y > gmin_y) min_y = gmin_y;
		if (max_y < gmax_y) max_y = gmax_y;

		/* Don't wanna overly scrunch up to scroll up the graph */
		if (((max_x - min_x) * 0.6f) > (gmax_x - gmin_x)) {
			min_x = gmin_x;
			max_x = gmax_x;
		}
		if (((max_y - min_y) * 0.6f) > (gmax_y - gmin_y)) {
			min_y = gmin_y;
			max_y = gmax_y;
		}

		/* But then never actually reset the auto scale, we have to do it ourselves */
		gman.setup_graph_params(min_x,max_x,min_y,max_y,0.66667f,true,false);
	}

	// Reset zoom back to min fit origin
	@Override
	public void viewReset() {
		Logd(1,"viewReset()");
		zoomed = false;
		scrolled = false;
		// Drops the accumulated overall bounds and fits the current graph only.
		min_x = gmin_x;
		max_x = gmax_x;
		min_y = gmin_y;
		max_y = gmax_y;
		gman.setup_graph_params(min_x,max_x,min_y,max_y,0.66667f,true,false);
	}

	// Set zoomed flag
	@Override
	public void viewZoom() {
		Logd(1,"viewZoom()");
		zoomed = true;
	}

	// Set scrolled flag
	@Override
	public void viewScroll() {
		Logd(1,"viewScroll()");
		scrolled = true;
	}

    // Draw the graph in the canvas
    @Override
	protected void onDraw(Canvas canvas) {
		Logd(6,"onDraw()");
		gman.onDraw(canvas);		/* Plot axes and frame */

		GraphMan.Feature feat = new GraphMan.Feature();
		// Sources are walked from the highest ordinal down, so lower-ordinal lines are painted
		// last and sit on top.
		for (int j = CMA.ValSrc.length-1; j >= 0; j--) {
			if (mValEn[j] && mValPList[j] != null && mValPList[j].length != 0) {
				feat.line_points = mValPList[j];
				// This is the float count, twice the number of points, because the array holds
				// interleaved x,y pairs.
				feat.line_no = feat.line_points.length;
				int color;
				if (CMA.ValSrc.get(j) == CMA.ValSrc.WPREF) color =  0xffa0a0a0; // Not very colorful
		   	 	else if (CMA.ValSrc.get(j) == CMA.ValSrc.KPREF) color =  0xff808080; // Not very colorful
				else color = CMA.ValSrc.get(j).getColor();

				feat.line_color = color;
				if (CMA.ValSrc.get(j) == CMA.ValSrc.MEAS || CMA.ValSrc.get(j) == CMA.ValSrc.MREF)
					feat.line_width = 1.5f;
				else
					feat.line_width = 1.0f;
				feat.line_type = GraphMan.lineType.SOLID;
				gman.drawFeature(canvas, feat);
			}
		}

		gman.onDrawDone(canvas);
	}

	// Graph manager hook for handling graph scroll and zoom
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gman.onTouchEvent(event);
    }
}
