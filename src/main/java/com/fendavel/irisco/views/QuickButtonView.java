/*
 * Draws one quick button and runs what it stands for: its action, its panic handling, its delete
 * and its countdown display. initView inflates the layout and wires the click, touch and delete
 * listeners. A click calls executeQuickButton, which shows the spinner, hands the item a listener
 * built by createIcapiListener and lets the item run its action; that listener's callbacks move to
 * the UI thread through a weakly held activity, hide the spinner and redraw the buttons through
 * the fragment reference. Successful actions write SharedState's exit delay state, and
 * displayExitDelay reads it to decide whether to run a one-second countdown on a main-thread
 * Handler. setQuickButtonItem must be called before the user can touch the button, since the
 * listeners, loadingShow, loadingHide and displayExitDelay read mQuickButtonItem without a null
 * check.
 */
package com.fendavel.irisco.views;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.QuickButtonsEditListener;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.ICAPIListener;
import com.fendavel.irisco.cloud.model.ControlPanelState;
import com.fendavel.irisco.cloud.model.ControlPanelStatus;
import com.fendavel.irisco.cloud.model.Partition;
import com.fendavel.irisco.cloud.response.Arm;
import com.fendavel.irisco.cloud.response.AppSettingsSet;
import com.fendavel.irisco.cloud.response.PartArm;
import com.fendavel.irisco.cloud.response.QuickButtonResponse;
import com.fendavel.irisco.cloud.response.SetOutputStatus;
import com.fendavel.irisco.cloud.response.SetZoneBypassStatus;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.fragments.QuickButtonsFragment;
import com.fendavel.irisco.managers.PanicManager;
import com.fendavel.irisco.model.QuickButtonItem;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.system.SystemStateListener;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.SharedState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A LinearLayout that inflates quickbutton_layout into itself, so this view is the root holding
 * the image button, delete button, spinner, label and exit-delay widgets.
 */
public class QuickButtonView extends LinearLayout {
    private static final String TAG = "QuickButtonView";
    /**
     * Starts at 400 ms, but initView overwrites it with the platform long-press timeout; being
     * static, the last value written is shared by all instances.
     */
    private static int sLongClickTimeoutMs = 400;

    /**
     * The item whose action type, label, camera id and partition id drive every branch below;
     * stays null until setQuickButtonItem is called.
     */
    QuickButtonItem mQuickButtonItem;
    RelativeLayout mRelativeLayout;
    ImageButton mImageButton;
    private Button mButtonDelete;
    private ProgressBar mProgressBar;
    private TextView mTextView;
    /**
     * The app's own rearrange/delete mode, set through setEditMode; unrelated to
     * View.isInEditMode, which initView checks.
     */
    private boolean mIsEditMode;
    /**
     * Position passed to the edit listener so it knows which button is being dragged or
     * rearranged.
     */
    private int mButtonIdx;
    private int mCameraId;
    private Handler mHandlerMain;
    private ProgressBar mProgressBarExitDelay;
    private TextView mTextViewExitDelay;
    private Runnable mRunnableExitDelayCountDown;
    /**
     * -1 means no countdown is running; otherwise it holds the seconds value the countdown started
     * from, used as the progress bar maximum.
     */
    private int mExitDelayCountDownStart = -1;
    /**
     * Seconds left; the countdown runnable decrements it once per tick.
     */
    private int mExitDelayCountDown;
    private Runnable mRunnableQuickButtonLongClick;
    /**
     * Starts as an empty reference, so get() returns null and fragment redraws are skipped until
     * setQuickButtonsFragment is called.
     */
    WeakReference<QuickButtonsFragment> mWeakQuickButtonsFragment = new WeakReference<>(null);

    /**
     * Each constructor passes its arguments to the LinearLayout constructor and then builds the
     * content through initView.
     */
    public QuickButtonView(Context context) {
        super(context);
        initView(context);
    }

