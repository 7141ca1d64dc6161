/*
 * Wraps ActivityService for one player: each call first checks the Access flags, then forwards to
 * the service with the player's id or an Actor built from Access. Creation and edits also pass a
 * length guard, and join and leave use the rate-limited player variants. Creator, status and time
 * rules stay in the service.
 */
package se.galvenex.smpconnect.application;

import java.util.UUID;

import se.galvenex.smpconnect.domain.Activity;
import se.galvenex.smpconnect.domain.ActivityDraft;
import se.galvenex.smpconnect.domain.ActivityException;
import se.galvenex.smpconnect.domain.Actor;

/**
 * Player-facing use cases. Every operation checks the player's access before delegating to the service.
 */
public final class PlayerActions {
    /**
     * Permission flags for one player; requireCreate also demands use permission, so the create
     * flag alone is not enough.
     */
    public record Access(UUID player, boolean use, boolean create, boolean administrator) {
        public void requireUse() { if (!use) throw new ActivityException(ActivityException.Code.FORBIDDEN, "You do not have permission to use SMPConnect."); }
        public void requireCreate() { requireUse(); if (!create) throw new ActivityException(ActivityException.Code.FORBIDDEN, "You do not have permission to create activities."); }
        /**
         * Package-private: turns the player id and administrator flag into the Actor the service
         * authorizes against.
         */
        Actor actor() { return new Actor(player, administrator); }
    }

    private final ActivityService service;
    private final Access access;

    public PlayerActions(ActivityService service, Access access) { this.service = service; this.access = access; }

    public ActivityPage page(ActivityPage.Query query) {
        access.requireUse();
        // The ACTIVE scope, which lists all active activities, is open only to administrators.
        if (query.scope() == ActivityPage.Scope.ACTIVE && !access.administrator()) {
            throw new ActivityException(ActivityException.Code.FORBIDDEN, "Administrator permission is required.");
        }
        return service.page(query, access.player());
    }

    public Activity details(UUID id) {
        access.requireUse();
        return service.find(id).orElseThrow(() -> new ActivityException(ActivityException.Code.NOT_FOUND, "This activity is no longer available."));
    }

    public Activity create(ActivityDraft draft) {
        access.requireCreate();
        boundedInput(draft);
        return service.createPlayer(access.actor(), draft);
    }

    /**
     * The expected activity supplies both the id and the observed copy the service compares
     * against before saving.
     */
    public Activity edit(Activity expected, ActivityDraft draft) {
        access.requireUse();
        boundedInput(draft);
        return service.edit(expected.id(), access.actor(), draft, expected);
    }

    /** Coarse length guard: oversized text fields are rejected before they reach the service. */
    private static void boundedInput(ActivityDraft draft) {
        // A null title or description passes this guard.
        if ((draft.title() != null && draft.title().length() > 192) || (draft.description() != null && draft.description().length() > 1024)) {
            throw new ActivityException(ActivityException.Code.INVALID_TEXT, "Input is too long. Use a title of 3–48 and description of at most 240 characters.");
        }
    }
    /**
     * Join and leave go through the five-second rate-limited service methods.
     */
    public Activity join(UUID id) { access.requireUse(); return service.joinPlayer(id, access.actor()); }
    public Activity leave(UUID id) { access.requireUse(); return service.leavePlayer(id, access.actor()); }
    /**
     * Only use permission is checked here; the creator-or-administrator rule is enforced by the
     * service.
     */
    public Activity start(UUID id) { access.requireUse(); return service.start(id, access.actor()); }
    public Activity complete(UUID id) { access.requireUse(); return service.complete(id, access.actor()); }
    public Activity cancel(UUID id) { access.requireUse(); return service.cancel(id, access.actor()); }

    public InboxPage inbox(long snapshot, long before) { access.requireUse(); return service.inbox(access.player(), snapshot, before); }
    public int unreadCount() { access.requireUse(); return service.unreadCount(access.player()); }

    public void markRead(long notificationId) {
        access.requireUse();
        // A false result from the service is reported as NOT_FOUND.
        if (!service.markRead(access.player(), notificationId)) {
            throw new ActivityException(ActivityException.Code.NOT_FOUND, "This notification is no longer available.");
        }
    }

    public void dismiss(long notificationId) {
        access.requireUse();
        if (!service.dismiss(access.player(), notificationId)) {
            throw new ActivityException(ActivityException.Code.NOT_FOUND, "This notification is no longer available.");
        }
    }
}
