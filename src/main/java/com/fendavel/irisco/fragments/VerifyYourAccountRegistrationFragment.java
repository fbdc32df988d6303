/*
 * Shows the address a verification email was sent to, with one button that returns to the launch
 * activity and one that asks for the email again. The address comes from the constructor and is
 * kept across recreation in the saved-state bundle under "email". Resend shows a loading dialog
 * and passes a task to ICAPI.execute. That task first checks the email with the server, then
 * re-submits the pending enrollment held by RegisterModule. On success it overlays a confirmation
 * fragment on the root login layout; on failure it shows an error dialog. Before touching the UI
 * after each network call, it checks that both the fragment and the activity can still take a
 * response.
 */
package com.fendavel.irisco.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.AppLaunchActivity;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.Country;
import com.fendavel.irisco.cloud.model.Enroll;
import com.fendavel.irisco.cloud.response.ResponseJson;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.ResendVerificationEmailFragment;
import com.fendavel.irisco.flows.register.RegisterModule;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

public class VerifyYourAccountRegistrationFragment extends Fragment {

	public static final String TAG = "VerifyYourAccountRegistrationFragment";
	
	private TextView mTextViewEmail;
	private Button mButtonClose;
	private Button mButtonResend;
	/**
	 * Set by the constructor or restored in onCreate; shown in the label and sent in the email
	 * check during resend.
	 */
	private String mEmail;
	private int mLayoutContainerId;

	public VerifyYourAccountRegistrationFragment() {
	}
	public VerifyYourAccountRegistrationFragment(String email) {
		mEmail = email;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the address after recreation, when the no-argument constructor has left it
			// null.
			mEmail = savedInstanceState.getString("email");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("email", mEmail);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_verify_your_account_registration,
				container, false);
		mLayoutContainerId = container.getId();

		TextView textView1 = (TextView) v.findViewById(R.id.textView1VerifyYourAccount);
		TextView textView2 = (TextView) v.findViewById(R.id.textView2VerifyYourAccount);
		TextView textView3 = (TextView) v.findViewById(R.id.textView3VerifyYourAccount);
		TextView textView4 = (TextView) v.findViewById(R.id.textViewVerifyYourAccountdesc);
		TextView textView5 = (TextView) v.findViewById(R.id.textViewVerifyYourAccountdesc2);
		mTextViewEmail = (TextView) v
				.findViewById(R.id.textViewEmailVerifyYourAccount); 
		mButtonClose = (Button) v.findViewById(R.id.buttonCloseVerifyYourAccount);
		mButtonResend = (Button) v.findViewById(R.id.buttonResendVerifyYourAccount);

		Typeface typefaceLatoRegular = ConstantsRisco
				.getTypefaceLatoRegular(getActivity().getAssets());
		Typeface typefaceLatoBold = ConstantsRisco.getTypefaceLatoBold(getActivity()
				.getAssets());

		textView1.setTypeface(typefaceLatoBold);
		textView2.setTypeface(typefaceLatoRegular);
		textView3.setTypeface(typefaceLatoRegular);
		textView4.setTypeface(typefaceLatoRegular);
		mTextViewEmail.setTypeface(typefaceLatoRegular); 
		mButtonClose.setTypeface(typefaceLatoRegular);
		mButtonResend.setTypeface(typefaceLatoRegular);

		android.app.ActionBar actionBar = getActivity().getActionBar();

		// Check if actionBar is not null, then hide it.
		if (actionBar != null) {
			actionBar.hide();
		}

		mTextViewEmail.setText(mEmail);

