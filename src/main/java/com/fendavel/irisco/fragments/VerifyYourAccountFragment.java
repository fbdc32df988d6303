/*
 * Shows a screen asking the signed-in user to verify their account, with the number of days left
 * before the unverified grace period ends. The static display method replaces a container with
 * this fragment only when the user still has an allowed-until date and the activity can still take
 * a commit. In onCreateView the fragment works out the days left from that date and picks the
 * text, colour and buttons to show, then wires the two buttons. A connectivity receiver,
 * registered in onResume and unregistered in onPause, keeps the shared haveNetwork flag and the
 * network-error label current. Both buttons read that flag: Verify moves to the email fragment in
 * the same container, and Later reports WHICH_BUTTON_LATER to the callback.
 */
package com.fendavel.irisco.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.UserInfo;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class VerifyYourAccountFragment extends Fragment implements BackPressedHandler {

	public static final String TAG = "VerifyYourAccountFragment";
	public static final int WHICH_BUTTON_VERIFY = 0;
	/**
	 * Value passed as `which` to FragmentCallback.onClick when the Later button is pressed.
	 */
	public static final int WHICH_BUTTON_LATER = 1;
	
	private FragmentCallback mFragmentCallback;
	private TextView mTextViewTitle;
	private TextView mTextViewUserName;
	private TextView mTextViewEmailSent;
	private TextView mTextViewDays;
	private TextView mTextViewNetError;
	private Button mButtonVerify;
	private Button mButtonLater;
	private UserInfo mUserInfo;
	/**
	 * Whole days until the allowed-until date, set in onCreateView; zero or less means the grace
	 * period is over.
	 */
	private int mDaysLeft;
	/**
	 * Id of the container this view was inflated into, reused so Verify swaps screens in the same
	 * place.
	 */
	private int mLayoutContainerId;
	/**
	 * Starts true so both buttons work before the first connectivity broadcast arrives; written by
	 * the receiver and read by the click listeners.
	 */
	private boolean haveNetwork = true;
	private Animation daysLeftAnimation;
	/**
	 * Receives a broadcast on every connectivity change and recomputes the state from the active
	 * network, so haveNetwork and the error label always match the latest broadcast.
	 */
	private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The view has not been created yet, so there is no label to update and the flag is
			// left unchanged.
			if (mTextViewNetError == null)
				return;
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = null;
			if (cm != null)
				activeNetwork = cm.getActiveNetworkInfo();
			// A network that is still connecting counts as connected, and no active network (or no
			// ConnectivityManager) counts as offline.
			boolean isConnected = activeNetwork != null
					&& activeNetwork.isConnectedOrConnecting();
			haveNetwork = isConnected;
			if (isConnected) {
				mTextViewNetError.setVisibility(android.view.View.INVISIBLE);
			} else {
				mTextViewNetError.setVisibility(android.view.View.VISIBLE);
			}
		}
	};

	/**
	 * The framework needs a no-argument constructor to recreate the fragment; mUserInfo is then
	 * null and onCreateView falls back to the user held by RGSystem.
	 */
	public VerifyYourAccountFragment() {
	}

	public VerifyYourAccountFragment(UserInfo userInfo) {
		mUserInfo = userInfo;
	}

	/**
	 * @return true if the fragment is displayed, false if not;
	 */
	public static boolean display(FragmentActivity activity,
			int layoutContainerId, UserInfo userInfo,
			boolean addToBackStackOperation, FragmentCallback fragmentCallback) {

		// Only a user with a non-null allowed-until date still needs verifying; otherwise nothing
		// is shown and false is returned.
		if (userInfo.getUnverifiedUserAllowedUntil() != null) { // check if we
																// still need to
																// verify

			VerifyYourAccountFragment dialog = new VerifyYourAccountFragment(
					userInfo);
			dialog.setFragmentCallback(fragmentCallback);
			FragmentTransaction fragmentTransaction = activity
					.getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(layoutContainerId, dialog);
			if (addToBackStackOperation)
				fragmentTransaction.addToBackStack(null);
			// If the activity is finishing or destroyed, or ICAPI refuses responses, the
			// transaction is never committed and the caller gets false.
			if (!activity.isFinishing() && !activity.isDestroyed()
					&& ICAPI.canReturnResponseToActivity()) {
				fragmentTransaction.commit();
				return true;
			}

		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_verify_your_account, container,
				false);
		// The container is dereferenced here, so this fragment must be inflated into a parent
		// view.
		mLayoutContainerId = container.getId();

		ImageView imageViewLogo = (ImageView) v
				.findViewById(R.id.imageViewLogoVerifyYourAccount);
		mTextViewTitle = (TextView) v.findViewById(R.id.textViewTitleDialogVerifyYourAccount);
		mTextViewUserName = (TextView) v
				.findViewById(R.id.textViewUserNameVerifyYourAccount);
		mTextViewEmailSent = (TextView) v
				.findViewById(R.id.textViewVerificationEmailSentDialogVerifyYourAccount);
		mTextViewDays = (TextView) v.findViewById(R.id.textViewDaysDialogVerifyYourAccount);
		mButtonVerify = (Button) v.findViewById(R.id.buttonVerifyDialogVerifyYourAccount);
		mButtonLater = (Button) v.findViewById(R.id.buttonLaterDialogVerifyYourAccount);

		mTextViewNetError = (TextView) v.findViewById(R.id.textViewNetError);
		mTextViewNetError.setVisibility(android.view.View.INVISIBLE);

		final FragmentActivity activity = getActivity();

		android.app.ActionBar actionBar = activity.getActionBar();

		// Check if actionBar is not null, then hide it.
		if (actionBar != null) {
			actionBar.hide();
		}

		Typeface typefaceLatoRegular = ConstantsRisco
				.getTypefaceLatoRegular(getActivity().getAssets());
		Typeface typefaceLatoBold = ConstantsRisco.getTypefaceLatoBold(getActivity()
				.getAssets());

		mTextViewTitle.setTypeface(typefaceLatoBold);
		mTextViewEmailSent.setTypeface(typefaceLatoRegular);
		mTextViewDays.setTypeface(typefaceLatoRegular);
		mButtonVerify.setTypeface(typefaceLatoRegular);
		mButtonLater.setTypeface(typefaceLatoRegular);

		// Initialises RGSystem when no instance exists yet, so the getInstance call below has a
		// system to read from; a few package names use the other number string as the emergency
		// number.
		if (RGSystem.getInstance() == null) {
			String emergencyNumber = getString(R.string.default_emergency_number);
			String packageName = getActivity().getPackageName();
			if (packageName.equals("com.falckalarmno")
					|| packageName.equals("com.falckalarmdk")
					|| packageName.equals("com.fendavel.falc.falclarm")) {
				emergencyNumber = getString(R.string.default_arc_number);
			}
			RGSystem.initialize(getActivity().getApplicationContext(),
					getString(R.string.elas_url), emergencyNumber);
		}

		if (mUserInfo == null) {
			mUserInfo = RGSystem.getInstance().getUserInfo();
		}

		// For example, an allowed-until date 10.5 days ahead gives 10, and one 12 hours ahead
		// gives 0, which takes the expired branch below.
		mDaysLeft = daysLeft(mUserInfo);
		if (mUserInfo != null && mUserInfo.getName() != null) {
			mTextViewUserName.setVisibility(View.VISIBLE);
			mTextViewUserName.setText(mUserInfo.getName());
		}

		// With no days left, the Later button is removed so the user can only verify. Otherwise
		// the count is red below 7 days (for example 3) and yellow from 7 up (for example 10). The
		// animation is loaded in both branches and started in onResume.
		if (mDaysLeft <= 0) { 
			String daysText = getString(R.string.verify_before_proceeding); 
			mTextViewDays.setText(daysText);
			mButtonLater.setVisibility(View.GONE);
			mTextViewDays.setTextColor(getResources().getColor(
					R.color.yellow));
			daysLeftAnimation = AnimationUtils.loadAnimation(activity,
					R.anim.days_left_animation);
		} else {
			String daysText = getString(R.string.you_have_days_to_verify,
					mDaysLeft);
			if (mDaysLeft < 7) {
				mTextViewDays.setTextColor(getResources()
						.getColor(R.color.red));
			} else {
				mTextViewDays.setTextColor(getResources().getColor(
						R.color.yellow));
			}
			mTextViewDays.setText(daysText);
			daysLeftAnimation = AnimationUtils.loadAnimation(activity,
					R.anim.days_left_animation);
		}

		// Shows the email-sent label only when the user info marks a verification as pending.
		if (mUserInfo != null && mUserInfo.isUserVerificationPending()) {
			mTextViewEmailSent.setVisibility(View.VISIBLE); 
		}

		// The listeners hold the fragment through a weak reference and do nothing once it has been
		// collected.
		final WeakReference<VerifyYourAccountFragment> reference = new WeakReference<VerifyYourAccountFragment>(
				this); 

		mButtonVerify.setOnClickListener(v1 -> {
			VerifyYourAccountFragment fragment = reference.get();
			if (fragment == null)
				return; 

			// Offline, an error dialog is shown and the screen stays. Online, this screen is
			// replaced by the email fragment and the step is added to the back stack.
			if (haveNetwork) {
				VerifyYourAccountEmailFragment registrationFragment = new VerifyYourAccountEmailFragment();
				FragmentManager fragmentManager = fragment.getActivity().getSupportFragmentManager(); 
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction(); 
				fragmentTransaction.replace(mLayoutContainerId, registrationFragment);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			} else {
				DialogManager.getInstance().showErrorDialog(fragment.getActivity(),
						getString(R.string.no_network_error), null);
			}

		});

		// The callback decides what Later does; with no callback set, the press has no effect.
		mButtonLater.setOnClickListener(v1 -> {
			VerifyYourAccountFragment fragment = reference.get();
			if (fragment == null)
				return; // fragment is dead
			if (haveNetwork) {
				if (fragment.mFragmentCallback != null) {
					fragment.mFragmentCallback.onClick(fragment,
							WHICH_BUTTON_LATER);
				}
			} else {
				DialogManager.getInstance().showErrorDialog(fragment.getActivity(),
						getString(R.string.no_network_error), null);
			}
		});

		// One package gets a single-line title with a different app-name string; every other
		// package gets the app name upper-cased on a second line.
		if (!activity.getPackageName().equals("com.homeguard")) {
			String titleText = getResources().getString(
					R.string.welcome_to_the)
					+ String.valueOf("\n" + getResources().getString(
							R.string.name_of_app)).toUpperCase(Locale
							.getDefault()); 
			mTextViewTitle.setText(titleText);
		} else { 
			String titleText = getResources().getString(
					R.string.welcome_to_the)
					+ " "
					+ getString(R.string.new_iRisco); 
			mTextViewTitle.setText(titleText);
		}

		DesignController design = DesignController.getInstance(getActivity());
		// Branding is applied only for a non-default design controller; the logo comes from the
		// stored splash image when one exists, else from the built-in drawable.
		if (design != null && !(design instanceof DefaultDesignController)) {
			design.setScreenBackground(v);
			if (new StoredImageFetcher(RiscoApplication.getCurrentInstance())
					.getBitmap("splash_screen_logo") != null) {
				design.setImageLogo(imageViewLogo);
			} else
				imageViewLogo.setImageResource(R.drawable.risco_group);

			design.styleRoundedCornerButton(mButtonVerify);

			design.setGeneralTextColor(mTextViewTitle);
			design.setGeneralTextColor(mButtonLater);
		}

		return v;
	}

	public void setFragmentCallback(FragmentCallback fragmentCallback) {
		mFragmentCallback = fragmentCallback;
	}

	/**
	 * Parses the allowed-until string and shifts the current time by the local zone offset before
	 * subtracting. TimeUnit conversion truncates toward zero, so +2.9 days gives 2 and -1.5 days
	 * gives -1. A null user gives 0.
	 */
	private int daysLeft(UserInfo userInfo) {
		if (userInfo != null) {
			Date allowedUntilDate = ICAPI.parseDate(userInfo
					.getUnverifiedUserAllowedUntil());
			Date currentDate = new Date();
			int timeZoneOffset = TimeZone.getDefault().getOffset(
					currentDate.getTime());
			currentDate = new Date(currentDate.getTime() + timeZoneOffset);

			long diffInMillisec = allowedUntilDate.getTime()
					- currentDate.getTime();
			long daysLeft = TimeUnit.DAYS.convert(diffInMillisec,
					TimeUnit.MILLISECONDS);
			return (int) daysLeft;
		}
		return 0;
	}

	@Override
	public void onResume() {
		super.onResume(); 

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// Registration here pairs with unregistration in onPause, so the receiver is active only
		// while the fragment is resumed.
		getActivity().registerReceiver(networkChangeReceiver, filter); 

		// The days label animation restarts on every resume, but only while the fragment is
		// attached and has its view.
		if (daysLeftAnimation == null) {

		} else {
			if (mTextViewDays != null && isAdded()) {
				mTextViewDays.startAnimation(daysLeftAnimation);
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause(); 
		getActivity().unregisterReceiver(networkChangeReceiver);
		if (daysLeftAnimation != null)
			daysLeftAnimation.cancel(); 
	}

	@Override
	public boolean onBackPressed() {
		return true;
	}

	/**
	 * Lets a listener implement only verifyAccountDismissed: the default onClick casts the
	 * fragment and forwards the same `which` value, so it must only be called with a
	 * VerifyYourAccountFragment.
	 */
	public interface IVerifyAccountOnDismissCallBack extends FragmentCallback {
		void verifyAccountDismissed(VerifyYourAccountFragment fragment, int which);

		@Override
		default void onClick(Fragment fragment, int which) {
			verifyAccountDismissed((VerifyYourAccountFragment) fragment, which);
		}
	}
}
