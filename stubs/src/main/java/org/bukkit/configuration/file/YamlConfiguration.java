/* Stand-in for the Bukkit API (not served by any registry here): only what PassMaker, bStats and the other stand-ins call. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A configuration in YAML, read and written through SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {
    private final MemorySection defaults = new MemorySection();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    /** Reads the file; a missing or broken file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                Logger.getLogger("Minecraft").warning("Cannot load " + file + ": " + e);
            }
        }
        return config;
    }

    /** Adds the values of a YAML document. */
    public void loadFromString(String text) {
        if (new Yaml().load(text) instanceof Map<?, ?> root) {
            putAll(root);
        }
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    /** A value that {@link #get} gives while the path is not set. */
    public void addDefault(String path, Object value) {
        defaults.set(path, value);
    }

    @Override
    public Object get(String path, Object def) {
        Object value = super.get(path, null);
        return value != null ? value : defaults.get(path, def);
    }

    @Override
    public boolean isSet(String path) {
        return super.get(path, null) != null;
    }

    public void save(File file) throws IOException {
        if (options.copyDefaults) {
            for (String path : defaults.getKeys(true)) {
                if (!(defaults.get(path) instanceof MemorySection) && !isSet(path)) {
                    set(path, defaults.get(path));
                }
            }
        }
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder text = new StringBuilder();
        if (options.header != null) {
            for (String line : options.header.split("\n")) {
                text.append("# ").append(line).append('\n');
            }
        }
        if (!map.isEmpty()) {
            text.append(new Yaml(dump).dump(toMap()));
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }
}
