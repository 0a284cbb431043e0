/* Stand-in for the Bukkit API (not served by any registry here): only what PassMaker, bStats and the other stand-ins call. */
package org.bukkit.scheduler;

/** A task handed to the scheduler. */
public interface BukkitTask {
}
