/* Stand-in for the Bukkit API (not served by any registry here): only what PassMaker, bStats and the other stand-ins call. */
package org.bukkit.command;

/** Runs a command; true when it was used as meant. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
