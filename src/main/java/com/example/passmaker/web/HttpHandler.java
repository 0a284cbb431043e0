/*
 * Serves the sign-up page and its two form endpoints straight from a Netty pipeline by decoding
 * raw HTTP bytes. decode buffers until the blank line after the headers and then the whole body
 * have arrived. It reads only the request line plus Content-Length and Transfer-Encoding, sets
 * handled, and routes. Every reply closes the channel once it is written. API calls are
 * rate-limited per remote address and run the sign-up service on the web executor, which also
 * writes the JSON reply, so the event loop never waits on the service.
 */
package com.example.passmaker.web;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

/** Minimal HTTP/1.1 responder: one request per connection, no chunked bodies. */
final class HttpHandler extends ByteToMessageDecoder {

    private static final int MAX_HEAD_BYTES = 8 * 1024;
    private static final int MAX_BODY_BYTES = 4 * 1024;

    private final WebContext web;
    /**
     * Becomes true once a reply has been chosen. After that all input is discarded, so one handler
     * answers at most one request.
     */
    private boolean handled;

    HttpHandler(WebContext web) {
        this.web = web;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        if (handled) {
            // Skipping keeps trailing bytes from piling up in the decoder's buffer while the reply
            // is written and the channel closes.
            in.skipBytes(in.readableBytes());
            return;
        }
        int start = in.readerIndex();
        int available = in.writerIndex();

        int headEnd = -1;
        // Each call rescans from the reader index for CR LF CR LF. The bound keeps i + 3 inside
        // the written bytes, so fewer than four bytes means no match.
        for (int i = start; i <= available - 4; i++) {
            if (in.getByte(i) == '\r' && in.getByte(i + 1) == '\n'
                    && in.getByte(i + 2) == '\r' && in.getByte(i + 3) == '\n') {
                headEnd = i;
                break;
            }
        }
        // The size test counts everything buffered, so 8193 bytes with no blank line yet get a 431
        // reply.
        if (headEnd < 0) {
            // Headers not complete yet - wait, unless they are absurdly large.
            if (in.readableBytes() > MAX_HEAD_BYTES) {
                handled = true;
                text(ctx, 431, "Request Header Fields Too Large", "Request too large.", false);
            }
            return;
        }

        // ISO-8859-1 maps each byte to one char, so the head splits on its raw CR LF pairs; only
        // the body is decoded as UTF-8.
        String[] lines = in.toString(start, headEnd - start, StandardCharsets.ISO_8859_1).split("\r\n");
        String[] requestLine = lines[0].split(" ");
        // The HTTP version is not required: "GET /" alone is enough, while a single word gets 400.
        if (requestLine.length < 2) {
            handled = true;
            text(ctx, 400, "Bad Request", "Bad request.", false);
            return;
        }
        String method = requestLine[0].toUpperCase(Locale.ROOT);
        String target = requestLine[1];
        int query = target.indexOf('?');
        // The query string is dropped and the path is not percent-decoded, so routing matches the
        // raw text.
        String path = query >= 0 ? target.substring(0, query) : target;

        int contentLength = 0;
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // Lines without a colon, or starting with one, are ignored; header names compare
            // without regard to case.
            if (colon <= 0) {
                continue;
            }
            String name = lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = lines[i].substring(colon + 1).trim();
            if (name.equals("content-length")) {
                try {
                    contentLength = Integer.parseInt(value);
                } catch (NumberFormatException ignored) {
                    contentLength = -1;
                }
            } else if (name.equals("transfer-encoding")) {
                contentLength = -1; // chunked bodies are not supported
            }
        }
        // The -1 from a non-numeric length or a Transfer-Encoding header ends here as 400, and so
        // does any negative length such as "-5".
        if (contentLength < 0) {
            handled = true;
            text(ctx, 400, "Bad Request", "Bad request.", false);
            return;
        }
        if (contentLength > MAX_BODY_BYTES) {
            handled = true;
            text(ctx, 413, "Payload Too Large", "Request too large.", false);
            return;
        }

        int bodyStart = headEnd + 4;
        // Indexes are absolute. A head ending at 100 puts the body at 104, so a 20-byte body needs
        // the writer index to reach 124 before the request is taken.
        if (available - bodyStart < contentLength) {
            return; // body not complete yet
        }
        String body = in.toString(bodyStart, contentLength, StandardCharsets.UTF_8);
        // Consumes head, terminator and body together, measured from the reader index where this
        // request began.
        in.skipBytes(bodyStart + contentLength - start);
        // Set before routing so that bytes arriving while an API reply is still pending on the
        // executor are dropped.
        handled = true;

