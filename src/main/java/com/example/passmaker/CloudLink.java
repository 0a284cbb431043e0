/*
 * Keeps a plugin linked to a website using only outbound HTTP POSTs that carry a bearer token. One
 * scheduled single-thread poller runs loop, and each pass first reconnects if needed (verify the
 * token, drain queued jobs, replace the site's code list), then polls for jobs. Each job runs on
 * the server main thread and its outcome is posted back. A second single-thread executor sends
 * local code changes to the site in submission order. start and stop replace both executors, and
 * the volatile running and connected flags are shared between those threads and callers.
 */
package com.example.passmaker;

import com.example.passmaker.web.SignupService;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * Keeps this server linked to the PassMaker website.
 *
 * The plugin only ever makes outbound requests. Dashboard actions come back in
 * as jobs in the responses to polls we started, authenticated by the shared token.
 */
final class CloudLink {

    /**
     * Outcome of one POST: the status, the body parsed as a JSON object (null if parsing failed),
     * and error text taken from the body's "error" field or else "HTTP <status>".
     */
    static final class Reply {
        final int status;
        final Map<String, Object> json;
        final String error;
        Reply(int status, Map<String, Object> json, String error) {
            this.status = status; this.json = json; this.error = error;
        }
        /**
         * A 200 with an unparseable body, or without "ok": true, still counts as failure.
         */
        boolean ok() { return status == 200 && json != null && Boolean.TRUE.equals(json.get("ok")); }
    }

    private final PassMaker plugin;
    private final SignupLogic logic;
    private final CodeStore codes;
    private final Logger log;

    /**
     * Shared by all threads; post adds a 20 s per-request timeout on top of this 10 s connect
     * timeout.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private volatile boolean running;
    private volatile boolean connected;
    private ScheduledExecutorService poller;
    private ExecutorService pusher;
    /**
     * Consecutive failed poll passes; drives the backoff delay and warning throttling in loop,
     * reset on success and in start.
     */
    private int failures;

    CloudLink(PassMaker plugin, SignupLogic logic, CodeStore codes, Logger log) {
        this.plugin = plugin;
        this.logic = logic;
        this.codes = codes;
        this.log = log;
    }

    /**
     * All three are required: cloud enabled, a usable URL and a non-empty token; otherwise start
     * does nothing and push drops its tasks.
     */
    boolean configured() {
        Settings s = plugin.settings();
        return s.cloudEnabled && s.cloudUrlUsable() && !s.cloudToken.isEmpty();
    }

    boolean connected() { return connected; }

    synchronized void start() {
        // Stopping first means a restart never leaves a second pair of executors running.
        stop();
        if (!configured()) return;

        running = true;
        connected = false;
        failures = 0;
        poller = Executors.newSingleThreadScheduledExecutor(daemon("PassMaker-cloud"));
        pusher = Executors.newSingleThreadExecutor(daemon("PassMaker-cloud-push"));
        // Captured so this loop keeps rescheduling onto its own executor even after the poller
        // field is replaced.
        ScheduledExecutorService own = poller;
        own.execute(() -> loop(own));
    }

    synchronized void stop() {
        running = false;
        connected = false;
        // shutdownNow discards the pending next poll and any queued pushes.
        if (poller != null) { poller.shutdownNow(); poller = null; }
        if (pusher != null) { pusher.shutdownNow(); pusher = null; }
    }

    private static ThreadFactory daemon(String name) {
        // Daemon threads, so these executors do not keep the JVM alive.
        return r -> { Thread t = new Thread(r, name); t.setDaemon(true); return t; };
    }

    // ----- the poll loop -----

    private void loop(ScheduledExecutorService own) {
        if (!running) return;
        long delayMs;
        try {
            Settings s = plugin.settings();
            // connected is false on the first pass and after any failed pass, so every recovery
            // goes through a full reconnect and resync.
            if (!connected) connect(s);

            Reply r = post("/api/plugin/poll", s.cloudToken, "{}");
            // A rejected token clears running and returns without rescheduling, so polling stays
            // off until start is called again.
            if (r.status == 401) { tokenRejected(); return; }
            // Other failures are thrown so they share the backoff path below.
            if (!r.ok()) throw new IOException(r.error);

            failures = 0;
            Object list = r.json.get("jobs");
            // A missing or non-list "jobs" value is treated as no jobs.
            List<?> jobs = list instanceof List<?> l ? l : new ArrayList<>();
            for (Object o : jobs) {
                if (o instanceof Map<?, ?> m) handleJob(s, cast(m));
            }
            // Polls faster while the site asks for it or jobs are flowing; for example, an
            // activePollSeconds of 2 gives a 2000 ms delay.
            delayMs = Boolean.TRUE.equals(r.json.get("fast")) || !jobs.isEmpty()
                    ? s.activePollSeconds * 1000L
                    : s.idlePollSeconds * 1000L;
        } catch (TokenRejected bad) {
            return; // already reported; stay stopped
        } catch (Exception e) {
            failures++;
            // Backoff grows 5 s per failure up to 60 s: failure 1 waits 5000 ms, failure 3 waits
            // 15000 ms, and failure 12 onward waits 60000 ms.
            delayMs = Math.min(60_000L, 5_000L * failures);
            connected = false;
            // Warns on the first failure and then on every tenth (10, 20, 30…), so a long outage
            // does not flood the log.
            if (failures == 1 || failures % 10 == 0) {
                log.warning("Can't reach the PassMaker site right now (" + e
                        + ") - will keep retrying.");
            }
        }
        // Only on this loop's own executor: after a restart, running and poller belong to the new
        // loop. Scheduling on the shut-down old executor throws, which is ignored below.
        if (running) {
            try { own.schedule(() -> loop(own), delayMs, TimeUnit.MILLISECONDS); }
            catch (RuntimeException ignored) {}
        }
    }

