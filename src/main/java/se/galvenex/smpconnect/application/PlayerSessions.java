/*
 * Keeps one in-memory session per connected player, holding a random connection epoch, view and
 * request counters, a click timestamp and an action lock. open and request issue Tickets, and
 * current accepts a ticket only while its epoch, view and request all still match, so each newer
 * ticket makes the older ones stale. begin takes the lock for a current ticket, and finish
 * releases it only for the same epoch and operation. After shutdown, connect is ignored and every
 * lookup through session throws STOPPING.
 */
package se.galvenex.smpconnect.application;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import se.galvenex.smpconnect.domain.ActivityException;

/** Plugin-instance-local connection, action-lock, and latest-view registry. */
public final class PlayerSessions {
    /**
     * One issued request: the player, the connection epoch, and the view and request numbers it
     * was issued at.
     */
    public record Ticket(UUID player, UUID session, long view, long request) {}
    /** Active request plus the operation allowed to release the player's lock. */
    public record Mutation(Ticket ticket, UUID operation) {}

    // A fresh epoch per connection tells apart successive sessions of the same player.
    private static final class Session {
        final UUID epoch = UUID.randomUUID();
        /**
         * request is raised by open, request and closeView, so only the most recent ticket matches
         * it; lastClick is in nanoseconds and means something only once clicked is true.
         */
        long view, request, lastClick;
        boolean clicked;
        /**
         * Operation id of the held action lock, or null when no action is running.
         */
        UUID mutation;
    }

    private final Map<UUID, Session> players = new HashMap<>();
    /**
     * Cleared once by shutdown and never set again, so connect, connected and current stop working
     * for good.
     */
    private boolean active = true;

    /**
     * Replacing the entry gives a reconnecting player a new epoch, so their older tickets no
     * longer match and any lock they held is dropped.
     */
    public void connect(UUID player) { if (active) players.put(player, new Session()); }
    public void disconnect(UUID player) { players.remove(player); }
    public boolean connected(UUID player) { return active && players.containsKey(player); }

    /**
     * Starts a new view, for example view 2 and request 5 give ticket (3, 6), after which every
     * earlier ticket is stale.
     */
    public Ticket open(UUID player) {
        var state = session(player);
        state.view++;
        state.request++;
        return new Ticket(player, state.epoch, state.view, state.request);
    }

    /**
     * Keeps the view but raises request, so the ticket passed in stops being current.
     */
    public Ticket request(Ticket view) {
        if (!current(view)) throw new ActivityException(ActivityException.Code.STALE_VIEW, "This view is no longer current.");
        var state = session(view.player());
        state.request++;
        return new Ticket(view.player(), state.epoch, state.view, state.request);
    }

    public boolean current(Ticket ticket) {
        var state = players.get(ticket.player());
        return active && state != null && state.epoch.equals(ticket.session())
                && state.view == ticket.view() && state.request == ticket.request();
    }

    /**
     * Matches on epoch and view but not request, so a ticket from any request in this view can
     * close it; a ticket that does not match is ignored.
     */
    public void closeView(Ticket ticket) {
        var state = players.get(ticket.player());
        // Allow an in-flight request to finish, but invalidate this view now.
        if (active && state != null && state.epoch.equals(ticket.session()) && state.view == ticket.view()) {
            state.view++;
            state.request++;
        }
    }

    /**
     * Rejects a click less than 300 ms after the last accepted one, for example 1_200_000_000
     * after 1_000_000_000; rejected clicks leave lastClick unchanged, and the first click always
     * passes.
     */
    public boolean click(UUID player, long nowNanos) {
        var state = session(player);
        if (state.clicked && nowNanos - state.lastClick < 300_000_000L) return false;
        state.clicked = true;
        state.lastClick = nowNanos;
        return true;
    }

    public boolean busy(UUID player) { return session(player).mutation != null; }

    public Mutation begin(Ticket ticket) {
        if (!current(ticket)) throw new ActivityException(ActivityException.Code.STALE_VIEW, "This view is no longer current.");
        var state = session(ticket.player());
        // The staleness check runs first, so a stale ticket reports STALE_VIEW even while the
        // player is busy.
        if (state.mutation != null) throw new ActivityException(ActivityException.Code.BUSY, "Your previous action is still running.");
        state.mutation = UUID.randomUUID();
        return new Mutation(ticket, state.mutation);
    }

    public boolean finish(Mutation mutation) {
        Ticket ticket = mutation.ticket();
        var state = players.get(ticket.player());
        // Only the connection epoch and operation which acquired the lock may
        // release it. This makes stale callbacks ineffective.
        if (!active || state == null || !state.epoch.equals(ticket.session())
                || !mutation.operation().equals(state.mutation)) return false;
        state.mutation = null;
        // After the release, reports whether no open, request or closeView has happened since the
        // ticket was issued.
        return current(ticket);
    }

    public void shutdown() { active = false; players.clear(); }
    public int size() { return players.size(); }

    /**
     * Throws STOPPING when the player is unknown or after shutdown; open, request, click, busy and
     * begin all fail this way.
     */
    private Session session(UUID player) {
        if (!connected(player)) throw new ActivityException(ActivityException.Code.STOPPING, "Your connection is no longer active.");
        return players.get(player);
    }
}
