/*
 * Builds the gallery from the site details held by RGSystem. The first NVR's cameras, sorted by
 * channel and padded to whole pages, are handed page by page to GalleryLiveFragment instances in a
 * ViewPager. The playback and menu buttons replace this screen in frame_container and add a back
 * stack entry. A static flag shared with the pages and the playback list decides whether onStop
 * logs out of the NVR: openers clear it before leaving and onResume sets it again, so only leaving
 * for other screens ends the NVR session.
 */
package com.fendavel.irisco.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.GalleryCameraViewHolder;
import com.fendavel.irisco.cloud.model.IpCamera;
import com.fendavel.irisco.cloud.model.NVR;
import com.fendavel.irisco.cloud.response.SiteGetDetails;
import com.fendavel.irisco.model.GalleryItem;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The NVR screen: the site's (first) NVR cameras as live thumbnails, ITEMS_PER_PAGE to a page
 * (GalleryLiveFragment pages in a pager). From here the user opens a camera, the recorded-video
 * playback (GalleryPlaybackFragment) or the NVR menu (MenuListFragment). Leaving the screen for
 * anything but one of those logs out of the NVR.
 */
public class GalleryFragment extends RiscoFragmentBase {

    /**
     * What a page of the gallery offers to the pager.
     */
    public interface GalleryContentFragment {
        int getPosition();

        void refreshItem(int itemIndex);

        RelativeLayout getItem(int itemNumber);

        void refreshItems();

        /**
         * The pager passes the whole gallery list, the page index and ITEMS_PER_PAGE here, not a
         * slice.
         */
        void setItemsAll(ArrayList<GalleryItem> allGalleryItems, int position, int itemsPerPage);

        GalleryCameraViewHolder getGalleryCameraViewHolder(int itemNumber);

        ArrayList<GalleryItem> getItems();

        void customizeStart();

        void customizeEnd();
    }

    public static final int ITEMS_PER_PAGE = 6;

    /**
     * Static and volatile because every gallery screen and page shares it and onStop reads it. It
     * starts true, so leaving logs out unless a caller cleared it.
     */
    private static volatile boolean sShouldLogout = true;

    private NVR mNvr;
    /**
     * Starts empty, so the screen has no pages when the site has no NVR.
     */
    private ArrayList<GalleryItem> mItems = new ArrayList<>();

    public GalleryFragment() {
    }

    /**
     * Whether leaving the gallery logs out of the NVR. The pages set it on resume and clear it
     * before opening a camera, which keeps using the NVR session.
     */
    public static void setShouldLogout(boolean shouldLogout) {
        sShouldLogout = shouldLogout;
    }

    /**
     * The cameras of the NVR with the given id, by channel, as gallery cells. The list is padded
     * with empty cells to whole pages.
     */
    public static ArrayList<GalleryItem> getGalleryItems(Activity activity, int nvrId) {
        ArrayList<GalleryItem> items = new ArrayList<>();
        SiteGetDetails siteDetails = RGSystem.getInstance().getSiteDetails();
        if (siteDetails == null || siteDetails.getIpCameras() == null) {
            return items;
        }
        ArrayList<IpCamera> cameras = new ArrayList<>();
        for (IpCamera camera : siteDetails.getIpCameras()) {
            if (camera != null && camera.getNvrId() == nvrId) {
                cameras.add(camera);
            }
        }
        Collections.sort(cameras, (c1, c2) -> Integer.compare(c1.getNvrChannelNo(), c2.getNvrChannelNo()));
        for (IpCamera camera : cameras) {
            items.add(new GalleryItem(camera));
        }
        // Padding example: 8 cameras give 12 items, two full pages. No cameras give an empty list,
        // since 0 is already a whole number of pages.
        while (items.size() % ITEMS_PER_PAGE != 0) {
            items.add(new GalleryItem(null));
        }
        return items;
    }

    /**
     * The site's first NVR, or null.
     */
    static NVR getSiteNvr() {
        SiteGetDetails siteDetails = RGSystem.getInstance().getSiteDetails();
        if (siteDetails == null || siteDetails.getNVRs() == null || siteDetails.getNVRs().isEmpty()) {
            return null;
        }
        // Only the first NVR of the site is used; any others are not shown.
        return siteDetails.getNVRs().get(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        TextView textViewName = (TextView) view.findViewById(R.id.textViewNvrNameGallery);
        TextView textViewEmpty = (TextView) view.findViewById(R.id.textViewEmptyGallery);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPagerGallery);
        Button buttonPlayback = (Button) view.findViewById(R.id.buttonPlaybackGallery);
        Button buttonMenu = (Button) view.findViewById(R.id.buttonMenuGallery);

        mNvr = getSiteNvr();
        if (mNvr != null) {
            mItems = getGalleryItems(getActivity(), mNvr.getId());
            // Points the shared NVR connection at this NVR before any page or opened screen uses
            // it.
            RiscoDahuaP2PNvr.getInstance().setNvr(mNvr);
        }
        // The empty-list check is needed because getGalleryItems returns an empty list for an NVR
        // with no cameras.
        boolean hasCameras = mNvr != null && !mItems.isEmpty();
        textViewName.setText(mNvr != null ? mNvr.getName() : "");
        textViewEmpty.setVisibility(hasCameras ? View.GONE : View.VISIBLE);
        viewPager.setVisibility(hasCameras ? View.VISIBLE : View.GONE);
        buttonPlayback.setEnabled(hasCameras);
        buttonMenu.setEnabled(mNvr != null);

        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the page in view is resumed; the
        // neighbouring pages the pager keeps are held at started.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                GalleryLiveFragment page = new GalleryLiveFragment(position);
                page.setItemsAll(mItems, position, ITEMS_PER_PAGE);
                return page;
            }

            @Override
            public int getCount() {
                // Pages are whole because of the padding: 12 items give 2 pages.
                return hasCameras ? mItems.size() / ITEMS_PER_PAGE : 0;
            }
        });

        buttonPlayback.setOnClickListener(v -> {
            if (mNvr == null) {
                return;
            }
            openScreen(GalleryPlaybackFragment.newInstance(mNvr.getId()));
        });
        buttonMenu.setOnClickListener(v -> {
            if (mNvr == null) {
                return;
            }
            openScreen(new MenuListFragment(mNvr.getId()));
        });

        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view);
            designController.setGeneralTextColor(textViewName);
            designController.setGeneralTextColor(textViewEmpty);
            designController.styleMainButton(buttonPlayback);
            designController.styleMainButton(buttonMenu);
        }
        return view;
    }

    private void openScreen(Fragment fragment) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Cleared before the replace so that this fragment's onStop, which the replace causes,
        // keeps the NVR session for the next screen.
        setShouldLogout(false);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.frame_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning here from a child screen sets the flag again, so a later exit to another
        // screen logs out.
        setShouldLogout(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skipped when there is no NVR, since no connection was set up.
        if (sShouldLogout && mNvr != null) {
            RiscoDahuaP2PNvr.getInstance().logout();
        }
    }
}
