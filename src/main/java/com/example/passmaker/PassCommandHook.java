package com.example.passmaker;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.command.TabExecutor;

/**
 * Adds PassMaker's subcommands to LogPass's existing {@code /pass}.
 *
 * <p>LogPass registers {@code /pass} (create / reset / delete / change / setspawn / uuid /
 * op / perm). PassMaker wraps LogPass's {@code PluginCommand}: its executor and tab-completer
 * are swapped for a hook that sees every invocation first. PassMaker's own subcommands are
 * handled here; LogPass's subcommands are handed straight back to LogPass.
 * {@link #uninstall()} restores the originals on disable.
 *
 * <pre>/pass token &lt;token&gt;                        link this server to the sign-up site
 * /pass maker &lt;code&gt; &lt;uses|unlimited&gt;        create or update a sign-up code
 * /pass maker_delete &lt;code&gt;                 delete a sign-up code
 * /pass maker reload                       reload PassMaker's config
 * /pass referral [remove]                  get or delete your own invite codes</pre>
 */
final class PassCommandHook implements TabExecutor {

    /** LogPass's account commands, answered by whatever this hook wrapped. */
    private static final List<String> LOGPASS_SUBCOMMANDS =
        Arrays.asList("create", "reset", "delete", "change", "setspawn", "uuid", "op", "perm");

    /** Sent to anyone who types {@code /pass} with no recognised subcommand. */
    static final String USAGE =
        "Usage: /pass <create|reset|delete|change|setspawn|uuid|op|perm|maker|maker_delete|token|referral> ...";

    /** Permission needed for PassMaker's admin subcommands. */
    private static final String PERMISSION = "logpass.admin";

    /**
     * Invite codes draw from these 36 characters. Eight of them give 36^8 = 2,821,109,907,456
     * possible codes.
     */
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * Shared by every randomCode() call, so one instance is seeded once rather than per code.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final PassMaker plugin;
    private final PluginCommand command;

    /** LogPass's executor / tab-completer, kept so PassMaker can hand back any subcommand it
     *  doesn't own. May be null if the command had none registered. */
    private final CommandExecutor original;
    private final TabCompleter originalTab;

    /**
     * Must run before install() swaps the handlers. Reading them afterwards would capture this
     * hook itself, and delegation would then loop back here.
     */
    private PassCommandHook(PassMaker plugin, PluginCommand command) {
        this.plugin = plugin;
        this.command = command;
        this.original = command.getExecutor();
        this.originalTab = command.getTabCompleter();
    }

    /** Replaces {@code /pass}'s executor and tab-completer with this hook. The original handlers
     *  are remembered and delegated to for LogPass's subcommands. */
    static PassCommandHook install(PassMaker plugin, PluginCommand command) {
        // There is no /pass to wrap, so there is nothing to hook. Callers must handle the null.
        if (command == null) return null;
        PassCommandHook hook = new PassCommandHook(plugin, command);
        command.setExecutor(hook);
        command.setTabCompleter(hook);
        return hook;
    }

    /** Puts LogPass's original executor and tab-completer back. */
    void uninstall() {
        // Only restore if the handler is still ours. A handler set later by someone else is left
        // alone.
        if (command.getExecutor() == this) command.setExecutor(original);
        if (command.getTabCompleter() == this) command.setTabCompleter(originalTab);
    }

