/*
 * Collects a time as six single-digit fields, two each for hours, minutes and seconds, and reports
 * it as three two-character strings. Each field's TextWatcher moves focus to the next field,
 * enables the Set button and swaps in NumberKeyListenerImpl instances that narrow which digits the
 * later fields accept. The et* flags and btnClick are shared between the watchers and resetButton,
 * so Set stays active while any field holds a digit. Pressing Set or X sets mHasBeenConsumed,
 * dismisses the dialog and notifies the two listeners. onPause reports a cancel when neither
 * button did.
 */
package com.fendavel.irisco.dialogs;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

/**
 * A dialog that lets the user enter a time (hours, minutes, seconds) manually.
 *
 * Use newINSTANCE to instantiate.
 *
 * The entered time is reported through {@link OnManualTimeListener}, the button
 * pressed through {@link DialogFragmentCallback}:
 *
 * dialog.setDialogFragmentCallback(this);
 * dialog.setmOnManualTimeListener(this);
 */

public class DialogManuallyPlay extends DialogFragment {

    /**
     * Passed as the second argument of DialogFragmentCallback.onClick: WHICH_POSITIVE from the Set
     * button, WHICH_CANCEL from the X button and from onPause when no button was pressed.
     */
    public static final int WHICH_POSITIVE  = 0;
    public static final int WHICH_CANCEL    = 1;
    public static final int PINCODE_TIMEOUT = 45_000;

    /**
     * Both listeners are assigned through the setters after construction and may stay null; every
     * notification checks for null first.
     */
    protected DialogFragmentCallback mDialogFragmentCallback;
    protected OnManualTimeListener mOnManualTimeListener;

    /**
     * The six digit fields in display order; each watcher hands focus on to the next one, and the
     * last (seconds, second digit) keeps it.
     */
    private EditText mEditTextHour1;
    private EditText mEditTextHour2;
    private EditText mEditTextMin1;
    private EditText mEditTextMin2;
    private EditText mEditTextSec1;
    private EditText mEditTextSec2;
    private Button    mButtonSet;
    private ImageButton mButtonX;
    /**
     * Made visible by NumberKeyListenerImpl.lookup on each key lookup and hidden again by its
     * filter when input passes unchanged.
     */
    private TextView    mTextViewDialogInvalidEntry;

    /**
     * Created on the main looper in onResume and kept across resumes, so the runnable prepared
     * there can be removed again in onResume and onPause.
     */
    private Handler mHandlerClose;
    private Runnable mRunnableClose;


    /**
     * Gates the Set button: set true by any watcher that sees a digit, and set false only by
     * resetButton once all six fields are empty.
     */
    boolean btnClick;
    /**
     * One flag per field, true while that field holds text; resetButton greys out the button only
     * when all six are false.
     */
    boolean etHour1;
    boolean etHour2;
    boolean etMin1;
    boolean etMin2;
    boolean etSec1;
    boolean etSec2;
    /**
     * API level cached once; at 23 and above colors come from Context.getColor with the app's
     * resources, below it from the fixed Color constants.
     */
    private int sdk;


    // true when user does an action in the dialog
    protected boolean mHasBeenConsumed;

    /**
     * Takes no arguments and puts nothing in the fragment's arguments; the caller attaches both
     * listeners afterwards through the setters.
     */
    public static DialogManuallyPlay newINSTANCE()
    {
        DialogManuallyPlay f = new DialogManuallyPlay();

        return f;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

    }

