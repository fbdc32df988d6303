/*
 * Lists the cameras of the NVR whose id comes in the arguments, reusing the padded gallery list
 * without its empty cells. A pick goes through openPlayback: a loading dialog, then a connection
 * callback on the shared RiscoDahuaP2PNvr, then login. Once connected, today's records of the
 * camera are fetched with queryRecordFiles through the NVR's execute. Back on the UI thread, the
 * playback screen replaces this one. getToday gives the time span, and queryRecordFiles turns the
 * SDK's fixed array into a list.
 */
package com.fendavel.irisco.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_RECORDFILE_INFO;
import com.company.NetSDK.NET_TIME;
import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.model.IpCamera;
import com.fendavel.irisco.cloud.model.NVR;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.model.GalleryItem;
import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The entry to the NVR's recorded video: lists the NVR's cameras; picking one logs in to the NVR
 * if needed, reads that camera's records of today and opens CameraNvrPlaybackFragment on them.
 */
public class GalleryPlaybackFragment extends RiscoFragmentBase {

    /**
     * Argument key for the NVR id: newInstance writes it, and onCreateView reads it, falling back
     * to -1.
     */
    private static final String ARG_NVR_ID = "nvrId";

    /**
     * Most records one query returns.
     */
    private static final int MAX_RECORDS = 500;
    /**
     * Wait limit passed to QueryRecordFile.
     */
    private static final int QUERY_TIMEOUT = 5000;

    /**
     * Kept in the same order as the names in the list adapter, so a clicked position picks its
     * camera directly.
     */
    private final ArrayList<IpCamera> mCameras = new ArrayList<>();

    public GalleryPlaybackFragment() {
    }

    public static GalleryPlaybackFragment newInstance(int nvrId) {
        GalleryPlaybackFragment fragment = new GalleryPlaybackFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_NVR_ID, nvrId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The records of the camera's NVR channel between start and end, oldest first. Runs on the
     * caller's thread (never the UI thread: the NVR answers over the network). Empty when there
     * are none or the query failed.
     */
    public static ArrayList<NET_RECORDFILE_INFO> queryRecordFiles(long loginHandle, IpCamera camera, NET_TIME start, NET_TIME end) {
        ArrayList<NET_RECORDFILE_INFO> records = new ArrayList<>();
        // A login handle of 0 is taken as no login, and the query is not made.
        if (loginHandle == 0 || camera == null || start == null || end == null) {
            return records;
        }
        // The array is handed to the SDK to fill, so every slot gets its own object before the
        // call. More than MAX_RECORDS matches cannot be returned.
        NET_RECORDFILE_INFO[] infos = new NET_RECORDFILE_INFO[MAX_RECORDS];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = new NET_RECORDFILE_INFO();
        }
        Integer count = Integer.valueOf(0);
        // Record type 0: all recordings of the channel.
        boolean result = INetSDK.QueryRecordFile(loginHandle, camera.getNvrChannelNo(), 0, start, end, null, infos, count, QUERY_TIMEOUT, false);
        // On failure the caller gets the empty list rather than any entries.
        if (!result) {
            return records;
        }
        // The SDK fills the array from the start; the first unfilled entry ends the list.
        for (NET_RECORDFILE_INFO info : infos) {
            if (info == null || info.starttime == null || info.starttime.dwYear == 0) {
                break;
            }
            records.add(info);
        }
        return records;
    }

