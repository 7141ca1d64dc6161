// Stand-in for Paper's API (Paper is served by no registry here): only the members SMPConnect calls.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.RegistryBuilder;
import io.papermc.paper.registry.data.dialog.type.DialogType;

public interface DialogRegistryEntry {
    interface Builder extends DialogRegistryEntry, RegistryBuilder<Dialog> {
        Builder base(DialogBase dialogBase);
        Builder type(DialogType dialogType);
    }
}
