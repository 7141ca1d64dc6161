package se.galvenex.smpconnect;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.galvenex.smpconnect.Host.lacks;
import static se.galvenex.smpconnect.Host.shows;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.galvenex.smpconnect.application.ActivityService;
import se.galvenex.smpconnect.domain.ActivityDraft;
import se.galvenex.smpconnect.domain.ActivitySettings;
import se.galvenex.smpconnect.domain.Actor;
import se.galvenex.smpconnect.persistence.SqliteActivityStore;

class ConnectMenuJobTest {
    @TempDir Path folder;

    /** Alice posts "Castle build" through the form; Bob, an op and a stranger are online. */
    private Host withCastle() throws Exception {
        Host host = new Host(folder);
        // Capacity 3 lets the tests fill and empty the activity in a few steps.
        host.run("join Alice", "join Bob", "join Op op", "join Dan", "player Alice connect", "click Alice 53",
            "dialog Alice 1 title=Castle build; category=BUILDING; capacity=3", "click Alice 29");
        return host;
    }

    @Test
    void membersJoinLeaveAndTheCreatorRunsTheActivity() throws Exception {
        try (Host host = withCastle()) {
            String stranger = host.run("player Bob connect", "click Bob 10");
            shows(stranger, "[Bob] menu: SMPConnect · Browse", "10 PAPER Castle build | Category: Building | Status: Open | Participants: 1/3",
                "[Bob] menu: SMPConnect · Activity", "29 LIME_DYE Join", "Creator: Alice");
            lacks(stranger, "31 CLOCK Start", "33 BARRIER Cancel", "34 WRITABLE_BOOK Edit");
            String member = host.run("click Bob 29");
            shows(member, "Participants: 2/3", "30 RED_DYE Leave");
            lacks(member, "29 LIME_DYE Join", "31 CLOCK Start");
            // A second change within the wait is refused, and the reloaded details still show 2/3.
            shows(host.run("click Bob 30"), "[Bob] Wait 5 seconds between joining or leaving activities.", "Participants: 2/3");
            shows(host.run("wait 5000", "click Bob 30"), "Participants: 1/3", "29 LIME_DYE Join");
            String admin = host.run("player Op connect", "click Op 10");
            // The operator gets the Active tab and the manager buttons without being the creator.
            shows(admin, "48 COMPASS Active", "29 LIME_DYE Join", "31 CLOCK Start", "33 BARRIER Cancel", "34 WRITABLE_BOOK Edit");
            // The creator cannot leave and must cancel instead.
            shows(host.run("player Alice connect", "click Alice 10", "click Alice 30"), "[Alice] The creator must cancel instead of leaving.");
            String started = host.run("click Alice 31");
            shows(started, "Status: In progress", "32 EMERALD Complete", "33 BARRIER Cancel");
            lacks(started, "29 LIME_DYE Join", "31 CLOCK Start");
            shows(host.run("click Alice 32"), "Status: Completed");
            // A completed activity is not listed in Browse.
            lacks(host.run("player Dan connect"), "Castle build");
        }
    }

    @Test
    void anOperatorCancelsAnotherPlayersActivity() throws Exception {
        try (Host host = withCastle()) {
            shows(host.run("player Op connect", "click Op 48"), "[Op] menu: SMPConnect · Active", "10 PAPER Castle build");
            String cancelled = host.run("click Op 10", "click Op 33");
            shows(cancelled, "Status: Cancelled");
            // Only the last menu is checked, since the earlier details menu did show Join and
            // Edit.
            lacks(cancelled.substring(cancelled.lastIndexOf("menu:")), "Join", "Edit");
            shows(host.run("player Dan connect"), "No activities here");
            lacks(host.run("player Dan connect"), "48 COMPASS Active");
        }
    }

