/*
 * Checks that RateLimiter counts failures per address, blocks an address once it reaches the
 * configured limit until the lock expires, then counts afresh, and that clear drops earlier
 * failures.
 */
package com.example.passmaker.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RateLimiterTest {

    @Test
    void locksAtTheLimitUntilExpiryThenCountsAfresh() throws Exception {
        RateLimiter limiter = new RateLimiter();
        // A limit of 2 failures and a 1-second lock.
        limiter.configure(2, 1);
        limiter.fail("1.2.3.4");
        assertFalse(limiter.isBlocked("1.2.3.4"));
        limiter.fail("1.2.3.4");
        assertTrue(limiter.isBlocked("1.2.3.4"));
        assertFalse(limiter.isBlocked("5.6.7.8"));
        // Waits past the 1-second lock.
        Thread.sleep(1100);
        assertFalse(limiter.isBlocked("1.2.3.4"));
        // The count starts over after expiry, so a single new failure does not block.
        limiter.fail("1.2.3.4");
        assertFalse(limiter.isBlocked("1.2.3.4"));
    }

    @Test
    void clearForgetsEarlierFailures() {
        RateLimiter limiter = new RateLimiter();
        limiter.configure(2, 60);
        limiter.fail("a");
        limiter.clear("a");
        limiter.fail("a");
        assertFalse(limiter.isBlocked("a"));
    }
}