    /**
     * Looked up in onCreateView; when it is present and not a DefaultDesignController,
     * onCreateView, setButtonColor and resetButton apply its styling on top of the plain colors.
     */
    DesignController designController;
    /**
     * Builds the view, starts the Set button in its disabled look, wires the X and Set handlers,
     * installs one TextWatcher per digit field, then restyles for a custom design. getActivity()
     * is dereferenced directly here, so the fragment must be attached when the view is created.
     */
    @Override
    public View onCreateView( LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.dialog_manually_play , container , false );
        designController = DesignController.getInstance(getActivity());
        mButtonX = view.findViewById( R.id.buttonXDialog );
        mEditTextHour1 = view.findViewById( R.id.et_hour_1 );
        mEditTextHour2 = view.findViewById( R.id.et_hour_2 );
        mEditTextMin1 = view.findViewById( R.id.et_min_1 );
        mEditTextMin2 = view.findViewById( R.id.et_min_2 );
        mEditTextSec1 = view.findViewById( R.id.et_sec_1 );
        mEditTextSec2 = view.findViewById( R.id.et_sec_2 );
        mButtonSet = view.findViewById( R.id.buttonSet );
        mTextViewDialogInvalidEntry = view.findViewById( R.id.textViewDialogInvalid );

        FragmentActivity activity = getActivity();
        Typeface typeface = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

        mEditTextHour1.setTypeface( typeface );
        mEditTextHour2.setTypeface( typeface );
        mEditTextMin2.setTypeface( typeface );
        mEditTextMin1.setTypeface( typeface );
        mEditTextSec2.setTypeface( typeface );
        mEditTextSec1.setTypeface( typeface );
        mButtonSet.setTypeface( typeface );

        mEditTextHour1.setFocusable(true);

        // Clears the gate and all six flags so each freshly built view starts with Set inactive,
        // matching the grey text set just below.
        btnClick = false;
        etHour1 = false;
        etHour2 = false;
        etMin1 = false;
        etMin2 = false;
        etSec1 = false;
        etSec2 = false;

        sdk = Build.VERSION.SDK_INT;
        if(sdk >= 23 ){
            mButtonSet.setTextColor(getContext().getColor(R.color.light_gray));
        }else {
            mButtonSet.setTextColor((Color.LTGRAY));
        }



        // The click handlers reach the fragment and activity only through weak references and
        // return silently once either has been collected.
        WeakReference<DialogManuallyPlay> weakThis = new WeakReference<>( this );
        WeakReference<FragmentActivity> weakActivity = new WeakReference<>( activity );

