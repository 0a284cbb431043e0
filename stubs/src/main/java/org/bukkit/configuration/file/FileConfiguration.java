/* Stand-in for the Bukkit API (not served by any registry here): only what PassMaker, bStats and the other stand-ins call. */
package org.bukkit.configuration.file;

import org.bukkit.configuration.MemorySection;

/** A configuration read from a file. */
public abstract class FileConfiguration extends MemorySection {
}
