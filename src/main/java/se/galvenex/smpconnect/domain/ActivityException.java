/*
 * Unchecked exception that carries a Code for the failure, covering validation, lookup,
 * permission, state, storage and session conditions, along with a message for the player and,
 * optionally, the underlying cause.
 */
package se.galvenex.smpconnect.domain;

public final class ActivityException extends RuntimeException {
    public enum Code {
        INVALID_TEXT, INVALID_CATEGORY, INVALID_CAPACITY, INVALID_TIME, INVALID_SETTINGS,
        NOT_FOUND, ALREADY_JOINED, NOT_JOINED, FULL, NOT_OPEN, TERMINAL,
        CREATOR_CANNOT_LEAVE, FORBIDDEN, INVALID_TRANSITION, ACTIVE_LIMIT, STORAGE,
        NOT_READY, STOPPING, OVERLOADED, RATE_LIMITED, BUSY, STALE_VIEW
    }

    private final Code code;

    public ActivityException(Code code, String message) {
        super(message);
        this.code = code;
    }

    public ActivityException(Code code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public Code code() { return code; }
}
