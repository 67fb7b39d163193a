/*
 * Draws a thin navigation bar: the bottom third shows a thumb for the visible part of a list, and
 * the top third marks a selected start and end item. setNavLocation supplies the range, offset and
 * extent, and setSelRange supplies the selection; both set mRangeChanged, and onSizeChanged stores
 * the bounds and sets mChanged. onDraw does nothing unless one of those flags is set and range is
 * larger than extent. setSelRange does not call invalidate, so a new selection shows only when
 * something else causes a redraw.
 */
package com.alrinor.colormeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/* Navigation bar showing the view location and a selection range */
public class MyNavBar extends View {
		private static final String TAG = "MyNavBar";
		private static final int loglev = 0;
		/**
		 * Formats and logs only when lev is at most loglev, and String.format runs only inside
		 * that check; with loglev 0, the level 1 to 5 calls in this class produce no output.
		 */
		private static final void Logd(int lev, String msgFormat, Object ... args) {
			if (lev <= loglev) Log.d(TAG, String.format(msgFormat, args));
		}

		private int mStart = -1;		// Display location start offset, -1 = no display
		private int mEnd = -1;			// Display location end offset, inclusive
		/**
		 * mRange is the item count, mOffset the first visible index and mExtent the visible count;
		 * setNavLocation sets all three and onDraw scales by them.
		 */
		private int mRange;
		private int mOffset;
		private int mExtent;
		private int mLocColor = 0xff909090;
		private int mSelColor = 0xff009000;
		private int mBadSelColor = 0xff909000;
		/**
		 * mChanged is set by onSizeChanged and mRangeChanged by the two setters; onDraw returns
		 * early unless one of them is true.
		 */
		private boolean mChanged;
		private boolean mRangeChanged; 
		/**
		 * mBounds holds the size from onSizeChanged, and mThumbRect is reused for every drawRect
		 * so that onDraw allocates nothing.
		 */
		private Rect mBounds = new Rect();
		private RectF mThumbRect = new RectF();
		private Paint paint = new Paint();
		
        public MyNavBar(Context con) {
			super(con);
			construct(con);
        }

        public MyNavBar (Context con, AttributeSet attrs) {
			super(con, attrs);
			construct(con);
        }

        public MyNavBar(Context con, AttributeSet attrs, int defStyle) {
			super(con, attrs, defStyle);
			construct(con);
		}
		
		/**
		 * Shared by all three constructors: a filled, anti-aliased paint whose colour is reset
		 * before each rectangle is drawn.
		 */
		private void construct(Context con) {
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setPathEffect(null);
		}

		/* Set location, selection and bad selection colors */
		public void setColors(int loc, int sel, int badsel) {
			mLocColor = loc;
			mSelColor = sel;
			mBadSelColor = badsel;
		}

		/*
		   range = item count of menu to be displayed, offset = view index, extent = view count
		*/
		public void setNavLocation(int range, int offset, int extent) {
			// Only a real change marks the bar dirty and schedules a redraw; repeating the same
			// three values does not invalidate.
			if (mRange != range || mOffset != offset || mExtent != extent)
				mRangeChanged = true;
			mRange = range;
			mOffset = offset;
			mExtent = extent;
			if (mRangeChanged)
				invalidate();
		}

		/* Set range to display selection indicator on */
		/* start -1 to disable */
		public void setSelRange(int start, int end) {
			// Unlike setNavLocation, this never calls invalidate, so the new selection is drawn on
			// the next redraw from another cause.
			if (mStart != start || mEnd != end)
				mRangeChanged = true;
			mStart = start;
			mEnd = end;
		}
		
