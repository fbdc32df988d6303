/*
 * Adds, edits or deletes a follower using two instances of this fragment. The details instance
 * checks the name, email and phone, writes them into the Follower and pushes an alerts instance
 * onto the back stack, built with that same Follower object. The alerts instance turns its check
 * boxes into email and SMS group lists and calls sendToCloud. Delete is offered only on the edit
 * step, behind a confirmation dialog. The cloud calls run through ICAPI.execute off the UI thread,
 * and the return to the follower list runs back on the UI thread.
 */
package com.fendavel.irisco.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.Follower;
import com.fendavel.irisco.cloud.response.FollowerResponse;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Adds or edits a follower (someone who gets the site's alerts) in two steps:
 * - STEP_NEW (a new follower) or STEP_EDIT (an existing one, which can also be deleted here): the
 *   name, email address and phone number;
 * - STEP_ALERTS: which alert groups go by email and which by SMS; Save sends the follower to the
 *   cloud (PUT for a new one, POST for an existing one), reloads the followers and goes back to
 *   the list.
 */
public class NotificationStepFragment extends RiscoFragmentBase {

    /**
     * Step codes kept in mStep; STEP_EDIT differs from STEP_NEW only in showing the Delete button
     * and in setting mIsExisting.
     */
    public static final int STEP_NEW = 1;
    public static final int STEP_ALERTS = 2;
    public static final int STEP_EDIT = 3;

    /**
     * Alert groups a follower can get, as the cloud numbers them, and their labels.
     */
    static final int[] ALERT_GROUPS = {1, 4, 2, 3, 7, 8, 12};
    /**
     * Parallel to ALERT_GROUPS: index i labels group ALERT_GROUPS[i], so index 1 is group 4 with
     * the arm/disarm label, and the check box lists follow the same order.
     */
    static final int[] ALERT_GROUP_NAMES = {R.string.alert_group_alarm, R.string.alert_group_arm_disarm,
            R.string.alert_group_eldery_care, R.string.alert_group_sos, R.string.alert_group_faults,
            R.string.alert_group_maintenance, R.string.alert_group_cloud};

    private int mStep;
    private Follower mFollower;
    private Uri mImageUri;
    /**
     * True when the follower already exists on the cloud (it came in through STEP_EDIT).
     */
    private boolean mIsExisting;

    private EditText mEditTextName;
    private EditText mEditTextEmail;
    private EditText mEditTextPhone;
    private final ArrayList<CheckBox> mCheckBoxesEmail = new ArrayList<>();
    private final ArrayList<CheckBox> mCheckBoxesSms = new ArrayList<>();

    /**
     * The framework recreates fragments through this constructor, so it starts as a new follower
     * on STEP_NEW; onCreate then restores the saved step, image and follower.
     */
    public NotificationStepFragment() {
        this(STEP_NEW, new Follower(), null);
    }

    public NotificationStepFragment(int step, Follower follower, Uri imageUri) {
        mStep = step;
        // A null follower is replaced here, so later getters and setters always have an object.
        mFollower = follower != null ? follower : new Follower();
        mImageUri = imageUri;
        mIsExisting = step == STEP_EDIT;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state overrides what the constructor set; the follower is refilled with fromJson
        // from the string written in onSaveInstanceState, and a JSON error only prints its stack
        // trace, leaving the follower as it was.
        if (savedInstanceState != null) {
            mStep = savedInstanceState.getInt("step");
            mImageUri = savedInstanceState.getParcelable("imageUri");
            mIsExisting = savedInstanceState.getBoolean("existing");
            try {
                mFollower.fromJson(new JSONObject(savedInstanceState.getString("follower")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("step", mStep);
        outState.putParcelable("imageUri", mImageUri);
        // The existing flag is saved too, because a recreated alerts step cannot derive it from
        // mStep.
        outState.putBoolean("existing", mIsExisting);
        try {
            outState.putString("follower", mFollower.toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_step, container, false);
        LinearLayout linearLayoutDetails = (LinearLayout) view.findViewById(R.id.linearLayoutDetailsNotificationStep);
        LinearLayout linearLayoutAlerts = (LinearLayout) view.findViewById(R.id.linearLayoutAlertsNotificationStep);
        ImageView imageViewFollower = (ImageView) view.findViewById(R.id.imageViewFollowerNotificationStep);
        mEditTextName = (EditText) view.findViewById(R.id.editTextNameNotificationStep);
        mEditTextEmail = (EditText) view.findViewById(R.id.editTextEmailNotificationStep);
        mEditTextPhone = (EditText) view.findViewById(R.id.editTextPhoneNotificationStep);
        Button buttonNext = (Button) view.findViewById(R.id.buttonNextNotificationStep);
        Button buttonDelete = (Button) view.findViewById(R.id.buttonDeleteNotificationStep);

        // One layout serves every step: the alerts step hides the details block, shows the alerts
        // block and labels the button Save instead of Next step.
        boolean isAlertsStep = mStep == STEP_ALERTS;
        linearLayoutDetails.setVisibility(isAlertsStep ? View.GONE : View.VISIBLE);
        linearLayoutAlerts.setVisibility(isAlertsStep ? View.VISIBLE : View.GONE);
        buttonDelete.setVisibility(mStep == STEP_EDIT ? View.VISIBLE : View.GONE);
        buttonNext.setText(isAlertsStep ? R.string.save : R.string.next_step);

        if (mImageUri != null) {
            imageViewFollower.setImageURI(mImageUri);
        } else {
            imageViewFollower.setVisibility(View.GONE);
        }

        // Only the alerts step builds check box rows; the other steps fill the fields from the
        // follower, which next() has already updated if the user comes back to this step.
        if (isAlertsStep) {
            fillAlerts(inflater, linearLayoutAlerts);
        } else {
            mEditTextName.setText(mFollower.getName());
            mEditTextEmail.setText(mFollower.getEmail());
            mEditTextPhone.setText(mFollower.getPhone());
        }

        buttonNext.setOnClickListener(v -> {
            // The click is routed by mStep at click time: Save on the alerts step, Next on the
            // others.
            if (mStep == STEP_ALERTS) {
                save();
            } else {
                next();
            }
        });
        buttonDelete.setOnClickListener(v -> confirmDelete());

        DesignController designController = DesignController.getInstance(getActivity());
        // Custom styling is applied only when a design controller exists and is not the default
        // one.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view);
            designController.styleEditText(mEditTextName);
            designController.styleEditText(mEditTextEmail);
            designController.styleEditText(mEditTextPhone);
            designController.styleMainButton(buttonNext);
        }
        return view;
    }

    /**
     * One row per alert group, its email and SMS boxes checked from the follower's lists.
     */
    private void fillAlerts(LayoutInflater inflater, LinearLayout container) {
        // Clearing first keeps the lists at exactly one entry per group when the view is built
        // again, so index i in save() still matches ALERT_GROUPS[i].
        mCheckBoxesEmail.clear();
        mCheckBoxesSms.clear();
        ArrayList<Integer> email = mFollower.getActiveGroupsPerEmail();
        ArrayList<Integer> sms = mFollower.getActiveGroupsPerSMS();
        for (int i = 0; i < ALERT_GROUPS.length; i++) {
            View row = inflater.inflate(R.layout.list_item_follower_alert_group, container, false);
            TextView textViewName = (TextView) row.findViewById(R.id.textViewNameAlertGroup);
            CheckBox checkBoxEmail = (CheckBox) row.findViewById(R.id.checkBoxEmailAlertGroup);
            CheckBox checkBoxSms = (CheckBox) row.findViewById(R.id.checkBoxSmsAlertGroup);
            textViewName.setText(ALERT_GROUP_NAMES[i]);
            // A null group list leaves every box unchecked; for example, an email list of [1, 12]
            // checks only the alarm and cloud email boxes.
            checkBoxEmail.setChecked(email != null && email.contains(ALERT_GROUPS[i]));
            checkBoxSms.setChecked(sms != null && sms.contains(ALERT_GROUPS[i]));
            // Every row's boxes share their ids, so a rebuilt screen would give them all the last
            // row's saved state; they are checked from the follower instead.
            checkBoxEmail.setSaveEnabled(false);
            checkBoxSms.setSaveEnabled(false);
            mCheckBoxesEmail.add(checkBoxEmail);
            mCheckBoxesSms.add(checkBoxSms);
            container.addView(row);
        }
    }

    private void next() {
        String name = mEditTextName.getText().toString().trim();
        String email = mEditTextEmail.getText().toString().trim();
        String phone = mEditTextPhone.getText().toString().trim();
        // The checks stop at the first failure, so only one error shows: the name is required,
        // then email or phone, then a valid email address if one was given.
        if (TextUtils.isEmpty(name)) {
            mEditTextName.setError(getString(R.string.empty_first_name));
            return;
        }
        // Either contact is enough: an empty email with the phone "555" passes, and the phone's
        // format is never checked.
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phone)) {
            mEditTextEmail.setError(getString(R.string.follower_email_or_phone));
            return;
        }
        if (!TextUtils.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEditTextEmail.setError(getString(R.string.invalid_email_address));
            return;
        }
        // The follower is changed only after every check has passed.
        mFollower.setName(name);
        mFollower.setEmail(email);
        mFollower.setPhone(phone);

        // The alerts step shares this Follower, so Save sends these details as well; mIsExisting
        // is copied over because the constructor sets it only for STEP_EDIT.
        NotificationStepFragment alertsStep = new NotificationStepFragment(STEP_ALERTS, mFollower, mImageUri);
        alertsStep.mIsExisting = mIsExisting;
        requireActivity().setTitle(getString(R.string.followers_menu_item) + " 2/2");
        SharedState.setActionBarTitleStringResourceId(R.string.followers_menu_item);
        // The alerts step goes on the back stack, so Back returns to the details, and sendToCloud
        // later pops it.
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, alertsStep)
                .addToBackStack(null)
                .commit();
    }

    private void save() {
        ArrayList<Integer> email = new ArrayList<>();
        ArrayList<Integer> sms = new ArrayList<>();
        // This relies on fillAlerts having filled both lists in ALERT_GROUPS order; unchecked
        // groups are left out, so all boxes unchecked give empty lists rather than null.
        for (int i = 0; i < ALERT_GROUPS.length; i++) {
            if (mCheckBoxesEmail.get(i).isChecked()) {
                email.add(ALERT_GROUPS[i]);
            }
            if (mCheckBoxesSms.get(i).isChecked()) {
                sms.add(ALERT_GROUPS[i]);
            }
        }
        mFollower.setActiveGroupsPerEmail(email);
        mFollower.setActiveGroupsPerSMS(sms);
        sendToCloud(false);
    }

    private void confirmDelete() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Yes (0) is "Delete", no keeps the layout's "Cancel".
        DialogManager.getInstance().showDialogDelete(activity, getString(R.string.delete_follower),
                getString(R.string.delete), null, (dialog, which) -> {
                    if (which == 0) {
                        sendToCloud(true);
                    }
                });
    }

    /**
     * Adds, updates or (with delete) removes the follower, then reloads the site's followers and
     * returns to the follower list. Errors are shown and the screen stays.
     */
    private void sendToCloud(final boolean delete) {
        // Without an activity, nothing is sent and no loading dialog is shown.
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        DialogManager.getInstance().showLoadingDialog(activity, getString(R.string.updating));
        // The background task holds the fragment only weakly; if the fragment is gone when the
        // reply arrives, the navigation back to the list is skipped.
        final WeakReference<NotificationStepFragment> weakThis = new WeakReference<>(this);
        // The follower and the existing flag are read here on the calling thread, before the task
        // runs.
        final Follower follower = mFollower;
        final boolean isExisting = mIsExisting;
        ICAPI.execute(() -> {
            RGSystem system = RGSystem.getInstance();
            RGUser user = RGUser.getInstance();
            String userName = user.getUserName();
            ICAPI icapi = new ICAPI();
            // If authentication fails, the loading dialog is dismissed and nothing is sent; no
            // error dialog is shown here.
            if (!icapi.authenticate(activity, userName, user.getPassword())) {
                DialogManager.getInstance().dismissDialogOnUiThread();
                return;
            }
            String tokenType = user.getAuthorizationTokenType(userName);
            String token = user.getAuthorizationToken(userName);
            String sessionId = user.getICAPISessionId(userName);
            String siteId = user.getICAPISiteId(userName);
            FollowerResponse response;
            // Delete takes precedence; otherwise an existing follower is POSTed and a new one PUT.
            if (delete) {
                response = icapi.followerDelete(system.getElasURL(), tokenType, token, sessionId, siteId, follower.getFollowerId());
            } else if (isExisting) {
                response = icapi.followerIdPost(system.getElasURL(), tokenType, token, sessionId, siteId, follower);
            } else {
                response = icapi.followerPut(system.getElasURL(), tokenType, token, sessionId, siteId, follower);
            }
            // On a failed call the dialog is dismissed and the screen stays; only a result of -1
            // shows the general error dialog here, while an error response state goes through
            // ICAPI.isError.
            if (response.getResult() == -1 || ICAPI.isError(activity, response.getResponseState())) {
                DialogManager.getInstance().dismissDialogOnUiThread();
                if (response.getResult() == -1) {
                    activity.runOnUiThread(() -> DialogManager.getInstance().showErrorDialog(activity,
                            activity.getString(R.string.general_error), activity.getString(R.string.error)));
                }
                return;
            }
            // After a successful change the followers are fetched again; if that fetch returns -1
            // the stored list is kept, but the screen still returns to the list.
            FollowerResponse followers = icapi.followerGet(system.getElasURL(), tokenType, token, sessionId, siteId);
            if (followers.getResult() != -1) {
                system.setArrayFollowers(followers.getArrayFollowers());
            }
            DialogManager.getInstance().dismissDialogOnUiThread();
            activity.runOnUiThread(() -> {
                NotificationStepFragment fragment = weakThis.get();
                if (fragment == null || !ICAPI.canReturnResponseToActivity()) {
                    return;
                }
                // Back to the follower list: both steps leave the back stack, and a new list
                // shows the followers just reloaded.
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                // The alerts step pops two entries and the edit step (delete) pops one; the loop
                // stops early if the back stack runs out. For example, saving from the alerts step
                // with three entries leaves one.
                int steps = fragment.mStep == STEP_ALERTS ? 2 : 1;
                for (int i = 0; i < steps && fragmentManager.getBackStackEntryCount() > 0; i++) {
                    fragmentManager.popBackStack();
                }
                // A new list fragment replaces the current one, so it shows the followers stored
                // just above.
                fragmentManager.beginTransaction().replace(R.id.frame_container, NotificationFragment.newInstance()).commit();
                activity.setTitle(R.string.followers_menu_item);
                SharedState.setActionBarTitleStringResourceId(R.string.followers_menu_item);
            });
        });
    }
}
