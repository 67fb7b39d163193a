package com.alrinor.colormeter;

/**
 * Implemented by views whose laid-out size can be pinned and later released.
 */
public interface FreezeViewIf {
    void setFreeze(boolean frozen);
        // set whether the view pins its layout w/h on the next layout
    void unfreeze();
        // restore the original layout w/h
    void localReLayout();
        // ask the view to re-measure and re-layout itself
}
