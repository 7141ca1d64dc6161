// Stand-in for Paper's API (Paper is served by no registry here): only the members SMPConnect calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    ConsoleCommandSender getConsoleSender();
    Collection<? extends Player> getOnlinePlayers();
    OfflinePlayer getOfflinePlayer(UUID id);
    Inventory createInventory(InventoryHolder owner, int size, Component title);
}
