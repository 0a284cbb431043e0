/*
 * Starts a real plug-in server through TestServer in a fresh temporary folder, with config keys
 * and values given as alternating arguments, and exercises the sign-up page over real sockets. The
 * tests cover the standalone page port with configured texts, which closes non-HTTP clients, and
 * the JSON API, which creates LogPass accounts, spends a code's uses and locks an address out
 * after wrong codes. They also check that the game port answers HTTP while game clients still
 * reach commands, and that HTTPS works on both ports with the generated keystore. The last test
 * calls TlsSupport.load directly on missing, broken and keytool-made keystores.
 */
package com.example.passmaker;

import static com.example.passmaker.TestServer.get;
import static com.example.passmaker.TestServer.http;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.example.passmaker.TestServer.Client;
import com.example.passmaker.web.TlsSupport;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2 to 5: the sign-up page on its own port and on the game port, over HTTP and HTTPS. */
class WebServerTest {

    /**
     * JUnit gives each test its own empty folder, which serves as the server root; files such as
     * plugins/LogPass/config.yml are written under it.
     */
    @TempDir
    File dir;

    @Test
    void theOwnPortServesThePageWithConfiguredTextsAndClosesOtherTraffic() throws Exception {
        // HTTPS is turned off so the page answers plain HTTP on this port.
        int port = TestServer.freePort();
        try (TestServer t = new TestServer(dir, "server.standalone-port", port, "server.https.enabled", false,
                "server.standalone-bind", "127.0.0.1", "web.text.heading", "Hello & welcome",
                "web.style.accent-color", "#ff0000")) {
            // The get helper's result begins with the status code, so "200" is checked as a
            // prefix.
            String page = get("http://127.0.0.1:" + port + "/");
            // The configured heading contains "&", which must come back HTML-escaped as "&amp;".
            // The accent colour must land unchanged in the CSS variable.
            assertTrue(page.startsWith("200") && page.contains("<h1>Hello &amp; welcome</h1>")
                    && page.contains("--accent: #ff0000;"), page);
            // A game-style first line sent to the standalone port gets no reply: read returning -1
            // means the server closed the connection, because this port takes only HTTP.
            try (Socket game = new Socket("127.0.0.1", port)) {
                game.getOutputStream().write("Steve\n".getBytes());
                assertEquals(-1, game.getInputStream().read());
            }
        }
    }

    @Test
    void aCodeCreatesTheAccountSpendsItsUsesAndWrongCodesLockTheAddressOut() throws Exception {
        int port = TestServer.freePort();
        File logPass = new File(dir, "plugins/LogPass/config.yml");
        logPass.getParentFile().mkdirs();
        // LogPass's own minimum length of 6 is written before the server starts, so the rejection
        // of the 5-character "short" below names 6.
        Files.writeString(logPass.toPath(), "min-password-length: 6\n");
        try (TestServer t = new TestServer(dir, "server.standalone-port", port, "server.https.enabled", false,
                "security.max-failed-attempts", 2, "messages.username-taken", "Taken!")) {
            // Creates code Green with 2 uses. Trace: bobby spends one (uses 1), Bobby and the
            // short password are refused without spending, and carol spends the last one, after
            // which the code is gone from config.yml.
            t.run("pass maker Green 2");
            HttpClient client = HttpClient.newHttpClient();
            String api = "http://127.0.0.1:" + port + "/api/";
            // The code check ignores case: "green" matches "Green". The http helper's result is
            // the status, a blank line, then the JSON body.
            assertEquals("200\n\n{\"ok\":true}", http(client, api + "check", "code=green"));
            assertEquals("200\n\n{\"ok\":true}", http(client, api + "create", "code=green&username=bobby&password=secret"));
            // The account lands in LogPass's accounts.yml under its lower-case name with a hash.
            assertNotNull(YamlConfiguration.loadConfiguration(t.file("LogPass/accounts.yml")).getString("bobby.hash"));
            assertEquals(1, t.plugin().codes().find("Green", true).uses);
            // "Bobby" clashes with the existing "bobby", since LogPass keys accounts by lower-case
            // name.
            assertTrue(http(client, api + "create", "code=Green&username=Bobby&password=secret").endsWith("\"Taken!\"}"));
            assertTrue(http(client, api + "create", "code=Green&username=carol&password=short")
                    .endsWith("\"Password must be at least 6 characters.\"}"));
            http(client, api + "create", "code=Green&username=carol&password=secret");
            assertNull(YamlConfiguration.loadConfiguration(t.file("PassMaker/config.yml")).get("codes.Green"));
            // With the code used up, each check is a wrong code. This one is failure 1, the next
            // is failure 2, and the third is refused with 429 before any lookup.
            assertTrue(http(client, api + "check", "code=Green").endsWith("\"That code isn't valid.\"}"));
            http(client, api + "check", "code=Green");
            assertEquals("429\n\n{\"ok\":false,\"error\":\"Too many wrong codes. Try again in a few minutes.\"}",
                    http(client, api + "check", "code=Green"));
        }
    }

