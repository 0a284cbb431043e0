/*
 * Tests the link between PassMaker and the sign-up site. A local Site HTTP server is started on a
 * free port for each test, expecting token "tok" and server id "srv1", and a TestServer is pointed
 * at it through config.yml. Each test watches two lists through waitFor, which polls for up to ten
 * seconds: the plugin's log lines, and the lines Site prints ("sync:", "upsert:", "delete:",
 * "result:"). Tests that swap the Site reuse the same port, so the running plugin reaches the new
 * one. The last test checks CloudLink.Reply's ok rule and Json's parsing and quoting without any
 * server.
 */
package com.example.passmaker;

import static com.example.passmaker.TestServer.http;
import static com.example.passmaker.TestServer.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpClient;
import java.util.List;
import java.util.Map;

import com.example.stubs.Site;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 8 and 9: /pass token and the link to the PassMaker site, against the site stand-in. */
class CloudLinkTest {

    /**
     * JUnit gives each test a fresh folder, so one test's config.yml and accounts never reach
     * another; within a test, reusing it for a second TestServer is how a restart is simulated.
     */
    @TempDir
    File dir;
    /**
     * Chosen once per test instance and reused by every replacement Site, so the url already
     * written into the plugin's config keeps pointing at whichever Site is current.
     */
    private final int sitePort;
    /**
     * Not final because tests replace it, either after stopping it or to expect another token.
     */
    private Site site;

    /**
     * Runs before each test method, since JUnit makes a new instance per test, so every test
     * begins with a Site already listening.
     */
    CloudLinkTest() throws Exception {
        sitePort = TestServer.freePort();
        site = new Site(sitePort, "tok", "srv1");
    }

    /**
     * Stops whichever Site is current at the end, including one a test swapped in.
     */
    @AfterEach
    void stopSite() {
        site.stop();
    }

    /**
     * The path/value pairs TestServer sets: the site url with a trailing slash, token, server id,
     * a 1-second active poll, a 5-second idle poll and HTTPS off; pairs in more come later and so
     * override earlier ones with the same path.
     */
    private Object[] linked(Object... more) {
        // Copied into an ArrayList because List.of is immutable and addAll on it would throw.
        List<Object> settings = new java.util.ArrayList<>(List.of("cloudflare.url", "http://127.0.0.1:" + sitePort + "/",
                "cloudflare.token", "tok", "cloudflare.server-id", "srv1", "cloudflare.active-poll-seconds", 1,
                "cloudflare.idle-poll-seconds", 5, "server.https.enabled", false));
        settings.addAll(List.of(more));
        return settings.toArray();
    }

    @Test
    void aCheckedTokenIsSavedAndLinksTheServerAgainAfterARestart() throws Exception {
        // Only the url is set, with no token or server id, so the plugin starts unlinked.
        try (TestServer t = new TestServer(dir, "cloudflare.url", "http://127.0.0.1:" + sitePort)) {
            waitFor(t.logs, "isn't linked to the sign-up site yet");
            // A code made while unlinked must not be pushed as an upsert, yet must appear in the
            // first sync after linking.
            t.run("pass maker Early 1");
            // run returns the sender's message list, which keeps growing as asynchronous replies
            // arrive, so waitFor can wait on it.
            List<String> said = t.run("pass token nope");
            waitFor(said, "The site says that token isn't valid.");
            said = t.run("pass token tok");
            waitFor(said, "Players sign up at http://127.0.0.1:" + sitePort + "/srv1");
            // Checked only after waitFor has seen the sign-up line, so the acceptance message is
            // already in the list.
            assertTrue(said.contains("Token accepted - this server is now linked as \"srv1\"."));
            YamlConfiguration config = YamlConfiguration.loadConfiguration(t.file("PassMaker/config.yml"));
            assertEquals(List.of("tok", "srv1"), List.of(config.getString("cloudflare.token"), config.getString("cloudflare.server-id")));
            waitFor(site.printed, "sync: [{\"code\":\"Early\",\"uses\":1,\"unlimited\":false}]");
            assertFalse(site.printed.stream().anyMatch(line -> line.startsWith("upsert")), "pushed while unlinked");
        }
        // Emptied so that the check after the restart can only pass if the restarted plugin syncs
        // its codes again.
        site.codes.clear();
        // With no settings and config.yml already present, TestServer leaves the file as the first
        // run saved it, holding the token from /pass token.
        try (TestServer t = new TestServer(dir)) {
            waitFor(t.logs, "Connected to the PassMaker site as server \"srv1\"");
            assertTrue(site.codes.containsKey("Early"));
        }
    }

