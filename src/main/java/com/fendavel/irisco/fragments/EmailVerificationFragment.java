/*
 * Shows an email entry screen, checks the address through ICAPI.registerCheckEmail inside
 * ICAPI.execute, and branches on the response status. Status 200 opens a welcome dialog, then a
 * verification-code dialog, then the camera scanner. Status 422 with an error code other than null
 * or "37" pops this screen and passes the entered email to the target fragment through
 * onActivityResult with request code 101. Listeners, the task and the dialog callbacks hold the
 * activity, container and fragment only through WeakReference, and re-check them and
 * ICAPI.canReturnResponseToActivity/Fragment before touching the UI. scan() either asks for camera
 * permission, parking a retry Runnable, or starts ScannerActivity for result 102.
 */
package com.fendavel.irisco.fragments;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.ScannerActivity;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.response.ResponseJson;
import com.fendavel.irisco.dialogs.DialogFragmentCallback;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogVerificationCode;
import com.fendavel.irisco.dialogs.DialogWelcome;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

public class EmailVerificationFragment extends Fragment
{
	public static final String TAG = "EmailVerificationFragment";
	
	private ImageButton mImageButtonX;
	private TextView mTextViewLabel;
	/**
	 * Read again when Next is pressed and from inside the ICAPI task, so the text sent and the
	 * text later handed to the target fragment are both current at that moment.
	 */
	private EditText mEditTextEmail;
	private TextView mTextViewTerms;
	private Button mButtonNext;

