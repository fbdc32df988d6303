/*
 * Shows the site's cameras, both zone cameras and IP cameras, in a list with sticky headers fed by
 * a DetectorsDataProvider. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, rebuilds the data when detectors change. A type chooser switches the provider between
 * IP, PIR and all cameras. Tapping a row opens a CameraFragment in the activity's frame container
 * on the back stack; when an IP camera is reachable only through an NVR and that NVR is found, the
 * fragment is linked to an NVR connection. When the provider has no entries, an empty-list message
 * replaces the list.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.DetectorsDataProvider;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.model.IpCamera;
import com.fendavel.irisco.cloud.model.NVR;
import com.fendavel.irisco.cloud.model.Zone;
import com.fendavel.irisco.dialogs.DialogChooseCamera;
import com.fendavel.irisco.dialogs.RiscoWhatIsNewFragment;
import com.fendavel.irisco.model.DetectorHeaderViewModel;
import com.fendavel.irisco.model.DetectorItemViewModel;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.NvrCamera;
import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;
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

public class CamerasFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    /**
     * Passed to DetectorsDataProvider.getInstance so the provider is obtained for the camera
     * screen.
     */
    private static final boolean isCameraScreen = true;
    protected boolean isEmpty;
    protected RecyclerView recyclerView;
    private RecyclerViewEndlessStickyHeadersAdapter<DetectorItemViewModel, DetectorHeaderViewModel, DetectorListItemViewHolder, DetectorListItemHeaderViewHolder> adapter;
    private DetectorsDataProvider dataProvider;
    /**
     * currentPartition holds the last partition given to onItemSelected; displayCameras holds the
     * chooser option last picked and is passed as the dialog's preselected position.
     */
    private int currentPartition, displayCameras = 0;
    private TextView textViewChooseCameras;
    /**
     * Label of the last chosen filter, put back on the chooser text in onResume; it stays null
     * until the chooser is used.
     */
    private String choosenItemListName = null;
    /**
     * Rebuilds the provider's data and reloads the list on the UI thread; before the adapter
     * exists, the broadcast is ignored.
     */
    private BroadcastReceiver detectorsHasChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                getActivity().runOnUiThread(() -> {
                    dataProvider.createData();
                    refreshListAccordingToSelectedPartition();
                });
            }
        }
    };

    public static CamerasFragment newInstance() {
        return new CamerasFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentPartition = 0;
        dataProvider = DetectorsDataProvider.getInstance(isCameraScreen);
        IntentFilter intentFilter = new IntentFilter("risco.detectors.broadcast");
        // Must stay paired with the unregisterReceiver call in onDestroy on the same activity.
        getActivity().registerReceiver(detectorsHasChangedReceiver, intentFilter);
    }

    protected boolean isEmpty() {
        return dataProvider.isListEmpty();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the result in the isEmpty field, which populateRecyclerListView reads; in the
        // empty case recyclerView is never assigned.
        if (isEmpty = isEmpty()) {
            View v = inflater.inflate(R.layout.empty_list_layout, container, false);
            return populateEmptyView(v);
        }

        View v = inflater.inflate(R.layout.fragment_cameras, container, false);
        recyclerView = v.findViewById(R.id.recyclerViewCamerasFragment);
        recyclerView.setLayoutManager(LayoutManagerProvider.getLinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);

        FragmentActivity activity = getActivity();

        if (activity != null) {
            // The camera list is locked to portrait.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Must run after recyclerView is found, because it attaches the adapter to it.
        populateRecyclerListView(getActivity());
        populateFilterSpinner(v);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // With the empty layout, onCreateView returns before building the adapter, so the adapter
        // is built here; populateRecyclerListView then stops before touching the null
        // recyclerView.
        if (adapter == null)
            populateRecyclerListView(getActivity());
        if (choosenItemListName != null) {
            textViewChooseCameras.setText(choosenItemListName);
        }
        refreshListAccordingToSelectedPartition();

        FragmentActivity activity = getActivity();
        ActionBar actionBar = activity.getActionBar();

        if (actionBar != null) {
            MainScreen mainScreen = (MainScreen) activity;

            // The action bar is shown unless an alarm is active and not minimized.
            if (!mainScreen.getAlarmManager().isAlarmActivated() || mainScreen.getAlarmManager().isAlarmMinimized()) {
                actionBar.show();
            }
        }

        activity.invalidateOptionsMenu();
        if (activity instanceof MainScreen) {
            MainScreen mainScreen = (MainScreen) activity;
            mainScreen.updateStatusbar(this);
        }

        // After 100 ms on the main looper, the what's-new screen is shown, but only when the
        // system has no panel.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!RGSystem.getInstance().hasPanel()) {
                RiscoWhatIsNewFragment.showWhatIsNew();
            }
        }, 100);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(detectorsHasChangedReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int partition, long id) {
        // Reselecting the current partition does nothing.
        if (partition == currentPartition)
            return;

        currentPartition = partition;
        refreshListAccordingToSelectedPartition();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private void populateRecyclerListView(FragmentActivity activity) {
        IViewHolderFactory headerFactory = DetectorListItemHeaderViewHolder::new;
        IViewHolderFactory itemFactory = DetectorListItemViewHolder::new;

        // The adapter is created even for an empty list, so later refreshes and filter changes
        // have an adapter to update; the early return below then skips wiring recyclerView, which
        // is null in that case.
        adapter = new RecyclerViewEndlessStickyHeadersAdapter(dataProvider, R.layout.detector_list_item_header, R.layout.camera_list_item, itemFactory, headerFactory);

        if (isEmpty)
            return;

        recyclerView.setAdapter(adapter);
        RecyclerSimpleHeadersDecoration headersDecoration = new RecyclerSimpleHeadersDecoration(adapter);
        recyclerView.addItemDecoration(headersDecoration);

        // The click listener reaches the activity through a weak reference and returns early if
        // the activity is gone.
        WeakReference weakReference = new WeakReference(activity);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), (view, position) -> {
            try {
                FragmentActivity activity1 = (FragmentActivity) weakReference.get();
                if (activity1 == null)
                    return;

                boolean isIpCamera;
                NVR nvr = null;
                String cameraName;
                IpCamera ipCamera = null;
                int cameraID = -1;

                DetectorItemViewModel item = adapter.getItem(position);

                if (item == null)
                    return;

                // isCamera decides the model type: a non-camera item is a Zone, and its zone name
                // and ID are used.
                isIpCamera = item.isCamera();

                if (!isIpCamera) {
                    Zone zone = (Zone) item.getItem();
                    cameraName = zone.getZoneName();
                    cameraID = zone.getZoneID();
                } else {
                    ipCamera = (IpCamera) item.getItem();
                    cameraName = ipCamera.getName();
                    cameraID = ipCamera.getId();
                }

                // An NVR-only camera is matched to the site's NVRs by comparing each NVR id with
                // the camera's NVR id, stopping at the first match. Without a match, the camera
                // opens like any other, by id only.
                if (ipCamera != null && ipCamera.isOnlyViaNvr()) {
                    ArrayList<NVR> nvrList = RGSystem.getInstance().getSiteDetails().getNVRs();
                    int size = nvrList.size();
                    NVR element;
                    for (int i = 0; i < size; i++) {
                        element = nvrList.get(i);
                        if (element.getId() == ipCamera.getNvrId()) {
                            nvr = element;
                            break;
                        }
                    }
                    if (nvr != null)
                        displayCamera(activity1, ipCamera, cameraName, nvr);
                    else
                        displayCamera(activity1, cameraID, cameraName);
                } else {
                    displayCamera(activity1, cameraID, cameraName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
    }

    private View populateEmptyView(View v) {
        TextView emptyListViewMessage = v.findViewById(R.id.emptyListViewMessage);
        emptyListViewMessage.setText(R.string.empty_camera_list);

        DesignController designController = DesignController.getInstance(getActivity());
        // Only non-default designs recolor the message background, using the
        // menuScreenBackgroundColor key with Color.WHITE passed in.
        if (!(designController instanceof DefaultDesignController))
            DesignController.setColor(emptyListViewMessage.getBackground(), "menuScreenBackgroundColor", Color.WHITE);

        return v;
    }

    // Sets up the chooser that filters the list by camera type.
    private void populateFilterSpinner(View v) {
        RelativeLayout rl = v.findViewById(R.id.relativeLayoutSortCamerasFragment);
        textViewChooseCameras = v.findViewById(R.id.textViewChooseCamerasFragmentDetectors);
        textViewChooseCameras.setVisibility(View.VISIBLE);

        DesignController designController = DesignController.getInstance(getActivity());

        if (designController != null)
            designController.setTabViewBackgroundColor(rl);

        // The dialog callback holds the fragment weakly and does nothing if the fragment has gone.
        WeakReference<CamerasFragment> camFragReference = new WeakReference<>(this);
        textViewChooseCameras.setOnClickListener(v1 -> {

            DialogChooseCamera dialog = new DialogChooseCamera();

            dialog.setSelectedPosition(displayCameras);
            dialog.setDialogFragmentCallback((dialog1, choosenItemNumber) -> {
                CamerasFragment camerasFragment = camFragReference.get();
                if (camerasFragment == null)
                    return;

                // The label defaults to all cameras, so a choice number that matches none of the
                // three constants keeps the provider's flags and shows that label.
                String choosenName = camerasFragment.getString(R.string.all_cameras);

                camerasFragment.displayCameras = choosenItemNumber;
                if (choosenItemNumber == DialogChooseCamera.WHICH_ALL) {
                    camerasFragment.dataProvider.setShouldShowIpCameras(true);
                    camerasFragment.dataProvider.setShouldShowPirCameras(true);
                } else if (DialogChooseCamera.WHICH_IP == choosenItemNumber) {
                    camerasFragment.dataProvider.setShouldShowIpCameras(true);
                    camerasFragment.dataProvider.setShouldShowPirCameras(false);
                    choosenName = camerasFragment.getString(R.string.ip_camera);
                } else if (DialogChooseCamera.WHICH_PIR == choosenItemNumber) {
                    camerasFragment.dataProvider.setShouldShowIpCameras(false);
                    camerasFragment.dataProvider.setShouldShowPirCameras(true);
                    choosenName = camerasFragment.getString(R.string.pir_camera);
                }

                camerasFragment.choosenItemListName = choosenName;

                // The data is rebuilt after the flags change, and the adapter is given the whole
                // provider rather than a partition subset.
                camerasFragment.dataProvider.createData();
                camerasFragment.adapter.update(camerasFragment.dataProvider);

                camerasFragment.textViewChooseCameras.setText(choosenName);
                dialog1.dismiss();
            });

            dialog.show(getActivity().getSupportFragmentManager(), null);
        });
    }

    private void refreshListAccordingToSelectedPartition() {
        // currentPartition is set to 0 here, so the load always uses partition 0, whatever
        // onItemSelected stored.
        currentPartition = 0;
        if (adapter != null) {
            adapter.update(dataProvider.loadByPartition(currentPartition));
        }
    }

    private void displayCamera(FragmentActivity activity, IpCamera cameraToDisplay, String cameraName, NVR nvr) {
        NvrCamera nvrCamera = null;
        if (nvr != null) {
            int cameraId = cameraToDisplay.getId();
            int cameraNo = cameraToDisplay.getNvrChannelNo();
            RiscoDahuaP2PNvr dahuaP2PNvr = RiscoDahuaP2PNvr.getInstance();
            // The NVR is set on the instance returned by RiscoDahuaP2PNvr.getInstance, and
            // NvrCamera is built from it with the camera's NVR channel number and id.
            dahuaP2PNvr.setNvr(nvr);
            nvrCamera = new NvrCamera(dahuaP2PNvr, cameraNo, cameraId);
        }
        // nvrCamera stays null when nvr is null, and the fragment is still opened by camera id.
        CameraFragment cameraFragment = new CameraFragment(CameraFragment.CameraScreenType.CAMERA_TYPE, cameraToDisplay.getId());
        cameraFragment.setNvrCamera(nvrCamera);

        // Replacing the frame container and adding the transaction to the back stack lets Back
        // return to this list; the tag is the screen type's name.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, cameraFragment, CameraFragment.CameraScreenType.CAMERA_TYPE.name()).addToBackStack(null)
                .commit();

        activity.setTitle(cameraName);
        // Besides the activity title, the camera name is stored in SharedState as the title
        // string, with -1 passed as the title resource id.
        SharedState.setActionBarTitleStringResourceId(-1);
        SharedState.setActionBarTitleString(cameraName);
    }

    /**
     * Opens a camera by id alone; used for zone cameras and for IP cameras without a matching NVR.
     */
    private void displayCamera(FragmentActivity activity, int cameraID, String cameraName) {
        CameraFragment cameraFragment = new CameraFragment(CameraFragment.CameraScreenType.CAMERA_TYPE, cameraID);

        activity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, cameraFragment, CameraFragment.CameraScreenType.CAMERA_TYPE.name()).addToBackStack(null)
                .commit();

        activity.setTitle(cameraName);
        SharedState.setActionBarTitleStringResourceId(-1);
        SharedState.setActionBarTitleString(cameraName);
    }
}
