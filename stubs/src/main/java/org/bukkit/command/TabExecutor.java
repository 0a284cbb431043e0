/* Stand-in for the Bukkit API (not served by any registry here): only what PassMaker, bStats and the other stand-ins call. */
package org.bukkit.command;

/** Both a command executor and its tab completer. */
public interface TabExecutor extends CommandExecutor, TabCompleter {
}
