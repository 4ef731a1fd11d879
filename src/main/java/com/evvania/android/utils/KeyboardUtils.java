/*
 * Shows or hides the soft keyboard for a view through the system input method service. It does
 * this either at once, or deferred with post so that it runs on the view's UI thread after pending
 * work.
 */
package com.evvania.android.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
    public static void postShowKeyboard(final View editText, final boolean showKeyboard) {
        editText.post(new Runnable() {
            @Override
            public void run() {
                showKeyboard(editText, showKeyboard);
            }
        });
    }

    public static void showKeyboard(View editText, boolean show) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
        else {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
