package com.alrinor.colormeter;

import android.view.inputmethod.InputMethodManager;

class RDG$RDGSetDialog$1 implements Runnable {
    final RDG.RDGSetDialog val$dialog;

    RDG$RDGSetDialog$1(RDG.RDGSetDialog rDGSetDialog) {
        val$dialog = rDGSetDialog;
    }

    public void run() {
        // Hides the keyboard for the dialog's edit view, only while the input method is accepting
        // text.
        InputMethodManager imm = (InputMethodManager) val$dialog.mApp.getSystemService("input_method");
        if (imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(val$dialog.mEView.getWindowToken(), 0);
        }
    }
}
