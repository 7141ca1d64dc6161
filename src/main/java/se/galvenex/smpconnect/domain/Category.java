/*
 * Fixed set of activity categories, with parsing of user input.
 */
package se.galvenex.smpconnect.domain;

import java.util.Locale;

public enum Category {
    ADVENTURE, BUILDING, MINING, FARMING, OTHER;

    public static Category parse(String value) {
        // The 32-character limit applies before stripping, so padding counts; null, overlong and
        // unknown names all end in INVALID_CATEGORY.
        if (value != null && value.length() <= 32) {
            try {
                // Case and surrounding whitespace are ignored, so " mining " gives MINING.
                return valueOf(value.strip().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
            }
        }
        throw new ActivityException(ActivityException.Code.INVALID_CATEGORY,
                "Choose ADVENTURE, BUILDING, MINING, FARMING or OTHER.");
    }
}
