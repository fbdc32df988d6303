package com.fendavel.irisco.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.model.Group;
import com.fendavel.irisco.cloud.model.Partition;
import com.fendavel.irisco.fragments.OnFragmentInteractionListener;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.Locale;

/**
 * One row of the security screens: a partition, the whole system (partition id -1) or a group.
 * It shows the name, the status the element stands at, the exit-delay countdown and, while the
 * element cannot be armed, a "not ready" mark. Screens move it to a status when they ask the
 * panel for one (busy until the answer), and operationForElementDone settles it on the answer.
 * A tap on a partition opens its groups; a tap on "not ready" asks for the detectors screen.
 */
public class SecurityElementLayout extends LinearLayout
{
    public enum SecurityElementStatus
    {
        ARMED, DISARMED, PARTIAL, PERIMETER
    }

    public interface SecurityElementListener
    {
        void securityElementWasPressed(int partitionID);

        void needToOpenDetectorsScreen();
    }

    /** The interaction that asks the host for the detectors screen. */
    static final String OPEN_DETECTORS_SCREEN_INTERACTION = "open_detectors_screen";

    private final int partitionID;
    private final boolean isGroup;
    private final int groupID;
    private SecurityElementStatus status;
    private boolean busy;
    private boolean actionPerformed;
    private boolean wasInExitDelay;
    private int exitDelaySeconds;

    private final TextView textViewStatus;
    private final TextView textViewExitDelay;
    private final TextView textViewNotReady;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable exitDelayTick = new Runnable()
    {
        @Override
        public void run()
        {
            exitDelaySeconds--;
            if (exitDelaySeconds <= 0) {
                exitDelayCounterHide();
            } else {
                textViewExitDelay.setText(String.format(Locale.getDefault(), "%d", exitDelaySeconds));
                handler.postDelayed(this, 1000);
            }
        }
    };

    private SecurityElementListener securityElementListener;
    private OnFragmentInteractionListener fragmentInteractionListener;

    public SecurityElementLayout(Context context, String name, SecurityElementStatus status, int partitionID, boolean isGroup, int groupID)
    {
        super(context);
        this.partitionID = partitionID;
        this.isGroup = isGroup;
        this.groupID = groupID;

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        TextView textViewName = new TextView(context);
        textViewName.setText(name);
        textViewName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textViewNotReady = new TextView(context);
        textViewNotReady.setText(R.string.not_ready);
        textViewNotReady.setTextColor(ContextCompat.getColor(context, R.color.red));
        textViewNotReady.setVisibility(GONE);
        texts.addView(textViewName);
        texts.addView(textViewNotReady);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        textViewExitDelay = new TextView(context);
        textViewExitDelay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textViewExitDelay.setPadding(padding, 0, padding, 0);
        textViewExitDelay.setVisibility(GONE);
        addView(textViewExitDelay);

        textViewStatus = new TextView(context);
        textViewStatus.setTextColor(0xFFFFFFFF);
        textViewStatus.setGravity(Gravity.CENTER);
        textViewStatus.setPadding(padding, padding / 2, padding, padding / 2);
        addView(textViewStatus);

        DesignController designController = DesignController.getInstance(context);
        if (designController != null) {
            designController.setGeneralTextColor(textViewName);
            designController.setGeneralTextColor(textViewExitDelay);
        }

        setOnClickListener(v -> {
            if (securityElementListener != null && !this.isGroup && this.partitionID != -1
                    && RGSystem.getInstance() != null && RGSystem.getInstance().isSystemSupportGroups()) {
                securityElementListener.securityElementWasPressed(this.partitionID);
            }
        });
        textViewNotReady.setOnClickListener(v -> {
            if (securityElementListener != null) {
                securityElementListener.needToOpenDetectorsScreen();
            } else if (fragmentInteractionListener != null) {
                fragmentInteractionListener.onFragmentInteraction(OPEN_DETECTORS_SCREEN_INTERACTION);
            }
        });

        fixElementPositionForStatus(status, false);
    }

    /*------------------------------------ status mapping ----------------------------------------*/

    /**
     * A partition's armed state: 3 armed, 2 partial, 0 perimeter; anything else (1, or -1 when
     * unknown) is disarmed.
     */
    public static SecurityElementStatus getSecurityElementStatus(int armedState)
    {
        switch (armedState) {
            case 3:
                return SecurityElementStatus.ARMED;
            case 2:
                return SecurityElementStatus.PARTIAL;
            case 0:
                return SecurityElementStatus.PERIMETER;
            default:
                return SecurityElementStatus.DISARMED;
        }
    }

    /**
     * A group is armed in state 3; ready (2) and not ready (1) groups are disarmed.
     */
    public static SecurityElementStatus getSecurityElementStatus(Group group)
    {
        return group != null && group.getState() == 3 ? SecurityElementStatus.ARMED : SecurityElementStatus.DISARMED;
    }

    /**
     * The system's status; a system that is not ready is disarmed. During an alarm, or while the
     * status is unknown, there is no element status (null), and the element stays where it is.
     */
    public static SecurityElementStatus getSecurityElementStatus(RGSystem.SystemStatusCode systemStatus)
    {
        if (systemStatus == null) {
            return null;
        }
        switch (systemStatus) {
            case ARMED:
                return SecurityElementStatus.ARMED;
            case PARTIAL_ARMED:
                return SecurityElementStatus.PARTIAL;
            case PERIMETER_ARM:
                return SecurityElementStatus.PERIMETER;
            case DISARMED:
            case NOT_READY:
                return SecurityElementStatus.DISARMED;
            default:
                return null;
        }
    }

    /*------------------------------------ listeners and state -----------------------------------*/

