package com.example.passmaker;

import com.example.passmaker.metrics.Metrics;
import com.example.passmaker.web.NettyHook;
import com.example.passmaker.web.PageRenderer;
import com.example.passmaker.web.RateLimiter;
import com.example.passmaker.web.StandaloneServer;
import com.example.passmaker.web.TlsSupport;
import com.example.passmaker.web.WebContext;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * PassMaker lets Minecraft players create their own LogPass account with a <em>sign-up
 * code</em> handed out by an admin, entered on a simple web page.
 *
 * The page can be served by the linked Cloudflare site, on the Minecraft server's own port,
 * on a small standalone port of its own, or any combination.
 */
public class PassMaker extends JavaPlugin implements Listener {

    /** PassMaker's bStats id. */
    private static final int BSTATS_PLUGIN_ID = 34532;

    /**
     * Volatile because worker threads read it while the main thread replaces it on reload or link.
     * The object is swapped whole, so readers take one local snapshot.
     */
    private volatile Settings settings;
    private CodeStore codes;
    private LogPassBridge logPass;
    private SignupLogic logic;
    private CloudLink cloud;
    private WebContext web;
    private ExecutorService workers;

    private NettyHook hook;
    private StandaloneServer standalone;
    /** Wraps LogPass's /pass so PassMaker's subcommands can live under it without colliding with
     *  LogPass's own subcommands. {@link PassCommandHook#uninstall()}ed on disable. */
    private PassCommandHook commandHook;
    /**
     * Makes onServerLoad retry only after an initial attempt was made during enable.
     */
    private boolean sharedPortAttempted;
    /** config.yml, where the cloud token and server id are written back. */
    private java.io.File configFile;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // page.html is extracted only when missing, so an admin's edited page survives restarts.
        if (!new java.io.File(getDataFolder(), "page.html").exists()) {
            saveResource("page.html", false);
        }

        configFile = new java.io.File(getDataFolder(), "config.yml");
        settings = new Settings(getConfig());
        codes = new CodeStore(configFile, getLogger());
        logPass = new LogPassBridge();

        // Checked before any thread, hook or listener exists. The fields left null are tolerated
        // by onDisable's null checks when disablePlugin runs it.
        if (!logPass.available()) {
            getLogger().severe("LogPass is not enabled - PassMaker needs it. Disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        logic = new SignupLogic(this, codes, logPass);
        cloud = new CloudLink(this, logic, codes, getLogger());

        // A small bounded pool for the slow work (web requests, token checks), with daemon threads.
        workers = new ThreadPoolExecutor(
            2, 4, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(64),
            new ThreadFactory() {
                private final AtomicInteger n = new AtomicInteger();
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "PassMaker-worker-" + n.incrementAndGet());
                    // Daemon threads never keep the JVM alive at shutdown.
                    t.setDaemon(true);
                    return t;
                }
            });

        // Must exist before applyReloadableSettings, which writes page, messages and limits into
        // it.
        web = new WebContext(logic, new RateLimiter(), workers, getLogger());

        // Applied before any listener opens, so the first request already sees the page and
        // limits.
        applyReloadableSettings();

        // Add PassMaker's commands to LogPass's existing /pass, rather than fighting
        // over the name — so they read as one command family.
        commandHook = PassCommandHook.install(this, getServer().getPluginCommand("pass"));
        if (commandHook == null) {
            getLogger().warning("Couldn't find LogPass's /pass command - PassMaker's "
                + "/pass subcommands won't be available.");
        }

        // /refer is PassMaker's own command; /pass referral and /refer do the same thing.
        PluginCommand referCmd = getCommand("refer");
        if (referCmd != null) {
            // Always returns true, so Bukkit never adds plugin.yml usage text; referralCommand
            // prints its own.
            referCmd.setExecutor((sender, c, label, args) -> {
                referralCommand(sender, args);
                return true;
            });
        }
        getServer().getPluginManager().registerEvents(this, this);

