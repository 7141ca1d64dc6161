/*
 * Holds one chest-style menu screen for one player session, mapping slots to click handlers. The
 * menu is its inventory's holder, so a click on that inventory leads back to this object, and
 * action(slot) gives the handler stored by button.
 */
package se.galvenex.smpconnect.paper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import se.galvenex.smpconnect.application.PlayerSessions;

/** Inventory-owned view state; clicks cannot be interpreted from display names. */
final class ConnectMenu implements InventoryHolder {
    /**
     * ticket and screen are read by other classes in the package to tell which session and which
     * screen a click belongs to.
     */
    final PlayerSessions.Ticket ticket; final String screen; private final Inventory inventory;
    private final Map<Integer, Consumer<Player>> actions = new HashMap<>();

    ConnectMenu(Server server, PlayerSessions.Ticket ticket, String title) {
        this.ticket = ticket; this.screen = title;
        // 54 slots give six rows; passing this as holder is what links the inventory back to the
        // menu.
        inventory = server.createInventory(this, 54, Component.text(title, NamedTextColor.DARK_AQUA));
    }
    void button(int slot, Material material, String title, List<String> lore, Consumer<Player> action) {
        ItemStack item = new ItemStack(material);
        item.editMeta(meta -> {
            meta.displayName(Component.text(title, NamedTextColor.AQUA).decoration(TextDecoration.ITALIC, false));
            meta.lore(lore.stream().map(line -> Component.text(line, NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false)).toList());
        });
        inventory.setItem(slot, item);
        // A null action removes any earlier handler, so a redrawn slot never runs a stale action.
        if (action != null) actions.put(slot, action); else actions.remove(slot);
    }
    /**
     * Returns null for slots that are only decorative or empty.
     */
    Consumer<Player> action(int slot) { return actions.get(slot); }
    public Inventory getInventory() { return inventory; }
}
