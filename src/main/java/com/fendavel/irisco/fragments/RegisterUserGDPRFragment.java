/*
 * Shows the registration step where the user accepts the terms and chooses yes or no for marketing
 * information, with three texts whose <ct>…</ct> marked runs become coloured links. onCreate reads
 * the invitation id, enroll, invitation info and user info from the arguments. onCreateView
 * inflates and styles the views and wires the links, the radio pair and the buttons. Next runs
 * isDataEnteredValid; if it passes, userRegistration writes the consent onto RegisterModule's
 * enroll and passes all four values on through navNext. Two helpers run network calls through
 * ICAPI.execute and reach the fragment through mWeakThis.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.Enroll;
import com.fendavel.irisco.cloud.model.LocationPerson;
import com.fendavel.irisco.cloud.model.LocationUser;
import com.fendavel.irisco.cloud.model.PersonInfoViewModel;
import com.fendavel.irisco.cloud.model.UserInfo;
import com.fendavel.irisco.cloud.response.ResponseJson;
import com.fendavel.irisco.cloud.response.UserInvitationInfo;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.flows.register.RegisterModule;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

public class RegisterUserGDPRFragment extends Fragment {

    public static final String TAG = "RegisterUserGDPRFragment";

    private ImageButton mButtonBack;
    private ImageView mImageViewLoading;
    private View mRootView;

    /**
     * Next needs one of these checked; the state of the no button becomes the marketing consent
     * flag in userRegistration.
     */
    private RadioButton yesGDPRRadioButton;
    private RadioButton noGDPRRadioButton;

    private Button buttonNextGDPR;

    /**
     * Cleared by the positive-button listener below once its dialog has been dismissed.
     */
    private RiscoAlertDialog registrationEnswerDialog ;


    /**
     * These three and userData come from the arguments and are put back, under the same keys, into
     * the bundle for the next step; gatherUserData swaps mEnrollToSubmit for the module's enroll
     * first.
     */
    private String mInvitationIdentifier;
    private Enroll mEnrollToSubmit;
    private UserInvitationInfo mUserInvitationInfo;

    private UserInfo userData;

    private RegisterModule mRegisterModule;

    /**
     * Positive press dismisses the dialog and drops the reference; negative press does nothing.
     */
    private RiscoAlertDialog.OnButtonPressedListener mButtonPressedListener = new RiscoAlertDialog.OnButtonPressedListener() {
        @Override
        public void onPositiveButtonPressed() {
            registrationEnswerDialog.dismiss();
            registrationEnswerDialog = null;
        }

        @Override
        public void onNegativeButtonPressed() {

        }
    };


    /**
     * Lets the back button and background runnables reach the fragment without holding it
     * strongly; each returns early once the reference is cleared.
     */
    final WeakReference<RegisterUserGDPRFragment> mWeakThis = new WeakReference<>(this);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments all four fields stay null and are passed on as null by
        // bundleRegisterData.
        if (getArguments() != null) {
            mInvitationIdentifier = getArguments().getString("invitationIdentifier");
            mEnrollToSubmit = getArguments().getParcelable(Enroll.TAG);
            mUserInvitationInfo = getArguments().getParcelable(UserInvitationInfo.TAG);
            userData  = getArguments().getParcelable("USER_INFO_PARCABLE");
        }

        // Closes any dialog left open by the previous step before this screen is built.
        if (DialogManager.getInstance() != null) {
            DialogManager.getInstance().dismissDialogOnUiThread();
        }

        // The module both moves the flow on in userRegistration and supplies the enroll that
        // gatherUserData edits.
        mRegisterModule = RegisterModule.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_register_gdpr, container, false);


        mButtonBack = (ImageButton) mRootView.findViewById(R.id.imageButtonBackGDPR);
        mImageViewLoading = (ImageView) mRootView.findViewById(R.id.imageViewLoadingGDPR);
        ProgressBar progressBar = (ProgressBar) mRootView.findViewById(R.id.progressBarGDPR);
        TextView mTextViewSeePrivacyPolicy = (TextView) mRootView.findViewById(R.id.see_our_privacy_policy_text_view);
        TextView mTextViewIstructions = (TextView) mRootView.findViewById(R.id.read_instruction_part1);
        TextView mTextViewAtAnyTimeYouWill = (TextView) mRootView.findViewById(R.id.textViewAtAnyTimeYouWill);

        CheckBox checkBoxIstructions =(CheckBox) mRootView.findViewById(R.id.check_box_read_instruction_part0)  ;
        yesGDPRRadioButton =(RadioButton) mRootView.findViewById(R.id.radio_button_yes);
        noGDPRRadioButton =(RadioButton) mRootView.findViewById(R.id.radio_button_no);

        // Both buttons share the same listener logic, so any change rechecks whether Next should
        // be enabled.
        yesGDPRRadioButton.setOnCheckedChangeListener(new ChangeListenerImpl());
        noGDPRRadioButton.setOnCheckedChangeListener(new ChangeListenerImpl());

        buttonNextGDPR = (Button)  mRootView.findViewById(R.id.buttonNextGDPR);

        // Next starts enabled before any choice is made, so the click handler must check the radio
        // buttons itself.
        toggleButtonUI(true);
        
        buttonNextGDPR.setOnClickListener((view) -> {
            // When validation fails, this branch adds only the no-choice message; the
            // unchecked-checkbox message is already shown inside isDataEnteredValid.
            if (isDataEnteredValid()){
                userRegistration();
            } else {

                if (!yesGDPRRadioButton.isChecked() && !noGDPRRadioButton.isChecked()) {
                    DialogManager.getInstance().showErrorDialog(getActivity(), getString(R.string.please_select_one_radio_button), getString(R.string.alerts));
                } else {
                    CheckBox checkBoxIstructions1 =(CheckBox) mRootView.findViewById(R.id.check_box_read_instruction_part0)  ;
                    boolean checked1 = checkBoxIstructions1.isChecked();
                    if (!checked1){
                    // isDataEnteredValid has already shown the accept-terms message.
                    }
                }

            }

        });


        // Link colour for all three texts; stays this blue unless a non-default design controller
        // supplies "iconColor".
        final int color = ResourcesCompat.getColor(getResources(), R.color.blue_81_164_207, getActivity().getTheme());
        DesignController designController = DesignController.getInstance(getActivity());
        int color6 = color;


        // The default design controller keeps the layout's styling; any other one restyles
        // background, button, texts, progress views and checkbox.
        if (designController != null &&
                !(designController instanceof DefaultDesignController)) {
            color6 = DesignController.getColor("iconColor", color);
            designController.setScreenBackground(mRootView);
            designController.styleMainButton(buttonNextGDPR);


            designController.setGeneralTextColor(mTextViewSeePrivacyPolicy);
            designController.setGeneralTextColor(mTextViewIstructions );
            designController.setGeneralTextColor(mTextViewAtAnyTimeYouWill);
            designController.styleProgressBar(progressBar, "mainButtonColor");
            designController.styleProgressBar(mImageViewLoading);
            designController.styleCheckBox(checkBoxIstructions);

            // The tint covers only the enabled state; with no mapped colour the tints are cleared
            // instead.
            ComplexColor checkImageBgColor = RGColorMap.getInstance().getColor("checkImageBackgroundColor");
            if (checkImageBgColor != null) {
                int[][] color_states = {
                        {android.R.attr.state_enabled} //enabled
                };
                int[] colors = {
                        checkImageBgColor.getHexColor()
                   };
                ColorStateList radioButtonsColorStateList = new ColorStateList(color_states, colors);
                yesGDPRRadioButton.setButtonTintList(radioButtonsColorStateList);
                noGDPRRadioButton.setButtonTintList(radioButtonsColorStateList);
            } else {
                yesGDPRRadioButton.setButtonTintList(null);
                noGDPRRadioButton.setButtonTintList(null);
            }


        }

        // The email link holds the activity weakly, so a click after the activity is gone does
        // nothing.
        WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());

        //--------  privacy_policy_web_site_link
        final String privacy_policy_web_site_link = getString(R.string.privacy_policy_web_site_link);
        String see_our_privacy_policy = getString(R.string.see_our_privacy_policy);
        // The start index is read before <ct> is removed and the end index after, so both index
        // the final text: "See <ct>policy</ct>" gives start 4 and end 10, exactly "policy".
        int ctPosSeeOurPrivacyPolicyStart = see_our_privacy_policy.indexOf("<ct>");
        see_our_privacy_policy = see_our_privacy_policy.replaceFirst("<ct>","");
        int ctPosSeeOurPrivacyPolicyEnd = see_our_privacy_policy.indexOf("</ct>");
        see_our_privacy_policy  = see_our_privacy_policy.replaceFirst("</ct>","");
        SpannableStringBuilder SpannableText = new SpannableStringBuilder(see_our_privacy_policy);

        // A missing marker gives -1 and a marker at position 0 also fails this test, so the text
        // is shown with markers removed but no link; any setSpan failure is swallowed the same
        // way.
        if (ctPosSeeOurPrivacyPolicyStart > 0 && ctPosSeeOurPrivacyPolicyEnd > ctPosSeeOurPrivacyPolicyStart) {
            try {
                SpannableText.setSpan(new URLSpan(privacy_policy_web_site_link), ctPosSeeOurPrivacyPolicyStart, ctPosSeeOurPrivacyPolicyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                SpannableText.setSpan(new ForegroundColorSpan(color6), ctPosSeeOurPrivacyPolicyStart, ctPosSeeOurPrivacyPolicyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception ignored) {}
        }
        mTextViewSeePrivacyPolicy.setText(SpannableText);
        mTextViewSeePrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());

        //--------  email_riscodpo

        String at_any_time = getString(R.string.at_any_time);
        String strEmail = getString(R.string.email_riscodpo);
        int ctPosStart = at_any_time.indexOf("<ct>");
        at_any_time = at_any_time.replaceFirst("<ct>","");
        int ctPosEnd = at_any_time.indexOf("</ct>");
        at_any_time = at_any_time.replaceFirst("</ct>","");

        // Same marker scheme as the privacy text; if the pair is missing or starts at 0, the plain
        // text with markers stripped is shown and nothing is clickable.
        if (ctPosStart > 0 && ctPosEnd > ctPosStart) {
            SpannableStringBuilder SpannableTextAtAnyTime = new SpannableStringBuilder(at_any_time);

            SpannableTextAtAnyTime.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    FragmentActivity activity =weakActivity.get();


                    if (activity == null) {
                        return;
                    }

                    Intent emailIntent = new Intent(Intent.ACTION_VIEW);
                    // The address goes into the to query field of a mailto URI, opened with
                    // ACTION_VIEW rather than a send intent.
                    String uriText ="mailto:" + "?to=" +  strEmail;

                            Uri uriEmail = Uri.parse(uriText);

                            emailIntent.setData(uriEmail);
                            try {
                                activity.startActivity(emailIntent);
                            } catch (ActivityNotFoundException ignored) {
                                // No application can handle the mailto link.
                            }

                }
            }, ctPosStart, ctPosEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableTextAtAnyTime.setSpan(new ForegroundColorSpan(color6), ctPosStart, ctPosEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTextViewAtAnyTimeYouWill.setText(SpannableTextAtAnyTime);
            mTextViewAtAnyTimeYouWill.setMovementMethod(LinkMovementMethod.getInstance())
            ;
        } else {
            mTextViewAtAnyTimeYouWill.setText(at_any_time);
        }




        //--------  terms_and_conditions_web_site_link
        final String terms_and_conditions_web_site_link = getString(R.string.terms_and_conditions_web_site_link);
        String i_have_carefully_read = getString(R.string.i_have_carefully_read);
        int ctPosCarefullyReadStart = i_have_carefully_read.indexOf("<ct>");
        i_have_carefully_read = i_have_carefully_read.replaceFirst("<ct>","");
        int ctPosCarefullyReadEnd =i_have_carefully_read.indexOf("</ct>");
        i_have_carefully_read= i_have_carefully_read.replaceFirst("</ct>", "");

        // The second pair is searched only after the first pair is removed, so its indices are
        // already in final-text positions; the terms link covers the first marked run and the
        // privacy link the second.
        int ctPosPrivacyPolicyStart = i_have_carefully_read.indexOf("<ct>");
        i_have_carefully_read = i_have_carefully_read.replaceFirst("<ct>","");
        int ctPosPrivacyPolicyEnd =i_have_carefully_read.indexOf("</ct>");
        i_have_carefully_read= i_have_carefully_read.replaceFirst("</ct>", "");

        // setSpan rejects negative or reversed ranges, so if either pair is missing this try ends
        // early and the text, action bar hiding and typefaces below are all skipped.
        try {
            SpannableStringBuilder SpannableTextBelow = new SpannableStringBuilder(i_have_carefully_read);
            SpannableTextBelow.setSpan(new URLSpan(terms_and_conditions_web_site_link), ctPosCarefullyReadStart, ctPosCarefullyReadEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableTextBelow.setSpan(new URLSpan(privacy_policy_web_site_link), ctPosPrivacyPolicyStart, ctPosPrivacyPolicyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableTextBelow.setSpan(new ForegroundColorSpan(color6), ctPosCarefullyReadStart, ctPosCarefullyReadEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableTextBelow.setSpan(new ForegroundColorSpan(color6), ctPosPrivacyPolicyStart, ctPosPrivacyPolicyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            mTextViewIstructions .setText(SpannableTextBelow);
            mTextViewIstructions .setMovementMethod(LinkMovementMethod.getInstance());

            hideActionBar();

            Typeface typefaceRegularB = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
            Typeface typefaceBoldB = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());

            mTextViewSeePrivacyPolicy.setTypeface(typefaceBoldB);
            mTextViewIstructions .setTypeface(typefaceBoldB);
            mTextViewAtAnyTimeYouWill.setTypeface(typefaceRegularB);
            buttonNextGDPR.setTypeface(typefaceRegularB);

        } catch(Exception E) {

        }
        // Goes back through the activity, as a system back press would.
        mButtonBack.setOnClickListener((view)-> {
                RegisterUserGDPRFragment fragment = mWeakThis.get();
                if (fragment == null) {
                    return;
                }
                fragment.getActivity().onBackPressed();
        });
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any dialog still shown, such as the loading dialog from userRegistration,
        // whenever the screen becomes visible again.
        DialogManager.getInstance().dismissDialog();
    }

    private void toggleButtonUI(boolean isEnabled) {
        // Sole place the Next button's enabled state changes; called at setup and from the radio
        // listener.
        buttonNextGDPR.setEnabled(isEnabled);}

    private void hideActionBar() {
        // Only the platform ActionBar is hidden; getActionBar returns null when the activity has
        // none, and then nothing happens.
        ActionBar actionBar = getActivity().getActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }
    }

    protected boolean isDataEnteredValid() {

        // Ensures the dialog manager exists before the checkbox error dialog may be shown.
        if (DialogManager.getInstance() == null) {
            DialogManager.initialize();
        }

        boolean result = false;

        // No radio choice returns false without any dialog; the click handler shows that message
        // itself.
        if (!yesGDPRRadioButton.isChecked() && !noGDPRRadioButton. isChecked()){
            return result;
        }

        // The checkbox is looked up again from the root view rather than kept in a field.
        CheckBox checkBoxIstructions =(CheckBox) mRootView.findViewById(R.id.check_box_read_instruction_part0)  ;
        boolean checked = checkBoxIstructions.isChecked();
        // An unchecked terms box shows the accept-terms error here and blocks the step.
        if (!checked){
            DialogManager.getInstance().showErrorDialog(getActivity(), getString(R.string.accept_terms_and_conditions), getString(R.string.alerts));
            return result;
        }

        result = true;

        return result;
    }

    protected void userRegistration() {
        if (DialogManager.getInstance() == null) {
            DialogManager.initialize();
        }
        // The loading dialog is left shown when navigation moves on; this fragment clears it only
        // in onResume.
        DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
        // Consent is true whenever the no button is unchecked; after validation that means yes was
        // chosen.
        gatherUserData(!((RadioButton) mRootView.findViewById(R.id.radio_button_no)).isChecked());

        // Built after gatherUserData so the bundle carries the module's enroll with the consent
        // flag set.
        Bundle bundleRegisterData = bundleRegisterData();
        mRegisterModule.navNext(RegisterUserGDPRFragment.TAG, bundleRegisterData);

    }

    private Bundle bundleRegisterData(){
        Bundle bundleRegisterData = new Bundle();

        bundleRegisterData.putString("invitationIdentifier",mInvitationIdentifier);
        bundleRegisterData.putParcelable(UserInvitationInfo.TAG,mUserInvitationInfo);
        bundleRegisterData.putParcelable(Enroll.TAG,mEnrollToSubmit);
        bundleRegisterData.putParcelable("USER_INFO_PARCABLE",userData);
        return  bundleRegisterData;
    }

    private void gatherUserData(boolean isYes){
        // Uses the module's enroll rather than the one from the arguments, so the flag is seen
        // both through the module and through the bundle.
        mEnrollToSubmit = mRegisterModule.getEnrollToSubmit();

        mEnrollToSubmit.setAgredToReceiveMarketingInformation(isYes);

    }

    private void completeInvitedUserRegistration() {
        // On ICAPI's executor, sends the invited-user verification with the system's user info,
        // creating empty info and location when absent; the loading dialog is dismissed only when
        // the response is not an error, and stays shown if ICAPI reports that no activity can take
        // the result.
        ICAPI.execute(new Runnable() {
            public void run() {
                RegisterUserGDPRFragment fragment = mWeakThis.get();
                if (fragment == null) {
                    return;
                }

                DialogManager.getInstance().showLoadingDialog(fragment.getActivity(), fragment.getString(R.string.loading), fragment.mImageViewLoading);

                RGSystem system = RGSystem.getInstance();
                RGUser user = RGUser.getInstance();
                UserInfo userInfo = system.getUserInfo();

                if (userInfo == null) {
                    userInfo = new UserInfo();
                }

                if (userInfo.getLocation() == null) {
                    userInfo.setLocation(new LocationUser());
                }

                ICAPI api = new ICAPI();

                if (!ICAPI.canReturnResponseToActivity()) {
                    return;
                }

                ResponseJson responseJson = api.invitedUserVerifyPOST(system.getElasURL(),
                        fragment.mInvitationIdentifier, userInfo, true);

                if (!ICAPI.isError(fragment.getActivity(), responseJson.getResponseState())) {
                    DialogManager.getInstance().dismissDialogOnUiThread();
                }
            }
        });
    }

    private void updateUserData() {
        // On ICAPI's executor, copies contact details from mEnrollToSubmit into a LocationPerson
        // and sends it with name and password under the current user's authorization token.
        ICAPI.execute(new Runnable() {
            public void run() {
                RegisterUserGDPRFragment fragment = mWeakThis.get();
                if (fragment == null) {
                    return;
                }

                RGSystem system = RGSystem.getInstance();
                ICAPI api = new ICAPI();
                LocationPerson location = new LocationPerson();
                // The second address, GPS and second phone are sent empty, and the country id
                // fills both the country and ISO code fields.
                location.setAddress1(mEnrollToSubmit.userContactDetails.getAddress());
                location.setAddress2("");
                location.setCountryId(mEnrollToSubmit.userContactDetails.getCountryId());
                location.setGps("");
                location.setState(mEnrollToSubmit.userContactDetails.getCountryState());
                location.setIsoCode(mEnrollToSubmit.userContactDetails.getCountryId());
                location.setTimeZoneId(mEnrollToSubmit.getTimeZoneId());
                location.setTown(mEnrollToSubmit.userContactDetails.getCity());
                location.setZipCode(mEnrollToSubmit.userContactDetails.getZipCode());
                location.setPhone1(mEnrollToSubmit.userContactDetails.getPhone());
                location.setPhone2("");

                PersonInfoViewModel userInfo = new PersonInfoViewModel();
                userInfo.setName(mEnrollToSubmit.getName());
                userInfo.setPassword(mEnrollToSubmit.getPassword());
                userInfo.setLocation(location);

                RGUser user = RGUser.getInstance();
                // Checked before the request to skip sending, and again after to skip error
                // reporting, when no activity can take the result.
                if (!ICAPI.canReturnResponseToActivity()) {
                    return;
                }

                ResponseJson responseJson = api.updateUserInfo(fragment.getActivity(), system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), userInfo);

                if (!ICAPI.canReturnResponseToActivity()) {
                    return;
                }

                ICAPI.isError(fragment.getActivity(), responseJson.getResponseState());
            }
        });
    }

    /**
     * Enables Next while either radio button is checked and disables it when neither is, whichever
     * button changed.
     */
    private class ChangeListenerImpl implements CompoundButton.OnCheckedChangeListener {
        public ChangeListenerImpl() {
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            if (yesGDPRRadioButton.isChecked() || noGDPRRadioButton.isChecked()) {
                toggleButtonUI(true);
            } else {
                toggleButtonUI(false);
            }
        }
    }
}
