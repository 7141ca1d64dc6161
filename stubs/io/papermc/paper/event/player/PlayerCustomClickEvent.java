// Stand-in for Paper's API (Paper is served by no registry here): only the members SMPConnect calls.
package io.papermc.paper.event.player;

import io.papermc.paper.connection.PlayerCommonConnection;
import io.papermc.paper.dialog.DialogResponseView;

import net.kyori.adventure.key.Key;

import org.bukkit.event.Event;

public class PlayerCustomClickEvent extends Event {
    private final Key identifier;
    private final PlayerCommonConnection connection;
    private final DialogResponseView response;

    public PlayerCustomClickEvent(Key identifier, PlayerCommonConnection connection, DialogResponseView response) {
        this.identifier = identifier; this.connection = connection; this.response = response;
    }
    public final Key getIdentifier() { return identifier; }
    public DialogResponseView getDialogResponseView() { return response; }
    public final PlayerCommonConnection getCommonConnection() { return connection; }
}
