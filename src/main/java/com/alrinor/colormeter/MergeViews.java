/*
 * Swaps one run of children in a parent group for new content. The run starts at an anchor view
 * and holds a known number of views. merge removes that run and inserts either the source layout
 * itself or each of its children at the same index. It then records the new anchor and count, so
 * the next merge removes exactly what this one inserted.
 */
package com.alrinor.colormeter;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public  class MergeViews {
    private static final String TAG = "MergeViews";
    private static final int loglev = 0;

    private static final void Logd(int lev, String msgFormat, Object... args) {
        if (lev <= loglev) {
            Log.d(TAG, String.format(msgFormat, args));
        }
    }

    View mAnchor = null;
    int mNoSubViews = 0;
    LinearLayout.LayoutParams mLp = null;

    ViewGroup parent = null;


    public MergeViews(View dst, int id) {
        Logd(1,"  get initial anchor");
        mAnchor = dst.findViewById(id);
        // Keeps the anchor's layout params for the case where the whole source layout is inserted
        // as one view.
        mLp = (LinearLayout.LayoutParams)mAnchor.getLayoutParams();
        mNoSubViews = 1;
    }

    public void merge(LinearLayout dst, LinearLayout src) {
        LayoutTransition trans = dst.getLayoutTransition();
        // Turns off transitions during the swap so the removal and the inserts are not animated,
        // and restores them afterwards.
        dst.setLayoutTransition(null);
        // remove the previous instance
        parent = (ViewGroup) mAnchor.getParent();
        int ix = parent.indexOfChild(mAnchor);
        Logd(1,"  removing %d current views at %d",mNoSubViews, ix);
        parent.removeViews(ix, mNoSubViews);
        // now re-add the new version(s) at the same index (iterating backwards, as each is inserted at the same index)
        mNoSubViews = src.getChildCount();
        if (mNoSubViews == 0) {
            // single view
            Logd(1,"  using mNoSubViews as child");
            parent.addView(src, ix, mLp);
            mNoSubViews = 1;
            mAnchor = src;
        } else {
            // contained view group
            Logd(1,"  adding %d mNoSubViews children at %d", mNoSubViews,ix);
            // With children A, B and C and an index of 4, C goes in first, then B, then A, which
            // leaves A, B, C at 4 to 6 and A as the anchor.
            for (int j = mNoSubViews -1; j >= 0 ; j--) {
                mAnchor = src.getChildAt(j);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mAnchor.getLayoutParams();
                // remove from source parent
                src.removeViewAt(j);
                parent.addView(mAnchor, ix, lp);
            }
        }
        dst.setLayoutTransition(trans);
    }
}
