/* Stand-in for the Bukkit API (not served by any registry here): only what PassMaker, bStats and the other stand-ins call. */
package org.bukkit.event.server;

import org.bukkit.event.Event;

/** Fired once the server has started and opened its port. */
public class ServerLoadEvent extends Event {
}
