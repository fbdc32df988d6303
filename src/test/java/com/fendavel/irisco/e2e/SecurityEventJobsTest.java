/*
 * End-to-end checks of the security screens from the app's start: the history list with its tabs
 * and further pages, reporting an event to the monitoring station, the panic button's countdown,
 * immediate send, delayed send and cancel, and the alarm overlay with its report and disarm. Each
 * test drives the screens through Screen and checks the result both on screen and in what state
 * records for HOME. The panic steps use touch and advance, so the countdown runs on the looper's
 * clock rather than real time.
 */
package com.fendavel.irisco.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.fragments.CameraFragment;
import com.fendavel.irisco.fragments.HistoryFragment;

import org.junit.Test;

import riscorecyclerview.stickyheaders.adapters.RecyclerViewEndlessStickyHeadersAdapter;

/** The event history, panic and alarm jobs of the security screens, from the app's start. */
public class SecurityEventJobsTest extends SecurityJobsBase {

    @Test
    public void historyTabsAndTheNextPages() {
        openHomeSite();
        openDrawerItem(R.string.nav_drawer_items_4);
        screen.waitFor("the first page", () -> listSize(R.id.recycler_view) > 1);
        // The wait needs only more than one row; the exact count then pins the size of the first
        // page as the list shows it.
        assertEquals(101, listSize(R.id.recycler_view));
        selectTab(R.string.troubles);
        // The size bounds plus one trouble text shown and one other text absent show the tab
        // filtered the list rather than just reloading it.
        screen.waitFor("the troubles", () -> listSize(R.id.recycler_view) > 1 && listSize(R.id.recycler_view) < 30
                && screen.shows("AC power loss") && !screen.shows("Remote login"));
        selectTab(R.string.alarms);
        screen.waitFor("the alarms", () -> listSize(R.id.recycler_view) > 1 && listSize(R.id.recycler_view) < 15
                && screen.shows("Burglary alarm - Kitchen window") && !screen.shows("AC power loss"));
        selectTab(R.string.all_events);
        // Going back to all events must give the full first page of 101 again.
        screen.waitFor("all events", () -> listSize(R.id.recycler_view) == 101);

        tapLastRow(R.id.recycler_view);
        // The next page adds 65 rows, 101 + 65 = 166.
        screen.waitFor("the next page", () -> listSize(R.id.recycler_view) == 166);
        // no more on the server: the last row offers nothing, and a tap on it brings nothing
        RecyclerView list = screen.view(R.id.recycler_view);
        screen.waitFor("the last row", () -> lastRowShows(list, false));
        tapLastRow(R.id.recycler_view);
        // isLoading turning false shows the request for the empty page has ended; the count below
        // confirms it added no rows.
        screen.waitFor("the empty page handled", () -> !((RecyclerViewEndlessStickyHeadersAdapter<?, ?, ?, ?>) list.getAdapter()).isLoading());
        assertEquals(166, listSize(R.id.recycler_view));
    }

    @Test
    public void anEventsVideoReportsToTheMonitoringStationAndAnOldEventHasExpired() {
        openHomeSite();
        openDrawerItem(R.string.nav_drawer_items_4);
        screen.waitFor("the history", () -> listSize(R.id.recycler_view) == 101);
        selectTab(R.string.alarms);
        screen.waitFor("the alarms", () -> screen.shows("Burglary alarm - Kitchen window"));
        tapRow(R.id.recycler_view, "Burglary alarm - Kitchen window");
        // The first tap on an event asks for the storage permission, granted through the shadow
        // before the pictures open.
        screen.waitFor("the storage permission request", () -> shadowOf(screen.current()).getLastRequestedPermission() != null);
        grantLastRequestedPermission();
        screen.waitFor("the event's pictures", () -> screen.visibleFragment(R.id.frame_container) instanceof CameraFragment
                && screen.view(R.id.msdButton) != null && screen.view(R.id.msdButton).getVisibility() == View.VISIBLE);
        screen.click(R.id.msdButton);
        screen.waitFor("the report question", () -> screen.shows(app.getString(R.string.report_to_ms_alert_text, "Burglary alarm - Kitchen window")));
        screen.click(R.id.alertPositiveButton);
        screen.waitFor("the report done", () -> screen.shows(app.getString(R.string.event_reported, "Burglary alarm - Kitchen window"))
                && state.reportedAlarms(HOME).size() == 1);
        screen.click(R.id.alertPositiveButton);

        pressBack();
        // The title check shows the drawer item's title is back along with the history.
        screen.waitFor("the history again", () -> screen.visibleFragment(R.id.frame_container) instanceof HistoryFragment
                && listSize(R.id.recycler_view) > 1 && screen.current().getTitle().toString().equals(app.getString(R.string.nav_drawer_items_4)));
        selectTab(R.string.alarms);
        tapRow(R.id.recycler_view, "Burglary alarm - Living room");
        // This older event leads straight to the report question and gets the expired answer, and
        // the report count stays at 1.
        screen.waitFor("the report question", () -> screen.shows(app.getString(R.string.report_to_ms_alert_text, "Burglary alarm - Living room")));
        screen.click(R.id.alertPositiveButton);
        screen.waitFor("the expired answer", () -> screen.shows(app.getString(R.string.ms_event_expired_error)));
        assertEquals(1, state.reportedAlarms(HOME).size());
    }

