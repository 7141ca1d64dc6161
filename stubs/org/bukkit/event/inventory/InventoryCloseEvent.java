// Stand-in for Paper's API (Paper is served by no registry here): only the members SMPConnect calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryCloseEvent extends InventoryEvent {
    private final HumanEntity player;
    public InventoryCloseEvent(Inventory top, HumanEntity player) { super(top); this.player = player; }
    public final HumanEntity getPlayer() { return player; }
}
