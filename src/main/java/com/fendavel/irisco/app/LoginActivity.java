/*
 * Hosts the signed-out login screens. onCreate places LoginFragment in the root container, and
 * later screens (sites list, verification, free-control setup) go into that same container. The
 * activity also listens for scans from the customized-URL dialog, handling the camera permission,
 * scanner results and the QR cloud check. Lifecycle callbacks keep RiscoApplication and
 * ConstantsRisco pointing at this activity, onStart and onStop pair a connectivity receiver, and
 * each resume checks the intent for a smart link. A RegisterModule, once started, runs the
 * self-registration flow and is finished on destroy.
 */
package com.fendavel.irisco.app;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.CustomizedURLDialog;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.ResendVerificationEmailFragment;
import com.fendavel.irisco.dialogs.V5CustomizedURLDialog;
import com.fendavel.irisco.flows.register.RegisterModule;
import com.fendavel.irisco.fragments.BackPressedHandler;
import com.fendavel.irisco.fragments.FreeControlV4Fragment;
import com.fendavel.irisco.fragments.LoginFragment;
import com.fendavel.irisco.fragments.SitesFragment;
import com.fendavel.irisco.fragments.VerifyYourAccountEmailFragment;
import com.fendavel.irisco.fragments.VerifyYourAccountRegistrationFragment;
import com.fendavel.irisco.managers.ScannerManager;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.ConnectivityActionReceiver;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.RiscoSmartLinksHandler;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

public class LoginActivity extends FragmentActivity implements V5CustomizedURLDialog.OnScanClickListener, CustomizedURLDialog.onScanClickListener
{
    private final static String TAG = "LoginActivity";
    /**
     * Request code for scans made for the email-verification dialog. onActivityResult forwards
     * results carrying it to that dialog fragment.
     */
    public static final int SCAN_REQEUSTCODE_EMAILVERIFICATION = 102;

    private ConnectivityActionReceiver mConnectivityActionReceiver;
    /**
     * The active self-registration flow, or null. It is replaced in userClickedRegister and
     * finished and cleared in onDestroy.
     */
    private RegisterModule registerModule = null;
    private FragmentActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        activity = this;
        // If either singleton is missing, as after the process was recreated, the app restarts
        // from AppLaunchActivity. The early return skips every setup step below.
        if (RGUser.getInstance() == null || RGSystem.getInstance() == null)
        {
            startActivity(new Intent(this, AppLaunchActivity.class));
            finish();
            return;
        }

