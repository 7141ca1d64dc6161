// Stand-in for Paper's API (Paper is served by no registry here): only the members SMPConnect calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final ClickType click;
    public InventoryClickEvent(Inventory top, HumanEntity who, int rawSlot, ClickType click) { super(top, who); this.rawSlot = rawSlot; this.click = click; }
    public int getRawSlot() { return rawSlot; }
    public ClickType getClick() { return click; }
    public boolean isRightClick() { return click.isRightClick(); }
}
