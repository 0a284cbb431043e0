/*
 * Loads PassMaker next to a LogPass test plugin on a CraftServer in a temporary folder, and drives
 * it through console commands, a socket game client and tab completion. The tests cover startup
 * warnings, created files, and handing /pass back to LogPass on stop. They also cover /pass maker
 * and maker_delete with their argument and permission checks, reloading, referral codes for
 * logged-in players, /pass usage and commands passed on to LogPass, tab completion, and the bStats
 * settings file.
 */
package com.example.passmaker;

import static com.example.passmaker.TestServer.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import com.example.passmaker.TestServer.Client;
import com.example.passmaker.TestServer.Sender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1, 6, 7, 10, 11, 12 and 13, with PassMaker as the stand-in server loads it. */
class PassMakerServerTest {

    @TempDir
    File dir;

    @Test
    void startsAfterLogPassWarnsOfWhatIsMissingAndGivesPassBackOnStop() throws Exception {
        // Not in try-with-resources because the test closes it midway and then inspects the
        // stopped server.
        TestServer t = new TestServer(dir);
        assertTrue(t.plugin().isEnabled());
        // On the first start TestServer blanks the site url, which gives this warning.
        waitFor(t.logs, "has no Cloudflare site address");
        File page = t.file("PassMaker/page.html");
        assertTrue(page.exists() && t.file("PassMaker/config.yml").exists());
        PluginCommand pass = t.server.getPluginCommand("pass");
        assertInstanceOf(PassCommandHook.class, pass.getExecutor());
        // Edited before stopping, so the next start must keep the file rather than write the
        // default page again.
        Files.writeString(page.toPath(), "mine");
        t.close();
        // After stop, /pass is handled by the LogPass plugin again and PassMaker's tab completer
        // is gone.
        assertSame(t.server.getPlugin("LogPass"), pass.getExecutor());
        assertNull(pass.getTabCompleter());
        // The same folder, so config.yml exists and only this one setting is changed on top of it.
        try (TestServer again = new TestServer(dir, "cloudflare.enabled", false)) {
            assertEquals("mine", Files.readString(page.toPath()));
            waitFor(again.logs, "there is nowhere to sign up");
        }
    }

    @Test
    void withoutLogPassPassMakerDisablesItself() throws Exception {
        // Only PassMaker's classes are loaded, without the LogPass plugin, so PassMaker finds no
        // LogPass.
        CraftServer server = new CraftServer(dir, 0);
        server.start(List.of(new File("target/classes")));
        assertFalse(server.getPlugin("PassMaker").isEnabled());
        server.stop();
    }

