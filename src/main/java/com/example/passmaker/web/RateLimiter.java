package com.example.passmaker.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Failed-account-creation throttling, per key. After {@code maxFails} failures the key
 * is locked out for {@code lockMillis}.
 *
 * <p>The limiter only forgets a lockout once it has expired; when the table grows
 * large, entries that are unlocked and idle for over an hour are pruned.
 */
public final class RateLimiter {

    /**
     * All fields are read and written only while holding this entry's monitor.
     */
    private static final class Entry {
        int fails;
        long lockedUntil;   // epoch millis; 0 = not locked
        long lastTouched;   // last failure time in millis
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private volatile int maxFails = 5;
    private volatile long lockMillis = 300_000L;

    public void configure(int maxAttempts, int lockSeconds) {
        // Both values are clamped to at least 1. The multiply happens in long, so large second
        // counts can't overflow int: 300 gives 300000 ms.
        this.maxFails = Math.max(1, maxAttempts);
        this.lockMillis = Math.max(1, lockSeconds) * 1000L;
    }

    public boolean isBlocked(String host) {
        Entry e = entries.get(host);
        if (e == null) {
            return false;
        }
        synchronized (e) {
            // An expired lock reports unblocked here, but the entry is reset only on the next
            // fail.
            return e.lockedUntil > System.currentTimeMillis();
        }
    }

    public void fail(String host) {
        long now = System.currentTimeMillis();
        Entry e = entries.computeIfAbsent(host, h -> new Entry());
        synchronized (e) {
            e.lastTouched = now;
            // Once a lock has expired, the failure count starts over.
            if (e.lockedUntil > 0 && e.lockedUntil <= now) {
                e.lockedUntil = 0;
                e.fails = 0;
            }
            e.fails++;
            if (e.fails >= maxFails) {
                e.lockedUntil = now + lockMillis;
                // The count is reset when locking, so after the lock expires a fresh run of
                // maxFails failures is needed to lock again.
                e.fails = 0;
            }
        }
        // Pruning runs only from fail, and only once the table exceeds 5000 keys.
        if (entries.size() > 5_000) {
            prune(now);
        }
    }

    public void clear(String host) {
        entries.remove(host);
    }

    /** Drops entries that are not locked and have been idle for over an hour. */
    private void prune(long now) {
        for (var it = entries.entrySet().iterator(); it.hasNext(); ) {
            Entry e = it.next().getValue();
            synchronized (e) {
                // Locked entries are always kept, however old; unlocked ones go after an hour with
                // no failure.
                if (e.lockedUntil <= now && now - e.lastTouched > 60 * 60_000L) {
                    it.remove();
                }
            }
        }
    }
}
