/*
 * Decides which screen the app opens at launch and runs the sign-in steps that lead to it.
 * onCreate either brings an existing MainScreen to the front, or sets up the shared singletons and
 * the themed splash, with a shortcut straight to the main screen when a session is already
 * complete. Each onResume calls dispatch, which picks one of four paths: a rooted-device notice,
 * auto-login to the stored site, site discovery for a user with no stored site, or LoginActivity.
 * Network work runs in tasks given to ICAPI.execute, with UI steps posted back through
 * runOnUiThread or mainHandler. Weak references stop callbacks from acting on a finishing
 * activity, and the shouldLogout flag tells the error dialog whether to log out or open the main
 * screen.
 */
package com.fendavel.irisco.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.cloud.model.UserInfo;
import com.fendavel.irisco.cloud.response.SiteGetAll;
import com.fendavel.irisco.cloud.response.UserInfoResponse;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogUI;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.fragments.FragmentCallback;
import com.fendavel.irisco.fragments.FreeControlV4Fragment;
import com.fendavel.irisco.fragments.LoginFragment;
import com.fendavel.irisco.fragments.RootedDeviceMsgFragment;
import com.fendavel.irisco.fragments.SitesFragment;
import com.fendavel.irisco.fragments.VerifyYourAccountFragment;
import com.fendavel.irisco.pushnotifications.JpushDummy;
import com.fendavel.irisco.pushnotifications.RiscoMessagingService;
import com.fendavel.irisco.subscriptionplan.SubsConfirmDialog;
import com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionGMPopupFragment;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionNonGMPopupFragment;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.system.MultiPanelManager;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.ConnectivityActionReceiver;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.DataStorageManager;
import com.fendavel.irisco.utils.GeneralMethods;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the launch activity it checks in the first time which screen
 * should be launched.
 */
public class AppLaunchActivity extends FragmentActivity {
	/**
	 * Log tag used by LogDebug in the verify-account callback.
	 */
	private static final String TAG = "AppLaunchActivity";
	/**
	 * Intent extra key that carries a formatted error message to PanelsActivity when a site loads
	 * but its panel status is not usable.
	 */
	public static final String EXTRA_LOGIN_ERROR_MESSAGE = "extra.login.error.message";
	public static final int REQUEST_CODE = 50294;

	/**
	 * Bound to the main looper so openSitesScreen can be called from any thread and still change
	 * fragments on the UI thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * One-shot hook for activity results: the registered listener gets the next result and is then
	 * cleared.
	 */
	public interface OnActivityResultListener {

		void onActivityResult(int requestCode, int resultCode, Intent intent);
	}


	private ImageView mImageViewLoading;
	private ImageView mImageViewLogo;
	private ConstraintLayout mRelativeLayout;
	/**
	 * Registered for connectivity broadcasts in onStart and unregistered in onStop;
	 * continueWithVersion asks it whether to show the no-network message.
	 */
	private ConnectivityActionReceiver mConnectivityActionReceiver;
	/**
	 * Holds at most one listener; a new registration replaces the old one.
	 */
	private OnActivityResultListener onActivityResultListenerListener = null;
	WeakReference<AppLaunchActivity> mWeakThis;
	/**
	 * Set by the error paths before showConnectionError; the dialog's OK button reads it: true
	 * logs out both singletons and opens LoginActivity, false calls openMainScreen.
	 */
	boolean shouldLogout=false;
	/**
	 * Always this activity; used by the version dialogs and by openMainScreen as the navigation
	 * target.
	 */
	private FragmentActivity activity;

	private DesignController mDesignController;
	/**
	 * Assigned in onCreate; openMainScreen delegates to it, so openMainScreen depends on onCreate
	 * having reached this assignment.
	 */
	private RiscoPayNavigation navigation;

	/**
	 * Does nothing when the window has no action bar, because getActionBar returns null then.
	 */
	public void actionBarHide() {
		ActionBar actionBar = getActionBar();
		if (actionBar == null)
			return;

		actionBar.hide();
	}

