/*
 * Shows the control panel event log as a sticky-header list under three action-bar tabs that
 * filter events by priority, and lets the user open an event's video or report the event. onCreate
 * loads events from RGSystem and registers a broadcast receiver that reloads them and refilters
 * for the selected tab. onCreateView builds the tabs and posts the list setup 100 ms later. Tab
 * selection, resume and the receiver all go through updateListAccordingToTab, which filters
 * logEvents into updateData. A tap on the last row loads more events in the background, while
 * other taps fetch a video event, open a report dialog or flag an expired report. Background work
 * goes through ICAPI with weak references to the activity, and results come back on the UI thread.
 */
package com.fendavel.irisco.fragments;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.HistoryDataProvider;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.ControlPanelEvent;
import com.fendavel.irisco.cloud.model.VideoEvent;
import com.fendavel.irisco.cloud.response.ControlPanelGetEventLog;
import com.fendavel.irisco.cloud.response.GetVideoEventByUID;
import com.fendavel.irisco.cloud.response.MSDHandle;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.model.HistoryHeaderViewModel;
import com.fendavel.irisco.model.HistoryItemViewModel;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.utils.VideoEventManager;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.views.viewholders.HistoryListItemHeaderViewHolder;
import com.fendavel.irisco.views.viewholders.HistoryListItemViewHolder;
import com.fendavel.irisco.views.viewholders.LoadMoreItemViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import riscorecyclerview.base.IViewHolderFactory;
import riscorecyclerview.listeners.RecyclerItemClickListener;
import riscorecyclerview.stickyheaders.adapters.RecyclerViewEndlessStickyHeadersAdapter;
import riscorecyclerview.stickyheaders.helpers.LayoutManagerProvider;
import riscorecyclerview.stickyheaders.itemdecoration.RecyclerSimpleHeadersDecoration;

/**
 * Listens for video event callbacks, of which only didGetVideoEvent and didFailOperation do any
 * work. Also listens for the report dialog's buttons, where only the positive button starts a
 * request.
 */
public class HistoryFragment extends Fragment implements VideoEventManager.VideoEventListener, RiscoAlertDialog.OnButtonPressedListener {

    private static final String TAG = "HistoryFragment";
    private ActionBar actionBar;
    /**
     * The record last tapped that had a video UID or a report option. onPositiveButtonPressed
     * reads it to build the report request, and openCameraScreen passes it to CameraFragment.
     */
    private ControlPanelEvent tcpLogRecord;
    /**
     * Set only when a video event is tapped; openCameraScreen uses it as the activity title.
     */
    private String eventName;
    /**
     * Gates onTabSelected. onResume sets it true and openCameraScreen sets it false, so tab
     * callbacks after the camera screen opens do nothing until this fragment resumes.
     */
    private boolean mShouldChangeTabs;
    private DesignController designController;
    private RiscoAlertDialog reportToMSDDialog;
    /**
     * First visible row, saved just before the camera screen opens. populateRecyclerListView
     * scrolls back to it when the view is rebuilt; it is 0 the first time.
     */
    private int lastPossition = 0;

    /**
     * Last tab the user picked, reselected in onResume. It stays null until a tab is selected
     * while the adapter exists.
     */
    private ActionBar.Tab mTabSelected;
    private ActionBar.Tab mTabAllEvents;
    private ActionBar.Tab mTabTroubles;
    private ActionBar.Tab mTabAlarms;
    /**
     * Unfiltered event list. The tab filters build new lists from it and never change it; only
     * onCreate and the broadcast receiver replace it.
     */
    private ArrayList<ControlPanelEvent> logEvents;


    /**
     * Null until the runnable posted by onCreateView calls populateRecyclerListView, so code that
     * can run earlier checks it first.
     */
    private RecyclerViewEndlessStickyHeadersAdapter<HistoryItemViewModel,
            HistoryHeaderViewModel,
            HistoryListItemViewHolder,
            HistoryListItemHeaderViewHolder> adapter;
    private HistoryDataProvider dataProvider;
    /**
     * Registered in onCreate and unregistered in onDetach.
     */
    private BroadcastReceiver eventLogHasChangedReceiver;
    private Handler mHandlerMain;

