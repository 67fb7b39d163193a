/*
 * Installs a LayoutInflater factory that builds each inflated view itself and, when the fragment
 * provides a SplitFrag, attaches an ASLoutRecord holding that view's AutoScaling attributes. A
 * caller gets a cloned inflater from getLayoutInflater, inflates with it, then passes the same
 * inflater to doneLayoutInflator, which asks the SplitFrag to update its views. Each record's
 * update() turns the stored values into text sizes, layout sizes, margins, paddings and radii,
 * scaled from the SplitFrag's current width and height against fixed portrait or landscape
 * reference sizes. Scale mode, aspect ratio, landscape flag, default max ratio and square-root
 * flag live on the shared SplitFrag; any record carrying frag_ attributes writes them as it
 * updates, and every record updated afterwards reads them. copyAutoScaleRec and delAutoScaleRec
 * copy a record onto another view or detach it.
 */
package com.alrinor.colormeter;

import android.app.Fragment;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Only the single-method Factory interface is implemented, so each call receives the name, context
 * and attributes but no parent view.
 */
class AutoScaleFactory implements LayoutInflater.Factory {
    private static final String TAG = "AutoScaleFactory";
    /**
     * Logd prints only messages whose level is at most this value, so with 0 only the Logd(0, ...)
     * call in update() reaches the log.
     */
    private static final int loglev = 0;
    /**
     * String.format runs only when the level check passes, but the varargs array and boxing are
     * still built on every call.
     */
    private static final void Logd(int lev, String msgFormat, Object ... args) {
        if (lev <= loglev)
            Log.d(TAG, String.format(msgFormat, args));
    }

	/**
	 * The cloned inflater this factory is installed on; onCreateView builds views through its
	 * createView.
	 */
	private LayoutInflater mInflater;
    /**
     * Null when the fragment does not implement SplitFragIf; views are then still built here but
     * never get records, and doneLayoutInflator does nothing.
     */
    private SplitFrag mSplitFrag;

    // Reference layout sizes used to compute the scale
    public static final float refWidth    =  600f;      // dp of portrait reference layout
    /**
     * Portrait reference height; read_sw divides SplitFrag.mHeight by it in height and aspect
     * modes when the layout is not landscape.
     */
    public static final float refHeight   = 880f;
    /**
     * read_sw switches to the landscape references when SplitFrag.mLayoutLandscape is set, which
     * update() copies from a frag_landscape attribute.
     */
    public static final float refLWidth = 961f; // dp of Landscape reference layout
    public static final float refLHeight = 528f;

    // No Scale
    public static final float nsval = -5000f;

    /**
     * Cloning leaves the caller's inflater untouched, so only inflation done through the returned
     * inflater passes through this factory.
     */
    public static LayoutInflater getLayoutInflater(LayoutInflater inflater, Fragment frag) {
        LayoutInflater newInflater = inflater.cloneInContext(inflater.getContext());
        AutoScaleFactory factory = new AutoScaleFactory(newInflater, frag);
        newInflater.setFactory(factory);

        Logd(2, "new LayoutInflater for frag '%s#%x'",
        		frag.getClass().getSimpleName(), frag.hashCode());

        return newInflater;
    }

    /**
     * Call after inflating with an inflater from getLayoutInflater; the factory cast fails for any
     * other inflater, and this is the only place the SplitFrag is told to update all its views.
     */
    public static void doneLayoutInflator(LayoutInflater inflater) {
    	AutoScaleFactory factory = (AutoScaleFactory)inflater.getFactory();

    	if (factory.mSplitFrag != null)
    		factory.mSplitFrag.updateViews();
    }

