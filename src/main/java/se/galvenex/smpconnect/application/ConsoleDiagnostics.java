/*
 * Turns console arguments into a Request and runs it against an ActivityService as a fixed
 * administrator actor. parse comes first: it checks the operation word and the argument count for
 * each operation, and rejects partial UUIDs by throwing IllegalArgumentException with the USAGE
 * text. execute then maps each operation to service calls and returns the lines to report, sending
 * an audit line only after a successful cancel.
 */
package se.galvenex.smpconnect.application;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import se.galvenex.smpconnect.domain.Activity;
import se.galvenex.smpconnect.domain.ActivityDraft;
import se.galvenex.smpconnect.domain.ActivityException;
import se.galvenex.smpconnect.domain.ActivityStatus;
import se.galvenex.smpconnect.domain.Actor;
import se.galvenex.smpconnect.domain.Participant;

/** Parses and executes console-only diagnostics/recovery. */
public final class ConsoleDiagnostics {
    /**
     * Every parse error carries this text, either alone or after a UUID hint.
     */
    public static final String USAGE = "smpconnect status|smoke|list [before-id]|creator <player-uuid> [before-id]|inspect <activity-id>|cancel <activity-id>";

    public enum Operation { STATUS, SMOKE, LIST, CREATOR, INSPECT, CANCEL }
    public record Request(Operation operation, Optional<UUID> target, Optional<UUID> before) { }

    /**
     * A name-based UUID from a fixed string, so the console acts with the same player id on every
     * run, with administrator set.
     */
    private static final Actor CONSOLE = new Actor(UUID.nameUUIDFromBytes("SMPConnect:console".getBytes(StandardCharsets.UTF_8)), true);
    private ConsoleDiagnostics() { }

