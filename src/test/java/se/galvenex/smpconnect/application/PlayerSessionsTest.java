/*
 * Unit-checks PlayerSessions in memory: per-player connection, which ticket is current, one
 * in-flight mutation, and click throttling. A ticket stops being current after a newer open, a
 * request made from it, closing its view, or a reconnect. A mutation from begin blocks further
 * begins, and finishing a superseded one returns false without releasing a newer one. Click times
 * are given in nanoseconds.
 */
package se.galvenex.smpconnect.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import se.galvenex.smpconnect.domain.ActivityException;
import se.galvenex.smpconnect.domain.ActivityException.Code;

class PlayerSessionsTest {
    private final PlayerSessions sessions = new PlayerSessions();
    private final UUID player = UUID.randomUUID();

    @Test
    void ticketsGoStaleOnANewerViewARequestAClosedViewOrAReconnect() {
        sessions.connect(player);
        PlayerSessions.Ticket view = sessions.open(player);
        // Making a request from a view replaces it. The view ticket is no longer current and
        // cannot request again.
        PlayerSessions.Ticket request = sessions.request(view);
        assertFalse(sessions.current(view));
        assertEquals(Code.STALE_VIEW, assertThrows(ActivityException.class, () -> sessions.request(view)).code());
        // Closing the view also makes the request ticket issued from it stale.
        sessions.closeView(view);
        assertFalse(sessions.current(request));
        PlayerSessions.Ticket newer = sessions.open(player);
        // Closing an older view after a newer open leaves the newer ticket current.
        sessions.closeView(view);
        assertTrue(sessions.current(newer));
        // Connecting again while already connected invalidates earlier tickets.
        sessions.connect(player);
        assertFalse(sessions.current(newer));
        sessions.disconnect(player);
        assertEquals(Code.STOPPING, assertThrows(ActivityException.class, () -> sessions.open(player)).code());
    }

    @Test
    void oneWriteAtATimeReleasedOnlyByItsOwnFinish() {
        sessions.connect(player);
        PlayerSessions.Ticket ticket = sessions.open(player);
        PlayerSessions.Mutation write = sessions.begin(ticket);
        assertEquals(Code.BUSY, assertThrows(ActivityException.class, () -> sessions.begin(ticket)).code());
        // finish returns true when it releases the write it began.
        assertTrue(sessions.finish(write));
        assertFalse(sessions.busy(player));
        PlayerSessions.Mutation superseded = sessions.begin(ticket);
        // After a newer open, finishing the old mutation returns false, and the player is not
        // busy.
        sessions.open(player);
        assertFalse(sessions.finish(superseded));
        assertFalse(sessions.busy(player));
        PlayerSessions.Mutation earlier = sessions.begin(sessions.open(player));
        // Reconnecting and beginning another write means the earlier mutation's finish must not
        // release it: finish returns false and the player stays busy.
        sessions.connect(player);
        sessions.begin(sessions.open(player));
        assertFalse(sessions.finish(earlier));
        assertTrue(sessions.busy(player));
    }

    @Test
    void clicksWithin300MillisecondsAreRefusedAndShutdownEndsEverySession() {
        sessions.connect(player);
        // The second click at 1_299_999_999 ns is 299.999999 ms after the accepted one, so it is
        // refused. 1_300_000_000 is exactly 300 ms after it and is accepted, which shows the
        // refused click did not restart the window.
        assertTrue(sessions.click(player, 1_000_000_000L));
        assertFalse(sessions.click(player, 1_299_999_999L));
        assertTrue(sessions.click(player, 1_300_000_000L));
        // After shutdown, connect no longer registers the player.
        sessions.shutdown();
        sessions.connect(player);
        assertFalse(sessions.connected(player));
    }
}