        if (DialogManager.getInstance() == null)
            DialogManager.initialize();
        ConstantsRisco.setActivity(this);
        ActionBar ab = getActionBar();
        if (ab != null)
        {
            DesignController dc = DesignController.getInstance(this);
            if (dc != null)
            {
                dc.setActionBarBackgroundDrawable(ab);
                ab.setTitle(null);

                // On Lollipop and later the logo drawable is shown as the home icon; on older
                // versions the design controller sets the icon instead.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                {
                    ab.setDisplayShowHomeEnabled(true);
                    ab.setLogo(R.drawable.risco_small_logo);
                    ab.setDisplayUseLogoEnabled(true);
                } else
                {
                    dc.setActionBarIcon(ab);
                }
            }
        }

        // Added only on first creation. After a configuration change the fragment manager restores
        // the existing fragment, and adding another would stack two login fragments in the
        // container.
        if (savedInstanceState == null)
        {
            LoginFragment loginFragment = new LoginFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.relativeLayoutRootLogin, loginFragment);
            fragmentTransaction.commit();
        }
        setIntent(getIntent());
    }

    public void openSitesList()
    {
        // Delegates to LoginFragment, which opens the sites screen in the same root container.
        LoginFragment.openSitesScreen(this, R.id.relativeLayoutRootLogin);
    }


    @Override
    public void onNewIntent(Intent newIntent)
    {
        super.onNewIntent(newIntent);
        // Replacing the stored intent lets the following onResume check the new intent for a smart
        // link, rather than the intent that first started the activity.
        setIntent(newIntent);
        RiscoApplication.getCurrentInstance().setCurrentActivity(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_menu, menu);
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.customized_url_item);
        // The customized-URL entry is made visible every time the menu is prepared.
        item.setVisible(true);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.customized_url_item)
        {
            showCustomizedUrlDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog receives this activity as its scan listener, so its scan button leads back to
     * onScanButtonClick.
     */
    public void showCustomizedUrlDialog()
    {
        V5CustomizedURLDialog customizedURLDialog = new V5CustomizedURLDialog(this, this);
        customizedURLDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);


        // When analizeScanResult returns 3 and the QR string is valid, the cloud check runs. Its
        // answer either hands the result to ScannerManager (public cloud) or swaps the root
        // container to FreeControlV4Fragment. Every other outcome goes straight to
        // handleScanResult.
        if (requestCode == 31094)
        {
            if (ScannerManager.analizeScanResult(this, resultCode, data) == 3)
            {
                if (ScannerManager.isQRCodeValid(data.getStringExtra("ScannerActivity.QRCode")))
                {
                    String scanResult = data.getStringExtra("ScannerActivity.QRCode");
                    // The check reports through a callback. The lambda captures resultCode and
                    // data, so the same result can still be handled once the answer arrives.
                    CommonUtils.getInstance().isPublicCloud(scanResult, (isPublic) ->
                    {
                        if (isPublic)
                        {
                            ScannerManager.handleScanResult(this, resultCode, data);
                        } else
                        {
                            FreeControlV4Fragment freeControl = new FreeControlV4Fragment();
                            getSupportFragmentManager().beginTransaction().replace(R.id.relativeLayoutRootLogin, freeControl).commit();
                        }
                    });
                } else
                {
                    ScannerManager.handleScanResult(this, resultCode, data);
                }

            } else
            {
                ScannerManager.handleScanResult(this, resultCode, data);
            }

        } else if (requestCode == SCAN_REQEUSTCODE_EMAILVERIFICATION)
        {
            // Forwards the result to the verification dialog found by its tag. If that dialog is
            // no longer attached, the result is dropped.
            Fragment dialog = getSupportFragmentManager().findFragmentByTag("DialogVerificationCode");
            if (dialog != null)
                dialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onScanButtonClick()
    {
        // The retry runnable is stored in SharedState under key 4, the same number used as the
        // permission request code, so onRequestPermissionsResult can fetch it by requestCode.
        // After a grant it calls this method again, which now takes the else branch and starts the
        // scanner.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            // The weak reference keeps the stored runnable from holding the activity alive. The
            // isFinishing check skips the retry if the screen is closing.
            final WeakReference<LoginActivity> activityReference = new WeakReference<>(this);
            Runnable action = () ->
            {
                LoginActivity activity = activityReference.get();
                if (activity != null && !activity.isFinishing())
                {
                    activity.onScanButtonClick();
                }
            };
            SharedState.getInstance().setMapRunnable(4, action);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 4);
        } else
        {
            ScannerManager.startScanner(this);

        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ConstantsRisco.setActivity(this);
        // A smart link forwarded by AppLaunchActivity, or delivered through onNewIntent
        if (RiscoSmartLinksHandler.isSmartLink(getIntent()))
            RiscoSmartLinksHandler.handleSmartLink(this, getIntent());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Runnable action = SharedState.getInstance().getMapRunnable(requestCode);
        // Runs the stored action only when the first requested permission was granted. A denial,
        // or an empty result array, does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && action != null)
        {
            runOnUiThread(action);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Any exception thrown by the checks below is printed and swallowed, and the back press
        // then has no effect.
        try
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            int backStackSize = fragmentManager.getBackStackEntryCount();

            Fragment currentFragment = fragmentManager.findFragmentById(R.id.relativeLayoutRootLogin);
            // A fragment implementing BackPressedHandler gets the first chance, but only when the
            // back stack is not empty. Returning true consumes the press.
            if (backStackSize>0&&(currentFragment instanceof BackPressedHandler) && ((BackPressedHandler) currentFragment).onBackPressed())
            {
                return;
            }
            // Back is ignored entirely on the registration verification screen.
            if (currentFragment instanceof VerifyYourAccountRegistrationFragment)
            {
                return;
            }

            // Leaving the last stacked screen ends the session: RGSystem and RGUser are logged out
            // and the saved password is removed. The two email-verification screens are the
            // exception and keep the session.
            if (backStackSize == 1&&!(currentFragment instanceof VerifyYourAccountEmailFragment) && !(currentFragment instanceof ResendVerificationEmailFragment))
            {
                RGSystem.getInstance().logout();
                RGUser.getInstance().logout();
                RGUser.getInstance().removePassword();

            }
            if (backStackSize == 1 && (currentFragment instanceof SitesFragment))
            {
                fragmentManager.beginTransaction().remove(currentFragment).commit();
            }
            // With an empty back stack the sites list is the bottom screen, so back restarts from
            // AppLaunchActivity instead of closing the activity.
            if (backStackSize == 0 && (currentFragment instanceof SitesFragment))
            {
                startActivity(new Intent(this, AppLaunchActivity.class));
                finish();
                return;
            }

            // A SitesFragment still found by its tag also sends back to AppLaunchActivity. Only
            // when none is found does default handling pop the stack or close the activity.
            currentFragment = fragmentManager.findFragmentByTag("SitesFragment");
            if (currentFragment instanceof SitesFragment)
            {
                startActivity(new Intent(this, AppLaunchActivity.class));
                finish();
                return;
            }
            super.onBackPressed();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mConnectivityActionReceiver = new ConnectivityActionReceiver();
        // Registered here and unregistered in onStop, so connectivity changes are received only
        // while the activity is started.
        registerReceiver(mConnectivityActionReceiver, filter);
        ((RiscoApplication) getApplicationContext()).setCurrentActivity(LoginActivity.this);
        // Writing null for a key removes it from SharedPreferences. This clears the cached site
        // list and panel state each time the screen starts.
        SharedPreferences editor = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = editor.edit();
        edit.putString("prefsitegetall", null);
        edit.putString("prefpanelgetstate", null);
        edit.apply();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cleared only if this activity is still the current one, so a newer activity that already
        // registered itself is not overwritten.
        if (((RiscoApplication) getApplicationContext()).getCurrentActivity() == this)
            ((RiscoApplication) getApplicationContext()).setCurrentActivity(null);
        finishRegisterModule();
    }

    @Override
    protected void onStop()
    {
        try
        {
            super.onStop();
            // The surrounding catch prints and swallows any failure here, such as unregistering a
            // receiver that is not registered.
            if (mConnectivityActionReceiver != null)
                unregisterReceiver(mConnectivityActionReceiver);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    private void finishRegisterModule()
    {
        // Finishing the module and nulling the field makes a second call do nothing.
        if (registerModule != null)
        {
            registerModule.finish();
            registerModule = null;
        }
    }

    public void userClickedRegister()
    {
        // Any previous flow is finished before a module is obtained for the new one.
        if (registerModule != null)
            registerModule.finish();

        registerModule = RegisterModule.getInstance(this);
        registerModule.registerToFlow("EndUserSelfRegistration", null);
        // The loading dialog stays up until prefetchData invokes its callback. The callback
        // dismisses the dialog on the UI thread and then starts the flow; an exception in either
        // step is printed.
        DialogManager.getInstance().showLoadingDialog(this, getString(R.string.loading));
        registerModule.prefetchData(() ->
        {
            try
            {
                DialogManager.getInstance().dismissDialogOnUiThread();
                registerModule.startFlow();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        });
    }
}
