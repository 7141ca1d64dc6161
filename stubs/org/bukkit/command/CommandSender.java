// Stand-in for Paper's API (Paper is served by no registry here): only the members SMPConnect calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {
    boolean hasPermission(String name);
    default void sendPlainMessage(String message) { sendMessage(Component.text(message)); }
}
