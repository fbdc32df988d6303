/*
 * Lets a user ask for a password-reset email. onCreateView wires up the views, fonts, close button
 * and input listeners, and both the Reset button and the keyboard Done action call reset().
 * reset() checks the trimmed address locally, opens a loading dialog, runs the network call
 * through ICAPI.execute and posts the outcome back with runOnUiThread. On failure the server's
 * error text is shown; on success resetComplete() opens a confirmation dialog whose button either
 * logs out a MainScreen host or swaps in the email-sent screen. isInstanceRetained is set in
 * onSaveInstanceState and cleared in onResume, and while it is set the dialog is not shown.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.response.PasswordReset;
import com.fendavel.irisco.dialogs.DialogActionCompletedInfo;
import com.fendavel.irisco.dialogs.DialogFragmentCallback;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForgotPasswordFragment extends Fragment
{	
	public static final String TAG = ForgotPasswordFragment.class.getSimpleName();

	private TextView mTextViewTitle;
	private TextView mTextViewLabel;
	private TextView mTextViewError;
	
	private Button mButtonReset;
	private ImageButton mButtonX;
	
	private EditText mEditTextEmail;
	/**
	 * True from onSaveInstanceState until the next onResume; while true, resetComplete returns
	 * before showing the confirmation dialog.
	 */
	private boolean isInstanceRetained;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
		
		this.mButtonX = (ImageButton)view.findViewById(R.id.imageButtonXForgotPassword);
		this.mTextViewTitle = (TextView)view.findViewById(R.id.textViewTitleForgotPassword);
		this.mTextViewLabel = (TextView)view.findViewById(R.id.textViewLabelForgotPassword);
		this.mEditTextEmail = (EditText)view.findViewById(R.id.editTextEmailForgotPassword);
		this.mTextViewError = (TextView)view.findViewById(R.id.textViewErrorForgotPassword);
		this.mButtonReset = (Button)view.findViewById(R.id.buttonResetPassword);
		
		Typeface typefaceLatoRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
		Typeface typefaceLatoBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());
		
		this.mTextViewTitle.setTypeface(typefaceLatoBold);
		this.mTextViewLabel.setTypeface(typefaceLatoRegular);
		this.mEditTextEmail.setTypeface(typefaceLatoRegular);
		this.mTextViewError.setTypeface(typefaceLatoRegular);
		this.mButtonReset.setTypeface(typefaceLatoRegular);
		
		ActionBar actionBar = getActivity().getActionBar();
		if(null != actionBar)
			actionBar.hide();
		
		// Held weakly so the click listener, which the view owns, does not keep the activity
		// alive; once the reference is cleared, a click does nothing.
		final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());

		this.mButtonX.setOnClickListener(v -> {
			Activity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			activity.onBackPressed();
		});

		this.mEditTextEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int i, KeyEvent keyEvent)
			{
				if(i == EditorInfo.IME_ACTION_DONE)
				{
					reset();
				}
				// Returning false marks the action as not consumed, so the editor's default Done
				// handling still runs after reset().
				return false;
			}
		});
		
		this.mEditTextEmail.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)	{}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) 
			{
				// Any edit hides an error that is showing; INVISIBLE keeps its space in the
				// layout, so the form does not shift.
				mTextViewError.setVisibility(View.INVISIBLE);
			}
		});
		
		this.mButtonReset.setOnClickListener(v -> {
			reset();
		});
		
		DesignController controller = DesignController.getInstance(getActivity());
		
		// Custom styling is applied only for a non-default controller; with the default
		// controller, or none, the layout's own styling stays.
		if(controller != null && !(controller instanceof DefaultDesignController))
		{
			controller.setScreenBackground(view);
			controller.styleMainButton(this.mButtonReset);
			
			DesignController.setStateListDrawable(
					this.mButtonX, 
					"mainButtonHighlightedColor", 
					"mainButtonColor", 
					"mainButtonColor");
			
			controller.setGeneralTextColor(this.mTextViewTitle);
			controller.setGeneralTextColor(this.mTextViewLabel);
			
			controller.styleEditText(this.mEditTextEmail);
		}
		
		return view;
	}
	
	private void reset() 
	{
		final String aEmail = this.mEditTextEmail.getText().toString().trim();

		boolean isEmailAddressValid = isEmailAddressValid(aEmail);

		// An empty or badly formed address only shows the local error; no loading dialog opens and
		// no request is made.
		if(!isEmailAddressValid)
		{
			this.mTextViewError.setText(this.getString(R.string.email_doesnt_exist));
			this.mTextViewError.setVisibility(View.VISIBLE);
		}
		else
		{
			DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));

			final WeakReference<FragmentActivity> activityRef = new WeakReference<>(getActivity());
			final WeakReference<ForgotPasswordFragment> fragmentRef = new WeakReference<>(this);

			// View updates below go through runOnUiThread, which they need whenever this body runs
			// on a worker thread.
			ICAPI.execute(() -> {
				FragmentActivity activity = activityRef.get();
				if (activity == null) {
					return;
				}

				// The device language code from Locale, e.g. "en", is sent together with the
				// trimmed address and the URL taken from RGSystem.
				String userLang = Locale.getDefault().getLanguage();

				RGSystem system = RGSystem.getInstance();

				ICAPI icapi = new ICAPI();
				PasswordReset passwordReset = icapi.passwordReset(system.getElasURL(), aEmail, userLang);

				if (ICAPI.isError(null, passwordReset.getResponseState())) {
					//== error occurred
					activity.runOnUiThread(() -> {
						if (activity == null) {
							return;
						}

						// Catches failures such as getResources() throwing when the fragment is no
						// longer attached, so they are printed instead of crashing the app.
						try {
							mTextViewError.setText(passwordReset.getErrorText());
							mTextViewError.setVisibility(View.VISIBLE);

							DialogManager.getInstance().dismissDialog();

							// A result of -1 also raises the no-network dialog and hides the soft
							// keyboard using the error view's window token.
							if (passwordReset.getResult() == -1) {
								String title = getResources().getString(R.string.no_network_error);
								String message = getResources().getString(R.string.no_network);
								DialogManager.getInstance().showErrorDialog(getActivity(), title, message);

								InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								if (null != imm) {
									imm.hideSoftInputFromWindow(mTextViewError.getWindowToken(), 0);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					});
				} else {
					//== password reset has been successful
					if (activity == null) {
						return;
					}

					activity.runOnUiThread(() -> {
						if (activity == null) {
							return;
						}

						FragmentActivity activity1 = activityRef.get();
						if (activity1 == null) {
							return;
						}

						// The fragment is read through its weak reference, so a fragment that has
						// been collected is not driven any further.
						ForgotPasswordFragment fragment = fragmentRef.get();
						if (fragment == null) {
							return;
						}

						DialogManager.getInstance().dismissDialog();
						fragment.resetComplete(activity1, aEmail);

						// GONE, unlike the INVISIBLE used while typing, also gives up the error's
						// space in the layout.
						fragment.mTextViewError.setVisibility(View.GONE);
					});
				}
			});
		}
	}
	
	private boolean isEmailAddressValid(String email)
	{
		boolean isValid = false;
		
		if(email != null && !email.equals(""))
		{
			Pattern email_pattern = Patterns.EMAIL_ADDRESS;
			Matcher matcher = email_pattern.matcher(email);
			isValid = matcher.matches();
		}
		
		return isValid;
	}
	
	private void resetComplete(FragmentActivity activity, final String aEmail)
	{
		final WeakReference<Activity> weakActivity = new WeakReference<>(getActivity());

		// The success dialog gets the green envelope icon and the sent message; its callback holds
		// the activity weakly.
		final DialogActionCompletedInfo dialog = new DialogActionCompletedInfo(
			R.drawable.envelope_tick_green,
			activity.getString(R.string.email_sent_successfully),
			null,
			true
		);
		
		dialog.setDialogFragmentCallback(new DialogFragmentCallback() {
			@Override
			public void onClick(DialogFragment dialog, int which) {
				FragmentActivity activity = (FragmentActivity) weakActivity.get();
				if (activity == null) {
					return;
				}

				// A MainScreen host is logged out and nothing else runs; any other host closes the
				// dialogs and replaces relativeLayoutRootLogin with the email-sent screen for the
				// same address.
				if (activity instanceof MainScreen) {
					((MainScreen) activity).logout();
					return;
				}

				dialog.dismiss();

				DialogManager.getInstance().dismissDialogOnUiThread();

				ForgotPasswordEmailSentFragment fragment = new ForgotPasswordEmailSentFragment(aEmail);
				FragmentManager fragmentManager = activity.getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.relativeLayoutRootLogin, fragment);
				transaction.commit();
			}
		});

		if(activity == null)
			return;
		
		// ft carries only the back-stack entry, named like the dialog's tag; dialog.show commits
		// its own transaction.
		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		if (ft.isAddToBackStackAllowed())
			ft.addToBackStack("DialogActionCompletedInfo");
		
		// Once state has been saved, the dialog is not shown and ft is never committed.
		if(this.isInstanceRetained)
			return;
		
		dialog.show(fm, "DialogActionCompletedInfo");
		// commitAllowingStateLoss lets the commit go through even if state was saved between the
		// check above and this line.
		ft.commitAllowingStateLoss();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Cleared here so resetComplete may show its dialog again once the fragment is back in the
		// foreground.
		this.isInstanceRetained = false;

		FragmentManager manager = getActivity().getSupportFragmentManager();

		// If a confirmation dialog is still in the manager under its tag, it is shown again on
		// return.
		Fragment fragment = manager.findFragmentByTag("DialogActionCompletedInfo");

		if (fragment != null) {
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.show(fragment);
			transaction.commit();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Set after the super call; from now until onResume, resetComplete does not show the
		// dialog.
		this.isInstanceRetained = true;
	}
}
