/*
 * Finds the server's listening channels by reflection and adds one shared handler to each. When a
 * listening channel reads a newly accepted child Channel, that handler puts a ProtocolSniffer at
 * the front of the child's pipeline and passes the child on unchanged. install, isInstalled and
 * uninstall are synchronized and share the hooked list. install can run again to pick up listening
 * channels that appeared later, and uninstall undoes only what this instance added.
 */
package com.example.passmaker.web;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Hooks the plugin into the running server's own Netty listening channels.
 *
 * Every accepted connection gets a {@link ProtocolSniffer} placed first in its
 * pipeline, so the web UI can share the Minecraft port.
 *
 * The channel-future list is located structurally (any list field holding
 * channel futures) instead of by field name; if none is found, nothing is hooked.
 */
public final class NettyHook {

    /** Name of the handler added to each hooked listening channel. */
    public static final String HOOK_NAME = "passmaker_hook";

    private final Logger log;
    /**
     * Listening channels this instance added its handler to; isInstalled reports whether the list
     * is non-empty.
     */
    private final List<Channel> hooked = new ArrayList<>();
    private final Acceptor acceptor;

    public NettyHook(WebContext context, Logger log) {
        this.log = log;
        // One Acceptor serves all hooked channels, which Netty allows because the class is marked
        // Sharable.
        this.acceptor = new Acceptor(context);
    }

    /**
     * Hooks all current listening channels of the Minecraft server behind the given Bukkit server.
     *
     * @return how many listening channels were newly hooked
     */
    public synchronized int install(Object bukkitServer) throws Exception {
        List<ChannelFuture> futures = findListeningChannels(bukkitServer);
        if (futures == null) {
            return 0;
        }
        int count = 0;
        for (ChannelFuture future : futures) {
            Channel channel = future.channel();
            // The name check makes install repeatable. A channel that already carries a handler
            // named HOOK_NAME, from this or any other instance, is skipped and not counted.
            if (channel == null || channel.pipeline().get(HOOK_NAME) != null) {
                continue; // no channel yet, or already hooked
            }
            // Placed first so accepted children reach the Acceptor before any later handler in the
            // listening pipeline sees them.
            channel.pipeline().addFirst(HOOK_NAME, acceptor);
            hooked.add(channel);
            count++;
        }
        return count;
    }

    /** True while this hook has live channels. */
    public synchronized boolean isInstalled() {
        return !hooked.isEmpty();
    }

    /**
     * Removes the hook handler from every hooked listening channel. Counterpart
     * to {@link #install}. Already-accepted connections are not touched.
     */
    public synchronized void uninstall() {
        for (Channel channel : hooked) {
            try {
                // Each channel is unhooked on its own. A failure is logged at fine and the loop
                // moves on, and the list is cleared regardless, so isInstalled then returns false.
                if (channel.pipeline().get(HOOK_NAME) != null) {
                    channel.pipeline().remove(HOOK_NAME);
                }
            } catch (Exception e) {
                log.fine("Could not unhook a listening channel: " + e);
            }
        }
        hooked.clear();
    }

    /** Adds a {@link ProtocolSniffer} to every accepted connection. */
    @ChannelHandler.Sharable
    private static final class Acceptor extends ChannelInboundHandlerAdapter {

        private final WebContext web;

        Acceptor(WebContext web) {
            this.web = web;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            // A listening channel reads accepted child channels; any other message is only
            // forwarded. Each child gets its own sniffer instance.
            if (msg instanceof Channel) {
                ((Channel) msg).pipeline().addFirst(ProtocolSniffer.NAME, new ProtocolSniffer(web, false));
            }
            // The child must be forwarded, because the server's own handlers further along still
            // need the accepted channel to set it up.
            ctx.fireChannelRead(msg);
        }
    }

    private static List<ChannelFuture> findListeningChannels(Object bukkitServer) throws Exception {
        // Calls the public no-argument getServer method by reflection and searches the object it
        // returns.
        Object minecraftServer = bukkitServer.getClass().getMethod("getServer").invoke(bukkitServer);

        // Walks the class and its superclasses. It skips static and primitive fields and any field
        // whose declared type is outside net.minecraft. The first field whose value holds a
        // non-empty ChannelFuture list wins.
        for (Class<?> type = minecraftServer.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Class<?> fieldType = field.getType();
                if (fieldType.isPrimitive() || !fieldType.getName().startsWith("net.minecraft.")) {
                    continue; // only game classes are searched
                }
                field.setAccessible(true);
                Object fieldValue = field.get(minecraftServer);
                if (fieldValue == null) {
                    continue;
                }
                List<ChannelFuture> futures = channelFuturesOf(fieldValue);
                if (futures != null) {
                    return futures;
                }
            }
        }
        return null;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static List<ChannelFuture> channelFuturesOf(Object holder) throws Exception {
        // Looks only at non-static fields declared as a List type. Elements that are not
        // ChannelFuture are ignored, and a list with none sends the search on to the next field.
        for (Class<?> type = holder.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !List.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(holder);
                if (!(value instanceof List)) {
                    continue;
                }
                List<Object> raw = (List<Object>) value;
                List<ChannelFuture> futures = new ArrayList<>();
                // Snapshot under the list's own lock.
                synchronized (raw) {
                    // The copy reflects the list at this moment; channels added later are picked
                    // up only by a later install.
                    for (Object candidate : raw) {
                        if (candidate instanceof ChannelFuture) {
                            futures.add((ChannelFuture) candidate);
                        }
                    }
                }
                if (!futures.isEmpty()) {
                    return futures;
                }
            }
        }
        return null;
    }
}
