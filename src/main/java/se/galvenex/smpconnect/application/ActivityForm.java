/*
 * Turns raw form strings into an ActivityDraft, or throws ActivityException with a player-facing
 * message and a code for the first invalid field. Fields are checked in order: raw length, title
 * and description through Rules.text, category, capacity, then an optional scheduled time.
 */
package se.galvenex.smpconnect.application;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Optional;

import se.galvenex.smpconnect.domain.ActivityDraft;
import se.galvenex.smpconnect.domain.ActivityException;
import se.galvenex.smpconnect.domain.Category;
import se.galvenex.smpconnect.domain.Rules;

/** Validates and normalizes activity form input. */
public final class ActivityForm {
    private ActivityForm() {}

    public static ActivityDraft parse(
            String title, String description, String category,
            String capacity, String scheduled, int maximum) {
        // A coarse cap applied before normalization, looser than the 48 and 240 limits that
        // follow. For example, a 200-character title fails here with INVALID_TEXT.
        if ((title != null && title.length() > 192)
            || (description != null && description.length() > 1_024))
            throw new ActivityException(ActivityException.Code.INVALID_TEXT, "Input is too long.");
        String normalizedTitle = Rules.text(title, 3, 48);
        String normalizedDescription = Rules.text(description, 0, 240);
        Category parsed = Category.parse(category);
        // At most two characters, so "100" fails before parsing; values such as "-1" parse and are
        // then range-checked by Rules.capacity against maximum.
        if (capacity == null || capacity.length() > 2)
            throw new ActivityException(ActivityException.Code.INVALID_CAPACITY, "Choose a participant capacity.");
        int size;
        try { size = Integer.parseInt(capacity); }
        catch (NumberFormatException failure) {
            throw new ActivityException(ActivityException.Code.INVALID_CAPACITY, "Choose a participant capacity.");
        }
        Rules.capacity(size, maximum);

        Optional<Instant> start = Optional.empty();
        // A null or blank time means the activity is unscheduled.
        if (scheduled != null && !scheduled.isBlank()) {
            if (scheduled.length() > 40)
                throw new ActivityException(
                    ActivityException.Code.INVALID_TIME,
                    "Use an ISO UTC time such as 2026-11-20T19:00:00Z.");
            // Surrounding whitespace is stripped, the text is parsed as an ISO instant, and the
            // result must then pass Rules.persistable.
            try { start = Optional.of(Rules.persistable(Instant.parse(scheduled.strip()))); }
            catch (DateTimeParseException failure) {
                throw new ActivityException(
                    ActivityException.Code.INVALID_TIME,
                    "Use an ISO UTC time such as 2026-11-20T19:00:00Z, or leave it blank.");
            }
        }
        // The category is stored by its enum name, and the final field is always empty for a new
        // form.
        return new ActivityDraft(
            normalizedTitle, normalizedDescription, parsed.name(), size, start, Optional.empty());
    }
}
