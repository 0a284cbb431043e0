/*
 * Tests Settings built from in-memory YAML. The tests cover clamping numbers into ranges and
 * falling back to defaults, trimming the site url and token and deciding whether the url can be
 * used, placeholders in messages, and the web text and style maps. One test also checks that the
 * site url given to the build ended up in the shipped config.yml.
 */
package com.example.passmaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class SettingsTest {

    /**
     * Builds Settings from YAML text with no file on disk.
     */
    static Settings settings(String yaml) {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(yaml);
        return new Settings(config);
    }

    @Test
    void numbersAreClampedIntoTheirRanges() {
        Settings s = settings("""
                cloudflare: {idle-poll-seconds: 0, active-poll-seconds: -3}
                referral-max-unused: 0
                signup: {username-min-length: 70, username-max-length: 100, password-min-length: 0, password-max-length: 500}
                security: {max-failed-attempts: 0, lockout-seconds: -1}
                """);
        // Idle 0 becomes 5 and active -3 becomes 1. A username minimum of 70 also caps the maximum
        // of 100 at 70. A password length of 0 becomes 1 and 500 becomes 128, while failed
        // attempts 0 and lockout -1 both become 1.
        assertEquals(List.of(5, 1, 1, 70, 70, 1, 128, 1, 1), List.of(s.idlePollSeconds, s.activePollSeconds,
                s.referralMaxUnused, s.usernameMin, s.usernameMax, s.passwordMin, s.passwordMax,
                s.maxFailedAttempts, s.lockoutSeconds));
        // With a minimum of 10 and a maximum of 5, the maximum is raised to 10; every other value
        // keeps its default.
        Settings d = settings("signup: {username-min-length: 10, username-max-length: 5}");
        assertEquals(List.of(20, 2, 3, 10, 10, 4, 64, 5, 300), List.of(d.idlePollSeconds, d.activePollSeconds,
                d.referralMaxUnused, d.usernameMin, d.usernameMax, d.passwordMin, d.passwordMax,
                d.maxFailedAttempts, d.lockoutSeconds));
    }

    @Test
    void theBuildPutsItsSiteAddressIntoTheShippedConfig() {
        // build.py --cloudflare-url URL hands URL to Maven, and Surefire hands it on to here.
        assertEquals(System.getProperty("cloudflare.url"),
                YamlConfiguration.loadConfiguration(TestServer.JAR_CONFIG).getString("cloudflare.url"));
    }

    @Test
    void theSiteAddressIsTrimmedAndMustBeHttp() {
        // Surrounding spaces and the trailing slashes are removed, and the token is trimmed too.
        Settings s = settings("cloudflare: {url: ' https://maker.test// ', token: ' t '}");
        assertEquals("https://maker.test", s.cloudUrl);
        assertEquals("t", s.cloudToken);
        assertTrue(s.cloudUrlUsable());
        // A url without an http scheme is not usable, and neither is a missing one.
        assertFalse(settings("cloudflare: {url: 'maker.test'}").cloudUrlUsable());
        assertFalse(settings("").cloudUrlUsable());
    }

    @Test
    void messagesFillBoundsAndTheConfiguredTextWins() {
        Settings s = settings("""
                messages: {invalid-username: '{min}-{max} chars, {min} at least'}
                web: {text: {title: Hi, nested: {x: 1}}, style: {card-color: 5}}
                """);
        // The configured text wins over the fallback, and every {min} is filled.
        assertEquals("3-16 chars, 3 at least", s.message("invalid-username", "fallback", 3, 16));
        assertEquals("At least 6, 0", s.message("password-too-short", "At least {min}, {max}", 6, 0));
        // Without bounds, {min} becomes 0.
        assertEquals("Min 0", s.message("other", "Min {min}"));
        // Only plain values are kept in text, so the nested map is dropped; the number 5 in style
        // comes back as the string "5".
        assertEquals(Map.of("title", "Hi"), s.text);
        assertEquals(Map.of("card-color", "5"), s.style);
    }
}
