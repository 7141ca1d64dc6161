/*
 * A player's membership in an activity; joinedAt must pass Rules.persistable.
 */
package se.galvenex.smpconnect.domain;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public record Participant(UUID activityId, UUID playerId, Instant joinedAt) {
    public Participant { Objects.requireNonNull(activityId); Objects.requireNonNull(playerId); Rules.persistable(joinedAt); }
}
