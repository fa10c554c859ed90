package ru.solmemex.lines9753;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.webkit.WebView;

import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts Lines9753 under Robolectric as Android's launcher would, and prints what it shows. Its name
 * keeps it out of the plain test run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        // Sends Robolectric's Log output to stdout so the app's log lines show up in the run.
        ShadowLog.stream = System.out;
        Lines9753 activity = Robolectric.buildActivity(Lines9753.class).setup().get();
        // Waits for the refresh that onCreate queued, so that its log is printed too.
        FutureTask<Void> afterRefresh = new FutureTask<>(() -> null);
        // The serial executor runs tasks one at a time in order, so this empty task completes only
        // after every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(afterRefresh);
        afterRefresh.get();
        WebView webView = activity.findViewById(R.id.web_view);
        System.out.println("Title: " + activity.getTitle());
        System.out.println(shadowOf(webView).getLastLoadDataWithBaseURL().data);
    }
}
