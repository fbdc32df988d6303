/*
 * Shows a dialog where the user types a start time and an optional end time, each as hour, minute
 * and second digit pairs in twelve single-digit fields. Per-field key listeners limit each digit,
 * and text watchers move focus forward and tighten those limits as digits arrive. Six From-field
 * flags plus btnClick decide whether Set reacts and how it looks. On Set the pairs become seconds
 * since midnight, are checked or completed into a window of at most ten minutes, and go to the
 * time listener as strings. The close button, a valid Set and any pause each end the dialog, and
 * mHasBeenConsumed keeps the cancel report from being sent twice.
 */
package com.fendavel.irisco.dialogs;

import android.app.Dialog;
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Fragment-hosted dialog; attach the two listeners through the setters before the user taps Set,
 * since the Set handler does nothing while the time listener is null.
 */
public class DialogManuallyDownload extends DialogFragment {

    /**
     * Codes passed as the second argument of DialogFragmentCallback.onClick: WHICH_POSITIVE after
     * a valid Set, WHICH_CANCEL after the close button or an unconsumed pause.
     */
    public static final int WHICH_POSITIVE = 0;
    public static final int WHICH_CANCEL = 1;
    /**
     * Set to true just before either button dismisses the dialog; onPause checks it so a cancel is
     * reported only when the dialog closes some other way.
     */
    protected boolean mHasBeenConsumed;
    DesignController designController;
    private ImageButton mButtonX;

    /**
     * Twelve single-digit fields: hour, minute and second of the From and To times, where the
     * field ending in 1 holds the tens digit and the one ending in 2 the units digit of each pair.
     */
    private EditText
            mEditTextHourFrom1,
            mEditTextHourFrom2,
            mEditTextMinFrom1,
            mEditTextMinFrom2,
            mEditTextSecFrom1,
            mEditTextSecFrom2,
            mEditTextHourTo1,
            mEditTextHourTo2,
            mEditTextMinTo1,
            mEditTextMinTo2,
            mEditTextSecTo1,
            mEditTextSecTo2;

    private TextView mTvTimeError,
            mTextViewDialogInvalidEntry;
    /**
     * One flag per From field, true while that field holds text. btnClick turns true once any From
     * field gets a digit and turns false again only when resetButton finds all six flags false.
     * The To fields never touch these flags, so Set stays inert until a From digit is entered.
     */
    boolean
            etHour1,
            etHour2,
            etMin1,
            etMin2,
            etSec1,
            etSec2,
            btnClick;
    private Button mButtonSet;
    protected DialogFragmentCallback mDialogFragmentCallback;
    protected OnManualTimeDownloadListener mOnManualTimeListener;
    /**
     * Main-looper handler and runnable built in onResume; onPause removes the runnable from the
     * handler.
     */
    private Handler mHandlerClose;
    private Runnable mRunnableClose;
    public static final int PINCODE_TIMEOUT = 45 * 1000;

    /**
     * Builds a dialog with no listeners; they are attached afterwards through the setters.
     */
    public static DialogManuallyDownload newINSTANCE() {
        DialogManuallyDownload dialog = new DialogManuallyDownload();
        return dialog;
    }