    /**
     * Unchecked so it can escape connect, and caught separately in loop so a rejection is not
     * counted as a network failure.
     */
    private static final class TokenRejected extends RuntimeException {}

    private void tokenRejected() {
        // Only clears the flags; the executors stay alive until stop or the next start.
        running = false;
        connected = false;
        log.warning("The PassMaker site rejected this server's token (was it regenerated?). Run /pass token <token> in the console with the current one.");
    }

    private void connect(Settings s) throws Exception {
        Reply r = post("/api/plugin/verify", s.cloudToken, "{}");
        if (r.status == 401) { tokenRejected(); throw new TokenRejected(); }
        if (!r.ok()) throw new IOException(r.error);

        // Drain anything that queued up while we were offline, before we report codes.
        for (int i = 0; i < 20; i++) {
            // At most 20 drain polls; the drain ends at the first failed or empty reply without
            // throwing.
            Reply jr = post("/api/plugin/poll", s.cloudToken, "{}");
            if (!jr.ok() || !(jr.json.get("jobs") instanceof List) ||
                    ((List<?>) jr.json.get("jobs")).isEmpty()) break;
            for (Object o : (List<?>) jr.json.get("jobs")) if (o instanceof Map<?, ?> m) handleJob(s, cast(m));
        }

        // Now replace the whole code list on the site.
        ExecutorService exec = pusher;
        // pusher is null once stop has run.
        if (exec == null) throw new IOException("shutting down");
        // The sync runs on the push executor, so it is ordered with upsert and delete pushes;
        // waiting more than 60 s throws, and loop's catch turns that into a failed pass.
        Reply sync = exec.submit(() ->
                post("/api/plugin/sync", plugin.settings().cloudToken, codesJson())
        ).get(60, TimeUnit.SECONDS);
        if (!sync.ok()) throw new IOException(sync.error);

        // Set only after verify, drain and sync have all succeeded.
        connected = true;
        log.info("Connected to the PassMaker site as server \"" + r.json.get("serverId")
                + "\". Players sign up at " + s.cloudUrl + "/" + r.json.get("serverId"));
    }

    private String codesJson() throws Exception {
        // The code list is read on the main thread through onMain, waiting up to 30 s.
        List<CodeStore.Code> all = onMain(codes::all);
        StringBuilder sb = new StringBuilder("{\"codes\":[");
        boolean first = true;
        for (CodeStore.Code c : all) {
            if (!first) sb.append(',');
            first = false;
            sb.append(codeJson(c.name, c.uses, c.owner));
        }
        return sb.append("]}").toString();
    }

    /**
     * A code ABC with 3 uses and no owner yields code ABC, uses 3 and unlimited false, with no
     * owner field; uses 0 marks it unlimited.
     */
    private static String codeJson(String code, int uses, String owner) {
        return "{\"code\":" + Json.quote(code) + ",\"uses\":" + uses
                + ",\"unlimited\":" + (uses == 0)
                + (owner != null ? ",\"owner\":" + Json.quote(owner) : "") + "}";
    }

    // ----- servicing submitted jobs -----

    private <T> T onMain(Callable<T> task) throws Exception {
        // Queues the task on the main thread and blocks this thread for up to 30 s; a timeout or a
        // failure inside the task is thrown to the caller.
        return Bukkit.getScheduler().callSyncMethod(plugin, task).get(30, TimeUnit.SECONDS);
    }

