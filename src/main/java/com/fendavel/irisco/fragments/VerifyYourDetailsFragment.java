/*
 * Shows a registration step where the user confirms a first name, last name and phone number
 * prefilled from a verification record passed in the fragment arguments. The edited values are
 * written back into a record, which is handed with the invitation key to the registration module
 * to move to the next step. onCreate reads the arguments and must run before onCreateView, which
 * reads the record's name and phone to prefill the fields. On Next, validateData checks each of
 * the three fields. Only when all pass does gatherData take the module's own record if it has one,
 * overwrite its name and phone, and navNext receive the bundle.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.response.UserInvitationInfo;
import com.fendavel.irisco.cloud.response.UserVerifyGet;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.flows.register.RegisterModule;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

public class VerifyYourDetailsFragment extends Fragment {
    /**
     * Passed to navNext so the registration module knows which step is asking to move on.
     */
    public static final String TAG = "VerifyYourDetailsFragment";

    private String mValidationKey;
    private UserVerifyGet mUserVerifyGet;
    private UserInvitationInfo mUserInvitationInfo;
    private EditText mEditTextName;
    private EditText mEditTextSurname;
    private EditText mEditTextPhone;
    private Button mButtonNext;
    private ImageButton mButtonBack;
    private RegisterModule mRegisterModule;

    public VerifyYourDetailsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // These keys are the same ones bundleRegisterData writes, so the next step reads the
            // bundle the same way this one does.
            mValidationKey = getArguments().getString("invitationIdentifier");
            mUserVerifyGet = getArguments().getParcelable("USER_VERIFY_PARCABLE");

        }
        // Kept for the fragment's life and used again by actionNext and gatherData.
        mRegisterModule = RegisterModule.getInstance(getActivity());
        // Closes any dialog still shown by the DialogManager as soon as this step is created.
        DialogManager.getInstance().dismissDialogOnUiThread();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        final View maineView = inflater.inflate(R.layout.fragment_verify_your_details, container, false);
        // Listeners hold only a weak reference, so a click arriving after the fragment is gone
        // returns without touching it.
        final WeakReference<VerifyYourDetailsFragment> weakThis = new WeakReference<VerifyYourDetailsFragment>(this);

        mButtonBack = (ImageButton) maineView.findViewById(R.id.imageButtonBackVerifyYourDetails);
        mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final VerifyYourDetailsFragment strongThis = weakThis.get();
                if (null == strongThis) {
                    return;
                }
                strongThis.getActivity().onBackPressed();
            }
        });

        ProgressBar progressBar = (ProgressBar)maineView.findViewById(R.id.progressBarVerifyYourDetails);
        TextView textViewTitle = (TextView) maineView.findViewById(R.id.textViewTitleVerifyYourDetails);
        TextView textViewInformational = (TextView) maineView.findViewById(R.id.textViewVerifyYourDetails);
        mEditTextName = (EditText) maineView.findViewById(R.id.editTextNameVerifyYourDetails);
        mEditTextSurname = (EditText) maineView.findViewById(R.id.editTextSurNameVerifyYourDetails);
        mEditTextPhone = (EditText) maineView.findViewById(R.id.editTextPhoneVerifyYourDetails);
        mButtonNext = (Button) maineView.findViewById(R.id.buttonNextVerifyYourDetails);

        Typeface latoFontReguler = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
        textViewTitle.setTypeface(ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets()));
        textViewInformational.setTypeface(latoFontReguler);
        mEditTextName.setTypeface(latoFontReguler);
        mEditTextSurname.setTypeface(latoFontReguler);
        mEditTextPhone.setTypeface(latoFontReguler);
        mButtonNext.setTypeface(latoFontReguler);
        hideActionBar();
        // mUserVerifyGet must be non-null at this point; see onCreate.
        // The stored full name is split at its first space into first and last names.
        final String fullName = null != mUserVerifyGet.getName() ? mUserVerifyGet.getName() : "";
        // Example: "Ann Marie Lee" gives space 3, so first name "Ann" and last name "Marie Lee";
        // "Cher" has no space, so the last name is left empty.
        final int space = fullName.indexOf(' ');
        mEditTextName.setText(space < 0 ? fullName : fullName.substring(0, space));
        mEditTextSurname.setText(space < 0 ? "" : fullName.substring(space + 1));
        mEditTextPhone.setText(mUserVerifyGet.getPhone());
        mButtonNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionNext(weakThis);
            }
        });
        final DesignController designController = DesignController.getInstance(this.getActivity());
        // Styling is applied only for a non-null controller that is not the default one; otherwise
        // the layout's own look is kept.
        if (null != designController && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(maineView);
            designController.styleMainButton(mButtonNext);
            designController.setGeneralTextColor(textViewTitle);
            designController.setGeneralTextColor(textViewInformational);
            designController.styleEditText(mEditTextName);
            designController.styleEditText(mEditTextSurname);
            designController.styleEditText(mEditTextPhone);
            designController.styleProgressBar(progressBar);
        }

        return maineView;
    }

    private void actionNext(WeakReference<VerifyYourDetailsFragment> weakThis) {
        // When any field fails, nothing is saved and navigation does not happen; the field errors
        // are left visible.
        boolean isValid = validateData();
        if(!isValid){
            return;
        }
        gatherData();
        mRegisterModule.navNext(TAG, bundleRegisterData());
    }

    private boolean validateData() {

        // Errors are counted instead of returning early, so every bad field gets its own message
        // in one pass.
        int errors = 0;
        if(null != mEditTextName) {
            boolean isValidName = isValidTextInput(mEditTextName.getText().toString());
            if (!isValidName) {
                errors++;
                mEditTextName.setError(getActivity().getString(R.string.empty_first_name));
            } else {
                // Clears an error left from an earlier failed attempt once the field is corrected.
                mEditTextName.setError(null, null);
            }
        }
        if(null != mEditTextSurname) {
            boolean isValidSurname = isValidTextInput(mEditTextSurname.getText().toString());
            if(!isValidSurname){
                errors++;
                mEditTextSurname.setError(getActivity().getString(R.string.empty_last_name));
            }else{
                mEditTextSurname.setError(null, null);
            }
        }
        if(null != mEditTextPhone) {
            boolean isValidPhone = isValidTextInput(mEditTextPhone.getText().toString());

            if (!isValidPhone) {
                errors++;
                mEditTextPhone.setError(getActivity().getString(R.string.empty_phone_number));
            } else {
                mEditTextPhone.setError(null, null);
            }
        }

        if(errors > 0){
            return false;
        }

        return true;
    }

    private boolean isValidTextInput(String text) {
        // Length only, with no trimming: "" (0) fails, a 64-character value passes, 65 fails, and
        // "   " passes.
        if (text.length() >= 1 && text.length() <= 64) {
            return true;
        } else {
            return false;
        }
    }

    private void gatherData(){
        // The module's record takes priority; otherwise the record from the arguments is edited in
        // place.
        if(null != mRegisterModule.getAccountUserVerifyGet()){
            mUserVerifyGet = mRegisterModule.getAccountUserVerifyGet();
        }
        // The single space joins the parts so the split in onCreateView gives them back, e.g.
        // "Ann" and "Marie Lee" become "Ann Marie Lee".
        mUserVerifyGet.setName(mEditTextName.getText().toString() + " " + mEditTextSurname.getText().toString());
        mUserVerifyGet.setPhone(mEditTextPhone.getText().toString());
    }

    /**
     * Save nav bundle needed for next op
     * @return the bundle with the invitation identifier and the verified user data
     */
    private Bundle bundleRegisterData(){
        Bundle bundle = new Bundle();
        bundle.putString("invitationIdentifier", mValidationKey);
        bundle.putParcelable("USER_VERIFY_PARCABLE", mUserVerifyGet);
        return bundle;
    }

    private void hideActionBar() {
        // This is the platform ActionBar, which is null when the activity theme has none, hence
        // the check.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }
}
