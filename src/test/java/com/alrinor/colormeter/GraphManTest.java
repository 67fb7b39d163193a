/*
 * Checks GraphMan through a counting Owner view: nice-number steps, how a view is set and read
 * back in absolute and relative form, what a plot draws into a bitmap, and touch navigation. A
 * GraphMan needs setup_screen_params and then setup_graph_params before get_view reports a view,
 * and the owner must be laid out before drawing or reset_layout. Each test method gets a fresh
 * Owner and GraphMan, so counters and views start clear. Touch input is built as synthetic
 * MotionEvents, and drawing is checked by scanning pixel colours on a black bitmap.
 */
package com.alrinor.colormeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GraphManTest {

	/* A plot view that counts the navigation callbacks */
	static class Owner extends View implements GraphMan.ViewReset {
		/**
		 * The counts stay zero while code changes the view and rise on touch gestures.
		 */
		int resets, zooms, scrolls;
		Owner(Context c) { super(c); }
		public void viewReset() { resets++; }
		public void viewZoom() { zooms++; }
		public void viewScroll() { scrolls++; }
	}

	private Owner owner = new Owner(RuntimeEnvironment.getApplication());
	/**
	 * The owner serves both as the view drawn on and as the ViewReset callback.
	 */
	private GraphMan gman = new GraphMan(null, owner, owner.getContext(), owner);
	/**
	 * Output arrays for get_view, reused: off receives the view's centre, scale its extent.
	 */
	private float[] off = new float[2], scale = new float[2];

	private void assertView(GraphMan.view_t t, float ox, float oy, float sx, float sy) {
		// get_view must succeed before its outputs are compared, each to 1e-4.
		assertTrue(gman.get_view(t, off, scale));
		assertArrayEquals(new float[] { ox, oy, sx, sy }, new float[] { off[0], off[1], scale[0], scale[1] }, 1e-4f);
	}

	/* Steps of the 1, 2, 5 series, at or below the value */
	@Test
	public void nicenumSteps() {
		// Each value maps to the largest 1, 2 or 5 times a power of ten not above it: 0.034 →
		// 0.02, 4.99 → 2, 523.4 → 500.
		double[] v = { 0.034, 0.1, 0.7, 1.0, 1.99, 2.0, 4.99, 5.0, 9.99, 10.0, 523.4 };
		double[] n = { 0.02, 0.1, 0.5, 1.0, 1.0, 2.0, 2.0, 5.0, 5.0, 10.0, 500.0 };
		for (int i = 0; i < v.length; i++)
			assertEquals(n[i], GraphMan.nicenum_le(v[i]), 1e-12);
		// A negative value still gives a positive step.
		assertTrue(GraphMan.nicenum_le(-3.0) > 0.0);
	}

	/* The view is kept before and across layouts, absolute and relative to new bounds */
	@Test
	public void viewRoundTrip() {
		gman.setup_screen_params(18.0f);
		// Without graph bounds there is no view yet.
		assertFalse(gman.get_view(GraphMan.view_t.ABSSIZE, off, scale));
		gman.setup_graph_params(380.0f, 720.0f, 0.0f, 100.0f, 0.66667f, true, false);
		// The fit view of 380..720 by 0..100 is centred at 550, 50 with extent 340 by 100.
		assertView(GraphMan.view_t.ABSSIZE, 550.0f, 50.0f, 340.0f, 100.0f);
		gman.set_view(GraphMan.view_t.ABSSIZE, new float[] { 500.0f, 40.0f }, new float[] { 100.0f, 20.0f });
		owner.layout(0, 0, 480, 400);
		// A layout and reset_layout keep the view set just before.
		gman.reset_layout();
		assertView(GraphMan.view_t.ABSSIZE, 500.0f, 40.0f, 100.0f, 20.0f);
		// Relative form divides by the bounds: centre x (500 − 380)/340, y 40/100 = 0.4; extent
		// 100/340 and 20/100 = 0.2.
		assertView(GraphMan.view_t.RELSIZE, 120.0f / 340.0f, 0.4f, 100.0f / 340.0f, 0.2f);

		/* New bounds reset the view; the relative offset keeps its place in them */
		float[] roff = off.clone(), rscale = scale.clone();
		gman.setup_graph_params(300.0f, 800.0f, 0.0f, 200.0f, 0.66667f, true, false);
		assertView(GraphMan.view_t.RELSIZE, 0.5f, 0.5f, 1.0f, 1.0f);
		gman.set_view(GraphMan.view_t.RELSIZE, roff, rscale);
		// Back in absolute form against 300..800 by 0..200: x = 300 + 500 × 120/340 ≈ 476.5, y =
		// 0.4 × 200 = 80, extent ≈ 147.1 by 40.
		assertView(GraphMan.view_t.ABSSIZE, 300.0f + 500.0f * 120.0f / 340.0f, 80.0f, 500.0f * 100.0f / 340.0f, 40.0f);

		/* Isotropic: the extent keeps the aspect, widened to show what was asked */
		gman.setup_graph_params(-0.1f, 0.8f, -0.1f, 0.9f, 1.0f / 0.9f, false, true);
		gman.set_view(GraphMan.view_t.ABSSIZE, new float[] { 0.3f, 0.3f }, new float[] { 0.2f, 0.1f });
		// The extents keep x over y at 0.9, so the asked height of 0.1 grows to 0.2/0.9 ≈ 0.222.
		assertView(GraphMan.view_t.ABSSIZE, 0.3f, 0.3f, 0.2f, 0.2f / 0.9f);
		gman.set_view(GraphMan.view_t.RESET, null, null);
		// Reset returns the fit view: the centre of −0.1..0.8 is 0.35, of −0.1..0.9 is 0.4.
		assertView(GraphMan.view_t.ABSSIZE, 0.35f, 0.4f, 0.9f, 1.0f);
		assertEquals(0, owner.resets + owner.zooms + owner.scrolls);
	}

	/* A spectrum is drawn inside a frame with tick labels, where its values put it */
	@Test
	public void drawnPlot() {
		int w = 480, h = 400;
		owner.layout(0, 0, w, h);
		gman.setup_screen_params(18.0f);
		gman.setup_graph_params(380.0f, 720.0f, 0.0f, 100.0f, 0.66667f, true, false);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		// A black background makes any non-black pixel something drawn.
		c.drawColor(Color.BLACK);

		GraphMan.Feature f = new GraphMan.Feature();
		f.line_points = new float[] { 400.0f, 20.0f, 550.0f, 80.0f, 700.0f, 50.0f };
		f.line_no = 6;
		f.line_width = 3.0f;
		f.line_color = 0x00ff00;		/* No alpha byte, as ChromPlot's */
		f.labels.add(new GraphMan.Label(550.0f, 80.0f, GraphMan.mark_t.UTRIANG, "Ref.", GraphMan.anch_t.BACK,
		                                18.0f, 1.0f, 0.0f, 0xffffffff));
		f.labels.add(new GraphMan.Label(450.0f, 50.0f, GraphMan.mark_t.NONE, "Up", GraphMan.anch_t.FRONT,
		                                18.0f, 0.0f, 1.0f, Color.MAGENTA));
		// Order: frame and ticks, then the feature, then onDrawDone.
		gman.onDraw(c);
		gman.drawFeature(c, f);
		gman.onDrawDone(c);

		/* Find the frame */
		int l = -1, r = -1, t = -1, bo = -1;
		for (int x = 0; x < w; x++)
			if (b.getPixel(x, h / 2) == GraphMan.FRAME_COLOR) { if (l < 0) l = x; r = x; }
		for (int y = 0; y < h; y++)
			if (b.getPixel(w / 2, y) == GraphMan.FRAME_COLOR) { if (t < 0) t = y; bo = y; }
		assertTrue(l > 20 && r > l + 200 && t >= 0 && bo > t + 150);

		/* Tick labels left of and below the frame */
		int lab = 0;
		for (int y = t; y < bo; y++)
			for (int x = 0; x < l - 2; x++)
				lab += b.getPixel(x, y) != Color.BLACK ? 1 : 0;
		for (int y = bo + 2; y < h; y++)
			lab += b.getPixel(w / 2, y) != Color.BLACK ? 1 : 0;
		assertTrue(lab > 20);

		/* The curve's points and midpoints */
		float[][] p = { { 400, 20 }, { 475, 50 }, { 550, 80 }, { 625, 65 }, { 700, 50 } };
		for (float[] q : p) {
			// Data maps linearly inside the frame with y inverted, so 550, 80 lands half way
			// across and 80% up; the 3 by 3 window allows for rounding, and the alpha-less line
			// colour shows as opaque green.
			int x = Math.round(l + (q[0] - 380.0f) / 340.0f * (r - l)), y = Math.round(bo - q[1] / 100.0f * (bo - t));
			assertTrue(count(b, x - 1, y - 1, x + 2, y + 2, 0xff00ff00) > 0);
		}

		/* "Ref." is white text on the left of its marker, "Up" runs up the screen from its point */
		int mx = Math.round(l + 170.0f / 340.0f * (r - l)), my = Math.round(bo - 0.8f * (bo - t));
		assertTrue(count(b, mx - 50, my - 6, mx - 12, my + 6, Color.WHITE) > 10);
		assertEquals(0, count(b, mx + 12, my - 6, mx + 50, my + 6, Color.WHITE));
		// "Up" at 450, 50 sits 70/340 along and half way up; with direction 0, 1 its text lies
		// above the point only.
		int ux = Math.round(l + 70.0f / 340.0f * (r - l)), uy = Math.round(bo - 0.5f * (bo - t));
		assertTrue(count(b, ux - 12, uy - 40, ux + 12, uy, Color.MAGENTA) > 10);
		assertEquals(0, count(b, ux - 12, uy, ux + 12, uy + 40, Color.MAGENTA));
	}

	private static int count(Bitmap b, int x0, int y0, int x1, int y1, int color) {
		// Counts over the half-open box [x0, x1) × [y0, y1).
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				n += b.getPixel(x, y) == color ? 1 : 0;
		return n;
	}

	private static MotionEvent ev(long t, int action, float... xy) {
		// xy holds one x, y pair per pointer; pointers get ids 0 to n − 1, and the down time
		// equals the event time.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1.0f, 1.0f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/* Drag scrolls, pinch zooms, double tap resets, each told to the owner */
	@Test
	public void touchNavigation() {
		owner.layout(0, 0, 480, 400);
		gman.setup_screen_params(18.0f);
		gman.setup_graph_params(-0.1f, 0.8f, -0.1f, 0.9f, 1.0f / 0.9f, false, true);

		drag(0);
		assertTrue(owner.scrolls > 0 && owner.zooms == 0);
		gman.get_view(GraphMan.view_t.ABSSIZE, off, scale);
		// The view starts at 0.35, 0.4; the content follows the finger, so the x centre falls and
		// the y centre rises on this y-up plot.
		assertTrue(off[0] < 0.3f && off[1] > 0.45f);		/* Dragged right and down, the view moves left and up */

		// Pointer-down for the second pointer, index 1 in the action's index bits; the pointer-up
		// below is made from it by swapping the action.
		int pd = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		gman.onTouchEvent(ev(100, MotionEvent.ACTION_DOWN, 140, 200));
		gman.onTouchEvent(ev(110, pd, 140, 200, 340, 200));
		// The fingers start 200 apart and the moves spread them to 300 and 400; the isotropic view
		// scales both axes alike.
		gman.onTouchEvent(ev(120, MotionEvent.ACTION_MOVE, 90, 200, 390, 200));
		gman.onTouchEvent(ev(130, MotionEvent.ACTION_MOVE, 40, 200, 440, 200));
		gman.onTouchEvent(ev(140, pd - MotionEvent.ACTION_POINTER_DOWN + MotionEvent.ACTION_POINTER_UP, 40, 200, 440, 200));
		gman.onTouchEvent(ev(150, MotionEvent.ACTION_UP, 40, 200));
		assertTrue(owner.zooms > 0);
		gman.get_view(GraphMan.view_t.ABSSIZE, off, scale);
		assertArrayEquals(new float[] { 0.9f * 0.75f, 0.75f }, scale, 1e-4f);	/* Spread from 300 to 400 */

		// Two taps 100 ms apart, first up to second down, make a double tap, which restores the
		// fit view and calls viewReset once.
		gman.onTouchEvent(ev(1000, MotionEvent.ACTION_DOWN, 240, 200));
		gman.onTouchEvent(ev(1050, MotionEvent.ACTION_UP, 240, 200));
		gman.onTouchEvent(ev(1150, MotionEvent.ACTION_DOWN, 240, 200));
		gman.onTouchEvent(ev(1200, MotionEvent.ACTION_UP, 240, 200));
		assertEquals(1, owner.resets);
		assertView(GraphMan.view_t.ABSSIZE, 0.35f, 0.4f, 0.9f, 1.0f);

		/* A limited graph's fit view can't be dragged off its bounds */
		gman.setup_graph_params(380.0f, 720.0f, 0.0f, 100.0f, 0.66667f, true, false);
		drag(2000);
		// The fit view already fills the bounds, so the drag leaves it unchanged.
		assertView(GraphMan.view_t.ABSSIZE, 550.0f, 50.0f, 340.0f, 100.0f);
	}

	/* Drag right and down */
	private void drag(long t) {
		// 60 px right and 40 px down in two moves over 60 ms.
		gman.onTouchEvent(ev(t, MotionEvent.ACTION_DOWN, 240, 200));
		gman.onTouchEvent(ev(t + 20, MotionEvent.ACTION_MOVE, 270, 220));
		gman.onTouchEvent(ev(t + 40, MotionEvent.ACTION_MOVE, 300, 240));
		gman.onTouchEvent(ev(t + 60, MotionEvent.ACTION_UP, 300, 240));
	}
}