	/** (non-Javadoc)
	 * @see FragmentActivity#onCreate(Bundle)
	 * Initializing variables and launching the correct activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The MainScreen check comes before setContentView, so a relaunch while the main screen is
		// open never builds this layout.
		super.onCreate(savedInstanceState);

		// If MainScreen is already open, bring it to the front instead of launching again.
		Activity mainScreen = ConstantsRisco.getActivity();
		// Passes the inbox flag on, then reorders the existing MainScreen to the front and
		// finishes. This keeps a second main screen from being created on top of the first.
		if (mainScreen!=null && mainScreen instanceof MainScreen) {
			MainScreen.openInbox(getIntent().getBooleanExtra("app_should_show_inbox", false));
			Intent intent = new Intent(this, MainScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			finish();
			return;
		}

		// This layout supplies the relativeLayoutAppLaunch container, which hosts every fragment
		// this activity shows.
		setContentView(R.layout.old_activity_applaunch);
		RGUser.getInstance();
		// RGSystem is set up once with the ELAS URL and an emergency number. For three specific
		// application package names, the ARC number resource is used in place of the default
		// number.
		if (RGSystem.getInstance() == null) {
			String elasUrl = getString(R.string.elas_url);
			String emergencyNumber = getString(R.string.default_emergency_number);
			if(getPackageName().equals("com.falckalarmno")||getPackageName().equals("com.falckalarmdk")||getPackageName().equals("com.fendavel.falc.falclarm"))
				emergencyNumber = getString(R.string.default_arc_number);

			RGSystem.initialize(this, elasUrl, emergencyNumber);

		}


		// Later calls to openMainScreen depend on this navigation object.
		navigation = RiscoPayNavigation.getNavigation();
		mWeakThis = new WeakReference<AppLaunchActivity>(this);
		this.activity = this;
		// The receiver is created here but only registered in onStart, so it only reports
		// connectivity between onStart and onStop.
		mConnectivityActionReceiver = new ConnectivityActionReceiver();

		ActionBar actionBar = getActionBar();
		if(actionBar!=null)
			actionBar.hide();

		mRelativeLayout = (ConstraintLayout)findViewById(R.id.relativeLayoutAppLaunch);
		mImageViewLogo = (ImageView)findViewById(R.id.imageViewLogoAppLaunch);
		mImageViewLoading = (ImageView)findViewById(R.id.imageViewLoadingAppLaunch);

		// Each singleton is created only when it is missing, so recreating the activity keeps any
		// state that already exists.
		if (DialogManager.getInstance() == null) {
			DialogManager.initialize();
		}
		
		if (RGUser.getInstance() == null) {
			RGUser.initialize(this);
		}

		if (RGColorMap.getInstance() == null) {
			RGColorMap.initialize(this);
		}

		// Loads the color table before the design controller asks it for activityIndicatorColor.
		RGColorMap.getInstance().getColors();

		mDesignController = DesignController.getInstance(this);
		// Only custom design controllers restyle the screen. They set the background and tint the
		// loading indicator with activityIndicatorColor using MULTIPLY. The default controller
		// keeps the layout's own colors.
		if(!(mDesignController instanceof DefaultDesignController) && mDesignController !=null){
			mDesignController.setScreenBackground(mRelativeLayout);
			ComplexColor aBackgroundDrawable = RGColorMap.getInstance().getColor("activityIndicatorColor");
			if(aBackgroundDrawable != null )
			{
				Drawable background = mImageViewLoading.getBackground();
				if ( background != null )
				{
					int mBandedColor = aBackgroundDrawable.getHexColor();
					background.setColorFilter( mBandedColor, PorterDuff.Mode.MULTIPLY );
				}
			}
		}

		// Shortcut for a fresh launch where every singleton exists, the user can log in, a panel
		// state is already loaded, and the site details need no check. In that case the main
		// screen opens at once and the splash setup below is skipped.
		if (savedInstanceState == null && RGUser.getInstance() != null && RGSystem.getInstance() != null && DialogManager.getInstance() != null && RGUser.getInstance().canLogin() && RGSystem.getInstance().getControlPanelState() != null && !shouldVerifySiteDetails()) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			openMainScreen();
			return;
		}
		else {
			// This branch runs on recreation or when the session is incomplete; it applies the
			// same theming again before onResume dispatches.
			if (RGColorMap.getInstance() == null) {
				RGColorMap.initialize(this);
			}

			RGColorMap.getInstance().getColors();

			mDesignController = DesignController.getInstance(this);
			if(!(mDesignController instanceof DefaultDesignController) && mDesignController !=null){
				mDesignController.setScreenBackground(mRelativeLayout);
				ComplexColor aBackgroundDrawable = RGColorMap.getInstance().getColor("activityIndicatorColor");
				if(aBackgroundDrawable != null )
				{
					Drawable background = mImageViewLoading.getBackground();
					if ( background != null )
					{
						int mBandedColor = aBackgroundDrawable.getHexColor();
						background.setColorFilter( mBandedColor, PorterDuff.Mode.MULTIPLY );
					}
				}
			}
			// On API 29 and above, CommonUtils gets a chance to move stored files.
			if (Build.VERSION.SDK_INT >= 29) {
				CommonUtils.getInstance().moveFileIfNeeded();
			}

		}



		setIntent(getIntent());
	}

	// Returns if user clicked on Push notification or not.
	private boolean checkNotification(Intent intent, boolean fromReceiver) {
		RiscoMessagingService.restore();
		Log.d("RiscoMessagingService", "Check if user clicked on push notification intent = " + intent);
		if (intent != null) {
			intent.getStringExtra("com.fendavel.irisco.notification_message_cp_key");
			String siteIdStr = intent.getStringExtra("com.fendavel.irisco.notification_message_si_key");
			if (siteIdStr != null) {
				Log.d("RiscoMessagingService", "User clicked on push notification siteId = " + siteIdStr);

				RGSystem.getInstance().setPendingSiteId(siteIdStr);

				Log.d("RiscoMessagingService", "User site ID for login  = " + siteIdStr);
				// Both notification extras are removed and the intent is stored again, so a later
				// check on the same intent does not open the site a second time.
				intent.removeExtra("com.fendavel.irisco.notification_message_cp_key");
				intent.removeExtra("com.fendavel.irisco.notification_message_si_key");
				setIntent(intent);
				FragmentManager fragmentManager = getSupportFragmentManager();
				Fragment sitesFragment = new SitesFragment();
				Bundle bundle = new Bundle();

				bundle.putBoolean("NOTIFICATION_MESSAGE_PENDING_SITE", true);
				bundle.putString("NOTIFICATION_MESSAGE_PENDING_SITE_ID", siteIdStr);
				sitesFragment.setArguments(bundle);

				// Any SitesFragment already showing is removed first, and the removal is allowed
				// to drop saved state, before the new one is put in.
				Fragment rootFragment = fragmentManager.findFragmentById(R.id.relativeLayoutAppLaunch);
				if (rootFragment instanceof SitesFragment) {
					fragmentManager.beginTransaction().remove(rootFragment).commitAllowingStateLoss();
				}

				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.relativeLayoutAppLaunch, sitesFragment);
				if (!fromReceiver) {
					fragmentTransaction.addToBackStack(null);
				}
				Log.d("RiscoMessagingService", "Request to start ");
				fragmentTransaction.commit();
				return true;
			}
		}
		// The inbox opens when either flag is set. Example: app_should_show_inbox false and
		// INSTALLER_PUSH true gives openInbox(true).
		boolean siteOpenedFromNotificationMessage = false;
		siteOpenedFromNotificationMessage = intent.getBooleanExtra("app_should_show_inbox", false);
		siteOpenedFromNotificationMessage = siteOpenedFromNotificationMessage || intent.getBooleanExtra("INSTALLER_PUSH", false);
		// Both flags are reset to false on the stored intent, so a later resume does not open the
		// inbox again.
		intent.putExtra("app_should_show_inbox", false);
		intent.putExtra("INSTALLER_PUSH", false);
		setIntent(intent);
		Log.d("RiscoMessagingService", "openInbox ? " + siteOpenedFromNotificationMessage);
		MainScreen.openInbox(siteOpenedFromNotificationMessage);
		return false;
	}
	
	public boolean isConnected() {
		// With no receiver the device counts as connected.
		return mConnectivityActionReceiver != null ? mConnectivityActionReceiver.isConnected() : true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Paired with the JpushDummy.onResume call in onResume.
		JpushDummy.onPause(this);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent becomes getIntent(), so the dispatch in the onResume that follows reads
		// its extras, such as site_for_login.
		setIntent(intent);
		Log.d("RiscoMessagingService", "onNewIntent AppLunchActivity");
		RiscoApplication.getCurrentInstance().setCurrentActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStateNotSaved() {
		super.onStateNotSaved();
		
	}

	@Override
	protected void onStart() {
		super.onStart();

		IntentFilter intentFilter = new IntentFilter();
		// The receiver has to be registered here for the unregisterReceiver call in onStop to be
		// balanced.
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mConnectivityActionReceiver, intentFilter);

		((RiscoApplication) this.getApplicationContext()).setCurrentActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (mConnectivityActionReceiver != null) {
			this.unregisterReceiver(mConnectivityActionReceiver);

			// The current activity is cleared only if it is still this one, so a registration
			// already made by a newer activity is left alone.
			if (((RiscoApplication) this.getApplicationContext()).getCurrentActivity() == this) {
				((RiscoApplication) this.getApplicationContext()).setCurrentActivity(null); 
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Below API 26 the launch screen is locked to portrait.
		if (Build.VERSION.SDK_INT < 26) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Records this activity in the same holder that onCreate reads when it looks for an open
		// MainScreen.
		ConstantsRisco.setActivity(AppLaunchActivity.this);
		JpushDummy.onResume(this);

		if (mImageViewLoading != null) {
			// The cast requires the loading view's background to be an AnimationDrawable; the
			// frame animation is restarted on every resume.
			AnimationDrawable frameAnimation =
					(AnimationDrawable) mImageViewLoading.getBackground();
			frameAnimation.start();
		}
		// Routing runs again on every resume, so coming back from another activity repeats the
		// checks in dispatch.
		dispatch();
		RGSystem.getInstance().clearCacheIfUpgrade();
	}

	/**
	 * When the intent has site_for_login set and RiscoPay holds a site, that site is set and its
	 * data loaded directly, without authentication or the version check. Any other intent goes
	 * through the full dispatch(true).
	 */
	private void dispatch() {
		Intent intent = getIntent();
		if (intent != null && intent.getBooleanExtra("site_for_login", false) && RiscoPay.getSiteForLogin() != null) {
			WeakReference<AppLaunchActivity> ref = new WeakReference<>(AppLaunchActivity.this);
			ICAPI.execute(() -> {
				AppLaunchActivity activity = ref.get();
				if (activity == null || activity.isFinishing() || activity.isChangingConfigurations()) {
					return;
				}
				RGSystem.getInstance().setSite(RiscoPay.getSiteForLogin());
				// Turns the numeric id into a string, for example 42 into "42"; loadSiteData
				// parses it back with Integer.parseInt.
				loadSiteData("" + RiscoPay.getSiteForLogin().getId());
			});

		} else {
			dispatch(true);
		}

	}