    /** Shows the usage line; the admin subcommands are only listed to those with
     *  {@value #PERMISSION}, the referral ones only when referrals are on. */
    private void sendUsage(CommandSender sender) {
        sender.sendMessage(USAGE);
        if (sender.hasPermission(PERMISSION)) {
            sender.sendMessage("  /pass maker <code> <uses|unlimited> - create or update a sign-up code");
            sender.sendMessage("  /pass maker_delete <code> - delete a sign-up code");
            sender.sendMessage("  /pass token <token> - link this server to the sign-up site");
            sender.sendMessage("  /pass maker reload - reload PassMaker's config");
        }
        if (plugin.settings().referral) {
            sender.sendMessage("  /pass referral (or /refer) - get a one-use invite code to give a friend");
            sender.sendMessage("  /pass referral remove (or /refer remove) - delete your unused invite codes");
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            // Bare /pass: show what this server has.
            sendUsage(sender);
            return true;
        }
        // Locale.ROOT keeps matching independent of the server's default locale, whose case rules
        // can change letters like "I".
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "maker":        return handleMaker(sender, args);
            case "maker_delete": return handleMakerDelete(sender, args);
            case "token":        return handleToken(sender, args);
            // Passes only the words after "referral". For example, "/pass referral remove" reaches
            // referralCommand as ["remove"].
            case "referral":     plugin.referralCommand(sender, Arrays.copyOfRange(args, 1, args.length)); return true;
            default:
                // Unknown words get PassMaker's usage text and never reach LogPass.
                if (!LOGPASS_SUBCOMMANDS.contains(sub)) {
                    sendUsage(sender);
                    return true;
                }
                // A real LogPass subcommand: give it to LogPass untouched so it works as usual.
                return original != null && original.onCommand(sender, command, label, args);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        boolean admin = sender.hasPermission(PERMISSION);
        // Completing the first word: LogPass's subcommands first, then PassMaker's, limited by
        // permission and the referral setting.
        if (args.length == 1) {
            List<String> out = new ArrayList<>(LOGPASS_SUBCOMMANDS);
            if (admin) {
                out.add("maker");
                out.add("maker_delete");
                out.add("token");
            }
            if (plugin.settings().referral) out.add("referral");
            return filter(out, args[0]);
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("maker")) {
            // An empty list rather than null, because null makes Bukkit fall back to suggesting
            // player names.
            if (!admin) return new ArrayList<>();
            List<String> out = new ArrayList<>();
            if (args.length == 2) {
                out.add("reload");
                out.addAll(plugin.codes().names());
            } else if (args.length == 3) {
                // These are only sample counts; handleMaker accepts any positive int.
                out.addAll(Arrays.asList("unlimited", "1", "5", "10"));
            }
            // Suggestions are matched against the word currently being typed.
            return filter(out, args[args.length - 1]);
        }
        if (sub.equals("maker_delete")) {
            return (admin && args.length == 2)
                ? filter(plugin.codes().names(), args[1])
                : new ArrayList<>();
        }
        if (sub.equals("referral")) {
            return (args.length == 2) ? filter(Arrays.asList("remove"), args[1]) : new ArrayList<>();
        }
        if (sub.equals("token")) {
            return new ArrayList<>();
        }
        // Anything else: mirror what LogPass itself would have offered.
        return originalTab != null ? originalTab.onTabComplete(sender, command, label, args) : null;
    }

