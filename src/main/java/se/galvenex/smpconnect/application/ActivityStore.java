/*
 * Declares the storage operations ActivityService relies on for activities and notifications;
 * changes to an existing activity are passed to update as a function from the current activity to
 * its replacement.
 */
package se.galvenex.smpconnect.application;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.UnaryOperator;

import se.galvenex.smpconnect.domain.Activity;

/** Persistence port for activities and notifications. */
public interface ActivityStore extends AutoCloseable {
    /**
     * Creation with no cooldown, delegating with Duration.ZERO.
     */
    default void create(Activity activity, int activeLimit, Instant now) { create(activity, activeLimit, now, Duration.ZERO); }
    void create(Activity activity, int activeLimit, Instant now, Duration creationCooldown);
    Activity update(UUID activityId, UnaryOperator<Activity> update);
    Optional<Activity> find(UUID activityId);
    List<Activity> listOpen();
    long openCount();
    List<Activity> listCreated(UUID creatorId);
    List<Activity> listJoined(UUID playerId);
    /**
     * Takes the instant to expire against and returns an int count; ActivityService passes its
     * millisecond-truncated now.
     */
    int expire(Instant now);
    ActivityPage page(ActivityPage.Query query, UUID playerId);
    InboxPage inbox(UUID recipientId, long snapshotId, long beforeId);
    int unreadCount(UUID recipientId);
    boolean markRead(UUID recipientId, long notificationId, Instant readAt);
    boolean dismiss(UUID recipientId, long notificationId);
    @Override void close();
}
