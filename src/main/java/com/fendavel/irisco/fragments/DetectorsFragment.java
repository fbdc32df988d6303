/*
 * Shows the site's detectors, or its cameras, in a list with sticky headers, and lets the user
 * bypass or unbypass a zone or mute its presence. The list comes from the shared
 * DetectorsDataProvider. A partition spinner, a detectors broadcast and onResume all reload it
 * through refreshListAccordingToSelectedPartition. A tap stores the zone in zoneToBypass and opens
 * a confirmation dialog. Its buttons lead to onPositiveButtonPressed or zoneMute, which may first
 * ask for a PIN. They then authenticate and send an ICAPI request, and hand results back to the UI
 * thread through weak references. The selection is cleared once the request has answered.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.ArrayAdapterPartitions;
import com.fendavel.irisco.adapters.DetectorsDataProvider;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.IpCamera;
import com.fendavel.irisco.cloud.model.Partition;
import com.fendavel.irisco.cloud.model.Zone;
import com.fendavel.irisco.cloud.response.SetZoneBypassStatus;
import com.fendavel.irisco.cloud.response.SetZonePresenceMute;
import com.fendavel.irisco.dialogs.DialogChooseCamera;
import com.fendavel.irisco.dialogs.DialogFragmentCallback;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogPinCode;
import com.fendavel.irisco.dialogs.DialogUI;
import com.fendavel.irisco.dialogs.OnPINCodeEnterListener;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.model.DetectorHeaderViewModel;
import com.fendavel.irisco.model.DetectorItemViewModel;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.views.viewholders.DetectorListItemHeaderViewHolder;
import com.fendavel.irisco.views.viewholders.DetectorListItemViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import riscorecyclerview.base.IViewHolderFactory;
import riscorecyclerview.listeners.RecyclerItemClickListener;
import riscorecyclerview.stickyheaders.adapters.RecyclerViewEndlessStickyHeadersAdapter;
import riscorecyclerview.stickyheaders.helpers.LayoutManagerProvider;
import riscorecyclerview.stickyheaders.itemdecoration.RecyclerSimpleHeadersDecoration;

/**
 * Acts as the partition spinner's selection listener and as the button listener of the bypass
 * confirmation dialog built in onItemClickInStickyHeaderList.
 */
public class DetectorsFragment extends Fragment implements AdapterView.OnItemSelectedListener, RiscoAlertDialog.OnButtonPressedListener {
	private static final String TAG = "DetectorsFragment";

	private Activity mActivity;
	/**
	 * Captured once in onCreateView. It decides which layout is inflated and whether the adapter
	 * is attached to the recycler view.
	 */
	protected boolean isEmpty;
	/**
	 * Switches every branch between camera mode (open a camera screen, filter by camera type) and
	 * detector mode (bypass or mute, filter by partition). It is passed to
	 * DetectorsDataProvider.getInstance in onCreate, so it must hold its final value before then.
	 */
	private boolean isCameraScreen = false;

	/**
	 * Spinner position, not a partition id. When there are several partitions, position 0 is the
	 * "all partitions" entry that populateFilterSpinner puts first.
	 */
	private int currentPartition;
	/**
	 * Dialog currently on screen for a zone. onDetach dismisses it, and it is set back to null
	 * once one of its buttons has been handled.
	 */
	private AlertDialog bypassDialog;
	/**
	 * Zone chosen by the last tap, shared by the dialog buttons, onPositiveButtonPressed and
	 * zoneMute. It is cleared on cancel, on a failed bypass, and after a request answers if it
	 * still points to the same zone.
	 */
	private Zone zoneToBypass = null;
	/**
	 * Status the zone had before the toggle, so a failed request can put it back.
	 */
	private int oldZoneToBypassStatus;
	/**
	 * Position last picked in the camera chooser dialog: 0 shows both camera kinds, 1 only IP
	 * cameras, 2 only PIR cameras. It is used to preselect the dialog the next time it opens.
	 */
	private int displayCameras = 0;
	private TextView textViewChooseCameras;

