/*
 * A stored event of one Kind about an activity for a recipient, with an optional actor; it is
 * unread until readAt is set.
 */
package se.galvenex.smpconnect.domain;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

public record Notification(long id, UUID recipient, UUID activityId, String title, Kind kind,
        Optional<UUID> actor, Instant createdAt, Optional<Instant> readAt) {
    public enum Kind { JOINED, LEFT, STARTED, COMPLETED, CANCELLED, EXPIRED }
    public boolean unread() { return readAt.isEmpty(); }
}
