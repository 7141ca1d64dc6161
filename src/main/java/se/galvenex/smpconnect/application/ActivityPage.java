/*
 * One page of activities, the query that produced it and, when more remain, the query for the
 * following page. Pages step backwards through a (createdAt, id) cursor, and a snapshot of -1
 * marks a first page that has no cursor.
 */
package se.galvenex.smpconnect.application;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import se.galvenex.smpconnect.domain.Activity;
import se.galvenex.smpconnect.domain.Category;

public record ActivityPage(
        List<Activity> activities, Query current, Optional<Query> next) {
    public static final int SIZE = 21;

    public enum Scope { BROWSE, CREATED, JOINED, ACTIVE }

    public record Cursor(Instant createdAt, UUID id) {}

    public record Query(Scope scope, Optional<Category> category,
            long snapshot, Optional<Cursor> before) {
        public Query {
            Objects.requireNonNull(scope);
            Objects.requireNonNull(category);
            Objects.requireNonNull(before);
            // -1 is allowed only without a cursor: snapshot -1 with a cursor fails, while snapshot
            // 0 with a cursor passes.
            if (snapshot < -1 || (before.isPresent() && snapshot < 0))
                throw new IllegalArgumentException("Invalid page cursor.");
        }

        public static Query first(Scope scope, Optional<Category> category) {
            return new Query(scope, category, -1, Optional.empty());
        }
    }

    /**
     * Copies the list so later changes to the caller's list do not affect the page; List.copyOf
     * also throws on null elements.
     */
    public ActivityPage { activities = List.copyOf(activities); }
}
