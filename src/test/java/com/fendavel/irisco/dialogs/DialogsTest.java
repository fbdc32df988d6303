/*
 * Tests two dialogs in a bare FragmentActivity. DialogSiteLocked keeps a static per-site PIN
 * attempt count, and the tenth failure locks the site and shows the lock dialog with a countdown.
 * DialogChooseCamera shows three filter rows, checks the preselected one and reports the tapped
 * row through its callback.
 */
package com.fendavel.irisco.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DialogsTest {

    @Test
    public void tenWrongPinCodesLockTheSiteAndOpenTheLockDialog() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        // Nine failures under the string id leave the count at 9 and the site unlocked, so the
        // lock needs more than nine.
        for (int i = 0; i < 9; i++) {
            DialogSiteLocked.addPinCodeAttempt(activity, "42");
        }
        assertEquals(9L, DialogSiteLocked.getPinCodeAttempts(activity, "42"));
        assertFalse(DialogSiteLocked.isSiteLocked(activity, "42"));

        // The tenth, with the int id SitesFragment passes.
        DialogSiteLocked.addPinCodeAttempt(activity, 42);
        // The tenth attempt was passed as an int, yet it counts toward site "42", so both
        // overloads share one counter. Idling the main looper lets the lock dialog's fragment
        // transaction run before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DialogSiteLocked.isSiteLocked(activity, "42"));
        // The lock is kept per site: a different id stays unlocked.
        assertFalse(DialogSiteLocked.isSiteLocked(activity, "7"));

        DialogSiteLocked dialog = (DialogSiteLocked) activity.getSupportFragmentManager().findFragmentByTag(DialogSiteLocked.TAG);
        assertNotNull(dialog);
        TextView timer = dialog.requireView().findViewById(R.id.textViewTimerDialogSiteLocked);
        // The countdown text must read mm:ss with minutes 04 or 05; on failure the assertion
        // message shows the actual text.
        assertTrue(timer.getText().toString(), timer.getText().toString().matches("0[45]:\\d\\d"));

        // A correct PIN clears the count and the lock.
        DialogSiteLocked.clearPinCodeAttempts(activity, "42");
        assertEquals(0L, DialogSiteLocked.getPinCodeAttempts(activity, "42"));
        assertFalse(DialogSiteLocked.isSiteLocked(activity, "42"));
    }

    @Test
    public void chooseCameraReportsThePickedFilter() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // As CamerasFragment opens it, with IP cameras shown now.
        DialogChooseCamera dialog = new DialogChooseCamera();
        dialog.setSelectedPosition(DialogChooseCamera.WHICH_IP);
        final int[] chosen = {-1};
        dialog.setDialogFragmentCallback((dialogFragment, which) -> {
            chosen[0] = which;
            dialogFragment.dismiss();
        });
        dialog.show(activity.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();

        ListView listView = dialog.requireView().findViewById(R.id.listViewDialogChooseCamera);
        assertEquals(3, listView.getAdapter().getCount());
        assertEquals(DialogChooseCamera.WHICH_IP, listView.getCheckedItemPosition());

        // Clicking the row at position 2, with id 2, must report WHICH_PIR through the callback.
        // The callback also dismisses the dialog, so the dialog is no longer added afterwards.
        listView.performItemClick(listView.getAdapter().getView(2, null, listView), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DialogChooseCamera.WHICH_PIR, chosen[0]);
        assertFalse(dialog.isAdded());
    }
}
