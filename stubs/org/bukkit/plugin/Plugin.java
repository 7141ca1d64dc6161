// Stand-in for Paper's API (Paper is served by no registry here): only the members SMPConnect calls.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    Server getServer();
    Logger getLogger();
    boolean isEnabled();
}
