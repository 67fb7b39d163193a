package com.alrinor.colormeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/* Graph manager: draws and navigates the graph of a ChromPlot or SpecPlot */
public class GraphMan {

	/** Told when the user has changed the view */
	public interface ViewReset {
		void viewReset();		// The view has been reset to defaults
		void viewZoom();		// The view has been zoomed in or out
		void viewScroll();		// The view has been scrolled
	}

	public enum view_t { RESET, ABSSIZE, RELSIZE }

	public enum lineType { SOLID, DOTTED }

	public enum mark_t { NONE, SQUARE, CIRCLE, TRIANG, UTRIANG }

	public enum anch_t { FRONT, BACK }

	/** A marked and labelled point */
	public static class Label {
		float x, y, tsize, dx, dy;
		mark_t mark;
		String text;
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
		public float[] line_points;
		public int line_no;			// Float count, twice the number of points
		public float line_width;
		public lineType line_type = lineType.SOLID;
		public int line_color;
		public ArrayList<Label> labels = new ArrayList<Label>();

		public Feature() {
		}

		public Feature(boolean top) {
		}
	}

	public GraphMan(SplitFragment frag, View owner, Context ctx, ViewReset cb) {
	}

	void setup_screen_params(float textSize) {
	}

	void setup_graph_params(float minX, float maxX, float minY, float maxY, float aspect,
	                        boolean limit, boolean isotropic) {
	}

	void set_view(view_t type, float[] off, float[] scale) {
	}

	boolean get_view(view_t type, float[] off, float[] scale) {
		return false;
	}

	void reset_layout() {
	}

	RectF getGraphClip() {
		return new RectF();
	}

	void onDraw(Canvas canvas) {
	}

	void drawFeature(Canvas canvas, Feature feat) {
	}

	void onDrawDone(Canvas canvas) {
	}

	boolean onTouchEvent(MotionEvent ev) {
		return false;
	}

	void get_text_unit(float[] wh) {
	}

	Matrix getG2l2l() {
		return new Matrix();
	}

	public static double nicenum_le(double v) {
		return v;
	}
}
