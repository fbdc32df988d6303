/*
 * Drives the site-details step of registration: site name, address, city, zip code, phone, country
 * and state. onCreate reads the invitation identifier, the Enroll and the two invitation records
 * from the arguments, and onCreateView binds the views and builds an initially empty country
 * picker and state picker. onStart then loads countries, reads installer and owner invitation data
 * from RegisterModule, prefills the fields and preselects the owner's country and state. States
 * come from a background request whose result is applied on the UI thread. Next copies the fields
 * into the module's Enroll and hands the same argument keys to RegisterModule.navNext.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.fendavel.irisco.cloud.model.UserInfo;
import com.fendavel.irisco.cloud.response.StateIndex;
import com.fendavel.irisco.cloud.response.UserInvitationInfo;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.flows.register.RegisterModule;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CompleteRegistrationSiteFragment extends Fragment{
    public static final String TAG = "CompleteRegistrationSiteFragment";
    private ImageButton mButtonBack;
    private Button mButtonNext;
    private ImageView mImageViewLoading;
    private String mInvitationIdentifier;
    private Enroll mEnrollToSubmit;
    private UserInvitationInfo mUserInvitationInfo;
    private EditText mEditTextAddress;
    private EditText mEditTextCity;
    private TextView textViewCountry;
    private TextView textViewState;
    private EditText mEditTextPhone;
    /**
     * Country objects in the same order as the names in countries, so one picker index addresses
     * both lists.
     */
    private ArrayList<Country> mCountries;
    /**
     * Same state names as states; this copy is checked for emptiness, while states backs the state
     * picker.
     */
    private ArrayList<String> mStates;
    private Country mUsrCountry = null;
    private EditText mEditTextZipCode;
    private EditText mEditTextSiteName;
    /**
     * Index chosen in the country picker, valid for both countries and mCountries.
     */
    private int selectedCountryPosition;
    /**
     * Index into states, set by the state picker or by matching the invitation's state.
     */
    private int selectedStatePosition;
    private UserInvitationInfo mUserInstallerInvitationInfo;
    private RegisterModule mRegisterModule;
    private ArrayList<String> countries = new ArrayList<String>();
    private ArrayList<String> states = new ArrayList<String>();
    private MyOptionsPickerView countryPicker;
    private MyOptionsPickerView statePicker;
    /**
     * Inputs enabled or greyed together by enableUI on every resume.
     */
    private ArrayList<View> uiInputList = new ArrayList<>();

    /**
     * Kept as a field so the Next button's handler is a single shared instance that runs
     * actionNext.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            actionNext();
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is passed only for layout parameters; with false the fragment manager
        // attaches the view itself.
        View view = inflater.inflate(R.layout.fragment_complete_register, container, false);
        mButtonBack = (ImageButton)view.findViewById(R.id.imageButtonBack);

        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        TextView titleTextView = view.findViewById(R.id.textViewTitle);
        TextView subtitleTextView = view.findViewById(R.id.textViewSubTitle);
        textViewCountry = view.findViewById(R.id.text_view_country);
        textViewState = view.findViewById(R.id.text_view_state);
        mEditTextCity = view.findViewById(R.id.editTextCityVerifyYourDetailsAddress);
        mEditTextAddress = view.findViewById(R.id.editTextAddressVerifyYourDetailsAddress);
        mEditTextZipCode = view.findViewById(R.id.editTextZipCodeVerifyYourDetailsAddress);
        mButtonNext =  view.findViewById(R.id.buttonNextRegisterFlow);
        mImageViewLoading = view.findViewById(R.id.imageViewLoading);
        mEditTextSiteName = view.findViewById(R.id.editTextSiteNameNewSite);

        mEditTextPhone = view.findViewById(R.id.editTextPhoneNumberVerifyYourDetailsAddress);
        // The phone field is forced visible whatever the layout default is, since its value is
        // sent with the site details.
        mEditTextPhone.setVisibility(View.VISIBLE);

        // Country and state are TextViews opened by pickers, the rest are EditTexts; enableUI
        // treats them all alike.
        uiInputList.add(textViewState);
        uiInputList.add(mEditTextCity);
        uiInputList.add(mEditTextAddress);
        uiInputList.add(mEditTextZipCode);
        uiInputList.add(mEditTextSiteName);
        uiInputList.add(textViewCountry);
        uiInputList.add(mEditTextPhone);

        // Needs an attached activity for its assets, which holds during onCreateView.
        Typeface latoRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
        Typeface latoBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());
        titleTextView.setTypeface(latoBold);
        subtitleTextView.setTypeface(latoBold);
        textViewCountry.setTypeface(latoRegular);
        textViewState.setTypeface(latoRegular);
        mEditTextCity.setTypeface(latoRegular);
        mEditTextAddress.setTypeface(latoRegular);
        mEditTextZipCode.setTypeface(latoRegular);
        mButtonNext.setTypeface(latoRegular);

        hideActionBar();
        mCountries = new ArrayList<>();
        mStates = new ArrayList<>();

        // Built over the still-empty countries list; loadCountries in onStart fills the list and
        // calls setPicker again.
        countryPicker = new MyOptionsPickerView(getContext(), latoRegular);
        countryPicker.setPicker(countries);
        countryPicker.setTitle(getString(R.string.choose_country));
        countryPicker.setCyclic(false);
        countryPicker.setSelectOptions(0);

        countryPicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {

                selectedCountryPosition = options1;
                // options1 indexes countries, and because mCountries has the same order, the same
                // index gives the id used below.
                textViewCountry.setText(String.valueOf((Object) countries.get(selectedCountryPosition)));

                // A new country clears the current state list and the state field, and fetches that
                // country's states in the background.
                textViewState.setText(getString(R.string.state_province));
                loadStates(mCountries.get(selectedCountryPosition).getId(), false);
            }
        });

        textViewCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countryPicker.show();
            }
        });

        // Stays empty until loadStates has a state list for the chosen country.
        statePicker = new MyOptionsPickerView(getContext(), latoRegular);
        statePicker.setPicker(states);
        statePicker.setTitle(getString(R.string.choose_state));
        statePicker.setCyclic(false);
        statePicker.setSelectOptions(0);

        statePicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {

                selectedStatePosition = options1;

                textViewState.setText(String.valueOf((Object) states.get(selectedStatePosition)));


            }
        });

        textViewState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statePicker.show();
            }
        });

        // Prefills from the invitation passed in the arguments; fetchInvatationData in onStart
        // overwrites these fields with the module's copy.
        if (mUserInvitationInfo != null){
            mEditTextCity.setText(mUserInvitationInfo.getCity());
            mEditTextAddress.setText(mUserInvitationInfo.getAddress());
            mEditTextZipCode.setText(mUserInvitationInfo.getZipCode());
        }
        mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the weak reference so a click after the fragment is gone does
                // nothing.
                CompleteRegistrationSiteFragment thiz = mWeakThis.get();
                if (thiz == null) {
                    return;
                }
                thiz.getActivity().onBackPressed();
            }
        });

        mButtonNext.setOnClickListener(nextClickListener);

        DesignController designController = DesignController.getInstance(getActivity());
        // With no design controller or the default one the layout's own styling stays; any other
        // controller restyles the screen, button, texts, edits and progress views.
        if (designController == null || designController instanceof DefaultDesignController) {
        } else {
            designController.setScreenBackground(view);
            designController.styleMainButton(mButtonNext);

            designController.setGeneralTextColor(titleTextView);
            designController.setGeneralTextColor(subtitleTextView);

            designController.styleEditText(mEditTextCity);
            designController.styleEditText(mEditTextAddress);
            designController.styleEditText(mEditTextPhone);
            designController.styleEditText(mEditTextZipCode);

            designController.styleProgressBar(progressBar);
            designController.styleProgressBar(mImageViewLoading);
        }
        return view;
    }

    private void hideActionBar() {

        // This is the framework action bar of the activity, hidden only when one exists.
        ActionBar actionBar = getActivity().getActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * the weak reference to this for sub threads.
     */
    final WeakReference<CompleteRegistrationSiteFragment> mWeakThis = new WeakReference<>(this);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These keys match those written by bundleRegisterData, so the same values pass on to the
        // next screen.
        if (getArguments() != null) {
            mInvitationIdentifier = getArguments().getString("invitationIdentifier");
            mEnrollToSubmit = getArguments().getParcelable(Enroll.TAG);
            mUserInvitationInfo = getArguments().getParcelable(UserInvitationInfo.TAG);
            mUserInstallerInvitationInfo = getArguments().getParcelable("INSTALLER_TAG");
        }
        mRegisterModule = RegisterModule.getInstance(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Countries load first so that fetchInvatationData can find the invitation's country in
        // mCountries; onStart runs after onCreateView, so the pickers already exist.
        loadCountries();
        fetchInstallerData();
        fetchInvatationData();
    }

    private void fetchInvatationData(){
            // Read synchronously from the module; ICAPI.isError, given the activity, decides
            // whether the response is usable.
            UserInvitationInfo userInvitationInfo = mRegisterModule.getInviteOwnerInfo();
            if (!ICAPI.isError(getActivity(), userInvitationInfo.getResponseState(), userInvitationInfo.getErrorText())) {
                mWeakThis.get().mUserInvitationInfo = userInvitationInfo;
                // true asks loadStates to preselect the invitation's state once the state list
                // arrives.
                loadStates(mUserInvitationInfo.getCountryId(),true);
                if (mWeakThis.get().mEditTextSiteName != null) {
                    mWeakThis.get().mEditTextSiteName.setText(mWeakThis.get().mUserInvitationInfo.getSiteName());
                }
                if (mWeakThis.get().mEditTextCity != null) {
                    mWeakThis.get().mEditTextCity.setText(mWeakThis.get().mUserInvitationInfo.getCity());
                }
                if (mWeakThis.get().mEditTextAddress != null) {
                    mWeakThis.get().mEditTextAddress.setText(mWeakThis.get().mUserInvitationInfo.getAddress());
                }
                if (mWeakThis.get().mEditTextZipCode != null) {
                    mWeakThis.get().mEditTextZipCode.setText(mWeakThis.get().mUserInvitationInfo.getZipCode());
                }
                if (mWeakThis.get().mEditTextPhone != null) {
                    mWeakThis.get().mEditTextPhone.setText(mWeakThis.get().mUserInvitationInfo.getPhone1());
                }
                // Reset so a country found on an earlier start cannot stay selected if this pass
                // finds none.
                mUsrCountry = null;
                if (mWeakThis.get().countryPicker != null && mCountries != null && !mCountries.isEmpty()) {
                    int pos = 0;
                    int cSize = mCountries.size();
                    // Linear search by id; with no match pos ends at cSize, e.g. 3 for three
                    // countries, and the country text is left as it was.
                    for (pos = 0; pos < cSize; pos++) {

                        if (mCountries.get(pos).getId() == mUserInvitationInfo.getCountryId()) {
                            mUsrCountry = mCountries.get(pos);
                            break;
                        }
                    }
                    countryPicker.setSelectOptions(pos);
                    if (mUsrCountry != null) {
                        textViewCountry.setText(mUsrCountry.getName());
                    }
                }
                // The dialog is dismissed on success and again below, so it closes whether or not
                // the response was an error.
                DialogManager.getInstance().dismissDialogOnUiThread();
            }
            DialogManager.getInstance().dismissDialogOnUiThread();
    }
    @Override
    public void onResume() {
        super.onResume();

         // Runs on every resume, so the enabled state follows the module's current owner
         // invitation.
         enableUI();
    }

    private void enableUI() {

        UserInvitationInfo userInvitationInfo = mRegisterModule.getInviteOwnerInfo();

        // A new user gets every input disabled and grey; an existing user gets them enabled and
        // white.
        if (!userInvitationInfo.isNewUser()) {

            for (View view: uiInputList) {

                if (view != null) {
                    view.setEnabled(true);
                    if (view instanceof EditText) {

                        ((EditText) view).setTextColor(Color.WHITE);
                    }

                    // EditText extends TextView, so edit fields also match this check and receive
                    // the same colour.
                    if (view instanceof TextView) {
                        ((TextView) view).setTextColor(Color.WHITE);
                    }
                }
            }

        } else {

            for (View view: uiInputList) {
                if (view != null) {
                    view.setEnabled(false);
                    if (view instanceof EditText) {

                        ((EditText) view).setTextColor(Color.GRAY);
                    }

                    if (view instanceof TextView) {
                        ((TextView) view).setTextColor(Color.GRAY);
                    }
                }
            }
        }
    }

    private void fetchInstallerData(){
        // Stored only when the response is not an error; otherwise the value from the arguments
        // stays.
        UserInvitationInfo installerInvitationInfo = mRegisterModule.getInviteInstallerInfo();
        DialogManager.getInstance().dismissDialogOnUiThread();
        if (!ICAPI.isError(getActivity(), installerInvitationInfo.getResponseState(), installerInvitationInfo.getErrorText())) {
            mWeakThis.get().mUserInstallerInvitationInfo = installerInvitationInfo;
        }
        DialogManager.getInstance().dismissDialogOnUiThread();
    }



    private void actionNext(){
        // Gathering must come first, since it replaces mEnrollToSubmit with the module's Enroll
        // that the bundle then carries.
        gatherUserData();

        Bundle args = bundleRegisterData();

        mRegisterModule.navNext(TAG, args);
    }

    private Bundle bundleRegisterData() {
        Bundle args = new Bundle();
        // Keys mirror those read in onCreate so the next fragment can read them the same way.
        args.putString("invitationIdentifier", mInvitationIdentifier);
        args.putParcelable(UserInvitationInfo.TAG, mUserInvitationInfo);
        args.putParcelable("INSTALLER_TAG", mUserInstallerInvitationInfo);
        args.putParcelable(Enroll.TAG, mEnrollToSubmit);
        return args;
    }

    private void gatherUserData() {
        // Works on the module's Enroll rather than the one from the arguments, so these edits land
        // on the object the module holds.
        mEnrollToSubmit = mRegisterModule.getEnrollToSubmit();
        // Site location details are created on first use so the setters below always have a
        // target.
        if (mEnrollToSubmit.siteLocationDetails == null) {
            mEnrollToSubmit.siteLocationDetails = new ContactDetails();
        }
        // The country id is resolved by a case-insensitive match on the displayed name. With no
        // match, or no country list, the previous country id stays in place.
        String countryName = textViewCountry.getText().toString();
        for (Country country : mCountries != null ? mCountries : new ArrayList<Country>()) {
            if (countryName.equalsIgnoreCase(country.getName())) {
                mEnrollToSubmit.siteLocationDetails.setCountryId(country.getId());
                break;
            }
        }

        mEnrollToSubmit.siteLocationDetails.setAddress(mEditTextAddress.getText().toString());
        // no state select -> state defaulted to none
        if (textViewState != null && !textViewState.getText().toString().equalsIgnoreCase(getString(R.string.state_province))) {
            mEnrollToSubmit.siteLocationDetails.setCountryState(textViewState.getText().toString());
        } else {
            mEnrollToSubmit.siteLocationDetails.setCountryState("");
        }
        mEnrollToSubmit.siteLocationDetails.setCity(mEditTextCity.getText().toString());

        mEnrollToSubmit.siteLocationDetails.setAddress(mEditTextAddress.getText().toString());
        // A null phone view sends an empty string rather than leaving an earlier phone value.
        if (mEditTextPhone != null) {
            mEnrollToSubmit.siteLocationDetails.setPhone(mEditTextPhone.getText().toString());
        } else {
            mEnrollToSubmit.siteLocationDetails.setPhone("");
        }
        mEnrollToSubmit.siteLocationDetails.setZipCode(mEditTextZipCode.getText().toString());
        // Site name is stored on the Enroll itself, not on the location details.
        mEnrollToSubmit.setSiteName(mEditTextSiteName.getText().toString());
    }

    private void loadCountries() {

        // A null country list gives cSize 0, so the names are cleared and the picker is left
        // empty.
        mCountries = mRegisterModule.getCountries();
        int cSize = mCountries != null ? mCountries.size() : 0;
        countries.clear();
        for (int i = 0; i < cSize; i++) {

            countries.add(mCountries.get(i).getName());
        }

        // The picker is given the rebuilt list again so it shows the new names.
        countryPicker.setPicker(countries);

        // Preselects the invitation's country by id; with no match the position ends at cSize, as
        // in fetchInvatationData.
        if (mUserInvitationInfo != null) {

            int pos = 0;
            int cSize2 = cSize;
            for (pos = 0; pos < cSize2; pos++) {

                if (mCountries.get(pos).getId() == mUserInvitationInfo.getCountryId()) {
                    break;
                }
            }
            countryPicker.setSelectOptions(pos);
        }
        // Closes any progress dialog once the list is in place.
        DialogManager.getInstance().dismissDialogOnUiThread();
    }

    /**
     * userSelected true means the call comes from invitation loading and the invitation's state
     * should be matched; false means the user picked a country by hand.
     */
    private void loadStates(final int aCountryId, final boolean userSelected) {
        // Both lists are emptied and the picker is reset at once, so the old country's states
        // cannot be picked while the request runs.
        mStates.clear();
        if (textViewState != null) {
            states.clear();
            states.addAll(mStates);
            statePicker.setPicker(states);
        }

        // The background task holds the fragment only weakly, so a pending request does not keep
        // it alive.
        final WeakReference<CompleteRegistrationSiteFragment> weakThis = new WeakReference<>(this);
        ICAPI.execute(new Runnable() {
            @Override
            public void run() {
                CompleteRegistrationSiteFragment thiz = weakThis.get();
                if (thiz == null) {
                    return;
                }

                RGSystem rgSystem = RGSystem.getInstance();

                ICAPI icapi = new ICAPI();
                // Blocking network call, allowed here because ICAPI.execute runs it off the UI
                // thread.
                final StateIndex stateIndex = icapi.stateIndex(rgSystem.getElasURL(), aCountryId);
                // The context is null because this runs on a worker thread; only a flag is kept
                // for the UI step.
                final boolean statesReceived = !ICAPI.isError(null, stateIndex.getResponseState(), stateIndex.getErrorText());

                FragmentActivity act = thiz.getActivity();
                if (act == null) {
                    return;
                }

                // Drops the result when either the fragment or the activity can no longer take it.
                if (!ICAPI.canReturnResponseToFragment(weakThis.get()) || !ICAPI.canReturnResponseToActivity()) {
                    return;
                }


                // Views, the picker and the lists are touched only on the UI thread.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CompleteRegistrationSiteFragment thiz = weakThis.get();
                        if (thiz == null) {
                            return;
                        }

                        // On an error both lists stay as cleared above, so the picker ends up
                        // empty.
                        if (statesReceived) {
                            // assume all good - build drop down of states.
                            thiz.mStates.clear();
                            thiz.states.clear();
                            thiz.mStates.addAll(stateIndex.getStates());
                            thiz.states.addAll(stateIndex.getStates());
                        }

                        // Invitation path: look for the invitation's state in the new list.
                        if (userSelected && mUserInvitationInfo != null){

                            boolean stateFound = false;
                            int position = 0;
                            if (mUserInvitationInfo.getCountryState() != null) {

                                // Case and outer spaces are ignored, so " texas " matches "Texas";
                                // position stops at the first match.
                                for (position = 0; position < states.size(); position++) {

                                    if (states.get(position).toLowerCase().trim().equalsIgnoreCase(mUserInvitationInfo.getCountryState().toLowerCase().trim())) {
                                        stateFound = true;
                                        break;
                                    }
                                }
                            }

                            // A match enables the field, records the index and shows the
                            // invitation's own text; no match shows the placeholder and greys the
                            // field.
                            if (stateFound) {
                                shouldEnableState(true);
                                selectedStatePosition = position;
                                thiz.statePicker.setSelectOptions(position);
                                thiz.textViewState.setText(mUserInvitationInfo.getCountryState());
                            } else {
                                shouldEnableState(false);
                                textViewState.setText(getResources().getString(R.string.state_province));
                            }

                        } else {
                            // Manual path: the field is usable only if the chosen country has
                            // states; otherwise it shows the placeholder.
                            if (thiz.mStates.size() != 0) {
                                shouldEnableState(true);
                            }else {
                                shouldEnableState(false);
                                thiz.textViewState.setText(getString(R.string.state_province));
                            }
                        }
                        // Rebinds the picker to the refreshed list before closing the dialog.
                        statePicker.setPicker(states);
                        DialogManager.getInstance().dismissDialogOnUiThread();
                    }
                });
            }
        });
    }

    private void shouldEnableState(boolean aShould) {
        // The state field is enabled only when asked and a signed-in user with a verified email
        // exists; a null user or an unverified email leaves it disabled and grey.
        UserInfo user = RGSystem.getInstance().getUserInfo();
        if (aShould && user != null &&user.isEmailVerified()) {
            textViewState.setEnabled(true);
            textViewState.setTextColor(Color.WHITE);
        } else {
            textViewState.setEnabled(false);
            textViewState.setTextColor(Color.GRAY);
        }
    }


    private void fetchTimeZones() {
    }

}