    public QuickButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public QuickButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public QuickButtonView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initView(context);
    }

    public RelativeLayout getQuickButtonRelativelayout() {
        return mRelativeLayout;
    }

    public ImageButton getQuickButton() {
        return mImageButton;
    }

    /**
     * Only toggles the delete button; the touch and click listeners read mIsEditMode when each
     * event arrives, so no listener needs rewiring.
     */
    public void setEditMode(boolean isEditMode) {
        mIsEditMode = isEditMode;
        if (mIsEditMode) {
            mButtonDelete.setVisibility(View.VISIBLE);
        } else {
            mButtonDelete.setVisibility(View.GONE);
        }
    }

    public ProgressBar getProgressBarView() {
        return mProgressBar;
    }

    public TextView getTextViewLabel() {
        return mTextView;
    }

    /**
     * Only stores the reference; nothing is redrawn here.
     */
    public void setQuickButtonItem(QuickButtonItem quickButtonItem) {
        mQuickButtonItem = quickButtonItem;
    }

    public void setButtonIndex(int index) {
        mButtonIdx = index;
    }

    public void setCameraId(int cameraId) {
        mCameraId = cameraId;
    }

    private void initView(Context context) {
        // Inside a layout preview tool nothing is inflated and every view field stays null.
        if (isInEditMode()) {
            return;
        }
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children to this view and returns this
        // view itself, so the lookups below search this view's own tree.
        View view = layoutInflater.inflate(R.layout.quickbutton_layout, this);

        mRelativeLayout = (RelativeLayout) view.findViewById(R.id.relativeLayoutRootQuickButtonLayout);
        mImageButton = (ImageButton) view.findViewById(R.id.buttonQuickButtonLayout);
        mButtonDelete = (Button) view.findViewById(R.id.buttonDeleteQuickButtonLayout);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBarQuickButtonLayout);
        mTextView = (TextView) view.findViewById(R.id.textViewLabelQuickButtonLayout);

        mProgressBarExitDelay = (ProgressBar) view.findViewById(R.id.progressBarExitDelayQuickButtonLayout);
        mTextViewExitDelay = (TextView) view.findViewById(R.id.textViewExitDelayQuickButtonLayout);

        // Both the countdown and the long-press runnables are posted here, so they run on the UI
        // thread and may touch views.
        mHandlerMain = new Handler(Looper.getMainLooper());
        // One tick per second: with 3 seconds left the tick leaves 2 and re-shows (which posts the
        // next tick), then 1, and at 0 it hides the counter and leaves the loading spinner
        // visible.
        mRunnableExitDelayCountDown = () -> {
            mExitDelayCountDown--;
            if (mExitDelayCountDown > 0) {
                exitDelayCounterShow(mExitDelayCountDown);
            } else {
                exitDelayCounterHide();
                mProgressBar.setVisibility(View.VISIBLE);
            }
        };

        // Matches the drag hold time to the device's long-press setting.
        sLongClickTimeoutMs = ViewConfiguration.getLongPressTimeout();

        mImageButton.setOnClickListener(view1 -> {
            // Type 18 is the panic button and is driven only by the touch listener below, so a
            // click must not run it a second time.
            if (mIsEditMode || mQuickButtonItem.getActionType() == 18) {
                return; //Do not handle click when in edit mode or panic button
            }
            executeQuickButton();
        });

        // Fires after the hold delay; edit mode is checked again here because it may have been
        // switched off while the finger was down.
        mRunnableQuickButtonLongClick = () -> {
            QuickButtonsEditListener quickButtonsEditListener = ConstantsRisco.getQuickButtonsEditListener();
            if (mIsEditMode && quickButtonsEditListener != null) {
                quickButtonsEditListener.setQuickButtonsRearrangeMode(true, mQuickButtonItem, mButtonIdx);
            }
        };

        // The activity is captured once, when the view is built, and reused by every panic
        // listener created from touches.
        WeakReference<Activity> weakActivity = new WeakReference<>(ConstantsRisco.getActivity());
        // Every branch returns false, so the ImageButton still handles the event itself and its
        // click listener still fires.
        mImageButton.setOnTouchListener((view1, motionEvent) -> {
            // Panic handling runs only outside edit mode; in edit mode a panic button behaves like
            // any other button for dragging.
            if (!mIsEditMode && mQuickButtonItem.getActionType() == 18) {
                //panic button
                PanicManager panicManager = PanicManager.getInstance();
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // Pressing starts the panic flow unless the manager is already in its cancel
                    // state; a fresh listener is attached first so the result reaches this button.
                    if (!panicManager.canCancel()) {
                        //not in cancel state
                        panicManager.setPendingICAPIListener(createIcapiListener(weakActivity, mQuickButtonItem.getActionType()));
                        panicManager.show();
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Lifting the finger cancels only when the manager reports that a cancel is
                    // possible; the panic display is hidden on every lift.
                    if (panicManager.canCancel()) {
                        //in cancel state
                        panicManager.setPendingICAPIListener(createIcapiListener(weakActivity, mQuickButtonItem.getActionType()));
                        panicManager.panicCancel();
                    }
                    panicManager.hide();
                }
                return false;
            }
            // Outside edit mode ordinary buttons pass touches through untouched and rely on the
            // click listener.
            if (!mIsEditMode) { //When not in edit mode do not handle actions over quick button
                return false;
            }
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    QuickButtonsEditListener quickButtonsEditListener1 = ConstantsRisco.getQuickButtonsEditListener();
                    if (quickButtonsEditListener1 != null) {
                        // Down, move and up events are all forwarded with this button's index so
                        // the edit listener can track a drag.
                        quickButtonsEditListener1.onTouchQuickButtons(view1, motionEvent, mButtonIdx);
                    }
                    // Starts the long-press timer; holding past sLongClickTimeoutMs switches the
                    // edit listener into rearrange mode for this button.
                    mHandlerMain.postDelayed(mRunnableQuickButtonLongClick, sLongClickTimeoutMs);
                    break;
                case MotionEvent.ACTION_MOVE:
                    QuickButtonsEditListener quickButtonsEditListener2 = ConstantsRisco.getQuickButtonsEditListener();
                    if (quickButtonsEditListener2 != null) {
                        quickButtonsEditListener2.onTouchQuickButtons(view1, motionEvent, mButtonIdx);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Lifting before the timeout removes the pending runnable, so a short tap
                    // never enters rearrange mode; cancelLongClick does the same from outside.
                    mHandlerMain.removeCallbacks(mRunnableQuickButtonLongClick);
                    QuickButtonsEditListener quickButtonsEditListener3 = ConstantsRisco.getQuickButtonsEditListener();
                    if (quickButtonsEditListener3 != null) {
                        quickButtonsEditListener3.onTouchQuickButtons(view1, motionEvent, mButtonIdx);
                    }
                    break;
            }
            return false;
        });

        // Asks for confirmation with the button's label before deleting; with no current activity
        // the tap is ignored.
        mButtonDelete.setOnClickListener(view1 -> {
            Activity activity = ConstantsRisco.getActivity();
            if (activity == null) {
                return;
            }
            RiscoAlertDialog alertDialog = new RiscoAlertDialog(activity, activity.getString(R.string.name_of_app), activity.getString(R.string.delete_contact_message, mQuickButtonItem.getLabel()), activity.getString(R.string.yes), true);
            alertDialog.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {
                @Override
                public void onNegativeButtonPressed() {

                }

                @Override
                public void onPositiveButtonPressed() {
                    // Only the positive answer deletes; the negative answer does nothing.
                    deleteQuickButton();
                }
            });
            alertDialog.show();
        });
    }

    /**
     * A new listener is built for each execution with the activity current at click time and
     * replaces the one the item held before; the spinner is shown before the action starts so the
     * button cannot be pressed again meanwhile.
     */
    private void executeQuickButton() {
        loadingShow();
        WeakReference<Activity> weakActivity = new WeakReference<>(ConstantsRisco.getActivity());
        int actionId = mQuickButtonItem.getActionType();
        ICAPIListener icapiListener = createIcapiListener(weakActivity, actionId);

        mQuickButtonItem.setICAPIListener(icapiListener);
        mQuickButtonItem.executeAction();
    }

    /**
     * Remove quick button from list and send updated list to the cloud
     */
    final void deleteQuickButton() {
        // Pauses quick-button refreshing while the local list and the cloud differ; the early
        // returns and the normal end of the background task each switch it back on.
        RGSystem rgSystem = RGSystem.getInstance();
        // Pauses quick-button refreshing while the local list and the cloud differ. It is switched
        // back on when the delete ends.
        rgSystem.getSystemRefreshManager().setRefreshingQuickButtonsDisabled(true);

        // The list is looked up by the item's own camera id, not by mCameraId.
        int cameraId = mQuickButtonItem.getCameraId();

        ArrayList<QuickButtonItem> alQuickButtonsCam = RGUser.getInstance().getQuickButtonItems(cameraId);
        // With no list, or an empty one, there is nothing to delete from: an error dialog is shown
        // and refreshing is switched back on right away.
        if (alQuickButtonsCam == null || alQuickButtonsCam.size() == 0) {
            Activity activity = ConstantsRisco.getActivity();
            DialogManager.getInstance().showErrorDialog(activity, activity.getString(R.string.general_error), activity.getString(R.string.name_of_app));
            rgSystem.getSystemRefreshManager().setRefreshingQuickButtonsDisabled(false);
            return;
        }

        // Example: deleting B from [A, B, C] stores 1, so a cloud failure puts B back at index 1;
        // if the item is not in the list the index is -1 and nothing is re-added.
        final int idxDeleteItem = alQuickButtonsCam.indexOf(mQuickButtonItem); //Store index of deleted quick button in case we need to add it back to the list (cloud returns error)
        alQuickButtonsCam.remove(mQuickButtonItem);

        //Call for UI refresh notification
        final QuickButtonsEditListener quickButtonsEditListener = ConstantsRisco.getQuickButtonsEditListener();
        if (quickButtonsEditListener != null) {
            // The grid is redrawn before the cloud answers, so the button disappears at once.
            quickButtonsEditListener.notifyDataSetChanged();
        }

        //Send current list to the cloud
        WeakReference<Activity> weakActivity = new WeakReference<>(ConstantsRisco.getActivity());
        // Runs off the UI thread; the whole map of quick buttons for all cameras is sent, not only
        // this camera's list.
        ICAPI.executeAsync(() -> {
            HashMap<Integer, ArrayList<QuickButtonItem>> hmQuickButtonsAllToSet = RGUser.getInstance().getQuickButtonItems();
            ICAPI myIcapi = new ICAPI();
            RGSystem rgSystem1 = RGSystem.getInstance();
            RGUser rgUser = RGUser.getInstance();

            // Each check of canReturnResponseToActivity stops the task without touching the UI,
            // after re-enabling refreshing.
            if(!ICAPI.canReturnResponseToActivity()){
                rgSystem1.getSystemRefreshManager().setRefreshingQuickButtonsDisabled(false);
                return;
            }

            // A fresh ICAPI instance authenticates with the stored user name and password before
            // the settings call; if that fails the task ends with the item still out of the local
            // list.
            if (!myIcapi.authenticate(weakActivity.get(), rgUser.getUserName(), rgUser.getPassword())) {
                rgSystem1.getSystemRefreshManager().setRefreshingQuickButtonsDisabled(false);
                return;
            }

            AppSettingsSet appSettingsSet = myIcapi.appSettingsSetQuickButtons(
                    rgSystem1.getElasURL(),
                    rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                    rgUser.getAuthorizationToken(rgUser.getUserName()),
                    hmQuickButtonsAllToSet);

            // The activity is read again after the blocking network call, since it may have been
            // destroyed while waiting.
            Activity activity = weakActivity.get();
            if (activity == null) {
                rgSystem1.getSystemRefreshManager().setRefreshingQuickButtonsDisabled(false);
                return;
            }

            if (!ICAPI.canReturnResponseToActivity()){
                rgSystem1.getSystemRefreshManager().setRefreshingQuickButtonsDisabled(false);
                return;
            }

            // A non-zero result means the cloud rejected the list, so the removal is undone.
            if (appSettingsSet.getResult() != 0){
                DialogManager.getInstance().showErrorDialog(activity, "Error", activity.getString(R.string.connection_error));
                //Error occurred on cloud, re add deleted quick button
                activity.runOnUiThread(() -> {
                    // The re-insert runs on the UI thread, the same thread that removed the item
                    // and redraws the list.
                    if (idxDeleteItem != -1) {
                        alQuickButtonsCam.add(idxDeleteItem, mQuickButtonItem);
                    }

                    Activity activity1 = weakActivity.get();
                    if(!ICAPI.canReturnResponseToActivity()){
                        return;
                    }

                    if (activity1 != null) {
                        QuickButtonsEditListener quickButtonsEditListener1 = ConstantsRisco.getQuickButtonsEditListener();
                        if (quickButtonsEditListener1 != null) {
                            quickButtonsEditListener1.notifyDataSetChanged();
                        }
                        loadingHide();
                    }
                });
            } else {
                if (!ICAPI.canReturnResponseToActivity()){
                    rgSystem1.getSystemRefreshManager().setRefreshingQuickButtonsDisabled(false);
                    return;
                }

                // On success only the redraw and spinner hide remain; the item is already gone
                // from the local list.
                activity.runOnUiThread(() -> {
                    Activity activity1 = weakActivity.get();
                    if (activity1 != null) {
                        QuickButtonsEditListener quickButtonsEditListener12 = ConstantsRisco.getQuickButtonsEditListener();
                        if (quickButtonsEditListener12 != null) {
                            quickButtonsEditListener12.notifyDataSetChanged();
                        }
                        loadingHide();
                    }
                });
            }

            // Reached after either branch; the UI work posted above may still be pending when
            // refreshing is switched back on.
            RGSystem.getInstance().getSystemRefreshManager().setRefreshingQuickButtonsDisabled(false);
        });
    }

    /**
     * Show progress bar on quick button, disable quick button
     */
    public void loadingShow() {
        // Marks the item as loading and disables both the quick button and the delete button so
        // neither can be pressed twice.
        mQuickButtonItem.setIsLoadingVisible(true);
        mImageButton.setEnabled(false);
        mButtonDelete.setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);
        // A fallback: two seconds later, if the spinner is still visible, loading is hidden
        // whether or not the request has finished; a later loadingHide from the listener then
        // repeats the same settings.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                if (mProgressBar.getVisibility() == View.VISIBLE) {
                    loadingHide();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 2 * 1000);
    }

    /**
     * Hide progress bar on quick button, enable quick button
     */
    public void loadingHide() {
        // Undoes loadingShow step for step; safe to call repeatedly since each line only sets a
        // state.
        mQuickButtonItem.setIsLoadingVisible(false);
        mImageButton.setEnabled(true);
        mButtonDelete.setEnabled(true);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Shows exit delay progress bar and counter when on exit delay
     */
    public void displayExitDelay() {
        // Picks the countdown source by action type: panel-wide timeout for 1, 2 and 3,
        // per-partition delay for 5, 6 and 16, and remaining panic time for 18; any other type
        // hides the counter.
        int buttonActionTypeId = mQuickButtonItem.getActionType();
        // Types 1 and 3 read the panel status's exit delay timeout; a missing panel state counts
        // as 0 and hides the counter.
        if (buttonActionTypeId == 1
                || buttonActionTypeId == 3) {
            ControlPanelState cps = RGSystem.getInstance().getControlPanelState() == null ? null
                    : RGSystem.getInstance().getControlPanelState().getState();
            int exitDelay;
            if (cps != null) {
                exitDelay = cps.getStatus().getExitDelayTimeout();
            } else {
                exitDelay = 0;
            }

            // Type 1 draws the counter in the full-arm red, type 3 in the partial-arm yellow.
            if (exitDelay != 0) {
                if (buttonActionTypeId == 1) {
                    mTextViewExitDelay.setTextColor(ContextCompat.getColor(getContext(), R.color.el_full_arm_red)); //Red
                } else if (buttonActionTypeId == 3) {
                    mTextViewExitDelay.setTextColor(ContextCompat.getColor(getContext(), R.color.el_partial_arm_yellow)); //Yellow
                }
                exitDelayCounterShow(exitDelay);
            } else {
                exitDelayCounterHide();
            }
        } else if (buttonActionTypeId == 5
                || buttonActionTypeId == 16) {
            // With no partitions loaded this branch changes nothing, leaving any running counter
            // as it is.
            if (RGSystem.getInstance().getArrayPartitions() != null
                    && RGSystem.getInstance().getArrayPartitions().size() > 0) {

                int exitDelay = 0;

                Partition partition = RGSystem.getInstance().getPartition(mQuickButtonItem.getPartitionId());

                if (partition != null) {
                    exitDelay = partition.getExitDelayTO();
                }

                // The partition timeout only gates the display; the seconds shown come from
                // RGSystem.getExitDelay for that partition. A timeout of 0 or 1 hides the counter.
                if (exitDelay > 1) {
                    // Type 5 counts only while the shared state is 1 and type 16 only while it is
                    // 2, the values createIcapiListener writes after those actions succeed.
                    if (buttonActionTypeId == 5
                            && 1 != SharedState.getExitDelayState()) {
                        exitDelayCounterHide();
                        return; //Button not in current exit delay state
                    }
                    if (buttonActionTypeId == 16
                            && 2 != SharedState.getExitDelayState()) {
                        exitDelayCounterHide();
                        return; //Button not in current exit delay state
                    }
                    if (buttonActionTypeId == 5) {
                        mTextViewExitDelay.setTextColor(ContextCompat.getColor(getContext(), R.color.el_full_arm_red)); //Red
                    } else if (buttonActionTypeId == 16) {
                        mTextViewExitDelay.setTextColor(ContextCompat.getColor(getContext(), R.color.el_partial_arm_yellow)); //Yellow
                    }
                    exitDelayCounterShow(RGSystem.getInstance().getExitDelay(mQuickButtonItem.getPartitionId()));
                } else {
                    exitDelayCounterHide();
                }
            }
        } else if (buttonActionTypeId == 2 && SharedState.getExitDelayState() == 0) {
            // Type 2 counts in green from the panel-wide timeout, but only while the shared state
            // is 0; in states 1 and 2 it falls to the final branch and hides.
            int exitDelay = 0;
            ControlPanelState cps = RGSystem.getInstance().getControlPanelState() == null ? null
                    : RGSystem.getInstance().getControlPanelState().getState();
            if (cps != null) {
                exitDelay = cps.getStatus().getExitDelayTimeout();
            }

            if (exitDelay != 0) {
                mTextViewExitDelay.setTextColor(ContextCompat.getColor(getContext(), R.color.el_disarm_green));
                exitDelayCounterShow(exitDelay);
            } else {
                exitDelayCounterHide();
            }
        } else if (buttonActionTypeId == 6 && SharedState.getExitDelayState() == 0) {
            // Type 6 is the per-partition form of the green countdown, with the same state-0
            // condition as type 2.
            if (RGSystem.getInstance().getArrayPartitions() != null
                    && RGSystem.getInstance().getArrayPartitions().size() > 0) {

                int exitDelay = 0;

                Partition partition = RGSystem.getInstance().getPartition(mQuickButtonItem.getPartitionId());

                if (partition != null) {
                    exitDelay = partition.getExitDelayTO();
                }

                if (exitDelay > 1) {
                    mTextViewExitDelay.setTextColor(ContextCompat.getColor(getContext(), R.color.el_disarm_green));
                    exitDelayCounterShow(RGSystem.getInstance().getExitDelay(mQuickButtonItem.getPartitionId()));
                } else {
                    exitDelayCounterHide();
                }
            }
            //Panic button shows time until panic expires
        } else if (buttonActionTypeId == 18) {
            // The panic button reuses the exit delay widgets to show the seconds left until the
            // panic expires.
            int panicExpiresInSeconds = PanicManager.getInstance().panicExpiresInSeconds(getContext());
            if (panicExpiresInSeconds > 0) {
                exitDelayCounterShow(panicExpiresInSeconds);
            } else {
                exitDelayCounterHide();
            }
        } else {
            exitDelayCounterHide();
        }
    }

    /**
     * Show exit delay progress and counter on quick button
     *
     * @param timeInSeconds exit delay in seconds
     */
    private void exitDelayCounterShow(int timeInSeconds) {
        // Removing the pending tick first keeps exactly one tick scheduled, however often this is
        // called.
        mHandlerMain.removeCallbacks(mRunnableExitDelayCountDown);

        // The maximum is fixed only on the first call after a hide; later calls just move the
        // count.
        if (mExitDelayCountDownStart < 0) {
            mExitDelayCountDownStart = timeInSeconds;
            mProgressBarExitDelay.setMax(timeInSeconds);
        }

        mExitDelayCountDown = timeInSeconds;
        // Progress counts seconds elapsed: starting at 30 gives max 30 and progress 0, and a later
        // call with 25 gives progress 5.
        mProgressBarExitDelay.setProgress(mExitDelayCountDownStart - timeInSeconds);
        mProgressBarExitDelay.setVisibility(View.VISIBLE);
        // The remaining seconds are formatted as minutes and seconds.
        mTextViewExitDelay.setText(ConstantsRisco.formatMinutesSeconds(mExitDelayCountDown));
        mTextViewExitDelay.setVisibility(View.VISIBLE);
        // Schedules the next tick, whose runnable calls back here while time remains.
        mHandlerMain.postDelayed(mRunnableExitDelayCountDown, 1000);
    }

    /**
     * Hide Exit delay progress and counter on quick button
     */
    private void exitDelayCounterHide() {
        // Stops the countdown and resets the start marker to -1, so the next show sets a new
        // maximum.
        mHandlerMain.removeCallbacks(mRunnableExitDelayCountDown);
        mProgressBarExitDelay.setVisibility(View.GONE);
        mTextViewExitDelay.setVisibility(View.GONE);
        mTextViewExitDelay.setText("");
        mExitDelayCountDown = 0;
        mExitDelayCountDownStart = -1;
        // Also hides the loading spinner, so a countdown ending or being hidden clears a pending
        // loading state too.
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Used for long click functionality for drag and drop
     */
    public void cancelLongClick() {
        // Lets callers outside this view, such as a drag starting elsewhere, stop a pending switch
        // into rearrange mode.
        mHandlerMain.removeCallbacks(mRunnableQuickButtonLongClick);
    }

    public void setQuickButtonsFragment(QuickButtonsFragment quickButtonsFragment) {
        // Held weakly so this view does not keep the fragment alive; redraw requests are dropped
        // once it is gone.
        mWeakQuickButtonsFragment = new WeakReference<>(quickButtonsFragment);
    }

    /**
     * @param weakActivity weak reference to activity
     * @param buttonActionTypeId Button action type to understand which action has been executed
     * @return ICAPI Listener
     */
    private ICAPIListener createIcapiListener(final WeakReference<Activity> weakActivity, final int buttonActionTypeId) {
        // Each callback returns at once if the activity is gone, and moves all view work to the UI
        // thread through runOnUiThread.
        return new ICAPIListener() {
            @Override
            public void onRequestDone(Object obj) {
                Activity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }
                // The result starts at 0, so a QuickButtonResponse or any other response type is
                // treated as a success.
                int result = 0;
                String displayMessage = null;
                ControlPanelStatus cpStatus = null;
                Animation commandAnimation = null;

                // The four command responses share one shape: a result code and an optional panel
                // state whose status is copied back into the system.
                if (obj instanceof SetZoneBypassStatus) {
                    SetZoneBypassStatus szbs = (SetZoneBypassStatus) obj;
                    result = szbs.getResult();
                    ControlPanelState controlPanelState = szbs.getControlPanelState();
                    if (controlPanelState != null) {
                        cpStatus = controlPanelState.getStatus();
                    }
                } else if (obj instanceof Arm) {
                    Arm arm = (Arm) obj;
                    result = arm.getResult();
                    ControlPanelState controlPanelState = arm.getControlPanelState();
                    if (controlPanelState != null) {
                        cpStatus = controlPanelState.getStatus();
                    }
                } else if (obj instanceof PartArm) {
                    PartArm partArm = (PartArm) obj;
                    result = partArm.getResult();
                    ControlPanelState controlPanelState = partArm.getControlPanelState();
                    if (controlPanelState != null) {
                        cpStatus = controlPanelState.getStatus();
                    }
                } else if (obj instanceof SetOutputStatus) {
                    SetOutputStatus sos = (SetOutputStatus) obj;
                    result = sos.getResult();
                    ControlPanelState controlPanelState = sos.getControlPanelState();
                    if (controlPanelState != null) {
                        cpStatus = controlPanelState.getStatus();
                    }
                } else if (obj instanceof QuickButtonResponse) {
                    QuickButtonResponse response = (QuickButtonResponse) obj;
                    if (response.isDisplayVisualFeedback()) {
                        // A QuickButtonResponse carries no result code; it may ask for a vibrate
                        // animation and may carry a message to show.
                        commandAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.vibrate);
                    }
                    displayMessage = response.getDisplayMessage();
                }
                final int resultFinal = result;
                final String displayMessageFinal = displayMessage;
                final ControlPanelStatus cpStatusFinal = cpStatus;
                final Animation commandAnimationFinal = commandAnimation;
                // The activity is read again inside the posted task, since it may be destroyed
                // before the task runs.
                activity.runOnUiThread(() -> {
                    Activity activity1 = weakActivity.get();
                    if (activity1 == null) {
                        return;
                    }
                    final QuickButtonsEditListener quickButtonsEditListener = ConstantsRisco.getQuickButtonsEditListener();
                    if (displayMessageFinal != null && quickButtonsEditListener != null) {
                        quickButtonsEditListener.displayMessage(displayMessageFinal);
                    }

                    if (commandAnimationFinal != null) {
                        mRelativeLayout.startAnimation(commandAnimationFinal);
                    }

                    // On failure the spinner is hidden, the buttons are redrawn from the current
                    // state and the numeric result is shown in an error dialog.
                    if (resultFinal != 0) {
                        loadingHide();
                        QuickButtonsFragment quickButtonsFragment = mWeakQuickButtonsFragment.get();
                        if (quickButtonsFragment != null) {
                            quickButtonsFragment.displayButtons("risco.system.status.broadcast");
                        }
                        DialogManager.getInstance().showErrorDialog(activity1, resultFinal, activity1.getString(R.string.connection_error));
                    } else {
                        // Records which countdown applies next: types 1 and 5 set state 1, 3 and
                        // 16 set state 2, every other type resets it to 0, which displayExitDelay
                        // reads.
                        switch (buttonActionTypeId) {
                            case 1:
                            case 5:
                                SharedState.setExitDelayState(1);
                                break;
                            case 3:
                            case 16:
                                SharedState.setExitDelayState(2);
                                break;
                            default:
                                SharedState.setExitDelayState(0);
                                break;
                        }

                        // With no panel status in the response, or no current panel state, only
                        // the buttons are redrawn.
                        if (cpStatusFinal == null || RGSystem.getInstance().getControlPanelState() == null
                                || RGSystem.getInstance().getControlPanelState().getState() == null) { //Refresh commands
                            loadingHide();
                            QuickButtonsFragment quickButtonsFragment = mWeakQuickButtonsFragment.get();
                            if (quickButtonsFragment != null) {
                                quickButtonsFragment.displayButtons("risco.system.status.broadcast");
                            }
                        } else {
                            // The new status is written into the current state object itself, then
                            // the system is updated; its callback may come from another thread, so
                            // the redraw is posted to the UI thread again.
                            RGSystem rgSystem = RGSystem.getInstance();
                            ControlPanelState curState = rgSystem.getControlPanelState().getState();
                            curState.setStatus(cpStatusFinal);
                            rgSystem.setSystemStateAfterSetRequests(curState, new SystemStateListener() {
                                @Override
                                public void execute() {
                                    Activity activity2 = weakActivity.get();
                                    if (activity2 == null) {
                                        return;
                                    }
                                    activity2.runOnUiThread(() -> {
                                        loadingHide();
                                        QuickButtonsFragment quickButtonsFragment = mWeakQuickButtonsFragment.get();
                                        if (quickButtonsFragment != null) {
                                            quickButtonsFragment.displayButtons("risco.system.status.broadcast");
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onRequestFailed(String message, Object errorCode) {
                Activity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }
                String liveDisplayMessage = message;
                // A null message, or this exact server-error text in any letter case, is replaced
                // by the general error string.
                if (liveDisplayMessage == null || liveDisplayMessage.equalsIgnoreCase("HTTP request failed, HTTP status: 500")) {
                    liveDisplayMessage = activity.getString(R.string.general_error);
                }
                final String messageFinal = liveDisplayMessage;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity1 = weakActivity.get();
                        if (activity1 == null) {
                            return;
                        }

                        // The spinner is hidden only when responses may reach the activity, but
                        // the error dialog is shown in either case.
                        if (ICAPI.canReturnResponseToActivity()) {
                            loadingHide();
                        }
                        DialogManager.getInstance().showErrorDialog(activity1, "Error", messageFinal);
                    }
                });
            }

            @Override
            public void onResponse(String response) {
                Activity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    Activity activity1 = weakActivity.get();
                    if (activity1 == null) {
                        return;
                    }
                    loadingHide();
                    // A plain response restores the icon and background from the item's display
                    // settings after hiding the spinner.
                    mImageButton.setImageResource(mQuickButtonItem.getQuickButtonDisplay().getIconResourceId());
                    mImageButton.setBackground(mQuickButtonItem.getQuickButtonDisplay().getBackgroundDrawable());
                });
            }

            @Override
            public void onErrorResponse(String message) {
                Activity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }
                String messageFinal = message;
                // A null message falls back to the general error string; this task uses the
                // activity captured before posting instead of reading the reference again.
                if (messageFinal == null) {
                    messageFinal = activity.getString(R.string.general_error);
                }
                final String messageDisplayFinal = messageFinal;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ICAPI.canReturnResponseToActivity()) {
                            loadingHide();
                        }
                        DialogManager.getInstance().showErrorDialog(activity, "Error", messageDisplayFinal);
                    }
                });
            }
        };
    }
}
