/*
 * Shows one page of up to six NVR camera tiles and streams each non-empty tile live through the
 * shared RiscoDahuaP2PNvr instance. onCreateView inflates a portrait or landscape layout, wraps
 * the six tile layouts in GalleryCameraViewHolder objects, resolves the NVR and cuts this page's
 * items out of the full gallery list. onResume draws cached or on-disk snapshots, arms a loading
 * timeout per tile and, 128 ms later, calls nvr(), which starts one RiscoDahuaP2PCamera per
 * non-empty item through RiscoCamView.execute. Those cameras live in mRiscoDahuaP2PCameras, keyed
 * by item index. Network up/down callbacks, alarm-overlay events and customize start/end stop,
 * restyle and restart those streams, and onStop stops them all.
 */
package com.fendavel.irisco.fragments;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.GalleryCameraViewHolder;
import com.fendavel.irisco.cloud.model.IpCamera;
import com.fendavel.irisco.cloud.model.NVR;
import com.fendavel.irisco.cloud.response.SiteGetDetails;
import com.fendavel.irisco.model.GalleryItem;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.NvrCamera;
import com.fendavel.irisco.utils.RiscoAppEnvironment;
import com.fendavel.irisco.utils.RiscoDahuaP2PCamera;
import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;
import com.fendavel.irisco.views.CameraSurfaceView;
import com.fendavel.irisco.views.RiscoCamView;
import com.fendavel.irisco.views.RiscoCamViewListener;
import com.fendavel.irisco.views.SurfingAlarmLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class GalleryLiveFragment extends Fragment implements GalleryFragment.GalleryContentFragment, RiscoDahuaP2PNvr.NetworkCallback, SurfingAlarmLayout.SurfingAlarmLayoutListener {
    private static final String TAG = "GalleryLiveFragment";

    /**
     * Streaming cameras keyed by 0-based item index. All access synchronizes on the map itself.
     */
    private HashMap<Integer, RiscoDahuaP2PCamera> mRiscoDahuaP2PCameras;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreateView when the fragment
     * is recreated.
     */
    private static final String GALLERYVIEWFRAGMENT_POSITION = "galleryviewfragmentposition";
    private static final String GALLERYVIEWFRAGMENT_ITEMS_PER_PAGE = "galleryviewfragmentitemsperpage";
    private static final String GALLERYVIEWFRAGMENT_NVR_ID = "galleryviewfragmentnvrid";

    /**
     * Per-tile border views, looked up inside each tile container; refreshItems hides every one of
     * them on each refresh.
     */
    private LinearLayout mLinearLayoutBorder1, mLinearLayoutBorder2, mLinearLayoutBorder3, mLinearLayoutBorder4,
            mLinearLayoutBorder5, mLinearLayoutBorder6, mLinearLayoutNoCamera;

    /**
     * The six tile containers, in screen order; getItem maps the 1-based numbers 1 to 6 onto them,
     * and onCreateView picks 4 or 6 items per page depending on whether the fifth exists in the
     * inflated layout.
     */
    private RelativeLayout mRelativeLayoutCamera1, mRelativeLayoutCamera2, mRelativeLayoutCamera3,
            mRelativeLayoutCamera4, mRelativeLayoutCamera5, mRelativeLayoutCamera6;

    /**
     * Holders in the same order as the tiles, so holder i (0-based) displays mItems.get(i);
     * getGalleryCameraViewHolder(int) indexes this list directly.
     */
    private ArrayList<GalleryCameraViewHolder> mGalleryCameraViews;

    /**
     * Position of page.
     */
    private int mPosition;
    /**
     * Either 4 or 6, set in onCreateView from the layout; together with mPosition it selects this
     * page's slice in setItemsAll.
     */
    private int mItemsPerPage;
    /**
     * This page's slice of the gallery, where item i is drawn in tile i; empty placeholder items
     * are skipped by every loop that touches views or streams.
     */
    private ArrayList<GalleryItem> mItems;

    /**
     * Fetched lazily through getInstance by whichever of onResume, shapshots, startProgressBar or
     * nvr runs first, and pointed at mNvr at that moment.
     */
    private RiscoDahuaP2PNvr mRiscoDahuaP2PNvr;
    /**
     * NVR whose cameras this page shows; while it is null, onResume stops after refreshItems and
     * no streams start.
     */
    private NVR mNvr;

    /**
     * Lets doStartPlay move view setup onto the main thread when it is called from another thread.
     */
    private Handler mainThread = new Handler(Looper.getMainLooper());


    /**
     * Fallback thumbnail decoded in each onCreateView; shapshots draws it when neither a cached
     * nor an on-disk snapshot exists.
     */
    private Bitmap defaultThumbnailCamera = null;

    public GalleryLiveFragment() {
    }

    /**
     * When the framework recreates a fragment it uses the no-argument constructor, so this
     * position survives that only through the value saved in onSaveInstanceState.
     */
    public GalleryLiveFragment(int position) {
        mPosition = position;
    }


    /**
     * Builds the tile views, resolves the NVR and item slice, and wires tile taps; streaming
     * itself does not start until onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = null;
        int orientation = getResources().getConfiguration().orientation;
        // Decoded on every view creation, before the layout is chosen, so shapshots can use it in
        // either orientation.
        defaultThumbnailCamera = BitmapFactory.decodeResource(getResources(), R.drawable.big_nvr_def_camera);

        if ( orientation == Configuration.ORIENTATION_LANDSCAPE){
            rootView = inflater.inflate(R.layout.gallery_view_land, container, false);
        } else if ( orientation == Configuration.ORIENTATION_PORTRAIT  ){
            rootView = inflater.inflate(R.layout.gallery_view, container, false);
        }

        mRelativeLayoutCamera1 = (RelativeLayout)rootView.findViewById(R.id.view1GalleryFragment);
        mRelativeLayoutCamera2 = (RelativeLayout)rootView.findViewById(R.id.view2GalleryFragment);
        mRelativeLayoutCamera3 = (RelativeLayout)rootView.findViewById(R.id.view3GalleryFragment);
        mRelativeLayoutCamera4 = (RelativeLayout)rootView.findViewById(R.id.view4GalleryFragment);
        mRelativeLayoutCamera5 = (RelativeLayout)rootView.findViewById(R.id.view5GalleryFragment);
        mRelativeLayoutCamera6 = (RelativeLayout)rootView.findViewById(R.id.view6GalleryFragment);

        // Every tile reuses the same border id, so each lookup is scoped to its own tile container
        // rather than to rootView.
        mLinearLayoutBorder1 = (LinearLayout) mRelativeLayoutCamera1.findViewById(R.id.linearLayoutBorderCameraView);
        mLinearLayoutBorder2 = (LinearLayout) mRelativeLayoutCamera2.findViewById(R.id.linearLayoutBorderCameraView);
        mLinearLayoutBorder3 = (LinearLayout) mRelativeLayoutCamera3.findViewById(R.id.linearLayoutBorderCameraView);
        mLinearLayoutBorder4 = (LinearLayout) mRelativeLayoutCamera4.findViewById(R.id.linearLayoutBorderCameraView);
        mLinearLayoutBorder5 = (LinearLayout) mRelativeLayoutCamera5.findViewById(R.id.linearLayoutBorderCameraView);
        mLinearLayoutBorder6 = (LinearLayout) mRelativeLayoutCamera6.findViewById(R.id.linearLayoutBorderCameraView);

        mLinearLayoutNoCamera = (LinearLayout) rootView.findViewById(R.id.linearLayoutMessageFragmentGalleryView);

        // Insertion order must match tile order, because item index i is mapped to holder i
        // everywhere else.
        mGalleryCameraViews = new ArrayList<GalleryCameraViewHolder>();
        mGalleryCameraViews.add(new GalleryCameraViewHolder(mRelativeLayoutCamera1));
        mGalleryCameraViews.add(new GalleryCameraViewHolder(mRelativeLayoutCamera2));
        mGalleryCameraViews.add(new GalleryCameraViewHolder(mRelativeLayoutCamera3));
        mGalleryCameraViews.add(new GalleryCameraViewHolder(mRelativeLayoutCamera4));
        mGalleryCameraViews.add(new GalleryCameraViewHolder(mRelativeLayoutCamera5));
        mGalleryCameraViews.add(new GalleryCameraViewHolder(mRelativeLayoutCamera6));

        // On recreation, position and page size come from the bundle, and the NVR is found again
        // by matching the saved id against the site's NVR list; if none matches, mNvr stays null
        // and no item slice is built below.
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(GALLERYVIEWFRAGMENT_POSITION);
            mItemsPerPage = savedInstanceState.getInt(GALLERYVIEWFRAGMENT_ITEMS_PER_PAGE);

            int nvrId = savedInstanceState.getInt(GALLERYVIEWFRAGMENT_NVR_ID);
            SiteGetDetails siteGetDetails = RGSystem.getInstance().getSiteDetails();

            if (siteGetDetails != null) {
                ArrayList<NVR> nvrs = siteGetDetails.getNVRs();

                if (nvrs != null) {
                    int nNVRs = nvrs.size();
                    for (int i = 0; i < nNVRs; ++i) {
                        NVR nvr = nvrs.get(i);
                        if (nvr != null && nvr.getId() == nvrId) {
                            mNvr = nvr;
                            break;
                        }
                    }
                }
            }
        } else {
            // On a fresh start the NVR is derived from the first non-empty item whose camera
            // points at a known NVR, so mItems must already be set through setItemsAll.
            mNvr = getNvr();
        }

        // A new, empty camera map for each view creation; cameras are added by startRealPlay as
        // streams start.
        mRiscoDahuaP2PCameras = new HashMap<Integer, RiscoDahuaP2PCamera>();

        // The inflated layout decides the page size and overrides any restored value: a layout
        // without a fifth tile gives 4, otherwise 6.
        if (mRelativeLayoutCamera5 == null) {
            mItemsPerPage = 4;
        } else {
            mItemsPerPage = 6;
        }

        // The slice is built here only when nobody supplied it through setItemsAll; for example,
        // position 2 with 6 items per page takes gallery items 12 to 17.
        if (mItems == null && mNvr != null) {
            ArrayList<GalleryItem> items = GalleryFragment.getGalleryItems(getActivity(), mNvr.getId());
            setItemsAll(items, mPosition, mItemsPerPage);
        }

        // Listeners hold weak references so they keep neither the activity nor the fragment alive;
        // displayCameraFragment returns early once either has been cleared.
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(getActivity());
        final WeakReference<GalleryLiveFragment> weakThis = new WeakReference<GalleryLiveFragment>(this);

        // Each tile passes its 0-based item index, matching the order of mItems and
        // mGalleryCameraViews.
        mRelativeLayoutCamera1.setOnClickListener(v -> {
            displayCameraFragment(weakActivity.get(), weakThis.get(), 0);
        });

        mRelativeLayoutCamera2.setOnClickListener(v -> {
            displayCameraFragment(weakActivity.get(), weakThis.get(), 1);
        });

        mRelativeLayoutCamera3.setOnClickListener(v -> {
            displayCameraFragment(weakActivity.get(), weakThis.get(), 2);
        });

        mRelativeLayoutCamera4.setOnClickListener(v -> {
            displayCameraFragment(weakActivity.get(), weakThis.get(), 3);
        });

        mRelativeLayoutCamera5.setOnClickListener(v -> {
            displayCameraFragment(weakActivity.get(), weakThis.get(), 4);
        });

        mRelativeLayoutCamera6.setOnClickListener(v -> {
            displayCameraFragment(weakActivity.get(), weakThis.get(), 5);
        });

        return rootView;
    }

    /**
     * Re-shows tiles, registers for alarm and network events, shows snapshots and loading state,
     * and schedules the stream start, in that order.
     */
    @Override
    public void onResume ()
    {
        super.onResume();

        // Runs before the NVR check so tile visibility and labels are correct even when no NVR was
        // found.
        refreshItems();

        if (mNvr == null) return;

        SurfingAlarmLayout.addSurfingAlarmLayoutListener(this);

        // The NVR instance is fetched and pointed at mNvr only once per fragment instance; later
        // resumes reuse it.
        if (mRiscoDahuaP2PNvr == null) {
            mRiscoDahuaP2PNvr = RiscoDahuaP2PNvr.getInstance();
            mRiscoDahuaP2PNvr.setNvr(mNvr);
        }

        // Registered here and removed in onStop, so didNetworkUp and didNetworkDown only arrive
        // between those two calls.
        mRiscoDahuaP2PNvr.addNetworkCallback(this);

        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // Re-arms the flag that displayCameraFragment clears just before it opens a camera screen.
        GalleryFragment.setShouldLogout(true);

        // Snapshots are attached first so tiles show a still image while their streams connect.
        shapshots();

        // Arms the 20-second "camera not responding" timeout for each non-empty tile before any
        // stream is started.
        startProgressBar();

        final WeakReference<GalleryLiveFragment> weakThis = new WeakReference<GalleryLiveFragment>(this);

        // Posted on the sixth tile's view with a 128 ms delay, so nvr() runs on the main thread
        // after this resume pass completes; the weak reference makes the task do nothing if the
        // fragment is gone.
        getItem(6).postDelayed(new Runnable() {
            @Override
            public void run() {
                GalleryLiveFragment weakThat = weakThis.get();
                if (weakThat == null) return;

                weakThat.nvr();
            }
        }, 128);

        // Keeps the screen on while the live page is in front; onPause clears the flag again.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Only drops the alarm listener and the keep-screen-on flag; streams keep running until
     * onStop.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        SurfingAlarmLayout.removeSurfingAlarmLayoutListener(this);

        FragmentActivity activity = getActivity();
        if (activity == null) return;

        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop ()
    {
        // Passing false stops every camera synchronously on this thread instead of spawning one
        // thread per camera.
        stopPlay(false);

        SurfingAlarmLayout.removeSurfingAlarmLayoutListener(this);

        // Detached so network events stop reaching a fragment with no running streams; onResume
        // attaches it again.
        if (mRiscoDahuaP2PNvr != null) {
            mRiscoDahuaP2PNvr.removeNetworkCallback(this);
        }

        super.onStop();
    }

    /**
     * Saves the page position, page size and, when known, the NVR id; on restore a missing id
     * reads back as 0 from the Bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        try {
            outState.putInt(GALLERYVIEWFRAGMENT_POSITION, mPosition);
            outState.putInt(GALLERYVIEWFRAGMENT_ITEMS_PER_PAGE, mItemsPerPage);

            if (mNvr != null) {
                outState.putInt(GALLERYVIEWFRAGMENT_NVR_ID, mNvr.getId());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // In finally so the superclass always saves its own state, even if writing these
            // values threw.
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * For each non-empty item, picks the tile's still image in this order: the NVR's in-memory
     * snapshot for the camera id, then a JPEG on external storage, then the camera name with the
     * default thumbnail. For NVR 7 and channel 3 the file path is <external>/nvr/nvr_7/ch_3.jpeg.
     * A decoded file is stored in both the IpCamera and the NVR, so the next call finds it in the
     * first branch. When mNvr is null and no in-memory snapshot exists, the tile is left as it is.
     */
    private void shapshots() {
        if (mRiscoDahuaP2PNvr == null) {
            mRiscoDahuaP2PNvr = RiscoDahuaP2PNvr.getInstance();
            mRiscoDahuaP2PNvr.setNvr(mNvr);
        }

        // Requires mItems to be non-null; item index i lines up with holder i.
        int nItems = mItems.size();

        for (int i = 0; i < nItems; ++i) {
            GalleryItem galleryItem = mItems.get(i);

            if (galleryItem.isEmpty()) continue;

            IpCamera ipCamera = galleryItem.getIpCamera();

            LogDebug.i(TAG, "NVR: attach snapshot for " + ipCamera.hashCode());

            GalleryCameraViewHolder galleryCameraViewHolder = getGalleryCameraViewHolder(i);
            Bitmap snapshot = mRiscoDahuaP2PNvr.getSnapshot(ipCamera.getId());

            if (snapshot != null) {
                galleryCameraViewHolder.surfaceView.setSnapshot(snapshot);
            } else if (mNvr != null) {
                String path = RiscoAppEnvironment.getExternalStorageDirectory() +
                        File.separator + "nvr" + File.separator + "nvr_" + mNvr.getId() + File.separator + "ch_" + ipCamera.getNvrChannelNo() + ".jpeg";
                File f = new File(path);

                if (f.exists()) {
                    Bitmap bitmap = null;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at full 32-bit color rather than letting BitmapFactory pick a
                    // smaller format.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);

                    ipCamera.setSnapshot(bitmap);
                    galleryCameraViewHolder.surfaceView.setSnapshot(bitmap);
                    mRiscoDahuaP2PNvr.setSnapshot(ipCamera.getId(), bitmap);
                } else {
                    galleryCameraViewHolder.surfaceView.setName(ipCamera.getName());
                    galleryCameraViewHolder.surfaceView.setDefaultSnapshot(defaultThumbnailCamera);
                }
            }
        }
    }

    /**
     * For each item index, builds a timeout task that marks the tile "camera not responding" and
     * stops that index's stream, and passes it to startLoading. startLoading ignores empty items,
     * so they get no timeout.
     */
    private void startProgressBar() {
        if (mRiscoDahuaP2PNvr == null) {
            mRiscoDahuaP2PNvr = RiscoDahuaP2PNvr.getInstance();
            mRiscoDahuaP2PNvr.setNvr(mNvr);
        }

        int nItems = mItems.size();

        final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(getActivity());
        final WeakReference<GalleryLiveFragment> weakThis = new WeakReference<GalleryLiveFragment>(this);

        for (int i = 0; i < nItems; ++i) {
            final int itemIndex = i;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        GalleryLiveFragment weakThat = weakThis.get();

                        // The timeout can fire after the fragment is detached; in that case it
                        // does nothing, since getString needs an attached fragment.
                        if (weakThat == null || !weakThat.isAdded()) return;

                        GalleryCameraViewHolder galleryCameraViewHolder = getGalleryCameraViewHolder(itemIndex);

                        ImageView imageViewCenter = galleryCameraViewHolder.imageViewCenter;
                        ProgressBar progressBar = galleryCameraViewHolder.progressBar;
                        TextView textViewMessage = galleryCameraViewHolder.textViewMessage;

                        textViewMessage.setText(weakThat.getString(R.string.camera_not_responding));
                        progressBar.setVisibility(View.GONE);

                        imageViewCenter.setVisibility(View.VISIBLE);
                        textViewMessage.setVisibility(View.VISIBLE);

                        // The stream is stopped on both the normal and the failing path, so a
                        // timed-out camera never keeps playing behind the error message.
                        stopRealPlay(itemIndex);
                    } catch(Exception ex) {
                        stopRealPlay(itemIndex);
                    }
                }
            };

            startLoading(i, runnable);
        }
    }

    /**
     * For an in-range, non-empty item, hides the center icon, starts the progress animation and
     * schedules a check 20 seconds later. The check only acts if the animation is still running,
     * which means nothing called stopLoadingView in the meantime. In that case it clears the
     * loading view and then posts the supplied timeout task. Clearing first matters:
     * stopLoadingView hides the message, so running it after the task would hide the "not
     * responding" text again.
     */
    private void startLoading(final int itemIndex, final Runnable runnable) {
        if (itemIndex < mItems.size() && !mItems.get(itemIndex).isEmpty()) {
            final GalleryCameraViewHolder galleryCameraViewHolder = getGalleryCameraViewHolder(itemIndex);

            galleryCameraViewHolder.imageViewCenter.setVisibility(View.INVISIBLE);

            // The progress bar's background must be an AnimationDrawable; this cast and the one in
            // stopLoadingView rely on it.
            AnimationDrawable frameAnimation = (AnimationDrawable) galleryCameraViewHolder.progressBar.getBackground();
            frameAnimation.start();

            // The callback is kept in the holder so stopLoadingView can cancel it when the stream
            // starts; each call replaces the stored reference.
            galleryCameraViewHolder.loadingHandler.postDelayed(galleryCameraViewHolder.loadingCallback = () -> {
                AnimationDrawable frameAnimation1 =
                        (AnimationDrawable) galleryCameraViewHolder.progressBar.getBackground();
                if (frameAnimation1 != null && frameAnimation1.isRunning()) {
                    stopLoadingView(itemIndex);

                    if (runnable != null) {
                        galleryCameraViewHolder.loadingHandler.post(runnable);
                    }

                }
            }, 20000); // 20 seconds
        }
    }

    /**
     * Shorthand for the cancelling variant, which is the only one used in this code.
     */
    private void stopLoadingView(final int itemIndex) {
        stopLoadingView(itemIndex, false);
    }

    /**
     * Ends the loading state of one tile: cancels its pending timeout unless loadingCallbackDone
     * is true, stops the animation, hides progress, icon and message, and tells the surface video
     * has stopped. Out-of-range indexes and empty items are ignored.
     */
    private void stopLoadingView(final int itemIndex, boolean loadingCallbackDone) {
        if (mItems.size() <= itemIndex) return ;

        if (!mItems.get(itemIndex).isEmpty()) {
            GalleryCameraViewHolder galleryCameraViewHolder = getGalleryCameraViewHolder(itemIndex);

            if (!loadingCallbackDone && galleryCameraViewHolder.loadingCallback != null) {
                galleryCameraViewHolder.loadingHandler.removeCallbacks(galleryCameraViewHolder.loadingCallback);
            }

            ImageView imageViewCenter = galleryCameraViewHolder.imageViewCenter;
            ProgressBar progressBar = galleryCameraViewHolder.progressBar;
            TextView textViewMessage = galleryCameraViewHolder.textViewMessage;

            AnimationDrawable frameAnimation = (AnimationDrawable) progressBar.getBackground();
            frameAnimation.stop();
            progressBar.setVisibility(View.GONE);

            imageViewCenter.setVisibility(View.GONE);
            textViewMessage.setVisibility(View.GONE);

            galleryCameraViewHolder.surfaceView.videoStopped();
        }
    }

    /**
     * Starts streams for every non-empty item. The loop runs inside the task handed to
     * RiscoCamView.execute, which reads mItems only when it runs and bails out if the fragment is
     * gone or detached.
     */
    private void nvr()
    {
        if (mRiscoDahuaP2PNvr == null) {
            mRiscoDahuaP2PNvr = RiscoDahuaP2PNvr.getInstance();
            mRiscoDahuaP2PNvr.setNvr(mNvr);
        }

        final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(getActivity());
        final WeakReference<GalleryLiveFragment> weakThis = new WeakReference<GalleryLiveFragment>(this);

        RiscoCamView.execute(new Runnable() {
            public void run() {
                GalleryLiveFragment weakThat = weakThis.get();
                if (weakThat == null || !weakThat.isAdded()) return;

                int nItems = mItems.size();

                for (int i = 0; i < nItems; ++i) {
                    if (!mItems.get(i).isEmpty()) {
                        // getItem is 1-based, so item index i is shown in tile i + 1.
                        weakThat.startPlay(i, weakThat.getItem(i + 1));
                    }
                }
            }
        });
    }

    /**
     * Swallows and logs any exception so one failing tile does not stop the loop in nvr() from
     * starting the rest.
     */
    private void startPlay(final int itemIndex, final RelativeLayout relativeLayoutGalleryCamera) {
        try {
            doStartPlay(itemIndex, relativeLayoutGalleryCamera);
        } catch(Exception ex) {
            LogDebug.i(TAG, "startPlay fail on non main thread");
        }
    }

    /**
     * Skipped entirely while the alarm overlay hides the cameras. View setup must run on the main
     * thread, so it runs inline there and is posted otherwise; the stream itself is started on
     * whichever thread called this.
     */
    private void doStartPlay(final int itemIndex, final RelativeLayout relativeLayoutGalleryCamera) {
        if (isCamerasShouldBeHidden()) return;

        IpCamera ipCamera = mItems.get(itemIndex).getIpCamera();
        CameraSurfaceView surfaceView = getGalleryCameraViewHolder(itemIndex).surfaceView;

        // Compares thread ids to tell whether the caller is the main looper's thread.
        boolean useRunOnUiThread = Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId();

        if (useRunOnUiThread) {
            setUpProgressBar(itemIndex, relativeLayoutGalleryCamera);
        } else {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        setUpProgressBar(itemIndex, relativeLayoutGalleryCamera);
                    } catch (Exception ex) {
                        LogDebug.i(TAG, "startPlay fail on non main thread");
                    }
                }
            });
        }

        startRealPlay(itemIndex, ipCamera, surfaceView, new WeakReference<RelativeLayout>(relativeLayoutGalleryCamera), mRiscoDahuaP2PNvr);
    }

    /**
     * Reads the tile size now, then on the UI queue shows the progress bar, arms a second
     * 20-second timeout through startLoading, shows the surface and fixes its buffer to the tile
     * size. Width and height read 0 before the tile is laid out, and in that case the surface
     * keeps its default size.
     */
    private void setUpProgressBar(final int itemIndex, RelativeLayout relativeLayoutGalleryCamera) {
        final int width = relativeLayoutGalleryCamera.getWidth();
        final int height = relativeLayoutGalleryCamera.getHeight();
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(getActivity());
        final WeakReference<GalleryLiveFragment> weakThis = new WeakReference<GalleryLiveFragment>(this);

        ProgressBar progressBar = getGalleryCameraViewHolder(itemIndex).progressBar;

        progressBar.post(new Runnable() {
            public void run() {
                getGalleryCameraViewHolder(itemIndex).progressBar.setVisibility(View.VISIBLE);

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        GalleryLiveFragment fragment = weakThis.get();

                        // Same detach guard as the timeout in startProgressBar, since getString
                        // needs an attached fragment.
                        if(fragment == null || !fragment.isAdded()) return;

                        try {
                            GalleryCameraViewHolder galleryCameraViewHolder = getGalleryCameraViewHolder(itemIndex);

                            ImageView imageViewCenter = galleryCameraViewHolder.imageViewCenter;
                            ProgressBar progressBar = galleryCameraViewHolder.progressBar;
                            TextView textViewMessage = galleryCameraViewHolder.textViewMessage;

                            textViewMessage.setText(fragment.getString(R.string.camera_not_responding));
                            progressBar.setVisibility(View.GONE);

                            imageViewCenter.setVisibility(View.VISIBLE);
                            textViewMessage.setVisibility(View.VISIBLE);

                            stopRealPlay(itemIndex);
                        } catch(Exception ex) {
                            stopRealPlay(itemIndex);
                        }
                    }
                };

                startLoading(itemIndex, runnable);

                SurfaceView surfaceView = getGalleryCameraViewHolder(itemIndex).surfaceView;
                surfaceView.setVisibility(View.VISIBLE);

                if (width != 0 && height != 0) {
                    surfaceView.getHolder().setFixedSize(width, height);
                }
            }
        });
    }

    /**
     * Creates and starts the new camera before touching the map, then stops any camera already
     * registered at this index and stores the new one in its place. The map lock is held only for
     * the get and the put, not while the old camera is being stopped. Any exception is logged and
     * leaves the map unchanged.
     */
    private void startRealPlay(int itemIndex, IpCamera ipCamera, SurfaceView surfaceView, WeakReference<RelativeLayout> weakRelativeLayoutCamera, RiscoDahuaP2PNvr riscoDahuaP2PNvr) {
        try {
            RiscoDahuaP2PCamera riscoDahuaP2PCamera =
                setupCamera(itemIndex, getActivity(), ipCamera, surfaceView, riscoDahuaP2PNvr, weakRelativeLayoutCamera);

            // The new camera replaces the old one, which is stopped.
            RiscoDahuaP2PCamera p2pCamera;
            synchronized (mRiscoDahuaP2PCameras) {
                p2pCamera = mRiscoDahuaP2PCameras.get(itemIndex);
            }

            if (p2pCamera != null) {
                stopRealPlay(p2pCamera);
            }

            synchronized (mRiscoDahuaP2PCameras) {
                mRiscoDahuaP2PCameras.put(itemIndex, riscoDahuaP2PCamera);
            }
        } catch(Exception ex) {
            LogDebug.i(TAG, ex.getLocalizedMessage());
        }
    }

    /**
     * Builds a camera for one NVR channel and starts thumbnail playback onto the given surface.
     * Its listener reacts only to streaming errors: it stops that index's stream and clears the
     * loading view on the tile's UI queue. The other listener callbacks are empty.
     */
    private RiscoDahuaP2PCamera setupCamera(final int itemIndex, FragmentActivity parentActivity, final IpCamera ipCamera, SurfaceView surfaceView, RiscoDahuaP2PNvr rv, final WeakReference<RelativeLayout> weakRelativeLayoutCamera) {
        RiscoDahuaP2PCamera riscoDahuaP2PCamera = new RiscoDahuaP2PCamera(parentActivity, ipCamera.getId(), CameraFragment.CameraScreenType.CAMERA_TYPE, surfaceView, new RiscoCamViewListener() {
            @Override
            public void onStartStreamingSession() {
            }

            @Override
            public void onEndStreamingSession() {
            }

            @Override
            public void onStreamingError(String s) {
                stopRealPlay(itemIndex);
                weakRelativeLayoutCamera.get().post(new Runnable() {
                    @Override
                    public void run() {
                        stopLoadingView(itemIndex);
                    }
                });
            }

            @Override
            public void onVideoSizeChanged(int width, int height) { }

            @Override
            public void onWifiSignalChanged(final int power) { }


            @Override
            public void onPlayFileVideoStart() { }

            @Override
            public void onPlayFileVideoEnd() { }
        });

        // Takes connection settings from the shared NVR, then selects the camera's channel on it.
        riscoDahuaP2PCamera.setupFrom(rv);
        riscoDahuaP2PCamera.setChannel(ipCamera.getNvrChannelNo());

        final WeakReference<GalleryLiveFragment> weakThis = new  WeakReference<GalleryLiveFragment>(this);

        // On video start, marks the tile's surface as playing, but only while the fragment is
        // attached and a camera is registered at this index. startRealPlay registers the camera
        // only after this method returns, so a start signal that arrives before that is ignored.
        riscoDahuaP2PCamera.setRiscoCameraListener(() -> {
            GalleryLiveFragment that = weakThis.get();
            if (that == null || !that.isAdded()) return;

            RiscoDahuaP2PCamera p2pCamera = null;
            synchronized (mRiscoDahuaP2PCameras) {
                p2pCamera = mRiscoDahuaP2PCameras.get(itemIndex);
            }

            if (p2pCamera == null) return;
            if (that.getContext() == null) return;

            GalleryCameraViewHolder galleryCameraViewHolder = getGalleryCameraViewHolder(itemIndex);

            if (galleryCameraViewHolder != null) {
                galleryCameraViewHolder.surfaceView.videoStarted();
            }
        }, 0);
        riscoDahuaP2PCamera.setNvrDevice(mNvr);


        // The completion stores the snapshot into the IpCamera and ends the tile's loading state,
        // which also cancels its 20-second timeout.
        boolean isPlayStarted =
        riscoDahuaP2PCamera.startThumbnailRealPlay(new RiscoDahuaP2PCamera.RiscoNvrThumbnailVideoStartComplition() {
            @Override
            public void run() {
                ipCamera.setSnapshot(getSnapshot());
                RelativeLayout relativeLayout = weakRelativeLayoutCamera.get();
                GalleryLiveFragment galleryLiveFragment = weakThis.get();
                if (galleryLiveFragment == null) return;

                galleryLiveFragment.stopLoadingView(itemIndex);
            }
        });

        riscoDahuaP2PCamera.setupForRealPlay();

        // When the start call reports failure, the tile switches to "connection error" on its UI
        // queue, unless the fragment is detached or the slot is now empty.
        if (!isPlayStarted) {
            weakRelativeLayoutCamera.get().post(() -> {
                GalleryLiveFragment that = weakThis.get();
                if (that == null || !that.isAdded() || mItems.get(itemIndex).isEmpty()) return;

                GalleryCameraViewHolder galleryCameraViewHolder = getGalleryCameraViewHolder(itemIndex);

                ImageView imageViewCenter = galleryCameraViewHolder.imageViewCenter;
                ProgressBar progressBar = galleryCameraViewHolder.progressBar;
                TextView textViewMessage = galleryCameraViewHolder.textViewMessage;
                textViewMessage.setText(that.getString(R.string.connection_error));

                AnimationDrawable frameAnimation = (AnimationDrawable) progressBar.getBackground();
                frameAnimation.stop();
                progressBar.setVisibility(View.GONE);

                imageViewCenter.setVisibility(View.VISIBLE);
                textViewMessage.setVisibility(View.VISIBLE);
            });
        }

        return riscoDahuaP2PCamera;
    }

    /**
     * Default stop, used from UI callbacks: each camera is stopped on its own new thread, so the
     * caller is not blocked.
     */
    private void stopPlay() {
        stopPlay(true);
    }

    /**
     * Stops every registered camera, either on a separate thread named after its camera id or
     * inline on the calling thread. Entries stay in the map, and startRealPlay later replaces
     * them. For each camera in the map the loading views of all non-empty items are reset, so an
     * empty map leaves them untouched. The map lock is held for the whole loop, so concurrent
     * registrations wait.
     */
    private void stopPlay(boolean callFromUIThread) {
        synchronized (mRiscoDahuaP2PCameras) {
            for (Integer key : mRiscoDahuaP2PCameras.keySet()) {
                RiscoDahuaP2PCamera p2pCamera = mRiscoDahuaP2PCameras.get(key);

                if (callFromUIThread) {
                    new Thread("stop_real_play_" + p2pCamera.getCameraId()) {
                        public void run() {
                            stopRealPlay(p2pCamera);
                        }
                    }.start();

                } else {
                    stopRealPlay(p2pCamera);
                }

                for (int i = 0, nItems = mItems.size(); i < nItems; ++i) {
                    if(mItems.get(i).isEmpty()) continue;
                    stopLoadingView(i);
                }
            }
        }
    }

    /**
     * Stops streams inline, not on extra threads.
     */
    public void pauseItems() {
        stopPlay(false);
    }

    /**
     * Shuts down recording, talk, live and file playback in that order; a null camera is ignored.
     */
    private void stopRealPlay (RiscoDahuaP2PCamera p2pCamera) {
        if(p2pCamera != null) {
            p2pCamera.stopRecord();
            p2pCamera.stopTalk();
            p2pCamera.stopRealPlay();
            p2pCamera.stopFilePlay();
        }
    }

    /**
     * Same shutdown for whatever camera is registered at the item index; does nothing if none is
     * registered.
     */
    private void stopRealPlay (final int itemIndex) {
        RiscoDahuaP2PCamera p2pCamera = null;

        synchronized (mRiscoDahuaP2PCameras) {
            p2pCamera = mRiscoDahuaP2PCameras.get(itemIndex);
        }

        if(p2pCamera != null) {
            p2pCamera.stopRecord();
            p2pCamera.stopTalk();
            p2pCamera.stopRealPlay();
            p2pCamera.stopFilePlay();
        }
    }

    /**
     * Returns the first site NVR whose id matches the NVR id of any non-empty item's camera,
     * scanning items in page order. Returns null when the site has no NVR list or nothing matches;
     * it needs mItems and the site details to be non-null.
     */
    private NVR getNvr () {
        int nItems = mItems.size();
        NVR nvr = null;

        ArrayList<NVR> nvrs = RGSystem.getInstance().getSiteDetails().getNVRs();

        if (nvrs == null) return null;

        for (int i = 0; i < nItems; ++i) {
            GalleryItem galleryItem = mItems.get(i);

            if (galleryItem.isEmpty()) continue;

            IpCamera ipCamera = galleryItem.getIpCamera();
            for(NVR nv : nvrs) {
                if (nv.getId() == ipCamera.getNvrId()) {
                    nvr = nv;
                    break;
                }
            }

            if (nvr != null) break;
        }

        return nvr ;
    }

    /**
     * Opens the full camera screen for a tapped tile. It returns if the activity or fragment has
     * been collected, and ignores taps on a tile whose progress bar is still visible.
     */
    private void displayCameraFragment(FragmentActivity activity,
                                       GalleryLiveFragment source,
                                       int itemIndex) {

        if (activity == null || source == null) return;

        // Cleared before navigating; onResume sets it again when this page comes back.
        GalleryFragment.setShouldLogout(false);

        GalleryItem galleryItem = source.mItems.get(itemIndex);
        if (!galleryItem.isEmpty()) {
            if (getGalleryCameraViewHolder(itemIndex)
                    .progressBar.getVisibility() == View.VISIBLE) {
                return;
            }
        }

        IpCamera ipCamera = galleryItem.getIpCamera();

        FragmentManager fm = activity.getSupportFragmentManager();

        CameraFragment cameraFragment =
                new CameraFragment(CameraFragment.CameraScreenType.CAMERA_TYPE,
                        CameraFragment.CameraScreenInitType.NVR_GALLERY_TYPE,
                        ipCamera.getId());

        // Passes the shared NVR, channel and camera id so the camera screen uses the same NVR as
        // this page.
        cameraFragment.setNvrCamera(new NvrCamera(mRiscoDahuaP2PNvr, ipCamera.getNvrChannelNo(), ipCamera.getId()));

        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // Replaces the main container and adds to the back stack, so Back returns to this gallery
        // page, which then runs onResume again.
        fragmentTransaction.replace(R.id.frame_container, cameraFragment, CameraFragment.CameraScreenType.CAMERA_TYPE.name());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Finds a holder by container identity (==) and returns null for a layout that is not one of
     * the six tiles.
     */
    private GalleryCameraViewHolder getGalleryCameraViewHolder(RelativeLayout relativeLayout) {
        GalleryCameraViewHolder gallery = null;

        for (GalleryCameraViewHolder galleryCameraViewHolder : mGalleryCameraViews){
            if (galleryCameraViewHolder.relativeLayout == relativeLayout) {
                gallery = galleryCameraViewHolder;
                break;
            }
        }

        return gallery;
    }









    @Override
    public int getPosition() {
        return mPosition;
    }

    /**
     * Takes a 1-based tile number and reads the item one slot lower; for example, refreshItem(3)
     * shows tile 3 when mItems.get(2) is non-empty and makes it invisible otherwise.
     */
    @Override
    public void refreshItem(int itemIndex) {
        RelativeLayout relativeLayoutGalleryCamera = getItem(itemIndex);
        if (mItems.size() > (itemIndex - 1)) {
            if (!mItems.get(itemIndex - 1).isEmpty()) {
                relativeLayoutGalleryCamera.setVisibility(View.VISIBLE);
            } else {
                relativeLayoutGalleryCamera.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Maps the 1-based tile numbers 1 to 6 to their containers; any other number gives null.
     */
    @Override
    public RelativeLayout getItem(int itemNumber) {
        switch(itemNumber) {
            case 1:
                return mRelativeLayoutCamera1;

            case 2:
                return mRelativeLayoutCamera2;

            case 3:
                return mRelativeLayoutCamera3;

            case 4:
                return mRelativeLayoutCamera4;

            case 5:
                return mRelativeLayoutCamera5;

            case 6:
                return mRelativeLayoutCamera6;
        }

        return null;
    }

    /**
     * Hides all six tiles and borders, then shows each tile whose item exists and is non-empty,
     * setting its label and redrawing its surface. Any exception, such as a call before the views
     * exist or while mItems is null, is swallowed and leaves the tiles as they were at that point.
     */
    @Override
    public void refreshItems () {
        try {
            mRelativeLayoutCamera1.setVisibility(View.INVISIBLE);
            mRelativeLayoutCamera2.setVisibility(View.INVISIBLE);
            mRelativeLayoutCamera3.setVisibility(View.INVISIBLE);
            mRelativeLayoutCamera4.setVisibility(View.INVISIBLE);
            mRelativeLayoutCamera5.setVisibility(View.INVISIBLE);
            mRelativeLayoutCamera6.setVisibility(View.INVISIBLE);

            mLinearLayoutBorder1.setVisibility(View.GONE);
            mLinearLayoutBorder2.setVisibility(View.GONE);
            mLinearLayoutBorder3.setVisibility(View.GONE);
            mLinearLayoutBorder4.setVisibility(View.GONE);
            mLinearLayoutBorder5.setVisibility(View.GONE);
            mLinearLayoutBorder6.setVisibility(View.GONE);

            int nItems = mItems.size();

            if (nItems > 0) {
                GalleryItem galleryItem1 = mItems.get(0);
                if (!galleryItem1.isEmpty()) {
                    mRelativeLayoutCamera1.setVisibility(View.VISIBLE);
                    getGalleryCameraViewHolder(0).textViewCameraName.setText(galleryItem1.label);
                    getGalleryCameraViewHolder(0).surfaceView.invalidate();
                }
            }

            if (nItems > 1) {
                GalleryItem galleryItem2 = mItems.get(1);
                if (!galleryItem2.isEmpty()) {
                    mRelativeLayoutCamera2.setVisibility(View.VISIBLE);
                    getGalleryCameraViewHolder(1).textViewCameraName.setText(galleryItem2.label);
                    getGalleryCameraViewHolder(1).surfaceView.invalidate();
                }
            }

            if (nItems > 2) {
                GalleryItem galleryItem3 = mItems.get(2);
                if (!galleryItem3.isEmpty()) {
                    mRelativeLayoutCamera3.setVisibility(View.VISIBLE);
                    getGalleryCameraViewHolder(2).textViewCameraName.setText(galleryItem3.label);
                    getGalleryCameraViewHolder(2).surfaceView.invalidate();
                }
            }

            if (nItems > 3) {
                GalleryItem galleryItem4 = mItems.get(3);
                if (!galleryItem4.isEmpty()) {
                    mRelativeLayoutCamera4.setVisibility(View.VISIBLE);
                    getGalleryCameraViewHolder(3).textViewCameraName.setText(galleryItem4.label);
                    getGalleryCameraViewHolder(3).surfaceView.invalidate();
                }
            }

            if (nItems > 4) {
                GalleryItem galleryItem5 = mItems.get(4);
                if (!galleryItem5.isEmpty()) {
                    mRelativeLayoutCamera5.setVisibility(View.VISIBLE);
                    getGalleryCameraViewHolder(4).textViewCameraName.setText(galleryItem5.label);
                    getGalleryCameraViewHolder(4).surfaceView.invalidate();
                }
            }

            if (nItems > 5) {
                GalleryItem galleryItem6 = mItems.get(5);
                if (!galleryItem6.isEmpty()) {
                    mRelativeLayoutCamera6.setVisibility(View.VISIBLE);
                    getGalleryCameraViewHolder(5).textViewCameraName.setText(galleryItem6.label);
                    getGalleryCameraViewHolder(5).surfaceView.invalidate();
                }
            }
        } catch (Exception ex) { }
    }

    /**
     * Copies the items from index position * itemsPerPage up to itemsPerPage entries, stopping
     * early at the end of the list. For example, 14 items, position 2 and 6 per page give a start
     * of 12, so only items 12 and 13 are copied. A start beyond the end yields an empty page.
     */
    @Override
    public void setItemsAll(ArrayList<GalleryItem> allGalleryItems,
                            int position, int itemsPerPage) {
        int nItems = allGalleryItems.size();
        int startIndex = position * itemsPerPage;
        ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();

        for (int i = startIndex; i < nItems; ++i) {
            items.add(allGalleryItems.get(i));

            // Checked after the add, so the item at startIndex + itemsPerPage - 1 is the last one
            // copied; with 6 per page and a start of 6 that is index 11.
            if (i >= startIndex + itemsPerPage - 1) {
                break;
            }
        }

        mItems = items;
    }

    /**
     * Takes a 0-based index into the six holders; an index above 5 throws.
     */
    @Override
    public GalleryCameraViewHolder getGalleryCameraViewHolder(int itemNumber) {
        return mGalleryCameraViews.get(itemNumber);
    }

    @Override
    public ArrayList<GalleryItem> getItems() {
        return mItems;
    }

    /**
     * Stops every stream, each on its own thread, and disables taps while the gallery is being
     * customized.
     */
    @Override
    public void customizeStart() {
        stopPlay();

        mRelativeLayoutCamera1.setClickable(false);
        mRelativeLayoutCamera2.setClickable(false);
        mRelativeLayoutCamera3.setClickable(false);
        mRelativeLayoutCamera4.setClickable(false);
        mRelativeLayoutCamera5.setClickable(false);
        mRelativeLayoutCamera6.setClickable(false);
    }

    /**
     * Resets each non-empty tile to a stopped state showing "connection error", then restarts
     * streams through nvr() and re-enables taps. The message stays until that tile's stream start
     * clears it through stopLoadingView.
     */
    @Override
    public void customizeEnd() {
        int nItems = mItems.size();

        for (int i = 0; i < nItems; ++i) {
            if (!mItems.get(i).isEmpty()) {
                GalleryCameraViewHolder galleryCameraViewHolder = getGalleryCameraViewHolder(i);

                galleryCameraViewHolder.surfaceView.videoStopped();
                galleryCameraViewHolder.surfaceView.invalidate();

                ImageView imageViewCenter = galleryCameraViewHolder.imageViewCenter;
                ProgressBar progressBar = galleryCameraViewHolder.progressBar;
                TextView textViewMessage = galleryCameraViewHolder.textViewMessage;
                textViewMessage.setText(getString(R.string.connection_error));

                AnimationDrawable frameAnimation = (AnimationDrawable) progressBar.getBackground();
                frameAnimation.stop();
                progressBar.setVisibility(View.GONE);

                imageViewCenter.setVisibility(View.VISIBLE);
                textViewMessage.setVisibility(View.VISIBLE);
            }
        }

        nvr();

        mRelativeLayoutCamera1.setClickable(true);
        mRelativeLayoutCamera2.setClickable(true);
        mRelativeLayoutCamera3.setClickable(true);
        mRelativeLayoutCamera4.setClickable(true);
        mRelativeLayoutCamera5.setClickable(true);
        mRelativeLayoutCamera6.setClickable(true);
    }

    /**
     * Re-enables taps, clears any progress, icon or message on non-empty tiles, and restarts all
     * streams through nvr().
     */
    @Override
    public void didNetworkUp(RiscoDahuaP2PNvr rv) {
        mRelativeLayoutCamera1.setClickable(true);
        mRelativeLayoutCamera2.setClickable(true);
        mRelativeLayoutCamera3.setClickable(true);
        mRelativeLayoutCamera4.setClickable(true);
        mRelativeLayoutCamera5.setClickable(true);
        mRelativeLayoutCamera6.setClickable(true);

        for (int i = 0, nItems = mItems.size(); i < nItems; ++i) {
            if (!mItems.get(i).isEmpty()) {
                GalleryCameraViewHolder galleryCameraViewHolder = getGalleryCameraViewHolder(i);

                ImageView imageViewCenter = galleryCameraViewHolder.imageViewCenter;
                ProgressBar progressBar = galleryCameraViewHolder.progressBar;
                TextView textViewMessage = galleryCameraViewHolder.textViewMessage;

                AnimationDrawable frameAnimation = (AnimationDrawable) progressBar.getBackground();
                frameAnimation.stop();
                progressBar.setVisibility(View.GONE);

                imageViewCenter.setVisibility(View.GONE);
                textViewMessage.setVisibility(View.GONE);
            }
        }

        nvr();
    }

    /**
     * Stops every stream, each on its own thread, marks non-empty tiles as stopped with
     * "connection error", and disables taps until didNetworkUp.
     */
    @Override
    public void didNetworkDown(RiscoDahuaP2PNvr rv) {
        stopPlay();

        int nItems = mItems.size();

        for (int i = 0; i < nItems; ++i) {
            if (!mItems.get(i).isEmpty()) {
                GalleryCameraViewHolder galleryCameraViewHolder = getGalleryCameraViewHolder(i);

                galleryCameraViewHolder.surfaceView.videoStopped();
                galleryCameraViewHolder.surfaceView.invalidate();

                ImageView imageViewCenter = galleryCameraViewHolder.imageViewCenter;
                ProgressBar progressBar = galleryCameraViewHolder.progressBar;
                TextView textViewMessage = galleryCameraViewHolder.textViewMessage;
                textViewMessage.setText(getString(R.string.connection_error));

                AnimationDrawable frameAnimation = (AnimationDrawable) progressBar.getBackground();
                frameAnimation.stop();
                progressBar.setVisibility(View.GONE);

                imageViewCenter.setVisibility(View.VISIBLE);
                textViewMessage.setVisibility(View.VISIBLE);
            }
        }

        mRelativeLayoutCamera1.setClickable(false);
        mRelativeLayoutCamera2.setClickable(false);
        mRelativeLayoutCamera3.setClickable(false);
        mRelativeLayoutCamera4.setClickable(false);
        mRelativeLayoutCamera5.setClickable(false);
        mRelativeLayoutCamera6.setClickable(false);
    }

    /**
     * Read by doStartPlay so no stream starts while the alarm overlay hides the cameras.
     */
    private boolean isCamerasShouldBeHidden() {
        return camerasHidden;
    }

    /**
     * Set only by hideAllCameras.
     */
    private boolean camerasHidden = false;

    /**
     * Repeated calls with the current value do nothing. Hiding stops all streams and makes every
     * non-empty tile's surface, progress, icon and message invisible. The error text is set but
     * stays invisible. Unhiding clears those overlays and shows the surface in a stopped state. It
     * does not restart streams; alarmViewHidden calls nvr() for that.
     */
    private void hideAllCameras(boolean hide) {
        if (camerasHidden == hide) return;

        camerasHidden = hide;

        if (camerasHidden) {
            stopPlay(true);
        }

        int nItems = mItems.size();

        for (int i = 0; i < nItems; ++i) {
            if (mItems.get(i).isEmpty()) continue;

            GalleryCameraViewHolder galleryCameraViewHolder = getGalleryCameraViewHolder(i);

            if (camerasHidden) {
                galleryCameraViewHolder.surfaceView.videoStopped();
                galleryCameraViewHolder.surfaceView.setVisibility(View.INVISIBLE);

                ImageView imageViewCenter = galleryCameraViewHolder.imageViewCenter;
                ProgressBar progressBar = galleryCameraViewHolder.progressBar;

                stopLoadingView(i);

                TextView textViewMessage = galleryCameraViewHolder.textViewMessage;
                textViewMessage.setText(getString(R.string.connection_error));

                AnimationDrawable frameAnimation = (AnimationDrawable) progressBar.getBackground();
                frameAnimation.stop();
                progressBar.setVisibility(View.INVISIBLE);

                imageViewCenter.setVisibility(View.INVISIBLE);
                textViewMessage.setVisibility(View.INVISIBLE);
            } else {
                ImageView imageViewCenter = galleryCameraViewHolder.imageViewCenter;
                ProgressBar progressBar = galleryCameraViewHolder.progressBar;
                TextView textViewMessage = galleryCameraViewHolder.textViewMessage;

                AnimationDrawable frameAnimation = (AnimationDrawable) progressBar.getBackground();
                frameAnimation.stop();
                progressBar.setVisibility(View.GONE);

                imageViewCenter.setVisibility(View.GONE);
                textViewMessage.setVisibility(View.GONE);

                galleryCameraViewHolder.surfaceView.setVisibility(View.VISIBLE);
                galleryCameraViewHolder.surfaceView.videoStopped();
            }
        }
    }

    /**
     * Ensures each shown/hidden pair acts only once, even if the overlay reports the same state
     * repeatedly.
     */
    private boolean isAlarmShown = false;

    /**
     * Synchronized on the fragment so a concurrent show and hide cannot interleave their flag
     * checks.
     */
    @Override
    synchronized public void alarmViewShown() {
        if (!isAlarmShown) {
            hideAllCameras(true);
            isAlarmShown = true;
        }
    }


    /**
     * Unhides before calling nvr(), so camerasHidden is already false when doStartPlay checks it
     * and the streams start.
     */
    @Override
    synchronized public void alarmViewHidden() {
        if (isAlarmShown) {
            hideAllCameras(false);
            nvr();
            isAlarmShown = false;
        }
    }
}
