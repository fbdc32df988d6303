/*
 * Drives the screen where a user defines a new site: a name, an icon, a product type with its ID
 * and PIN, a timezone, and either the user's own address or a separate country, state and address.
 * onCreate reads the invitation and enroll data from the arguments, onCreateView builds the
 * widgets and the four option pickers, and onStart fills the timezone and country lists from the
 * register module. The state list is fetched on a background thread whenever a country is chosen.
 * Text watchers flag bad fields while typing, and Next revalidates everything before
 * gatherUserData writes the values into the enroll object and the register module moves on.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.ContactDetails;
import com.fendavel.irisco.cloud.model.Country;
import com.fendavel.irisco.cloud.model.Enroll;
import com.fendavel.irisco.cloud.model.SiteIcon;
import com.fendavel.irisco.cloud.model.Timezone;
import com.fendavel.irisco.cloud.response.StateIndex;
import com.fendavel.irisco.cloud.response.UserInvitationInfo;
import com.fendavel.irisco.dialogs.DialogInfoPassword;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.flows.register.RegisterModule;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Screen fragment for the new-site step; it also handles back presses so that an open picker is
 * dismissed.
 */
public class RegisterUserNewSiteFragment extends Fragment implements BackPressedHandler {

    public static final String TAG = "RegisterUserNewSiteFragment";
    /**
     * Weak handle to this fragment, read by the watchers and the background callbacks to get at
     * its fields and resources.
     */
    final WeakReference<RegisterUserNewSiteFragment> mWeakThis = new WeakReference<RegisterUserNewSiteFragment>(this);
    /**
     * Static, so it outlives this fragment and is shared by all instances: 1 means the address
     * checkbox was checked at the last pause, 0 unchecked, -1 never paused; a new instance picks
     * up the previous instance's value in onResume.
     */
    private static int lastPausedChecked = -1;
    private RegisterModule mRegisterModule;
    private ImageButton mButtonBack;

    private TextView textViewProductType, textViewCountry, textViewState, textViewTimezone;
    private ImageButton imageButtonInfoProductType, mImageButtonInfoProductId;
    private ImageView ivHome, ivHouse, ivOffice, ivStore;

    private EditText mEditTextSiteName, mEditTextProductID, mEditTextPinCodeNewSite;
    private EditText mEditTextCity, mEditTextAddress, mEditTextZipCode,
            mEditTextPhoneNumber;
    private CheckBox mCheckBoxAddress;
    private TextView mUserFullAddress;
    private Button mButtonNext;
    private ImageView mImageViewLoading;

    /**
     * Country objects whose order matches the names in countries, so one picker position indexes
     * both lists.
     */
    private ArrayList<Country> mCountries;
    private UserInvitationInfo mUserInvatationInfo;
    private UserInvitationInfo mUserInstallerInvatationInfo;
    private Enroll mEnrollToSubmit;
    private String mInvitationIdentifier;
    /**
     * Enum names of the offered product types, used for matching in validation and in
     * gatherUserData; localizedProducts holds the display text in the same order.
     */
    private ArrayList<String> products = new ArrayList<>();
    private ArrayList<String> localizedProducts = new ArrayList<>();
    /**
     * Picker position in products and localizedProducts, or -1 while no product type has been
     * picked.
     */
    private int selectedProductTypePosition = -1;

    private ArrayList<Timezone> mTimezones;
    private ArrayList<String> timezones = new ArrayList<>();
    private int selectedTimezonePosition = -1;

    private ArrayList<String> countries = new ArrayList<>();
    private int selectedCountryPosition = -1;

    private ArrayList<String> states = new ArrayList<>();
    private int selectedStatePosition = -1;

    private Drawable bgImage;
    private int colorGreen, mColorWhite;

    /**
     * Starts as HOME, which matches ivHome being highlighted at the end of onCreateView.
     */
    private SiteIcon selectedSiteIcon = SiteIcon.HOME;

    private ArrayList<String> mStates;

    private MyOptionsPickerView timezonePicker, countryPicker, statePicker, productTypePicker;

    SiteIconClickListener siteIconClickListener = new SiteIconClickListener();

    /**
     * Highlights the tapped icon among the four site icons and records it as the chosen site icon.
     */
    class SiteIconClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Every icon is reset to white with no background first, so only the tapped one stays
            // highlighted.
            ivHome.setColorFilter(mColorWhite);
            ivHouse.setColorFilter(mColorWhite);
            ivOffice.setColorFilter(mColorWhite);
            ivStore.setColorFilter(mColorWhite);
            ivHome.setBackground(null);
            ivHouse.setBackground(null);
            ivOffice.setBackground(null);
            ivStore.setBackground(null);
            // The same bgImage drawable is moved to whichever icon was tapped.
            ImageView imageView = (ImageView) view;
            imageView.setBackground(bgImage);

