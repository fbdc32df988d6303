/*
 * Coordinates the registration flows of the login screen: it holds the activity, the registration
 * key and the chosen flow type, and hands control to one iRegisterFlow singleton. Callers get the
 * module through getInstance or createInstance, call registerToFlow to map the incoming type, then
 * startFlow. Fragments advance through navNext, which delegates to the flow, and the flow shows
 * screens through showFragAndBackStack. prefetchData loads countries and time zones in pages on
 * worker threads and, when given a task, calls it after both lists finish. finish clears the
 * activity and the shared instance and detaches the flow.
 */
package com.fendavel.irisco.flows.register;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.LoginActivity;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.Country;
import com.fendavel.irisco.cloud.model.Enroll;
import com.fendavel.irisco.cloud.model.Timezone;
import com.fendavel.irisco.cloud.response.CountryIndex;
import com.fendavel.irisco.cloud.response.TimezoneIndex;
import com.fendavel.irisco.cloud.response.UserInvitationInfo;
import com.fendavel.irisco.cloud.response.UserVerifyGet;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.LogDebug;

import java.util.ArrayList;

/**
 * Single shared instance kept in INSTANCE; the flows read its protected fields directly from the
 * same package.
 */
public class RegisterModule {

    private static RegisterModule INSTANCE;
    /**
     * Registration keys startFlow will not run again; a key found here makes startFlow stop after
     * dismissing the dialog.
     */
    protected ArrayList<String> burnedKeys = new ArrayList<>();

    private static final String TAG = RegisterModule.class.getName();
    /**
     * Raw type string given to registerToFlow; mRegKey below is the key the flows send to the
     * cloud.
     */
    protected String incomingType;
    protected String mRegKey;
    private flowType mRegFlowType;
    private Enroll mEnrollToSubmit;
    protected FragmentActivity mActivity;
    private iRegisterFlow mCurrentFlow;
    protected UserInvitationInfo inviteInstallerInfo;
    protected UserInvitationInfo inviteOwnerInfo;
    protected UserVerifyGet mAccountUserVerifyGet;
    private ArrayList<Timezone> mTimezones;
    private ArrayList<Country> mCountries;
    private ArrayList<String> mStates;
    /**
     * Set by the loader callbacks so prefetchData can tell which of its two fetches finished
     * first.
     */
    private boolean isTimeZonesLoadCompleted = false;
    private boolean isCountryLoadCompleted = false;

    /**
     * Completion callbacks installed by prefetchData and invoked at the end of the fetch workers;
     * null until a task is given.
     */
    private iTimeZone reqTimeZone;
    private iCountries reqCountry;

    public enum flowType {
        AccountVerification, Invitation4Owner, EndUserSelfRegistration, SelfRegistrationConfirmation
    }

    public interface IRegisterModule {
        public boolean isBackAllowed();

        public void nextAction();
    }

    public interface iDone {
        void onDataLoaded();
    }

    private RegisterModule(FragmentActivity activity) {
        mActivity = activity;
    }

    /**
     * Returns the existing module when there is one, ignoring the activity argument in that case.
     * A new module is built only when INSTANCE is null, as after finish.
     */
    public static RegisterModule getInstance(FragmentActivity activity) {
        if (INSTANCE == null) {
            INSTANCE = new RegisterModule(activity);
        }
        return INSTANCE;
    }

    /**
     * Always starts fresh: any previous module is finished first, which also detaches its flow,
     * then a new module bound to this activity replaces it.
     */
    public static RegisterModule createInstance(FragmentActivity activity) {

        if (INSTANCE != null) {
            INSTANCE.finish();
        }
        INSTANCE = new RegisterModule(activity);
        return INSTANCE;
    }


    /**
     * "4" and "5" map to Invitation4Owner, "12" to SelfRegistrationConfirmation, "14" to
     * AccountVerification, and the literal "EndUserSelfRegistration" to its namesake. An unknown
     * or null type leaves mRegFlowType as it was, while mRegKey is stored in every case.
     */
    public void registerToFlow(String startFlow, String regKey) {
        incomingType = startFlow;
        this.mRegKey = regKey;
        if (incomingType != null) {
            switch (incomingType) {
                case "5":
                case "4":
                    mRegFlowType = flowType.Invitation4Owner;
                    break;
                case "EndUserSelfRegistration":
                    mRegFlowType = flowType.EndUserSelfRegistration;
                    break;
                case "12":
                    mRegFlowType = flowType.SelfRegistrationConfirmation;
                    break;
                case "14":
                    mRegFlowType = flowType.AccountVerification;
                    break;

            }
        }

    }

