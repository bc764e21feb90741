/*
 * Drives FileDownloader against a local JDK HttpServer and checks the broadcasts it sends and the
 * files it writes. setUp serves four paths on a free loopback port and registers a local-broadcast
 * receiver for the downloader's five broadcast actions. download() builds a request and runs
 * onHandleIntent on the test thread. It then idles the main looper and reduces each received
 * broadcast to its action suffix. The tests cover a progressing download, directory targets, a
 * kept existing file, failures that end in ERROR, and a cancel that names another URI.
 */
package com.valtania.gendaphool.badshah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Package prefix shared by the downloader's action names and its extra keys.
     */
    private static final String P = "com.valtania.gendaphool.badshah.";
    private HttpServer server;
    private String base;
    private final List<Intent> received = new ArrayList<>();
    private final byte[] songA = new byte[5000];
    private final byte[] songB = "second song".getBytes();

    @Before
    public void setUp() throws Exception {
        Arrays.fill(songA, (byte) 7);
        // Port 0 lets the system pick a free port, which is read back into base after start(); a
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/a.mp3", 200, "audio/mpeg", songA);
        serve("/b.mp3", 200, "audio/mpeg", songB);
        serve("/page", 200, "text/html; charset=utf-8", "<html/>".getBytes());
        serve("/gone.mp3", 404, "audio/mpeg", new byte[0]);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // The five broadcast suffixes; actions() strips the prefix off again.
        for (String a : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + a);
        }
        // An intent matches only if all of its categories are in the filter, so this keeps
        // broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        received.add(intent);
                    }
                }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, int code, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // A length of -1 tells the server there is no body, as for the empty 404; a positive
            // length sends exactly that many bytes.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * Clears earlier broadcasts, then runs the worker method directly, so the download has
     * finished before actions() reads the list.
     */
    private List<String> download(String uri, String toPath, boolean overwrite) {
        received.clear();
        Intent intent = request(uri, toPath, overwrite);
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        return actions();
    }

    /** Built as AudioCacheService builds its requests. */
    private Intent request(String uri, String toPath, boolean overwrite) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        // A null uri leaves FROM_URI out, which failuresEndInError uses to reach the
        // invalid-parameters error.
        if (uri != null) {
            intent.putExtra(P + "extra.FROM_URI", uri);
        }
        intent.putExtra(P + "extra.TO_PATH", toPath);
        intent.putExtra(P + "extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "cache");
        intent.putExtra(P + "extra.OVERWRITE", overwrite);
        // The /page response is "text/html; charset=utf-8", with a parameter, and the tests still
        // expect it to be refused.
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES",
                new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    private List<String> actions() {
        // Local broadcasts are delivered through the main looper, so idling first lets every sent
        // broadcast reach the receiver; the prefix plus "FileDownloader.broadcast.PROGRESS" then
        // becomes "PROGRESS".
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent i : received) {
            actions.add(i.getAction().substring((P + "FileDownloader.broadcast.").length()));
        }
        return actions;
    }

    private Intent last() {
        return received.get(received.size() - 1);
    }

    @Test
    public void downloadsFilesAndReportsProgress() throws Exception {
        File dir = Files.createTempDirectory("dl").toFile();
        File a = new File(dir, "first.mp3");
        // One PROGRESS broadcast for the 5000-byte body; it is received.get(1) and reports 5000 of
        // 5000 bytes.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"),
                download(base + "/a.mp3", a.getPath(), false));
        assertArrayEquals(songA, Files.readAllBytes(a.toPath()));
        assertEquals(5000L, received.get(1).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(5000L, received.get(1).getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // The final broadcast echoes the cache name and gives the target as an absolute path.
        assertEquals("cache", last().getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
        assertEquals(a.getAbsolutePath(), last().getStringExtra(P + "extra.TO_PATH"));

        // A directory target takes the name from the URL.
        download(base + "/b.mp3", dir.getPath(), false);
        assertArrayEquals(songB, Files.readAllBytes(new File(dir, "b.mp3").toPath()));

        // An existing file is returned untouched when OVERWRITE is false.
        assertEquals(Arrays.asList("DOWNLOADED"), download(base + "/b.mp3", a.getPath(), false));
        assertArrayEquals(songA, Files.readAllBytes(a.toPath()));
    }

    @Test
    public void failuresEndInError() throws Exception {
        File dir = Files.createTempDirectory("dl").toFile();
        // Both a 404 and an HTML page, with OVERWRITE true, must end in ERROR with a non-empty
        // message and leave no x.mp3 behind.
        for (String path : new String[] {"/gone.mp3", "/page"}) {
            File to = new File(dir, "x.mp3");
            List<String> actions = download(base + path, to.getPath(), true);
            assertEquals("ERROR", actions.get(actions.size() - 1));
            assertFalse(actions.contains("DOWNLOADED"));
            assertTrue(last().getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
            assertFalse(to.exists());
        }
        assertEquals(Arrays.asList("ERROR"), download(null, dir.getPath(), true));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                last().getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelForAnotherUriIsQueuedAsNoRequest() throws Exception {
        File to = new File(Files.createTempDirectory("dl").toFile(), "a.mp3");
        received.clear();
        // The cancel names b.mp3, while the only download requested is a.mp3.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", base + "/b.mp3");
        // Both go through the service's queue, as Android hands them over.
        Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 1)
                .withIntent(request(base + "/a.mp3", to.getPath(), false)).startCommand(0, 2);
        // The service's worker thread runs both intents in the background, so this polls for up to
        // 250 × 20 ms, about 5 s, idling the looper each round through actions().
        for (int i = 0; i < 250 && !actions().contains("DOWNLOADED"); i++) {
            Thread.sleep(20);
        }
        // The cancel adds no broadcast of its own and does not stop a.mp3.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
    }
}
