/*
 * Lets the user choose which billable sites to keep when a subscription allows only a fixed number
 * of them. onCreate wraps each billable site in a SubsSite and records the index of the currently
 * worked site. onViewCreated passes that index and the plan's allowed count to a SiteAdapter, so
 * that row is pre-checked. The adapter's change callback re-enables or disables the keep button
 * and caps further checking. Confirming requires exactly the allowed count; the unchecked sites
 * are then stored in RiscoPay as resigned sites and handed to the ActionListener. Cancel, the back
 * icon and the back key all remove the screen and report onCancel.
 */
package com.fendavel.irisco.subscriptionplan;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Size;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.model.SubsSite;
import com.fendavel.irisco.model.Subscription;
import com.fendavel.irisco.subscriptionplan.pay.ActionListener;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;
import java.util.List;

public class SitesToKeepFragment extends Fragment implements View.OnClickListener {
    private RecyclerView recyclerViewSiteList;
    private SiteAdapter siteAdapter;
    private List<SubsSite> subSites;
    private Button buttonKeepSite;
    private TextView textViewSelectedSite;
    private FragmentActivity activity;
    private TextView cancel;
    private View back;
    private String TAG ="SitesToKeepFragment";

    private DesignController designController;
    private ImageButton imageButtonBack;
    private ImageView imageMenu;
    private TextView captionTitle;

    private int mPosition;
    private Subscription subscription;
    private ActionListener<ArrayList<Site>> actionListener;

    /**
     * The no-argument form leaves subscription null, and onViewCreated then removes the fragment
     * at once.
     */
    public SitesToKeepFragment(){ }

    public SitesToKeepFragment(Subscription subscription){
        this.subscription = subscription;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        subSites = new ArrayList<>();
        this.activity = getActivity();
        // The worked site's index becomes mPosition, the row the adapter checks on first bind. If
        // no id matches, mPosition keeps its default of 0, so the first row is pre-checked.
        Site workedSite = RiscoPay.getWorkedSite();
        List<Site> billableList = RiscoPay.getInstance(activity).getBillableList();
        for(int i = 0 ; i < billableList.size() ; i++){
            SubsSite site = new SubsSite();
            if(billableList.get(i).getId() == workedSite.getId()){
                site.setWorkingSite(true);
                mPosition = i;
            }else{
                site.setWorkingSite(false);
            }
            site.fromSite(billableList.get(i));
            subSites.add(site);
        }
    }