		/**
		 * Takes each spec apart into mode and size and rebuilds it unchanged, so the measured size
		 * is View's default handling of the given specs.
		 */
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			Logd(5,"onMeasure got w: %s h: %s", View.MeasureSpec.toString(widthMeasureSpec), View.MeasureSpec.toString(heightMeasureSpec));
			int wmode = View.MeasureSpec.getMode(widthMeasureSpec);
			int wsize = View.MeasureSpec.getSize(widthMeasureSpec);
			int hmode = View.MeasureSpec.getMode(heightMeasureSpec);
			int hsize = View.MeasureSpec.getSize(heightMeasureSpec);
			widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(wsize, wmode);
			heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(hsize, hmode);
			Logd(5,"onMeasure set w: %s h: %s", View.MeasureSpec.toString(widthMeasureSpec), View.MeasureSpec.toString(heightMeasureSpec));
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// The bounds are replaced, and a redraw flagged, only when the width or height differs
			// from the stored right and bottom edges.
			if (mBounds.right != w || mBounds.bottom != h) {
				mBounds.left = 0;
				mBounds.right = w;
				mBounds.top = 0;
				mBounds.bottom = h;
				mChanged = true;
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Logd(2,"onDraw size %d x %d", mBounds.right, mBounds.bottom);
			final int extent = mExtent;
			final int range = mRange;

			Logd(1,"draw called");
			if (!(mRangeChanged || mChanged))
				return;

			// Nothing is drawn when no items are visible or all of them fit. This also guarantees
			// that range is at least 2, so the divisions by range - extent and range - 1 below
			// never divide by zero.
			if (extent <= 0 || range <= extent)
				return;		/* Don't draw anything if there isn't anything to draw */ 

			if (!canvas.quickReject(mBounds.left, mBounds.top, 
			                        mBounds.right, mBounds.bottom, Canvas.EdgeType.AA)) {

				/* Draw view rectangle in the bottom third of the display area */
				float size = mBounds.width();
				// The height is split into thirds: the thumb fills the bottom third and the
				// selection markers fill the top third. min, which is two thirds of the height, is
				// the shortest marker length.
				float yrad = mBounds.height() / 3.0f;
				float min = 2.0f * yrad;
				// The thumb length is the visible fraction of the width, e.g. width 300, extent
				// 10, range 100 gives 30; with height 30, min is 20, so 30 stays.
				float length = size * extent / range;	/* Size of rectangle */
				if (length < min)
					length = min;
				// Spreads the range - extent scroll positions over the free width, e.g. (300 - 30)
				// * 45 / 90 = 135; an offset equal to range - extent puts the thumb at the right
				// end.
				float offset = (size - length) * mOffset / (range - extent); 
				Logd(1,"length %f, offset %f, size %f",length, offset, size);
				Logd(1,"Rect l %f, t %f, r %f, b %f",mBounds.left + offset, mBounds.top + 2.0f * yrad,
				               mBounds.left + offset + length, (float)mBounds.bottom);
				mThumbRect.set(mBounds.left + offset, mBounds.top + 2.0f * yrad,
				               mBounds.left + offset + length, mBounds.bottom);
				paint.setColor(mLocColor);
	    		canvas.drawRect(mThumbRect, paint);

				/* Draw any selection indicator in the top third */
				float s_length = -1.0f;
				float s_offset = -1.0f;
				float e_length = -1.0f;
				float e_offset = -1.0f;
				// Indexes past the end are clamped to the last item so their markers stay inside
				// the bar; -1 stays negative and means no marker.
				int start = mStart;
				if (start >= mRange)
					start = mRange-1;
				int end = mEnd;
				if (end >= mRange)
					end = mRange-1;

				if (start >= 0)  {
					// Each marker is one item wide but at least min long, and it is placed over
					// range - 1 positions, e.g. width 300, range 100, start 99: length 3 becomes
					// 20, and the offset is 280 * 99 / 99 = 280, at the right edge.
					s_length = size * 1 / range;	/* Size of rectangle - 1 inc */
					if (s_length < min)
						s_length = min;
					s_offset = (size - s_length) * start / (range - 1); 
				}
				if (end >= 0)  {
					e_length = size * 1 / range;	/* Size of rectangle - 1 inc */
					if (e_length < min)
						e_length = min;
					e_offset = (size - e_length) * end / (range - 1); 
				}
				// Lone or reversed markers use the bad-selection colour; only the start <= end
				// case switches to mSelColor.
				paint.setColor(mBadSelColor);
				if (start >= 0 && end < 0) {
					/* Only start selected */
					mThumbRect.set(mBounds.left + s_offset, mBounds.top,
					               mBounds.left + s_offset + s_length, mBounds.top + yrad);
					canvas.drawRect(mThumbRect, paint);
				} else if (start < 0 && end >= 0) {
					/* Only end selected */
					mThumbRect.set(mBounds.left + e_offset, mBounds.top,
					               mBounds.left + e_offset + e_length, mBounds.top + yrad);
					canvas.drawRect(mThumbRect, paint);
				} else if (start >= 0 && end >= 0 && end < start) {
					/* End before start, show each as a separate indicator */
					mThumbRect.set(mBounds.left + s_offset, mBounds.top,
					               mBounds.left + s_offset + s_length, mBounds.top + yrad);
					canvas.drawRect(mThumbRect, paint);
					mThumbRect.set(mBounds.left + e_offset, mBounds.top
					               , mBounds.left + e_offset + e_length, mBounds.top + yrad);
			    	canvas.drawRect(mThumbRect, paint);
				} else if (start >= 0 && end >= 0 && end >= start) {
					/* Valid selection range, show as a single range indicator */
					paint.setColor(mSelColor);
					// One rectangle runs from the left edge of the start marker to the right edge
					// of the end marker.
					mThumbRect.set(mBounds.left + s_offset, mBounds.top,
					               mBounds.left + e_offset + e_length, mBounds.top + yrad);
					canvas.drawRect(mThumbRect, paint);
				}
			}
		}

		/**
		 * Reports only the navigation values, not the selection range.
		 */
		public String toString() {
			return "MyNavBar: range=" + mRange + " offset=" + mOffset + " extent=" + mExtent + " H";
		}
}
