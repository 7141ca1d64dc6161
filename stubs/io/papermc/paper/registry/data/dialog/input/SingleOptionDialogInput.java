// Stand-in for Paper's API (Paper is served by no registry here): only the members SMPConnect calls.
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;

import net.kyori.adventure.text.Component;

public record SingleOptionDialogInput(String key, int width, List<OptionEntry> entries, Component label) implements DialogInput {
    public record OptionEntry(String id, Component display, boolean initial) {
        public static OptionEntry create(String id, Component display, boolean initial) { return new OptionEntry(id, display, initial); }
    }

    public static final class Builder {
        private final String key;
        private final Component label;
        private final List<OptionEntry> entries;
        private int width = 200;
        Builder(String key, Component label, List<OptionEntry> entries) { this.key = key; this.label = label; this.entries = List.copyOf(entries); }
        public Builder width(int value) { width = value; return this; }
        public SingleOptionDialogInput build() { return new SingleOptionDialogInput(key, width, entries, label); }
    }
}
