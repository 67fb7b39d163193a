/*
 * A FrameLayout that holds several interchangeable child views, shows only the selected one, and
 * offers the others through a popup list of their images. Callers register each view with its
 * image via add, then call selectBut to pick one; that anchors the popup to the view and notifies
 * the listener. The popup's adapter reads the outer lists and the current button's size, so
 * selectBut must run before the list is shown. Picking a row calls selectBut with the row index
 * and dismisses the popup, whose dismiss callback clears the active flag used by
 * isPdShowingAndDismiss and setPdShowing.
 */
package com.alrinor.colormeter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MultiButton
        extends FrameLayout
        implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        PopupWindow.OnDismissListener
{

    private static final String TAG = "MultiButton";
    /**
     * Logd prints only when its level is at most this value; every call in this class uses level 1
     * or 3, so with 0 nothing is printed.
     */
    private static final int loglev = 0;

    /**
     * Only ever set to null here, so the adapter re-reads the current button's measured size for
     * each row it builds.
     */
    private ViewGroup.MarginLayoutParams mLp = null;
    private Context mContext;
    private MultiButtonPopup mPuwindow = null;
    /**
     * True from show or setPdShowing(true) until the popup's dismiss callback runs.
     */
    private boolean mPuwindowActive = false;
    /**
     * Index i of mButList and mImgList describe the same choice, and that index is also the popup
     * row position and the value passed to selectBut.
     */
    private ArrayList<View> mButList;
    private ArrayList<Drawable> mImgList;
    private CustomArrayAdapter<Drawable> mButSelAA;
    private View mCurBut;
    private int mWidth;
    private int mHeight;
    private OnItemSelectedListener mCallBack = null;

    private static final void Logd(int lev, String msgFormat, Object... args) {
        if (lev <= loglev)
            Log.d(TAG, String.format(msgFormat, args));
    }


    /**
     * A ListPopupWindow that reaches its private PopupWindow by reflection, so show can disable
     * screen clipping and re-position the window against the current button.
     */
    private static class MultiButtonPopup extends ListPopupWindow {

        MultiButton mOuter;
        PopupWindow mPopup = null;
        Field mClipToScreenField = null;

        public MultiButtonPopup(Context context, AttributeSet attrs) {
            super(context, attrs);
            try {
                // Any missing field or access failure is swallowed and leaves mPopup null, in
                // which case show behaves like the plain ListPopupWindow.
                Field mPopupField = this.getClass().getSuperclass().getDeclaredField("mPopup");
                mPopupField.setAccessible(true);
                Object mPopupObj;
                if (PopupWindow.class.isInstance( (mPopupObj = mPopupField.get(this)) )) {
                    mPopup = (PopupWindow)mPopupObj;
                    mClipToScreenField = mPopup.getClass().getDeclaredField("mClipToScreen");
                    mClipToScreenField.setAccessible(true);
                }
            }
            catch (NoSuchFieldException|IllegalAccessException e) {
            }

            if (mPopup == null)
                Logd(3, "Can't access PopupWindow");
        }
        
        private void setOuter(MultiButton outer) {
            mOuter = outer;
        }

        @Override
        public void show() {
            super.show();

            // Runs after super.show so the window exists; update then re-anchors it to mCurBut
            // shifted 6 pixels left and up, and the two -1 arguments keep the current width and
            // height.
            if (mPopup != null) {
                if (mClipToScreenField != null) {
                    try {
                        // Turn off clipping to the screen, so that the popup
                        // may hang off the right edge of the screen.
                        mClipToScreenField.setBoolean(mPopup, false);
                    } catch (IllegalAccessException e) {
                    }
                }
                // Offset so that there is no border at the top and left edge
                mPopup.update(mOuter.mCurBut, -6, -6, -1, -1);
            }
        }
    }

    public MultiButton(Context context) {
        super(context);
        construct(context, null);
    }

