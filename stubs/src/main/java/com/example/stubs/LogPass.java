/* Stand-in for LogPass, the account plug-in that PassMaker drives (not served by any registry here).
 * /pass create <name> <password> writes <lower-case name>.hash into plugins/LogPass/accounts.yml,
 * /login <account> <password> binds a player to an account, and getAccount(UUID) tells which.
 * Its plugin.yml and config.yml are in stubs/src/logpass, packed as LogPass.jar. */
package com.example.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Accounts with a password; a player logs into one. */
public final class LogPass extends JavaPlugin implements CommandExecutor {
    private final Map<UUID, String> sessions = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        getCommand("pass").setExecutor(this);
        getCommand("login").setExecutor(this);
    }

    /** The account this player is logged into, or null. */
    public String getAccount(UUID player) {
        return sessions.get(player);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        File file = new File(getDataFolder(), "accounts.yml");
        YamlConfiguration accounts = YamlConfiguration.loadConfiguration(file);
        if (command.getName().equals("login")) {
            String account = args.length == 2 ? args[0].toLowerCase(Locale.ROOT) : null;
            if (!(sender instanceof Player player) || account == null) {
                sender.sendMessage("Usage (players): /login <account> <password>");
            } else if (!hash(args[1]).equals(accounts.getString(account + ".hash"))) {
                sender.sendMessage("Wrong account or password.");
            } else {
                sessions.put(player.getUniqueId(), account);
                sender.sendMessage("Logged in as " + account + ".");
            }
            return true;
        }
        if (args.length != 3 || !args[0].equalsIgnoreCase("create")) {
            sender.sendMessage("This LogPass stand-in knows: /pass create <name> <password>");
            return true;
        }
        String key = args[1].toLowerCase(Locale.ROOT);
        if (!sender.hasPermission("logpass.admin")) {
            sender.sendMessage("You do not have permission.");
        } else if (accounts.contains(key)) {
            sender.sendMessage("Account " + key + " already exists.");
        } else if (args[2].length() < getConfig().getInt("min-password-length", 4)) {
            sender.sendMessage("Password too short.");
        } else {
            accounts.set(key + ".hash", hash(args[2]));
            try {
                accounts.save(file);
                sender.sendMessage("Account " + key + " created.");
            } catch (IOException e) {
                sender.sendMessage("Could not save accounts.yml: " + e.getMessage());
            }
        }
        return true;
    }

    private static String hash(String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
