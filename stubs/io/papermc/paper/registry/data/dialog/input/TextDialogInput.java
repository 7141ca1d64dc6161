// Stand-in for Paper's API (Paper is served by no registry here): only the members SMPConnect calls.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public record TextDialogInput(String key, int width, Component label, String initial, int maxLength) implements DialogInput {
    public static final class Builder {
        private final String key;
        private final Component label;
        private int width = 200, maxLength = 32;
        private String initial = "";
        Builder(String key, Component label) { this.key = key; this.label = label; }
        public Builder width(int value) { width = value; return this; }
        public Builder initial(String value) { initial = value; return this; }
        public Builder maxLength(int value) { maxLength = value; return this; }
        public TextDialogInput build() { return new TextDialogInput(key, width, label, initial, maxLength); }
    }
}