		// Weak reference to the activity for the close button, which goes back to the launch screen
		final WeakReference<FragmentActivity> weakReferenceActivityGoToLoginDialogFragment = new WeakReference<>(
				getActivity());
		mButtonClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentActivity activity = weakReferenceActivityGoToLoginDialogFragment.get();
				if (activity == null)
					return; 
				// Starts the launch activity and then finishes this one, so the verification
				// screen does not stay beneath it.
				Intent closeEmailFragmentIntent = new Intent(activity, AppLaunchActivity.class);
				startActivity(closeEmailFragmentIntent); 
				activity.finish();
			}
		});
		
		mButtonResend.setOnClickListener(v1 -> {
			resend();
		});

		DesignController design = DesignController.getInstance(getActivity());
		// Styling runs only for a non-default design controller; the highlight colour is applied
		// to the email label and the Resend button only when the colour map has an entry for it.
		if (design != null && !(design instanceof DefaultDesignController)) {
			design.setScreenBackground(v);
			design.setGeneralTextColor(textView1);
			design.setGeneralTextColor(textView2);
			design.setGeneralTextColor(textView3);
			design.setGeneralTextColor(textView4);
			design.setGeneralTextColor(textView5);

			design.styleMainButton(mButtonClose);
			DesignController.setStateListDrawable(mButtonClose,
					"mainButtonHighlightedColor",
					"mainButtonColor", "mainButtonColor");
			ComplexColor color = RGColorMap.getInstance().getColor(
					"highlitedVerificationEmailTextColor");
			if (color != null) {
				mTextViewEmail.setTextColor(color.getHexColor());
				mButtonResend.setTextColor(color.getHexColor());
			}
		}

		return v;
	}
	
	/**
	 * Re-sends the verification by running the email check and then the enrollment again,
	 * reporting the outcome through DialogManager. Both the activity and the fragment are held
	 * weakly, so the task stops quietly if either has been collected.
	 */
	private void resend() {

		final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(
				getActivity());
		final WeakReference<VerifyYourAccountRegistrationFragment> weakFragment = new WeakReference<>(
				VerifyYourAccountRegistrationFragment.this);
		// The loading dialog is dismissed on the paths that report a result.
		DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
		ICAPI.execute(() -> {
			final FragmentActivity activity = weakActivity.get();
			if (activity == null) {
				return;
			}

			final VerifyYourAccountRegistrationFragment fragment = weakFragment.get();
			if (fragment == null) {
				return; // fragment is dead
			}
			RGSystem rgSystem = RGSystem.getInstance();
			RGUser.getInstance();

			// Set when the email check has already reported its own error, so the enrollment is
			// skipped and the error is not reported a second time.
			boolean cancelCurrentSiteImport = false;

			ICAPI icapi = new ICAPI();
			ResponseJson registerCheckEmailResponse = icapi
					.registerCheckEmail(rgSystem.getElasURL(), mEmail);

			// If the fragment or the activity can no longer take a response, the task ends here
			// and nothing more is sent.
			if (ICAPI.canReturnResponseToFragment(weakFragment.get())
					&& ICAPI.canReturnResponseToActivity()) {
				// A 422 response with a non-null error code other than "37" is reported here and
				// stops the flow. A 422 with code "37" or no code falls through to the general
				// error check below.
				if (registerCheckEmailResponse.getStatus() == 422) {
					if (registerCheckEmailResponse.getErrorTextCodeID() != null
							&& !registerCheckEmailResponse.getErrorTextCodeID()
									.equals("37")) {
						DialogManager.getInstance().dismissDialogOnUiThread();
						ICAPI.isError(activity,
								registerCheckEmailResponse.getResponseState(),
								ICAPI.getErrors(registerCheckEmailResponse
										.getResponseState()));
						cancelCurrentSiteImport = true;
					}
				}

			} else
				return;
			// The enrollment is re-submitted only when the check-email response passes this error
			// check as well.
			if (!cancelCurrentSiteImport && !ICAPI.isError(activity,
					registerCheckEmailResponse.getResponseState(),
					registerCheckEmailResponse.getErrorText())) {
				RegisterModule registerModule = RegisterModule
						.getInstance(activity);
				Enroll enroll = registerModule.getEnrollToSubmit();
				com.fendavel.irisco.cloud.response.Enroll enrollToResendVerification = icapi
						.registerEnroll(activity,
								rgSystem.getElasURL(),
								enroll);
				if (!ICAPI.isError(activity, enrollToResendVerification
						.getResponseState())) {
					// The site icon is saved only for a positive site id, keyed by the
					// enrollment's username.
					int siteID = enrollToResendVerification.getSiteId();
					if (siteID > 0) {
						String userGuid = enroll.getUseranme();
						CommonUtils.getInstance().saveSiteIcon(siteID,
								enroll.getSiteIcon(), userGuid);
					}
				}
				// Checked again because the enrollment call took time, and the screen may have
				// gone away in the meantime.
				if (ICAPI.canReturnResponseToFragment(weakFragment.get())
						&& ICAPI.canReturnResponseToActivity()) {
					DialogManager.getInstance().dismissDialogOnUiThread();
					if (!ICAPI.isError(activity, enrollToResendVerification.getResponseState(),
							enrollToResendVerification.getErrorText())) {
						FragmentManager rootFragmentManager = activity
								.getSupportFragmentManager();
						ResendVerificationEmailFragment resendFragment = new ResendVerificationEmailFragment();
						FragmentTransaction rootFragmentTransaction = rootFragmentManager
								.beginTransaction();
						// The confirmation is added over the root login layout rather than
						// replacing it. commitAllowingStateLoss lets the commit go through even
						// after the activity state has been saved.
						rootFragmentTransaction.add(
								R.id.relativeLayoutRootLogin, resendFragment,
								null);
						rootFragmentTransaction.addToBackStack(null);
						rootFragmentTransaction.commitAllowingStateLoss();
					} else {
						// Any create result other than 18 shows the server's error text as is.
						if (enrollToResendVerification.getCreateResult() != 18) {
							DialogManager.getInstance().showErrorDialog(activity,
									enrollToResendVerification.getErrorText(),
									null);
						} else {
							// 18: parallel import limitation for the user's country
							int countryId = enroll.userContactDetails.getCountryId();
							String countryName = "";
							// Looks up the name for the enrollment's country id; if no country
							// matches, the message gets an empty name, and if several match, the
							// last one wins.
							for (Country c : registerModule.getCountries()) {
								if (c.getId() == countryId) {
									countryName = c.getName();
								}
							}
							String message = String.format(
									activity.getString(R.string.Parallel_Import_Limitations_Message),
									countryName);
							DialogManager.getInstance().showErrorDialog(activity,
									message, null);
						}
					}
				} else {
					return; // activity is finished. Can not return data
							// to closed fragment or activity.
				}
			}

		});
	}
}