    AutoScaleFactory(LayoutInflater inflater, Fragment frag) {
        
        mInflater = inflater;

        // Only a SplitFragIf fragment supplies a SplitFrag, and every record this factory creates
        // is added to that one SplitFrag.
        if (SplitFragIf.class.isInstance(frag)) {
        	mSplitFrag = ((SplitFragIf)frag).getSplitFrag();
        } else {
        	mSplitFrag = null;
        }
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
    	View view = null;

    	Logd(2, "onCreateView() with name '%s'", name);

    	// Construct the view.
    	try {
	    	// Names without a dot are resolved under android.widget, else android.view; qualified
	    	// names are custom views. Returning null lets LayoutInflater create the view itself,
	    	// with no record attached.
	    	if (-1 == name.indexOf('.')) {
	        	Logd(1, "doing it with a prefix");
	        	// A short name is tried first as android.widget.<name>; if that class is missing,
	        	// android.view.<name> is tried, and a second miss reaches the outer catch with
	        	// view still null.
	        	try {
	    			view = mInflater.createView(name, "android.widget.", attrs);
	        	} catch (ClassNotFoundException e) {
	    			view = mInflater.createView(name, "android.view.", attrs);
	        	}
	    	} else {
	        	Logd(1, "doing it without a prefix");
		        // A dotted name is used as the full class name, with no prefix.
		        view = mInflater.createView(name, null, attrs);
		    }
	    } catch (ClassNotFoundException e) {
	    	Logd(1, "ClassNotFoundException");
	    }
	    if (view == null) {
	    	Logd(1, "view is null!");
	    	return view;
	    }
	    Logd(1, "constructed view '%s#%x' OK", view.getClass().getSimpleName(), view.hashCode());

    	if (mSplitFrag == null || view == null)   // Failed or not setup for it.
    		return view;				        // Then nothing to do.

    	// The TypedArray is recycled only on the no-attribute path below; otherwise the record
    	// keeps it and reads it on every update().
    	TypedArray asAttribs = context.obtainStyledAttributes(attrs, R.styleable.AutoScaling);

    	// A SortMeasList always gets a record, even without attributes.
    	if (asAttribs.getIndexCount() == 0 &&
    			! SortMeasList.class.isInstance(view)) {
    		Logd(1, "no auto scale attriutes for %s#%x",
    				view.getClass().getSimpleName(), view.hashCode());
    		// Recycled here because no record will hold these attributes.
    		asAttribs.recycle();
    		return view;
    	}

        Logd(1, "found auto scale attriutes for %s#%x",
        		view.getClass().getSimpleName(), view.hashCode());

    	// Minimums are cleared so that on recorded views only s_minWidth, s_qs_minWidth and
    	// s_minHeight, applied by update(), set a minimum.
    	view.setMinimumWidth(0);                // Override any minimum size to zero.
    	view.setMinimumHeight(0);
    	if (TextView.class.isInstance(view)) {
    		TextView tv = (TextView)view;
    		tv.setMinWidth(0);
    		tv.setMinHeight(0);

            // "Inherit" font
            if (CMA.getInstance().mFont != null)
                tv.setTypeface(CMA.getInstance().mFont);
    	}

    	// Create a ASLoutRecord and associate it with the view
    	ASLoutRecord rec = new ASLoutRecord(mSplitFrag, view, asAttribs);
    	// A keyed tag lets copyAutoScaleRec and delAutoScaleRec find the record from the view
    	// alone, leaving the view's plain tag free.
    	view.setTag(R.attr.autoScalingTag, rec);

    	// Add it to the Associated SplitFrag auto layout lists
    	mSplitFrag.addRec(rec);

    	// The scaling itself is applied later by update() ...

        return view;
    }

    // Copy any ASLoutRecord's from one view to another,
    // and have the SplitFrag scale the new view.
    public static void copyAutoScaleRec(View dst, View src) {
    	// The copy shares the source's TypedArray, but not its last applied size, so it is scaled.
    	ASLoutRecord rec = (ASLoutRecord)src.getTag(R.attr.autoScalingTag);
    	// A source view without a record is only logged; dst is left unchanged.
    	if (rec != null) {
    		// The copy starts out pointing at src's view and carrying src's onInflate flag; mView
    		// is switched to dst below before the record is registered.
    		ASLoutRecord nrec = new ASLoutRecord(rec);
    		
    		// Override any minimum size again.
    		dst.setMinimumWidth(0);
    		dst.setMinimumHeight(0);
    		if (TextView.class.isInstance(dst)) {
    			TextView dtv = (TextView)dst;
    			dtv.setMinWidth(0);
    			dtv.setMinHeight(0);

                // "Inherit" font
                if (CMA.getInstance().mFont != null)
                    dtv.setTypeface(CMA.getInstance().mFont);

    		}

    		// Associate the new AutoScaleLoutRecord with the view
    		nrec.mView = dst;
    		// Any record dst already carried is replaced on the tag but stays in its SplitFrag's
    		// lists unless delAutoScaleRec was called on dst first.
    		dst.setTag(R.attr.autoScalingTag, nrec);

    		// Add it to the Associated SplitFrag auto layout lists
            nrec.mSplitFrag.addRec(nrec);

    		Logd(1, "copied ASLoutRecord from %s#%x to %s#%x",
    				src.getClass().getSimpleName(), src.hashCode(),
    					dst.getClass().getSimpleName(), dst.hashCode());

       		// The copy is updated at once instead of waiting for doneLayoutInflator; rec's
       		// SplitFrag is the same one nrec was just added to, and nrec's sentinel size means its
       		// values are always applied.
       		rec.mSplitFrag.updateView(nrec);   // Ask splitFrag to update this new view.
    	} else {
    		Logd(1, "failed to copy ASLoutRecord from %s#%x to %s#%x",
    				src.getClass().getSimpleName(), src.hashCode(),
    					dst.getClass().getSimpleName(), dst.hashCode());
    	}
    }


