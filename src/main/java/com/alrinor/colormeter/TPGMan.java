/*
 * Drives one video test pattern generator picked from a discovered list, plus the dialog that
 * configures it. Discovery, showing a test card and showing a colour run one at a time on an
 * AsyncTask; a non-null mAsyncTask is the lock, and mBusyScan and mBusyDisp mirror it for the UI.
 * Each task clears the lock and posts MSG_SCAN or MSG_DISP to a Handler, whose handleMessage
 * passes the event to registered TPGStateChange listeners such as TPGDialog. Colour requests are
 * latched with mRGBValid, so one that arrives while a display task runs is shown by a chained
 * task. Setting changes set dirty so the PrefSync methods can persist them.
 */
package com.alrinor.colormeter;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Video test pattern generator support.
 */

public class TPGMan implements
        Handler.Callback, PrefSync {
    /**
     * Preference keys for the selected generator and the patch settings. syncConfig,
     * restoreConfig, clearConfig and copyConfig each walk this same set, so a new key has to be
     * added to all four.
     */
    private static final String PK_TPGEN_NAME = "TPG_ID_Name";
    private static final String PK_TPGEN_IP = "TPG_ID_IP";
    private static final String PK_TPGEN_ENABLED = "TPG_ENABLED";
    private static final String PK_TPGEN_P_AREA = "TPG_P_AREA";
    private static final String PK_TPGEN_P_X = "TPG_P_X";
    private static final String PK_TPGEN_P_Y = "TPG_P_Y";
    private static final String PK_TESTCARD = "TPG_TestCard";
    private static final String PK_TPGEN_BKGND = "TPG_BGND_ENUM";
    private static final String TAG = "TPGMan";

    /**
     * Threshold for Logd. Every call in this class uses level 1 or 2, so at 0 none of them log.
     */
    private static final int loglev = 0;

    /**
     * String.format runs only when the level passes, so filtered messages cost only the evaluation
     * of their arguments.
     */
    private final static void Logd(int lev, String fmt, Object... args) {
        if (lev <= loglev)
            Log.d(TAG, String.format(fmt, args));
    }

    /**
     * Opened in the constructor on the preferences file named by mConfig.aoPrefRoot; syncConfig
     * writes to it and restoreConfig reads from it.
     */
    private SharedPreferences mPrefs;
    private AppConfig mConf;
    /**
     * Listeners that receive each MSG_SCAN or MSG_DISP completion; registerCallback refuses
     * duplicates, so each listener appears at most once.
     */
    private ArrayList<TPGStateChange> mStateCallback = new ArrayList<TPGStateChange>();
    /**
     * Created in the constructor, so it is bound to that thread's looper. Background tasks post
     * through it, and handleMessage therefore runs back on that thread.
     */
    private Handler mHandler;
    /**
     * The running task, or null when idle. starttask refuses to start anything while it is
     * non-null, and each task body sets it back to null itself before it reports completion.
     */
    private AsyncTask<Integer, Void, Void> mAsyncTask;

    /**
     * Set by starttask before a scan is executed, and cleared by doscan or closeTPG.
     */
    public boolean mBusyScan;            // locked while scan taking place. exposed to UI

    /**
     * Set by starttask for TSK_PAT and TSK_COLOR, and stays set across chained colour tasks. It is
     * cleared when a display task posts MSG_DISP, or by closeTPG. While it is true,
     * request_closeTPG defers the close.
     */
    public boolean mBusyDisp;            // locked while display update taking place. exposed to UI

    private final CMA mApp;
    /**
     * Only one RDG is held at a time; colorSetter calls disable_tpg on the previous one when a
     * different one takes over.
     */
    private RDG mColorSetter = null;            // Color setter to outbind to

    /**
     * mTPGsid is the wanted generator, either selected or restored. mTPGid below is the one mTPG
     * was actually opened for, and setupTPG reopens whenever the two differ.
     */
    private CL.TPGid mTPGsid;            // TPGid to looking for
    private TPGDialog mDialog = null;
    private ArrayList<CL.TPGid> mTPGList = new ArrayList<CL.TPGid>();
    /**
     * Position of mTPGsid in mTPGList. It is -1 only briefly inside doscan, and the dialog
     * range-checks it before using it.
     */
    private int mTPGsix = 0;            // index of selected TPG

    private CL.TPGid mTPGid;            // TPG we have setup
    private CL.TPG mTPG = null;            // TPG we have setup

    /**
     * Filled once by CL.getVidPatList in the constructor. mCardIx indexes it and is passed to
     * setvpat.
     */
    private ArrayList<String> mCardList = new ArrayList<String>();
    private int mCardIx = 0;
    /**
     * Fraction of screen area for the colour patch, for example 0.03 = 3%. set_patch_area keeps it
     * at 0.001 or above, and restoreConfig clamps it to 0.001..1.0.
     */
    private double mPatchArea = 0.03;
    /**
     * Patch offsets in the range -1.0 to 1.0, with 0 meaning centred. The dialog sliders map
     * progress 0..100 onto this range.
     */
    private double mPatchX = 0.0;
    private double mPatchY = 0.0;
    private TPGBg mBg = TPGBg.BLACK;
    /**
     * When false, set_color ignores requests and returns 0. Nothing already shown is cleared.
     */
    private boolean mEnabled = true;

    /**
     * The latest requested colour. show_color reads it only when it runs, so several set_color
     * calls during one task collapse into showing just the last one.
     */
    private double mRed = 0.5, mGreen = 0.5, mBlue = 0.5;

    /**
     * Holds TSK_PAT or TSK_COLOR, as stored by show_pat and show_color. A non-forced reshow_color
     * acts only when it equals TSK_COLOR.
     */
    public int mLastDisp = 0;            // 0 none 1 card 2 rgb
    /**
     * Error code latched from setcolor. Once it is non-zero, set_color and reshow_color return it
     * and colour tasks output nothing. No code in this class resets it.
     */
    private int mRGBFailed = 0;

    private boolean mRGBValid = false;            // a colour is waiting to be shown
    /**
     * Honoured at the end of show_color, show_pat and the failed-colour path in TPGTask; doscan
     * does not look at it.
     */
    private boolean mReqClose = false;            // request release when task finishes

    /**
     * Set whenever a persisted value changes. syncConfig writes only while it is set, and clears
     * it after committing.
     */
    private boolean dirty = false;                    // Do we need a sync ?

    /**
     * The what codes posted to mHandler and passed on as tpgChange's type. arg1 carries res: 0
     * normally, 1 when setupTPG could not open a generator.
     */
    private static final int MSG_SCAN = 0;                // Re-Scan complete

    private static final int MSG_DISP = 1;                // Display update complete

    /**
     * Task codes passed as the single AsyncTask argument and dispatched on in TPGTask.
     */
    private static final int TSK_SCAN = 0;                // Scan & Initialize task

    private static final int TSK_PAT = 1;                // Show test card task

    private static final int TSK_COLOR = 2;                // Show color task


    /**
     * Runs one of doscan, show_pat or show_color on the AsyncTask background thread. Each of those
     * clears mAsyncTask and posts its own completion message, so nothing is returned here.
     */
    private class TPGTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... args) {
            // args[0] is the single code that starttask passed to execute().
            int task = args[0];

            if (task == TSK_SCAN) {
                doscan();
            } else if (task == TSK_PAT) {
                show_pat();
            } else if (task == TSK_COLOR) {
                // Checked again here because a failure can latch after this task was queued. The
                // task then ends as show_color ends one: freed, and the display no longer busy.
                if (mRGBFailed != 0) { 		// don't try if failed always.
                    mAsyncTask = null;
                    if (mReqClose) {
                        closeTPG();
                        mReqClose = false;
                    }
                    mBusyDisp = false;
                    Message.obtain(mHandler, MSG_DISP, 0, 0).sendToTarget();
                    return null;
                }
                show_color();
            }
            return null;
        }

    }

    /**
     * Opens the preferences, registers for PrefSync callbacks and creates the Handler, then starts
     * discovery at once. mTPGList and mTPGsix are therefore filled asynchronously and may still be
     * empty right after construction.
     */
    public TPGMan(CMA appContext) {
        mApp = appContext;
        Logd(1,"TPGMan constructor");

        mPrefs = mApp.getSharedPreferences(mApp.mConfig.aoPrefRoot, Context.MODE_PRIVATE);

        mConf = mApp.mConfig;
        mApp.mConfig.registerPrefSync(this);

        mHandler = new Handler(this);

        // If mTPGsid is still null when doscan runs, the first discovered generator is selected.
        startscan();
        // The card list is filled synchronously, unlike the generator list.
        CL.getVidPatList(mCardList);

        // Built in enum order, so a spinner position equals the TPGBg ordinal; setUI_Background
        // relies on this.
        mBkgndList = new ArrayList<TPGBg>();
        for (TPGBg s : TPGBg.vals)
            mBkgndList.add(s);
    }

    /**
     * contains uses equals, so registering an already registered listener is only logged, with a
     * stack trace, and the listener still gets one call per event.
     */
    public void registerCallback(TPGStateChange cbo) {
        if (mStateCallback.contains(cbo))
            Logd(1,"registerCallback twice - bt %s",Log.stackTraceString());
        else
            mStateCallback.add(cbo);
    }

    /**
     * Removing a listener that was never registered changes nothing.
     */
    public void unregisterCallback(TPGStateChange cbo) {
        mStateCallback.remove(cbo);
    }

    /**
     * Handling of message queue back in UI thread.
     * @param msg incoming message
     * @return true if message was handled, false if not
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Forwards what and arg1 to every listener in registration order. Returning true tells the
        // Handler the message is consumed.
        Logd(1,"handleMessage: got message %d code %d", msg.what, msg.arg1);
        for (int i = 0;i < mStateCallback.size(); i++)
            mStateCallback.get(i).tpgChange(msg.what, msg.arg1);
        return true;
    }

    /**
     * Start any given task.
     *
     * @param task TSK_SCAN, TSK_PAT or TSK_COLOR
     */
    public void starttask(int task) {
        // The busy flag is set before execute so the UI sees busy at once. A request made while
        // another task runs is dropped, not queued. A latched colour still gets shown after a
        // running display task, because show_pat and show_color chain a colour task when mRGBValid
        // is set.
        Logd(1,"startask called with %d",task);
        if (mAsyncTask == null) {		// if nothing currently running

            if (task == TSK_SCAN) {
                mBusyScan = true;

            } else {
                mBusyDisp = true;		// these all affect the display (color or pattern)
            }
            (mAsyncTask = new TPGTask()).execute(task);
        } else {
            Logd(1,"Task is already running!");
        }
    }

    /**
     * Start a TPG discovery/rescan task.
     */
    public void startscan() {
        Logd(1,"startscan called");
        starttask(TSK_SCAN);
    }

    /**
     * Background body of TSK_SCAN. It refreshes mTPGList, which is the same list object the
     * dialog's spinner adapter was built on, then looks up mTPGsid in it. The result is always 0.
     */
    private void doscan() {
        int res = 0;

        // Update list of TPGs
        CL.TPGid.getTPGList(mTPGList);

        // Try and find old (or default) TPG
        mTPGsix = -1;
        if (mTPGsid != null)
            for (int i = 0;i < mTPGList.size(); i++) {
                if (mTPGsid.same_as(mTPGList.get(i))) {
                    mTPGsix = i;
                    break;
                }
            }
        // Example: a saved generator that was not found, or no saved one at all, gives index 0.
        // With an empty list, set_six(0) finds 0 out of range, so mTPGsid becomes null and the
        // config is marked dirty if it was set before.
        if (mTPGsix == -1) {  // Nothing found or previous wasn't set
            mTPGsix = 0;    // Default to first discovered
            set_six(mTPGsix);
        }

        // Released before the message is posted, so a listener reacting to MSG_SCAN can start a
        // new task instead of having it dropped.
        mAsyncTask = null;
        mBusyScan = false;
        Message.obtain(mHandler, MSG_SCAN, res, 0).sendToTarget();
    }

    /**
     * @param pos Set desired TPG to use
     * Update synchro store and display to reflect changes
     */
    private void set_six(int pos) {
        // Records position pos and derives mTPGsid from it, or null when pos is out of range. The
        // config is marked dirty only when the selected identity changes by same_as, so
        // reselecting the same generator saves nothing. mTPG is left open; the new choice takes
        // effect the next time setupTPG runs.
        int o_mTPGsix = mTPGsix;
        CL.TPGid o_mTPGsid = mTPGsid;
        mTPGsix = pos;
        Logd(1,"set_six with %d, size = %d",pos, mTPGList.size());
        if (mTPGsix >= 0 && mTPGsix < mTPGList.size())
            mTPGsid = mTPGList.get(mTPGsix);
        else
            mTPGsid = null;

        // assert This doesn't change mTPG
        if (mTPGsix != mTPGsix
                || (mTPGsid == null && o_mTPGsid != null)
                || (mTPGsid != null && o_mTPGsid == null)
                || (mTPGsid != null && ! mTPGsid.same_as(o_mTPGsid))) {
            dirty = true;
            mConf.prefChanged();
        }
    }



    /**
     * Make sure TPG is set up for the current TPGsid value.
     * @return true if a TPG is set up
     */
    private boolean setupTPG() {
        // Opens mTPG lazily. It reopens only when a generator is wanted and none is open, or the
        // open one (mTPGid) is not the wanted one. It returns whether mTPG is open, so with
        // mTPGsid null an already open generator is still used. It is called from inside the
        // background display tasks.
        Logd(1,"setupTPG called");

        if (mTPGsid == null)
            Logd(1,"setupTPG: no mTPGsid");
        else
            Logd(2,"setupTPG got mTPGsid'%s' at '%s'", mTPGsid.name, mTPGsid.ip);

        if (mTPGsid != null && (mTPGid == null || mTPG == null || !mTPGsid.same_as(mTPGid))) {
            if (mTPG != null) {
                Logd(2,"setupTPG closing existing TPG");
                mTPG.del();
            } else {
                Logd(2,"setupTPG found no existing TPG");
            }

            Logd(2,"setupTPG opening '%s' at '%s'", mTPGsid.name, mTPGsid.ip);
            // The patch window is applied straight after a successful open, so a fresh connection
            // takes the current area, offsets and background.
            mTPG = new CL.TPG(mTPGsid, 100.0, 100.0, 0.0, 0.0, false);
            if (mTPG.is_valid()) {
                Logd(2,"setupTPG creating TPG suceeded");
                mTPGid = mTPGsid;
                mTPG.setpatchwin(mPatchX, mPatchY, mPatchArea, mBg.getNid());
            } else {
                Logd(2,"setupTPG creating TPG failed");
                // After a failed open, mLastDisp is reset to 0, so a non-forced reshow_color does
                // nothing until something is shown again.
                mTPG = null;
                mLastDisp = 0;
            }
        }
        Logd(2,"setupTPG returning %b",mTPG != null);
        return mTPG != null;
    }


    /**
     * Force the TPG to be closed and then reopened.
     */
    public void resetupTPG() {
        // Unlike setupTPG, this reopens unconditionally, but only when a generator is both
        // selected and already open. It runs on the calling thread rather than through a task.
        Logd(1,"resetupTPG called");

        if (mTPGsid != null && mTPG != null) {
            Logd(2,"resetupTPG closing mTPG");
            mTPG.del();
            Logd(2,"resetupTPG opening '%s' at '%s'", mTPGsid.name, mTPGsid.ip);
            mTPG = new CL.TPG(mTPGsid, 100.0, 100.0, 0.0, 0.0, false);
            if (mTPG.is_valid()) {
                Logd(2,"resetupTPG creating TPG suceeded");
                mTPGid = mTPGsid;
                mTPG.setpatchwin(mPatchX, mPatchY, mPatchArea, mBg.getNid());
            } else {
                Logd(2,"resetupTPG creating TPG failed");
                mTPG = null;
                mLastDisp = 0;
            }
        }
    }

    /**
     * Request closing the TPG, either the current one, if not busy,
     * or remember to when the current task is complete if busy.
     */
    public void request_closeTPG() {
        // While a display task runs, mReqClose makes that task call closeTPG itself when it ends.
        // Only mBusyDisp is checked, so a running scan does not defer the close.
        Logd(2,"request_closeTPG called");

        if (!mBusyDisp) {
            closeTPG();
        } else {
            mReqClose = true;
        }
    }

    /**
     * Force the TPG to be closed. 
     */
    public void closeTPG() {
        // Deletes mTPG, clears both busy flags and refreshes the dialog's buttons if a dialog is
        // attached. When no valid generator is open, nothing changes, including the busy flags.
        Logd(2,"closeTPG called");

        if (mTPG != null && mTPG.is_valid()) {
            mTPG.del();
            mTPG = null;
            mLastDisp = 0;
            mBusyScan = false;
            mBusyDisp = false;
            if (mDialog != null) {
                mDialog.setScanStatus();
                mDialog.setBusyStatus();
            }
        } else {
            Logd(2,"closeTPG: mTPG wasn't valid");
        }
    }

  /**
     * Set/clear active color setter implementation
     *
     * @param rcs setter to override
     * @param add is true if add, false if remove
     */
    public void colorSetter(RDG rcs, boolean add) {
        // Adding a different setter calls disable_tpg on the previous one before replacing it;
        // adding the current one again does nothing extra. A remove takes effect only when rcs is
        // the current setter, so removing a stale setter cannot drop a newer one.
        if (add) {
            if (mColorSetter != null && mColorSetter != rcs) {
                // Notify old setter that we are taking over
                mColorSetter.disable_tpg();
            }
            mColorSetter = rcs;
        } else {
            if (mColorSetter == rcs)
                mColorSetter = null;
        }
    }

	/**
	 * Set the color to show, and start the display task if idle.
	 * Return previously latched error if any.
	 *
	 * @param r Red
	 * @param g Green
	 * @param b Blue
     * @return previously latched error
	 */
	public int set_color(double r, double g, double b) {

		// Latches the colour and starts TSK_COLOR if idle. While a task runs, new values just
		// overwrite mRed..mBlue; for example, 0.1 then 0.2 arriving during one pass gives one more
		// pass that shows only 0.2. A return of 0 means the colour was latched or the manager is
		// disabled; non-zero is the latched failure, which the caller maps to a message.
		Logd(1,"set_color %f %f %f called",r, g, b);
		if (!mEnabled)
			return 0;

		if (mRGBFailed != 0)		// already detected a failure, don't re-try
			return mRGBFailed;

		mRed = r;	// Mark it for doing
		mGreen = g;
		mBlue = b;
		mRGBValid = true;

		if (mAsyncTask == null) {	// start the colour out
			Logd(1,"set_color starting task");
			starttask(TSK_COLOR);
		}
		return 0;
	}

	/**
	 * Shows the last latched colour again after a patch setting changes. Without force it acts
	 * only if the generator is open and currently showing a colour, so a test card on screen
	 * stays. With force it starts the colour task even when nothing is open, and setupTPG then
	 * opens the generator.
	 */
	public int reshow_color(boolean force) {

		Logd(1,"reshow_color %f %f %f called",mRed, mGreen, mBlue);
		if (mRGBFailed != 0)		// already detected a failure, don't re-try
			return mRGBFailed;

	    // Have we got a TPG and is it not currently displaying a test pattern
		if (force || (mTPG != null && mTPG.is_valid() && mLastDisp == TSK_COLOR)) {
			mRGBValid = true;

			if (mAsyncTask == null) {	// start the colour out
				Logd(1,"set_color starting task");
				starttask(TSK_COLOR);
			}
		}
		return 0;
	}
	
    /**
     * Output a color task.
     */
    private void show_color() {
        // Background body of TSK_COLOR. After output it either finishes, posting MSG_DISP with
        // res, or chains another colour task for a request that arrived meanwhile. res is 1 when
        // setupTPG failed.
        Logd(2,"show_color called");
        int res = 0;

    	// if failed irrevocably don't try again
        if (mRGBFailed == 0) {
            // Cleared before the colour is read, so a set_color that lands during output sets it
            // again and causes exactly one more pass.
            mRGBValid = false;

            // Get RGB to display
            double r = this.mRed, g = this.mGreen, b = this.mBlue;

            if (setupTPG()) { // test pattern setup ?
                Logd(2,"show_color calling TPG>setcolor %f %f %f", r, g, b);
                mLastDisp = TSK_COLOR;
                int rv = mTPG.setcolor(r,g,b);
                // Only these four codes latch. Any other return value is ignored, and the next
                // request tries again.
                if (rv == CIL.inst_errA
                        || rv == CIL.inst_errB
                        || rv == CIL.inst_errC
                        || rv == CIL.inst_errD)
                	mRGBFailed = rv;
            } else {
                res = 1;
            }

            // Cleared first so the starttask call below passes its idle check. mBusyDisp stays
            // true across the chain.
            mAsyncTask = null;
            // A close request takes priority: the generator is closed, the pending colour is
            // dropped and completion is reported.
            if (mReqClose || !mRGBValid) {
                if (mReqClose) {
                    closeTPG();
                    mReqClose = false;
                    mRGBValid = false;
                }
                Logd(2,"show_color notifying targets");
                mBusyDisp = false;
                Message.obtain(mHandler, MSG_DISP, res, 0).sendToTarget();
            } else {
                Logd(2,"show_color re-triggering task");
                starttask(TSK_COLOR);
            }
        }
    }

    /**
     * Set a new test card index.
     *
     * @param ix enumeration
     */
    public void set_card(int ix) {
        // Only records the index and marks the config dirty; nothing is shown until start_pat.
        Logd(1,"set_card %d", ix);
        int o_mCardIx = mCardIx;
        mCardIx = ix;

        if (mCardIx != o_mCardIx) {
            dirty = true;
            mConf.prefChanged();
        }
    }

    /**
     * Activate the current test card in the UI thread
     */
    public void start_pat() {
        // Dropped without effect if any task is already running.
        Logd(1,"start_pat called");
        starttask(TSK_PAT);
    }

    /**
     * Activate the current test card doInBackground()
     */
    public void show_pat() {
        // Background body of TSK_PAT, which shows card mCardIx. It ends like show_color: if a
        // colour was requested meanwhile and no close was asked for, it chains a colour task,
        // which then replaces the card with the patch.
        int res = 0;

        if (setupTPG()) { // test pattern succeeded ?
            mLastDisp = TSK_PAT;
            mTPG.setvpat(mCardIx);
        } else {
            res = 1;
        }
        // Cleared before the branch so the chained starttask call is not refused.
        mAsyncTask = null;

        if (mReqClose || !mRGBValid) {
            if (mReqClose) {
                closeTPG();
                mReqClose = false;
                mRGBValid = false;
            }
            Logd(2,"show_pat notifying targets");
            mBusyDisp = false;
            Message.obtain(mHandler, MSG_DISP, res, 0).sendToTarget();
        } else {
            Logd(2,"show_pat re-triggering task");
            starttask(TSK_COLOR);
        }
    }

    /**
     * Set new patch area to use.
     * Will be dynamically adjusted if a patch window is
     * currently active.
     *
     * @param area - 0.0-1.0 (e.g. 0.03 = 3%)
     */
    public void set_patch_area(double area) {
        // Enforces only the lower bound of 0.001, so for example 0.0004 becomes 0.001; the dialog
        // clamps the upper end to 1.0. The new window is pushed at once to an open generator on
        // the calling thread, and dirty is set only if the stored value changed.
        Logd(1,"set_patch_area %f", area);
        double o_mPatchArea = mPatchArea;

        if (area < 0.001)
            area = 0.001;
        mPatchArea = area;

        if (mTPG != null && mTPG.is_valid())
          mTPG.setpatchwin(mPatchX, mPatchY, mPatchArea, mBg.getNid());

        if (mPatchArea != o_mPatchArea) {
            dirty = true;
            mConf.prefChanged();
        }
    }

    /**
     * Set new patch X position offset to use.
     * Will be dynamically adjusted if a patch window is
     * currently active.
     *
     * @param xpos = -1.0 to 1.0
     */
    public void set_patch_x(double xpos) {
        // No clamping here. The dialog derives the value from slider progress, for example 75
        // gives (75-50)/50 = 0.5.
        Logd(1,"set_patch_x %f", xpos);
        double o_mPatchX = mPatchX;

        mPatchX = xpos;

        if (mTPG != null && mTPG.is_valid())
          mTPG.setpatchwin(mPatchX, mPatchY, mPatchArea, mBg.getNid());

        if (mPatchX != o_mPatchX) {
            dirty = true;
            mConf.prefChanged();
        }
    }

    /**
     * Set new patch Y position offset to use.
     * Will be dynamically adjusted if a patch window is
     * currently active.
     * "Up" is +ve
     *
     * @param ypos = -1.0 to 1.0
     */
    public void set_patch_y(double ypos) {
        // The dialog inverts the slider: progress 25 gives -(25-50)/50 = 0.5, and progress 100
        // gives -1.0.
        Logd(1,"set_patch_y %f", ypos);
        double o_mPatchY = mPatchY;

        mPatchY = ypos;

        if (mTPG != null && mTPG.is_valid())
          mTPG.setpatchwin(mPatchX, mPatchY, mPatchArea, mBg.getNid());

        if (mPatchY != o_mPatchY) {
            dirty = true;
            mConf.prefChanged();
        }
    }

    /**
     * Set new patch background color to use.
     * Will be dynamically adjusted if a patch window is
     * currently active.
     *
     * @param bg background
     */
    public void set_background(TPGBg bg) {
        // The log line calls bg.toString(), so bg must not be null. Enum constants are compared by
        // identity to decide whether to mark the config dirty.
        Logd(1,"set_background '%s'",bg.toString());
        TPGBg o_mBg = mBg;

        mBg = bg;

        if (mTPG != null && mTPG.is_valid())
          mTPG.setpatchwin(mPatchX, mPatchY, mPatchArea, mBg.getNid());

        if (mBg != o_mBg) {
            dirty = true;
            mConf.prefChanged();
        }
    }

    /**
     * Enable or disable this TPG
     *
     * @param en - true to enable
     */
    public void set_Enabled(boolean en) {
        // Only a real change marks the config dirty. Disabling stops set_color only; reshow_color
        // and the display tasks do not check mEnabled.
        if (mEnabled != en) {
            mEnabled = en;
            dirty = true;
            mConf.prefChanged();
        }
    }

    /**
     * Clear all properties from the provided preferences editor.<p>
     * Only clears properties associated with this domain
     *
     * @param prefs to operate on
     */
    public static void clearConfig(SharedPreferences prefs) {
        // Static, so it works on any preferences object. It removes exactly the eight keys this
        // class writes, and commit writes synchronously.
        Logd(1,"clearConfig");
        SharedPreferences.Editor ed = prefs.edit();

        ed.remove(PK_TESTCARD);
        ed.remove(PK_TPGEN_NAME);
        ed.remove(PK_TPGEN_IP);
        ed.remove(PK_TPGEN_P_AREA);
        ed.remove(PK_TPGEN_P_X);
        ed.remove(PK_TPGEN_P_Y);
        ed.remove(PK_TPGEN_BKGND);
        ed.remove(PK_TPGEN_ENABLED);

        ed.commit();
    }

    /**
     * Copy all properties from the src prefix to the dst prefix in the provided preferences.<p>
     * Only copies properties associated with this domain
     *
     * @param prefs to operate on
     * @param dst   prefix to copy to
     * @param src   prefix to copy from
     */
    public static void copyConfig(SharedPreferences prefs, String dst, String src) {
        // Each key is copied with the type syncConfig writes: strings for name, IP and background,
        // an int for the card, doubles through the AppConfig helpers, and a boolean for enabled.
        Logd(1,"copyConfig to '%s' from '%s'", dst, src);

        AppConfig.copyString(prefs, dst, src, PK_TPGEN_NAME);
        AppConfig.copyString(prefs, dst, src, PK_TPGEN_IP);
        AppConfig.copyInt(prefs, dst, src, PK_TESTCARD);
        AppConfig.copyDouble(prefs, dst, src, PK_TPGEN_P_AREA);
        AppConfig.copyDouble(prefs, dst, src, PK_TPGEN_P_X);
        AppConfig.copyDouble(prefs, dst, src, PK_TPGEN_P_Y);
        AppConfig.copyString(prefs, dst, src, PK_TPGEN_BKGND);
        AppConfig.copyBoolean(prefs, dst, src, PK_TPGEN_ENABLED);
    }

    @Override
    public void syncConfig() {
        // When dirty, all eight values are written together, so a single change rewrites the full
        // set. dirty is cleared only after the commit.
        Logd(1,"syncConfig and mLastDirty = %b", dirty);
        if (dirty) {
            SharedPreferences.Editor ed = mPrefs.edit();

            // With no generator selected, the name and IP keys are removed, so a later
            // restoreConfig leaves mTPGsid as it is.
            if (mTPGsid != null) {
                ed.putString(PK_TPGEN_NAME, mTPGsid.name);
                ed.putString(PK_TPGEN_IP, mTPGsid.ip);
            } else {
                ed.remove(PK_TPGEN_NAME);
                ed.remove(PK_TPGEN_IP);
            }
            ed.putInt(PK_TESTCARD, mCardIx);
            AppConfig.putDouble(ed, PK_TPGEN_P_AREA, mPatchArea);
            AppConfig.putDouble(ed, PK_TPGEN_P_X, mPatchX);
            AppConfig.putDouble(ed, PK_TPGEN_P_Y, mPatchY);
            // The background is stored by its id string rather than its ordinal, so reordering the
            // enum keeps saved choices valid.
            ed.putString(PK_TPGEN_BKGND, mBg.getId());
            ed.putBoolean(PK_TPGEN_ENABLED, mEnabled);

            ed.commit();
            dirty = false;
        }
    }

    @Override
    public void restoreConfig() {
        // Each value is read with the current field as the default, so a missing key keeps the
        // in-memory value. dirty is not set, and widgets other than the generator list are left
        // for activateConfig.
        Logd(1,"restoreConfig");

        String name = mPrefs.getString(PK_TPGEN_NAME, null); //default
        String ip = mPrefs.getString(PK_TPGEN_IP, null); //default

        // The identity is restored only when both name and IP are stored. If the generator is not
        // in the list yet, the next doscan matches it.
        if (name != null && ip != null) {
            mTPGsid = new CL.TPGid();
            mTPGsid.name = name;
            mTPGsid.ip = ip;

            // If list is available, set selected
            if (mTPGList != null) {
                for (int i = 0;i < mTPGList.size(); i++) {
                    if (mTPGsid.same_as(mTPGList.get(i))) {
                        mTPGsix = i;
                        if (mDialog != null)
                            mDialog.setUI_TPGList(mTPGsix);
                        break;
                    }
                }
            }
        }
        mCardIx = mPrefs.getInt(PK_TESTCARD, mCardIx);  //default

        mPatchArea = AppConfig.getDouble(mPrefs, PK_TPGEN_P_AREA, mPatchArea);  //default
        // The area is clamped to 0.001..1.0. X and Y are not clamped.
        if (mPatchArea < 0.001)
            mPatchArea = 0.001;
        else if (mPatchArea > 1.0)
            mPatchArea = 1.0;

        mPatchX = AppConfig.getDouble(mPrefs, PK_TPGEN_P_X, mPatchX);  //default
        mPatchY = AppConfig.getDouble(mPrefs, PK_TPGEN_P_Y, mPatchY);  //default

        // fromId maps a stored id back to its constant; for example "GREY20" gives GREY20, and an
        // unknown id falls back to BLACK.
        mBg = TPGBg.fromId(mPrefs.getString(PK_TPGEN_BKGND, mBg.getId()),TPGBg.BLACK);  //default
        mEnabled = mPrefs.getBoolean(PK_TPGEN_ENABLED, mEnabled);  //default

    }

    @Override
    public void activateConfig() {
        // Pushes the restored values into the dialog's widgets if a dialog is attached. The
        // generator selection was already pushed by restoreConfig.
        Logd(1,"activateConfig");
        if (mDialog != null) {
            mDialog.setUI_CardIx();
            mDialog.setUI_PatchArea();
            mDialog.setUI_PatchX();
            mDialog.setUI_PatchY();
            mDialog.setUI_Background();
            mDialog.setUI_Enabled();
        }
    }

    public void startDialog(Activity act, Fragment frag) {
        // Any existing "TPG_dialog" fragment is removed in the same transaction the new one is
        // shown in. setOuter must run before show, because onCreateView gives up without mTpgman.
        Logd(1,"  startDialog()");

        FragmentManager fmanager = act.getFragmentManager();
        FragmentTransaction transaction = fmanager.beginTransaction();

        TPGDialog prev = (TPGDialog) fmanager.findFragmentByTag("TPG_dialog");
        if (prev != null) {
            Logd(1,"  removing previous TPG Dialog fragment");
            transaction.remove(prev);
        }

        mDialog = new TPGDialog();
        mDialog.setShowsDialog(true);
        mDialog.setOuter(act, frag, this);
        mDialog.setTargetFragment(frag, 0);
        mDialog.show(transaction, "TPG_dialog");
    }

    public boolean restartDialog(Activity act, Fragment frag) {
        // Finds the dialog by the same tag startDialog uses and gives it this manager, the
        // activity and the target fragment again, since a fragment rebuilt through its no-arg
        // constructor lacks them. It returns false and leaves mDialog null when no such fragment
        // exists.
        Logd(1,"  restartDialog()");
        boolean ret = false;
        FragmentManager fmanager = act.getFragmentManager();

        mDialog = (TPGDialog) fmanager.findFragmentByTag("TPG_dialog");
        if (mDialog != null) {
            Logd(1,"  restartDialog found TPG_dialog");
            try {
                // give a little time
                Thread.sleep(1);
            } catch (InterruptedException ie) {}
            mDialog.setShowsDialog(true);
            mDialog.setOuter(act, frag, this);
            mDialog.setTargetFragment(frag, 0);
            ret = true;
        } else {
            Logd(1,"  restartDialog failed to find TPG_dialog!!");
        }

        return ret;
    }

    /**
     * type is MSG_SCAN or MSG_DISP, and code is the message's arg1.
     */
    public interface TPGStateChange {
        public void tpgChange(int type, int code);
    }

    // backgound options
    private ArrayList<TPGBg> mBkgndList;
    /**
     * Each constant pairs the id stored in preferences, the numeric code passed to setpatchwin and
     * the label the spinner shows through toString. The ordinal equals the spinner position.
     */
    public enum TPGBg {
        BLACK("GREY00", CIL.dispwin_bgt_black, "Black"),
        GREY20("GREY20", CIL.dispwin_bgt_grey, "Grey"),
        CVIDEO("CVIDEO", CIL.dispwin_bgt_cvideo, "Constant Video"),
        CLIGHT("CLIGHT", CIL.dispwin_bgt_clight, "Constant Light");

        /**
         * values() is cached once; get throws for an ordinal outside 0..3.
         */
        public static final TPGBg[] vals = values();

        private final String id;
        private final int nid;
        private final String desc;

        TPGBg(String pid, int pnid, String pdesc) {
            id = pid;
            nid = pnid;
            desc = pdesc;
        }
        public final int o() { return ordinal(); }
        public static TPGBg get(int ordinal) {return vals[ordinal]; }
        public final String getId() { return id; }
        public final int getNid() { return nid; }
        /**
         * Linear search by id. A null pid matches nothing, because equals(null) is false, so def
         * is returned.
         */
        public static TPGBg fromId(String pid, TPGBg def) {
            for (TPGBg s : vals)
                if (s.id.equals(pid))
                    return s;
            return def;
        }
        @Override
        public final String toString() {
            return desc;
        }
    }

    /**
     * Dialog Fragment for Selecting TPG options
     */
    public static class TPGDialog extends DialogFragment
        implements TPGStateChange, SplitFragIf
            , OnClickListener, OnTouchListener, OnGestureListener, OnDoubleTapListener
            , OnItemSelectedListener
            , OnEditorActionListener, OnSeekBarChangeListener {
        private static final String TAG = "TPGDialog";
        private static final int loglev = 0;

        /**
         * Same level filter as the outer Logd, with the dialog's own tag and threshold.
         */
        private final static void Logd(int lev, String fmt, Object... args) {
            if (lev <= loglev)
                Log.d(TAG, String.format(fmt, args));
        }

        /**
         * Links set by setOuter. They are null when the framework rebuilt the fragment itself,
         * which onCreateView and onResume check through mTpgman.
         */
        private Activity mAct;
        private Fragment mFrag;
        private CMA mApp;
        private TPGMan mTpgman;
        private View mView;
        private Dialog mDialog;

        /**
         * Created in the constructor and handed out by getSplitFrag.
         */
        private SplitFrag mSFImp;

        private GestureDetector detector;
        /**
         * Set by a double-tap on a position slider. The next onStopTrackingTouch for either
         * position slider snaps that slider to centre and clears the flag.
         */
        private Boolean mResetPos = false;

        private MySpinner mTPGid;
        private MyArrayAdapter <CL.TPGid> mTPGidAA;

        private MySpinner mCard;
        private MyArrayAdapter <String> mCardAA;

        private MySpinner mBkgnd;
        private MyArrayAdapter <TPGBg> mBkgndAA;

        private MyEditText mPatchAreaET;
        private SeekBar mPatchAreaSB;
        private SeekBar mPatchX;
        private SeekBar mPatchY;
        private Button mReScan;
        private Button mShowCard;
        private Button mShowPatch;
        private Button mDisable;
        private Button mRelease;
        private Button mDone;
        private Button mHelp;

        private int textPrimaryColor;
        private int textWarningColor;

        // Density to pixel multiplier (for scaling)
        private float mDip2PixVal = 1.0f;

        /**
         * Scales by the display density read in onCreateView; for example 8 dip at density 2.0
         * gives 16.0.
         */
        private final float dip2PixF(int dip) {
            return dip * mDip2PixVal;
        }

        /**
         * The framework recreates the fragment through this constructor, so only mSFImp is set at
         * that point.
         */
        public TPGDialog() {
            mSFImp = new SplitFrag(this);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Logd(1,"TPGDialog onCreate called");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A tap outside the dialog cancels it.
            mDialog = super.onCreateDialog(savedInstanceState);
            mDialog.setCanceledOnTouchOutside(true);

            mDialog.setTitle("Video Test Pattern Generator");
            return mDialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // Inflates through AutoScaleFactory. Only when setOuter has run does it wire each
            // widget to this listener and fill it from the manager's current values. The adapters
            // are built on the manager's own lists, so later changes to those lists appear after
            // notifyDataSetChanged.
            Logd(1,"TPGDialog OnCreateView called");
            mView = null;
            LayoutInflater custInflater = AutoScaleFactory.getLayoutInflater(inflater,this);
            mView = custInflater.inflate(R.layout.tpg_dialog_lo, container, false);
            AutoScaleFactory.doneLayoutInflator(custInflater);

            // The view comes back unwired; onResume then dismisses the dialog.
            if (mTpgman == null) {	// We wern't put up via startDialog ?
                Logd(1,"  OnCreateView, null mTpgman - giving up");
                return mView;
            }
            mDip2PixVal = mView.getContext().getResources().getDisplayMetrics().density;


            detector = new GestureDetector(mAct,this);
            detector.setOnDoubleTapListener(this);

            mTPGidAA = new MyArrayAdapter<CL.TPGid>(mAct,
                    R.layout.dialog_spinner_item, mTpgman.mTPGList);
            mTPGidAA.setDropDownViewResource(R.layout.dialog_spinner_dropdown_item);
            mTPGid = (MySpinner) mView.findViewById(R.id.tpg_sp);
            mTPGid.setFreeze(true);
            mTPGid.setAdapter(mTPGidAA);
            mTPGid.setOnItemSelectedEvenIfUnchangedListener(this);
            // Range-checked because the generator list may still be empty while the first scan
            // runs.
            if (mTpgman.mTPGsix >= 0 && mTpgman.mTPGsix < mTPGid.getCount())
                mTPGid.setSelection(mTpgman.mTPGsix, false);

            mReScan = (Button) mView.findViewById(R.id.rescan_bu);
            mReScan.setOnClickListener(this);

            mCardAA = new MyArrayAdapter<String>(mAct,
                    R.layout.dialog_spinner_item, mTpgman.mCardList);
            mCardAA.setDropDownViewResource(R.layout.dialog_spinner_dropdown_item);
            mCard = (MySpinner) mView.findViewById(R.id.pat_sp);
            mCard.setFreeze(true);
            mCard.setAdapter(mCardAA);
            mCard.setOnItemSelectedEvenIfUnchangedListener(this);
            if (mTpgman.mCardIx >= 0 && mTpgman.mCardIx < mCard.getCount())
                mCard.setSelection(mTpgman.mCardIx, false);

            mShowCard = (Button) mView.findViewById(R.id.showcard_bu);
            mShowCard.setOnClickListener(this);

            mPatchAreaSB = (SeekBar) mView.findViewById(R.id.patcharea_sb);
            mPatchAreaSB.setOnSeekBarChangeListener(this);
            mPatchAreaET = (MyEditText) mView.findViewById(R.id.patcharea_et);
            mPatchAreaET.setOnEditorActionListener(this);
            // Shows the soft keyboard when the field gains focus and hides it when focus leaves.
            mPatchAreaET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        InputMethodManager imm =
                                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                    } else {
                        InputMethodManager imm =
                                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            });

            // Each setUI_ call has to come after the widgets it touches are found; setUI_PatchArea
            // uses both mPatchAreaET and mPatchAreaSB.
            setUI_PatchArea();

            mPatchX = (SeekBar) mView.findViewById(R.id.xpos_sb);
            // Touches go to the gesture detector, which catches the double-tap that recentres the
            // slider.
            mPatchX.setOnTouchListener(this);
            mPatchX.setOnSeekBarChangeListener(this);
            setUI_PatchX();

            mShowPatch = (Button) mView.findViewById(R.id.showpatch_bu);
            mShowPatch.setOnClickListener(this);

            mPatchY = (SeekBar) mView.findViewById(R.id.ypos_sb);
            mPatchY.setOnTouchListener(this);
            mPatchY.setOnSeekBarChangeListener(this);
            setUI_PatchY();

            mDisable = (Button) mView.findViewById(R.id.disable_bu);
            mDisable.setOnClickListener(this);
            setUI_Enabled();

            mBkgndAA = new MyArrayAdapter<TPGBg>(mAct,
                    R.layout.dialog_spinner_item, mTpgman.mBkgndList);
            mBkgndAA.setDropDownViewResource(R.layout.dialog_spinner_dropdown_item);
            mBkgnd = (MySpinner) mView.findViewById(R.id.background_sp);
            mBkgnd.setFreeze(true);
            mBkgnd.setAdapter(mBkgndAA);
            mBkgnd.setOnItemSelectedEvenIfUnchangedListener(this);
            setUI_Background();

            mRelease = (Button) mView.findViewById(R.id.release_bu);
            mRelease.setOnClickListener(this);

            mDone = (Button) mView.findViewById(R.id.done_bu);
            mDone.setOnClickListener(this);

            mHelp = (Button) mView.findViewById(R.id.help_bu);
            mHelp.setOnClickListener(this);

            // Reflects any task already running when the dialog opens.
            setScanStatus();
            setBusyStatus();

             return mView;
        }

        public void setOuter(Activity act, Fragment frag, TPGMan ptpgman) {
            // Must be called before the dialog is created. It caches the two text colours
            // setUI_Enabled switches between.
            mApp = ptpgman.mApp;
            mAct = act;
            mFrag = frag;
            mTpgman = ptpgman;

            Resources res = mAct.getResources();
            textPrimaryColor = res.getColor(R.color.textPrimaryColor);
            textWarningColor = res.getColor(R.color.textWarningColor);
        }

        /**
         * Start receiving TPG state callbacks while resumed.
         */
        @Override
        public void onResume() {
            super.onResume();
            // A dialog without a manager is dismissed. Callbacks are held only while resumed, so
            // completions posted while paused are not delivered here.
            if (mTpgman == null) {	// We wern't put up via startDialog ?
                Logd(1,"onResume(), null mTpgman - giving up");
                dismiss();
                return;
            }
            Logd(1,"onResume - registerCallback");
            mTpgman.registerCallback(this);
        }

        /**
         * Stop receiving TPG state callbacks while paused.
         */
        @Override
        public void onPause() {
            super.onPause();
            Logd(1,"onPause - unregisterCallback");
            if (mTpgman != null)
                mTpgman.unregisterCallback(this);
        }

        /**
         * Re-show color in response to change, starting test pattern if needed.
         * @param force false if pattern only changes
         */
        private void reshow_color(boolean force) {
            // Maps the four latched error codes to AcpDialog modes 4 to 7, and 0 or any other code
            // shows nothing. The failure stays latched, so every later call shows the dialog
            // again.
            int rv = mTpgman.reshow_color(force);

        	// Software watches out for failure and latches it.
        	// Notify user if failure has been seen, one way or another
        	int mode = -1;
            if (rv == CIL.inst_errA)
                mode = 4;
            else if (rv == CIL.inst_errB)
                mode = 5;
            else if (rv == CIL.inst_errC)
                mode = 6;
            else if (rv == CIL.inst_errD)
                mode = 7;
            if (mode != -1) {
                AcpDialog.newAcpDialog(mApp, mAct, mFrag, null, mode);
            }
        }


        /**
         * TPGStateChange callback method.
         *
         * @param chtype operation being completed (scan or display update)
         * @param res result code
         */
        @Override
        public void tpgChange(int chtype, int res) {
            // After a scan, both the list contents and the selection may have changed, so the
            // spinner is refreshed with the manager's current index.
            Logd(1,"tpgChange type %d result %d", chtype, res);
            if (chtype == MSG_SCAN) {
                setScanStatus();
                setUI_TPGList(mTpgman.mTPGsix);
            } else if (chtype == MSG_DISP) {
                setBusyStatus();
            }
        }

        /**
         * Set UI for idle scan status, force refresh
         */
        private void setScanStatus() {
            // The widgets are null until onCreateView has wired them, so each one is checked.
            if (mTpgman.mBusyScan) {
                if (mReScan != null)
                    mReScan.setEnabled(false);
                if (mTPGid != null)
                    mTPGid.setEnabled(false);
           } else {
                if (mReScan != null)
                    mReScan.setEnabled(true);
                if (mTPGid != null)
                    mTPGid.setEnabled(true);
            }
        }

        /**
         * Set UI for display busy status, force refresh
         */
        private void setBusyStatus() {
             // While a display task runs, the card spinner and the Show Card, Show Patch and
             // Release buttons are disabled; Re-Scan is handled by setScanStatus.
             if (mTpgman != null) {      // In absense of any activity, idle
                boolean idle = true;		// UI view idle
                if (mTpgman.mBusyDisp)
                    idle = false;

                if (mShowCard != null)
                    mShowCard.setEnabled(idle);
                if (mCard != null)
                    mCard.setEnabled(idle);
                if (mShowPatch != null)
                    mShowPatch.setEnabled(idle);
                if (mRelease != null)
                    mRelease.setEnabled(idle);
            }
        }

        /**
         * Button click handler.
         */
        @Override
        public void onClick(View v) {
            // Each branch updates the buttons right after the call. A request dropped because a
            // task was running still leaves them matching the busy flags.
            if (v == mReScan) {
                Logd(1,"Re-Scan button clicked");
                mTpgman.startscan();
                setScanStatus();
            } else if (v == mShowCard) {
                Logd(1,"Show Card button clicked");
                mTpgman.start_pat();
                setBusyStatus();
            } else if (v == mShowPatch) {
                Logd(1,"Show Patch button clicked");
                // force is true, so the patch is shown even when nothing is currently displayed.
                reshow_color(true);
            } else if (v == mDisable) {
                Logd(1,"Disable Patch button clicked");
                mTpgman.set_Enabled(!mTpgman.mEnabled);
                setUI_Enabled();
            } else if (v == mRelease) {
                Logd(1,"Release button clicked");
                // Deferred until the running display task ends, if there is one.
                mTpgman.request_closeTPG();
            } else if (v == mDone) {
                Logd(1,"Done button clicked");
                dismiss();
            } else if (v == mHelp) {
                Logd(1,"Help button clicked");
                HelpDialog.newHelpDialog("TPG_dialog.html", mAct, mFrag);
            } 
        }

        /**
         * Pass touches on the position sliders to the gesture detector.
         */
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            // Every gesture handler below returns false, so the event still reaches the SeekBar
            // and dragging works normally.
            return detector.onTouchEvent(ev);
        }

        @Override
        public boolean onDown(MotionEvent ev) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent ev) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent ev) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent ev) {
            // Only raises a flag; the reset is applied when the touch on the slider ends.
            Logd(1,"  Got Double Tap");
            mResetPos = true;
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent ev) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent ev) {
            return false;
        }

        /**
         * Spinner selection handler.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
            // Generator and card choices are only recorded; the generator switch happens at the
            // next display task. A background change is applied at once and reshown without force.
            if (parent == mTPGid) {
                Logd(1,"  Got TPG onItemSelected pos %d", pos);
                mTpgman.set_six(pos);
            } else if (parent == mCard) {
                Logd(1,"  Got Card onItemSelected");
                mTpgman.set_card(pos);
            } else if (parent == mBkgnd) {
                Logd(1,"  Got Pat onItemSelected");
                mTpgman.set_background((TPGBg) mBkgnd.getSelectedItem());
                reshow_color(false);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            Logd(1,"onNothingSelected called");
        }

        /**
         * Handle the Done action on the patch area text, return true to consume action
        */
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        	Logd(1,"onEditorAction called, action %d", actionId);
            // The text is a percentage, and '%' becomes a space that Double.valueOf ignores at the
            // ends. Example: "5%" gives area 0.05, the text "5.00%" and slider progress
            // (int)(sqrt(0.05)*100+0.5) = 22. Every action is consumed, since the method always
            // returns true.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
	            String txt = v.getText().toString();
	            txt = txt.replace('%',' ');

	            // hide keyboard once done.
	            Logd(1,"done key was pressed with txt '%s'",txt);
	            InputMethodManager imm = (InputMethodManager) mTpgman.mApp.getSystemService(Context.INPUT_METHOD_SERVICE);
	            if (imm.isAcceptingText()) {
	                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	            }

	            // Only a placeholder; it is overwritten before use, and text that does not parse
	            // shows a toast and changes no setting.
	            double area = -1.0;
	            try {
	                area = Double.valueOf(txt) / 100.0;

	                // Validate and limit range
	                if (area < 0.001)
	                    area = 0.001;
	                else if (area > 1.0)
	                    area = 1.0;

	                mPatchAreaET.setText(String.format("%4.2f%%",area*100.0));
	                mTpgman.set_patch_area(area);

	                // Update slider on basis of square root
	                int perc = (int) (Math.sqrt(area)*100.0+0.5);
	                mPatchAreaSB.setProgress(perc);
	                reshow_color(false);

	            } catch (NumberFormatException nfe) {
	                Toasti.makeText(mView, "Patch area not understood", Toast.LENGTH_LONG).show();
    	        }
            }
            return true;
        }

        @Override
        public void onProgressChanged(SeekBar sb, int prog, boolean fromuser) {
        	Logd(1,"onProgressChanged to %d from user %b",prog,fromuser);
            // The slider is square-root scaled: progress p gives area (p/100)², so 50 gives 25.00%
            // and 3 gives 0.0009, shown as 0.10% after the clamp. Only the text follows the drag;
            // the area is applied on release, and programmatic changes are ignored.
            if (sb == mPatchAreaSB && fromuser) {
            	double area = prog / 100.0;
            	area *= area;
                if (area < 0.001)
                    area = 0.001;
                mPatchAreaET.setText(String.format("%4.2f%%",area*100.0));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar sb) {
        	Logd(1,"onStartTrackingTouch, progress = %d",sb.getProgress());
        }

        @Override
        public void onStopTrackingTouch(SeekBar sb) {
        	Logd(1,"onStopTrackingTouch, progress = %d, mResetPos %b",sb.getProgress(),mResetPos);

            // Same mapping as onProgressChanged. The area is applied and the patch reshown only
            // when the touch ends, not on every step.
            if (sb == mPatchAreaSB) {
            	double area = mPatchAreaSB.getProgress() / 100.0;
            	area *= area;
                if (area < 0.001)
                    area = 0.001;
                mTpgman.set_patch_area(area);
                reshow_color(false);

            } else if (sb == mPatchX) {
            	// Progress 0..100 maps to -1.0..1.0, so 0 gives -1.0 and 50, the double-tap reset,
            	// gives 0.
            	if (mResetPos)
            		mPatchX.setProgress(50);
                mResetPos = false;
                mTpgman.set_patch_x((mPatchX.getProgress()-50) / 50.0);
                reshow_color(false);

            } else if (sb == mPatchY) {
            	// Same recentring as X, but the sign is inverted: progress 100 gives -1.0 and 0
            	// gives 1.0.
            	if (mResetPos)
            		mPatchY.setProgress(50);
                mResetPos = false;
                mTpgman.set_patch_y(-(mPatchY.getProgress()-50) / 50.0);
                reshow_color(false);
            }
        }

        /* Handle a dialog being dismissed. */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
        }

        /**
         * Udate Spinner holding TPG names.
         * @param ix index to select
         */
        public void setUI_TPGList(int ix) {
            Logd(1,"setUI_TPGList");
            // The spinner is unfrozen around notifyDataSetChanged, so the list refreshed by doscan
            // is shown before the selection is set.
            mTPGid.unfreeze();
            mTPGidAA.notifyDataSetChanged();
            mTPGid.setFreeze(true);
            if (ix >= 0 && ix < mTPGid.getCount())
                mTPGid.setSelection(ix, true);
        }

        /**
         * Update Spinner holding current card index.
         */
        public void setUI_CardIx() {
            // The index is range-checked against the card list, so an out-of-range stored index
            // leaves the spinner unchanged.
            int ix = mTpgman.mCardIx;
            Logd(1,"setUI_CardIx %d", ix);
            if (ix >= 0 && ix < mCard.getCount())
                mCard.setSelection(ix, true);
        }

        /**
         * Update edittext holding patch area %
         * */
        public void setUI_PatchArea() {
            // Inverse of the slider mapping: area 0.03 gives the text "3.00%" and progress
            // (int)(sqrt(0.03)*100+0.5) = 17.
            double area = mTpgman.mPatchArea;
            if (area < 0.001)
                area = 0.001;
            Logd(1,"setUI_PatchArea %f", area);
            mPatchAreaET.setText(String.format("%4.2f%%", area * 100.0));

            // Update slider on basis of square root
            int perc = (int)(Math.sqrt(area)*100.0+0.5);
            mPatchAreaSB.setProgress(perc);
        }

        /**
         * Update slidebar holding patch x offest
         */
        public void setUI_PatchX() {
        	double x = mTpgman.mPatchX;
            Logd(1,"setUI_PatchX %f", x);
            // Adding 0.5 before truncating rounds to nearest within the range; for example x = 0.5
            // gives 75 and x = -1.0 gives 0.
            mPatchX.setProgress((int)(x*50+50+0.5));
        }

        /**
         * Update slidebar holding patch y offest
         */
        public void setUI_PatchY() {
        	double y = mTpgman.mPatchY;
            Logd(1,"setUI_PatchX %f", y);
            // Inverse of set_patch_y's mapping: y = 0.5 gives (int)(-25+50+0.5) = 25.
            mPatchY.setProgress((int)(-y*50+50+0.5));
        }

        /**
         * Update spinner holding background details
         */
        public void setUI_Background() {
        	// The ordinal serves as the spinner position because mBkgndList was built from
        	// TPGBg.vals in order.
        	int ix = mTpgman.mBg.o();
            Logd(1,"setUI_Background %d", ix);
            if (ix >= 0 && ix < mBkgnd.getCount())
                mBkgnd.setSelection(ix, true);
        }

        /**
         * Update disable/enable button (and text)
         */
        public void setUI_Enabled() {
            Logd(1,"setUI_Enabled %b", mTpgman.mEnabled);
            // The label names the action the button will take, and the warning colour marks the
            // disabled state.
            if (mTpgman.mEnabled) {
                mDisable.setText("Disable TPG");
                mDisable.setTextColor(textPrimaryColor);
            } else {
                mDisable.setText("Enable TPG");
                mDisable.setTextColor(textWarningColor);
            }

        }

        ////////////////////// Implement SplitFragIf /////////////////////

        @Override
        public SplitFrag getSplitFrag() {
            // Returns the SplitFrag created in the constructor.
            return mSFImp;
        }
    } // Class TPGDialog
}
