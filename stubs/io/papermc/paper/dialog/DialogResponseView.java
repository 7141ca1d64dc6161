// Stand-in for Paper's API (Paper is served by no registry here): only the members SMPConnect calls.
package io.papermc.paper.dialog;

public interface DialogResponseView {
    /** The value sent for an input, or null when the response has none under that key. */
    String getText(String key);
}
