// Stand-in for Paper's API (Paper is served by no registry here): only the members SMPConnect calls.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.List;

import net.kyori.adventure.text.Component;

public record DialogBase(Component title, boolean canCloseWithEscape, boolean pause, List<DialogInput> inputs) {
    public static Builder builder(Component title) { return new Builder(title); }

    public static final class Builder {
        private final Component title;
        private boolean canCloseWithEscape = true, pause = true;
        private List<DialogInput> inputs = List.of();
        private Builder(Component title) { this.title = title; }
        public Builder canCloseWithEscape(boolean value) { canCloseWithEscape = value; return this; }
        public Builder pause(boolean value) { pause = value; return this; }
        public Builder inputs(List<? extends DialogInput> value) { inputs = List.copyOf(value); return this; }
        public DialogBase build() { return new DialogBase(title, canCloseWithEscape, pause, inputs); }
    }
}