    /**
     * Needs mRegFlowType set by registerToFlow, since the switch below reads it. Builds the enroll
     * object, picks the flow singleton, binds it to this module and starts it.
     */
    public void startFlow() {

        for (String key : burnedKeys) {
            LogDebug.i(TAG, "startFlow() key:: " + key);
        }
        // A key already in burnedKeys is not processed again: the dialog is dismissed and only log
        // lines are written.
        if (burnedKeys.contains(mRegKey)) {
            LogDebug.i(TAG, "startFlow() NO:: " + mRegKey);
            DialogManager.getInstance().dismissDialog();
            String mes = "Already handeled";
            LogDebug.i(TAG, mes);
            return;
        }

        mEnrollToSubmit = getEnrollToSubmit();
        switch (mRegFlowType) {
            case Invitation4Owner:
                mCurrentFlow = FlowEndUserInvitationAsOwner.getInstance();
                break;
            case AccountVerification:
                mCurrentFlow = FlowUserAccountVerification.getInstance();
                break;
            case EndUserSelfRegistration:
                mCurrentFlow = FlowEndUserSelfRegistration.getInstance();
                break;
            case SelfRegistrationConfirmation:
                mCurrentFlow = FlowUserSelfRegistrationConfirmation.getInstance();
                break;
        }
        if (mCurrentFlow != null) {
            mCurrentFlow.setModule(this);
            mCurrentFlow.startFlow();
        }
    }

    /**
     * Fragments report their own name here; before startFlow has chosen a flow, the call does
     * nothing.
     */
    public void navNext(String currFrag, Bundle args) {
        if (mCurrentFlow == null) {
            return;
        }
        mCurrentFlow.nextStep(currFrag, args);
    }

    /**
     * Plain replace on the UI thread with no back stack; skipped once finish has cleared the
     * activity.
     */
    protected void showFrag(Fragment frag) {
        if (mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(() -> mActivity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.relativeLayoutRootLogin, frag)
                .commit());
    }

    protected void showFragAndBackStack(Fragment frag, String stepName) {
        if (mActivity == null) {
            return;
        }

        mActivity.runOnUiThread(() -> {

            // The name LoginFragment is special: the activity starts LoginActivity and finishes
            // itself, so frag is ignored for that name.
            if (stepName.equalsIgnoreCase("LoginFragment")) {
                Intent loginActivityDispose = new Intent(mActivity, LoginActivity.class);
                mActivity.startActivity(loginActivityDispose);
                mActivity.finish();
            } else {
                final FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager()
                        .beginTransaction();
                fragmentTransaction.replace(R.id.relativeLayoutRootLogin, frag, stepName);

                // Other steps go on the back stack under their name when the transaction allows
                // it, so Back returns to the previous step. commitAllowingStateLoss lets the
                // commit go through even after the activity has saved its state.
                if (fragmentTransaction.isAddToBackStackAllowed()) {
                    fragmentTransaction.addToBackStack(stepName);
                }
                fragmentTransaction.commitAllowingStateLoss();
            }
        });
    }

    public interface iRiscoModuleMethods {
        public void initRegisterModule();

        public void fillUIData();

        public void submitNextAction();
    }

    /**
     * Resets both flags, makes sure RGUser and RGSystem exist, then starts both loaders. With a
     * task, onDataLoaded comes from whichever loader finishes second. If countries finish first,
     * reqCountry sees the time-zone flag false and only sets its own flag; when time zones then
     * finish, reqTimeZone sees the country flag true and calls onDataLoaded. Without a task,
     * callbacks from an earlier call stay in place.
     */
    public void prefetchData(iDone task) {

        isTimeZonesLoadCompleted = false;
        isCountryLoadCompleted = false;

        if (RGUser.getInstance() == null) {
            RGUser.initialize(mActivity);
        }

        if (RGSystem.getInstance() == null) {
            final String defaultlocalArcNumber = mActivity.getString(R.string.default_emergency_number);
            String defaultArcNumber = defaultlocalArcNumber;
            // Three specific package names use the default_arc_number string instead of the
            // emergency number as the default given to RGSystem.
            if (mActivity.getPackageName().equals("com.falckalarmno") || mActivity.getPackageName().equals("com.falckalarmdk") || mActivity.getPackageName().equals("com.fendavel.falc.falclarm")) {
                defaultArcNumber = mActivity.getString(R.string.default_arc_number);
            }
            RGSystem.initialize(mActivity, mActivity.getString(R.string.elas_url), defaultArcNumber);
        }

        if (task != null) {
            reqTimeZone = () -> {
                if (isCountryLoadCompleted) {
                    task.onDataLoaded();
                }
                isTimeZonesLoadCompleted = true;
                return mTimezones;
            };
            reqCountry = () -> {
                if (isTimeZonesLoadCompleted) {
                    task.onDataLoaded();
                }
                isCountryLoadCompleted = true;
                return mCountries;
            };
        }
        fetchCountries();
        fetchTimeZones();

    }

