/*
 * Robolectric tests of AdFilter and AdFilterUpdater that run a local HTTPS server for the filter
 * list and control its status code. Before each test, the list URL preference is pointed at that
 * server and the app-folder list file is deleted. Each test then sets the "adfiltertstamp"
 * preference to a chosen age and checks which hosts match and whether the server was contacted.
 * Results come from background work, so assertions poll through await. Tests that fetch also check
 * how the stamp and file change afterwards.
 */
package app.database;

import static org.junit.Assert.*;

import android.content.Context;

import com.evletro.beaverbrowser.MainApplication;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The list server is an HTTPS server on 127.0.0.1 with a certificate made here and trusted for the test. */
@RunWith(RobolectricTestRunner.class)
public class AdFilterTest {
    /**
     * One day in milliseconds (86,400,000), used to age the stamp by 29 or 31 days.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Static, so keytool runs only once per JVM; later tests reuse the same keystore and the
     * trust-store properties already set.
     */
    private static File keystore;
    /**
     * Counts requests to /hosts; it is read from the test thread while the server thread
     * increments it.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Status the handler sends; tests set it to 500 before constructing the filter, so the server
     * thread must see the new value.
     */
    private volatile int status = 200;
    private HttpsServer server;
    private Context context;
    private File list;

    @Before
    public void serveTheList() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The list the app loaded at its start, and the refresh that followed it, are out of the way first.
        await(() -> MainApplication.adFilter.isUrlAd("https://doubleclick.net/"));
        // Extra pause so a refresh started by the app's own load finishes before the preferences
        // below are changed.
        Thread.sleep(200);
        if (keystore == null) {
            keystore = new File(Files.createTempDirectory("adfilter").toFile(), "server.p12");
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "secret")
                    .inheritIO().start();
            // A non-zero exit means no keystore was made, and everything after would fail less
            // clearly.
            assertEquals(0, keytool.waitFor());
            // The same PKCS12 file serves as the JVM's default trust store, so the client side
            // trusts the server's self-signed certificate.
            System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "secret");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(keystore), "secret".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // Port 0 picks a free port; the real port is read back when the URL preference is built.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Every request counts as a hit, even one answered with an error status; the body is
        // always the one-host list "fresh.test".
        server.createContext("/hosts", exchange -> {
            hits.incrementAndGet();
            byte[] body = "fresh.test\n".getBytes();
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        MainApplication.browserPrefs.edit()
                .putString("adfilterurl", "https://127.0.0.1:" + server.getAddress().getPort() + "/hosts").commit();
        // Deleting the app-folder list makes each test start from the bundled list unless it
        // writes its own file first.
        list = new File(StorageHelper.ensureAppFolder(context), "adfilter.txt");
        list.delete();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times, 50 ms apart (about 10 seconds), then asserts once more so a
        // condition that never holds fails the test.
        for (int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(50);
        assertTrue(condition.call());
    }

    private static String stamp() { return MainApplication.browserPrefs.getString("adfiltertstamp", null); }

    private static void setStamp(long time) {
        MainApplication.browserPrefs.edit().putString("adfiltertstamp", Long.toString(time)).commit();
    }

    @Test
    public void loadsTheAppFolderListAndRefreshesItFromTheServerAfterAMonth() throws Exception {
        Files.write(list.toPath(), "tracker.test\n".getBytes());
        // 31 days is past the 30-day refresh age, so the constructor both loads the local file and
        // starts a fetch.
        setStamp(System.currentTimeMillis() - 31 * DAY);
        AdFilter filter = new AdFilter(context);
        await(() -> filter.isUrlAd("https://cdn.tracker.test/a.js"));
        // A host from the bundled list no longer matches, showing that the app-folder file
        // replaced the bundled list rather than adding to it.
        assertFalse(filter.isUrlAd("https://doubleclick.net/"));

        // A stamp within a day of now shows the fetch completed and recorded its time.
        await(() -> Math.abs(Long.parseLong(stamp()) - System.currentTimeMillis()) < DAY);
        assertEquals("fresh.test\n", new String(Files.readAllBytes(list.toPath())));
        // After a successful refresh, the file holds the server body and no "adfilter.tmp" is left
        // beside it.
        assertFalse(new File(list.getParentFile(), "adfilter.tmp").exists());
    }

    @Test
    public void bundledListMatchesAHostAndItsParentDomainsOnly() throws Exception {
        // The server fails and no app-folder file exists, so only the bundled list can match.
        status = 500;
        setStamp(System.currentTimeMillis());
        AdFilter filter = new AdFilter(context);
        await(() -> filter.isUrlAd("https://doubleclick.net/x.js"));
        // With no local file, the test expects the stamp to be reset to "0" even though it was
        // just set to now.
        assertEquals("0", stamp());
        assertTrue(filter.isUrlAd("https://www.doubleclick.net/"));
        assertTrue(filter.isUrlAd("https://a.b.doubleclick.net/x.js"));
        // Matching goes by whole labels: a host that only ends with the same characters does not
        // match.
        assertFalse(filter.isUrlAd("https://notdoubleclick.net/"));
        // A listed name appearing as a leading part of another domain does not match either.
        assertFalse(filter.isUrlAd("https://doubleclick.net.pages.test/"));
        assertFalse(filter.isUrlAd("https://pages.test/"));
        // Turning off adBlockPref makes isUrlAd report false for a host that matched a moment ago.
        MainApplication.browserPrefs.edit().putBoolean("adBlockPref", false).commit();
        assertFalse(filter.isUrlAd("https://doubleclick.net/x.js"));
    }

    @Test
    public void refreshesOnlyAfterThirtyDaysAndKeepsTheOldListWhenItFails() throws Exception {
        Files.write(list.toPath(), "old.test\n".getBytes());
        status = 500;
        // At 29 days the first updater must not fetch; the hit count checked below depends on
        // this.
        setStamp(System.currentTimeMillis() - 29 * DAY);
        new AdFilterUpdater(context);
        long stale = System.currentTimeMillis() - 31 * DAY;
        setStamp(stale);
        new AdFilterUpdater(context);
        await(() -> hits.get() > 0);
        // Waits so that a second, unexpected request would have time to arrive before the count is
        // checked.
        Thread.sleep(300);
        assertEquals(1, hits.get());
        assertEquals("old.test\n", new String(Files.readAllBytes(list.toPath())));
        // On a failed fetch both the old file contents and the old stamp are kept.
        assertEquals(Long.toString(stale), stamp());
    }
}
