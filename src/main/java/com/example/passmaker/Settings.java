/*
 * Reads the plugin configuration once into final fields, filling in defaults and clamping numbers
 * so the rest of the plugin can rely on their ranges. The constructor does all the reading, and
 * the three maps hold the flat web.text, web.style and messages sections as strings in file order.
 * The message helpers pick a template from the messages map, or else the caller's fallback, and
 * fill in its {min} and {max} placeholders.
 */
package com.example.passmaker;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * A snapshot of the plugin configuration. Strings are trimmed and the cloud URL
 * has its trailing slashes stripped.
 */
final class Settings {

    final boolean cloudEnabled;
    final String cloudUrl;
    final String cloudToken;
    final String cloudServerId;
    final int idlePollSeconds;
    final int activePollSeconds;

    final boolean referral;
    final int referralMaxUnused;

    final boolean shareMinecraftPort;
    final int standalonePort;
    final String standaloneBind;

    final boolean httpsEnabled;
    final String keystoreFile;
    final String keystorePassword;
    final boolean generateSelfSigned;
    final String selfSignedHostname;

    final int usernameMin;
    final int usernameMax;
    final int passwordMin;
    final int passwordMax;
    final boolean codesCaseSensitive;
    final int maxFailedAttempts;
    final int lockoutSeconds;
    final boolean debug;

    final Map<String, String> text = new LinkedHashMap<>();
    final Map<String, String> style = new LinkedHashMap<>();
    final Map<String, String> messages = new LinkedHashMap<>();

    Settings(FileConfiguration config) {
        cloudEnabled = config.getBoolean("cloudflare.enabled", true);

        String url = config.getString("cloudflare.url", "");
        url = url == null ? "" : url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        cloudUrl = url;

        String token = config.getString("cloudflare.token", "");
        cloudToken = token == null ? "" : token.trim();

        String id = config.getString("cloudflare.server-id", "");
        cloudServerId = id == null ? "" : id.trim();

        // Polling intervals have floors: a configured 0 or -3 becomes 5 seconds when idle, and an
        // active value of 0 becomes 1 second.
        idlePollSeconds = Math.max(5, config.getInt("cloudflare.idle-poll-seconds", 20));
        activePollSeconds = Math.max(1, config.getInt("cloudflare.active-poll-seconds", 2));

        referral = config.getBoolean("referral", false);
        // Any value below 1 is raised to 1.
        referralMaxUnused = Math.max(1, config.getInt("referral-max-unused", 3));

        shareMinecraftPort = config.getBoolean("server.share-minecraft-port", false);
        standalonePort = config.getInt("server.standalone-port", 0);
        standaloneBind = config.getString("server.standalone-bind", "0.0.0.0");

        httpsEnabled = config.getBoolean("server.https.enabled", true);
        keystoreFile = config.getString("server.https.keystore-file", "keystore.p12");
        keystorePassword = config.getString("server.https.keystore-password", "changeit");
        generateSelfSigned = config.getBoolean("server.https.generate-self-signed", true);
        selfSignedHostname = config.getString("server.https.self-signed-hostname", "localhost");

        int uMin = Math.max(1, config.getInt("signup.username-min-length", 3));
        // The maximum is capped at 64 and then raised to at least the minimum. A minimum of 3 and
        // a maximum of 100 give 3..64, and 10 with 5 give 10..10. The minimum itself has no cap,
        // so a minimum of 70 yields 70..70.
        int uMax = Math.max(uMin, Math.min(64, config.getInt("signup.username-max-length", 16)));
        usernameMin = uMin;
        usernameMax = uMax;
        int pMin = Math.max(1, config.getInt("signup.password-min-length", 4));
        passwordMin = pMin;
        // Uses the same clamping as usernames, with a ceiling of 128: a minimum of 4 and a maximum
        // of 500 give 4..128.
        passwordMax = Math.max(pMin, Math.min(128, config.getInt("signup.password-max-length", 64)));
        codesCaseSensitive = config.getBoolean("signup.codes-case-sensitive", false);
        maxFailedAttempts = Math.max(1, config.getInt("security.max-failed-attempts", 5));
        lockoutSeconds = Math.max(1, config.getInt("security.lockout-seconds", 300));
        debug = config.getBoolean("security.debug", false);

        copy(config.getConfigurationSection("web.text"), text);
        copy(config.getConfigurationSection("web.style"), style);
        copy(config.getConfigurationSection("messages"), messages);
    }

    /**
     * Copies only the section's direct keys and skips nested sections. Numbers, booleans and other
     * values are stored as their String.valueOf text. A missing section leaves the map empty.
     */
    private static void copy(ConfigurationSection source, Map<String, String> into) {
        if (source == null) {
            return;
        }
        for (String key : source.getKeys(false)) {
            Object value = source.get(key);
            if (value != null && !(value instanceof ConfigurationSection)) {
                into.put(key, String.valueOf(value));
            }
        }
    }

    boolean cloudUrlUsable() {
        return cloudUrl.startsWith("https://") || cloudUrl.startsWith("http://");
    }

    /** Resolves a message template, falling back to the built-in default text. */
    String message(String key, String fallback) {
        // Any {min} or {max} in the template becomes 0, so this form suits messages without
        // bounds.
        return message(key, fallback, 0, 0);
    }

    String message(String key, String fallback, int min, int max) {
        // A configured message replaces the fallback even if it lacks the placeholders. Every
        // literal occurrence is swapped, so "{min}-{max} chars" with 3 and 16 becomes "3-16
        // chars".
        String template = messages.getOrDefault(key, fallback);
        return template.replace("{min}", String.valueOf(min))
                .replace("{max}", String.valueOf(max));
    }
}