        mButtonX.setOnClickListener( (v) ->
        {
            DialogManuallyPlay f = weakThis.get();
            if ( f == null )
            {
                return;
            }

            // The flag is set before dismissing so that onPause, which reports a cancel whenever
            // the flag is still false, does not send a second cancel for this click.
            f.mHasBeenConsumed = true;
            f.dismiss();

            // X reports the cancel through both channels: WHICH_CANCEL to the fragment callback
            // and onTimeCancel to the time listener.
            if ( f.mDialogFragmentCallback != null )
            {
                f.mDialogFragmentCallback.onClick( f , WHICH_CANCEL );
            }


            if (f.mOnManualTimeListener != null )
            {
                f.mOnManualTimeListener.onTimeCancel();
            }

        } );
        mButtonSet.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {

                // Clicks are ignored until some field has received a digit.
                if(!btnClick){
                    return;
                }

                FragmentActivity a = weakActivity.get();
                if ( a == null )
                {
                    return;
                }

                DialogManuallyPlay f = weakThis.get();
                if ( f == null )
                {
                    return;
                }

                // Same order as the X handler: mark consumed, dismiss, then notify, with
                // WHICH_POSITIVE instead of WHICH_CANCEL.
                f.mHasBeenConsumed = true;
                f.dismiss();
                if ( f.mDialogFragmentCallback != null )
                {
                    f.mDialogFragmentCallback.onClick(  f , WHICH_POSITIVE );
                }

                if ( f.mOnManualTimeListener != null )
                {
                    // Each part is assembled from its two fields, and an empty field contributes
                    // "0", so every part is exactly two characters and is passed on unparsed.
                    // Example: hour fields "1" and empty, minute fields empty and "5", both second
                    // fields empty gives "10", "05", "00".
                    String hours;
                    String mins;
                    String secs;

                    if(mEditTextHour1.getText().toString().equalsIgnoreCase("")){
                        hours = "0";
                    }else {
                        hours = mEditTextHour1.getText().toString();
                    }
                    if(mEditTextHour2.getText().toString().equalsIgnoreCase("")){
                        hours += "0";
                    }else {
                        hours += mEditTextHour2.getText().toString();
                    }
                    if(mEditTextMin1.getText().toString().equalsIgnoreCase("")){
                        mins = "0";
                    }else {
                        mins = mEditTextMin1.getText().toString();
                    }
                    if(mEditTextMin2.getText().toString().equalsIgnoreCase("")){
                        mins += "0";
                    }else {
                        mins += mEditTextMin2.getText().toString();
                    }
                    if(mEditTextSec1.getText().toString().equalsIgnoreCase("")){
                        secs = "0";
                    }else {
                        secs = mEditTextSec1.getText().toString();
                    }
                    if(mEditTextSec2.getText().toString().equalsIgnoreCase("")){
                        secs += "0";
                    }else {
                        secs += mEditTextSec2.getText().toString();
                    }

                    f.mOnManualTimeListener.onTimeEntered(hours, mins, secs);
                }

            }
        } );
        // The first hour digit accepts only 0, 1 or 2.
        mEditTextHour1.setKeyListener(new NumberKeyListenerImpl("012"));
        mEditTextHour1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // A field emptied by deletion clears its flag and returns before any focus move;
                // resetButton then greys out Set only if all other fields are empty too.
                if(s.length() == 0){
                    etHour1 = false;
                    resetButton();
                    return;
                }
                etHour1 = true;

                // Plain green text first; setButtonColor then overrides it when a custom design
                // controller is active.
                if(sdk >= 23){
                    mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                }else {
                    mButtonSet.setTextColor((Color.GREEN));
                }
                setButtonColor();
                btnClick = true;
                mEditTextHour2.setFocusable(true);
                mEditTextHour2.requestFocus();

                // A first hour digit of 2 limits the second to 0–3, and a non-empty second digit
                // is replaced with "0" (for example "29" becomes "20"). That setText fires the
                // second-hour watcher, which moves focus on to the first minute field.
                if(s.toString().equalsIgnoreCase("2")){
                    if (!mEditTextHour2.getText().toString().equalsIgnoreCase("")){
                        mEditTextHour2.setText("0");
                    }
                    mEditTextHour2.setKeyListener(new NumberKeyListenerImpl("0123"));
                }else {
                    mEditTextHour2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                }

                // Minute and second tens digits take 0–5 and the unit digits 0–9. Setting these
                // here also undoes the "0"-only lock that the second-hour watcher applies for
                // "24".
                mEditTextMin1.setKeyListener(new NumberKeyListenerImpl("012345"));
                mEditTextMin2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                mEditTextSec1.setKeyListener(new NumberKeyListenerImpl("012345"));
                mEditTextSec2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
            }
        });

        // Before each change the second-hour listener is rebuilt from the first hour digit. Since
        // that digit accepts only 0, 1 or 2, every branch yields 0–3 when it is "2" and 0–9 when
        // it is empty, "0" or "1".
        mEditTextHour2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(mEditTextHour1.getText().toString().equalsIgnoreCase("2")){
                    mEditTextHour2.setKeyListener(new NumberKeyListenerImpl("0123"));
                }
                else if (!mEditTextSec2.getText().toString().equalsIgnoreCase("") ||
                        !mEditTextSec1.getText().toString().equalsIgnoreCase("") ||
                        !mEditTextMin1.getText().toString().equalsIgnoreCase("") ||
                        !mEditTextMin2.getText().toString().equalsIgnoreCase("")) {
                    // With any minute or second digit already entered, a first hour digit other
                    // than empty, 0 or 1 limits the second hour digit to 0–3. Otherwise it may
                    // take 0–9.
                    if(!mEditTextHour1.getText().toString().equalsIgnoreCase("") &&
                            !mEditTextHour1.getText().toString().equalsIgnoreCase("0") &&
                            !mEditTextHour1.getText().toString().equalsIgnoreCase("1")){
                        mEditTextHour2.setKeyListener(new NumberKeyListenerImpl("0123"));
                    }else {
                        mEditTextHour2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                    }
                } else {
                    if(mEditTextHour1.getText().toString().equalsIgnoreCase("2")){
                        mEditTextHour2.setKeyListener(new NumberKeyListenerImpl("0123"));
                    }else {
                        mEditTextHour2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same empty-field handling as the first hour field, then focus moves on to the
                // first minute field.
                if(s.length() == 0){
                    etHour2 = false;
                    resetButton();
                    return;
                }
                etHour2 = true;

                if(sdk >= 23){
                    mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                }else {
                    mButtonSet.setTextColor((Color.GREEN));
                }
                setButtonColor();
                btnClick = true;
                mEditTextMin1.setFocusable(true);
                mEditTextMin1.requestFocus();

                // Hours of "24" lock all four minute and second fields to the digit 0 and fill
                // them with "0", so the reported time is 24:00:00. Each setText fires that field's
                // watcher, which sets its flag and passes focus along to the last field.
                if(mEditTextHour1.getText().toString().equalsIgnoreCase("2") && s.toString().equalsIgnoreCase("4")){
                    mEditTextMin1.setKeyListener(new NumberKeyListenerImpl("0"));
                    mEditTextMin2.setKeyListener(new NumberKeyListenerImpl("0"));
                    mEditTextSec1.setKeyListener(new NumberKeyListenerImpl("0"));
                    mEditTextSec2.setKeyListener(new NumberKeyListenerImpl("0"));
                    mEditTextMin1.setText(String.valueOf(0));
                    mEditTextMin2.setText(String.valueOf(0));
                    mEditTextSec1.setText(String.valueOf(0));
                    mEditTextSec2.setText(String.valueOf(0));

                }else {
                    // Any other hour value restores the normal 0–5 and 0–9 ranges, lifting a lock
                    // left by an earlier "24".
                    mEditTextMin1.setKeyListener(new NumberKeyListenerImpl("012345"));
                    mEditTextMin2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                    mEditTextSec1.setKeyListener(new NumberKeyListenerImpl("012345"));
                    mEditTextSec2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                }
            }
        });
        // The minute and second watchers repeat the same pattern: clear the flag and reset on
        // empty, otherwise set the flag, enable Set and move focus to the next field.
        mEditTextMin1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() == 0){
                    etMin1 = false;
                    resetButton();
                    return;
                }
                etMin1 = true;

                if(sdk >= 23){
                    mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                }else {
                    mButtonSet.setTextColor((Color.GREEN));
                }
                setButtonColor();
                btnClick = true;
                mEditTextMin2.setFocusable(true);
                mEditTextMin2.requestFocus();
            }
        });
        mEditTextMin2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() == 0){
                    etMin2 = false;
                    resetButton();
                    return;
                }
                etMin2 = true;

                if(sdk >= 23){
                    mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                }else {
                    mButtonSet.setTextColor((Color.GREEN));
                }
                setButtonColor();
                btnClick = true;
                mEditTextSec1.setFocusable(true);
                mEditTextSec1.requestFocus();
            }
        });
        mEditTextSec1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() == 0){
                    etSec1 = false;
                    resetButton();
                    return;
                }
                etSec1 = true;

                if(sdk >= 23){
                    mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                }else {
                    mButtonSet.setTextColor((Color.GREEN));
                }
                setButtonColor();
                btnClick = true;
                mEditTextSec2.setFocusable(true);
                mEditTextSec2.requestFocus();
            }
        });
        // The last field moves focus nowhere; it only records its flag and enables Set.
        mEditTextSec2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() == 0){
                    etSec2 = false;
                    resetButton();
                    return;
                }
                etSec2 = true;

                if(sdk >= 23){
                    mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                }else {
                    mButtonSet.setTextColor((Color.GREEN));
                }
                setButtonColor();
                btnClick = true;
            }
        });


        // change layouts
        if ( this.designController != null &&
                !(this.designController instanceof DefaultDesignController) )
        {
            // Only non-default design controllers restyle the dialog: the controller paints the
            // background layout, and the Set button gets its design-specific disabled look.
            ViewGroup linearLayout = view.findViewById( R.id.linearLayoutBackgroundDialog );
            this.designController.setScreenBackground( linearLayout );



            // -1 is used as the not-configured default. Without an icon color only the grey text
            // is set; otherwise the button takes the design's disabled background color and half
            // opacity. If that key also returns the default -1, setBackgroundColor receives
            // 0xFFFFFFFF, which is opaque white.
            int iconColor = DesignController.getColor( "iconColor", -1 );
            if ( iconColor == -1 )
            {
                if(sdk >= 23){
                    mButtonSet.setTextColor(getContext().getColor(R.color.light_gray));
                }else {
                    mButtonSet.setTextColor((Color.LTGRAY));
                }
            }
            else
            {
                int bgColor = DesignController.getColor( "mainButtonDisabledColor", -1);
                mButtonSet.setBackgroundColor( bgColor );

                if(sdk >= 23){
                    mButtonSet.setTextColor(getContext().getColor(R.color.light_gray));
                }else {
                    mButtonSet.setTextColor((Color.LTGRAY));
                }
                mButtonSet.setAlpha(0.5f);
            }

        }

        return view;

    }

    /**
     * Gives Set its enabled look under a custom design and does nothing under the default one.
     * Without an icon color it uses green text; with one, the controller styles the button. Both
     * paths restore full opacity after the 0.5 alpha of the disabled look.
     */
    private void setButtonColor() {
        if ( this.designController != null &&
                !(this.designController instanceof DefaultDesignController) ){
            int iconColor = DesignController.getColor( "iconColor", -1 );
            if ( iconColor == -1 )
            {
                if(sdk >= 23){
                    mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                }else {
                    mButtonSet.setTextColor((Color.GREEN));
                }
                mButtonSet.setAlpha(1f);
            }
            else
            {
                this.designController.styleMainButton( mButtonSet );
                mButtonSet.setAlpha(1f);
            }
        }
    }

    /**
     * Greys out and deactivates Set only when all six fields are empty. For example, clearing the
     * second minute digit while the first hour digit still holds "1" leaves Set active. The
     * disabled styling mirrors the one applied at the end of onCreateView.
     */
    private void resetButton(){
        if (!etHour1 && !etHour2 && !etMin1 && !etMin2 && !etSec1 && !etSec2 ){

            if(sdk >= 23){
                mButtonSet.setTextColor(getContext().getColor(R.color.light_gray));
            }else {
                mButtonSet.setTextColor((Color.LTGRAY));
            }
            btnClick = false;

            if ( this.designController != null &&
                    !(this.designController instanceof DefaultDesignController) )
            {

                int iconColor = DesignController.getColor( "iconColor", -1 );
                if ( iconColor == -1 )
                {
                    if(sdk >= 23){
                        mButtonSet.setTextColor(getContext().getColor(R.color.light_gray));
                    }else {
                        mButtonSet.setTextColor((Color.LTGRAY));
                    }
                }
                else
                {
                    int bgColor = DesignController.getColor( "mainButtonDisabledColor", -1);
                    mButtonSet.setBackgroundColor( bgColor );

                    if(sdk >= 23){
                        mButtonSet.setTextColor(getContext().getColor(R.color.light_gray));
                    }else {
                        mButtonSet.setTextColor((Color.LTGRAY));
                    }
                    mButtonSet.setAlpha(0.5f);
                }
            }

        }
    }

    @Override
    public void onViewCreated( View view , Bundle savedInstanceState )
    {
        super.onViewCreated( view , savedInstanceState );

        Window window = getDialog().getWindow();
        if ( window != null )
        {
            // no title is required
            window.requestFeature( Window.FEATURE_NO_TITLE );
            // A transparent window background lets the layout's own background and shape show
            // instead of the default dialog frame.
            window.setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
        }

        // The back key and touches outside the dialog do not dismiss it, so closing goes through
        // X, Set or the onPause path.
        setCancelable( false );
    }

    @Override
    public void onStart()
    {

        super.onStart();
    }

    /**
     * On each resume any pending close runnable is removed, the handler is created once on the
     * main looper, and a fresh runnable is prepared that closes the dialog by simulating a click
     * on X. It returns silently if the fragment has been collected.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        FragmentActivity a = getActivity();
        if ( a == null )
        {
            return;
        }

        WeakReference<FragmentActivity> weakActivity = new WeakReference<>( a );

        WeakReference<DialogManuallyPlay> weakThis = new WeakReference<>( this );

        if ( mHandlerClose != null )
        {
            mHandlerClose.removeCallbacks( mRunnableClose );
        }
        else
        {
            mHandlerClose = new Handler( Looper.getMainLooper() );
        }

        mRunnableClose = new Runnable()
        {
            @Override
            public void run()
            {
                if ( weakThis == null )
                {
                    return;
                }

                DialogManuallyPlay f = weakThis.get();
                if ( f == null )
                {
                    return;
                }

                if ( f.mButtonX != null )
                {
                    // callOnClick runs the X handler directly, so this path also marks the dialog
                    // consumed and reports WHICH_CANCEL and onTimeCancel.
                    f.mButtonX.callOnClick();
                }
            }
        };
    }

    /**
     * Registers the receiver of WHICH_POSITIVE and WHICH_CANCEL clicks; it may be replaced or set
     * to null at any time before a click.
     */
    public void setDialogFragmentCallback( DialogFragmentCallback fragmentCallback )
    {
        mDialogFragmentCallback = fragmentCallback;
    }

    /**
     * Registers the receiver of the entered time strings and of cancellations.
     */
    public void setmOnManualTimeListener( OnManualTimeListener mOnManualTime )
    {
        mOnManualTimeListener = mOnManualTime;
    }


    /**
     * A pause without a prior button press, for example the app going to the background, is
     * reported as a cancel through both listeners. The pending close runnable is then removed and
     * the dialog dismissed, so it does not survive the pause.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // in this case the dialog is being canceled
        if (!mHasBeenConsumed )
        {
            if ( mDialogFragmentCallback != null )
            {
                mDialogFragmentCallback.onClick(  this , WHICH_CANCEL );
            }

            if ( mOnManualTimeListener != null )
            {
                mOnManualTimeListener.onTimeCancel();
            }
        }

        if ( mHandlerClose != null )
        {
            mHandlerClose.removeCallbacks( mRunnableClose );
        }

        dismiss();
    }

    //for edittext keylistener
    class NumberKeyListenerImpl extends NumberKeyListener {

        // the list of accepted digits
        private char[] acceptedDigits;

        // only the given digits are accepted
        public NumberKeyListenerImpl(String list) {
            // Each character of the string becomes one accepted character; "012" gives '0', '1'
            // and '2'. The array is handed back unchanged by getAcceptedChars for both filtering
            // and key lookup.
            acceptedDigits = list.toCharArray();
        }

        @Override
        public int getInputType() {
            // mSign and mDecimal are only declared at the end of the class and keep their default
            // false, so the reported type is plain TYPE_CLASS_NUMBER.
            int type = InputType.TYPE_CLASS_NUMBER;

            if (mSign) {
                type |= InputType.TYPE_NUMBER_FLAG_SIGNED;
            }

            if (mDecimal) {
                type |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
            }

            return type;
        }

        @Override
        protected char[] getAcceptedChars() {
            return acceptedDigits;
        }


        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // NumberKeyListener.filter returns null when every source character is accepted, and
            // otherwise returns the text with the rejected characters removed; only the null case
            // hides the warning.
            CharSequence ret = super.filter(source, start, end, dest, dstart, dend);

            // input accepted unchanged: hide the invalid entry message
            if (ret==null) {
                mTextViewDialogInvalidEntry.setVisibility(View.GONE);
            }

            return ret;
        }

        @Override
        protected int lookup(KeyEvent event, Spannable content) {
            // The warning is shown on every key lookup, before the match is known; a character
            // that is accepted then passes through filter, which hides it again. getMatch returns
            // 0 when the key maps to none of the accepted digits.
            mTextViewDialogInvalidEntry.setVisibility(View.VISIBLE);
            int ret = event.getMatch(getAcceptedChars(), getMetaState(content, event));
            return ret;
        }

        private boolean mSign;
        private boolean mDecimal;
    }

}
