package com.fendavel.irisco.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;

/**
 * A spinner over the screen while a request runs. It can't be cancelled by the user; DialogManager
 * dismisses it.
 */
public class DialogLoading extends DialogFragment {

    private volatile boolean mDismissRequested;

    public DialogLoading() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_loading, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Shown from callbacks that may come after the activity saved its state.
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    /**
     * A dismiss that comes before the add transaction ran closes the dialog as soon as it starts.
     */
    @Override
    public void dismiss() {
        mDismissRequested = true;
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mDismissRequested) {
            dismissAllowingStateLoss();
        }
    }
}
