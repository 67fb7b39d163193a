/*
 * Runnable that hides the soft keyboard from the window of the dialog's edit view, reaching the
 * input method service through the dialog's application.
 */
package com.alrinor.colormeter;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class RDGSetDialogHideKeyboard implements Runnable {
    final RDG.RDGSetDialog dialog;

    RDGSetDialogHideKeyboard(RDG.RDGSetDialog dialog) {
        this.dialog = dialog;
    }

    public void run() {
        InputMethodManager imm = (InputMethodManager) dialog.mApp.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Skips the hide call when no input method is currently taking text.
        if (imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(dialog.mEView.getWindowToken(), 0);
        }
    }
}
