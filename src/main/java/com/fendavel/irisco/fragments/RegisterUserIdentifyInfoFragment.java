/*
 * Collects e-mail, password, first name, last name and phone for registration. Each field is
 * checked as the user types and again when Next is pressed, and accepted values are written into
 * the pending enrollment held by the register module before moving on. When an invitation
 * identifier arrives in the arguments, onStart fetches the invitation details through ICAPI and
 * prefills the form; the back arrow is then hidden and back presses are reported as handled.
 * E-mail edits start a server check whose outcome lands in the shared isEmailExit flag, and
 * validateData later counts that flag as an error. Listeners and background runnables reach the
 * fragment through weak references and post view changes back with runOnUiThread.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.ContactDetails;
import com.fendavel.irisco.cloud.model.Enroll;
import com.fendavel.irisco.cloud.response.ResponseJson;
import com.fendavel.irisco.cloud.response.UserInvitationInfo;
import com.fendavel.irisco.dialogs.DialogInfoPassword;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.flows.register.RegisterModule;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Widgets are held in fields assigned in onCreateView; the watchers and click listeners below read
 * those fields directly, so they only work once the view has been created.
 */
public class RegisterUserIdentifyInfoFragment extends Fragment implements BackPressedHandler {

	public static final String TAG = "RegisterUserIdentifyInfoFragment";
	
	/**
	 * Closes any dialog the shared DialogManager is still showing, but only when that manager
	 * instance exists.
	 */
	public RegisterUserIdentifyInfoFragment() {
		DialogManager dialogManager = DialogManager.getInstance();
		if(dialogManager  != null ) {
			dialogManager.dismissDialogOnUiThread();
		}
	}
	
	/**
	 * Read from the "invitationIdentifier" argument. A non-null value puts the screen into
	 * invitation mode: the back arrow is hidden, back presses are swallowed and onStart loads the
	 * invitation details.
	 */
	private String mInvitationIdentifier;
	
	
	private View mRootView;
	
	private ProgressBar mProgressBar;
	
	private TextView mTextViewTitle;
	private TextView mTextViewSubTitle;
	
	private ImageButton mButtonBack;
	
	private EditText mEditTextEmail;
	
	private EditText mEditTextPassWord;
	
	/**
	 * Second password pair, shown read-only only when the app's package name matches a fixed value
	 * and GONE otherwise; neither validateData nor gatherUserData reads their text.
	 */
	private EditText mEditTextPassWord1;
	private EditText mEditTextPassWordConfirm1;
	
	
	private ImageButton mImageButtonPassword;
	private ImageButton mImageButtonInfoPassword;

	private EditText mEditTextPassWordConfirm;
	private ImageButton mImageButtonPasswordConfirm;

	private EditText mEditTextName;
	private EditText mEditTextSurname;
	private EditText mEditTextPhone;
	
	private Button mButtonNext;
	private ImageView mImageViewLoading;
	
	/**
	 * The toggle listeners compare a button's current drawable against mDrawablePasswordHidden, so
	 * these exact instances must be the ones placed on the buttons.
	 */
	private Drawable mDrawablePasswordHidden;
	private Drawable mDrawablePasswordShown;
	
	private RegisterModule mRegisterModule;
	
	/**
	 * Set on the UI thread after onStart's fetch succeeds and null otherwise. Without it, the
	 * e-mail watcher sends every well-formed address to the server, while Next skips its own check
	 * and relies on isEmailExit.
	 */
	private UserInvitationInfo mUserInvitationInfo;
	
	/**
	 * Weak self-reference through which the watchers, listeners and background runnables reach
	 * this fragment.
	 */
	private final WeakReference<RegisterUserIdentifyInfoFragment> mWeakThis = new WeakReference<RegisterUserIdentifyInfoFragment>(this);

	/**
	 * True while the server has rejected the current e-mail. It is written from the ICAPI
	 * runnables and read by nextAction and validateData, where it counts as an error.
	 */
	AtomicBoolean isEmailExit = new AtomicBoolean(false);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are optional; without them the fragment stays in plain registration mode.
		if(getArguments() != null) {
			mInvitationIdentifier = getArguments().getString("invitationIdentifier");
		}

		// Obtained once here, then used by navNext and gatherUserData.
		mRegisterModule = RegisterModule.getInstance(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mRootView = inflater.inflate(R.layout.fragment_register_user_identity_info, container, false);
		mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progressBarVerifyYourDetails);
		mTextViewTitle = (TextView) mRootView.findViewById(R.id.textViewTitleVerifyYourDetails);
		mTextViewSubTitle = (TextView) mRootView.findViewById(R.id.textViewSubTitleVerifyYourDetails);
		
