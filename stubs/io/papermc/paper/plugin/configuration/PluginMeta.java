// Stand-in for Paper's API (Paper is served by no registry here): only the members SMPConnect calls.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getVersion();
}
