/*
 * Lets the user create or edit one home-automation rule: its name, manual flag, a single schedule,
 * trigger events, partitions and the device actions it runs, and then send it to the cloud. The
 * working state lives in ruleBuilder, actionAddressList and selectedPartition. These are created
 * only when still null, so they survive view recreation while the schedule screen, the
 * action-address screen and the dialogs are on top, and those report back through
 * onScheduleChanged, onActionAddressChanged, onClickDone and the partition listener. Saving
 * validates the form and runs an add or update runnable. On success it updates the HAManager
 * cache, posts the trigger type and partitions, stores the partition ids and tells MainScreen.
 */
package com.fendavel.irisco.smarthome.v2.ui.rules;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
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

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.ActionAddress;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.Device;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.DeviceArray;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.Rule;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.RuleArray;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.Schedule;
import com.fendavel.irisco.cloud.model.Partition;
import com.fendavel.irisco.cloud.model.ResponseProtoBuf;
import com.fendavel.irisco.cloud.model.RuleTrigger;
import com.fendavel.irisco.cloud.response.SetRuleTrigger;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.homeautomation.rule.EventDialogFragment;
import com.fendavel.irisco.homeautomation.rule.EventDialogListener;
import com.fendavel.irisco.homeautomation.rule.PartitionDialogFragment;
import com.fendavel.irisco.homeautomation.rule.PartitionDialogListener;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.smarthome.v2.utils.Utils;
import com.fendavel.irisco.smarthome.v2.utils.runnables.AddRuleRunnable;
import com.fendavel.irisco.smarthome.v2.utils.runnables.DeleteRuleRunnable;
import com.fendavel.irisco.smarthome.v2.utils.runnables.UpdateRuleRunnable;
import com.fendavel.irisco.smarthome.v2.utils.streams.StreamUtils;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the three listener interfaces so the event dialog, the action-address screen and the
 * schedule screen can write their results back into this fragment's builder and lists.
 */
public class RuleFragmentV2 extends Fragment implements EventDialogListener, ActionAddressFragment.OnActionAddressChangedListenerV3, OnScheduleChangedListener
{
	public static final String TAG = "RuleFragment";

	/**
	 * Argument key that holds the typed rule name between onDestroyView and onActivityCreated, so
	 * an unsaved name survives a trip to a child screen.
	 */
	private static final String RULE_SAVED_NAME = "RULE_SAVED_NAME";

	public static final String RULE_UID = "ruleUid";
	public static final String IS_NEW_RULE = "isNewRule";

	/**
	 * Working copy of the rule. Every edit goes here first and is sent only by saveRule. It is
	 * null when the empty layout was shown, and onResume then leaves the screen.
	 */
	private Rule.Builder ruleBuilder;
	private EditText editTextRuleName;
	private CheckBox checkBoxManualTrigger;
    private TextView textViewScheduleData, textViewsEventData;

	private ListView listViewDevices;

	private DesignController designController;

	/**
	 * Read from the IS_NEW_RULE argument. It chooses add versus update on save, local-only versus
	 * server delete, and the default partition flags.
	 */
	private boolean isNewRule;
    private boolean isInFront;
	/**
	 * Actions being edited, seeded once from the builder's action list. The builder's actions are
	 * replaced by this list only when saving.
	 */
	private ArrayList<ActionAddress> actionAddressList;

	private ActionsListAdapterV2 actionsListAdapter;

    /**
     * Display names of the system partitions, in the same order as RGSystem.getArrayPartitions().
     */
    protected List<String> partitions;
    /**
     * One checked flag per system partition, matched to it by index. The partition dialog writes
     * into this same array, and saveRule and setRuleTriggerOnCP read it by index.
     */
    protected boolean[] selectedPartition;
    /**
     * Partition ids collected from selectedPartition at save time, then stored with
     * HAManager.setRulePartitions in the save callbacks.
     */
    ArrayList<Integer> partitionSelect = new ArrayList<>();
	private TextView textViewsPartitionData;
	/**
	 * Localized short day names indexed by schedule day value, with index 0 for Sunday.
	 * getScheduleDescription depends on it, so it must be filled before any schedule text is
	 * built.
	 */
	private final String[] shortDaysOfWeek = new String[7];
	/**
	 * Kept in a field so onPause can dismiss an open event dialog.
	 */
	private EventDialogFragment eventDialogFragment;

	private void setDaysOfWeek()
	{
		shortDaysOfWeek[0] = getString(R.string.sunday_short);
		shortDaysOfWeek[1] = getString(R.string.monday_short);
		shortDaysOfWeek[2] = getString(R.string.tuesday_short);
		shortDaysOfWeek[3] = getString(R.string.wednesday_short);
		shortDaysOfWeek[4] = getString(R.string.thursday_short);
		shortDaysOfWeek[5] = getString(R.string.friday_short);
		shortDaysOfWeek[6] = getString(R.string.saturday_short);
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without this the save and delete menu items would not be inflated through
		// onCreateOptionsMenu.
		setHasOptionsMenu(true);
	}