    /**
     * Case-insensitive prefix match that keeps each option's own spelling. An empty typed word
     * matches every option.
     */
    private static List<String> filter(List<String> options, String typed) {
        String t = typed.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String s : options) {
            if (s.toLowerCase(Locale.ROOT).startsWith(t)) out.add(s);
        }
        return out;
    }

    // ----- /pass maker ------------------------------------------------------

    /** /pass maker <code> <uses|unlimited>  |  /pass maker reload. */
    private boolean handleMaker(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERMISSION)) {
            sender.sendMessage("You do not have permission to manage sign-up codes.");
            return true;
        }
        // "reload" is treated as a command only with exactly two words. "/pass maker reload 5"
        // still creates a code named "reload".
        if (args.length == 2 && args[1].equalsIgnoreCase("reload")) {
            sender.sendMessage(plugin.reloadAll());
            return true;
        }
        if (args.length != 3) {
            sender.sendMessage("Usage: /pass maker <code> <uses|unlimited>");
            sender.sendMessage("  uses = how many sign-ups the code allows, or \"unlimited\".  " +
                "Delete a code with /pass maker_delete <code>.");
            return true;
        }
        String name = args[1];
        // The name is checked against CodeStore's pattern before it is stored or sent to the site.
        if (!CodeStore.VALID_NAME.matcher(name).matches()) {
            sender.sendMessage("Codes may only contain letters, numbers, _ and - (max 64 characters).");
            return true;
        }
        int uses;
        if (args[2].equalsIgnoreCase("unlimited")) {
            // 0 is the stored meaning of "unlimited". That is why typed counts must be at least 1.
            uses = 0;
        } else {
            try {
                // Values outside the int range also throw NumberFormatException and get the same
                // message.
                uses = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                sender.sendMessage("Uses must be a number or \"unlimited\".");
                return true;
            }
            if (uses < 1) {
                sender.sendMessage("Uses must be at least 1 (or \"unlimited\").");
                return true;
            }
        }
        // Reuse an existing code's name, so re-running this creates or updates.
        // Without case-sensitive codes, an existing "Red" is updated even when you typed "red".
        CodeStore store = plugin.codes();
        String existing = store.existingName(name, plugin.settings().codesCaseSensitive);
        String key = existing != null ? existing : name;
        // Saved locally first, then pushed to the site. A null owner marks an admin code; referral
        // codes carry the player's account instead.
        store.put(key, uses, null);
        plugin.cloudUpsert(key, uses, null);
        sender.sendMessage((existing != null ? "Updated" : "Created")
            + " sign-up code \"" + key + "\": "
            + (uses == 0 ? "unlimited uses." : uses + (uses == 1 ? " use." : " uses.")));
        // The link is only shown once a token is set. Otherwise admins are told to link first, but
        // only if the cloud feature is on.
        if (plugin.cloudConfigured()) {
            sender.sendMessage("Sent to the PassMaker site. Players sign up at "
                + plugin.signupLink());
        } else if (plugin.settings().cloudEnabled) {
            sender.sendMessage("Not linked to the PassMaker site yet - run /pass token <token> "
                + "(create your server on the site first).");
        }
        return true;
    }

    /** /pass maker_delete <code>. */
    private boolean handleMakerDelete(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERMISSION)) {
            sender.sendMessage("You do not have permission to manage sign-up codes.");
            return true;
        }
        if (args.length != 2) {
            sender.sendMessage("Usage: /pass maker_delete <code>");
            return true;
        }
        CodeStore store = plugin.codes();
        String key = store.existingName(args[1], plugin.settings().codesCaseSensitive);
        // The site is only told to delete after the local delete succeeds. The reply uses the
        // stored spelling, not what was typed.
        if (key != null && store.delete(key)) {
            plugin.cloudDelete(key);
            sender.sendMessage("Deleted sign-up code \"" + key + "\".");
        } else {
            sender.sendMessage("No sign-up code named \"" + args[1] + "\".");
        }
        return true;
    }

    // ----- /pass token ------------------------------------------------------

    /** /pass token <token> — checks the token with the site, then links this server. */
    private boolean handleToken(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERMISSION)) {
            sender.sendMessage("You do not have permission to link this server.");
            return true;
        }
        // Anything over 200 characters is rejected before it is sent to the site or written to
        // config.yml.
        if (args.length != 2 || args[1].length() > 200) {
            sender.sendMessage("Usage: /pass token <token>");
            return true;
        }
        Settings settings = plugin.settings();
        // Prerequisites are checked in order, so the admin is told the first one missing.
        if (!settings.cloudEnabled) {
            sender.sendMessage("cloudflare.enabled is false in PassMaker's config.yml - turn it on first.");
            return true;
        }
        if (!settings.cloudUrlUsable()) {
            sender.sendMessage("No PassMaker site address is set. Put it in config.yml under "
                + "cloudflare.url (e.g. https://maker.example.workers.dev).");
            return true;
        }
        sender.sendMessage("Checking the token with " + settings.cloudUrl + " ...");
        // Returns at once. The accept or reject message arrives later from linkToken's scheduled
        // task.
        plugin.linkToken(sender, args[1]);
        return true;
    }

    /** A random invite code: 8 lowercase letters or digits. */
    static String randomCode() {
        // Callers must handle clashes with existing codes themselves; giveReferral retries until
        // the name is unused.
        StringBuilder sb = new StringBuilder(8);
        for (int i = 0; i < 8; i++) {
            sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }
}
