/*
 * Immutable activity whose constructor normalizes the title (3..48 code points) and description
 * (0..240), checks capacity and timestamps through Rules, and copies the participant list. Each
 * participant must belong to this activity, appear once, and have joined between createdAt and
 * updatedAt. The creator must be a member, and membership must not exceed maxParticipants.
 */
package se.galvenex.smpconnect.domain;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record Activity(UUID id, UUID creatorId, String title, String description, Category category,
        int maxParticipants, Instant createdAt, Optional<Instant> scheduledStart, Instant expiresAt,
        ActivityStatus status, Instant updatedAt, List<Participant> participants) {
    public Activity {
        Objects.requireNonNull(id); Objects.requireNonNull(creatorId); Objects.requireNonNull(category);
        Objects.requireNonNull(status); Objects.requireNonNull(scheduledStart);
        title = Rules.text(title, 3, 48); description = Rules.text(description, 0, 240);
        // Capacity is checked here only against the fixed range 2..12.
        Rules.capacity(maxParticipants, 12); Rules.times(createdAt, scheduledStart, expiresAt, updatedAt);
        // Yields an unmodifiable list and throws NullPointerException on a null list or a null
        // element.
        participants = List.copyOf(participants);

        HashSet<UUID> players = new HashSet<>();
        for (var member : participants) {
            // add returns false for a repeated player id, so the set also detects duplicates.
            if (!member.activityId().equals(id) || !players.add(member.playerId())
                    || member.joinedAt().isBefore(createdAt) || member.joinedAt().isAfter(updatedAt)) {
                throw new IllegalArgumentException("Invalid or duplicate activity participant.");
            }
        }
        if (!players.contains(creatorId) || players.size() > maxParticipants) {
            throw new IllegalArgumentException("Creator membership and capacity must be preserved.");
        }
    }
    /**
     * Uses equality because the constructor already keeps the size at or below maxParticipants.
     */
    public boolean full() { return participants.size() == maxParticipants; }
    public boolean contains(UUID player) { return participants.stream().anyMatch(p -> p.playerId().equals(player)); }
}