    private void handleJob(Settings s, Map<String, Object> job) {
        // Missing fields become empty strings via str.
        String id = str(job.get("id"));
        String type = str(job.get("type"));
        String code = str(job.get("code"));
        String username = str(job.get("username"));
        String password = str(job.get("password"));
        Object uv = job.get("uses");
        // A missing or non-numeric "uses" becomes 0, which an upsert treats as unlimited.
        int uses = uv instanceof Number n ? n.intValue() : 0;

        SignupService.Result result;
        try {
            result = onMain(() -> switch (type) {
                case "check_username" -> logic.checkUsernameNow(code, username);
                case "create_account" -> logic.createNow(code, username, password, true);
                case "code_upsert" -> applyCodeUpsert(code, uses);
                case "code_delete" -> applyCodeDelete(code);
                default -> SignupService.Result.error("Unknown job type.");
            });
        } catch (Exception e) {
            // Any exception or timeout is reported back to the site as a "server-busy" error
            // rather than dropped.
            log.warning("Could not process a cloud sign-up job: " + e);
            result = SignupService.Result.error(s.message("server-busy",
                    "The server is busy - try again in a moment."));
        }

        boolean ok = result.kind == SignupService.Kind.OK;
        // A message is sent only on failure, and a null message is sent as an empty string.
        String body = "{\"id\":" + Json.quote(id) + ",\"ok\":" + ok
                + (ok ? "" : ",\"message\":" + Json.quote(result.message == null ? "" : result.message))
                + "}";
        try {
            // If this post fails the site never receives a result for the job; the failure is only
            // logged.
            post("/api/plugin/result", s.cloudToken, body);
        } catch (Exception e) {
            log.warning("Could not report a sign-up result to the PassMaker site: " + e);
        }
    }

    /** Dashboard-created code. Main thread. */
    private SignupService.Result applyCodeUpsert(String code, int uses) {
        // 0 (unlimited) is accepted; negative counts and names outside VALID_NAME are rejected.
        if (!CodeStore.VALID_NAME.matcher(code).matches() || uses < 0) {
            return SignupService.Result.error("Invalid code.");
        }
        // Reusing the stored spelling means a case-insensitive match updates the existing key
        // instead of adding a second one; put with a null owner rewrites the entry without an
        // owner.
        String existing = codes.existingName(code, plugin.settings().codesCaseSensitive);
        codes.put(existing != null ? existing : code, uses, null);
        log.info("Dashboard: code \"" + (existing != null ? existing : code) + "\" saved ("
                + (uses == 0 ? "unlimited" : uses + (uses == 1 ? " use" : " uses")) + ").");
        return SignupService.Result.ok();
    }

    /** Main thread. */
    private SignupService.Result applyCodeDelete(String code) {
        String existing = codes.existingName(code, plugin.settings().codesCaseSensitive);
        if (existing != null) {
            codes.delete(existing);
            log.info("Dashboard: code \"" + existing + "\" deleted.");
        }
        // Returns OK even when no code matched, so repeating a delete job still succeeds.
        return SignupService.Result.ok();
    }

    // ----- pushing changes back to the site -----

    /** Full resync of the code list. */
    void syncAsync() {
        push(() -> {
            Reply r = post("/api/plugin/sync", plugin.settings().cloudToken, codesJson());
            if (!r.ok()) log.warning("Couldn't sync codes to the PassMaker site: " + r.error);
        });
    }

    void upsertAsync(String code, int uses, String owner) {
        push(() -> {
            Reply r = post("/api/plugin/upsert", plugin.settings().cloudToken,
                    codeJson(code, uses, owner));
            if (!r.ok()) log.warning("Couldn't send code \"" + code + "\" to the PassMaker site: " + r.error);
        });
    }

    void deleteAsync(String code) {
        push(() -> {
            Reply r = post("/api/plugin/delete", plugin.settings().cloudToken,
                    "{\"code\":" + Json.quote(code) + "}");
            if (!r.ok()) log.warning("Couldn't remove code \"" + code + "\" from the PassMaker site: " + r.error);
        });
    }

    private synchronized void push(Task t) {
        // Synchronized with start and stop so pusher cannot be swapped during this check; tasks
        // are dropped silently when stopped or unconfigured.
        if (!running || pusher == null || !configured()) return;
        try {
            pusher.execute(() -> {
                // Task failures are logged on the push thread and never reach the caller.
                try { t.run(); } catch (Exception e) {
                    log.warning("PassMaker site update failed: " + e);
                }
            });
        } catch (RuntimeException ignored) {}
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, as post and codesJson do.
     */
    private interface Task { void run() throws Exception; }

    // ----- token verification (works with a token that is not yet saved) -----

    Reply verifyToken(String token) {
        // The candidate token is sent instead of the saved one, but the URL still comes from
        // settings.
        Settings s = plugin.settings();
        try {
            return post("/api/plugin/verify", token, "{}");
        } catch (Exception e) {
            // Status 0 and a null body make ok() false, and the error names the URL.
            return new Reply(0, null, "Couldn't reach " + s.cloudUrl + " (" + e + ")");
        }
    }

    // ----- raw HTTP -----

    private Reply post(String path, String token, String json) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(plugin.settings().cloudUrl + path))
                .timeout(Duration.ofSeconds(20))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .header("User-Agent", "PassMaker-Plugin")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();
        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
        // A body that fails to parse leaves parsed null and keeps the "HTTP <status>" error text.
        Map<String, Object> parsed = null;
        String err = "HTTP " + resp.statusCode();
        try {
            parsed = Json.parseObject(resp.body());
            Object e = parsed.get("error");
            if (e != null) err = String.valueOf(e);
        } catch (RuntimeException ignored) {}
        return new Reply(resp.statusCode(), parsed, err);
    }

    /**
     * Unchecked: keys of the parsed job maps are taken to be strings without checking.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) { return (Map<String, Object>) o; }
    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }
}