	/**
	 * Checks run in this order: rooted device, stored site for the user, user able to log in but
	 * with no stored site, and finally the login screen. openMainIfError is passed on to
	 * continueWithVersion.
	 */
	private void dispatch(boolean openMainIfError) {

		// On a rooted device both singletons are logged out and the root fragment becomes the
		// rooted-device message; nothing else is tried.
		if(CommonUtils.getInstance().isDeviceRooted()) {
			// on rooted devices log out and show a message
				RGSystem.getInstance().logout();
				RGUser.getInstance().logout();
				FragmentManager fragmentManager = getSupportFragmentManager();
				Fragment mainScreenFragment = new RootedDeviceMsgFragment();
				fragmentManager.beginTransaction().replace(R.id.relativeLayoutAppLaunch, mainScreenFragment).commit();

				return;
		}


		final RGUser user = RGUser.getInstance();

		// The stored user name is trimmed before it is used as the key for the token and site-id
		// lookups. Example: " bob " is stored as "bob".
		if (null != user && null != user.getUserName()) {
			user.setUserName(user.getUserName().trim());
		}

		if (null != user && null != user.getPassword()) {
			user.setPassword(user.getPassword());
		}
		
		// Auto-login path: it requires credentials and a site id already stored for this user
		// name.
		if (user.canLogin() && user.getICAPISiteId(user.getUserName()) != null) {
			Log.d("RiscoMessagingService", "Site ID on load (dispatch): " + user.getICAPISiteId(user.getUserName()));
			
			FragmentManager fragmentManager = getSupportFragmentManager(); 
			// A back stack entry means a fragment flow, such as the sites list, is already open,
			// so dispatch leaves it as it is.
			if (fragmentManager.getBackStackEntryCount() > 0) return;
			Fragment mainScreenFragment = fragmentManager.findFragmentById(R.id.relativeLayoutAppLaunch);
			
			if (mainScreenFragment != null) {
				// Removing the root fragment brings the splash logo and spinner back into view
				// while the background work runs.
				fragmentManager.beginTransaction().remove(mainScreenFragment).commit();
			}

			mImageViewLogo.setVisibility(View.VISIBLE);
			mImageViewLoading.setVisibility(View.VISIBLE);
			if ( mDesignController!=null && !(mDesignController instanceof DefaultDesignController))
			{
				mDesignController.setImageLogo(mImageViewLogo);
			}

			WeakReference<AppLaunchActivity> ref = new WeakReference<>(AppLaunchActivity.this);

			// Checked before the task starts so no network work begins for an activity that is
			// going away.
			if (isFinishing() || isChangingConfigurations())
				return;

			// The task authenticates first and stops quietly if that fails. It then asks for the
			// minimum supported version, and how it continues depends on the answer.
			ICAPI.execute(() -> {
				AppLaunchActivity that = ref.get();
				if (that == null || that.isFinishing() || that.isChangingConfigurations()) {
					return;
				}
				RGSystem system = RGSystem.getInstance();
				RGUser user1 = RGUser.getInstance();
				ICAPI icapi = new ICAPI();

				boolean authorized = icapi.authenticateApi(that, user1.getUserName(), user1.getPassword());

				if (!authorized)
					return;


				// Three cases. required without upgrade: a blocking dialog whose button 0 opens
				// the store page, and the launch goes no further. upgrade: a dialog that can be
				// closed, where button 0 opens the store and any other button continues. Neither
				// flag: continue at once.
				MainScreen.minmumRequiredVersionAPI(that, (required, upgrade) -> {
					if (required && !upgrade) {
						activity.runOnUiThread(() -> {
							DialogUI.minmumRequiredVersionDialog(activity, null, activity.getResources().getString(R.string.version_no_longer_supported), false, (dialog, which) -> {
								if (which == 0) {
									final String appPackageName = activity.getPackageName();
									try {
										// Tries the market: scheme first. If no app handles it,
										// ActivityNotFoundException falls back to the store's web
										// URL.
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
									} catch (ActivityNotFoundException anfe) {
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
									}
								}
							});

						});

					} else if (upgrade) {
						activity.runOnUiThread(() -> {
							//Required but allow close
							DialogUI.minmumRequiredVersionDialog(activity, null, activity.getResources().getString(R.string.version_upgrade_message), true, (dialog, which) -> {
								if (which == 0) {
									final String appPackageName = activity.getPackageName();
									try {
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
									} catch (android.content.ActivityNotFoundException anfe) {
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
									}
								} else {
									// The activity is looked up again through the weak reference,
									// because the dialog may be closed after it has been
									// destroyed.
									AppLaunchActivity activity = ref.get();
									if (activity != null)
										activity.continueWithVersion(icapi, system, user1, openMainIfError);
								}
							});


						});

					} else {
						AppLaunchActivity activity = ref.get();
						if (activity != null)
							activity.continueWithVersion(icapi, system, user1, openMainIfError);
					}
				});

				return;
			});
		} else if (user.canLogin()) {

			WeakReference<AppLaunchActivity> ref = new WeakReference<>(AppLaunchActivity.this);

			FragmentManager fragmentManager = getSupportFragmentManager(); 
			// The same back-stack guard as the auto-login path: an open fragment flow is left
			// untouched.
			if (fragmentManager.getBackStackEntryCount() > 0) return;
			Fragment mainScreenFragment = fragmentManager.findFragmentById(R.id.relativeLayoutAppLaunch);
			
			if (mainScreenFragment != null) {
				fragmentManager.beginTransaction().remove(mainScreenFragment).commit();
			}
			
			mImageViewLogo.setVisibility(View.VISIBLE);
			mImageViewLoading.setVisibility(View.VISIBLE);
			if ( mDesignController!=null && !(mDesignController instanceof DefaultDesignController))
			{
				mDesignController.setImageLogo(mImageViewLogo);
			}

			RGSystem mRGSystem = RGSystem.getInstance();
			// A public cloud URL goes through the same version check and then doProcess. Any other
			// URL hides the splash and shows FreeControlV4Fragment.
			CommonUtils.getInstance().isPublicCloud(mRGSystem.getElasURL() , isPublicCloud -> {
				if (isPublicCloud) {

					MainScreen.minmumRequiredVersionAPI(AppLaunchActivity.this, (required, upgrade) -> {
						if (required && !upgrade) {

							activity.runOnUiThread(() -> {
								DialogUI.minmumRequiredVersionDialog(activity, null, activity.getResources().getString(R.string.version_no_longer_supported), false, (dialog, which) -> {
									if (which == 0) {
										final String appPackageName = activity.getPackageName();
										try {
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
										} catch (ActivityNotFoundException anfe) {
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
										}
									}
								});

							});

						} else if (upgrade) {


							activity.runOnUiThread(() -> {
								//Required but allow close
								DialogUI.minmumRequiredVersionDialog(activity, null, activity.getResources().getString(R.string.version_upgrade_message), true, (dialog, which) -> {
									if (which == 0) {
										final String appPackageName = activity.getPackageName();
										try {
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
										} catch (android.content.ActivityNotFoundException anfe) {
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
										}
									} else {

										AppLaunchActivity activity = ref.get();
										if (activity != null)
											activity.doProcess();
									}
								});
							});

						} else {
							AppLaunchActivity activity = ref.get();
							if (activity != null)
								activity.doProcess();
						}
					});
				} else {
					mImageViewLogo.setVisibility(View.GONE);
					mImageViewLoading.setVisibility(View.GONE);
					FreeControlV4Fragment mainScreenFragment1 = new FreeControlV4Fragment();
					fragmentManager.beginTransaction().replace(R.id.relativeLayoutAppLaunch, mainScreenFragment1).commit();
				}
			});

			return;
		} else if (!isFinishing() && !isChangingConfigurations()) { //open login screen
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setData(getIntent().getData());
			intent.setAction(getIntent().getAction());
			startActivity(intent);
			finish();
		}

	}
	/**
	 * Same as the five-argument version with no loading dialog.
	 */
	private void continueWithVersion(ICAPI icapi, RGSystem system, RGUser user, boolean openMainIfError) {
		this.continueWithVersion(icapi, system, user, openMainIfError, false);

	}
	/**
	 * Gets all sites with the stored token. On success it stores them, checks the account, and
	 * opens the notified site, the stored site or the sites list. On error it shows a message or
	 * chooses between logout and the main screen. showDialog puts a loading dialog around the
	 * work.
	 */
	private void continueWithVersion(ICAPI icapi, RGSystem system, RGUser user, boolean openMainIfError, boolean showDialog) {
		if (showDialog)
			DialogManager.getInstance().showLoadingDialog(AppLaunchActivity.this, null);

		ICAPI.execute(() -> {
			SiteGetAll siteGetAll = icapi.siteGetAll(
					system.getElasURL(),
					user.getAuthorizationTokenType(user.getUserName()),
					user.getAuthorizationToken(user.getUserName())
			);
			// true when no user info or sites are cached, or when the response status is not -1.
			// Example: cached user info and sites with status -1 give false, so with
			// openMainIfError the main screen opens using the cached data.
			boolean shouldLogoutOnError = system == null || system.getUserInfo() == null || system.getArraySites() == null || system.getArraySites().isEmpty()|| siteGetAll.getResponseState().getStatus()!=-1;

			if (ICAPI.isError(null, siteGetAll.getResponseState(),null, shouldLogoutOnError)) {

				if (showDialog)
					DialogManager.getInstance().dismissDialogLoading();
				String error = null;
				shouldLogout = shouldLogoutOnError;
				// Offline: the no-network message is shown whatever openMainIfError is.
				if (!mConnectivityActionReceiver.isConnected()) {
					error = getString(R.string.no_network_error);

					showConnectionError(error);
				}
				if (openMainIfError) {
					// A status other than -1 goes to the error dialog. Status -1 decides on the UI
					// thread between logout to LoginActivity and openMainScreen, using
					// shouldLogout.
					if (siteGetAll.getResponseState().getStatus()!=-1)
						showConnectionError(error);
					else  runOnUiThread(() ->{
						if(shouldLogout){
							RGSystem.getInstance().logout();
							RGUser.getInstance().logout();
							startActivity(new Intent(AppLaunchActivity.this, LoginActivity.class));
							finish();

						}else
							openMainScreen();
					});

				}

			} else {

				// showSites stays true unless a fetched site's id matches the stored id, compared
				// as strings ignoring case. Example: stored "1024" and a site with id 1024 load
				// that site directly.
				boolean showSites = true;

				ArrayList<Site> mSites = siteGetAll.getSites();
				system.setArraySites(mSites);

				String siteId = user.getICAPISiteId(user.getUserName());
				for (Site s : mSites) {
					if (String.valueOf(s.getId()).equalsIgnoreCase(siteId)) {
						showSites = false;
						break;
					}
				}

				// isAccountVerified opens the verify screen itself when the email is unverified.
				// Here false only dismisses the loading dialog.
				if (isAccountVerified()) {
					if (!ICAPI.canReturnResponseToActivity()){
						if (showDialog)
							DialogManager.getInstance().dismissDialogLoading();
						return;
					}

					// Checking if user clicked on push notification or not.
					boolean siteOpenedFromNotificationMessage = checkNotification(getIntent(), false);

					if (!siteOpenedFromNotificationMessage){
						if (!showSites){
							loadSiteData(user.getICAPISiteId(user.getUserName()));
						} else{
							if (showDialog)
								DialogManager.getInstance().dismissDialogLoading();

							if (!ICAPI.canReturnResponseToActivity()) return;
							WeakReference<AppLaunchActivity> finalAppLaunchActivityWeakReference1 = new WeakReference<>(AppLaunchActivity.this);
							runOnUiThread(() -> {
								// The sites list has to be changed on the UI thread, so it is
								// posted there.
								finalAppLaunchActivityWeakReference1.get().openSites();
							});
						}
					}

				} else if (showDialog) {
					DialogManager.getInstance().dismissDialogLoading();
				}
			}
		});
	}
	/**
	 * Used when the user has no stored site. It authenticates, then reads the site list from the
	 * cached "prefsitegetall" JSON if it parses, or else from the network. Exactly one site is
	 * stored as the user's site and loaded; any other count opens the sites list. An error sets
	 * shouldLogout and shows the server's error text.
	 */
	private void doProcess() {
		WeakReference<AppLaunchActivity> ref = new WeakReference<>(AppLaunchActivity.this);
		ICAPI.execute(() -> {
			FragmentActivity that = ref.get();

			if (that == null)
				return;

			RGSystem system = RGSystem.getInstance();
			RGUser user = RGUser.getInstance();
			ICAPI icapi = new ICAPI();

			boolean authorized = icapi.authenticateApi(that, user.getUserName(), user.getPassword());

			if (authorized) {
				SiteGetAll siteGetAll;
				SharedPreferences shares = PreferenceManager.getDefaultSharedPreferences(that);
				String preSites = shares.getString("prefsitegetall", null);

				// A missing or empty cache, and cached text that is not valid JSON, both fall back
				// to a network request.
				if (TextUtils.isEmpty(preSites)) {
					siteGetAll = icapi.siteGetAll(
							system.getElasURL(),
							user.getAuthorizationTokenType(user.getUserName()),
							user.getAuthorizationToken(user.getUserName())
					);
				} else {
					try {
						JSONObject object = new JSONObject(preSites);
						siteGetAll = new SiteGetAll();
						siteGetAll.fromJson(object);
					} catch (JSONException e) {
						e.printStackTrace();
						siteGetAll = icapi.siteGetAll(
								system.getElasURL(),
								user.getAuthorizationTokenType(user.getUserName()),
								user.getAuthorizationToken(user.getUserName())
						);
					}
				}

				// shouldLogout is set before the dialog, so pressing OK logs out instead of
				// opening the main screen.
				if (ICAPI.isError(null, siteGetAll.getResponseState())) {
					((AppLaunchActivity) that).shouldLogout = true;
					((AppLaunchActivity) that).showConnectionError(ICAPI.getErrors(siteGetAll.getResponseState()));
				} else {
					ArrayList<Site> mSites = siteGetAll.getSites();
					system.setArraySites(mSites);

					if (that != null && ICAPI.canReturnResponseToActivity()&& isAccountVerified()) {

						// Example: a single site with id 7 is saved as site "7" for this user, so
						// the next launch takes the auto-login path in dispatch.
						if (mSites != null && mSites.size() == 1) {
							Site site = mSites.get(0);
							RGUser.getInstance().setICAPISiteId(String.valueOf(site.getId()), user.getUserName());
							loadSiteData(String.valueOf(mSites.get(0).getId()));
						} else if (that != null && ICAPI.canReturnResponseToActivity()) {
							runOnUiThread(() -> {
								((AppLaunchActivity) that).openSites();
							});
						}
					}
				}
			}
		});
	}

