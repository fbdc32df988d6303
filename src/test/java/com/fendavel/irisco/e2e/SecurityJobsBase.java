/*
 * Gives the security-screen tests a way to act as the user and read back what the screen shows,
 * through the `screen` and `app` members inherited from AppTest. Rows are found by walking views
 * depth-first with `collect`, which gathers the visible, non-empty texts with U+200E marks
 * removed. A security element is matched by its first text, and a list row by any of its texts.
 * List helpers scroll a RecyclerView and force measure and layout with `settle` before reading its
 * attached children. Taps, key presses and touches are built as MotionEvent and KeyEvent objects,
 * and each is followed by `screen.idle()` so the app handles it before the next check.
 */
package com.fendavel.irisco.e2e;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.fragments.SecurityScreenFragment;
import com.fendavel.irisco.views.SecurityElementLayout;

import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cloudstandin.CloudState;

/**
 * What the security screens' job tests do as the user: open a site or a drawer screen, read and
 * tap the rows of the security screens and of the lists, press back, touch, let time pass.
 */
public abstract class SecurityJobsBase extends AppTest {

    /**
     * Short aliases for the two CloudState site ids that the tests pass to `state`.
     */
    protected static final int HOME = CloudState.HOME, BEACH = CloudState.BEACH_HOUSE;

    /**
     * No PIN is entered on the way in, so the wait only passes for a site that opens its security
     * screen straight from the sites list.
     */
    protected void openBeachHouse() {
        logInToSites();
        screen.clickListItem(R.id.listViewSitesFragment, "Beach House");
        screen.waitFor("the security screen", () -> screen.isOn(MainScreen.class)
                && screen.visibleFragment(R.id.frame_container) instanceof SecurityScreenFragment
                && screen.view(R.id.buttonArmEL) != null);
    }

    /**
     * Drawer entries are matched by their upper-cased title, so the drawer must show its titles in
     * capitals for the click to find them.
     */
    protected void openDrawerItem(int titleId) {
        screen.clickListItem(R.id.list_slidermenu, app.getString(titleId).toUpperCase());
    }

    protected void enterPin(String pin) {
        // The dialog may not be up yet when this is called, so typing waits until the field
        // exists.
        screen.waitFor("the PIN dialog", () -> screen.view(R.id.editTextDialogPinCode) != null);
        screen.type(R.id.editTextDialogPinCode, pin);
        screen.click(R.id.buttonPositiveDialogPinCode);
    }