    // Delete any AutoScaleRec from a view.
	public static void delAutoScaleRec(View view) {
    	ASLoutRecord rec = (ASLoutRecord)view.getTag(R.attr.autoScalingTag);
    	if (rec != null) {
    		// delRec runs before mSplitFrag is cleared, since it is reached through that field;
    		// afterwards the record holds no view, frag or attributes, so update() must not be
    		// called on it again.
    		rec.mSplitFrag.delRec(rec);
    		rec.mView = null;
    		rec.mSplitFrag = null;
    		// The TypedArray is only dropped, not recycled; records copied from this one may still
    		// read the same array.
    		rec.mAttribs = null;
    		view.setTag(R.attr.autoScalingTag, null);
    	}		
	}

    // Auto scaling record associated with a view
    public static class ASLoutRecord {
        /**
         * Starts at the nsval sentinel so the first update() cannot match the SplitFrag size and
         * return early.
         */
        private float mWidth = nsval;  // SplitFrag.mWidth last time we adjusted this one
        private float mHeight = nsval; // SplitFrag.mHeight last time we adjusted this one
        /**
         * False until update() first runs on this record; a copy inherits the source's value.
         */
        Boolean onInflate;
        SplitFrag mSplitFrag;		   // Associated SplitFrag
        View mView;
        /**
         * Read by styleable index in read_sw and shared with any copies of this record.
         */
        TypedArray mAttribs;

        /**
         * Shares the frag, view and TypedArray references with src; copyAutoScaleRec then points
         * mView at its new view.
         */
        ASLoutRecord(ASLoutRecord src) {
        	mWidth = nsval;			// Not yet applied to the copy's view
        	mHeight = nsval;
        	mSplitFrag = src.mSplitFrag;
        	mView = src.mView;
        	mAttribs = src.mAttribs;
        	onInflate = src.onInflate; 
        }
        
        ASLoutRecord(SplitFrag splitFrag, View view, TypedArray attribs) {
            mSplitFrag = splitFrag;
            mView = view;
            mAttribs = attribs;
            onInflate = false;
        }

