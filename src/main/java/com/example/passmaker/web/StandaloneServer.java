package com.example.passmaker.web;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

/**
 * A standalone listener that serves the signup page on its own port.
 *
 * <p>Each connection is sniffed first - a browser talking HTTP (or TLS, when keys are set
 * up) gets the page handler, and anything else is closed, so stray Minecraft connections
 * can never be misparsed as web requests.
 */
public final class StandaloneServer {

    private final WebContext web;
    private EventLoopGroup boss;
    private EventLoopGroup workers;
    private Channel channel;

    public StandaloneServer(WebContext web) {
        this.web = web;
    }

    public void start(String host, int port) throws Exception {
        // One accept thread and two I/O threads, all daemon threads, so they don't keep the JVM
        // alive on their own.
        boss = new NioEventLoopGroup(1, new DefaultThreadFactory("PassMaker-accept", true));
        workers = new NioEventLoopGroup(2, new DefaultThreadFactory("PassMaker-web", true));
        try {
            channel = new ServerBootstrap()
                    .group(boss, workers)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            // there is no Minecraft behind this port: non-HTTP connections
                            // get closed outright
                            ch.pipeline().addLast(ProtocolSniffer.NAME,
                                    new ProtocolSniffer(web, true));
                        }
                    })
                    .bind(new InetSocketAddress(host, port))
                    .sync()
                    .channel();
        } catch (Exception e) {
            // Releases any event loop groups already created, so a failed bind leaves no threads
            // running, then rethrows to the caller.
            stop();
            throw e;
        }
    }

    /** The actually bound port (useful when {@code start} was called with port 0). */
    public int boundPort() {
        // Returns -1 before start, after stop, or after a failed start.
        return channel == null ? -1 : ((InetSocketAddress) channel.localAddress()).getPort();
    }

    /**
     * Every field is nulled after release, so calling this again, or after a failed start, does
     * nothing extra.
     */
    public void stop() {
        if (channel != null) {
            channel.close();
            channel = null;
        }
        if (boss != null) {
            // There is no quiet period; the group gets at most one second to terminate.
            boss.shutdownGracefully(0, 1, TimeUnit.SECONDS);
            boss = null;
        }
        if (workers != null) {
            workers.shutdownGracefully(0, 1, TimeUnit.SECONDS);
            workers = null;
        }
    }
}
