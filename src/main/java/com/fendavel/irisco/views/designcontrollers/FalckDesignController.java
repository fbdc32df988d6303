/*
 * Styles the app's screens by overriding the DesignController hooks. The action bars and custom
 * header get the falck_action_bar drawable, and the screen backgrounds get falck_background. Most
 * other hooks pass their argument to a DefaultDesignController built from the stored context and
 * return its answer. A new default controller is made for each of those calls, so nothing it
 * builds outlives the call. A few hooks do nothing and report true, and
 * setActionBarBackgroundGallery reports false. The hamburger bitmap is read from a resource using
 * the theme of the activity that ConstantsRisco.getActivity() gives.
 */
package com.fendavel.irisco.views.designcontrollers;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.CircularImageButton;
import com.fendavel.irisco.views.MainButton;
import com.fendavel.irisco.views.SecondaryButton;
import com.fendavel.irisco.views.SquareButton;
import com.fendavel.irisco.views.SwitchButton;
import com.dalleren.android.zxingfragmentlib.BarCodeScannerFragment;

/**
 * Declares no fields of its own; the context used throughout is the one handed to DesignController
 * by the constructor below.
 */
public class FalckDesignController extends DesignController
{

    private static final String TAG = "FalckDesignController";

    public FalckDesignController (Context context)
    {
        // This context is what every method below uses to load drawables and to build the
        // DefaultDesignController instances it delegates to.
        super(context);
    }

    @Override
    public boolean setActionBarBackgroundDrawable(ActionBar actionBar)
    {
        // The platform and AppCompat overloads set the same falck_action_bar drawable, so both
        // toolbar kinds look the same; the drawable is loaded afresh from resources on each call.
        actionBar.setBackgroundDrawable( context.getResources()
                .getDrawable( R.drawable.falck_action_bar ) );

        return true;
    }

    @Override
    public boolean setActionBarBackgroundDrawable(androidx.appcompat.app.ActionBar actionBar) {
        // Same drawable as the platform overload above; keep the two in step when the resource
        // changes.
        actionBar.setBackgroundDrawable( context.getResources()
                .getDrawable( R.drawable.falck_action_bar ) );

        return true;
    }

    @Override
    public boolean setScreenBackground (View view)
    {
        Log.d(TAG, "setScreenBackground()");
        // Resources come from the view itself rather than the stored context, and the boolean
        // returned is whatever the inherited setBackground helper reports.
        return setBackground(view.getResources().getDrawable(R.drawable.falck_background), view);
    }

    @Override
    public boolean setScreenSolidBackground(View screenView)
    {
        // The solid-background hook uses the same falck_background drawable as
        // setScreenBackground, so both kinds of screen look alike under this design.
        return setBackground(screenView.getResources().getDrawable(R.drawable.falck_background), screenView);
    }

    @Override
    public boolean setMenuBackground (View MenuLayout)
    {
        // Delegation pattern used by most hooks below: a throwaway DefaultDesignController is
        // built with the same context, so the menu gets exactly the default styling, and any state
        // that controller builds is dropped when the call returns.
        return new DefaultDesignController( context ).setMenuBackground( MenuLayout );
    }

    @Override
    public boolean setNavigationBarItemBackground (View menuItem)
    {
        return new DefaultDesignController( context ).setNavigationBarItemBackground( menuItem );
    }

    @Override
    public boolean setActionBarTitleTextColor(ActionBar actionBar, FragmentActivity activity)
    {
        // The activity is forwarded unchanged; title colour is whatever the default design
        // chooses.
        return new DefaultDesignController(context).setActionBarTitleTextColor(actionBar, activity);
    }


    @Override
    public boolean setActionBarHamburgerIconColor(int iRes)
    {
        // The resource id goes straight to the default controller; compare
        // getActionBarHamburgerIconWithColor at the end, which loads the resource itself instead.
        return new DefaultDesignController(context).setActionBarHamburgerIconColor(iRes);
    }

    @Override
    public boolean setActionBarMenuIconColor(MenuItem menuItem, int resource)
    {
        Log.d(TAG, "setActionBarMenuIconColor()");
        return new DefaultDesignController(context).setActionBarMenuIconColor(menuItem, resource);
    }

    @Override
    public void setGlobalGroupsButtonIconColor(Drawable drawable)
    {
        Log.d(TAG, "setGlobalGroupsButtonIconColor()");
        // Nothing is returned here, so any colour change has to happen on the drawable object the
        // caller passed in.
        new DefaultDesignController(context).setGlobalGroupsButtonIconColor(drawable);
    }

    @Override
    public boolean setNavigationBarImageColor(ImageView imageView)
    {
        Log.d(TAG, "setNavigationBarImageColor()");
        return new DefaultDesignController(context).setNavigationBarImageColor(imageView);
    }

    @Override
    public boolean setAlertViewBackground(View v)
    {
        Log.d(TAG, "setAlertViewBackground()");
        return new DefaultDesignController(context).setAlertViewBackground(v);
    }