	@Override
	public View onCreateView (final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View view = inflater.inflate (R.layout.fragment_email_verification, container, false);

		// find views
        mImageButtonX = (ImageButton)view.findViewById (R.id.imageButtonXEmailVerification);
		mTextViewLabel = (TextView)view.findViewById (R.id.textViewLabelEmailVerification);
		mEditTextEmail = (EditText)view.findViewById (R.id.editTextEmailEmailVerification);
		mTextViewTerms = (TextView)view.findViewById (R.id.textViewTermsEmailVerification);
		mButtonNext = (Button)view.findViewById (R.id.buttonNextEmailVerification);
		
		// set fonts
		Typeface latoRegular = ConstantsRisco.getTypefaceLatoRegular (getActivity ().getAssets ());
		Typeface latoBold = ConstantsRisco.getTypefaceLatoBold (getActivity ().getAssets ());
		mTextViewLabel.setTypeface (latoBold);
		mEditTextEmail.setTypeface (latoRegular);
		mTextViewTerms.setTypeface (latoRegular);
		mButtonNext.setTypeface (latoRegular);
		
		// underline terms
		String terms = mTextViewTerms.getText ().toString ();
		String termsOfUse = getResources().getText (R.string.terms_of_use).toString ();
        // The phrase must occur in the label, since indexOf returns -1 otherwise and setSpan
        // rejects a negative start; for instance, a 27-character label ending in a 12-character
        // phrase gives a start of 15 and a span of 15..27.
        int termsOfUseStartIndex = terms.indexOf (termsOfUse);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder (terms);
        // Both spans run from the phrase start to the end of the whole label, so anything after
        // the phrase is also underlined and clickable.
        spannableStringBuilder.setSpan (new UnderlineSpan (), termsOfUseStartIndex, terms.length (), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int color = ResourcesCompat.getColor (getResources (), R.color.white_128_opacity, getActivity ().getTheme ());
        // Opens the terms URL from resources in whatever app handles ACTION_VIEW for it.
        ClickableSpan cs1 = new ClickableSpan ()
				{
					@Override
					public void onClick (View textView)
					{
						String termsAndConditionsWebSite = getString (R.string.terms_and_conditions_web_site);
						Intent browseIntent = new Intent (Intent.ACTION_VIEW, Uri.parse (termsAndConditionsWebSite));
						startActivity (browseIntent);
					}
					
					@Override
					public void updateDrawState (TextPaint textPaint)
					{
						// Set before super because ClickableSpan.updateDrawState paints the text
						// in textPaint.linkColor, so the link draws in the semi-transparent white
						// instead of the theme link color.
						textPaint.linkColor = color;
						super.updateDrawState (textPaint);
					}
				};
				spannableStringBuilder.setSpan (cs1, termsOfUseStartIndex, terms.length (), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Without LinkMovementMethod the TextView does not route touches to the ClickableSpan and
		// the click never fires.
		mTextViewTerms.setMovementMethod (LinkMovementMethod.getInstance ());
        mTextViewTerms.setText (spannableStringBuilder);

		ActionBar actionBar = getActivity ().getActionBar ();
		if (actionBar != null) {
			actionBar.hide ();
		}
		
		// set listeners
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity> (getActivity ());
        final WeakReference<ViewGroup> weakContainer = new WeakReference<ViewGroup> (container);
		mImageButtonX.setOnClickListener (new View.OnClickListener ()
				{
					@Override
					public void onClick (View v)
					{
						FragmentActivity activity = weakActivity.get ();
						if (activity == null) {
							return;
						}
						
						// The X button just triggers the activity's normal back handling.
						activity.onBackPressed ();
					}
				}
				);
		mButtonNext.setOnClickListener (new View.OnClickListener ()
				{
					@Override
					public void onClick (View v)
					{
						final FragmentActivity activity = weakActivity.get ();
						if (activity == null) {
							return;
						}
						
						// Only an empty field is rejected here; any non-empty text is sent to the
						// server as is.
						if (mEditTextEmail.getText ().toString ().length () == 0) {
							mEditTextEmail.setError ("Enter valid email");
							return;
						}
						
						// The loading dialog is dismissed inside the task once the response
						// arrives.
						DialogManager.getInstance ().showLoadingDialog (activity, activity.getString (R.string.loading));
						
						ICAPI.execute (new Runnable ()
								{
									@Override
									public void run ()
									{
										// Fetched again because the activity may be gone by the
										// time the task runs.
										final FragmentActivity activity = weakActivity.get ();
										if (activity == null) {
											return;
										}

										RGSystem rgSystem = RGSystem.getInstance ();
										ICAPI icapi = new ICAPI ();
										if (!ICAPI.canReturnResponseToActivity ()) {
											return;
										}
										// Blocking call; afterwards every UI change is posted back
										// with runOnUiThread or the DialogManager UI-thread
										// helper.
										ResponseJson responseJson = icapi.registerCheckEmail (rgSystem.getElasURL (), mEditTextEmail.getText ().toString ());
										DialogManager.getInstance ().dismissDialogOnUiThread ();
										switch (responseJson.getStatus ()) {
												
											case 200: {
												
												// Dialogs must be shown on the UI thread, and
												// weakContainer may already be cleared, in which
												// case null is passed.
												activity.runOnUiThread (new Runnable ()
														{
															@Override
															public void run ()
															{
																showDialogWelcome (activity, weakContainer.get ());
															}
														});
												break;
												
											}
												
											case 422: {
												// A null error code or "37" is shown as an error;
												// any other 422 code leaves this screen and hands
												// the email on.
												if (responseJson.getErrorTextCodeID () == null || responseJson.getErrorTextCodeID ().equals ("37")) {
													
													ICAPI.isError (activity, responseJson.getResponseState (), responseJson.getErrorText ());
													
												} else {
													
													if (!ICAPI.canReturnResponseToActivity ()) {
														return;
													}
													activity.runOnUiThread (new Runnable ()
															{
																@Override
																public void run ()
																{
																	final FragmentActivity activity = weakActivity.get ();
																	if (activity == null) {
																		return;
																	}
																	
																	// Removes this screen synchronously, before the
																	// result is delivered.
																	activity.getSupportFragmentManager ().popBackStackImmediate ();
																	// The Intent only carries the "email" extra to
																	// onActivityResult; it is never started.
																	Intent intent = new Intent (activity, LoginFragment.class);
																	intent.putExtra ("email", mEditTextEmail.getText ().toString ());
																	// Relies on whoever added this fragment having set a
																	// target fragment; 101 and RESULT_OK let that
																	// fragment recognise this result.
																	getTargetFragment ().onActivityResult (101, Activity.RESULT_OK, intent);
																}
															});
													
												}
												break;
												
											}
												
											// Any status other than 200 and 422 is reported
											// through ICAPI.isError with the activity.
											default: {
												
												ICAPI.isError (activity, responseJson.getResponseState (), responseJson.getErrorText ());
												
											}
												
										}
									}
								});
					}
				});

		DesignController designController = DesignController.getInstance (getActivity ());
		// Styling is applied only for a non-default controller; otherwise the layout's own look
		// stays.
		if (designController != null && !(designController instanceof DefaultDesignController)) {
			designController.setScreenBackground (view);
			designController.styleMainButton (mButtonNext);
			designController.setStateListDrawable (mImageButtonX, "mainButtonHighlightedColor", "mainButtonColor", "mainButtonColor");
			designController.setGeneralTextColor (mTextViewTerms);
			designController.setGeneralTextColor (mTextViewLabel);
			designController.styleEditText (mEditTextEmail);
		}

		return view;
	}

	/**
	 * Builds the welcome dialog; its callback dismisses it and opens a verification-code dialog
	 * whose message depends on the option picked there. In the code dialog, option 0 starts scan()
	 * while leaving the dialog open, options 1 and 2 dismiss it, and any other index does nothing.
	 */
	private void showDialogWelcome (FragmentActivity activity, ViewGroup container)
	{
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity> (activity);
        final WeakReference<ViewGroup> weakContainer = new WeakReference<ViewGroup> (container);
		// The dialogs keep their callbacks, so only weak references to the fragment are captured.
		final WeakReference<EmailVerificationFragment> weakThis = new WeakReference<EmailVerificationFragment> (EmailVerificationFragment.this);
		
		DialogWelcome dialogWelcome = new DialogWelcome ();
		dialogWelcome.setDialogFragmentCallback (new DialogFragmentCallback ()
			{
				@Override
				public void onClick (final DialogFragment dialogFragment, int selectedItemIndex)
				{
					final FragmentActivity activity = weakActivity.get();
					if (activity == null) {
						return;
					}
					
					// The gates are checked again right before each dialog is shown, because the
					// callback can run long after this method.
					if (!ICAPI.canReturnResponseToFragment (weakThis.get ()) || !ICAPI.canReturnResponseToActivity ()) {
						return;
					}
					
					dialogFragment.dismiss ();
					// Index 0 gives the installer-code text; any other index gives the email-code
					// text.
					String message = selectedItemIndex == 0 ? "Please enter the code you received from installer to activate your account" : "Please enter the code you received via email to activate your account";
					
					DialogVerificationCode dialogVerificationCode = new DialogVerificationCode ();
					dialogVerificationCode.setMessage (message);
					dialogVerificationCode.setDialogFragmentCallback (new DialogFragmentCallback ()
							{
								@Override
								public void onClick (final DialogFragment dialogFragment, final int selectedItemIndex)
								{
									if (weakActivity.get () == null) {
										return;
									}
									
									final EmailVerificationFragment emailVerificationFragment = weakThis.get ();
									if (emailVerificationFragment == null) {
										return;
									}
									
									if (!ICAPI.canReturnResponseToFragment (weakThis.get ()) || !ICAPI.canReturnResponseToActivity ()) {
										return;
									}
									
									if (selectedItemIndex == 0) {
										
										emailVerificationFragment.scan ();
										
									} else if (selectedItemIndex == 1) {
										
										dialogFragment.dismiss ();
										
									} else if (selectedItemIndex == 2) {
										
										dialogFragment.dismiss ();
										
									}
								}
							});
					FragmentManager fm = activity.getSupportFragmentManager ();
					if (!ICAPI.canReturnResponseToFragment (weakThis.get ()) || !ICAPI.canReturnResponseToActivity ()) {
						return;
					}
					dialogVerificationCode.show (fm, "DialogVerificationCode");
				}
			});
		FragmentManager fm = activity.getSupportFragmentManager ();
		if (!ICAPI.canReturnResponseToFragment (weakThis.get ()) || !ICAPI.canReturnResponseToActivity ()) {
			return;
		}
		dialogWelcome.show (fm, null);
	}
	
	/**
	 * Like the code dialog opened from the welcome dialog, but preset with an error line, and it
	 * dismisses itself before acting on any option, including 0, which then starts scan().
	 */
	private void showDialogVerificationCodeError (FragmentActivity activity, ViewGroup container, String message)
	{
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity> (activity);
		final WeakReference<EmailVerificationFragment> weakThis = new WeakReference<EmailVerificationFragment> (EmailVerificationFragment.this);
		
		DialogVerificationCode dialogVerificationCode = new DialogVerificationCode ();
		dialogVerificationCode.setMessage (message);
		dialogVerificationCode.setErrorMessage ("Invalid code. Please try again later");
		dialogVerificationCode.setDialogFragmentCallback (new DialogFragmentCallback ()
				{
					@Override
					public void onClick (final DialogFragment dialogFragment, final int selectedItemIndex)
					{
						if (weakActivity.get () == null) {
							return;
						}
						
						final EmailVerificationFragment emailVerificationFragment = weakThis.get ();
						if (emailVerificationFragment == null) {
							return;
						}
						
						if (!ICAPI.canReturnResponseToFragment (weakThis.get ()) || !ICAPI.canReturnResponseToActivity ()) {
							return;
						}
						
						dialogFragment.dismiss ();
						if (selectedItemIndex == 0) {
							
							emailVerificationFragment.scan ();
							
						} else if (selectedItemIndex == 1) {
							
							dialogFragment.dismiss ();
							
						} else if (selectedItemIndex == 2) {
							
							dialogFragment.dismiss ();
							
						}
					}
				});
		FragmentManager fm = activity.getSupportFragmentManager ();
		if (!ICAPI.canReturnResponseToFragment (weakThis.get ()) || !ICAPI.canReturnResponseToActivity ()) {
			return;
		}
		dialogVerificationCode.show (fm, null);
	}

    private void scan ()
    {
	    FragmentActivity activity = getActivity ();
	    // A finishing or detached fragment does nothing, so a late retry from the permission path
	    // is harmless.
	    if (activity == null || activity.isFinishing ()) {
		    return;
	    }
			// Without camera permission the scan is deferred: a Runnable that calls scan() again
			// is stored and permission is requested.
			if (ContextCompat.checkSelfPermission (activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity> (activity);
				final WeakReference<EmailVerificationFragment> weakThis = new WeakReference<EmailVerificationFragment> (EmailVerificationFragment.this);
				// retried once the camera permission is granted
				Runnable r = new Runnable ()
				{

					@Override
					public void run ()
					{
						if (weakActivity.get () == null) {
							return;
						}
						
						EmailVerificationFragment emailVerificationFragment = weakThis.get ();
						if (emailVerificationFragment == null) {
							return;
						}
						
						// scan() re-checks the permission, so if it is still missing this requests
						// it once more instead of opening the scanner.
						emailVerificationFragment.scan ();
					}
				};
				// The same number 4 is used as the SharedState map key and as the permission
				// request code.
				SharedState.getInstance ().setMapRunnable (4, r);
				ActivityCompat.requestPermissions (activity, new String[]{Manifest.permission.CAMERA}, 4);
				
				return;
			}
			
			Intent intentScan = new Intent (activity, ScannerActivity.class);
			if (!ICAPI.canReturnResponseToActivity ()) {
				return;
			}
			// Started from the activity, not the fragment, so the 102 result is delivered to the
			// activity's onActivityResult.
			activity.startActivityForResult (intentScan, 102);
		}
}
