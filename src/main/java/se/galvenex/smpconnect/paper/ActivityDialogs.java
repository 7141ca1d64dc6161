/*
 * Builds the Paper dialog used both to create and to edit an activity, prefilled from a Values
 * snapshot. Values turns a saved Activity, a draft or blank defaults into plain strings, and
 * create turns those strings into text fields and two preselected option lists. The review and
 * cancel buttons only send the caller's submit or cancel key as a custom click, so this class
 * saves nothing itself.
 */
package se.galvenex.smpconnect.paper;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import se.galvenex.smpconnect.domain.Activity;
import se.galvenex.smpconnect.domain.ActivityDraft;
import se.galvenex.smpconnect.domain.ActivityException;
import se.galvenex.smpconnect.domain.Category;

final class ActivityDialogs {
    /**
     * Every field stays a raw string so that bad input from a draft can be shown again unchanged;
     * empty() starts with category OTHER, capacity "4" and no start time.
     */
    record Values(String title, String description, String category, String capacity, String scheduled) {
        static Values empty() { return new Values("", "", "OTHER", "4", ""); }
        static Values from(Activity a) {
            // A missing scheduled start becomes an empty string, which the dialog shows as a blank
            // optional field.
            return new Values(a.title(), a.description(), a.category().name(), Integer.toString(a.maxParticipants()), a.scheduledStart().map(Object::toString).orElse(""));
        }
        static Values from(ActivityDraft a) {
            return new Values(a.title(), a.description(), a.category(), Integer.toString(a.capacity()), a.scheduledStart().map(Object::toString).orElse(""));
        }
    }

    private ActivityDialogs() {}

    static Dialog create(Values values, int maximum, boolean edit, Key submit, Key cancel) {
        Category selected;
        // An unknown category name selects OTHER instead of failing, and the copy on the next line
        // is effectively final so the lambda can use it.
        try { selected = Category.parse(values.category()); } catch (ActivityException invalid) { selected = Category.OTHER; }
        Category initialCategory = selected;
        List<SingleOptionDialogInput.OptionEntry> categories = Arrays.stream(Category.values()).map(category -> SingleOptionDialogInput.OptionEntry.create(category.name(), Component.text(label(category.name())), category == initialCategory)).toList();

        List<SingleOptionDialogInput.OptionEntry> capacities = new ArrayList<>();
        int initial;
        // Capacity is clamped to the range 2 to maximum: with maximum 12, "20" preselects 12, "1"
        // preselects 2 and "abc" preselects 2; if maximum is below 2 the list is empty and nothing
        // is preselected.
        try { initial = Integer.parseInt(values.capacity()); } catch (NumberFormatException ignored) { initial = 2; }
        initial = Math.max(2, Math.min(maximum, initial));
        for (int capacity = 2; capacity <= maximum; capacity++) {
            capacities.add(SingleOptionDialogInput.OptionEntry.create(Integer.toString(capacity), Component.text(capacity + " players (including you)"), capacity == initial));
        }

        // The input keys title, description, category, capacity and scheduled name the values sent
        // with a click, and maxLength only caps raw typing, not the ranges named in the labels.
        return Dialog.create(factory -> factory.empty().base(DialogBase.builder(Component.text(edit ? "Edit activity" : "Create activity"))
            .canCloseWithEscape(true).pause(false).inputs(List.of(
                DialogInput.text("title", Component.text("Title · 3–48 characters")).initial(values.title()).maxLength(192).width(300).build(),
                DialogInput.text("description", Component.text("Description · up to 240 characters")).initial(values.description()).maxLength(1024).width(300).build(),
                DialogInput.singleOption("category", Component.text("Category"), categories).width(300).build(),
                DialogInput.singleOption("capacity", Component.text("Maximum participants"), capacities).width(300).build(),
                DialogInput.text("scheduled", Component.text("Start UTC · e.g. 2026-11-20T19:00:00Z · optional")).initial(values.scheduled()).maxLength(40).width(300).build())).build())
            .type(DialogType.confirmation(
                ActionButton.create(Component.text("Review activity"), Component.text("Review before saving. Nothing is saved yet."), 150, DialogAction.customClick(submit, null)),
                ActionButton.create(Component.text("Cancel"), Component.text("Discard this form and go back."), 150, DialogAction.customClick(cancel, null)))));
    }

    /**
     * Turns a constant name into a display label, e.g. "IN_PROGRESS" gives "In progress"; an empty
     * string throws at charAt(0).
     */
    static String label(String value) {
        String lower = value.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }
}
