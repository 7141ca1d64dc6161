/*
 * Runs ActivityService over a real SQLite file with a hand-set clock, so cooldowns, expiry and
 * ordering follow times the test moves forward. The settings here allow 2 active activities per
 * creator, expiry after one hour, and capacity 3. The tests cover creation limits, membership and
 * status changes with their notifications, paging that keeps its snapshot, expiry, and refusal of
 * a database that has tables but no version.
 */
package se.galvenex.smpconnect.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sqlite.JDBC;

import se.galvenex.smpconnect.application.ActivityPage;
import se.galvenex.smpconnect.application.ActivityService;
import se.galvenex.smpconnect.domain.Activity;
import se.galvenex.smpconnect.domain.ActivityDraft;
import se.galvenex.smpconnect.domain.ActivityException;
import se.galvenex.smpconnect.domain.ActivityException.Code;
import se.galvenex.smpconnect.domain.ActivitySettings;
import se.galvenex.smpconnect.domain.ActivityStatus;
import se.galvenex.smpconnect.domain.Actor;
import se.galvenex.smpconnect.domain.Notification;

class ActivityStoreRulesTest {
    @TempDir Path folder;
    /**
     * Not final, because tests advance it. The clock below returns whatever it holds at each call.
     */
    private Instant now = Instant.parse("2026-12-01T12:00:00Z");
    private final Clock clock = new Clock() {
        @Override public java.time.ZoneId getZone() { return ZoneOffset.UTC; }
        // The zone argument is ignored and the same clock is returned, so a zone change has no
        // effect on instant.
        @Override public Clock withZone(java.time.ZoneId zone) { return this; }
        @Override public Instant instant() { return now; }
    };
    private final Actor alice = new Actor(UUID.randomUUID(), false), bob = new Actor(UUID.randomUUID(), false), carol = new Actor(UUID.randomUUID(), false);

    private ActivityService service() {
        return new ActivityService(new SqliteActivityStore(folder.resolve("activities.sqlite")), new ActivitySettings(2, Duration.ofHours(1), 3, false), clock);
    }

    /**
     * Builds a minimal draft with an empty description, the OTHER category and both optionals
     * empty.
     */
    private static ActivityDraft draft(String title, int capacity) { return new ActivityDraft(title, "", "OTHER", capacity, Optional.empty(), Optional.empty()); }

    /**
     * Returns the ActivityException code thrown by the action. The test fails if nothing or
     * another type is thrown.
     */
    private static Code code(Runnable action) { return assertThrows(ActivityException.class, action::run).code(); }

    @Test
    void limitsCooldownCapacityAndMembershipRules() {
        try (ActivityService service = service()) {
            Activity first = service.createPlayer(alice, draft("First", 2));
            // A second createPlayer at the same instant is rate limited. Thirty seconds later it
            // passes, so the cooldown is at most 30 s.
            assertEquals(Code.RATE_LIMITED, code(() -> service.createPlayer(alice, draft("Second", 2))));
            now = now.plusSeconds(30);
            service.createPlayer(alice, draft("Second", 2));
            now = now.plusSeconds(30);
            // Two activities are already active, which reaches the limit of 2, so a third is
            // refused even though the cooldown has passed.
            assertEquals(Code.ACTIVE_LIMIT, code(() -> service.createPlayer(alice, draft("Third", 2))));
            // Capacity 4 is above the configured 3, and the plain create path refuses it too.
            assertEquals(Code.INVALID_CAPACITY, code(() -> service.create(bob, draft("Too big", 4))));
            service.joinPlayer(first.id(), bob);
            // Capacity 2 is filled by alice as creator plus bob, so carol is refused.
            assertEquals(Code.FULL, code(() -> service.joinPlayer(first.id(), carol)));
            assertEquals(Code.ALREADY_JOINED, code(() -> service.join(first.id(), bob)));
            assertEquals(Code.CREATOR_CANNOT_LEAVE, code(() -> service.leave(first.id(), alice)));
            // seen is the snapshot handed to edit as the version the editor last saw.
            Activity seen = service.find(first.id()).orElseThrow();
            assertEquals(Code.FORBIDDEN, code(() -> service.edit(first.id(), bob, draft("Bob's now", 2), seen)));
            now = now.plusSeconds(5);
            service.leavePlayer(first.id(), bob);
            // Bob leaving changed the activity after seen was taken, so alice's edit from that
            // snapshot is refused.
            assertEquals(Code.STALE_VIEW, code(() -> service.edit(first.id(), alice, draft("Renamed", 2), seen)));
            service.start(first.id(), alice);
            // Starting moves the activity out of OPEN, so a second start is an invalid transition
            // and joining fails with NOT_OPEN.
            assertEquals(Code.INVALID_TRANSITION, code(() -> service.start(first.id(), alice)));
            assertEquals(Code.NOT_OPEN, code(() -> service.join(first.id(), carol)));
            List<Notification> inbox = service.inbox(alice.playerId(), -1, 0).notifications();
            // Alice's inbox lists newest first: STARTED, then LEFT, then JOINED, with bob recorded
            // as the actor of the join.
            assertEquals(List.of(Notification.Kind.STARTED, Notification.Kind.LEFT, Notification.Kind.JOINED), inbox.stream().map(Notification::kind).toList());
            assertEquals(Optional.of(bob.playerId()), inbox.get(2).actor());
        }
    }

