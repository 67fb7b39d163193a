package com.alrinor.colormeter;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * ScrollView around a vertical list of Readouts. A horizontal swipe right deletes a readout. A
 * swipe left turns into a vertical drag that reorders the list. A single tap configures a readout,
 * and a double tap or two-finger tap sets it. The readout count is persisted through PrefSync.
 */
public class SortMeasList extends ScrollView
	implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
			   Animator.AnimatorListener, Animation.AnimationListener, ValueAnimator.AnimatorUpdateListener,
			   Handler.Callback, PrefSync {
	private static final String TAG = "SortMeasList";
	private static final int loglev = 0;		/* Logging level */

	/**
	 * The message is formatted only when lev is at or below loglev, so with loglev 0 only level 0
	 * calls produce output.
	 */
	private static final void Logd(int lev, String msgFormat, Object ... args) {
		if (lev <= loglev)
		    Log.d(TAG,String.format(msgFormat,args));
	} 

	private CMA mApp;
	private ColorMeterActivity mAct;
	private SharedPreferences mPrefs;

	private Handler mHandler;

	private float mDip2PixVal;				/* Current values of dip to pixel conversions */

	private Readout         mRo0;			/* First Readout (used to clone) */
	private LinearLayout.LayoutParams mLp;	/* Template layout params to use with readout */

	private LinearLayout.LayoutParams mSp0l; /* Spacer layout params */
	private LinearLayout.LayoutParams mSp1l;

	/* Drag and Sort control */
	/* For use with GestureDetector.onScroll(), which is like onMove */
	private final int cGThr = 7;				/* gesture threshold in dip pixels */
	private final int cVTol = 30;				/* Vertical gesture tollerance in dip pixels */
	private final int cSortSw = -70;			/* Horiz swipe movement for sort drag start, dip pixels */
	private final int cSortVel = -400;			/* Horiz swipe Velocity for sort drag start, dip pixels/sec */

	private final float cDelSw = 0.75f;			/* movement for delete, fraction of width */
	private final int cDelFling = 1000;			/* Minimum fling (velocity) for delete, dip pixels/sec */
	private final int cSlideTime = 400;			/* slide animate time msec */
	private final int cDelTime = 300;			/* shrinking animate time msec */
	private final int cROpsec = 3;				/* Number of display lines to scroll per second on V sort */
	private final int cPickTime = 500;			/* readout pick/putdown animation duration */
	private final int cDropTime = 300;			/* readout pick/putdown animation duration */
	private Point mDragLoc = new Point();	/* Current touch event location */
	private Point mLDragLoc = new Point();	/* Last point processed location */

	private long mLDragTime;		/* Last point processed time */
	private long mLScrollTime;		/* Last scroll time */

	/* Scroll limits */
	private int mLwidth;			/* Test width */
	private int mLheight;			/* Test height */
	private int mLwidth2;			/* Test width 2 */
	private int mLheight2;			/* Test height 2 */
	private int mScrollRate = 0;	/* Current scroll speed (pixels per second) */
	private LinearLayout mMeasList;	/* Measurement List */
	private LinearLayout.LayoutParams mLlp2;
	private FrameLayout.LayoutParams mLlp;

	private final boolean useProxyReadouts = false;	/* if true, use simple proxy readouts while dragging */
	private final boolean freezeLayout = false;		/* Use freeze layout */

	private GestureDetector mDetector;

	private boolean mTwoFingTap = false;
	private boolean mChildScroll = false;
	private boolean mCancelled = false;		/* Gesture detection has been CABCELLED */

	/* Touch Event listener callback */
	public interface Callback {
		/* Touch activity */
		public abstract void onTouch();
	}
	Callback cbListener = null;

	/* Animation state */
	private enum animState {
		IDLE,		/* No in progress animation */
		HDRAG,		/* Simple Horizontal Drag/swipe */
		VDRAG,		/* Vertical Drag/sort */
		DROP,		/* Vertical Drop/sort */
		DEL1,		/* Delete animation part 1 state (slide horizontal offscreen) */
		DEL2,		/* Delete animation part 2 state (shrink) */
		HOLD,		/* Dragging on hold */
	}
    private animState aState = animState.IDLE;

	/* The Drag readout */
	private Readout anim_ro = null;
	private boolean mDragUp = false;	/* Drag has been lifted */
	
	/* Vertical Sorting */
	private int mSortY;			/* what Y location to start inserting readout at */
	private int mSp0Slot = -1;	/* Real Spacer slot #0 - inserted into MeasSpace */
	private int mSp1Slot = -1;	/* Shadow Spacer slot #1 - inserted into MeasSpace */
	private View mSp0;			/* Spacer #0: Original location, mimics the removed anim_ro */
	private View mSp1;			/* Spacer #1: Shadow location, shows where the anim_ro would be dropped */
	private int mSortCount;		/* # of readouts in Spacer */
	private Readout passing_ro = null;	/* The readout someone is passing */

	/* Horizontal Deletion */
	private boolean mDoDelete = false;	/* Delete will be done on drag end */
	private Point mIDragLoc = new Point();	/* Initial point on Drag readout (for deletion) */
	private Point mDragDel = new Point();	/* Point differential to Drag readout current point */

	private int mDropSlideT;	/* Amount to slide drag display down to finish animation */

	/* (Optional) Vertical Sort Shadow Readout */
	private View mFloatView = null;	/* Full featured Readout Shadow, created using anim_ro.createFloatView() */
	private Point mIFloatLoc = new Point();	/* Initial point on shadow display, relative to orig readout */
	private Point mFloatDel = new Point();	/* Point differential to shadow display current point */
	
	private int mPickSlideT;	/* Amount to slide pickup display up to finish animation */
	private int mPickSlide = -1;	/* Slide drag display up to give illusion of depth for pick/putdown */
	private int mDropSlide;		/* Slide drag display down to give illusion of depth for pick/putdown */
	private int mFloatSlide = -1;		/* Slide float display right to animate deletion */
	private int mFloatSlideB;	/* Initial amount to slide drag display right */
	private int mFloatSlideT;	/* Amount to slide drag display right to finish animation */

	public SortMeasList(Context context) {
		super(context);
		construct(context);
	}

	public SortMeasList(Context context, AttributeSet attrs) {
		super(context, attrs);
		construct(context);
	}
	
	public SortMeasList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		construct(context);
	}
	
	private ValueAnimator valAnim;
	private ValueAnimator scrollAnim;

	/**
	 * In edit mode the context is not a ColorMeterActivity, so every field set here stays null and
	 * the other methods guard with isInEditMode().
	 */
	private void construct(Context context) {
		Logd(1,"Constructor");
		if (!isInEditMode()) {
			mAct = (ColorMeterActivity)context;
			mApp = (CMA)mAct.getApplication();
			mPrefs = mAct.getSharedPreferences(mApp.mConfig.aoPrefRoot, Context.MODE_PRIVATE);

			mHandler = new Handler(this);

			mDip2PixVal = context.getResources().getDisplayMetrics().density;

			mDetector = new GestureDetector(context, this);
			mDetector.setOnDoubleTapListener(this);

			/* Create the clip & drag views */
			mSp0 = new View(context);
			mSp1 = new View(context);

			// This one animator serves every one-shot animation (pick, drop, delete slide,
			// shrink). Its update and end callbacks tell them apart by aState.
			valAnim = ValueAnimator.ofFloat(0f, 1f);
			valAnim.addListener(this);
			valAnim.addUpdateListener(this);
        
			// The animated value is never read. The update callbacks serve only as a per-frame
			// tick, and the scroll distance comes from the uptime clock.
			scrollAnim = ValueAnimator.ofFloat(0f, 1f);	/* Create endless animator */
			scrollAnim.setDuration(Integer.MAX_VALUE);
			scrollAnim.addListener(this);
			scrollAnim.addUpdateListener(this);
		}
	}
	
	/* wire up preference sync */
	@Override
	public void onAttachedToWindow() {
		if (!isInEditMode()) {
			Logd(2,"about to call registerPrefSync()");
			mApp.mConfig.registerPrefSync(this);
		}
	}

	/* wire off preference sync */
	@Override
	public void onDetachedFromWindow() {
		if (!isInEditMode()) {
			Logd(2,"about to call deregisterPrefSync()");
			mApp.mConfig.deregisterPrefSync(this);
		}
	}

	/**
	 * Copies the fields into an existing object, so spacer and drag params stay separate instances
	 * that can be resized without touching the mLp template.
	 */
	private void copyLayoutParams(LinearLayout.LayoutParams out, LinearLayout.LayoutParams in) {
		out.bottomMargin                  = in.bottomMargin;
		out.leftMargin                    = in.leftMargin;
		out.rightMargin                   = in.rightMargin;
		out.topMargin                     = in.topMargin;
		out.width                         = in.width;
		out.height                        = in.height;
		if (in.layoutAnimationParameters != null) {
			out.layoutAnimationParameters.count = in.layoutAnimationParameters.count;
			out.layoutAnimationParameters.index = in.layoutAnimationParameters.index;
		} else {
			out.layoutAnimationParameters = null;
		}
		out.gravity  = in.gravity;
		out.weight    = in.weight;
	}

	private LinearLayout.LayoutParams cloneLayoutParams(LinearLayout.LayoutParams in) {
		LinearLayout.LayoutParams out = new LinearLayout.LayoutParams(0,0);
		copyLayoutParams(out, in);		/* Copy it */
		return out;
	}

	/* Handle populating with instances configured in layout resources */
	public void useLayoutParameters() {
		Logd(2,"useLayoutParameters");
		mMeasList = (LinearLayout) findViewById(R.id.readoutLayout);
		mRo0 = (Readout)mMeasList.getChildAt(0);
		mLp = cloneLayoutParams((LinearLayout.LayoutParams)mRo0.getLayoutParams());
		Logd(2,"width %d height %d, margins L %d R %d T %d B %d",
		mLp.width, mLp.height, mLp.leftMargin, mLp.rightMargin, mLp.topMargin, mLp.bottomMargin);
		
		/* Use the existing MeaList layout params although the animation might not
		 * look as smooth ? Maybe modify this so that only the height is reduced ?
		 */
		anim_lp = cloneLayoutParams(mLp);

		/* However, remove any margins */
		anim_lp.rightMargin = anim_lp.leftMargin = 0;
		// With no margins, spacer heights equal the readout's content height, which is what
		// theight() is compared against during sorting.
		anim_lp.bottomMargin = anim_lp.topMargin = 0;
		/* Clone spacer params */
		mSp0l = cloneLayoutParams(anim_lp);
		mSp1l = cloneLayoutParams(anim_lp);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Logd(2,"onFinishInflate");
		useLayoutParameters();
	}

	private final float dip2PixF(int dip) {
		return dip * mDip2PixVal;
	}

	private final int dip2Pix(int dip) {
		// Rounds to the nearest pixel. For example, 7 dip at density 1.5 gives 10.5 + 0.5, which
		// becomes 11.
		return (int)(dip * mDip2PixVal + 0.5f);		/* in pixels */
	}

	private final float pix2dip(float pix) {
		return pix / mDip2PixVal;
	}


	/* - - - - - - - - - - - - - - - - - - - - - - - - - */
	/* Preferences I/O                                   */
	/* - - - - - - - - - - - - - - - - - - - - - - - - - */

	/* Object specific constants */
	private static final String PK_NOREADOUTS = "NumReadouts";

	private boolean dirty = false;	/* Readout count needs to be written */

	/* Clear all preferenes associated with this class */
	public static void clearConfig(SharedPreferences prefs) {
		// Removes every key matching the Readout_ pattern and then the count. commit() writes
		// synchronously.
		ArrayList<String> keys = AppConfig.findKeys(prefs,"Readout_.*");
		SharedPreferences.Editor ed = prefs.edit();
		for (int i = 0; i < keys.size(); i++) {
			ed.remove(keys.get(i));
		}
		ed.remove(PK_NOREADOUTS);
		ed.commit();
	}

	/* Copy our preferences */
	/* dst and src may be the same. */
	public static void copyConfig(SharedPreferences prefs, String dst, String src) {
		int n;
		// A null src means the unprefixed key. With a count of 0, no readout entries are copied,
		// only the count.
		n = prefs.getInt(src == null ? PK_NOREADOUTS : (src + "_" + PK_NOREADOUTS), 0);
		for (int i = 0; i < n; i++) {
			Readout.copyConfigImp(prefs, dst, src, i);
		}
		AppConfig.copyInt(prefs, dst, src, PK_NOREADOUTS);
	}
	
    /* Save our current config */
    @Override
    public void syncConfig() {
		int i, nr;
		Logd(1,"Saving all the Measurements state, dirty = %b",dirty);
		nr = mMeasList.getChildCount();
		for (i = 0; i < nr; i++) {
			Readout ro = (Readout)mMeasList.getChildAt(i);
			ro.syncConfigImp();
		}
		if (dirty) {	/* Only write ro count if it hasn't been flushed */
			SharedPreferences.Editor ed = mPrefs.edit();
			Logd(1,"Saving count %d",nr);
			ed.putInt(PK_NOREADOUTS,nr);	/* Number of readouts inside */
			ed.commit();
			dirty = false;
		}
    }
    
	Rect tRect = new Rect();	/* tmp Rect for Readout measurements */

    /* Restore our saved config */
	@Override
    public void restoreConfig() {
		int i, nr;

		Logd(1,"restoreConfig: Restoring all the Measurements state");
		nr = mPrefs.getInt(PK_NOREADOUTS,0);	/* Number of readouts in config */
		dirty = false;
		Logd(1,"Expect %d readouts",nr);
		// An empty or missing config is replaced by a default of 3 readouts. dirty is set so that
		// default count gets written on the next sync.
		if (nr <= 0) {
			/* We need someting rather than nothing ! */
			Logd(1,"No state to restore - doing default restore & calling prefChanged()");
			clearConfig(mPrefs);		/* re-initialize */
			nr = 3;						/* Default is 3 readouts */
			dirty = true;				/* We will need to write the default too ! */
			mApp.mConfig.prefChanged();
		}
		// Existing children are reused in place. Missing slots are cloned from mRo0, and at most
		// max_readouts are created.
		for (i = 0; i < nr && i < max_readouts; i++) {
			Readout ro = (Readout)mMeasList.getChildAt(i);
			if (ro == null) {
				ro = mRo0.cloneReadout();
				mMeasList.addView(ro,i,cloneLayoutParams(mLp));
				Logd(2,"restoreConfig cloned ix %d width %d height %d, margins L %d R %d T %d B %d",
				i, mLp.width, mLp.height, mLp.leftMargin, mLp.rightMargin, mLp.topMargin, mLp.bottomMargin);
			}
			ro.setIndeX(i);
			ro.activateConfigImp();
			ro.restartReadoutDialogs();		/* Restart measure & re-configure dialogs */
		}

		/* Remove any extra */
		for (i = mMeasList.getChildCount()-1; i >= nr; i--) {
			Readout ro = (Readout)mMeasList.getChildAt(i);
			ro.delReadout();
			mMeasList.removeView(ro);
		}
		renumberMeasurements();	/* re-number them */
    }

    /* activate our config after everyone else is restored */
    @Override
    public void activateConfig() {
		/* Do nothing, since we didn't activate things in restoreConfig */
	}

	/* We're interested in the touch events */
	public void setTouchListener(Callback cb) {
		cbListener = cb;
	}

	/* Return the readout under the given Meass point */
	private Readout getReadoutAt(int x, int y) {
		int i, nr;

		View ch = null;

		y += getScrollY();

		Logd(2,"getReadoutAt for %d, %d", x, y);

 		nr = mMeasList.getChildCount();
		for (i = 0; i < nr; i++) {		/* Find the move view */

			ch = mMeasList.getChildAt(i);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)ch.getLayoutParams();
			if (ch.getVisibility() != View.GONE) {

				/* Bounds of the child including its margins */
				tRect.left = ch.getLeft() - lp.leftMargin;
				tRect.right = ch.getRight() + lp.rightMargin;;
				tRect.top = ch.getTop() - lp.topMargin;
				tRect.bottom = ch.getBottom() + lp.bottomMargin;

				Logd(3," offsetDescendant: %d at %d %d - %d %d",i,tRect.left,tRect.top, tRect.right, tRect.bottom);

				if (tRect.contains(x, y)) {
					Logd(3,"Hit Readout ix %d",i);
					break;
				}
			}
		}

		// When nothing is hit, the loop leaves ch at the last child, so i >= nr must clear it. A
		// hit on a spacer View is also rejected here.
		if (i >= nr || (ch != null && !Readout.class.isInstance(ch))) {	/* Didn't find it */
			ch = null;
		}

		return (Readout)ch;
	}

	/* Update the Measurement list */
	public void updateReadouts(boolean valch) {
		int i, nr;

		Logd(1,"updateReadouts valch %b", valch);
		nr = mMeasList.getChildCount();
		for (i = 0; i < nr; i++) {
			Readout ro = (Readout)mMeasList.getChildAt(i);
			ro.update(valch);
		}
	}

	/* Redraw the Measurement list */
	public void re_setReadouts() {
		int i, nr;

		nr = mMeasList.getChildCount();
		for (i = 0; i < nr; i++) {
			Readout ro = (Readout)mMeasList.getChildAt(i);
			ro.re_set();
		}
	}

	/* Clear the Measurement list */
	public void clearReadouts() {
		int i, nr;

		nr = mMeasList.getChildCount();
		for (i = 0; i < nr; i++) {
			Readout ro = (Readout)mMeasList.getChildAt(i);
			ro.clear();
		}
	}

	/* Re-Number the measurements, assuming a re-sort */
	private void renumberMeasurements() {
		int i, nr;
		boolean altset = false;

		nr = mMeasList.getChildCount();
		for (i = 0; i < nr; i++) {
			Readout ro = (Readout)mMeasList.getChildAt(i);
			ro.changeIndex(i);
			if (!altset && (ro.getAttr() & RDG.LO_MASK) == 0) {
				ro.setAlt(true);
				altset = true;
			} else {
				ro.setAlt(false);
			}
		}
	}

	private final int max_readouts = 40;		/* Max number of readouts */

	/**
	 * An oset of 0 inserts before ro1 and an oset of 1 inserts after it. The count changes, so
	 * dirty and prefChanged() make sure it is saved.
	 */
	private void AddMeas(Readout ro1, Readout ro2, int oset) {
		int ix;
		ix = mMeasList.indexOfChild(ro1);		/* Find index for ro */

		Logd(1,"Adding readout at %d",ix + oset);
		mMeasList.addView(ro2,ix + oset,cloneLayoutParams(mLp));
		dirty = true;
		mApp.mConfig.prefChanged();				/* force write of configuration */
		renumberMeasurements();
	}

	/* Convenience decode of what measurement funcions are available on a give readout */
	/* ret mask: 1 = can add, 2 = has next, 4 = has prev, 8 = can delete */
	public int getMeasFuncsAvail(Readout ro, int no[]) {
		int rv = 0;
		int ix;
		int nr;

		nr = mMeasList.getChildCount();
		ix = mMeasList.indexOfChild(ro);		/* Find index for ro */

		if (nr < max_readouts)
			rv |= 1;		/* Can add readout */
		if (ix < nr-1)
			rv |= 2;		/* Has next readout */
		if (ix > 0)
			rv |= 4;		/* Has prev readout */
		if (nr > 1)
			rv |= 8;		/* Can delete readout */

		if (no != null) {
			no[0] = ix+1;
			no[1] = nr;
		}

		return rv;
	}

	/* Scroll the given Readout onto the screen */
	public void putMeasOnScreen(Readout ro) {
		tRect.left = 0;
		tRect.right = ro.getWidth();
		tRect.top = 0;
		tRect.bottom = ro.getHeight();	/* focus on top of readout */
		tRect.bottom = 10;				/* little bit to top to highlight */
		requestChildRectangleOnScreen(ro, tRect, false);
	}


	/* Add a new Measurement before the current one. */
	public void addMeasBefore(Readout ro1, Readout ro2) {
		AddMeas(ro1, ro2, 0);
	}

	/* Add a new Measurement after the current one. */
	public void addMeasAfter(Readout ro1, Readout ro2) {
		AddMeas(ro1, ro2, 1);	/* Save what has been added */
		anim_ro = ro2;
	}

	/* Move a Measurement down in the list. */
	public boolean moveMeasDown(Readout ro) {
		int nr, ix;
		boolean rv = true;
		nr = mMeasList.getChildCount();
		ix = mMeasList.indexOfChild(ro);		/* Find index for ro */
		if (ix >= nr - 1) {
			rv = false;		/* Can't move down */
		} else {
			/* Remove it from list, and insert it again */
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)ro.getLayoutParams();
			mMeasList.removeView(ro);
			mMeasList.addView(ro,ix+1,lp);
			anim_ro = ro;
			renumberMeasurements();
		}
		return rv;
	}

	/* Move a Measurement up in the list. */
	public boolean moveMeasUp(Readout ro) {
		int nr, ix;
		boolean rv = true;
		nr = mMeasList.getChildCount();
		ix = mMeasList.indexOfChild(ro);		/* Find index for ro */
		if (ix <= 0) {
			rv = false;		/* Can't move up */
		} else {
			/* Remove it from list, and insert it again */
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)ro.getLayoutParams();
			mMeasList.removeView(ro);
			mMeasList.addView(ro,ix-1,lp);
			anim_ro = ro;
			renumberMeasurements();
		}
		return rv;
	}

	/* Delete a Measurement. */
	public boolean delMeas(Readout ro) {
		boolean rv = false;
		int i;
		Logd(1,"Deleting Readout %d",ro.getIndeX());
		i = mMeasList.getChildCount();
		if (i > 1) {				/* never delete the only remaining readout */
			rv = true;
			if (aState == animState.IDLE) {		/* Make sure no animation is in progress */
 
				/* Manage autoscale factory */
				AutoScaleFactory.delAutoScaleRec(ro);

				ro.delReadout();
				mMeasList.removeView(ro);
				dirty = true;
				mApp.mConfig.prefChanged();				/* force write of configuration */
				renumberMeasurements();
			}
		}
		return rv;
	}

	/* Draw the mFloatView onto the canvas */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mFloatView != null 
		&& (aState == animState.HDRAG || aState == animState.VDRAG || aState == animState.DEL1 || aState == animState.DROP)) {
			drawFloatView(canvas);
		}
	}

	private void drawFloatView(Canvas canvas) {
		int x, y;
		int w = mFloatView.getWidth();
		int h = mFloatView.getHeight();
		float av2;

		x = mDragDel.x;
		y = mDragDel.y;
		
		Logd(3,"### drawFloatView: size %d x %x, delta %d %d",w,h,x,y);

		/* Compute the alpha scaling factor for horizontal drags */
		int gw = getWidth();
		float alpha = 1.0f;		/* Always fully visible */
		if (aState == animState.HDRAG || aState == animState.DEL1) {	/* delete dragging mode */
			/* Compute alpha based on current distance from original view */
			if (x > 0) {
				if (x < gw) {
					/* Transit to offscreen */
					av2 = (gw - x);
					alpha = av2 / gw;
					alpha *= alpha;
				} else {
					alpha = 0.0f;
				}
			} else {
				/* still Fully Visible */
			}
			/* Take position from finger */
			y = 0;
		} else {
			// mPickSlide of -1 means no pick slide is in progress. Any value of 0 or more shifts
			// the float left by that amount.
			if (mPickSlide >= 0) {
				x = -mPickSlide;
			} else {
				x = 0;
			}
		}

		int ialpha = (int)(alpha * 255.0f);

		x += mIFloatLoc.x;		/* move to original location */
		y += mIFloatLoc.y;

		mFloatDel.x = x;		/* Current location */
		mFloatDel.y = y;

		// While the delete slide runs, the animated position replaces the finger position.
		// mFloatDel keeps the drawn x, and startDeleteRO() starts its slide from that value.
		if (mFloatSlide >= 0) {
			x = mFloatDel.x = mFloatSlide;
		}

		/* If in Vertical drag, handle cross overs */
		if (aState == animState.VDRAG || aState == animState.DROP) {
			int delspY;

			delspY = y - mSortY;
			Logd(3,"slot %d, delspY = %d, mLp_h = %d",mSp0Slot, delspY, anim_ro.theight());
	
			/* Handle drop animation */
			if (aState == animState.DROP) {
				y = mSortY + mDropSlide;
				delspY = y - mSortY;
				Logd(3,"anim delspY = %d",delspY);
			} 

			/* See if we have crossed a boundary */
			if (passing_ro != null) {
				// The gap moves one slot once the float passes half of the neighbouring readout.
				// For example, with a neighbour 200 high, a delspY of -101 gives 202 > 200, so the
				// gap moves up and mSortY drops by 200.
				if (delspY * -2 > passing_ro.theight() && mSp0Slot > 0) {
					/* We are passing into this readout */
					if (mSp1Slot >= 0) {
						mMeasList.removeView(mSp1);
						mSp1Slot = -1;
					}
					mMeasList.removeView(mSp0);
					mSp0Slot--;		
					mMeasList.addView(mSp0,mSp0Slot,mSp0l);
					mSortY -= passing_ro.theight();
				} else if (delspY * 2 > passing_ro.theight() && mSp0Slot < mSortCount - 1) {
					/* We are passing into this readout */
					if (mSp1Slot >= 0) {
						mMeasList.removeView(mSp1);
						mSp1Slot = -1;
					}
					mMeasList.removeView(mSp0);
					mSp0Slot++;		
					mMeasList.addView(mSp0,mSp0Slot,mSp0l);
					mSortY += passing_ro.theight();
				}
			}
			delspY = y - mSortY;

			Logd(3,"after inc: slot %d, delspY = %d, y = %d",mSp0Slot, delspY, y);

			/* limit to end readouts */
			if (mSp0Slot == 0 && delspY < 0) {
				y = mSortY;		/* limit */
				delspY = 0;
			} else if (mSp0Slot == mSortCount - 1 && delspY > 0) {
				y = mSortY;		/* limit */
				delspY = 0;
			}

			Logd(3,"### after limit: delspY = %d, y = %d, slot %d", delspY, y, mSp0Slot);

			if (delspY < 0) {
				/* draw Sp1 below Sp0 (drag is moving up) */
				if (mSp1Slot != mSp0Slot - 1) {
					if (mSp1Slot >= 0) {
						mMeasList.removeView(mSp1);
						mSp1Slot = -1;
					}
					// Inserting at mSp0Slot-1 pushes the readout above down to index mSp0Slot,
					// which is why passing_ro is read from that index.
					if (mSp0Slot > 0) {		/* skip at top */
						/* Create new Shadow */
						mSp1Slot = mSp0Slot-1;
						mMeasList.addView(mSp1,mSp1Slot,mSp1l);
						passing_ro = (Readout)mMeasList.getChildAt(mSp0Slot);
					}
				}

				delspY = -delspY;
				int sdelspY;
				/* How much do we insert this readout during pass ? */
				if (passing_ro != null)
					sdelspY = anim_ro.theight() * delspY/passing_ro.theight();
				else
					sdelspY = delspY;

				// The clamp keeps mSp0l.height from going negative.
				if (sdelspY > anim_ro.theight())
					sdelspY = anim_ro.theight();

				mSp0l.height = anim_ro.theight() - sdelspY;	/* reduce the spacing */
				mSp1l.height = sdelspY; 		/* increase the spacing */
				mSp0.requestLayout();

			} else {
				/* draw Sp1 above Sp0 (drag is moving down) */
				if (mSp1Slot != mSp0Slot + 2) {
					if (mSp1Slot >= 0) {
						mMeasList.removeView(mSp1);
						mSp1Slot = -1;
					}
					/* and create new Shadow */
					if (mSp0Slot < mSortCount-1) {
						/* Create new Shadow */
						mSp1Slot = mSp0Slot+2;
						mMeasList.addView(mSp1,mSp1Slot,mSp1l);
						passing_ro = (Readout)mMeasList.getChildAt(mSp0Slot+1);
					}
				}

				/* How much do we insert this readout during pass ? */
				int sdelspY;
				if (passing_ro != null)
					sdelspY = anim_ro.theight() * delspY/passing_ro.theight();
				else
					sdelspY = delspY; 

				if (sdelspY > anim_ro.theight())
					sdelspY = anim_ro.theight();

				mSp0l.height = anim_ro.theight() - sdelspY;	/* reduce the spacing */
				mSp1l.height = sdelspY; 		/* increase the spacing */
				mSp0.requestLayout();

			}

			/* if still at scroll boundary, do scroll rate modification here */
			/* Check if we are at the drag boundary */
			int chh = getHeight();			/* Height of the list control */
			int msy = getScrollY();			/* current Y scroll position of control */
			int sth = mMeasList.getHeight();	/* total height of drawn elements */
			int cury = mDragLoc.y;
			float fy = (float)cury / chh;	/* Fractional Y position on screen */

			/* Convert desired readout per second rate to pixels per second */
			/* Note can do this roughly as there is a pixel/dp ratio and most readouts
			   will be the same height. We could adjust dynamically ? */
			int scrate = anim_ro.theight() * cROpsec;		/* read lines per second */

			mScrollRate = 0;

			// Scrolling happens only when there is room to scroll that way. msy at 0 or at sth -
			// chh stops it.
			if (msy > 0 && fy < 0.33f) {		/* in scroll boundary & not at max */

				mScrollRate = -(int)((1.0f - fy/0.33f) * scrate + 0.5f);
				/* scroll in  3 readout per sec * (1 - faction into zone ) */

			} else if (msy < sth - chh && fy > 0.67f) {	/* in scroll boundary & not at max */

				mScrollRate = (int)((fy - 0.67f)/0.33f * scrate + 0.5f);
				/* scroll out 3 readout per sec * faction into zone */
			}

			/* Start or stop the scroller */
			boolean isRunning = scrollAnim.isRunning();
			// The auto-scroll is driven from draw, so each invalidate() re-evaluates the rate and
			// starts or stops the ticker.
			if (mScrollRate != 0 && !isRunning) {
				mLScrollTime = SystemClock.uptimeMillis();
				scrollAnim.start();	/* keep animation going */
			} else if (mScrollRate == 0 && isRunning) {
				scrollAnim.cancel();
			}
		}

		// The first save holds the translate and clip, and saveLayerAlpha applies the fade. The
		// two restores match these two saves.
		canvas.save();
		canvas.translate(x, y);
		canvas.clipRect(0, 0, w,h);
		canvas.saveLayerAlpha(0.0f, 0.0f, w, h, ialpha, Canvas.ALL_SAVE_FLAG);
		mFloatView.draw(canvas);
		canvas.restore();
		canvas.restore();
	}

	/**
	 * Children see every event first. The gesture detector then gets the same event unless a child
	 * scroll has cancelled the gesture.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		boolean rv1 = false;
		boolean rv2 = false;
		MotionEvent mev;

		Logd(4,"_____________________________");
		Logd(3, "dispatchTouchEvent(): %s", Log.Event(ev));

		Logd(3,"dispatchTouchEvent() mCancelled = %b", mCancelled);

		int act = ev.getActionMasked();

		/* Reset status at start */
		if (act == MotionEvent.ACTION_DOWN) {
			Logd(3,"dispatchTouchEvent() reset mCancelled & mChildScroll");
			if (cbListener != null) {
				cbListener.onTouch();
			}
			mCancelled = false;
			mChildScroll = false;
		}
		
		/* Was a second finger touch detected */
		if (act == MotionEvent.ACTION_POINTER_DOWN) {
			if (cbListener != null) {
				cbListener.onTouch();
			}
			if (ev.getPointerCount() > 1) {
				mTwoFingTap = true;
				Logd(3,"dispatchTouchEvent() found double touch");
			}
		}
	
		/* First dispatch it to Children */
		mev = MotionEvent.obtain(ev);	/* Copy it */
		rv2 = super.dispatchTouchEvent(mev);		/* Dispatch to children */
		mev.recycle();

		Logd(3,"super.dispatchTouchEvent() returns %b, mChildScroll %b", rv2, mChildScroll);

		/* If a child has started scrolling, cancel our drag while scrolling */
		if (mChildScroll && act == MotionEvent.ACTION_MOVE) {
			Logd(3,"Got child scroll");
			if (!mCancelled) {
				Logd(3,"Cancelling gesture");
				MotionEvent tev = MotionEvent.obtain(0,0,MotionEvent.ACTION_CANCEL,0,0,0);
				mDetector.onTouchEvent(tev);	/* Cancel */
				tev.recycle();
				mCancelled = true;
				endDrag(true);
			}

		/* Else if previously cancelled, restart on a movement */
		} else if (mCancelled && act == MotionEvent.ACTION_MOVE) {
			Logd(3,"Child not scrolling anymore");
			/* This is a hack to get the gesture detector to redetect this is
			   something of interest, rather than letting it time out. */
			MotionEvent tev = MotionEvent.obtain(ev.getEventTime(),ev.getEventTime(),
			MotionEvent.ACTION_DOWN,ev.getX(),ev.getY(),0);
			rv1 = mDetector.onTouchEvent(tev);	/* Feed Detector */
			tev.recycle();
			mCancelled = false;
		}

		if (!mCancelled) {
			rv1 = mDetector.onTouchEvent(ev);			/* Feed Detector */
			Logd(3,"mDetector.onTouchEvent() returns %b", rv1);
		}

		if (act == MotionEvent.ACTION_UP) {

			// Every UP ends any drag, so a drag state never outlives the gesture.
			mDragUp = true;						/* Always call endDrag on an UP */
			endDrag(false);

			// A two-finger tap is recorded at the second pointer down but acted on only at the
			// final UP. childScroll() clears it.
			if (mTwoFingTap) {
				mTwoFingTap = false;
				Logd(1,"# DoubleTouch");
				doSetReadout(ev);
				rv1 = true;
			}
		}

		Logd(3,"dispatchTouchEvent() returning %b",rv1 || rv2);
		/* We continue to re-dispatch just to make sure we do get ALL
		   events & no lockups occur. */
		return rv1 || rv2;				/* Return true if EITHER handled it */
	}

	/* Implement double tap Set Measurement action */
	private void doSetReadout(MotionEvent ev) {
		Readout ro;

		int x = (int)ev.getX();
		int y = (int)ev.getY();

		Logd(3, "doSetReadout(): %s", Log.Event(ev));
		ro = getReadoutAt(x,y);
		if (ro != null) {
			ro.onSetReadout(ro);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		boolean rv1 = false;
		boolean rv2 = false;

		Logd(3, "onTouchEvent(): %s", Log.Event(ev));

		/* Swallow event if we're dragging vertically */
		/* But the super ScrollView needs this, as it uses up/move events to initiate scrolling */
		if (aState != animState.VDRAG) {
			rv2 = super.onTouchEvent(ev);
			Logd(3, "onTouchEvent() super returns %b", rv2);
		}

		Logd(3,"onTouchEvent() returns %b",rv1 || rv2);
		return rv1 || rv2;				/* Return true if EITHER handled it */
	}

	/* A child has started scrolling, so disable us */
	public void childScroll() {
		Logd(3,"childScroll()");
		mChildScroll = true;
		mTwoFingTap = false;
	}

	/* Finalise sorting */
	private void endDragSort() {
		Logd(3,"######## Vert Drag sort ended");
		mScrollRate = 0;
		scrollAnim.cancel();
		if (mPickSlide >= 0) {
			valAnim.cancel();
			mPickSlide = -1;
		}
		aState = animState.IDLE;
		/* Unclip, and swap drag readout back into place ! */
		if (mSp1Slot >= 0) {
			Logd(3,"# endDragSort() removing sp1 at %d",mSp1Slot);
			mMeasList.removeView(mSp1);
			mSp1Slot = -1;
		}
		mMeasList.removeView(mSp0);
		anim_ro.setVisibility(View.VISIBLE);
		Logd(3,"# endDragSort() replacing RO at %d",mSp0Slot);
		mMeasList.addView(anim_ro,mSp0Slot,cloneLayoutParams(mLp));

		renumberMeasurements();
		mSp0Slot = -1;
		passing_ro = null;
	}

	/* Called on end of horizontal Drag/Swipe on Readout */
	private void endDrag(boolean cancel) {
		Logd(3,"endDrag() aState = %s", aState.name());
		if (!cancel && aState == animState.HDRAG 
		 && mDoDelete && mMeasList.getChildCount() > 1) { 		/* Still dragged to right */
			/* Animate deletion */
			Logd(3,"######## Starting delete");
			startDeleteRO();
			mDoDelete = false;
		} else {
			if (aState != animState.IDLE) 	/* keep sync'd if necessary */
				mDragUp = true;
			if (aState == animState.HOLD) {	/* End animation if on hold */
				aState = animState.IDLE;
			} else if (aState == animState.HDRAG || aState == animState.VDRAG) {
				if (aState == animState.HDRAG) {	/* remove horizontal drag display */
					Logd(3,"######## Horiz Drag ended");
					/* The drag has been cancelled - throw away our drag view and add current again */
			
					mFloatView = null;
					anim_ro.setVisibility(View.VISIBLE);
					anim_ro = null;
					aState = animState.IDLE;
					invalidate();
				} else if (aState == animState.VDRAG) {	/* Snap back into place */
					if (cancel) {	/* Snap back into place */
						endDragSort();
					} else {
						/* Stop scrolling */
						mScrollRate = 0;
						scrollAnim.cancel();
						/* Halt if there is a paickup animation. */
						if (mPickSlide >= 0) {
							valAnim.cancel();
							mPickSlide = -1;
						}
						aState = animState.DROP;		/* Drop the item */
						// The float's current content y minus the gap top. The DROP animation
						// shrinks this offset to 0 and then calls endDragSort().
						mDropSlideT = mDragDel.y + mIFloatLoc.y - mSortY;	/* Amount to slide down */
						mDropSlide = mDropSlideT;
						// The drop speed is constant. For example, 100 px on a readout 200 px high
						// takes 100 * 300 / 200 = 150 ms. An already aligned float gets 0 ms.
						int dur = Math.abs(mDropSlideT) * cDropTime / anim_ro.theight();		/* Time to animate dropSlideB msec */
						Logd(3,"######## Drop Y curr %d, dur %d",mDropSlideT,dur);
						valAnim.setDuration(dur);
						valAnim.start();
					}
				}
			}
		}
	}

	private void startDeleteRO() {
		int dur;
		Logd(1,"######## Delete Drag detected %d", anim_ro.getIndeX());

		/* Animate Drag view across screen until it's off the side */
		mFloatSlide = mFloatDel.x;	/* Current float point */
		// The clamp keeps the remaining distance from going negative.
		if (mFloatSlide > anim_ro.twidth()) {
			mFloatSlide = anim_ro.twidth();
		}
		/* Compute time needed to animate to other side of view at constant speed */
		mFloatSlideB = mFloatSlide;
		mFloatSlideT = anim_ro.twidth() - mFloatSlideB;

		// The slide speed is constant: a full width takes cSlideTime. For example, with width 1000
		// and the float at 400, the remaining 600 px take 240 ms. A zero width falls back to 100
		// ms instead of dividing by zero.
		dur = anim_ro.twidth() <= 0.0 ? 100 : mFloatSlideT * cSlideTime / anim_ro.twidth();				/* Time to animate mFloatSlideB msec */

		/* Get rid of orignal Readout, just report the position that it was shifted to */
		anim_ro.setVisibility(View.INVISIBLE);

		aState = animState.DEL1;		/* Starting first part animation */
		valAnim.setDuration(dur);
		valAnim.start();
	}

	@Override
	public boolean onDown(MotionEvent ev) {
		Logd(1,"# onDown()");
		return false;
	}

	/* Swipe: Inertia scroll */
	@Override
	public boolean onFling(MotionEvent ev0, MotionEvent ev, float vx, float vy) {
		Logd(1,"# onFling() vel X %f Y %f",vx,vy);

		/* Check if it is logical that this is a continuation of a delete swipe */
		float dx = ev.getX() - ev0.getX();
		float dy = ev.getY() - ev0.getY();

		/* With no drag yet, the Readout is the one the fling started on, not one left from before */
		if (aState == animState.IDLE)
			anim_ro = getReadoutAt((int)ev0.getX(), (int)ev0.getY());
	
		/* if dragging horizontally or idle */
		/* still in vertical drag tolerance */
		/* Fling was fast enough */
		/* Current readout will delete on fling */
		/* There is another Readout */
		if ((aState == animState.IDLE || aState == animState.HDRAG) 
		&& (Math.abs(dy) < dip2PixF(cVTol))
		&& (vx > dip2PixF(cDelFling))
		&& anim_ro != null
		&& anim_ro.isDeleteOnFling()
		&& mMeasList.getChildCount() > 1)  {
			startDeleteRO();
			return true;
		}
		return false;
	}

	/* Fill out the size of the displayFloat */
	private void sizeView(View v) {

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)v.getLayoutParams();

		int h_measureSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
		int v_measureSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);

		v.measure(h_measureSpec, v_measureSpec);
		/* Once measured, layout */
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

		Logd(2,"sizeView got mwidth %d mheight %d from w %d h %d margins L %d R %d T %d B %d",
			v.getMeasuredWidth(), v.getMeasuredHeight(),
			mLp.width, mLp.height, mLp.leftMargin, mLp.rightMargin, mLp.topMargin, mLp.bottomMargin);
	}

	/* Drag/Sort */
	@Override
	public boolean onScroll(MotionEvent ev1, MotionEvent ev2, float dx, float dy) {
		Readout ro;
		float delx, dely;
		
		int x = (int)ev2.getX();		/* Use current event location */
		int y = (int)ev2.getY();

		mDragLoc.x = x;
		mDragLoc.y = y;

		/* Compute dXdt and dYdt based on mLDragLoc */
		float dt = 0.001f * (ev2.getEventTime() - mLDragTime);	/* time in sec */
		float dxdt = (mDragLoc.x - mLDragLoc.x)/dt;
		float dydt = (mDragLoc.y - mLDragLoc.y)/dt;

		delx = ev2.getX() - ev1.getX();
		dely = ev2.getY() - ev1.getY();

		Logd(3,"# onScroll() by pix del %f %f, vel %f %f",delx, dely, dxdt, dydt);
		Logd(3,"# onScroll() by dip del %f %f, vel %f %f",
			pix2dip(delx), pix2dip(dely),
			pix2dip(dxdt), pix2dip(dydt));
		Logd(3,"# onScroll() aState = %s", aState.name());

		/* Decode this as a possible drag,
		 * exit quickly if not
		 */

		/* selected gesture threshold & within range */
		if (aState == animState.IDLE 
		 && (Math.abs(delx) > dip2PixF(cGThr))
		 && (Math.abs(dely) < dip2PixF(cVTol))) {

			/* Get Readout under location */
			ro = getReadoutAt(x,y);

			if (ro != null) {		/* Update the list */

				mSortCount = mMeasList.getChildCount();
				mSp0Slot = ro.getIndeX();
				anim_ro = ro;

				// mSortY, like mIFloatLoc, is in the list's content coordinates.
				mSortY = ro.getTop();	/* starting point for sorting */

				Logd(3,"######## Horiz Drag detected %d",mSp0Slot);
				
				/* Make a displayed View for the floating view */
				mFloatView = ro.createFloatView();
				LinearLayout.LayoutParams floatLp = cloneLayoutParams((LinearLayout.LayoutParams)ro.getLayoutParams());
				floatLp.width = ro.getWidth();
				floatLp.height = ro.getHeight();
				mFloatView.setLayoutParams(floatLp);
				sizeView(mFloatView);

				mIDragLoc.x = x;	/* Original Affine location relative to the readout */
				// The scroll offset is added so mDragDel.y stays in content coordinates. The
				// auto-scroll keeps it aligned by adding each scrolled distance.
				mIDragLoc.y = y + getScrollY();
				mFloatSlide = -1;
				mDoDelete = false;
				mDragUp = false;
				mFloatDel.x = 0;
				mFloatDel.y = 0;

				mIFloatLoc.x = ro.getLeft();
				mIFloatLoc.y = ro.getTop();

				/* Remove this view after we've captured location at start */
				anim_ro.setVisibility(View.INVISIBLE);

				/* HDRAG is now speculative */
				aState = animState.HDRAG;
			}
		}

		/* If currently dragging horizontally, check for change to vertical */
		if (aState == animState.HDRAG) {

			/* and vertical is withing tolerance */	
			if ((Math.abs(dely) < dip2PixF(cVTol))
			/* and delta is leftwards, or isn't reverse rightwards and still part of leftwards */ 
			 && (delx < dip2PixF(cSortSw) || (delx < 0.0f && dxdt < dip2PixF(cSortVel)))) {

				/* Start sort drag */
				Logd(3,"######## Vert Sort Drag detected %d",mSp0Slot);

				/* Remove drag readout, replace with spacer */
				mMeasList.removeView(anim_ro);

				/* Replace it with the real */
				mSp0l.width = anim_ro.twidth();
				mSp0l.height = anim_ro.theight();
				mMeasList.addView(mSp0,mSp0Slot,mSp0l);

				/* and create new Shadow, zero height to start */
				mSp1l.width = anim_ro.twidth();
				mSp1l.height = 0;

				aState = animState.VDRAG;
			}

			/* and we are further rightwards than the slide threshold */
			if ((Math.abs(dely) < dip2PixF(cVTol))	/* first Test for vertical tolerance */
			    && delx > (int)(cDelSw * anim_ro.twidth())) {
				/* Don't delete yet, animate cancel on exit */
				mDoDelete = true;

			} else {	/* cancel delete if over tolerance again */
				mDoDelete = false;
			}
			
		}

		/* If horizontal or vertical dragging, manage the new location */
		if (aState == animState.HDRAG || aState == animState.VDRAG) {
			if (ev2.getActionMasked() == MotionEvent.ACTION_UP) {
				/* Actually, this is a re-entrant call by a cancelled gesture detector */
				endDrag(false);		/* Remove all animations, just in case */
			} else {
				/* Update display point of dragged Readout for delete case */
				mDragDel.x = x - mIDragLoc.x;
				// Leftward movement never moves the float. Only rightward travel shows up in the
				// delete fade.
				if (mDragDel.x < 0) mDragDel.x = 0;
				mDragDel.y = y + getScrollY() - mIDragLoc.y;	/* this is actually below us */

				/* Call extra invalidation, which will do scroll & slide animation checks*/
				Logd(3,"######## Drag del %d %d, invalidate",mDragDel.x, mDragDel.y);
				invalidate();
			}
		}

		/* Because of lifecycle miss-match, cancel can occur after last onScroll() call */
		/* So manage that as a special case */
		if (aState != animState.IDLE && ev2.getActionMasked() == MotionEvent.ACTION_UP) {
			mDragUp = true;
		}

		// Saved for the next call's velocity.
		mLDragLoc.x = mDragLoc.x;
		mLDragLoc.y = mDragLoc.y;
		mLDragTime = ev2.getEventTime();
		return true;
	}
	/* end of Drag/Sort */

	@Override
	public void onShowPress(MotionEvent ev) {
		Logd(1,"# onShowPress()");
	}

	@Override
	public boolean onSingleTapUp(MotionEvent ev) {
		Logd(1,"# onSingleTapUp()");
		return false;
	}

	/**
	 * Sets the readout under a double tap. Returning false leaves the event to onDoubleTapEvent,
	 * which consumes it.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent ev) {
		Logd(1,"# onDoubleTapUp()");
		doSetReadout(ev);
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent ev) {
		Logd(1,"# DoubleTapEvent");
		return true;
	}

	@Override
	/* Tap: Show Readout Configuration */
	public boolean onSingleTapConfirmed(MotionEvent ev) {
		Readout ro;

		int x = (int)ev.getX();
		int y = (int)ev.getY();

		ro = getReadoutAt(x,y);
		if (ro != null) {
			Logd(1,"######## Single Tap Readout %d", ro.getIndeX());
			ro.onConfigure(ro);
		}
		return true;
	}

	@Override
	/* Long: Call long press action */
	public void onLongPress(MotionEvent ev) {
		Readout ro;

		int x = (int)ev.getX();
		int y = (int)ev.getY();

		ro = getReadoutAt(x,y);
		if (ro != null) {
			Logd(1,"######## LongPress Readout %d", ro.getIndeX());
			ro.onLongPress(ev);
		}
	}

	// Animation.AnimationListener methods
	@Override
	public void onAnimationStart(Animation animation) {
		Logd(1,"# onAnimationStart");
		/* aState set by the events */
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		Logd(1,"# onAnimationEnd");

		/* Queue a message so we don't get re-entrant calls */
		Message.obtain(mHandler, MSG_ANIMEND).sendToTarget();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		Logd(1,"# onAnimationRepeat");
	}

	// Animator.AnimationListener methods
	@Override
	public void onAnimationStart(Animator animation) {
		Logd(1,"# onAnimatorStart");
		/* aState set by the events */
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		Logd(1,"# onAnimatorEnd");

		/* Queue a message so we don't get re-entrant calls */
		if (animation != scrollAnim) {		/* don't send message for scroll animation */
			if (aState == animState.DEL1) {		/* Remove remnant readout */
				anim_ro.removeAllViews();
			}
			Message.obtain(mHandler, MSG_ANIMEND).sendToTarget();
		}
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
		Logd(1,"# onAnimatorRepeat");
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		Logd(1,"# onAnimatorCancel");
	}
	/* End of Animator.AnimationListener methods */

	private float anim_av;				/* Will be between 0 and 1.0 */
	private LinearLayout.LayoutParams anim_lp;

	/* Catch animation updates */
	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		Logd(1,"# onAnimationUpdate");

		if (animation == valAnim) {
			anim_av = (Float)animation.getAnimatedValue();
			if (aState == animState.DEL1) {
				// The float slides from where the finger left it to the full width.
				mFloatSlide = mFloatSlideB + (int)(mFloatSlideT * anim_av);
				Logd(3,"# onAnimationUpdate DEL1, av %f, slide %d",anim_av,mFloatSlide);
				invalidate();
			} else if (aState == animState.DEL2) {
				anim_lp.width = anim_ro.twidth();			/* Just setting width to normal should be enough */
				// The row height shrinks linearly to zero. For example, a readout 200 high at av
				// 0.5 gives 100.
				anim_lp.height = (int)(anim_ro.theight() * (1.0f - anim_av) + 0.5f);
				
				Logd(3,"# onAnimationUpdate DEL2, av %f, height %d",anim_av,anim_lp.height);
				anim_ro.requestLayout();

			} else if (aState == animState.VDRAG) {
				// The pick slide decays to 0, and 0 is stored as -1, which drawFloatView treats as
				// none.
				mPickSlide = (int)(mPickSlideT * (1.0f - anim_av) + 0.5f);
				if (mPickSlide == 0)
					mPickSlide = -1;
				Logd(3,"# onAnimationUpdate VDRAG, av %f, slide %d",anim_av,mPickSlide);
				invalidate();
			} else if (aState == animState.DROP) {

				mDropSlide = (int)(mDropSlideT * (1.0f - anim_av) + 0.5f);
				Logd(3,"# onAnimationUpdate DROP, av %f, slide %d",anim_av,mDropSlide);
				invalidate();

			}
		} else if (animation == scrollAnim) {
			final long msec = SystemClock.uptimeMillis();
			long dt = msec - mLScrollTime;

			/* compute number of pixels to scroll during elapsed milliseconds,
			   given the scroll rate in pixels per second, rounded to the nearest either way */
			int dist = (int)Math.floorDiv(mScrollRate * dt + 500L, 1000L);

			Logd(3,"### scroll anim: rate %d, msec %d, dist %d, old %d new %d", mScrollRate, (int)dt, dist, getScrollY(), getScrollY()+dist);
			mLScrollTime = msec;

			// mDragDel.y moves by the same amount as the scroll, so the float stays under the
			// finger while the list moves.
			mDragDel.y += dist;
			scrollTo(getScrollX(), getScrollY() + dist);

			invalidate();


		}
	}
	/* End of ValueAnimator.AnimatorUpdateListener update */

	/* Message handler for end of animation */
	private static final int MSG_ANIMEND = 0x0;		/* End of an animation */
	private static final int MSG_SHRINK = 0x1;		/* Start shrink after delete animation */
	private static final int MSG_INVALIDATE = 0x2;	/* invalidate as scrolling */
	/**
	 * Runs animation ends outside the animator callbacks. An end that arrives after the state has
	 * already returned to IDLE is ignored.
	 */
	@Override
	public boolean handleMessage(Message msg) {
	Logd(3,"mHandler got message with what = %s, aState = %s", msg.what, aState.name());
		if (msg.what == MSG_INVALIDATE) {
			Logd(3,"# calling invalidate");
			invalidate();
		} else if (msg.what == MSG_ANIMEND && aState != animState.IDLE) {

			if (aState == animState.DEL1) {
				Logd(1,"# finished slide right");

				mFloatSlide = -1;			/* Turn off slide right animation */
				mFloatView = null;

				/* Start animated shrink */
				anim_lp.width = anim_ro.twidth();
				anim_lp.height = anim_ro.theight();
				anim_ro.setVisibility(View.INVISIBLE);
				anim_ro.removeAllViews();
				anim_ro.setLayoutParams(anim_lp);

				aState = animState.DEL2;
				valAnim.setDuration(cDelTime);
				valAnim.start();

			} else if (aState == animState.DEL2) {

				/* Finished removing readout */
				anim_ro.delReadout();
				mMeasList.removeView(anim_ro);
				// The count changed, so dirty and prefChanged() make sure it is saved.
				dirty = true;
				mApp.mConfig.prefChanged();				/* force write of configuration */
				renumberMeasurements();

				/* preserve drag state */
				if (mDragUp) {
					aState = animState.IDLE;
				} else {
					aState = animState.HOLD;	/* Keep Dragging */
				}

				requestLayout();

				Logd(1,"# finished shrink, deleting readout, %d remain, aState = %s",mMeasList.getChildCount(), aState.name());
			} else if (aState == animState.DROP) {
				endDragSort();
			}
		}
		return true;
	}
}
