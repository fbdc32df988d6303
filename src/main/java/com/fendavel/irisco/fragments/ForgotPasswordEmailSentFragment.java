/*
 * Shows a confirmation that a password-reset email went to mEmail, with a close button and a
 * "resend" link. Close replaces the login root layout with a new LoginFragment. Resend disables
 * the link, shows a loading dialog and calls icapi.passwordReset inside ICAPI.execute. It
 * re-checks the weak references and ICAPI.canReturnResponseTo* gates before and after that call.
 * On error it shows the error dialog; on success it pushes ResendVerificationEmailFragment into
 * the container this fragment was inflated into. mEmail survives recreation through the saved
 * state under the key "email".
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.response.PasswordReset;
import com.fendavel.irisco.cloud.response.ResponseState;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.ResendVerificationEmailFragment;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class ForgotPasswordEmailSentFragment extends Fragment
{
	private String mEmail;
	private TextView mTextViewForgotPasswordEmailSent;
	private TextView mTextViewResendVerificationEmail;
	/**
	 * Captured in onCreateView from the container's id, so resend() can add the next screen into
	 * the same container; a null container would fail there on getId().
	 */
	private int mLayoutContainerId;
	private Button mButtonClose;

	public ForgotPasswordEmailSentFragment ()
	{
	}

	/**
	 * mEmail is set by this constructor. The no-arg one, which the framework uses when it
	 * recreates the fragment, gets it back from the saved state.
	 */
	public ForgotPasswordEmailSentFragment (String email)
	{
		mEmail = email;
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		// On first creation mEmail comes from the String constructor; it is only overwritten when
		// restoring.
		if (savedInstanceState != null) {
			mEmail = savedInstanceState.getString ("email");
		}
	}

	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState (outState);
		// The key must match the one read in onCreate.
		outState.putString ("email", mEmail);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate (R.layout.fragment_forgot_password_emailsent, container, false);
		mLayoutContainerId = container.getId ();

		ImageView imageViewEnvelope = (ImageView)view.findViewById (R.id.imageViewEnvelopeForgotPasswordEmailSent);
		TextView textView1 = (TextView)view.findViewById (R.id.textView1ForgotPasswordEmailSent);
		mTextViewForgotPasswordEmailSent = (TextView)view.findViewById (R.id.textViewForgotPasswordEmailSent);
		TextView textView2 = (TextView)view.findViewById (R.id.textView2ForgotPasswordEmailSent);
		
		TextView textViewDidNotReceive = (TextView)view.findViewById (R.id.textViewDidNotReceiveEmail);
		mTextViewResendVerificationEmail = (TextView)view.findViewById (R.id.textViewResendVerificationEmail);
		mButtonClose = (Button)view.findViewById (R.id.buttonCloseForgotPasswordEmailSent);

		Typeface latoWhite = ConstantsRisco.getTypefaceLatoRegular (getActivity ().getAssets ());
		textView1.setTypeface (ConstantsRisco.getTypefaceLatoBold (getActivity ().getAssets ()));
		textViewDidNotReceive.setTypeface (latoWhite);
		mTextViewResendVerificationEmail.setTypeface (latoWhite);
		mTextViewForgotPasswordEmailSent.setTypeface (latoWhite);
		textView2.setTypeface (latoWhite);
		mButtonClose.setTypeface (latoWhite);

		ActionBar actionBar = getActivity ().getActionBar ();
		if (actionBar != null) {
			actionBar.hide ();
		}

		// Resource text, a newline, then the address; a null mEmail would show as the text "null".
		String emailVerificationSentTo = getString (R.string.email_verification_1) + "\n" + mEmail;
		mTextViewForgotPasswordEmailSent.setText (emailVerificationSentTo);

		final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity> (getActivity ());
		mButtonClose.setOnClickListener (v -> {
            final FragmentActivity activity = weakActivity.get ();
            if (activity == null) {
                return;
            }

            final LoginFragment loginFragment = new LoginFragment ();
            FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager ().beginTransaction ();
            // Replaces whatever is in relativeLayoutRootLogin without adding to the back stack, so
            // Back does not return to this screen.
            fragmentTransaction.replace (R.id.relativeLayoutRootLogin, loginFragment);
            fragmentTransaction.commit ();
        });

		mTextViewResendVerificationEmail.setOnClickListener (v -> resend());

		Drawable drawableEnvelopeLarge = imageViewEnvelope.getBackground ();
		// Removes any color filter from the envelope background so it draws in its own colors.
		drawableEnvelopeLarge.clearColorFilter ();

		DesignController designController = DesignController.getInstance (getActivity ());
		if (designController != null && !(designController instanceof DefaultDesignController)) {
			designController.setScreenBackground (view.findViewById (R.id.linearLayoutBackgroundForgotPasswordEmailSent));
			designController.styleMainButton (mButtonClose);
			designController.setGeneralTextColor (textView1);
			designController.setGeneralTextColor (textViewDidNotReceive);
			designController.setGeneralTextColor (mTextViewForgotPasswordEmailSent);
			designController.setGeneralTextColor (textView2);
			RGColorMap rgColorMap = RGColorMap.getInstance ();
			ComplexColor complexColor = rgColorMap.getColor ("mainButtonFontColor");
			// The resend link takes the button font color only if the color map defines
			// "mainButtonFontColor".
			if (complexColor != null) {
				mTextViewResendVerificationEmail.setTextColor (complexColor.getHexColor ());
			}
			designController.styleMainButton (mButtonClose);
		}

		return view;
	}
	
	private void enableSend (final boolean state)
	{
		// Posts to the UI thread so the task can call it; it uses whatever activity the fragment
		// has when called.
		getActivity ().runOnUiThread (new Runnable ()
                {
                    public void run ()
                    {
                        mTextViewResendVerificationEmail.setEnabled (state);
                    }
                });
	}

	private void resend ()
	{
		// Disabling first blocks repeat taps while a request is pending; the two paths that
		// re-enable it are the error and success branches.
		enableSend (false);

		final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity> (getActivity ());
        final WeakReference<ForgotPasswordEmailSentFragment> weakThis = new WeakReference<ForgotPasswordEmailSentFragment> (ForgotPasswordEmailSentFragment.this);

		DialogManager.getInstance ().showLoadingDialog (getActivity (), getString (R.string.loading));

		ICAPI.execute (() -> {

            final FragmentActivity activity = weakActivity.get ();
            if (activity == null) {
                DialogManager.getInstance ().dismissDialogOnUiThread ();
                return;
            }

            final ForgotPasswordEmailSentFragment forgotPasswordEmailSentFragment = weakThis.get ();
            if (forgotPasswordEmailSentFragment == null) {
                DialogManager.getInstance ().dismissDialogOnUiThread ();
                return;
            }

            String email = forgotPasswordEmailSentFragment.mEmail;
            // Two-letter language code of the device's default locale, for example "en", sent with
            // the reset request.
            String language = Locale.getDefault ().getLanguage ();
            RGSystem rgSystem = RGSystem.getInstance ();
            ICAPI icapi = new ICAPI ();

            // Checked both before and after the blocking call, since the fragment or activity may
            // be gone once the response returns.
            if (!ICAPI.canReturnResponseToFragment (weakThis.get ()) || !ICAPI.canReturnResponseToActivity ()) {
                DialogManager.getInstance ().dismissDialogOnUiThread ();
                return;
            }
            PasswordReset passwordReset = icapi.passwordReset (rgSystem.getElasURL (), email, language);

            if (!ICAPI.canReturnResponseToFragment (weakThis.get ()) || !ICAPI.canReturnResponseToActivity ()) {
                DialogManager.getInstance ().dismissDialogOnUiThread ();
                return;
            }

            ResponseState responseState = passwordReset.getResponseState ();
            // No activity is passed, so the error text is shown separately below with the messages
            // from ICAPI.getErrors.
            if (ICAPI.isError (null, responseState)) {
                DialogManager.getInstance ().dismissDialogOnUiThread ();
                if (!ICAPI.canReturnResponseToFragment (weakThis.get ()) || !ICAPI.canReturnResponseToActivity ()) {
                    DialogManager.getInstance ().dismissDialogOnUiThread ();
                    return;
                }
                DialogManager.getInstance ().showErrorDialog (getActivity (), ICAPI.getErrors (responseState), null);
                weakThis.get ().enableSend (true);
                return;
            }

            DialogManager.getInstance ().dismissDialogOnUiThread ();

            FragmentManager fragmentManager = activity.getSupportFragmentManager ();
            ResendVerificationEmailFragment resendVerificationEmailFragment = new ResendVerificationEmailFragment ();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction ();
            // add with addToBackStack keeps this screen underneath, so Back returns to it.
            fragmentTransaction.add (mLayoutContainerId, resendVerificationEmailFragment, null);
            fragmentTransaction.addToBackStack (null);
            fragmentTransaction.commit ();

            weakThis.get ().enableSend (true);
        });
	}
}