    @Test
    public void panicHeldThreeSecondsSendsNowOrAfterTheDelayWhichCanBeCancelled() {
        openHomeSite();
        screen.waitFor("the panic button", () -> screen.current().findViewById(R.id.menuItemPanic) != null);
        View panic = screen.current().findViewById(R.id.menuItemPanic);
        // Moves the clock a little so the button is settled before the first touch.
        advance(100);

        // let go before the countdown ends: nothing is sent
        touch(panic, MotionEvent.ACTION_DOWN);
        // The countdown shows 3 as soon as the finger is down.
        assertTrue(screen.shows("3"));
        touch(panic, MotionEvent.ACTION_UP);
        // 6000 ms covers the countdown and more, yet with the finger lifted early the countdown
        // layout is gone and no report exists.
        advance(6000);
        assertEquals(View.GONE, screen.current().findViewById(R.id.panicCountDownLayout).getVisibility());
        assertEquals(null, state.lastPanicReport(HOME));

        holdPanic(panic);
        screen.click(R.id.buttonSendNow);
        screen.waitFor("the panic sent", () -> state.lastPanicReport(HOME) != null && state.lastPanicReport(HOME).optBoolean("sent"));
        // Send now gives a report with no delay.
        assertEquals(0, state.lastPanicReport(HOME).optInt("delaySeconds"));

        holdPanic(panic);
        assertTrue(screen.shows(app.getString(R.string.Send_in_60_seconds, "60")));
        screen.click(R.id.buttonSendDelay);
        // The delayed send is recorded at once with its 60 seconds but not yet sent, while the
        // timer is shown.
        screen.waitFor("the delayed panic and its timer", () -> state.lastPanicReport(HOME).optInt("delaySeconds") == 60
                && screen.current().findViewById(R.id.panicDelayTimer).getVisibility() == View.VISIBLE);
        assertEquals(false, state.lastPanicReport(HOME).optBoolean("sent"));
        // a touch on the panic button now cancels it
        touch(panic, MotionEvent.ACTION_DOWN);
        touch(panic, MotionEvent.ACTION_UP);
        screen.waitFor("the panic cancelled", () -> state.lastPanicReport(HOME).optBoolean("cancelled")
                && screen.current().findViewById(R.id.panicDelayTimer).getVisibility() == View.GONE);
    }

    @Test
    public void anAlarmCoversTheScreenAndTheUserDisarmsFromUnderIt() {
        openHomeSite();
        // The alarm is raised on the backend side, and the app must notice it by itself.
        state.setAlarm(HOME, 1);
        screen.waitFor("the alarm overlay", () -> screen.view(R.id.surfingAlarmLayout).getVisibility() == View.VISIBLE
                && ((TextView) screen.view(R.id.textViewEventAndTimeMain)).getText().toString().contains("alarm"));
        assertEquals(app.getString(R.string.report_to_ms), ((TextView) screen.view(R.id.policeButtonAlarm)).getText().toString());
        screen.click(R.id.policeButtonAlarm);
        // The event name is the text before the first comma; for "Burglary alarm - Kitchen window,
        // 10:00" it is "Burglary alarm - Kitchen window".
        String alarm = ((TextView) screen.view(R.id.textViewEventAndTimeMain)).getText().toString().split(",")[0];
        screen.waitFor("the report question", () -> screen.shows(app.getString(R.string.report_to_ms_alert_text, alarm)));
        screen.click(R.id.alertPositiveButton);
        screen.waitFor("the alarm reported", () -> state.reportedAlarms(HOME).size() == 1
                && screen.shows(app.getString(R.string.event_reported, alarm)));
        screen.click(R.id.alertPositiveButton);

        // The arrow opens the controls under the overlay; the disarm must clear the backend alarm,
        // hide the overlay and show House as disarmed.
        screen.click(R.id.imageButtonAlarmArrow);
        screen.click(R.id.imageDisarmed);
        screen.waitFor("the alarm over", () -> !state.inAlarm(HOME)
                && screen.view(R.id.surfingAlarmLayout).getVisibility() == View.GONE
                && row("House").contains(app.getString(R.string.disarmed)));
    }

    /** Holds the panic button through its three-second countdown, then lets go. */
    private void holdPanic(View panic) {
        touch(panic, MotionEvent.ACTION_DOWN);
        // 3200 ms passes the three-second countdown by 200 ms, so the panic dialog can open while
        // the button is still held.
        advance(3200);
        screen.waitFor("the panic dialog", () -> screen.view(R.id.buttonSendNow) != null);
        touch(panic, MotionEvent.ACTION_UP);
    }
}