    public void setSecurityElementListener(SecurityElementListener listener)
    {
        securityElementListener = listener;
    }

    public void setFragmentInteractionListener(OnFragmentInteractionListener listener)
    {
        fragmentInteractionListener = listener;
    }

    public SecurityElementStatus getStatus()
    {
        return status;
    }

    public int getPartitionID()
    {
        return partitionID;
    }

    public int getGroupID()
    {
        return groupID;
    }

    public void setBusy(boolean busy)
    {
        this.busy = busy;
        refreshPending();
    }

    public void setActionPerformed(boolean actionPerformed)
    {
        this.actionPerformed = actionPerformed;
        refreshPending();
    }

    public void setWasInExitDelay(boolean wasInExitDelay)
    {
        this.wasInExitDelay = wasInExitDelay;
    }

    /**
     * Whether the element accepts a move to newStatus now: not while a request or an exit delay
     * runs, not to the status it already stands at, and a group only arms or disarms.
     */
    public boolean checkIfCanPerformOperation(SecurityElementStatus newStatus)
    {
        if (newStatus == null || busy || isExitDelayVisible() || newStatus == status) {
            return false;
        }
        return !isGroup || newStatus == SecurityElementStatus.ARMED || newStatus == SecurityElementStatus.DISARMED;
    }

    /**
     * Shows the element at newStatus. A null status (alarm or unknown) leaves it where it is.
     */
    public void fixElementPositionForStatus(SecurityElementStatus newStatus, boolean animate)
    {
        if (newStatus == null) {
            return;
        }
        status = newStatus;
        int text;
        int color;
        switch (newStatus) {
            case ARMED:
                text = R.string.armed;
                color = R.color.el_full_arm_red;
                break;
            case PARTIAL:
                text = R.string.partial_armed;
                color = R.color.el_partial_arm_yellow;
                break;
            case PERIMETER:
                text = R.string.perimeter_armed;
                color = R.color.el_perimeter_arm_blue;
                break;
            default:
                text = R.string.disarmed;
                color = R.color.el_disarm_green;
                break;
        }
        textViewStatus.setText(text);
        textViewStatus.setBackgroundColor(ContextCompat.getColor(getContext(), color));
        if (animate) {
            textViewStatus.setAlpha(0f);
            textViewStatus.animate().alpha(isPending() ? 0.5f : 1f).setDuration(300).start();
        }
        refreshPending();
        refreshNotReady();
    }

    /**
     * The panel answered: the element settles at newStatus. An arm with an exit delay above one
     * second keeps the element busy, counting down, until the delay ends.
     */
    public void operationForElementDone(SecurityElementStatus newStatus, int exitDelayTO)
    {
        actionPerformed = false;
        if (exitDelayTO > 1 && newStatus != SecurityElementStatus.DISARMED) {
            busy = true;
            wasInExitDelay = true;
            exitDelayCounterShow(exitDelayTO);
        } else {
            busy = false;
            if (exitDelayTO <= 1) {
                exitDelayCounterHide();
            }
        }
        fixElementPositionForStatus(newStatus, true);
    }

    /*------------------------------------ exit delay --------------------------------------------*/

    /**
     * Seconds left of the partition's exit delay when the screen opens. A running delay shows
     * its countdown and keeps the element busy until it ends.
     */
    public void setExitDelay(int seconds)
    {
        if (seconds > 1) {
            busy = true;
            wasInExitDelay = true;
            exitDelayCounterShow(seconds);
        }
    }

    /**
     * Shows the countdown at seconds and counts down each second from there; the panel's value
     * replaces the local count whenever it comes.
     */
    public void exitDelayCounterShow(int seconds)
    {
        boolean running = isExitDelayVisible();
        exitDelaySeconds = seconds;
        textViewExitDelay.setText(String.format(Locale.getDefault(), "%d", seconds));
        textViewExitDelay.setVisibility(VISIBLE);
        if (!running) {
            handler.postDelayed(exitDelayTick, 1000);
        }
        refreshNotReady();
    }

    /**
     * Hides the countdown. An element that was busy for its exit delay is free again.
     */
    public void exitDelayCounterHide()
    {
        handler.removeCallbacks(exitDelayTick);
        exitDelaySeconds = 0;
        textViewExitDelay.setVisibility(GONE);
        if (wasInExitDelay) {
            wasInExitDelay = false;
            busy = false;
            refreshPending();
        }
        refreshNotReady();
    }

    public boolean isExitDelayVisible()
    {
        return textViewExitDelay.getVisibility() == VISIBLE;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        handler.removeCallbacks(exitDelayTick);
        super.onDetachedFromWindow();
    }

    /*------------------------------------ display -----------------------------------------------*/

    private boolean isPending()
    {
        return busy || actionPerformed;
    }

    private void refreshPending()
    {
        textViewStatus.setAlpha(isPending() ? 0.5f : 1f);
    }

    /**
     * "Not ready" shows on a disarmed element whose partition, system or group has open zones.
     */
    private void refreshNotReady()
    {
        boolean notReady = false;
        RGSystem system = RGSystem.getInstance();
        if (system != null && status == SecurityElementStatus.DISARMED && !isExitDelayVisible()) {
            if (isGroup) {
                notReady = !system.isGroupStateReady(partitionID, groupID);
            } else if (partitionID == -1) {
                notReady = system.getSystemStatusCode() == RGSystem.SystemStatusCode.NOT_READY;
            } else {
                Partition partition = system.getPartition(partitionID);
                notReady = partition != null && partition.getReadyState() == 0;
            }
        }
        textViewNotReady.setVisibility(notReady ? View.VISIBLE : View.GONE);
    }
}
