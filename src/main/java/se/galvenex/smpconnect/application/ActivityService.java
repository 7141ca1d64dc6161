/*
 * Carries out activity use cases over an ActivityStore: creation, lookups and paging, joining and
 * leaving, editing, status transitions, and notification inbox calls. Most activity operations
 * first call expireEligible, so due activities are expired before the store is read or changed.
 * Changes to an existing activity go through store.update with a function that receives the
 * current activity, runs permission and state checks, and either returns a rebuilt Activity or
 * throws an ActivityException. Player-facing variants add a creation cooldown or an in-memory
 * membership rate limit, and close clears that limit state before closing the store.
 */
package se.galvenex.smpconnect.application;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import se.galvenex.smpconnect.domain.Activity;
import se.galvenex.smpconnect.domain.ActivityDraft;
import se.galvenex.smpconnect.domain.ActivityException;
import se.galvenex.smpconnect.domain.ActivitySettings;
import se.galvenex.smpconnect.domain.ActivityStatus;
import se.galvenex.smpconnect.domain.Actor;
import se.galvenex.smpconnect.domain.Category;
import se.galvenex.smpconnect.domain.Participant;
import se.galvenex.smpconnect.domain.Rules;

/** Authorization-aware application use cases. */
public final class ActivityService implements AutoCloseable {
    private final ActivityStore store;
    private final ActivitySettings settings;
    private final Clock clock;
    /**
     * Maps a player id to the instant of that player's last successful player-facing join or
     * leave; entries five seconds old or older are pruned on each such call.
     */
    private final Map<UUID, Instant> membershipChanges = new HashMap<>();

    public ActivityService(ActivityStore store, ActivitySettings settings, Clock clock) {
        this.store = store;
        this.settings = settings;
        this.clock = clock;
    }

    public ActivitySettings settings() { return settings; }
    /**
     * Every timestamp this class produces comes from here, truncated to milliseconds; for example
     * 10:00:00.123456789 becomes 10:00:00.123.
     */
    private Instant now() { return clock.instant().truncatedTo(ChronoUnit.MILLIS); }

    /**
     * Creation with no cooldown, as used by the console smoke check; the 30-second cooldown is
     * applied only through createPlayer.
     */
    public Activity create(Actor actor, ActivityDraft draft) { return create(actor, draft, Duration.ZERO); }

    /** Player-facing creation with a 30-second creation cooldown. */
    public Activity createPlayer(Actor actor, ActivityDraft draft) { return create(actor, draft, Duration.ofSeconds(30)); }

    private Activity create(Actor actor, ActivityDraft draft, Duration cooldown) {
        // Due activities are expired before anything is read or written.
        expireEligible();
        Instant createdAt = now();
        Instant expiresAt;
        // The default expiry is createdAt plus settings.defaultExpiration(); a runtime failure
        // while reading or computing the expiry, such as an Instant overflow from a very large
        // duration, is rethrown as INVALID_TIME.
        try {
            expiresAt = draft.expiresAt().orElseGet(() -> createdAt.plus(settings.defaultExpiration()));
        } catch (RuntimeException exception) {
            throw new ActivityException(ActivityException.Code.INVALID_TIME, "Invalid expiry range.", exception);
        }
        Rules.capacity(draft.capacity(), settings.maxCapacity());
        // The expiry must be strictly later than creation, so an explicit expiresAt equal to
        // createdAt is rejected just like one in the past.
        if (!expiresAt.isAfter(createdAt)) {
            throw new ActivityException(ActivityException.Code.INVALID_TIME, "Expiry must be in the future.");
        }
        // The new activity starts OPEN with updatedAt equal to createdAt, and its creator is
        // already the only participant, joined at createdAt.
        UUID id = UUID.randomUUID();
        Activity activity = new Activity(id, actor.playerId(), draft.title(), draft.description(), Category.parse(draft.category()),
                draft.capacity(), createdAt, draft.scheduledStart(), expiresAt, ActivityStatus.OPEN, createdAt,
                List.of(new Participant(id, actor.playerId(), createdAt)));
        // The per-player active limit, the creation instant and the cooldown are handed to the
        // store; the activity is returned as built here.
        store.create(activity, settings.maxActivePerPlayer(), createdAt, cooldown);
        return activity;
    }

