package com.fendavel.irisco.homeautomation.rule;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;

import java.util.List;

/**
 * Multiple choice of the partitions whose events trigger a rule. The checked flags array is
 * shared with the caller (the dialog list updates it in place); each change also goes to the
 * listener. Done closes the dialog, Cancel closes it and tells the listener.
 */
public class PartitionDialogFragment extends DialogFragment {

    public static final String TAG = "PartitionDialogFragment";

    private PartitionDialogListener mListener;
    private CharSequence[] mItems = new CharSequence[0];
    private boolean[] mCheckedItems = new boolean[0];

    public PartitionDialogFragment() {
    }

    public void setPartitionDialogListener(PartitionDialogListener listener) {
        mListener = listener;
    }

    public void setItems(List<String> items, boolean[] checkedItems) {
        mItems = items != null ? items.toArray(new CharSequence[0]) : new CharSequence[0];
        mCheckedItems = checkedItems != null ? checkedItems : new boolean[mItems.length];
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.rule_partitions);
        builder.setMultiChoiceItems(mItems, mCheckedItems, (dialog, which, isChecked) -> {
            if (mListener != null) {
                mListener.onClick(which, isChecked);
            }
        });
        builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            if (mListener != null) {
                mListener.onCancel();
            }
            dialog.dismiss();
        });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onCancel();
        }
    }
}