    /**
     * Returns the first fragment in the manager's current list that is a DialogManuallyDownload,
     * or null when there is none.
     */
    public static DialogManuallyDownload findInLayout(FragmentManager requestFragmentManager) {
        DialogManuallyDownload dialog = null;
        Fragment f;
        List<Fragment> fList = requestFragmentManager.getFragments();
        for (int i = 0; i < fList.size(); i++) {
            f = fList.get(i);
            if (f instanceof DialogManuallyDownload) {
                dialog = (DialogManuallyDownload) f;
                break;
            }
        }
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment machinery adds the returned view
        // itself.
        View rootView = inflater.inflate(
                R.layout.dialog_manually_download, container, false);

        mButtonX = (ImageButton) rootView.findViewById(R.id.buttonXDialog);
        designController = DesignController.getInstance(getActivity());
        mEditTextHourFrom1 = (EditText) rootView.findViewById(R.id.et_hour_from_1);
        mEditTextHourFrom2 = (EditText) rootView.findViewById(R.id.et_hour_from_2);
        mEditTextMinFrom1 = (EditText) rootView.findViewById(R.id.et_min_from_1);
        mEditTextMinFrom2 = (EditText) rootView.findViewById(R.id.et_min_from_2);
        mEditTextSecFrom1 = (EditText) rootView.findViewById(R.id.et_sec_from_1);
        mEditTextSecFrom2 = (EditText) rootView.findViewById(R.id.et_sec_from_2);
        mEditTextHourTo1 = (EditText) rootView.findViewById(R.id.et_hour_to_1);
        mEditTextHourTo2 = (EditText) rootView.findViewById(R.id.et_hour_to_2);
        mEditTextMinTo1 = (EditText) rootView.findViewById(R.id.et_min_to_1);
        mEditTextMinTo2 = (EditText) rootView.findViewById(R.id.et_min_to_2);
        mEditTextSecTo1 = (EditText) rootView.findViewById(R.id.et_sec_to_1);
        mEditTextSecTo2 = (EditText) rootView.findViewById(R.id.et_sec_to_2);
        mTvTimeError = (TextView) rootView.findViewById(R.id.textViewErrorTime);
        mTextViewDialogInvalidEntry = (TextView) rootView.findViewById(R.id.textViewDialogInvalid);
        mButtonSet = (Button) rootView.findViewById(R.id.buttonSet);

        final FragmentActivity activity = getActivity();
        // Precondition: the fragment is attached, since the activity's assets are read without a
        // null check.
        Typeface tf = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());
        mEditTextHourFrom1.setTypeface(tf);
        mEditTextHourFrom2.setTypeface(tf);
        mEditTextMinFrom2.setTypeface(tf);
        mEditTextMinFrom1.setTypeface(tf);
        mEditTextSecFrom2.setTypeface(tf);
        mEditTextSecFrom1.setTypeface(tf);
        mEditTextHourTo1.setTypeface(tf);
        mEditTextHourTo2.setTypeface(tf);
        mEditTextMinTo2.setTypeface(tf);
        mEditTextMinTo1.setTypeface(tf);
        mEditTextSecTo2.setTypeface(tf);
        mEditTextSecTo1.setTypeface(tf);
        mButtonSet.setTypeface(tf);

        // Start state matches the empty fields: Set is inert and every From flag is clear.
        mEditTextHourFrom1.setFocusable(true);
        btnClick = false;
        etHour1 = false;
        etHour2 = false;
        etMin1 = false;
        etMin2 = false;
        etSec1 = false;
        etSec2 = false;

