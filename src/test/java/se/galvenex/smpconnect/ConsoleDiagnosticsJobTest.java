/*
 * Drives the plugin end to end through Host: it feeds console, player, join, click and dialog
 * lines to the runner and checks the printed text. Each test gets its own empty temporary data
 * folder, so the first run writes config.yml and activities.sqlite there. The tests cover console
 * diagnostics on a fresh folder, cancelling an open activity along with its audit line, and an
 * enable that fails on a quoted integer in config.yml.
 */
package se.galvenex.smpconnect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.galvenex.smpconnect.Host.lacks;
import static se.galvenex.smpconnect.Host.shows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleDiagnosticsJobTest {
    /**
     * JUnit injects a new temporary directory for each test method, and Host uses it as the
     * plugin's data folder.
     */
    @TempDir Path folder;

    @Test
    void consoleDiagnosticsAnswerOnAFreshDataFolder() throws Exception {
        try (Host host = new Host(folder)) {
            // Calling run with no lines returns only what start printed, because nothing has been
            // returned yet.
            shows(host.run(), "SQLite initialized", "Ready.", "Players: /connect.");
            assertTrue(Files.exists(folder.resolve("config.yml")) && Files.exists(folder.resolve("activities.sqlite")));
            shows(host.run("console smpconnect status"), "[console] SMPConnect READY; open activities=0", "Database queue depth=0/128.");
            // Each smoke run persists one completed activity. In print order, the first match is
            // therefore the older id and the second the newer one.
            String smoke = host.run("console smpconnect smoke", "console smpconnect smoke");
            Matcher ids = Pattern.compile("persisted completed activity=(\\S+)").matcher(smoke);
            assertTrue(ids.find());
            String older = ids.group(1);
            assertTrue(ids.find());
            String newer = ids.group(1);
            // The creator id the console's activities are expected to carry: a name-based UUID
            // (version 3) of the UTF-8 bytes of this fixed string.
            String console = UUID.nameUUIDFromBytes("SMPConnect:console".getBytes(StandardCharsets.UTF_8)).toString();
            // Both smoke activities are COMPLETED, so the list of active ones is empty.
            shows(host.run("console smpconnect list"), "Active activities (OPEN and IN_PROGRESS):", "No matching activities.");
            // A UUID after list acts as the before-id cursor. Here it still yields nothing,
            // because no activity is active.
            shows(host.run("console smpconnect list " + newer), "No matching activities.");
            String created = host.run("console smpconnect creator " + console);
            shows(created, "Recent activities by creator=" + console, "Activity=" + newer + "; status=COMPLETED", "Activity=" + older);
            // Passing newer as a second argument pages the creator listing past it: older still
            // appears, while newer itself is left out.
            String paged = host.run("console smpconnect creator " + console + " " + newer);
            shows(paged, "Activity=" + older);
            lacks(paged, "Activity=" + newer);
            shows(host.run("console smpconnect inspect " + older), "Title: M1 smoke check", "; creator");
            // A completed activity cannot be cancelled, and the refusal names both statuses.
            shows(host.run("console smpconnect cancel " + older), "[console] Cannot transition COMPLETED to CANCELLED.");
            shows(host.run("console smpconnect inspect " + UUID.randomUUID()), "[console] Activity not found.");
            // 42 is not a complete UUID, so the argument is refused with a usage hint.
            shows(host.run("console smpconnect list 42"), "[console] Use a complete UUID. smpconnect status|smoke");
            shows(host.run("console smpconnect"), "[console] smpconnect status|smoke|list [before-id]");
            // Alice is stopped by the permission check. Op, joined with op, gets past it but
            // receives the console-only refusal instead.
            shows(host.run("join Alice", "join Op op", "player Alice smpconnect status", "player Op smpconnect status"),
                "[Alice] Permission denied.", "[Op] Diagnostics require the server console.");
        }
    }

    @Test
    void cancelAuditsAnOpenActivity() throws Exception {
        try (Host host = new Host(folder)) {
            // This click and dialog sequence, run as Alice, leaves exactly one OPEN activity for
            // the console list to show.
            host.run("join Alice", "player Alice connect", "click Alice 53", "dialog Alice 1 title=Quarry dig", "click Alice 29");
            String listed = host.run("console smpconnect list");
            // The listing is passed as the failure message, so a miss shows what was actually
            // printed.
            Matcher id = Pattern.compile("Activity=(\\S+); status=OPEN").matcher(listed);
            assertTrue(id.find(), listed);
            // Cancel prints an audit line naming CONSOLE as the actor before the console
            // confirmation, and the open count then drops to zero.
            shows(host.run("console smpconnect cancel " + id.group(1)),
                "Admin CANCEL; actor=CONSOLE; activity=" + id.group(1), "[console] Cancelled activity=" + id.group(1));
            shows(host.run("console smpconnect status"), "open activities=0");
            // close is called early so that shutdown output can be checked inside the block.
            // try-with-resources calls it again at the end, which sends a second stop line.
            host.close();
            // run never returns what close printed, so the whole buffer is read instead.
            shows(host.printedSoFar(), "[Alice] menu closed", "Shutdown requested", "SQLite worker stopped and resources released.");
        }
    }

    @Test
    void aNonIntegerSettingFailsTheEnable() throws Exception {
        // "3" is quoted, which makes it a YAML string rather than an integer, so enabling must
        // fail even though the text looks numeric.
        Files.writeString(folder.resolve("config.yml"), """
            activities:
              max-active-per-player: "3"
              default-expiration-hours: 72
              max-participant-capacity: 12
            diagnostic-logging: false
            """);
        try (Host host = new Host(folder)) {
            // After the failed enable, the status command gets the disabled reply instead of
            // diagnostics.
            String output = host.run("console smpconnect status");
            shows(output, "SEVERE: Initialization failed.", "activities.max-active-per-player must be a YAML integer.",
                "Disabling SMPConnect", "SMPConnect is disabled.");
            lacks(output, "Ready.");
            // The runner field is package-visible on Host, so the test can reach the server's
            // plugin and confirm it is not enabled.
            assertFalse(host.runner.server().plugin().isEnabled());
        }
    }
}