	protected RecyclerView recyclerView;

	private DetectorsDataProvider dataProvider;
	/**
	 * Stays null while the empty layout is shown, because populateRecyclerListView is only reached
	 * on the list path. Several methods use null here to mean "no list to update".
	 */
	private RecyclerViewEndlessStickyHeadersAdapter<DetectorItemViewModel, DetectorHeaderViewModel, DetectorListItemViewHolder, DetectorListItemHeaderViewHolder> adapter;

	/**
	 * Rebuilds the provider's data on the UI thread and reapplies the current partition filter.
	 * Broadcasts that arrive while no adapter exists are ignored.
	 */
	private BroadcastReceiver detectorsHasChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (adapter == null) {
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// createData has to run before loadByPartition so that the filter works on the
					// fresh data.
					dataProvider.createData();
					refreshListAccordingToSelectedPartition();
				}
			});
		}
	};
	private String mScreenName = "Detectors";


	public static DetectorsFragment newInstance() {
		return new DetectorsFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		// Registered here and unregistered in onDetach, so the receiver lives exactly as long as
		// the fragment is attached.
		IntentFilter intentFilter = new IntentFilter("risco.detectors.broadcast");
		activity.registerReceiver(detectorsHasChangedReceiver, intentFilter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		currentPartition = 0; // this is the position in array not partition
		// number
        dataProvider = DetectorsDataProvider.getInstance(isCameraScreen);
	}

	protected int getEmptyLayoutResourceId() {
		return R.layout.empty_list_layout;
	}

	protected int getLayoutResourceId() {
		return R.layout.fragment_detectors;
	}

	/**
	 * Asks the provider whether it has any entries.
	 */
	protected boolean isEmpty() {
		return dataProvider.isListEmpty();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Decided only when the view is created. If data arrives later, the empty layout stays
		// until the view is rebuilt, because the receiver and refresh both see a null adapter.
		isEmpty = isEmpty();

		View view;

		if (isEmpty) {
			view = inflater.inflate(getEmptyLayoutResourceId(), container, false);
			return populateEmptyView(view);
		} else {
			view = inflater.inflate(getLayoutResourceId(), container, false);

			// Uses the library's linear layout manager. setHasFixedSize tells the RecyclerView
			// that item changes do not alter its own size.
			recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
			RecyclerView.LayoutManager layoutManager = LayoutManagerProvider.getLinearLayoutManager(getActivity());

			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setHasFixedSize(true);

			// The adapter is built before the spinner, because the camera filter callback in
			// populateFilterSpinner updates it.
			populateRecyclerListView();
			populateFilterSpinner(view);
			return view;
		}
	}

	@Override
	public void onResume() {

		super.onResume();
		// Reloads for the stored spinner position, picking up data that changed while the fragment
		// was not resumed.
		refreshListAccordingToSelectedPartition();

        // The host is cast to MainScreen. The action bar is shown when no alarm is active, or when
        // an active alarm has been minimized.
        FragmentActivity parentActivity = getActivity();
        ActionBar actionBar = parentActivity.getActionBar();
		if (actionBar != null) {
			MainScreen mainScreen = (MainScreen)parentActivity;
			if (!mainScreen.getAlarmManager().isAlarmActivated() || mainScreen.getAlarmManager().isAlarmMinimized()){
				actionBar.show();
			}
		}
		// Makes the host rebuild its options menu for this screen.
		parentActivity.invalidateOptionsMenu();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDetach() {
		// Closes an open bypass or mute dialog so it does not outlive the fragment's host.
		if (bypassDialog != null) {
			bypassDialog.dismiss();
		}
		getActivity().unregisterReceiver(detectorsHasChangedReceiver);
		super.onDetach();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The home/up item acts as back. Every other item is left to other handlers by returning
		// false.
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().onBackPressed();
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Choosing the same position again causes no reload, including the spinner's first report
		// of position 0, which matches the initial value.
		if (position == currentPartition) {
			return;
		}
		currentPartition = position;
		refreshListAccordingToSelectedPartition();
	}

	@Override
	public void onPositiveButtonPressed() {
		// When a PIN is required, a PIN dialog is shown and a correct PIN calls this method again.
		// The bypass branch is reached only once shouldEnterPinCode returns false. With no site,
		// nothing is shown and no request is sent.
		if (RGSystem.getInstance().shouldEnterPinCode()) {
            FragmentActivity activity = getActivity();
            if (activity == null)
                return;

            // A weak reference keeps the PIN dialog's listener from holding the fragment alive.
            final WeakReference<DetectorsFragment> weakThis = new WeakReference<>(this);
            if (RGSystem.getInstance().getSite() != null) {

                DialogPinCode dialog = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
                dialog.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {

                    @Override
                    public void onCorrectPINCodeEntered() {
                        DetectorsFragment thisFragment = weakThis.get();
                        if (thisFragment == null)
                            return;

                        thisFragment.onPositiveButtonPressed();
                    }

                    @Override
                    public void onPINCodeCancel() {
                        // nothing
                    }
                });
                dialog.show(activity.getSupportFragmentManager(), null);
            }
		} else {
			// The dialog that triggered this call has already been closed by its button.
			bypassDialog = null;
			String message = getString(R.string.updating);
			// The loading dialog appears before the selection check, so the null case dismisses it
			// again right away.
			DialogManager.getInstance().showLoadingDialog(getActivity(), message);

			if (zoneToBypass == null) {
				DialogManager.getInstance().dismissDialog();
				return;
			}
			// The status is toggled locally before the request. For example, status 2 becomes 3,
			// while 1 or 3 becomes 2. The old value is kept so a failure can undo it.
			oldZoneToBypassStatus = zoneToBypass.getStatus();
			// toggle between bypassed (2) and not bypassed (3)
			if (zoneToBypass.getStatus() == 2) {
				zoneToBypass.setStatus(3);
			} else {
				zoneToBypass.setStatus(2);
			}

            // The request carries a one-element list holding the zone with its new status.
            final ArrayList<Zone> lZones = new ArrayList<>();
            lZones.add(zoneToBypass);
            // Final copies pin this request to the zone tapped now. A later tap that replaces
            // zoneToBypass cannot redirect the undo or the cleanup.
            final Zone bypassZone = zoneToBypass;
            final int oldStatus = oldZoneToBypassStatus;

            final WeakReference<Activity> weakActivity = new WeakReference<>(getActivity());
            final WeakReference<DetectorsFragment> weakThis = new WeakReference<>(this);
            ICAPI.execute(new Runnable() {

                @Override
                public void run() {
                    RGSystem system = RGSystem.getInstance();
                    RGUser user = RGUser.getInstance();

                    ICAPI icapi = new ICAPI();
                    // Authentication uses the stored user name and password, and the activity only
                    // through a weak reference.
                    boolean authorized = icapi.authenticate(weakActivity.get(), user.getUserName(), user.getPassword());

                    // When authentication fails, the local toggle is undone and the loading dialog
                    // closed on the UI thread, and no request is sent.
                    if (!authorized) {
                        final Activity authActivity = weakActivity.get();
                        if (authActivity != null)
                            authActivity.runOnUiThread(() -> {
                                restoreBypassZone(bypassZone, oldStatus);
                                DialogManager.getInstance().dismissDialogLoading();
                            });
                        return;
                    }

                    // Session, site and token values are all looked up for the current user name.
                    final SetZoneBypassStatus zoneBypassResponse = icapi.setZoneBypassStatus(system.getElasURL(),
                            user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()),
                            user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), lZones);

                    // The steps below need an activity to reach the UI thread, so they stop when
                    // it is gone.
                    final Activity currentActivity = weakActivity.get();
                    if (currentActivity == null)
                        return;

                    // On an error state, the zone's old status is restored first. The error dialog
                    // is shown only if both the activity and an attached fragment still exist.
                    if (ICAPI.isError(currentActivity, zoneBypassResponse.getResponseState())) {
                        if (bypassZone != null) {

                            currentActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    restoreBypassZone(bypassZone, oldStatus);
                                    Activity newCurrentActivity = weakActivity.get();
                                    DetectorsFragment thisFragment = weakThis.get();

                                    if (newCurrentActivity == null || thisFragment == null)
                                        return;

                                    // A fragment that is not added has no usable context for getString.
                                    if (!thisFragment.isAdded())
                                        return;

                                    DialogManager.getInstance().showErrorDialog(newCurrentActivity, zoneBypassResponse.getErrorText(),
                                            thisFragment.getString(R.string.connection_error));
                                }
                            });
                        }
                    } else {
                        // On success, the returned control panel state is applied to the system
                        // and the loading dialog is closed. This happens only while the fragment
                        // is attached and ICAPI allows delivering responses to it and to the
                        // activity.
                        try {
                            if (currentActivity != null && weakThis.get().isAdded()) {
                                currentActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Activity newCurrentActivity = weakActivity.get();
                                        DetectorsFragment thisFragment = weakThis.get();

                                        if (newCurrentActivity == null || thisFragment == null)
                                            return;

                                        if (ICAPI.canReturnResponseToFragment(weakThis.get()) && ICAPI.canReturnResponseToActivity()) {
                                            RGSystem.getInstance().setSystemStateAfterSetRequests(zoneBypassResponse.getControlPanelState(), null);

                                            DialogManager.getInstance().dismissDialog();
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                        }
                    }

                    // The selection is compared by identity on the UI thread, so it is cleared
                    // only if no other zone was tapped while the request ran.
                    currentActivity.runOnUiThread(() -> {
                        if (zoneToBypass == bypassZone)
                            zoneToBypass = null;
                    });
                }
            });
		}
	}

	@Override
	public void onNegativeButtonPressed() {
		// Cancelling forgets both the dialog and the selected zone, so neither request path can
		// act on it later.
		bypassDialog = null;
		zoneToBypass = null;
	}

	/**
	 * Puts back the given status and drops the selection only when it is still this same zone
	 * object.
	 */
	private void restoreBypassZone(Zone zone, int status) {
		zone.setStatus(status);
		if (zoneToBypass == zone)
			zoneToBypass = null;
	}

	/**
	 * Handles a tap on a list position. A position the adapter maps to no item is ignored.
	 */
	public void onItemClickInStickyHeaderList(int sectionManagedIndex) {
		DetectorItemViewModel selectedDetector = adapter.getItem(sectionManagedIndex);

		if (selectedDetector == null) {
			return;
		}

        // In camera mode, a plain zone and an IP camera both open a CameraFragment, each by its
        // own id and name. The title is set in the activity and in SharedState, and a resource id
        // of -1 makes the string title the one that counts.
        if (isCameraScreen) {
			String cameraZoneName;
			int i_zoneID;
			if (!selectedDetector.isCamera()) {
				Zone zone = (Zone) selectedDetector.getItem();
				cameraZoneName = zone.getZoneName();
				i_zoneID = zone.getZoneID();
			} else {
				IpCamera cam = (IpCamera) selectedDetector.getItem();
				cameraZoneName = cam.getName();
				i_zoneID = cam.getId();
			}

			CameraFragment fragment = new CameraFragment(CameraFragment.CameraScreenType.CAMERA_TYPE, i_zoneID);

			// The transaction is committed only while ICAPI allows delivering to the activity;
			// otherwise the tap does nothing.
			if (!ICAPI.canReturnResponseToActivity())
				return;

			getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment, CameraFragment.CameraScreenType.CAMERA_TYPE.name()).addToBackStack(null).commit();

			getActivity().setTitle(cameraZoneName);
			SharedState.setActionBarTitleStringResourceId(-1);
			SharedState.setActionBarTitleString(cameraZoneName);
        } else {
            // Camera entries cannot be bypassed, so in detector mode a tap on one is ignored.
            if(selectedDetector.isCamera()){
                return;
            }
			zoneToBypass = (Zone) selectedDetector.getItem();
			String alertTitle = getString(R.string.detector_bypass);
			String alertMessage;
			String alertButton;
			boolean shouldShowCancelButton = true;
			// Whether bypass is allowed depends on the zone's partition association list. If
			// allowed, status 1 uses the bypass message with the "open" state, 2 the unbypass
			// message, and any other value the bypass message with the "ready" state. If not
			// allowed, only an OK button is offered and the message is chosen by whether the
			// status is 2.
			if (RGSystem.getInstance().shouldAllowDetectorsBypass(zoneToBypass.getPartAssocCSV())) {
				String alertMessageReadyState = getString(R.string.ready);
				if (zoneToBypass.getStatus() == 1) {
					String alertMessageOpenState = getString(R.string.open);
					alertMessage = getString(R.string.bypass_message, zoneToBypass.getZoneName(), alertMessageOpenState);
					alertButton = getString(R.string.bypass);
				} else if (zoneToBypass.getStatus() == 2) {
					alertMessage = getString(R.string.unbypass_message, zoneToBypass.getZoneName());
					alertButton = getString(R.string.unbypass);
				} else {
					alertMessage = getString(R.string.bypass_message, zoneToBypass.getZoneName(), alertMessageReadyState);
					alertButton = getString(R.string.bypass);
				}

			} else {
				alertButton = getString(R.string.ok);
				shouldShowCancelButton = false;
				if (zoneToBypass.getStatus() == 2) {
					alertMessage = getString(R.string.unbypass_message_sys_not_disarmed, zoneToBypass.getZoneName());
				} else {
					alertMessage = getString(R.string.bypass_message_sys_not_disarmed, zoneToBypass.getZoneName());
				}
			}

			// A grand master user gets a combined dialog with a mute button unless the zone's
			// presence value is 2. Value 1 labels the button and confirmation "unmute"; any other
			// value labels them "mute".
			if ((RGSystem.getInstance().getSite().isUserGrandMaster() && zoneToBypass.getPresenceMuted() != 2)) {
				String title = zoneToBypass.getZoneName();
				String confirmation = null;
				String muteButton = null;
				
				if (zoneToBypass.getPresenceMuted() == 1) {
					confirmation = getString(R.string.set_presence_confirmation, getString(R.string.unmute));
					muteButton = getString(R.string.unmute);
				} else {
					confirmation = getString(R.string.set_presence_confirmation, getString(R.string.mute));
					muteButton = getString(R.string.mute);
				}
				
				final WeakReference<DetectorsFragment> weakThis = new WeakReference<>(this);
				
				// The callback's button index is 0 for the positive button, 1 for the negative
				// button and 2 for the mute button. It does nothing once the fragment is gone or
				// detached.
				bypassDialog = DialogUI.dialogZonePresenceMute(getActivity(), null, alertTitle, title, alertMessage, confirmation, alertButton, muteButton, 
						null, shouldShowCancelButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i_buttonIndex) {
						DetectorsFragment thisFragment = weakThis.get();
						if (thisFragment == null || !thisFragment.isAdded())
							return;

						dialogInterface.dismiss();

						// positive button was pressed
						if (i_buttonIndex == 0) {
							thisFragment.onPositiveButtonPressed();
						}

						// or if it was the mute button
						else if (i_buttonIndex == 2) {
							bypassDialog = null;
							thisFragment.zoneMute(thisFragment.zoneToBypass);
						}

						// negative button was pressed
						else if (i_buttonIndex == 1) {
							// no callback needed
							thisFragment.bypassDialog = null;
							thisFragment.zoneToBypass = null;
						}
					}
				});
				
				bypassDialog.show();
			} else {
				// With no cancel button, no listener is set, so pressing OK only closes the dialog
				// and zoneToBypass keeps the zone until the next tap.
				RiscoAlertDialog riscoAlertDialog = new RiscoAlertDialog(getActivity(), alertTitle, alertMessage, alertButton, shouldShowCancelButton);
				bypassDialog = riscoAlertDialog;
				// only a bypass-capable dialog reports its buttons back
				riscoAlertDialog.setButtonListener(shouldShowCancelButton ? this : null);
				bypassDialog.show();
			}
		}
	}

	/**
	 * Builds the sticky-header adapter over the provider, with one factory for header rows and one
	 * for detector rows.
	 */
	private void populateRecyclerListView() {
		IViewHolderFactory<DetectorHeaderViewModel, DetectorListItemHeaderViewHolder> headerFactory = new
                IViewHolderFactory<DetectorHeaderViewModel, DetectorListItemHeaderViewHolder>() {
			@Override
			public DetectorListItemHeaderViewHolder create(View view) {
				return new DetectorListItemHeaderViewHolder(view);
			}
		};

		IViewHolderFactory<DetectorItemViewModel, DetectorListItemViewHolder> itemFactory = new
                IViewHolderFactory<DetectorItemViewModel, DetectorListItemViewHolder>() {
			@Override
			public DetectorListItemViewHolder create(View view) {
				return new DetectorListItemViewHolder(view);
			}
		};

		// When the list is empty, the adapter is created but never attached.
		adapter = new RecyclerViewEndlessStickyHeadersAdapter<>(dataProvider, R.layout.detector_list_item_header, R.layout.detector_list_item, itemFactory, headerFactory);

		if (isEmpty) {
			return;
		}

		recyclerView.setAdapter(adapter);
		// The decoration draws the section headers from the adapter. The touch listener turns taps
		// into adapter indexes for onItemClickInStickyHeaderList.
		final RecyclerSimpleHeadersDecoration recyclerSimpleHeadersDecoration = new RecyclerSimpleHeadersDecoration<>(adapter);

		recyclerView.addItemDecoration(recyclerSimpleHeadersDecoration);
		recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), (View view, int sectionManagedIndex) -> {
            onItemClickInStickyHeaderList(sectionManagedIndex);
        }));


	}

	/**
	 * Shows the empty message for the current mode. Only a design controller that is not the
	 * default one recolors the message background, using the menuScreenBackgroundColor key with
	 * white as fallback.
	 */
	private View populateEmptyView(View emptyView) {
		TextView textView = (TextView) emptyView.findViewById(R.id.emptyListViewMessage);
		textView.setText(isCameraScreen ? R.string.empty_camera_list : R.string.empty_detector_list);

		DesignController designController = DesignController.getInstance(getActivity());
		if (!(designController instanceof DefaultDesignController)) {
			DesignController.setColor(textView.getBackground(), "menuScreenBackgroundColor", Color.WHITE);
		}
		return emptyView;
	}

	/**
	 * Sets up the filter row: a camera-type chooser in camera mode, and a partition spinner in
	 * detector mode.
	 */
	private void populateFilterSpinner(View container) {
		RelativeLayout rl_detectorsContainer = (RelativeLayout) container.findViewById(R.id.detectors_sort_spinner_container);

		Spinner spinnerFilterDetectors = (Spinner) container.findViewById(R.id.detectors_sort_spinner);
		textViewChooseCameras = (TextView) container.findViewById(R.id.textViewChooseCamerasFragmentDetectors);

		DesignController designController = DesignController.getInstance(getActivity());
		if (designController != null) {
			designController.setTabViewBackgroundColor(rl_detectorsContainer);
		}

		if (isCameraScreen) {
			spinnerFilterDetectors.setVisibility(View.GONE);
			textViewChooseCameras.setVisibility(View.VISIBLE);
			// Weak reference so the chooser dialog callback does not keep the fragment alive.
			final WeakReference<DetectorsFragment> weakThis = new WeakReference<>(this);

			textViewChooseCameras.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					DialogChooseCamera chooseCameraDialog = new DialogChooseCamera();
					chooseCameraDialog.setSelectedPosition(displayCameras);
					chooseCameraDialog.setDialogFragmentCallback(new DialogFragmentCallback() {
						@Override
						public void onClick(DialogFragment dialogFragment, int i_position) {
							DetectorsFragment thisFragment = weakThis.get();
							if (thisFragment == null)
								return;

							String cameraType = thisFragment.getString(R.string.all_cameras);
							displayCameras = i_position;
							// Example: position 1 shows IP cameras only and labels the chooser "IP
							// camera". A position above 2 leaves both flags unchanged, but the
							// label falls back to "all cameras".
							if (i_position == 0) {
								dataProvider.setShouldShowIpCameras(true);
								dataProvider.setShouldShowPirCameras(true);
							} else if (1 == i_position) {
								dataProvider.setShouldShowIpCameras(true);
								dataProvider.setShouldShowPirCameras(false);
								cameraType = thisFragment.getString(R.string.ip_camera);
							} else if (2 == i_position) {
								dataProvider.setShouldShowIpCameras(false);
								dataProvider.setShouldShowPirCameras(true);
								cameraType = thisFragment.getString(R.string.pir_camera);
							}

							// After the flags change, the whole provider is rebuilt and handed to
							// the adapter; no partition filter is applied here.
							dataProvider.createData();

							adapter.update(dataProvider);
							textViewChooseCameras.setText(cameraType);
							dialogFragment.dismiss();
						}
					});

					chooseCameraDialog.show(getActivity().getSupportFragmentManager(), null);
				}
			});

			return;
		}

		textViewChooseCameras.setVisibility(View.GONE);
		spinnerFilterDetectors.setVisibility(View.VISIBLE);

		// The spinner gets entries only when there are two or more partitions. For three
		// partitions it holds four entries: "all partitions" at position 0, then one name per
		// partition in list order. Each entry starts with the Unicode left-to-right mark.
		ArrayList<String> aPartitions = null;
		ArrayList<Partition> partitions = RGSystem.getInstance().getArrayPartitions();
		if (partitions != null) {
			if (partitions.size() > 1) {
				aPartitions = new ArrayList<>();

				aPartitions.add("\u200E" + getString(R.string.all_partitions));
				for (Partition partition : partitions) {
					String name = RGSystem.getInstance().getPartitionName(partition.getId());
					aPartitions.add("\u200E" + name);
				}
			}
		}

		// With no partitions or a single one, the spinner is hidden but keeps its space, and the
		// list is set to fill its parent.
		if (aPartitions == null || aPartitions.size() == 0) {
			spinnerFilterDetectors.setVisibility(View.INVISIBLE);
			recyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			recyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		} else {
			spinnerFilterDetectors.setAdapter(new ArrayAdapterPartitions(getActivity(), aPartitions, R.layout.simple_spinner_item, R.layout.custom_simple_spinner_dropdown_item));
			// Selections reach onItemSelected, which stores the position and reloads.
			spinnerFilterDetectors.setOnItemSelectedListener(this);
		}

	}

	/**
	 * Does nothing before the adapter exists. Otherwise it loads the provider's data for the
	 * stored spinner position.
	 */
	private void refreshListAccordingToSelectedPartition() {
		if (adapter != null) {
            adapter.update(dataProvider.loadByPartition(currentPartition));
		}
	}
	
	/**
	 * Sets or clears presence mute for one zone, using the same PIN step and the same request flow
	 * as the bypass path. No status is changed locally, so nothing is undone on failure.
	 */
	private void zoneMute(final Zone zoneToMute) {
		if (RGSystem.getInstance().shouldEnterPinCode()) {
            FragmentActivity activity = getActivity();
            if (activity == null)
                return;

            final WeakReference<DetectorsFragment> weakThis = new WeakReference<>(this);
            if (RGSystem.getInstance().getSite() != null) {

                DialogPinCode dialog = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
                dialog.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {

                    @Override
                    public void onCorrectPINCodeEntered() {
                        DetectorsFragment thisFragment = weakThis.get();
                        if (thisFragment == null)
                            return;

                        thisFragment.zoneMute(zoneToMute);
                    }

                    @Override
                    public void onPINCodeCancel() { }
                });
                dialog.show(activity.getSupportFragmentManager(), null);
            }
		} else {
			String message = getString(R.string.updating);
			DialogManager.getInstance().showLoadingDialog(getActivity(), message);

			// The check is on the shared selection rather than the argument, and the loading
			// dialog is closed again when nothing is selected.
			if (zoneToBypass == null) {
				DialogManager.getInstance().dismissDialog();
				return;
			}
			
            // This request takes zone ids, not zone objects.
            final ArrayList<Integer> lZones = new ArrayList<>();
            lZones.add(zoneToMute.getZoneID());
            
            // Example: a presence value of 1 sends false; any other value, such as 0, sends true.
            final boolean presence = !(zoneToMute.getPresenceMuted() == 1);

            final WeakReference<Activity> weakActivity = new WeakReference<>(getActivity());
            final WeakReference<DetectorsFragment> weakThis = new WeakReference<>(this);
            ICAPI.execute(new Runnable() {
                @Override
                public void run() {
                    RGSystem system = RGSystem.getInstance();
                    RGUser user = RGUser.getInstance();

                    ICAPI icapi = new ICAPI();
                    boolean authorized = icapi.authenticate(weakActivity.get(), user.getUserName(), user.getPassword());

                    if (!authorized) {
                        DialogManager.getInstance().dismissDialogLoading();
                        return;
                    }

                    final SetZonePresenceMute response = icapi.setZonePresenceMute(system.getElasURL(),
                            user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()),
                            user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), lZones, presence);

                    final FragmentActivity currentActivity = (FragmentActivity) weakActivity.get();
                    if (currentActivity == null)
                        return;
                    
                    // Stops before any UI work once the fragment is gone or detached.
                    DetectorsFragment thisFragment = weakThis.get();
                    if (thisFragment == null || !thisFragment.isAdded()) {
                        return;
                    }

                    // An error state shows the response's error text with a connection error
                    // title. Success applies the returned control panel state and closes the
                    // loading dialog. Both paths run on the UI thread and only while the fragment
                    // is attached.
                    if (ICAPI.isError(currentActivity, response.getResponseState())) {
                        if (zoneToMute != null) {

                            currentActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Activity newCurrentActivity = weakActivity.get();
                                    DetectorsFragment thisFragment = weakThis.get();

                                    if (newCurrentActivity == null)
                                        return;
                                    
                                    if (thisFragment == null || !thisFragment.isAdded()) {
                                        return;
                                    }

                                    DialogManager.getInstance().showErrorDialog(newCurrentActivity, response.getErrorText(),
                                            thisFragment.getString(R.string.connection_error));
                                }
                            });
                        }
                    } else {
                        currentActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Activity newCurrentActivity = weakActivity.get();
                                DetectorsFragment thisFragment = weakThis.get();

                                if (newCurrentActivity == null)
                                    return;

                                if (thisFragment == null || !thisFragment.isAdded()) {
                                    return;
                                }

                                RGSystem.getInstance().setSystemStateAfterSetRequests(response.getControlPanelState(), null);

                                DialogManager.getInstance().dismissDialog();
                            }
                        });
                    }

                    // The selection is cleared on the UI thread after the response, as in the
                    // bypass path.
                    currentActivity.runOnUiThread(() -> {
                        if (zoneToBypass == zoneToMute)
                            zoneToBypass = null;
                    });
                }
            });
		}	
	}

}