    @Override
    public boolean setDialogTitleBackground(View v)
    {
        Log.d(TAG, "setDialogTitleBackground()");
        return new DefaultDesignController(context).setDialogTitleBackground(v);
    }

    @Override
    public boolean setMainButtonBackground(MainButton button)
    {
        Log.d(TAG, "setMainButtonBackground()");
        // Main, secondary, square and switch buttons all take the default styling; only
        // backgrounds, action bars and the custom header carry the falck_ drawables.
        return new DefaultDesignController(context).setMainButtonBackground(button);
    }

    @Override
    public boolean setMainButtonTextColor(MainButton button)
    {
        Log.d(TAG, "setMainButtonTextColor()");
        return new DefaultDesignController(context).setMainButtonTextColor(button);
    }

    @Override
    public void setMainButtonDrawableColor(Drawable drawable)
    {
        Log.d(TAG, "setMainButtonDrawableColor()");
        new DefaultDesignController(context).setMainButtonDrawableColor(drawable);
    }

    @Override
    public boolean setSecondaryButtonTextColor(SecondaryButton button)
    {
        Log.d(TAG, "setSecondaryButtonTextColor()");
        return new DefaultDesignController(context).setSecondaryButtonTextColor(button);
    }

    @Override
    public boolean setSquareButtonBackground(SquareButton button)
    {
        Log.d(TAG, "setSquareButtonBackground()");
        return new DefaultDesignController(context).setSquareButtonBackground(button);
    }

    @Override
    public boolean setSwitchButtonColors(SwitchButton button)
    {
        Log.d(TAG, "setSwitchButtonColors()");
        return new DefaultDesignController(context).setSwitchButtonColors(button);
    }

    @Override
    public boolean setScannerFrameColor(View guideView)
    {
        Log.d(TAG, "setScannerFrameColor()");
        return new DefaultDesignController(context).setScannerFrameColor(guideView);
    }

    @Override
    public boolean setAddNotificationTextColor(TextView tv)
    {
        Log.d(TAG, "setAddNotificationTextColor()");
        return new DefaultDesignController(context).setAddNotificationTextColor(tv);
    }

    @Override
    public boolean setAlarmRedColor(TextView textview){
        Log.d(TAG, "setAlarmRedColor()");
        // Alarm text colour follows the default design as well.
        return new DefaultDesignController(context).setAlarmRedColor(textview);
    }

    @Override
    public boolean setEditTextBackground(EditText et)
    {
        Log.d(TAG, "setEditTextBackgroundColor()");
        return new DefaultDesignController(context).setEditTextBackground(et);
    }

    @Override
    public boolean setGlobalGroupsToolBarBackground(View v)
    {
        Log.d(TAG, "setGlobalGroupsToolBarBackground()");
        return new DefaultDesignController(context).setGlobalGroupsToolBarBackground(v);
    }

    @Override
    public boolean setScannerInnerFrameColor(BarCodeScannerFragment scannerFragment)
    {
        Log.d(TAG, "setScannerInnerFrameColor()");
        return new DefaultDesignController(context).setScannerInnerFrameColor(scannerFragment);
    }

    @Override
    public boolean setSpinnerBackground(Spinner spinner)
    {
        Log.d(TAG, "setSpinnerBackground()");
        return new DefaultDesignController(context).setSpinnerBackground(spinner);
    }

    @Override
    public boolean setTabViewBackgroundColor(View tabStripView)
    {
        Log.d(TAG, "setTabViewBackgroundColor()");
        return new DefaultDesignController(context).setTabViewBackgroundColor(tabStripView);
    }

    @Override
    public boolean setHintTextColor(EditText text)
    {
        Log.d(TAG, "setHintTextColor()");
        return new DefaultDesignController(context).setHintTextColor(text);
    }

    @Override
    public boolean setLockTextColor(TextView lockText)
    {
        Log.d(TAG, "setLockTextColor()");
        return new DefaultDesignController(context).setLockTextColor(lockText);
    }

    @Override
    public boolean setWellcomBackground(View wellcomLayout)
    {
        Log.d(TAG, "setWellcomBackground()");
        return new DefaultDesignController(context).setWellcomBackground(wellcomLayout);
    }

    @Override
    public boolean setSecuritySquareBackgroundColor(View v)
    {
        Log.d(TAG, "setSecuritySquareBackgroundColor()");
        return new DefaultDesignController(context).setSecuritySquareBackgroundColor(v);
    }

    @Override
    public boolean setImageColor(ImageView imageView)
    {
        Log.d(TAG, "setImageColor()");
        return new DefaultDesignController(context).setImageColor(imageView);
    }

    @Override
    public Drawable setIconColor(Drawable drawable)
    {
        Log.d(TAG, "setIconColor()");
        // Callers should keep the returned drawable rather than the argument, since this hook
        // passes back whatever the default controller returns.
        return new DefaultDesignController(context).setIconColor(drawable);
    }

    @Override
    public boolean setActionBarBackgroundGallery(RelativeLayout r1)
    {
        Log.d(TAG, "setActionBarBackgroundGallery()");
        // Returns false without touching r1; it is the only hook in this class that reports false.
        return false;
    }

