package com.example.passmaker.web;

import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

/**
 * Everything the HTTP layer needs - rendered page, limiter, executor - in one place.
 * Page, messages, debug flag and TLS can be swapped at runtime.
 */
public final class WebContext {

    public final SignupService service;
    public final RateLimiter limiter;
    public final ExecutorService executor;
    public final Logger log;

    /**
     * The page starts empty until setPage is called. Being volatile, a page swapped at runtime is
     * seen by the I/O threads without locking.
     */
    private volatile byte[] page = new byte[0];
    private volatile String rateLimitedMessage = "Too many attempts.";
    private volatile String busyMessage = "Server busy.";
    private volatile String badRequestMessage = "Invalid request.";
    private volatile boolean debug;
    private volatile TlsSupport tls;

    public WebContext(SignupService service, RateLimiter limiter, ExecutorService executor, Logger log) {
        this.service = service;
        this.limiter = limiter;
        this.executor = executor;
        this.log = log;
    }

    public byte[] page() {
        return page;
    }

    public void setPage(byte[] page) {
        // The array is stored by reference, so the caller must not modify it afterwards.
        this.page = page;
    }

    public String rateLimitedMessage() {
        return rateLimitedMessage;
    }

    public String busyMessage() {
        return busyMessage;
    }

    public String badRequestMessage() {
        return badRequestMessage;
    }

    /**
     * These are three separate volatile writes, so a reader may briefly see new and old messages
     * mixed.
     */
    public void setMessages(String rateLimited, String busy, String badRequest) {
        this.rateLimitedMessage = rateLimited;
        this.busyMessage = busy;
        this.badRequestMessage = badRequest;
    }

    public boolean debug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** {@code null} when HTTPS is off or no keys could be loaded. */
    public TlsSupport tls() {
        return tls;
    }

    /**
     * Passing null turns HTTPS off; the sniffer then closes incoming TLS connections.
     */
    public void setTls(TlsSupport tls) {
        this.tls = tls;
    }
}
