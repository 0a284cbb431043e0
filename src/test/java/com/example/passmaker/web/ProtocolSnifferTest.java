/*
 * Puts ProtocolSniffer into an EmbeddedChannel under its NAME and checks what it does from a
 * connection's first bytes. HTTP method bytes hand the connection to HTTP handling. Other bytes
 * pass through untouched on the shared port, with the sniffer removing itself, or close the
 * connection on the standalone port. A TLS start is closed when no keys are loaded. The
 * WebContext's service is null because no API request is made.
 */
package com.example.passmaker.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class ProtocolSnifferTest {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final WebContext web = new WebContext(null, new RateLimiter(), executor, Logger.getLogger("test"));

    private EmbeddedChannel channel(boolean rejectNonHttp) {
        EmbeddedChannel channel = new EmbeddedChannel();
        // rejectNonHttp true stands for the standalone port, false for the shared game port.
        channel.pipeline().addLast(ProtocolSniffer.NAME, new ProtocolSniffer(web, rejectNonHttp));
        return channel;
    }

    @Test
    void httpTakesOverTheConnectionEvenWhenTheMethodArrivesInPieces() throws Exception {
        web.setPage("hi".getBytes(StandardCharsets.UTF_8));
        EmbeddedChannel channel = channel(false);
        // "GE" cannot yet be told from other traffic, so nothing is written and the channel stays
        // open. The held bytes join "T / ..." to make a GET.
        assertEquals("", HttpHandlerTest.exchange(channel, executor, "GE"));
        assertTrue(channel.isOpen());
        String reply = HttpHandlerTest.exchange(channel, executor, "T / HTTP/1.1\r\n\r\n");
        assertTrue(reply.startsWith("HTTP/1.1 200 OK") && reply.endsWith("hi"), reply);
    }

    @Test
    void gameBytesPassUntouchedOnTheSharedPortAndAreClosedOnTheStandalonePort() {
        // The first byte matches the 0x16 that opens a TLS record, but the next byte, 0x00, keeps
        // it from being taken as TLS.
        byte[] handshake = {0x16, 0x00, 0x2f, 0x09};
        EmbeddedChannel shared = channel(false);
        shared.writeInbound(Unpooled.wrappedBuffer(handshake));
        ByteBuf passed = shared.readInbound();
        // The bytes reach the next handler unchanged, and the sniffer is gone from the pipeline
        // afterwards.
        assertArrayEquals(handshake, ByteBufUtil.getBytes(passed));
        passed.release();
        assertNull(shared.pipeline().get(ProtocolSniffer.NAME));

        EmbeddedChannel standalone = channel(true);
        // "GX" cannot start an HTTP method, so the standalone port closes the connection.
        standalone.writeInbound(Unpooled.copiedBuffer("GX", StandardCharsets.US_ASCII));
        assertFalse(standalone.isOpen());
    }

    @Test
    void tlsIsClosedWhenNoKeysAreLoaded() {
        EmbeddedChannel channel = channel(false);
        // 0x16 alone is held and the channel stays open; the following 0x03 0x01 settles it as
        // TLS.
        channel.writeInbound(Unpooled.wrappedBuffer(new byte[]{0x16}));
        assertTrue(channel.isOpen());
        channel.writeInbound(Unpooled.wrappedBuffer(new byte[]{0x03, 0x01}));
        assertFalse(channel.isOpen());
        // Nothing is forwarded before the close.
        assertNull(channel.readInbound());
    }
}
