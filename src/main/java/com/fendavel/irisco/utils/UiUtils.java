package com.fendavel.irisco.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Screen-unit conversions with the display's own metrics, and hiding the soft keyboard.
 */
public class UiUtils {

    public static int dipToPixels(int dip) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                Resources.getSystem().getDisplayMetrics()));
    }

    public static int sp2px(int sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                Resources.getSystem().getDisplayMetrics()));
    }

    /**
     * Hides the keyboard of the activity in the foreground.
     */
    public static void hideKeyboard() {
        hideKeyboard(ConstantsRisco.getActivity());
    }

    /**
     * Safe from any thread: the work is posted to the activity's UI thread.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            View view = activity.getCurrentFocus();
            if (view == null) {
                view = activity.getWindow().getDecorView();
            }
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }
}
