/*
 * Lists the video files found under the app's media directory, newest first, in a list with sticky
 * headers, and lets the user open one in a player or share it through a chooser. onCreateView
 * first runs scanAndLoad, which refills rowItems and sets isEmpty. If no file matched, only an
 * empty-message layout is inflated and no adapter is built. Otherwise rowItems feeds a
 * VideoClipDataProvider and the endless sticky-header adapter. The item view holders call back
 * into onOpenRecord with a position and shareFile with a path.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.VideoClipDataProvider;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.model.HistoryHeaderViewModel;
import com.fendavel.irisco.model.VideoClipItemViewModel;
import com.fendavel.irisco.model.VideoClipRowItemData;
import com.fendavel.irisco.utils.VideoEventManager;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.views.viewholders.HistoryListItemHeaderViewHolder;
import com.fendavel.irisco.views.viewholders.LoadMoreVideoClipViewHolder;
import com.fendavel.irisco.views.viewholders.VideoClipsListItemViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import riscorecyclerview.base.IViewHolderFactory;
import riscorecyclerview.stickyheaders.adapters.RecyclerViewEndlessStickyHeadersAdapter;
import riscorecyclerview.stickyheaders.helpers.LayoutManagerProvider;
import riscorecyclerview.stickyheaders.itemdecoration.RecyclerSimpleHeadersDecoration;

public class VideoClipsFragment extends Fragment {


    protected RecyclerView recyclerView;
    private RecyclerViewEndlessStickyHeadersAdapter<VideoClipItemViewModel, HistoryHeaderViewModel, VideoClipsListItemViewHolder, HistoryListItemHeaderViewHolder>  adapter;
    private RecyclerSimpleHeadersDecoration<HistoryListItemHeaderViewHolder> itemDecoration;
    private VideoClipDataProvider dataProvider;
    /**
     * Set by every branch of scanAndLoad and read right after it in onCreateView to choose the
     * layout.
     */
    private boolean isEmpty = true;
    /**
     * Cleared and refilled on each scan; the same list is handed to the data provider.
     */
    private ArrayList<VideoClipRowItemData> rowItems = new ArrayList<VideoClipRowItemData>();
    /**
     * Stored lowercase with the leading dot, because scanAndLoad compares a lowercased extension
     * that includes the dot.
     */
    private Set<String> extensions = new HashSet<String>();

    IViewHolderFactory<HistoryHeaderViewModel, HistoryListItemHeaderViewHolder> factoryHeader = itemView -> {
        return new HistoryListItemHeaderViewHolder(itemView);
    };

    /**
     * Each item holder gets two callbacks: a tapped position goes to onOpenRecord and a file path
     * goes to shareFile.
     */
    IViewHolderFactory<VideoClipItemViewModel, VideoClipsListItemViewHolder> factoryItem = itemView -> {
        return new VideoClipsListItemViewHolder(itemView, (index)->{
            onOpenRecord(index);
        }, (file)-> {
            shareFile(file);
        });
    };

    IViewHolderFactory<VideoClipItemViewModel, LoadMoreVideoClipViewHolder> factoryLoadMoreItem = itemView -> {
        return new LoadMoreVideoClipViewHolder(itemView);
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Filled in onCreate so the set is ready before onCreateView runs the scan.
        extensions.add(".mp4");
        extensions.add(".avi");
        extensions.add(".dav");
    }

    public static VideoClipsFragment newInstance() {
        VideoClipsFragment fragment = new VideoClipsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Must run before the isEmpty check below, which depends on the result of this scan.
        scanAndLoad();
        if (isEmpty) {

            int layoutId = R.layout.empty_list_layout;
            int viewId = R.id.emptyListViewMessage;
            int messageId = R.string.empty_clips_list;

            final View v = inflater.inflate(layoutId, container, false);
            final TextView txvMessage = (TextView) v.findViewById(viewId);
            txvMessage.setText(messageId);
            // Unless the default design is active, the message background takes the
            // "menuScreenBackgroundColor" value, falling back to white.
            if(!(DesignController.getInstance(getActivity()) instanceof DefaultDesignController)){
                DesignController.setColor(txvMessage.getBackground(), "menuScreenBackgroundColor", Color.WHITE);
            }
            return v;
        }
        final View v = inflater.inflate(R.layout.video_clips_fragment, container, false);

        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerViewFileItem);
        recyclerView.setLayoutManager(LayoutManagerProvider.getLinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);

        // The adapter is only created on this non-empty path, so when the empty layout is shown no
        // item holders exist to call onOpenRecord.
        populateRecyclerListView(getActivity());

        final DesignController designController = DesignController.getInstance(this.getActivity());
        if(!(designController instanceof DefaultDesignController)){
            designController.setScreenBackground(v);
        }

        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        final FragmentActivity activity = getActivity();
        if(activity == null){
            return;
        }
        final ActionBar actionBar = activity.getActionBar();
        if(actionBar != null){
            final MainScreen mainActivity = (MainScreen)activity;
            // The action bar is unlocked and shown only when no alarm is active or the alarm is
            // minimized; otherwise it is left as it is.
            if(!mainActivity.getAlarmManager().isAlarmActivated() || mainActivity.getAlarmManager().isAlarmMinimized()){
                mainActivity.actionBarLock(false);
                actionBar.show();
            }
        }
    }

    private void scanAndLoad() {

        rowItems.clear();

        File moviesDir = VideoEventManager.getAppMediaDirectory(getString(R.string.name_of_app));
        // A missing directory is treated the same as a directory with no clips.
        if (moviesDir == null || !moviesDir.exists()) {
            isEmpty = true;
            return;
        }

        ArrayList<File> videos = VideoEventManager.listRecursive(moviesDir);

        if (videos.size() > 0) {

            for (File f : videos) {

                String fileName = "";
                String fileExtension = "";


                try {
                    fileName = f.getName();
                    // The extension runs from the last dot to the end, e.g. "Clip.MP4" gives
                    // ".MP4", then ".mp4", which is accepted; a name with no dot makes substring
                    // throw, and that file is skipped by the catch below.
                    fileExtension = fileName.substring(fileName.lastIndexOf("."), fileName.length());
                    fileExtension = fileExtension.toLowerCase();

                    if (!extensions.contains(fileExtension))
                        continue;

                    VideoClipRowItemData row = new VideoClipRowItemData();
                    row.setCreateTimestamp(f.lastModified());
                    row.setFileName(f.getName());
                    row.setFullPath(f.getAbsolutePath());
                    row.setSize(f.length());

                    rowItems.add(row);

                } catch (Exception e) {
                    // A failure on one file is printed and the loop goes on with the next file.
                    e.printStackTrace();
                }
            }

            if (rowItems.isEmpty()) {
                isEmpty = true;
            } else {
                //recent before
                Collections.sort(rowItems, (o1, o2) -> {
                    Long ts2 = new Long(o2.getCreateTimestamp());
                    Long ts1 = new Long(o1.getCreateTimestamp());
                    // Descending order: timestamps 200 and 100 compare so that 200 comes first.
                    return ts2.compareTo(ts1);
                });

                isEmpty = false;
            }

        } else {
            isEmpty = true;
        }

    }

    /**
     * The position comes from the item view holder; a missing item or row is ignored.
     */
    private void onOpenRecord(int position) {
        final VideoClipItemViewModel item = adapter.getItem(position);

        if (item == null) {
            return;
        }

        VideoClipRowItemData dataRow = item.getItem();

        if (dataRow == null) {
            return;
        }

        openPlayer(dataRow);
    }

    private void openPlayer(VideoClipRowItemData videoData) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        final ActionBar actionBar = activity.getActionBar();
        String strFromState = getResources().getString(R.string.video_clips);
        // The title to compare comes from the custom view's R.id.title when a custom view is set,
        // otherwise from the action bar title itself.
        String strFromActionBar = actionBar.getTitle().toString();

        if (actionBar.getCustomView() != null) {
            TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.title);
            strFromActionBar = title.getText().toString();
        }

        // The player is opened only when that title equals the video clips string, ignoring case.
        if (strFromActionBar.equalsIgnoreCase(strFromState)) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            PlayerFragment fragment = new PlayerFragment();
            fragment.setVideoData(videoData);
            Bundle bundle = new Bundle();
            // The clip is also put in the arguments, which the framework keeps when the fragment
            // is recreated, while the setter only fills the current instance.
            bundle.putSerializable("videoData", videoData);
            fragment.setArguments(bundle);
            // Added to the back stack so that Back returns from the player to this list.
            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
        }
    }

    private void populateRecyclerListView(FragmentActivity activity) {
        dataProvider = VideoClipDataProvider.getInstance(activity, rowItems);
        adapter = new RecyclerViewEndlessStickyHeadersAdapter<VideoClipItemViewModel, HistoryHeaderViewModel, VideoClipsListItemViewHolder, HistoryListItemHeaderViewHolder>(
                dataProvider, R.layout.history_list_item_header, R.layout.history_list_item, factoryItem, factoryHeader,
                R.layout.list_item_empty_load_more, factoryLoadMoreItem);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(LayoutManagerProvider.getLinearLayoutManager(activity));
        itemDecoration = new RecyclerSimpleHeadersDecoration<HistoryListItemHeaderViewHolder>(adapter);
        // With a single item the list shows no section header.
        itemDecoration.setNoHeaderIfOneItem(true);
        recyclerView.addItemDecoration(itemDecoration);
    }


    private void shareFile(final String fullPath) {
        try {
            File f = new File(fullPath);
            // A path whose file no longer exists is ignored without any message.
            if (!f.exists())
                return;
            String authority = "com.fendavel.irisco.provider";
            try {
                authority = "com.fendavel.freecontrol.provider";
            } catch (Exception e) {
                e.printStackTrace();
            }
            // getUriForFile turns the file into a content URI under this authority and throws if
            // no matching provider or path is configured; that exception is caught and printed
            // below.
            Uri uri = FileProvider.getUriForFile(this.getActivity(), authority, f);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("video/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The chooser lets the user pick the receiving app; the clip is sent as a video stream
            // through the content URI.
            startActivity(Intent.createChooser(shareIntent, "Share the file ..."));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