    public MultiButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct(context, attrs);
    }

    public MultiButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        construct(context, attrs);
    }

    public MultiButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs);
        construct(context, attrs);
    }

    private void construct(Context context, AttributeSet attrs) {
        Logd(1, "  MultiButton()");

        mContext = context;
        mButList = new ArrayList<View>();
        mImgList = new ArrayList<Drawable>();

        // The adapter is backed by mImgList itself, so each image added through add becomes a row
        // at the same index.
        mButSelAA = new CustomArrayAdapter<Drawable>(
                context, R.layout.multibutton_item, mImgList, this);

        mPuwindow = new MultiButtonPopup(context, attrs);
        mPuwindow.setOuter(this);
        mPuwindow.setAdapter(mButSelAA);
        mPuwindow.setOnItemClickListener(this);
        mPuwindow.setOnDismissListener(this);
        mPuwindow.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
        mPuwindow.setModal(true);
        mPuwindow.setHorizontalOffset(-10);

        Logd(1, "  MultiButton constructed");
    }

    /**
     * Builds each popup row as an image sized and padded like the currently selected button, and
     * sets the popup's content width to match.
     */
    private static class CustomArrayAdapter<T> extends ArrayAdapter<T> {

        Context mCtx;
        MultiButton mOuter;

        public CustomArrayAdapter(
                Context ctx, int resource, List<T> objects, MultiButton outer) {
            super(ctx, resource, objects);
            mOuter = outer;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.multibutton_item, parent, false);
            }

            ImageView but = (ImageView) view.findViewById(R.id.imgview1);

            but.setImageDrawable(mOuter.mImgList.get(position));

            // Try and match the size of the current button
            ViewGroup.LayoutParams blp = but.getLayoutParams();

            // mLp stays null, so width and height come from mCurBut's latest measurement; this
            // needs selectBut to have set mCurBut first.
            if (mOuter.mLp == null) {
                mOuter.mWidth = mOuter.mCurBut.getMeasuredWidth();
                mOuter.mHeight = mOuter.mCurBut.getMeasuredHeight();
            }

            // Rows are 10 pixels narrower than the button: a button measured at 120 by 48 gives
            // rows 110 wide and 48 high, and the same 110 becomes the popup's content width below.
            blp.width = mOuter.mWidth - 10;
            blp.height = mOuter.mHeight;

            // Match button params
            if (ImageButton.class.isInstance(mOuter.mCurBut)) {
                Logd(3, " set button params");
                // Scale and bounds settings are copied only when the current button is an
                // ImageButton; the padding below is copied for any view type.
                ImageButton ibut = (ImageButton) mOuter.mCurBut;
                but.setScaleType(ibut.getScaleType());
                but.setCropToPadding(ibut.getCropToPadding());
                but.setAdjustViewBounds(ibut.getAdjustViewBounds());
            }
            but.setPadding(mOuter.mCurBut.getPaddingLeft(), mOuter.mCurBut.getPaddingTop(),
                    mOuter.mCurBut.getPaddingRight(), mOuter.mCurBut.getPaddingBottom());

            mOuter.mPuwindow.setContentWidth(mOuter.mWidth - 10);

            return view;
        }
    }

    /*
     * Add a button, along with its imagelist image to the
     * selection list.
     */
    public void add(View b, Drawable d) {
        // Both lists grow together, so an image's index always matches its button's index.
        mButList.add(b);
        mImgList.add(d);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(View parent, int position);
    }

    void setOnItemSelectedListener(OnItemSelectedListener l) {
        mCallBack = l;
    }

    /*
     * Show the ix th button, hide the others,
     * and notify the listener.
     */
    public void selectBut(int ix) {

        // If ix is outside 0 to size-1, every button is hidden, mCurBut and the anchor keep their
        // old values, and the listener still receives ix.
        for (int i = 0; i < mButList.size(); i++) {
            View but = mButList.get(i);

            if (i == ix) {
                mCurBut = but;

                mLp = null;
                mPuwindow.setAnchorView(but);

                but.setVisibility(View.VISIBLE);

                Logd(1, "  setAnchorView to %s", but.toString());
            } else {
                but.setVisibility(View.GONE);
            }
        }

        if (mCallBack != null)
            mCallBack.onItemSelected(this, ix);
    }

    /*
     * Popup a selection window
     */
    public void show() {
        mPuwindowActive = true;
        mPuwindow.show();
    }

    /*
     * return true if the menu popup is active, and then dismiss it.
     */
    public boolean isPdShowingAndDismiss() {
        Logd(1, "  isPdShowingAndDismiss returning %b", mPuwindowActive);
        // Captured before dismiss because dismissing triggers onDismiss, which resets
        // mPuwindowActive to false.
        boolean temp = mPuwindowActive;
        if (mPuwindow != null)
            mPuwindow.dismiss();
        return temp;
    }

    /*
     * Set the popup menu to be displayed or not
     * Used to preserve state across an activity restart
     */
    public void setPdShowing(boolean show) {
        mPuwindowActive = show;
        Logd(1, "  setPdShowing got mPuwindowActive = %b", mPuwindowActive);

        // Passing false only records the flag; it does not dismiss a popup that is already
        // showing.
        if (mPuwindow != null && mPuwindowActive) {
            Logd(1, "  setPdShowing calling show");
            mPuwindow.show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        Logd(1, "onItemClick pos %d", pos);
        // The row position maps straight to a button index because rows come from mImgList in the
        // same order as mButList.
        selectBut(pos);
        mPuwindow.dismiss();
    }

    public void onNothingSelected(AdapterView<?> parent) {
        Logd(1, "onNothingSelected");
    }

    @Override
    public void onDismiss() {
        Logd(1, "popUp dismissed");
        mPuwindowActive = false;
    }

    @Override
    public void onClick(View v) {
        Logd(1, "onClick called ");
    }
}