		mButtonBack = (ImageButton) mRootView.findViewById(R.id.imageButtonBack);
		mButtonBack.setOnClickListener(actionBack);
		// In invitation mode the back arrow becomes INVISIBLE rather than GONE, so it still keeps
		// its place in the layout.
		if(mInvitationIdentifier != null) {
			mButtonBack.setVisibility(View.INVISIBLE);
		}
		
		
		mEditTextEmail = (EditText) mRootView.findViewById(R.id.editTextEmailVerifyYourDetails);
		
		mEditTextPassWord = (EditText) mRootView.findViewById(R.id.editTextPassWordVerifyYourDetails);

		mImageButtonPassword = (ImageButton) mRootView.findViewById(R.id.imageButtonPasswordRegisterUserIdentify);
		mImageButtonInfoPassword = (ImageButton) mRootView.findViewById(R.id.imageButtonInfoPasswordRegisterUserIdentify);
		mEditTextPassWordConfirm = (EditText) mRootView.findViewById(R.id.editTextPassWordConfirmVerifyYourDetails);
		mImageButtonPasswordConfirm = (ImageButton) mRootView.findViewById(R.id.imageButtonPasswordConfirmRegisterUserIdentify);

		mEditTextPassWordConfirm1 = (EditText) mRootView.findViewById(R.id.editTextPassWordConfirmVerifyYourDetails1);
		mEditTextPassWord1 = (EditText) mRootView.findViewById(R.id.editTextPassWordVerifyYourDetails1);
		// The package name decides whether the extra password pair is visible and non-focusable,
		// or removed from the layout entirely.
		if (getActivity().getPackageName().equals("com.homeguardapp")) {
			mEditTextPassWordConfirm1.setVisibility(View.VISIBLE);
			mEditTextPassWord1.setVisibility(View.VISIBLE);
			mEditTextPassWord1.setFocusable(false);
			mEditTextPassWord1.setFocusableInTouchMode(false);
			mEditTextPassWordConfirm1.setFocusable(false);
			mEditTextPassWordConfirm1.setFocusableInTouchMode(false);
			
		} else {
			mEditTextPassWordConfirm1.setVisibility(View.GONE);
			mEditTextPassWord1.setVisibility(View.GONE);
		}
		
		mEditTextName = (EditText) mRootView.findViewById(R.id.editTextNameVerifyYourDetails);
		mEditTextSurname = (EditText) mRootView.findViewById(R.id.editTextSurNameVerifyYourDetails);
		mEditTextPhone = (EditText) mRootView.findViewById(R.id.editTextPhoneVerifyYourDetails);
		
		
		mButtonNext = (Button) mRootView.findViewById(R.id.buttonNextRegisterFlow);
		mImageViewLoading = (ImageView) mRootView.findViewById(R.id.imageViewLoading);
				
