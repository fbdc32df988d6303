/*
 * Edits one home-automation rule, held as a protobuf Rule builder, on a screen whose ListView
 * header shows the name, manual-trigger checkbox, schedule, events and partitions, with the rule's
 * action addresses listed below. onCreateView creates the builder only once, either empty or from
 * the HAManager rule with the given uid, so edits survive while the view is rebuilt after the
 * schedule and device screens. Those screens and dialogs write back through updateSchedule,
 * updateActionAddress, onClickDone and the partition listener. Saving checks the name and the
 * actions, then on an ICAPI background task sends PUT for a new rule or POST for an existing one,
 * updates HAManager's cached rules and stored partitions, and sends a second trigger request built
 * from the events, a type bitmask and the selected partitions. selectedPartition, partitions and
 * RGSystem's partition array are read in parallel by index.
 */
package com.fendavel.irisco.homeautomation.rule;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.protobuf.InvalidProtocolBufferException;
import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.cloud.model.Partition;
import com.fendavel.irisco.cloud.model.ResponseProtoBuf;
import com.fendavel.irisco.cloud.model.RuleTrigger;
import com.fendavel.irisco.cloud.response.SetRuleTrigger;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fragment to create or edit existing rule. Fragment shows some rule properties: name, manual trigger,
 * events, schedules and list of action destinations. Fragment can send request to server for
 * rule adding, updating and deleting.
 */
public class RuleFragment extends Fragment implements EventDialogListener {
    /**
     * Used as the log tag for the delete error line.
     */
    public static final String TAG = "RuleFragment";
    /**
     * Argument key. True opens an empty rule that defaults to manual. An absent key reads as
     * false, which means editing the rule named by RULE_UID.
     */
    public static final String IS_NEW_RULE = "isNewRule";
    /**
     * Argument key for the uid of the existing rule to load from HAManager. It reads -1 when
     * absent.
     */
    public static final String RULE_UID = "ruleUid";
    /**
     * Key for the typed name. It is written both to saved instance state and, in onDestroyView, to
     * the fragment's own arguments, which onActivityCreated reads back.
     */
    private static final String RULE_SAVED_NAME = "RULE_SAVED_NAME";

    private RiscoProtoBuffer.Rule.Builder ruleBuilder; //rule that is saved or updated

    private ActionsListAdapter actionsListAdapter;

    private Bundle savedState;

