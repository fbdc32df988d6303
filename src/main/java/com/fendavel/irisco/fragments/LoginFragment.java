/*
 * Shows the sign-in form, takes an email and password, and runs the cloud sign-in on a background
 * task through ICAPI.execute. login checks the fields and stores the credentials in the RGUser
 * singleton. It then authenticates, loads the site list from a cached preference or the server,
 * and starts push registration. Next it checks the account's user info and moves on to the
 * email-verification screen, a direct single-site login or SitesFragment. Work runs off the main
 * thread, so view changes go back through runOnUiThread, and the static sIsLoading flag and the
 * RGUser/RGSystem singletons carry state between steps. A connectivity receiver, registered in
 * onResume and removed in onPause, keeps the network error label current, and login reads that
 * label to decide whether to try at all.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.LoginActivity;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.cloud.model.UserInfo;
import com.fendavel.irisco.cloud.response.SiteGetAll;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogUI;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation;
import com.fendavel.irisco.system.MultiPanelManager;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.AsteriskTransformationMethod;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.DataStorageManager;
import com.fendavel.irisco.views.ListenerEditText;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment that displays the login screen to the user.
 */
public class LoginFragment extends Fragment
{
	private TextView mTextViewAppName;
	private TextView mTextViewNetError;
	private EditText mEditTextEmail;
	private ListenerEditText mEditTextPassword;
	private ListenerEditText mEditTextPassword1;
	private ImageButton mImageButtonPassword;
	private TextView mTextViewForgotPassword;
	private Button mButtonLogin;
    private ImageView mImageViewLoading;
    private TextView mTextViewRegister;
    private ImageView customLinkIcon;

