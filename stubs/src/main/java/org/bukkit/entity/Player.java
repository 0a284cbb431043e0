/* Stand-in for the Bukkit API (not served by any registry here): only what PassMaker, bStats and the other stand-ins call. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

/** A connected player. */
public interface Player extends CommandSender {
    UUID getUniqueId();
}
