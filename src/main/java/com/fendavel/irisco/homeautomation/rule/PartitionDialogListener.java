package com.fendavel.irisco.homeautomation.rule;

/**
 * Told each time a partition is checked or unchecked in PartitionDialogFragment (which indexes
 * the list given to setItems), and when the dialog is cancelled.
 */
public interface PartitionDialogListener {
    void onClick(int which, boolean isChecked);

    void onCancel();
}