	/**
	 * The two eye icons for the show-password toggle. The toggle finds its current state by
	 * comparing the button's drawable with mDrawablePasswordHidden through equals, so the button
	 * must always hold one of these exact instances.
	 */
	private Drawable mDrawablePasswordHidden;
	private Drawable mDrawablePasswordShown;
    /**
     * Static, so it is shared by every instance and by the static openSitesScreen and loginSite
     * helpers. login sets it to true when a request starts, and the failure and navigation
     * branches set it back to false.
     */
    private static boolean sIsLoading;
    /**
     * onActivityResult matches this code and, on RESULT_OK, copies the result's "email" extra into
     * the email field.
     */
    public static final int REQUEST_CODE_VERIFY_EMAIL = 101;
    public static final String TAG = "LoginFragment";
    /**
     * Read once in onCreateView. The background login task later passes it as the error text when
     * the network label is showing.
     */
    private String mMessageNoInternet;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     * login uses it to post the delayed navigation that follows the version check.
     */
    private Handler handler = new Handler();
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only the verify-email request is handled. On RESULT_OK the result intent is read
		// directly, so it must not be null.
		if(requestCode == REQUEST_CODE_VERIFY_EMAIL)
		{
			if(resultCode == FragmentActivity.RESULT_OK)
			{
				String userName = data.getStringExtra("email");
				mEditTextEmail.setText(userName);
			}
		}
	}

	//Instantiate the view for the fragment when it is first drawn on screen.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{ 
		// Sets the ICAPI flag while the form is shown; login sets it to false before it sends any
		// request.
		ICAPI.ignoreErrorUpToLogin(true);
		
		View v = inflater.inflate(R.layout.fragment_login, container, false);
		
		mTextViewAppName = (TextView)v.findViewById(R.id.textViewAppNameLogin);
		mEditTextEmail = (EditText)v.findViewById(R.id.editTextEmailLogin);
		mEditTextPassword = (ListenerEditText) v.findViewById(R.id.editTextPasswordLogin);
		mEditTextPassword1 = (ListenerEditText) v.findViewById(R.id.editTextPasswordLogin1);
		mImageButtonPassword = (ImageButton)v.findViewById(R.id.imageButtonPasswordLoginFragment);
		mTextViewForgotPassword = (TextView)v.findViewById(R.id.textViewForgotPasswordLogin);
		mButtonLogin = (Button) v.findViewById(R.id.buttonLoginLogin);
		mImageViewLoading = (ImageView) v.findViewById(R.id.imageViewLoadingLogin);
		mTextViewRegister = (TextView) v.findViewById(R.id.textViewRegisterLogin);
        customLinkIcon = v.findViewById(R.id.custom_link_icon);
		mTextViewNetError = (TextView)v.findViewById(R.id.textViewNetError);
		// Starts hidden; only the connectivity receiver shows it. login treats VISIBLE as
		// "offline" and then makes no request.
		mTextViewNetError.setVisibility(View.INVISIBLE);
        // Reset on every view creation, so a value left by an earlier instance or attempt does not
        // carry over.
        sIsLoading = false;
		
		Typeface typeface = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
		mEditTextEmail.setTypeface(typeface);
		mEditTextPassword.setTypeface(typeface);
		mTextViewForgotPassword.setTypeface(typeface);
		mButtonLogin.setTypeface(typeface);
		mTextViewRegister.setTypeface(typeface);

        mMessageNoInternet = getString(R.string.no_network_error);
		
		mDrawablePasswordHidden = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_password_hidden, getActivity().getTheme());
		mDrawablePasswordShown = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_password_shown, getActivity().getTheme());
		
		mImageButtonPassword.setImageDrawable(mDrawablePasswordHidden);
		
		// The password starts masked by the asterisk transformation. The eye toggle swaps between
		// this transformation and none.
		mEditTextPassword.setTransformationMethod(new AsteriskTransformationMethod());
		mEditTextPassword.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Tapping the password field clears any error that isLoginValid placed on it.
				mEditTextPassword.setError(null);
			}
		});

		mEditTextEmail.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The empty-password error from isLoginValid is cleared when the user goes back to
				// the email field, but only while the password is still empty.
				if(mEditTextPassword.getText().length() == 0)
				{
					mEditTextPassword.setError(null);
				}
			}
		});

		// In right-to-left layouts the password text is forced to right alignment.
		if(getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
		{
			mEditTextPassword.setGravity(Gravity.RIGHT);
		}

		// Pre-fills the form from the RGUser singleton. saveLoginData writes it before each
		// attempt, so the last email comes back when this view is rebuilt, and the password does
		// too unless a later step cleared it.
		if(RGUser.getInstance().getUserName() != null)
		{
			mEditTextEmail.setText(RGUser.getInstance().getUserName());
		}

		if(RGUser.getInstance().getPassword() != null)
		{
			mEditTextPassword.setText(RGUser.getInstance().getPassword());
		}
        // The listeners below hold only weak references to the activity and the fragment. Each one
        // returns early once a reference has been cleared.
        final WeakReference<FragmentActivity> activityWeakReference = new WeakReference<FragmentActivity>(getActivity());
        final WeakReference<Fragment> fragmentWeakReference = new WeakReference<Fragment>(this);
		mEditTextPassword.setOnEditorActionListener( new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent experiment)
			{
				// Only the IME Done action starts a login. Returning false for other actions
				// leaves them to the default handling.
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{
					FragmentActivity currentActivity = activityWeakReference.get();
					if(currentActivity == null)
					{
						return false;
					}
					login();
					return true;
				}
				else
				{
					return false;
				}
			}
		});
		mEditTextPassword.setKeyImeChangeListener(new ListenerEditText.KeyImeChange()
		{
			@Override
			public void onKeyIme(int keyCode, KeyEvent event)
			{
				// The Back key delivered while the soft keyboard is up removes focus from the
				// password field.
				if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				{
					mEditTextPassword.clearFocus();
				}
			}
		});
		mImageButtonPassword.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FragmentActivity currentActivity = activityWeakReference.get();
				if(currentActivity == null)
				{
					return;
				}
                LoginFragment myFragment = ((LoginFragment) fragmentWeakReference.get());
                if(myFragment == null)
                {
                    return;
                }
				
				boolean isImagePasswordShown;
				Drawable currentDrawableImagePassword = myFragment.mImageButtonPassword.getDrawable();
				
				// If the hidden icon is showing, the password is revealed: a null transformation
				// plus the visible-password input type. Otherwise the field goes back to the
				// hidden icon and the masked password type.
				if(currentDrawableImagePassword.equals(myFragment.mDrawablePasswordHidden))
				{
					myFragment.mImageButtonPassword.setImageDrawable(myFragment.mDrawablePasswordShown);
					myFragment.mEditTextPassword.setTransformationMethod(null);
					isImagePasswordShown = true;
				}
				else
				{
					myFragment.mImageButtonPassword.setImageDrawable(myFragment.mDrawablePasswordHidden);
					isImagePasswordShown = false;
				}
				
				int inputTypeValueForPasswordShown;
				
				if(isImagePasswordShown)
				{
					inputTypeValueForPasswordShown = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
														 InputType.TYPE_TEXT_VARIATION_PASSWORD |
													     InputType.TYPE_CLASS_TEXT;
				}
				else
				{
					inputTypeValueForPasswordShown = InputType.TYPE_TEXT_VARIATION_PASSWORD |
					 								 InputType.TYPE_CLASS_TEXT;
				}
				
				// setInputType with a password variation can replace the transformation method, so
				// the asterisk transformation is set again after it in the hidden case.
				myFragment.mEditTextPassword.setInputType(inputTypeValueForPasswordShown);
				if(!isImagePasswordShown)
				{
					myFragment.mEditTextPassword.setTransformationMethod(new AsteriskTransformationMethod());
				}
				// Puts the cursor back at the end of the text after the input type change.
				myFragment.mEditTextPassword.setSelection(myFragment.mEditTextPassword.getText().length());
			}
		});
		
		mTextViewForgotPassword.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				FragmentActivity currentActivity = activityWeakReference.get();
				if(currentActivity == null)
				{
					return;
				}
				// Forgot-password replaces the whole login root container. It is added to the back
				// stack, so Back returns to this form.
				ForgotPasswordFragment fpf = new ForgotPasswordFragment();
				FragmentManager fm = currentActivity.getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.relativeLayoutRootLogin, fpf);
				ft.addToBackStack(null);
				ft.commit();
			}
		});
		
		mButtonLogin.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{ 
				FragmentActivity currentActivity = activityWeakReference.get();
				if (currentActivity == null)
				{
					return;
				}
				login(); 
			}
		});

        customLinkIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                openDialogToCustomizeLink();
			}
		});

		mTextViewRegister.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FragmentActivity currentActivity = activityWeakReference.get();
				if(currentActivity == null)
				{
					return;
				}
				// Clears both the stored and the shown password before LoginActivity takes over.
				// The cast requires the host to be LoginActivity.
				RGUser.getInstance().removePassword();
				mEditTextPassword.setText("");
				((LoginActivity)currentActivity).userClickedRegister();
			}
		});

		String packageName = getActivity().getPackageName();
		// The register link is hidden when either of the two design flags is set or the app runs
		// under either of the two listed package names; otherwise it is shown.
		if(RGSystem.getInstance().isFalckDesign() ||
			RGSystem.getInstance().isPlanaFabregaDesign() ||
			packageName.equals("com.fendavel.securitas.als") ||
			packageName.equals("com.fendavel.g4sdenmark"))
		{
			mTextViewRegister.setVisibility(View.GONE);
		}
		else
		{
			mTextViewRegister.setVisibility(View.VISIBLE);
		}
		DesignController designController = DesignController.getInstance(getActivity());
		// Only a non-default design controller restyles the screen; with the default one the
		// layout keeps its own look.
		if(designController != null && !(designController instanceof DefaultDesignController))
		{
			designController.setScreenBackground(v);
			designController.setGeneralTextColor(mTextViewRegister);
			designController.styleMainButton(mButtonLogin);
			DesignController.setStateListDrawable(mButtonLogin,
					"mainButtonHighlightedColor",
					"mainButtonColor",
					"mainButtonColor");
			designController.setGeneralTextColor(mTextViewForgotPassword);
			designController.styleEditText(mEditTextEmail);
			designController.styleEditText(mEditTextPassword);
			designController.styleEditText(mEditTextPassword1);
			designController.styleProgressBar(mImageViewLoading);

			// Tints the "password shown" icon with the design controller's main-button colour,
			// with Color.WHITE passed as the fallback argument.
			int mainButtonTextColor = DesignController.getColor("mainButtonColor", Color.WHITE);
			mDrawablePasswordShown.setColorFilter(mainButtonTextColor, PorterDuff.Mode.SRC_IN);

			ImageView logo = (ImageView) v.findViewById(R.id.imageViewLogoLogin);
			// A stored splash logo bitmap is drawn through the design controller. Without one, a
			// bundled logo is used, and one specific package name gets a different drawable.
			if(new StoredImageFetcher(RiscoApplication.getCurrentInstance()).getBitmap("splash_screen_logo") != null)
			{
				designController.setImageLogo(logo);
			}
			else
			{
				if(RiscoApplication.getCurrentInstance().getPackageName().equals("com.homeguard"))
				{
					logo.setImageResource(R.drawable.risco_logo);
				}
				else
				{
					logo.setImageResource(R.drawable.risco_group);
				}
			}
		}

		return v;
	}

    private void openDialogToCustomizeLink()
    {
        FragmentActivity fragmentActivity = getActivity();
        // Only a LoginActivity host can show the custom-link dialog; under any other host the tap
        // does nothing.
        if(fragmentActivity instanceof LoginActivity)
        {
            ((LoginActivity) fragmentActivity).showCustomizedUrlDialog();
        }
    }

    private void hideActionBar()
    {
    	// Uses the framework ActionBar from getActivity().getActionBar(), which is null when the
    	// activity has none.
    	ActionBar actionBar = getActivity().getActionBar();
    	if(actionBar != null)
    	{
    		actionBar.hide();
    	}
    }
    
    //Make the action bar invisible when the fragment is shown on screen.
	@Override
	public void onResume()
	{
		super.onResume();
		hideActionBar();
		
		// An "email" argument overwrites the pre-filled user name each time the fragment resumes.
		Bundle args = getArguments();
		if(args != null)
		{
			String userName = args.getString("email");
			if(userName != null)
			{
				mEditTextEmail.setText(userName);
			}
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered here and unregistered in onPause, so the receiver is only active while the
		// fragment is resumed.
		getActivity().registerReceiver(networkChangeReceiver, filter);
		DialogManager.getInstance().dismissDialogOnUiThread();
	}
	
	//Stop the loading animation and hide the dialog if it is still visible.
	@Override
	public void onPause()
	{
		super.onPause();
		// Turns the inputs back on and stops the loader, so the form is usable again if the
		// fragment comes back mid-login.
		stopLoginButtonAnimation();
		getActivity().unregisterReceiver(networkChangeReceiver);
		DialogManager.getInstance().dismissDialog();
	}
	
	//Catch network connectivity updates.
	private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Guards against a broadcast that arrives while the label field is still unset.
			if (mTextViewNetError == null)
			{
				return;
			}
			else
			{
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
				
				// A missing ConnectivityManager or no active network both count as disconnected
				// and show the error label.
				boolean isConnected = (info != null && info.isConnectedOrConnecting());
				if (isConnected)
				{
					mTextViewNetError.setVisibility(View.INVISIBLE);
				}
				else
				{
					mTextViewNetError.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	
	/**
	 * Disables both fields and the button so a second login cannot start while one is running. The
	 * loading view's background must be an AnimationDrawable for the cast.
	 */
	private void startLoginButtonAnimation()
	{
		mEditTextEmail.setEnabled(false);
		mEditTextPassword.setEnabled(false);
		mButtonLogin.setEnabled(false);
		mImageViewLoading.setVisibility(View.VISIBLE);
		((AnimationDrawable)mImageViewLoading.getBackground()).start();
	}

	private void stopLoginButtonAnimation()
	{
		mEditTextEmail.setEnabled(true);
		mEditTextPassword.setEnabled(true);
		mButtonLogin.setEnabled(true);
		((AnimationDrawable)mImageViewLoading.getBackground()).stop();
		mImageViewLoading.setVisibility(View.GONE);
	}

	private void login()
	{
		// Resets the static ICAPI first-call flags before each new attempt.
		ICAPI.firstPushSendCall = true;
		ICAPI.firstAuthenticationCall = true;

		InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(inputManager != null)
			inputManager.hideSoftInputFromWindow(mEditTextPassword.getWindowToken(), 0);

		ICAPI.ignoreErrorUpToLogin(false);
		
		// While offline, shows an error dialog and sends no request; the form stays enabled.
		if(mTextViewNetError.getVisibility() == View.VISIBLE)
		{
			final String title = getResources().getString(R.string.no_network_error);
			final String message = getResources().getString(R.string.no_network);
			DialogManager.getInstance().showErrorDialog(getActivity(), title, message);
		}
		else
		{
			mTextViewNetError.setVisibility(View.INVISIBLE);
			
			final String emailAddress = mEditTextEmail.getText().toString();
			final String password = mEditTextPassword.getText().toString();
            // Always null here, so each login passes null to setPinCode through saveLoginData.
            final String pinCode = null;

			// isLoginValid puts an error on the failing field; the method returns before the
			// animation starts.
			if(!isLoginValid(emailAddress, password))
			{
				return;
			}

			final FragmentActivity currentActivity = getActivity();
			startLoginButtonAnimation();

			sIsLoading = true;

            final WeakReference<FragmentActivity> activityWeakReference = new WeakReference<FragmentActivity>(currentActivity);
            final WeakReference<Fragment> fragmentWeakReference = new WeakReference<Fragment>(this);

			// The Runnable runs through ICAPI.execute, off the main thread. From here on, view
			// changes go through runOnUiThread, and the checks for a cleared fragment or activity
			// decide whether to go on.
			ICAPI.execute( new Runnable()
			{
				@Override
				public void run()
				{
					// Stores the credentials first, because authenticateApi below reads the user
					// name and password back from RGUser.
					saveLoginData(password, emailAddress, pinCode);
					final LoginFragment activeFragment = (LoginFragment)fragmentWeakReference.get();
					if(activeFragment == null)
					{
						return;
					}

					final FragmentActivity ongoingActivity = activityWeakReference.get();
					if(ongoingActivity == null || !isAdded())
					{
						sIsLoading = false;
						activeFragment.stopLoginButtonAnimation();
						return;
					}
					SharedPreferences sharedPreferences;
					SharedPreferences.Editor editor;
					String message;

					sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ongoingActivity);
					editor = sharedPreferences.edit();

					// Because the cached site list is removed here, the read after authentication
					// finds a value only if something stores it in between; otherwise the list is
					// fetched from the server.
					editor.remove("prefsitegetall");
					editor.commit();

					SiteGetAll siteGetAll;

					RGSystem rgSystem = RGSystem.getInstance();
					RGUser rgUser = RGUser.getInstance();
					ICAPI icapi = new ICAPI();

					// Failed authentication: the animation stops and the password is cleared in
					// RGUser while the email is kept, so only the email is pre-filled next time.
					if(!icapi.authenticateApi(ongoingActivity, rgUser.getUserName(), rgUser.getPassword()))
					{
						ongoingActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								activeFragment.stopLoginButtonAnimation();
							}
						});
                        activeFragment.saveLoginData(null, emailAddress, pinCode);
						LoginFragment.sIsLoading = false;
						return;
					}

					sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ongoingActivity);
					String mPrefsSTR = sharedPreferences.getString("prefsitegetall", null);

					// A missing or empty cache, or cached JSON that fails to parse, both fall back
					// to a siteGetAll request to the server.
					if(TextUtils.isEmpty(mPrefsSTR))
					{
						siteGetAll = icapi.siteGetAll(
								rgSystem.getElasURL(),
								rgUser.getAuthorizationTokenType(rgUser.getUserName()),
								rgUser.getAuthorizationToken(rgUser.getUserName()));
					}
					else
					{
						try
						{
							JSONObject siteGetAllJSON = new JSONObject(mPrefsSTR);
							siteGetAll = new SiteGetAll();
							siteGetAll.fromJson(siteGetAllJSON);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
							siteGetAll = icapi.siteGetAll(
									rgSystem.getElasURL(),
									rgUser.getAuthorizationTokenType(rgUser.getUserName()),
									rgUser.getAuthorizationToken(rgUser.getUserName()));
						}
					}

					if(ongoingActivity == null || !activeFragment.isAdded())
					{
						ongoingActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								activeFragment.stopLoginButtonAnimation();
							}
						});
						LoginFragment.sIsLoading = false;
						return;
					}

					message = null;
					// The no-internet text goes to ICAPI.isError only while the network label is
					// showing; otherwise the message is null. A true result stops the flow after
					// re-enabling the form.
					if(mTextViewNetError.getVisibility() == View.VISIBLE)
					{
						message = mMessageNoInternet;
					}
					if(ICAPI.isError(ongoingActivity, siteGetAll.getResponseState(), message,true))
					{
						ongoingActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								activeFragment.stopLoginButtonAnimation();
							}
						});
						return;
					}

					final ArrayList<Site> sites = siteGetAll.getSites();
					rgSystem.setArraySites(sites);


					// Push registration starts only when a site list came back. It runs as its own
					// background task and does not hold up the steps below.
					if(sites != null)
					{
                        activeFragment.registerNotifOnAllSites();
					}

					// isAccountVerified authenticates again and requests user info on this same
					// background thread, and it may navigate by itself. When it returns false, the
					// animation stops and nothing more happens here.
					if(activeFragment.isAccountVerified(ongoingActivity))
					{
						MultiPanelManager multiPanelManager = new MultiPanelManager(ongoingActivity);

						// If MultiPanelManager already has stored panels, the version check is
						// skipped and the sites screen opens at once.
						if(multiPanelManager.getAllPanels().size() > 0)
						{
							if(!activeFragment.isAdded())
								return;
							activeFragment.openSitesScreen(ongoingActivity, true);
						}
						else
						{
							// The callback gets two flags. versionIsNotSupported shows a blocking
							// dialog, newVersionAvailable shows an optional upgrade dialog, and
							// the delayed runnable below navigates only when neither flag is set.
							MainScreen.minmumRequiredVersionAPI(currentActivity, new MainScreen.IMinVersionRequiredCallback()
							{
								@Override
								public void minversionRequiredDetermined(final boolean versionIsNotSupported, final boolean newVersionAvailable)
								{
									ongoingActivity.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											mImageViewLoading.setVisibility(View.GONE);
										}
									});

									if(versionIsNotSupported)
									{
										currentActivity.runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												DialogUI.minmumRequiredVersionDialog(currentActivity,
														null,
														currentActivity.getResources().getString(R.string.version_no_longer_supported),
														false,
														new DialogInterface.OnClickListener()
														{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{

														// A which of 0 opens the store page: first the
														// market: URI, and the web details URL when no
														// activity handles market: links.
														if(which == 0)
														{
															String myPackageName = currentActivity.getPackageName();
															try
															{
																startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + myPackageName)));
															}
															catch(ActivityNotFoundException myEx)
															{
																startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + myPackageName)));
															}
														}
														DialogManager.getInstance().dismissDialogLoading();

													}
												});
											}
										});
									}

									if(newVersionAvailable)
									{
										currentActivity.runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												ongoingActivity.runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														mImageViewLoading.setVisibility(View.GONE);
													}
												});
												DialogUI.minmumRequiredVersionDialog(currentActivity,
														null,
														currentActivity.getResources().getString(R.string.version_upgrade_message),
														true,
														new DialogInterface.OnClickListener()
														{
															@Override
															public void onClick(DialogInterface dialog, int which)
															{

																if(which == 0)
																{
																	String myPackageName = currentActivity.getPackageName();
																	try
																	{
																		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + myPackageName)));
																	}
																	catch(ActivityNotFoundException myEx)
																	{
																		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + myPackageName)));
																	}
																}
																else
																{
																	// Declining the optional upgrade continues the
																	// login. Exactly one site logs into it directly; any
																	// other count opens the sites list.
																	if(sites != null && sites.size() == 1)
																	{
																		ongoingActivity.runOnUiThread(new Runnable()
																		{
																			@Override
																			public void run()
																			{
																				activeFragment.stopLoginButtonAnimation();
																			}
																		});

																		loginSite(ongoingActivity, sites.get(0), R.id.relativeLayoutRootLogin);
																	}
																	else
																	{
																		if(!activeFragment.isAdded())
																			return;

																		activeFragment.openSitesScreen(ongoingActivity, true);
																	}
																}

															}
														});
												DialogManager.getInstance().dismissDialogLoading();
											}
										});
									}

									// Runs 500 ms later. When either dialog was shown, it returns
									// at once and the dialog's buttons decide where to go.
									final Handler finalHandler = activeFragment.handler;
									finalHandler.postDelayed(new Runnable()
									{
										public void run()
										{
											if(versionIsNotSupported || newVersionAvailable)
											{
												return;
											}

											// For example, a list with one site logs straight into
											// sites.get(0). A list with zero sites, two or more,
											// or null opens SitesFragment.
											if(sites != null && sites.size() == 1)
											{
												loginSite(ongoingActivity, sites.get(0), R.id.relativeLayoutRootLogin);
											}
											else
											{
												if(!activeFragment.isAdded())
													return;

												activeFragment.openSitesScreen(ongoingActivity, true);
											}
										}
									},500);
								}
							});
						}
					}
					else
					{
						ongoingActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								activeFragment.stopLoginButtonAnimation();
							}
						});
					}
				}
			});
		}
	}

    private void registerNotifOnAllSites()
	{
		RGUser rgUser = RGUser.getInstance();
		// Without a registration id, no registration request is sent.
		String registrationIdForSending = rgUser.getRegistrationIdForSending();
		if (registrationIdForSending == null)
			return;


		final FragmentActivity currentActivity = getActivity();
		ICAPI.execute(new Runnable() 
		{
			@Override
			public void run() 
			{
				RGSystem rgSystem = RGSystem.getInstance();
				RGUser rgUser = RGUser.getInstance();
				ICAPI icapi = new ICAPI();

				RiscoApplication riscoApplication = RiscoApplication.getCurrentInstance();
				PreferenceManager.getDefaultSharedPreferences(riscoApplication);
				boolean isOverrideMuteEnabled = DataStorageManager.getOverrideMuteFlag();
				boolean isLongSoundEnabled = DataStorageManager.getLongSoundFlag();
				// The notification token sent to notificationRegisterAll is always null in this
				// call.
				String notificationToken = null;

				int pushType;

                RGUser.PushType pushTypeEnum;

				// Any push type other than the GCM value maps to JPUSH. The enum's ordinal is sent
				// as pushType, so the declaration order of PushType is part of the value the
				// server receives. getPushType must not return null here.
				if(rgUser.getPushType().equalsIgnoreCase(RGUser.PushType.GCM.value))
				{
					pushTypeEnum = RGUser.PushType.GCM;
				}
				else {
					pushTypeEnum = RGUser.PushType.JPUSH;
				}

				pushType = pushTypeEnum.ordinal();

				icapi.notificationRegisterAll(
						rgSystem.getElasURL(),
						rgUser.getAuthorizationTokenType(rgUser.getUserName()),
						rgUser.getAuthorizationToken(rgUser.getUserName()),
						pushType,registrationIdForSending, currentActivity.getPackageName(), notificationToken, rgUser.getLanguageCode(),isOverrideMuteEnabled,isLongSoundEnabled);
			}
		});
	}

	/**
	 * The email is checked first, so when both fields are empty only the email shows an error.
	 * equalsIgnoreCase("") is just an emptiness test, so a whitespace-only value passes.
	 */
	private boolean isLoginValid(String emailAddress, String password)
	{
		boolean isValid = true;

		if(emailAddress.equalsIgnoreCase(""))
		{
			String message = getString(R.string.enter_correct_username);
			mEditTextEmail.setError(message);
			isValid = false;
		}
		else if(password.equalsIgnoreCase(""))
		{
			String message = getString(R.string.enter_correct_password);
			mEditTextPassword.setError(message);
			isValid = false;
		}

		return isValid;
	}

	/**
	 * The parameters are in the order password, email, pin, unlike the email-first order of
	 * isLoginValid; callers pass null as the password to keep only the email.
	 */
	private void saveLoginData(String password, String emailAddress, String pinCode)
	{
		RGUser.getInstance().setPassword(password);
		RGUser.getInstance().setUserName(emailAddress);
		RGSystem.getInstance().setPinCode(pinCode);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
    }

	/**
	 * Clears the selected site id in RGUser, then on the UI thread clears the password field
	 * (unless the design flag checked there is set) and swaps the root container for
	 * SitesFragment. Any exception from commit, such as one after state saving, is only logged.
	 */
	private void openSitesScreen(FragmentActivity currentActivity, final boolean addToBackStack)
	{

		RGUser.getInstance().setICAPISiteId(null, RGUser.getInstance().getUserName());

        final WeakReference<FragmentActivity> activityWeakReference = new WeakReference<FragmentActivity>(currentActivity);

        if (currentActivity != null)
        {
            currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    FragmentActivity strongActivity = activityWeakReference.get();
                    if (strongActivity == null)
                    {
                        return;
                    }

                    if (!RGSystem.getInstance().isFalckDesign())
                    {
                        mEditTextPassword.setText("");
                    }

                    DialogManager.getInstance().dismissDialog();
                    sIsLoading = false;
                    FragmentManager fragmentManager = strongActivity.getSupportFragmentManager();
                    SitesFragment sitesFragment = new SitesFragment();

                    // Checked again on the UI thread, just before the transaction, because the
                    // activity may have stopped accepting responses since the post.
                    if (!ICAPI.canReturnResponseToActivity())
                    {
                        return;
                    }

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.relativeLayoutRootLogin, sitesFragment);
                    try
                    {
                        if (addToBackStack)
                        {
                            fragmentTransaction.addToBackStack(null);
                        }
                        fragmentTransaction.commit();
                    } catch (Exception m)
                    {
                        Log.d(TAG, "ER: 3");
                    }
                }
            });
        }
    }

    /**
     * Opens the sites screen without adding it to the back stack.
     */
    public static void openSitesScreen(FragmentActivity currentActivity, final int resourceId)
    {
        openSitesScreen(currentActivity, resourceId, false);
    }

    /**
     * Clears the selected site id, then on the UI thread replaces the given container with a new
     * SitesFragment. Nothing happens if ICAPI reports that the activity or the fragment there can
     * no longer take responses.
     */
    public static void openSitesScreen(FragmentActivity currentActivity, final int resourceId, final boolean addToBackStack)
	{
		
		RGUser.getInstance().setICAPISiteId(null, RGUser.getInstance().getUserName());

        final WeakReference<FragmentActivity> activityWeakReference = new WeakReference<FragmentActivity>(currentActivity);

        if(ICAPI.canReturnResponseToActivity())
        {
            currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    FragmentActivity strongActivity = activityWeakReference.get();
                    if (strongActivity == null)
                    {
                        return;
                    }

                    DialogManager.getInstance().dismissDialog();
                    sIsLoading = false;
                    FragmentManager fragmentManager = strongActivity.getSupportFragmentManager();
                    SitesFragment sitesFragment = new SitesFragment();

                    //Check again on the UI thread before touching the fragments
                    if (!ICAPI.canReturnResponseToActivity())
                    {
                        return;
                    }

                    Fragment existingFragment = fragmentManager.findFragmentById(resourceId);
                    if (!ICAPI.canReturnResponseToFragment(existingFragment))
                    {
                        return;
                    }
                    // An existing SitesFragment in the container is first removed with
                    // commitAllowingStateLoss, and the replace follows in a separate transaction.
                    if (existingFragment instanceof SitesFragment)
                    {
                        fragmentManager.beginTransaction().remove(existingFragment).commitAllowingStateLoss();
                    }

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(resourceId, sitesFragment);
                    if (addToBackStack)
                    {
                        fragmentTransaction.addToBackStack(null);
                    }
                    fragmentTransaction.commit();
                }
            });
        }
    }
	
	/**
	 * Shows the animated loader and hands the site login to SitesFragment.loginSite. On success it
	 * opens the main screen, but only when RGSystem holds user info and the activity can still
	 * take responses. On failure with which 1 or 2, it dismisses the given dialog and falls back
	 * to the sites list in the same container.
	 */
	public static void loginSite(FragmentActivity currentActivity, final Site site, final int resourceId)
    {
		final WeakReference<FragmentActivity> activityWeakReference = new WeakReference<FragmentActivity>(currentActivity);
		if(ICAPI.canReturnResponseToActivity())
		{
			currentActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					FragmentActivity strongActivity = activityWeakReference.get();
					if(strongActivity == null)
					{
						return;
					}
					DialogManager.getInstance().showAnimatedLoaderDialog(strongActivity);
					sIsLoading = true;
					SitesFragment.loginSite(site, strongActivity, new SitesFragment.ILoginSiteSuccessCallback()
					{
						@Override
						public void loginSuccessful()
						{
							FragmentActivity strongActivity = activityWeakReference.get();
							if(strongActivity == null)
							{
								return;
							}
							boolean userInfoIsNull = RGSystem.getInstance().getUserInfo() == null;
							if(userInfoIsNull)
							{
								sIsLoading = false;
							}
							else
							{
								sIsLoading = false;
								if(ICAPI.canReturnResponseToActivity())
								{
									RiscoPayNavigation.getNavigation().openMainScreen(strongActivity);
								}
							}
						}

					}, new SitesFragment.ILoginSiteFailureCallback()
					{
						@Override
						public void loginFailed(DialogFragment dialogFragment, int which)
						{
							if(which == 1 || which == 2)
							{
								FragmentActivity strongActivity = activityWeakReference.get();
								if(strongActivity == null)
								{
									return;
								}
								if(dialogFragment != null)
								{
									FragmentManager fragmentManager = strongActivity.getSupportFragmentManager();
									// A DialogFragment is dismissed only when the fragment manager
									// has not saved its state, since dismiss commits a
									// transaction.
									if(!fragmentManager.isStateSaved())
									{
										dialogFragment.dismiss();
									}
								}
								openSitesScreen(strongActivity, resourceId);
							}
						}
					});
					sIsLoading = false;
				}
			});
		}
    }
	
	/**
	 * Called from the login background task. It authenticates again and requests user info. Null
	 * user info returns false. An above-company-access account is logged out and shown an error,
	 * then false is returned. Otherwise the info is stored, and a verified email returns true
	 * while an unverified one queues the verify screen on the UI thread and returns false.
	 */
	private boolean isAccountVerified(final FragmentActivity activity)
	{
		boolean isVerified = false;
		
		RGSystem rgSystem = RGSystem.getInstance();
		RGUser rgUser = RGUser.getInstance();
		ICAPI getUserInfo = new ICAPI();
		
		if (ICAPI.canReturnResponseToActivity())
		{
			if (getUserInfo.authenticateApi(getActivity(), rgUser.getUserName(), rgUser.getPassword()))
			{
				final UserInfo userInfo = getUserInfo.userInfo(rgSystem.getElasURL(), 
									rgUser.getAuthorizationTokenType(rgUser.getUserName()), 
									rgUser.getAuthorizationToken(rgUser.getUserName())).getUserInfo();
				
				if (userInfo == null)
				{
					return false;
				}
				
				// This account type is logged out of both singletons before the method returns, so
				// login stops without opening any site.
				if (userInfo.isAboveCompanyAccess())
				{
					aboveCompanyAccessUser(activity);
					
					return false;
				}
				
				rgSystem.setUserInfo(userInfo);
				if (userInfo.isEmailVerified())
					isVerified = true;
				else
				{
					final FragmentActivity currentActivity = getActivity();
					
					final WeakReference<FragmentActivity> activityWeakReference = new WeakReference<FragmentActivity>(currentActivity);
					final WeakReference<Fragment> fragmentWeakReference = new WeakReference<Fragment>(this);
					if (ICAPI.canReturnResponseToFragment(fragmentWeakReference.get()))
					{
						FragmentActivity strongActivity = activityWeakReference.get();
						
						if (ICAPI.canReturnResponseToActivity())
						{
							strongActivity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									FragmentActivity strongActivity = activityWeakReference.get();
									if(strongActivity == null)
									{
										return;
									}
									LoginFragment activeFragment = (LoginFragment) fragmentWeakReference.get();
									if(activeFragment == null)
									{
										return;
									}
									activeFragment.mEditTextPassword.setText("");
									// display returns a boolean; when it is true, the loader is
									// dismissed and the loading flag is cleared. A dismissal with
									// which 1 continues with the sites that login stored: exactly
									// one logs in directly, and any other count opens the sites
									// list without a back-stack entry.
									if(VerifyYourAccountFragment.display(strongActivity, R.id.relativeLayoutRootLogin, userInfo, true, new VerifyYourAccountFragment.IVerifyAccountOnDismissCallBack()
									{
										@Override
										public void verifyAccountDismissed(VerifyYourAccountFragment verifyYourAccountFragment, int which)
										{
											FragmentActivity strongActivity = activityWeakReference.get();
											if(strongActivity == null)
											{
												return;
											}
											if (!ICAPI.canReturnResponseToActivity())
											{
												sIsLoading = false;
												return;
											}
											if(which == 1)
											{
												ArrayList<Site> sites = RGSystem.getInstance().getArraySites();
												if(sites != null && sites.size() == 1 )
												{
													RGUser.getInstance();
													loginSite(strongActivity, sites.get(0), R.id.relativeLayoutRootLogin);
												}
												else
												{
													openSitesScreen(strongActivity, false);
												}
											}
										}
									}))
									{
										DialogManager.getInstance().dismissDialog();
										sIsLoading = false;
									}
								}
							});
						}
					}
				}
			}
		}
		
		return isVerified;
	}

	/**
	 * Hides the loader and replaces the login root with FreeControlV4Fragment, but not while the
	 * activity is changing configuration.
	 */
	private void openFreeControlV4()
	{
		FragmentActivity currentActivity = getActivity();
		if(currentActivity == null)
		{
			return;
		}
		if(!currentActivity.isChangingConfigurations() && !currentActivity.isChangingConfigurations())
		{
			mImageViewLoading.setVisibility(View.GONE);
			FreeControlV4Fragment freeControlV4Fragment = new FreeControlV4Fragment();
			getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.relativeLayoutRootLogin, freeControlV4Fragment).commit();
		}
	}
	
	/**
	 * Logs out RGSystem and RGUser right away on the calling thread. The error dialog then goes
	 * through runOnUiThread, and only if the activity can still take responses.
	 */
	private void aboveCompanyAccessUser(final FragmentActivity activity)
	{
		RGSystem rgSystem = RGSystem.getInstance();
		RGUser rgUser = RGUser.getInstance();
		
		rgSystem.logout();
		rgUser.logout();
		
		final WeakReference<FragmentActivity> activityWeakReference = new WeakReference<FragmentActivity>(activity);
		if(ICAPI.canReturnResponseToActivity())
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					FragmentActivity strongActivity = activityWeakReference.get();
					if(strongActivity == null)
					{
						return;
					}
					DialogManager.getInstance().dismissDialog();
					sIsLoading = false;
					DialogManager.getInstance().showErrorDialog(strongActivity,
							strongActivity.getString(R.string.wrong_credentials_message), 
							strongActivity.getString(R.string.error));
				}
			});
		}
	}



}