	//*************************************************************************
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		HAManager haManager = RGSystem.getInstance().getHaManager();
		// With no HA manager, no devices or no rule list there is nothing to edit, so a message
		// layout is returned instead. None of the edit fields are set in that case, and the later
		// lifecycle methods check for null.
		if(haManager == null || haManager.getDevices() == null || haManager.getDevices().size() == 0 || haManager.getRules() == null)
		{
			View view = inflater.inflate(R.layout.empty_list_layout, container, false);

			TextView textViewMessage = view.findViewById(R.id.emptyListViewMessage);

			DesignController designController = DesignController.getInstance(getActivity());

			if(!(designController instanceof DefaultDesignController))
			{
				// Only custom designs recolor the message background. The default design keeps the
				// layout's own styling.
				DesignController.setColor(textViewMessage.getBackground(), "menuScreenBackgroundColor", -1);
			}

			return view;
		}
		else
		{
			setDaysOfWeek();

			View view = inflater.inflate(R.layout.shv2_ha_rules, container, false);

			listViewDevices = view.findViewById(R.id.listViewDevices);

			Bundle arguments = getArguments();

			isNewRule = arguments.getBoolean(IS_NEW_RULE, false);

			// A retained builder means the view is being rebuilt after a child screen was closed,
			// so the user's unsaved edits are kept rather than reloaded from HAManager.
			if(ruleBuilder == null)
			{
				if(isNewRule)
				{
					ruleBuilder = Rule.newBuilder().setIsManually(true);
				}
				else
				{
					// Starts from a copy of the stored rule found by uid. A missing RULE_UID
					// argument looks up -1.
					ruleBuilder = Rule.newBuilder(haManager.getRuleByUid(arguments.getInt(RULE_UID, -1)));
				}
			}

            // For an existing rule, the flags are built from the stored partitions on the first view
            // creation only. If the rule has no stored partitions, every flag stays false and the label
            // shows none.
            if(!isNewRule && selectedPartition == null) {
                ArrayList<Partition> array_partition = RGSystem.getInstance().getArrayPartitions();

                selectedPartition = new boolean[array_partition.size()];

                // Partition ids stored for this rule. Example: system partitions with ids [1, 2,
                // 3] and stored [1, 3] give flags [true, false, true].
                List<Integer> partSelect = HAManager.getRulePartitions(arguments.getInt(RULE_UID, -1));
                if (array_partition.size() > 0 && partSelect != null && partSelect.size() > 0)
                {
                    for (int i = 0, len = array_partition.size(); i < len; i++) {
                        Partition Partition = array_partition.get(i);
                        selectedPartition[i] = partSelect.contains(Partition.getId());

                    }
                }
            }

			if(actionAddressList == null)
			{
				actionAddressList = new ArrayList<>(ruleBuilder.getActionList());
			}

			designController = DesignController.getInstance(getContext());

			// Order matters here. setListView needs actionAddressList, initListViewHeaderViews
			// must attach the checkbox listener before setListViewHeaderViews sets the checkbox,
			// and setButtons builds the partition label from the flags set above.
			setListView(view, inflater);

			initListViewHeaderViews(view);
			setListViewHeaderViews();
            setButtons(view);
			// The root view takes focus so its key listener receives the hardware back key.
			view.setFocusableInTouchMode(true);
			view.requestFocus();
			view.setOnKeyListener((v, keyCode, event) -> {

				if(event.getAction() == KeyEvent.ACTION_DOWN)
				{
					// A back key press is consumed, and the user must confirm losing unsaved
					// changes first. The toolbar home button goes back without asking.
					if((keyCode == KeyEvent.KEYCODE_BACK))
					{
						showDialogBackButtonPressed();
						return true;
					}
					else
					{
						return false;
					}
				}
				else
				{
					return false;
				}
			});

			return view;
		}
	}

	private void setButtons(View view)
	{
		setScheduleButton(view);
        setEventButton(view);
        setPartitionButton(view);
        setTextViewAddDevice(view);

	}

	//**********************************************************************
	@Override public void onSaveInstanceState(Bundle outState)
	{

		if(editTextRuleName != null)
		{
			// Only the view state bundle gets the name here. The value restored in
			// onActivityCreated comes from the arguments, which onDestroyView fills.
			outState.putString(RULE_SAVED_NAME, editTextRuleName.getText().toString());
		}

		super.onSaveInstanceState(outState);
	}

	//**********************************************************************
	@Override public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Overwrites the name set by setListViewHeaderViews with the text the user had typed
		// before the view was destroyed, and refreshes the schedule label from the builder.
		if(getArguments() != null && getArguments().getString(RULE_SAVED_NAME) != null)
		{
			if(editTextRuleName != null)
			{
				editTextRuleName.setText(getArguments().getString(RULE_SAVED_NAME));

				if (ruleBuilder != null && ruleBuilder.getScheduleList() != null && ruleBuilder.getScheduleList().size() > 0)
				{
					String description = getScheduleDescription(ruleBuilder.getSchedule(0));
					textViewScheduleData.setText(description);
				}
			}
		}
	}

	//*************************************************************************

	@Override public void onDestroyView()
	{
		super.onDestroyView();

		if(getArguments() != null && editTextRuleName != null)
		{
			// Arguments belong to the fragment instance and outlive its view, so this keeps the
			// typed name across the replace transactions that open the schedule and device
			// screens.
			getArguments().putString(RULE_SAVED_NAME, editTextRuleName.getText().toString());

		}

	}

	//*************************************************************************
	@Override public void onResume()
	{
		super.onResume();
        isInFront = true;
		FragmentActivity activity = getActivity();

		if(ruleBuilder != null && activity != null)
		{
			// Child screens change the action bar title, so each return here sets it again.
			// SharedState keeps the title for the activity, using a resource id for new rules and
			// the rule's own name, with id -1, for existing ones.
			if(isNewRule)
			{
        			activity.setTitle(getString(R.string.new_preset));
				SharedState.setActionBarTitleStringResourceId(R.string.new_preset);
			}
			else
			{
				activity.setTitle(ruleBuilder.getName());
				SharedState.setActionBarTitleStringResourceId(-1);
				SharedState.setActionBarTitleString(ruleBuilder.getName());
			}
		}
		else if(activity != null)
		{
			// A null builder means the empty layout was shown, so the whole back stack is cleared
			// and this screen is left.
			activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

    @Override
    public void onPause() {
        super.onPause();
        if(eventDialogFragment != null) {
            // Dismissed with state loss allowed because the fragment is pausing and its state may
            // already be saved.
            eventDialogFragment.dismissAllowingStateLoss();
        }
        isInFront = false;

        FragmentActivity activity = getActivity();
        if (activity != null) {

            InputMethodManager imm =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (editTextRuleName != null && imm != null) {
                // Hides the keyboard that may still belong to the name field so it does not stay
                // open over the next screen.
                imm.hideSoftInputFromWindow(editTextRuleName.getWindowToken(), 0);
            }
        }
    }
    //**********************************************************************
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.rule_save_delete, menu);

		MenuItem item1 = menu.findItem(R.id.menuItemDelete);

		MenuItem item2 = menu.findItem(R.id.menuItemSave);

		DesignController designController = DesignController.getInstance(getActivity());

		// The design controller chooses the delete and save icon colors.
		designController.setActionBarMenuIconColor(item1, R.drawable.ha_garbage_icon_title);
		designController.setActionBarMenuIconColor(item2, R.drawable.ha_green_check_icon);

        // When the design defines no iconColor, the default of -1 comes back, and the save icon is
        // tinted with the app's icons_color resource instead.
        if(DesignController.getColor("iconColor", -1) == -1)
		{
			Drawable wrapDrawable = DrawableCompat.wrap(item2.getIcon());

			DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getContext(), R.color.icons_color));

			item2.setIcon(wrapDrawable);
		}

		super.onCreateOptionsMenu(menu, inflater);

	}

	//*************************************************************************
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// Delete and save fall through to return false after acting. Only the home button reports
		// the item as handled.
		switch(id)
		{

			case R.id.menuItemDelete:
				deleteRule();
                    break;

			case R.id.menuItemSave:
				saveRule();
                    break;

            case android.R.id.home:
                backButtonWasPressed();
                return true;

        }

		return false;

	}

	//*************************************************************************
	private void deleteRule()
	{
		RiscoAlertDialog alert = new RiscoAlertDialog(getActivity(), getString(R.string.alerts), getString(R.string.delete_rule_message), getString(R.string.ok), true);

		alert.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener()
		{

			@Override public void onPositiveButtonPressed()
			{
				// A new rule was never sent to the server, so deleting it just leaves the screen.
				// An existing rule needs a server call.
				if(isNewRule)
				{
					backButtonWasPressed();
				}
				else
				{
					requestDeleteRule();
				}
			}

			@Override public void onNegativeButtonPressed()
			{

			}
		});

		alert.show();
	}

	//*************************************************************************
	private void showDialogBackButtonPressed()
	{

		RiscoAlertDialog alert = new RiscoAlertDialog(getActivity(), getString(R.string.alerts), getString(R.string.last_changes_not_be_saved), getString(R.string.ok), true);

		alert.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener()
		{

			@Override public void onPositiveButtonPressed()
			{
				// The dialog is closed before leaving the screen.
				alert.dismiss();

				backButtonWasPressed();
			}

			@Override public void onNegativeButtonPressed()
			{

			}
		});

		alert.show();
	}

	//*************************************************************************
	private void requestDeleteRule()
	{
		String title = getString(R.string.updating);
		// The runnable sends the delete for ruleBuilder. Only after the server confirms is the
		// rule dropped from the HAManager cache and this screen popped.
		ICAPI.execute(new DeleteRuleRunnable(title, getActivity(), this, ruleBuilder)
		{
			@Override
			protected void onSuccess(ResponseProtoBuf responseProtoBuf) throws Exception
			{
				super.onSuccess(responseProtoBuf);

				RGSystem.getInstance().getHaManager().removeRule(ruleBuilder.build());
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
	}

	private void backButtonWasPressed()
	{
		FragmentActivity activity = getActivity();

		if(activity != null)
		{
			// Sets the title for the rule list screen this returns to before the activity handles
			// back.
			activity.setTitle(getString(R.string.presets));
			SharedState.setActionBarTitleStringResourceId(R.string.presets);
        		activity.onBackPressed();

		}
	}

	//*************************************************************************
	private void saveRule()
	{
		// Both checks show their own toast on failure, and the name check runs first. Nothing is
		// sent unless the rule has a usable name and at least one device action.
		if(isValidRuleName() && isEndPointsWereAdded())
		{
			partitionSelect = new ArrayList<>();
            ArrayList<Partition> array_part = RGSystem.getInstance().getArrayPartitions();
            if (array_part != null && array_part.size() != 0) {
                // Turns the index-matched flags into partition ids. Example: ids [4, 7] with flags
                // [false, true] give [7].
                for (int i = 0, len = array_part.size(); i < len; i++) {
                    Partition Partition = array_part.get(i);
                    boolean partChecked = selectedPartition[i];
                    if (partChecked) {
                        partitionSelect.add(Partition.getId());
                    }
                }
            }
			String title = getString(R.string.updating);

			if(isNewRule)
			{
				// The builder's actions are cleared and replaced with the edited list. New rules
				// are also marked enabled.
				ruleBuilder.setName(editTextRuleName.getText().toString().trim()).clearAction().setIsEnabled(true).setIsManually(checkBoxManualTrigger.isChecked()).addAllAction(actionAddressList);

				ICAPI.execute(new AddRuleRunnable(title, getActivity(), this, ruleBuilder)
				{
					@Override
					protected void onSuccess(ResponseProtoBuf responseProtoBuf) throws Exception
					{
						super.onSuccess(responseProtoBuf);

						byte[] ruleResultXML = responseProtoBuf.getResponse();

						// The server returns the created rule, and its uid is read from the reply.
						// The uid must be copied into the builder before it goes into the cache
						// and before the trigger and partitions are stored, because those calls
						// key on it.
						Rule rule = Rule.parseFrom(ruleResultXML);

                        ruleBuilder.setUid(rule.getUid());

						RGSystem.getInstance().getHaManager().addNewRule(ruleBuilder.build());

						// The trigger call uses the saved events, the type bitmask and the current
						// partition flags. MainScreen is notified on the UI thread only when
						// ICAPI.isError reports no error.
						SetRuleTrigger result = setRuleTriggerOnCP(ruleBuilder.getUid(), ruleBuilder.getEventList(), getRuleTriggerType());
                        HAManager.setRulePartitions(ruleBuilder.getUid(), partitionSelect);
						FragmentActivity activity = getActivity();
						if(!ICAPI.isError(activity, result.getResponseState())){
							if(activity instanceof MainScreen){
                                activity.runOnUiThread(((MainScreen)activity)::onRuleSaved);

							}
						}
					}
				});
			}
			else
			{
				ruleBuilder.setName(editTextRuleName.getText().toString().trim()).clearAction().addAllAction(actionAddressList).setIsManually(checkBoxManualTrigger.isChecked());

				// Updates are sent as a RuleArray holding just this rule.
				RuleArray.Builder ruleArrayBuilder = RuleArray.newBuilder();
				ruleArrayBuilder.addRule(ruleBuilder.build());

				RuleArray ruleArray = ruleArrayBuilder.build();

				ICAPI.execute(new UpdateRuleRunnable(title, getActivity(), this, ruleArray)
				{
					@Override
					protected void onSuccess(ResponseProtoBuf responseProtoBuf) throws Exception
					{
						super.onSuccess(responseProtoBuf);

						// Finds where this rule sits in the cached list so the cache entry is
						// replaced in place after the server accepts the update.
						int ruleIndex = RGSystem.getInstance().getHaManager().findIndex(RGSystem.getInstance().getHaManager().getRules(), ruleBuilder.build());

						RGSystem.getInstance().getHaManager().updateRule(ruleBuilder.build(), ruleIndex);

                        SetRuleTrigger result = setRuleTriggerOnCP(ruleBuilder.getUid(), ruleBuilder.getEventList(), getRuleTriggerType());
						HAManager.setRulePartitions(ruleBuilder.getUid(), partitionSelect);
						FragmentActivity activity = getActivity();
						if(!ICAPI.isError(activity, result.getResponseState()))
						{
							if(activity instanceof MainScreen){
                                activity.runOnUiThread(((MainScreen)activity)::onRuleSaved);

							}
						}
					}
				});
			}

		}
	}

	/**
	 * Builds a bitmask of how the rule can fire: 1 for manual, 2 when it has a schedule, 4 when it
	 * has events. Example: a manual rule with a schedule and no events gives 3.
	 */
	private int getRuleTriggerType()
	{
		int result = 0;
        if(ruleBuilder.getIsManually()){
            result |= 1;
        }
        if(ruleBuilder.getScheduleList() != null && ruleBuilder.getScheduleList().size() > 0){
            result |= 2;
        }
        if(ruleBuilder.getEventList() != null && ruleBuilder.getEventList().size() > 0){
            result |= 4;
        }
        return result;
    }


    /**
     * Builds the trigger payload and sends it with the stored user's credentials. The rule id and
     * type are always set. The event id list and the partition list are created only when there
     * are events or system partitions.
     */
    private SetRuleTrigger setRuleTriggerOnCP(int ruleId, List<Integer> eventId, int ruleTriggerType)
    {
        RuleTrigger ruleTrigger = new RuleTrigger();

        ruleTrigger.setRuleId(ruleId);

        if(eventId != null && eventId.size() > 0)
        {
            ruleTrigger.setCpEventIds(new ArrayList<Integer>());

            for(Integer eId : eventId)
            {
                ruleTrigger.getCpEventIds().add(eId);
            }
        }
        ruleTrigger.setType(ruleTriggerType);

        ArrayList<Partition> partitions = RGSystem.getInstance().getArrayPartitions();
        if(partitions != null && partitions.size() > 0)
        {
            ruleTrigger.setPartitions(new ArrayList<>());
            for(int i = 0, len = partitions.size(); i < len; i++)
            {
                Partition partition = partitions.get(i);

                // Reads the flag at the same index as the system partition, so selectedPartition
                // must match the partition array in size and order.
                boolean partChecked = selectedPartition[i];

                if(partChecked){
                    ruleTrigger.getPartitions().add(partition.getId());
                }
            }
        }
        RGSystem rgSystem = RGSystem.getInstance();

        RGUser rgUser = RGUser.getInstance();

        ICAPI icapi = new ICAPI();

        // A new ICAPI authenticates first, and the trigger is sent using the user's token type,
        // token, session id and site id.
        boolean ares = icapi.authenticate(getActivity(), rgUser.getUserName(), rgUser.getPassword());

        if(ares)
        {
            SetRuleTrigger result = icapi.setRuleTrigger(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()), rgUser.getICAPISessionId(rgUser.getUserName()), rgUser.getICAPISiteId(rgUser.getUserName()), ruleTrigger);

            return result;
        }
        else
        {
            // When authentication fails, a locally built result with result -1 is returned, and
            // nothing is sent.
            SetRuleTrigger result = new SetRuleTrigger();

            result.setResult(-1);

            return result;
        }

    }


    //*************************************************************************
	protected boolean isEndPointsWereAdded()
	{
		boolean result = false;

		if(actionAddressList == null || actionAddressList.size() == 0)
		{
			Toast.makeText(getActivity(), R.string.please_choose_device, Toast.LENGTH_SHORT).show();
		}
		else
		{
            result = true;
		}

		return result;
	}

	//*************************************************************************
	protected boolean isValidRuleName()
	{
		boolean result = false;

		// Get rule name without blanks:
		String ruleName = editTextRuleName.getText().toString().trim();

		// A name made only of spaces counts as empty after trimming.
		if(ruleName.isEmpty())
		{
			Toast.makeText(getActivity(), R.string.please_enter_name, Toast.LENGTH_SHORT).show();
		}
		else if(isNewRule && !nameIsAvailable(ruleName))
		{
			Toast.makeText(getActivity(), R.string.preset_exist_message, Toast.LENGTH_SHORT).show();
		}
		else
		{
			result = true;
		}

		return result;
	}
	// *************************************************************************
	private boolean nameIsAvailable(String name)
	{
		ArrayList<Rule> aRuleArray = RGSystem.getInstance().getHaManager().getRules();

		// A null rule list counts as available. Rules without a name are skipped, and the match is
		// an exact, case-sensitive equals.
		return aRuleArray == null || StreamUtils.getInstance().noneMatch(aRuleArray, a -> a.hasName() && name.equals(a.getName()));
	}
	//*************************************************************************
	private void setEventButton(View view)
	{
		final RuleFragmentV2 _this = this;
		LinearLayout linearLayoutEvent = (LinearLayout) view.findViewById(R.id.linearLayoutEvent);
		// The dialog opens with the builder's current events preselected and returns the choice
		// through onClickDone.
		linearLayoutEvent.setOnClickListener(v -> {

                eventDialogFragment = new EventDialogFragment();
                eventDialogFragment.setEventDialogListener(_this);
                eventDialogFragment.setChosenEvent(ruleBuilder.getEventList());
                eventDialogFragment.show(getFragmentManager(), "EventDialogFragment");

            });

	}

    //*************************************************************************
    private void setPartitionButton(View view) {
        LinearLayout linearLayoutPartition = (LinearLayout) view.findViewById(R.id.linearLayoutPartition);
        textViewsPartitionData = (TextView) view.findViewById(R.id.textViewsPartitionData);

        ArrayList<Partition> array_partition = RGSystem.getInstance().getArrayPartitions();
        // The partition row is hidden when the system reports no partitions.
        if (array_partition == null || array_partition.size() == 0) {

            linearLayoutPartition.setVisibility(View.GONE);

        } else {
            if (isNewRule) {
                // A new rule starts with every partition selected. The check against null keeps
                // the user's changes when the view is rebuilt.
                if (selectedPartition == null) {
                    partitions = new ArrayList<>();
                    selectedPartition = new boolean[array_partition.size()];

                    Arrays.fill(selectedPartition, true);

                    for (Partition Partition : array_partition) {
                        partitions.add(RGSystem.getInstance().getPartitionName(Partition.getId()));
                    }
                }
            } else {
                // For existing rules only the names are rebuilt here, and the flags come from
                // onCreateView.
                partitions = new ArrayList<>();
                for (Partition Partition : array_partition) {
                    partitions.add(RGSystem.getInstance().getPartitionName(Partition.getId()));
                }
            }

            setTextOnTextField();

            linearLayoutPartition.setVisibility(View.VISIBLE);
            linearLayoutPartition.setOnClickListener(v -> {

                PartitionDialogFragment partitionDialogFragment = new PartitionDialogFragment();
                // The dialog gets the same flag array, and the listener's onClick updates it in
                // place and refreshes the label. It cannot be cancelled, so it closes only through
                // its own buttons.
                partitionDialogFragment.setPartitionDialogListener(new PartitionDialogListenerImpl());
                partitionDialogFragment.setItems(partitions, selectedPartition);
                partitionDialogFragment.setCancelable(false);
                partitionDialogFragment.show(getFragmentManager(), "EventDialogFragment");

            });

        }

    }

    //*************************************************************************
    protected void setTextOnTextField(){
        int unCheckedCnt = 0;
        StringBuilder text = new StringBuilder();
        boolean isAllNotChecked = false;

        for(int i=0, len=partitions.size(); i<len; i++)
        {
            boolean partChecked = selectedPartition[i];

            if(partChecked){
                text.append(partitions.get(i));
                text.append(", ");
            }else{
                unCheckedCnt++;
                isAllNotChecked = true;
            }
        }

        // Example: names [A, B, C] with flags [true, false, true] build "A, C, ", one unchecked,
        // so the mixed case applies. The block below then cuts the trailing ", " to give "A, C".
        String textToSet = unCheckedCnt == partitions.size()? getString(R.string.none) : isAllNotChecked ? text.toString(): getString(R.string.all_partitions);
        if (isAllNotChecked && unCheckedCnt != partitions.size()){
            textToSet = text.toString();
            if(textToSet.length() > 2)
                textToSet = textToSet.substring(0,(textToSet.length()-2));
        }
        textViewsPartitionData.setText(textToSet);
    }
    //*************************************************************************
    private void setListView(View view, LayoutInflater inflater)
    {
		listViewDevices = view.findViewById(R.id.listViewDevices);

		DesignController designController = DesignController.getInstance(getActivity());

		if(designController != null)
		{
			designController.setTabViewBackgroundColor(view.findViewById(R.id.textViewRuleName));

			designController.setTabViewBackgroundColor(view.findViewById(R.id.textViewTrigger));

			designController.setTabViewBackgroundColor(view.findViewById(R.id.relativeLayoutDevices));
		}

		// The adapter is given this fragment and the current action list, and it is rebuilt in
		// onActionAddressChanged whenever that list changes.
		actionsListAdapter = new ActionsListAdapterV2(inflater, actionAddressList, getActivity(), this);
		listViewDevices.setAdapter(actionsListAdapter);

	}

	private void setTextViewAddDevice(View view)
	{
		TextView textViewAddDevice = (TextView) view.findViewById(R.id.textViewAddDevice);

		// The add label is recolored with the switch track color only when the design defines no
		// iconColor.
		if(designController != null && DesignController.getColor("iconColor", -1) == -1)
		{
			textViewAddDevice.setTextColor(ContextCompat.getColor(getContext(), R.color.switch_track_on));
		}

		textViewAddDevice.setOnClickListener(i -> {

			FragmentActivity fragmentActivity = getActivity();
			if(fragmentActivity != null)
			{
				fragmentActivity.setTitle(getString(R.string.plus_add));
				SharedState.setActionBarTitleStringResourceId(R.string.plus_add);
			}
			else
			{
				return;
			}

			// Without any live devices, createBundle returns null and the device picker is not
			// opened.
			Bundle extras = createBundle(null);
			if(extras == null)
			{
				return;
			}

			// This fragment is passed as the change listener, so chosen actions return through
			// onActionAddressChanged. The back stack entry brings this screen back afterwards.
			ActionAddressFragment actionAddressFragment = new ActionAddressFragment(this);
			actionAddressFragment.setArguments(extras);

			FragmentTransaction fragmentTransaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.frame_container, actionAddressFragment);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();

		});

	}

	private void setScheduleButton(View view) {
        LinearLayout linearLayoutSchedule = (LinearLayout) view.findViewById(R.id.linearLayoutSchedule);

        linearLayoutSchedule.setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putString("CALLING_FRAGMENT_TAG", getTag());
            // The schedule screen gets the rule's first schedule, or an empty default Schedule
            // when there is none, plus this fragment's tag under CALLING_FRAGMENT_TAG. Its result
            // returns through onScheduleChanged.
            args.putParcelable("SCHEDULE", ruleBuilder.getScheduleList().isEmpty() ? RiscoProtoBuffer.Schedule.newBuilder().build() : ruleBuilder.getSchedule(0));
            RuleScheduleFragmentV2 ruleScheduleFragment = new RuleScheduleFragmentV2();
            ruleScheduleFragment.setArguments(args);

            getActivity().setTitle(getActivity().getString(R.string.schedule));
            SharedState.setActionBarTitleStringResourceId(R.string.schedule);
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, ruleScheduleFragment);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();


        });

    }

	//*************************************************************************
	private void initListViewHeaderViews(View view)
	{
        editTextRuleName = view.findViewById(R.id.editTextRuleName);

		checkBoxManualTrigger = view.findViewById(R.id.checkBoxManualTrigger);

		textViewScheduleData = view.findViewById(R.id.textViewScheduleData);

        textViewsEventData = (TextView)view.findViewById(R.id.textViewsEventData);


        // Every checkbox change is written straight into the builder, including changes made in
        // code by setChecked.
        checkBoxManualTrigger.setOnCheckedChangeListener((buttonView, isChecked) -> ruleBuilder.setIsManually(isChecked));

		DesignController designController = this.designController;

		if(designController != null && !(designController instanceof DefaultDesignController))
		{
			// Only custom designs restyle the checkbox.
			designController.styleCheckBox(checkBoxManualTrigger);

		}

	}

	//*************************************************************************
	private void setListViewHeaderViews()
	{
		if(isNewRule)
		{
			editTextRuleName.setHint(getString(R.string.new_preset));
		}
		else
		{
			// Existing rules show their stored name. New ones show only a hint, so the field
			// starts empty and must be filled before saving.
			editTextRuleName.setText(ruleBuilder.getName());
		}

		// New rules default to manual when their builder is created. The listener is attached in
		// initListViewHeaderViews before this runs, so this call also sets isManually on the builder.
		checkBoxManualTrigger.setChecked(ruleBuilder.getIsManually());

		// Only the first schedule is shown. A rule with no schedule shows the none text.
		String description = ruleBuilder.getScheduleList() != null && ruleBuilder.getScheduleList().size() > 0 ? getScheduleDescription(ruleBuilder.getSchedule(0)) : getString(R.string.none);
		textViewScheduleData.setText(description);


        String textEvent = ruleBuilder.getEventList() != null && ruleBuilder.getEventList().size() > 0 ? getEventDescription(ruleBuilder.getEventList()) : getString(R.string.none);
        textViewsEventData.setText(textEvent);
    }

	//*************************************************************************
	private String getEventDescription(List<Integer> eventList){
        String textEvent = "";
        if(eventList.contains(13) || eventList.contains(14) || eventList.contains(15)) {
            textEvent = textEvent + getString(R.string.arm);
        }
        if(eventList.contains(16) || eventList.contains(109) || eventList.contains(110)){
            textEvent = textEvent + getString(R.string.disarm);
        }
        if(eventList.contains(Integer.valueOf(3))){
            textEvent = textEvent + getString(R.string.alarm);
        }
        return  textEvent;
    }

	//*************************************************************************
	public String getScheduleDescription(Schedule schedule)
	{
		String daysOfWeek = StreamUtils.getInstance().toString(StreamUtils.getInstance().adaptCollectionToList(schedule.getDayOfWeekList(), i -> shortDaysOfWeek[i]), ", ");

		String HH = (schedule.getDateTime().getHour() < 10 ? "0" : "") + schedule.getDateTime().getHour();
		String mm = (schedule.getDateTime().getMinutes() < 10 ? "0" : "") + schedule.getDateTime().getMinutes();

		return daysOfWeek + " " + getString(R.string.at) + " " + HH + ":" + mm;
	}

    @Override
    public void onClickDone(ArrayList<Integer>EventId) {
        // The dialog result replaces the events completely. A null or empty list leaves the rule
        // with no events and the label showing none.
        ruleBuilder.clearEvent();

        if(EventId != null && EventId.size() > 0){
            ruleBuilder.addAllEvent(EventId);
        }
        String textEvent = ruleBuilder.getEventList() != null && ruleBuilder.getEventList().size() > 0 ? getEventDescription(ruleBuilder.getEventList()) : getString(R.string.none);
        textViewsEventData.setText(textEvent);
    }

	//*************************************************************************
	public void updateSchedule(Schedule schedule)
	{
		ruleBuilder.clearSchedule();

		String description;
		if(schedule != null)
		{
			ruleBuilder.addSchedule(0, schedule);

			description = getScheduleDescription(schedule);
		}
		else
		{
			description = getString(R.string.none);
		}

		textViewScheduleData.setText(description);
		// Sets the checkbox again from the builder so the view matches the stored manual flag when
		// returning from the schedule screen.
		checkBoxManualTrigger.setChecked(ruleBuilder.getIsManually());
    	}

	//*************************************************************************
	private Bundle createBundle(Device device)
	{
		ArrayList<Integer> devicesUidList = null;

		if(device == null)
		{
			DeviceArray deviceArray = RGSystem.getInstance().getHaManager().getLiveDevices().getValue();
			if(deviceArray == null || deviceArray.getDeviceList().isEmpty())
			{
				return null;
			}

			// Portable slave devices are left out of the selectable list
			devicesUidList = new ArrayList<>(StreamUtils.getInstance().adaptCollectionToList(deviceArray.getDeviceList(), Device::getUid, true, d -> !Utils.isPortableSlave(d)));

			// Example: live devices [1, 2, 3] with actions already on device 2 leave [1, 3] to
			// choose from.
			devicesUidList.removeAll(new HashSet<>(StreamUtils.getInstance().adaptCollectionToList(actionAddressList, ActionAddress::getDeviceUid)));
		}

		Bundle extras = new Bundle();
		extras.putBoolean("isNewDevice", device == null);
		extras.putIntegerArrayList("DEVICES_UID_LIST", devicesUidList);
		return extras;
	}

	//*************************************************************************
	@Override public void onActionAddressChanged(List<ActionAddress> actionAddressList)
	{
		Context context = getContext();
		// A detached fragment has no context to inflate with, so the change is ignored.
		if(context == null)
		{
			return;
		}
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Set<Integer> deviceUidSet = new HashSet<>(StreamUtils.getInstance().adaptCollectionToList(actionAddressList, ActionAddress::getDeviceUid));
		// Merges by device. All current actions for any device in the incoming list are removed,
		// and then the incoming ones are added at the end. Example: actions on devices 1 and 2
		// with incoming actions for 2 keep 1 and replace the old 2 entries with the new ones.
		StreamUtils.getInstance().removeIf(this.actionAddressList, a -> deviceUidSet.contains(a.getDeviceUid()));
		this.actionAddressList.addAll(actionAddressList);
		// A new adapter is set so the list shows the merged actions.
		actionsListAdapter = new ActionsListAdapterV2(layoutInflater, this.actionAddressList, getActivity(), this);
		listViewDevices.setAdapter(actionsListAdapter);
	}

	//*************************************************************************
	@Override public void onScheduleChanged(Schedule schedule)
	{
		updateSchedule(schedule);
	}

    /**
     * Writes dialog toggles into the shared selectedPartition array, so the new state is used by
     * saveRule and setRuleTriggerOnCP. Cancel changes nothing.
     */
    private class PartitionDialogListenerImpl implements PartitionDialogListener {
        public void onClick(int position, boolean isChecked) {
            selectedPartition[position] = isChecked;
            setTextOnTextField();
        }

        public void onCancel() {
        }
    }

}
