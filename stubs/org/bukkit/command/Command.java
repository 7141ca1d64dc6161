// Stand-in for Paper's API (Paper is served by no registry here): only the members SMPConnect calls.
package org.bukkit.command;

public abstract class Command {
    private final String name;
    protected Command(String name) { this.name = name; }
    public String getName() { return name; }
}