		// Both icons are loaded with the activity theme; applyTheme may later tint the shown icon.
		mDrawablePasswordHidden = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_password_hidden, getActivity().getTheme());
		mDrawablePasswordShown = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_password_shown, getActivity().getTheme());
		
		hideActionBar();
		
		
		// Styling runs before any watcher is attached and before the hidden icon is set on the two
		// toggle buttons.
		applyDesign();
		mEditTextEmail.addTextChangedListener(emailTextWatcher);
		mEditTextPassWord.addTextChangedListener(passwordTextWatcher);
		mEditTextPassWordConfirm.addTextChangedListener(confirmPasswordTextWatcher);
		
		// Both toggles start in the hidden state, and their listeners use this initial drawable to
		// decide which way to switch.
		mImageButtonPassword.setImageDrawable(mDrawablePasswordHidden);
		mImageButtonPasswordConfirm.setImageDrawable(mDrawablePasswordHidden);

		// The listeners hold only weak references, and each returns early once the activity or
		// fragment has been cleared.
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(getActivity());	
		final WeakReference<RegisterUserIdentifyInfoFragment> weakThis = new WeakReference<RegisterUserIdentifyInfoFragment>(this);	
		// Opens DialogInfoPassword through the activity's support fragment manager, with no tag.
		mImageButtonInfoPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentActivity activity = weakActivity.get();
				if(activity == null) {
					return;
				}
				DialogInfoPassword dialogInfoPassword = new DialogInfoPassword();
				dialogInfoPassword.show(activity.getSupportFragmentManager(), null);
			}
		});
		
		
		// Flips the password field between masked and visible, swapping the icon to match the new
		// state.
		mImageButtonPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentActivity activity = weakActivity.get();
				if(activity == null) {
					return;
				}
				RegisterUserIdentifyInfoFragment fragment = weakThis.get();
				if(fragment == null) {
					return;
				}
				boolean isShow = false;
				// Masked is the default. When switching to visible, VISIBLE_PASSWORD (0x90) is
				// ORed with PASSWORD (0x80), which gives 0x90, the visible variation.
				int inputSelection = InputType.TYPE_TEXT_VARIATION_PASSWORD;
				if (fragment.mImageButtonPassword.getDrawable().equals(fragment.mDrawablePasswordHidden)) {
					isShow = true;
					fragment.mImageButtonPassword.setImageDrawable(fragment.mDrawablePasswordShown);
					// Clearing the transformation method unmasks the text at once; the hide branch
					// relies on setInputType below to mask it again.
					fragment.mEditTextPassWord.setTransformationMethod(null);
				} else {
					fragment.mImageButtonPassword.setImageDrawable(fragment.mDrawablePasswordHidden);
				}
				if (isShow) {
					inputSelection = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
				}
				// As in applyTheme, custom styling is reapplied only when the controller is not
				// the default one.
				DesignController designController = DesignController.getInstance(activity);
				if(designController != null) {
					if(!(designController instanceof DefaultDesignController)) {
						designController.styleEditText(fragment.mEditTextPassWord);
					}
				}
				fragment.mEditTextPassWord.setInputType(InputType.TYPE_CLASS_TEXT | inputSelection);
				// Puts the cursor back at the end of the text after the input type has changed.
				fragment.mEditTextPassWord.setSelection(fragment.mEditTextPassWord.getText().length());
			}
		});

		// Same show/hide toggle as above, applied to the confirmation field and its own button.
		mImageButtonPasswordConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentActivity activity = weakActivity.get();
				if(activity == null) {
					return;
				}
				RegisterUserIdentifyInfoFragment fragment = weakThis.get();
				if(fragment == null) {
					return;
				}
				boolean isShow = false;
				int inputSelection = InputType.TYPE_TEXT_VARIATION_PASSWORD;
				if (fragment.mImageButtonPasswordConfirm.getDrawable().equals(fragment.mDrawablePasswordHidden)) {
					isShow = true;
					fragment.mImageButtonPasswordConfirm.setImageDrawable(fragment.mDrawablePasswordShown);
					fragment.mEditTextPassWordConfirm.setTransformationMethod(null);
				} else {
					fragment.mImageButtonPasswordConfirm.setImageDrawable(fragment.mDrawablePasswordHidden);
				}
				if (isShow) {
					inputSelection = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
				}
				DesignController designController = DesignController.getInstance(activity);
				if(designController != null) {
					if(!(designController instanceof DefaultDesignController)) {
						designController.styleEditText(fragment.mEditTextPassWordConfirm);
					}
				}
				fragment.mEditTextPassWordConfirm.setInputType(
						InputType.TYPE_CLASS_TEXT | inputSelection);
				fragment.mEditTextPassWordConfirm.setSelection(fragment.mEditTextPassWordConfirm.getText().length());
			}
		});
		
		mEditTextName.addTextChangedListener(firstNameTextWatcher);
		mEditTextSurname.addTextChangedListener(lastNameTextWatcher);
		mEditTextPhone.addTextChangedListener(phoneTextWatcher);
		
		mButtonNext.setOnClickListener(nextAction);
		
		return mRootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs only in invitation mode. The request goes through ICAPI.execute, and the result is
		// stored and shown via runOnUiThread.
		if(mInvitationIdentifier != null) {
			
			final ICAPI userRequestAPI = new ICAPI();
			ICAPI.execute(new Runnable() {
				@Override
				public void run() {
					RGSystem rgSystem = RGSystem.getInstance();
					final FragmentActivity activity = mWeakThis.get().getActivity();
					final String invitationIdentifier = mWeakThis.get().mInvitationIdentifier;
					if(activity != null && invitationIdentifier != null) {
						// Returns without showing anything when ICAPI says responses can no longer
						// reach the activity; the same check is repeated after the request
						// returns.
						if(ICAPI.canReturnResponseToActivity() == false) {
							return;
						}
						// The loading dialog uses mImageViewLoading as its animation view.
						DialogManager.getInstance().showLoadingDialog(activity, activity.getString(R.string.loading),
								mWeakThis.get().mImageViewLoading);
						final UserInvitationInfo response = userRequestAPI.userInvatationInfoPOST(rgSystem.getElasURL(), invitationIdentifier);
						// ICAPI.isError decides the outcome. On false, the response is stored and
						// displayed on the UI thread; on true, the loading dialog is closed and
						// the server's error text is shown.
						if(ICAPI.isError(activity, response.getResponseState(), response.getErrorText()) == false) {
							if(ICAPI.canReturnResponseToActivity() == false) {
								return;
							}
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Stored before fillUIData runs, because fillUIData reads this
									// field.
									mWeakThis.get().mUserInvitationInfo = response;
									fillUIData();
									DialogManager.getInstance().dismissDialogOnUiThread();
								}
							});
						} else {
							DialogManager.getInstance().dismissDialogOnUiThread();
							DialogManager.getInstance().showErrorDialog(activity, response.getErrorText(), null);
						}
					}
				}
			});
		}
	}
		
	/**
	 * Fonts are applied first, then theme colors.
	 */
	private void applyDesign() {
		applyTypeFace();
		applyTheme();
	}
	
	/**
	 * Does nothing for a missing or default design controller. Otherwise it styles the background,
	 * the Next button, the titles, every input including the extra password pair, the info icon
	 * and both progress views.
	 */
	private void applyTheme() {
		DesignController designController = DesignController.getInstance(getActivity());
		if(designController != null) {
			if(!(designController instanceof DefaultDesignController)) {
				designController.setScreenBackground(mRootView);
				designController.styleMainButton(mButtonNext);
				
				designController.setGeneralTextColor(mTextViewTitle);
				designController.setGeneralTextColor(mTextViewSubTitle);
				
				designController.styleEditText(mEditTextEmail);
				designController.styleEditText(mEditTextPassWord);
				designController.styleEditText(mEditTextPassWordConfirm);
				designController.styleEditText(mEditTextPassWord1);
				designController.styleEditText(mEditTextPassWordConfirm1);
				designController.setImageColor(mImageButtonInfoPassword);

				designController.styleEditText(mEditTextName);
				designController.styleEditText(mEditTextSurname);
				designController.styleEditText(mEditTextPhone);
				
				designController.styleProgressBar(mProgressBar, "mainButtonColor");
				designController.styleProgressBar(mImageViewLoading);
				
				// The shown-password icon is tinted with the design's mainButtonColor, falling
				// back to white; the hidden icon keeps its own colors.
				int mainButtonColor = DesignController.getColor("mainButtonColor", Color.WHITE);
				mDrawablePasswordShown.setColorFilter(mainButtonColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}
	
	/**
	 * Titles get the bold face, while the inputs and the Next button get the regular face.
	 */
	private void applyTypeFace() {
		Typeface typefaceLatoRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
		Typeface typefaceLatoBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());
		
		mTextViewTitle.setTypeface(typefaceLatoBold);
		mTextViewSubTitle.setTypeface(typefaceLatoBold);

		mEditTextName.setTypeface(typefaceLatoRegular);
		mEditTextSurname.setTypeface(typefaceLatoRegular);
		mEditTextPhone.setTypeface(typefaceLatoRegular);

		mEditTextEmail.setTypeface(typefaceLatoRegular);
		mEditTextPassWord.setTypeface(typefaceLatoRegular);
		mEditTextPassWordConfirm.setTypeface(typefaceLatoRegular);

		mButtonNext.setTypeface(typefaceLatoRegular);
	}
	
	/**
	 * Uses the framework action bar, which is null when the activity has none.
	 */
	private void hideActionBar() {
		ActionBar actionBar = getActivity().getActionBar();
		if(actionBar != null) {
			actionBar.hide();
		}
	}
	
	/**
	 * Splits the invited name on spaces and uses only the first two parts. "Ann Marie Lee" fills
	 * "Ann" and "Marie", while a one-word name goes entirely into the first-name field.
	 */
	private void fillUIData() {
		if(mUserInvitationInfo != null) {
			String[] fullName = mUserInvitationInfo.getName().split(" ");
			if(fullName.length > 1) {
				mEditTextName.setText(fullName[0]);
				mEditTextSurname.setText(fullName[1]);
			} else {
				mEditTextName.setText(mUserInvitationInfo.getName());
			}
			mEditTextPhone.setText(mUserInvitationInfo.getPhone1());
			mEditTextEmail.setText(mUserInvitationInfo.getEmail());
		}
	}
	
	/**
	 * Validates the e-mail as it is typed and, for a well-formed address, asks the server whether
	 * it can be used.
	 */
	private TextWatcher emailTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Errors are cleared during each edit; afterTextChanged then sets the final message.
			mEditTextEmail.setError(null);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			mEditTextEmail.setError(null);
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			String errorMessage = null;
			final String tmpEmail = mEditTextEmail.getText().toString();
			// Checks start once the text has at least four characters or contains '@'. For
			// example, "ab@" qualifies but "abc" does not.
			if (tmpEmail.length() >= 4 || tmpEmail.indexOf("@") != -1) {
				if (mUserInvitationInfo != null) {
					// With an invitation, an address equal to the invited one (ignoring case)
					// needs no server call and clears isEmailExit.
					if (mUserInvitationInfo.getEmail() != null && !mUserInvitationInfo.getEmail().equalsIgnoreCase(mEditTextEmail.getText().toString())) {
						if (!isEmailValid(tmpEmail)) {
							errorMessage = mWeakThis.get().getResources().getString(R.string.invalid_email_address);
						}
						if (errorMessage == null) {
							final RegisterUserIdentifyInfoFragment registerUserIdentifyInfoFragment = mWeakThis.get();
							if (registerUserIdentifyInfoFragment == null) {
								return;
							}
							final FragmentActivity activity = registerUserIdentifyInfoFragment.getActivity();
							if (activity == null) {
								return;
							}
							// The server check runs through ICAPI.execute using the text captured
							// in tmpEmail.
							final ICAPI userRequestAPI = new ICAPI();
							ICAPI.execute(new Runnable() {
								// Holds the response of this runnable's single request.
								ResponseJson response = null;
								@Override
								public void run() {
									RGSystem rgSystem = RGSystem.getInstance();
									if (!ICAPI.canReturnResponseToActivity()) {
										return;
									}
									response = userRequestAPI.registerCheckEmail(rgSystem.getElasURL(), tmpEmail);
									// A 200 clears the flag. A 422 with an error code other than
									// "37" shows the server error and sets the flag, and any other
									// response that ICAPI.isError flags does the same. Any
									// remaining outcome leaves the flag unchanged.
									if (response.getStatus() == 200) {
										isEmailExit.set(false);
									}
									else if (response.getStatus() == 422 && response.getErrorTextCodeID() != null && !response.getErrorTextCodeID().equals("37")) {
										if (!ICAPI.canReturnResponseToActivity()) {
											return;
										}
										registerUserIdentifyInfoFragment.showErrorToUser(activity, response);
										isEmailExit.set(true);
										if (isEmailExit.get()) {
											mWeakThis.get().getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// After a server rejection, the field error is set
													// on the UI thread.
													mEditTextEmail.setError(mWeakThis.get().getResources().getString(R.string.invalid_entry_try_again));
												}
											});

										}
									} else if (ICAPI.isError(registerUserIdentifyInfoFragment.getActivity(), response.getResponseState(), ICAPI.getErrors(response.getResponseState()))) {
										if (!ICAPI.canReturnResponseToActivity()) {
											return;
										}
										registerUserIdentifyInfoFragment.showErrorToUser(activity, response);
										isEmailExit.set(true);
										if (isEmailExit.get()) {
											mWeakThis.get().getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													mEditTextEmail.setError(mWeakThis.get().getResources().getString(R.string.invalid_entry_try_again));
												}
											});
										}
									}
								}
							});
						}
					} else {
						// The invited address is accepted as is, which clears any earlier
						// rejection.
						isEmailExit.set(false);
					}
				}
				else {
					// Without an invitation, every well-formed address goes to the server, with
					// the same status handling as above.
					if (!isEmailValid(tmpEmail)) {
						errorMessage = mWeakThis.get().getResources().getString(R.string.invalid_email_address);
					}
					if (errorMessage == null) {
						final RegisterUserIdentifyInfoFragment registerUserIdentifyInfoFragment = mWeakThis.get();
						if (registerUserIdentifyInfoFragment == null) {
							return;
						}
						final FragmentActivity activity = registerUserIdentifyInfoFragment.getActivity();
						if (activity == null) {
							return;
						}
						final ICAPI userRequestAPI = new ICAPI();
						ICAPI.execute(new Runnable() {
							ResponseJson response = null;
							@Override
							public void run() {
								RGSystem rgSystem = RGSystem.getInstance();
								if (!ICAPI.canReturnResponseToActivity()) {
									return;
								}
								response = userRequestAPI.registerCheckEmail(rgSystem.getElasURL(), tmpEmail);
								if (response.getStatus() == 200) {
									isEmailExit.set(false);
								} else if (response.getStatus() == 422 && response.getErrorTextCodeID() != null && !response.getErrorTextCodeID().equals("37")) {
									registerUserIdentifyInfoFragment.showErrorToUser(activity, response);
									isEmailExit.set(true);
									if (isEmailExit.get()) {
										RegisterUserIdentifyInfoFragment fragment = mWeakThis.get();
										if(fragment != null) {
											fragment.getActivity().runOnUiThread(() -> mEditTextEmail.setError(mWeakThis.get().getResources().getString(R.string.invalid_entry_try_again)));
										}
									}
								} else if (ICAPI.isError(registerUserIdentifyInfoFragment.getActivity(), response.getResponseState(), ICAPI.getErrors(response.getResponseState()))) {
									registerUserIdentifyInfoFragment.showErrorToUser(activity, response);
									isEmailExit.set(true);
									if (isEmailExit.get()) {
										mWeakThis.get().getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												mEditTextEmail.setError(mWeakThis.get().getResources().getString(R.string.invalid_entry_try_again));
											}
										});
									}
								}
							}
						});
					}
				}
			}
			// Runs at once, before any server check ends, so it only shows or clears the format
			// error. A later rejection sets its own error through runOnUiThread.
			mEditTextEmail.setError(errorMessage);
		}
	};

	/**
	 * validateUserInputPassword sets or clears the password error itself. The info button is
	 * visible only while the password meets the rules.
	 */
	private TextWatcher passwordTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mEditTextPassWord.setError(null, null);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			mEditTextPassWord.setError(null, null);
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (!validateUserInputPassword(mEditTextPassWord)) {
				mImageButtonInfoPassword.setVisibility(View.GONE);
			} else {
				mImageButtonInfoPassword.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Runs only when the confirmation changes. Editing the first password afterwards does not
	 * re-check the match here; validateData compares them again.
	 */
	private TextWatcher confirmPasswordTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mEditTextPassWordConfirm.setError(null, null);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			mEditTextPassWordConfirm.setError(null, null);
		}

		@Override
		public void afterTextChanged(Editable s) {
			String errorMessage = null;
			String inputPassword = mEditTextPassWord.getText().toString();
			String confirmPassword = mEditTextPassWordConfirm.getText().toString();
			if (!isConfirmPasswordValid(inputPassword, confirmPassword)) {
				errorMessage = mWeakThis.get().getResources().getString(R.string.password_match_error);
			}
			mEditTextPassWordConfirm.setError(errorMessage);
		}
	};

	/**
	 * Flags first names outside 1 to 64 characters; for example, an empty field or one of 65
	 * characters is rejected.
	 */
	private TextWatcher firstNameTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mEditTextName.setError(null, null);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			mEditTextName.setError(null, null);
		}

		@Override
		public void afterTextChanged(Editable s) {
			String errorMessage = null;
			String name = mEditTextName.getText().toString();
			if (!isValidName(name)) {
				errorMessage = mWeakThis.get().getResources().getString(R.string.maximum_of_64_characters);
			}
			mEditTextName.setError(errorMessage);
		}
	};

	/**
	 * Applies the same 1 to 64 character rule to the last name.
	 */
	private TextWatcher lastNameTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mEditTextSurname.setError(null, null);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			mEditTextSurname.setError(null, null);
		}

		@Override
		public void afterTextChanged(Editable s) {
			String errorMessage = null;
			String lastName = mEditTextSurname.getText().toString();
			if (!isValidName(lastName)) {
				errorMessage = mWeakThis.get().getResources().getString(R.string.maximum_of_64_characters);
			}
			mEditTextSurname.setError(errorMessage);
		}
	};

	/**
	 * Phone length also goes through isValidName, so the 1 to 64 character range applies here.
	 */
	private TextWatcher phoneTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mEditTextPhone.setError(null, null);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			mEditTextPhone.setError(null, null);
		}

		@Override
		public void afterTextChanged(Editable s) {
			String errorMessage = null;
			String phone = mEditTextPhone.getText().toString();
			if (!isValidName(phone)) {
				errorMessage = mWeakThis.get().getResources().getString(R.string.maximum_of_24_characters);
			}
			mEditTextPhone.setError(errorMessage);
		}
	};
	
	/**
	 * Validates the e-mail locally and, when it differs from the invited address, confirms it with
	 * the server before navigating. Otherwise it validates and navigates straight away.
	 */
	private View.OnClickListener nextAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RegisterUserIdentifyInfoFragment registerUserIdentifyInfoFragment = mWeakThis.get();
			if(registerUserIdentifyInfoFragment == null) {
				return;
			}
			FragmentActivity activity = registerUserIdentifyInfoFragment.getActivity();
			if(activity == null) {
				return;
			}

			String errorMessage = null;
			if(mEditTextEmail != null) {
				final String userEmail = mEditTextEmail.getText().toString();
				// A badly formed address stops the flow here with a format error and no
				// navigation.
				if(isEmailValid(userEmail)) {
					if (mUserInvitationInfo != null && !userEmail.equalsIgnoreCase(mUserInvitationInfo.getEmail())) {
						final ICAPI userRequestAPI = new ICAPI();
						ICAPI.execute(new Runnable() {
							@Override
							public void run() {
								RGSystem rgSystem = RGSystem.getInstance();
								// This request is sent before canReturnResponseToActivity is
								// checked, so the check only decides whether the result is used.
								ResponseJson response = userRequestAPI.registerCheckEmail(rgSystem.getElasURL(), userEmail);
								if (!ICAPI.canReturnResponseToActivity()) {
									return;
								}
								if (response.getStatus() == 200) {
									isEmailExit.set(false);
									// Navigation is posted to the UI thread because validation and
									// gathering read and mark the views.
									activity.runOnUiThread(() -> navNext());
								} else if (response.getStatus() == 422 && response.getErrorTextCodeID() != null && !response.getErrorTextCodeID().equals("37")) {
									showErrorToUser(activity, response);
									isEmailExit.set(true);
								} else if (ICAPI.isError(activity, response.getResponseState(), response.getErrorText())) {
									showErrorToUser(activity, response);
									isEmailExit.set(true);
								}
							}
						});
					} else {
						// When there is no invitation, or the address matches it, no server call
						// is made and navigation is attempted immediately.
						navNext();
					}
				} else {
					errorMessage = mWeakThis.get().getResources().getString(R.string.invalid_email_address);
				}

				// Reads the flag as earlier checks left it; the background check started above may
				// not have finished yet.
				if (isEmailExit.get()) {
					errorMessage = mWeakThis.get().getResources().getString(R.string.invalid_entry_try_again);
				}

				mWeakThis.get().mEditTextEmail.setError(errorMessage);
			}
			// Closes any open dialog once the click has been handled.
			DialogManager.getInstance().dismissDialogOnUiThread();
		}
	};
	
	/**
	 * Delegates to the activity's onBackPressed.
	 */
	private View.OnClickListener actionBack = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final RegisterUserIdentifyInfoFragment fragment = mWeakThis.get();
			if(fragment == null) {
				return;
			}
			fragment.getActivity().onBackPressed();
		}
	};

	/**
	 * Shows the response's error text in an error dialog; a null activity skips it.
	 */
	private void showErrorToUser(FragmentActivity activity, ResponseJson response) {
		if(activity == null) {
			return;
		}
		DialogManager.getInstance().showErrorDialog(activity, response.getErrorText(), null);
	}
	
	/**
	 * Gathers the data and advances the register flow, identified by TAG, only when every field
	 * passes validateData.
	 */
	private void navNext() {
		if(validateData()) {
			gatherUserData();
			mRegisterModule.navNext(TAG, null);
		}
	}
	
	/**
	 * Checks every field, marks each failing one with an error and counts the failures; the result
	 * is true only when the count is zero.
	 */
	private boolean validateData() {
		int numberOfErrors = 0;
		String errorMessage = null;
		if(mEditTextEmail != null) {
			if(!isEmailValid(mEditTextEmail.getText().toString())) {
				numberOfErrors++;
				errorMessage = mWeakThis.get().getResources().getString(R.string.invalid_email_address);
				mEditTextEmail.setError(errorMessage);
			}
		}
		// A server-rejected address counts on its own. When the format is also wrong, this message
		// replaces the format message.
		if (isEmailExit.get()) {
			numberOfErrors++;
			errorMessage = mWeakThis.get().getResources().getString(R.string.invalid_entry_try_again);
			mEditTextEmail.setError(errorMessage);
		}

		if(mEditTextPassWord != null) {
			// validateUserInputPassword marks mEditTextPassWord. The confirmation is compared only
			// when the password passes, so at most one of the two checks counts.
			boolean isError = !validateUserInputPassword(mEditTextPassWord);
			if (isError) {
				numberOfErrors++;
			}
			if (!isError && mEditTextPassWordConfirm != null) {
				String confirmPassword = mEditTextPassWordConfirm.getText().toString();
				String PassWord = mEditTextPassWord.getText().toString();
				isError = !isConfirmPasswordValid(PassWord, confirmPassword);
				if (isError) {
					errorMessage = mWeakThis.get().getResources().getString(R.string.password_match_error);
					mEditTextPassWordConfirm.setError(errorMessage);
					numberOfErrors++;
				}
			}
		}

		if (mEditTextName != null) {
			// Reset for each field so an earlier message is not carried over to it.
			errorMessage = null;
			if (!isValidName(mEditTextName.getText().toString())) {
				numberOfErrors++;
				errorMessage = mWeakThis.get().getResources().getString(R.string.minimum_of_1_character) + ", "
						+ mWeakThis.get().getResources().getString(R.string.maximum_of_64_characters);
			}
			mEditTextName.setError(errorMessage);
		}

		if (mEditTextSurname != null) {
			errorMessage = null;
			if (!isValidName(mEditTextSurname.getText().toString())) {
				numberOfErrors++;
				errorMessage = mWeakThis.get().getResources().getString(R.string.minimum_of_1_character) + ", "
						+ mWeakThis.get().getResources().getString(R.string.maximum_of_64_characters);
			}
			mEditTextSurname.setError(errorMessage);
		}

		if (mEditTextPhone != null) {
			errorMessage = null;
			if (!isValidName(mEditTextPhone.getText().toString())) {
				numberOfErrors++;
				errorMessage = mWeakThis.get().getResources().getString(R.string.maximum_of_24_characters);
			}
			mEditTextPhone.setError(errorMessage);
		}

		return numberOfErrors == 0;
	}
	
	/**
	 * Writes into the enrollment owned by the register module and does nothing when there is none.
	 */
	private void gatherUserData() {
		Enroll enrollToSubmit = mRegisterModule.getEnrollToSubmit();
		if(enrollToSubmit != null) {
			enrollToSubmit.setUseranme(mEditTextEmail.getText().toString());
			// Joins the names with one space; for example, "Ann" and "Lee" become "Ann Lee".
			String name = mEditTextName.getText().toString() + " " + mEditTextSurname.getText().toString();
			enrollToSubmit.setName(name);
			enrollToSubmit.setPassword(mEditTextPassWord.getText().toString());
			enrollToSubmit.setLangId(RGUser.getInstance().getLanguageCode());
			enrollToSubmit.setAppId("YOUR_APP_ID");
			// The phone is recorded only when the enrollment has no contact details yet; existing
			// details are left unchanged.
			if(enrollToSubmit.userContactDetails == null) {
				enrollToSubmit.userContactDetails = new ContactDetails();
				enrollToSubmit.userContactDetails.setPhone(mEditTextPhone.getText().toString());
			}
		}
	}

	/**
	 * Returns true only in invitation mode, the same case in which the back arrow is hidden.
	 */
	@Override
	public boolean onBackPressed() {
		if(mInvitationIdentifier != null) {
			return true;
		}
		return false;
	}

	/**
	 * Requires the whole string to match Android's EMAIL_ADDRESS pattern.
	 */
	private boolean isEmailValid(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Requires at least eight characters drawn only from letters, digits and @$!%*?&#, with at
	 * least one lowercase letter, one uppercase letter, one digit and one of those symbols.
	 * "Abcdef1!" passes, while "abcdef1!" fails for lack of an uppercase letter.
	 */
	public static boolean validatePassword(String password) {
		Pattern pattern = Pattern.compile("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[@$!%*?&#])[A-Za-z\\d@$!%*?&#]{8,}$");
		Matcher matcher = pattern.matcher(password);
		if (matcher.matches()) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * True when the password has fewer than eight characters.
	 */
	private boolean isPasswordToShort(String password) {
		if(password.length() < 8) {
			return true;
		}
		return false;
	}

	/**
	 * find() succeeds as soon as any lowercase letter appears.
	 */
	private boolean isPasswordContatins1LowerCase(String password) {
		String check = ".*[a-z]";
		Pattern pattern = Pattern.compile(check);
		Matcher m = pattern.matcher(password);
		return m.find();
	}

	/**
	 * find() succeeds as soon as any uppercase letter appears.
	 */
	private boolean isPasswordContatins1UpperCase(String password) {
		String check = ".*[A-Z]";
		Pattern pattern = Pattern.compile(check);
		Matcher m = pattern.matcher(password);
		return m.find();
	}

	/**
	 * find() succeeds as soon as any digit appears.
	 */
	private boolean isPasswordContatins1Digit(String password) {
		String check = ".*[0-9]";
		Pattern pattern = Pattern.compile(check);
		Matcher m = pattern.matcher(password);
		return m.find();
	}

	private boolean isPasswordContatins1SpecialCharcter(String password) {
		String check = ".[!@#\\$%\\^&]";
		Pattern pattern = Pattern.compile(check);
		Matcher m = pattern.matcher(password);
		return m.find();
	}

	/**
	 * Rejects null input, characters outside letters, digits and non-word characters, strings with
	 * no digit, all-digit strings and strings shorter than six characters. "abc123" passes;
	 * "123456" and "abc12" fail.
	 */
	private boolean isPasswordValid(String password) {

		if (password == null) {
			return false;
		}

		if (!password.matches("[A-Za-z0-9\\W]+"))
			return false;
		if (!password.matches(".*\\d.*"))
			return false;
		if (password.matches("[0-9]+"))
			return false;
		if (password.length() < 6)
			return false;

		return true;
	}

	/**
	 * The error is always written to mEditTextPassWord, whichever field is passed in; every caller
	 * here passes that field.
	 */
	private boolean validateUserInputPassword(EditText passWord) {
		String errorMessage = null;
		if (!validatePassword(passWord.getText().toString())) {
			errorMessage = mWeakThis.get().getResources().getString(R.string.password_validation);
		}
		mEditTextPassWord.setError(errorMessage);
		return errorMessage == null;
	}

	/**
	 * Case-sensitive exact match; a null confirmation never matches.
	 */
	private boolean isConfirmPasswordValid(String password, String confirmPassword) {
		return confirmPassword != null && confirmPassword.equals(password);
	}

	/**
	 * Accepts lengths from 2 to 20 inclusive.
	 */
	private boolean isValidPhoneNumber(String phone) {
		boolean result = true;
		int length = phone.length();
		if (length < 2 || length > 20) {
			result = false;
		}
		return result;
	}

	/**
	 * Accepts lengths from 1 to 64 inclusive.
	 */
	private boolean isValidName(String name) {
		boolean result = true;
		int length = name.length();
		if (length < 1 || length > 64) {
			result = false;
		}
		return result;
	}
}