    /**
     * Starts a fresh list, then on a worker pages through time zones 500 rows at a time and calls
     * reqTimeZone at the end, including after an error.
     */
    private void fetchTimeZones() {
        prepareTimeZone();
        ICAPI.execute(() -> {
            final RGSystem rgSystemLocal = RGSystem.getInstance();
            final ICAPI cloud = new ICAPI();
            int i = 0;
            TimezoneIndex response = cloud.timezoneIndex(rgSystemLocal.getElasURL(), 500, 0);
            boolean isError = ICAPI.isError(mActivity, response.getResponseState(),
                    response.getErrorText());

            // Page through the time zones until all rows are loaded or an error occurs
            while (!isError && response.getTotalRows() > mTimezones.size()) {
                mTimezones.addAll(response.getTimezones());
                if (response.getTotalRows() <= mTimezones.size()) {
                    break;
                }

                i++;
                // Page i passes (i + 1) * 500 and i * 500. With 1200 total rows the calls pass
                // 500/0, 1000/500 and 1500/1000, and the third page of 200 rows brings the list to
                // 1200, ending the loop at the check above.
                response = cloud.timezoneIndex(rgSystemLocal.getElasURL(), (i + 1) * 500, i * 500);
                isError = ICAPI.isError(mActivity, response.getResponseState(),
                        response.getErrorText());
            }
            if (reqTimeZone != null) {
                reqTimeZone.timeZonesLoaded();
            }

        });
    }

    /**
     * Same paging as fetchTimeZones but for countries. Because i runs from 0 to 10 in the guard,
     * at most 11 pages are added, up to 5500 rows.
     */
    private void fetchCountries() {
        prepareCountryState();
        ICAPI.execute(() -> {
            final RGSystem rgSystemLocal = RGSystem.getInstance();
            final ICAPI cloud = new ICAPI();
            int i = 0;
            CountryIndex response = cloud.countryIndex(rgSystemLocal.getElasURL(), 500, 0);
            boolean isError = ICAPI.isError(mActivity, response.getResponseState(),
                    response.getErrorText());

            // Page through the countries, at most a fixed number of pages
            while (!isError && response.getTotalRows() > mCountries.size()
                    && i <= 10) {
                mCountries.addAll(response.getArrayCountries());
                i++;

                // The next page is requested before the loop condition re-checks the row count and
                // page cap.
                response = cloud.countryIndex(rgSystemLocal.getElasURL(), (i + 1) * 500, i * 500);
                isError = ICAPI.isError(mActivity, response.getResponseState(),
                        response.getErrorText());
            }
            if (reqCountry != null) {
                reqCountry.countriesLoaded();
            }

        });
    }

    private void prepareTimeZone() {
        mTimezones = new ArrayList<Timezone>();
    }

    /**
     * Fresh lists on every fetch, so getCountries returns the new, still-filling list once a fetch
     * starts; mStates begins with the state_province label as its first entry.
     */
    private void prepareCountryState() {
        mCountries = new ArrayList<Country>();
        mStates = new ArrayList<String>();
        mStates.add(mActivity.getString(R.string.state_province));
    }

    public interface iTimeZone {
        public ArrayList<Timezone> timeZonesLoaded();
    }

    public interface iCountries {
        public ArrayList<Country> countriesLoaded();
    }

    /**
     * Clears the activity, flow type and enroll data, detaches the current flow, and drops
     * INSTANCE so the next getInstance builds a new module. showFrag and showFragAndBackStack then
     * skip their UI work because mActivity is null.
     */
    public void finish() {
        mActivity = null;
        mRegFlowType = null;
        mEnrollToSubmit = null;
        if (mCurrentFlow != null) {
            mCurrentFlow.finish();
        }
        INSTANCE = null;
    }

    /**
     * Contract each flow singleton implements: the module calls setModule before startFlow, and
     * nextStep either submits or asks computeNextStep for the step name to pass to navigateTo.
     */
    public interface iRegisterFlow {
        public void setModule(RegisterModule module);

        public void startFlow();

        public void nextStep(String step, Bundle data);

        public void navigateTo(String fragmentName, Bundle data);

        public void endFlow();

        public void submitData();

        public void finish();

        public String computeNextStep(String currFrag);
    }

    /**
     * Built once and reused until finish clears it. The language and base URL are read from RGUser
     * and RGSystem, which must already exist.
     */
    public Enroll getEnrollToSubmit() {
        if (mEnrollToSubmit == null) {
            mEnrollToSubmit = new Enroll();
            mEnrollToSubmit.setAppId("YOUR_APP_ID");
            mEnrollToSubmit.setLangId(RGUser.getInstance().getLanguageCode());
            mEnrollToSubmit.setPostRegistrationBaseUrl(RGSystem.getInstance().getElasURL());
        }
        return mEnrollToSubmit;
    }

    /**
     * Null before the first fetch, and a partly filled list while a fetch is running.
     */
    public ArrayList<Country> getCountries() {
        return mCountries;
    }

    public ArrayList<Timezone> getTimezones() {
        return mTimezones;
    }

    public UserInvitationInfo getInviteOwnerInfo() {
        return inviteOwnerInfo;
    }

    public UserInvitationInfo getInviteInstallerInfo() {
        return inviteInstallerInfo;
    }

    public UserVerifyGet getAccountUserVerifyGet() {
        return mAccountUserVerifyGet;
    }

}
