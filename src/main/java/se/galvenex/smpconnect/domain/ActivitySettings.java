/*
 * Validated configuration whose constructor rejects an active limit outside 1..100, a default
 * expiration that is null or outside 1 to 8760 hours, or a capacity outside 2..12, all with one
 * INVALID_SETTINGS message.
 */
package se.galvenex.smpconnect.domain;

import java.time.Duration;

public record ActivitySettings(int maxActivePerPlayer, Duration defaultExpiration, int maxCapacity, boolean diagnosticLogging) {
    public ActivitySettings {
        if (maxActivePerPlayer < 1 || maxActivePerPlayer > 100 || defaultExpiration == null
                || defaultExpiration.compareTo(Duration.ofHours(1)) < 0
                || defaultExpiration.compareTo(Duration.ofHours(8_760)) > 0
                || maxCapacity < 2 || maxCapacity > 12) {
            throw new ActivityException(ActivityException.Code.INVALID_SETTINGS,
                    "max-active-per-player: 1..100; default-expiration-hours: 1..8760; max-participant-capacity: 2..12.");
        }
    }
}
