package com.fendavel.irisco.e2e;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the app under Robolectric: starts the activities the app asks for,
 * runs the main looper while the app's background calls finish, and reads what the screen shows.
 */
public class Screen {

    private Activity current;
    private ActivityController<? extends Activity> controller, inBackground;
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    public Activity current() {
        return current;
    }

    /** Launches the app's launcher activity the way the phone's home screen does. */
    public Activity launch(android.content.Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // Brought to the front again, the activity left in the background comes back.
            if (inBackground != null && cls.isInstance(inBackground.get()) && (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                controller = inBackground.newIntent(intent).restart().resume();
                running.add(controller);
            } else {
                controller = Robolectric.buildActivity(cls, intent).create();
                // An activity that finishes in onCreate is never started, as on a phone.
                if (!controller.get().isFinishing()) {
                    controller.start().postCreate(null).resume().visible().topActivityResumed(true);
                    running.add(controller);
                }
            }
            inBackground = null;
            current = controller.get();
            idle();
            return current;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The user leaves the app for the home screen: every activity still running, the ones under
     * the current one too, is paused and stopped.
     */
    public void toBackground() {
        for (ActivityController<? extends Activity> c : running)
            c.pause().stop();
        running.clear();
        inBackground = controller;
        idle();
    }

    /** The system rebuilds the current activity from its saved state, as after a rotation. */
    public void recreate() {
        controller.recreate();
        current = controller.get();
        idle();
    }

    /** Starts the activity that the current one asked for, if any; returns whether it did. */
    public boolean followStartedActivity() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null)
            return false;
        start(next);
        return true;
    }

    /** Runs the main looper, and a little fake time, so posted work and short delays happen. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * Waits, running the main looper, until the condition holds; activities the app starts on the
     * way are started. Fails after 45 seconds with what the screen shows.
     */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 45000;
        while (System.currentTimeMillis() < end) {
            idle();
            followStartedActivity();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("timed out waiting for " + what + "; the screen shows:\n" + describe());
    }

    public boolean isOn(Class<? extends Activity> cls) {
        return cls.isInstance(current) && !current.isFinishing();
    }

    public Fragment visibleFragment(int containerId) {
        if (!(current instanceof FragmentActivity))
            return null;
        return ((FragmentActivity) current).getSupportFragmentManager().findFragmentById(containerId);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View v = dialog.findViewById(id);
            if (v != null)
                return (T) v;
        }
        return (T) current.findViewById(id);
    }

    public void type(int id, String text) {
        EditText editText = view(id);
        editText.setText(text);
    }

    public void click(int id) {
        View v = view(id);
        if (v == null)
            throw new AssertionError("no view " + id + " on screen:\n" + describe());
        v.performClick();
        idle();
    }

    /** Taps the row of a list that shows the given text. */
    public void clickListItem(int listId, String text) {
        android.widget.AdapterView<?> list = view(listId);
        android.widget.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, (ViewGroup) list);
            List<String> rowTexts = new ArrayList<>();
            collect(row, rowTexts);
            if (rowTexts.contains(text)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row showing " + text + " on screen:\n" + describe());
    }

    /** The texts the screen shows, dialogs first. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null)
            collect(dialog.getWindow().getDecorView(), texts);
        if (current != null)
            collect(current.getWindow().getDecorView(), texts);
        return texts;
    }

    public boolean shows(String text) {
        for (String t : texts())
            if (t.contains(text))
                return true;
        return false;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0)
                out.add(t.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), out);
        }
    }

    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("activity: ").append(current == null ? "none" : current.getClass().getSimpleName()).append('\n');
        if (current instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) current).getSupportFragmentManager().getFragments())
                if (f.isVisible())
                    sb.append("fragment: ").append(f.getClass().getSimpleName()).append('\n');
        }
        if (current != null && current.getTitle() != null)
            sb.append("title: ").append(current.getTitle()).append('\n');
        for (String t : texts())
            sb.append("  | ").append(t.replace('\n', ' ')).append('\n');
        return sb.toString();
    }
}
