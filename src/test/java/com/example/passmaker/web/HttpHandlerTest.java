/*
 * Drives HttpHandler on Netty EmbeddedChannels and checks the raw bytes written back. Each channel
 * shares a WebContext that holds a fake SignupService, a RateLimiter and a single-thread executor.
 * The exchange helper writes request pieces inbound, waits for the executor to drain, then runs
 * the channel's pending tasks so replies handed back from the executor get written. The tests
 * cover routing by path and method, refusal of malformed or oversized requests, form decoding,
 * JSON escaping of error texts, address lockout and the 503 reply when the executor refuses work.
 */
package com.example.passmaker.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class HttpHandlerTest {

    /** Accepts the code "good"; any other code is a bad code. */
    private final SignupService service = new SignupService() {
        @Override
        public Result check(String code) {
            // The "<" and ">" in the message check that error texts are escaped in the JSON reply.
            return code.equals("good") ? Result.ok() : Result.badCode("Bad <code>");
        }

        @Override
        public Result create(String code, String username, String password) {
            // The code is checked first, so a bad code gives the bad-code result before the
            // password is looked at. Passwords under 4 characters are then rejected.
            return check(code).kind != Kind.OK ? check(code)
                    : password.length() < 4 ? Result.rejected("Too short") : Result.ok();
        }
    };
    /**
     * One thread means tasks run in submission order, which lets exchange wait for earlier work
     * with an empty task.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final WebContext web = new WebContext(service, new RateLimiter(), executor, Logger.getLogger("test"));

    /** Sends the parts in turn on one connection and returns all that came back. */
    static String exchange(EmbeddedChannel channel, ExecutorService executor, String... parts) throws Exception {
        for (String part : parts) {
            channel.writeInbound(Unpooled.copiedBuffer(part, StandardCharsets.ISO_8859_1));
        }
        // The empty task can finish only after every task queued before it, so any service call
        // set off by the writes is done (or 5 s passes and get throws).
        executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        // Tasks handed to the channel's event loop from other threads, such as replies after the
        // service answers, run only when called here.
        channel.runPendingTasks();
        StringBuilder out = new StringBuilder();
        // Reads outbound buffers until null, releasing each after appending it.
        for (ByteBuf buf; (buf = channel.readOutbound()) != null; buf.release()) {
            out.append(buf.toString(StandardCharsets.UTF_8));
        }
        return out.toString();
    }

    private String request(String... parts) throws Exception {
        // The page is 11 bytes, which the HEAD test checks as Content-Length.
        web.setPage("<p>page</p>".getBytes(StandardCharsets.UTF_8));
        return exchange(new EmbeddedChannel(new HttpHandler(web)), executor, parts);
    }

    @Test
    void servesThePageFaviconAndErrorsByPathAndMethod() throws Exception {
        String page = request("GET /?x=1 HTTP/1.1\r\nHost: a\r\n\r\n");
        assertTrue(page.startsWith("HTTP/1.1 200 OK\r\nContent-Type: text/html"), page);
        assertTrue(page.endsWith("\r\n\r\n<p>page</p>"), page);
        String head = request("HEAD /index.html HTTP/1.1\r\n\r\n");
        // HEAD reports the page's length but sends no body after the blank line.
        assertTrue(head.contains("Content-Length: 11\r\n") && head.endsWith("\r\n\r\n"), head);
        assertTrue(request("GET /favicon.ico HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 204 "));
        assertTrue(request("GET /other HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 "));
        // The API path accepts only POST and the page only GET/HEAD, so each gets 405 for the
        // other method.
        assertTrue(request("GET /api/check HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 405 "));
        assertTrue(request("POST / HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 405 "));
    }

    @Test
    void refusesMalformedOversizedAndChunkedRequests() throws Exception {
        assertTrue(request("NONSENSE\r\n\r\n").startsWith("HTTP/1.1 400 "));
        // Chunked bodies are refused with 400, as is a Content-Length that is not a number.
        assertTrue(request("POST /api/check HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n").startsWith("HTTP/1.1 400 "));
        assertTrue(request("POST /api/check HTTP/1.1\r\nContent-Length: x\r\n\r\n").startsWith("HTTP/1.1 400 "));
        // A declared length of 4097 is refused as too large before any body arrives.
        assertTrue(request("POST /api/check HTTP/1.1\r\nContent-Length: 4097\r\n\r\n").startsWith("HTTP/1.1 413 "));
        // A header that grows past 8200 characters gets 431 even though the head never ends.
        assertTrue(request("GET / HTTP/1.1\r\nX: " + "a".repeat(8200)).startsWith("HTTP/1.1 431 "));
        // A head with no closing blank line gets no reply yet.
        assertEquals("", request("GET / HTTP/1.1\r\nHost: a\r\n"));
    }

    @Test
    void apiAnswersFromTheServiceWithABodyThatArrivesLater() throws Exception {
        // "%6F" decodes to "o", so the code becomes "good", and "+" becomes a space. "%zz" is a
        // bad escape.
        String body = "code=go%6Fd&username=a+b&password=p%zz";
        // The body comes as a second write after the head, so the handler must wait for
        // Content-Length bytes.
        String reply = request("POST /api/check HTTP/1.1\r\nContent-Length: " + body.length() + "\r\n\r\n", body);
        assertTrue(reply.startsWith("HTTP/1.1 200 ") && reply.endsWith("{\"ok\":true}"), reply);
        // The bad escape drops the password alone, which then is empty and too short.
        reply = post("/api/create", body);
        assertTrue(reply.endsWith("{\"ok\":false,\"error\":\"Too short\"}"), reply);
        reply = post("/api/check", "code=bad");
        assertTrue(reply.endsWith("{\"ok\":false,\"error\":\"Bad \\u003ccode\\u003e\"}"), reply);
    }

    private String post(String path, String body) throws Exception {
        return request("POST " + path + " HTTP/1.1\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
    }

    @Test
    void badCodesLockTheAddressOutAndOnlyAGoodCreateClearsIt() throws Exception {
        // Two failures lock an address for 60 seconds.
        web.limiter.configure(2, 60);
        // The three texts are for a locked address, a full executor and an invalid code; "Slow
        // down" and "Busy" are checked below.
        web.setMessages("Slow down", "Busy", "Invalid");
        post("/api/check", "code=bad");
        post("/api/create", "code=good&username=al&password=pw12");
        post("/api/check", "code=bad");
        // Trace: bad (1 failure), good create (cleared), bad (1). This good check answers ok but
        // does not clear the count.
        assertTrue(post("/api/check", "code=good").endsWith("{\"ok\":true}"));
        // A rejected create with a good code also leaves the count, so the next bad code makes 2
        // and locks.
        post("/api/create", "code=good&username=al&password=pw");
        post("/api/check", "code=bad");
        String locked = post("/api/check", "code=good");
        assertTrue(locked.startsWith("HTTP/1.1 429 ") && locked.endsWith("\"error\":\"Slow down\"}"), locked);
    }

    @Test
    void aFullExecutorGets503() throws Exception {
        // The shut-down executor refuses new tasks, which the handler must answer with 503.
        executor.shutdown();
        web.setPage(new byte[0]);
        web.setMessages("Slow down", "Busy", "Invalid");
        EmbeddedChannel channel = new EmbeddedChannel(new HttpHandler(web));
        // No wait on the executor is possible here; the 503 is written straight away on the
        // channel.
        channel.writeInbound(Unpooled.copiedBuffer("POST /api/check HTTP/1.1\r\nContent-Length: 9\r\n\r\ncode=good", StandardCharsets.ISO_8859_1));
        ByteBuf reply = channel.readOutbound();
        String text = reply.toString(StandardCharsets.UTF_8);
        assertTrue(text.startsWith("HTTP/1.1 503 ") && text.endsWith("{\"ok\":false,\"error\":\"Busy\"}"), text);
        reply.release();
    }
}