        if (web.debug()) {
            web.log.info("[web] " + method + " " + path + " from " + ip(ctx));
        }
        route(ctx, method, path, body);
    }

    private void route(ChannelHandlerContext ctx, String method, String path, String body) {
        boolean get = method.equals("GET");
        boolean head = method.equals("HEAD");
        boolean post = method.equals("POST");

        if ((get || head) && (path.equals("/") || path.equals("/index.html"))) {
            send(ctx, 200, "OK", "text/html; charset=utf-8", web.page(), head);
        } else if ((get || head) && path.equals("/favicon.ico")) {
            // Answers favicon requests with an empty 204 for both GET and HEAD, passing headOnly
            // since there is no body.
            send(ctx, 204, "No Content", "text/plain", new byte[0], true);
        } else if (post && (path.equals("/api/check") || path.equals("/api/create"))) {
            api(ctx, path.equals("/api/create"), parseForm(body));
        } else if (path.startsWith("/api/") || path.equals("/") || path.equals("/index.html")) {
            text(ctx, 405, "Method Not Allowed", "Method not allowed.", false);
        } else {
            text(ctx, 404, "Not Found", "Not found.", false);
        }
    }

    private void api(ChannelHandlerContext ctx, boolean create, Map<String, String> form) {
        String ip = ip(ctx);
        // A blocked address is turned away before the form is read and never reaches the executor
        // or the service.
        if (web.limiter.isBlocked(ip)) {
            json(ctx, 429, "Too Many Requests", false, web.rateLimitedMessage());
            return;
        }
        String code = form.getOrDefault("code", "");
        String username = form.getOrDefault("username", "");
        String password = form.getOrDefault("password", "");

        try {
            web.executor.execute(() -> {
                SignupService.Result result;
                try {
                    // The service may block while the request is handled, so it
                    // runs on the executor rather than the event loop.
                    result = create ? web.service.create(code, username, password)
                            : web.service.check(code);
                } catch (Throwable e) {
                    web.log.log(Level.WARNING, "Sign-up request failed", e);
                    result = SignupService.Result.error(web.busyMessage());
                }

                // Only BAD_CODE records a failure for the address, and only a successful create
                // clears it. Rejected input, errors and successful checks leave the record as it
                // is.
                if (result.kind == SignupService.Kind.BAD_CODE) {
                    web.limiter.fail(ip);
                } else if (create && result.kind == SignupService.Kind.OK) {
                    web.limiter.clear(ip);
                }
                boolean ok = result.kind == SignupService.Kind.OK;
                // Service outcomes always use HTTP 200 and report success in the ok field. A
                // failure with a null message falls back to the bad-request text in json.
                json(ctx, 200, "OK", ok, ok ? null : result.message);
            });
        } catch (RejectedExecutionException e) {
            // If the executor refuses the task, no reply has been sent yet, so 503 is written here
            // from the event loop.
            json(ctx, 503, "Service Unavailable", false, web.busyMessage());
        }
    }

    /**
     * Splits on & and percent-decodes each side with URLDecoder, which also turns + into a space.
     * A pair without = gets an empty value, and a repeated key keeps its last value. Only the pair
     * with a bad escape is dropped: "code=AB%20C&x&y=%zz" gives code "AB C" and x "".
     */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        if (body == null || body.isEmpty()) {
            return form;
        }
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(equals >= 0 ? pair.substring(0, equals) : pair,
                        StandardCharsets.UTF_8);
                String value = URLDecoder.decode(equals >= 0 ? pair.substring(equals + 1) : "",
                        StandardCharsets.UTF_8);
                form.put(key, value);
            } catch (IllegalArgumentException ignored) {
                // malformed escape - skip this pair only
            }
        }
        return form;
    }

    private static String ip(ChannelHandlerContext ctx) {
        SocketAddress remote = ctx.channel().remoteAddress();
        if (remote instanceof InetSocketAddress) {
            InetSocketAddress inet = (InetSocketAddress) remote;
            // A resolved address gives its numeric text, an unresolved one falls back to the host
            // string, and a non-IP address gives its toString.
            return inet.getAddress() != null ? inet.getAddress().getHostAddress() : inet.getHostString();
        }
        return String.valueOf(remote);
    }

    /**
     * Escapes a string for use inside a JSON string literal; control characters
     * and {@code <}, {@code >}, {@code &} become {@code \\uXXXX} escapes.
     */
    static String jsonEscape(String value) {
        StringBuilder out = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (c < 0x20 || c == '<' || c == '>' || c == '&') {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }

    private void json(ChannelHandlerContext ctx, int code, String status, boolean ok, String error) {
        StringBuilder out = new StringBuilder(64);
        // Produces {"ok":true} on success and {"ok":false,"error":"..."} otherwise; the error text
        // is escaped before it goes in.
        out.append("{\"ok\":").append(ok);
        if (!ok) {
            out.append(",\"error\":\"")
                    .append(jsonEscape(error != null ? error : web.badRequestMessage()))
                    .append('"');
        }
        out.append('}');
        send(ctx, code, status, "application/json; charset=utf-8",
                out.toString().getBytes(StandardCharsets.UTF_8), false);
    }

    private void text(ChannelHandlerContext ctx, int code, String status, String body, boolean headOnly) {
        send(ctx, code, status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), headOnly);
    }

    private void send(ChannelHandlerContext ctx, int code, String status, String contentType,
                      byte[] body, boolean headOnly) {
        // Content-Length always states the full body size, even when headOnly leaves the body out,
        // as a HEAD reply requires.
        String head = "HTTP/1.1 " + code + " " + status + "\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "X-Content-Type-Options: nosniff\r\n"
                + "X-Frame-Options: DENY\r\n"
                + "Referrer-Policy: no-referrer\r\n"
                + "Connection: close\r\n\r\n";
        byte[] headBytes = head.getBytes(StandardCharsets.ISO_8859_1);
        ByteBuf response = Unpooled.buffer(headBytes.length + (headOnly ? 0 : body.length));
        response.writeBytes(headBytes);
        if (!headOnly) {
            response.writeBytes(body);
        }
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Any pipeline error just closes the connection; it is logged only when debug is on.
        if (web.debug()) {
            web.log.log(Level.INFO, "[web] connection closed: " + cause);
        }
        ctx.close();
    }
}