        boolean trafficWanted = settings.shareMinecraftPort || settings.standalonePort > 0;
        if (trafficWanted) {
            if (settings.httpsEnabled) {
                // TLS is loaded before the port hook and standalone server are created, so both
                // see web.tls().
                web.setTls(TlsSupport.load(new java.io.File(getDataFolder(), settings.keystoreFile),
                    settings.keystorePassword,
                    settings.generateSelfSigned, settings.selfSignedHostname, getLogger()));
            }
            if (settings.shareMinecraftPort) {
                // hook must be assigned before tryShareMinecraftPort, which calls it directly.
                hook = new NettyHook(web, getLogger());
                tryShareMinecraftPort();
            }
            if (settings.standalonePort > 0) {
                startStandalone();
            }
        }

        // Captured once for the chart below. The hosting-mode pie reports the startup value even
        // after a reload, while the referral pie reads the current settings each time.
        final boolean cloudEnabled = settings.cloudEnabled;
        if (cloudEnabled) {
            if (!settings.cloudUrlUsable()) {
                getLogger().warning("This PassMaker build has no Cloudflare site address. Put "
                    + "yours in config.yml under cloudflare.url (or rebuild with "
                    + "build.py --cloudflare-url ...).");
            } else if (settings.cloudToken.isEmpty()) {
                getLogger().warning("=====================================================================");
                getLogger().warning(" PassMaker: this server isn't linked to the sign-up site yet.");
                getLogger().warning(" 1. Create your server at " + settings.cloudUrl);
                getLogger().warning(" 2. Run this in the console:  /pass token <your token>");
                getLogger().warning("=====================================================================");
            } else {
                // The cloud link starts only with both a usable site address and a saved token.
                // Otherwise linkToken starts it later.
                cloud.start();
            }
        }

        if (!cloudEnabled && !trafficWanted) {
            getLogger().warning("Neither cloudflare.enabled nor a server-hosted page is switched on "
                + "- there is nowhere to sign up.");
        }

