package com.example.passmaker;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.CraftServer;

/** PassMaker and the LogPass stand-in on the stand-in server, in a folder, on a free game port. */
final class TestServer implements AutoCloseable {

    static final File JAR_CONFIG = new File("target/classes/config.yml");

    final File folder;
    final CraftServer server;
    /** What PassMaker logged. */
    final List<String> logs = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logs.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /** Starts the server after setting these config.yml paths and values (path, value, ...). */
    TestServer(File folder, Object... settings) throws Exception {
        this.folder = folder;
        File file = new File(folder, "plugins/PassMaker/config.yml");
        if (settings.length > 0 || !file.exists()) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file.exists() ? file : JAR_CONFIG);
            if (!file.exists()) {
                config.set("cloudflare.url", ""); // whatever address this build was given
            }
            for (int i = 0; i < settings.length; i += 2) {
                config.set((String) settings[i], settings[i + 1]);
            }
            config.save(file);
        }
        Logger.getLogger("PassMaker").addHandler(handler);
        server = new CraftServer(folder, 0);
        server.start(List.of(new File("stubs/src/logpass"), new File("target/classes")));
    }

    static int freePort() throws Exception {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A GET, or a form POST when a form is given: the status, a blank line, the body. */
    static String http(java.net.http.HttpClient client, String url, String form) throws Exception {
        java.net.http.HttpRequest.Builder request = java.net.http.HttpRequest.newBuilder(java.net.URI.create(url));
        if (form != null) {
            request.POST(java.net.http.HttpRequest.BodyPublishers.ofString(form))
                    .header("Content-Type", "application/x-www-form-urlencoded");
        }
        java.net.http.HttpResponse<String> reply = client.send(request.build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        return reply.statusCode() + "\n\n" + reply.body();
    }

    static String get(String url) throws Exception {
        return http(java.net.http.HttpClient.newHttpClient(), url, null);
    }

    PassMaker plugin() {
        return (PassMaker) server.getPlugin("PassMaker");
    }

    File file(String path) {
        return new File(folder, "plugins/" + path);
    }

    /** Runs a command line on the main thread as the sender; its messages so far. */
    List<String> run(Sender sender, String line) throws Exception {
        server.onMain(() -> server.dispatchCommand(sender, line));
        return sender.messages;
    }

    /** Runs a command line as an admin at the console. */
    List<String> run(String line) throws Exception {
        return run(new Sender(true), line);
    }

    List<String> complete(boolean admin, String typed) throws Exception {
        return server.onMain(() -> server.complete(new Sender(admin), typed));
    }

    /** Waits up to ten seconds for a line containing the text. */
    static String waitFor(List<String> lines, String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (String line : lines) {
                if (line.contains(text)) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No \"" + text + "\" in " + lines);
    }

    @Override
    public void close() throws Exception {
        server.stop();
        // A stopped link's interrupted request may still log; keep it out of the next test.
        for (int i = 0; i < 100 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().startsWith("PassMaker-cloud")); i++) {
            Thread.sleep(50);
        }
        Logger.getLogger("PassMaker").removeHandler(handler);
    }

    /** A console-like sender; admin or not. */
    static final class Sender implements CommandSender {
        final boolean admin;
        final List<String> messages = new CopyOnWriteArrayList<>();

        Sender(boolean admin) {
            this.admin = admin;
        }

        @Override
        public void sendMessage(String message) {
            messages.add(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return admin;
        }

        @Override
        public String getName() {
            return admin ? "CONSOLE" : "someone";
        }
    }

    /** A game client on the game port. */
    Client player(String name) throws Exception {
        return new Client(name, server.getPort());
    }

    static final class Client implements AutoCloseable {
        private final Socket socket;
        private final PrintWriter out;
        private final BufferedReader in;

        Client(String name, int port) throws Exception {
            socket = new Socket("127.0.0.1", port);
            socket.setSoTimeout(10_000);
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            send(name, 1);
        }

        /** Sends a line and reads the given number of lines back. */
        List<String> send(String line, int replies) throws Exception {
            out.println(line);
            List<String> lines = new ArrayList<>();
            for (int i = 0; i < replies; i++) {
                lines.add(in.readLine());
            }
            return lines;
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }
}
