/*
 * Shows a site's address details (name, street, city, zip code, phone, country, state and time
 * zone) for editing, and also lets the user pick the site's icon or resign from the site. On
 * resume, site details are fetched on a worker task. Their callback starts the country, time zone
 * and state loads, and each load's callback sets its own flag, so whichever finishes last posts
 * populateFields to the UI thread. Server lists (mCountries, mTimezones, mStates) are mirrored
 * into name lists that back three option pickers, and siteUpdate maps the chosen picker positions
 * back to ids. Inputs are locked when the user is not grand master or the subscription state is
 * blocked. Resigning deletes the site, reloads the site list and then logs out or goes back
 * through removeSite.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.SpinnerAdapterVerifyYourDetails;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.Country;
import com.fendavel.irisco.cloud.model.Location;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.cloud.model.SiteDetails;
import com.fendavel.irisco.cloud.model.SiteIcon;
import com.fendavel.irisco.cloud.model.Timezone;
import com.fendavel.irisco.cloud.response.BasicAccess;
import com.fendavel.irisco.cloud.response.CountryIndex;
import com.fendavel.irisco.cloud.response.ResponseJson;
import com.fendavel.irisco.cloud.response.SiteGetDetails;
import com.fendavel.irisco.cloud.response.SiteLogin;
import com.fendavel.irisco.cloud.response.StateIndex;
import com.fendavel.irisco.cloud.response.TimezoneIndex;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogUI;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionState;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.views.ListenerEditText;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SiteAddressFragment extends Fragment {

	/**
	 * Bundle key under which onSaveInstanceState stores mSite and onCreateView reads it back after
	 * recreation.
	 */
	private static final String SITE = "site";
	private static final String TAG = SiteAddressFragment.class.getSimpleName();

	private InputMethodManager mImm;

	private TextView textViewCountry;
	private TextView textViewState;
	private TextView textViewTimezone;
	TextView tvResignForm;

	private ListenerEditText mEditTextSiteName;
	private ListenerEditText mEditTextAddress;
	private ListenerEditText mEditTextCity;
	private ListenerEditText mEditTextZipCode;
	private ListenerEditText mEditTextPhone;
	private ImageButton mImageButtonEdit;
	private ImageButton mImageButtonX;

	private TextView mTextViewLabelTop;
	private TextView mTextChosseIcon;
	private View mRoot;
	private int mColorDisabled;
	private int mColorWhite;

	/**
	 * Display names of mTimezones in the same order, backing the time zone picker, so one picker
	 * position indexes both lists; selectedTimezonePosition stays -1 until a zone is picked or
	 * matched in populateFields.
	 */
	private ArrayList<String> timezones = new ArrayList<>();
	private int selectedTimezonePosition = -1;
	private MyOptionsPickerView timezonePicker;

	/**
	 * Country names in mCountries order, so selectedCountryPosition (-1 for none) picks the
	 * Country whose id siteUpdate sends.
	 */
	private ArrayList<String> countries = new ArrayList<>();
	private int selectedCountryPosition = -1;
	private MyOptionsPickerView countryPicker;

	/**
	 * Picker-backed copy of mStates, refreshed only by populateStates; siteUpdate reads the state
	 * name from this list at selectedStatePosition, which is -1 when none is chosen.
	 */
	private ArrayList<String> states = new ArrayList<>();
	private int selectedStatePosition = -1;
	private MyOptionsPickerView statePicker;
	private SpinnerAdapterVerifyYourDetails mAdapterStates;
	private TextWatcherImpl siteNameTextWatcherImpl;
	private TextWatcherImpl addressTextWatcherImpl;
	private TextWatcherImpl cityTextWatcherImpl;
	private TextWatcherImpl phoneTextWatcherImpl;
	private TextWatcherImpl zipCodeTextWatcherImpl;
	private ImageView ivHome;
	private ImageView ivHouse;
	private ImageView ivOffice;
	private ImageView ivStore;

	Site mSite;
	private int colorGreen;
	/**
	 * A single drawable reused as the highlight circle behind the chosen icon; the selection code
	 * clears the other icons' backgrounds before assigning it, so one icon holds it at a time.
	 */
	private Drawable bgImage;
	/**
	 * Set from the tapped icon's tag; when the view is built, the highlighted icon comes from the
	 * value stored in CommonUtils instead.
	 */
	private SiteIcon selectedSiteIcon = SiteIcon.HOME;
	SiteIconClickListener siteIconClickListener = new SiteIconClickListener();

	/**
	 * Used when a caller creates the screen for a known site. When the system recreates the
	 * fragment it uses the no-argument constructor, so mSite stays null until onCreateView
	 * restores it from the saved bundle.
	 */
	public SiteAddressFragment(Site site) {
		mSite = site;
	}

	/**
	 * Completion callback for the background loads; the implementations here post any view work
	 * with runOnUiThread instead of touching views directly.
	 */
	private interface iDoneLoading {
		void doneLoading();
	}

	/**
	 * One callback per load. Each one sets its mDownloaded flag and then asks canPopulateFields,
	 * so the load that completes last is the one that fills the screen.
	 */
	private iDoneLoading doneSiteDetails;
	private iDoneLoading doneTimeZone;
	private iDoneLoading doneCountry;
	private iDoneLoading doneStates;

	SiteGetDetails mSiteDetails;
	private ArrayList<Country> mCountries;
	private Country mCountry;
	private ArrayList<String> mStates;
	private ArrayList<Timezone> mTimezones;
	/**
	 * Completion flags for the four loads; onCreate resets them to false, and canPopulateFields
	 * needs all four to be true.
	 */
	private boolean mDownloadedTimeZone;
	private boolean mDownloadedCountry;
	private boolean mDownloadedStates;
	private boolean mDownloadedSiteDetails;
	/**
	 * PIN passed to the site authentication call, read by authenticateSite only when mSiteLogin
	 * has expired.
	 */
	private String mPinCode;
	/**
	 * Optional site session supplied by the caller. When it is set, its session id replaces the
	 * user's session in the details and update requests, and authenticateSite renews it once it
	 * expires.
	 */
	SiteLogin mSiteLogin;
	public SiteAddressFragment() {
		// empty ctor
	}

	public void setPinCode(String pinCode) {
		mPinCode = pinCode;
	}

	public void setSiteLogin(SiteLogin siteLogin) {
		mSiteLogin = siteLogin;
	}

	/**
	 * Removes focus from the five text fields and closes all three pickers. The pickers are
	 * dereferenced without null checks, so this may only run after onCreateView has created them.
	 */
	private void clearUIFocus() {
		if (mEditTextSiteName != null) {
			mEditTextSiteName.clearFocus();
		}
		if (mEditTextAddress != null) {
			mEditTextAddress.clearFocus();
		}
		if (mEditTextCity != null) {
			mEditTextCity.clearFocus();
		}
		if (mEditTextZipCode != null) {
			mEditTextZipCode.clearFocus();
		}
		if (mEditTextPhone != null) {
			mEditTextPhone.clearFocus();
		}

		timezonePicker.dismiss();
		countryPicker.dismiss();
		statePicker.dismiss();
	}

	private ListenerEditText.KeyImeChange mKeyImeChangeListener = (v, keyEvent) -> {
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            clearUIFocus();
        }
    };

	/**
	 * Greys out and disables every input and the four icons when the subscription state is one of
	 * the four states that mustToSubscribe also tests. Missing billing data leaves the screen as
	 * it is, and any exception is printed rather than thrown. It never enables anything, so it can
	 * only tighten what the grand-master check has already set.
	 */
	private void allignToSubscription() {
		try {
			if (mSite == null) {
				return;
			}
			if (mSite.getSiteBillingDetails() == null) {
				return;
			}
			if (mSite.getSiteBillingDetails().getBasicAccess() == null) {
				return;
			}

			BasicAccess BasicAccess = mSite.getSiteBillingDetails().getBasicAccess();
			if (BasicAccess.getSiteSubscriptionState() == SubscriptionState.OwnerHasToPay.getKey()
					|| BasicAccess.getSiteSubscriptionState() == SubscriptionState.Expired.getKey()
					|| BasicAccess.getSiteSubscriptionState() == SubscriptionState.Canceled.getKey()
					|| BasicAccess.getSiteSubscriptionState() == SubscriptionState.SubscriptionTierInsufficient
					.getKey()) {
				enableFields(false);
				ivHome.setColorFilter(mColorDisabled);
				ivHouse.setColorFilter(mColorDisabled);
				ivOffice.setColorFilter(mColorDisabled);
				ivStore.setColorFilter(mColorDisabled);
				ivHome.setEnabled(false);
				ivHouse.setEnabled(false);
				ivOffice.setEnabled(false);
				ivStore.setEnabled(false);
				mTextChosseIcon.setTextColor(mColorDisabled);
				mTextChosseIcon.setEnabled(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The views are looked up first because every later step in this method (fonts, colors,
		// listeners and pickers) dereferences them.
		mRoot = inflater.inflate(R.layout.fragment_site_address, container, false);

		mImageButtonX = mRoot.findViewById(R.id.imageButtonXSiteAddress);
		mTextViewLabelTop = mRoot.findViewById(R.id.textViewLabelSiteAddress);
		mImageButtonEdit = mRoot.findViewById(R.id.imageButtonEditSiteAddress);
		mTextChosseIcon = mRoot.findViewById(R.id.text_choose_icon);

		mEditTextSiteName = mRoot.findViewById(R.id.editTextSiteNameSiteAddress);
		mEditTextAddress = mRoot.findViewById(R.id.editTextStreetAddressSiteAddress);
		mEditTextCity = mRoot.findViewById(R.id.editTextCitySiteAddress);
		mEditTextZipCode = mRoot.findViewById(R.id.editTextZipCodeSiteAddress);
		mEditTextPhone = mRoot.findViewById(R.id.editTextPhoneNumberSiteAddress);

		// Default enabled and disabled text colors; a non-default design may later replace
		// mColorWhite with its general font color.
		mColorWhite = ContextCompat.getColor(getContext(), R.color.white);
		mColorDisabled = ContextCompat.getColor(getContext(), R.color.grey_151_151_151);

		textViewTimezone = mRoot.findViewById(R.id.text_view_time_zone);
		textViewCountry = mRoot.findViewById(R.id.text_view_country);
		textViewState = mRoot.findViewById(R.id.text_view_state);
		tvResignForm = mRoot.findViewById(R.id.text_resign_site);
		// ORs in the underline flag and keeps the existing paint flags, so the resign text keeps
		// its other styling.
		tvResignForm.setPaintFlags(tvResignForm.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		Typeface tfSemibold = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
		Typeface tfBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());

		mTextViewLabelTop.setTypeface(tfBold);
		mEditTextSiteName.setTypeface(tfSemibold);
		mEditTextAddress.setTypeface(tfSemibold);
		mEditTextCity.setTypeface(tfSemibold);
		mEditTextZipCode.setTypeface(tfSemibold);
		mEditTextPhone.setTypeface(tfSemibold);
		textViewTimezone.setTypeface(tfSemibold);
		textViewCountry.setTypeface(tfSemibold);
		textViewState.setTypeface(tfSemibold);

		ivHome = mRoot.findViewById(R.id.iv_home);
		ivHouse = mRoot.findViewById(R.id.iv_house);
		ivOffice = mRoot.findViewById(R.id.iv_office);
		ivStore = mRoot.findViewById(R.id.iv_store);
		ivHome.setOnClickListener(siteIconClickListener);
		ivHouse.setOnClickListener(siteIconClickListener);
		ivOffice.setOnClickListener(siteIconClickListener);
		ivStore.setOnClickListener(siteIconClickListener);
		colorGreen = ContextCompat.getColor(getContext(),R.color.green);
		bgImage = getActivity().getDrawable(R.drawable.round_circular_bg);
		ActionBar actionBar = getActivity().getActionBar();

		if (null != actionBar) {
			actionBar.hide();
		}
		// After recreation the site comes from the saved bundle, which replaces the null left by
		// the no-argument constructor.
		if (savedInstanceState != null) {
			mSite = savedInstanceState.getParcelable(SITE);
		}

		WeakReference<FragmentActivity> wActivity = new WeakReference<>(getActivity());

		// The close button drops field focus, closes the pickers and hides the keyboard before
		// going back. The activity is held weakly, so the listener does not keep a destroyed
		// activity reachable.
		mImageButtonX.setOnClickListener(view -> {
			clearUIFocus();
			mImageButtonX.requestFocus();
			mImm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			FragmentActivity activity = wActivity.get();
			if (activity == null) {
				return;
			}
			activity.onBackPressed();
		});

		// The fields are disabled only while applyEdit runs. applyEdit shows a confirmation dialog
		// and returns at once, so enableFields(true) runs immediately afterwards and also makes
		// the edit button visible again.
		mImageButtonEdit.setOnClickListener(view -> {
			clearUIFocus();
			mImageButtonEdit.requestFocus();
			enableFields(false);
			mImm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			applyEdit();
			enableFields(true);
		});

		// Users who are not grand master get read-only fields and no edit button; GONE here
		// overrides the INVISIBLE set by enableFields(false).
		if (mSite != null && !mSite.isUserGrandMaster()) {
			enableFields(false);
			mImageButtonEdit.setVisibility(View.GONE);
		}

		DesignController designController = DesignController
				.getInstance(getActivity());

		// Theme colors are applied only with a non-default design controller; with the default
		// one, the layout's own colors stay in place.
		if (designController != null && !(designController instanceof DefaultDesignController)) {

			DesignController.setColor((ViewGroup) mRoot.findViewById(R.id.relativeLayoutHeaderSiteAddress),
					"navigationBarColor");
			designController.setScreenBackground(mRoot);

			DesignController.setColor(mImageButtonX.getDrawable(),"navigationBarIconColor",-1);
			DesignController.setColor(mImageButtonEdit.getDrawable(),
					"checkImageBackgroundColor",-1);

			ComplexColor navigationColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
			ComplexColor generalColor = RGColorMap.getInstance().getColor("generalFontColor");

			if (navigationColor != null) {
				mTextViewLabelTop.setTextColor(navigationColor.getHexColor());
			}

			if (generalColor != null) {
				mColorWhite = generalColor.getHexColor();
			}
			
			designController.setGeneralTextColor(textViewCountry);
			designController.setGeneralTextColor(textViewState);
			designController.setGeneralTextColor(textViewTimezone);

			designController.setIconColor(textViewCountry.getBackground());
			designController.setIconColor(textViewState.getBackground());
			designController.setIconColor(textViewTimezone.getBackground());

			for (Drawable d : textViewCountry.getCompoundDrawables()) {
				designController.setIconColor(d);
			}
			for (Drawable d : textViewState.getCompoundDrawables()) {
				designController.setIconColor(d);
			}
			for (Drawable d : textViewTimezone.getCompoundDrawables()) {
				designController.setIconColor(d);
			}

			designController.styleEditText(mEditTextZipCode);
			designController.styleEditText(mEditTextPhone);
			designController.styleEditText(mEditTextCity);
			designController.styleEditText(mEditTextAddress);
			designController.styleEditText(mEditTextSiteName);
			
			// -1 stands for an unset color. Without an icon color, the selection color falls back
			// to the green resource. Otherwise it takes the check image background color, and the
			// highlight circle is tinted with the menu selection color using SRC_IN, or left
			// untinted when that color is missing. Opaque white is also -1 as an int, so a white
			// icon color takes the fallback branch.
			colorGreen = DesignController.getColor("iconColor", -1);
			if (colorGreen == -1) {
				colorGreen = ContextCompat.getColor(getContext(),R.color.green);
			} else {
				colorGreen = DesignController.getColor(
						"checkImageBackgroundColor", -1);
				ComplexColor menuColor = RGColorMap.getInstance().getColor(
						"menuScreenSelectedBackgroundColor");
				if (menuColor != null) {
					int color = menuColor.getHexColor();
					bgImage.setColorFilter(color,PorterDuff.Mode.SRC_IN);
				} else {
					bgImage.clearColorFilter();
				}
			}
		}
		// Home is highlighted by default. With a known site, the highlight moves to the icon
		// stored for that site id. If the stored value matches none of the four icons, all of them
		// stay cleared after resetIcon.
		ivHome.setBackground(bgImage);
		ivHome.setColorFilter(colorGreen);

		if (mSite != null) {
			resetIcon();
			if (CommonUtils.getInstance().getSiteIcon(mSite.getId()).equals(SiteIcon.HOME)) {
				ivHome.setBackground(bgImage);
				ivHome.setColorFilter(colorGreen);
			} else if (CommonUtils.getInstance().getSiteIcon(mSite.getId()).equals(SiteIcon.HOUSE)) {
				ivHouse.setBackground(bgImage);
				ivHouse.setColorFilter(colorGreen);
			} else if (CommonUtils.getInstance().getSiteIcon(mSite.getId()).equals(SiteIcon.OFFICE)) {
				ivOffice.setBackground(bgImage);
				ivOffice.setColorFilter(colorGreen);
			} else if (CommonUtils.getInstance().getSiteIcon(mSite.getId()).equals(SiteIcon.STORE)) {
				ivStore.setBackground(bgImage);
				ivStore.setColorFilter(colorGreen);
			}
		}

		// Each watcher clears the error on its own field once that field holds text;
		// populateFields attaches them only after it has filled the fields.
		siteNameTextWatcherImpl = new TextWatcherImpl(new WeakReference<>(mEditTextSiteName));
		addressTextWatcherImpl = new TextWatcherImpl(new WeakReference<>(mEditTextAddress));
		cityTextWatcherImpl = new TextWatcherImpl(new WeakReference<>(mEditTextCity));
		phoneTextWatcherImpl = new TextWatcherImpl(new WeakReference<>(mEditTextPhone));
		zipCodeTextWatcherImpl = new TextWatcherImpl(new WeakReference<>(mEditTextZipCode));

		// country
		countryPicker = new MyOptionsPickerView<>(getContext(), tfSemibold);
		// The picker starts with whatever is in countries (empty at first); populateCountries
		// refills the list and calls setPicker again.
		countryPicker.setPicker(countries);
		countryPicker.setTitle(getString(R.string.choose_country));
		// The label stays grey until a country is chosen or loaded; the listener and
		// populateCountries switch it to mColorWhite.
		textViewCountry.setTextColor(mColorDisabled);
		// 设置是否循环滚动
		countryPicker.setCyclic(false);
		countryPicker.setSelectOptions(0);
		// 点击确定
		countryPicker.setOnoptionsSelectListener((options1, option2, options3) -> {
            // The chosen position indexes countries and mCountries alike. With no current country,
            // the first loaded country becomes mCountry and states are not reloaded. Position 0
            // only rebuilds the state picker from the states already held. For any other position,
            // states are fetched only when its id differs from mCountry's, and populateStates is
            // then posted to the UI thread.
            selectedCountryPosition = options1;
            textViewCountry.setText(String.valueOf(countries.get(options1)));
            textViewCountry.setTextColor(mColorWhite);
            textViewCountry.setError(null);
            if (mCountry == null) {
                // set default
                mCountry = mCountries
                        .get(0);
            } else {
                if (options1 == 0) {
                    populateStates();
                    return;
                }
                if (mCountries.get(options1).getId() != mCountry.getId()) {
                    mCountry = mCountries.get(options1);
                    loadStates(mCountry.getId(), () -> {
                        getActivity().runOnUiThread(SiteAddressFragment.this::populateStates);
                    });
                }
            }
        });

		textViewCountry.setOnClickListener(v -> countryPicker.show());

		statePicker = new MyOptionsPickerView<>(getContext(),
				tfSemibold);
		statePicker.setPicker(states);
		statePicker.setTitle(getString(R.string.choose_state));
		statePicker.setCyclic(false);
		statePicker.setSelectOptions(0);
		statePicker.setOnoptionsSelectListener((options1, option2, options3) -> {
            // Stores the chosen position, shows the state name and clears any error that validate
            // put on the label.
            selectedStatePosition = options1;
            textViewState.setText(String.valueOf(states.get(options1)));
            textViewState.setError(null);
        });

		textViewState.setOnClickListener(v -> statePicker.show());

		// Builds names from whatever time zones are held when the view is created;
		// populateTimeZone clears and refills this list once the load has finished.
		for (int i = 0; i < mTimezones.size(); i++) {
			timezones.add(mTimezones.get(i).getName());
		}

		timezonePicker = new MyOptionsPickerView<>(
				getContext(), tfSemibold);
		timezonePicker.setPicker(timezones);
		textViewTimezone.setTextColor(mColorDisabled);
		timezonePicker.setTitle(getString(R.string.choose_time_zone));
		timezonePicker.setCyclic(false);
		timezonePicker.setSelectOptions(0);
		timezonePicker.setOnoptionsSelectListener((options1, option2, options3) -> {
            // The position is kept so that siteUpdate can send the matching Timezone id from
            // mTimezones.
            selectedTimezonePosition = options1;
            textViewTimezone.setTextColor(mColorWhite);
            textViewTimezone.setText(String.valueOf(timezones
                    .get(selectedTimezonePosition)));
        });

		textViewTimezone.setOnClickListener(v -> timezonePicker.show());

		WeakReference<SiteAddressFragment> wf = new WeakReference<>(this);
		// The root has to be focusable and focused in touch mode so that its key listener receives
		// the back key.
		mRoot.setFocusableInTouchMode(true);
		mRoot.requestFocus();
		// On release of the back key, an open picker is closed and the key is consumed. Otherwise
		// the listener returns false, so the activity handles back as usual. The fragment is held
		// weakly so the listener does not keep it reachable.
		mRoot.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    SiteAddressFragment listener = wf.get();
                    if (listener == null) {
                        return false;
                    }
                    if (listener.hasPickerFocus()) {
                        listener.clearUIFocus();
                        return true;
                    }
                }
            }
            return false;
        });

		tvResignForm.setOnClickListener(v -> didSelectResignFromSite());

		// Runs last so that a blocked subscription overrides the enabled states and icon colors
		// set above.
		allignToSubscription();
		return mRoot;
	}

	/**
	 * Returns all four icons to the plain color with no highlight; callers then highlight the one
	 * that applies.
	 */
	private void resetIcon() {
		ivHome.setColorFilter(mColorWhite);
		ivHouse.setColorFilter(mColorWhite);
		ivOffice.setColorFilter(mColorWhite);
		ivStore.setColorFilter(mColorWhite);
		ivHome.setBackground(null);
		ivHouse.setBackground(null);
		ivOffice.setBackground(null);
		ivStore.setBackground(null);
	}


	/**
	 * Builds the confirmation text for leaving the site. A blocked subscription gives one message.
	 * Otherwise the loaded details choose between non-grand-master, no company (company id 0),
	 * proprietor company and other company. If the details are not loaded and the subscription is
	 * not blocked, the message stays empty. Yes dismisses and calls siteDelete; No and X only
	 * dismiss.
	 */
	private void didSelectResignFromSite()
	{
		String siteName = mSite.getName();
		String questionString = "";
		boolean sameStatus = false;

		if (mSite != null && mSite.getSiteBillingDetails() != null && mSite.getSiteBillingDetails().getBasicAccess() != null) {
			BasicAccess BasicAccess = mSite.getSiteBillingDetails().getBasicAccess();
			if (BasicAccess.getSiteSubscriptionState() == SubscriptionState.OwnerHasToPay.getKey()
					|| BasicAccess.getSiteSubscriptionState() == SubscriptionState.Expired.getKey()
					|| BasicAccess.getSiteSubscriptionState() == SubscriptionState.Canceled.getKey()
					|| BasicAccess.getSiteSubscriptionState() == SubscriptionState.SubscriptionTierInsufficient
					.getKey()) {
				// The site name is wrapped in double quotes before it is formatted into the
				// message.
				questionString = String.format(getResources().getString(R.string.are_u_sure_that_u_want_resigh_from_site), "\"" + siteName + "\"");
				sameStatus = true;
			}
		}
		if (!sameStatus) {
			if (mSiteDetails != null) {
				if (!mSiteDetails.isUserGrandMaster()) {
					questionString = String.format(getResources().getString(R.string.resign_non_grand_master_site), "\"" + siteName + "\"");
				}
				else {
					if (mSiteDetails.getCompanyId() == 0) {
						questionString = String.format(getResources().getString(R.string.resign_floating_site), "\"" + siteName + "\"");
					}
					else {
						boolean isProprietor = (mSiteDetails.getCompany()).isProprietor();
						if (isProprietor) {
							questionString = String.format(getResources().getString(R.string.resign_proprotory_site), "\"" + siteName + "\"");
						}
						else {
							questionString = String.format(getResources().getString(R.string.resign_non_proprotory_site), "\"" + siteName + "\"");
						}
					}
				}
			}
		}

		FragmentActivity activity = getActivity();
		LayoutInflater li = activity.getLayoutInflater();
		View dialogContent = li.inflate(R.layout.dialog_delete_site, null, false);

		final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
		builder.setView(dialogContent);
		final android.app.AlertDialog dialog = builder.create();
		Window window = dialog.getWindow();
		if (window != null)	{
			// A transparent window background lets the inflated layout's own shape show;
			// setCancelable(false) means only the three buttons close the dialog.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		dialog.setCancelable(false);

		Button yesButton = dialogContent.findViewById(R.id.buttonPositiveDialogMissingAnother);
		Button noButton = dialogContent.findViewById(R.id.buttonNegativeDialogMissingAnother);
		TextView txtMsg = dialogContent.findViewById(R.id.textViewMessageDialogMissingAnother);
		ImageView xImageView = dialogContent.findViewById(R.id.buttonXDialog);

		ConstantsRisco.getTypefaceLatoBold(activity.getAssets());
		Typeface tfSemibold = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

		yesButton.setTypeface(tfSemibold);
		txtMsg.setTypeface(tfSemibold);

		DesignController designController = DesignController.getInstance(activity);
		if (designController != null && !(designController instanceof DefaultDesignController)) {
			designController.setScreenBackground(dialogContent);
			designController.styleMainButton(yesButton);
			designController.setGeneralTextColor(txtMsg);
			int mainColor = DesignController.getColor(
					"mainButtonColor", -1);
			noButton.setTextColor(mainColor);

		}

		txtMsg.setText(questionString);

		String strYes = getResources().getString(R.string.yes);
		yesButton.setText(strYes);

		// The button listeners reach the dialog through a weak reference, and a dialog that is
		// already gone is ignored.
		WeakReference<AlertDialog> wDialog = new WeakReference<>(dialog);
		yesButton.setOnClickListener(view -> {
			AlertDialog d = wDialog.get();
			if (d == null) {
				return;
			}
			d.dismiss();
			siteDelete();
		});
		noButton.setOnClickListener(view -> {
			AlertDialog d = wDialog.get();
			if (d == null) {
				return;
			}
			d.dismiss();
		});
		xImageView.setOnClickListener(view -> {
			AlertDialog d = wDialog.get();
			if (d == null) {
				return;
			}
			d.dismiss();
		});
		dialog.show();
	}

	/**
	 * Runs after siteDelete has reloaded the site list. With no sites left on MainScreen, the user
	 * is logged out. Otherwise, if the deleted site is the user's current site, the stored site
	 * id, both site sessions and the local list entry are cleared, and the screen goes back.
	 */
	private void removeSite() {
		WeakReference<FragmentActivity> wActivity = new WeakReference<>(getActivity());
		FragmentActivity activity = wActivity.get();
		RGUser rgUser = RGUser.getInstance();
		RGSystem rgSystem = RGSystem.getInstance();
		ArrayList<Site> sites = rgSystem.getArraySites();

		boolean fromMainScreen = (sites == null || 0 == sites.size()) && activity instanceof MainScreen;

		if (fromMainScreen) {
			((MainScreen) activity).logout();
		}
		else
		{
			String selectedSiteId = null;
			if (rgUser != null) {
				// The stored selection is a string, so the numeric site id is turned into a string
				// and compared case-insensitively.
				selectedSiteId = rgUser.getICAPISiteId(rgUser.getUserName());
			}
			if (selectedSiteId != null
					&& String.valueOf(mSite.getId()).equalsIgnoreCase(selectedSiteId)) {
				rgUser.setICAPISiteId(null, RGUser.getInstance().getUserName());
				rgSystem.logoutSite();
				rgUser.logoutSite();
				sites.remove(mSite);
			}
			activity.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keyboard manager used by the close and edit buttons to hide the soft keyboard.
		mImm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		WeakReference<SiteAddressFragment> wThis = new WeakReference<>(this);
		WeakReference<FragmentActivity> wActivity = new WeakReference<>(getActivity());

		// all of the site details
		doneSiteDetails = () -> {

			// Runs when the details request ends. It starts the country and time zone loads, and
			// the state load for the site's country. Without a location, or with country id -1,
			// states count as loaded. The check at the end usually fails because the other loads
			// have only just started, and the last of them then fills the fields.
			if (mustToSubscribe()) {
				return;
			}
			mDownloadedSiteDetails = true;

			// asynchronous - load all possible data
			loadCountries(doneCountry);
			loadTimezones(doneTimeZone);
			Location location = mSiteDetails.getLocation();
			if (location == null || location.getCountryId() == -1) {
				mDownloadedStates = true;
			} else {
				loadStates(mSiteDetails.getLocation().getCountryId(), doneStates);
			}

			// now we can fill the details
			if (canPopulateFields()) {
				if (wThis.get() == null) {
					return;
				}
				if (wActivity.get() == null) {
					return;
				}

				wActivity.get().runOnUiThread(() -> populateFields(mSiteDetails));
			}
		};

		doneTimeZone = () -> {
			// Marks time zones as loaded. The fields are filled here only if every other load has
			// also finished and both the fragment and the activity still exist.
			mDownloadedTimeZone = true;
			if (mustToSubscribe()) {
				return;
			}
			if (canPopulateFields()) {
				if (wThis.get() == null) {
					return;
				}
				if (wActivity.get() == null) {
					return;
				}

				wActivity.get().runOnUiThread(() -> wThis.get().populateFields(mSiteDetails));
			}
		};

		doneCountry = () -> {
			// Same pattern as the time zone callback, for the country load.
			mDownloadedCountry = true;
			if (mustToSubscribe()) {
				return;
			}
			if (canPopulateFields()) {
				if (wThis.get() == null) {
					return;
				}
				if (wActivity.get() == null) {
					return;
				}

				wActivity.get().runOnUiThread(() -> wThis.get().populateFields(mSiteDetails));
			}
		};

		doneStates = new iDoneLoading() {

			@Override
			public void doneLoading() {
				// canPopulateFields already rejects blocked subscriptions, so this callback has no
				// separate mustToSubscribe check.
				mDownloadedStates = true;
				if (!canPopulateFields()) {
					return;
				}
				if (wThis.get() == null) {
					return;
				}

				if (wActivity.get() == null) {
					return;
				}

				wActivity.get().runOnUiThread(() -> wThis.get().populateFields(mSiteDetails));
			}
		};

		// The lists are created here, before onCreateView reads mTimezones, and the loaders append
		// to them later.
		mCountries = new ArrayList<>();
		mStates = new ArrayList<>();
		mTimezones = new ArrayList<>();

		mDownloadedCountry = false;
		mDownloadedSiteDetails = false;
		mDownloadedStates = false;
		mDownloadedTimeZone = false;
	}

	/**
	 * Hides and locks the action bar and locks the drawer closed while this screen shows; onPause
	 * unlocks both. Site details are requested at most once per fragment. The flag is set to true
	 * after the first resume whether or not the request has returned, and a blocked subscription
	 * skips the request.
	 */
	@Override
	public void onResume() {
		super.onResume();
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		if (getActivity() instanceof MainScreen) {
			((MainScreen) getActivity()).actionBarHide();
			((MainScreen) getActivity()).actionBarLock(true);
			((MainScreen) getActivity()).setDrawerLock(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		} else {
			ActionBar actionBar = activity.getActionBar();
			if (null != actionBar) {
				actionBar.hide();
			}
		}
		if (!mustToSubscribe()) {
			if (!mDownloadedSiteDetails) {
				loadSiteDetails(doneSiteDetails);
			}
		}
		mDownloadedSiteDetails = true;
	}

	/**
	 * Reverses the action bar and drawer locks set in onResume when the activity is a MainScreen.
	 */
	@Override
	public void onPause() {
		super.onPause();
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		if (getActivity() instanceof MainScreen) {
			((MainScreen) getActivity()).actionBarLock(false);
			((MainScreen) getActivity()).setDrawerLock(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
	}

	/**
	 * Only the site is saved. The loaded lists are not saved, and onCreate starts them empty
	 * again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(SITE, mSite);
	}

	/**
	 * True only when all four loads have finished and the subscription is not in a blocked state.
	 */
	private boolean canPopulateFields() {
		return mDownloadedCountry && mDownloadedSiteDetails
				&& mDownloadedStates && mDownloadedTimeZone
				&& !mustToSubscribe();
	}

	/**
	 * Switches every input together with its text color; the edit button is visible only in the
	 * enabled state.
	 */
	private void enableFields(boolean enabled) {
		textViewCountry.setEnabled(enabled);
		textViewState.setEnabled(enabled);
		textViewTimezone.setEnabled(enabled);
		mEditTextSiteName.setEnabled(enabled);
		mEditTextAddress.setEnabled(enabled);
		mEditTextCity.setEnabled(enabled);
		mEditTextZipCode.setEnabled(enabled);
		mEditTextPhone.setEnabled(enabled);
		if (enabled) {
			mEditTextSiteName.setTextColor(mColorWhite);
			mEditTextAddress.setTextColor(mColorWhite);
			mEditTextCity.setTextColor(mColorWhite);
			textViewState.setTextColor(mColorWhite);
			textViewCountry.setTextColor(mColorWhite);
			textViewTimezone.setTextColor(mColorWhite);
			mEditTextZipCode.setTextColor(mColorWhite);
			mEditTextPhone.setTextColor(mColorWhite);
			mImageButtonEdit.setVisibility(View.VISIBLE);
		} else {
			mEditTextSiteName.setTextColor(mColorDisabled);
			mEditTextAddress.setTextColor(mColorDisabled);
			mEditTextCity.setTextColor(mColorDisabled);
			textViewState.setTextColor(mColorDisabled);
			textViewCountry.setTextColor(mColorDisabled);
			textViewTimezone.setTextColor(mColorDisabled);
			mEditTextZipCode.setTextColor(mColorDisabled);
			mEditTextPhone.setTextColor(mColorDisabled);
			mImageButtonEdit.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Validation runs before the confirmation so that errors show without a dialog. siteUpdate
	 * runs only when the dialog callback reports button index 0.
	 */
	private void applyEdit() {
		if (!validate()) {
			return;
		}
		DialogUI
				.dialogTwoButtons(
						getActivity(),
						null,
						getString(R.string.save_changes_confirmation),
						(dialog1, which) -> {
                            dialog1.dismiss();
                            if (which == 0) {
                                siteUpdate();
                            }
                        })
				.show();
	}

	/**
	 * On a worker task, authenticates the user and deletes the site. It uses the site's own
	 * session when the site carries one and the user session otherwise. It then reloads all sites
	 * into RGSystem, so removeSite sees the list without the deleted site. After each network call
	 * it checks that the fragment and the activity can still take the result.
	 */
	private void siteDelete() {
		final WeakReference<FragmentActivity> wActivity = new WeakReference<>(
				getActivity());
		DialogManager.getInstance().showLoadingDialog(getActivity(),
				getString(R.string.loading));
		WeakReference<Fragment> wf = new WeakReference<>(this);
		ICAPI.execute(() -> {
            Fragment fragment = wf.get();
            if (fragment == null) {
                return;
            }
            RGSystem system = RGSystem.getInstance();
            RGUser user = RGUser.getInstance();
            ICAPI icapi = new ICAPI();

            if (!(ICAPI.canReturnResponseToFragment(wf.get()) && ICAPI
                    .canReturnResponseToActivity())) {
                return;
            }

            // A failed user authentication closes the loader and ends the deletion.
            if (!icapi.authenticateApi(getActivity(), user.getUserName(), user
                    .getPassword())) {
                DialogManager.getInstance().dismissDialogOnUiThread();
                return;
            }

            String sessionId = null;
            SiteLogin SiteLogin = mSite.getSiteLogin();
            // if we have a site login, we should use the current
            // session id for it
            if (SiteLogin == null) {
                sessionId = user.getICAPISessionId(user.getUserName());
            } else {
                sessionId = SiteLogin.getSessionId();
            }

            ResponseJson response = icapi.siteDelete(system.getElasURL(),
                    user.getAuthorizationTokenType(user.getUserName()),
                    user.getAuthorizationToken(user.getUserName()), sessionId,
                    mSite.getId());

            if (!(ICAPI.canReturnResponseToFragment(wf.get()) && ICAPI
                    .canReturnResponseToActivity())) {
                return;
            }

            Activity waActivity = wActivity.get();
            // An error response ends the task here; isError gets the activity so that it can
            // report the error.
            if (ICAPI.isError(waActivity, response.getResponseState())) {
                return;
            }

            FragmentActivity activity = wActivity.get();
            if (activity == null) {
                return;
            }

            if (!(ICAPI.canReturnResponseToFragment(wf.get()) && ICAPI
                    .canReturnResponseToActivity())) {
                return;
            }

            // A failed reload is printed, and removeSite then still runs, using the site list held
            // before the deletion.
            try {
                system.setArraySites(icapi.siteGetAll(system.getElasURL(),
                        user.getAuthorizationTokenType(user.getUserName()),
                        user.getAuthorizationToken(user.getUserName())).getSites());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The loader is closed on the UI thread just before removeSite, which may log out or
            // go back.
            activity.runOnUiThread(() -> {
                FragmentActivity waActivity1 = wActivity.get();
                if (waActivity1 == null) {
                    return;
                }
                DialogManager.getInstance().dismissDialog();
                removeSite();
            });
        });

	}

	/**
	 * Builds SiteDetails from the fields and picker positions and validates again. The update
	 * stops with no request if no country or time zone position is set; validate does not flag a
	 * missing time zone when no zones were loaded. State is sent only when one is chosen. The
	 * request runs on a worker task after user and site authentication, and on success a dialog
	 * reports it and its positive button goes back.
	 */
	private void siteUpdate() {
		if (!validate()) {
			return;
		}
		RGSystem.getInstance().getUserInfo();
		SiteDetails siteDetails = new SiteDetails();
		siteDetails.setSiteName(mEditTextSiteName.getText().toString());
		if (selectedCountryPosition == -1) {
			return;
		}
		if (selectedTimezonePosition == -1) {
			return;
		}
		siteDetails.setCountryId(mCountries.get(selectedCountryPosition).getId());
		if (selectedStatePosition != -1) {
			siteDetails.setState(states.get(selectedStatePosition));
		}

		siteDetails.setCity(mEditTextCity.getText().toString());
		siteDetails.setAddress(mEditTextAddress.getText().toString());
		siteDetails.setZipCode(mEditTextZipCode.getText().toString());
		siteDetails.setTimeZoneId(mTimezones.get(selectedTimezonePosition)
				.getId());
		siteDetails.setPhone(mEditTextPhone.getText().toString());

		DialogManager.getInstance().showLoadingDialog(getActivity(),
				getString(R.string.loading));

		WeakReference<SiteAddressFragment> wThis = new WeakReference<>(this);
		WeakReference<FragmentActivity> wActivity = new WeakReference<>(getActivity());
		ICAPI.execute(new Runnable() {

			@Override
			public void run() {
				SiteAddressFragment fragment = wThis.get();
				if (fragment == null) {
					return;
				}
				RGSystem system = RGSystem.getInstance();
				RGUser user = RGUser.getInstance();
				ICAPI icapi = new ICAPI();

				if (!(ICAPI.canReturnResponseToFragment(wThis.get()) && ICAPI
						.canReturnResponseToActivity())) {
					return;
				}

				if (!icapi.authenticateApi(getActivity(), user.getUserName(),
						user.getPassword())) {
					DialogManager.getInstance().dismissDialogOnUiThread();
					return;
				}

				if (!fragment.authenticateSite(wActivity.get())) {
					return;
				}

				// The caller-supplied site session takes precedence over the user's stored
				// session.
				String sessionId = user.getICAPISessionId(user.getUserName());
				if (mSiteLogin != null) {
					sessionId = mSiteLogin.getSessionId();
				}
				ResponseJson response = icapi.siteUpdateDetails(
						system.getElasURL(),
						user.getAuthorizationTokenType(user.getUserName()),
						user.getAuthorizationToken(user.getUserName()),
						sessionId,
						String.valueOf(mSite.getId()), siteDetails);

				if (!(ICAPI.canReturnResponseToFragment(wThis.get()) && ICAPI
						.canReturnResponseToActivity())) {
					return;
				}

				Activity waActivity = wActivity.get();
				if (ICAPI.isError(waActivity, response.getResponseState(),
						ICAPI.getErrors(response.getResponseState()))) {
					return;
				}

				// The loader is closed before the success dialog is posted to the UI thread.
				DialogManager.getInstance().dismissDialogOnUiThread();

				FragmentActivity activity = wActivity.get();
				if (activity == null) {
					return;
				}

				if (!(ICAPI.canReturnResponseToFragment(wThis.get()) && ICAPI
						.canReturnResponseToActivity())) {
					return;
				}

				activity.runOnUiThread(() -> {
                    RiscoAlertDialog dialog = new RiscoAlertDialog(
                            activity, getResources().getString(R.string.site_updated_successfully),
                            null, getString(R.string.ok), true);

                    dialog.setErrorImageResourceId(R.drawable.house_checkmark);
                    dialog.setTitleFont(R.dimen.large_text_size);
                    dialog.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {

                        @Override
                        public void onPositiveButtonPressed() {
                            activity.onBackPressed();
                        }

                        @Override
                        public void onNegativeButtonPressed() {
                        }
                    });
                    dialog.show();
                });
			}
		});
	}

	/**
	 * Shows the loader, then on a worker task authenticates the user and the site and fetches the
	 * details into mSiteDetails. With a blocked subscription the callback is called at once
	 * without any request, and that callback returns straight away for the same reason. A response
	 * error is reported but the callback still runs; populateFields closes the loader later.
	 */
	private void loadSiteDetails(final iDoneLoading doneLoading) {
		DialogManager.getInstance().showLoadingDialog(getActivity(),
				getString(R.string.loading));
		WeakReference<SiteAddressFragment> wThis = new WeakReference<>(this);
		WeakReference<FragmentActivity> wActivity = new WeakReference<>(getActivity());
		ICAPI.execute(() -> {
            SiteAddressFragment fragment = wThis.get();
            if (fragment == null) {
                return;
            }

            FragmentActivity activity = wActivity.get();
            if (activity == null) {
                return;
            }

            if (mustToSubscribe()) {
                if (doneLoading != null) {
                    doneLoading.doneLoading();
                }
                return;
            }
            ICAPI icapi = new ICAPI();
            RGSystem system = RGSystem.getInstance();
            RGUser user = RGUser.getInstance();

            if (!(ICAPI.canReturnResponseToFragment(wThis.get()) && ICAPI
                    .canReturnResponseToActivity())) {
                return;
            }

            // A failed authentication closes the loader, which not every failure replaces with
            // its error.
            if (!icapi.authenticateApi(activity, user.getUserName(), user
                    .getPassword())) {
                DialogManager.getInstance().dismissDialogLoading();
                return;
            }

            if (!fragment.authenticateSite(activity)) {
                DialogManager.getInstance().dismissDialogLoading();
                return;
            }

            String sessionId = user.getICAPISessionId(user.getUserName());

            if (mSiteLogin != null) {
                sessionId = mSiteLogin.getSessionId();
            }
            // mSiteDetails is replaced even when the response carries an error, and the callback
            // then reads its location.
            mSiteDetails = icapi.siteGetDetails(system.getElasURL(),
                    user.getAuthorizationTokenType(user.getUserName()), user
                            .getAuthorizationToken(user.getUserName()),
                    sessionId,
                    String.valueOf(mSite.getId()));

            if (!(ICAPI.canReturnResponseToFragment(wThis.get()) && ICAPI
                    .canReturnResponseToActivity())) {
                return;
            }

            Activity waActivity = wActivity.get();
            // an error is reported, loading still continues
            ICAPI.isError(waActivity, mSiteDetails.getResponseState());

            if (doneLoading != null) {
                doneLoading.doneLoading();
            }
        });
	}

	/**
	 * True when the site's subscription state is OwnerHasToPay, Expired, Canceled or
	 * SubscriptionTierInsufficient. A missing site or missing billing data, or any exception,
	 * counts as not blocked.
	 */
	private boolean mustToSubscribe() {
		try {
			if (mSite == null) {
				return false;
			}
			if (mSite.getSiteBillingDetails() == null) {
				return false;
			}
			if (mSite.getSiteBillingDetails().getBasicAccess() == null) {
				return false;
			}

			BasicAccess BasicAccess = mSite.getSiteBillingDetails().getBasicAccess();
			return BasicAccess.getSiteSubscriptionState() == SubscriptionState.OwnerHasToPay
					.getKey()
					|| BasicAccess.getSiteSubscriptionState() == SubscriptionState.Expired
					.getKey()
					|| BasicAccess.getSiteSubscriptionState() == SubscriptionState.Canceled
					.getKey()
					|| BasicAccess.getSiteSubscriptionState() == SubscriptionState.SubscriptionTierInsufficient
					.getKey();

		} catch (Exception e) {
			e.printStackTrace();
			return false;			
		}
	}

	/**
	 * Pages through the country index on an async task, appending to mCountries until it holds
	 * totalRows entries or a page reports an error; in either case the callback runs.
	 */
	private void loadCountries(final iDoneLoading doneLoading) {
		WeakReference<SiteAddressFragment> wThis = new WeakReference<>(this);
		ICAPI.executeAsync(new Runnable() {

			@Override
			public void run() {
				SiteAddressFragment fragment = wThis.get();
				if (fragment == null) {
					return;
				}
				RGSystem system = RGSystem.getInstance();
				ICAPI icapi = new ICAPI();
				int pageSize = 500;
				int pageIndex = 0;

				CountryIndex response = icapi.countryIndex(system.getElasURL(),
						pageSize,
						pageIndex * pageSize);

				boolean error = ICAPI.isError(null, response.getResponseState(),
						response.getErrorText());

				// The first request passes (500, 0). For the next pages the first argument is
				// (pageIndex + 1) * pageSize and the second is pageIndex * pageSize. With
				// totalRows 1200, the loop appends the first 500 rows and then asks with (1000,
				// 500).
				while (!error && response.getTotalRows() > mCountries.size()) {
					mCountries.addAll(response
							.getArrayCountries());

					if (response.getTotalRows() <= mCountries.size()) {
						break;
					}
					pageIndex++;

					response = icapi.countryIndex(system.getElasURL(),
							(pageIndex + 1) * pageSize,
							pageIndex * pageSize);

					error = ICAPI.isError(null, response.getResponseState(),
							response.getErrorText());
				}

				if (doneLoading != null) {
					doneLoading.doneLoading();
				}
			}
		});
	}

	/**
	 * Uses the same paging as loadCountries, filling mTimezones and then always calling the
	 * callback.
	 */
	private void loadTimezones(final iDoneLoading doneLoading) {
		WeakReference<SiteAddressFragment> wThis = new WeakReference<>(this);
		ICAPI.executeAsync(() -> {
            SiteAddressFragment fragment = wThis.get();
            if (fragment == null) {
                return;
            }
            RGSystem system = RGSystem.getInstance();
            ICAPI icapi = new ICAPI();
            int pageSize = 500;
            int pageIndex = 0;

            TimezoneIndex response = icapi.timezoneIndex(system.getElasURL(),
                    pageSize,
                    pageIndex * pageSize);

            boolean error = ICAPI.isError(null, response.getResponseState(),
                    response.getErrorText());

            while (!error && response.getTotalRows() > mTimezones.size()) {
                mTimezones.addAll(response
                        .getTimezones());

                if (response.getTotalRows() <= mTimezones.size()) {
                    break;
                }
                pageIndex++;

                response = icapi.timezoneIndex(system.getElasURL(),
                        (pageIndex + 1) * pageSize,
                        pageIndex * pageSize);

                error = ICAPI.isError(null, response.getResponseState(),
                        response.getErrorText());
            }

            if (doneLoading != null) {
                doneLoading.doneLoading();
            }
        });
	}

	/**
	 * Clears the states and the state selection at once, then fetches the states of countryId on a
	 * worker task. When that task runs off the UI thread, the refill is queued before the callback
	 * queues its own UI work, so populateStates and populateFields see the new list. If the
	 * activity is gone, the refill is skipped but the callback still runs.
	 */
	private void loadStates(final int countryId, final iDoneLoading doneLoading) {
		mStates.clear();
		selectedStatePosition = -1;
		WeakReference<SiteAddressFragment> wThis = new WeakReference<>(this);
		WeakReference<Activity> wa = new WeakReference<>(getActivity());
		ICAPI.execute(() -> {
            SiteAddressFragment fragment = wThis.get();
            if (fragment == null) {
                return;
            }
            RGSystem system = RGSystem.getInstance();
            ICAPI icapi = new ICAPI();

            StateIndex response = icapi.stateIndex(system.getElasURL(), countryId);

            // The list is refilled on the UI thread, so a reply for an earlier country cannot mix
            // into the list of a later one. On an error the list stays empty, and the callback
            // still runs.
            final boolean isError = ICAPI.isError(null, response.getResponseState(), response.getErrorText());
            Activity activity = wa.get();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    mStates.clear();
                    if (!isError) {
                        mStates.addAll(response.getStates());
                    }
                });
            }

            if (doneLoading != null) {
                doneLoading.doneLoading();
            }
        });
	}

	/**
	 * Fills the screen once all loads are done. It first rebuilds the three picker lists, then
	 * fills the text fields from the site and its location, then matches the site's state by name
	 * and its time zone by id. Missing location values show as empty text. It closes the loader
	 * and attaches the text watchers last, after setText, so filling the fields does not fire
	 * them.
	 */
	final void populateFields(SiteGetDetails siteDetails) {
		if (siteDetails == null) {
			return;
		}

		populateTimeZone();
		populateCountries();
		populateStates();

		mEditTextSiteName.setText(mSite.getName());
		StringBuilder address = new StringBuilder();
		if (siteDetails.getLocation() != null
				&& siteDetails.getLocation().getAddress1() != null) {
			address.append(siteDetails.getLocation().getAddress1());
		}
		if (siteDetails.getLocation() != null
				&& siteDetails.getLocation().getAddress2() != null) {
			address.append("\n");
			address.append(siteDetails.getLocation().getAddress2());
		}
		mEditTextAddress.setText(address.toString());
		if (siteDetails.getLocation() != null) {
			mEditTextCity.setText(siteDetails.getLocation().getTown() == null ? ""
					: siteDetails.getLocation().getTown());
		} else {
			mEditTextCity.setText("");
		}
		if (siteDetails.getLocation() != null) {
			mEditTextZipCode.setText(siteDetails.getLocation().getZip() == null ? ""
					: siteDetails.getLocation().getZip());
		} else {
			mEditTextZipCode.setText("");
		}
		if (siteDetails.getLocation() != null && siteDetails.getLocation().getPhones() != null) {
			// Only the first phone number is shown. An empty list gives empty text, and a null
			// list leaves the field unchanged.
			mEditTextPhone
					.setText(siteDetails.getLocation().getPhones().size() > 0 ? siteDetails
							.getLocation().getPhones().get(0) : "");
		}

		if (siteDetails.getLocation() != null) {
			// Replaces the first-entry selection made by populateStates with the site's own state
			// when its name is in the list; indexOf gives -1 otherwise.
			selectedStatePosition = states.indexOf(siteDetails
					.getLocation().getState());
		}
		if (selectedStatePosition != -1) {
			statePicker
					.setSelectOptions(selectedStatePosition);
			if (siteDetails.getLocation() != null) {
				textViewState
						.setText(siteDetails.getLocation().getState());
			}
		}

		int timezoneId = siteDetails.getTimeZoneId();
		int index = -1;
		// Linear search by id. With zone ids 3, 7 and 9 and site zone 7, index becomes 1, and the
		// picker and the label move to the second name.
		for (int i = 0; i < mTimezones.size(); i++) {
			if (mTimezones.get(i).getId() == timezoneId) {
				index = i;
				break;
			}
		}

		if (index != -1) {
			selectedTimezonePosition = index;
			timezonePicker.setSelectOptions(index);
			if (selectedTimezonePosition < timezones.size()) {
				textViewTimezone.setText(timezones
						.get(selectedTimezonePosition));
			}
		}
		// The loader opened by loadSiteDetails is closed here, once the fields are filled.
		DialogManager.getInstance().dismissDialog();

		if (mEditTextSiteName != null) {
			// Each watcher is removed before it is added, so repeated calls of populateFields
			// leave one copy per field.
			mEditTextSiteName.removeTextChangedListener(siteNameTextWatcherImpl);
			mEditTextSiteName.addTextChangedListener(siteNameTextWatcherImpl);
		}
		if (mEditTextAddress != null) {
			mEditTextAddress.removeTextChangedListener(addressTextWatcherImpl);
			mEditTextAddress.addTextChangedListener(addressTextWatcherImpl);
		}
		if (mEditTextCity != null) {
			mEditTextCity.removeTextChangedListener(cityTextWatcherImpl);
			mEditTextCity.addTextChangedListener(cityTextWatcherImpl);
		}
		if (mEditTextPhone != null) {
			mEditTextPhone.removeTextChangedListener(phoneTextWatcherImpl);
			mEditTextPhone.addTextChangedListener(phoneTextWatcherImpl);
		}
		if (mEditTextZipCode != null) {
			mEditTextZipCode.removeTextChangedListener(zipCodeTextWatcherImpl);
			mEditTextZipCode.addTextChangedListener(zipCodeTextWatcherImpl);
		}

	}

	/**
	 * Copies mStates into the picker list and selects the first state, or shows the placeholder
	 * label with no selection when the list is empty. White text is applied only while the label
	 * is enabled, so a locked screen keeps its grey.
	 */
	private void populateStates() {
		states.clear();
		states.addAll(mStates);
		statePicker.setPicker(states);
		if (mStates.size() > 0) {
			selectedStatePosition = 0;
			textViewState.setText(states.get(0));
			if (textViewState.isEnabled()) {
				textViewState.setTextColor(mColorWhite);
			}
			statePicker.setSelectOptions(0);
		} else {
			selectedStatePosition = -1;
			textViewState.setText(R.string.state_province);
			textViewState.setTextColor(mColorDisabled);
		}
	}

	private void populateCountries() {
		countries.clear();

		// The site's country code is compared case-insensitively with each country's alpha-2,
		// alpha-3 and numeric codes, and the first match becomes mCountry. Without a match,
		// mCountry keeps its earlier value, which may be null.
		String defCountry = null;
		if (mSiteDetails != null && mSiteDetails.getLocation() != null) {
			defCountry = mSiteDetails.getLocation().getCountryCode();
		}
		// if we have a default country, find it and set is as the selected
		// country
		int size = mCountries.size();
		for (int i = 0; i < size; i++) {
			Country country = mCountries.get(i);
			if (defCountry != null
					&& (defCountry.equalsIgnoreCase(country.getIsoAlpha2())
							|| defCountry.equalsIgnoreCase(country
							.getIsoAlpha3()) || defCountry
							.equalsIgnoreCase(country.getIsoNumeric()))) {
				mCountry = country;
				break;
			}
		}

		int count = 0;
		if (mCountries != null) {
			count = mCountries.size();
		}
		// Names are added in mCountries order, so picker positions and list indexes agree.
		for (int i = 0; i < count; i++) {
			countries.add(mCountries.get(i).getName());
		}

		countryPicker.setPicker(countries);
		if (mCountry != null) {
			// The position is looked up by object identity in mCountries, so mCountry has to be
			// one of its entries for the label to update.
			selectedCountryPosition = mCountries.indexOf(mCountry);
			if (selectedCountryPosition != -1) {
				textViewCountry.setText(countries
						.get(selectedCountryPosition));
				countryPicker.setSelectOptions(selectedCountryPosition);
			}
		}
		if (textViewCountry.isEnabled() && countries.size() > 0) {
			textViewCountry.setTextColor(mColorWhite);
		}
	}

	/**
	 * Rebuilds the time zone names from mTimezones; populateFields handles the selection.
	 */
	private void populateTimeZone() {
		timezones.clear();
		int size = mTimezones.size();
		for (int i = 0; i < size; i++) {
			timezones.add(mTimezones.get(i).getName());
		}
		timezonePicker.setPicker(timezones);
		if (textViewTimezone.isEnabled() && timezones.size() > 0) {
			textViewTimezone.setTextColor(mColorWhite);
		}
	}

	/**
	 * Counts failures instead of stopping at the first one, so every empty field shows its error
	 * at once. A missing time zone is counted but puts no error on the label. A state is required
	 * only when its label is visible and states were loaded. Empty means length zero, so text made
	 * only of spaces passes.
	 */
	private boolean validate() {
		int errCount = 0;

		// check for emptiness
		if (mEditTextSiteName.getText().toString().length() == 0) {
			mEditTextSiteName.setError(getString(R.string.invalid_site_name));
			errCount++;
		}

		if (mTimezones != null && mTimezones.size() > 0) {
			if (selectedTimezonePosition == -1) {
				errCount++;
			}
		}

		if (selectedCountryPosition < 0) {
			textViewCountry.setError(getString(R.string.please_chose_country));
			errCount++;
		}

		if (textViewState.getVisibility() == View.VISIBLE) {
			if (mStates != null && mStates.size() > 0) {
				if (selectedStatePosition == -1) {
					textViewState.setError(getString(R.string.please_chose_state));
					errCount++;

				}
			}

		}

		if (mEditTextCity.getText().toString().length() == 0) {
			mEditTextCity.setError(getString(R.string.empty_city));
			errCount++;
		}
		if (mEditTextAddress.getText().toString().length() == 0) {
			mEditTextAddress.setError(getString(R.string.empty_address));
			errCount++;
		}
		if (mEditTextZipCode.getText().toString().length() == 0) {
			mEditTextZipCode.setError(getString(R.string.empty_zipcode));
			errCount++;
		}
		if (mEditTextPhone.getText().toString().length() == 0) {
			mEditTextPhone.setError(getString(R.string.empty_phone_number));
			errCount++;
		}

		return errCount == 0;
	}

	/**
	 * Without a caller-supplied site session, the site is authenticated through ICAPI for the
	 * current user. With one, it is reused until its expiry time, read in the given pattern, has
	 * passed; then it is renewed with the site id and mPinCode. A failed renewal closes the
	 * loader, shows the server's error on the UI thread (or a connection error when nothing came
	 * back) and returns false.
	 */
	final boolean authenticateSite(FragmentActivity activity) {
		if (activity == null) {
			return false;
		}

		// the site login can come from two places
		// 1. the one set through setSiteLogin
		if (mSiteLogin == null) {
			// 2. directly from the api
			ICAPI icapi = new ICAPI();
			RGUser user = RGUser.getInstance();
			if (!icapi.authenticateSite(activity,
					user.getUserName())) {
				return false;
			} else {
				return true;
			}
		}

		WeakReference<FragmentActivity> wActivity = new WeakReference<>(
				activity);
		if (ICAPI.isExpired(mSiteLogin.getExpiresAt(),
				"yyyy-MM-dd'T'HH:mm:ss")) {
			ICAPI icapi = new ICAPI();

			RGUser rgUser = RGUser.getInstance();
			mSiteLogin = icapi.authenticateSite(null,
					rgUser.getUserName(),
					String.valueOf(mSite.getId()), mPinCode);
			if (mSiteLogin == null || ICAPI
					.isError(null, mSiteLogin.getResponseState(), null, false)) {
				// give error to screen
				String error = activity.getString(R.string.connection_error);
				if (mSiteLogin != null) {
					error = ICAPI.getErrors(mSiteLogin.getResponseState());
				}
				String error2 = error;
				activity.runOnUiThread(() -> {
                    FragmentActivity activity1 = wActivity.get();
                    if (activity1 == null) {
                        return;
                    }
                    DialogManager.getInstance().dismissDialog();
                    DialogManager.getInstance().showErrorDialog(
                            activity1, error2,
                            activity1.getString(R.string.error));
                });
				return false;
			}
		}
		// we should have a site login by now
		return true;
	}

	/**
	 * The back-key listener uses this to decide whether back only closes a picker.
	 */
	private boolean hasPickerFocus() {
		return timezonePicker.isShowing() || countryPicker.isShowing()
				|| statePicker.isShowing();
	}

	/**
	 * Clears the inline error of one field once it holds text; an empty field keeps its error. The
	 * field is held weakly, so the watcher does not keep the view reachable.
	 */
	private class TextWatcherImpl implements TextWatcher {

		private WeakReference<ListenerEditText> wEditText;
		TextWatcherImpl(WeakReference<ListenerEditText> wEditText) {
			this.wEditText = wEditText;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		@Override
		public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			if (editable.toString().isEmpty()) {
				return;
			}
			if (wEditText != null) {
				ListenerEditText editText = wEditText.get();
				if (editText != null) {
					editText.setError(null, null);
				}
			}
		}
	}

	/**
	 * The tapped icon's tag has to be one of the SiteIcon constant names, since valueOf throws on
	 * any other text. A tap moves the highlight to that icon and saves the choice for this site
	 * and user right away, apart from the edit and save flow.
	 */
	class SiteIconClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			selectedSiteIcon = SiteIcon.valueOf(v.getTag().toString());
			ivHome.setColorFilter(mColorWhite);
			ivHouse.setColorFilter(mColorWhite);
			ivOffice.setColorFilter(mColorWhite);
			ivStore.setColorFilter(mColorWhite);
			ivHome.setBackground(null);
			ivHouse.setBackground(null);
			ivOffice.setBackground(null);
			ivStore.setBackground(null);

			ImageView iv = (ImageView) v;
			iv.setBackground(bgImage);
			iv.setColorFilter(colorGreen);

			String username = RGUser.getInstance().getUserName();
			CommonUtils.getInstance().saveSiteIcon(mSite.getId(),selectedSiteIcon,username);

		}
	}

}
