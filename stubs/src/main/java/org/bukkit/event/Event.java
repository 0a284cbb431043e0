/* Stand-in for the Bukkit API (not served by any registry here): only what PassMaker, bStats and the other stand-ins call. */
package org.bukkit.event;

/** Something that happened on the server. */
public abstract class Event {
}
