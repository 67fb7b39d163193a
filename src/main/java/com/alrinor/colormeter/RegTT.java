/*
 * Draws a two-column, five-row grid of letter cells, one for each CMA.ValSrc entry whose mask bit
 * is set in mVmask. Entries also set in mChmask are drawn inverted, as a black letter on the
 * source colour. setValues and onSizeChanged raise the flags that let onDraw paint at all.
 * onMeasure asks its FreezeLinearLayout container for a later local re-measure when the exact
 * width breaks square cells. Letter offsets are cached by cell size, so text paths are measured
 * again only when the size changes.
 */
package com.alrinor.colormeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class RegTT extends View {
	private static final String TAG = "RegTT";
	private static final int loglev = 0;

	FreezeLinearLayout mContainer = null;
	private boolean mValChanged;
	private boolean mSizeChanged;
	private int mVmask = 0;		/* Values to show */
	private int mChmask = 0;	/* Values to show inverted */
	private Rect mBounds = new Rect();
	private Paint paint = new Paint();
	private RectF mFill = new RectF();
	/**
	 * Cell height and width that the cached offsets were computed for; -1 forces the first
	 * computation.
	 */
	private float cache_h = -1.0f;
	private float cache_w = -1.0f;
	/**
	 * Per-source letter offsets indexed like CMA.ValSrc: x from the cell's left edge, y as the gap
	 * between the cell bottom and the baseline.
	 */
	private float cache_x[] = new float[CMA.ValSrc.length];
	private float cache_y[] = new float[CMA.ValSrc.length];

	private static final void Logd(int lev, String msgFormat, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	public RegTT(Context con) {
		super(con);
		construct(con);
	}

	public RegTT(Context con, AttributeSet attrset) {
		super(con, attrset);
		construct(con);
	}

	public RegTT(Context con, AttributeSet attrset, int defStyle) {
		super(con, attrset, defStyle);
		construct(con);
	}

	private void construct(Context con) {
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setPathEffect(null);
		paint.setTextAlign(Paint.Align.LEFT);

		if (CMA.getInstance().mFont != null)
			paint.setTypeface(Typeface.create(CMA.getInstance().mFont, Typeface.BOLD));

	}

	public void setContainer(FreezeLinearLayout con) {
		mContainer = con;
	}

	/**
	 * Records which sources to show and which to invert, and sets the flag that gets onDraw past
	 * its early return.
	 */
	public void setValues(int vmask, int chmask) {
		mVmask = vmask;
		mChmask = chmask;
		invalidate();
		mValChanged = true;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Logd(5, "onMeasure got w: %s h: %s", MeasureSpec.toString(widthMeasureSpec), MeasureSpec.toString(heightMeasureSpec));

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int wsize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int hsize = MeasureSpec.getSize(heightMeasureSpec);

		/* Width that gives square cells in a 2 x 5 grid */
		int tw = (int)(2.0f * hsize/5.0f + 0.5f);

		// Example: hsize 250 gives tw = (int)(100 + 0.5) = 100, so an exact width of 120 triggers
		// a re-measure to width 100, giving 50 by 50 cells.
		if (heightMode == MeasureSpec.EXACTLY && widthMode == MeasureSpec.EXACTLY
			&& wsize != tw) {

			/* The standard measured sizes don't match those allocated
			   to our laid out window. This triggers an expensive
			   remeasure and relayout from the root.
			   We can avoid this by telling the layout immediately, 
			   and triggering a future local layout. */

			/* The local layout should then have matching
			   width and height sizes */

			Logd(5, "onMeasure trigger re-layout, tw %d, wsize %d", tw, wsize);

			if (mContainer != null) {
				Logd(5, "onMeasure triggering later local re-layout");
				LinearLayout.LayoutParams plp = (LinearLayout.LayoutParams)getLayoutParams();
				// Only the width is corrected; the current layout height is passed through
				// unchanged.
				mContainer.localReMeasure(plp, tw, plp.height);
			} else {
				Logd(0, "onMeasure  - no FreezeViewIf to do localReMeasure()!");
			}
		}

		// The specs are rebuilt from the incoming values, so this pass still reports the allocated
		// size, and the corrected width arrives through the container.
		int wspec = MeasureSpec.makeMeasureSpec(wsize, widthMode);
		int hspec = MeasureSpec.makeMeasureSpec(hsize, heightMode);

		Logd(5, "onMeasure set w: %s h: %s", MeasureSpec.toString(wspec), MeasureSpec.toString(hspec));

		super.onMeasure(wspec, hspec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Bounds are refreshed and the size flag set only when the new size differs from the
		// stored one.
		if (mBounds.right != w || mBounds.bottom != h) {
			mBounds.left = 0;
			mBounds.right = w;
			mBounds.top = 0;
			mBounds.bottom = h;
			mSizeChanged = true;
		}
	}

	protected void onDraw(Canvas canvas) {
		Logd(2, "onDraw size %d x %d", mBounds.right, mBounds.bottom);

		// Each cell is half the view's width and a fifth of its height.
		float chw = (mBounds.right - mBounds.left)/2.0f;
		float chh = (mBounds.bottom - mBounds.top)/5.0f;

		/* Make sure that we're actually visible */
		if ((mValChanged == false && mSizeChanged == false)
		    || canvas.quickReject(mBounds.left, mBounds.top, mBounds.right, mBounds.bottom,
		    Canvas.EdgeType.AA) == true) {
			// Nothing is drawn if neither the values nor the size have changed, or if the whole
			// area lies outside the clip.
			return;
		}

		/* Background */
		mFill.set(mBounds.left, mBounds.top, mBounds.right, mBounds.bottom);
		paint.setColor(0xff000000);
		canvas.drawRect(mFill, paint);

		if (mVmask != 0) {

			// Text size equals the cell height, so each letter is scaled to its cell.
			paint.setTextSize(chh);

			/* Work out where to put characters for centering */
			if (chh != cache_h || chw != cache_w) {
				Path p = new Path();
				RectF b = new RectF();
				Logd(5, " rect w %f, h %f", chw, chh);
				for (int i = 0; i < CMA.ValSrc.length; i++) {
					CMA.ValSrc vsrc = CMA.ValSrc.get(i);
					String c = vsrc.toLetter().substring(0, 1);
					paint.getTextPath(c, 0, 1, 0.0f, 0.0f, p);
					p.computeBounds(b, true);
					// Centres the glyph path horizontally, then shifts it 1.2 px left; e.g. chw 50
					// and glyph width 20 give 15 - 1.2 = 13.8.
					cache_x[i] = (chw - (b.right - b.left))* 0.5f - 1.2f;
					cache_y[i] = (chh - (b.bottom - b.top)) * 0.5f;
					Logd(5, " char '%s' got w %f, h %f, xo %f, yo %f", c, b.right - b.left, b.bottom - b.top, cache_x[i], cache_y[i]);
				}
				cache_h = chh;
				cache_w = chw;
			}

			for (int i = 0; i < CMA.ValSrc.length; i++) {
				CMA.ValSrc vsrc = CMA.ValSrc.get(i);
				int msk = vsrc.getMask();
				Logd(1, " checking %s mask 0x%x", vsrc.toShortString(), msk);
				if ((mVmask & msk) != 0) {
					int l = vsrc.getTTloc();
					// getTTloc packs the column in the low nibble and the row in the next one;
					// 0x31 places the cell at column 1, row 3.
					int lx = (l & 0x0f);
					int ly = (l & 0xf0) >> 4;
					Logd(1, " got pos %d, %d, color 0x%x", lx, ly, vsrc.getColor());
					mFill.set(mBounds.left + lx * chw, mBounds.top + ly * chh,
					    mBounds.left + (lx + 1) * chw,
					    mBounds.top + (ly + 1) * chh);

					int fg, bg;
					// Inverted sources swap foreground and background, so the cell is filled with
					// the source colour.
					if ((mChmask & msk) != 0) {
						fg = 0xff000000;
						bg = vsrc.getColor();
					} else {
						fg = vsrc.getColor();
						bg = 0xff000000;
					}
					paint.setColor(bg);
					canvas.drawRect(mFill, paint); 
					paint.setColor(fg);
					String c = vsrc.toLetter().substring(0, 1);
					// The baseline sits cache_y above the cell bottom, which centres the glyph
					// vertically using its measured path height.
					canvas.drawText(c, mFill.left + cache_x[i], mFill.bottom - cache_y[i], paint);
				}
			}
		}
	}
}
