/*
 * Checks three input parsers without a running server. ActivityForm.parse handles the activity
 * form fields, ConsoleDiagnostics.parse handles console arguments, and PluginConfiguration.load
 * handles config.yml in a temporary folder. Each test pairs an accepted input with inputs that
 * must be refused, and checks the exception type or ActivityException code.
 */
package se.galvenex.smpconnect.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.bukkit.configuration.InvalidConfigurationException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.galvenex.smpconnect.application.ActivityForm;
import se.galvenex.smpconnect.application.ConsoleDiagnostics;
import se.galvenex.smpconnect.domain.ActivityDraft;
import se.galvenex.smpconnect.domain.ActivityException;
import se.galvenex.smpconnect.domain.ActivityException.Code;

class InputRulesTest {
    @TempDir Path folder;

    /**
     * Parses with an empty description and a last argument of 6, and returns the refusal code. The
     * test fails if parse returns normally.
     */
    private static Code refused(String title, String category, String capacity, String scheduled) {
        return assertThrows(ActivityException.class, () -> ActivityForm.parse(title, "", category, capacity, scheduled, 6)).code();
    }

    @Test
    void theFormNormalizesTextAndRefusesWhatTheRulesForbid() {
        // Surrounding spaces are trimmed, the combining accent after "Cafe" is composed into a
        // single é, the category is upper-cased, and the time is read as an ISO-8601 instant.
        ActivityDraft draft = ActivityForm.parse("  Cafe\u0301 crawl ", "", " building ", "6", " 2030-01-01T10:00:00Z ", 6);
        assertEquals("Caf\u00e9 crawl", draft.title());
        assertEquals("BUILDING", draft.category());
        assertEquals(Optional.of(java.time.Instant.parse("2030-01-01T10:00:00Z")), draft.scheduledStart());
        // U+202E is the right-to-left override, a bidirectional control character, so the title is
        // refused.
        assertEquals(Code.INVALID_TEXT, refused("Evil \u202Eelttit", "OTHER", "4", ""));
        assertEquals(Code.INVALID_CATEGORY, refused("Title", "PARTY", "4", ""));
        assertEquals(Code.INVALID_CAPACITY, refused("Title", "OTHER", "7", ""));
        // With a last argument of 6, capacities 1 and 7 are both refused while 6 is accepted.
        assertEquals(Code.INVALID_CAPACITY, refused("Title", "OTHER", "1", ""));
        // The time carries an extra fraction of a hundred microseconds and is refused, while a
        // whole-second time was accepted.
        assertEquals(Code.INVALID_TIME, refused("Title", "OTHER", "4", "2030-01-01T10:00:00.0001Z"));
    }

    @Test
    void diagnosticsTakeOnlyCompleteUuidsAndKnownWords() {
        // Operation words are matched without regard to case.
        assertEquals(ConsoleDiagnostics.Operation.STATUS, ConsoleDiagnostics.parse(new String[] {"STATUS"}).operation());
        // "1-2-3-4-5" has five dash-separated groups but is not a complete UUID, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> ConsoleDiagnostics.parse(new String[] {"inspect", "1-2-3-4-5"}));
        // An extra argument to status fails parsing, and so does creator without its id.
        assertThrows(IllegalArgumentException.class, () -> ConsoleDiagnostics.parse(new String[] {"status", "now"}));
        assertThrows(IllegalArgumentException.class, () -> ConsoleDiagnostics.parse(new String[] {"creator"}));
    }

    @Test
    void settingsAreCopiedOnceAndReadStrictly() throws Exception {
        // The first load writes the default config.yml into the empty folder, and that file
        // carries capacity 12.
        assertEquals(12, PluginConfiguration.load(folder).maxCapacity());
        Path file = folder.resolve("config.yml");
        // A later load keeps the edited file rather than copying the defaults over it.
        Files.writeString(file, Files.readString(file).replace("max-participant-capacity: 12", "max-participant-capacity: 5"));
        assertEquals(5, PluginConfiguration.load(folder).maxCapacity());
        // A quoted "true" is a string, so the boolean setting is refused.
        Files.writeString(file, Files.readString(file).replace("diagnostic-logging: false", "diagnostic-logging: \"true\""));
        assertThrows(IllegalArgumentException.class, () -> PluginConfiguration.load(folder));
        // A YAML syntax error surfaces as Bukkit's InvalidConfigurationException.
        Files.writeString(file, "activities: [unclosed");
        assertThrows(InvalidConfigurationException.class, () -> PluginConfiguration.load(folder));
        // Every value has the right type, but max-active-per-player 0 is rejected by the settings
        // rules.
        Files.writeString(file, "activities:\n  max-active-per-player: 0\n  default-expiration-hours: 1\n  max-participant-capacity: 2\ndiagnostic-logging: true\n");
        assertEquals(Code.INVALID_SETTINGS, assertThrows(ActivityException.class, () -> PluginConfiguration.load(folder)).code());
    }
}
