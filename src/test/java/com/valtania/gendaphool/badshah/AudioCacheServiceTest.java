/*
 * Runs the audio cache service under Robolectric against a local HTTP server and checks its
 * downloads, broadcasts, saving and loading, capacity drops, errors and cancelling. Each test
 * starts the service in setUp, and a receiver logs every cache broadcast as its action suffix plus
 * status. Helpers pull the services it starts off the shadow application and run their
 * onHandleIntent on the test thread. The server answers each path with its own bytes as audio/wav,
 * gives 404 for /missing.wav, and holds /slow.wav until a latch opens, so a download can be caught
 * midway.
 */
package com.valtania.gendaphool.badshah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the package-qualified action and extra names the service uses.
     */
    static final String P = "com.valtania.gendaphool.badshah.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order, for example "STATUS_CHANGE QUEUED", or just "SAVED" when there
     * is no status extra.
     */
    final List<String> got = new ArrayList<>();
    /**
     * Opened only in tearDown, so a /slow.wav request stays blocked for the whole test.
     */
    final CountDownLatch slow = new CountDownLatch(1);
    ServiceController<AudioCacheService> service;
    Intent error;
    HttpServer server;
    String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; base holds the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/slow.wav")) {
                try { slow.await(); } catch (InterruptedException e) { }
            }
            int code = path.equals("/missing.wav") ? 404 : 200;
            ex.getResponseHeaders().add("Content-Type", "audio/wav");
            // The body is the path itself, so "/a.wav" downloads as 6 bytes, which
            // downloadsIntoCache checks.
            ex.sendResponseHeaders(code, path.length());
            try (OutputStream out = ex.getResponseBody()) { out.write(path.getBytes()); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String a : "STATUS_CHANGE DOWNLOADED ERROR SAVED LOADED".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(P + "extra.STATUS");
                if (intent.getAction().endsWith("ERROR")) {
                    error = intent;
                }
                got.add(intent.getAction().replace(P + "AudioCache.broadcast.", "")
                    + (status != null ? " " + status : ""));
            }
        }, filter);
        service = start(new Intent(P + "AudioCache.action.START"));
    }

    @After
    public void tearDown() {
        // Frees any handler still blocked on /slow.wav before the server stops.
        slow.countDown();
        server.stop(0);
        service.destroy(); // the broadcast manager outlives the test
    }

    ServiceController<AudioCacheService> start(Intent intent) {
        // Runs onCreate and a first onStartCommand with start id 1; later commands use ids 2 and
        // up.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    Intent download(String uri) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri);
    }

    /** Runs the started services one by one, as Android would. */
    void runStarted() {
        Intent i;
        while ((i = next()) != null) {
            // Matched by class name suffix; intents for other services are taken off the queue and
            // dropped.
            String name = i.getComponent().getShortClassName();
            if (name.endsWith("FileDownloader")) {
                // Calling onHandleIntent directly runs the work on the test thread, so it is done
                // when the call returns.
                Robolectric.buildService(FileDownloader.class, i).create().get().onHandleIntent(i);
            } else if (name.endsWith("Loader")) {
                Robolectric.buildService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
            } else if (name.endsWith("Saver")) {
                Robolectric.buildService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
            }
        }
    }

    Intent next() {
        // Idling the main looper first delivers posted work, such as replies and newly started
        // services, before the queue is read; null means nothing more was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void downloadsIntoCache() {
        AudioCacheService s = service.get();
        service.withIntent(download(base + "/a.wav")).startCommand(0, 2);
        service.withIntent(download(base + "/b.wav")).startCommand(0, 3);
        // Both downloads are QUEUED before either runs, then each goes through DOWNLOADING and
        // DOWNLOADED in turn, as the expected log shows.
        runStarted();
        for (String name : new String[] {"/a.wav", "/b.wav"}) {
            File file = new File(s.getFilePath(base + name));
            assertEquals(CacheItem.State.DOWNLOADED, s.getCacheItem(base + name).state);
            assertEquals(new File(s.getCacheDirectory()), file.getParentFile());
            assertEquals(name.length(), file.length());
        }
        assertEquals("[STATUS_CHANGE QUEUED, STATUS_CHANGE QUEUED, STATUS_CHANGE DOWNLOADING, "
            + "STATUS_CHANGE DOWNLOADED, DOWNLOADED, STATUS_CHANGE DOWNLOADING, "
            + "STATUS_CHANGE DOWNLOADED, DOWNLOADED]", got.toString());
        assertTrue(shadowOf(s).isForegroundStopped());
        // Asked again for a file already on disk: nothing is downloaded and the foreground ends.
        service.withIntent(download(base + "/a.wav")).startCommand(0, 4);
        assertNull(next());
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void savesAndLoadsCacheFile() throws Exception {
        service.get().changeCurrentFile("saved");
        runStarted(); // no such file yet: ERROR
        service.withIntent(download(base + "/a.wav")).startCommand(0, 2);
        runStarted();
        service.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 3);
        // A change made after the saver wrote the file, before its reply arrives, is saved later.
        Intent save = next();
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // Puts the change at a later millisecond than the saver's write.
        Thread.sleep(5);
        service.get().setItemState(base + "/b.wav", CacheItem.State.QUEUED);
        next(); // the saver's reply
        // This save is asked for only if the cache changed since the last one.
        service.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")
            .putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 4);
        runStarted();
        assertTrue(got.contains("SAVED"));
        String path = service.get().getFilePath(base + "/a.wav");
        service.destroy();
        AudioCacheService.registerCacheMap("saved", null); // as in a new process
        service = start(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "saved"));
        runStarted();
        assertTrue(got.contains("LOADED"));
        // After a fresh load the file keeps its path, and b.wav stays tracked because its QUEUED
        // state was in the saved file.
        assertTrue(service.get().isCached(base + "/a.wav"));
        assertEquals(path, service.get().getFilePath(base + "/a.wav"));
        assertTrue(service.get().isItemTracked(base + "/b.wav"));
    }

    @Test
    public void mapDropsOldestNonPersistentItemPastCapacity() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2; the callback logs the uri, the path and the deletion result for each dropped
        // item.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, done) -> deleted.add(uri + " " + path + " " + done));
        File kept = File.createTempFile("kept", ".wav");
        File dropped = File.createTempFile("dropped", ".wav");
        map.setFilePath("kept", kept.getPath());
        map.setPersistent("kept", true);
        map.setFilePath("dropped", dropped.getPath());
        // The third item exceeds the capacity: "kept" is older but persistent, so "dropped" goes
        // and its file is deleted.
        map.setState("new", CacheItem.State.QUEUED);
        assertEquals("[dropped " + dropped.getPath() + " true]", deleted.toString());
        assertFalse(dropped.exists());
        assertTrue(kept.exists() && map.isCached("kept") && map.isTracked("new"));
        assertFalse(map.isTracked("dropped"));
    }

    @Test
    public void failsEmptyAndBadUrisAndCancels() throws Exception {
        AudioCacheService s = service.get();
        // An empty URI is refused at once and the service leaves the foreground.
        assertFalse(s.downloadItem("", false, false, null));
        assertTrue(shadowOf(s).isForegroundStopped());
        // A DOWNLOAD intent with no FROM_URI extra starts no downloader.
        service.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD")).startCommand(0, 2);
        assertNull(next());

        // The 404 ends in ERROR state and in an ERROR broadcast naming the file and carrying a
        // message.
        service.withIntent(download(base + "/missing.wav")).startCommand(0, 3);
        runStarted();
        assertEquals(CacheItem.State.ERROR, s.getCacheItem(base + "/missing.wav").state);
        assertEquals(base + "/missing.wav", error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);

        String uri = base + "/slow.wav";
        s.downloadFile(uri);
        ServiceController<FileDownloader> downloader =
            Robolectric.buildService(FileDownloader.class, next()).create().startCommand(0, 1);
        // Polls up to 250 times at 20 ms, about 5 s, idling the looper each round so the
        // downloader's status updates reach the service.
        for (int i = 0; i < 250 && s.getCacheItem(uri).state != CacheItem.State.DOWNLOADING; i++) {
            Thread.sleep(20);
            next();
        }
        s.cancelDownload(uri);
        // Delivers the intent the cancel started to the running downloader as its second command.
        downloader.withIntent(next()).startCommand(0, 2);
        downloader.destroy(); // its stopSelf()
        next();
        assertEquals(CacheItem.State.CANCELLED, s.getCacheItem(uri).state);
    }
}
