// Stand-in for Paper's API (Paper is served by no registry here): only the members SMPConnect calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