    // Sticky headers
    private RecyclerView recyclerView;
    private RecyclerSimpleHeadersDecoration<HistoryListItemHeaderViewHolder> itemDecoration;
    /**
     * These three factories create view holders for section headers, event rows and the trailing
     * load-more row, and are handed to the adapter.
     */
    private IViewHolderFactory<HistoryHeaderViewModel, HistoryListItemHeaderViewHolder> factoryHeader =
            HistoryListItemHeaderViewHolder::new;
    private IViewHolderFactory<HistoryItemViewModel, HistoryListItemViewHolder> factoryItem =
            HistoryListItemViewHolder::new;
    private IViewHolderFactory<HistoryItemViewModel, LoadMoreItemViewHolder> factoryLoadMoreItem =
            LoadMoreItemViewHolder::new;


    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment HistoryFragment.
     */
    public static HistoryFragment newInstance() {
        HistoryFragment fragment = new HistoryFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so posted runnables run on the UI thread.
        mHandlerMain = new Handler();

        // Loaded before onCreateView runs. getEvents never returns null, so the logEvents check in
        // onCreateView passes.
        logEvents = getEvents();

        // Weak references keep the receiver from holding the activity or fragment alive after they
        // go away.
        WeakReference<Activity> weakActivity = new WeakReference<>(getActivity());
        WeakReference<HistoryFragment> weakThis = new WeakReference<>(this);

        eventLogHasChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Activity activity = weakActivity.get();
                if (activity == null) return;

                // Refreshes only when a tab is selected, because that tab's custom view title
                // chooses which filter applies.
                if (activity.getActionBar() != null) {
                    if (activity.getActionBar().getSelectedTab() != null) {
                        activity.runOnUiThread(() -> {
                            HistoryFragment fragment = weakThis.get();
                            if (fragment == null) return;

                            String title = ((TextView) activity.getActionBar().getSelectedTab().getCustomView().findViewById(R.id.titleCustomTab)).getText().toString();
                            // Reloads from RGSystem so that the refilter sees whatever records it
                            // holds now.
                            logEvents = getEvents();
                            updateListAccordingToTab(title);
                        });
                    }
                }
            }
        };
        // The receiver fires only for intents whose action equals this exact string, so the sender
        // must use the same one.
        IntentFilter filter = new IntentFilter("risco.eventlog.bradcast");
        getActivity().registerReceiver(eventLogHasChangedReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Turns tab callbacks back on after openCameraScreen turned them off.
        mShouldChangeTabs = true;
        // Restores the tab title that onTabSelected stored in SharedState. The refilter runs 100
        // ms later and is skipped if the activity is finishing or destroyed, or the fragment is no
        // longer added.
        String currentTabTitle = SharedState.getInstance().getHistoryFragmentSelectedTabTitle();
        if (currentTabTitle != null && mTabSelected != null) {
            actionBar.selectTab(mTabSelected);
            mHandlerMain.postDelayed(() -> {
                if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed() || !isAdded()) return;
                updateListAccordingToTab(currentTabTitle);
            }, 100);
        }
        if (adapter != null) {
            // Redraws rows so that changes to records, such as a cleared MSD after a report, show
            // up.
            adapter.notifyDataSetChanged();
        }
        FragmentActivity activity = getActivity();
        // While this screen is showing, the menu is padded by two action bar heights, matching the
        // root view's padding for the bar plus its tab row; onPause puts it back to one.
        int px = ConstantsRisco.getActionBarSize(activity);
        if (activity instanceof MainScreen) {
            MainScreen act = (MainScreen) activity;
            act.setMenuPadding(0, 2 * px, 0, 0);
        }

        // Locks the screen to portrait while showing; nothing in this class resets the
        // orientation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onPause() {
        super.onPause();
        FragmentActivity activity = getActivity();
        // Returns the menu padding to a single action bar height once the tab row is no longer
        // needed.
        int px = ConstantsRisco.getActionBarSize(activity);
        if (activity instanceof MainScreen) {
            MainScreen act = (MainScreen) activity;
            act.setMenuPadding(0, px, 0, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootViev = inflater.inflate(R.layout.fragment_history, container, false);
        // Top padding is twice the theme's action bar height, which keeps the list below both the
        // bar and the stacked tab row.
        rootViev.setPadding(0, 2 * getActionBarSize(), 0, 0);
        // Must be set before setActionBar, because setActionBar and createTab both read
        // designController.
        designController = DesignController.getInstance(getActivity());
        setActionBar();

        recyclerView = rootViev.findViewById(R.id.recycler_view);

        // List building is posted 100 ms later. Until it runs, adapter, dataProvider and
        // itemDecoration are null, so onTabSelected returns early and updateData takes its
        // fallback path.
        if (logEvents != null) {
            WeakReference<FragmentActivity> reference = new WeakReference<>(getActivity());
            mHandlerMain.postDelayed(() -> {
                FragmentActivity activity = reference.get();
                if (activity == null) return;
                populateRecyclerListView(activity);
            }, 100);
        }

        return rootViev;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses the report dialog so it does not outlive the visible screen; a later tap
        // creates a new one.
        dismissReportToMSDDialog();
    }

    @Override
    public void onDetach() {
        // Pairs with the registration in onCreate. Switching back to standard navigation removes
        // the tab row for other screens.
        getActivity().unregisterReceiver(eventLogHasChangedReceiver);
        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        super.onDetach();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On return to portrait, the three tabs are re-added in their fixed order and the
        // previously selected tab is reselected. It returns early if the tabs were never created
        // or the bar holds none.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mTabAllEvents == null || mTabTroubles == null || mTabAlarms == null
                    || actionBar.getTabCount() == 0) {
                return;
            }
            ActionBar.Tab currentTab = actionBar.getSelectedTab();
            actionBar.removeAllTabs();
            actionBar.addTab(mTabAllEvents);
            actionBar.addTab(mTabTroubles);
            actionBar.addTab(mTabAlarms);
            actionBar.selectTab(currentTab);
        }
    }

    @Override
    public void didGetVideoEvent(VideoEvent videoEvent) {
        // Dismisses the loading dialog right away; opening the camera is posted to the UI thread
        // because this callback may arrive on another thread.
        DialogManager.getInstance().dismissDialog();
        if (getActivity() != null) {
                getActivity().runOnUiThread(() -> openCameraScreen(videoEvent));
        }
    }

    @Override
    public void didFailOperation(int operationId, String errorText, int errorCode) {
        if (getActivity() == null) return;
        DialogManager.getInstance().dismissDialog();
        // Error text takes priority over the error code. With null text and code 0, only the
        // loading dialog is dismissed.
        if (errorText != null) {
            DialogManager.getInstance().showErrorDialog(getActivity(), errorText, getString(R.string.connection_error));
        } else if (errorCode != 0) {
            DialogManager.getInstance().showErrorDialog(getActivity(), errorCode, getString(R.string.connection_error));
        }
    }

    /**
     * The interface requires these callbacks; this screen does no work in them.
     */
    @Override
    public void didFindCameraInfo(int cameraId) {
    }

    @Override
    public void didFinishOperation() {
    }

    @Override
    public void didFinishSnapshot(int snapshotId, String imagePath) {
    }

    @Override
    public void didFinishSnapshotImage(int snapshotId, Bitmap snapshot) {
    }

    @Override
    public void didReceiveNewImages(ArrayList<Pair<Integer, String>> imagesArrayList) {
    }

    @Override
    public void didReceiveNewVideos(int cameraIndex, Pair<Integer, String> videoFileUrl) {
    }

    @Override
    public void onPositiveButtonPressed() {
        // The loading dialog is shown before the background call starts; the success branch below
        // dismisses it.
        DialogManager.getInstance().showLoadingDialog(getActivity(), null);
        WeakReference<Activity> reference =new WeakReference<>(getActivity());
        ICAPI.execute(() -> {
            RGSystem iesSystem = RGSystem.getInstance();
            RGUser currentUser = RGUser.getInstance();
            ICAPI I = new ICAPI();

            // canReturnResponseToActivity is checked before and after each network step, and again
            // on the UI thread before the dialog shows. Once responses can no longer be delivered,
            // no further work or UI follows.
            if(!ICAPI.canReturnResponseToActivity()) return;
            if (!I.authenticate(reference.get(), currentUser.getUserName(), currentUser.getPassword())) return;

            // The report identifies the event by the MSD tag of tcpLogRecord, which was set when
            // the report dialog was opened.
            MSDHandle msdHandle = I.msdHandle(iesSystem.getElasURL(),
                    currentUser.getAuthorizationTokenType(currentUser.getUserName()),
                    currentUser.getAuthorizationToken(currentUser.getUserName()),
                    currentUser.getICAPISessionId(currentUser.getUserName()),
                    currentUser.getICAPISiteId(currentUser.getUserName()), tcpLogRecord.getMsd().getMsdTag());

            if(!ICAPI.canReturnResponseToActivity()) return;
            Activity activity = reference.get();
            ICAPI.isError(activity, msdHandle.getResponseState());
            if(activity == null) return;

            // A result of 0 means success. It confirms the report, clears the record's MSD so
            // later taps no longer open the report dialog, and redraws the rows.
            if (msdHandle.getResult() == 0) {
                if(!ICAPI.canReturnResponseToActivity()) return;
                activity.runOnUiThread(() -> {
                    Activity activity1 = reference.get();
                    if(activity1 == null) return;

                    DialogManager.getInstance().dismissDialog();
                    RiscoAlertDialog reportSuccessedDialog =
                            new RiscoAlertDialog(activity1, activity1.getString(R.string.alerts), activity1.getString(R.string.event_reported, tcpLogRecord.getEventName()), activity1.getString(R.string.ok), false);
                    if(!ICAPI.canReturnResponseToActivity()) return;
                    reportSuccessedDialog.show();
                    tcpLogRecord.setMsd(null);
                    adapter.notifyDataSetChanged();
                });
            }
        });
    }

    @Override
    public void onNegativeButtonPressed() {

    }

    /**
     * Replaces the list contents by invalidating cached sticky headers, rebuilding the provider
     * data and handing it to the adapter. If a step throws while all three objects exist, the
     * exception is dropped. If some were still null, for example before the posted list build ran,
     * the same steps are retried once on the main handler, and a second failure is only logged.
     */
    public void updateData(ArrayList<ControlPanelEvent> data) {
        try {
            itemDecoration.invalidateHeaders();
            dataProvider.createData(data);
            adapter.update(dataProvider);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            if (itemDecoration != null && dataProvider != null && adapter != null) {
                return;
            }
            if (mHandlerMain != null) {
                mHandlerMain.post(() -> {
                    try {
                        itemDecoration.invalidateHeaders();
                        dataProvider.createData(data);
                        adapter.update(dataProvider);
                        adapter.notifyDataSetChanged();
                    } catch (Exception eLog) {
                        Log.e(TAG, "ER: 1");
                    }
                });
            }
        }
    }

    //PRIVATE METHODS
    private void setActionBar() {
        // Uses the platform action bar. Without one, no tabs are created and the mTab fields stay
        // null, which onConfigurationChanged checks for.
        actionBar = getActivity().getActionBar();
        if (actionBar == null) {
            LogDebug.i(TAG, "null action bar");
            return;
        }
        addTabs();

        // Tabs navigation mode makes the added tabs visible.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Custom designs paint the stacked tab row with screenBackgroundColor. When no iconColor
        // is configured, a fixed hex string is parsed instead.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            ComplexColor colorLong = RGColorMap.getInstance().getColor("screenBackgroundColor");
            if (colorLong != null) {
                actionBar.setStackedBackgroundDrawable(new ColorDrawable(colorLong.getHexColor()));
            }
            int iconColor = DesignController.getColor("iconColor", -1);

            if (iconColor == -1) {
                // "0X" and "#" are stripped, and an 8-digit value has its last two digits moved to
                // the front, so "11223344" becomes "44112233". The fixed "#42505F" becomes
                // "42505F", which has 6 digits and is not reordered.
                String color = "#42505F";
                color = color.replaceAll("0X", "");
                color = color.replaceAll("#", "");
                if (color.length() == 8) {
                    String alpha = color.substring(color.length() - 2, color.length());
                    String indexAlpha = color.substring(0, color.length() - 2);
                    color = alpha + indexAlpha;
                }
                try {
                    // The digits are parsed as a long, offset by a constant and cast to int. A
                    // parse failure is printed and leaves the background as it was.
                    int colorInt = (int) Long.parseLong(color, 16) - 16777216;
                    Drawable colorDrawable = new ColorDrawable(colorInt);
                    actionBar.setStackedBackgroundDrawable(colorDrawable);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
        }
    }

    private void populateRecyclerListView(final FragmentActivity activity) {
        // The provider gets its own list, so later filtering replaces its contents without
        // touching logEvents.
        ArrayList<ControlPanelEvent> events = new ArrayList<>();
        events.addAll(logEvents);
        dataProvider = HistoryDataProvider.getInstance(activity, events);

        // The adapter gets layouts and factories for headers, event rows and a trailing load-more
        // row.
        adapter = new RecyclerViewEndlessStickyHeadersAdapter<>(
                dataProvider,
                R.layout.history_list_item_header,
                R.layout.history_list_item,
                factoryItem,
                factoryHeader,
                R.layout.list_item_load_more,
                factoryLoadMoreItem);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(LayoutManagerProvider.getLinearLayoutManager(activity));
        itemDecoration = new RecyclerSimpleHeadersDecoration<>(adapter);
        itemDecoration.setNoHeaderIfOneItem(true);

        recyclerView.addItemDecoration(itemDecoration);
        // Restores the row saved before the camera screen opened.
        recyclerView.scrollToPosition(lastPossition);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                onItemClickInStickyHeaderList(view, position);
            }
        }));
    }

    private void onItemClickInStickyHeaderList(View view, final int position) {
        // Positions without an item are ignored.
        final HistoryItemViewModel data = adapter.getItem(position);
        if (data == null) {
            return;
        }
        // The last position is the load-more row. With 20 items, a tap on position 19 gives 20 ==
        // 19 + 1 and starts loading, unless a load is already running. This runs on the UI thread,
        // so changeLoadMoreState sets the flag at once.
        if (adapter.getItemCount() == position + 1) {
            if (adapter.isLoading()) {
                return;
            }
            changeLoadMoreState(true);
            loadMoreEvents();
            return;
        }
        // Rows without an event record are ignored.
        final ControlPanelEvent logRecord = data.getItem();

        // Camera Screen
        if (logRecord == null) {
            return;
        }
        // There are three cases. A video UID fetches the video event. An MSD that has not expired,
        // with the MS on-demand setting present, opens the report dialog. The setting with no MSD
        // flags an expired report. A record with an expired MSD matches none of them, and nothing
        // happens.
        if (logRecord.getViUID() != null) {

            // eventName and tcpLogRecord are kept for openCameraScreen's title and for
            // CameraFragment.
            DialogManager.getInstance().showLoadingDialog(getActivity(), null);
            eventName = logRecord.getEventName();
            tcpLogRecord = logRecord;
            String uid = logRecord.getViUID();

            WeakReference<Activity> reference = new WeakReference<>(getActivity());
            ICAPI.executeAsync(() -> {
                RGSystem iesSystem = RGSystem.getInstance();
                RGUser currentUser = RGUser.getInstance();
                ICAPI I = new ICAPI();

                if (!I.authenticate(reference.get(), currentUser.getUserName(), currentUser.getPassword())) return;
                GetVideoEventByUID response = I.siteGetVideoEventByUID(iesSystem.getElasURL(),
                        currentUser.getAuthorizationTokenType(currentUser.getUserName()),
                        currentUser.getAuthorizationToken(currentUser.getUserName()),
                        currentUser.getICAPISessionId(currentUser.getUserName()),
                        currentUser.getICAPISiteId(currentUser.getUserName()), uid);
                Activity activity = reference.get();
                if (activity == null) return;
                // Handled on the UI thread. The loading dialog is dismissed first, whatever the
                // outcome, as long as the activity still existed after the request.
                activity.runOnUiThread(() -> {
                    DialogManager.getInstance().dismissDialog();
                    Activity activity1 = reference.get();
                    if (activity1 == null) return;
                    // When the device is connected, the server's error is shown; otherwise a
                    // no-network message is shown. The cast requires the host activity to be
                    // MainScreen.
                    if (ICAPI.isError(null, response.getResponseState())) {
                        if (((MainScreen) activity1).isConnected()) {
                            DialogManager.getInstance().showErrorDialog(activity1, response.getResult(), response.getErrorText());
                        } else {
                            String errorTitle = activity1.getResources().getString(R.string.no_network_error);
                            String errorMessage = activity1.getResources().getString(R.string.no_network);
                            DialogManager.getInstance().showErrorDialog(activity1, errorTitle, errorMessage);
                        }
                    } else {
                        // Track position
                        LinearLayoutManager layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
                        if (layoutManager != null) {
                            lastPossition = layoutManager.findFirstVisibleItemPosition();
                        } else {
                            lastPossition = position;
                        }

                        FragmentActivity activity2 = getActivity();
                        if (activity2 == null) return;
                        // This check is only necessary for 6.0 and above
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int permissionCheck = ContextCompat.checkSelfPermission(activity2, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                                WeakReference<FragmentActivity> activityReference = new WeakReference<>(activity2);
                                WeakReference<HistoryFragment> fragmentReference = new WeakReference<>(this);
                                Runnable runnable = () -> {
                                    Activity activity3 = activityReference.get();
                                    if (activity3 == null) return;
                                    HistoryFragment fragment = fragmentReference.get();
                                    if (fragment == null) return;

                                    if (ContextCompat.checkSelfPermission(activity3, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                        openCameraScreen(response.getVideoEvent());
                                    }
                                };
                                SharedState.getInstance().setMapRunnable(2, runnable);
                                ActivityCompat.requestPermissions(activity2,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            } else if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                                openCameraScreen(response.getVideoEvent());
                            }
                        } else {
                            openCameraScreen(response.getVideoEvent());
                        }
                    }
                });
            });
        } else if (RGUser.getInstance().getMSOnDemandSetting() != null && logRecord.getMsd() != null && !RGUser.getInstance().isMSDExpiered(logRecord)) {
            // Remembers the record for onPositiveButtonPressed; this fragment listens for the
            // dialog's buttons.
            tcpLogRecord = logRecord;
            reportToMSDDialog = new RiscoAlertDialog(getActivity(), getString(R.string.report_to_ms), getString(R.string.report_to_ms_alert_text, logRecord.getEventName()), getString(R.string.yes), true);
            reportToMSDDialog.setButtonListener(this);
            reportToMSDDialog.show();
        } else if (RGUser.getInstance().getMSOnDemandSetting() != null && logRecord.getMsd() == null) {
            // The tapped row's share icon decides the outcome. The expired-report error shows only
            // while the icon is visible, and hiding the icon stops repeat taps on that bound row
            // from showing the error again.
            ImageView share_icon = (ImageView) view.findViewById(R.id.event_share_icon);
            if (share_icon.getVisibility() == View.VISIBLE) {
                DialogManager.getInstance().showErrorDialog(getActivity(), getActivity().getString(R.string.ms_event_expired_error), getActivity().getString(R.string.report_to_ms));
                share_icon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Never returns null: it returns an empty list when RGSystem has no instance or no events.
     */
    private ArrayList<ControlPanelEvent> getEvents() {
        ArrayList<ControlPanelEvent> events = null;

        if (RGSystem.getInstance() != null) {
            events = RGSystem.getInstance().getArrayEvents();
        }
        if (events == null) {
            events = new ArrayList<>();
        }
        return events;
    }

    /**
     * Builds a tab with a custom layout. The design controller styles the tab's background, and
     * when no iconColor is configured a default drawable is tinted with the icons color.
     */
    private ActionBar.Tab createTab(int textId) {
        LinearLayout tab = (LinearLayout) View.inflate(getActivity(), R.layout.custom_tab, null);
        if (designController != null) {
            designController.setTabBackground(tab);
            int iconColor = DesignController.getColor("iconColor", -1);
            if (iconColor == -1) {
                Drawable dr = getContext().getResources().getDrawable(R.drawable.actionbar_tab_background);
                dr.setColorFilter(ContextCompat.getColor(getContext(), R.color.icons_color), PorterDuff.Mode.SRC_IN);
                // setBackground exists only from API 16, so older versions use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < 16) {
                    tab.setBackgroundDrawable(dr);
                } else {
                    tab.setBackground(dr);
                }
            }
        }
        TextView titleCustomTab = (TextView) tab.findViewById(R.id.titleCustomTab);
        titleCustomTab.setText(textId);
        ActionBar.Tab historyNewTab = actionBar.newTab();
        historyNewTab.setTabListener(new ActionBar.TabListener() {
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            // Ignored while mShouldChangeTabs is false or before the adapter exists. Otherwise it
            // remembers the tab, stores its title in SharedState for onResume, scrolls to the top
            // and refilters by that title.
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                if (!mShouldChangeTabs) return;
                if (adapter == null || getActivity() == null) return;
                mTabSelected = tab;
                String tabTitle = ((TextView) tab.getCustomView().findViewById(R.id.titleCustomTab)).getText().toString();
                SharedState.getInstance().setHistoryFragmentSelectedTabTitle(tabTitle);
                recyclerView.scrollToPosition(0);
                updateListAccordingToTab(tabTitle);
            }

            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        });
        historyNewTab.setCustomView(tab);
        // -1 is MATCH_PARENT, so the custom view fills the tab in both directions.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1);
        historyNewTab.getCustomView().setLayoutParams(layoutParams);

        return historyNewTab;
    }

    private void addTabs() {
        // Clears existing tabs so that rebuilding the view does not add duplicates.
        if (actionBar.getTabCount() != 0) {
            actionBar.removeAllTabs();
        }
        // The order is All events, Troubles, Alarms; onConfigurationChanged re-adds them in this
        // same order, and only Troubles has an icon.
        mTabAllEvents = createTab(R.string.all_events);
        actionBar.addTab(mTabAllEvents);

        mTabTroubles = createTab(R.string.troubles);
        mTabTroubles.setIcon(R.drawable.troubles_icon);
        actionBar.addTab(mTabTroubles);

        mTabAlarms = createTab(R.string.alarms);
        actionBar.addTab(mTabAlarms);
    }

    private int getActionBarSize() {
        // Reads the theme's actionBarSize in pixels, or 0 if it is missing; recycle releases the
        // TypedArray.
        TypedArray array = getActivity().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int size = (int) array.getDimension(0, 0);
        array.recycle();

        return size;
    }

    /**
     * Matches the localized tab title, so a title that matches no branch leaves the list
     * unchanged. Priority 1 goes to Troubles, priority 0 to Alarms, and All events copies
     * everything. With priorities 0, 1, 2, 1, Troubles gets 2 events, Alarms 1 and All events 4.
     * The list is hidden during the swap and shown again after a relayout.
     */
    private void updateListAccordingToTab(String tabTitle) {
        recyclerView.setVisibility(View.GONE);
        if (tabTitle.equals(getString(R.string.all_events))) {
            ArrayList<ControlPanelEvent> allEvents = new ArrayList<>();
            allEvents.addAll(logEvents);
            updateData(allEvents);
        } else if (tabTitle.equals(getString(R.string.troubles))) {
            ArrayList<ControlPanelEvent> troubles = new ArrayList<>();
            for (ControlPanelEvent event : logEvents) {
                if (event.getPriority() == 1) {
                    troubles.add(event);
                }
            }
            updateData(troubles);
        } else if (tabTitle.equals(getString(R.string.alarms))) {
            ArrayList<ControlPanelEvent> alarms = new ArrayList<>();
            for (ControlPanelEvent event : logEvents) {
                if (event.getPriority() == 0) {
                    alarms.add(event);
                }
            }
            updateData(alarms);
        }
        recyclerView.requestLayout();
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void dismissReportToMSDDialog() {
        // The reference is cleared even if the dialog was not showing.
        if (reportToMSDDialog != null && reportToMSDDialog.isShowing()) {
            reportToMSDDialog.dismiss();
        }
        reportToMSDDialog = null;
    }

    private void openCameraScreen(VideoEvent videoEvent) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();

            String title = getResources().getString(R.string.nav_drawer_items_4);
            // The action bar title is read from its custom view when there is one, otherwise from
            // its plain title.
            String selectedActionBarItem = actionBar.getCustomView() == null ? actionBar.getTitle().toString() :
                    ((TextView) actionBar.getCustomView().findViewById(R.id.title)).getText().toString();
            // Navigates only when the current action bar title equals this string, ignoring case.
            if (selectedActionBarItem.equalsIgnoreCase(title)) {
                // Standard mode removes the tab row, and disabling tab callbacks keeps tab changes
                // from refiltering while the camera screen is shown.
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                mShouldChangeTabs = false;
                Fragment fragment;
                fragment = new CameraFragment(CameraFragment.CameraScreenType.EVENT_LOG_TYPE, videoEvent, tcpLogRecord);
                // Replaces frame_container with CameraFragment, tagged with the screen type's
                // name. Adding to the back stack lets Back return here, and
                // commitAllowingStateLoss lets the commit run even after the activity state was
                // saved.
                activity.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frame_container, fragment, CameraFragment.CameraScreenType.EVENT_LOG_TYPE.name())
                        .addToBackStack(null)
                        .commitAllowingStateLoss();

                // The event name becomes the title, both directly and through SharedState, with
                // the resource id set to -1.
                activity.setTitle(eventName);
                SharedState.setActionBarTitleStringResourceId(-1);
                SharedState.setActionBarTitleString(eventName);
            }
        }
    }

    private void loadMoreEvents() {
        // The offset is the number of events already held: with 40 loaded, the request starts at
        // 40 and asks for NUM_OF_EVENTS_FOR_LOAD more. With no system or no events, it starts at
        // 0.
        int offset = (RGSystem.getInstance() != null && RGSystem.getInstance().getArrayEvents() != null) ?
                RGSystem.getInstance().getArrayEvents().size() : 0;
        WeakReference<Activity> reference = new WeakReference<>(getActivity());
        ICAPI.execute(() -> {
            RGSystem system = RGSystem.getInstance();
            RGUser user = RGUser.getInstance();
            ICAPI I = new ICAPI();
            // Date(0) is the epoch start, formatted by ICAPI.formatDate for the request.
            Date date = new Date(0);

            // Each return in this runnable calls changeLoadMoreState(false), so the load-more row
            // is released for another tap.
            if(!ICAPI.canReturnResponseToActivity()) { changeLoadMoreState(false); return; }
            if (!I.authenticate(reference.get(), user.getUserName(), user.getPassword())) { changeLoadMoreState(false); return; }
            ControlPanelGetEventLog controlPanelGetEventLog = I.controlPanelGetEventLog(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
                    user.getAuthorizationToken(user.getUserName()),
                    user.getICAPISessionId(user.getUserName()),
                    user.getICAPISiteId(user.getUserName()), ICAPI.formatDate(date), offset, RGSystem.NUM_OF_EVENTS_FOR_LOAD, system.isPanelOnline());
            if(!ICAPI.canReturnResponseToActivity()) { changeLoadMoreState(false); return; }
            controlPanelGetEventLog.getStatus();
            // New records are added to RGSystem only. The list itself changes when logEvents is
            // reloaded, as the broadcast receiver does.
            system.addEventLogRecords(controlPanelGetEventLog.getControlPanelEventsList(), controlPanelGetEventLog.getTotalCount(),false);
            changeLoadMoreState(false);
        });

    }

    private void changeLoadMoreState(boolean isLoading) {
        // The flag is changed on the UI thread. With no activity, or when responses cannot be
        // returned while setting it, it is left as it was.
        Activity activity = getActivity();
        if (activity != null) {
            // Called from the UI thread, as by onItemClickInStickyHeaderList, runOnUiThread runs
            // the update at once; from the runnable in loadMoreEvents it is queued. The adapter
            // must already exist.
            if(isLoading && !ICAPI.canReturnResponseToActivity()) return;
            activity.runOnUiThread(() -> {
                adapter.setIsLoading(isLoading);
            });
        }
    }
}