    @Test
    void theInboxShowsMarksAndDismissesAJoin() throws Exception {
        try (Host host = withCastle()) {
            host.run("player Bob connect", "click Bob 10", "click Bob 29");
            shows(host.run("player Alice connect"), "52 BELL Inbox (1 unread)");
            shows(host.run("click Alice 52"), "[Alice] menu: SMPConnect · Inbox", "10 WRITABLE_BOOK ● Joined · Castle build | By Bob", "| Unread |");
            shows(host.run("click Alice 10"), "10 PAPER Joined · Castle build | By Bob", "| Read |");
            // Right-click dismisses the notice, removing it from the inbox.
            shows(host.run("click Alice 10 right"), "No notifications");
            shows(host.run("click Alice 49"), "52 BELL Inbox (0 unread)");
            shows(host.run("player Bob connect", "click Bob 52"), "[Bob] menu: SMPConnect · Inbox", "No notifications");
        }
    }

    @Test
    void listsPageAndFilterPastOnePage() throws Exception {
        ActivitySettings settings = new ActivitySettings(3, Duration.ofHours(72), 12, false);
        // The database is seeded directly, and closed before Host opens the same file.
        try (ActivityService service = new ActivityService(new SqliteActivityStore(folder.resolve("activities.sqlite")), settings, Clock.systemUTC())) {
            // 23 activities: 21 fill the first page (slots 10 to 34) newest first, and 2 fall on
            // the second.
            for (int i = 1; i <= 23; i++)
                service.create(new Actor(UUID.randomUUID(), false),
                    new ActivityDraft("Seeded " + i, "", i % 2 == 0 ? "MINING" : "FARMING", 4, Optional.empty(), Optional.empty()));
        }
        try (Host host = new Host(folder)) {
            host.run("join Alice");
            String first = host.run("player Alice connect");
            shows(first, "10 PAPER Seeded 23", "34 PAPER Seeded 3", "51 ARROW Next page");
            // The trailing space keeps "Seeded 2 " from matching "Seeded 23".
            lacks(first, "Seeded 2 ", "50 ARROW First page");
            String second = host.run("click Alice 51");
            shows(second, "10 PAPER Seeded 2 ", "11 PAPER Seeded 1 ", "50 ARROW First page");
            lacks(second, "Seeded 3 ", "51 ARROW");
            shows(host.run("click Alice 50"), "10 PAPER Seeded 23");
            // The first hopper click picks the first category, which has no activities here.
            shows(host.run("click Alice 49"), "Browse · Adventure", "No activities here", "Click for Building.");
            host.run("click Alice 49");
            String mining = host.run("click Alice 49");
            // Mining holds the even numbers, eleven in all, so they fit on one page with no Next
            // button.
            shows(mining, "Browse · Mining", "10 PAPER Seeded 22", "Click for Farming.");
            lacks(mining, "Seeded 23", "Next page");
            // After Mining, three more clicks cycle the filter back to All.
            shows(host.run("click Alice 49", "click Alice 49", "click Alice 49"), "Category: All");
        }
    }

    @Test
    void staleMenusOnlySayItAndNothingMovesOrRunsWithoutAccess() throws Exception {
        try (Host host = withCastle()) {
            shows(host.run("console connect"), "[console] /connect opens a menu, so it is for players.");
            // Without the use permission, /connect only reports the refusal.
            shows(host.run("join Eve -smpconnect.use", "player Eve connect"), "[Eve] You do not have permission to use SMPConnect.");
            host.run("player Bob connect", "click Bob 53", "close Bob");
            String stale = host.run("click Bob 10");
            // A click on a closed menu only reports that it is stale and opens nothing.
            shows(stale, "[Bob] This view is no longer current.");
            lacks(stale, "menu:");
            host.run("player Bob connect");
            // Slot 40 has no button, and every click kind on it is still cancelled.
            for (ClickType type : ClickType.values())
                assertTrue(host.runner.server().player("Bob").click(40, type).isCancelled());
        }
    }
}