    @Test
    void localCodeChangesAndWebSignUpsArePushed() throws Exception {
        int web = TestServer.freePort();
        try (TestServer t = new TestServer(dir, linked("server.standalone-port", web))) {
            waitFor(t.logs, "Connected to the PassMaker site");
            // Each local change is expected as one push: Gift with 2 uses is sent as an upsert.
            t.run("pass maker Gift 2");
            waitFor(site.printed, "upsert: {\"code\":\"Gift\",\"uses\":2,\"unlimited\":false}");
            t.run("pass maker Gone unlimited");
            // Deleted by its lower-case name, but the delete pushed to the site carries the stored
            // name "Gone".
            t.run("pass maker_delete gone");
            waitFor(site.printed, "delete: Gone");
            HttpClient client = HttpClient.newHttpClient();
            // A web sign-up with "gift" uses one of Gift's two uses, so the push is an upsert with
            // uses 1; the second sign-up uses the last one and the code is pushed as a delete.
            http(client, "http://127.0.0.1:" + web + "/api/create", "code=gift&username=webby&password=secret");
            waitFor(site.printed, "upsert: {\"code\":\"Gift\",\"uses\":1,\"unlimited\":false}");
            http(client, "http://127.0.0.1:" + web + "/api/create", "code=gift&username=webbo&password=secret");
            waitFor(site.printed, "delete: Gift");
            // Both Gone and Gift were deleted, so the site is left with no codes.
            assertEquals(Map.of(), site.codes);
        }
    }

    @Test
    void jobsFromTheSiteRunAndTheirResultsComeBack() throws Exception {
        try (TestServer t = new TestServer(dir, linked())) {
            waitFor(t.logs, "Connected to the PassMaker site");
            // Setup for the jobs: code "Code" with 2 uses and an account named "taken".
            t.run("pass maker Code 2");
            t.run("pass create taken secret1");
            for (String job : List.of(
                    "{'id':'1','type':'check_username','code':'code','username':'free'}",
                    "{'id':'2','type':'check_username','code':'code','username':'Taken'}",
                    "{'id':'3','type':'check_username','code':'code','username':'a!'}",
                    "{'id':'4','type':'create_account','code':'CODE','username':'cloudy','password':'secret1'}",
                    "{'id':'5','type':'create_account','code':'nope','username':'other','password':'secret1'}",
                    "{'id':'6','type':'code_upsert','code':'Dash','uses':4}",
                    "{'id':'7','type':'code_upsert','code':'dash','uses':0}",
                    "{'id':'8','type':'code_upsert','code':'a.b','uses':1}",
                    "{'id':'9','type':'code_delete','code':'code'}",
                    "{'id':'10','type':'what'}")) {
                // The jobs are written with single quotes for readability and turned into JSON
                // here.
                site.submit(job.replace('\'', '"'));
            }
            // Waiting for job 10 alone is enough because the assertion below expects results in
            // submission order.
            waitFor(site.printed, "result: {\"id\":\"10\",\"ok\":false,\"message\":\"Unknown job type.\"}");
            // substring(8) drops the 8-character "result: " prefix.
            List<String> results = site.printed.stream().filter(line -> line.startsWith("result: ")).toList();
            // Job 2 fails although its name differs in case from "taken"; job 4 uses "CODE" for
            // "Code"; job 7 gives uses 0 to "dash" and the test expects it to succeed.
            assertEquals(List.of("{\"id\":\"1\",\"ok\":true}",
                    "{\"id\":\"2\",\"ok\":false,\"message\":\"That username is already taken.\"}",
                    "{\"id\":\"3\",\"ok\":false,\"message\":\"Usernames must be 3-16 characters: letters, numbers, _ or -.\"}",
                    "{\"id\":\"4\",\"ok\":true}",
                    "{\"id\":\"5\",\"ok\":false,\"message\":\"That code isn't valid.\"}",
                    "{\"id\":\"6\",\"ok\":true}", "{\"id\":\"7\",\"ok\":true}",
                    "{\"id\":\"8\",\"ok\":false,\"message\":\"Invalid code.\"}", "{\"id\":\"9\",\"ok\":true}",
                    "{\"id\":\"10\",\"ok\":false,\"message\":\"Unknown job type.\"}"),
                    results.stream().map(line -> line.substring(8)).toList());
            assertTrue(YamlConfiguration.loadConfiguration(t.file("LogPass/accounts.yml")).contains("cloudy.hash"));
            // Code was removed by job 9. Dash keeps the casing from job 6 while job 7's uses 0
            // made it unlimited.
            assertEquals(List.of("Dash"), t.plugin().codes().names());
            assertTrue(t.plugin().codes().find("Dash", true).unlimited());
        }
    }

