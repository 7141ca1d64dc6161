// Stand-in for Paper's API (Paper is served by no registry here): only the members SMPConnect calls.
package org.bukkit;

public enum Material { ARROW, BARRIER, BELL, BOOK, CHEST, CLOCK, COMPASS, EMERALD, HOPPER, LIME_DYE, PAPER, RED_DYE, SPYGLASS, WRITABLE_BOOK }
