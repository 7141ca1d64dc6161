// Stand-in for Paper's API (Paper is served by no registry here): only the members SMPConnect calls.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration {
    private Map<?, ?> root = Map.of();

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        Object loaded;
        try { loaded = new Yaml().load(reader); }
        catch (YAMLException invalid) { throw new InvalidConfigurationException("Malformed YAML.", invalid); }
        if (loaded == null) loaded = Map.of();
        if (!(loaded instanceof Map<?, ?> map)) throw new InvalidConfigurationException("Top level is not a map.", null);
        root = map;
    }

    /** A dotted path walks nested maps; a missing section or key gives null. */
    public Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> map)) return null;
            value = map.get(key);
        }
        return value;
    }
}