    /**
     * Ids of the partitions selected for the rule
     */
    ArrayList<Integer> partitionSelect = new ArrayList<>();
    /**
     * New action addresses for adding to the rule
     */
    private ArrayList<RiscoProtoBuffer.ActionAddress> actionAddressList;
    /**
     * Partition display names, in the same order as RGSystem.getArrayPartitions(), so index i
     * names the partition whose flag is selectedPartition[i].
     */
    protected List<String> partitions;
    /**
     * One flag per partition in RGSystem's array; true means selected. It is only created when
     * null, so choices survive view recreation. saveRule and setRuleTriggerOnCP turn it into
     * partition ids by index.
     */
    protected boolean[] selectedPartition;
    private TextView textViewScheduleData, textViewsPartitionData, textViewsEventData;
    private EditText editTextRuleName;
    private CheckBox checkBoxManualTrigger;
    private DesignController designController;
    /**
     * Kept so onPause can dismiss an open event dialog.
     */
    private EventDialogFragment eventDialogFragment;
    /**
     * Chosen from the arguments. It picks PUT or POST on save, the title, whether names must be
     * unique, and whether delete contacts the server.
     */
    private boolean isNewRule;
    private ListView listViewDevices;
    /**
     * True between onResume and onPause. After a save it decides between popping the back stack
     * and notifying MainScreen.
     */
    private boolean isInFront;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called and add the save and delete items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HAManager haManager = RGSystem.getInstance().getHaManager();
        // The editor is shown only when HAManager has at least one device and a rules list.
        // Otherwise the empty-list layout below is returned and ruleBuilder stays null, which
        // makes onResume pop the back stack.
        if (haManager != null && haManager.getDevices() != null && haManager.getDevices().size() != 0 && haManager.getRules() != null) {
            View view = inflater.inflate(R.layout.ha_preset_layout, container, false);
            Bundle bundle = getArguments();
            isNewRule = bundle.getBoolean(IS_NEW_RULE, false);

            //Keep the builder that already holds the user's changes
            if (ruleBuilder == null) {
                if (isNewRule) {
                    ruleBuilder = RiscoProtoBuffer.Rule.newBuilder().setIsManually(true);
                } else {
                    // Protobuf messages are immutable, so edits go into this builder and the
                    // cached rule is replaced only after the server accepts a save.
                    ruleBuilder = RiscoProtoBuffer.Rule.newBuilder(
                            haManager.getRuleByUid(bundle.getInt(RULE_UID, -1)));
                }
            }

            // For an existing rule the flags are built from HAManager's stored partitions the
            // first time the view is created. A partition id not in the stored list, or an empty or null
            // stored list, leaves its flag false.
            if (!isNewRule && selectedPartition == null) {
                ArrayList<Partition> arrPartitions = RGSystem.getInstance().getArrayPartitions();
                // The flag array is sized to the partition count. With no partitions it has length
                // 0.
                selectedPartition = new boolean[arrPartitions != null ? arrPartitions.size() : 0];
                List<Integer> listSaved = HAManager.getRulePartitions(bundle.getInt(RULE_UID, -1));
                if (arrPartitions != null && arrPartitions.size() > 0 && listSaved != null && listSaved.size() > 0) {
                    int i = 0;
                    for (Partition part : arrPartitions) {
                        // Example: partitions with ids 1,2,3 and stored list [2] give flags
                        // [false,true,false].
                        if (listSaved.contains(part.getId())) {
                            selectedPartition[i] = true;
                        } else selectedPartition[i] = false;
                        i++;
                    }
                }
            }

            if (actionAddressList == null) {
                // A mutable copy of the rule's actions. The null check keeps actions added by
                // updateActionAddress when the view is rebuilt.
                actionAddressList = new ArrayList<>(ruleBuilder.getActionList());
            }

            // designController must be set before initListViewHeaderViews, which uses it to style
            // the checkbox.
            designController = DesignController.getInstance(getContext());
            // Must run first: the header views that the following calls look up are found through
            // listViewDevices after the header is added here.
            setListView(view, inflater);
            initListViewHeaderViews();
            setListViewHeaderViews();

            setButtons();
            // The root view must hold focus for its key listener to receive the hardware back key.
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener(
                    new View.OnKeyListener() {

                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // Only the key-down of back is consumed and asks for confirmation. The
                            // key-up and other keys return false and go on to normal handling.
                            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                                showDialogBackButtonPressed();
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
            return view;
        }

        View view = inflater.inflate(R.layout.empty_list_layout, container, false);
        TextView textViewMessage = view.findViewById(R.id.emptyListViewMessage);
        // Non-default designs color the message background from the "menuScreenBackgroundColor"
        // key, with white as the fallback.
        if (!(DesignController.getInstance(getActivity()) instanceof DefaultDesignController)) {
            DesignController.setColor(textViewMessage.getBackground(), "menuScreenBackgroundColor", Color.WHITE);
        }
        return view;
    }

    /**
     * All four helpers find their views in the list header, so setListView must already have run.
     */
    private void setButtons() {
        setScheduleButton();
        setEventButton();
        setPartitionButton();
        setTextViewAddDevice();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the typed name so it can be restored after the fragment is recreated.
        if (editTextRuleName != null)
            outState.putString(RULE_SAVED_NAME, editTextRuleName.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fragment on the back stack gets a new view without a saved-state bundle, so the name
        // kept in the arguments by onDestroyView is restored here. For new rules the builder holds
        // no name until save, so this is the only way a typed name survives. The schedule text is
        // refreshed from the builder's first schedule.
        if (getArguments() != null) {
            if (getArguments().getString(RULE_SAVED_NAME) != null)
                if (editTextRuleName != null) {
                    editTextRuleName.setText(getArguments().getString(RULE_SAVED_NAME));
                    if (ruleBuilder != null)
                        if (ruleBuilder.getScheduleList() != null && ruleBuilder.getScheduleList().size() > 0) {
                            String scheduleDescription = getScheduleDescription(ruleBuilder.getSchedule(0));
                            textViewScheduleData.setText(scheduleDescription);
                        }
                }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Written into the arguments rather than the state bundle, because the arguments are still
        // there when the view is rebuilt on returning from the schedule or device screens.
        if ((getArguments() != null) && (editTextRuleName != null)) {
            getArguments().putString(RULE_SAVED_NAME, editTextRuleName.getText().toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isInFront = true;
        // New rules show the new_preset title. Existing rules show their name, and SharedState
        // gets resource id -1 together with the literal string.
        if (ruleBuilder != null) {
            if (isNewRule) {
                getActivity().setTitle(getString(R.string.new_preset));
                SharedState.setActionBarTitleStringResourceId(R.string.new_preset);
            } else {
                getActivity().setTitle(ruleBuilder.getName());
                SharedState.setActionBarTitleStringResourceId(-1);
                SharedState.setActionBarTitleString(ruleBuilder.getName());
            }
        } else {
            // A null name with POP_BACK_STACK_INCLUSIVE clears every back stack entry, which
            // leaves the editor when no rule could be loaded.
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (eventDialogFragment != null) {
            // This dismiss does not check whether the fragment manager has already saved its
            // state, so it cannot throw for that reason.
            eventDialogFragment.dismissAllowingStateLoss();
        }
        isInFront = false;
        // Hides the soft keyboard opened for the name field.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (editTextRuleName != null) {
            imm.hideSoftInputFromWindow(editTextRuleName.getWindowToken(), 0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.rule_save_delete, menu);
        MenuItem deleteItem = menu.findItem(R.id.menuItemDelete);
        MenuItem saveItem = menu.findItem(R.id.menuItemSave);

        DesignController designController = DesignController.getInstance(getActivity());

        designController.setActionBarMenuIconColor(deleteItem, R.drawable.ha_garbage_icon_title);
        designController.setActionBarMenuIconColor(saveItem, R.drawable.ha_green_check_icon);

        // When the design's icon color is white, which is also the default when unset, the save
        // icon is tinted with icons_color instead.
        if (designController != null && DesignController.getColor("iconColor", Color.WHITE) == Color.WHITE) {
            Drawable wrapDrawable = DrawableCompat.wrap(saveItem.getIcon());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getContext(), R.color.icons_color));
            saveItem.setIcon(wrapDrawable);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation leaves without the unsaved-changes prompt that the hardware back key
        // shows. Save and delete return false after running.
        if (item.getItemId() == android.R.id.home) {
            backButtonWasPressed();
            return true;
        } else if (item.getItemId() == R.id.menuItemSave) {
            saveRule();
        } else if (item.getItemId() == R.id.menuItemDelete) {
            deleteRule();
        }

        return false;
    }

    /**
     * Asks for confirmation first. A new rule has never been sent to the server, so confirming
     * only leaves the screen.
     */
    private void deleteRule() {
        final RiscoAlertDialog dialog = new RiscoAlertDialog(getActivity(), getString(R.string.alerts),
                getString(R.string.delete_rule_message), getString(R.string.ok), true);
        dialog.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {
            @Override
            public void onPositiveButtonPressed() {
                if (isNewRule) {
                    backButtonWasPressed();
                } else {
                    requestDeleteRule();
                }
            }

            @Override
            public void onNegativeButtonPressed() {

            }
        });
        dialog.show();
    }

    /**
     * Confirming discards the builder's edits and navigates back. The negative button does nothing
     * here.
     */
    private void showDialogBackButtonPressed() {
        final RiscoAlertDialog dialog = new RiscoAlertDialog(getActivity(), getString(R.string.alerts),
                getString(R.string.last_changes_not_be_saved), getString(R.string.ok), true);
        dialog.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {
            @Override
            public void onPositiveButtonPressed() {
                dialog.dismiss();
                backButtonWasPressed();
            }

            @Override
            public void onNegativeButtonPressed() {

            }
        });
        dialog.show();
    }

    /**
     * Shows a loading dialog, then on the ICAPI executor authenticates and sends DELETE to
     * rule/<uid>/ with an empty body.
     */
    private void requestDeleteRule() {
        DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.updating));

        // The weak reference lets the pending request run without keeping the fragment alive. th
        // gives the error dialog its activity and strings.
        final WeakReference<RuleFragment> weakThis = new WeakReference<>(this);
        final RuleFragment th = this;

        ICAPI.execute(new Runnable() {
            @Override
            public void run() {
                RuleFragment fragment = weakThis.get();
                if (fragment == null) {
                    return;
                }
                RGUser rgUser = RGUser.getInstance();
                RGSystem rgSystem = RGSystem.getInstance();
                ICAPI icapi = new ICAPI();

                boolean isAuthenticated = icapi.authenticate(fragment.getActivity(), rgUser.getUserName(), rgUser.getPassword());
                if (!isAuthenticated) {
                    return;
                }
                ResponseProtoBuf response = icapi.haRequest(rgSystem.getElasURL(),
                        rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                        rgUser.getAuthorizationToken(rgUser.getUserName()),
                        rgUser.getICAPISessionId(rgUser.getUserName()),
                        rgUser.getICAPISiteId(rgUser.getUserName()), "DELETE", "rule/" + ruleBuilder.getUid() + "/", new byte[0]);

                // The response is dropped when the fragment or activity can no longer receive it.
                if (!ICAPI.canReturnResponseToFragment(weakThis.get()) || !ICAPI.canReturnResponseToActivity()) {
                    return;
                }

                // A non-null payload counts as success: the rule is removed from HAManager's cache
                // and one back stack entry is popped. An error response is logged and shown as
                // server_not_responding.
                if (response.getResponse() != null) {
                    DialogManager.getInstance().dismissDialog();
                    RGSystem.getInstance().getHaManager().removeRule(ruleBuilder.build());
                    getActivity().getSupportFragmentManager().popBackStack();
                } else if (response.isError()) {
                    LogDebug.i(TAG, "requestDeleteRule, error=" + response.getErrorResponse());
                    DialogManager.getInstance().dismissDialog();
                    DialogManager.getInstance().showErrorDialog(th.getActivity(), th.getString(R.string.server_not_responding),
                            th.getString(R.string.general_error));
                }
            }
        });
    }

    private void backButtonWasPressed() {
        // The list screen's title is set before delegating to the activity's back handling.
        getActivity().setTitle(getString(R.string.presets));
        SharedState.setActionBarTitleStringResourceId(R.string.presets);
        getActivity().onBackPressed();
    }

    private void saveRule() {
        // Turns flags into ids. Example: ids [1,2,3] with flags [true,false,true] give [1,3].
        // Flags are read by index, so selectedPartition has to be as long as the partition array.
        partitionSelect = new ArrayList<>();
        ArrayList<Partition> arrPartitions = RGSystem.getInstance().getArrayPartitions();

        if (arrPartitions != null && arrPartitions.size() != 0) {
            for (int i = 0; i < arrPartitions.size(); i++) {
                Partition part = arrPartitions.get(i);
                if (selectedPartition[i]) {
                    partitionSelect.add(part.getId());
                }
            }
        }
        final WeakReference<RuleFragment> weakThis = new WeakReference<>(this);
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
        // A blank name, or a duplicate name for a new rule, shows a toast and stops the save.
        if (!isValidRuleName()) {
            return;
        }

        // At least one action address is also required. Otherwise a toast is shown and nothing is
        // sent.
        if (isEndPointsWereAdded()) {
            if (isNewRule && isValidRuleName()) {
                // Copies the screen into the builder: the name, the actions replaced by
                // actionAddressList, enabled set to true, and the checkbox's manual flag.
                ruleBuilder.setName(editTextRuleName.getText().toString());
                ruleBuilder.clearAction();
                ruleBuilder.setIsEnabled(true);
                ruleBuilder.addAllAction(actionAddressList);
                ruleBuilder.setIsManually(checkBoxManualTrigger.isChecked());

                // The loading dialog stays up until the success, error or parse-failure path
                // dismisses it.
                DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.updating));
                ICAPI.execute(new Runnable() {
                    @Override
                    public void run() {
                        RGUser rgUser = RGUser.getInstance();
                        RGSystem rgSystem = RGSystem.getInstance();
                        ICAPI icapi = new ICAPI();

                        boolean isAuthenticated = icapi.authenticate(weakActivity.get(), rgUser.getUserName(), rgUser.getPassword());
                        if (!isAuthenticated) {
                            return;
                        }

                        // A new rule is sent as one Rule message via PUT to rule/.
                        ResponseProtoBuf response = icapi.haRequest(rgSystem.getElasURL(),
                                rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                                rgUser.getAuthorizationToken(rgUser.getUserName()),
                                rgUser.getICAPISessionId(rgUser.getUserName()),
                                rgUser.getICAPISiteId(rgUser.getUserName()), "PUT", "rule/", ruleBuilder.build().toByteArray());
                        if (!ICAPI.canReturnResponseToFragment(weakThis.get()) || !ICAPI.canReturnResponseToActivity()) {
                            return;
                        }

                        if (response.getResponse() != null) {
                            try {
                                // The server returns the created rule. Only its uid is copied into
                                // the local builder before it is cached in HAManager.
                                RiscoProtoBuffer.Rule rule = RiscoProtoBuffer.Rule.parseFrom(response.getResponse());
                                ruleBuilder.setUid(rule.getUid());
                                RGSystem.getInstance().getHaManager().addNewRule(ruleBuilder.build());
                                // The trigger is sent on the same background thread after the rule
                                // exists, because it needs the server-assigned uid.
                                // getRuleTriggerType reads the builder, so the manual flag set
                                // above is already included.
                                SetRuleTrigger setTriggerResponse = setRuleTriggerOnCP(ruleBuilder.getUid(), ruleBuilder.getEventList(), getRuleTriggerType());
                                // Stores the chosen partition ids locally under the new uid.
                                // getRulePartitions reads them when this rule is edited later.
                                HAManager.setRulePartitions(ruleBuilder.getUid(), partitionSelect);

                                final FragmentActivity activity = weakActivity.get();
                                if (activity == null) {
                                    return;
                                }

                                // Checked again because the trigger request took time and the
                                // screen may have gone.
                                if (ICAPI.canReturnResponseToFragment(weakThis.get()) && ICAPI.canReturnResponseToActivity()) {
                                    // When the trigger response state counts as an error, the UI
                                    // step below is skipped.
                                    if (ICAPI.isError(activity, setTriggerResponse.getResponseState())) {
                                        return;
                                    }

                                    if (ICAPI.canReturnResponseToFragment(weakThis.get()) && ICAPI.canReturnResponseToActivity()) {
                                        // Navigation must run on the main thread. Both weak
                                        // references are checked again there.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                FragmentActivity fragmentActivity = weakActivity.get();
                                                if (fragmentActivity == null) {
                                                    return;
                                                }

                                                RuleFragment fragment = weakThis.get();
                                                if (fragment == null) {
                                                    return;
                                                }

                                                DialogManager.getInstance().dismissDialog();
                                                // If the editor is still showing, it pops back to
                                                // the list. Otherwise the host, which must be a
                                                // MainScreen, is told through onRuleSaved.
                                                if (fragment.isInFront) {
                                                    fragmentActivity.getSupportFragmentManager().popBackStack();
                                                } else {
                                                    ((MainScreen) fragmentActivity).onRuleSaved();
                                                }
                                            }
                                        });
                                    }
                                }
                            } catch (InvalidProtocolBufferException e) {
                                // A parse failure prints the trace only in debug builds and
                                // dismisses the loading dialog through the UI thread.
                                if (LogDebug.isDebug()) {
                                    e.printStackTrace();
                                }
                                DialogManager.getInstance().dismissDialogOnUiThread();
                            }
                        } else if (response.isError()) {
                            // On an error the server's error text is shown, but only when fragment
                            // and activity can still take it.
                            final FragmentActivity activity = weakActivity.get();
                            if (activity == null) {
                                return;
                            }

                            if (ICAPI.canReturnResponseToFragment(weakThis.get()) && ICAPI.canReturnResponseToActivity()) {
                                final String errorMessage = response.getErrorResponse();
                                DialogManager.getInstance().dismissDialog();
                                DialogManager.getInstance().showErrorDialog(activity, errorMessage,
                                        activity.getString(R.string.general_error));
                            }
                        }
                    }
                });
            } else if (!isNewRule) {
                // For an existing rule the enabled flag stays as loaded, and only the name,
                // actions and manual flag are refreshed.
                ruleBuilder.setName(editTextRuleName.getText().toString());
                ruleBuilder.clearAction();
                ruleBuilder.addAllAction(actionAddressList);
                ruleBuilder.setIsManually(checkBoxManualTrigger.isChecked());

                // An update is wrapped in a RuleArray with one entry and sent via POST to rule/.
                RiscoProtoBuffer.RuleArray.Builder ruleArrayBuilder = RiscoProtoBuffer.RuleArray.newBuilder();
                ruleArrayBuilder.addRule(ruleBuilder.build());
                final RiscoProtoBuffer.RuleArray ruleArray = ruleArrayBuilder.build();
                DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.updating));
                ICAPI.execute(new Runnable() {
                    @Override
                    public void run() {
                        RuleFragment fragment = weakThis.get();
                        if (fragment == null) {
                            return;
                        }

                        RGUser rgUser = RGUser.getInstance();
                        RGSystem rgSystem = RGSystem.getInstance();
                        ICAPI icapi = new ICAPI();

                        boolean isAuthenticated = icapi.authenticate(weakActivity.get(), rgUser.getUserName(), rgUser.getPassword());
                        if (!isAuthenticated) {
                            return;
                        }

                        ResponseProtoBuf response = icapi.haRequest(rgSystem.getElasURL(),
                                rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                                rgUser.getAuthorizationToken(rgUser.getUserName()),
                                rgUser.getICAPISessionId(rgUser.getUserName()),
                                rgUser.getICAPISiteId(rgUser.getUserName()), "POST", "rule/", ruleArray.toByteArray());

                        if (!ICAPI.canReturnResponseToFragment(weakThis.get()) || !ICAPI.canReturnResponseToActivity()) {
                            return;
                        }

                        if (response.getResponse() != null) {
                            // Here the loading dialog is dismissed right away, before the trigger
                            // request.
                            DialogManager.getInstance().dismissDialog();
                            // Finds the cached rule's position, then replaces the entry at that
                            // index with the edited copy.
                            int index = RGSystem.getInstance().getHaManager().findIndex(RGSystem.getInstance().getHaManager().getRules(), ruleBuilder.build());
                            RGSystem.getInstance().getHaManager().updateRule(ruleBuilder.build(), index);
                            SetRuleTrigger setTriggerResponse = setRuleTriggerOnCP(ruleBuilder.getUid(), ruleBuilder.getEventList(), getRuleTriggerType());

                            HAManager.setRulePartitions(ruleBuilder.getUid(), partitionSelect);

                            final FragmentActivity activity = weakActivity.get();
                            if (activity == null) {
                                return;
                            }

                            if (ICAPI.canReturnResponseToFragment(weakThis.get()) && ICAPI.canReturnResponseToActivity()) {
                                if (ICAPI.isError(activity, setTriggerResponse.getResponseState())) {
                                    return;
                                }

                                if (ICAPI.canReturnResponseToFragment(weakThis.get()) && ICAPI.canReturnResponseToActivity()) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            FragmentActivity fragmentActivity = weakActivity.get();
                                            if (fragmentActivity == null) {
                                                return;
                                            }

                                            RuleFragment fragment = weakThis.get();
                                            if (fragment == null) {
                                                return;
                                            }

                                            if (fragment.isInFront) {
                                                fragmentActivity.getSupportFragmentManager().popBackStack();
                                            } else {
                                                ((MainScreen) fragmentActivity).onRuleSaved();
                                            }
                                        }
                                    });
                                }
                            }
                        } else if (response.isError()) {
                            DialogManager.getInstance().dismissDialog();
                            final FragmentActivity activity = weakActivity.get();
                            if (activity == null) {
                                return;
                            }

                            // Uses the fragment captured at the start of the task to read the
                            // general_error string.
                            DialogManager.getInstance().showErrorDialog(activity, response.getErrorResponse(), fragment.getString(R.string.general_error));
                        }
                    }
                });
            }
        }
    }

    /**
     * Callback for a host that must learn a rule was saved while the editor was not in front.
     */
    public interface OnHARuleSaved {
        void onRuleSaved();
    }

    /**
     * Builds a trigger bitmask from the builder: 0x01 manual, 0x02 has a schedule, 0x04 has
     * events. Example: manual with events and no schedule gives 0x01|0x04 = 5. A rule with none of
     * these gives 0.
     */
    private int getRuleTriggerType() {
        int ruleType = 0;

        if (ruleBuilder.getIsManually()) {
            ruleType |= 0x01;
        }

        if (ruleBuilder.getScheduleList() != null && ruleBuilder.getScheduleList().size() > 0) {
            ruleType |= 0x02;
        }

        if (ruleBuilder.getEventList() != null && ruleBuilder.getEventList().size() > 0) {
            ruleType |= 0x04;
        }

        return ruleType;
    }

    /**
     * Builds a RuleTrigger and sends it. It makes network calls on the calling thread, and here it
     * is only called from ICAPI.execute tasks. Event ids are copied only when present, so an empty
     * list leaves cpEventIds unset. Partition ids come from selectedPartition by index.
     */
    private SetRuleTrigger setRuleTriggerOnCP(int id, List<Integer> events, int type) {
        RuleTrigger trigger = new RuleTrigger();
        trigger.setRuleId(id);
        if (events != null && events.size() > 0) {
            trigger.setCpEventIds(new ArrayList<Integer>());
            for (Integer i : events) {
                trigger.getCpEventIds().add(i);
            }
        }

        trigger.setType(type);

        ArrayList<Partition> arrPartitions = RGSystem.getInstance().getArrayPartitions();
        if (arrPartitions != null && arrPartitions.size() > 0) {
            trigger.setPartitions(new ArrayList<Integer>());
            int i = 0;
            for (Partition part : arrPartitions) {
                if (selectedPartition[i]) {
                    trigger.getPartitions().add(part.getId());
                }
                i++;
            }
        }

        RGSystem rgSystem = RGSystem.getInstance();
        RGUser rgUser = RGUser.getInstance();
        ICAPI icapi = new ICAPI();

        // When authentication fails, a response with result -1 is returned instead of null, so the
        // caller always has an object to inspect.
        boolean isAuthenticated = icapi.authenticate(getActivity(), rgUser.getUserName(), rgUser.getPassword());
        if (!isAuthenticated) {
            SetRuleTrigger response = new SetRuleTrigger();
            response.setResult(-1);
            return response;
        }

        SetRuleTrigger response = icapi.setRuleTrigger(rgSystem.getElasURL(),
                rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                rgUser.getAuthorizationToken(rgUser.getUserName()),
                rgUser.getICAPISessionId(rgUser.getUserName()),
                rgUser.getICAPISiteId(rgUser.getUserName()), trigger);
        return response;
    }

    /**
     * Requires at least one action address. Otherwise it shows please_choose_device and returns
     * false.
     */
    protected boolean isEndPointsWereAdded() {
        if (actionAddressList == null || actionAddressList.size() == 0) {
            Toast.makeText(getActivity(), R.string.please_choose_device, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * An empty name fails with please_enter_name. A new rule also fails with preset_exist_message
     * when any cached rule has exactly the same case-sensitive name. Existing rules skip the
     * uniqueness check, so keeping their own name passes.
     */
    protected boolean isValidRuleName() {
        boolean name = false;

        if (editTextRuleName.getText().toString().equals("")) {
            Toast.makeText(getActivity(), R.string.please_enter_name, Toast.LENGTH_SHORT).show();
        } else if (isNewRule && !nameIsAvailable(editTextRuleName.getText().toString())) {
            Toast.makeText(getActivity(), R.string.preset_exist_message, Toast.LENGTH_SHORT).show();
        } else {
            name = true;
        }
        return name;
    }

    private boolean nameIsAvailable(String name) {
        // A null rules list means every name is available.
        if (RGSystem.getInstance().getHaManager().getRules() != null) {
            for (RiscoProtoBuffer.Rule rule : RGSystem.getInstance().getHaManager().getRules()) {
                if (rule.getName().equals(name)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Opens the event dialog preselected with the builder's events. This fragment is its listener,
     * so the choice comes back through onClickDone.
     */
    private void setEventButton() {
        final EventDialogListener th = this;
        LinearLayout linearLayoutEvent = listViewDevices.findViewById(R.id.linearLayoutEvent);
        linearLayoutEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                eventDialogFragment = new EventDialogFragment();
                eventDialogFragment.setEventDialogListener(th);
                eventDialogFragment.setChosenEvent(ruleBuilder.getEventList());
                eventDialogFragment.show(getFragmentManager(), "EventDialogFragment");
            }
        });
    }

    /**
     * Hides the partition row when there are no partitions. A new rule starts with all flags true,
     * but only the first time. An existing rule's flags come from onCreateView, and its name list
     * is rebuilt on every call.
     */
    private void setPartitionButton() {
        LinearLayout linearLayoutPartition = listViewDevices.findViewById(R.id.linearLayoutPartition);
        textViewsPartitionData = listViewDevices.findViewById(R.id.textViewsPartitionData);
        ArrayList<Partition> arrPartitions = RGSystem.getInstance().getArrayPartitions();
        if (arrPartitions == null || arrPartitions.size() == 0) {
            linearLayoutPartition.setVisibility(View.GONE);
        } else {
            if (isNewRule) {
                if (selectedPartition == null) {
                    partitions = new ArrayList<>();
                    selectedPartition = new boolean[arrPartitions.size()];
                    Arrays.fill(selectedPartition, true);
                    for (Partition part : arrPartitions) {
                        partitions.add(RGSystem.getInstance().getPartitionName(part.getId()));
                    }
                }
            } else {
                partitions = new ArrayList<>();

                for (Partition part : arrPartitions) {

                    partitions.add(RGSystem.getInstance().getPartitionName(part.getId()));
                }
            }

            setTextOnTextField();

            linearLayoutPartition.setVisibility(View.VISIBLE);
            linearLayoutPartition.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PartitionDialogFragment dialog = new PartitionDialogFragment();
                    dialog.setPartitionDialogListener(new PartitionDialogListenerImpl());
                    // The dialog gets the same flag array. Toggles arrive through
                    // PartitionDialogListenerImpl, which updates the flags and the summary.
                    dialog.setItems(partitions, selectedPartition);
                    // Non-cancelable, so back or a touch outside does not close it.
                    dialog.setCancelable(false);
                    dialog.show(getFragmentManager(), "EventDialogFragment");
                }
            });
        }
    }

    /**
     * Summarizes the flags. None selected shows "none", all selected shows all_partitions, and
     * otherwise the selected names are joined by ", ". Example: A,B,C with flags true,false,true
     * gives "A, C". An empty list also counts as none, since 0 equals the size.
     */
    protected void setTextOnTextField() {
        StringBuffer b = new StringBuffer();
        String partition;

        int nothingSelected = 0;
        boolean notAllSelected = false;
        for (int i = 0; i < partitions.size(); i++) {
            if (selectedPartition[i]) {
                b.append(partitions.get(i));
                b.append(", ");
            } else {
                nothingSelected++;
                notAllSelected = true;
            }
        }


        if (nothingSelected == partitions.size()) {
            partition = getString(R.string.none);
        } else if (notAllSelected) {
            partition = b.toString();

            // Drops the trailing ", " that the loop adds after the last name.
            if (partition.length() > 2) {
                partition = b.toString().substring(0, partition.length() - 2);
            }

        } else {
            partition = getString(R.string.all_partitions);
        }

        textViewsPartitionData.setText(partition);
    }


    private void setListView(View view, LayoutInflater inflater) {
        listViewDevices = view.findViewById(R.id.listViewDevices);
        // The header holds the name, trigger, schedule, event, partition and add-device views and
        // is added before setAdapter. The adapter shares actionAddressList.
        LinearLayout headerLayout = (LinearLayout) inflater.inflate(R.layout.ha_preset_header, null);
        listViewDevices.addHeaderView(headerLayout);

        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null) {
            designController.setTabViewBackgroundColor(listViewDevices.findViewById(R.id.textViewRuleName));
            designController.setTabViewBackgroundColor(listViewDevices.findViewById(R.id.textViewTrigger));
            designController.setTabViewBackgroundColor(listViewDevices.findViewById(R.id.relativeLayoutDevices));
        }

        actionsListAdapter = new ActionsListAdapter(inflater, actionAddressList, getActivity());
        listViewDevices.setAdapter(actionsListAdapter);
    }


    private void setTextViewAddDevice() {
        TextView textViewAddDevise = listViewDevices.findViewById(R.id.textViewAddDevice);
        // With a white icon color the add-device text uses the switch_track_on color.
        if (designController != null && DesignController.getColor("iconColor", Color.WHITE) == Color.WHITE) {
            textViewAddDevise.setTextColor(ContextCompat.getColor(getContext(), R.color.switch_track_on));
        }

        textViewAddDevise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens DeviceFragment in add mode and passes under DEVICES_UID_LIST the device
                // uids already used by this rule's actions.
                getActivity().setTitle(getString(R.string.plus_add));
                SharedState.setActionBarTitleStringResourceId(R.string.plus_add);
                Bundle bundle = new Bundle();
                DeviceFragment deviceFragment = new DeviceFragment();
                bundle.putBoolean("isNewDevice", true);
                ArrayList<Integer> UIDsList = new ArrayList<>();
                for (RiscoProtoBuffer.ActionAddress a : actionAddressList)
                    UIDsList.add(a.getDeviceUid());
                bundle.putSerializable("DEVICES_UID_LIST", UIDsList);

                deviceFragment.setArguments(bundle);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.frame_container, deviceFragment);
                // The open transition is only set on API levels above 22.
                if (Build.VERSION.SDK_INT > 22) {
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                }
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }


    /**
     * Opens the schedule screen with a snapshot of the current builder under RULE. The editor's
     * view is rebuilt when it returns.
     */
    private void setScheduleButton() {
        LinearLayout linearLayoutSchedule = listViewDevices.findViewById(R.id.linearLayoutSchedule);

        linearLayoutSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("RULE", (Parcelable) ruleBuilder.build());
                RuleScheduleFragment ruleScheduleFragment = new RuleScheduleFragment();
                ruleScheduleFragment.setArguments(bundle);
                getActivity().setTitle(getActivity().getString(R.string.schedule));
                SharedState.setActionBarTitleStringResourceId(R.string.schedule);

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.frame_container, ruleScheduleFragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    private void initListViewHeaderViews() {
        editTextRuleName = listViewDevices.findViewById(R.id.editTextRuleName);
        checkBoxManualTrigger = listViewDevices.findViewById(R.id.checkBoxManualTrigger);
        textViewScheduleData = listViewDevices.findViewById(R.id.textViewScheduleData);
        textViewsEventData = listViewDevices.findViewById(R.id.textViewsEventData);

        // The listener writes straight into the builder, so the builder's manual flag always
        // follows the checkbox, including when it is set in code.
        checkBoxManualTrigger.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ruleBuilder.setIsManually(b);
            }
        });

        // The checkbox is styled only for non-default designs.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.styleCheckBox(checkBoxManualTrigger);
        }
    }

    private void setListViewHeaderViews() {
        String ruleName;
        // A new rule only gets a hint, so the field stays empty and isValidRuleName rejects a save
        // until a name is typed.
        if (isNewRule) {
            ruleName = getString(R.string.new_preset);
            editTextRuleName.setHint(ruleName);
        } else {
            ruleName = ruleBuilder.getName();
            editTextRuleName.setText(ruleName);
        }

        // New rules default to manual when their builder is created. Through the checkbox
        // listener this also sets isManually in the builder.
        boolean isManual = ruleBuilder.getIsManually();

        checkBoxManualTrigger.setChecked(isManual);

        String scheduleData;
        // Only the first schedule is shown. A rule without one shows "none".
        if (ruleBuilder.getScheduleList() != null && ruleBuilder.getScheduleList().size() > 0) {
            scheduleData = getScheduleDescription(ruleBuilder.getScheduleList().get(0));
        } else {
            scheduleData = getString(R.string.none);
        }

        textViewScheduleData.setText(scheduleData);

        String eventData;
        if (ruleBuilder.getEventList() != null && ruleBuilder.getEventList().size() > 0) {
            eventData = getEventDescription(ruleBuilder.getEventList());
        } else {
            eventData = getString(R.string.none);
        }
        textViewsEventData.setText(eventData);
    }

    /**
     * Builds the event label from fixed id groups. The arm string is added when 13, 14 and 15 are
     * all present, disarm when 16, 109 and 110 are all present, and alarm for 3. The parts are
     * joined with no separator. Example: [3,13,14,15] gives arm followed by alarm, and [13,14]
     * gives an empty string.
     */
    private String getEventDescription(List<Integer> eventList) {
        StringBuilder eventDescription = new StringBuilder();
        if (eventList.contains(13)
                && eventList.contains(14)
                && eventList.contains(15)) {
            eventDescription.append(getString(R.string.arm));
        }

        if (eventList.contains(16)
                && eventList.contains(109)
                && eventList.contains(110)) {
            eventDescription.append(getString(R.string.disarm));
        }

        if (eventList.contains(3)) {
            eventDescription.append(getString(R.string.alarm));
        }

        return eventDescription.toString();
    }

    /**
     * Maps day values 0 to 6, Sunday to Saturday, to short names in list order, separated by
     * commas, then appends " at HH:MM". Example: days [1,3] at 7:05 give Mon,Wed at 07:05 in the
     * short strings. Values outside 0 to 6 are skipped. An empty day list returns an empty string
     * with no time.
     */
    public String getScheduleDescription(RiscoProtoBuffer.Schedule schedule) {
        String schedulePreset = "";
        List<Integer> week = schedule.getDayOfWeekList();
        if (week.size() > 0) {
            for (int i : week) {
                switch (i) {
                    case 0:
                        schedulePreset += getString(R.string.sunday_short);
                        break;
                    case 1:
                        schedulePreset += schedulePreset.equals("") ? "" : ",";
                        schedulePreset += getString(R.string.monday_short);
                        break;
                    case 2:
                        schedulePreset += schedulePreset.equals("") ? "" : ",";
                        schedulePreset += getString(R.string.tuesday_short);
                        break;
                    case 3:
                        schedulePreset += schedulePreset.equals("") ? "" : ",";
                        schedulePreset += getString(R.string.wednesday_short);
                        break;
                    case 4:
                        schedulePreset += schedulePreset.equals("") ? "" : ",";
                        schedulePreset += getString(R.string.thursday_short);
                        break;
                    case 5:
                        schedulePreset += schedulePreset.equals("") ? "" : ",";
                        schedulePreset += getString(R.string.friday_short);
                        break;
                    case 6:
                        schedulePreset += schedulePreset.equals("") ? "" : ",";
                        schedulePreset += getString(R.string.saturday_short);
                        break;
                }
            }

            // Pads to two digits: 7 becomes "07" and 12 stays "12".
            String hour = (schedule.getDateTime().getHour() < 10 ? "0" : "") + String.valueOf(schedule.getDateTime().getHour());
            String minutes = (schedule.getDateTime().getMinutes() < 10 ? "0" : "") + String.valueOf(schedule.getDateTime().getMinutes());

            schedulePreset += " " + getString(R.string.at) + " " + hour + ":" + minutes;
        }

        return schedulePreset;
    }

    /**
     * Event dialog callback. The builder's events are replaced, and a null or empty list clears
     * them. The label is refreshed the same way as in setListViewHeaderViews.
     */
    @Override
    public void onClickDone(ArrayList<Integer> eventList) {
        ruleBuilder.clearEvent();
        if (eventList != null && eventList.size() > 0) {
            ruleBuilder.addAllEvent(eventList);
        }

        String eventData;
        if (ruleBuilder.getEventList() != null && ruleBuilder.getEventList().size() > 0) {
            eventData = getEventDescription(ruleBuilder.getEventList());
        } else {
            eventData = getString(R.string.none);
        }
        textViewsEventData.setText(eventData);
    }


    /**
     * Writes the toggled flag at the dialog's item index and refreshes the summary. Cancel changes
     * nothing.
     */
    private class PartitionDialogListenerImpl implements PartitionDialogListener {

        @Override
        public void onClick(int which, boolean isChecked) {

            if (isChecked) {
                selectedPartition[which] = true;
            } else {
                selectedPartition[which] = false;
            }

            setTextOnTextField();
        }

        @Override
        public void onCancel() {

        }
    }


    /**
     * Keeps at most one schedule at index 0, and null removes it. The checkbox is set again from
     * the builder's manual flag.
     */
    public void updateSchedule(RiscoProtoBuffer.Schedule schedule) {
        ruleBuilder.clearSchedule();
        String scheduleData;
        if (schedule != null) {
            ruleBuilder.addSchedule(0, schedule);
            scheduleData = getScheduleDescription(schedule);
        } else {
            scheduleData = getString(R.string.none);
        }

        textViewScheduleData.setText(scheduleData);
        boolean isManual = ruleBuilder.getIsManually();

        checkBoxManualTrigger.setChecked(isManual);
    }

    /**
     * A negative index appends a new action, and otherwise the action at that index is replaced.
     * The adapter is given the list again and redrawn.
     */
    public void updateActionAddress(int index, RiscoProtoBuffer.ActionAddress actionAddress) {
        if (index >= 0) {
            actionAddressList.set(index, actionAddress);
        } else {
            actionAddressList.add(actionAddress);
        }
        actionsListAdapter.setData(actionAddressList);
        actionsListAdapter.notifyDataSetChanged();
    }
}
