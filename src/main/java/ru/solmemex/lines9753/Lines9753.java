/*
 * Shows an HTML puzzle game in a WebView, preferring a copy cached in the app's cache directory
 * and falling back to a page bundled in the assets. onCreate configures the view and starts
 * AsyncDownloader, which refreshes the cache in the background through download. onPostCreate then
 * calls load, which reads whichever copy is present. The download runs concurrently, so a page
 * fetched during this launch is only shown on a later call to load, such as the one made when a
 * game link is followed.
 */
package ru.solmemex.lines9753;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class Lines9753 extends Activity {
    private static final String LOG_TAG = "Lines9753";

    /**
     * Serves both as the prefix that marks in-game links and as the base URL that cached and
     * bundled HTML is loaded under.
     */
    public static final String LINES_URL = "https://www.puzzles.example/lines/lines.html";

    /**
     * The same name is used for the bundled asset and for the cached copy, so both sources hold
     * one page.
     */
    private static final String ASSET_LINES_HTML = "lines.html";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        mWebView = findViewById(R.id.web_view);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links into the game reload from the cache or asset instead of the network; every
                // other URL opens in an external app, if one handles it, and is never loaded in this
                // view.
                if (url.startsWith(LINES_URL)) {
                    // Rebuilds the page from local content, which also picks up a copy that
                    // finished downloading after startup.
                    load();
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w(LOG_TAG, "No app to open " + url);
                    }
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Uses the loaded document's title for the activity title after each page
                // finishes.
                setTitle(view.getTitle());
            }
        });
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Fetching happens on a background thread because a network connection on the main thread
        // is rejected by Android.
        new AsyncDownloader(getCacheFile(this, ASSET_LINES_HTML), LINES_URL).execute();
    }

    protected void load() {
        File cachedFile = getCacheFile(this, ASSET_LINES_HTML);
        String htmlContents = null;
        try (FileInputStream fileInput = new FileInputStream(cachedFile);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            dump(fileInput, output);
            // Decodes with the platform default charset, while the asset path decodes explicitly
            // as UTF-8.
            htmlContents = output.toString();
        } catch (IOException e) {
            // ignore
        }
        // A missing cache file throws FileNotFoundException, leaving htmlContents null, so a first
        // launch or a failed download falls through to the asset.
        if (htmlContents == null || htmlContents.length() == 0) {
            Log.i(LOG_TAG, "Loading built-in version");
            htmlContents = dumpAssetToString(this, ASSET_LINES_HTML);
        } else {
            Log.i(LOG_TAG, "Loading cached version " + new Date(cachedFile.lastModified()));
        }
        // Loading with LINES_URL as base lets relative links and DOM storage behave as on the
        // site, and routes game links back through shouldOverrideUrlLoading.
        mWebView.loadDataWithBaseURL(LINES_URL, htmlContents, "text/html", null, null);
    }

    protected static File getCacheFile(Context context, String cacheFileName) {
        return new File(context.getCacheDir(), cacheFileName);
    }
    /**
     * Returns null on any read failure, for example a missing asset name, instead of throwing.
     */
    protected static String dumpAssetToString(Context context, String assetName) {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            try (InputStream input = context.getAssets().open(assetName,
                    AssetManager.ACCESS_BUFFER)) {
                dump(input, output);
                return output.toString("UTF-8");
            }
        } catch (IOException e) {
            return null;
        }
    }
    /**
     * Дампит поток из ввода в вывод.
     * @param input вход
     * @param output выход
     * @throws IOException ошибка ввода или вывода
     */
    protected static void dump(InputStream input, OutputStream output) throws IOException {
        // Copies in chunks of up to 1000 bytes until read returns -1; a 2500-byte stream is
        // written as 1000, 1000 and 500 bytes when each read fills the buffer.
        byte[] buffer = new byte[1000];
        for (;;) {
            int readLen = input.read(buffer);
            if (-1 == readLen) {
                break;
            }
            output.write(buffer, 0, readLen);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hide the status bar (fullscreen).
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    /**
     * Blocking call that replaces cachedFile only with a newer, fully written copy; callers must
     * run it off the main thread.
     */
    static void download(File cachedFile, String url) {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url)
                    .openConnection();
            try (BufferedInputStream input = new BufferedInputStream(
                    urlConnection.getInputStream())) {
                long lastModified = urlConnection.getHeaderFieldDate("Last-Modified",
                        -1L);
                // The cache is only replaced when the server's Last-Modified is newer than the
                // file's timestamp; a missing header gives -1, so it never triggers a download,
                // and a missing file gives 0, so any dated copy fills it.
                if (cachedFile.lastModified() < lastModified) {
                    Log.i(LOG_TAG, "Downloading new version of " + url);
                    // Writing to a sibling .tmp file keeps the old cache intact if the transfer
                    // fails partway.
                    File tempFile = new File(cachedFile.getAbsolutePath() + ".tmp");
                    try (FileOutputStream output = new FileOutputStream(tempFile)) {
                        dump(input, output);
                    } catch (Exception e) {
                        Log.w(LOG_TAG, "Could not download " + url + ": " + e.getMessage());
                        tempFile.delete();
                        return;
                    }
                    // The old file is removed before the rename so the temp copy can take its
                    // name.
                    cachedFile.delete();
                    tempFile.renameTo(cachedFile);
                }
            }
        } catch (IOException e) {
            // Connection or read errors are only logged; the cache stays as it was.
            Log.w(LOG_TAG, e);
        } finally {
            if (null != urlConnection) {
                // Releases the connection whether the fetch succeeded, failed or was skipped.
                urlConnection.disconnect();
            }
        }
    }
    /**
     * Download the content of a URL to a cached file.
     */
    static class AsyncDownloader extends AsyncTask<String, Integer, Long> {
        /** Cached file where the document should be stored. */
        final File cachedFile;
        /** URL of the document for downloading. */
        final String url;

        AsyncDownloader(File cachedFile, String url) {
            this.cachedFile = cachedFile;
            this.url = url;
        }

        /**
         * Ignores params and the returned value; the downloaded page is shown only by a later load
         * call.
         */
        @Override
        protected Long doInBackground(String... params) {
            download(cachedFile, url);
            return 0l;
        }
    }
}
