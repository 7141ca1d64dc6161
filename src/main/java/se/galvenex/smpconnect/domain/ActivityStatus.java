/*
 * Activity lifecycle in which OPEN goes to IN_PROGRESS, either of those may be CANCELLED or
 * EXPIRED, and IN_PROGRESS may become COMPLETED.
 */
package se.galvenex.smpconnect.domain;

public enum ActivityStatus {
    OPEN, IN_PROGRESS, COMPLETED, CANCELLED, EXPIRED;

    public boolean terminal() {
        return this == COMPLETED || this == CANCELLED || this == EXPIRED;
    }

    public boolean canTransitionTo(ActivityStatus next) {
        return switch (this) {
            case OPEN -> next == IN_PROGRESS || next == CANCELLED || next == EXPIRED;
            case IN_PROGRESS -> next == COMPLETED || next == CANCELLED || next == EXPIRED;
            // Terminal states reject every target, including themselves.
            default -> false;
        };
    }
}
