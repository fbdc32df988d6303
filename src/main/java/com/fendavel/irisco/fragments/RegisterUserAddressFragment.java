/*
 * Collects the user's address for the registration flow held by RegisterModule. The country list
 * comes from RegisterModule and fills the country picker. Choosing a country starts a background
 * lookup of its states, and a request counter makes sure only the latest lookup fills the state
 * picker. Next checks the country, city and street, writes a ContactDetails into the enrollment
 * returned by getEnrollToSubmit, and passes the step name and arguments to RegisterModule.navNext.
 * onCreateView calls loadCountries before setupScreen, because fillAddress looks the prefilled
 * country up in mCountries.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.ContactDetails;
import com.fendavel.irisco.cloud.model.Country;
import com.fendavel.irisco.cloud.model.Enroll;
import com.fendavel.irisco.cloud.response.StateIndex;
import com.fendavel.irisco.flows.register.RegisterModule;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Self-registration step: the user's own address (country and state from pickers, city, street,
 * zip code) and phone. Next stores them as the enrollment's contact details and moves the flow on,
 * passing the arguments it got to the next step. The account-verification and invitation address
 * steps are built on this screen.
 */
public class RegisterUserAddressFragment extends Fragment {
    /**
     * Also the step name reported to the flow, unless getStepName is overridden.
     */
    public static final String TAG = "RegisterUserAddressFragment";

    protected RegisterModule mRegisterModule;
    protected Bundle mArguments;

    protected TextView mTextViewTitle;
    protected TextView mTextViewSubTitle;
    protected LinearLayout mLinearLayoutUserDetails;
    protected EditText mEditTextFirstName;
    protected EditText mEditTextLastName;
    protected EditText mEditTextPassword;
    protected EditText mEditTextConfirmPassword;
    protected TextView mTextViewCountry;
    protected TextView mTextViewState;
    protected EditText mEditTextCity;
    protected EditText mEditTextAddress;
    protected EditText mEditTextZipCode;
    protected EditText mEditTextPhone;

    private ArrayList<Country> mCountries = new ArrayList<>();
    private final ArrayList<String> mCountryNames = new ArrayList<>();
    private final ArrayList<String> mStates = new ArrayList<>();
    private MyOptionsPickerView mCountryPicker;
    private MyOptionsPickerView mStatePicker;
    /**
     * The chosen country, or null.
     */
    protected Country mCountry;
    /**
     * Counts the state lookups; each setCountry increments it, and a reply is applied only if its
     * number is still current, so a late reply for an earlier country is dropped.
     */
    private int mStateRequestId;

    public RegisterUserAddressFragment() {
    }

