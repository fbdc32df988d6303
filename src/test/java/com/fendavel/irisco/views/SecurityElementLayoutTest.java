/*
 * Checks SecurityElementLayout, the view of one partition or group's arm state, in two parts.
 * First, the static mapping of partition armed states, group states and whole-system status codes
 * to SecurityElementStatus. Second, the rules for when a new operation may start: an element
 * refuses it while busy, while its exit-delay countdown shows, or when it asks for the status the
 * element already has. A disarmed group accepts arm but not partial or perimeter. Countdowns run
 * on the main looper, which the test advances by hand through Robolectric's shadow.
 */
package com.fendavel.irisco.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.fendavel.irisco.cloud.model.Group;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.views.SecurityElementLayout.SecurityElementStatus;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SecurityElementLayoutTest {

    /**
     * Builds an element named Home with id 1 in the given status. A group gets the extra value 4
     * and a partition gets -1.
     */
    private static SecurityElementLayout element(SecurityElementStatus status, boolean isGroup) {
        Context context = RuntimeEnvironment.getApplication();
        return new SecurityElementLayout(context, "Home", status, 1, isGroup, isGroup ? 4 : -1);
    }

    private static Group group(int state) {
        Group group = new Group();
        group.setState(state);
        return group;
    }

    @Test
    public void mapsPanelStatesToElementStatuses() {
        // Partition armed states, as the arm requests send them.
        assertEquals(SecurityElementStatus.ARMED, SecurityElementLayout.getSecurityElementStatus(3));
        // Armed state 2 maps to partial and 0 to perimeter; 1, and the unlisted -1, map to
        // disarmed.
        assertEquals(SecurityElementStatus.PARTIAL, SecurityElementLayout.getSecurityElementStatus(2));
        assertEquals(SecurityElementStatus.PERIMETER, SecurityElementLayout.getSecurityElementStatus(0));
        assertEquals(SecurityElementStatus.DISARMED, SecurityElementLayout.getSecurityElementStatus(1));
        assertEquals(SecurityElementStatus.DISARMED, SecurityElementLayout.getSecurityElementStatus(-1));

        // Groups: 3 armed, 2 ready, 1 not ready.
        assertEquals(SecurityElementStatus.ARMED, SecurityElementLayout.getSecurityElementStatus(group(3)));
        // A ready group and a not-ready group both show as disarmed.
        assertEquals(SecurityElementStatus.DISARMED, SecurityElementLayout.getSecurityElementStatus(group(2)));
        assertEquals(SecurityElementStatus.DISARMED, SecurityElementLayout.getSecurityElementStatus(group(1)));

        // The whole system; alarm and unknown leave the element where it is.
        assertEquals(SecurityElementStatus.PARTIAL, SecurityElementLayout.getSecurityElementStatus(RGSystem.SystemStatusCode.PARTIAL_ARMED));
        assertEquals(SecurityElementStatus.PERIMETER, SecurityElementLayout.getSecurityElementStatus(RGSystem.SystemStatusCode.PERIMETER_ARM));
        assertEquals(SecurityElementStatus.DISARMED, SecurityElementLayout.getSecurityElementStatus(RGSystem.SystemStatusCode.NOT_READY));
        // Alarm and unknown give null instead of a status.
        assertNull(SecurityElementLayout.getSecurityElementStatus(RGSystem.SystemStatusCode.ALARM));
        assertNull(SecurityElementLayout.getSecurityElementStatus(RGSystem.SystemStatusCode.UNKNOWN));
    }

    @Test
    public void allowsAnOperationOnlyToAnotherStatusWhileIdle() {
        SecurityElementLayout partition = element(SecurityElementStatus.DISARMED, false);
        // An operation to the status the element already has is refused.
        assertFalse(partition.checkIfCanPerformOperation(SecurityElementStatus.DISARMED));
        assertTrue(partition.checkIfCanPerformOperation(SecurityElementStatus.PERIMETER));

        // Busy blocks an arm that is allowed once busy is cleared.
        partition.setBusy(true);
        assertFalse(partition.checkIfCanPerformOperation(SecurityElementStatus.ARMED));
        partition.setBusy(false);
        assertTrue(partition.checkIfCanPerformOperation(SecurityElementStatus.ARMED));

        SecurityElementLayout group = element(SecurityElementStatus.DISARMED, true);
        assertTrue(group.checkIfCanPerformOperation(SecurityElementStatus.ARMED));
        // A group can be armed but neither part-armed nor perimeter-armed.
        assertFalse(group.checkIfCanPerformOperation(SecurityElementStatus.PARTIAL));
        assertFalse(group.checkIfCanPerformOperation(SecurityElementStatus.PERIMETER));
    }

    @Test
    public void anArmWithExitDelayStaysBusyUntilTheCountdownEnds() {
        SecurityElementLayout partition = element(SecurityElementStatus.DISARMED, false);
        // Finishing an arm with a 3-second exit delay sets the status at once and shows the
        // countdown.
        partition.operationForElementDone(SecurityElementStatus.ARMED, 3);

        assertEquals(SecurityElementStatus.ARMED, partition.getStatus());
        assertTrue(partition.isExitDelayVisible());
        // During the countdown even a disarm is refused.
        assertFalse(partition.checkIfCanPerformOperation(SecurityElementStatus.DISARMED));

        // Advancing the main looper by 3 seconds runs the countdown to its end without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertFalse(partition.isExitDelayVisible());
        assertTrue(partition.checkIfCanPerformOperation(SecurityElementStatus.DISARMED));
    }

    @Test
    public void aDisarmAnswerFreesTheElementAtOnce() {
        SecurityElementLayout partition = element(SecurityElementStatus.ARMED, false);
        // These three steps set up a disarm in flight: the action is marked performed, the element
        // is moved to the disarmed position, and busy is set.
        partition.setActionPerformed(true);
        partition.fixElementPositionForStatus(SecurityElementStatus.DISARMED, false);
        partition.setBusy(true);

        // A disarm answer with no exit delay frees the element without any looper time passing.
        partition.operationForElementDone(SecurityElementStatus.DISARMED, 0);

        assertEquals(SecurityElementStatus.DISARMED, partition.getStatus());
        assertFalse(partition.isExitDelayVisible());
        // The element is free at once, so an arm can follow straight away.
        assertTrue(partition.checkIfCanPerformOperation(SecurityElementStatus.ARMED));
    }
}
