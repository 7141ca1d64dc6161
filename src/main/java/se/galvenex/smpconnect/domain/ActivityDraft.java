/*
 * Raw form input before validation, with category still a string; only the two optional times are
 * required to be non-null.
 */
package se.galvenex.smpconnect.domain;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

public record ActivityDraft(String title, String description, String category, int capacity,
        Optional<Instant> scheduledStart, Optional<Instant> expiresAt) {
    public ActivityDraft {
        Objects.requireNonNull(scheduledStart);
        Objects.requireNonNull(expiresAt);
    }
}
