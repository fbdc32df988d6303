/*
 * Registers a new site with the cloud service from a form. The user names the site, picks one of
 * four icons, a product type with its equipment id (plus a PIN for control panels) and a time
 * zone, and either reuses the account's stored address or enters country, state, city, address,
 * zip code and phone. onCreate allocates the model lists, onCreateView binds and styles the views
 * and builds four option pickers, and onStart loads countries and time zones on background tasks
 * that hand their results back on the UI thread; picking a country starts a state fetch. Text
 * watchers show errors while the user types, and createSite runs the full validation, builds a
 * CreateSite request, authenticates and posts it off the UI thread, then turns the numeric result
 * into a success dialog or an error message. Background work reaches the fragment and activity
 * only through weak references and checks them again before touching the UI.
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
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.Country;
import com.fendavel.irisco.cloud.model.CreateSite;
import com.fendavel.irisco.cloud.model.LocationUser;
import com.fendavel.irisco.cloud.model.SiteDetails;
import com.fendavel.irisco.cloud.model.SiteIcon;
import com.fendavel.irisco.cloud.model.Timezone;
import com.fendavel.irisco.cloud.model.UserInfo;
import com.fendavel.irisco.cloud.response.CountryIndex;
import com.fendavel.irisco.cloud.response.ResponseJson;
import com.fendavel.irisco.cloud.response.StateIndex;
import com.fendavel.irisco.cloud.response.TimezoneIndex;
import com.fendavel.irisco.dialogs.DialogFragmentCallback;
import com.fendavel.irisco.dialogs.DialogInfoPassword;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogSiteAdded;
import com.fendavel.irisco.system.MultiPanelManager;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.ConstantsRisco.ProductType;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.utils.UiUtils;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;

public class CreateNewSiteFragment extends Fragment {

	public static final String TAG = "CreateNewSiteFragment";

	private static final String KEY_CHECKBOX = "KEY_CHECKBOX";
	private EditText mEditTextSiteName;
	private EditText mEditTextProductId;
	private ImageButton mImageButtonInfoProductId, imageButtonInfoProductType;
	private EditText mEditTextPinCode;
	private CheckBox mCheckBoxSameAddress;
	private EditText mEditTextCity;
	private EditText mEditTextAddress;
	private EditText mEditTextZipCode;
	private EditText mEditTextPhoneNumber;
	private ImageButton mImageButtonBack;
	private Button mButtonDone;
	private TextView mTextViewTitle, mTextViewSiteDetails, mTextViewUserAddress, textViewCountry, textViewState;
	private TextView mTextViewSameAddress;
	private Button mRetreiveAnoter;
    private int mColorWhite;
	/**
	 * Country models from the server. countries holds their names in the same order, so one picker
	 * position indexes both lists.
	 */
	private ArrayList<Country> mCountries;
	/**
	 * State names of the selected country. The list is emptied at the start of each state fetch,
	 * and its size decides whether a state must be chosen.
	 */
	private ArrayList<String> mStates;
	/**
	 * Time zone models. timezones holds only their non-null names, so the two lists can fall out
	 * of step, and createSite therefore looks a zone up by name rather than by position.
	 */
	private ArrayList<Timezone> mTimezones;
	private DialogFragmentCallback mDialogFragmentCallback;
	/**
	 * Id of the container this fragment was inflated into. retreiveAnotherSite replaces the
	 * content of that same container.
	 */
	private int mLayoutContainerId;
	private View mUseAddress;
	/**
	 * True until the first onResume has chosen the checkbox default from the email verification
	 * state. Later resumes restore checkBoxSelected instead.
	 */
	private boolean firstTime;
	/**
	 * Last known checkbox state. onPause saves it and onResume restores it, and useSameAddress
	 * resets it to false when the stored address cannot be used.
	 */
	private boolean checkBoxSelected;

	private TextView textViewProductType;
	private TextView textViewTimezone;
	private MyOptionsPickerView productTypePicker, timezonePicker;
	private MyOptionsPickerView countryPicker;
	private MyOptionsPickerView statePicker;
	/**
	 * products, localizedProducts and productType are parallel lists filled in onCreateView in the
	 * same order. They hold the enum name used in comparisons, the display text shown in the
	 * picker, and the numeric value sent as the equipment type.
	 */
	private ArrayList<String> products = new ArrayList<String>();
	private ArrayList<String> localizedProducts = new ArrayList<String>();
	private ArrayList<Integer> productType = new ArrayList<Integer>();
	/**
	 * -1 means nothing chosen yet, and every selected*Position field below follows the same
	 * convention. Each is set by its picker listener; the state position is also reset to -1
	 * whenever a new country is chosen.
	 */
	private int selectedProductTypePosition = -1;
	private ArrayList<String> timezones = new ArrayList<String>();
	private int selectedTimezonePosition = -1;
	private ArrayList<String> countries = new ArrayList<String>();
	private int selectedCountryPosition = -1;
	private ArrayList<String> states = new ArrayList<String>();
	private int selectedStatePosition = -1;
	/**
	 * Tint for the highlighted site icon. onCreateView replaces it with a color from the design
	 * controller when a non-default design is active.
	 */
	private int colorGreen;
	private ImageView ivHome, ivHouse, ivOffice, ivStore;
	/**
	 * Icon saved for the new site once the server returns a site id. HOME matches the icon that
	 * onCreateView highlights at start.
	 */
	private SiteIcon selectedSiteIcon = SiteIcon.HOME;
	/**
	 * Highlight background shared by the four icons. Only one icon holds it at a time, because
	 * each selection clears the others first.
	 */
	private Drawable bgImage;
	SiteIconClickListener siteIconClickListener = new SiteIconClickListener();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_create_new_site,
				container, false);

		// container must be non-null at this point; its id is kept so a later replace transaction
		// targets the same container.
		mLayoutContainerId = container.getId();

		mImageButtonBack = (ImageButton) rootView
				.findViewById(R.id.imageButtonBackCreateNewSiteFragment);
		mTextViewTitle = (TextView) rootView
				.findViewById(R.id.textViewTitleCreateNewSiteFragment);
		mTextViewSiteDetails = (TextView) rootView
				.findViewById(R.id.textViewSiteDetailsCreateNewSiteFragment);
		mEditTextSiteName = (EditText) rootView
				.findViewById(R.id.editTextSiteNameCreateNewSiteFragment);
		mEditTextProductId = (EditText) rootView
				.findViewById(R.id.editTextProductIdCreateNewSiteFragment);
		mImageButtonInfoProductId = (ImageButton) rootView
				.findViewById(R.id.imageButtonInfoProductIdCreateNewSite);
		mEditTextPinCode = (EditText) rootView
				.findViewById(R.id.editTextPinCodeCreateNewSiteFragment);
		// Hidden until a control panel is chosen as the product type.
		mEditTextPinCode.setVisibility(View.GONE);
		mUseAddress = rootView.findViewById(R.id.useAddress);
		mCheckBoxSameAddress = (CheckBox) rootView
				.findViewById(R.id.checkBoxCreateNewSiteFragment);

		mTextViewSameAddress = (TextView) rootView
				.findViewById(R.id.textViewCheckBoxCreateNewSiteFragment);
		mTextViewUserAddress = (TextView) rootView
				.findViewById(R.id.textViewUserAddressCreateNewSiteFragment);

		mEditTextCity = (EditText) rootView
				.findViewById(R.id.editTextCityVerifyYourDetailsAddress);
		mEditTextAddress = (EditText) rootView
				.findViewById(R.id.editTextAddressVerifyYourDetailsAddress);
		mEditTextZipCode = (EditText) rootView
				.findViewById(R.id.editTextZipCodeVerifyYourDetailsAddress);
		mEditTextPhoneNumber = (EditText) rootView
				.findViewById(R.id.editTextPhoneNumberVerifyYourDetailsAddress);

		mEditTextPhoneNumber.setVisibility(View.VISIBLE);
		mButtonDone = (Button) rootView
				.findViewById(R.id.buttonDoneCreateNewSiteFragment);

		mRetreiveAnoter = (Button) rootView
				.findViewById(R.id.buttonRetriveAnotherSites);

		textViewProductType = (TextView) rootView
				.findViewById(R.id.text_view_product_type);
		imageButtonInfoProductType = (ImageButton) rootView
				.findViewById(R.id.imageButtonInfoProductTypeCreateNewSite);
		textViewTimezone = (TextView) rootView
				.findViewById(R.id.text_view_time_zone);
		textViewCountry = (TextView) rootView.findViewById(R.id.text_view_country);
		textViewState = (TextView) rootView.findViewById(R.id.text_view_state);
		// The state field starts disabled and stays so until a country's states have loaded.
		shouldEnableState(false);

		Typeface mTypefaceLatoRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
		Typeface mTypefaceLatoBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());


		mTextViewTitle.setTypeface(mTypefaceLatoBold);
		mTextViewSiteDetails.setTypeface(mTypefaceLatoRegular);
		mEditTextSiteName.setTypeface(mTypefaceLatoRegular);
		mEditTextProductId.setTypeface(mTypefaceLatoRegular);
		mEditTextPinCode.setTypeface(mTypefaceLatoRegular);
		mTextViewSameAddress.setTypeface(mTypefaceLatoRegular);
		mTextViewUserAddress.setTypeface(mTypefaceLatoRegular);
		mEditTextCity.setTypeface(mTypefaceLatoRegular);
		mEditTextAddress.setTypeface(mTypefaceLatoRegular);
		mEditTextZipCode.setTypeface(mTypefaceLatoRegular);
		mEditTextPhoneNumber.setTypeface(mTypefaceLatoRegular);
		mButtonDone.setTypeface(mTypefaceLatoRegular);
		textViewProductType.setTypeface(mTypefaceLatoRegular);
		textViewTimezone.setTypeface(mTypefaceLatoRegular);
		textViewCountry.setTypeface(mTypefaceLatoRegular);
		textViewState.setTypeface(mTypefaceLatoRegular);

		ivHome = (ImageView)rootView.findViewById(R.id.iv_home);
		ivHouse = (ImageView)rootView.findViewById(R.id.iv_house);
		ivOffice = (ImageView)rootView.findViewById(R.id.iv_office);
		ivStore = (ImageView)rootView.findViewById(R.id.iv_store);

		ivHome.setOnClickListener(siteIconClickListener);
		ivHouse.setOnClickListener(siteIconClickListener);
		ivOffice.setOnClickListener(siteIconClickListener);
		ivStore.setOnClickListener(siteIconClickListener);

		colorGreen = ContextCompat.getColor(getContext(), R.color.green);
        mColorWhite = ContextCompat.getColor(getContext(), R.color.white);

		bgImage = getActivity().getDrawable(R.drawable.round_circular_bg);

		FragmentActivity fragmentActivity = getActivity();
		// The host's framework action bar is hidden here; onResume hides it again, or locks it
		// when the host is MainScreen.
		ActionBar actionBar = fragmentActivity.getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		// Listeners and background tasks reach the activity and the fragment only through these
		// weak references, and each returns early once either is gone.
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(
				getActivity());
		final WeakReference<CreateNewSiteFragment> weakThis = new WeakReference<CreateNewSiteFragment>(
				this);

		mImageButtonBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				UiUtils.hideKeyboard(getActivity());
				FragmentActivity activity = weakActivity.get();
				if (activity == null)
					return;

				activity.onBackPressed();
			}
		});

		// Toggling the box switches the form between the one-line stored-address summary and the
		// manual address fields.
		mCheckBoxSameAddress
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						CreateNewSiteFragment fragment = weakThis.get();
						if (fragment == null)
							return;

						fragment.useSameAddress(isChecked);
					}
				});

		// Done starts the whole validate-and-register flow in createSite.
		mButtonDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentActivity activity = weakActivity.get();
				if (activity == null)
					return;

				CreateNewSiteFragment fragment = weakThis.get();
				if(fragment == null)
					return;

				fragment.createSite();
			}
		});

		// Opens the site list in retrieve mode; onCreateView hides this button further down for
		// users whose email is not verified.
		mRetreiveAnoter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentActivity activity = weakActivity.get();
				if(activity == null)
					return;

				CreateNewSiteFragment fragment = weakThis.get();
				if(fragment == null)
					return;

				fragment.retreiveAnotherSite();
			}
		});

		// The info messages are read once here, while the fragment is attached, and the click
		// listeners use only the captured strings.
		final String messageProductId = getString(R.string.SNfor_control_panel_video_recorder);

		mImageButtonInfoProductId.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentActivity activity = weakActivity.get();
				if(activity == null)
					return;

				DialogInfoPassword dialog = new DialogInfoPassword();
				dialog.setMessage(messageProductId);
				dialog.show(activity.getSupportFragmentManager(), null);
			}
		});

		final String messageProductType = getString(R.string.select_product_videorecorder_new);

		imageButtonInfoProductType
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						FragmentActivity activity = weakActivity.get();
						if(activity == null)
							return;

						DialogInfoPassword dialog = new DialogInfoPassword();
						dialog.setMessage(messageProductType);
						dialog.show(activity.getSupportFragmentManager(), null);
					}
				});
		
		// Custom styling runs only for a non-default design controller. Otherwise the layout's own
		// colors stay, and colorGreen keeps the green color resource.
		DesignController designController = DesignController.getInstance(fragmentActivity);
		if(designController != null && !(designController instanceof DefaultDesignController)) {
			designController.setScreenBackground(rootView);
			DesignController.setStateListDrawable(mImageButtonBack, "mainButtonHighlightedColor", "mainButtonColor", "mainButtonColor");
			designController.setIconColor(mImageButtonBack.getDrawable());
			designController.styleMainButton(mButtonDone);
			designController.setGeneralTextColor(mRetreiveAnoter);

			designController.setGeneralTextColor(mTextViewTitle);
			designController.setGeneralTextColor(mTextViewSiteDetails);
			designController.setGeneralTextColor(mTextViewUserAddress);

			designController.styleCheckBox(mCheckBoxSameAddress);
			designController.styleEditText(mEditTextSiteName);
			designController.styleEditText(mEditTextAddress);
			designController.styleEditText(mEditTextZipCode);
			designController.styleEditText(mEditTextCity);
			designController.styleEditText(mEditTextProductId);
			designController.styleEditText(mEditTextPinCode);
			designController.styleEditText(mEditTextPhoneNumber);

			designController.setIconColor(mImageButtonInfoProductId.getDrawable());
			designController.setIconColor(imageButtonInfoProductType.getDrawable());

			designController.setGeneralTextColor(textViewProductType);
			designController.setGeneralTextColor(textViewTimezone);

			// One arrow drawable instance is tinted once and used as the end drawable of the
			// product type, time zone, country and state fields.
			Drawable arrow = getResources().getDrawable(R.drawable.chevron_down_14x7, fragmentActivity.getTheme());
			designController.setIconColor(arrow);
			textViewProductType.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);
			textViewTimezone.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);

			// Like the arrow, this single tinted background instance is shared by the time zone,
			// country and state fields.
			Drawable textViewBackground = getResources().getDrawable(R.drawable.xml_edittext_selector, fragmentActivity.getTheme());
			designController.setIconColor(textViewBackground);
			textViewTimezone.setBackground(textViewBackground);
			
			Drawable imageViewBackground = ((ImageView) rootView.findViewById(R.id.imageViewLineProductTypeCreateNewSite)).getBackground();
			DesignController.setColor(imageViewBackground, "iconColor", Color.WHITE);

			designController.setGeneralTextColor(mTextViewSameAddress);
			designController.setGeneralTextColor(textViewCountry);
			
			textViewCountry.setBackground(textViewBackground);
			textViewCountry.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);

			designController.setGeneralTextColor(textViewState);

            textViewState.setBackground(textViewBackground);
			textViewState.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);

            // The highlight colors depend on the theme's icon color. A white icon color keeps the
            // green resource. Any other color takes the tint from checkImageBackgroundColor and
            // recolors bgImage with SRC_IN, which paints the drawable's shape in the overlay
            // color, or leaves bgImage untinted when no overlay color is mapped.
            int iconColor = DesignController.getColor("iconColor", Color.WHITE);
			if (iconColor == Color.WHITE) {
                colorGreen = ContextCompat.getColor(getContext(), R.color.green);

            } else {
			    colorGreen = DesignController.getColor("checkImageBackgroundColor", Color.WHITE);

                ComplexColor bgOverlayColor = RGColorMap.getInstance().getColor("menuScreenSelectedBackgroundColor");
                if (bgOverlayColor == null) {
                    bgImage.clearColorFilter();
                } else {
                    int bgColor = bgOverlayColor.getHexColor();
                    bgImage.setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
                }
            }
		}

        // Start with HOME highlighted so the screen matches the default selectedSiteIcon.
        resetIcon();
        ivHome.setBackground(bgImage);
        ivHome.setColorFilter(colorGreen);

		// The phone field gets no watcher here and is checked only on submit, in
		// validateUserAddressData.
		mEditTextSiteName.addTextChangedListener(SiteNameTextWatcher);
		mEditTextProductId.addTextChangedListener(prodIdTextWatcher);
		mEditTextPinCode.addTextChangedListener(pinCodeTextWatcher);
		mEditTextCity.addTextChangedListener(CityTextWatcher);
		mEditTextAddress.addTextChangedListener(AddressTextWatcher);
		mEditTextZipCode.addTextChangedListener(ZipCodeTextWatcher);

		// The order here fixes the picker positions in all three lists: 0 control panel, 1 IP
		// camera, 2 NVR, 3 smart home gateway.
		products.add(ProductType.ControlPanel.name());
		products.add(ProductType.IPCamera.name());
		products.add(ProductType.NVR.name());
		products.add(ProductType.SmarthomeGW.name());

		localizedProducts.add(ProductType.ControlPanel.toString());
		localizedProducts.add(ProductType.IPCamera.toString());
		localizedProducts.add(ProductType.NVR.toString());
		localizedProducts.add(ProductType.SmarthomeGW.toString());

		productType.add(ProductType.ControlPanel.getVal());
		productType.add(ProductType.IPCamera.getVal());
		productType.add(ProductType.NVR.getVal());
		productType.add(ProductType.SmarthomeGW.getVal());

		productTypePicker = new MyOptionsPickerView<String>(getContext(), mTypefaceLatoRegular);
		productTypePicker.setPicker(localizedProducts);
		productTypePicker.setTitle(getString(R.string.choose_product));
		productTypePicker.setCyclic(false);
		productTypePicker.setSelectOptions(0);
		// On selection, record the position, show the localized label and set the keyboard action
		// chain. A control panel needs the PIN field, which ends the form with DONE when the
		// checkbox hides the address fields. Other types hide the PIN, so the product id ends the
		// form instead.
		productTypePicker.setOnoptionsSelectListener((productPos, option2, options3) -> {
			selectedProductTypePosition = productPos;
			textViewProductType.setText(String.valueOf(localizedProducts.get(selectedProductTypePosition)));

			if (ProductType.ControlPanel.name()
					.equalsIgnoreCase(products.get(selectedProductTypePosition))) {
				if (mCheckBoxSameAddress.isChecked()) {
					mEditTextProductId.setImeOptions(EditorInfo.IME_ACTION_NEXT);
					mEditTextPinCode.setImeOptions(EditorInfo.IME_ACTION_DONE);
				} else {
					mEditTextProductId.setImeOptions(EditorInfo.IME_ACTION_NEXT);
					mEditTextPinCode.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				}
				mEditTextPinCode.setVisibility(View.VISIBLE);
			} else {
				if (mCheckBoxSameAddress.isChecked()) {
					mEditTextProductId.setImeOptions(EditorInfo.IME_ACTION_DONE);
				} else {
					mEditTextProductId.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				}
				mEditTextPinCode.setVisibility(View.GONE);
			}
			// re-set the text so the product id watcher validates it for the new type
			mEditTextProductId.setText(mEditTextProductId.getText());
		});

		// The product type field is a plain TextView that opens the picker on tap; it cannot be
		// typed into.
		textViewProductType
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						productTypePicker.show();
					}
				});

		// Copies any country names already loaded. loadCountries, started in onStart, clears and
		// refills this list when its fetch completes.
		for (int i = 0; i < mCountries.size(); ++i) {
			countries.add(mCountries.get(i).getName());
		}

		countryPicker = new MyOptionsPickerView<String>(getContext(), mTypefaceLatoRegular);
		countryPicker.setPicker(countries);
		countryPicker.setTitle(getString(R.string.choose_country));
		countryPicker.setCyclic(false);
		countryPicker.setSelectOptions(0);
		countryPicker
				.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {

					@Override
					public void onOptionsSelect(int options1, int option2,
							int options3) {
						// The picker position indexes mCountries directly, because countries is
						// built from it in the same order. The state list for that country is then
						// fetched.
						selectedCountryPosition = options1;
						textViewCountry.setText(String.valueOf(countries.get(selectedCountryPosition)));
						loadStates(mCountries.get(selectedCountryPosition).getId());
					}

				});

		textViewCountry
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						countryPicker.show();
					}
				});

		statePicker = new MyOptionsPickerView<String>(getContext(), mTypefaceLatoRegular);
		statePicker.setPicker(states);
		statePicker.setTitle(getString(R.string.choose_state));
		statePicker.setCyclic(false);
		statePicker.setSelectOptions(0);
		statePicker
				.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {

					@Override
					public void onOptionsSelect(int options1, int option2, int options3) {
						// states mirrors mStates, so this position is also the index of the chosen
						// state name.
						selectedStatePosition = options1;
						textViewState.setText(String.valueOf(states.get(selectedStatePosition)));
					}

				});

		textViewState
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						statePicker.show();
					}
				});

		// Copies any time zone names already loaded. loadTimezones rebuilds this list, leaving out
		// null names, once its fetch completes.
		for (int i = 0; i < mTimezones.size(); ++i) {
			timezones.add(mTimezones.get(i).getName());
		}

		timezonePicker = new MyOptionsPickerView<String>(getContext(), mTypefaceLatoRegular);
		timezonePicker.setPicker(timezones);
		timezonePicker.setTitle(getString(R.string.choose_time_zone));
		timezonePicker.setCyclic(false);
		timezonePicker.setSelectOptions(0);
		timezonePicker
				.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {

					@Override
					public void onOptionsSelect(int options1, int option2,
							int options3) {
						selectedTimezonePosition = options1;
						textViewTimezone.setText(String.valueOf(timezones.get(selectedTimezonePosition)));
					}

				});

		textViewTimezone
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CreateNewSiteFragment fragment = weakThis.get();
						if(fragment == null)
							return;
						// With no time zones loaded yet, a fresh fetch starts behind a loading
						// dialog. A follow-up task is queued that either shows the picker or
						// reports the failure.
						if (fragment.timezones.size() == 0) {

							DialogManager.getInstance().showLoadingDialog(getActivity(),
											getString(R.string.loading));
							ICAPI.cacheClear();
							fragment.loadTimezones();
							ICAPI.execute(new Runnable() {

								@Override
								public void run() {

										final FragmentActivity hostActivity = weakActivity.get();
										if(hostActivity == null)
											return;

									hostActivity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											CreateNewSiteFragment fragment = weakThis
													.get();
											if (fragment == null) {
												return;
											}

											DialogManager
													.getInstance()
													.dismissDialog();
											// If the list is still empty, the first page is
											// fetched again only to pass its response state and
											// error text to ICAPI.isError on the UI thread; the
											// returned zones are not kept.
											if (fragment.timezones
													.size() > 0) {
												fragment.timezonePicker
														.show();
											} else {
												ICAPI.execute(() -> {
													ICAPI iAPI = new ICAPI();
													final TimezoneIndex timezoneIndex = iAPI
															.timezoneIndex(
																	RGSystem.getInstance()
																			.getElasURL(),
																	500,
																	0);
													FragmentActivity activity = weakActivity.get();
													if (activity == null)
														return;
													activity.runOnUiThread(() -> ICAPI.isError(
															weakActivity
																	.get(),
															timezoneIndex
																	.getResponseState(),
															timezoneIndex
																	.getErrorText()));
												});
											}
										}
									});

								}
							});
						} else {
							fragment.timezonePicker.show();
						}

					}

				});		

		// Users whose email is not verified cannot open the retrieve-another-site screen.
		if (RGSystem.getInstance() != null) {
			UserInfo userInfo = RGSystem.getInstance().getUserInfo();
			if (userInfo != null)
				if (!userInfo.isEmailVerified()) {
					mRetreiveAnoter.setVisibility(View.GONE);
				}
		}

		// Marks the first resume so that onResume picks the checkbox default. Checking the box
		// here already lays out the form for the same-address case.
		firstTime = true;
		setCheckBoxChecked(true);

		return rootView;
	}

	/**
	 * Clears the highlight from all four icons. SiteIconClickListener does the same reset before
	 * it highlights the tapped view.
	 */
	private void resetIcon(){
        ivHome.setColorFilter(mColorWhite);
        ivHouse.setColorFilter(mColorWhite);
        ivOffice.setColorFilter(mColorWhite);
        ivStore.setColorFilter(mColorWhite);

        ivHome.setBackground(null);
        ivHouse.setBackground(null);
        ivOffice.setBackground(null);
        ivStore.setBackground(null);
    }

	@Override
	public void onPause() {
		// Saved so that onResume can restore the checkbox after the pause.
		checkBoxSelected = mCheckBoxSameAddress.isChecked();

		if (productTypePicker != null && productTypePicker.isShowing()) {
			productTypePicker.dismiss();
		}

		// Releases the action bar lock that onResume sets when the host is MainScreen.
		super.onPause();
		if (getActivity() instanceof MainScreen) {
			((MainScreen) getActivity()).actionBarLock(false);
		}
	}

	/**
	 * Equipment ids and PINs are checked by length only; their characters are not inspected. A
	 * control panel id needs exactly 15 characters, so both 14 and 16 fail.
	 */
	private boolean isValidControlPanelInput(String input) {
		return input.length() == 15;
	}

	/**
	 * An IP camera id needs exactly 12 characters. The NVR checks in validateData and the product
	 * id watcher use this same check.
	 */
	private boolean isValidIPCameraInput(String input) {
		return input.length() == 12;
	}

	private boolean isValidSmartHomeInput(String input) {
		return input.length() == 12;
	}

	private boolean isValidAccessControlInput(String input) {
		return input.length() == 15;
	}

	/**
	 * A PIN must be exactly 4 or 6 characters long: "1234" passes and "12345" fails.
	 */
	private boolean isValidPinCodeInput(String input) {
		return input.length() == 4 || input.length() == 6;
	}

	/**
	 * Accepts 1 to 64 characters inclusive, so both an empty string and a 65-character string
	 * fail.
	 */
	private boolean isValidTextInput(String input) {
		return input.length() >= 1 && input.length() <= 64;
	}

	/**
	 * Ids are compared by their string form, so an Integer 7 and a String "7" match. Returns an
	 * empty string when no loaded country has the id, for example before loadCountries finishes.
	 */
	private String countryNameForId(Object countryId) {
		for (Country country : mCountries) {
			if (String.valueOf(country.getId()).equals(String.valueOf(countryId)))
				return country.getName();
		}
		return "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Allocated here, before onCreateView and the fetches started in onStart read and fill
		// these lists.
		mCountries = new ArrayList<Country>();
		mStates = new ArrayList<String>();
		mTimezones = new ArrayList<Timezone>();

	}

	@Override
	public void onStart() {
		super.onStart();
		// Both loads run on every start. On a later start the paging loops add nothing once a
		// model list already holds the server's total row count.
		loadCountries();
		loadTimezones();
	}

	@Override
	public void onResume() {
		super.onResume();
		UserInfo userInfo = RGSystem.getInstance().getUserInfo();

		// The first resume picks the default from the account. Unverified users lose the
		// same-address option and start with manual address entry; all other users start with the
		// stored address.
		if (firstTime) {
			if (userInfo != null && !userInfo.isEmailVerified()) {
				if (mUseAddress != null) {
					mUseAddress.setVisibility(View.GONE);
					mTextViewUserAddress.setVisibility(View.VISIBLE);
					mTextViewUserAddress.setText(getString(R.string.site_address));
				}
				setCheckBoxChecked(false);
			} else {
				setCheckBoxChecked(true);
			}

			firstTime = false;
		} else {
			// Later resumes restore the state saved in onPause.
			setCheckBoxChecked(checkBoxSelected);
		}

		final FragmentActivity fragmentActivity = getActivity();
		if (fragmentActivity == null)
			return;

		// On MainScreen the action bar is hidden and locked until onPause unlocks it; any other
		// host only hides it.
		if (fragmentActivity instanceof MainScreen) {
			((MainScreen) getActivity()).actionBarHide();
			((MainScreen) getActivity()).actionBarLock(true);
		} else {
			ActionBar actionBar = fragmentActivity.getActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
		}
	}

	/**
	 * Sets the box, the saved copy and the field visibility together. When the value actually
	 * changes, the box's listener also calls useSameAddress, and useSameAddress may turn the box
	 * off again.
	 */
	private void setCheckBoxChecked(boolean checked) {
		mCheckBoxSameAddress.setChecked(checked);
		checkBoxSelected = checked;
		useSameAddress(checked);
	}

	/**
	 * Downloads every country in pages of 500 on an ICAPI background task and appends them to
	 * mCountries. Then, on the UI thread, it rebuilds the name list, updates the picker and
	 * dismisses any loading dialog.
	 */
	private void loadCountries() {

		final WeakReference<CreateNewSiteFragment> weakThis = new WeakReference<CreateNewSiteFragment>(
				this);
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(
				getActivity());
		ICAPI.execute(new Runnable() {

			@Override
			public void run() {
				CreateNewSiteFragment fragment = weakThis.get();
				if (fragment == null)
					return;

				RGSystem rgSystem = RGSystem.getInstance();
				ICAPI iAPI = new ICAPI();
				CountryIndex countryIndex = iAPI.countryIndex(rgSystem.getElasURL(), 500, 0);
				// A failed response ends the paging, and any pages that arrived before it are
				// kept.
				boolean isError = ICAPI.isError(null, countryIndex.getResponseState(),
						countryIndex.getErrorText());
				// fetch further pages of 500 until all rows are loaded
				for (int i = 0; isError == false
						&& countryIndex.getTotalRows() > fragment.mCountries
								.size(); ) {
					// Worked example, assuming 1200 total rows and pages of up to 500: the first
					// call (500, 0) brings the list to 500, the next call (1000, 500) brings it to
					// 1000, then (1500, 1000) reaches 1200 and the break ends the loop.
					fragment.mCountries.addAll(countryIndex.getArrayCountries());
					if (countryIndex.getTotalRows() <= fragment.mCountries.size())
						break;
					i++;
					countryIndex = iAPI.countryIndex(rgSystem.getElasURL(), (i+1)*500, i*500);
					isError = ICAPI.isError(null, countryIndex.getResponseState(),
							countryIndex.getErrorText());
				}

				FragmentActivity activity = weakActivity.get();
				if(activity == null)
					return;

				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						FragmentActivity activity = weakActivity.get();
						if (activity == null)
							return;

						CreateNewSiteFragment fragment = weakThis.get();
						if (fragment == null)
							return;

						int size = 0;
						if (fragment.mCountries != null)
							size = fragment.mCountries.size();

						fragment.countries.clear();
						for (int i = 0; i < size; ++i) {
							fragment.countries.add(fragment.mCountries
									.get(i).getName());
						}
						fragment.countryPicker
								.setPicker(countries);

						// The loading dialog is not dismissed once the activity has saved its
						// state; the picker is already updated either way.
						if (activity.getSupportFragmentManager().isStateSaved())
							return;
						DialogManager.getInstance().dismissDialog();
					}
				});
			}
		});

	}

	/**
	 * Clears the current state choice, shows the placeholder label and disables the field, then
	 * fetches the states of aCountryId in the background. The result is applied on the UI thread
	 * only if that country is still the selected one.
	 */
	private void loadStates(final int aCountryId) {

		final WeakReference<CreateNewSiteFragment> weakThis = new WeakReference<CreateNewSiteFragment>(
				this);
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(
				getActivity());

        mStates.clear();
		selectedStatePosition = -1;
		// textViewState is null before onCreateView has run; in that case only the model lists and
		// the position are reset.
		if (textViewState != null) {
            states.clear();
            states.addAll(mStates);
			shouldEnableState(false);
            textViewState.setText(getString(R.string.state_province));
			statePicker.setPicker(states);
		}

		ICAPI.execute(new Runnable() {

            @Override
            public void run() {

                final CreateNewSiteFragment fragment = weakThis.get();
                if (fragment == null)
                    return;

				// No request is made once the fragment is no longer added, or is being removed or
				// detached.
				if (!fragment.isAdded() || fragment.isRemoving() || fragment.isDetached())
					return;

				if (!ICAPI.canReturnResponseToFragment(weakThis.get()))
					return;
				if (!ICAPI.canReturnResponseToActivity())
					return;

                RGSystem rgSystem = RGSystem.getInstance();
                final ICAPI iAPI = new ICAPI();

                if (!ICAPI.canReturnResponseToFragment(weakThis.get()))
                    return;
                if (!ICAPI.canReturnResponseToActivity())
                    return;

				StateIndex stateIndex = iAPI.stateIndex(rgSystem.getElasURL(), aCountryId);

				final boolean isError = ICAPI.isError(null, stateIndex.getResponseState(),
						stateIndex.getErrorText());

				FragmentActivity activity = weakActivity.get();
				if (activity == null)
					return;

				if (!ICAPI.canReturnResponseToFragment(weakThis.get()))
					return;
				if (!ICAPI.canReturnResponseToActivity())
					return;

                activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						final FragmentActivity activity = weakActivity.get();
						if (activity == null)
							return;

						CreateNewSiteFragment fragment = weakThis.get();
						if (fragment == null)
							return;

						// A response for a country that is no longer selected is dropped. On error
						// both lists stay empty, so the state picker remains disabled.
						if (fragment.mCountries.get(fragment.selectedCountryPosition).getId() != aCountryId)
							return;
						if (!isError) {
							fragment.mStates.clear();
							fragment.states.clear();
							fragment.mStates.addAll(stateIndex.getStates());
							fragment.states.addAll(stateIndex.getStates());
						}

						// The field is enabled only when there is at least one state. For a
						// country without states, validation then does not ask for one.
						if (fragment.mStates.size() > 0) {
							shouldEnableState(true);
						} else {
							shouldEnableState(false);
						}
						fragment.statePicker
								.setPicker(states);
						DialogManager.getInstance().dismissDialog();
					}
				});
			}
		});

	}

	/**
	 * Uses the same paging scheme as loadCountries, but returns before any request when the
	 * fragment is removing, detached or not added. On the UI thread an empty result gets one
	 * placeholder Timezone, and only non-null names go into the picker list.
	 */
	private void loadTimezones() {

		final WeakReference<CreateNewSiteFragment> weakThis = new WeakReference<CreateNewSiteFragment>(
				this);
		ICAPI.execute(new Runnable() {

			@Override
			public void run() {
				CreateNewSiteFragment fragment = weakThis.get();
				if (fragment == null)
					return;

				if (fragment.isRemoving() || fragment.isDetached() || !fragment.isAdded())
					return;

				if (!ICAPI.canReturnResponseToFragment(weakThis.get()))
					return;
				if (!ICAPI.canReturnResponseToActivity())
					return;

				RGSystem rgSystem = RGSystem.getInstance();
				ICAPI iAPI = new ICAPI();

				if (!ICAPI.canReturnResponseToFragment(weakThis.get()))
					return;
				if (!ICAPI.canReturnResponseToActivity())
					return;

                TimezoneIndex timezoneIndex = iAPI.timezoneIndex(rgSystem.getElasURL(), 500, 0);

				boolean isError = ICAPI.isError(null, timezoneIndex.getResponseState(),
						timezoneIndex.getErrorText());
				// fetch further pages of 500 until all rows are loaded
				for (int i = 0; isError == false
						&& timezoneIndex.getTotalRows() > fragment.mTimezones
								.size(); ) {
					fragment.mTimezones.addAll(timezoneIndex.getTimezones());
					if (timezoneIndex.getTotalRows() <= fragment.mTimezones
							.size()) {
						break;
					}
					i++;
					timezoneIndex = iAPI.timezoneIndex(rgSystem.getElasURL(), (i + 1) * 500, i * 500);
					isError = ICAPI.isError(null, timezoneIndex.getResponseState(),
							timezoneIndex.getErrorText());
				}

				final FragmentActivity activity = fragment.getActivity();
				if (activity == null)
					return;

				if (!ICAPI.canReturnResponseToFragment(weakThis.get()))
					return;
				if (!ICAPI.canReturnResponseToActivity())
					return;

				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						CreateNewSiteFragment fragment = weakThis.get();
						if (fragment == null)
							return;

						if (fragment.mTimezones == null) {
							fragment.mTimezones = new ArrayList<Timezone>();
						}

						// The placeholder keeps mTimezones non-empty after a failed or empty load.
						// Only its id is set here, and names that are null are left out of the
						// picker list below.
						if (fragment.mTimezones.size() == 0) {
							Timezone timezone = new Timezone();
							timezone.setId(27);
							fragment.mTimezones.add(timezone);
							fragment.timezonePicker.setSelectOptions(0);
						}

						int size = fragment.mTimezones.size();
						fragment.timezones.clear();
						for (int i = 0; i < size; ++i) {
							String timezoneName = fragment.mTimezones
									.get(i).getName();
							if (timezoneName != null)
								fragment.timezones.add(timezoneName);
						}
						fragment.timezonePicker
								.setPicker(timezones);

					}
				});

			}
		});

	}

	/**
	 * Opens the site list in retrieve mode in this fragment's container and adds it to the back
	 * stack, so back returns to this form.
	 */
	private void retreiveAnotherSite() {
		SitesFragment retrieveSiteFragment = new SitesFragment(true);

		FragmentActivity currentActivity = getActivity();
		FragmentManager fragmentManager = currentActivity
				.getSupportFragmentManager();

		if (ICAPI.canReturnResponseToActivity() == false) {
			return;
		}

		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		Fragment sitesFragment = fragmentManager
				.findFragmentByTag("SitesFragment");

		// An existing list tagged SitesFragment is removed and committed first. The replace then
		// needs a fresh transaction, since a committed FragmentTransaction cannot be committed
		// again.
		if (sitesFragment != null) {
			fragmentTransaction.remove(sitesFragment).commit();
			fragmentTransaction = fragmentManager.beginTransaction();
		}

		fragmentTransaction.replace(mLayoutContainerId, retrieveSiteFragment,
				"SitesFragment");
		fragmentTransaction.addToBackStack("SitesFragment");
		fragmentTransaction.commit();

	}

	/**
	 * Called from the Done button. Validation and request building run on the UI thread;
	 * authentication and registration run on an ICAPI async task; the reply is handled back on the
	 * UI thread. Exceptions at any stage are printed, and that stage stops.
	 */
	private void createSite() {
		try {
			// The address is checked only after the site data passes, so the user sees one group
			// of errors at a time.
			if (validateData() == false || validateUserAddressData() == false) {
				return;
			}

			// This dialog is dismissed later when user info is missing, when authentication fails,
			// or when the reply reaches the UI thread.
			DialogManager.getInstance().showLoadingDialog(getActivity(), null);

			final CreateSite createSite = new CreateSite();
			final SiteDetails siteDetails = new SiteDetails();

			createSite.setSiteName(mEditTextSiteName.getText().toString());
			siteDetails.setSiteName(mEditTextSiteName.getText().toString());
			// The position indexes the parallel lists built in onCreateView, so position 0 sends
			// the control panel's numeric type value.
			createSite.setEquipmentType(productType.get(selectedProductTypePosition));
			createSite.setEquipmentId(mEditTextProductId.getText().toString());

			// Looked up by name because timezones leaves out null names and may not line up with
			// mTimezones. If no name matches, no time zone id is set on the request.
			String timezoneName = timezones.get(selectedTimezonePosition);
			for (Timezone timezone : mTimezones) {
				if (timezoneName.equalsIgnoreCase(timezone.getName())) {
					createSite.setTimeZoneId(timezone.getId());
					break;
				}
			}

			// The PIN text is sent for every product type, including while the PIN field is
			// hidden.
			createSite.setControlPanelPin(mEditTextPinCode.getText()
					.toString());


			// With the box checked, the site takes the account's stored location. Of the two
			// stored phone numbers, the first non-empty one is used, and no phone is set if both
			// are empty.
			if (mCheckBoxSameAddress.isChecked()) {
				UserInfo userInfo = RGSystem.getInstance().getUserInfo();
				// Without user info the manual fields are shown and nothing is sent, so the user
				// can fill them in and submit again.
				if (userInfo == null) {
					useSameAddress(false);
					DialogManager.getInstance().dismissDialog();
					return;
				}

				siteDetails.setCountryId(userInfo.getLocation().getCountryId());
				siteDetails.setState(userInfo.getLocation().getState());
				siteDetails.setCity(userInfo.getLocation().getTown());
				siteDetails.setAddress(userInfo.getLocation().getAddress1());
				siteDetails.setZipCode(userInfo.getLocation().getZipCode());

				LocationUser userInfoLocation = userInfo.getLocation();
				if (userInfoLocation != null) {
					if (userInfoLocation.getPhone1() != null && !userInfoLocation.getPhone1().isEmpty()) {
						siteDetails.setPhone(userInfo.getLocation().getPhone1());
					} else if (userInfoLocation.getPhone2() != null && !userInfoLocation.getPhone2().isEmpty()) {
						siteDetails.setPhone(userInfo.getLocation().getPhone2());
					}
				}
			} else {

				siteDetails.setCountryId(mCountries
						.get(selectedCountryPosition).getId());
				// The state is taken from the field's text only when one was picked, so the
				// placeholder label is never sent.
				if (selectedStatePosition != -1)
					siteDetails
						.setState(textViewState.getText().toString());
				siteDetails.setCity(mEditTextCity.getText().toString());
				siteDetails.setAddress(mEditTextAddress.getText().toString());
				siteDetails.setZipCode(mEditTextZipCode.getText().toString());
				siteDetails.setPhone(mEditTextPhoneNumber.getText().toString());
			}

			createSite.setSiteLocationDetails(siteDetails);
			// Resolved now, on the UI thread, for the message of result code 18. With the stored
			// address it depends on mCountries having loaded; otherwise the name is empty.
			final String countryName = mCheckBoxSameAddress.isChecked()
					? countryNameForId(RGSystem.getInstance().getUserInfo().getLocation().getCountryId())
					: mCountries.get(selectedCountryPosition).getName();

			final WeakReference<CreateNewSiteFragment> weakThis = new WeakReference<CreateNewSiteFragment>(
					this);
			final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(
					getActivity());

			ICAPI.executeAsync(() -> {

				try {

					CreateNewSiteFragment newSiteFragment = weakThis.get();
					if (newSiteFragment == null)
						return;

					// Each stage checks again that the fragment and activity can still take a
					// response, and stops without a message if not.
					if (!ICAPI.canReturnResponseToFragment(weakThis.get()))
						return;
					if (!ICAPI.canReturnResponseToActivity())
						return;

					RGSystem rgSystem = RGSystem.getInstance();
					RGUser rgUser = RGUser.getInstance();
					ICAPI iAPI = new ICAPI();

					if (!ICAPI.canReturnResponseToFragment(weakThis.get()))
						return;
					if (!ICAPI.canReturnResponseToActivity())
						return;

					// Authentication runs before each registration. The token type and token are
					// then read from RGUser for the current user name.
					boolean authenticateApi = iAPI.authenticateApi(newSiteFragment.getActivity(),
							rgUser.getUserName(), rgUser.getPassword());
					if (!authenticateApi) {
						DialogManager.getInstance().dismissDialogOnUiThread();
						return;
					}

					final String authorizationTokenType = rgUser
							.getAuthorizationTokenType(rgUser
									.getUserName());

					final String authorizationToken = rgUser
							.getAuthorizationToken(rgUser
									.getUserName());

                    final ResponseJson response = iAPI.registerCreateNewSite(
                            rgSystem.getElasURL(), authorizationTokenType, authorizationToken,
                            createSite);

					FragmentActivity fragmentActivity = weakActivity
							.get();
					if (fragmentActivity == null)
						return;

					if (!ICAPI.canReturnResponseToFragment(weakThis.get()))
						return;
					if (!ICAPI.canReturnResponseToActivity())
						return;

					fragmentActivity.runOnUiThread(() -> {
						try {

							CreateNewSiteFragment weakFrag1 = weakThis
									.get();
							if (weakFrag1 == null)
								return;

							FragmentActivity fragmentActivity1 = weakActivity
									.get();
							if (fragmentActivity1 == null)
								return;

							// The loading dialog closes before any result or error is shown.
							DialogManager.getInstance().dismissDialog();

							if (!ICAPI.canReturnResponseToFragment(weakThis
									.get()))
								return;
							if (!ICAPI.canReturnResponseToActivity())
								return;

							// A transport-level success still carries its own createResult code. A
							// missing or unreadable code leaves -1 and ends the flow without a
							// message.
							if (!ICAPI.isError(fragmentActivity1,
									response.getResponseState())) {

								int createResult = -1;
								try {
									// A value that is not an Integer throws ClassCastException,
									// which this catch does not cover; the enclosing catch prints
									// it instead.
									createResult = (Integer) response
											.getResponse().get(
													"createResult");
								} catch (JSONException e) {
									e.printStackTrace();
								}

								if (createResult == -1) {
									return;
								}

								int SiteId = -1;
								try {
									if (response.getResponse().isNull("siteId") == false) {
										SiteId = response.getResponse().getInt("siteId");
									}
 								} catch (Exception e) {
									e.printStackTrace();
								}finally {
									// The chosen icon is saved under the current user name only
									// when a positive site id was read.
									if (SiteId > 0) {
										String UserName = RGUser.getInstance().getUserName();
										CommonUtils.getInstance().saveSiteIcon(SiteId, selectedSiteIcon, UserName);
									}
								}

								String message = "";

								// Codes 0 to 18 each map to a string resource, and any other code
								// gets the general error. Code 0 opens the success dialog instead
								// of showing this text; every other code shows the text in an
								// error dialog titled with the registration-failed string.
								switch (createResult) {
								case 0:
									message = getString(R.string.registration_succeeded);
									break;
								case 1:
									message = getString(R.string.registration_unauthorized);
									break;
								case 2:
									message = getString(R.string.create_resault_registration_internalerror2);
									break;
								case 3:
									message = getString(R.string.invalid_equipment_sn_mac);
									break;
								case 4:
									message = getString(R.string.equipment_notexist);
									break;
								case 5:
									message = getString(R.string.pin_not_match);
									break;
								case 6:
									message = getString(R.string.equipment_never_connected);
									break;
								case 7:
									message = getString(R.string.equipment_inuse);
									break;
								case 8:
									message = getString(R.string.create_resault_registration_equipmentusedbycompany8);
									break;
								case 9:
									message = getString(R.string.create_resault_registration_equipmentusedbyanothercloud9);
									break;
								case 10:
									message = getString(R.string.create_resault_registration_equipmentnotsupported10);
									break;
								case 11:
									message = getString(R.string.no_more_site_allow);
									break;
								case 12:
									message = getString(R.string.user_already_registered_create_result_12);
									break;
								case 13:
									message = getString(R.string.validation_key_wrong);
									break;
								case 14:
									message = getString(R.string.create_resault_registration_rcinstancenotregistered14);
									break;
								case 15:
									message = getString(R.string.create_resault_registration_equipmentnotaccessible15);
									break;
								case 16:
									message = getString(R.string.invalid_email_address);
									break;
								case 17:
									message = getString(R.string.create_resault_registration_SiteLocationDetailsMissing17);
									break;
								case 18:
									// This message includes the name of the site's country.
									message = String.format(getString(R.string.Parallel_Import_Limitations_Message), countryName);
									break;
								default:
									message = getString(R.string.general_error);
									break;
								}

								if (createResult == 0) {

									DialogSiteAdded dialogSiteAdded = new DialogSiteAdded();
									// When the success dialog is confirmed, the stored multi-panel
									// data for the user is deleted and the dialog closes. Control
									// then passes to the caller's callback with 0, or goes back
									// when no callback is set.
									DialogFragmentCallback thisDialogFragmentCallback = (fragment, which) -> {

										MultiPanelManager multiPanelManager = new MultiPanelManager(
												fragment.getActivity());
										multiPanelManager
												.deletePanelForUser(RGUser
														.getInstance()
														.getUserName());

										fragment.dismiss();

										CreateNewSiteFragment thisFragment = weakThis
												.get();
										if (thisFragment == null)
											return;

										FragmentActivity activity = weakActivity
												.get();
										if (activity == null)
											return;

										if (ICAPI
												.canReturnResponseToFragment(weakThis
														.get())
												&& ICAPI.canReturnResponseToActivity()) {
											if (thisFragment.mDialogFragmentCallback != null) {
												thisFragment.mDialogFragmentCallback
														.onClick(
																fragment,
																0);
											} else {
												activity.onBackPressed();
											}
										}

									};
									dialogSiteAdded
											.setDialogFragmentCallback(thisDialogFragmentCallback);

									FragmentManager fragmentManager = fragmentActivity1
											.getSupportFragmentManager();

									if (ICAPI.canReturnResponseToFragment(weakThis
											.get())
											&& ICAPI.canReturnResponseToActivity())
										dialogSiteAdded.show(fragmentManager, null);
								} else if (ICAPI
										.canReturnResponseToFragment(weakThis
												.get())
										&& ICAPI.canReturnResponseToActivity()) {
									DialogManager.getInstance()
											.showErrorDialog(
													fragmentActivity1,
													message,
													weakFrag1
															.getString(R.string.registration_failed));
								}
							} else {
								// Transport-level failure: the response's own error text is shown.
								if (ICAPI.canReturnResponseToFragment(weakThis.get())
										&& ICAPI.canReturnResponseToActivity())
									DialogManager.getInstance().showErrorDialog(response.getErrorText(), null);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}

			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decides whether the stored address can be used, then shows either its one-line summary or
	 * the manual fields. For a verified user the summary is built as "address, city, zip " and the
	 * last character is dropped: address A, city B and zip C give "A, B, C", and address A alone
	 * gives "A". Unverified or missing users skip the summary, and only the visibility switch
	 * runs.
	 */
	private void useSameAddress(boolean isChecked) {

		boolean isUseSameAddress = isChecked;
		UserInfo userInfo = RGSystem.getInstance().getUserInfo();
		if (userInfo != null && userInfo.isEmailVerified()) {

			StringBuilder useAddressSB = new StringBuilder();

			String address = userInfo.getLocation().getAddress1();
			if (address != null) {
				useAddressSB.append(address);
				useAddressSB.append(",");
			}

			String city = userInfo.getLocation().getTown();
			if (city != null) {

				useAddressSB.append(" ");
				useAddressSB.append(city);
				useAddressSB.append(",");
			}

			String zipCode = userInfo.getLocation().getZipCode();
			if (zipCode != null) {
				useAddressSB.append(" ");
				useAddressSB.append(zipCode);
				useAddressSB.append(" ");
			}

			// Checked, but with no stored address part at all: force manual entry and disable the
			// checkbox.
			if (isChecked && city == null && address == null && zipCode == null) {
				isUseSameAddress = false;
				checkBoxSelected = isUseSameAddress;
				mCheckBoxSameAddress.setChecked(false);
				mCheckBoxSameAddress.setEnabled(false);
			} else if (useAddressSB.length() > 0
					&& useAddressSB.length() - 1 > 0) {
				useAddressSB.setLength(useAddressSB.length() - 1);
				mTextViewUserAddress.setText(useAddressSB.toString());
			} else {
				// Reached when the summary is shorter than two characters, for example just ","
				// from an empty stored address, or empty while unchecked. Manual entry is forced
				// the same way.
				isUseSameAddress = false;
				checkBoxSelected = isUseSameAddress;
				mCheckBoxSameAddress.setChecked(false);
				mCheckBoxSameAddress.setEnabled(false);
			}

		}

		if (isUseSameAddress) {

			mTextViewUserAddress.setVisibility(View.VISIBLE);

			textViewCountry.setVisibility(View.GONE);
			mEditTextCity.setVisibility(View.GONE);
			mEditTextAddress.setVisibility(View.GONE);
			mEditTextZipCode.setVisibility(View.GONE);
			textViewState.setVisibility(View.GONE);
			mEditTextPhoneNumber.setVisibility(View.GONE);

		} else {

			mTextViewUserAddress.setVisibility(View.GONE);

			textViewCountry.setVisibility(View.VISIBLE);
			textViewState.setVisibility(View.VISIBLE);
			mEditTextCity.setVisibility(View.VISIBLE);
			mEditTextAddress.setVisibility(View.VISIBLE);
			mEditTextZipCode.setVisibility(View.VISIBLE);
			mEditTextPhoneNumber.setVisibility(View.VISIBLE);
		}
	}

	private boolean validate() {
		if (mEditTextSiteName.getText().toString().length() == 0) {
			return false;
		}

		if (selectedProductTypePosition == -1) {
			return false;
		}

		if (mEditTextProductId.getText().toString().length() < 10) {
			return false;
		}

		if (mTimezones != null && mTimezones.size() > 0) {
			if (selectedTimezonePosition == -1) {
				return false;
			}
		}

		if (mCheckBoxSameAddress.isChecked()
				&& selectedCountryPosition == -1) {
			return false;
		}

		if (mCheckBoxSameAddress.isChecked()
				&& mStates != null && mStates.size() > 0) {
		    if (selectedStatePosition == -1) {
                return false;
            }
        }

		if (mCheckBoxSameAddress.isChecked()
				&& mEditTextCity.getText().toString().length() == 0) {
			return false;
		}

		if (mCheckBoxSameAddress.isChecked()
				&& mEditTextAddress.getText().toString().length() == 0) {
			return false;
		}

		return !(mCheckBoxSameAddress.isChecked() && mEditTextZipCode.getText().toString().length() < 4);

	}

	/**
	 * With a null activity nothing is shown, but the caller still counts the failure.
	 */
	private void showErrorToUser(FragmentActivity activity, String title, String message) {
		if (activity == null) {
			return;
		}

		DialogManager.getInstance().showErrorDialog(activity, title, message);

	}

	/**
	 * Checks run in a fixed order, and no further check raises an error once one has failed: site
	 * name, then product type with its equipment id (plus the PIN for a control panel), then time
	 * zone. Field errors appear on the EditText; missing choices appear in an error dialog.
	 */
	private boolean validateData() {

		int errorCount = 0;

		if (mEditTextSiteName != null) {
			if (!isValidTextInput(mEditTextSiteName.getText().toString())) {
				++errorCount;
				mEditTextSiteName.setError(getActivity().getString(R.string.invalid_site_name));
			} else {
				mEditTextSiteName.setError(null, null);
			}
		}

		if (errorCount == 0) {
			if (selectedProductTypePosition == -1) {
				++errorCount;
				showErrorToUser(mWeakThis.get().getActivity(), getString(R.string.choose_product_type), null);
			} else {

				String productTypeText = products
						.get(selectedProductTypePosition);

				// A control panel needs a 4- or 6-character PIN and a 15-character id. IP cameras,
				// NVRs and smart home gateways need 12-character ids.
				if (ProductType.ControlPanel.name().equalsIgnoreCase(productTypeText)) {

					if (!isValidPinCodeInput(mEditTextPinCode.getText().toString())) {
						++errorCount;
						mEditTextPinCode.setError(getString(R.string.pincode_length_limit_error));
					} else {
						mEditTextPinCode.setError(null, null);
					}
					if (mEditTextProductId != null) {
						if (!isValidControlPanelInput(mEditTextProductId.getText().toString())) {
							++errorCount;
							mEditTextProductId.setError(getString(R.string.equipment_digit));
						}
					}

				} else if (ProductType.IPCamera.name().equalsIgnoreCase(productTypeText)) {

					if (mEditTextProductId != null) {
						if (!isValidIPCameraInput(mEditTextProductId.getText().toString())) {
							++errorCount;
							mEditTextProductId.setError(getString(R.string.equipment_digit_12));
						}
					}

				} else if (ProductType.NVR.name().equalsIgnoreCase(productTypeText)) {

					if (mEditTextProductId != null) {
						if (!isValidIPCameraInput(mEditTextProductId.getText().toString())) {
							++errorCount;
							mEditTextProductId.setError(getString(R.string.equipment_digit_12));
						}
					}

				}else if (ProductType.SmarthomeGW.name().equalsIgnoreCase(productTypeText)) {

					if (mEditTextProductId != null) {
						if (!isValidSmartHomeInput(mEditTextProductId.getText().toString())) {
							++errorCount;
							mEditTextProductId.setError(getString(R.string.equipment_digit_12));
						}
					}

				}

			}
		}

		// A time zone must have been picked, even though the picker may hold only names from a
		// partial load.
		if (errorCount == 0 && selectedTimezonePosition == -1) {
			++errorCount;
			showErrorToUser(mWeakThis.get().getActivity(), getString(R.string.choose_time_zone), null);
		}

		if (errorCount != 0) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true at once when the stored address is used. Otherwise every check runs, so all
	 * field errors show together. Country and state problems use dialogs, and a state is required
	 * only when the chosen country has states.
	 */
	private boolean validateUserAddressData() {
		if (mCheckBoxSameAddress.isChecked()) {
			return true;
		}

		int errorCount = 0;

		if (selectedCountryPosition == -1) {
			++errorCount;
			showErrorToUser(getActivity(), getActivity().getString(R.string.please_chose_country), null);
		}

        if (mStates.size() > 0 && selectedStatePosition == -1) {
            ++errorCount;
			showErrorToUser(getActivity(), getActivity().getString(R.string.please_chose_state), null);
		}

		if (mEditTextCity != null) {
			if (!isValidTextInput(mEditTextCity.getText().toString())) {
				++errorCount;
				mEditTextCity.setError(getActivity().getString(R.string.empty_city));
			} else {
				mEditTextCity.setError(null, null);
			}
		}

		if (mEditTextAddress != null) {
			if (!isValidTextInput(mEditTextAddress.getText().toString())) {
				errorCount++;
				mEditTextAddress.setError(getActivity().getString(R.string.empty_address));
			} else {
				mEditTextAddress.setError(null, null);
			}
		}

		if (mEditTextZipCode != null) {
			// Zip code and phone are checked by length only, 1 to 64 characters, like city and
			// address.
			if (!isValidTextInput(mEditTextZipCode.getText().toString())) {
				errorCount++;
				mEditTextZipCode.setError(getActivity().getString(R.string.empty_zipcode));
			} else {
				mEditTextZipCode.setError(null, null);
			}
		}

		if (mEditTextPhoneNumber != null) {
			if (!isValidTextInput(mEditTextPhoneNumber.getText().toString())) {
				errorCount++;
				mEditTextPhoneNumber.setError(getActivity().getString(R.string.empty_phone_number));
			} else {
				mEditTextPhoneNumber.setError(null, null);
			}
		}

		if (errorCount != 0) {
			return false;
		}
		return true;
	}

	/**
	 * Always makes the state field visible. Disabled means gray text and no clicks, so the state
	 * picker cannot open.
	 */
	private void shouldEnableState(boolean enableState) {
		textViewState.setVisibility(View.VISIBLE);
		if (enableState) {
			textViewState.setTextColor(Color.WHITE);
			textViewState.setEnabled(true);
		} else {
			textViewState.setTextColor(Color.GRAY);
			textViewState.setEnabled(false);
		}
	}

	/**
	 * The callback receives the success dialog and 0 after a site is created. When none is set,
	 * confirming that dialog presses back instead.
	 */
	public void setDialogFragmentCallback(
			DialogFragmentCallback dialogFragmentCallback) {
		mDialogFragmentCallback = dialogFragmentCallback;
	}

	/**
	 * Built in a field initializer, so it is set before any watcher or validation method reads it.
	 */
	final WeakReference<CreateNewSiteFragment> mWeakThis = new WeakReference<CreateNewSiteFragment>(this);

	/**
	 * Clears the error while the text changes, then checks for 1 to 64 characters afterwards, so
	 * the error follows each edit.
	 */
	private TextWatcher SiteNameTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			mEditTextSiteName.setError(null, null);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			mEditTextSiteName.setError(null, null);
		}

		@Override
		public void afterTextChanged(Editable s) {
			String str = mEditTextSiteName.getText().toString();
            String errorStr = null;

			if (!isValidTextInput(str)) {
				errorStr = mWeakThis.get().getResources().getString(R.string.invalid_site_name);
			}

			mEditTextSiteName.setError(errorStr);
		}
	};

	/**
	 * Stays silent until a product type is chosen. After that, the required length follows the
	 * type: 15 characters for a control panel, 12 for the other three types in the picker.
	 */
	private TextWatcher prodIdTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			mEditTextProductId.setError(null, null);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			mEditTextProductId.setError(null, null);
		}

		@Override
		public void afterTextChanged(Editable s) {

			if (selectedProductTypePosition == -1 || products == null) {
				return;
			}

			String strProdId = mEditTextProductId.getText().toString();
            String errorStr = null;
			String prodType = products.get(selectedProductTypePosition).toString();

			if (ProductType.ControlPanel.name().equalsIgnoreCase(prodType)) {
				if (!isValidControlPanelInput(strProdId)) {
					errorStr = mWeakThis.get().getResources().getString(R.string.equipment_digit);
				}
				mEditTextProductId.setError(errorStr);

			} else if (ProductType.IPCamera.name().equalsIgnoreCase(prodType)) {
				if (!isValidIPCameraInput(strProdId)) {
					errorStr = mWeakThis.get().getResources().getString(R.string.equipment_digit_12);
				}
				mEditTextProductId.setError(errorStr);
			} else if (ProductType.SmarthomeGW.name().equalsIgnoreCase(prodType)) {
				if (!isValidSmartHomeInput(strProdId)) {
					errorStr = mWeakThis.get().getResources().getString(R.string.equipment_digit_12);
				}
				mEditTextProductId.setError(errorStr);
			} else if (ProductType.AccessControl.name().equalsIgnoreCase(prodType)) {
				if (!isValidAccessControlInput(strProdId)) {
					errorStr = mWeakThis.get().getResources().getString(R.string.equipment_digit);
				}
				mEditTextProductId.setError(errorStr);
			} else if (ProductType.NVR.name().equalsIgnoreCase(prodType)) {
				if (!isValidIPCameraInput(strProdId)) {
					errorStr = mWeakThis.get().getResources().getString(R.string.equipment_digit_12);
				}
				mEditTextProductId.setError(errorStr);
			} else if (ProductType.DOORBELL.name().equalsIgnoreCase(prodType)) {
				if (!isValidIPCameraInput(strProdId)) {
					errorStr = mWeakThis.get().getResources().getString(R.string.equipment_digit_12);
				}
				mEditTextProductId.setError(errorStr);
			}

		}
	};

	/**
	 * Also runs while the PIN field is hidden. Any length other than 4 or 6, including an empty
	 * field, shows the length error.
	 */
	private TextWatcher pinCodeTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			mEditTextPinCode.setError(null, null);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			mEditTextPinCode.setError(null, null);
		}

		@Override
		public void afterTextChanged(Editable s) {
			String strPinCode = mEditTextPinCode.getText().toString();
            String errorStr;

			if (!isValidPinCodeInput(strPinCode)) {
                errorStr = mWeakThis.get().getResources().getString(R.string.pincode_length_limit_error);
				mEditTextPinCode.setError(errorStr);
			} else {
				mEditTextPinCode.setError(null, null);
			}
		}
	};

	/**
	 * Same pattern as the site name watcher, using the empty-city message.
	 */
	private TextWatcher CityTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			mEditTextCity.setError(null, null);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

			mEditTextCity.setError(null, null);
		}

		@Override
		public void afterTextChanged(Editable s) {
			String str = mEditTextCity.getText().toString();
            String errorStr = null;

			if (!isValidTextInput(str)) {
				errorStr = mWeakThis.get().getResources().getString(R.string.empty_city);
			}

			mEditTextCity.setError(errorStr);
		}
	};

	/**
	 * Same pattern for the street address, using the empty-address message.
	 */
	private TextWatcher AddressTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			mEditTextAddress.setError(null, null);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			mEditTextAddress.setError(null, null);
		}

		@Override
		public void afterTextChanged(Editable s) {
			String str = mEditTextAddress.getText().toString();
            String errorStr = null;

			if (!isValidTextInput(str)) {
				errorStr = mWeakThis.get().getResources().getString(R.string.empty_address);
			}

			mEditTextAddress.setError(errorStr);
		}
	};

	/**
	 * Same pattern for the zip code. Like the others it only checks 1 to 64 characters, and it
	 * does not apply the minimum of four that validate uses.
	 */
	private TextWatcher ZipCodeTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			mEditTextZipCode.setError(null, null);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			mEditTextZipCode.setError(null, null);
		}

		@Override
		public void afterTextChanged(Editable s) {
			String str = mEditTextZipCode.getText().toString();
            String errorStr = null;

			if (!isValidTextInput(str)) {
				errorStr = mWeakThis.get().getResources().getString(R.string.empty_zipcode);
			}

			mEditTextZipCode.setError(errorStr);
		}
	};

	/**
	 * Shared by the four icon views. It un-highlights all of them, highlights the tapped one and,
	 * if that view has a tag, stores the matching SiteIcon. The tag text must equal a SiteIcon
	 * constant name exactly, or valueOf throws IllegalArgumentException; a view without a tag
	 * keeps the previous choice.
	 */
	class SiteIconClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {

			ivHome.setColorFilter(mColorWhite);
			ivHouse.setColorFilter(mColorWhite);
			ivOffice.setColorFilter(mColorWhite);
			ivStore.setColorFilter(mColorWhite);

			ivHome.setBackground(null);
			ivHouse.setBackground(null);
			ivOffice.setBackground(null);
			ivStore.setBackground(null);

			ImageView clickedIcon = (ImageView)view;
			clickedIcon.setBackground(bgImage);
			clickedIcon.setColorFilter(colorGreen);

			if(view.getTag() != null) {
				selectedSiteIcon = SiteIcon.valueOf(view.getTag().toString());
			}
		}
	}

}
