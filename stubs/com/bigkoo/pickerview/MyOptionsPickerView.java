// Stand-in for com.bigkoo.pickerview.MyOptionsPickerView (a customised, unpublished fork of the Android-PickerView library).
package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A one-wheel option picker in a dialog: a title, a wheel of the options' texts and an OK and a
 * Cancel button. OK tells the listener the chosen option's index (the second and third wheels of
 * the library are not used, so they report 0). The option list is read when the picker is shown,
 * so a list the caller refilled after setPicker is shown as it is then.
 */
public class MyOptionsPickerView<T> {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }

    private final Context mContext;
    private final Typeface mTypeface;
    private ArrayList<T> mOptions = new ArrayList<>();
    private String mTitle;
    private boolean mCyclic;
    private int mSelectedOption;
    private OnOptionsSelectListener mListener;
    private Dialog mDialog;
    private NumberPicker mWheel;

    public MyOptionsPickerView(Context context, Typeface typeface) {
        mContext = context;
        mTypeface = typeface;
    }

    public void setPicker(ArrayList<T> options) {
        mOptions = options != null ? options : new ArrayList<T>();
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
    }

    public void setSelectOptions(int option) {
        mSelectedOption = option;
        if (mWheel != null && option >= mWheel.getMinValue() && option <= mWheel.getMaxValue()) {
            mWheel.setValue(option);
        }
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
        mListener = listener;
    }

    public void show() {
        if (isShowing()) {
            return;
        }
        mDialog = new Dialog(mContext);
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView title = new TextView(mContext);
        title.setText(mTitle);
        title.setTypeface(mTypeface);
        title.setGravity(Gravity.CENTER);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mWheel = new NumberPicker(mContext);
        mWheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        String[] labels = new String[mOptions.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(mOptions.get(i));
        }
        mWheel.setDisplayedValues(null);
        mWheel.setMinValue(0);
        mWheel.setMaxValue(Math.max(labels.length - 1, 0));
        if (labels.length > 0) {
            mWheel.setDisplayedValues(labels);
        }
        mWheel.setWrapSelectorWheel(mCyclic);
        if (mSelectedOption >= 0 && mSelectedOption < labels.length) {
            mWheel.setValue(mSelectedOption);
        }
        root.addView(mWheel);

        LinearLayout buttons = new LinearLayout(mContext);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(mContext);
        cancel.setText(android.R.string.cancel);
        cancel.setTypeface(mTypeface);
        cancel.setOnClickListener(v -> dismiss());
        Button ok = new Button(mContext);
        ok.setText(android.R.string.ok);
        ok.setTypeface(mTypeface);
        ok.setOnClickListener(v -> {
            int chosen = mWheel.getValue();
            boolean hasOptions = !mOptions.isEmpty();
            if (hasOptions) {
                mSelectedOption = chosen;
            }
            dismiss();
            if (hasOptions && mListener != null) {
                mListener.onOptionsSelect(chosen, 0, 0);
            }
        });
        buttons.addView(cancel);
        buttons.addView(ok);
        root.addView(buttons);

        mDialog.setContentView(root);
        mDialog.show();
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
        mWheel = null;
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }
}
