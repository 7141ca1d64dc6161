// Stand-in for a player on the Paper server (Paper is served by no registry here): a chest menu, a dialog shown over
// it, and what the player sees printed as "[name] ...".
package standin;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.ConfirmationType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class StandInPlayer implements Player, PlayerGameConnection {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    final boolean op;
    final Set<String> withheld;
    /** The player's own inventory stands at the top of the view while no menu is open. */
    private final Inventory own;
    private Inventory open;
    private BuiltDialog dialog;

    StandInPlayer(StandInServer server, String name, UUID id, boolean op, Set<String> withheld) {
        this.server = server; this.name = name; this.id = id; this.op = op; this.withheld = Set.copyOf(withheld);
        own = server.createInventory(null, 5, Component.text("Crafting"));
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public Player getPlayer() { return this; }
    @Override public boolean hasPermission(String permission) { return server.permitted(this, permission); }
    @Override public void sendMessage(Component message) { server.out.println("[" + name + "] " + StandInServer.plain(message)); }

    @Override public InventoryView openInventory(Inventory inventory) {
        close();
        closeDialog();
        open = inventory;
        StringBuilder shown = new StringBuilder("[" + name + "] menu: " + StandInServer.plain(((StandInServer.Chest) inventory).title()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            var meta = item.getItemMeta();
            shown.append("\n  ").append(slot).append(' ').append(item.getType()).append(' ').append(StandInServer.plain(meta.displayName()));
            for (Component line : meta.lore()) shown.append(" | ").append(StandInServer.plain(line));
        }
        server.out.println(shown);
        return getOpenInventory();
    }

    @Override public void closeInventory() { if (close()) server.out.println("[" + name + "] menu closed"); }

    private boolean close() {
        if (open == null) return false;
        Inventory closed = open;
        open = null;
        server.callEvent(new InventoryCloseEvent(closed, this));
        return true;
    }

    @Override public InventoryView getOpenInventory() {
        Inventory top = open != null ? open : own;
        return () -> top;
    }

    /** A click in the open menu; the returned event tells whether the item would have moved. */
    public InventoryClickEvent click(int slot, ClickType type) {
        if (open == null || dialog != null) { server.out.println("[server] " + name + " has no menu in front."); return null; }
        InventoryClickEvent click = new InventoryClickEvent(open, this, slot, type);
        server.callEvent(click);
        // Only a message is printed: unlike Paper, no item actually moves, whatever the click
        // type.
        if (!click.isCancelled()) server.out.println("[server] The click was not cancelled; the item in slot " + slot + " moves.");
        return click;
    }

    /** A dialog covers the open menu, which is in front again once the dialog closes; the server is not told of either. */
    @Override public void showDialog(DialogLike shown) {
        dialog = (BuiltDialog) shown;
        StringBuilder text = new StringBuilder("[" + name + "] dialog: " + StandInServer.plain(dialog.base().title()));
        for (DialogInput input : dialog.base().inputs()) {
            text.append("\n  ").append(input.key()).append(" \"").append(StandInServer.plain(input.label())).append("\" = ").append(initial(input));
            if (input instanceof SingleOptionDialogInput options)
                text.append(options.entries().stream().map(SingleOptionDialogInput.OptionEntry::id).collect(Collectors.joining("|", " (", ")")));
        }
        List<ActionButton> buttons = buttons();
        for (int i = 0; i < buttons.size(); i++)
            text.append("\n  [").append(i + 1).append("] ").append(StandInServer.plain(buttons.get(i).label())).append(" · ").append(StandInServer.plain(buttons.get(i).tooltip()));
        server.out.println(text);
    }

    @Override public void closeDialog() { dialog = null; }

    /** The player presses Escape: a dialog closes first, then the menu. */
    public void escape() {
        if (dialog == null) closeInventory();
        else {
            // Escape always closes the dialog here, even when its base says it cannot be closed
            // with Escape.
            closeDialog();
            server.out.println("[" + name + "] dialog closed");
        }
    }

    private List<ActionButton> buttons() {
        // Only a confirmation dialog gets buttons here; notice, multi-action and Paper's other
        // dialog types show and accept none.
        return dialog.type() instanceof ConfirmationType confirmation ? List.of(confirmation.yesButton(), confirmation.noButton()) : List.of();
    }

    /** What the client sends for an input left untouched. */
    private static String initial(DialogInput input) {
        if (input instanceof TextDialogInput text) return text.initial();
        // Any input other than text or single option fails this cast, though Paper also offers
        // boolean and number-range inputs.
        List<SingleOptionDialogInput.OptionEntry> entries = ((SingleOptionDialogInput) input).entries();
        return entries.stream().filter(SingleOptionDialogInput.OptionEntry::initial).findFirst().or(() -> entries.stream().findFirst())
            .map(SingleOptionDialogInput.OptionEntry::id).orElse("");
    }

    /** Presses a dialog button (numbered from 1) with the given input values; the others keep their initial values. */
    public void press(int number, Map<String, String> typed) {
        if (dialog == null) { server.out.println("[server] " + name + " has no dialog open."); return; }
        List<ActionButton> buttons = buttons();
        if (number < 1 || number > buttons.size()) { server.out.println("[server] The dialog has no button " + number + "."); return; }
        Map<String, String> values = new HashMap<>();
        for (DialogInput input : dialog.base().inputs()) values.put(input.key(), typed.getOrDefault(input.key(), initial(input)));
        // The dialog always closes on a press here, whatever after-action its base sets.
        dialog = null;
        // Only custom-click actions reach the plugin; a static action such as running a command
        // does nothing here.
        if (buttons.get(number - 1).action() instanceof DialogAction.CustomClickAction click)
            server.callEvent(new PlayerCustomClickEvent(click.id(), this, values::get));
    }
}
