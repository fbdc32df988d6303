/*
 * Dialog fragment that collects the user name and password of another account. retrieve checks
 * both fields, wraps them in one ControlPanel, closes this dialog and opens DialogMissingSites
 * with that single-entry list. It gives DialogMissingSites a callback that reloads each attached
 * SitesFragment. mActivity is kept in a field because retrieve still needs it after this dialog is
 * dismissed.
 */
package com.fendavel.irisco.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.fragments.SitesFragment;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.ControlPanel;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;

/**
 * Retrieves the sites of another account, one the user had before, e.g. the login of a panel used
 * with an older app. It asks for that account's user name and password and hands them, as a
 * control panel entry, to DialogMissingSites, which fetches the account's sites and adds the
 * chosen one.
 */
public class DialogRetrieveSite extends DialogFragment {

    /**
     * Set by the constructor or, when the system used the empty constructor, by onCreateView;
     * retrieve uses it after this dialog is gone.
     */
    private FragmentActivity mActivity;
    private EditText mEditTextUserName;
    private EditText mEditTextPassword;

    /**
     * Used by the system when it recreates the fragment; mActivity is then filled in onCreateView.
     */
    public DialogRetrieveSite() {
    }

    public DialogRetrieveSite(FragmentActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to the attached activity so the fonts, the design and the later dialog still
        // have one.
        if (mActivity == null) {
            mActivity = getActivity();
        }
        View view = inflater.inflate(R.layout.dialog_retrieve_site, container, false);
        ImageButton buttonX = (ImageButton) view.findViewById(R.id.buttonXDialogRetrieveSite);
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitleDialogRetrieveSite);
        TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessageDialogRetrieveSite);
        mEditTextUserName = (EditText) view.findViewById(R.id.editTextUserNameDialogRetrieveSite);
        mEditTextPassword = (EditText) view.findViewById(R.id.editTextPasswordDialogRetrieveSite);
        Button buttonRetrieve = (Button) view.findViewById(R.id.buttonRetrieveDialogRetrieveSite);

        buttonX.setOnClickListener(v -> dismissAllowingStateLoss());
        // Retrieve closes the dialog only when both fields pass the checks in retrieve.
        buttonRetrieve.setOnClickListener(v -> retrieve());

        textViewTitle.setTypeface(ConstantsRisco.getTypefaceLatoBold(mActivity.getAssets()));
        textViewMessage.setTypeface(ConstantsRisco.getTypefaceLatoRegular(mActivity.getAssets()));

        DesignController designController = DesignController.getInstance(mActivity);
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view);
            designController.setGeneralTextColor(textViewTitle);
            designController.setGeneralTextColor(textViewMessage);
            designController.styleEditText(mEditTextUserName);
            designController.styleEditText(mEditTextPassword);
            designController.styleMainButton(buttonRetrieve);
        }
        // Back and outside taps are ignored; only X or a successful Retrieve closes it.
        setCancelable(false);
        return view;
    }

    private void retrieve() {
        // The user name is trimmed; the password is taken as typed, spaces included.
        String userName = mEditTextUserName.getText().toString().trim();
        String password = mEditTextPassword.getText().toString();
        // The user name is checked first, so at most one field shows an error per tap; an empty
        // field keeps the dialog open.
        if (TextUtils.isEmpty(userName)) {
            mEditTextUserName.setError(getString(R.string.enter_user_name));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            mEditTextPassword.setError(getString(R.string.enter_password));
            return;
        }
        // Only the user name and password are set on the new entry.
        ControlPanel controlPanel = new ControlPanel();
        controlPanel.setUsername(userName);
        controlPanel.setPassword(password);
        ArrayList<ControlPanel> controlPanels = new ArrayList<>();
        controlPanels.add(controlPanel);

        // Dismissing does not clear mActivity, which the rest of this method still uses.
        dismissAllowingStateLoss();
        DialogMissingSites dialogMissingSites = new DialogMissingSites(mActivity);
        dialogMissingSites.setControlPanels(controlPanels);
        // Once a site was added, the sites list on screen loads the account's sites again.
        final FragmentActivity activity = mActivity;
        dialogMissingSites.setDialogFragmentCallback((dialog, which) -> {
            // Walks the fragments added directly to the activity's manager; a SitesFragment inside
            // a child fragment's manager is not in this list.
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof SitesFragment && fragment.isAdded()) {
                    ((SitesFragment) fragment).refreshSites();
                }
            }
        });
        // Shown with a null tag, so it can't be looked up by tag later.
        dialogMissingSites.show(mActivity.getSupportFragmentManager(), null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clears the window background so only the layout's background shows; getDialog is null
        // when the fragment is not shown as a dialog.
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
