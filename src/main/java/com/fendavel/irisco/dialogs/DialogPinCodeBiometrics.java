/*
 * Runs a fingerprint prompt for a site's PIN and falls back to typed PIN entry. onCreateView
 * builds and styles the view, then onViewCreated strips the window chrome and calls setup, which
 * checks permissions and enrolled fingerprints before authenticating through Biometrics. onResume
 * arms a 45-second timer that presses the close button. The close, alternative and success paths
 * set mHasBeenConsumed so the timer does nothing afterwards, and they report through the inherited
 * mDialogFragmentCallback and mOnPinCodeEnterListener. Most callbacks reach the activity and
 * dialog through weak references and stop when either is gone.
 */
package com.fendavel.irisco.dialogs;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.biometrics.RiscoAuthenticationResult;
import com.fendavel.irisco.biometrics.RiscoBiometricService;
import com.fendavel.irisco.biometrics.RiscoBiometricServiceAuthenticationListener;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.Biometrics;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.DataStorageManager;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

/**
 * Reuses the parent's mSiteId, mHasBeenConsumed and the two listener fields, so callers wire this
 * dialog exactly like a plain DialogPinCode.
 */
public class DialogPinCodeBiometrics extends DialogPinCode
{
    private Biometrics  mBiometrics;
    private ImageButton mButtonClose;
    private ImageView   mImageViewIcon;
    private TextView    mTextViewMessage;
    private TextView    mTextViewDescription;

    /**
     * Custom text and icon, read only in onCreateView; when null, the layout's own text and icon
     * stay.
     */
    private String        mLabel;
    private String        mLabelDescription;
    private Drawable      mDrawableIcon;

    // Ao clicar no "X", precisa disparar o Callback.

    private Handler       mHandlerClose;
    /**
     * Replaced on every onResume; showDialogPinCode removes it so the timer cannot close this
     * dialog while the typed PIN dialog is up.
     */
    private Runnable      mRunnableClose;