    /** Strict grammar: commands are case-insensitive, UUIDs must be complete, and extras are rejected. */
    public static Request parse(String[] args) {
        // At most three arguments: the operation word plus up to two UUIDs.
        if (args.length == 0 || args.length > 3) throw new IllegalArgumentException(USAGE);
        Operation operation;
        // Upper-casing with Locale.ROOT keeps matching independent of the default locale; an
        // unknown word is reported as USAGE instead of the enum's own message.
        try { operation = Operation.valueOf(args[0].toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException invalid) { throw new IllegalArgumentException(USAGE); }
        return switch (operation) {
            case STATUS, SMOKE -> {
                if (args.length != 1) throw new IllegalArgumentException(USAGE);
                yield new Request(operation, Optional.empty(), Optional.empty());
            }
            case LIST -> {
                // list takes only an optional before-id.
                if (args.length > 2) throw new IllegalArgumentException(USAGE);
                yield new Request(operation, Optional.empty(), args.length == 2 ? Optional.of(uuid(args[1])) : Optional.empty());
            }
            case CREATOR -> {
                // creator needs the player UUID and may add a before-id as a third argument.
                if (args.length < 2) throw new IllegalArgumentException(USAGE);
                yield new Request(operation, Optional.of(uuid(args[1])),
                        args.length == 3 ? Optional.of(uuid(args[2])) : Optional.empty());
            }
            case INSPECT, CANCEL -> {
                if (args.length != 2) throw new IllegalArgumentException(USAGE);
                yield new Request(operation, Optional.of(uuid(args[1])), Optional.empty());
            }
        };
    }

    private static UUID uuid(String value) {
        try {
            UUID id = UUID.fromString(value);
            // UUID.fromString accepts shortened groups such as 1-2-3-4-5, which print back as
            // 00000001-0002-0003-0004-000000000005; the round-trip comparison rejects those while
            // still allowing upper case.
            if (!id.toString().equalsIgnoreCase(value)) throw new IllegalArgumentException();
            return id;
        } catch (IllegalArgumentException invalid) { throw new IllegalArgumentException("Use a complete UUID. " + USAGE); }
    }

    /** Executes an operation and returns the lines to report. */
    public static List<String> execute(ActivityService service, Request request, Consumer<String> audit) {
        return switch (request.operation()) {
            case STATUS -> List.of("SMPConnect READY; open activities=" + service.openCount());
            case SMOKE -> {
                // Uses create, without the player cooldown, on a capacity-2 draft with default
                // expiry, then drives it through start and complete and reads it back; the
                // completed activity stays stored under the console actor.
                Activity smoke = service.create(CONSOLE, new ActivityDraft("M1 smoke check", "Administrative engine verification.", "OTHER", 2, Optional.empty(), Optional.empty()));
                service.start(smoke.id(), CONSOLE);
                service.complete(smoke.id(), CONSOLE);
                if (service.find(smoke.id()).orElseThrow().status() != ActivityStatus.COMPLETED) throw new IllegalStateException("Smoke activity did not persist.");
                yield List.of("SMPConnect smoke PASS; persisted completed activity=" + smoke.id());
            }
            case LIST, CREATOR -> {
                // The creator id scopes the page only for creator; list passes no creator and gets
                // the active listing.
                ActivityPage page = service.administrativePage(CONSOLE, request.operation() == Operation.CREATOR ? request.target() : Optional.empty(), request.before());
                ArrayList<String> lines = new ArrayList<>();
                lines.add(request.operation() == Operation.CREATOR
                        ? "Recent activities by creator=" + request.target().orElseThrow() : "Active activities (OPEN and IN_PROGRESS):");
                for (Activity activity : page.activities()) lines.add(summary(activity));
                if (page.activities().isEmpty()) lines.add("No matching activities.");
                // The suggested follow-up command uses the last shown id as the before-id, which
                // administrativePage resolves back into a cursor.
                if (page.next().isPresent()) {
                    lines.add("Next: smpconnect " + (request.operation() == Operation.CREATOR ? "creator " + request.target().orElseThrow() : "list")
                            + " " + page.activities().getLast().id());
                }
                yield List.copyOf(lines);
            }
            case INSPECT -> {
                // Looked up through the service, so due activities are expired before the details
                // are shown.
                Activity activity = service.find(request.target().orElseThrow()).orElseThrow(() -> new ActivityException(ActivityException.Code.NOT_FOUND, "Activity not found."));
                ArrayList<String> lines = new ArrayList<>();
                lines.add(summary(activity));
                lines.add("Title: " + activity.title());
                lines.add("Description: " + activity.description());
                lines.add("Scheduled=" + activity.scheduledStart().map(Object::toString).orElse("none")
                        + "; expires=" + activity.expiresAt() + "; updated=" + activity.updatedAt());
                for (Participant participant : activity.participants()) {
                    lines.add("Participant=" + participant.playerId() + "; joined=" + participant.joinedAt()
                            + (participant.playerId().equals(activity.creatorId()) ? "; creator" : ""));
                }
                yield List.copyOf(lines);
            }
            case CANCEL -> {
                // The audit line is sent only after cancel returns; a failed cancel throws before
                // anything is audited.
                Activity cancelled = service.cancel(request.target().orElseThrow(), CONSOLE);
                audit.accept("Admin CANCEL; actor=CONSOLE; activity=" + cancelled.id()
                        + "; creator=" + cancelled.creatorId() + "; status=" + cancelled.status());
                yield List.of("Cancelled activity=" + cancelled.id() + ". History is retained; participant updates are durable.");
            }
        };
    }

    /**
     * One line per activity, with participants shown as current/maximum, for example
     * participants=1/2 right after creation with capacity 2.
     */
    private static String summary(Activity activity) {
        return "Activity=" + activity.id() + "; status=" + activity.status()
                + "; participants=" + activity.participants().size() + "/" + activity.maxParticipants()
                + "; creator=" + activity.creatorId() + "; created=" + activity.createdAt();
    }
}
