package com.example.passmaker.web;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Sits at the very front of the pipeline and peeks at the first bytes of every
 * connection, so ONE port serves Minecraft (native protocol untouched),
 * HTTP (the signup page) and, when keys are set up, HTTPS.
 *
 * <p>Detection is deliberately conservative - only clear HTTP/TLS byte signatures count,
 * everything else is assumed Minecraft. Minecraft connections get this handler removed
 * (or are closed when {@code rejectNonHttp} is set); HTTP/HTTPS connections get the whole
 * HTTP pipeline (read timeout, optional TLS, the page handler) and this handler removes
 * itself, so the data that followed the sniffed bytes flows straight into it. TLS
 * connections are closed when no keys are loaded.
 */
public final class ProtocolSniffer extends ByteToMessageDecoder {

    /**
     * takeOver relies on this name to keep itself while clearing the rest of the pipeline.
     */
    public static final String NAME = "passmaker_sniffer";

    private final WebContext web;
    private final boolean rejectNonHttp;

    public ProtocolSniffer(WebContext web, boolean rejectNonHttp) {
        this.web = web;
        this.rejectNonHttp = rejectNonHttp;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // detect reads the byte at readerIndex unconditionally, so it must not run on an empty
        // buffer.
        if (!in.isReadable()) {
            return;
        }
        switch (detect(in)) {
            case MINECRAFT -> {
                if (rejectNonHttp) {
                    // no native protocol served here: discard and drop
                    in.skipBytes(in.readableBytes());
                    ctx.close();
                } else {
                    // Nothing has been consumed, so removing the decoder passes the full buffered
                    // stream on to the next handler.
                    ctx.pipeline().remove(this); // the native decoders take over
                }
            }
            case HTTP -> takeOver(ctx, false);
            case TLS -> {
                if (web.tls() == null) {
                    // no keys loaded: close instead of leaving the client's handshake
                    // hanging
                    in.skipBytes(in.readableBytes());
                    ctx.close();
                } else {
                    takeOver(ctx, true);
                }
            }
            case NEED_MORE -> {
                // wait for more bytes
            }
        }
    }

    private void takeOver(ChannelHandlerContext ctx, boolean tls) {
        ChannelPipeline pipeline = ctx.pipeline();
        // throw out the whole native framing chain (timeouts included) - the HTTP
        // pipeline starts from a clean slate
        List<String> others = new ArrayList<>();
        // Names are collected first so that handlers are removed after iterating, not during it.
        for (var entry : pipeline) {
            others.add(entry.getKey());
        }
        for (String name : others) {
            if (!NAME.equals(name)) {
                pipeline.remove(name);
            }
        }
        // Idle HTTP connections are closed after 20 seconds without a read.
        pipeline.addLast("passmaker_timeout", new ReadTimeoutHandler(20));
        if (tls) {
            pipeline.addLast("passmaker_ssl", new SslHandler(web.tls().newEngine()));
        }
        pipeline.addLast("passmaker_http", new HttpHandler(web));
        pipeline.remove(this); // handlers added after this one still receive the sniffed bytes
    }

    private enum Kind {MINECRAFT, HTTP, TLS, NEED_MORE}

    /**
     * Only the first 4 bytes are compared, so short method names carry their trailing space to
     * fill 4 bytes.
     */
    private static final byte[][] METHODS = {
            "GET ".getBytes(StandardCharsets.US_ASCII),
            "POST".getBytes(StandardCharsets.US_ASCII),
            "HEAD".getBytes(StandardCharsets.US_ASCII),
            "PUT ".getBytes(StandardCharsets.US_ASCII),
            "DELE".getBytes(StandardCharsets.US_ASCII), // DELETE
            "OPTI".getBytes(StandardCharsets.US_ASCII), // OPTIONS
            "PATC".getBytes(StandardCharsets.US_ASCII), // PATCH
    };

    static Kind detect(ByteBuf in) {
        int available = in.readableBytes();
        int base = in.readerIndex();
        int first = in.getUnsignedByte(base);

        // 0x16 is the TLS handshake record type, and the next byte is major version 3. A Minecraft
        // packet whose varint length is 22 also starts with 0x16, so the second byte decides.
        if (first == 0x16) {
            // TLS handshake record: <0x16> <major> <minor> ...
            if (available < 2) {
                // Only one byte has arrived; the version byte is needed to tell TLS from
                // Minecraft.
                return Kind.NEED_MORE;
            }
            return in.getUnsignedByte(base + 1) == 0x03 ? Kind.TLS : Kind.MINECRAFT;
        }

        boolean couldBeHttp = false;
        // With fewer than 4 bytes, a prefix match means wait. For example "GE" gives NEED_MORE,
        // while "GX" gives MINECRAFT at once.
        int n = Math.min(available, 4);
        for (byte[] method : METHODS) {
            boolean prefix = true;
            for (int i = 0; i < n; i++) {
                if (in.getByte(base + i) != method[i]) {
                    prefix = false;
                    break;
                }
            }
            if (prefix) {
                if (available >= 4) {
                    return Kind.HTTP;
                }
                couldBeHttp = true;
            }
        }
        if (couldBeHttp) {
            return Kind.NEED_MORE;
        }
        // anything else - including the first varint byte of a minecraft handshake -
        // is assumed to be the native protocol
        return Kind.MINECRAFT;
    }
}