    public DialogPinCodeBiometrics(String idSite)
    {
        super( idSite );
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View layoutView = inflater.inflate( R.layout.dialog_pincode_biometrics, container, false );
        // When isOldAndroid returns false, the root view is hidden and returned at once, so the
        // view fields and click listeners below stay unset.
        if ( !RiscoBiometricService.isOldAndroid() )
        {
            View rootView = layoutView.findViewById( R.id.rootView );
            rootView.setVisibility( View.GONE );
            return layoutView;
        }

        mButtonClose = layoutView.findViewById( R.id.buttonXDialogPinCodeBiometrics );
        mImageViewIcon = layoutView.findViewById( R.id.imageViewIconDialogPinCodeBiometrics );
        mTextViewMessage = layoutView.findViewById( R.id.textViewMessageDialogPinCodeBiometrics );
        mTextViewDescription = layoutView.findViewById( R.id.textViewDescriptionDialogPinCodeBiometrics );
        Button buttonAlternative = layoutView.findViewById( R.id.buttonPositiveDialogPinCodeBiometrics );
        ImageView rightLine = layoutView.findViewById(R.id.imageViewLineDialogPinCodeBiometricsRight);
        ImageView leftLine = layoutView.findViewById(R.id.imageViewLineDialogPinCodeBiometricsLeft);
        FragmentActivity activity = getActivity();
        WeakReference<FragmentActivity>    weakActivity = new WeakReference<>( activity );
        WeakReference<DialogPinCodeBiometrics> weakThis = new WeakReference<>( DialogPinCodeBiometrics.this );

        // Created here and again lazily in setup, whichever runs first, so both can rely on it.
        if ( mBiometrics == null )
        {
            mBiometrics = new Biometrics( activity );
        }
        if ( mLabel != null )
        {
            mTextViewMessage.setText( mLabel );
        }
        if ( mLabelDescription != null )
        {
            mTextViewDescription.setText( mLabelDescription );
        }
        // Clear any color filter left on the icon before styling it
        mImageViewIcon.clearColorFilter();
        // The default green tint applies only when no custom icon was given; a custom drawable
        // keeps its own colours.
        if ( mDrawableIcon != null )
        {
            mImageViewIcon.setImageDrawable( mDrawableIcon );
        }
        else
        {
            final int color = ResourcesCompat.getColor( getResources(), R.color.green_48_d7_85,activity.getTheme() );
            mImageViewIcon.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }

        // Close path: stop biometric listening first, mark consumed so the pending timer does
        // nothing, dismiss, then report cancel as callback value 1 and onPINCodeCancel.
        mButtonClose.setOnClickListener( b ->
        {
            DialogPinCodeBiometrics dialog = weakThis.get();
            if ( dialog == null )
                return;

            RiscoBiometricService.getInstance().cancel();

            dialog.mHasBeenConsumed = true;
            dialog.dismiss();

            if ( dialog.mDialogFragmentCallback != null )
            {
                dialog.mDialogFragmentCallback.onClick( dialog, 1 );
            }
            if ( dialog.mOnPinCodeEnterListener != null )
            {
                dialog.mOnPinCodeEnterListener.onPINCodeCancel();
            }
        });

        // Swaps this dialog for a plain DialogPinCode on the same site and hands over both
        // listeners, so the caller still gets the result. Unlike showDialogPinCode, biometrics are
        // not hidden there.
        buttonAlternative.setOnClickListener( v ->
        {
            FragmentActivity localActivity = weakActivity.get();
            if ( localActivity == null )
                return;

            DialogPinCodeBiometrics dialog = weakThis.get();
            if ( dialog == null )
                return;

            dialog.mHasBeenConsumed = true;
            dialog.dismiss();
            DialogPinCode dialogPinCode = new DialogPinCode( mSiteId );
            dialogPinCode.setDialogFragmentCallback( dialog.mDialogFragmentCallback );
            dialogPinCode.setOnPinCodeEnterListener( dialog.mOnPinCodeEnterListener );
            dialogPinCode.show( localActivity.getSupportFragmentManager(), null );
        });

        Typeface latoBoldTypeFace = ConstantsRisco.getTypefaceLatoBold( activity.getAssets() );
        Typeface latoRegTypeFace = ConstantsRisco.getTypefaceLatoRegular( activity.getAssets() );

        mTextViewMessage.setTypeface( latoBoldTypeFace );
        mTextViewDescription.setTypeface( latoRegTypeFace );
        buttonAlternative.setTypeface( latoRegTypeFace );

        DesignController designC = DesignController.getInstance(activity);
        // Styling is only applied for a non-default controller; otherwise the layout's own colours
        // stay.
        if (designC != null && !(designC instanceof DefaultDesignController)){
            ViewGroup layoutRoot = layoutView.findViewById(R.id.linearLayoutBackgroundDialogPinCodeBiometrics);
            designC.setScreenBackground(layoutRoot);
            designC.setIconColor(mButtonClose.getDrawable());
            designC.setGeneralTextColor(mTextViewMessage);
            designC.setGeneralTextColor(mTextViewDescription);
            designC.styleMainButton(buttonAlternative);
            designC.setIconColor(buttonAlternative.getBackground());
            designC.setImageColor(leftLine);
            designC.setImageColor(rightLine);

            // A result of -1, the default passed in, means no icon colour is set, so the icon
            // falls back to a fixed green. Otherwise the icon takes the controller's colour and
            // the button takes mainButtonColor.
            if (DesignController.getColor("iconColor", -1) == -1){
                mImageViewIcon.getDrawable().setColorFilter(
                        activity.getResources().getColor(R.color.green_70_209_129), PorterDuff.Mode.SRC_IN);
            } else {
                designC.setImageColor(mImageViewIcon);
                buttonAlternative.setBackgroundColor(RGColorMap.getInstance().getColor( "mainButtonColor").getHexColor());
            }
        }

        return layoutView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated( view, savedInstanceState );
        Dialog dialog = getDialog();
        // Colour 0 is fully transparent, so only the layout's own background shows; the title bar
        // is removed as well.
        Window window = dialog.getWindow();
        if ( window != null )
        {
            window.requestFeature( Window.FEATURE_NO_TITLE );
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        // Back and outside touches can't dismiss it, so it ends only through the buttons, the
        // timer or an authentication result.
        setCancelable( false );
        setup( getActivity() );
    }

    @Override
    public void onResume()
    {
        super.onResume();

        FragmentActivity activity = getActivity();
        if ( activity == null )
            return;

        // Once attempts reach MAX_PIN_CODE_ATTEMPTS and the site is locked, the lock dialog
        // replaces this one and no timer is armed.
        if ( DialogSiteLocked.getPinCodeAttempts(activity, mSiteId) >= DialogSiteLocked.MAX_PIN_CODE_ATTEMPTS ) {
            if ( DialogSiteLocked.isSiteLocked(activity, mSiteId) ) {
                DialogSiteLocked dialogSiteLocked = new DialogSiteLocked(mSiteId);
                dismiss();
                dialogSiteLocked.show( activity.getSupportFragmentManager(), null );
                return;
            }
        }

        final WeakReference<DialogPinCodeBiometrics> weakThis = new WeakReference<>(DialogPinCodeBiometrics.this);

        // Removing the old runnable first keeps repeated resumes from stacking timers; the handler
        // is made once on the main looper.
        if (mHandlerClose != null) {
            mHandlerClose.removeCallbacks(mRunnableClose);
        } else {
            mHandlerClose = new Handler( Looper.getMainLooper() );
        }
        // Fires the same path as tapping X, so the caller gets a cancel; it skips if the dialog is
        // gone, already consumed, or its close button was never bound.
        mRunnableClose = () ->
        {
            DialogPinCodeBiometrics dialog = weakThis.get();
            if (dialog == null || dialog.mHasBeenConsumed)
                return;

            if ( dialog.mButtonClose != null )
            {
                dialog.mButtonClose.callOnClick();
            }
        };
        // 45000 ms is 45 seconds after each resume.
        mHandlerClose.postDelayed(mRunnableClose, 45000L);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Stops biometric listening whenever the dialog leaves the screen.
        RiscoBiometricService.getInstance().cancel();
    }

    private void setup(final FragmentActivity activity)
    {
        if ( mBiometrics == null )
        {
            mBiometrics = new Biometrics( activity );
        }

        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>( activity );
        final WeakReference<DialogPinCodeBiometrics> weakThis = new WeakReference<>( DialogPinCodeBiometrics.this );
        // Se não tem permissões, recaptura os dados.
        Runnable runnable = () ->
        {
            FragmentActivity localActivity = weakActivity.get();
            if ( localActivity == null )
                return;

            DialogPinCodeBiometrics dialog = weakThis.get();
            if ( dialog == null )
                return;

            dialog.setup( localActivity );
        };
        // The runnable is passed to hasPermissions; when it runs, it calls setup again with the
        // same activity if both the activity and dialog still exist.
        if ( !mBiometrics.hasPermissions( runnable ) )
        {
            return;
        }

        // Without enrolled fingerprints the dialog simply dismisses; no listener is told.
        if ( !mBiometrics.hasEnrolledFingerprints( activity ) )
        {
            dismiss();
            return;
        }

        mBiometrics.authenticate( new RiscoBiometricServiceAuthenticationListener()
        {
            @Override
            public void onAuthenticationCanceled()
            {
                FragmentActivity localActivity = weakActivity.get();
                if ( localActivity == null )
                    return;

                DialogPinCodeBiometrics dialog = weakThis.get();
                if ( dialog == null )
                    return;

                dialog.dismiss();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString)
            {
                FragmentActivity localActivity = weakActivity.get();
                if ( localActivity == null )
                    return;

                DialogPinCodeBiometrics dialog = weakThis.get();
                if ( dialog == null )
                    return;

                // Skip if authentication was canceled by the app itself
                if ( !RiscoBiometricService.getInstance().isAuthenticationCancel() )
                {
                    // Reached only when the service did not flag the cancel itself; it stops
                    // listening, then shows the error text with a button that opens the PIN
                    // dialog, or opens the PIN dialog directly when there is no text.
                    RiscoBiometricService.getInstance().cancel();

                    if ( errString != null )
                    {
                        String displayText = errString.toString();
                        DialogManager dialogManager = DialogManager.getInstance();
                        String title = localActivity.getString( R.string.biometrics_error );
                        dialogManager.showErrorDialog( localActivity, displayText, title, (dialog1, which) ->
                        {
                            FragmentActivity localActivity2 = weakActivity.get();
                            if ( localActivity2 == null )
                                return;

                            DialogPinCodeBiometrics dialog2 = weakThis.get();
                            if ( dialog2 == null )
                                return;

                            dialog2.showDialogPinCode( localActivity2, dialog2 );
                        });

                    } else
                    {
                        dialog.showDialogPinCode( localActivity, dialog );
                    }
                }
            }

            @Override
            public void onAuthenticationDeclined()
            {
                // Stop listening, before calling other Dialogs
                RiscoBiometricService.getInstance().cancel();

                // Uses getActivity and this directly; showDialogPinCode falls back to
                // ConstantsRisco.getActivity when the activity is null.
                showDialogPinCode( getActivity(), DialogPinCodeBiometrics.this );
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString)
            {
                FragmentActivity localActivity = weakActivity.get();
                if ( localActivity == null )
                    return;

                DialogManager dialogManager = DialogManager.getInstance();
                String message = helpString.toString();
                String title = localActivity.getString( R.string.name_of_app );
                // Shown as a separate dialog while this one stays open and keeps listening.
                dialogManager.showErrorDialog( message, title );
            }

            @Override
            public void onAuthenticationSucceeded(RiscoAuthenticationResult result)
            {
                FragmentActivity localActivity = weakActivity.get();
                if ( localActivity == null )
                    return;

                DialogPinCodeBiometrics dialog = weakThis.get();
                if ( dialog == null )
                    return;

                DataStorageManager dataManager = new DataStorageManager( localActivity );
                // The stored PIN for this site is read under the key prefpincode and pushed into
                // RGSystem before listeners run, so getPinCode returns it.
                String pinCode = dataManager.getFoggyData( "prefpincode", mSiteId );
                // Refresh data
                RGSystem.getInstance().setPinCode( pinCode );

                dialog.mHasBeenConsumed = true;
                // 0 reports success to the fragment callback, matching 1 for cancel on the close
                // path.
                if ( dialog.mDialogFragmentCallback != null )
                {
                    dialog.mDialogFragmentCallback.onClick( dialog, 0 );
                }
                // The dialog is dismissed here only when a PIN listener is set; the enter time is
                // updated before the listener hears of success.
                if ( dialog.mOnPinCodeEnterListener != null )
                {
                    RGSystem.getInstance().updatePINCodeEnterTime();
                    dialog.dismiss();
                    dialog.mOnPinCodeEnterListener.onCorrectPINCodeEntered();
                }
            }

            @Override
            public void onAuthenticationFailed()
            {
                // É chamado ao falhar a recaptura.

                FragmentActivity localActivity = weakActivity.get();
                if ( localActivity == null )
                    return;

                DialogPinCodeBiometrics dialog = weakThis.get();
                if ( dialog == null )
                    return;

                // Only the icon and text change; no dismiss or cancel happens here.
                dialog.setError( dialog, localActivity );
            }
        } );
    }


    @Override
    public String getPinCode()
    {
        // Returns RGSystem's PIN, which the success paths refresh from storage before notifying
        // listeners.
        return RGSystem.getInstance().getPinCode();
    }

    private void setError(DialogPinCodeBiometrics dialogPinCodeBiometrics, FragmentActivity activity)
    {
        try
        {
            // Any exception while restyling is caught and printed, so a failed attempt never ends
            // the dialog.
            if ( !isDetached() )
            {
                // Colour the icon red after a failed attempt
                final int color = ResourcesCompat.getColor( dialogPinCodeBiometrics.getResources(), R.color.red_249_73_102,activity.getTheme() );
                dialogPinCodeBiometrics.mImageViewIcon.setColorFilter( color, PorterDuff.Mode.SRC_IN );

                // The wrong-attempt title is shown upper-cased, with a retry hint below it.
                dialogPinCodeBiometrics.mTextViewMessage.setText( dialogPinCodeBiometrics.getString( R.string.wrong_touch_id ).toUpperCase() );
                dialogPinCodeBiometrics.mTextViewDescription.setText( dialogPinCodeBiometrics.getString( R.string.please_try_again ) );
            }
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
    }

    private void showDialogPinCode(FragmentActivity localActivity, DialogPinCodeBiometrics dialog)
    {
        try
        {
            FragmentActivity activity = localActivity;
            if ( activity == null )
            {
                // Covers callers such as onAuthenticationDeclined that pass getActivity, which can
                // be null.
                activity = (FragmentActivity)ConstantsRisco.getActivity();
            }
            WeakReference<FragmentActivity>    weakActivity = new WeakReference<>( activity );
            WeakReference<DialogPinCodeBiometrics> weakThis = new WeakReference<>( dialog );
            DialogPinCode dialogPinCode = new DialogPinCode( mSiteId );
            // The typed PIN dialog is asked to hide biometrics, so this path cannot loop back into
            // another prompt.
            dialogPinCode.setShouldHideBiometrics( true );
            dialogPinCode.setOnPinCodeEnterListener( new OnPINCodeEnterListener()
            {
                @Override
                public void onCorrectPINCodeEntered()
                {
                    FragmentActivity localActivity2 = weakActivity.get();
                    if ( localActivity2 == null )
                        return;

                    DialogPinCodeBiometrics dialog2 = weakThis.get();
                    if ( dialog2 == null )
                        return;

                    DataStorageManager dataManager = new DataStorageManager( localActivity2 );
                    String pinCode = dataManager.getFoggyData( "prefpincode", mSiteId );
                    // Refresh data
                    RGSystem.getInstance().setPinCode( pinCode );

                    // Same steps as onAuthenticationSucceeded: refresh the PIN from storage, mark
                    // consumed, report 0, then dismiss and notify only when a listener is set.
                    dialog2.mHasBeenConsumed = true;
                    if ( dialog2.mDialogFragmentCallback != null )
                    {
                        dialog2.mDialogFragmentCallback.onClick( dialog2, 0 );
                    }
                    if ( dialog2.mOnPinCodeEnterListener != null )
                    {
                        RGSystem.getInstance().updatePINCodeEnterTime();
                        dialog2.dismiss();
                        dialog2.mOnPinCodeEnterListener.onCorrectPINCodeEntered();
                    }
                }

                @Override
                public void onPINCodeCancel()
                {
                    FragmentActivity localActivity2 = weakActivity.get();
                    if ( localActivity2 == null )
                        return;

                    DialogPinCodeBiometrics dialog2 = weakThis.get();
                    if ( dialog2 == null )
                        return;

                    // Cancelling the typed PIN only dismisses this dialog; its own listeners are
                    // not told.
                    dialog2.dismiss();
                }
            });
            // This dialog stays shown while the PIN dialog is up, so its auto-close timer is
            // removed first.
            if ( dialog.mHandlerClose != null )
            {
                dialog.mHandlerClose.removeCallbacks( dialog.mRunnableClose );
            }
            // Any exception, such as a null activity here, is caught and printed, leaving this
            // dialog open.
            dialogPinCode.show( activity.getSupportFragmentManager(), null );
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
    }
}