    @Test
    void theGamePortAnswersHttpOnceOpenAndGameClientsStillPlay() throws Exception {
        // No standalone port is set; the page is served only on the game port.
        try (TestServer t = new TestServer(dir, "server.share-minecraft-port", true, "server.https.enabled", false)) {
            // The plug-in must wait for the game port to open before hooking it, so the "not open
            // yet" log line must come before the "live" line.
            assertTrue(t.logs.indexOf("Minecraft port isn't open yet - will hook it once the server has finished starting.")
                    < t.logs.indexOf("Sign-up page is live on the Minecraft server's own port (http://)."));
            // Netty adds the hook on the port's event loop just after that line; a connection
            // accepted before then would miss it.
            Thread.sleep(500);
            // The game port itself returns the sign-up page's form over HTTP.
            assertTrue(get("http://127.0.0.1:" + t.server.getPort() + "/").contains("<form id=\"codeForm\">"));
            // A line-protocol game client on the same port still reaches command dispatch. The
            // permission reply shows its bytes got past the HTTP detection.
            try (Client steve = t.player("Steve")) {
                assertEquals(List.of("You do not have permission to manage sign-up codes."), steve.send("pass maker x 1", 1));
            }
        }
    }

    @Test
    void httpsAnswersOnBothPortsWithTheGeneratedKeystore() throws Exception {
        int port = TestServer.freePort();
        // HTTPS is left at its default, so the plug-in makes PassMaker/keystore.p12, read below
        // with the password "changeit".
        try (TestServer t = new TestServer(dir, "server.standalone-port", port, "server.share-minecraft-port", true)) {
            File keystore = t.file("PassMaker/keystore.p12");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                keys.load(in, "changeit".toCharArray());
            }
            // The trust store holds only the generated certificate, so the handshake succeeds only
            // if that certificate is the one being served.
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("passmaker", keys.getCertificate("passmaker"));
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trust.getTrustManagers(), null);
            // HttpClient also checks the host name, so the certificate must be valid for
            // "localhost", the host used below.
            HttpClient client = HttpClient.newBuilder().sslContext(tls).build();
            // The loop covers both the standalone port and the shared game port.
            for (int p : new int[]{port, t.server.getPort()}) {
                assertTrue(http(client, "https://localhost:" + p + "/", null).startsWith("200"));
                // Plain HTTP must still answer on the same ports while TLS is on.
                assertTrue(get("http://localhost:" + p + "/").startsWith("200"));
            }
        }
    }

    @Test
    void tlsIsOffWhenNoKeysLoad() throws Exception {
        Logger log = Logger.getLogger("test");
        // A missing file and a file that is not a keystore both give null instead of throwing.
        assertNull(TlsSupport.load(new File(dir, "missing.p12"), "changeit", false, "localhost", log));
        File broken = new File(dir, "broken.jks");
        Files.writeString(broken.toPath(), "not a keystore");
        assertNull(TlsSupport.load(broken, "changeit", true, "localhost", log));
        File own = new File(dir, "own.jks");
        // Uses keytool from the running JDK to make a real JKS keystore whose key password equals
        // its store password.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "own", "-keyalg", "RSA", "-storetype", "JKS", "-keystore", own.getPath(),
                "-storepass", "secret", "-keypass", "secret", "-dname", "CN=own").inheritIO().start();
        // A keytool exit code other than 0 means no keystore was written, so the checks below
        // would mean nothing.
        assertEquals(0, keytool.waitFor());
        assertNotNull(TlsSupport.load(own, "secret", false, "localhost", log));
        // The same keystore opened with the wrong password gives null.
        assertNull(TlsSupport.load(own, "wrong", false, "localhost", log));
    }
}
