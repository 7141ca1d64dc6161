// Stand-in for Paper's API (Paper is served by no registry here): only the members SMPConnect calls.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private boolean enabled;

    /** Plays the part of Paper's plugin loader, which hands these in before onEnable. */
    public final void init(Server server, PluginMeta meta, File dataFolder, Logger logger, Map<String, PluginCommand> commands) {
        this.server = server; this.meta = meta; this.dataFolder = dataFolder; this.logger = logger; this.commands = commands;
    }

    /** Enabling calls onEnable and disabling calls onDisable, as Paper's loader does. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    public void onEnable() {}
    public void onDisable() {}
    @Override public final boolean isEnabled() { return enabled; }
    @Override public final Server getServer() { return server; }
    @Override public final Logger getLogger() { return logger; }
    public final File getDataFolder() { return dataFolder; }
    public final PluginMeta getPluginMeta() { return meta; }
    public PluginCommand getCommand(String name) { return commands.get(name); }
}
