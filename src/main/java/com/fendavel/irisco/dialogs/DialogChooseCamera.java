/*
 * Dialog fragment with a single-choice list of three camera filters. The host sets the current
 * position and a callback through the setters before showing it. onCreateView builds the list and
 * checks that position. On a tap it passes the tapped position, which equals the matching WHICH_
 * constant, to the callback.
 */
package com.fendavel.irisco.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

/**
 * Picks which cameras a list shows: all of them (WHICH_ALL), IP cameras only (WHICH_IP) or PIR
 * cameras only (WHICH_PIR). The current choice is checked. A tap reports its position to the
 * callback, which closes the dialog.
 */
public class DialogChooseCamera extends DialogFragment {

    /**
     * These values are the indexes of the choices array in onCreateView, so that array's order
     * must stay all, IP, PIR.
     */
    public static final int WHICH_ALL = 0;
    public static final int WHICH_IP = 1;
    public static final int WHICH_PIR = 2;

    private DialogFragmentCallback mDialogFragmentCallback;
    /**
     * Defaults to 0, so WHICH_ALL is checked when the host never sets it; a value outside 0 to 2
     * leaves nothing checked.
     */
    private int mSelectedPosition;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them. The
     * setters' values are not kept in a Bundle, so a recreated dialog has position 0 and no
     * callback.
     */
    public DialogChooseCamera() {
    }

    public void setSelectedPosition(int selectedPosition) {
        mSelectedPosition = selectedPosition;
    }

    public void setDialogFragmentCallback(DialogFragmentCallback dialogFragmentCallback) {
        mDialogFragmentCallback = dialogFragmentCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_choose_camera, container, false);
        ImageButton buttonX = (ImageButton) view.findViewById(R.id.buttonXDialogChooseCamera);
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitleDialogChooseCamera);
        ListView listView = (ListView) view.findViewById(R.id.listViewDialogChooseCamera);

        String[] choices = {getString(R.string.all_cameras), getString(R.string.ip_camera), getString(R.string.pir_camera)};
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_single_choice, choices));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if (mSelectedPosition >= 0 && mSelectedPosition < choices.length) {
            listView.setItemChecked(mSelectedPosition, true);
        }
        // With a callback, closing the dialog is left to the callback; without one, a tap just
        // closes the dialog.
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            if (mDialogFragmentCallback != null) {
                mDialogFragmentCallback.onClick(this, position);
            } else {
                dismissAllowingStateLoss();
            }
        });
        // Closes without calling the callback; dismissAllowingStateLoss avoids an exception when
        // the host's state is already saved.
        buttonX.setOnClickListener(v -> dismissAllowingStateLoss());

        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view);
            designController.setGeneralTextColor(textViewTitle);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getDialog is null when the fragment is not shown as a dialog, so the window is looked up
        // only through it.
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
