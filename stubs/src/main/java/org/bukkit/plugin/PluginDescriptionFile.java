/* Stand-in for the Bukkit API (not served by any registry here): only what PassMaker, bStats and the other stand-ins call. */
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

/** What a plug-in's plugin.yml says of it. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend = new ArrayList<>();
    private final List<String> commands = new ArrayList<>();

    public PluginDescriptionFile(ConfigurationSection yml) {
        name = yml.getString("name");
        version = yml.getString("version", "");
        main = yml.getString("main");
        if (yml.get("depend") instanceof List<?> names) {
            names.forEach(n -> depend.add(String.valueOf(n)));
        }
        ConfigurationSection declared = yml.getConfigurationSection("commands");
        if (declared != null) {
            commands.addAll(declared.getKeys(false));
        }
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getMain() { return main; }

    /** Plug-ins that must be enabled before this one. */
    public List<String> getDepend() { return depend; }

    /** Names of the commands it declares. */
    public List<String> getCommands() { return commands; }
}
