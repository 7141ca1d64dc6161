/*
 * Loads the plugin's settings from config.yml in the given directory, copying the packaged default
 * there on first run. It parses the file as YAML, checks each value's type strictly and builds
 * ActivitySettings from them. Any wrong or missing value stops loading with an exception instead
 * of falling back to a default.
 */
package se.galvenex.smpconnect.paper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

import se.galvenex.smpconnect.domain.ActivitySettings;

public final class PluginConfiguration {
    private PluginConfiguration() {}

    public static ActivitySettings load(Path directory) throws IOException, InvalidConfigurationException {
        Files.createDirectories(directory);
        Path file = directory.resolve("config.yml");
        try (InputStream defaults = PluginConfiguration.class.getResourceAsStream("/config.yml")) {
            if (defaults == null) throw new IOException("Missing packaged config.yml.");
            // An existing file is left untouched, so admin edits survive restarts; only a missing
            // file gets the packaged copy.
            try { Files.copy(defaults, file); } catch (FileAlreadyExistsException ignored) {}
        }
        YamlConfiguration yaml = new YamlConfiguration();
        // The file is read as UTF-8 regardless of the platform's default charset.
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { yaml.load(reader); }
        int limit = integer(yaml, "activities.max-active-per-player");
        int hours = integer(yaml, "activities.default-expiration-hours");
        int capacity = integer(yaml, "activities.max-participant-capacity");
        Object diagnostic = yaml.get("diagnostic-logging");
        // A missing key gives null and fails here just like a non-boolean value.
        if (!(diagnostic instanceof Boolean enabled)) throw new IllegalArgumentException("diagnostic-logging must be a boolean.");
        // Hours become a Duration here, e.g. 48 gives a Duration of two days.
        return new ActivitySettings(limit, Duration.ofHours(hours), capacity, enabled);
    }

    private static int integer(YamlConfiguration yaml, String key) {
        Object value = yaml.get(key);
        // Only a YAML integer passes: 4.0 or a quoted "4" is rejected, and so is a missing key.
        if (value instanceof Integer result) return result;
        throw new IllegalArgumentException(key + " must be a YAML integer.");
    }
}
