// Stand-in for Paper's API (Paper is served by no registry here): only the members SMPConnect calls.
package org.bukkit.inventory;

public interface InventoryView {
    Inventory getTopInventory();
}
