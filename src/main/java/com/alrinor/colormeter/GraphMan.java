package com.alrinor.colormeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;

/*
	Graph manager: draws and navigates the graph of a ChromPlot or SpecPlot.

	The view is a center and a visible extent in graph units, so it is kept
	across layouts and exists before the first one. The plot area is the
	largest rectangle of the given aspect (height/width) that fits the owner
	beside the tick label margins, so the view maps to it the same way in any
	orientation.
*/
public class GraphMan {
	private static final String TAG = "GraphMan";
	private static final int loglev = 0;	/* Trace logging level */
	private static final void Logd(int lev, String format, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(format, args));
	}

	/** Told when the user has changed the view */
	public interface ViewReset {
		void viewReset();		// The view has been reset to defaults
		void viewZoom();		// The view has been zoomed in or out
		void viewScroll();		// The view has been scrolled
	}

	/* RESET = default fit view, ABSSIZE = center and extent in graph units, */
	/* RELSIZE = center and extent relative to the graph bounds */
	public enum view_t { RESET, ABSSIZE, RELSIZE }

	public enum lineType { SOLID, DOTTED }

	public enum mark_t { NONE, SQUARE, CIRCLE, TRIANG, UTRIANG }

	/* FRONT = text starts at the point, BACK = text ends at the point */
	public enum anch_t { FRONT, BACK }

	/** A marked and labelled point */
	public static class Label {
		float x, y, tsize, dx, dy;	/* Point and text direction in graph units, text size in sp */
		mark_t mark;
		String text;				/* null for marker only */
		anch_t anchor;
		int color;

		public Label(float x, float y, mark_t mark, String text, anch_t anchor, float tsize,
		             float dx, float dy, int color) {
			this.x = x;
			this.y = y;
			this.mark = mark;
			this.text = text;
			this.anchor = anchor;
			this.tsize = tsize;
			this.dx = dx;
			this.dy = dy;
			this.color = color;
		}
	}

	/** A polyline and its labels */
	public static class Feature {
		public float[] line_points;		// x,y pairs in graph units
		public int line_no;			// Float count, twice the number of points
		public float line_width;		// dp
		public lineType line_type = lineType.SOLID;
		public int line_color;
		public ArrayList<Label> labels = new ArrayList<Label>();

		public Feature() {
		}

		/* (A feature drawn on top of the others, which it is by being drawn last) */
		public Feature(boolean top) {
		}
	}

	/* Colours of the background graph */
	static final int FRAME_COLOR = 0xff90a0b0;
	static final int AXIS_COLOR = 0xff607080;	/* x = 0 and y = 0 */
	static final int GRID_COLOR = 0xff303840;
	static final int TEXT_COLOR = 0xffc0c0c0;

	private SplitFragment mFrag;
	private View mOwner;
	private ViewReset mCb;
	private GestureDetector mGest;
	private ScaleGestureDetector mScale;

	private float sip2pix = 1.0f, dip2pix = 1.0f;
	private float tpix;				/* Base text size in pixels */

	/* Graph bounds and preferences */
	private boolean gvalid = false;
	private float gminx, gmaxx, gminy, gmaxy;
	private float aspect = 1.0f;	/* Plot area height/width */
	private boolean limit;			/* Keep the view within the bounds */
	private boolean isotropic;		/* Same pixels per unit in x and y */

	/* Current view */
	private float cx, cy, sx, sy;	/* Center and visible extent in graph units */

	/* Pixel layout */
	private boolean lvalid = false;
	private RectF rect = new RectF();	/* Plot area */
	private Matrix g2s = new Matrix();	/* Graph to screen */

	private Paint lpaint, mpaint, tpaint, fpaint;
	private Path path = new Path();
	private float[] pts = new float[16];

	public GraphMan(SplitFragment frag, View owner, Context ctx, ViewReset cb) {
		mFrag = frag;
		mOwner = owner;
		mCb = cb;

		Nav nav = new Nav();
		mGest = new GestureDetector(ctx, nav);
		mScale = new ScaleGestureDetector(ctx, nav);
		mScale.setQuickScaleEnabled(false);		/* Double tap resets */

		lpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lpaint.setStyle(Paint.Style.STROKE);
		lpaint.setStrokeJoin(Paint.Join.ROUND);
		mpaint = new Paint(lpaint);
		tpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (CMA.mFont != null)
			tpaint.setTypeface(CMA.mFont);
		fpaint = new Paint(0);				/* Crisp frame and grid */
		fpaint.setStyle(Paint.Style.STROKE);
	}

	/* Set the base text size in sp, and the pixel scales */
	void setup_screen_params(float textSize) {
		DisplayMetrics dm = mOwner.getResources().getDisplayMetrics();
		SplitFrag sf = mFrag != null ? mFrag.getSplitFrag() : null;

		/* The fragment's scales are set once it has been attached */
		sip2pix = sf != null && sf.sip2Pix(1.0f) > 0.0f ? sf.sip2Pix(1.0f) : dm.scaledDensity;
		dip2pix = sf != null && sf.dip2PixF(1.0f) > 0.0f ? sf.dip2PixF(1.0f) : dm.density;
		tpix = textSize * sip2pix;
		tpaint.setTextSize(tpix);
		lvalid = false;
	}

	/* Set the graph bounds and layout preferences, and reset the view to fit them */
	void setup_graph_params(float minX, float maxX, float minY, float maxY, float aspect,
	                        boolean limit, boolean isotropic) {
		Logd(2, "setup_graph_params %f - %f, %f - %f, aspect %f, limit %b, iso %b",
		     minX, maxX, minY, maxY, aspect, limit, isotropic);
		gminx = minX;
		gmaxx = maxX;
		gminy = minY;
		gmaxy = maxY;
		this.aspect = aspect;
		this.limit = limit;
		this.isotropic = isotropic;
		gvalid = true;
		lvalid = false;
		reset_view();
	}

	/* Default view: the bounds, centered */
	private void reset_view() {
		cx = 0.5f * (gminx + gmaxx);
		cy = 0.5f * (gminy + gmaxy);
		sx = gmaxx - gminx;
		sy = gmaxy - gminy;
		fix_view(false);
	}

	/* Keep the view isotropic, and navigation within the bounds if limited */
	private void fix_view(boolean nav) {
		if (isotropic) {
			if (sy < sx * aspect)
				sy = sx * aspect;
			else
				sx = sy / aspect;
		}
		if (nav && limit) {
			sx = Math.min(sx, gmaxx - gminx);
			sy = Math.min(sy, gmaxy - gminy);
			cx = Math.max(gminx + 0.5f * sx, Math.min(gmaxx - 0.5f * sx, cx));
			cy = Math.max(gminy + 0.5f * sy, Math.min(gmaxy - 0.5f * sy, cy));
		}
	}

	/* Set the view from its center (off) and extent (scale) */
	void set_view(view_t type, float[] off, float[] scale) {
		Logd(2, "set_view %s", type);
		if (type == view_t.RESET) {
			reset_view();
			return;
		}
		float bw = 1.0f, bh = 1.0f, ox = 0.0f, oy = 0.0f;
		if (type == view_t.RELSIZE) {
			bw = gmaxx - gminx;
			bh = gmaxy - gminy;
			ox = gminx;
			oy = gminy;
		}
		cx = ox + off[0] * bw;
		cy = oy + off[1] * bh;
		sx = scale[0] * bw;
		sy = scale[1] * bh;
		fix_view(false);		/* (A restored view is kept as it was) */
	}

	/* Get the view center (off, may be null) and extent (scale). False if there is no view. */
	boolean get_view(view_t type, float[] off, float[] scale) {
		if (!gvalid)
			return false;
		if (type != view_t.RELSIZE) {
			if (off != null) {
				off[0] = cx;
				off[1] = cy;
			}
			scale[0] = sx;
			scale[1] = sy;
		} else {
			float bw = gmaxx - gminx, bh = gmaxy - gminy;
			if (off != null) {
				off[0] = (cx - gminx) / bw;
				off[1] = (cy - gminy) / bh;
			}
			scale[0] = sx / bw;
			scale[1] = sy / bh;
		}
		return true;
	}

	/* The owner's size has changed: recompute the pixel layout when next needed */
	void reset_layout() {
		lvalid = false;
	}

	/* Compute the plot area, and the graph to screen mapping for the current view */
	private void layout() {
		if (!lvalid) {
			float l = 3.5f * tpix, t = 0.8f * tpix;		/* Tick label margins */
			float w = Math.max(1.0f, mOwner.getWidth() - l - 1.5f * tpix);
			float h = Math.max(1.0f, mOwner.getHeight() - t - 1.8f * tpix);
			if (h > w * aspect) {
				t += 0.5f * (h - w * aspect);
				h = w * aspect;
			} else {
				l += 0.5f * (w - h / aspect);
				w = h / aspect;
			}
			rect.set(Math.round(l), Math.round(t), Math.round(l + w), Math.round(t + h));
			Logd(2, "layout %d x %d, plot %s", mOwner.getWidth(), mOwner.getHeight(), rect.toShortString());
			lvalid = true;
		}
		g2s.setTranslate(sx * 0.5f - cx, sy * 0.5f - cy);
		g2s.postScale(rect.width() / sx, -rect.height() / sy);
		g2s.postTranslate(rect.left, rect.bottom);
	}

	/* Visible region in graph units */
	RectF getGraphClip() {
		return new RectF(cx - 0.5f * sx, cy - 0.5f * sy, cx + 0.5f * sx, cy + 0.5f * sy);
	}

	/* Draw the grid, axes and tick labels, and clip to the plot area for the features */
	void onDraw(Canvas canvas) {
		layout();
		fpaint.setStrokeWidth(dip2pix);
		tpaint.setTextSize(tpix);
		tpaint.setColor(TEXT_COLOR);

		/* Tick steps leave room for the labels: 3.5 text units in x, 2 in y */
		double xst = nicenum_le(2.5 * 3.5 * tpix * sx / rect.width());
		double yst = nicenum_le(2.5 * 2.0 * tpix * sy / rect.height());
		String xfmt = String.format("%%.%df", Math.max(0, (int)-Math.floor(Math.log10(xst) + 1e-9)));
		String yfmt = String.format("%%.%df", Math.max(0, (int)-Math.floor(Math.log10(yst) + 1e-9)));

		tpaint.setTextAlign(Paint.Align.CENTER);
		for (long k = (long)Math.ceil((cx - 0.5 * sx) / xst); k * xst <= cx + 0.5 * sx; k++) {
			pts[0] = (float)(k * xst);
			pts[1] = cy;
			g2s.mapPoints(pts, 0, pts, 0, 1);
			fpaint.setColor(k == 0 ? AXIS_COLOR : GRID_COLOR);
			canvas.drawLine(pts[0], rect.top, pts[0], rect.bottom, fpaint);
			canvas.drawText(String.format(xfmt, k * xst), pts[0], rect.bottom + 1.2f * tpix, tpaint);
		}
		tpaint.setTextAlign(Paint.Align.RIGHT);
		for (long k = (long)Math.ceil((cy - 0.5 * sy) / yst); k * yst <= cy + 0.5 * sy; k++) {
			pts[0] = cx;
			pts[1] = (float)(k * yst);
			g2s.mapPoints(pts, 0, pts, 0, 1);
			fpaint.setColor(k == 0 ? AXIS_COLOR : GRID_COLOR);
			canvas.drawLine(rect.left, pts[1], rect.right, pts[1], fpaint);
			canvas.drawText(String.format(yfmt, k * yst), rect.left - 0.3f * tpix, pts[1] + 0.35f * tpix, tpaint);
		}

		canvas.save();
		canvas.clipRect(rect);
	}

	/* Draw a feature's line, then its labels */
	void drawFeature(Canvas canvas, Feature feat) {
		layout();
		if (feat.line_points != null && feat.line_no >= 4) {
			if (pts.length < feat.line_no)
				pts = new float[feat.line_no];
			g2s.mapPoints(pts, 0, feat.line_points, 0, feat.line_no / 2);
			path.rewind();
			path.moveTo(pts[0], pts[1]);
			for (int i = 2; i < feat.line_no; i += 2)
				path.lineTo(pts[i], pts[i + 1]);
			float lw = feat.line_width * dip2pix;
			lpaint.setStrokeWidth(lw);
			lpaint.setPathEffect(feat.line_type == lineType.DOTTED
			                     ? new DashPathEffect(new float[] { lw, 2.0f * lw }, 0.0f) : null);
			lpaint.setColor(feat.line_color | 0xff000000);	/* Colours without alpha are opaque */
			canvas.drawPath(path, lpaint);
		}

		mpaint.setStrokeWidth(1.5f * dip2pix);
		for (Label la : feat.labels) {
			pts[0] = la.x;
			pts[1] = la.y;
			g2s.mapPoints(pts, 0, pts, 0, 1);
			float x = pts[0], y = pts[1];
			float ts = la.tsize * sip2pix;
			float ms = 0.3f * ts;		/* Marker half size */
			int color = la.color | 0xff000000;

			mpaint.setColor(color);
			path.rewind();
			if (la.mark == mark_t.SQUARE) {
				path.addRect(x - ms, y - ms, x + ms, y + ms, Path.Direction.CW);
			} else if (la.mark == mark_t.CIRCLE) {
				path.addCircle(x, y, ms, Path.Direction.CW);
			} else if (la.mark == mark_t.TRIANG || la.mark == mark_t.UTRIANG) {
				float d = la.mark == mark_t.TRIANG ? ms : -ms;	/* Point up or down */
				path.moveTo(x, y - 1.15f * d);
				path.lineTo(x + ms, y + 0.6f * d);
				path.lineTo(x - ms, y + 0.6f * d);
				path.close();
			} else {
				ms = 0.0f;
			}
			canvas.drawPath(path, mpaint);

			if (la.text != null) {
				/* Direction on the screen, which flips y */
				float deg = (float)Math.toDegrees(Math.atan2(-la.dy * rect.height() / sy,
				                                             la.dx * rect.width() / sx));
				float gap = ms + 0.3f * ts;
				tpaint.setTextSize(ts);
				tpaint.setColor(color);
				tpaint.setTextAlign(la.anchor == anch_t.FRONT ? Paint.Align.LEFT : Paint.Align.RIGHT);
				canvas.save();
				canvas.translate(x, y);
				canvas.rotate(deg);
				canvas.drawText(la.text, la.anchor == anch_t.FRONT ? gap : -gap, 0.35f * ts, tpaint);
				canvas.restore();
			}
		}
	}

	/* Undo the plot area clip and draw the frame on top */
	void onDrawDone(Canvas canvas) {
		canvas.restore();
		fpaint.setColor(FRAME_COLOR);
		canvas.drawRect(rect, fpaint);
	}

	/* Drag scrolls, pinch zooms, double tap resets */
	boolean onTouchEvent(MotionEvent ev) {
		layout();
		mScale.onTouchEvent(ev);
		mGest.onTouchEvent(ev);
		return true;
	}

	private class Nav extends GestureDetector.SimpleOnGestureListener
	                  implements ScaleGestureDetector.OnScaleGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
			cx += dx * sx / rect.width();
			cy -= dy * sy / rect.height();
			fix_view(true);
			mCb.viewScroll();
			mOwner.invalidate();
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			mCb.viewReset();		/* (The owner may set new bounds) */
			reset_view();
			mOwner.invalidate();
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector det) {
			float fx = det.getScaleFactor(), fy = fx;
			if (!isotropic) {	/* Zoom each axis by its own span */
				fx = det.getPreviousSpanX() > tpix ? det.getCurrentSpanX() / det.getPreviousSpanX() : 1.0f;
				fy = det.getPreviousSpanY() > tpix ? det.getCurrentSpanY() / det.getPreviousSpanY() : 1.0f;
			}
			/* Zoom about the focus, within 1/1000 to 10 times the bounds */
			float bw = gmaxx - gminx, bh = gmaxy - gminy;
			float nsx = Math.max(1e-3f * bw, Math.min(10.0f * bw, sx / fx));
			float nsy = Math.max(1e-3f * bh, Math.min(10.0f * bh, sy / fy));
			float px = (det.getFocusX() - rect.left) / rect.width() - 0.5f;
			float py = (rect.bottom - det.getFocusY()) / rect.height() - 0.5f;
			cx += px * (sx - nsx);
			cy += py * (sy - nsy);
			sx = nsx;
			sy = nsy;
			fix_view(true);
			mCb.viewZoom();
			mOwner.invalidate();
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector det) {
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector det) {
		}
	}

	/* Size of a text unit in graph units */
	void get_text_unit(float[] wh) {
		layout();
		wh[0] = tpix * sx / rect.width();
		wh[1] = tpix * sy / rect.height();
	}

	/* Graph to a normalized view space, in which the visible extent is 1 */
	Matrix getG2l2l() {
		Matrix m = new Matrix();
		m.setTranslate(sx * 0.5f - cx, sy * 0.5f - cy);
		m.postScale(1.0f / sx, -1.0f / sy);
		return m;
	}

	/* Largest number of the 1, 2, 5 x 10^n series that is <= v (1 if v <= 0) */
	public static double nicenum_le(double v) {
		if (!(v > 0.0))
			return 1.0;
		double p = Math.pow(10.0, Math.floor(Math.log10(v) + 1e-9));
		double m = v / p;
		return (m >= 5.0 - 1e-9 ? 5.0 : m >= 2.0 - 1e-9 ? 2.0 : 1.0) * p;
	}
}
