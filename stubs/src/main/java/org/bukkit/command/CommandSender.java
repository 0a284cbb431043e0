/* Stand-in for the Bukkit API (not served by any registry here): only what PassMaker, bStats and the other stand-ins call. */
package org.bukkit.command;

/** The console or a player running a command. */
public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
