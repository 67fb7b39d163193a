/*
 * Shows help pages in a title-less dialog fragment that holds a web view. The static helpers find
 * or replace the fragment kept under the tag "Help_dialog" and set which file it shows.
 * onCreateView inflates the layout, sets zoom and an initial scale worked out from the screen, and
 * then either restores the saved page history or loads the page. The embedded web view shrinks the
 * space it is measured with and records the content's scroll ranges after each measure. Its client
 * asks for a new layout whenever a page finishes, so those ranges follow the loaded content.
 */
package com.alrinor.colormeter;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

public class HelpDialog extends DialogFragment
                        implements SplitFragIf {
    private static final String TAG = "HelpDialog";
    private static final int loglev = 0;
    private Dialog mDialog;
    /**
     * Holds the fragment passed to newHelpDialog, which is also set as the target fragment when it
     * is not null.
     */
    private Fragment mPfrag;

    // Verbosity levels:
    // loglev 0 - Errors & Results + higher
    // loglev 1 - Major events, Function Entry + higher
    // loglev 2 - Major sub events + higher
    // loglev 3 - Fine details + higher

    private static final void Logd(int lev, String msgFormat, Object... args) {
        if (lev <= loglev) {
            Log.d(TAG, String.format(msgFormat, args));
        }
    }

    // SplitFrag
    private SplitFrag mSFImp = new SplitFrag(this);

    /**
     * Returns the current file name, which becomes "index.html" once the view has been created
     * with no file set.
     */
    private String getFile() {return htmlFile;}

    // Full static constructor
    public static void newHelpDialog(String file, Activity pa, Fragment pfrag) {
        FragmentManager fm = pa.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The cast assumes that whatever sits under this tag is a HelpDialog; prev is null when no
        // help dialog exists yet.
        HelpDialog prev = (HelpDialog)fm.findFragmentByTag("Help_dialog");
        // just in case it's already been created (ie. re-create), remove any current dialog
        if (prev != null) {
            Logd(1,"  removing previous Help fragment");
            ft.remove(prev);
        }
        // The new instance is configured before show, because show adds it to the transaction and
        // commits, removing any previous dialog in the same commit.
        HelpDialog dialog = new HelpDialog();
        dialog.setInfo(file);
        dialog.setShowsDialog(true);
        dialog.mPfrag = pfrag;
        if (pfrag != null) {
            dialog.setTargetFragment(pfrag, 0);
        }
        dialog.show(ft, "Help_dialog");
    }

    // update the info for an existing fragment
    public static void renewHelpDialog(Activity pa, Fragment pfrag) {
        FragmentManager fm = pa.getFragmentManager();
        // Does nothing when no help fragment is found under the tag.
        HelpDialog prev = (HelpDialog)fm.findFragmentByTag("Help_dialog");
        if (prev != null) {
            // Clearing the file makes the next onCreateView restore from saved state when there is
            // one, and otherwise load index.html.
            prev.setInfo(null);
            prev.setShowsDialog(true);
            if (pfrag != null) {
                prev.setTargetFragment(pfrag, 0);
            }
        }
    }

    /**
     * The framework re-creates fragments through this public no-argument constructor, so a
     * re-created instance starts with htmlFile null and takes the restore path in onCreateView.
     */
    public HelpDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logd(1,"HelpDialog onCreate called");
        // The style must be set here, before onCreateDialog builds the dialog, or it has no effect
        // on it.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDialog = super.onCreateDialog(savedInstanceState);

        // A tap outside the dialog window cancels and dismisses it.
        mDialog.setCanceledOnTouchOutside(true);

        return mDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // mWv stays null until onCreateView has run, so page history is saved only once a view
        // exists.
        if (mWv != null) {
            mWv.saveState(savedInstanceState);
        }
    }

    // call after construction and before attaching fragment
    private String htmlFile = null;
    /**
     * A null file means restore or index.html. A name ending in ".txt" is loaded as an absolute
     * file path. Any other name is looked up under the help asset folder.
     */
    public void setInfo(String file) {
        htmlFile = file;
    }

    private HelpWebView mWv;
    private HelpWebViewClient mWVC;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Logd(1,"onCreateView called, htmlFile '%s' savedInstanceState %s",
                htmlFile == null ? "null" : htmlFile,
                savedInstanceState == null ? "null" : "Valid");

        // modified parameters
        LayoutInflater alay = AutoScaleFactory.getLayoutInflater(inflater, this);

        // Inflate the layout for this fragment
        View rv = alay.inflate(R.layout.help_dialog_lo, container, false);

        AutoScaleFactory.doneLayoutInflator(alay);

        mWv = (HelpWebView)rv.findViewById(R.id.webView);
        // Reset so that the content sizes come only from this view's own measure passes.
        mWv.htmlwidth = mWv.htmlheight = 0;

        mWv.getSettings().setBuiltInZoomControls(true);
        mWv.getSettings().setTextZoom(140);

        // calculate the default scale for this device given it's resolution
        DisplayMetrics disp = getResources().getDisplayMetrics();
        Configuration config = getResources().getConfiguration();
        // For example, density 2.0 and screenWidthDp 600 give 100 × 320/230 × 1 ≈ 139. At 384 dp
        // the square root of 0.64 is 0.8, which gives about 111.
        double scale = 100 * (disp.density*160.0f/230.0f) *  // asume the font for the scale nominally of 160 was 230
                                            Math.pow(config.screenWidthDp/600.0f,0.5);
        mWv.setInitialScale((int)Math.round(scale));

        mWVC = new HelpWebViewClient();
        mWv.setWebViewClient(mWVC);
        mWVC.setWv(mWv);

        // Saved history is used only when no file was given, which is the case for a re-created
        // fragment.
        if (htmlFile == null && savedInstanceState != null) {
            Logd(1,"restoring saved instance state");
            // restoring previous state
            mWv.restoreState(savedInstanceState);
        } else {
            // starting new
            if (htmlFile != null && htmlFile.endsWith(".txt")) {
                HashMap<String, String> headerMap = new HashMap<String, String>();
                // Forces the text file to be shown as plain UTF-8 text rather than letting its
                // type be guessed.
                headerMap.put("Content-Type", "text/plain; charset=UTF-8");
                Logd(1, "starting page '%s'", htmlFile);
                mWv.loadUrl("file://" + htmlFile, headerMap);
            } else {
                if (htmlFile == null) {
                    htmlFile = "index.html";
                }
                Logd(1, "starting page '%s'", htmlFile);
                mWv.loadUrl("file:///android_asset/help/" + htmlFile);
            }
        }
        return rv;
    }

    public SplitFrag getSplitFrag () {
        return mSFImp;
    }

    private static class HelpWebView extends WebView {
        private final static String TAG = "HelpWebView";
        private final static int loglev = 0;
        public int htmlwidth;
        public int htmlheight;

        private static final void Logd(int lev, String msgFormat, Object... args) {
            if (lev <= loglev) {
                Log.d(TAG, String.format(msgFormat, args));
            }
        }

        public HelpWebView(Context context) {
            super(context);
        }

        public HelpWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public HelpWebView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * Exposes the protected scroll-range computations so that onMeasure can record the
         * content's width and height.
         */
        public int hScrollRange() {
            return computeHorizontalScrollRange();
        }

        public int vScrollRange() {
            return computeVerticalScrollRange();
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean consumed = false;
            // back key goes back in the page history while there is one
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                if (super.canGoBack()) {
                    consumed = true;
                    (this).goBack();
                }
            }
            // With no history to go back to, the key goes to the default handling, which lets the
            // dialog close.
            if (!consumed)
                consumed = super.onKeyDown(keyCode, event);
            return consumed;
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            Logd(1,"onMeasure w: %s h: %s", MeasureSpec.toString(widthMeasureSpec), MeasureSpec.toString(heightMeasureSpec));

            int wmode = MeasureSpec.getMode(widthMeasureSpec);
            int wsize = MeasureSpec.getSize(widthMeasureSpec);
            int hmode = MeasureSpec.getMode(heightMeasureSpec);
            int hsize = MeasureSpec.getSize(heightMeasureSpec);

            // nominal occupy 95% of the screen
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Only the sizes are scaled and the modes are kept. In portrait, a 1000 × 2000
                // spec becomes 950 × 1700.
                wsize = (wsize * 85) / 100;
                hsize = (hsize * 95) / 100;
            } else {
                wsize = (wsize * 95) / 100;
                hsize = (hsize * 85) / 100;
            }
            super.onMeasure(MeasureSpec.makeMeasureSpec(wsize, wmode), MeasureSpec.makeMeasureSpec(hsize, hmode));

            // Read after the measure so that the values match the content as just laid out.
            htmlwidth = hScrollRange();
            htmlheight = vScrollRange();

            Logd(1,"htmlWidth %d, htmlHeight %d", htmlwidth, htmlheight);
        }
    }

    private static class HelpWebViewClient extends WebViewClient {
        private final static String TAG = "HelpWebViewClient";
        private final static int loglev = 0;

        private HelpWebView mWv;

        private static final void Logd(int lev, String msgFormat, Object... args) {
            if (lev <= loglev) {
                Log.d(TAG, String.format(msgFormat, args));
            }
        }

        public void setWv(HelpWebView wv) {
            mWv = wv;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // A fresh layout pass runs onMeasure again, which refreshes htmlwidth and htmlheight
            // for the newly loaded page.
            view.requestLayout();
        }
    }
}
