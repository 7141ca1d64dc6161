package se.galvenex.smpconnect.paper;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerCustomClickEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;

import net.kyori.adventure.key.Key;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

import se.galvenex.smpconnect.application.ActivityEngine;
import se.galvenex.smpconnect.application.ActivityForm;
import se.galvenex.smpconnect.application.ActivityPage;
import se.galvenex.smpconnect.application.InboxPage;
import se.galvenex.smpconnect.application.PlayerActions;
import se.galvenex.smpconnect.application.PlayerSessions;
import se.galvenex.smpconnect.domain.Activity;
import se.galvenex.smpconnect.domain.ActivityDraft;
import se.galvenex.smpconnect.domain.ActivityException;
import se.galvenex.smpconnect.domain.ActivitySettings;
import se.galvenex.smpconnect.domain.ActivityStatus;
import se.galvenex.smpconnect.domain.Category;
import se.galvenex.smpconnect.domain.Notification;

/**
 * Serves /connect: chest menus for the lists, details and inbox, and the create/edit dialog. Every read and write runs
 * through PlayerActions on the engine's worker, and results come back only through the main-thread dispatcher.
 */
public final class ConnectController implements Listener, CommandExecutor {
    /**
     * These two keys are the only dialog answers onCustomClick handles; any other identifier is
     * left alone and leaves the stored form in place.
     */
    private static final Key SUBMIT = Key.key("smpconnect", "form/submit");
    private static final Key CANCEL = Key.key("smpconnect", "form/cancel");

    /** Loads and shows a screen under a request ticket; what it loads is shown only while that ticket is current. */
    private interface Screen { void show(Player player, PlayerSessions.Ticket ticket); }
    /** The dialog's own ticket, the activity as the player saw it when editing, and the screen behind the form. */
    private record Form(PlayerSessions.Ticket ticket, Optional<Activity> editing, Screen back) {}
    /**
     * The page and the unread count are loaded together in one worker call, so the inbox button's
     * count matches the moment the list was read.
     */
    private record Listing(ActivityPage page, int unread) {}

    private final JavaPlugin plugin;
    private final ActivityEngine engine;
    private final ActivitySettings settings;
    private final Executor mainThread;
    private final PlayerSessions sessions = new PlayerSessions();
    /**
     * Holds at most one open dialog per player. An entry is removed when it is answered, on quit
     * and on shutdown.
     */
    private final Map<UUID, Form> forms = new HashMap<>();
    // The click being handled: its request ticket and kind. Menu actions run on the main thread right after they are set.
    private PlayerSessions.Ticket clicked;
    private ClickType click = ClickType.LEFT;

    public ConnectController(JavaPlugin plugin, ActivityEngine engine, ActivitySettings settings, Executor mainThread) {
        this.plugin = plugin; this.engine = engine; this.settings = settings; this.mainThread = mainThread;
    }

    /**
     * Players already online never fire a join event, so they are connected here; otherwise their
     * first /connect would find no session.
     */
    public void start() { for (Player player : plugin.getServer().getOnlinePlayers()) sessions.connect(player.getUniqueId()); }