            imageView.setColorFilter(colorGreen);
            // The tag text must equal a SiteIcon constant name exactly, or valueOf throws
            // IllegalArgumentException; a view with no tag keeps the previous choice.
            if (view.getTag() != null) {
                selectedSiteIcon = SiteIcon.valueOf(view.getTag().toString());
            }
        }
    }

    /**
     * Inflates the layout, binds widgets, applies fonts and optional custom styling, prefills
     * address fields from the invitation, and builds the product, country, state and timezone
     * pickers. The country and timezone lists are still empty here; onStart fills them after this
     * runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_user_new_site, container, false);

        mButtonBack = view.findViewById(R.id.imageButtonBackNewSite);
        ProgressBar progressBar = view.findViewById(R.id.progressBarNewSite);

        TextView textViewTitleNewSite = view.findViewById(R.id.textViewTitleNewSite);
        TextView textViewSubTitleNewSite = view.findViewById(R.id.textViewSubTitleNewSite);
        textViewProductType = view.findViewById(R.id.text_view_product_type);
        imageButtonInfoProductType = view.findViewById(R.id.imageButtonInfoProductTypeRegisterUserNewSite);
        mImageButtonInfoProductId = view.findViewById(R.id.imageButtonInfoProductIdRegisterUserNewSite);
        textViewTimezone = view.findViewById(R.id.text_view_time_zone);
        textViewCountry = view.findViewById(R.id.text_view_country);
        textViewState = view.findViewById(R.id.text_view_state);

        ivHome = view.findViewById(R.id.iv_home);
        ivHouse = view.findViewById(R.id.iv_house);
        ivOffice = view.findViewById(R.id.iv_office);
        ivStore = view.findViewById(R.id.iv_store);
        ivHome.setOnClickListener(siteIconClickListener);
        ivHouse.setOnClickListener(siteIconClickListener);
        ivOffice.setOnClickListener(siteIconClickListener);
        ivStore.setOnClickListener(siteIconClickListener);

        // Default highlight colour and background; the custom design branch below may replace
        // colorGreen and tint bgImage before they are applied to ivHome.
        colorGreen = ContextCompat.getColor(getContext(), R.color.green);
        mColorWhite = ContextCompat.getColor(getContext(), R.color.white);
        bgImage = getActivity().getDrawable(R.drawable.round_circular_bg);

        // The state selector stays disabled until loadStates finds states for the chosen country;
        // this needs textViewState, which was bound just above.
        shouldEnableState(false);

        mEditTextSiteName = view.findViewById(R.id.editTextSiteNameNewSite);
        mEditTextProductID = view.findViewById(R.id.editTextProductIDNewSite);
        mEditTextPinCodeNewSite = view.findViewById(R.id.editTextPinCodeNewSite);

        mCheckBoxAddress = view.findViewById(R.id.checkBoxIsTriggered);
        // Checked before the change listener is attached, so this initial state does not trigger
        // setVisibiltyofUserAddress.
        mCheckBoxAddress.setChecked(true);
        TextView textViewCheckBoxTitle = view.findViewById(R.id.textViewCheckBox);

        mEditTextCity = view.findViewById(R.id.editTextCityVerifyYourDetailsAddress);
        mEditTextAddress = view.findViewById(R.id.editTextAddressVerifyYourDetailsAddress);
        mEditTextZipCode = view.findViewById(R.id.editTextZipCodeVerifyYourDetailsAddress);
        mEditTextPhoneNumber = view.findViewById(R.id.editTextPhoneNumberVerifyYourDetailsAddress);
        mEditTextPhoneNumber.setVisibility(View.VISIBLE);

        mUserFullAddress = view.findViewById(R.id.textViewNewSiteUserFulAddress);
        mButtonNext = view.findViewById(R.id.buttonNextNewSite);
        mImageViewLoading = view.findViewById(R.id.imageViewLoadingNewSite);

        // Lato regular for inputs, pickers and the button, bold for the two titles.
        Typeface RegularFont = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
        Typeface BoldFont = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());

        textViewTitleNewSite.setTypeface(BoldFont);
        textViewSubTitleNewSite.setTypeface(BoldFont);

        textViewCheckBoxTitle.setTypeface(RegularFont);
        mEditTextCity.setTypeface(RegularFont);
        mEditTextAddress.setTypeface(RegularFont);
        mEditTextZipCode.setTypeface(RegularFont);
        mEditTextPhoneNumber.setTypeface(RegularFont);
        mUserFullAddress.setTypeface(RegularFont);
        mEditTextSiteName.setTypeface(RegularFont);
        mEditTextProductID.setTypeface(RegularFont);
        mEditTextPinCodeNewSite.setTypeface(RegularFont);
        mButtonNext.setTypeface(RegularFont);
        textViewProductType.setTypeface(RegularFont);
        textViewTimezone.setTypeface(RegularFont);
        textViewCountry.setTypeface(RegularFont);
        textViewState.setTypeface(RegularFont);

        hideActionBar();

        // mCountries starts empty here; loadCountries replaces it with the register module's list
        // in onStart.
        mCountries = new ArrayList<>();
        ArrayList<String> countriesNames = new ArrayList<>();
        for(int i =0 ; i<mCountries.size();i++){
            countriesNames.add(mCountries.get(i).getName());
        }

        initStatesArray();

        mEditTextSiteName.addTextChangedListener(SiteNameTextWatcher);
        mEditTextProductID.addTextChangedListener(prodIdTextWatcher);
        mEditTextPinCodeNewSite.addTextChangedListener(pinCodeTextWatcher);

        // Held weakly so the info-button listeners do not keep the activity alive.
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(getActivity());

        mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button sends the press through the activity, which reaches this
                // fragment's onBackPressed only if the activity routes it there.
                final RegisterUserNewSiteFragment This = mWeakThis.get();
                if (This == null) {
                    return;
                }
                This.getActivity().onBackPressed();
            }
        });

        mButtonNext.setOnClickListener(nextClickListener);

        // Message strings are read now, while the fragment is attached, so the click handlers do
        // not need resources later.
        final String messageProductId = getString(R.string.SNfor_control_panel_video_recorder);
        mImageButtonInfoProductId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }
                DialogInfoPassword dialogInfoPassword = new DialogInfoPassword();
                dialogInfoPassword.setMessage(messageProductId);
                dialogInfoPassword.show(activity.getSupportFragmentManager(), null);
            }
        });

        final String selectProductMessage = getString(R.string.select_product_videorecorder_new);
        imageButtonInfoProductType.setOnClickListener(v -> {
            FragmentActivity activity = weakActivity.get();
            if (activity == null) {
                return;
            }
            DialogInfoPassword dialogInfoPassword = new DialogInfoPassword();
            dialogInfoPassword.setMessage(selectProductMessage);
            dialogInfoPassword.show(activity.getSupportFragmentManager(), null);
        });

        // Invitation info comes from the arguments in onCreate, which runs before this method.
        // These fields are set before their text watchers are attached below, so prefilled values
        // do not raise error marks.
        if (mUserInvatationInfo != null) {
            mEditTextCity.setText(mUserInvatationInfo.getCity());
            mEditTextAddress.setText(mUserInvatationInfo.getAddress());
            mEditTextZipCode.setText(mUserInvatationInfo.getZipCode());

            // Phone1 is used when it is non-empty; otherwise phone2 is used when it is non-null,
            // even if it is empty.
            if (mUserInvatationInfo.getPhone1() != null && mUserInvatationInfo.getPhone1().length() > 0) {
                mEditTextPhoneNumber.setText(mUserInvatationInfo.getPhone1());
            } else if (mUserInvatationInfo.getPhone2() != null) {
                mEditTextPhoneNumber.setText(mUserInvatationInfo.getPhone2());
            }
        }

        // Checked means the site uses the user's own address: the summary line is shown, the
        // manual address fields are hidden, and the summary is refreshed.
        mCheckBoxAddress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setVisibiltyofUserAddress(isChecked);

                if (isChecked) {
                    fillFullAddress();
                }
            }
        });

        // Watchers are attached only after the prefill above, so from here on every edit
        // revalidates its own field.
        mEditTextCity.addTextChangedListener(CityTextWatcher);
        mEditTextAddress.addTextChangedListener(AddressTextWatcher);
        mEditTextZipCode.addTextChangedListener(ZipCodeTextWatcher);
        mEditTextPhoneNumber.addTextChangedListener(PhoneNumberTextWatcher);

        // A null or default design controller leaves the layout's own styling; any other
        // controller restyles the screen and may change the icon highlight colours.
        DesignController designController = DesignController.getInstance(getActivity());
        if (designController == null || designController instanceof DefaultDesignController) {
            // not customized

        } else {
            designController.setScreenBackground(view);

            designController.styleMainButton(mButtonNext);

            designController.setGeneralTextColor(textViewTitleNewSite);
            designController.setGeneralTextColor(textViewSubTitleNewSite);
            designController.setGeneralTextColor(textViewCheckBoxTitle);

            designController.styleEditText(mEditTextCity);
            designController.styleEditText(mEditTextAddress);
            designController.styleEditText(mEditTextZipCode);
            designController.styleEditText(mEditTextPhoneNumber);

            designController.styleEditText(mEditTextSiteName);
            designController.styleEditText(mEditTextProductID);
            designController.styleEditText(mEditTextPinCodeNewSite);

            designController.setGeneralTextColor(mUserFullAddress);

            designController.styleProgressBar(progressBar, "mainButtonColor");
            designController.styleProgressBar(mImageViewLoading);

            designController.setIconColor(mImageButtonInfoProductId.getDrawable());
            designController.setIconColor(imageButtonInfoProductType.getDrawable());

            designController.styleCheckBox(mCheckBoxAddress);

            designController.styleTextView(textViewProductType);
            designController.setIconColor(((ImageView) view.findViewById(R.id.imageViewLineInfoProductTypeRegisterUserNewSite)).getBackground());
            designController.styleTextView(textViewTimezone);

            // -1 is the default getColor returns when no value is set: with no iconColor the green
            // resource stays; otherwise checkImageBackgroundColor becomes the icon highlight
            // colour.
            if (DesignController.getColor("iconColor", -1) == -1) {
                colorGreen = ContextCompat.getColor(getContext(), R.color.green);
            } else {
                colorGreen = DesignController.getColor("checkImageBackgroundColor", -1);

                // The shared icon background is tinted with the menu selection colour using
                // SRC_IN, or has its filter removed when that colour is not defined.
                ComplexColor menuScreenSelectedBackgroundColor = RGColorMap.getInstance().getColor("menuScreenSelectedBackgroundColor");
                if (menuScreenSelectedBackgroundColor == null) {
                    bgImage.clearColorFilter();
                } else {
                    int menuScreenSelectedBackgroundHexColor = menuScreenSelectedBackgroundColor.getHexColor();
                    bgImage.setColorFilter(menuScreenSelectedBackgroundHexColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }

        // Shows HOME as selected at start, in line with the initial value of selectedSiteIcon.
        ivHome.setBackground(bgImage);
        ivHome.setColorFilter(colorGreen);

        // The four product names are added in a fixed order, and localizedProducts gets the
        // display text in the same order, so a picker position maps to both lists.
        products.add(ConstantsRisco.ProductType.ControlPanel.name());
        products.add(ConstantsRisco.ProductType.IPCamera.name());
        products.add(ConstantsRisco.ProductType.NVR.name());
        products.add(ConstantsRisco.ProductType.SmarthomeGW.name());

        localizedProducts.add(ConstantsRisco.ProductType.ControlPanel.toString());
        localizedProducts.add(ConstantsRisco.ProductType.IPCamera.toString());
        localizedProducts.add(ConstantsRisco.ProductType.NVR.toString());
        localizedProducts.add(ConstantsRisco.ProductType.SmarthomeGW.toString());

        // The picker lists the localized names, but the index it reports is used to look up both
        // lists.
        productTypePicker = new MyOptionsPickerView(getContext(), RegularFont);
        productTypePicker.setPicker(localizedProducts);

        productTypePicker.setTitle(getString(R.string.choose_product));
        productTypePicker.setCyclic(false);
        productTypePicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int optionsV1, int optionsV2, int optionsV3) {
                selectedProductTypePosition = optionsV1;
                textViewProductType.setText(localizedProducts.get(selectedProductTypePosition));
                // Setting the product ID to its own text fires prodIdTextWatcher again, so the ID
                // length is checked against the newly chosen product type.
                mEditTextProductID.setText(mEditTextProductID.getText());

                // The pin field is bound before the pickers are built, so this null check only
                // matters if that binding failed.
                if (mEditTextPinCodeNewSite == null) return;

                // The PIN field is shown only when the picked position equals ControlPanel's index
                // value; INVISIBLE hides it but keeps its space in the layout. The PIN is cleared
                // either way, so an old PIN never carries over.
                if (ConstantsRisco.ProductType.ControlPanel.getIndexVal() == optionsV1) {
                    mEditTextPinCodeNewSite.setVisibility(View.VISIBLE);
                    mEditTextPinCodeNewSite.setText("");
                } else {
                    mEditTextPinCodeNewSite.setVisibility(View.INVISIBLE);
                    mEditTextPinCodeNewSite.setText("");
                }
            }
        });

        textViewProductType.setOnClickListener(view1 -> productTypePicker.show());

        // mCountries is still empty at this point, so countries stays empty until loadCountries
        // refills it in onStart.
        for (int i = 0; i < mCountries.size(); i++) {
            countries.add(mCountries.get(i).getName());
        }

        // Countries
        countryPicker = new MyOptionsPickerView(getContext(), RegularFont);
        // The picker holds the countries list; loadCountries clears it, refills it, and passes it
        // to the picker again.
        countryPicker.setPicker(countries);
        countryPicker.setTitle(getString(R.string.choose_country));
        countryPicker.setCyclic(false);
        // Picking a country clears the previous state choice and starts a fresh state fetch for
        // that country's id.
        countryPicker.setOnoptionsSelectListener((optionsV1, optionsV2, optionsV3) -> {
            selectedCountryPosition = optionsV1;
            textViewCountry.setText(countries.get(selectedCountryPosition) + "");
            loadStates(mCountries.get(selectedCountryPosition).getId());
        });

        textViewCountry.setOnClickListener(view1 -> countryPicker.show());

        // States
        statePicker = new MyOptionsPickerView(getContext(), RegularFont);
        // Built over the shared states list, which loadStates clears and refills before passing it
        // to the picker again.
        statePicker.setPicker(states);
        statePicker.setTitle(getString(R.string.choose_state));
        statePicker.setCyclic(false);
        // The position indexes states, which is kept in step with mStates by loadStates.
        statePicker.setOnoptionsSelectListener((optionsV1, optionsV2, optionsV3) -> {
            selectedStatePosition = optionsV1;
            textViewState.setText(states.get(selectedStatePosition) + "");
        });

        textViewState.setOnClickListener(view1 -> statePicker.show());

        // Timzone
        for (int i = 0; i < mTimezones.size(); i++) {
            timezones.add(mTimezones.get(i).getName());
        }

        // Empty at creation time; fetchTimeZones fills the names and resets the picker in onStart.
        timezonePicker = new MyOptionsPickerView(getContext(), RegularFont);
        timezonePicker.setPicker(timezones);
        timezonePicker.setTitle(getString(R.string.choose_time_zone));
        timezonePicker.setCyclic(false);
        // The position is kept, and gatherUserData later maps it back to a timezone id by matching
        // the name.
        timezonePicker.setOnoptionsSelectListener((optionsV1, optionsV2, optionsV3) -> {
            selectedTimezonePosition = optionsV1;
            textViewTimezone.setText(timezones.get(selectedTimezonePosition) + "");
        });

        textViewTimezone.setOnClickListener(view1 -> timezonePicker.show());

        return view;
    }

    /**
     * Starts with an empty list; loadStates clears it and refills it for each country.
     */
    private void initStatesArray() {
        mStates = new ArrayList<>();
    }

    /**
     * Returns true right away while the own-address checkbox is checked, because the manual fields
     * are then hidden and unused. Otherwise it counts every failed field, marks text fields with
     * inline errors, shows dialogs for a missing country or state, and returns true only when the
     * count is zero.
     */
    private boolean validateUserAddressData() {
        if (mCheckBoxAddress.isChecked()) {
            return true;
        }

        // for country and state
        int errorCount = 0;
        if (textViewCountry != null) {
            if (selectedCountryPosition == -1) {
                errorCount++;

                showErrorToUser(getActivity(), getActivity().getString(R.string.please_chose_country), null);
            }
            // A state is required only when more than one state is loaded; with zero or one, no
            // state choice is enforced.
            if (mStates.size() > 1 && selectedStatePosition == -1) {
                errorCount++;

                showErrorToUser(getActivity(), getActivity().getString(R.string.please_chose_state), null);
            }
        }

        // City
        if (mEditTextCity != null) {
            // City, address and zip must have at least one non-space character; "   " fails.
            if (!isValidForNonEmpty(mEditTextCity.getText().toString())) {
                errorCount++;
                mEditTextCity.setError(getActivity().getString(R.string.empty_city));
            } else {
                mEditTextCity.setError(null, null);
            }
        }

        // Address
        if (mEditTextAddress != null) {
            if (!isValidForNonEmpty(mEditTextAddress.getText().toString())) {
                errorCount++;
                mEditTextAddress.setError(getActivity().getString(R.string.empty_address));
            } else {
                mEditTextAddress.setError(null, null);
            }
        }

        // ZipCode
        if (mEditTextZipCode != null) {
            if (!isValidForNonEmpty(mEditTextZipCode.getText().toString())) {
                errorCount++;
                mEditTextZipCode.setError(getActivity().getString(R.string.empty_zipcode));
            } else {
                mEditTextZipCode.setError(null, null);
            }
        }

        // PhoneNumber
        if (mEditTextPhoneNumber != null) {
            // The phone uses the length rule instead of the non-blank rule: 1 to 64 characters, so
            // spaces alone pass.
            if (!isValidTextInput(mEditTextPhoneNumber.getText().toString())) {
                errorCount++;
                mEditTextPhoneNumber.setError(getActivity().getString(R.string.empty_phone_number));
            } else {
                mEditTextPhoneNumber.setError(null, null);
            }
        }

        // All checks run before this point, so the user sees every field error at once instead of
        // one at a time.
        if (errorCount == 0) {
            return true;
        }
        return false;
    }

    /**
     * With no activity, for example once the fragment is detached, the error is dropped and no
     * dialog is shown.
     */
    private void showErrorToUser(FragmentActivity activity, String errorText, String titleText) {
        if (activity == null) {
            return;
        }
        DialogManager.getInstance().showErrorDialog(activity, errorText, titleText);
    }

    /**
     * Shows the user's contact address from the enroll object as one line joined by ", ", for
     * example "12 Main St, Springfield, 12345". Nothing changes when no enroll object is held.
     */
    private void fillFullAddress() {
        if (mEnrollToSubmit == null) {
            return;
        }
        String userWholeAddressString = mEnrollToSubmit.userContactDetails.getAddress() + ", " + mEnrollToSubmit.userContactDetails.getCity() + ", " + mEnrollToSubmit.userContactDetails.getZipCode();
        mUserFullAddress.setText(userWholeAddressString);
    }

    /**
     * True shows only the address summary; false shows the manual country, state, city, address,
     * zip and phone inputs. GONE removes hidden views from the layout, so the rows close up.
     */
    private void setVisibiltyofUserAddress(boolean isCurrentAddres) {
        if (isCurrentAddres) {
            mUserFullAddress.setVisibility(View.VISIBLE);
            textViewCountry.setVisibility(View.GONE);
            textViewState.setVisibility(View.GONE);
            mEditTextCity.setVisibility(View.GONE);
            mEditTextAddress.setVisibility(View.GONE);
            mEditTextZipCode.setVisibility(View.GONE);
            mEditTextPhoneNumber.setVisibility(View.GONE);
        } else {
            mUserFullAddress.setVisibility(View.GONE);
            textViewCountry.setVisibility(View.VISIBLE);
            textViewState.setVisibility(View.VISIBLE);
            mEditTextCity.setVisibility(View.VISIBLE);
            mEditTextAddress.setVisibility(View.VISIBLE);
            mEditTextZipCode.setVisibility(View.VISIBLE);
            mEditTextPhoneNumber.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the framework action bar from getActionBar; the bar is hidden only when the activity
     * returns one.
     */
    private void hideActionBar() {
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * Runs before onCreateView and onStart, so the arguments and the register module are ready
     * when the views are built and the lists are loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes any dialog still showing when this screen is created.
        DialogManager.getInstance().dismissDialogOnUiThread();
        // Starts empty so the timezone loop in onCreateView has a list to walk; fetchTimeZones
        // replaces it.
        mTimezones = new ArrayList<>();
        // Keys read here are the same keys bundleRegisterData writes.
        if (getArguments() != null) {
            mInvitationIdentifier = getArguments().getString("invitationIdentifier");
            mEnrollToSubmit = getArguments().getParcelable(Enroll.TAG);
            mUserInvatationInfo = getArguments().getParcelable(UserInvitationInfo.TAG);
        }
        mRegisterModule = RegisterModule.getInstance(getActivity());
    }

    /**
     * Loads timezones from the register module, makes sure there is at least one entry, and
     * rebuilds the picker's name list. It uses timezonePicker, so it can only run after
     * onCreateView.
     */
    private void fetchTimeZones() {
        mTimezones = mRegisterModule.getTimezones();
        if (mTimezones == null) {
            mTimezones = new ArrayList<>();
        }

        DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
        // When the module has no timezones, a single Timezone with id 27 is added and its row is
        // preselected in the picker.
        if (mTimezones.size() == 0) {
            Timezone tmpTimeZone = new Timezone();
            tmpTimeZone.setId(27);

            mTimezones.add(tmpTimeZone);
            timezonePicker.setSelectOptions(0);
        }
        int size = mTimezones.size();
        // The names list is cleared before it is refilled, so repeated onStart calls do not add
        // duplicate entries.
        timezones.clear();
        for (int i = 0; i < size; i++) {
            timezones.add(mTimezones.get(i).getName());
        }
        timezonePicker.setPicker(timezones);

        // Loading is synchronous here, so the loading dialog is shown and closed within this call.
        DialogManager.getInstance().dismissDialog();
    }

    /**
     * Refreshes timezones and countries, resets the address checkbox to checked, and, when an
     * invitation id is present, fetches the installer's invitation info in the background to
     * prefill the site name.
     */
    @Override
    public void onStart() {
        super.onStart();
        fetchTimeZones();
        loadCountries();

        // Forces the own-address mode every time the screen starts; onResume then restores the
        // choice saved at the last pause, because it runs after this.
        mCheckBoxAddress.setChecked(true);
        setVisibiltyofUserAddress(true);
        fillFullAddress();
        if (mInvitationIdentifier != null) {
            // The network call runs through ICAPI.execute, and the result is posted back with
            // runOnUiThread before any view is touched.
            final ICAPI icapi = new ICAPI();
            ICAPI.execute(new Runnable() {
                @Override
                public void run() {
                    final RGSystem sys = RGSystem.getInstance();
                    // Activity and identifier are read through the weak handle; the work stops if
                    // either is null.
                    final FragmentActivity activity = mWeakThis.get().getActivity();
                    final String invitationIdentifier = mWeakThis.get().mInvitationIdentifier;
                    if (activity == null || invitationIdentifier == null) {
                        return;
                    }
                    // Checked before and after the network call, so nothing is shown or applied
                    // once responses may no longer be returned to the activity.
                    if (!ICAPI.canReturnResponseToActivity()) {
                        return;
                    }
                    DialogManager.getInstance().showLoadingDialog(activity, activity.getString(R.string.loading), mWeakThis.get().mImageViewLoading);
                    final UserInvitationInfo response = icapi.userInvatationInstallerInfoPOST(sys.getElasURL(), invitationIdentifier);
                    if (!ICAPI.canReturnResponseToActivity()) {
                        return;
                    }
                    // isError is given the activity, and only a non-error response is applied to
                    // the UI.
                    boolean fError = ICAPI.isError(activity, response.getResponseState(), response.getErrorText());
                    if (!fError) {
                        if (!ICAPI.canReturnResponseToActivity()) {
                            return;
                        }
                        // Views may only be changed on the main thread, so the installer info and
                        // the site name are set inside this runnable.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mWeakThis.get().mUserInstallerInvatationInfo = response;
                                if (mWeakThis.get().mEditTextSiteName != null) {
                                    mWeakThis.get().mEditTextSiteName.setText(mWeakThis.get().mUserInstallerInvatationInfo.getSiteName());
                                }
                            }
                        });
                    }
                    // Runs whether or not there was an error, but it is skipped by the early
                    // returns above.
                    DialogManager.getInstance().dismissDialogOnUiThread();
                }
            });
        }
    }

    /**
     * Restores the checkbox and the matching field visibility from the static value saved at the
     * last pause; -1 means nothing was saved, so onStart's default stays.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (lastPausedChecked != -1) {
            mCheckBoxAddress.setChecked(lastPausedChecked == 1);
            setVisibiltyofUserAddress(lastPausedChecked == 1);
        }
    }

    /**
     * Saves the checkbox state in the static field before the fragment pauses, for onResume to
     * read.
     */
    @Override
    public void onPause() {
        lastPausedChecked = mCheckBoxAddress.isChecked() ? 1 : 0;

        super.onPause();
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
    }

    /**
     * Next is disabled at once, so extra taps are ignored while validation and navigation run.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mButtonNext.setEnabled(false);
            actionNext();
        }
    };

    private void actionNext() {
        // Validations
        if (validateData() && validateUserAddressData()) {
            // Only runs when validateData and validateUserAddressData both return true; because of
            // the &&, address checks are skipped when the site checks fail.
            gatherUserData();
            // gatherUserData clears the enroll after any exception, and then the screen stays put
            // with Next enabled again.
            if (mEnrollToSubmit == null) {
                mButtonNext.setEnabled(true);
                return;
            }
            // The loading dialog is shown just before navNext hands the bundle to the register
            // module under this fragment's TAG.
            DialogManager.getInstance().showLoadingDialog(getActivity());
            Bundle bundleWithData = bundleRegisterData();
            mRegisterModule.navNext(TAG, bundleWithData);
            // Next is enabled again on every path, so the button is usable when the user comes
            // back to this screen.
            mButtonNext.setEnabled(true);
        } else {
            mButtonNext.setEnabled(true);
        }
    }

    /**
     * Clears the error while the user types; after each change, marks the site name invalid unless
     * it has 1 to 64 characters.
     */
    private TextWatcher SiteNameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mEditTextSiteName.setError(null, null);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mEditTextSiteName.setError(null, null);
        }

        @Override
        public void afterTextChanged(Editable s) {
            String siteNameInput = mEditTextSiteName.getText().toString();

            String editTextError = null;
            if (!isValidTextInput(siteNameInput)) {
                editTextError = mWeakThis.get().getResources().getString(R.string.invalid_site_name);
            }
            mEditTextSiteName.setError(editTextError);
        }
    };

    /**
     * Clears the error while the user types; after each change, marks the PIN invalid unless it is
     * exactly 4 or 6 characters long.
     */
    private TextWatcher pinCodeTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mEditTextPinCodeNewSite.setError(null, null);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mEditTextPinCodeNewSite.setError(null, null);
        }

        @Override
        public void afterTextChanged(Editable s) {
            String pinCodeText = mEditTextPinCodeNewSite.getText().toString();
            // Example: "123" and "12345" get the length error; "1234" and "123456" clear it.
            if (!isValidPinCodeInput(pinCodeText)) {
                String errorTextPin = mWeakThis.get().getResources().getString(R.string.pincode_length_limit_error);
                mEditTextPinCodeNewSite.setError(errorTextPin);
            } else {
                mEditTextPinCodeNewSite.setError(null, null);
            }
        }
    };

    /**
     * Checks the product ID length for the selected product type. It does nothing until a product
     * type has been picked, and the product picker fires it again when the type changes.
     */
    private TextWatcher prodIdTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mEditTextProductID.setError(null, null);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mEditTextProductID.setError(null, null);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Before any product type is picked there is no length rule to apply, so no error is
            // shown.
            if (selectedProductTypePosition == -1 || products == null)
                return;

            String productIdText = mEditTextProductID.getText().toString();
            // The enum name, not the localized text, is compared below, so the check does not
            // depend on the display language.
            String selectedProductText = products.get(selectedProductTypePosition);

            //common attributes
            String emptyAttributeErrorText = null;
            String invalidAttributeErrorText = null;
            EditText productIdEditText = null;

            // ControlPanel needs 15 characters; IPCamera, SmarthomeGW and NVR need 12.
            if (ConstantsRisco.ProductType.ControlPanel.name().equalsIgnoreCase(selectedProductText)) {
                productIdEditText = mEditTextProductID;
                if (!isValidControlPanelInput(productIdText)) {
                    invalidAttributeErrorText = mWeakThis.get().getResources().getString(R.string.equipment_digit);
                }
            } else if (ConstantsRisco.ProductType.IPCamera.name().equalsIgnoreCase(selectedProductText)) {
                productIdEditText = mEditTextProductID;
                if (!isValidIPCameraInput(productIdText)) {
                    invalidAttributeErrorText = mWeakThis.get().getResources().getString(R.string.equipment_digit_12);
                }
            } else if (ConstantsRisco.ProductType.SmarthomeGW.name().equalsIgnoreCase(selectedProductText)) {
                productIdEditText = mEditTextProductID;
                if (!isValidSmartHomeInput(productIdText)) {
                    invalidAttributeErrorText = mWeakThis.get().getResources().getString(R.string.equipment_digit_12);
                }
            } else if (ConstantsRisco.ProductType.NVR.name().equalsIgnoreCase(selectedProductText)) {
                productIdEditText = mEditTextProductID;
                if (!isValidIPCameraInput(productIdText)) {
                    invalidAttributeErrorText = mWeakThis.get().getResources().getString(R.string.equipment_digit_12);
                }
            }

            // emptyAttributeErrorText is never set, so this applies either the length error or
            // null, and null clears the mark.
            if (productIdEditText != null)
                productIdEditText.setError(invalidAttributeErrorText != null ? invalidAttributeErrorText : emptyAttributeErrorText);
        }
    };
    /**
     * City must contain a non-space character; the error is recomputed after every edit.
     */
    private TextWatcher CityTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mEditTextCity.setError(null, null);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mEditTextCity.setError(null, null);
        }

        // Example: "  " gets the empty-city error, while " Paris " passes because only the trimmed
        // text is tested.
        @Override
        public void afterTextChanged(Editable s) {
            String cityText = mEditTextCity.getText().toString();

            String editTextError = null;
            if (!isValidForNonEmpty(cityText)) {
                editTextError = mWeakThis.get().getResources().getString(R.string.empty_city);
            }
            mEditTextCity.setError(editTextError);
        }
    };
    private TextWatcher AddressTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mEditTextAddress.setError(null, null);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mEditTextAddress.setError(null, null);
        }

        @Override
        public void afterTextChanged(Editable s) {
            String addressText = mEditTextAddress.getText().toString();

            String editTextError = null;
            if (!isValidForNonEmpty(addressText)) {
                editTextError = mWeakThis.get().getResources().getString(R.string.empty_address);
            }
            mEditTextAddress.setError(editTextError);
        }
    };
    /**
     * Same non-blank rule as city and address, applied to the zip code.
     */
    private TextWatcher ZipCodeTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mEditTextZipCode.setError(null, null);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mEditTextZipCode.setError(null, null);
        }

        @Override
        public void afterTextChanged(Editable s) {
            String zipCodeText = mEditTextZipCode.getText().toString();

            String editTextError = null;
            if (!isValidForNonEmpty(zipCodeText)) {
                editTextError = mWeakThis.get().getResources().getString(R.string.empty_zipcode);
            }
            mEditTextZipCode.setError(editTextError);
        }
    };
    /**
     * The phone uses the length rule, unlike the other address fields: 1 to 64 characters, spaces
     * allowed.
     */
    private TextWatcher PhoneNumberTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mEditTextPhoneNumber.setError(null, null);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mEditTextPhoneNumber.setError(null, null);
        }

        @Override
        public void afterTextChanged(Editable s) {
            String phoneNumberText = mEditTextPhoneNumber.getText().toString();

            String editTextError = null;
            if (!isValidTextInput(phoneNumberText)) {
                editTextError = mWeakThis.get().getResources().getString(R.string.empty_phone_number);
            }
            mEditTextPhoneNumber.setError(editTextError);
        }
    };

    /**
     * Checks the site name, the timezone choice, and the product-specific PIN and ID rules. It
     * returns false if any check fails and stops right away when no product type is chosen; the
     * site name and timezone checks run before that stop.
     */
    private boolean validateData() {
        int errorCount = 0;
        if (mEditTextSiteName != null) {
            String siteNameInput = mEditTextSiteName.getText().toString();
            if (!isValidTextInput(siteNameInput)) {
                mEditTextSiteName.setError(getActivity().getString(R.string.invalid_site_name));
                errorCount++;
            } else {
                mEditTextSiteName.setError(null, null);
            }
        }

        // A missing timezone is reported with a dialog, because the timezone is chosen through a
        // text view, not typed.
        if (textViewTimezone != null && selectedTimezonePosition == -1) {
            errorCount++;

            showErrorToUser(getActivity(), getActivity().getString(R.string.choose_time_zone), null);
        }

        // With no product type the method stops early, so the PIN and product ID checks are
        // skipped and their inline errors stay as they were.
        if (textViewProductType != null) {
            if (selectedProductTypePosition == -1) {
                showErrorToUser(getActivity(), getActivity().getString(R.string.choose_product_type), null);

                // If the timezone was also missing, its error dialog was already requested above,
                // so both dialogs are requested.
                return false;
            } else {
                // Matches on the enum name at the picked position, as prodIdTextWatcher does.
                String selectedProductName = products.get(selectedProductTypePosition);
                if (ConstantsRisco.ProductType.ControlPanel.name().equalsIgnoreCase(selectedProductName)) {
                    // The PIN is required only for ControlPanel: 4 or 6 characters.
                    if (!isValidPinCodeInput(mEditTextPinCodeNewSite.getText().toString())) {
                        errorCount++;
                        mEditTextPinCodeNewSite.setError(getString(R.string.pincode_length_limit_error));
                    } else {
                        mEditTextPinCodeNewSite.setError(null, null);
                    }

                    if (mEditTextProductID != null && !isValidControlPanelInput(mEditTextProductID.getText().toString())) {
                        errorCount++;
                        mEditTextProductID.setError(getString(R.string.equipment_digit));
                    }
                } else if (ConstantsRisco.ProductType.IPCamera.name().equalsIgnoreCase(selectedProductName)) {
                    if (mEditTextProductID != null && !isValidIPCameraInput(mEditTextProductID.getText().toString())) {
                        errorCount++;
                        mEditTextProductID.setError(getString(R.string.equipment_digit_12));
                    }
                } else if (ConstantsRisco.ProductType.SmarthomeGW.name().equalsIgnoreCase(selectedProductName)) {
                    if (mEditTextProductID != null && !isValidSmartHomeInput(mEditTextProductID.getText().toString())) {
                        errorCount++;
                        mEditTextProductID.setError(getString(R.string.equipment_digit_12));
                    }
                } else if (ConstantsRisco.ProductType.NVR.name().equalsIgnoreCase(selectedProductName)) {
                    if (mEditTextProductID != null && !isValidIPCameraInput(mEditTextProductID.getText().toString())) {
                        errorCount++;
                        mEditTextProductID.setError(getString(R.string.equipment_digit_12));
                    }
                } else if (ConstantsRisco.ProductType.DOORBELL.name().equalsIgnoreCase(selectedProductName)) {
                    if (mEditTextProductID != null && !isValidSmartHomeInput(mEditTextProductID.getText().toString())) {
                        errorCount++;
                        mEditTextProductID.setError(getString(R.string.equipment_digit_12));
                    }
                }
            }
        }

        // Any counted error makes the method return false, which keeps actionNext from gathering
        // data or navigating.
        if(errorCount == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Length rule: 1 to 64 characters inclusive; whitespace counts, so " " passes and an empty
     * string or 65 characters fail.
     */
    private boolean isValidTextInput(String text) {
        int inputLength = text.length();
        if (inputLength >= 1 && inputLength <=64) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null, empty, or whitespace-only text fails; anything with a visible character passes.
     */
    private boolean isValidForNonEmpty(String text) {
        if (text != null && !text.trim().isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isValidProductIdInput(String productId) {
        int productIdLength = productId.length();
        if (productIdLength == 15) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the length is checked, not the characters: exactly 15 characters passes.
     */
    private boolean isValidControlPanelInput(String productId) {
        int productIdLength = productId.length();
        if (productIdLength == 15) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Exactly 12 characters; NVR IDs use this rule as well.
     */
    private boolean isValidIPCameraInput(String productId) {
        int productIdLength = productId.length();
        if (productIdLength == 12) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Exactly 12 characters, the same rule as IPCamera.
     */
    private boolean isValidSmartHomeInput(String productId) {
        int productIdLength = productId.length();
        if (productIdLength == 12) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The PIN length must be exactly 4 or 6; 5 fails.
     */
    private boolean isValidPinCodeInput(String text) {
        int inputLength = text.length();
        if (inputLength == 4 || inputLength == 6) {
            return true;
        } else {
            return false;
        }
    }

    private Bundle bundleRegisterData(final RegisterUserNewSiteFragment registerUserStep1Fragment) {
        Bundle bundle = new Bundle();
        bundle.putString("invitationIdentifier", registerUserStep1Fragment.mInvitationIdentifier);
        bundle.putParcelable(UserInvitationInfo.TAG, registerUserStep1Fragment.mUserInvatationInfo);
        bundle.putParcelable(Enroll.TAG, registerUserStep1Fragment.mEnrollToSubmit);
        return bundle;
    }

    /**
     * Packs the invitation id, invitation info and enroll under the same keys onCreate reads.
     */
    private Bundle bundleRegisterData() {
        Bundle bundle = new Bundle();
        bundle.putString("invitationIdentifier", mInvitationIdentifier);
        bundle.putParcelable(UserInvitationInfo.TAG, mUserInvatationInfo);
        bundle.putParcelable(Enroll.TAG, mEnrollToSubmit);
        return bundle;
    }

    /**
     * This starts from the register module's enroll object, replacing the one read from the
     * arguments. Any exception is printed, and the enroll is then cleared, so actionNext does not
     * navigate.
     */
    private void gatherUserData() {
        try {
            mEnrollToSubmit = mRegisterModule.getEnrollToSubmit();
            // The site fields are copied from the inputs as typed; the PIN is stored even when the
            // PIN field is hidden for other product types.
            mEnrollToSubmit.setSiteName(mEditTextSiteName.getText().toString());
            mEnrollToSubmit.setSiteIcon(selectedSiteIcon);
            mEnrollToSubmit.setEquipmentId(mEditTextProductID.getText().toString());
            mEnrollToSubmit.setSitePin(mEditTextPinCodeNewSite.getText().toString());

            // actionNext calls this only after validateData passed, so the product and timezone
            // positions are not -1 here.
            String selectedEquipmentName = products.get(selectedProductTypePosition);
            // The equipment type is the matching enum's getVal result; it stays 0 if no enum name
            // matches.
            int selectedEquipmentVal = 0;
            for (ConstantsRisco.ProductType productType : ConstantsRisco.ProductType.values()) {
                if (productType.name().equalsIgnoreCase(selectedEquipmentName)) {
                    selectedEquipmentVal = productType.getVal();
                    break;
                }
            }
            mEnrollToSubmit.setEquipmentType(selectedEquipmentVal);

            // The timezone id is found by a case-insensitive name match, with null matching null;
            // if nothing matches, the enroll keeps its previous timezone id.
            String timeZoneName = timezones.get(selectedTimezonePosition);
            for (Timezone timezone : mTimezones) {
                if (timezone.getName() == null ? timeZoneName == null : timezone.getName().equalsIgnoreCase(timeZoneName)) {
                    mEnrollToSubmit.setTimeZoneId(timezone.getId());
                    break;
                }
            }

            // Creates siteLocationDetails when missing, so the manual-address branch always has an
            // object to fill.
            if (mEnrollToSubmit.siteLocationDetails == null) {
                mEnrollToSubmit.siteLocationDetails = new ContactDetails();
            }

            if (mCheckBoxAddress.isChecked()) {
                // With the own-address option checked, the site location becomes the same
                // ContactDetails object as the user contact, not a copy, so later changes to
                // either show in both.
                mEnrollToSubmit.siteLocationDetails = mEnrollToSubmit.userContactDetails;
            } else {
                // Phone and address are each set twice in this branch; the later values typed into
                // the fields are the ones that stay.
                mEnrollToSubmit.siteLocationDetails.setPhone(mEnrollToSubmit.userContactDetails.getPhone());
                mEnrollToSubmit.siteLocationDetails.setCountryId(mCountries.get(selectedCountryPosition).getId());

                mEnrollToSubmit.siteLocationDetails.setAddress(mEditTextAddress.getText().toString());

                // When the state view still shows the default state/province label, no state was
                // chosen, and an empty string is stored.
                if (textViewState != null && !textViewState.getText().toString().equalsIgnoreCase(getString(R.string.state_province))) {
                    mEnrollToSubmit.siteLocationDetails.setCountryState(textViewState.getText().toString());
                } else {
                    mEnrollToSubmit.siteLocationDetails.setCountryState("");
                }

                mEnrollToSubmit.siteLocationDetails.setCity(mEditTextCity.getText().toString());
                mEnrollToSubmit.siteLocationDetails.setAddress(mEditTextAddress.getText().toString());
                mEnrollToSubmit.siteLocationDetails.setZipCode(mEditTextZipCode.getText().toString());
                mEnrollToSubmit.siteLocationDetails.setPhone(mEditTextPhoneNumber.getText().toString());

            }
        } catch (Exception e) {
            e.printStackTrace();
            mEnrollToSubmit = null;
        }

    }

    /**
     * Replaces the country list with the register module's countries (none when the module returns
     * null), refreshes the picker, and, when there is invitation info, preselects the invitation's
     * country and loads its states. Nothing happens if the register module is null.
     */
    private void loadCountries() {
        if (mRegisterModule != null) {
            mCountries = mRegisterModule.getCountries();
            DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
            // A null list from the module is treated as zero countries.
            int size = mCountries != null ? mCountries.size() : 0;
            countries.clear();
            for (int i = 0; i < size; i++) {
                countries.add(mCountries.get(i).getName());
            }
            countryPicker.setPicker(countries);
            if (mUserInvatationInfo != null) {
                boolean isExsit = false;
                int index = 0;
                // index is declared outside the loop so it still holds the matching position after
                // the break.
                for (index = 0; index < size; index++) {
                    if (mCountries.get(index).getId() == mUserInvatationInfo.getCountryId()) {
                        isExsit = true;
                        break;
                    }
                }
                // If no country id matches, index ends equal to size and must not be used; the
                // flag keeps it out.
                if (isExsit) {
                    selectedCountryPosition = index;
                    countryPicker.setSelectOptions(selectedCountryPosition);
                    textViewCountry.setText(countries.get(selectedCountryPosition));
                } else {
                    // The generic country label is shown, yet states are still fetched for the
                    // invitation's country id below.
                    textViewCountry.setText(getResources().getString(R.string.country));
                }
                // Done even when the country was not found, so the state fetch always uses the
                // invitation's country id.
                loadStates(mUserInvatationInfo.getCountryId());
            }

            DialogManager.getInstance().dismissDialog();
        }
    }

    /**
     * Clears and disables the state choice, then fetches the states for the given country id on a
     * background thread. Back on the main thread it refills the two state lists and preselects the
     * invitation's state when that exact text is in the list.
     */
    private void loadStates(final int countryIndex) {

        // The previous country's states and the selected position are cleared first, so a stale
        // state cannot be submitted while the new list loads.
        mStates.clear();
        selectedStatePosition = -1;
        if(textViewState != null) {
            states.clear();
            // mStates was just cleared, so this leaves states empty and the picker shows no rows
            // until the fetch ends.
            states.addAll(mStates);
            textViewState.setText(getString(R.string.state_province));
            shouldEnableState(false);
            statePicker.setPicker(states);
        }

        // The background task holds only this weak handle and gives up if the fragment has been
        // collected.
        final WeakReference<RegisterUserNewSiteFragment> weakThis = new WeakReference<RegisterUserNewSiteFragment>(this);

        // This loading dialog is dismissed only at the end of the main-thread block below.
        DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));

        ICAPI.execute(() -> {
            final RegisterUserNewSiteFragment registerUserNewSiteFragment = weakThis.get();
            if (registerUserNewSiteFragment == null) {
                return;
            }

            // data
            RGSystem sys = RGSystem.getInstance();
            // Network call off the main thread; the country id is sent as the second argument of
            // stateIndex.
            final StateIndex response = new ICAPI().stateIndex(sys.getElasURL(), countryIndex);
            // isError is given no activity here; on error the lists are simply left empty below.
            final boolean fStatesError = ICAPI.isError(null, response.getResponseState(), response.getErrorText());

            FragmentActivity activity = registerUserNewSiteFragment.getActivity();
            if (activity == null) {
                return;
            }

            // Results are posted only when the fragment and the activity can still take them;
            // otherwise they are dropped.
            if (ICAPI.canReturnResponseToFragment(weakThis.get())) {
                if (!ICAPI.canReturnResponseToActivity()) {
                    return;
                }
                // Both lists and the picker are changed on the main thread, where the views live.
                activity.runOnUiThread(() -> {
                    RegisterUserNewSiteFragment registerUserNewSiteFragment1 = weakThis.get();
                    if (registerUserNewSiteFragment1 == null) {
                        return;
                    }
                    // Both lists are cleared and refilled together so states and mStates keep the
                    // same order and size.
                    registerUserNewSiteFragment1.states.clear();
                    registerUserNewSiteFragment1.mStates.clear();
                    if (!fStatesError) {
                        registerUserNewSiteFragment1.states.addAll(response.getStates());
                        registerUserNewSiteFragment1.mStates.addAll(response.getStates());
                    }

                    boolean found = false;
                    int position = 0;
                    // With invitation info, the state is preselected only by an exact,
                    // case-sensitive match with the invitation's country state.
                    if (mUserInvatationInfo != null) {
                        int size = mStates.size();
                        for (position = 0; position < size; position++) {
                            if (mStates.get(position).equals(mUserInvatationInfo.getCountryState())) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            shouldEnableState(true);
                            selectedStatePosition = position;
                            statePicker.setSelectOptions(selectedStatePosition);
                            textViewState.setText(states.get(selectedStatePosition));
                        } else {
                            // No matching state: the selector is enabled only when there are
                            // states to choose from, and the default label is shown.
                            shouldEnableState(mStates.size() > 0);
                            textViewState.setText(getResources().getString(R.string.state_province));
                        }
                    } else {
                        // Without invitation info, no state is preselected; the selector is
                        // enabled only when the country has states.
                        if (registerUserNewSiteFragment1.mStates.size() == 0) {
                            shouldEnableState(false);
                            registerUserNewSiteFragment1.textViewState.setText(getString(R.string.state_province));
                        } else {
                            shouldEnableState(true);
                        }
                    }
                    // The picker is handed the refilled list so its rows match the new country.
                    statePicker.setPicker(states);
                    DialogManager.getInstance().dismissDialog();
                });
            }
        });

    }

    /**
     * Enabled means the state view accepts taps and shows white text; disabled means it ignores
     * taps and shows grey text.
     */
    private void shouldEnableState(boolean enable) {
        if (enable) {
            textViewState.setEnabled(true);
            textViewState.setTextColor(Color.WHITE);
        } else {
            textViewState.setEnabled(false);
            textViewState.setTextColor(Color.GRAY);
        }
    }

    /**
     * Dismisses each of the four pickers that has been created, so none stays on screen when going
     * back.
     */
    @Override
    public boolean onBackPressed() {
        if (this.productTypePicker != null)
            productTypePicker.dismiss();

        if (this.timezonePicker != null)
            timezonePicker.dismiss();

        if (this.countryPicker != null)
            countryPicker.dismiss();

        if (this.statePicker != null)
            statePicker.dismiss();

        // Returns false in every case after the pickers are closed.
        return false;
    }
}