    public Optional<Activity> find(UUID activityId) { expireEligible(); return store.find(activityId); }
    public List<Activity> listOpen() { expireEligible(); return store.listOpen(); }
    public List<Activity> listCreated(UUID creatorId) { expireEligible(); return store.listCreated(creatorId); }
    public List<Activity> listJoined(UUID playerId) { expireEligible(); return store.listJoined(playerId); }
    /**
     * Goes through find, so expiry runs first, and a missing id becomes NOT_FOUND rather than an
     * empty list.
     */
    public List<Participant> participants(UUID activityId) {
        return find(activityId).orElseThrow(() -> new ActivityException(ActivityException.Code.NOT_FOUND, "Activity not found.")).participants();
    }

    /** Expires activities that are due as of now. */
    public int expireEligible() { return store.expire(now()); }
    public ActivityPage page(ActivityPage.Query query, UUID viewer) { expireEligible(); return store.page(query, viewer); }
    public long openCount() { expireEligible(); return store.openCount(); }

    /** Administrator listing of active activities, or of one creator's activities. */
    public ActivityPage administrativePage(Actor actor, Optional<UUID> creatorId, Optional<UUID> before) {
        // The administrator check comes before expiry or any store access.
        if (!actor.administrator()) throw new ActivityException(ActivityException.Code.FORBIDDEN, "Administrator permission is required.");
        expireEligible();
        // A before id is resolved to its stored createdAt and id, which form the page cursor; an
        // unknown id fails with NOT_FOUND.
        Optional<ActivityPage.Cursor> cursor = before.map(id -> {
            Activity activity = store.find(id).orElseThrow(() -> new ActivityException(ActivityException.Code.NOT_FOUND, "Cursor activity not found."));
            return new ActivityPage.Cursor(activity.createdAt(), activity.id());
        });
        // With a creator, the page is scoped to that creator's activities; otherwise it lists all
        // active ones. Long.MAX_VALUE as the snapshot sets no rowid bound. The viewer falls back to
        // the acting administrator.
        return store.page(new ActivityPage.Query(creatorId.isPresent() ? ActivityPage.Scope.CREATED : ActivityPage.Scope.ACTIVE,
                Optional.empty(), Long.MAX_VALUE, cursor), creatorId.orElse(actor.playerId()));
    }

    /**
     * The inbox and notification methods below call the store directly, without expiring
     * activities first.
     */
    public InboxPage inbox(UUID recipient, long snapshotId, long beforeId) { return store.inbox(recipient, snapshotId, beforeId); }
    public int unreadCount(UUID recipient) { return store.unreadCount(recipient); }

    /** Marks a notification as read. */
    public boolean markRead(UUID recipient, long notificationId) { return store.markRead(recipient, notificationId, now()); }

    public boolean dismiss(UUID recipient, long notificationId) { return store.dismiss(recipient, notificationId); }

    /**
     * Checks run inside the store update in this order: ended or expired (TERMINAL), not OPEN,
     * already a participant, full. The new participant is appended with joinedAt equal to the new
     * updatedAt, and all other fields are copied unchanged.
     */
    public Activity join(UUID activityId, Actor actor) {
        expireEligible();
        return store.update(activityId, activity -> {
            mutable(activity);
            if (activity.status() != ActivityStatus.OPEN) throw new ActivityException(ActivityException.Code.NOT_OPEN, "Activity has started.");
            if (activity.contains(actor.playerId())) throw new ActivityException(ActivityException.Code.ALREADY_JOINED, "Already a participant.");
            if (activity.full()) throw new ActivityException(ActivityException.Code.FULL, "Activity is full.");
            List<Participant> participants = new ArrayList<>(activity.participants());
            Instant updatedAt = updated(activity);
            participants.add(new Participant(activityId, actor.playerId(), updatedAt));
            return copy(activity, activity.status(), updatedAt, participants);
        });
    }

