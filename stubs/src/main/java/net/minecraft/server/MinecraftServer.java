/* Stand-in for the Minecraft game server behind the Bukkit API: it holds the network listener, in a
 * field of a net.minecraft type, where plug-ins that share the game port look for it. */
package net.minecraft.server;

import org.bukkit.Server;

/** The game server: what {@code CraftServer.getServer()} gives. */
public final class MinecraftServer {
    private final ServerConnection connection;

    public MinecraftServer(Server server) {
        connection = new ServerConnection(server);
    }

    public ServerConnection connection() {
        return connection;
    }
}
