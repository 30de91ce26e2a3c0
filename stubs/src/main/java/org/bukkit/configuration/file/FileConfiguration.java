// Stand-in for the Paper server (stubs/): a plugin's config.yml, read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

    private final Map<String, Object> values;

    private FileConfiguration(Map<String, Object> values) {
        this.values = values == null ? Map.of() : values;
    }

    public static FileConfiguration load(File file) throws IOException {
        try (Reader reader = new FileReader(file)) {
            return new FileConfiguration(new Yaml().load(reader));
        }
    }

    public static FileConfiguration empty() { return new FileConfiguration(null); }

    public int getInt(String path, int def) {
        // Unlike Bukkit, a dotted path is not followed into nested sections, so only top-level
        // keys are read.
        return values.get(path) instanceof Number number ? number.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return values.get(path) instanceof Number number ? number.doubleValue() : def;
    }
}
