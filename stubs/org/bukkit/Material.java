// Stand-in for Paper's API (Paper is served by no registry here): only the members SMPConnect calls.
package org.bukkit;

public enum Material { ARROW, BARRIER, BELL, BOOK, CLOCK, COMPASS, EMERALD, HOPPER, LIME_DYE, PAPER, RED_DYE, WRITABLE_BOOK }
