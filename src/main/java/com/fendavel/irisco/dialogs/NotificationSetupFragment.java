/*
 * Builds a settings screen whose subtitle shows the current user's name, and styles it from the
 * active design. A non-null, non-default design controller recolors the background, header, title
 * and back icon and loads a stored navigation-bar logo; any other case shows the bundled small
 * logo through setAppLogo. The header back button and a released hardware back key in portrait
 * both go through backButtonWasPressed, which runs updateSettings and then the activity's back
 * handling. While this screen is resumed the host's action bar is hidden and locked, and onPause
 * unlocks and shows it again, so the host activity must be a MainScreen.
 */
package com.fendavel.irisco.dialogs;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Size;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

public class NotificationSetupFragment extends Fragment {
    private ImageButton backButton;
    private TextView title;
    private ImageView imageMenu;
    /**
     * Fetched once in onCreate, which runs before onCreateView; it may be null, and then
     * onCreateView takes the bundled-logo path.
     */
    private DesignController designController;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        designController = DesignController.getInstance(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_notification_setup, container, false);

        backButton = (ImageButton) rootView.findViewById(R.id.imageButtonBack);
        title = rootView.findViewById(R.id.textViewTitleVideoDoorBell);
        imageMenu = rootView.findViewById(R.id.image_menu);
        String userName = RGUser.getInstance().getUserName();
        TextView textViewUserTitle = rootView.findViewById(R.id.sub_label_text);
        String userTitleString = getString(R.string.settengs_relevant_for_all_sites_under_the_user);
        // The string resource is used as a format pattern, so the user name fills its placeholder.
        String userTitle = String.format(userTitleString, userName);

        textViewUserTitle.setText(userTitle);

        // Creates the color map singleton on first use so that the later getInstance calls in this
        // method have an instance to work on.
        if (RGColorMap.getInstance() == null) {
            RGColorMap.initialize(getContext());
        }
        RGColorMap.getInstance().getColors();
        // Only a custom design is applied here; null and DefaultDesignController both fall through
        // to setAppLogo.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(rootView.findViewById(R.id.relativeLayoutRootPlayerFragment));
            DesignController.setStateListDrawable(rootView.findViewById(R.id.textViewAddQuickButtonsCameraFragment),
                    "mainButtonHighlightedColor",
                    "mainButtonColor",
                    "mainButtonColor");
            // The white argument is the fallback used by the design helper, as the comparison
            // against Color.WHITE for iconColor below also relies on.
            DesignController.setColor(backButton.getDrawable(), "navigationBarIconColor", Color.WHITE);
            int color = DesignController.getColor("iconColor", Color.WHITE);
            if (color == Color.WHITE) {
                imageMenu.setVisibility(View.VISIBLE);
            } else {
                imageMenu.setVisibility(View.VISIBLE);
            }
            StoredImageFetcher storedImageFetcher = new StoredImageFetcher(getContext());
            // When no stored size is found for the key, the logo is left as the layout has it.
            Size defaultSize = storedImageFetcher.getImageSize("navigation_bar_logo");

            final int desirableWidth = 260;
            final int desirableHeight = 100;

            if (defaultSize != null) {
                // Either dimension over its limit is enough: a 300x80 logo exceeds the width of
                // 260 and is loaded scaled to 181x61, while a 200x90 logo is loaded at its stored
                // size.
                if (defaultSize.getWidth() > desirableWidth || defaultSize.getHeight() > desirableHeight) {
                    Drawable navigationBarLogo = storedImageFetcher.getImage("navigation_bar_logo", new Size(181, 61));
                    // If the stored image cannot be loaded, the design controller is asked for a
                    // replacement drawable for the same key.
                    if (navigationBarLogo == null) {
                        navigationBarLogo = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", navigationBarLogo);
                    }
                    imageMenu.setBackground(navigationBarLogo);
                } else {
                    Drawable navigationBarLogo = storedImageFetcher.getImage("navigation_bar_logo");
                    if (navigationBarLogo == null) {
                        navigationBarLogo = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", navigationBarLogo);
                    }
                    imageMenu.setBackground(navigationBarLogo);
                }
            }


            // Toolbar Background Color
            View toolbar = rootView.findViewById(R.id.relativeLayoutHeader);
            designController.setCustomHeaderBackgroundDrawable(toolbar);

            //  Text Color
            designController.setGeneralTextColor(title);
            //  Actionbar Text
            ComplexColor navigationBarTitleColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            // The general text color is applied first and is overridden only when the color map
            // defines navigationBarTitleFontColor.
            if (navigationBarTitleColor != null) {
                title.setTextColor(navigationBarTitleColor.getHexColor());
            }

            designController.setActionBarHamburgerIconColor(R.drawable.chevron_left_2);

        } else {
            setAppLogo();
        }


        // Clicking the header back button runs the same path as the hardware back key.
        backButton.setOnClickListener(view -> backButtonWasPressed());


        return rootView;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root view must be focusable in touch mode and hold focus, or its OnKeyListener
        // receives no key events.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener((v, keyCode, event) -> {
            // Only the key release is handled, so the back key's down event is not consumed. In
            // landscape the release is consumed, returning true, but does not navigate.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        backButtonWasPressed();
                    }
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * updateSettings runs before the activity handles back, while the fragment is still attached;
     * getActivity must not be null here.
     */
    private void backButtonWasPressed() {
        updateSettings();
        getActivity().onBackPressed();
    }

    private void setAppLogo() {
        // The cast requires imageMenu's parent to be a RelativeLayout. The view is switched to
        // wrap-content so the bundled logo keeps its own size.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageMenu.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        imageMenu.setLayoutParams(layoutParams);
        imageMenu.setBackgroundResource(R.drawable.risco_small_logo);
    }


    private void updateSettings() {

    }


    /**
     * The lock is released before hiding and set again after, so the bar stays hidden while this
     * screen is shown. onPause releases it before showing the bar again.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainScreen) getActivity()).actionBarLock(false);
        ((MainScreen) getActivity()).actionBarHide();
        ((MainScreen) getActivity()).actionBarLock(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainScreen) getActivity()).actionBarLock(false);
        ((MainScreen) getActivity()).actionBarShow();
    }


}