    /**
     * Looks only at the direct children of linearLayoutSecurityElements. A child matches when the
     * first visible text found depth-first equals the name, so the name has to be the first text
     * the row shows. Returns null when the layout is absent or no row matches, and the cast
     * assumes a matching child is a SecurityElementLayout.
     */
    protected SecurityElementLayout element(String name) {
        LinearLayout rows = screen.current().findViewById(R.id.linearLayoutSecurityElements);
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(rows.getChildAt(i), texts);
            if (!texts.isEmpty() && texts.get(0).equals(name))
                return (SecurityElementLayout) rows.getChildAt(i);
        }
        return null;
    }

    /** The texts a row shows (name, state, countdown), or an empty list when there is no such row. */
    protected List<String> row(String name) {
        List<String> texts = new ArrayList<>();
        SecurityElementLayout element = element(name);
        if (element != null)
            collect(element, texts);
        return texts;
    }

    /**
     * False both when the row is missing and when its exit-delay countdown is hidden.
     */
    protected boolean exitDelayShown(String name) {
        SecurityElementLayout element = element(name);
        return element != null && element.isExitDelayVisible();
    }

    protected static int position(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (String.valueOf(spinner.getItemAtPosition(i)).replace("\u200E", "").equals(text))
                return i;
        throw new AssertionError("no " + text + " in the spinner");
    }

    protected void selectTab(int titleId) {
        ActionBar bar = screen.current().getActionBar();
        // Tabs are matched by the text of their custom view's titleCustomTab, so every tab checked
        // before the match needs such a view.
        for (int i = 0; i < bar.getTabCount(); i++) {
            ActionBar.Tab tab = bar.getTabAt(i);
            if (((TextView) tab.getCustomView().findViewById(R.id.titleCustomTab)).getText().toString().equals(app.getString(titleId))) {
                tab.select();
                // Runs the queued work of the tab change before returning, so callers see the
                // newly selected tab's content.
                screen.idle();
                return;
            }
        }
        throw new AssertionError("no tab " + app.getString(titleId));
    }

    protected int listSize(int listId) {
        RecyclerView list = screen.view(listId);
        // -1 tells "no list or no adapter yet" apart from an empty list, which gives 0.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** The row of a list that shows the text, scrolled into view, or null. */
    protected View rowView(int listId, String text) {
        RecyclerView list = screen.view(listId);
        int count = list.getAdapter().getItemCount();
        for (int position = 0; position < count; position += 3) {
            list.scrollToPosition(position);
            settle(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                collect(list.getChildAt(i), texts);
                // `contains` on the list of texts needs one text equal to the whole string, not a
                // substring.
                if (texts.contains(text))
                    return list.getChildAt(i);
            }
        }
        return null;
    }

    protected List<String> rowTexts(int listId, String text) {
        List<String> texts = new ArrayList<>();
        View row = rowView(listId, text);
        if (row != null)
            collect(row, texts);
        return texts;
    }

    protected void tapRow(int listId, String text) {
        View row = rowView(listId, text);
        if (row == null)
            throw new AssertionError("no row " + text + "; the screen shows:\n" + screen.describe());
        tap(screen.view(listId), row);
    }

    protected void tapLastRow(int listId) {
        RecyclerView list = screen.view(listId);
        // After scrolling to the last position, the last attached child is taken as the last row.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle(list);
        tap(list, list.getChildAt(list.getChildCount() - 1));
    }

    protected boolean lastRowShows(RecyclerView list, boolean loadMore) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle(list);
        View last = list.getChildAt(list.getChildCount() - 1);
        // Returns false when the last row has no load_more_text view, whichever `loadMore` is
        // asked for. Otherwise it compares the view's visibility with `loadMore`.
        return last != null && last.findViewById(R.id.load_more_text) != null
                && (last.findViewById(R.id.load_more_text).getVisibility() == View.VISIBLE) == loadMore;
    }

    protected void settle(RecyclerView list) {
        // Measures and lays the list out at its current size, then idles, five times over. This
        // lets a `scrollToPosition` take effect and attach its rows without a real frame being
        // drawn.
        for (int i = 0; i < 5; i++) {
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            screen.idle();
        }
    }

    /** A finger tap in the middle of a list's row. */
    protected void tap(RecyclerView list, View row) {
        // getX and getY are relative to the parent, which is the list, so this gives the row's
        // centre in the list's own coordinates, where the event is dispatched.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up share the down time `t` and point, with the up 60 ms later, so the list and
        // the row see a single short tap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
        screen.idle();
    }

    /** The phone's back key, pressed and let go. */
    protected void pressBack() {
        // Both halves of the key press are sent, since an Activity handles the back key on its
        // release after a tracked press.
        screen.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        screen.idle();
    }

    protected void touch(View view, int action) {
        long t = SystemClock.uptimeMillis();
        // Sends one event with the caller's action at the view's centre, in the view's own
        // coordinates, so a down and an up need two calls.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        screen.idle();
    }

    /** Lets time pass on the phone's clock. */
    protected void advance(long millis) {
        // Runs the main looper's tasks that fall due within the span, so delayed work such as
        // countdown ticks runs as if that time had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The user allows the permission the app asked for last. */
    protected void grantLastRequestedPermission() {
        // Needs a permission request to have been made on the current activity. Permissions are
        // granted in the shadow first, so checks made from the result callback see them.
        ShadowActivity.PermissionsRequest request = shadowOf(screen.current()).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        int[] results = new int[request.requestedPermissions.length];
        screen.current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        screen.idle();
    }

    protected static void collect(View view, List<String> out) {
        // A view that is not VISIBLE is skipped with its whole subtree, so texts inside an
        // invisible or gone group are never gathered.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Buttons are TextViews too, so their labels are gathered along with the other texts.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString().replace("\u200E", ""));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