	/**
	 * Builds and shows a single-button alert on the UI thread. The message comes from
	 * GeneralMethods.stringFromErrorString, and some callers pass null. OK follows shouldLogout;
	 * the negative handler does nothing. The dialog is not shown if the activity is finishing.
	 */
	private void showConnectionError(String errorMsg) {
		runOnUiThread(() -> {
			String title = getString(R.string.connection_error);
			String buttonName = getString(R.string.ok);
			String messageString = GeneralMethods.stringFromErrorString(AppLaunchActivity.this, errorMsg);
			RiscoAlertDialog connectionErrorDialog = new RiscoAlertDialog(this, title, messageString, buttonName, false);
			connectionErrorDialog.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {

				@Override
				public void onPositiveButtonPressed() {
					if(shouldLogout) {
						RGSystem.getInstance().logout();
						RGUser.getInstance().logout();
						startActivity(new Intent(AppLaunchActivity.this, LoginActivity.class));
						finish();
					} else
						openMainScreen();
				}

				@Override
				public void onNegativeButtonPressed() {
				}
			});

			if (!isFinishing()) {
				connectionErrorDialog.show();
			}
		});

	}

	/**
	 * Loads one site in a task. The id must be a decimal integer string, because it goes through
	 * Integer.parseInt. If the device is offline, both singletons are logged out and LoginActivity
	 * opens.
	 */
	private void loadSiteData(String mSiteId) {
		WeakReference<AppLaunchActivity> activityRef = new WeakReference<>(this);
		ICAPI.execute(() -> {
			AppLaunchActivity mainScreen = activityRef.get();
			if (mainScreen == null || !ICAPI.canReturnResponseToActivity()) return;
			if (!ICAPI.isNetworkConnected()) {

				mainScreen.runOnUiThread(() -> {
					RGSystem.getInstance().logout();
					RGUser.getInstance().logout();
					startActivity(new Intent(AppLaunchActivity.this, LoginActivity.class));
					finish();
				});
				return;
			}
			RGSystem system = RGSystem.getInstance();
			String siteId = mSiteId;

			Log.d("RiscoMessagingService", "SITE ID ON LOAD (loadSiteData): " + Integer.parseInt(siteId));
			if (system.loadSiteData(mainScreen, Integer.parseInt(siteId), false)) {
				// The UI step runs when the control panel status is null or the panel state
				// reports status 200; other states go to the panel-list branch below.
				if (system.getControlPanelStatus() == null || system.getControlPanelState().getStatus() == 200) {
					RGSystem.getInstance().getSystemRefreshManager().refreshQuickButtons();

					mainScreen.runOnUiThread(() -> {
						AppLaunchActivity mainScreen1 = activityRef.get();
						if (mainScreen1 == null || !ICAPI.canReturnResponseToActivity()) return;

						RGSystem system1 = RGSystem.getInstance();
						//Checking user account is verified or not.
						UserInfo userInfo = system1.getUserInfo();
						// An unverified email opens the verify screen. Otherwise a no-data panel
						// opens the sites screen on the back stack, and every other case opens the
						// main screen.
						if (userInfo != null && !userInfo.isEmailVerified()) {
							if (mainScreen == null || !ICAPI.canReturnResponseToActivity()) return;
							openVerifyYourAccount(userInfo);
						} else {
							Site site = system1.getSite();

							if (system1.isNoDataPanel) {
								openSitesScreen(true);

							} else if (site != null) {
								if (mainScreen == null || !ICAPI.canReturnResponseToActivity()) return;
								openMainScreen();
							} else if (mainScreen == null || !ICAPI.canReturnResponseToActivity()) {
								return;
							} else {
								openMainScreen();
							}
						}
					});
				} else {
					// Panel state is not usable. If saved panels exist, PanelsActivity opens with
					// the error message and this activity finishes. If not, shouldLogout is set
					// and the error dialog's OK button logs out.
					boolean openMainScreen = true;
					MultiPanelManager multiPanelManager = new MultiPanelManager(mainScreen);
					if (multiPanelManager.getAllPanels().size() > 0) {
						Intent panelsAccIntent = new Intent(mainScreen, PanelsActivity.class);
						panelsAccIntent.putExtra(EXTRA_LOGIN_ERROR_MESSAGE, GeneralMethods.stringFromErrorString(mainScreen, null));
						if (mainScreen == null || !ICAPI.canReturnResponseToActivity()) return;
						startActivity(panelsAccIntent);
						openMainScreen = false;
					} else {
						mainScreen.shouldLogout = true;
					}
					if (openMainScreen) {
						if (mainScreen == null || !ICAPI.canReturnResponseToActivity()) return;
						showConnectionError(null);
					} else {
						if (mainScreen == null || !ICAPI.canReturnResponseToActivity()) return;
						finish();
					}
				}
			} else {
                // The site did not load. If sites are known, the sites screen opens; if none are
                // known, the user is logged out.
                if (system != null) {
					if (system.getArraySites() != null && system.getArraySites().size() > 0) {
						openSitesScreen(true);
					} else {
						mainScreen.runOnUiThread(() -> {
							RGSystem.getInstance().logout();
							RGUser.getInstance().logout();
							startActivity(new Intent(AppLaunchActivity.this, LoginActivity.class));
							finish();
						});
					}
				}
			}

		});
	}
	
	/**
	 * Registers push notifications for all sites, and does nothing when there is no registration
	 * id. The push type is JPUSH unless the user's type equals the GCM value, ignoring case. The
	 * enum ordinal is sent, so the order of PushType values affects what the server receives.
	 */
	private void registerNotifOnAllSites() {
		final String pushId = RGUser.getInstance().getRegistrationIdForSending();
		if (pushId == null){
			return;
		}

		ICAPI.execute(() -> {
			RGSystem system = RGSystem.getInstance();
			RGUser user = RGUser.getInstance();
			ICAPI icapi = new ICAPI();

			RGUser.PushType pushType = RGUser.PushType.JPUSH;
			if (user.getPushType().equalsIgnoreCase(RGUser.PushType.GCM.value)) {
				pushType = RGUser.PushType.GCM;
			}

			icapi.notificationRegisterAll(
					system.getElasURL(),
					user.getAuthorizationTokenType(user.getUserName()),
					user.getAuthorizationToken(user.getUserName()),
					pushType.ordinal(),
					pushId,
					getPackageName(),
					null,
					user.getLanguageCode(),
					DataStorageManager.getOverrideMuteFlag(),
					DataStorageManager.getLongSoundFlag()
			);
		});
	}

	/**
	 * Opens the main screen through the navigation object, registers push notifications, and
	 * closes any loading dialog that is still showing.
	 */
	final void openMainScreen() {
		navigation.openMainScreen(activity);
		registerNotifOnAllSites();
		DialogManager.getInstance().dismissDialogLoading();
	}

	/**
	 * Posts its work to mainHandler, so it can be called from the loadSiteData task. It logs out
	 * the current site on both singletons, hides the splash, and replaces the root fragment with a
	 * new SitesFragment, removing any existing SitesFragment first.
	 */
	public void openSitesScreen(boolean isAddedToBackStack) {

		Thread.dumpStack();
		mainHandler.post(() -> {
			registerNotifOnAllSites();
			RGUser.getInstance().logoutSite();
			RGSystem.getInstance().logoutSite();

			mImageViewLogo.setVisibility(View.GONE);
			mImageViewLoading.setVisibility(View.GONE);

			DialogManager.getInstance().dismissDialog();

			FragmentManager fragmentManager = getSupportFragmentManager();

			Fragment sitesFragment = new SitesFragment();
			// Stops before any fragment change when ICAPI reports that responses may no longer
			// reach an activity.
			if (!ICAPI.canReturnResponseToActivity())
				return;

			Fragment rootFragment = fragmentManager.findFragmentById(R.id.relativeLayoutAppLaunch);
			if (rootFragment instanceof SitesFragment) {
				fragmentManager.beginTransaction().remove(rootFragment).commitAllowingStateLoss();
			}

			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.relativeLayoutAppLaunch, sitesFragment);
			if (isAddedToBackStack) {
				// Add this transaction to the back stack.
				fragmentTransaction.addToBackStack(null);
			}

			fragmentTransaction.commit();

		});
	}

	/**
	 * Shows the verify-account fragment and reacts only when which equals 1. If the stored site is
	 * among the known sites, it logs in with the saved PIN and then opens the main screen. With
	 * exactly one site it opens that site's login fragment; in any other case it opens the sites
	 * list.
	 */
	public void openVerifyYourAccount(UserInfo mUserInfo) {
		registerNotifOnAllSites();

		mImageViewLogo.setVisibility(View.GONE);
		mImageViewLoading.setVisibility(View.GONE);
		WeakReference<AppLaunchActivity> ref = new WeakReference<>(this);
		VerifyYourAccountFragment.display(this, R.id.relativeLayoutAppLaunch, mUserInfo, false, new FragmentCallback() {
			@Override
			public void onClick(Fragment fragment, int which) {
				AppLaunchActivity that = ref.get();

				if (that == null || that.isFinishing() || that.isChangingConfigurations()) 
					return;

				// Clicks that arrive while the window has no focus are ignored.
				if (!that.hasWindowFocus()) return;
				if(which == 1) {
					boolean sameSite = false;
					Site currentSite = null;
					ArrayList<Site> sites = RGSystem.getInstance().getArraySites();
					String siteId = RGUser.getInstance().getICAPISiteId(RGUser.getInstance().getUserName());
					if (sites != null && !sites.isEmpty()) {
						for (Site site : sites) {
							if (String.valueOf(site.getId()).equals(siteId)) {
								sameSite = true;
								currentSite = site;
								break;
							}
						}
					}
					if (sameSite) {
						String pinCode = RGSystem.getInstance().getPinCode();

						SitesFragment.loginSitePinCode(that, pinCode, currentSite.getId(), () -> {
							if (that == null || !ICAPI.canReturnResponseToActivity())
								return;
							AppLaunchActivity.this.openMainScreen();
						}, null);
					} else if (sites != null && sites.size() == 1) {
						// There is only 1 site, open the login screen for it.

						if (that == null || !ICAPI.canReturnResponseToActivity()) return;

						LogDebug.i(TAG, "Go to the login fragment");
						LoginFragment.loginSite(that, sites.get(0), R.id.relativeLayoutAppLaunch);
					} else {
						if (that == null || !ICAPI.canReturnResponseToActivity()) return;
						that.openSites();
					}
				}
			}
		});
	}

	/**
	 * The sites list is built directly, so the caller must be on the UI thread; callers in this
	 * class reach it through runOnUiThread. Unlike openSitesScreen, it always adds a back stack
	 * entry, and it catches and prints any exception.
	 */
	private void openSites() {
		try {
			registerNotifOnAllSites();
			RGUser.getInstance().logoutSite();
			RGSystem.getInstance().logoutSite();

			mImageViewLogo.setVisibility(View.GONE);
			mImageViewLoading.setVisibility(View.GONE);

			DialogManager.getInstance().dismissDialog();

			FragmentManager fragmentManager = getSupportFragmentManager();

			Fragment sitesFragment = new SitesFragment();
			if (!ICAPI.canReturnResponseToActivity())
				return;

			fragmentManager.beginTransaction().replace(R.id.relativeLayoutAppLaunch, sitesFragment).addToBackStack(null).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes blocking network calls, so it is called from within ICAPI.execute tasks. User info
	 * comes from the cached "PrefUserInfo" JSON when it parses, or else from the network. Missing
	 * user info gives false and a verified email gives true. An unverified email posts
	 * openVerifyYourAccount and returns false.
	 */
	private boolean isAccountVerified() {
		RGSystem system = RGSystem.getInstance();
		RGUser user = RGUser.getInstance();
		ICAPI icapi = new ICAPI();

		boolean authorized = icapi.authenticateApi(this, user.getUserName(), user.getPassword());
		if (!authorized) {
			return false;
		}
		UserInfoResponse mUserInfoResponse;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RiscoApplication.getCurrentInstance());
		String preUserInfo = sp.getString("PrefUserInfo", null);
		if (TextUtils.isEmpty(preUserInfo)) {
			mUserInfoResponse = icapi.userInfo(
					system.getElasURL(),
					user.getAuthorizationTokenType(user.getUserName()),
					user.getAuthorizationToken(user.getUserName())
			);
		} else {
			try {
				JSONObject object = new JSONObject(preUserInfo);
				mUserInfoResponse = new UserInfoResponse();
				mUserInfoResponse.fromJson(object);
				// The cached user info decides the result straight away. This extra task only
				// refreshes RGSystem's user info with fresh data later.
				ICAPI.execute(() -> {
					boolean authorized1 = icapi.authenticateApi(AppLaunchActivity.this, user.getUserName(), user.getPassword());
					if (!authorized1) {
						return;
					}

					UserInfoResponse mUserInfoResponse1 = icapi.userInfo(
							system.getElasURL(),
							user.getAuthorizationTokenType(user.getUserName()),
							user.getAuthorizationToken(user.getUserName())
					);

					UserInfo userInfo = mUserInfoResponse1.getUserInfo();
					if (userInfo != null) {
						system.setUserInfo(userInfo);
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
				mUserInfoResponse = icapi.userInfo(
						system.getElasURL(),
						user.getAuthorizationTokenType(user.getUserName()),
						user.getAuthorizationToken(user.getUserName())
				);
			}
		}

		UserInfo userInfo = mUserInfoResponse.getUserInfo();
		if (userInfo == null) {
			return false;
		}

		system.setUserInfo(userInfo);
		if (userInfo.isEmailVerified()) {
			return true;
		}

		WeakReference<AppLaunchActivity> ref = new WeakReference<>(AppLaunchActivity.this);
		if (!ICAPI.canReturnResponseToActivity()) return false;
		runOnUiThread(() -> {
			AppLaunchActivity that = ref.get();

			if (that == null || that.isFinishing() || that.isChangingConfigurations()) 
				return;

			if (!that.hasWindowFocus()) return;
			DialogManager.getInstance().dismissDialog();

			that.openVerifyYourAccount(RGSystem.getInstance().getUserInfo());
		});
		return false;
	}

	/**
	 * true only when a site is set, the email is verified, the site's details are missing, and the
	 * user is grand master for it. onCreate uses this to skip the main-screen shortcut.
	 */
	private boolean shouldVerifySiteDetails() {
		boolean isEmailVerified = RGSystem.getInstance().getUserInfo() != null && RGSystem.getInstance().getUserInfo().isEmailVerified();
		Site site = RGSystem.getInstance().getSite();
		return site != null && isEmailVerified && site != null && site.isSiteDetailsMissing() && site.isUserGrandMaster();
	}
	
	/**
	 * Acts only when the back stack is not empty, so with an empty stack Back does nothing here.
	 */
	@Override
	public void onBackPressed() {

		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager.getBackStackEntryCount() > 0) {
			Fragment rootFragment = getSupportFragmentManager().findFragmentById(R.id.relativeLayoutAppLaunch);
			
			// Back from the sites list is a full logout: both singletons are logged out, the
			// password is removed, and LoginActivity opens.
			if (rootFragment instanceof SitesFragment) {
				RGSystem.getInstance().logout();
				RGUser.getInstance().logout();
				RGUser.getInstance().removePassword();
				startActivity(new Intent(this, LoginActivity.class));
				finish();
			}
			else if (rootFragment instanceof SubscriptionGMPopupFragment || rootFragment instanceof SubscriptionNonGMPopupFragment) {
				Fragment sitesFragment = new SitesFragment();
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.relativeLayoutAppLaunch, sitesFragment);
				fragmentTransaction.commitAllowingStateLoss();
			}
			// The subscription confirmation screen handles Back itself through
			// SubsConfirmDialog.onBack, and no pop follows.
			if (rootFragment instanceof SubsConfirmDialog) {
				SubsConfirmDialog.onBack(fragmentManager);
				return;
			}
			FragmentManager fragmentManager1 = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager1.beginTransaction();
			// Removes the current root fragment and pops one back stack entry.
			fragmentTransaction.remove(rootFragment);
			fragmentTransaction.commit();
			fragmentManager1.popBackStack();
		}
	}

	/**
	 * Only one listener is kept; it receives the next activity result and is then cleared.
	 */
	public void registerOnActivityResultListener(OnActivityResultListener onActivityResultListener) {
		this.onActivityResultListenerListener = onActivityResultListener;
	}
	
	/**
	 * When a listener is registered, it gets the result and is cleared. With no listener, any
	 * result opens LoginActivity and finishes, unless ICAPI reports that responses may not reach
	 * an activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (onActivityResultListenerListener != null) {
			onActivityResultListenerListener.onActivityResult(requestCode, resultCode, data);
			onActivityResultListenerListener = null;
		} else {
			if (!ICAPI.canReturnResponseToActivity()) return;
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
		
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Runs the site-fetch step again with a loading dialog and openMainIfError false. On error,
	 * the only message shown is the no-network one, and only when the device is offline.
	 */
	public void continueAppLaunch() {

		continueWithVersion(new ICAPI(), RGSystem.getInstance(), RGUser.getInstance(), false, true);
	}
	
	/**
	 * Returning false keeps any options menu from being shown on the launch screen.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
}