        // Set starts with gray text so it looks disabled. From API 23 the color comes from the
        // light_gray resource through Context.getColor, with plain LTGRAY as the fallback if that
        // lookup throws.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                mButtonSet.setTextColor(Color.LTGRAY);
            } catch (Exception e) {
                mButtonSet.setTextColor(Color.LTGRAY);
            }
        } else {
            try {
                mButtonSet.setTextColor(getContext().getColor(R.color.light_gray));
            } catch (Exception e) {
                mButtonSet.setTextColor(Color.LTGRAY);
            }
        }

        // The handlers hold weak references, so a tap arriving after the fragment or activity has
        // been collected is ignored instead of touching them.
        final WeakReference<DialogManuallyDownload> weakThis = new WeakReference<>(this);
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);

        // Close button: marks the dialog consumed before dismissing it, then reports WHICH_CANCEL
        // and onTimeCancel to whichever listeners are set.
        mButtonX.setOnClickListener(v -> {

            DialogManuallyDownload dialog = weakThis.get();
            if (dialog == null) return;

            dialog.mHasBeenConsumed = true;
            dialog.dismiss();
            if (dialog.mDialogFragmentCallback != null) {
                dialog.mDialogFragmentCallback.onClick(dialog, WHICH_CANCEL);
            }
            if (dialog.mOnManualTimeListener != null) {
                dialog.mOnManualTimeListener.onTimeCancel();
            }
        });

        mButtonSet.setOnClickListener(v -> {

            // Ignored until a From digit has been typed (see btnClick); no error is shown in that
            // case.
            if (!btnClick) return;

            FragmentActivity activity1 = weakActivity.get();
            if (activity1 == null) return;

            DialogManuallyDownload dialog = weakThis.get();
            if (dialog == null) return;

            // Without a time listener the tap does nothing and the dialog stays open.
            if (dialog.mOnManualTimeListener != null) {

                String strHH_From1, strHH_From, strMM_From1, strMM_From,
                        strSS_From1, strSS_From, strHH_To1, strHH_To,
                        strMM_To1, strMM_To, strSS_To1, strSS_To;

                // Each pair is the tens digit followed by the units digit, and an empty field
                // counts as 0. Example: hour tens empty and units 5 give "0"+"5" = "05"; both
                // fields empty give "00". The From strings handed to the listener keep this
                // concatenated form.
                if (mEditTextHourFrom1.getText().toString().equalsIgnoreCase(""))
                    strHH_From1 = "0";
                else
                    strHH_From1 = mEditTextHourFrom1.getText().toString();

                if (mEditTextHourFrom2.getText().toString().equalsIgnoreCase(""))
                    strHH_From = strHH_From1 + "0";
                else
                    strHH_From = strHH_From1 + mEditTextHourFrom2.getText().toString();

                if (mEditTextMinFrom1.getText().toString().equalsIgnoreCase(""))
                    strMM_From1 = "0";
                else
                    strMM_From1 = mEditTextMinFrom1.getText().toString();

                if (mEditTextMinFrom2.getText().toString().equalsIgnoreCase(""))
                    strMM_From = strMM_From1 + "0";
                else
                    strMM_From = strMM_From1 + mEditTextMinFrom2.getText().toString();

                if (mEditTextSecFrom1.getText().toString().equalsIgnoreCase(""))
                    strSS_From1 = "0";
                else
                    strSS_From1 = mEditTextSecFrom1.getText().toString();

                if (mEditTextSecFrom2.getText().toString().equalsIgnoreCase(""))
                    strSS_From = strSS_From1 + "0";
                else
                    strSS_From = strSS_From1 + mEditTextSecFrom2.getText().toString();

                if (mEditTextHourTo1.getText().toString().equalsIgnoreCase(""))
                    strHH_To1 = "0";
                else
                    strHH_To1 = mEditTextHourTo1.getText().toString();

                if (mEditTextHourTo2.getText().toString().equalsIgnoreCase(""))
                    strHH_To = strHH_To1 + "0";
                else
                    strHH_To = strHH_To1 + mEditTextHourTo2.getText().toString();

                if (mEditTextMinTo1.getText().toString().equalsIgnoreCase(""))
                    strMM_To1 = "0";
                else
                    strMM_To1 = mEditTextMinTo1.getText().toString();

                if (mEditTextMinTo2.getText().toString().equalsIgnoreCase(""))
                    strMM_To = strMM_To1 + "0";
                else
                    strMM_To = strMM_To1 + mEditTextMinTo2.getText().toString();

                if (mEditTextSecTo1.getText().toString().equalsIgnoreCase(""))
                    strSS_To1 = "0";
                else
                    strSS_To1 = mEditTextSecTo1.getText().toString();

                if (mEditTextSecTo2.getText().toString().equalsIgnoreCase(""))
                    strSS_To = strSS_To1 + "0";
                else
                    strSS_To = strSS_To1 + mEditTextSecTo2.getText().toString();

                // Both times are reduced to seconds since midnight. Example: From 10:55:30 gives
                // 10*3600 + 55*60 + 30 = 39330. A To left all empty or all zero gives 0, which
                // this code treats as no end time entered.
                int iResult_From = (Integer.parseInt(strHH_From) * 60 * 60) + (Integer.parseInt(strMM_From) * 60) + Integer.parseInt(strSS_From);
                int iResult_To = (Integer.parseInt(strHH_To) * 60 * 60) + (Integer.parseInt(strMM_To) * 60) + Integer.parseInt(strSS_To);

                // With no end time, the end is derived from the start. A start of 0 is rejected,
                // and so is a start at or after 23:58:59. A start from 23:49:59 on is clamped to
                // end at 23:59:59, and any earlier start ends ten minutes later.
                if (iResult_To == 0) {  //only from time set
                    if (iResult_From == 0) {
                        showInvalidTime(true);
                        return;   //both time are zero
                    } else if (iResult_From >= 86339) {  //23:58:59
                        showInvalidTime(true);
                        return;
                    } else if (iResult_From >= 85799){ //23:49:59

                        // Example: start 23:55:00 = 82800 + 3300 = 86100, which lies between 85799
                        // and 86339, so the end becomes 23:59:59 instead of rolling past midnight.
                        strHH_To = "23";
                        strMM_To = "59";
                        strSS_To = "59";
                    } else {

                        // Adds ten minutes and carries into the hour; the seconds are copied
                        // unchanged. Example: 10:55:30 gives iMM 65, which is over 60, so iMM
                        // becomes 5 and the hour 11, for an end of "11","05","30".
                        int iHH = Integer.parseInt(strHH_From);
                        int iMM = Integer.parseInt(strMM_From) + 10;
                        int iSS = Integer.parseInt(strSS_From);

                        // With minutes at most 59, iMM here is 61 to 69, so the remainder is a
                        // single digit and the leading "0" keeps the minutes two characters long.
                        if (iMM > 60) {
                            iMM = iMM % 60;
                            iHH = iHH + 1;

                            strMM_To = "0" + String.valueOf(iMM);
                        } else if (iMM == 60) {

                            strMM_To = String.valueOf(0);
                            iHH = iHH + 1;
                        } else {
                            strMM_To = String.valueOf(iMM);
                        }

                        // Hour and seconds are rebuilt from integers, so any leading zeros are
                        // dropped. Example: start 08:45:07 yields the end "8","55","7".
                        strHH_To = String.valueOf(iHH);
                        strSS_To = String.valueOf(iSS);
                    }
                } else {  //to time not 0
                    // With an end time entered, it must be strictly after the start and at most
                    // 600 seconds later. Example: start 10:00:00 (36000) with end 10:10:00 (36600)
                    // passes at exactly 600, while an end of 10:10:01 is rejected.
                    if (iResult_To <= iResult_From) {
                        showInvalidTime(true);
                        return;
                    } else if (iResult_To - iResult_From > 600) { //greater than 10 minutes not allowed
                        showInvalidTime(true);
                        return;
                    }
                }

                // Valid input is marked consumed before dismiss, so onPause does not also report a
                // cancel. WHICH_POSITIVE then reaches the fragment callback before the times reach
                // the time listener.
                dialog.mHasBeenConsumed = true;
                dialog.dismiss();
                if (dialog.mDialogFragmentCallback != null) {

                    dialog.mDialogFragmentCallback.onClick(dialog, WHICH_POSITIVE);
                }

                // The end strings are either the typed pairs or the values derived above.
                dialog.mOnManualTimeListener.onTimeEnteredDownload(strHH_From, strMM_From, strSS_From, strHH_To, strMM_To, strSS_To);
            }
        });


        // Hour tens digits accept only 0 to 2. The allowed digits of the other From and To fields
        // are set by the watchers below as digits arrive.
        mEditTextHourFrom1.setKeyListener(new NumberKeyListenerImpl("012"));
        mEditTextHourTo1.setKeyListener(new NumberKeyListenerImpl("012"));

        mEditTextHourFrom1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // Any edit hides the range error left by an earlier Set tap; every watcher below
                // does the same.
                showInvalidTime(false);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the field clears its flag, and resetButton disables Set only if every
                // other From flag is also clear.
                if (s.length() == 0) {
                    etHour1 = false;
                    resetButton();
                } else {
                    // A digit marks the field as filled, turns the Set text green, restyles the
                    // button for custom designs, enables Set and moves focus to the hour units
                    // field.
                    etHour1 = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                    } else {
                        mButtonSet.setTextColor(Color.GREEN);
                    }
                    setButtonColor();
                    btnClick = true;
                    mEditTextHourFrom2.setFocusable(true);
                    mEditTextHourFrom2.requestFocus();

                    // A tens digit of 2 limits the units digit to 0 to 3, and any units digit
                    // already present, whatever it is, is replaced by 0. Example: 29 becomes 20.
                    // Setting that text also runs the units field's own watcher.
                    if (s.toString().equalsIgnoreCase("2")) {
                        if (!mEditTextHourFrom2.getText().toString().equalsIgnoreCase(""))
                            mEditTextHourFrom2.setText("0");

                        mEditTextHourFrom2.setKeyListener(new NumberKeyListenerImpl("0123"));
                    } else {
                        mEditTextHourFrom2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                    }
                    // Minute and second tens digits are limited to 0 to 5, and their units digits
                    // to 0 to 9.
                    mEditTextMinFrom1.setKeyListener(new NumberKeyListenerImpl("012345"));
                    mEditTextMinFrom2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                    mEditTextSecFrom1.setKeyListener(new NumberKeyListenerImpl("012345"));
                    mEditTextSecFrom2.setKeyListener(new NumberKeyListenerImpl("0123456789"));

                }
            }

        });

        mEditTextHourFrom2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                showInvalidTime(false);
                if (mEditTextHourFrom1.toString().equalsIgnoreCase("2")) {
                    mEditTextHourFrom2.setKeyListener(new NumberKeyListenerImpl("0123"));
                } else {
                    // Before each edit the allowed units digits are chosen again from the tens
                    // digit. When the minute and second fields are all empty, the limit is 0 to 3
                    // if the tens digit is 2 and 0 to 9 otherwise. When any of them holds text, an
                    // empty, 0 or 1 tens digit allows 0 to 9, and anything else allows 0 to 3.
                    if (mEditTextSecFrom2.getText().toString().equalsIgnoreCase("") && mEditTextSecFrom1.getText().toString().equalsIgnoreCase("") && mEditTextMinFrom1.getText().toString().equalsIgnoreCase("") && mEditTextMinFrom2.getText().toString().equalsIgnoreCase("")) {
                        if (mEditTextHourFrom1.getText().toString().equalsIgnoreCase("2")) {
                            mEditTextHourFrom2.setKeyListener(new NumberKeyListenerImpl("0123"));
                        } else {
                            mEditTextHourFrom2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                        }
                    } else {
                        if (mEditTextHourFrom1.getText().toString().equalsIgnoreCase("") || mEditTextHourFrom1.getText().toString().equalsIgnoreCase("0") || mEditTextHourFrom1.getText().toString().equalsIgnoreCase("1")) {
                            mEditTextHourFrom2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                        } else
                            mEditTextHourFrom2.setKeyListener(new NumberKeyListenerImpl("0123"));
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same flag and button handling as the tens field; a units digit moves focus to
                // the minute tens field.
                if (s.length() == 0) {
                    etHour2 = false;
                    resetButton();
                } else {
                    etHour2 = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                    } else {
                        mButtonSet.setTextColor(Color.GREEN);
                    }
                    setButtonColor();
                    btnClick = true;
                    mEditTextMinFrom1.setFocusable(true);
                    mEditTextMinFrom1.requestFocus();

                    // An hour of 24 allows only zero minutes and seconds. All four fields are
                    // limited to 0 and filled with "0". Their own watchers then set their flags
                    // and walk focus along to the second units field.
                    if (mEditTextHourFrom1.getText().toString().equalsIgnoreCase("2") && s.toString().equalsIgnoreCase("4")) {
                        mEditTextMinFrom1.setKeyListener(new NumberKeyListenerImpl("0"));
                        mEditTextMinFrom2.setKeyListener(new NumberKeyListenerImpl("0"));
                        mEditTextSecFrom1.setKeyListener(new NumberKeyListenerImpl("0"));
                        mEditTextSecFrom2.setKeyListener(new NumberKeyListenerImpl("0"));
                        mEditTextMinFrom1.setText(String.valueOf(0));
                        mEditTextMinFrom2.setText(String.valueOf(0));
                        mEditTextSecFrom1.setText(String.valueOf(0));
                        mEditTextSecFrom2.setText(String.valueOf(0));
                    } else {
                        mEditTextMinFrom1.setKeyListener(new NumberKeyListenerImpl("012345"));
                        mEditTextMinFrom2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                        mEditTextSecFrom1.setKeyListener(new NumberKeyListenerImpl("012345"));
                        mEditTextSecFrom2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                    }
                }
            }
        });

        mEditTextMinFrom1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                showInvalidTime(false);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Clears its flag when emptied; otherwise marks it, enables Set and moves focus to
                // the minute units field.
                if (s.length() == 0) {
                    etMin1 = false;
                    resetButton();

                } else {
                    etMin1 = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                    } else {
                        mButtonSet.setTextColor(Color.GREEN);
                    }
                    setButtonColor();
                    btnClick = true;
                    mEditTextMinFrom2.setFocusable(true);
                    mEditTextMinFrom2.requestFocus();
                }
            }
        });

        mEditTextMinFrom2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                showInvalidTime(false);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Clears its flag when emptied; otherwise marks it, enables Set and moves focus to
                // the second tens field.
                if (s.length() == 0) {
                    etMin2 = false;
                    resetButton();
                } else {
                    etMin2 = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                    } else {
                        mButtonSet.setTextColor(Color.GREEN);
                    }
                    setButtonColor();
                    btnClick = true;
                    mEditTextSecFrom1.setFocusable(true);
                    mEditTextSecFrom1.requestFocus();
                }
            }
        });

        mEditTextSecFrom1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                showInvalidTime(false);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Clears its flag when emptied; otherwise marks it, enables Set and moves focus to
                // the second units field.
                if (s.length() == 0) {
                    etSec1 = false;
                    resetButton();
                } else {
                    etSec1 = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                    } else {
                        mButtonSet.setTextColor(Color.GREEN);
                    }
                    setButtonColor();
                    btnClick = true;
                    mEditTextSecFrom2.setFocusable(true);
                    mEditTextSecFrom2.requestFocus();
                }
            }
        });

        mEditTextSecFrom2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                showInvalidTime(false);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Last From field: it updates its flag and enables Set, but focus stays here
                // instead of moving to the To fields.
                if (s.length() == 0) {
                    etSec2 = false;
                    resetButton();
                } else {
                    etSec2 = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                    } else {
                        mButtonSet.setTextColor(Color.GREEN);
                    }
                    setButtonColor();
                    btnClick = true;

                }
            }
        });


        // The To watchers only manage focus and allowed digits; they never change the From flags
        // or btnClick.
        mEditTextHourTo1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                showInvalidTime(false);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Unlike the other fields, focus moves on even when this field is emptied, because
                // this handler has no length check.
                mEditTextHourTo2.setFocusable(true);
                mEditTextHourTo2.requestFocus();

                // Same rule as the From hour tens field: a 2 limits the units digit to 0 to 3 and
                // resets any existing units digit to 0.
                if (s.toString().equalsIgnoreCase("2")) {
                    if (!mEditTextHourTo2.getText().toString().equalsIgnoreCase(""))
                        mEditTextHourTo2.setText("0");

                    mEditTextHourTo2.setKeyListener(new NumberKeyListenerImpl("0123"));
                } else {
                    mEditTextHourTo2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                }
                mEditTextMinTo1.setKeyListener(new NumberKeyListenerImpl("012345"));
                mEditTextMinTo2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                mEditTextSecTo1.setKeyListener(new NumberKeyListenerImpl("012345"));
                mEditTextSecTo2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
            }
        });

        mEditTextHourTo2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                showInvalidTime(false);
                if (mEditTextHourTo1.toString().equalsIgnoreCase("2")) {
                    mEditTextHourTo2.setKeyListener(new NumberKeyListenerImpl("0123"));
                } else {
                    // Same digit choice as for the From hour units field, using the To minute and
                    // second fields.
                    if (mEditTextSecTo2.getText().toString().equalsIgnoreCase("") && mEditTextSecTo1.getText().toString().equalsIgnoreCase("") && mEditTextMinTo1.getText().toString().equalsIgnoreCase("") && mEditTextMinTo2.getText().toString().equalsIgnoreCase("")) {
                        if (mEditTextHourTo1.getText().toString().equalsIgnoreCase("2")) {
                            mEditTextHourTo2.setKeyListener(new NumberKeyListenerImpl("0123"));
                        } else {
                            mEditTextHourTo2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                        }
                    } else {
                        if (mEditTextHourTo1.getText().toString().equalsIgnoreCase("") || mEditTextHourTo1.getText().toString().equalsIgnoreCase("0") || mEditTextHourTo1.getText().toString().equalsIgnoreCase("1")) {
                            mEditTextHourTo2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                        } else
                            mEditTextHourTo2.setKeyListener(new NumberKeyListenerImpl("0123"));
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // An emptied field neither moves focus nor changes any limits.
                if (s.length() == 0) return;

                mEditTextMinTo1.setFocusable(true);
                mEditTextMinTo1.requestFocus();

                // A To hour of 24 locks the To minutes and seconds to 0 and fills them in, as for
                // the From time.
                if (mEditTextHourTo1.getText().toString().equalsIgnoreCase("2") && s.toString().equalsIgnoreCase("4")) {
                    mEditTextMinTo1.setKeyListener(new NumberKeyListenerImpl("0"));
                    mEditTextMinTo2.setKeyListener(new NumberKeyListenerImpl("0"));
                    mEditTextSecTo1.setKeyListener(new NumberKeyListenerImpl("0"));
                    mEditTextSecTo2.setKeyListener(new NumberKeyListenerImpl("0"));

                    mEditTextMinTo1.setText(String.valueOf(0));
                    mEditTextMinTo2.setText(String.valueOf(0));
                    mEditTextSecTo1.setText(String.valueOf(0));
                    mEditTextSecTo2.setText(String.valueOf(0));
                } else {
                    mEditTextMinTo1.setKeyListener(new NumberKeyListenerImpl("012345"));
                    mEditTextMinTo2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                    mEditTextSecTo1.setKeyListener(new NumberKeyListenerImpl("012345"));
                    mEditTextSecTo2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                }

            }
        });

        mEditTextMinTo1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                showInvalidTime(false);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Focus advances only when a digit arrives; emptying the field leaves focus where
                // it is.
                if (s.length() == 0) return;

                mEditTextMinTo2.setFocusable(true);
                mEditTextMinTo2.requestFocus();
            }
        });

        mEditTextMinTo2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                showInvalidTime(false);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (s.length() == 0) return;

                mEditTextSecTo1.setFocusable(true);
                mEditTextSecTo1.requestFocus();
            }
        });

        mEditTextSecTo1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                showInvalidTime(false);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (s.length() == 0) return;

                mEditTextSecTo2.setFocusable(true);
                mEditTextSecTo2.requestFocus();
            }
        });

        mEditTextSecTo2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                showInvalidTime(false);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Last field of the chain, so there is nothing to advance to.
                if (s.length() == 0) return;
            }
        });

        // The default design keeps the look set above. Any other design restyles the background
        // and the Set button, then makes Set look disabled. Without an iconColor (read as -1) only
        // the text turns gray; otherwise the mainButtonDisabledColor background, gray text and
        // half opacity are applied.
        if (designController != null)
            if ((designController instanceof DefaultDesignController)) {

            } else {
                final ViewGroup mainLayout = (ViewGroup) rootView.findViewById(R.id.linearLayoutBackgroundDialog);

                designController.setScreenBackground(mainLayout);
                designController.styleMainButton(mButtonSet);

                int color2 = DesignController.getColor("iconColor", -1);
                if (color2 == -1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mButtonSet.setTextColor(getContext().getColor(R.color.light_gray));
                    } else {
                        mButtonSet.setTextColor(Color.LTGRAY);
                    }
                } else {
                    int color = DesignController.getColor("mainButtonDisabledColor", -1);

                    mButtonSet.setBackgroundColor(color);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mButtonSet.setTextColor(getContext().getColor(R.color.light_gray));
                    } else {
                        mButtonSet.setTextColor(Color.LTGRAY);
                    }

                    mButtonSet.setAlpha(0.5F);
                }
            }
        return rootView;
    }

    /**
     * Shows or hides the out-of-range message; Set shows it on a rejected time and any edit hides
     * it.
     */
    private void showInvalidTime(boolean isShow) {

        if (isShow) {
            mTvTimeError.setVisibility(View.VISIBLE);
        } else {

            mTvTimeError.setVisibility(View.GONE);
        }
    }

    /**
     * Called when a From field is emptied, and returns at once while any From field still holds a
     * digit. Otherwise it makes Set inert. For non-default designs with an iconColor it also
     * restores the disabled look from creation. With the default design, or without an iconColor,
     * the colors stay as they are and only btnClick changes.
     */
    private void resetButton() {

        if (etHour1 || etHour2 || etMin1 || etMin2 || etSec1 || etSec2) return;

        btnClick = false;

        if (designController != null)
            if ((designController instanceof DefaultDesignController)) {

            } else {
                int color2 = DesignController.getColor("iconColor", -1);
                if (color2 == -1) {

                } else {
                    int color = DesignController.getColor("mainButtonDisabledColor", -1);

                    mButtonSet.setBackgroundColor(color);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mButtonSet.setTextColor(getContext().getColor(R.color.light_gray));
                    } else {
                        mButtonSet.setTextColor(Color.LTGRAY);
                    }
                    mButtonSet.setAlpha(0.5F);

                }
            }
    }

    /**
     * Gives Set its enabled look after a From digit arrives. The default design gets nothing here.
     * With no iconColor the text turns green at full opacity; otherwise the design's main-button
     * style is applied at full opacity.
     */
    private void setButtonColor() {

        if (designController != null)
            if ((designController instanceof DefaultDesignController)) {

            } else {
                int color2 = DesignController.getColor("iconColor", -1);
                if (color2 == -1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                    } else {
                        mButtonSet.setTextColor(Color.GREEN);
                    }
                    mButtonSet.setAlpha(1.0f);
                } else {

                    designController.styleMainButton(mButtonSet);

                    mButtonSet.setAlpha(1.0f);

                }
            }
    }

    /**
     * Runs once the view exists. It strips the title, makes the window background transparent so
     * only the layout's own background shows, and turns off cancel by back press or outside touch.
     * That leaves the buttons and onPause as the ways to close.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Remove Title
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        this.setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Resets the close timer: it removes a runnable left from an earlier resume, or creates the
     * main-looper handler on the first resume, then builds a fresh runnable.
     */
    @Override
    public void onResume() {
        super.onResume();

        final FragmentActivity activity = getActivity();
        if (activity == null) return;

        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);
        final WeakReference<DialogManuallyDownload> weakThis = new WeakReference<>(this);

        if (mHandlerClose != null) {
            mHandlerClose.removeCallbacks(mRunnableClose);
        } else {
            mHandlerClose = new Handler(Looper.getMainLooper());
        }

        // When run, it taps the close button in code, which dismisses the dialog and reports a
        // cancel just as a user tap would.
        mRunnableClose = new Runnable() {

            @Override
            public void run() {

                if (weakThis != null) {
                    DialogManuallyDownload reference = weakThis.get();
                    if (reference == null) return;
                    if (reference.mButtonX != null)
                        reference.mButtonX.callOnClick();
                }
            }
        };
    }

    /**
     * Receives WHICH_POSITIVE or WHICH_CANCEL together with this dialog; it may stay null.
     */
    public void setDialogFragmentCallback(DialogFragmentCallback callback) {
        this.mDialogFragmentCallback = callback;
    }

    /**
     * Receives the entered times or onTimeCancel; Set does nothing while this is null.
     */
    public void setmOnManualTimeListener(OnManualTimeDownloadListener
                                                 mOnManualTimeListener) {
        this.mOnManualTimeListener = mOnManualTimeListener;
    }

    /**
     * Any pause ends the dialog. If neither button consumed it, both listeners hear a cancel
     * first; then the close runnable is removed and the dialog is dismissed.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (!mHasBeenConsumed) {
            if (mDialogFragmentCallback != null)
                mDialogFragmentCallback.onClick(this, WHICH_CANCEL);

            if (mOnManualTimeListener != null)
                mOnManualTimeListener.onTimeCancel();

        }

        if (mHandlerClose != null) {
            mHandlerClose.removeCallbacks(mRunnableClose);
        }

        dismiss();
    }


    /**
     * Digit-only key listener whose allowed characters are fixed at construction, such as "012"
     * for an hour tens digit. It is an inner class so filter and lookup can reach the dialog's
     * invalid-entry label.
     */
    class NumberKeyListenerImpl extends NumberKeyListener {

        private char[] acceptedDigits;

        public NumberKeyListenerImpl(String aceptedChars) {

            // The string's characters become the accepted set, and their order does not matter.
            acceptedDigits = aceptedChars.toCharArray();

        }

        /**
         * Neither flag is assigned in this class, so getInputType reports plain TYPE_CLASS_NUMBER
         * without the signed or decimal flags.
         */
        private boolean mSign;
        private boolean mDecimal;


        @Override
        public int getInputType() {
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


        /**
         * Hides the invalid entry label when the input is accepted unchanged.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            // NumberKeyListener's filter returns null when every source character is accepted and
            // a trimmed sequence otherwise; only the null case clears the label.
            CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);
            if (filtered == null) {
                mTextViewDialogInvalidEntry.setVisibility(View.GONE);

            }
            return filtered;

        }

        /**
         * Shows the invalid entry label on every key lookup; filter hides it again
         * when the entered value is accepted.
         */
        @Override
        protected int lookup(KeyEvent event, Spannable content) {

            mTextViewDialogInvalidEntry.setVisibility(View.VISIBLE);
            // getMatch picks, from the accepted set, the character this key produces under the
            // current meta state, or 0 when it produces none of them.
            return event.getMatch(getAcceptedChars(), getMetaState(content, event));

        }
    }

}
