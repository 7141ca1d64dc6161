// Stand-in for Paper's API (Paper is served by no registry here): only the members SMPConnect calls.
package org.bukkit.inventory;

import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private Component name;
    private List<Component> lore = List.of();

    public ItemStack(Material type) { this.type = type; }
    public Material getType() { return type; }
    /**
     * Setters here change the stack itself, unlike Bukkit's getItemMeta, which returns a copy
     * needing setItemMeta.
     */
    public ItemMeta getItemMeta() {
        return new ItemMeta() {
            @Override public Component displayName() { return name; }
            @Override public void displayName(Component value) { name = value; }
            @Override public List<Component> lore() { return lore; }
            @Override public void lore(List<? extends Component> value) { lore = value == null ? List.of() : List.copyOf(value); }
        };
    }
    public boolean editMeta(Consumer<? super ItemMeta> consumer) { consumer.accept(getItemMeta()); return true; }
}