    /** Player-facing join; it also enforces the five-second membership cadence. */
    public Activity joinPlayer(UUID activityId, Actor actor) { return membershipChange(activityId, actor, true); }

    /** Player-facing leave with the same five-second membership cadence. */
    public Activity leavePlayer(UUID activityId, Actor actor) { return membershipChange(activityId, actor, false); }

    /**
     * Rate limit of one change per player per five seconds. Example: a change recorded at 10.000s
     * blocks that player until 15.000s, when plusSeconds(5) is no longer after now and the entry
     * is pruned. While 1024 fresh entries exist, players without an entry get OVERLOADED. The
     * timestamp is stored only after join or leave returns, so a failed attempt does not start the
     * wait.
     */
    private Activity membershipChange(UUID activityId, Actor actor, boolean join) {
        Instant at = now();
        membershipChanges.entrySet().removeIf(entry -> !entry.getValue().plusSeconds(5).isAfter(at));
        if (membershipChanges.containsKey(actor.playerId())) throw new ActivityException(ActivityException.Code.RATE_LIMITED, "Wait 5 seconds between joining or leaving activities.");
        if (membershipChanges.size() >= 1024) throw new ActivityException(ActivityException.Code.OVERLOADED, "Membership actions are busy. Try again shortly.");
        Activity activity = join ? join(activityId, actor) : leave(activityId, actor);
        membershipChanges.put(actor.playerId(), at);
        return activity;
    }

    /**
     * Unlike join, leaving does not require OPEN: any activity that has not ended or expired can
     * be left, except by its creator. The player is removed by filtering on player id.
     */
    public Activity leave(UUID activityId, Actor actor) {
        expireEligible();
        return store.update(activityId, activity -> {
            mutable(activity);
            if (activity.creatorId().equals(actor.playerId())) throw new ActivityException(ActivityException.Code.CREATOR_CANNOT_LEAVE, "The creator must cancel instead of leaving.");
            if (!activity.contains(actor.playerId())) throw new ActivityException(ActivityException.Code.NOT_JOINED, "Not a participant.");
            List<Participant> remaining = activity.participants().stream().filter(p -> !p.playerId().equals(actor.playerId())).toList();
            return copy(activity, activity.status(), updated(activity), remaining);
        });
    }

    /**
     * Edit without the stale-view check, for callers that hold no observed copy.
     */
    public Activity edit(UUID activityId, Actor actor, ActivityDraft draft) { return edit(activityId, actor, draft, Optional.empty()); }

    /** Player-facing edit; the details observed by the player must still be current when saving. */
    public Activity edit(UUID activityId, Actor actor, ActivityDraft draft, Activity expected) {
        return edit(activityId, actor, draft, Optional.of(expected));
    }