    public void setActionListener(ActionListener<ArrayList<Site>> actionListener){
        this.actionListener = actionListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.site_to_keep_fragment_ex, container, false);
        designController = DesignController.getInstance(getActivity());
        if(designController != null && !(designController instanceof DefaultDesignController)){
            designController.setScreenBackground(view.findViewById(R.id.relativeLayoutRootCameraPlaybackFragment));
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a subscription there is no allowed site count, so the fragment removes itself
        // before touching any view.
        if(subscription == null){
            FragmentUtils.removeFromStack(this);
            return;
        }
        recyclerViewSiteList = view.findViewById(R.id.site_list);
        textViewSelectedSite = view.findViewById(R.id.selected_site);
        buttonKeepSite = view.findViewById(R.id.keep_site);
        cancel = view.findViewById(R.id.cancel);
        back = view.findViewById(R.id.imageButtonBack);

        back.setOnClickListener(this);

        buttonKeepSite.setOnClickListener(this);
        cancel.setOnClickListener(this);

        imageButtonBack = (ImageButton) getView().findViewById(R.id.imageButtonBack);

        // The allowed count comes from RiscoPay for this subscription's id. The same value is
        // formatted into the description and later used by the confirm check and the adapter cap.
        siteAdapter = new SiteAdapter(subSites,this,mPosition,RiscoPay.getSiteNumber(subscription.getId()));
        recyclerViewSiteList.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewSiteList.setAdapter(siteAdapter);
        textViewSelectedSite.setText(String.format(getContext().getString(R.string.site_to_keep_description), RiscoPay.getSiteNumber(subscription.getId())));

        imageMenu = (ImageView) getView().findViewById(R.id.image_menu);
        captionTitle = (TextView) getView().findViewById(R.id.textViewTitleVideoDoorBell);
        // Must run after siteAdapter is assigned, because it registers the adapter's change
        // callback.
        itemChange();

        if(designController != null && !(designController instanceof DefaultDesignController)) {
            designController.styleMainButton(buttonKeepSite);
            designController.setCustomHeaderBackgroundDrawable(view.findViewById(R.id.relativeLayoutHeader));
            cancel.setTextColor(designController.getGrayedOutTextColor());
        }
        setAppLogo();

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // The back key does the same thing as cancel: remove this fragment, let the activity
        // handle back, then report onCancel.
        getView().setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    FragmentUtils.removeFromStack(this);
                    activity.onBackPressed();
                    if(actionListener != null){
                        actionListener.onCancel();
                    }
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * For a custom design, the back icon is tinted from the "navigationBarIconColor" entry, with
     * white as the fallback. The stored logo is used at its own size when it is at most 260 by
     * 100, otherwise it is fetched scaled to 181 by 61. A null drawable is replaced by one from
     * the design controller. The default design shows the built-in small logo at wrap-content
     * size.
     */
    private void setAppLogo() {
        if(designController != null && !(designController instanceof DefaultDesignController)) {
            DesignController.setColor(imageButtonBack.getDrawable(), "navigationBarIconColor", Color.WHITE);
            imageMenu.setVisibility(View.VISIBLE);
            StoredImageFetcher fetcher = new StoredImageFetcher(getContext());
            Size imageSize = fetcher.getImageSize("navigation_bar_logo");

            if(imageSize != null) {
                if ((imageSize.getWidth() <= 260) && (imageSize.getHeight() <= 100)) {
                    Drawable d = fetcher.getImage("navigation_bar_logo");
                    if(d== null) d = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", d);
                    imageMenu.setBackground(d);
                } else {
                    Drawable d = fetcher.getImage("navigation_bar_logo", new Size(181, 61));
                    if(d== null) d = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", d);
                    imageMenu.setBackground(d);
                }
            }
            designController.setGeneralTextColor(captionTitle);
            ComplexColor complexColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            if(complexColor != null) captionTitle.setTextColor(complexColor.getHexColor());
            designController.setActionBarHamburgerIconColor(R.drawable.chevron_left_2);
        }else{
            imageMenu.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageMenu.getLayoutParams();
            layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            imageMenu.setLayoutParams(layoutParams);
            imageMenu.setBackgroundResource(R.drawable.risco_small_logo);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.keep_site:
                // Unselected sites are gathered before the count check, but only used after it
                // passes. The selection must equal the allowed count exactly. For example, with 2
                // allowed, checking 1 or 3 shows the error dialog and the screen stays open.
                ArrayList<Site> unSelectedSites = siteAdapter.getUnSelectedSites();
                int selectedSiteSize = siteAdapter.getSelectedSites().size();
                if(selectedSiteSize != RiscoPay.getSiteNumber(subscription.getId())){
                    DialogManager.getInstance().
                    showErrorDialog(activity,
                            String.format(getContext().getString(R.string.site_to_keep_description), RiscoPay.getSiteNumber(subscription.getId())),
                            getContext().getString(R.string.general_error),null, getContext().getDrawable(R.drawable.ic_sub_alert),null);
                    return;
                }
                // On success, the fragment is removed and the unchecked sites are stored in
                // RiscoPay before the listener receives them. The list passed is the adapter's
                // reused field list.
                FragmentUtils.removeFromStack(this);
                RiscoPay.setResignSites(unSelectedSites);
                if(actionListener != null){
                    actionListener.onAction(unSelectedSites);
                }
                break;
            case R.id.imageButtonBack:
            case R.id.cancel:
                FragmentUtils.removeFromStack(this);
                activity.onBackPressed();
                if(actionListener != null){
                    actionListener.onCancel();
                }
                break;
        }
    }

    /**
     * Runs after each tap, 100 ms later. With 2 allowed: 0 checked disables the keep button; 1
     * checked enables it and allows more checks; 2 checked sets the adapter's disable flag, so the
     * next tap on any row unchecks it and the count drops back.
     */
    private void itemChange(){
        siteAdapter.setOnItemChange(()->{
            int size = siteAdapter.getSelectedSites().size();
            enableDisableByDesignControll(size);
            if(size <= 0){
                buttonKeepSite.setEnabled(false);
            }else{
                buttonKeepSite.setEnabled(true);
            }
            if(size >= RiscoPay.getSiteNumber(subscription.getId())){
                siteAdapter.setDisable(true);
            }else{
                siteAdapter.setDisable(false);
            }
            LogDebug.i(TAG,"Selected site Number " + size);
        });
    }

    /**
     * Only acts for a custom design that defines "mainButtonColor". With an empty selection the
     * button is restyled and then painted the grayed-out color; otherwise its background is the
     * configured main color. The default design keeps its stock button look.
     */
    private void enableDisableByDesignControll(int size){
        ComplexColor complexColor = RGColorMap.getInstance().getColor("mainButtonColor");
        if(designController != null && !(designController instanceof DefaultDesignController) && complexColor != null) {
            if(size <= 0){
                designController.styleMainButton(buttonKeepSite);
                buttonKeepSite.setBackgroundColor(getResources().getColor(R.color.grayed_out_text));
            }else{
                buttonKeepSite.setBackground(complexColor.getDrawableColor());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reverts the rows to the adapter's construction-time clones, so checks made
        // before leaving the screen are dropped.
        if(siteAdapter != null)
            siteAdapter.reset();
        if(getActivity() instanceof MainScreen){
            MainScreen mainScreen = (MainScreen) getActivity();
            mainScreen.actionBarLock(false);
            mainScreen.actionBarHide();
            // The action bar is unlocked, hidden and then locked again, so it stays hidden while
            // this screen is resumed.
            mainScreen.actionBarLock(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unlocks and shows the action bar again on a MainScreen host. Resume hides and locks it,
        // so this undoes that.
        if(getActivity() instanceof MainScreen){
            MainScreen mainScreen = (MainScreen) getActivity();
            mainScreen.actionBarLock(false);
            mainScreen.actionBarShow();
        }
    }
}
