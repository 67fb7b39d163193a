/*
 * Shows the soft keyboard for a view of a FileDialog when that view gains focus, and hides it when
 * focus leaves.
 */
package com.alrinor.colormeter;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class FileDialogFocusListener implements View.OnFocusChangeListener {
    final AppConfig.FileDialog dialog;

    FileDialogFocusListener(AppConfig.FileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The input method manager is fetched from the dialog's activity on each focus change, and
        // hiding passes the view's window token with no flags.
        if (hasFocus) {
            ((InputMethodManager) this.dialog.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        } else {
            ((InputMethodManager) this.dialog.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
