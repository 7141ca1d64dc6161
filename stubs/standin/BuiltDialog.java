// Stand-in for Paper's dialog registry (Paper is served by no registry here): keeps what Dialog.create was given so the host can show it.
package standin;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.function.Consumer;

public record BuiltDialog(DialogBase base, DialogType type) implements Dialog {
    public static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        DialogBase[] base = {null};
        DialogType[] type = {null};
        DialogRegistryEntry.Builder builder = new DialogRegistryEntry.Builder() {
            @Override public DialogRegistryEntry.Builder base(DialogBase dialogBase) { base[0] = dialogBase; return this; }
            @Override public DialogRegistryEntry.Builder type(DialogType dialogType) { type[0] = dialogType; return this; }
        };
        value.accept(() -> builder);
        return new BuiltDialog(base[0], type[0]);
    }
}
