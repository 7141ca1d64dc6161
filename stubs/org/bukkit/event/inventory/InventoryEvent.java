// Stand-in for Paper's API (Paper is served by no registry here): only the members SMPConnect calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/** Carries the top inventory of the view the event happened in. */
public abstract class InventoryEvent extends Event {
    private final Inventory inventory;
    protected InventoryEvent(Inventory inventory) { this.inventory = inventory; }
    public Inventory getInventory() { return inventory; }
}
