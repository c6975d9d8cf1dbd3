/*
 * Serves a fixed 50000-byte file from a local HttpServer that honours a Range start and records
 * every Range header, then runs DownloadTask against it. One test leaves the first 20000 bytes on
 * disk. It checks that the task asks only for the rest, ends with the whole file, and reports pre
 * then finished at 100 percent. The other test asks for an unserved path and expects pre then a
 * network error.
 */
package com.prisaren.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The app update download: a partial file is continued with a Range request; a failure is reported. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    private HttpServer server;
    private final byte[] apk = new byte[50000];
    private final List<String> ranges = new ArrayList<String>();
    private final List<String> events = new ArrayList<String>();

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < apk.length; i++) {
            // A varying byte pattern, so a gap or a shifted range changes the bytes compared at
            // the end.
            apk[i] = (byte) (i * 31);
        }
        // Port 0 lets the system pick a free port, read back through getAddress when the URL is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/link.apk", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Strips non-digits, so "bytes=20000-" starts at 20000; with no header the whole file
            // goes out with 200, and with a range the remainder, 30000 bytes here, goes out with
            // 206.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            exchange.sendResponseHeaders(range == null ? 200 : 206, apk.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk, from, apk.length - from);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private DownloadTaskListener recorder() {
        return new DownloadTaskListener() {
            public void updateDownloadProcess(DownloadTask t) { }
            // Records only the events the asserts look at, in order; progress updates are ignored.
            public void onDownloadFinished(DownloadTask t) { events.add("finished " + t.getDownloadPercent()); }
            public void onPreDownload(DownloadTask t) { events.add("pre"); }
            public void onErrorDownload(DownloadTask t, int error) { events.add("error " + error); }
            public void onDownloadCanceled(DownloadTask t) { events.add("canceled"); }
        };
    }

    private void run(DownloadTask task) throws Exception {
        task.execute();
        // get waits for the task's work; idling the main looper then runs whatever the task posted
        // there before the asserts read the events.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void continuesAPartialFileAndFinishes() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getDir("ynwl", 0);
        // The partial file sits in the directory the task is given, under the same name, so the
        // task must continue it.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "link_v2.apk"))) {
            out.write(apk, 0, 20000);
        }
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/link.apk";
        DownloadTask task = new DownloadTask(RuntimeEnvironment.getApplication(), url, dir.getPath(), "link_v2.apk", recorder());
        run(task);

        assertEquals("bytes=20000-", ranges.get(0));
        assertArrayEquals(apk, Files.readAllBytes(task.getFile().toPath()));
        assertEquals("[pre, finished 100]", events.toString());
        assertEquals(DownloadState.Finished, task.getDownloadState());
    }

    @Test
    public void aMissingFileIsANetworkError() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getDir("ynwl", 0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.apk";
        // No context serves /missing.apk, so the server answers 404.
        run(new DownloadTask(RuntimeEnvironment.getApplication(), url, dir.getPath(), "x.apk", recorder()));
        assertEquals("[pre, error " + DownloadTask.ERROR_NETWORK + "]", events.toString());
    }
}