    public void shutdown() {
        sessions.shutdown();
        forms.clear();
        // Each open SMPConnect menu is closed so that none stays open after the controller stops.
        for (Player player : plugin.getServer().getOnlinePlayers())
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof ConnectMenu) player.closeInventory();
    }

    @EventHandler public void onJoin(PlayerJoinEvent event) { sessions.connect(event.getPlayer().getUniqueId()); }

    @EventHandler public void onQuit(PlayerQuitEvent event) {
        sessions.disconnect(event.getPlayer().getUniqueId());
        // The form is dropped on quit, so a dialog answer that arrives after a rejoin finds no
        // form and does nothing.
        forms.remove(event.getPlayer().getUniqueId());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendPlainMessage("/connect opens a menu, so it is for players.");
            return true;
        }
        // Each /connect opens a fresh ticket, which makes any menu or form shown before it stale.
        // A refusal is sent as its message, and true is still returned so Bukkit prints no usage
        // text.
        try { list(first(ActivityPage.Scope.BROWSE, Optional.empty())).show(player, sessions.open(player.getUniqueId())); }
        catch (ActivityException refused) { player.sendPlainMessage(refused.getMessage()); }
        return true;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof ConnectMenu menu)) return;
        // Cancelled first, so no click in an SMPConnect menu, in either inventory, moves an item.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // The raw slot is negative for clicks outside the window and at least the top size for the
        // player's own inventory. Such clicks stay cancelled but run nothing.
        if (!(event.getWhoClicked() instanceof Player player) || slot < 0 || slot >= event.getInventory().getSize()) return;
        Consumer<Player> action = menu.action(slot);
        // A slot without an action, such as the "No activities here" barrier, does nothing and is
        // not passed to sessions.click.
        if (action == null) return;
        try {
            // A click that sessions.click turns down is dropped without a message. A stale menu
            // ticket throws, and only its message is shown.
            if (!sessions.click(player.getUniqueId(), System.nanoTime())) return;
            clicked = sessions.request(menu.ticket);
        } catch (ActivityException stale) {
            player.sendPlainMessage(stale.getMessage());
            return;
        }
        // Both fields are read synchronously by on(...) and by the inbox buttons inside
        // action.accept. They hold only for this call and are overwritten by the next click.
        click = event.getClick();
        action.accept(player);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) { if (event.getInventory().getHolder() instanceof ConnectMenu) event.setCancelled(true); }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // After its view is closed, a click on this menu's ticket is refused as "no longer
        // current".
        if (event.getInventory().getHolder() instanceof ConnectMenu menu) sessions.closeView(menu.ticket);
    }

    @EventHandler
    public void onCustomClick(PlayerCustomClickEvent event) {
        boolean submit = event.getIdentifier().equals(SUBMIT);
        if (!submit && !event.getIdentifier().equals(CANCEL)) return;
        // Only a game-phase connection has a Player to answer for.
        if (!(event.getCommonConnection() instanceof PlayerGameConnection connection)) return;
        Player player = connection.getPlayer();
        // A form answers only for its own view: one from an earlier connection, or replaced by a newer screen, does nothing.
        Form form = forms.remove(player.getUniqueId());
        if (form == null || !sessions.current(form.ticket())) return;
        PlayerSessions.Ticket ticket = sessions.request(form.ticket());
        DialogResponseView response = event.getDialogResponseView();
        // Cancel, or a submit without a response, goes back to where the form was opened without
        // saving anything.
        if (!submit || response == null) {
            origin(form).show(player, ticket);
            return;
        }
        ActivityDialogs.Values values = new ActivityDialogs.Values(text(response, "title"), text(response, "description"),
            text(response, "category"), text(response, "capacity"), text(response, "scheduled"));
        ActivityDraft draft;
        try {
            draft = ActivityForm.parse(values.title(), values.description(), values.category(), values.capacity(), values.scheduled(), settings.maxCapacity());
        } catch (ActivityException invalid) {
            player.sendPlainMessage(invalid.getMessage());
            // The form is reopened with exactly what was typed, so a single bad field does not
            // clear the others.
            showForm(player, values, form.editing(), form.back());
            return;
        }
        // A parsed draft only goes to review. Nothing is stored until Save is clicked there.
        showReview(player, draft, form);
    }

    /**
     * A missing field reads as empty, so ActivityForm.parse rejects it as invalid input instead of
     * receiving null.
     */
    private static String text(DialogResponseView response, String key) { return Objects.requireNonNullElse(response.getText(key), ""); }

    private Screen list(ActivityPage.Query query) {
        return (player, ticket) -> run(player, ticket, false, actions -> new Listing(actions.page(query), actions.unreadCount()), this::showList, null);
    }

    private void showList(Player player, Listing listing) {
        ActivityPage page = listing.page();
        ActivityPage.Query query = page.current();
        Optional<Category> category = query.category();
        // A first page is loaded afresh when returned to; later pages keep their snapshot and cursor.
        Screen here = list(query.before().isEmpty() ? first(query.scope(), category) : query);
        ConnectMenu menu = menu(player, scope(query.scope()) + category.map(value -> " · " + ActivityDialogs.label(value.name())).orElse(""));
        List<Activity> activities = page.activities();
        for (int i = 0; i < activities.size(); i++) {
            Activity activity = activities.get(i);
            List<String> lore = new ArrayList<>(List.of("Category: " + ActivityDialogs.label(activity.category().name()),
                "Status: " + ActivityDialogs.label(activity.status().name()), "Participants: " + participants(activity)));
            activity.scheduledStart().ifPresent(start -> lore.add("Starts: " + start));
            menu.button(slot(i), Material.PAPER, activity.title(), lore, on(details(activity.id(), here)));
        }
        if (activities.isEmpty()) menu.button(22, Material.BARRIER, "No activities here", List.of(), null);
        for (ActivityPage.Scope scope : ActivityPage.Scope.values()) {
            // ACTIVE is shown only to administrators. Scope buttons sit at 45 + ordinal: BROWSE
            // 45, CREATED 46, JOINED 47, ACTIVE 48. A fifth scope would land on the category
            // hopper at 49.
            if (scope == ActivityPage.Scope.ACTIVE && !access(player).administrator()) continue;
            menu.button(45 + scope.ordinal(), scope == query.scope() ? Material.BOOK : Material.COMPASS, scope(scope), List.of(), on(list(first(scope, category))));
        }
        Category[] all = Category.values();
        // The filter cycles All → first category → … → last category → All. Each step reloads the
        // first page of the current scope.
        Optional<Category> next = category.isEmpty() ? Optional.of(all[0])
            : category.get().ordinal() + 1 < all.length ? Optional.of(all[category.get().ordinal() + 1]) : Optional.empty();
        menu.button(49, Material.HOPPER, "Category: " + category.map(value -> ActivityDialogs.label(value.name())).orElse("All"),
            List.of("Click for " + next.map(value -> ActivityDialogs.label(value.name())).orElse("all categories") + "."), on(list(first(query.scope(), next))));
        // This button appears only on a later page, where the query carries a cursor.
        if (query.before().isPresent()) menu.button(50, Material.ARROW, "First page", List.of(), on(list(first(query.scope(), category))));
        page.next().ifPresent(more -> menu.button(51, Material.ARROW, "Next page", List.of(), on(list(more))));
        menu.button(52, Material.BELL, "Inbox (" + listing.unread() + " unread)", List.of("Your notifications."), on(inbox(-1, 0)));
        menu.button(53, Material.EMERALD, "Create activity", List.of("Post a new activity."),
            on((target, ticket) -> showForm(target, ActivityDialogs.Values.empty(), Optional.empty(), here)));
        player.openInventory(menu.getInventory());
    }

    private Screen details(UUID id, Screen back) {
        return (player, ticket) -> run(player, ticket, false, actions -> actions.details(id), (target, activity) -> showDetails(target, activity, back), null);
    }

    private void showDetails(Player player, Activity activity, Screen back) {
        UUID id = activity.id();
        ActivityStatus status = activity.status();
        boolean member = activity.contains(player.getUniqueId());
        // The creator and administrators manage an activity; other players only join or leave.
        boolean manager = activity.creatorId().equals(player.getUniqueId()) || access(player).administrator();
        ConnectMenu menu = menu(player, "Activity");
        List<String> lore = new ArrayList<>();
        if (!activity.description().isEmpty()) lore.add(activity.description());
        lore.addAll(List.of("Category: " + ActivityDialogs.label(activity.category().name()), "Status: " + ActivityDialogs.label(status.name()),
            "Participants: " + participants(activity), "Creator: " + name(activity.creatorId()),
            "Starts: " + activity.scheduledStart().map(Object::toString).orElse("not scheduled"), "Expires: " + activity.expiresAt()));
        menu.button(13, Material.BOOK, activity.title(), lore, null);
        if (status == ActivityStatus.OPEN && !member) menu.button(29, Material.LIME_DYE, "Join", List.of("Take part in this activity."), on(change(id, back, actions -> actions.join(id))));
        if (member && !status.terminal()) menu.button(30, Material.RED_DYE, "Leave", List.of("Stop taking part."), on(change(id, back, actions -> actions.leave(id))));
        if (manager && status == ActivityStatus.OPEN) menu.button(31, Material.CLOCK, "Start", List.of("Mark it in progress."), on(change(id, back, actions -> actions.start(id))));
        if (manager && status == ActivityStatus.IN_PROGRESS) menu.button(32, Material.EMERALD, "Complete", List.of("Mark it completed."), on(change(id, back, actions -> actions.complete(id))));
        if (manager && !status.terminal()) menu.button(33, Material.BARRIER, "Cancel", List.of("Call it off for everyone."), on(change(id, back, actions -> actions.cancel(id))));
        if (manager && status == ActivityStatus.OPEN) menu.button(34, Material.WRITABLE_BOOK, "Edit", List.of("Change its details."),
            on((target, ticket) -> showForm(target, ActivityDialogs.Values.from(activity), Optional.of(activity), back)));
        menu.button(49, Material.ARROW, "Back", List.of(), on(back));
        player.openInventory(menu.getInventory());
    }

    /** A membership or lifecycle change; the details show its result, or reload as stored when it is refused. */
    private Screen change(UUID id, Screen back, Function<PlayerActions, Activity> work) {
        // On refusal the fallback reloads the details as stored, so the menu never shows a change
        // that did not happen.
        return (player, ticket) -> run(player, ticket, true, work, (target, activity) -> showDetails(target, activity, back), details(id, back));
    }

    private Screen inbox(long snapshot, long before) {
        return (player, ticket) -> run(player, ticket, false, actions -> actions.inbox(snapshot, before), this::showInbox, null);
    }

    private void showInbox(Player player, InboxPage page) {
        ConnectMenu menu = menu(player, "Inbox");
        Screen here = inbox(page.snapshot(), page.before());
        List<Notification> notices = page.notifications();
        for (int i = 0; i < notices.size(); i++) {
            Notification notice = notices.get(i);
            List<String> lore = new ArrayList<>();
            notice.actor().ifPresent(actor -> lore.add("By " + name(actor)));
            lore.addAll(List.of("At " + notice.createdAt(), notice.unread() ? "Unread" : "Read", "Left-click: mark read · Right-click: dismiss"));
            long id = notice.id();
            menu.button(slot(i), notice.unread() ? Material.WRITABLE_BOOK : Material.PAPER,
                (notice.unread() ? "● " : "") + ActivityDialogs.label(notice.kind().name()) + " · " + notice.title(), lore, on((target, ticket) -> {
                    // The click kind is read now, while onClick's field still holds this click.
                    // The work itself runs later on the worker.
                    boolean dismiss = click.isRightClick();
                    run(target, ticket, true, actions -> {
                        if (dismiss) actions.dismiss(id); else actions.markRead(id);
                        // The same snapshot and cursor are reloaded after the change, so the page
                        // does not shift under the player.
                        return actions.inbox(page.snapshot(), page.before());
                    }, this::showInbox, here);
                }));
        }
        if (notices.isEmpty()) menu.button(22, Material.BARRIER, "No notifications", List.of(), null);
        if (page.hasNext()) menu.button(51, Material.ARROW, "Next page", List.of(), on(inbox(page.snapshot(), page.nextBefore())));
        menu.button(49, Material.ARROW, "Back to the menu", List.of(), on(list(first(ActivityPage.Scope.BROWSE, Optional.empty()))));
        player.openInventory(menu.getInventory());
    }

    private void showForm(Player player, ActivityDialogs.Values values, Optional<Activity> editing, Screen back) {
        // Each dialog takes a new ticket, which replaces any earlier form. An answer to an older
        // dialog then fails the current-ticket check.
        forms.put(player.getUniqueId(), new Form(sessions.open(player.getUniqueId()), editing, back));
        player.showDialog(ActivityDialogs.create(values, settings.maxCapacity(), editing.isPresent(), SUBMIT, CANCEL));
    }

    /** Where the form was opened: the edited activity's details, or the list behind a new one. */
    private Screen origin(Form form) { return form.editing().map(activity -> details(activity.id(), form.back())).orElse(form.back()); }

    private void showReview(Player player, ActivityDraft draft, Form form) {
        ConnectMenu menu = menu(player, "Review activity");
        List<String> lore = new ArrayList<>();
        if (!draft.description().isEmpty()) lore.add(draft.description());
        lore.addAll(List.of("Category: " + ActivityDialogs.label(draft.category()), "Participants: up to " + draft.capacity() + " (including you)",
            "Starts: " + draft.scheduledStart().map(Object::toString).orElse("not scheduled")));
        menu.button(13, Material.BOOK, draft.title(), lore, null);
        menu.button(29, Material.EMERALD, "Save", List.of(form.editing().isPresent() ? "Save these changes." : "Post this activity."),
            on((target, ticket) -> run(target, ticket, true, actions -> form.editing().map(seen -> actions.edit(seen, draft)).orElseGet(() -> actions.create(draft)),
                (shown, saved) -> showDetails(shown, saved, form.back()), (again, unused) -> showReview(again, draft, form))));
        menu.button(31, Material.WRITABLE_BOOK, "Back to the form", List.of("Change what you typed."),
            on((target, ticket) -> showForm(target, ActivityDialogs.Values.from(draft), form.editing(), form.back())));
        menu.button(33, Material.BARRIER, "Cancel", List.of("Discard this form. Nothing is saved."), on(origin(form)));
        player.openInventory(menu.getInventory());
    }

    /**
     * Runs one read or write on the engine. A write holds the player's action lock until its result is back. A refusal's
     * message goes to the player as it is; any other failure is logged and the player told that it failed. After a
     * failure the fallback screen, if any, shows what is stored now.
     */
    private <T> void run(Player player, PlayerSessions.Ticket ticket, boolean write, Function<PlayerActions, T> work,
            BiConsumer<Player, T> shown, Screen fallback) {
        PlayerActions.Access access = access(player);
        PlayerSessions.Mutation mutation;
        // A write takes the player's action lock before anything is submitted. If the lock is
        // refused, the work is never queued.
        try { mutation = write ? sessions.begin(ticket) : null; }
        catch (ActivityException refused) {
            player.sendPlainMessage(refused.getMessage());
            return;
        }
        // Permissions are read on the main thread before the hand-off, and the worker only gets
        // the resulting Access value.
        engine.submit(service -> work.apply(new PlayerActions(service, access))).whenComplete((value, failure) -> mainThread.execute(() -> {
            // finish releases the lock even for a stale view; either way only a current ticket's result is shown.
            if (!(mutation == null ? sessions.current(ticket) : sessions.finish(mutation))) return;
            if (failure == null) {
                shown.accept(player, value);
                return;
            }
            // Futures wrap worker exceptions in CompletionException, so it is unwrapped to reach
            // the ActivityException inside.
            Throwable cause = failure instanceof CompletionException && failure.getCause() != null ? failure.getCause() : failure;
            // A STORAGE failure is treated as unexpected: it is logged, and the player gets only a
            // generic message.
            if (cause instanceof ActivityException expected && expected.code() != ActivityException.Code.STORAGE) {
                player.sendPlainMessage(expected.getMessage());
            } else {
                plugin.getLogger().log(Level.SEVERE, "Player action failed; no successful outcome is claimed.", cause);
                player.sendPlainMessage("That action failed.");
            }
            // The fallback runs under the same ticket and is itself a read, so it cannot loop back
            // into another write.
            if (fallback != null) fallback.show(player, ticket);
        }));
    }

    private ConnectMenu menu(Player player, String title) {
        // Every menu takes a new ticket, which turns all earlier menus and forms stale.
        return new ConnectMenu(plugin.getServer(), sessions.open(player.getUniqueId()), "SMPConnect · " + title);
    }

    /**
     * The ticket is read when the button is clicked, not when the menu is built.
     */
    private Consumer<Player> on(Screen screen) { return player -> screen.show(player, clicked); }

    private static PlayerActions.Access access(Player player) {
        return new PlayerActions.Access(player.getUniqueId(), player.hasPermission("smpconnect.use"),
            player.hasPermission("smpconnect.create"), player.hasPermission("smpconnect.admin"));
    }

    private static ActivityPage.Query first(ActivityPage.Scope scope, Optional<Category> category) { return ActivityPage.Query.first(scope, category); }

    private static String scope(ActivityPage.Scope scope) {
        return switch (scope) {
            case BROWSE -> "Browse";
            case CREATED -> "My activities";
            case JOINED -> "Joined";
            case ACTIVE -> "Active";
        };
    }

    /** Three rows of seven, framed inside the chest's top five rows. */
    private static int slot(int index) { return 10 + index / 7 * 9 + index % 7; }

    private static String participants(Activity activity) { return activity.participants().size() + "/" + activity.maxParticipants(); }

    /**
     * The UUID text is shown when the server knows no name for that player.
     */
    private String name(UUID player) { return Objects.requireNonNullElse(plugin.getServer().getOfflinePlayer(player).getName(), player.toString()); }
}
