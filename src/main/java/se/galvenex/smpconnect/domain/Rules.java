/*
 * Validation helpers that throw ActivityException with a specific Code. text also returns the
 * normalized string; Activity uses text, capacity and times, and Participant uses persistable.
 */
package se.galvenex.smpconnect.domain;

import java.text.Normalizer;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

public final class Rules {
    private Rules() {}

    /**
     * Bounds are counted in code points after stripping and NFC, so a character made of two chars
     * counts once, and "  ab  " has 2, which fails a minimum of 3.
     */
    public static String text(String value, int minimum, int maximum) {
        if (value == null) throw new ActivityException(ActivityException.Code.INVALID_TEXT, "Text cannot be null.");
        // Reject unpaired surrogates before normalization.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isHighSurrogate(c)) {
                // The pre-increment consumes the low surrogate so the loop skips it; a high
                // surrogate as the last char fails.
                if (++i >= value.length() || !Character.isLowSurrogate(value.charAt(i))) {
                    throw new ActivityException(ActivityException.Code.INVALID_TEXT, "Unpaired Unicode surrogate.");
                }
            } else if (Character.isLowSurrogate(c)) {
                throw new ActivityException(ActivityException.Code.INVALID_TEXT, "Unpaired Unicode surrogate.");
            }
        }
        var normalized = Normalizer.normalize(value.strip(), Normalizer.Form.NFC);
        int count = normalized.codePointCount(0, normalized.length());
        // Rejects ISO control characters such as tab and newline, and the bidirectional embedding
        // and override range U+202A..U+202E and isolate range U+2066..U+2069.
        if (count < minimum || count > maximum || normalized.codePoints().anyMatch(c -> Character.isISOControl(c)
                || c >= 0x202A && c <= 0x202E || c >= 0x2066 && c <= 0x2069)) {
            throw new ActivityException(ActivityException.Code.INVALID_TEXT,
                    "Text must contain " + minimum + ".." + maximum + " Unicode code points, without controls or bidirectional overrides.");
        }
        return normalized;
    }

    public static void capacity(int value, int configuredMaximum) {
        // Both the fixed range 2..12 and the configured maximum apply, and the message shows the
        // configured maximum as the upper bound.
        if (value < 2 || value > 12 || value > configuredMaximum) {
            throw new ActivityException(ActivityException.Code.INVALID_CAPACITY,
                    "Capacity must be 2.." + configuredMaximum + ".");
        }
    }

    public static Instant persistable(Instant instant) {
        if (instant == null) throw new ActivityException(ActivityException.Code.INVALID_TIME, "Timestamp is required.");
        try {
            // Called only for its ArithmeticException when the instant does not fit in epoch
            // milliseconds.
            instant.toEpochMilli();
            // Rejects sub-millisecond parts, so 1.0005 seconds fails while 1.001 seconds passes.
            if (!instant.equals(instant.truncatedTo(ChronoUnit.MILLIS))) {
                throw new ActivityException(ActivityException.Code.INVALID_TIME, "Timestamps must have millisecond precision.");
            }
            return instant;
        } catch (ArithmeticException exception) {
            throw new ActivityException(ActivityException.Code.INVALID_TIME, "Timestamp is outside SQLite millisecond range.");
        }
    }

    public static void times(Instant created, Optional<Instant> scheduled, Instant expires, Instant updated) {
        persistable(created);
        persistable(expires);
        persistable(updated);
        // Expiry must be strictly after creation, while the update time may equal creation.
        if (!expires.isAfter(created) || updated.isBefore(created)) {
            throw new ActivityException(ActivityException.Code.INVALID_TIME,
                    "Expiry must follow creation; update cannot precede creation.");
        }
        scheduled.ifPresent(start -> {
            persistable(start);
            // The start may equal creation but must be strictly before expiry.
            if (start.isBefore(created) || !start.isBefore(expires)) {
                throw new ActivityException(ActivityException.Code.INVALID_TIME,
                        "Scheduled start must be at/after creation and before expiry.");
            }
        });
    }
}