    /**
     * The flow's name of this step.
     */
    protected String getStepName() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are copied, so the values navNext adds go into this Bundle and not into
        // the fragment's own arguments; without arguments it starts empty.
        mArguments = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
        mRegisterModule = RegisterModule.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_user_address, container, false);
        ImageButton buttonBack = (ImageButton) view.findViewById(R.id.imageButtonBack);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mTextViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        mTextViewSubTitle = (TextView) view.findViewById(R.id.textViewSubTitle);
        mLinearLayoutUserDetails = (LinearLayout) view.findViewById(R.id.linearLayoutUserDetailsRegisterAddress);
        mEditTextFirstName = (EditText) view.findViewById(R.id.editTextFirstNameRegisterAddress);
        mEditTextLastName = (EditText) view.findViewById(R.id.editTextLastNameRegisterAddress);
        mEditTextPassword = (EditText) view.findViewById(R.id.editTextPasswordRegisterAddress);
        mEditTextConfirmPassword = (EditText) view.findViewById(R.id.editTextConfirmPasswordRegisterAddress);
        mTextViewCountry = (TextView) view.findViewById(R.id.text_view_country);
        mTextViewState = (TextView) view.findViewById(R.id.text_view_state);
        mEditTextCity = (EditText) view.findViewById(R.id.editTextCityVerifyYourDetailsAddress);
        mEditTextAddress = (EditText) view.findViewById(R.id.editTextAddressVerifyYourDetailsAddress);
        mEditTextZipCode = (EditText) view.findViewById(R.id.editTextZipCodeVerifyYourDetailsAddress);
        mEditTextPhone = (EditText) view.findViewById(R.id.editTextPhoneNumberVerifyYourDetailsAddress);
        Button buttonNext = (Button) view.findViewById(R.id.buttonNextRegisterFlow);

        FragmentActivity activity = requireActivity();
        Typeface latoRegular = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());
        mTextViewTitle.setTypeface(ConstantsRisco.getTypefaceLatoBold(activity.getAssets()));
        mTextViewSubTitle.setTypeface(latoRegular);
        buttonNext.setTypeface(latoRegular);

        // The picker's option index is the index into mCountries, because loadCountries builds the
        // names in the same order.
        mCountryPicker = new MyOptionsPickerView(getContext(), latoRegular);
        mCountryPicker.setTitle(getString(R.string.choose_country));
        mCountryPicker.setCyclic(false);
        mCountryPicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // An index outside the list, for example from an empty list, is ignored.
                if (options1 >= 0 && options1 < mCountries.size()) {
                    setCountry(mCountries.get(options1), null);
                }
            }
        });
        mTextViewCountry.setOnClickListener(v -> mCountryPicker.show());

        mStatePicker = new MyOptionsPickerView(getContext(), latoRegular);
        mStatePicker.setTitle(getString(R.string.choose_state));
        mStatePicker.setCyclic(false);
        mStatePicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                if (options1 >= 0 && options1 < mStates.size()) {
                    mTextViewState.setText(mStates.get(options1));
                }
            }
        });
        mTextViewState.setOnClickListener(v -> mStatePicker.show());
        // The state field stays disabled until a lookup returns at least one state.
        mTextViewState.setEnabled(false);

        // This must run before setupScreen: a prefilled country is found only in an already loaded
        // mCountries.
        loadCountries();
        buttonBack.setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
        buttonNext.setOnClickListener(v -> {
            if (validate()) {
                onNext();
            }
        });

        // Only the framework action bar is hidden here, through getActionBar.
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // The pickers are built above because setupScreen may call setCountry, which uses them.
        setupScreen();

        DesignController designController = DesignController.getInstance(activity);
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view);
            designController.styleMainButton(buttonNext);
            designController.setGeneralTextColor(mTextViewTitle);
            designController.setGeneralTextColor(mTextViewSubTitle);
            designController.styleEditText(mEditTextFirstName);
            designController.styleEditText(mEditTextLastName);
            designController.styleEditText(mEditTextPassword);
            designController.styleEditText(mEditTextConfirmPassword);
            designController.styleEditText(mEditTextCity);
            designController.styleEditText(mEditTextAddress);
            designController.styleEditText(mEditTextZipCode);
            designController.styleEditText(mEditTextPhone);
            designController.styleProgressBar(progressBar);
        }
        return view;
    }

    /**
     * Texts, visible fields and prefilled values of the step. The user details (name, password)
     * are hidden here.
     */
    protected void setupScreen() {
        mTextViewTitle.setText(R.string.register);
        mTextViewSubTitle.setText(R.string.your_address);
        mLinearLayoutUserDetails.setVisibility(View.GONE);
        // Prefills from contact details already stored in the enrollment, for example when the
        // user comes back to this step.
        ContactDetails contactDetails = mRegisterModule.getEnrollToSubmit().userContactDetails;
        if (contactDetails != null) {
            fillAddress(contactDetails.getCountryId(), contactDetails.getCountryState(), contactDetails.getCity(),
                    contactDetails.getAddress(), contactDetails.getZipCode(), contactDetails.getPhone());
        }
    }

    protected void fillAddress(int countryId, String state, String city, String address, String zipCode, String phone) {
        mEditTextCity.setText(city);
        mEditTextAddress.setText(address);
        mEditTextZipCode.setText(zipCode);
        mEditTextPhone.setText(phone);
        // If no country has the stored id, nothing is chosen, and validate() will flag the
        // country.
        for (Country country : mCountries) {
            if (country.getId() == countryId) {
                setCountry(country, state);
                break;
            }
        }
    }

    /**
     * The country names come from the list RegisterModule prefetched; the picker indexes the same
     * order.
     */
    private void loadCountries() {
        ArrayList<Country> countries = mRegisterModule.getCountries();
        mCountries = countries != null ? countries : new ArrayList<>();
        mCountryNames.clear();
        for (Country country : mCountries) {
            mCountryNames.add(country.getName());
        }
        mCountryPicker.setPicker(mCountryNames);
    }

    /**
     * Shows the country and loads its states in the background; stateToSelect, when it is one of
     * them, is shown as chosen.
     */
    protected void setCountry(Country country, final String stateToSelect) {
        mCountry = country;
        mTextViewCountry.setText(country.getName());
        // A country not found in the list gives index -1, which is clamped to 0.
        mCountryPicker.setSelectOptions(Math.max(0, mCountries.indexOf(country)));
        // The previous country's states are cleared and the field disabled at once, so an old
        // state cannot be kept while the new list loads.
        mStates.clear();
        mStatePicker.setPicker(mStates);
        mTextViewState.setText(R.string.state_province);
        mTextViewState.setEnabled(false);

        final WeakReference<RegisterUserAddressFragment> weakThis = new WeakReference<>(this);
        final int countryId = country.getId();
        final int requestId = ++mStateRequestId;
        ICAPI.execute(() -> {
            // Runs on a background thread; the fragment is reached only through the weak
            // reference.
            final StateIndex stateIndex = new ICAPI().stateIndex(RGSystem.getInstance().getElasURL(), countryId);
            RegisterUserAddressFragment fragment = weakThis.get();
            // The reply is dropped if the fragment is gone, detached, or ICAPI says it cannot take
            // responses.
            if (fragment == null || fragment.getActivity() == null || !ICAPI.canReturnResponseToFragment(fragment)) {
                return;
            }
            final boolean isError = ICAPI.isError(null, stateIndex.getResponseState(), stateIndex.getErrorText());
            fragment.getActivity().runOnUiThread(() -> {
                RegisterUserAddressFragment thiz = weakThis.get();
                // On the UI thread the reply is also dropped if another country has been chosen or
                // a newer lookup has started since.
                if (thiz == null || thiz.mCountry == null || thiz.mCountry.getId() != countryId
                        || thiz.mStateRequestId != requestId) {
                    return;
                }
                // After an error or a null list, the states stay empty and the field stays
                // disabled.
                if (!isError && stateIndex.getStates() != null) {
                    thiz.mStates.addAll(stateIndex.getStates());
                }
                thiz.mStatePicker.setPicker(thiz.mStates);
                thiz.mTextViewState.setEnabled(!thiz.mStates.isEmpty());
                // stateToSelect must match a state name exactly; otherwise the placeholder text
                // stays.
                int position = stateToSelect != null ? thiz.mStates.indexOf(stateToSelect) : -1;
                if (position >= 0) {
                    thiz.mStatePicker.setSelectOptions(position);
                    thiz.mTextViewState.setText(stateToSelect);
                }
            });
        });
    }

    /**
     * The chosen state, or "" when none was chosen.
     */
    protected String getState() {
        // The placeholder text is not in mStates, so a field with no state chosen returns "".
        String state = mTextViewState.getText().toString();
        return mStates.contains(state) ? state : "";
    }

    /**
     * Every wrong field shows its own error at once.
     */
    protected boolean validate() {
        // Uses &= rather than &&, so every check runs and each empty field shows its error; the
        // zip code, phone and state are optional.
        boolean isValid = true;
        if (mCountry == null) {
            mTextViewCountry.setError(getString(R.string.choose_country));
            isValid = false;
        } else {
            mTextViewCountry.setError(null);
        }
        isValid &= checkNotEmpty(mEditTextCity);
        isValid &= checkNotEmpty(mEditTextAddress);
        return isValid;
    }

    protected boolean checkNotEmpty(EditText editText) {
        if (TextUtils.isEmpty(editText.getText().toString().trim())) {
            editText.setError(getString(R.string.register_field_required));
            return false;
        }
        editText.setError(null);
        return true;
    }

    /**
     * The address as contact details.
     */
    protected ContactDetails gatherContactDetails() {
        ContactDetails contactDetails = new ContactDetails();
        // Needs mCountry to be set; the Next handler guarantees this by calling validate() before
        // onNext.
        contactDetails.setCountryId(mCountry.getId());
        contactDetails.setCountryState(getState());
        contactDetails.setCity(mEditTextCity.getText().toString().trim());
        contactDetails.setAddress(mEditTextAddress.getText().toString().trim());
        contactDetails.setZipCode(mEditTextZipCode.getText().toString().trim());
        contactDetails.setPhone(mEditTextPhone.getText().toString().trim());
        return contactDetails;
    }

    protected void onNext() {
        // The enrollment is updated in place; navNext then puts it into the arguments under
        // Enroll.TAG.
        Enroll enroll = mRegisterModule.getEnrollToSubmit();
        enroll.setUserContactDetails(gatherContactDetails());
        navNext();
    }

    /**
     * Moves the flow on with the arguments this step got, the enrollment updated.
     */
    protected void navNext() {
        mArguments.putParcelable(Enroll.TAG, mRegisterModule.getEnrollToSubmit());
        mRegisterModule.navNext(getStepName(), mArguments);
    }
}
