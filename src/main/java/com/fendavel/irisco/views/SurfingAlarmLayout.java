package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The alarm overlay over the main screen. Maximized it shows the whole alarm view; minimized only
 * its bottom bar stays, so the screens below can be used. Screens that show video register a
 * SurfingAlarmLayoutListener to be told when the alarm view is shown or hidden.
 */
public class SurfingAlarmLayout extends FrameLayout
{
    public interface SurfingAlarmLayoutListener
    {
        void alarmViewShown();

        void alarmViewHidden();
    }

    private static final List<SurfingAlarmLayoutListener> listeners = new ArrayList<>();

    private boolean minimized;
    private FragmentManager fragmentManager;

    public SurfingAlarmLayout(Context context)
    {
        super(context);
    }

    public SurfingAlarmLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SurfingAlarmLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public static synchronized void addSurfingAlarmLayoutListener(SurfingAlarmLayoutListener listener)
    {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void removeSurfingAlarmLayoutListener(SurfingAlarmLayoutListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Tells every registered listener that the alarm view was shown (true) or hidden (false).
     */
    public static void notifyChange(boolean shown)
    {
        List<SurfingAlarmLayoutListener> copy;
        synchronized (SurfingAlarmLayout.class) {
            copy = new ArrayList<>(listeners);
        }
        for (SurfingAlarmLayoutListener listener : copy) {
            if (shown) {
                listener.alarmViewShown();
            } else {
                listener.alarmViewHidden();
            }
        }
    }

    /**
     * The manager of the activity whose fragments the alarm view covers.
     */
    public void setFragmentManager(FragmentManager fragmentManager)
    {
        this.fragmentManager = fragmentManager;
    }

    public void minimize()
    {
        minimized = true;
        setSlidingViewVisibility(View.GONE);
    }

    public void maximize()
    {
        minimized = false;
        setSlidingViewVisibility(View.VISIBLE);
    }

    public boolean isMinimized()
    {
        return minimized;
    }

    private void setSlidingViewVisibility(int visibility)
    {
        View slidingView = findViewById(R.id.linearLayoutSlidingAlarmView);
        if (slidingView != null) {
            slidingView.setVisibility(visibility);
        }
    }
}