        // bStats: the hosting mode and whether referrals are on, as two charts.
        try {
            final Metrics metrics = new Metrics(this, BSTATS_PLUGIN_ID);
            metrics.addCustomChart(new Metrics.SimplePie("hosting_mode", () ->
                cloudEnabled
                    ? (trafficWanted ? "Cloudflare + server IP" : "Cloudflare")
                    : (trafficWanted ? "Server IP" : "None")));
            metrics.addCustomChart(new Metrics.SimplePie("referral_enabled", () ->
                settings.referral ? "Yes" : "No"));
        } catch (Throwable t) {
            getLogger().fine("bStats unavailable: " + t);
        }

    }

    @Override
    public void onDisable() {
        if (cloud != null) cloud.stop();
        if (hook != null) hook.uninstall();
        if (standalone != null) standalone.stop();
        if (commandHook != null) commandHook.uninstall();
        // Shut down last, after the network entry points that feed it are closed. shutdownNow
        // interrupts running tasks and drops queued ones.
        if (workers != null) workers.shutdownNow();
    }

    // ----- transport wiring -------------------------------------------------

    /** True if the cloud link is configured. */
    boolean cloudConfigured() {
        return cloud != null && cloud.configured();
    }
    boolean cloudConnected() {
        return cloud != null && cloud.connected();
    }

    /** The page players should visit: the site's address plus this server's id. */
    String signupLink() {
        // Reading the field once keeps cloudUrl and cloudServerId from two different reloads from
        // being mixed.
        Settings s = settings;  // one snapshot of the volatile field
        return s.cloudUrl + "/" + s.cloudServerId;
    }

    void cloudUpsert(String name, int uses, String owner) {
        if (cloud != null) cloud.upsertAsync(name, uses, owner);
    }
    void cloudDelete(String name) {
        if (cloud != null) cloud.deleteAsync(name);
    }
    void codeUsedLocally(String code, int remaining) {
        // -1 removes the code from the site, and a positive count updates it. 0 sends nothing.
        if (remaining == -1) cloudDelete(code);
        else if (remaining > 0) cloudUpsert(code, remaining, null);
    }

    /** Dispatches /pass referral, /pass referral remove, and /refer — args follow the subcommand. */
    void referralCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
            giveReferral(sender);
        } else if (args.length == 1 && args[0].equalsIgnoreCase("remove")) {
            removeReferrals(sender);
        } else {
            sender.sendMessage("Usage: /refer  (get an invite code)   or   /refer remove  (delete your unused invite codes)");
        }
    }

    /** /pass referral remove — the player deletes their own unused invite codes, so they
     *  stop working at once. */
    void removeReferrals(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players logged into an account have referral codes. "
                + "(Admins: use /pass maker_delete.)");
            return;
        }
        Player player = (Player) sender;
        String owner = logPass.loggedInAccount(player.getUniqueId());
        if (owner == null) {
            sender.sendMessage("You must be logged in to manage your referral codes.");
            return;
        }
        // The names are collected first, then each code is deleted locally and on the site.
        List<String> names = codes.namesOwnedBy(owner);
        if (names.isEmpty()) {
            sender.sendMessage("You have no active referral codes.");
            return;
        }
        // Delete locally, then from the cloud too.
        for (String name : names) {
            codes.delete(name);
            cloudDelete(name);
        }
        sender.sendMessage("Removed " + names.size() + " referral code"
            + (names.size() == 1 ? "" : "s") + ". Anyone holding them can no longer use them.");
    }

    /**
     * /pass referral and /refer — let a player who's logged into an account hand a friend a
     * one-use invite code tied to that account. The player can have only a limited number of
     * unused codes at a time.
     */
    void giveReferral(CommandSender sender) {
        Settings settings = this.settings;
        if (!settings.referral) {
            sender.sendMessage("Referral codes are turned off on this server.");
            return;
        }
        // The code is tied to the player's own account, so a non-player sender has none.
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players logged into an account can make referral codes. "
                + "(Admins: use /pass maker.)");
            return;
        }
        String owner = logPass.loggedInAccount(((Player) sender).getUniqueId());
        if (owner == null) {
            sender.sendMessage("You must be logged in to make a referral code.");
            return;
        }
        // For example, with a limit of 3 and 3 unused codes, the request is refused until one is
        // used.
        if (codes.countOwnedBy(owner) >= settings.referralMaxUnused) {
            sender.sendMessage("You already have " + settings.referralMaxUnused
                + " unused referral codes. Wait until a friend uses one first.");
            return;
        }
        // A random name that clashes with no existing code, ignoring case.
        String name;
        // The clash check ignores case, so the new name is unique even when codes are
        // case-insensitive. With 36^8 names, repeats are rare.
        do {
            name = PassCommandHook.randomCode();
        } while (codes.existingName(name, false) != null);
        codes.put(name, 1, owner);
        cloudUpsert(name, 1, owner);
        sender.sendMessage("Your one-use invite code: " + name);
        if (cloudConfigured()) {
            sender.sendMessage("Your friend goes to " + signupLink() + " and enters it.");
        }
    }

    /** /pass token <token> — verifies against the cloud API, then persists to config.yml. */
    void linkToken(final CommandSender sender, final String token) {
        // The token check runs off the main thread. The result is handled back on the main thread,
        // where messages and config changes are made.
        workers.execute(() -> {
            CloudLink.Reply reply = cloud.verifyToken(token);
            Bukkit.getScheduler().runTask(this, () -> {
                if (reply.ok()) {
                    String id = String.valueOf(reply.json.get("serverId"));
                    // Both values are written to disk first, then reloadConfig and a fresh
                    // Settings pick them up before the link starts with the new token.
                    CodeStore.writeValue(configFile, getLogger(), "cloudflare.token", token);
                    CodeStore.writeValue(configFile, getLogger(), "cloudflare.server-id", id);
                    reloadConfig();
                    settings = new Settings(getConfig());
                    cloud.start();
                    sender.sendMessage("Token accepted - this server is now linked as \"" + id + "\".");
                    sender.sendMessage("Players sign up at " + signupLink()
                        + "  (create codes with /pass maker <code> <uses|unlimited>)");
                } else if (reply.status == 401) {
                    sender.sendMessage("The site says that token isn't valid. Copy it again from "
                        + "the page where you created your server (or make a new one in your panel).");
                } else {
                    sender.sendMessage("Couldn't verify the token: " + reply.error);
                }
            });
        });
    }

    /** Tries once to attach to the Minecraft server's port. Logs the outcome either way; if the
     *  port isn't open yet, {@link #onServerLoad} tries again. */
    private void tryShareMinecraftPort() {
        // Set before trying, so onServerLoad knows an attempt was made even if it fails.
        sharedPortAttempted = true;
        try {
            // A count of 0 means the port wasn't open yet rather than an error.
            int installed = hook.install(getServer());
            if (installed > 0) {
                getLogger().info("Sign-up page is live on the Minecraft server's own port"
                    + (web.tls() != null ? " (http:// and https://)." : " (http://)."));
            } else {
                getLogger().info("Minecraft port isn't open yet - will hook it once the server has finished starting.");
            }
        } catch (Throwable t) {
            getLogger().warning("Could not attach to the Minecraft port (" + t + "). Set "
                + "server.standalone-port in config.yml to serve the page on its own port instead.");
        }
    }

    @EventHandler
    public void onServerLoad(ServerLoadEvent event) {
        // Retries only if sharing is configured, the first attempt happened, and it didn't take.
        if (hook == null || hook.isInstalled() || !sharedPortAttempted) return;
        tryShareMinecraftPort();
        if (!hook.isInstalled()) {
            getLogger().warning("Still couldn't find the Minecraft port to share. Set "
                + "server.standalone-port in config.yml to serve the page on its own port instead.");
        }
    }

    private void startStandalone() {
        try {
            standalone = new StandaloneServer(web);
            standalone.start(settings.standaloneBind, settings.standalonePort);
            getLogger().info("Sign-up page also listening on " + settings.standaloneBind + ":"
                + settings.standalonePort + (web.tls() != null ? " (http:// and https://)." : " (http://)."));
        } catch (Exception e) {
            // Don't kill the plugin: only the standalone port is lost. Log clearly instead.
            getLogger().warning("Could not open standalone port " + settings.standalonePort + ": " + e);
            // Cleared so onDisable doesn't stop a server that never opened.
            standalone = null;
        }
    }

    // ----- package accessors ------------------------------------------------

    LogPassBridge logPass() { return logPass; }
    Settings settings() { return settings; }
    CodeStore codes() { return codes; }

    /** Re-reads config.yml and page.html and restarts the cloud link. */
    String reloadAll() {
        reloadConfig();
        settings = new Settings(getConfig());
        applyReloadableSettings();
        // Settings are swapped before the cloud link restarts, so it uses the new values. Port and
        // TLS objects are not rebuilt here.
        if (cloud != null) cloud.start();
        return "PassMaker reloaded (page, texts, messages, limits, codes). "
            + "Port and HTTPS changes need a restart.";
    }

    /** Wires every setting that can change without a restart. */
    private void applyReloadableSettings() {
        Settings s = settings;
        web.limiter.configure(s.maxFailedAttempts, s.lockoutSeconds);
        web.setDebug(s.debug);
        web.setMessages(
            s.message("rate-limited", "Too many wrong codes. Try again in a few minutes."),
            s.message("server-busy", "The server is busy - try again in a moment."),
            s.message("bad-request", "Invalid request."));
        String tpl;
        // Falls back from the file on disk to the copy bundled in the jar, then to an empty
        // template if neither can be read.
        try {
            tpl = new String(java.nio.file.Files.readAllBytes(
                new java.io.File(getDataFolder(), "page.html").toPath()),
                java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            getLogger().warning("Couldn't read page.html (" + e.getMessage() + ") - using the built-in page.");
            try (java.io.InputStream in = getResource("page.html")) {
                tpl = in == null ? "" : new String(in.readAllBytes(),
                    java.nio.charset.StandardCharsets.UTF_8);
            } catch (java.io.IOException ignored) {
                tpl = "";
            }
        }
        web.setPage(PageRenderer.render(tpl, s.text, s.style));
    }
}
