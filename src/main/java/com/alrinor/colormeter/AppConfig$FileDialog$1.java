package com.alrinor.colormeter;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

class AppConfig$FileDialog$1 implements View.OnFocusChangeListener {
    final AppConfig.FileDialog dialog;

    AppConfig$FileDialog$1(AppConfig.FileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            ((InputMethodManager) this.dialog.getActivity().getSystemService("input_method")).showSoftInput(v, 1);
        } else {
            ((InputMethodManager) this.dialog.getActivity().getSystemService("input_method")).hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
