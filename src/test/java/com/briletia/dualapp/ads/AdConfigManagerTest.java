/*
 * Checks when the ad config is downloaded and when ads count as enabled. A refresh fetches the
 * file over HTTP only when no download time is stored or the stored one is more than a day old.
 * The time is written only after a download that succeeds with a non-empty body. Ads are on only
 * when the stored file holds an enabled flag set to true. A local HttpServer counts requests and
 * serves whatever body and status the test set last, and the tests poll preferences or that
 * counter because the download finishes in the background.
 */
package com.briletia.dualapp.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.briletia.dualapp.testing.Phone;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The config's address stays as the code names it: the test's hosts file (surefire's argLine)
 * points its host at this machine, where this test serves the file on port 80.
 */
@RunWith(RobolectricTestRunner.class)
public class AdConfigManagerTest {

    /**
     * One day in milliseconds: 24 * 60 * 60 = 86,400 as an int, then times 1000L gives 86,400,000
     * as a long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Context context = Phone.context();
    private final AdConfigManager config = AdConfigManager.getInstance();
    /**
     * The counter is atomic and the fields below are volatile because the server's handler threads
     * write or read them while the test thread reads or sets them.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private volatile String body;
    private volatile int status = 200;
    private HttpServer server;

    @Before
    public void serveTheConfig() throws Exception {
        // Backlog 0 lets the system pick its default queue length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/accounts_master/am_config.dat", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // HttpServer treats a length of -1 as no body at all, while 0 would mean a chunked
            // body, so an empty body is sent as -1.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stopServing() {
        // Stops at once without waiting for open exchanges, so the next test can bind port 80
        // again.
        server.stop(0);
    }

    private SharedPreferences prefs() {
        // The file and key names must be the ones AdConfigManager writes, or the test would read a
        // time the manager never sets.
        return context.getSharedPreferences("my__config__pref", Context.MODE_PRIVATE);
    }

    private long lastDownload() {
        return prefs().getLong("last_download_config_time", 0);
    }

    private File configFile() {
        return new File(context.getFilesDir(), "am_config.dat");
    }

    @Test
    public void aStaleConfigIsDownloadedAndAFreshOneIsNot() throws Exception {
        body = "{\"enabled\": true}";
        config.refreshConfigIfStale(context);
        Phone.waitFor(() -> lastDownload() > 0);
        assertTrue(config.isAdEnabled(context));
        assertEquals(1, requests.get());

        // The time was just stored, so this call counts as fresh; the sleep gives a wrongly
        // started download time to reach the server before the count is checked.
        config.refreshConfigIfStale(context);
        Thread.sleep(300);
        assertEquals(1, requests.get());

        body = "{\"enabled\": false}";
        // One second past a day old, e.g. now minus 86,400,000 minus 1000, so the age check sees
        // it as stale.
        long stale = System.currentTimeMillis() - DAY - 1000;
        // commit writes synchronously, so the manager's next call already sees the backdated time.
        prefs().edit().putLong("last_download_config_time", stale).commit();
        config.refreshConfigIfStale(context);
        // Only a second download that completes writes a time newer than the backdated one.
        Phone.waitFor(() -> lastDownload() > stale);
        assertFalse(config.isAdEnabled(context));
        assertEquals(2, requests.get());
    }

    @Test
    public void anEmptyOrFailedDownloadLeavesTheTimeUnset() throws Exception {
        // The server answers 200 with no body: the request arrives but must store neither a time
        // nor a file.
        body = "";
        config.refreshConfigIfStale(context);
        Phone.waitFor(() -> requests.get() == 1);
        Thread.sleep(300);
        assertEquals(0, lastDownload());
        assertFalse(configFile().exists());

        body = "<html>Internal Server Error</html>";
        status = 500;
        config.refreshConfigIfStale(context);
        Phone.waitFor(() -> requests.get() == 2);
        Thread.sleep(300);
        assertEquals(0, lastDownload());
        assertFalse(configFile().exists());

        // With nothing listening the connection fails, so there is no request to count and only
        // the unset time is checked.
        server.stop(0);
        config.refreshConfigIfStale(context);
        Thread.sleep(500);
        assertEquals(0, lastDownload());
    }

    @Test
    public void adsAreEnabledOnlyByAnEnabledFlagInTheStoredConfig() throws Exception {
        assertFalse(config.isAdEnabled(context));
        // Empty, unparseable, explicitly false and missing-flag files all read as off; each stored
        // string is the assertion message so a failure names its case.
        for (String stored : new String[]{"", "not json", "{\"enabled\": false}", "{}"}) {
            Files.write(configFile().toPath(), stored.getBytes(StandardCharsets.UTF_8));
            assertFalse(stored, config.isAdEnabled(context));
        }
        Files.write(configFile().toPath(), "{\"enabled\": true}".getBytes(StandardCharsets.UTF_8));
        assertTrue(config.isAdEnabled(context));
    }
}
