package com.example.passmaker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Sign-up codes, stored in config.yml under "codes".
 *
 * Every read goes straight to the file and every mutation writes immediately,
 * so there is no cache to go stale and nothing batched to lose.
 */
final class CodeStore {

    /**
     * Names are 1 to 64 letters, digits, '_' or '-'. There are no dots, so "codes." + name is
     * always a single path segment.
     */
    static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9_-]{1,64}");

    /** One code, read from the file on demand. */
    static final class Code {
        final String name;
        /** Uses left. 0 means unlimited. */
        final int uses;
        /** Who the code is assigned to, or null if none. */
        final String owner;

        Code(String name, int uses, String owner) {
            this.name = name;
            this.uses = uses;
            this.owner = owner;
        }

        boolean unlimited() { return uses == 0; }
    }

    private final File file;
    private final Logger log;

    CodeStore(File file, Logger log) {
        this.file = file;
        this.log = log;
    }

    private ConfigurationSection section(YamlConfiguration cfg) {
        return cfg.getConfigurationSection("codes");
    }

    /**
     * Look up a code, reading the file fresh every time.
     *
     * @return the first matching Code that is enabled and not negative - otherwise null
     */
    Code find(String typed, boolean caseSensitive) {
        if (typed == null || !VALID_NAME.matcher(typed).matches()) return null;

        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection s = section(cfg);
        if (s == null) return null;

        for (String key : s.getKeys(false)) {
            // Case-insensitively, several keys can match. The first usable one in file order wins,
            // and disabled or negative entries are skipped.
            boolean match = caseSensitive
                    ? key.equals(typed)
                    : key.equalsIgnoreCase(typed);
            if (!match) continue;

            Code code = read(s, key);
            if (code != null && code.uses >= 0) return code;
        }
        return null;
    }

    /** Reads one code from an already-loaded section. Returns null if the node is unusable. */
    private static Code read(ConfigurationSection s, String key) {
        Object node = s.get(key);

        if (node instanceof ConfigurationSection map) {
            if (!map.getBoolean("enabled", true)) return null;
            String owner = map.getString("owner");
            if (owner != null && owner.isEmpty()) owner = null;
            // A map without "uses" reads as 0, meaning unlimited. "enabled" defaults to true.
            return new Code(key, map.getInt("uses", 0), owner);
        }
        // Bare number form: uses: 3 / uses: 0
        if (node instanceof Number n) {
            return new Code(key, n.intValue(), null);
        }
        return null;
    }

    /**
     * Consume one use of a code.
     *
     * @return remaining uses, -1 if this was the last use and the code has now
     *         been removed from the file, or 0 for an unlimited or missing code.
     */
    int consume(String name) {
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection s = section(cfg);
        if (s == null) return 0;

        Code code = read(s, name);
        // Unlimited and missing codes both return 0, so callers can't tell them apart. The lookup
        // is by exact stored key.
        if (code == null || code.unlimited()) return 0; // unlimited never decrements

        int remaining = code.uses - 1;
        // Example: a code with 1 use left goes to 0 and is removed, returning -1. One with 3 left
        // is rewritten with 2.
        if (remaining <= 0) {
            cfg.set("codes." + name, null);
            save(cfg);
            return -1;
        }
        // Always rewrite in the map form so a bare number becomes a full entry
        // and an owner survives the decrement.
        writeCode(cfg, name, remaining, code.owner);
        save(cfg);
        return remaining;
    }

    /** Create or replace a code. */
    void put(String name, int uses, String owner) {
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        writeCode(cfg, name, uses, owner);
        save(cfg);
    }

    /** Remove a code entirely. Returns true if it existed. */
    boolean delete(String name) {
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection s = section(cfg);
        if (s == null || !s.getKeys(false).contains(name)) return false;
        cfg.set("codes." + name, null);
        save(cfg);
        return true;
    }

    private static void writeCode(YamlConfiguration cfg, String name, int uses, String owner) {
        // Blank out the node first so switching between the bare-number form and
        // the map form cannot leave the old shape behind.
        cfg.set("codes." + name, null);
        cfg.set("codes." + name + ".uses", uses);
        if (owner != null) {
            cfg.set("codes." + name + ".owner", owner);
        }
    }

    /** The stored name of an existing code matching this one (case-aware), or null. */
    String existingName(String typed, boolean caseSensitive) {
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection s = section(cfg);
        if (s == null) return null;
        for (String key : s.getKeys(false)) {
            if (caseSensitive ? key.equals(typed) : key.equalsIgnoreCase(typed)) {
                return key;
            }
        }
        return null;
    }

    /** All codes - uses 0 means unlimited. */
    List<Code> all() {
        List<Code> out = new ArrayList<>();
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection s = section(cfg);
        if (s == null) return out;
        for (String key : s.getKeys(false)) {
            Code c = read(s, key);
            // Skips disabled and negative entries, and keys that wouldn't pass VALID_NAME.
            if (c != null && c.uses >= 0 && VALID_NAME.matcher(key).matches()) {
                out.add(c);
            }
        }
        return out;
    }

    /** Names of the currently usable codes. */
    List<String> names() {
        List<String> out = new ArrayList<>();
        for (Code c : all()) out.add(c.name);
        return out;
    }

    /** Usable codes assigned to one owner. */
    List<String> namesOwnedBy(String owner) {
        List<String> out = new ArrayList<>();
        for (Code c : all()) {
            // Called on the given owner, which must be non-null. Unowned codes never match.
            if (owner.equalsIgnoreCase(c.owner)) out.add(c.name);
        }
        return out;
    }

    /** How many usable codes are assigned to one owner. */
    int countOwnedBy(String owner) {
        return namesOwnedBy(owner).size();
    }

    private void save(YamlConfiguration cfg) {
        try {
            cfg.save(file);
        } catch (IOException e) {
            // Save failures are only logged. The change is lost, and the next read sees the old
            // file.
            log.log(Level.SEVERE, "Could not save codes to config.yml", e);
        }
    }

    /**
     * The same immediate read-modify-write, for settings that live outside the
     * codes tree.
     */
    static synchronized void writeValue(File file, Logger log, String path, Object value) {
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        cfg.set(path, value);
        try {
            cfg.save(file);
        } catch (IOException e) {
            log.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }
}
