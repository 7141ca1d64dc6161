package se.galvenex.smpconnect;

import static se.galvenex.smpconnect.Host.lacks;
import static se.galvenex.smpconnect.Host.shows;

import io.papermc.paper.event.player.PlayerCustomClickEvent;

import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import net.kyori.adventure.key.Key;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActivityFormJobTest {
    @TempDir Path folder;

    @Test
    void aPlayerReviewsAndSavesANewActivity() throws Exception {
        // The start is a day ahead and whole-hour, so it passes as a future time and prints back
        // exactly as typed.
        String start = Instant.now().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.HOURS).toString();
        try (Host host = new Host(folder)) {
            host.run("join Alice", "join Bob", "player Alice connect");
            shows(host.run("click Alice 53"), "[Alice] dialog: Create activity", "category \"Category\" = OTHER", "capacity \"Maximum participants\" = 4 (2|3|",
                "|12)", "[1] Review activity · Review before saving. Nothing is saved yet.", "[2] Cancel · Discard this form and go back.");
            String typed = "dialog Alice 1 title=Castle build; description=By the river; category=BUILDING; capacity=4; scheduled=" + start;
            shows(host.run(typed), "[Alice] menu: SMPConnect · Review activity",
                "13 BOOK Castle build | By the river | Category: Building | Participants: up to 4 (including you) | Starts: " + start, "29 EMERALD Save");
            // "Back to the form" refills every field from the draft.
            shows(host.run("click Alice 31"), "title \"Title · 3–48 characters\" = Castle build", "description \"Description · up to 240 characters\" = By the river",
                "category \"Category\" = BUILDING", "capacity \"Maximum participants\" = 4", "= " + start);
            // Submitting the refilled form unchanged leads straight back to review.
            shows(host.run("dialog Alice 1"), "13 BOOK Castle build | By the river");
            // Before Save, nothing is stored, so Bob's list does not show it.
            lacks(host.run("player Bob connect"), "Castle build");
            shows(host.run("click Alice 29"),
                "[Alice] menu: SMPConnect · Activity", "Status: Open", "Participants: 1/4", "Creator: Alice", "Starts: " + start);
            shows(host.run("player Bob connect"), "10 PAPER Castle build | Category: Building");
            // A second creation inside the wait is refused, and the review stays open.
            shows(host.run("player Alice connect", "click Alice 53", "dialog Alice 1 title=Second one", "click Alice 29"),
                "[Alice] Wait 30 seconds between creating activities", "[Alice] menu: SMPConnect · Review activity");
            // Cancel from review returns to the list the form was opened from.
            shows(host.run("click Alice 33"), "[Alice] menu: SMPConnect · Browse");
            shows(host.run("player Bob connect"), "Participants: 1/4");
            lacks(host.run("player Bob connect"), "Second one");
        }
    }

    @Test
    void invalidInputAndMissingPermissionSaveNothing() throws Exception {
        try (Host host = new Host(folder)) {
            host.run("join Alice", "join Carol -smpconnect.create", "player Alice connect", "click Alice 53");
            // A rejected title reopens the dialog with both typed values kept.
            shows(host.run("dialog Alice 1 title=ab; description=kept"), "[Alice] Text must contain 3..48", "[Alice] dialog: Create activity", "= ab", "= kept");
            shows(host.run("dialog Alice 1 title=Good title; scheduled=next tuesday"), "[Alice] Use an ISO UTC time", "= Good title", "= next tuesday");
            // Dialog button 2 is Cancel; it saves nothing and returns to the list.
            shows(host.run("dialog Alice 2"), "[Alice] menu: SMPConnect · Browse", "No activities here");
            // Missing create permission is only refused at Save, after the review was shown.
            shows(host.run("player Carol connect", "click Carol 53", "dialog Carol 1 title=Carol's trip", "click Carol 29"),
                "[Carol] You do not have permission to create activities.", "[Carol] menu: SMPConnect · Review activity");
            shows(host.run("player Carol connect"), "No activities here");
        }
    }

    @Test
    void theCreatorEditsUnlessTheActivityChangedMeanwhile() throws Exception {
        try (Host host = new Host(folder)) {
            host.run("join Alice", "join Bob", "player Alice connect", "click Alice 53", "dialog Alice 1 title=Castle build", "click Alice 29");
            shows(host.run("click Alice 34"), "[Alice] dialog: Edit activity", "= Castle build", "capacity \"Maximum participants\" = 4");
            shows(host.run("dialog Alice 1 title=Castle build XL; capacity=6", "click Alice 29"), "13 BOOK Castle build XL", "Participants: 1/6");
            // Alice's edit form holds the activity as it was before Bob joins.
            host.run("click Alice 34", "dialog Alice 1 title=Castle build XXL");
            shows(host.run("player Bob connect", "click Bob 10", "click Bob 29"), "Participants: 2/6");
            // Bob's join changed the activity, so saving Alice's older edit is refused.
            shows(host.run("click Alice 29"), "[Alice] This activity changed. Reopen its details before editing.", "[Alice] menu: SMPConnect · Review activity");
            String back = host.run("click Alice 33");
            shows(back, "[Alice] menu: SMPConnect · Activity", "13 BOOK Castle build XL", "Participants: 2/6");
            // Cancelling an edit form returns to the activity's details, unchanged.
            shows(host.run("click Alice 34", "dialog Alice 2"), "13 BOOK Castle build XL");
        }
    }

    @Test
    void aFormAnswersOnlyForItsOwnView() throws Exception {
        try (Host host = new Host(folder)) {
            // A newer menu replaces the open form's ticket.
            host.run("join Alice", "player Alice connect", "click Alice 53", "close Alice", "player Alice connect");
            var alice = host.runner.server().player("Alice");
            // The event is raised directly, as if the superseded dialog were answered.
            PlayerCustomClickEvent superseded = new PlayerCustomClickEvent(Key.key("smpconnect", "form/submit"), alice, key -> "title".equals(key) ? "Late form" : "");
            host.runner.server().callEvent(superseded);
            // The wait leaves time for any queued worker result to arrive.
            lacks(host.run("wait 500"), "Review activity", "Text must contain");
            // Quitting drops the form, so an answer after rejoining finds none.
            host.run("click Alice 53", "quit Alice", "join Alice");
            // Every field reads as null here, to show that a stale form does nothing even without
            // input.
            host.runner.server().callEvent(new PlayerCustomClickEvent(Key.key("smpconnect", "form/submit"), host.runner.server().player("Alice"), key -> null));
            lacks(host.run("wait 500"), "Review activity", "Text must contain");
        }
    }
}