        // Helper to read a resource value, and possibly scale it
        private float read_sw(SplitFrag sf, int ix, boolean sqrt, boolean sip) {
            // ix always comes from getIndex in update(), so the attribute is present; nsval is
            // only the getFloat fallback.
            float value = mAttribs.getFloat(ix, nsval);
            float scale = 1.0f;

            // The default maximum comes from the unscaled value: with value 20 and mDefMaxRatio
            // 1.5, defmax is 30, so a scale of 2 giving 40 is clamped back to 30 below unless an
            // explicit max is set.
            float defmax = value * sf.mDefMaxRatio;

            // A nonzero mScale beats every mode; mode 0 or any other unlisted mode leaves scale at
            // 1.
            if (sf.mScale != 0.0f) {            // Override
                scale = sf.mScale;
            } else if (sf.mScaleMode == 2) {    // Match height
            	if (sf.mLayoutLandscape)
                    scale = sf.mHeight / refLHeight;
            	else
                    scale = sf.mHeight / refHeight;
            } else if (sf.mScaleMode == 1) {    // Match width
            	if (sf.mLayoutLandscape)
                    scale = sf.mWidth / refLWidth;
            	else
                    scale = sf.mWidth / refWidth;
            } else if (sf.mScaleMode == 3) {    // Match either width or height aspect
            	// Portrait example with width 600, height 1320 and aspect 0.7: wscale is 1.0
            	// divided by 0.7, about 1.43, hscale is 1.5, and the smaller, 1.43, is used.
            	float wscale, hscale;
            	if (sf.mLayoutLandscape) {
                    wscale = sf.mWidth / refLWidth;
                    hscale = sf.mHeight / refLHeight;
            	} else {
                    wscale = sf.mWidth / refWidth;
                    hscale = sf.mHeight / refHeight;
            	}
            	if (sf.mAspectRatio < 1.0f) {
            		wscale /= sf.mAspectRatio;
            	} else {
            		hscale *= sf.mAspectRatio;
            	}	
            	scale = (wscale < hscale) ? wscale : hscale;
            }

			// Square-root scaling moves less: a scale of 0.5 shrinks 20 to about 14.1 instead of
			// 10.
			if (sqrt) {
				value *= (float)Math.sqrt(scale);
			} else {
				value *= scale;
			}

			// The styleable entries at ix+1 and ix+2 are read as this value's minimum and maximum,
			// so each scaled attribute must be declared directly before its min and max in the
			// AutoScaling styleable.
			float min = mAttribs.getFloat(ix+1, nsval);
			// Limits compare magnitudes but assign the limit itself, so a value of -3 with a min
			// of 5 becomes 5.
			if (min != nsval && Math.abs(value) < Math.abs(min)) {
				 value = min;
			}

			Logd(3, "value %f, scale %f, MaxRatio %f, defmax %f",
				 value, scale, sf.mDefMaxRatio, defmax);

			float max = mAttribs.getFloat(ix+2, nsval);
			// Without an explicit max the default maximum applies, so the result's magnitude never
			// exceeds that of defmax.
			if (max != nsval) {
				if (Math.abs(value) > Math.abs(max)) {
					 value = max;
				}
			} else {
				if (Math.abs(value) > Math.abs(defmax))
					value = defmax;
			}

            // Limits are applied before this conversion, so min and max are in the same units as
            // the raw attribute.
            if (sip)
                value = sf.sip2Dip(value);

            return value;
        }