    @Test
    void anOutageIsRetriedAndARejectedTokenStopsPolling() throws Exception {
        try (TestServer t = new TestServer(dir, linked())) {
            waitFor(t.logs, "Connected to the PassMaker site");
            // Stopping the Site makes the next poll fail, and the plugin logs that failure.
            site.stop();
            waitFor(t.logs, "Can't reach the PassMaker site right now (java.");
            // A new Site on the same port; the job is queued before the plugin reaches it again.
            site = new Site(sitePort, "tok", "srv1");
            site.submit("{\"id\":\"q\",\"type\":\"check_username\",\"code\":\"x\",\"username\":\"abc\"}");
            waitFor(site.printed, "result: {\"id\":\"q\"");
            // This test creates no codes, so the sync after reconnecting is empty.
            waitFor(site.printed, "sync: []");
            // A job after the sync comes through a normal poll, which clears the failure count.
            site.submit("{\"id\":\"r\",\"type\":\"what\"}");
            waitFor(site.printed, "result: {\"id\":\"r\"");
            // Exactly one "Can't reach" line across the whole outage.
            assertEquals(1, t.logs.stream().filter(line -> line.startsWith("Can't reach")).count());
            site.stop();
            // Same server id but a different token, so the plugin's saved "tok" is rejected on its
            // next request.
            site = new Site(sitePort, "new", "srv1");
            waitFor(t.logs, "The PassMaker site rejected this server's token");
        }
    }

    @Test
    void aTokenRejectedOnConnectStopsTheLink() throws Exception {
        // Replaced before the plugin starts, so its first connect is already rejected.
        site.stop();
        site = new Site(sitePort, "other", "srv1");
        try (TestServer t = new TestServer(dir, linked())) {
            waitFor(t.logs, "The PassMaker site rejected this server's token");
            t.run("pass maker Kept 1");
            // Half a second for any push of the new code to reach the site.
            Thread.sleep(500);
            // subList(1, size) being empty means the Site printed exactly one line, from the
            // rejected connect, so the new code was never pushed.
            assertEquals(List.of(), site.printed.subList(1, site.printed.size()));
            assertFalse(t.plugin().cloudConnected());
        }
    }

    @Test
    void onlyAn200WithOkTrueIsOk() {
        // Reply takes a status, a parsed body and an error text; ok needs both status 200 and
        // "ok": true in the body.
        assertTrue(new CloudLink.Reply(200, Json.parseObject("{\"ok\":true,\"n\":2}"), null).ok());
        assertFalse(new CloudLink.Reply(200, Json.parseObject("{\"serverId\":\"s\"}"), null).ok());
        assertFalse(new CloudLink.Reply(500, Json.parseObject("{\"ok\":true}"), null).ok());
        // Status 0 with no body and an error text stands for a request that got no answer.
        assertFalse(new CloudLink.Reply(0, null, "down").ok());
        // With LONG_OR_DOUBLE, a whole number nested in an object and a list still comes back as a
        // Long, 2L, not 2.0.
        assertEquals(2L, Json.parseObject("{\"a\":{\"b\":[2]}}").get("a") instanceof Map<?, ?> a ? ((List<?>) a.get("b")).get(0) : null);
        assertThrows(RuntimeException.class, () -> Json.parseObject("[1]"));
        assertThrows(RuntimeException.class, () -> Json.parseObject("<html>"));
        // For empty input Gson yields null, which parseObject turns into a JsonParseException.
        assertThrows(RuntimeException.class, () -> Json.parseObject(""));
        // The result adds the surrounding quotes and escapes both the inner quote and the newline.
        assertEquals("\"a\\\"b\\n\"", Json.quote("a\"b\n"));
    }
}
