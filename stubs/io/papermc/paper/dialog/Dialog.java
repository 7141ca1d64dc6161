// Stand-in for Paper's API (Paper is served by no registry here): only the members SMPConnect calls.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;

import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;

public interface Dialog extends DialogLike {
    static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        return standin.BuiltDialog.create(value);
    }
}
