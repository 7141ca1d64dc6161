package se.galvenex.smpconnect.application;

import java.util.List;

import se.galvenex.smpconnect.domain.Notification;

/** Cursor-ordered inbox slice; the cursor is a notification id. */
public record InboxPage(List<Notification> notifications, long snapshot, long before, boolean hasNext) {
    /**
     * The defensive copy keeps the page immutable, and it fails on null elements.
     */
    public InboxPage { notifications = List.copyOf(notifications); }
    /**
     * Throws on an empty page. Call it only when hasNext is true.
     */
    public long nextBefore() { return notifications.getLast().id(); }
}