    @Override
    public boolean setTableSectionHeaderBackgroundColor(View section)
    {
        Log.d(TAG, "setTableSectionHeaderBackgroundColor()");
        return new DefaultDesignController(context).setTableSectionHeaderBackgroundColor(section);
    }

    @Override
    public boolean setTableSeparatorColor(View sectionSeparator)
    {
        Log.d(TAG, "setTableSeparatorColor()");
        return new DefaultDesignController(context).setTableSeparatorColor(sectionSeparator);
    }

    @Override
    public boolean setCustomHeaderBackgroundDrawable(View header)
    {
        // The custom header shares the action bar drawable, so a header drawn in place of an
        // action bar matches the real one.
        header.setBackgroundDrawable( context.getResources()
                .getDrawable( R.drawable.falck_action_bar ) );

        return true;
    }

    @Override
    public int getListSeparatorColor()
    {
        Log.d(TAG, "getListSeparatorColor()");
        // Colour ints come from the default controller, so list separators match the default
        // design.
        return new DefaultDesignController(context).getListSeparatorColor();
    }

    @Override
    public boolean setActionBarIcon(ActionBar actionBar)
    {
        // Both setActionBarIcon overloads leave the action bar untouched and report true, so this
        // design sets no icon.
        return true;
    }

    @Override
    public boolean setActionBarIcon(androidx.appcompat.app.ActionBar actionBar) {
        return true;
    }

    @Override
    public Drawable setSelectedTabColor(Drawable drawable)
    {
        Log.d(TAG, "setSelectedTabColor()");
        return new DefaultDesignController(context).setSelectedTabColor(drawable);
    }

    @Override
    public boolean setProgressBarColor(ProgressBar progressBar)
    {
        Log.d(TAG, "setProgressBarColor()");
        return new DefaultDesignController(context).setProgressBarColor(progressBar);
    }

    @Override
    public boolean setImageLogo(ImageView imageView)
    {
        // Leaves imageView as it is yet reports true; no logo is applied.
        return true;
    }

    @Override
    public int getGlobalGroupsColor()
    {
        Log.d(TAG, "getGlobalGroupsColor()");
        return new DefaultDesignController(context).getGlobalGroupsColor();
    }

    @Override
    public int getGrayedOutTextColor()
    {
        Log.d(TAG, "getGrayedOutTextColor()");
        return new DefaultDesignController(context).getGrayedOutTextColor();
    }

    @Override
    public int getGeneralTextColor()
    {
        Log.d(TAG, "getGeneralTextColor()");
        return new DefaultDesignController(context).getGeneralTextColor();
    }

    @Override
    public boolean setProgressBarIcon(ProgressBar progressBar)
    {
        Log.d(TAG, "setProgressBarIcon()");
        // The progress bar is left unchanged, and true is still returned.
        return true;
    }

    @Override
    public boolean setMainPageButtonColors(Button button)
    {
        Log.d(TAG, "setMainPageButtonColors()");
        return new DefaultDesignController(context).setMainPageButtonColors(button);
    }

    @Override
    public boolean setMainPageSystemStatusBackground(View mainLayout, RGSystem.SystemStatusCode systemStatus)
    {
        Log.d(TAG, "setMainPageSystemStatusBackground()");
        // The status code is forwarded as is; the default controller picks the background for each
        // status.
        return new DefaultDesignController(context).setMainPageSystemStatusBackground(mainLayout, systemStatus);
    }

    @Override
    public boolean setMainPageButtonColors(Button button, int callType)
    {
        Log.d(TAG, "setMainPageButtonColors()");
        // The callType overload forwards its extra argument unchanged.
        return new DefaultDesignController(context).setMainPageButtonColors(button, callType);
    }

    @Override
    public int getScannerTextColor()
    {
        Log.d(TAG, "getScannerTextColor()");
        return new DefaultDesignController(context).getScannerTextColor();
    }

    @Override
    public boolean setFlashButtonBackground(ToggleButton flashBtn)
    {
        Log.d(TAG, "setFlashButtonBackground()");
        return new DefaultDesignController(context).setFlashButtonBackground(flashBtn);
    }

    @Override
    public boolean setCircularImageButtonBackground(CircularImageButton button)
    {
        return new DefaultDesignController(context).setCircularImageButtonBackground(button);
    }

    @Override
    public Bitmap getActionBarHamburgerIconWithColor(int iRes)
    {
        // The drawable is resolved with the theme of the activity from
        // ConstantsRisco.getActivity(), not with the stored context, so themed attributes follow
        // that activity.
        Drawable iconWrap = context.getResources().getDrawable( iRes, ConstantsRisco.getActivity().getTheme() );

        // The cast requires iRes to name a bitmap resource; any other drawable type, such as a
        // vector, throws ClassCastException here.
        BitmapDrawable bd = (BitmapDrawable) iconWrap;
        Bitmap bitmapHam = bd.getBitmap();
        // The bitmap comes back as loaded; this method applies no colour to it.
        return bitmapHam;
    }
}
