/* Stand-in for the Minecraft server that runs Bukkit plug-ins (no registry here serves one). It loads
 * plugins/*.jar by their plugin.yml, dependencies first, enables them on one main thread that also
 * runs scheduled work, opens the game port, fires ServerLoadEvent, and reads console commands. */
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraft.server.MinecraftServer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** The server, its plug-in manager and its scheduler. */
public final class CraftServer implements Server, PluginManager, BukkitScheduler {
    private static final Logger LOG = Logger.getLogger("Minecraft");

    private final File folder;
    private final int port;
    private final ExecutorService main = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));
    private final MinecraftServer minecraft = new MinecraftServer(this);
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new TreeMap<>();
    private final List<Map.Entry<Plugin, Listener>> listeners = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    /** A server in this folder (plug-in data goes to its plugins/), on this game port (0: any). */
    public CraftServer(File folder, int port) {
        this.folder = folder;
        this.port = port;
        Bukkit.setServer(this);
    }

    /** Runs a server in the working folder: server.properties, plugins/*.jar, commands on stdin. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] [%3$s] %5$s%6$s%n");
        Properties properties = new Properties();
        File propertiesFile = new File("server.properties");
        if (propertiesFile.exists()) {
            try (FileReader reader = new FileReader(propertiesFile, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        CraftServer server = new CraftServer(new File("."), Integer.parseInt(properties.getProperty("server-port", "25565").trim()));
        server.start(jars == null ? List.of() : Arrays.asList(jars));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String command = line.strip();
            if (command.equals("stop")) {
                server.stop();
                System.exit(0);
            } else if (line.endsWith("\t")) {
                String typed = line.substring(0, line.length() - 1);
                System.out.println(String.join("  ", server.onMain(() -> server.complete(server.console, typed))));
            } else if (!command.isEmpty()) {
                server.main.execute(() -> server.dispatchCommand(server.console, command));
            }
        }
    }

    /** Loads the plug-ins (jars or folders with a plugin.yml), enables them, opens the port. */
    public void start(List<File> sources) throws Exception {
        for (File source : sources) {
            load(source);
        }
        // This only moves plug-ins with no depend entry ahead of those with one, keeping file
        // order inside each group. Bukkit instead orders plug-ins by the dependencies they name
        // and refuses one whose dependency is missing. This stub does neither.
        plugins.sort(Comparator.comparing(p -> p.getDescription().getDepend().isEmpty() ? 0 : 1));
        onMain(() -> {
            plugins.forEach(this::enable);
            return null;
        });
        minecraft.connection().bind(port);
        LOG.info("Done! Game port " + getPort() + " is open.");
        onMain(() -> callEvent(new ServerLoadEvent()));
    }

    private void load(File source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{source.toURI().toURL()}, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) {
            LOG.warning(source + " has no plugin.yml - skipped.");
            return;
        }
        YamlConfiguration config = new YamlConfiguration();
        try (InputStream in = yml.openStream()) {
            config.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        PluginDescriptionFile description = new PluginDescriptionFile(config);
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(new File(folder, "plugins"), description.getName()), loader);
        for (String name : description.getCommands()) {
            commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name, plugin));
        }
        plugins.add(plugin);
    }

    private void enable(JavaPlugin plugin) {
        LOG.info("Enabling " + plugin.getName() + " " + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Error enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    /** Disables every plug-in, last loaded first, and closes the game port. */
    public void stop() throws Exception {
        onMain(() -> {
            for (int i = plugins.size() - 1; i >= 0; i--) {
                disablePlugin(plugins.get(i));
            }
            return null;
        });
        minecraft.connection().close();
        main.shutdown();
    }

    /** Runs work on the main thread and waits for it. */
    public <T> T onMain(Callable<T> work) throws Exception {
        return main.submit(work).get();
    }

    public int getPort() {
        return minecraft.connection().port();
    }

    /** The game server, which holds the network listener. */
    public MinecraftServer getServer() {
        return minecraft;
    }

    /** Hands an event to every registered {@link EventHandler} method that takes it. */
    public Void callEvent(Event event) {
        for (Map.Entry<Plugin, Listener> entry : new ArrayList<>(listeners)) {
            // getMethods finds only public handler methods, while Bukkit also registers the
            // listener class's own non-public ones.
            for (Method method : entry.getValue().getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(entry.getValue(), event);
                    } catch (ReflectiveOperationException e) {
                        LOG.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                                + " to " + entry.getKey().getName(), e);
                    }
                }
            }
        }
        return null;
    }

    /** The completions of a partly typed command line, as a tab at its end would give. */
    public List<String> complete(CommandSender sender, String typed) {
        String[] words = typed.replaceFirst("^/", "").split(" ", -1);
        if (words.length == 1) {
            return commands.keySet().stream().filter(name -> name.startsWith(words[0].toLowerCase(Locale.ROOT))).toList();
        }
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || !command.getPlugin().isEnabled()) {
            return List.of();
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        List<String> out = command.getTabCompleter() == null ? null
                : command.getTabCompleter().onTabComplete(sender, command, words[0], args);
        if (out == null) {
            String last = args[args.length - 1].toLowerCase(Locale.ROOT);
            out = getOnlinePlayers().stream().map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(last)).toList();
        }
        return out;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.strip().replaceFirst("^/", "").split(" +");
        PluginCommand command = getPluginCommand(words[0]);
        // No permission check is made before the executor runs, unlike Bukkit, which tests the
        // command's declared permission first.
        if (command == null || command.getExecutor() == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage("Unknown command \"" + words[0] + "\".");
            return false;
        }
        try {
            // The executor's boolean result is dropped. Bukkit sends the usage text from
            // plugin.yml when it is false.
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Error running /" + commandLine, e);
            sender.sendMessage("An internal error occurred while running this command.");
        }
        return true;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    @Override
    public String getName() {
        return "PassMaker stand-in server";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public boolean getOnlineMode() {
        // This is always false here, while Bukkit reports the server's online-mode setting.
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return minecraft.connection().players();
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            LOG.info("Disabling " + plugin.getName());
            try {
                ((JavaPlugin) plugin).setEnabled(false);
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Error disabling " + plugin.getName(), t);
            }
        }
        // Only the plug-in's listeners are dropped. Bukkit also cancels the plug-in's scheduled
        // tasks, but here work already queued through runTask still runs after disabling.
        listeners.removeIf(entry -> entry.getKey() == plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plug-in is kept only to tag the listener. Bukkit rejects registration by a disabled
        // plug-in, and this stub does not.
        listeners.add(Map.entry(plugin, listener));
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // The plug-in argument is ignored, whereas Bukkit throws when a disabled plug-in schedules
        // a task.
        main.execute(task);
        return new BukkitTask() {
        };
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        return main.submit(task);
    }
}
