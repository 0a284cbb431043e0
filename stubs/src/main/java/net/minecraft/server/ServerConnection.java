/* Stand-in for the Minecraft server's network listener. The game's own protocol is not rebuilt: a
 * plain line protocol stands in for it. A client's first line is its player name, each later line a
 * command it runs, and its messages come back as lines. */
package net.minecraft.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;
import org.bukkit.entity.Player;

/** The game port, opened with Netty; its listening channels stay in {@link #channels}. */
public final class ServerConnection {
    private final Server server;
    private final List<ChannelFuture> channels = Collections.synchronizedList(new ArrayList<>());
    private final Map<Channel, Player> players = new ConcurrentHashMap<>();
    private EventLoopGroup group;

    ServerConnection(Server server) {
        this.server = server;
    }

    public void bind(int port) throws InterruptedException {
        group = new NioEventLoopGroup(2);
        channels.add(new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new LineBasedFrameDecoder(1024),
                                new StringDecoder(StandardCharsets.UTF_8),
                                new StringEncoder(StandardCharsets.UTF_8), new Game());
                    }
                })
                .bind(port).sync());
    }

    /** The port actually bound. */
    public int port() {
        return ((InetSocketAddress) channels.get(0).channel().localAddress()).getPort();
    }

    public Collection<Player> players() {
        return players.values();
    }

    public void close() {
        channels.forEach(future -> future.channel().close().syncUninterruptibly());
        if (group != null) {
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
        }
    }

    /** One game client: the name first, then commands run on the main thread. */
    private final class Game extends SimpleChannelInboundHandler<String> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, String line) {
            String text = line.strip();
            Player player = players.get(ctx.channel());
            if (player == null) {
                if (!text.matches("[A-Za-z0-9_]{3,16}")) {
                    ctx.writeAndFlush("Player names are 3-16 letters, digits or _.\n");
                    ctx.close();
                    return;
                }
                players.put(ctx.channel(), new GamePlayer(text, ctx.channel()));
                ctx.writeAndFlush("Welcome, " + text + "! Type one command a line.\n");
            } else if (!text.isEmpty()) {
                server.getScheduler().runTask(null, () -> server.dispatchCommand(player, text));
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            players.remove(ctx.channel());
        }
    }

    /** A connected player, with the offline-mode UUID of its name; players have no permissions. */
    private static final class GamePlayer implements Player {
        private final String name;
        private final Channel channel;

        GamePlayer(String name, Channel channel) {
            this.name = name;
            this.channel = channel;
        }

        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasPermission(String permission) {
            return false;
        }

        @Override
        public void sendMessage(String message) {
            channel.writeAndFlush(message + "\n");
        }
    }
}
