package com.fendavel.irisco.e2e;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.fendavel.irisco.R;

import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Steps the account and site job tests share: the login screen, the cloud's links, pickers and list rows. */
abstract class AccountSitesBase extends AppTest {

    void openLogin() {
        screen.launch(app);
        screen.waitFor("the login screen", () -> screen.view(R.id.buttonLoginLogin) != null);
    }

    /** Opens a link of the cloud's e-mails the way the phone does: in the app activity whose filter takes it. */
    void openLink(String type, String key) {
        Intent view = new Intent(Intent.ACTION_VIEW,
                Uri.parse(cloud.url() + "/ICAPI/api/ic/invitation/redirector?v=1&t=" + type + "&invitationIdentifier=" + key));
        ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
        assertNotNull("no activity takes the link", handler);
        screen.start(view.setClassName(app, handler.activityInfo.name));
    }

    /** Opens a picker from its text view and chooses the option that shows the text. */
    void pick(int textViewId, String option) {
        screen.click(textViewId);
        screen.waitFor("the picker with " + option, () -> wheel() != null && Arrays.asList(wheel().getDisplayedValues()).contains(option));
        NumberPicker wheel = wheel();
        wheel.setValue(Arrays.asList(wheel.getDisplayedValues()).indexOf(option));
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, app.getString(android.R.string.ok)).performClick();
        screen.idle();
    }

    private static NumberPicker wheel() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : find(d.getWindow().getDecorView(), NumberPicker.class, null);
    }

    /** Taps a view inside the row of a list that shows the text, e.g. the row's edit icon. */
    void clickInRow(int listId, String text, int childId) {
        AdapterView<?> list = screen.view(listId);
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, (ViewGroup) list);
            if (find(row, TextView.class, text) != null) {
                row.findViewById(childId).performClick();
                screen.idle();
                return;
            }
        }
        throw new AssertionError("no row showing " + text + " on screen:\n" + screen.describe());
    }

    /** Whether a list shows a row with the text. */
    boolean listShows(int listId, String text) {
        AdapterView<?> list = screen.view(listId);
        if (list == null || list.getAdapter() == null)
            return false;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (find(list.getAdapter().getView(i, null, (ViewGroup) list), TextView.class, text) != null)
                return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText())))
            return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