    /**
     * Today from 00:00:00 to 23:59:59, as [start, end].
     */
    static NET_TIME[] getToday() {
        Calendar calendar = Calendar.getInstance();
        NET_TIME start = new NET_TIME();
        start.dwYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0 for January, while the NET_TIME month here counts from 1,
        // hence the +1.
        start.dwMonth = calendar.get(Calendar.MONTH) + 1;
        start.dwDay = calendar.get(Calendar.DAY_OF_MONTH);
        NET_TIME end = new NET_TIME();
        // The end copies the start's date and only sets its time fields, so both fall on the same
        // day by the device's default calendar.
        end.dwYear = start.dwYear;
        end.dwMonth = start.dwMonth;
        end.dwDay = start.dwDay;
        end.dwHour = 23;
        end.dwMinute = 59;
        end.dwSecond = 59;
        return new NET_TIME[]{start, end};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery_playback, container, false);
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitleGalleryPlayback);
        ListView listView = (ListView) view.findViewById(R.id.listViewGalleryPlayback);
        TextView textViewEmpty = (TextView) view.findViewById(R.id.textViewEmptyGalleryPlayback);

        int nvrId = getArguments() != null ? getArguments().getInt(ARG_NVR_ID, -1) : -1;
        mCameras.clear();
        ArrayList<String> names = new ArrayList<>();
        for (GalleryItem item : GalleryFragment.getGalleryItems(getActivity(), nvrId)) {
            // isEmpty skips the padding cells that getGalleryItems adds to fill pages.
            if (!item.isEmpty()) {
                mCameras.add(item.getIpCamera());
                names.add(item.getIpCamera().getName());
            }
        }
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        listView.setEmptyView(textViewEmpty);
        listView.setOnItemClickListener((parent, itemView, position, id) -> openPlayback(mCameras.get(position)));

        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view);
            designController.setGeneralTextColor(textViewTitle);
            designController.setListDivider(listView);
        }
        return view;
    }

    private void openPlayback(final IpCamera camera) {
        final FragmentActivity activity = getActivity();
        NVR nvr = GalleryFragment.getSiteNvr();
        if (activity == null || nvr == null) {
            return;
        }
        // The loading dialog stays up until the query returns or the connection fails; both paths
        // dismiss it.
        DialogManager.getInstance().showLoadingDialog(activity, getString(R.string.loading));
        // A weak reference lets the fragment be collected if the user leaves while the NVR is
        // connecting; the result is then dropped.
        final WeakReference<GalleryPlaybackFragment> weakThis = new WeakReference<>(this);
        final RiscoDahuaP2PNvr riscoNvr = RiscoDahuaP2PNvr.getInstance();
        riscoNvr.setNvr(nvr);
        riscoNvr.addCallback(new RiscoDahuaP2PNvr.Callback() {
            @Override
            public void onConnected(RiscoDahuaP2PNvr dahuaP2PNvr) {
                // The query is handed to the NVR's execute rather than run in this callback. Its
                // result is brought back with runOnUiThread for the dialog and fragment work.
                riscoNvr.execute(() -> {
                    NET_TIME[] today = getToday();
                    final ArrayList<NET_RECORDFILE_INFO> records = queryRecordFiles(riscoNvr.getLoginHandle(), camera, today[0], today[1]);
                    activity.runOnUiThread(() -> {
                        // The dialog is dismissed before the fragment check, so it closes even
                        // when the screen is gone.
                        DialogManager.getInstance().dismissDialog();
                        GalleryPlaybackFragment fragment = weakThis.get();
                        if (fragment == null || !fragment.isAdded()) {
                            return;
                        }
                        CameraNvrPlaybackFragment playbackFragment = new CameraNvrPlaybackFragment(camera);
                        playbackFragment.setRecords(records);
                        // Clears the logout flag that GalleryFragment.onStop reads, which keeps
                        // the NVR session open for the playback screen.
                        GalleryFragment.setShouldLogout(false);
                        activity.getSupportFragmentManager().beginTransaction()
                                .replace(R.id.frame_container, playbackFragment)
                                .addToBackStack(null)
                                .commit();
                    });
                });
            }

            @Override
            public void onFailed() {
                DialogManager.getInstance().dismissDialog();
                DialogManager.getInstance().showErrorDialog(activity, activity.getString(R.string.nvr_not_connected), activity.getString(R.string.error));
            }
        });
        // The callback is registered before login, so the connection result has a receiver when it
        // arrives.
        riscoNvr.login();
    }
}