    /**
     * Order inside the update: creator-or-administrator check, ended or expired, stale view, OPEN
     * status, capacity rules, participant count, then times. The stale check compares the whole
     * observed Activity with equals. An omitted expiry keeps the current one, which must still be
     * after now; a scheduled start may equal now but not be earlier. Id, creator, createdAt,
     * status and participants are kept, and the rest comes from the draft.
     */
    private Activity edit(UUID activityId, Actor actor, ActivityDraft draft, Optional<Activity> expected) {
        expireEligible();
        return store.update(activityId, activity -> {
            authorize(activity, actor);
            mutable(activity);
            if (expected.isPresent() && !expected.get().equals(activity)) {
                throw new ActivityException(ActivityException.Code.STALE_VIEW, "This activity changed. Reopen its details before editing.");
            }
            if (activity.status() != ActivityStatus.OPEN) throw new ActivityException(ActivityException.Code.NOT_OPEN, "Only open activities can be edited.");
            Rules.capacity(draft.capacity(), settings.maxCapacity());
            // Example: with 3 participants, the creator included, a draft capacity of 2 is
            // rejected and 3 is accepted.
            if (draft.capacity() < activity.participants().size()) {
                throw new ActivityException(ActivityException.Code.INVALID_CAPACITY, "Capacity cannot exclude existing participants.");
            }
            Instant expiresAt = draft.expiresAt().orElse(activity.expiresAt());
            if (!expiresAt.isAfter(now()) || draft.scheduledStart().filter(value -> value.isBefore(now())).isPresent()) {
                throw new ActivityException(ActivityException.Code.INVALID_TIME, "New expiry and scheduled start cannot be in the past.");
            }
            return new Activity(activityId, activity.creatorId(), draft.title(), draft.description(), Category.parse(draft.category()),
                    draft.capacity(), activity.createdAt(), draft.scheduledStart(), expiresAt, activity.status(), updated(activity),
                    activity.participants());
        });
    }

    public Activity start(UUID activityId, Actor actor) { return transition(activityId, actor, ActivityStatus.IN_PROGRESS); }
    public Activity complete(UUID activityId, Actor actor) { return transition(activityId, actor, ActivityStatus.COMPLETED); }
    public Activity cancel(UUID activityId, Actor actor) { return transition(activityId, actor, ActivityStatus.CANCELLED); }

    /**
     * Unlike join, leave and edit, this does not call mutable: ended states are left to
     * canTransitionTo, and an activity at or past its expiry gets INVALID_TRANSITION instead of
     * TERMINAL. Only status and updatedAt change.
     */
    private Activity transition(UUID activityId, Actor actor, ActivityStatus target) {
        expireEligible();
        return store.update(activityId, activity -> {
            authorize(activity, actor);
            if (!activity.status().canTransitionTo(target) || !activity.expiresAt().isAfter(now())) {
                throw new ActivityException(ActivityException.Code.INVALID_TRANSITION, "Cannot transition " + activity.status() + " to " + target + ".");
            }
            return copy(activity, target, updated(activity), activity.participants());
        });
    }

    /**
     * Shared guard for join, leave and edit: a terminal status or an expiry at or before now
     * raises TERMINAL.
     */
    private void mutable(Activity activity) {
        if (activity.status().terminal() || !activity.expiresAt().isAfter(now())) {
            throw new ActivityException(ActivityException.Code.TERMINAL, "Activity has ended or expired.");
        }
    }

    private static void authorize(Activity activity, Actor actor) {
        // Passes for the activity's creator or for any administrator actor.
        if (!activity.creatorId().equals(actor.playerId()) && !actor.administrator()) {
            throw new ActivityException(ActivityException.Code.FORBIDDEN, "Only the creator or an administrator may perform this action.");
        }
    }

    /**
     * Returns the later of now and the stored updatedAt, so updatedAt never moves backwards; with
     * a stored 10:00:05.000 and a clock reading 10:00:04.000, the result stays 10:00:05.000.
     */
    private Instant updated(Activity activity) {
        Instant current = now();
        return current.isAfter(activity.updatedAt()) ? current : activity.updatedAt();
    }

    /**
     * Rebuilds an activity keeping every field except status, updatedAt and participants.
     */
    private static Activity copy(Activity source, ActivityStatus status, Instant updatedAt, List<Participant> participants) {
        return new Activity(source.id(), source.creatorId(), source.title(), source.description(), source.category(), source.maxParticipants(),
                source.createdAt(), source.scheduledStart(), source.expiresAt(), status, updatedAt, participants);
    }

    /**
     * Clears the rate-limit entries before closing the store.
     */
    @Override public void close() { membershipChanges.clear(); store.close(); }
}
