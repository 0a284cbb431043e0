package com.example.passmaker;

import java.io.File;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * The single place this plugin reaches into LogPass.
 *
 * LogPass is looked up each time it is needed. Its config and data are only
 * read; accounts are created through its own /pass create command.
 */
final class LogPassBridge {

    private Plugin logPass() {
        return Bukkit.getPluginManager().getPlugin("LogPass");
    }

    boolean available() {
        Plugin p = logPass();
        return p != null && p.isEnabled();
    }

    /** LogPass's configured minimum password length, or 4 if LogPass is missing. */
    int logPassMinPassword() {
        Plugin p = logPass();
        // Reads the config even when LogPass is disabled.
        if (p == null) return 4;
        return p.getConfig().getInt("min-password-length", 4);
    }

    /**
     * Does a LogPass account with this name already exist?
     *
     * Read from LogPass's own data file rather than asked of it.
     */
    boolean accountExists(String username) {
        Plugin p = logPass();
        if (p == null) return false;
        File data = new File(p.getDataFolder(), "accounts.yml");
        if (!data.exists()) return false;

        YamlConfiguration yml = YamlConfiguration.loadConfiguration(data);
        // LogPass keys are lowercased here. Either a hash or a password field counts as an
        // account.
        String key = username.toLowerCase();
        return yml.contains(key + ".hash") || yml.contains(key + ".password");
    }

    /**
     * The LogPass account currently bound to this player, or null.
     *
     * Called through reflection; any failure to find or call the method yields null.
     */
    String loggedInAccount(UUID playerId) {
        Plugin p = logPass();
        if (p == null) return null;
        try {
            // Only a public getAccount(UUID) is found. Any non-null result is turned into its
            // string form.
            Object account = p.getClass().getMethod("getAccount", UUID.class).invoke(p, playerId);
            return account == null ? null : String.valueOf(account);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Create a LogPass account by dispatching "/pass create" as the console.
     *
     * The outcome is judged from the account actually existing afterwards.
     */
    boolean createAccount(String username, String password) {
        // The command runs before this returns, so the existence check sees its effect. The check
        // is also true if the account already existed.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "pass create " + username + " " + password);
        return accountExists(username);
    }
}
