// Stand-in for Paper's API (Paper is served by no registry here): only the members SMPConnect calls.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;

public interface DialogAction {
    static CustomClickAction customClick(Key id, BinaryTagHolder additions) { return new CustomClickAction(id, additions); }

    /** Sends the dialog's input values to the server as a custom click with this id. */
    record CustomClickAction(Key id, BinaryTagHolder additions) implements DialogAction {}
}
