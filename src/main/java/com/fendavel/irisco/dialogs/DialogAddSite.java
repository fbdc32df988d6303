/*
 * Offers two choices, creating a new site or retrieving existing sites, in a dialog that back and
 * outside touches cannot close. The retrieve button starts invisible and is shown in onResume only
 * when the current user's email is verified. Both choice buttons report WHICH_CREATE_NEW or
 * WHICH_RETRIEVE to the callback when one is set, and otherwise just dismiss. The close button
 * dismisses without notifying anyone, and onPause always dismisses.
 */
package com.fendavel.irisco.dialogs;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

/**
 * This class displays an "Add site" dialog
 */
public class DialogAddSite extends DialogFragment {

    /**
     * Which button was clicked.
     */
    public static final int WHICH_CREATE_NEW = 0;
    /**
     * Second code passed to DialogFragmentCallback.onClick, for the retrieve-sites button.
     */
    public static final int WHICH_RETRIEVE = 1;

    /**
     * Read at click time, so a callback set after the dialog is shown still receives clicks. If it
     * is null, the choice buttons only dismiss.
     */
    private DialogFragmentCallback mDialogFragmentCallback;

    private ImageButton mImageButtonClose;
    private TextView mTextViewTitle;
    private Button mButtonCreateNewSite;
    private Button mButtonRetrieveSites;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_add_site, container, false);

        RelativeLayout relativeLayoutDialogAddSite = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutDialogAddSite);
        mImageButtonClose = (ImageButton) rootView.findViewById(R.id.buttonXDialogAddSite);
        mTextViewTitle = (TextView) rootView.findViewById(R.id.textViewTitleDialogAddSite);
        mButtonCreateNewSite = (Button) rootView.findViewById(R.id.buttonCreateDialogAddSite);
        mButtonRetrieveSites = (Button) rootView.findViewById(R.id.buttonRetrieveDialogAddSite);
        // INVISIBLE keeps the button's space in the layout while it is hidden, until onResume
        // checks email verification.
        mButtonRetrieveSites.setVisibility(View.INVISIBLE);

        // The listeners reach the dialog through this weak reference and return without acting
        // once it has been cleared.
        final WeakReference<DialogAddSite> weakRefDialogAddSite = new WeakReference<>(this);

        // The close button dismisses directly and never calls the callback, so the callback sees
        // no event for this way out.
        mImageButtonClose.setOnClickListener(aView -> {
            DialogAddSite dialogAddSite = weakRefDialogAddSite.get();
            if (dialogAddSite == null) {
                return;
            }

            dialogAddSite.dismiss();
        });

        mButtonCreateNewSite.setOnClickListener(aView -> {
            DialogAddSite dialogAddSite = weakRefDialogAddSite.get();
            if (dialogAddSite == null) {
                return;
            }

            // With a callback set, the dialog is not dismissed here, so closing it is the
            // callback's job.
            if (mDialogFragmentCallback != null) {
                mDialogFragmentCallback.onClick(dialogAddSite, WHICH_CREATE_NEW);
            } else {
                dismiss();
            }
        });

        mButtonRetrieveSites.setOnClickListener(aView -> {
            DialogAddSite dialogAddSite = weakRefDialogAddSite.get();
            if (dialogAddSite == null) {
                return;
            }

            if (mDialogFragmentCallback != null) {
                mDialogFragmentCallback.onClick(dialogAddSite, WHICH_RETRIEVE);
            } else {
                dismiss();
            }
        });


        // Because of this, back and outside touches do nothing, and only the buttons or onPause
        // close the dialog.
        setCancelable(false);

        Typeface typefaceLatoRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
        Typeface typefaceLatoBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());

        mTextViewTitle.setTypeface(typefaceLatoBold);
        mButtonCreateNewSite.setTypeface(typefaceLatoRegular);
        mButtonRetrieveSites.setTypeface(typefaceLatoRegular);

        DesignController designController = DesignController.getInstance(getActivity());
        // Styling is applied only by a non-default controller; otherwise the layout styles and
        // fonts stay as they are.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(relativeLayoutDialogAddSite);
            designController.setGeneralTextColor(mTextViewTitle);
            designController.styleMainButton(mButtonCreateNewSite);
            designController.styleMainButton(mButtonRetrieveSites);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs after onCreateView, so the button already exists. This code only ever
        // makes the button visible, so once shown it stays visible for this view.
        if (RGSystem.getInstance().getUserInfo().isEmailVerified()) {
            mButtonRetrieveSites.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        Dialog dialog = getDialog();
        // requestFeature and the transparent background remove the window title and frame around
        // the custom layout. Unlike the other dialogs, this one does not check the window for
        // null.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    public void setDialogFragmentCallback(DialogFragmentCallback aCallback) {
        mDialogFragmentCallback = aCallback;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismisses whenever the fragment pauses, so the dialog never stays up behind another
        // screen.
        dismiss();
    }
}
