/*
 * Checks under Robolectric how Lines9753 chooses the page it shows, how it refreshes its cached
 * copy, and how its WebView client routes links. JUnit builds a new instance for each test, so
 * each test starts with a freshly set-up activity. Tests write the cache file directly to decide
 * what a load finds, then read back the last loadDataWithBaseURL call through the WebView shadow.
 * The refresh test serves pages from a real loopback HTTP server.
 */
package ru.solmemex.lines9753;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Lines9753Test {
    private static final String BUNDLED_TITLE = "<title>Lines</title>";
    private static final String CACHED = "<title>Cached</title>";

    private final Lines9753 activity = Robolectric.buildActivity(Lines9753.class).setup().get();
    private final WebView webView = activity.findViewById(R.id.web_view);
    private final File cache = Lines9753.getCacheFile(activity, "lines.html");

    /**
     * Returns the HTML that the activity last passed to the WebView through loadDataWithBaseURL.
     */
    private String shownPage() {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void opensTheGameFromCacheOrAsset() throws Exception {
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals(Lines9753.LINES_URL, shown.baseUrl);
        assertTrue(shown.data.contains(BUNDLED_TITLE));

        Files.write(cache.toPath(), CACHED.getBytes(UTF_8));
        activity.load();
        assertEquals(CACHED, shownPage());

        // An empty cache file counts as no cache, so load falls back to the page titled
        // BUNDLED_TITLE, as at start-up.
        Files.write(cache.toPath(), new byte[0]);
        activity.load();
        assertTrue(shownPage().contains(BUNDLED_TITLE));

        // Robolectric's WebView gives the URL of its last history entry as the page title.
        shadowOf(webView).pushEntryToHistory("Lines");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, Lines9753.LINES_URL);
        assertEquals("Lines", activity.getTitle());
        int systemUi = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((systemUi & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void refreshesTheCacheOnlyWithANewerCopy() throws Exception {
        // The handler lambda can capture only effectively final variables, so this one-element
        // array lets the test change the served body later.
        String[] served = {"<title>New</title>"};
        // Port 0 asks the system for any free port, and the URL below reads the chosen port back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served[0].getBytes(UTF_8);
            // This date is fixed in the past, so any cache file written during the test is younger
            // than it.
            exchange.getResponseHeaders().add("Last-Modified", "Wed, 01 Jan 2020 00:00:00 GMT");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                    + server.getAddress().getPort() + "/lines.html";
            // get() blocks until the download task finishes, so the file checks below see its
            // result.
            new Lines9753.AsyncDownloader(cache, url).execute().get();
            assertEquals("<title>New</title>", new String(Files.readAllBytes(cache.toPath()), UTF_8));
            // No sibling .tmp file may remain after a finished download.
            assertFalse(new File(cache.getPath() + ".tmp").exists());
            activity.load();
            assertEquals("<title>New</title>", shownPage());

            // The cache is now younger than the server's Last-Modified.
            served[0] = "<title>Changed</title>";
            new Lines9753.AsyncDownloader(cache, url).execute().get();
            // The file still holds the first body, so the newer cache was kept.
            assertEquals("<title>New</title>", new String(Files.readAllBytes(cache.toPath()), UTF_8));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void reloadsOnGameLinksAndHandsOthersOut() throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        Files.write(cache.toPath(), CACHED.getBytes(UTF_8));
        // A game link with a fragment still counts as the game: the client returns true, so the
        // WebView does not navigate itself, and the activity reloads from cache.
        assertTrue(client.shouldOverrideUrlLoading(webView, Lines9753.LINES_URL + "#new"));
        assertEquals(CACHED, shownPage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With the cache emptied, any reload would now show the bundled page, so the CACHED check
        // below shows that no reload happened.
        Files.write(cache.toPath(), new byte[0]);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/page"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://other.example/page", started.getDataString());
        assertEquals(CACHED, shownPage());
        // Null means the WebView itself was never asked to load a URL.
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }
}