    @Test
    void makerCreatesUpdatesAndDeletesCodes() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            // The first create reports the uses and adds a second line because the server is not
            // linked yet.
            assertEquals(List.of("Created sign-up code \"Red\": 3 uses.", "Not linked to the PassMaker site yet - "
                    + "run /pass token <token> (create your server on the site first)."), t.run("pass maker Red 3"));
            // By default "red" matches the stored "Red", so the reply is "Updated" with the stored
            // name.
            assertEquals("Updated sign-up code \"Red\": unlimited uses.", t.run("pass maker red unlimited").get(0));
            assertTrue(t.plugin().codes().find("Red", true).unlimited());
            assertEquals(List.of("Deleted sign-up code \"Red\"."), t.run("pass maker_delete RED"));
            // The second delete finds nothing and echoes the name as typed.
            assertEquals(List.of("No sign-up code named \"RED\"."), t.run("pass maker_delete RED"));
        }
    }

    @Test
    void makerAndTokenRefuseBadArgumentsAndSendersWithoutPermission() throws Exception {
        // With case-sensitive codes, "red" becomes a separate code from "Red".
        try (TestServer t = new TestServer(dir, "signup.codes-case-sensitive", true)) {
            t.run("pass maker Red 1");
            assertEquals("Created sign-up code \"red\": 2 uses.", t.run("pass maker red 2").get(0));
            assertEquals("Codes may only contain letters, numbers, _ and - (max 64 characters).", t.run("pass maker a.b 2").get(0));
            assertEquals("Uses must be at least 1 (or \"unlimited\").", t.run("pass maker x 0").get(0));
            // A value past the int range gets the not-a-number message, not the minimum-uses one.
            assertEquals("Uses must be a number or \"unlimited\".", t.run("pass maker x 99999999999").get(0));
            assertEquals("Usage: /pass maker <code> <uses|unlimited>", t.run("pass maker x").get(0));
            assertEquals("Usage: /pass maker_delete <code>", t.run("pass maker_delete").get(0));
            // A 201-character token is refused with the usage line.
            assertEquals("Usage: /pass token <token>", t.run("pass token " + "t".repeat(201)).get(0));
            // The site url is blank in this test, so the token cannot be checked.
            assertTrue(t.run("pass token abc").get(0).startsWith("No PassMaker site address is set."));
            // Sender(false) answers false to every permission check.
            Sender player = new Sender(false);
            for (String command : List.of("pass maker x 1", "pass maker_delete Red", "pass maker reload")) {
                t.run(player, command);
            }
            t.run(player, "pass token abc");
            assertEquals(List.of("You do not have permission to manage sign-up codes.",
                    "You do not have permission to manage sign-up codes.",
                    "You do not have permission to manage sign-up codes.",
                    "You do not have permission to link this server."), player.messages);
            // None of the refused commands changed the codes.
            assertEquals(List.of("Red", "red"), t.plugin().codes().names());
        }
    }

    @Test
    void reloadReadsConfigAndPageAgain() throws Exception {
        int port = TestServer.freePort();
        // HTTPS is off so the page can be fetched over plain HTTP on a known port.
        try (TestServer t = new TestServer(dir, "server.standalone-port", port, "server.https.enabled", false)) {
            File file = t.file("PassMaker/config.yml");
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            config.set("referral", true);
            config.set("web.text.title", "Join <us>");
            config.save(file);
            // Replaces the page with a template holding only the title placeholder, to show that
            // reload rereads it.
            Files.writeString(t.file("PassMaker/page.html").toPath(), "<title>{{TITLE}}</title>");
            assertTrue(t.run("pass maker reload").get(0).startsWith("PassMaker reloaded"));
            assertTrue(t.plugin().settings().referral);
            // The expected form is status, blank line, body, with the configured title's angle
            // brackets escaped.
            assertEquals("200\n\n<title>Join &lt;us&gt;</title>", TestServer.get("http://127.0.0.1:" + port + "/"));
        }
    }

    @Test
    void loggedInPlayersGetInviteCodesUpToTheLimitAndRemoveThem() throws Exception {
        // At most 2 unused referral codes per account.
        try (TestServer t = new TestServer(dir, "referral", true, "referral-max-unused", 2);
             Client steve = t.player("Steve")) {
            t.run("pass create alice secret1");
            assertEquals(List.of("You must be logged in to make a referral code."), steve.send("refer", 1));
            steve.send("login alice secret1", 1);
            // The code is read from the reply by stripping its fixed prefix.
            String code = steve.send("refer", 1).get(0).replace("Your one-use invite code: ", "");
            CodeStore.Code made = t.plugin().codes().find(code, true);
            // One use, owned by the account logged into rather than by the player's name.
            assertEquals(List.of(1, "alice"), List.of(made.uses, made.owner));
            assertTrue(steve.send("pass referral", 1).get(0).startsWith("Your one-use invite code: "));
            // The third request is refused at the limit of 2.
            assertEquals(List.of("You already have 2 unused referral codes. Wait until a friend uses one first."),
                    steve.send("refer", 1));
            assertEquals(List.of("Removed 2 referral codes. Anyone holding them can no longer use them."),
                    steve.send("refer remove", 1));
            assertEquals(List.of("You have no active referral codes."), steve.send("pass referral remove", 1));
            assertEquals(List.of(), t.plugin().codes().names());
        }
    }

    @Test
    void referralsNeedAPlayerAndTheRightWords() throws Exception {
        try (TestServer t = new TestServer(dir, "referral", true)) {
            // The console is not a player, so both forms are refused.
            assertTrue(t.run("refer").get(0).startsWith("Only players logged into an account can make referral codes."));
            assertTrue(t.run("refer remove").get(0).startsWith("Only players logged into an account have referral codes."));
            assertTrue(t.run("pass referral x").get(0).startsWith("Usage: /refer"));
        }
    }

    @Test
    void passShowsUsageByPermissionAndHandsLogPassItsOwnWords() throws Exception {
        try (TestServer t = new TestServer(dir); Client steve = t.player("Steve")) {
            List<String> admin = t.run("pass");
            // An admin gets five lines of usage, beginning with PassMakerCommandHook.USAGE, while
            // a player or an unknown subcommand gets USAGE alone.
            assertEquals(5, admin.size());
            assertEquals(PassCommandHook.USAGE, admin.get(0));
            assertEquals(List.of(PassCommandHook.USAGE), steve.send("pass", 1));
            assertEquals(List.of(PassCommandHook.USAGE), steve.send("pass nonsense", 1));
            // Referral codes are off in the default config.
            assertEquals(List.of("Referral codes are turned off on this server."), steve.send("refer", 1));
            assertEquals(List.of("Account bob created."), t.run("pass create bob pw12345"));
            assertNotNull(YamlConfiguration.loadConfiguration(t.file("LogPass/accounts.yml")).getString("bob.hash"));
            // Subcommands PassMaker does not handle go to the LogPass plugin, whose reply lists
            // the one command it knows.
            assertEquals(List.of("This LogPass stand-in knows: /pass create <name> <password>"), t.run("pass reset bob"));
        }
    }

    @Test
    void tabCompletesSubcommandsByPermissionCodesAndCounts() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            t.run("pass maker Blue 2");
            // LogPass's subcommands come first, then PassMaker's three for an admin.
            assertEquals(List.of("create", "reset", "delete", "change", "setspawn", "uuid", "op", "perm",
                    "maker", "maker_delete", "token"), t.complete(true, "pass "));
            // The typed prefix matches regardless of case.
            assertEquals(List.of("maker", "maker_delete"), t.complete(true, "pass MA"));
            assertFalse(t.complete(false, "pass ").contains("maker"));
            // After "maker" come "reload" and then the existing codes; the uses suggestions are
            // fixed.
            assertEquals(List.of("reload", "Blue"), t.complete(true, "pass maker "));
            assertEquals(List.of(), t.complete(false, "pass maker "));
            assertEquals(List.of("unlimited", "1", "5", "10"), t.complete(true, "pass maker Blue "));
            assertEquals(List.of("Blue"), t.complete(true, "pass maker_delete b"));
            // A token gets no suggestions.
            assertEquals(List.of(), t.complete(true, "pass token "));
        }
    }

    @Test
    void bStatsStartsWithItsOwnSettings() throws Exception {
        // These classes are not relocated yet; the jar's are, and bStats checks that unless told not to.
        System.setProperty("bstats.relocatecheck", "false");
        File bStats = new File(dir, "plugins/bStats/config.yml");
        bStats.getParentFile().mkdirs();
        // A pre-written bStats config that turns metrics off.
        Files.writeString(bStats.toPath(), "enabled: false\n");
        try (TestServer t = new TestServer(dir)) {
            // After startup the test expects this file to have gained a serverUuid.
            assertNotNull(YamlConfiguration.loadConfiguration(bStats).getString("serverUuid"));
        } finally {
            // Cleared even if the test fails, so later tests in the same JVM run with bStats'
            // default check.
            System.clearProperty("bstats.relocatecheck");
        }
    }
}
