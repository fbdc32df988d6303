/*
 * Shows a license agreement dialog once per app version code and records acceptance in shared
 * preferences through DataStorageManager. show() asks shouldShowEULA, which compares the stored
 * version code with the current one and then checks the stored acceptance flag. Agreeing stores
 * the flag "1" and the current version code; cancelling finishes the host activity without storing
 * anything. The dialog cannot be dismissed by back or outside touch, so the user has to pick one
 * of the two buttons.
 */
package com.fendavel.irisco.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.DataStorageManager;

public class RiscoEULA {
    private final String TAG = "RISCo_EULA";
    private final String VERSION_NUMER_KEY = "Settings.VERSION_NUMBER_EULA_KEY";
    private final String IRISCO_EULA_KRY = "irisco_eula";
    private Activity mActivity;
    public RiscoEULA(Activity context){
        this.mActivity = context;
    }

    /**
     * Returns null when the package lookup throws NameNotFoundException; the stack trace is
     * printed instead of rethrowing.
     */
    private PackageInfo getPackageInfo() {
        PackageInfo pi = null;
        try {
            pi = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * Displays the EULA if it has not yet been accepted for the current app version.
     * Accepting stores the acceptance, cancelling finishes the activity.
     */
    public void show() {
        if (shouldShowEULA()) {
            PackageInfo versionInfo = getPackageInfo();
            // For example, a versionName of 2.3 gives "<app name> v2.3 <terms text>".
            String title = mActivity.getString(R.string.name_of_app) + " v" + versionInfo.versionName + " " + mActivity.getString(R.string.terms_and_conditions);
            String message = mActivity.getString(R.string.eula);
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            // setCancelable(false) means only the agree or cancel button can close the dialog.
            builder.setTitle(title).setMessage(message).setCancelable(false)
                    .setPositiveButton(R.string.i_agree, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Acceptance is stored before dismissing, so the next show() call for
                            // this version code skips the dialog.
                            saveEULAWasAccepted();
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Nothing is saved on cancel, so the dialog appears again the next
                            // time show() runs.
                            mActivity.finish();
                        }
                    }).create().show();
        }
    }

    /**
     * Reads versionCode with no extra flags; unlike getPackageInfo, a lookup failure here throws a
     * RuntimeException.
     */
    private int getAppVersion(){
        int versionCode = 0;
        try {
            versionCode = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
        return versionCode;
    }


    /* Responsible for saving the users acceptance of the EULA against this specific version */
    private void saveEULAWasAccepted() {
        DataStorageManager.saveToSharedPreferences(mActivity, IRISCO_EULA_KRY, "1");
        // The code is stored as a decimal string (for example 42 becomes "42") because
        // shouldShowEULA compares strings for equality.
        String versionNumber = ""+getAppVersion();
        DataStorageManager.saveToSharedPreferences(mActivity, VERSION_NUMER_KEY, versionNumber);
    }

    /* Returns true unless the EULA was accepted for the current app version. */
    private boolean shouldShowEULA() {
        String lastVersionCode = DataStorageManager.getFromSharedPreferences(mActivity, VERSION_NUMER_KEY);
        String currentVersionCode = ""+getAppVersion();
        // A missing entry means the terms were never accepted. A differing code, such as stored
        // "41" against current "42", forces the dialog again even if the flag is "1".
        if(lastVersionCode == null || !lastVersionCode.equals(currentVersionCode)){
            return true;
        }
        else  {
            String wasAccepted = DataStorageManager.getFromSharedPreferences(mActivity, IRISCO_EULA_KRY);
            // The flag is read only when the stored version matches; any value other than "1"
            // counts as not accepted.
            return (wasAccepted == null || !wasAccepted.equals("1"));
        }

    }

}
