package com.alrinor.colormeter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayAdapter whose rows take a settable text size, padding, app font and per-entry colours. The
 * closed view can show fixed text instead of the selected item.
 */
public class MyArrayAdapter<T> extends ArrayAdapter<T> {

    private static final String TAG = "MyArrayAdapter";
    private static final int loglev = 0;

    private Context mCtx = null;
    private MySpinner mSpinner = null;          // Notify on onNoThingSelected
    private float mTextSize = 0.0f;             // TextSize in pixels.
    private int mTextSizeu;

    private boolean mPaddingSet = false;       // Flag to say we have padding values
    private int mPaddingLeft;
    private int mPaddingTop;
    private int mPaddingRight;
    private int mPaddingBottom;

    private ArrayList<Integer> mColor = null;        // Entry text Color to use ?
    private ArrayList<Integer> mBGColor = null;        // Entry  Background Color to use ?
    private String mNormViewText = null;
    /**
     * ~0 is 0xffffffff, opaque white. Its alpha is nonzero, so a text colour is applied by
     * default.
     */
    private int mNormViewText_RGB = ~0;          // Normal state foreground (Text) Color to use ?
    /**
     * An alpha of 0 means getView falls back to a transparent background.
     */
    private int mNormViewBG_RGB = 0;             // Normal state Background text Color to use ?
    private Drawable mNormViewBG_Drawable = null;    // Normal state Background Drawable to use ?
    private boolean mEnabled = true;

    private static final void Logd(int lev, String msgFormat, Object... args) {
        if (lev <= loglev)
            Log.d(TAG, String.format(msgFormat, args));
    }

    public MyArrayAdapter(Context ctx, int resource, List<T> objects) {
        super(ctx, resource, objects);
        mCtx = ctx;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setNormalViewText(String s) {
        mNormViewText = s;
    }

    public void setNormalViewText_RGB(int c) {
        mNormViewText_RGB = c;
    }

    public void setNormalViewBackground(int c) {
        mNormViewBG_RGB = c;
        // Drops any drawable, since getView prefers the drawable over the colour.
        mNormViewBG_Drawable = null;
    }

    public void setNormalViewBackground(Drawable d) {
        mNormViewBG_Drawable = d;
    }

    public void setSpinner(MySpinner ms) {
        Logd(1, "setSpinner");
        mSpinner = ms;
    }

    public void onNothingSelected() {
        Logd(3, "onNothingSelected");
        if (mSpinner != null)
            mSpinner.onNothingSelected(this);
    }

    public void setTextSize(int unit, float size) {
        Logd(1, "got textSize %f", size);
        float textsize;
        boolean update = false;

        // Converted to pixels once here. For example, 14 sp at a scaled density of 2 gives 28 px.
        textsize = TypedValue.applyDimension(unit, size,
                CMA.getInstance().mDispMetrics);

        if (textsize != mTextSize)
            update = true;

        mTextSize = textsize;

        if (update)
            notifyDataSetChanged();
    }

    public void setPadding(int left, int top, int right, int bottom) {
        Logd(1, "got padding %d %d %d %d", left, top, right, bottom);

        boolean update = false;

        // The first call only records the values. Only later changes refresh the views.
        if (mPaddingSet
                && (mPaddingLeft != left
                    || mPaddingTop != top
                    || mPaddingRight != right
                    || mPaddingBottom != bottom))
            update = true;

        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;

        mPaddingSet = true;

        if (update)
            notifyDataSetChanged();
    }

    public void setEntryColor(ArrayList<Integer> color) {
        mColor = color;
    }

    public void setEntryBGColor(ArrayList<Integer> color) {
        mBGColor = color;
    }

    // Reimplemented so that setTextSize() and setPadding() take effect.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Logd(2, "getView pos %d", position);
        View v = getDropDownViewImp(position, convertView, parent, false);
        // The fixed text replaces the item's label. The text colour applies only when its alpha
        // byte is nonzero.
        if (mNormViewText != null) {
            TextView text = (TextView) v.findViewById(android.R.id.text1);

            text.setText(mNormViewText);

            // Set the text colour if set.
            if ((mNormViewText_RGB & 0xff000000) != 0) {
                // The disabled mask caps alpha at 0x5d and keeps RGB. For example, 0xff336699
                // becomes 0x5d336699.
                text.setTextColor(mNormViewText_RGB &
                        (mEnabled ? 0xffffffff : 0x5dffffff));
            }

            // Set background
            if (mNormViewBG_Drawable != null) {
                // If it's set use Drawable
                text.setBackgroundDrawable(mNormViewBG_Drawable);
            } else if ((mNormViewBG_RGB & 0xff000000) != 0) {
                // else, if it's an RGBA, use that
                text.setBackgroundColor(mNormViewBG_RGB);
            } else
                // else make it transparent
                text.setBackgroundColor(Color.TRANSPARENT);
        }


        return v;
    }

    // Reimplemented so that setTextSize() and setPadding() take effect.
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getDropDownViewImp(position, convertView, parent, true);
    }

    private View getDropDownViewImp(int position, View convertView, ViewGroup parent, boolean dropdown) {
        Logd(2, "getDropDownViewImp pos %d", position);
        View v;
        TextView text;

        // If it doesn't have the same padding as we expect,
        // then create a new one.
        if (convertView != null && mPaddingSet) {
            // Assumes the row layout contains android.R.id.text1.
            text = (TextView) convertView.findViewById(android.R.id.text1);

            if (text.getPaddingLeft() != mPaddingLeft
                    || text.getPaddingTop() != mPaddingTop
                    || text.getPaddingRight() != mPaddingRight
                    || text.getPaddingBottom() != mPaddingBottom)
                convertView = null;
        }

        // A null convertView makes the superclass inflate a fresh row.
        v = super.getDropDownView(position, convertView, parent);
        text = (TextView) v.findViewById(android.R.id.text1);
        
        // Apply the font
        if (CMA.getInstance().mFont != null)
            text.setTypeface(CMA.getInstance().mFont);

        // Apply the size
        if (mTextSize > 0.0f
                    && mTextSize != text.getTextSize()) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            // Store the size the TextView actually reports, so later rows compare equal and skip
            // setTextSize.
            mTextSize = text.getTextSize();
        }

        // Apply the padding
        if (mPaddingSet) {
            text.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
        }

        // If color is provided for each item, then set it.
        if (mColor != null) {
            // The colour lists are indexed by position and need an entry for every item.
            int color = mColor.get(position);
            text.setTextColor(color &
                    (mEnabled ? 0xffffffff : 0x5dffffff));
        }

        if (mBGColor != null) {
            int bgcolor = mBGColor.get(position);
            text.setBackgroundColor(bgcolor &
                    (mEnabled ? 0xffffffff : 0x5dffffff));
        }

        // Set single line size - maybe crop long lines at this point ?
        // Multi-line text gets a bit hard to read.
        text.setSingleLine();

        // Runs whenever dropdown row 0 is rendered, which can be more than once per opening.
        if (dropdown
                && SigTextView.class.isInstance(v)) {
            SigTextView stv = (SigTextView)v;
            if (position == 0) {
                Logd(1, "set first SigTextView to callback adapter");
                stv.setAdapter(this);
                if (mSpinner != null)
                    mSpinner.onPulldownDisplayed();
            }
        }

        return v;
    }
}
