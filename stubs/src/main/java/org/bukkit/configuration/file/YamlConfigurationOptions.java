/* Stand-in for the Bukkit API (not served by any registry here): only what PassMaker, bStats and the other stand-ins call. */
package org.bukkit.configuration.file;

/** How a {@link YamlConfiguration} is saved. */
public final class YamlConfigurationOptions {
    String header;
    boolean copyDefaults;

    /** Comment lines written above the values. */
    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    /** Whether the defaults that are not set get written too. */
    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        return this;
    }
}
