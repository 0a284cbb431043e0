/* Stand-in for the Bukkit API (not served by any registry here): only what PassMaker, bStats and the other stand-ins call. */
package org.bukkit.command;

/** A named command. */
public class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