    @Test
    void pagesKeepTheirSnapshotAndExpiryNotifiesMembers() {
        try (ActivityService service = service()) {
            // The activities are created 1 ms apart and each has a different creator, so creation
            // times differ and no per-creator limit is hit.
            for (int i = 0; i < 22; i++) {
                service.create(new Actor(UUID.randomUUID(), false), draft("Activity " + i, 2));
                now = now.plusMillis(1);
            }
            ActivityPage first = service.page(ActivityPage.Query.first(ActivityPage.Scope.BROWSE, Optional.empty()), alice.playerId());
            // The first BROWSE page holds 21 of the 22, which leaves Activity 0, the oldest, for
            // the next page.
            assertEquals(21, first.activities().size());
            // An activity created between pages must not appear on the second page, which
            // continues from the first page's cursor.
            service.create(alice, draft("Newer", 2));
            ActivityPage second = service.page(first.next().orElseThrow(), alice.playerId());
            assertEquals(List.of("Activity 0"), second.activities().stream().map(Activity::title).toList());
            assertTrue(second.next().isEmpty());
            // The first entry of the newest-first page is Activity 21.
            Activity joined = service.find(first.activities().getFirst().id()).orElseThrow();
            service.join(joined.id(), bob);
            // Two hours later, past the one-hour expiry, all 23 open activities expire, including
            // Newer, and bob is notified as a member.
            now = now.plus(Duration.ofHours(2));
            assertEquals(23, service.expireEligible());
            assertEquals(ActivityStatus.EXPIRED, service.find(joined.id()).orElseThrow().status());
            assertEquals(Notification.Kind.EXPIRED, service.inbox(bob.playerId(), -1, 0).notifications().getFirst().kind());
            assertEquals(0, service.openCount());
        }
    }

    @Test
    void anUnversionedDatabaseWithTablesIsNeverMigrated() throws Exception {
        Path file = folder.resolve("foreign.sqlite");
        // Creates a table with the SQLite driver directly, giving a database that has tables but
        // no version.
        try (var connection = new JDBC().connect("jdbc:sqlite:" + file, new Properties()); var statement = connection.createStatement()) {
            statement.execute("CREATE TABLE notes (text TEXT)");
        }
        // Opening that database fails with STORAGE instead of adding the store's own tables to it.
        assertEquals(Code.STORAGE, code(() -> new SqliteActivityStore(file)));
        // A new file opens normally and reports a non-empty runtime description.
        assertFalse(new SqliteActivityStore(folder.resolve("fresh.sqlite")).runtimeDescription().isEmpty());
    }
}
