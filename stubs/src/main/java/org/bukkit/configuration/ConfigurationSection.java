/* Stand-in for the Bukkit API (not served by any registry here): only what PassMaker, bStats and the other stand-ins call. */
package org.bukkit.configuration;

import java.util.Set;

/** A node of a configuration: values and child sections, reached by dotted paths. */
public interface ConfigurationSection {
    /** Keys in file order; with deep, the dotted paths of nested keys too. */
    Set<String> getKeys(boolean deep);

    Object get(String path);

    /** Sets a value, creating the sections on its path; null removes it. */
    void set(String path, Object value);

    boolean contains(String path);

    boolean isSet(String path);

    boolean getBoolean(String path, boolean def);

    int getInt(String path, int def);

    String getString(String path);

    String getString(String path, String def);

    ConfigurationSection getConfigurationSection(String path);
}