        /**
         * Walks every attribute in the record's TypedArray in getIndex order; frag_ settings
         * change the shared SplitFrag, so they affect only size attributes read after them in this
         * loop and in records updated later.
         */
        public void update() {
            SplitFrag sf = mSplitFrag;

            // Only rescale if the scale is overridden or the size has changed.
            Logd(2, "doAutoScaling for %s#%x w %.0f h %.0f, mScal %f",
                    mView.getClass().toString(), mView.hashCode(),
                    sf.mWidth, sf.mHeight, sf.mScale);
            // Set before the skip check, so the flag turns true even when nothing is reapplied.
            onInflate = true;

            // With a nonzero override scale this early return is never taken, so values are
            // reapplied on every call.
            if (sf.mScale == 0.0f &&
                sf.mHeight == mHeight &&
                sf.mWidth == mWidth) {

                // No size change since last time, nothing to do
                Logd(2, "doAutoScaling width %f and height %f haven't changed",
                        mHeight, mWidth);
                return;
            }

            for (int i = 0; i < mAttribs.getIndexCount(); i++) {
                int ix = mAttribs.getIndex(i);
                Logd(2, "doAutoScaling attrib 0x%x raw value %f", ix, mAttribs.getFloat(ix, nsval));
                // frag_width and frag_height set the mode from the attribute's presence alone;
                // their values are not read.
                if (ix == R.styleable.AutoScaling_frag_width) {
                    sf.mScaleMode = 1;
                    Logd(3, "auto:frag_width");
                } else if (ix == R.styleable.AutoScaling_frag_height) {
                    sf.mScaleMode = 2;
                    Logd(3, "auto:frag_height");
                } else if (ix == R.styleable.AutoScaling_frag_widthorheight) {
					float value = mAttribs.getFloat(ix, nsval);
                    // Mode 3 is chosen only when the attribute has a value, and that value becomes
                    // the aspect ratio used in read_sw.
                    if (value != nsval) {
						sf.mAspectRatio = value;
                    	sf.mScaleMode = 3;
                    	Logd(3, "auto:frag_widthorheight");
                    }
                } else if (ix == R.styleable.AutoScaling_frag_landscape) {
					// Landscape also resets the aspect ratio to 1.4, portrait to 0.7, overwriting
					// any ratio set earlier by frag_widthorheight.
					sf.mLayoutLandscape = mAttribs.getBoolean(ix, false);
					if (sf.mLayoutLandscape)
						sf.mAspectRatio = 1.4f;
					else
						sf.mAspectRatio = 0.7f;
                    Logd(3, "auto:frag_landscape = %b", sf.mLayoutLandscape);
                } else if (ix == R.styleable.AutoScaling_frag_default_max_ratio) {
					float value = mAttribs.getFloat(ix, nsval);
                    if (value != nsval) {
						sf.mDefMaxRatio = value;
                    }
                    Logd(3, "auto:frag_default_max_ratio %f", value);
                } else if (ix == R.styleable.AutoScaling_frag_all_sqrt) {
					boolean bval = mAttribs.getBoolean(ix, false);
					// Sets the square-root default for later plain s_ attributes; q variants force
					// it on regardless.
					sf.mAllSqrt = bval;
                    Logd(3, "auto:frag_all_sqrt %b", bval);
                    /////// Specific values ///////
                    // Q = square root scaling
                    // sip = scale in sip
                } else if (ix == R.styleable.AutoScaling_s_textSize
                           || ix == R.styleable.AutoScaling_s_q_textSize 
                           || ix == R.styleable.AutoScaling_s_s_textSize 
                           || ix == R.styleable.AutoScaling_s_qs_textSize) {
                    // q variants force square-root scaling, s variants pass the result through
                    // sf.sip2Dip, and qs does both.
                    boolean dosqrt = sf.mAllSqrt;
                    boolean dosip = false;
                    int unit = TypedValue.COMPLEX_UNIT_DIP;
                    if (ix == R.styleable.AutoScaling_s_q_textSize
                        || ix == R.styleable.AutoScaling_s_qs_textSize) {
                        dosqrt = true;
                    }
                    if (ix == R.styleable.AutoScaling_s_s_textSize
                        || ix == R.styleable.AutoScaling_s_qs_textSize) {
                        dosip = true;
                    }
					float value = read_sw(sf, ix, dosqrt, dosip);
					if (value != nsval) {
                        Logd(3, "auto:textSize %f sqrt %b sip %b", value, dosqrt, dosip);
				
						// Views with their own setTextSize are checked before the generic TextView
						// case; any other view type only gets the level-0 log.
						if (MySpinner.class.isInstance(mView)) {
                            ((MySpinner)mView).setTextSize(unit, value);
                        } else if (PulldownButton.class.isInstance(mView)) {
                            ((PulldownButton)mView).setTextSize(unit, value);
                        } else if (Readout.class.isInstance(mView)) {
                            ((Readout)mView).setTextSize(unit, value);
                        } else if (TextView.class.isInstance(mView)) {
                            ((TextView)mView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, value);
                        } else {
                            Logd(0, "Attempt to setTextSize on %s", mView.getClass().getSimpleName());
                        }
                    }
                } else if (ix == R.styleable.AutoScaling_s_textSize2
                           || ix == R.styleable.AutoScaling_s_q_textSize2) { 
                    boolean dosqrt = sf.mAllSqrt;
                    int unit = TypedValue.COMPLEX_UNIT_DIP;
                    if (ix == R.styleable.AutoScaling_s_q_textSize2)
                        dosqrt = true;

					float value = read_sw(sf, ix, dosqrt, false);
					if (value != nsval) {
                        Logd(3, ix == R.styleable.AutoScaling_s_q_textSize2
                                ? "auto:textSize2_q %f" : "auto:textSize2 %f", value);
						// The second and third text sizes apply only to Readout views; on other
						// views the value is computed and dropped.
						if (Readout.class.isInstance(mView)) {
                            ((Readout)mView).setTextSize2(unit, value);
                        }
                    }
                } else if (ix == R.styleable.AutoScaling_s_textSize3) {
                    boolean dosqrt = sf.mAllSqrt;
                    int unit = TypedValue.COMPLEX_UNIT_DIP;

					float value = read_sw(sf, ix, dosqrt, false);
					if (value != nsval) {
                        Logd(3, "auto:textSize3 %f", value);
						if (Readout.class.isInstance(mView)) {
                            ((Readout)mView).setTextSize3(unit, value);
                        }
                    }
                } else if (ix == R.styleable.AutoScaling_s_layout_width) {
					float value = read_sw(sf, ix, sf.mAllSqrt, false);
					if (value != nsval) {
                        Logd(3, "auto:layout_width %f", value);
						// LayoutParams are changed in place through dip2Pix; a view without params
						// only logs.
						ViewGroup.LayoutParams mLp = mView.getLayoutParams();
						if (mLp != null)
							mLp.width = sf.dip2Pix(value);
						else
							Logd(1, "LayoutParams == null");
					} 
                } else if (ix == R.styleable.AutoScaling_s_layout_height) {
					float value = read_sw(sf, ix, sf.mAllSqrt, false);
					if (value != nsval) {
                        Logd(3, "auto:layout_height %f", value);
						ViewGroup.LayoutParams mLp = mView.getLayoutParams();
						if (mLp != null)
							mLp.height = sf.dip2Pix(value);
						else
							Logd(1, "LayoutParams == null");
					}
                } else if (ix == R.styleable.AutoScaling_s_minWidth) {
					float value = read_sw(sf, ix, sf.mAllSqrt, false);
					if (value != nsval) {
                        Logd(3, "auto:minWidth %f", value);
                        mView.setMinimumWidth(sf.dip2Pix(value));
					}
                } else if (ix == R.styleable.AutoScaling_s_qs_minWidth) {
					// This minimum width always uses square-root scaling and the sip conversion,
					// whatever mAllSqrt says.
					float value = read_sw(sf, ix, true, true);
					if (value != nsval) {
                        Logd(3, "auto:minWidth %f", value);
                        mView.setMinimumWidth(sf.dip2Pix(value));
					}
                } else if (ix == R.styleable.AutoScaling_s_minHeight) {
					float value = read_sw(sf, ix, sf.mAllSqrt, false);
					if (value != nsval) {
                        Logd(3, "auto:minHeight %f", value);
                        mView.setMinimumHeight(sf.dip2Pix(value));
					}
                } else if (ix == R.styleable.AutoScaling_s_layout_margin) {
					float value = read_sw(sf, ix, sf.mAllSqrt, false);
					if (value != nsval) {
                        Logd(3, "auto:layout_margin %f", value);
						ViewGroup.LayoutParams mLp = mView.getLayoutParams();
						if (mLp != null) {
							// Margins apply only to MarginLayoutParams; other params types are
							// left unchanged, and all four sides get the same dip2PixD value.
							if (ViewGroup.MarginLayoutParams.class.isInstance(mLp)) {
								((ViewGroup.MarginLayoutParams)mLp).leftMargin =
								((ViewGroup.MarginLayoutParams)mLp).rightMargin = 
								((ViewGroup.MarginLayoutParams)mLp).topMargin = 
								((ViewGroup.MarginLayoutParams)mLp).bottomMargin = sf.dip2PixD(value);
							}
						} else
							Logd(1, "LayoutParams == null");
					} 
                } else if (ix == R.styleable.AutoScaling_s_layout_marginBottom) {
					float value = read_sw(sf, ix, sf.mAllSqrt, false);
					if (value != nsval) {
                        Logd(3, "auto:layout_marginBottom %f", value);
						ViewGroup.LayoutParams mLp = mView.getLayoutParams();
						if (mLp != null) {
							if (ViewGroup.MarginLayoutParams.class.isInstance(mLp)) {
								((ViewGroup.MarginLayoutParams)mLp).bottomMargin = sf.dip2PixD(value);
							}
						} else
							Logd(1, "LayoutParams == null");
					} 
                } else if (ix == R.styleable.AutoScaling_s_layout_marginTop) {
					float value = read_sw(sf, ix, sf.mAllSqrt, false);
					if (value != nsval) {
                        Logd(3, "auto:layout_marginTop %f", value);
						ViewGroup.LayoutParams mLp = mView.getLayoutParams();
						if (mLp != null) {
							if (ViewGroup.MarginLayoutParams.class.isInstance(mLp)) {
								((ViewGroup.MarginLayoutParams)mLp).topMargin = sf.dip2PixD(value);
							}
						} else
							Logd(1, "LayoutParams == null");
					} 
                } else if (ix == R.styleable.AutoScaling_s_layout_marginLeft) {
					float value = read_sw(sf, ix, sf.mAllSqrt, false);
					if (value != nsval) {
                        Logd(3, "auto:layout_marginLeft %f", value);
						ViewGroup.LayoutParams mLp = mView.getLayoutParams();
						if (mLp != null) {
							if (ViewGroup.MarginLayoutParams.class.isInstance(mLp)) {
								((ViewGroup.MarginLayoutParams)mLp).leftMargin = sf.dip2PixD(value);
							}
						} else
							Logd(1, "LayoutParams == null");
					} 
                } else if (ix == R.styleable.AutoScaling_s_layout_marginRight) {
					float value = read_sw(sf, ix, sf.mAllSqrt, false);
					if (value != nsval) {
                        Logd(3, "auto:layout_marginRight %f", value);
						ViewGroup.LayoutParams mLp = mView.getLayoutParams();
						if (mLp != null) {
							if (ViewGroup.MarginLayoutParams.class.isInstance(mLp)) {
								((ViewGroup.MarginLayoutParams)mLp).rightMargin = sf.dip2PixD(value);
							}
						} else
							Logd(1, "LayoutParams == null");
					} 
                } else if (ix == R.styleable.AutoScaling_s_padding
                           || ix == R.styleable.AutoScaling_s_q_padding) {
                    boolean dosqrt = sf.mAllSqrt;
                    if (ix == R.styleable.AutoScaling_s_q_padding)
                        dosqrt = true;
					float value = read_sw(sf, ix, dosqrt, false);
					if (value != nsval) {
                        // Paddings convert through dip2PixU; MySpinner takes the single value
                        // through its own setPadding.
                        int ival = sf.dip2PixU(value);
                        Logd(3, "auto:padding %d", ival);

                						if (MySpinner.class.isInstance(mView)) {
                            ((MySpinner)mView).setPadding(ival);
                        } else {
                            mView.setPadding(ival, ival, ival, ival);
                        }

                    }
                } else if (ix == R.styleable.AutoScaling_s_paddingBottom) {
					float value = read_sw(sf, ix, sf.mAllSqrt, false);
					if (value != nsval) {
                        int ival = sf.dip2PixU(value);
                        Logd(3, "auto:paddingBottom %d", ival);
						// Single-side paddings keep the other three current sides, so one read
						// after s_padding in this loop overrides just that side.
						mView.setPadding(mView.getPaddingLeft(), mView.getPaddingTop(),
										 mView.getPaddingRight(), ival);
					}
                } else if (ix == R.styleable.AutoScaling_s_paddingLeft) {
					float value = read_sw(sf, ix, sf.mAllSqrt, false);
					if (value != nsval) {
                        int ival = sf.dip2PixU(value);
                        Logd(3, "auto:paddingLeft %d", ival);
						mView.setPadding(ival, mView.getPaddingTop(),
										 mView.getPaddingRight(), mView.getPaddingBottom());
					}
                } else if (ix == R.styleable.AutoScaling_s_paddingRight) {
					float value = read_sw(sf, ix, sf.mAllSqrt, false);
					if (value != nsval) {
                        int ival = sf.dip2PixU(value);
                        Logd(3, "auto:paddingRight %d", ival);
						mView.setPadding(mView.getPaddingLeft(), mView.getPaddingTop(),
										 ival, mView.getPaddingBottom());
					}
                } else if (ix == R.styleable.AutoScaling_s_paddingTop) {
					float value = read_sw(sf, ix, sf.mAllSqrt, false);
					if (value != nsval) {
                        int ival = sf.dip2PixU(value);
                        Logd(3, "auto:paddingTop %d", ival);
						mView.setPadding(mView.getPaddingLeft(), ival,
										 mView.getPaddingRight(), mView.getPaddingBottom());
					}
                } else if (ix == R.styleable.AutoScaling_s_roundedRadius) {
					float value = read_sw(sf, ix, sf.mAllSqrt, false);
					if (value != nsval) {
						Logd(3, "auto:roundedRadius %f", value);
						// The radius is passed as the scaled value with no pixel conversion, and
						// only Readout views receive it.
						if (Readout.class.isInstance(mView))
							((Readout)mView).setRoundedBoxRadius(value);
                    }
                }
            }
            
            // The applied size is stored only without an override, so the next call with the same
            // SplitFrag size returns early.
            if (sf.mScale == 0.0f) {
                mWidth = sf.mWidth;
                mHeight = sf.mHeight;
            }
            
		}
    }


}
