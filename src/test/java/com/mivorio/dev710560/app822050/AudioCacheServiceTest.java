/*
 * Tests AudioCacheService under Robolectric against a loopback HTTP server that is built fresh for
 * each test on a port the system picks. A test starts the cache service with an action intent, or
 * creates it bare and calls its methods directly. It then takes each worker service the cache
 * started off the shadow application's queue, runs it on the test thread (or on a thread of its
 * own when the server must block), and checks the broadcasts, the cache items and the files on
 * disk. The two latches are shared between the server's handler threads and the test thread.
 * tearDown opens the release latch before stopping the server so that no handler is left waiting.
 */
package com.mivorio.dev710560.app822050;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import com.mivorio.dev710560.app822050.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The jobs of AudioCacheService, with its three worker services, against a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action, extra and component name the tests use begins with this prefix; the helpers
     * append the rest, e.g. PKG + "AudioCache.action.DOWNLOAD".
     */
    private static final String PKG = "com.mivorio.dev710560.app822050.";
    /**
     * The body the audio paths serve; the download test compares the cached file with these bytes
     * one for one.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xfb};

    /**
     * Counted down by the slow handler once its first half has been flushed, so the cancel test
     * knows the transfer is under way before it cancels.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * Holds the slow and stalled handlers until the test or tearDown opens it; once opened it
     * stays open for the rest of that test instance.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * A cached pool gives each request its own thread, so a handler blocked on the latch never
     * holds up another request.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, which url() reads back from getAddress;
        // backlog 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(serverThreads);
        server.createContext("/track.mp3", ex -> send(ex, "audio/mpeg", AUDIO, false));
        server.createContext("/page.mp3", ex -> send(ex, "text/html; charset=utf-8", "<html>No audio</html>".getBytes(), false));
        server.createContext("/slow.mp3", ex -> send(ex, "audio/mpeg", AUDIO, true));
        // This handler sends no headers and never closes the exchange before release opens, so the
        // client gets no answer at all; an interrupt from shutdownNow makes it return.
        server.createContext("/stalled.mp3", ex -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                return;
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Opened before stopping, so handlers still waiting on it can return rather than stay
        // blocked on their threads.
        release.countDown();
        server.stop(0);
        serverThreads.shutdownNow();
    }

    /** Sends the body; a slow answer sends it twice, the second time once the test releases it. */
    private void send(HttpExchange ex, String type, byte[] body, boolean slow) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A slow answer announces both halves in its length (a 12-byte body gives 24), so the
        // client keeps reading after the first half instead of taking it as the whole body.
        ex.sendResponseHeaders(200, slow ? body.length * 2 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.flush();
        if (slow) {
            // Signalled only after flush, so the first half has been sent before the test goes on.
            firstPartSent.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                return;
            }
            out.write(body);
        }
        out.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * A null value still puts the extra, as a null string; the LOAD_CACHE and SAVE_CACHE tests
     * pass null to get the default cache file name.
     */
    private static Intent action(String action, String extra, String value) {
        return new Intent(PKG + "AudioCache.action." + action).putExtra(PKG + "extra." + extra, value);
    }

    /**
     * With an intent, the service is also started with start id 1 as startService would do; with
     * null only onCreate runs, and the test drives the service through its methods.
     */
    private ServiceController<AudioCacheService> startCache(Intent intent) {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        if (intent != null) {
            controller.withIntent(intent).startCommand(0, 1);
        }
        return controller;
    }

    /** Runs the worker service that was started last, on this thread, and delivers its broadcasts. */
    private Intent runStarted() throws Exception {
        // Throws on a null intent, so calling this when nothing was started fails the test.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        Object service = Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().get();
        // getDeclaredMethod searches only the class itself, so each worker run this way must
        // declare onHandleIntent itself; setAccessible lets the test call it although it is not
        // public.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // The worker's broadcasts and the cache's status updates pass through the main looper;
        // idling runs them so the assertions that follow can see them.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    /** The AudioCache broadcasts sent so far, by their last name part, STATUS_CHANGE left out. */
    private List<String> sent() {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String action = intent.getAction();
            // STATUS_CHANGE is left out so the lists hold only job outcomes, such as [DOWNLOADING,
            // DOWNLOADED]; the part after the last dot is the short name.
            if (action.startsWith(PKG + "AudioCache.broadcast.") && !action.endsWith("STATUS_CHANGE")) {
                names.add(action.substring(action.lastIndexOf('.') + 1));
            }
        }
        return names;
    }

    /**
     * Keeps overwriting, so it returns the latest matching broadcast, or null when none matches
     * the full action PKG + what.
     */
    private Intent last(String what) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((PKG + what).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private String extra(Intent intent, String name) {
        return intent.getStringExtra(PKG + "extra." + name);
    }

    @Test
    public void downloadFetchesTheTrackOnceAndThenAnswersAlreadyInCache() throws Exception {
        String uri = url("/track.mp3");
        // AUTOPLAY is set on the request so the test can check that it comes back on the
        // DOWNLOADED broadcast.
        AudioCacheService cache = startCache(action("DOWNLOAD", "FROM_URI", uri).putExtra(PKG + "extra.AUTOPLAY", true)).get();
        runStarted();

        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), sent());
        Intent done = last("AudioCache.broadcast.DOWNLOADED");
        assertEquals(uri, extra(done, "FROM_URI"));
        assertEquals(cache.getFilePath(uri), extra(done, "TO_PATH"));
        assertTrue(done.getBooleanExtra(PKG + "extra.AUTOPLAY", false));
        assertTrue(cache.getItem(uri).downloaded);
        assertEquals(CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));

        // The second request for a URI that is already downloaded still returns true. It answers
        // ALREADY_IN_CACHE as the third broadcast and starts no worker.
        assertTrue(cache.download(uri, false, false));
        assertEquals("ALREADY_IN_CACHE", sent().get(2));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anHtmlAnswerEndsInErrorAndLeavesNoFile() throws Exception {
        String uri = url("/page.mp3");
        AudioCacheService cache = startCache(null).get();
        // true here comes back before the server has answered; the failure only shows once the
        // worker has run.
        assertTrue(cache.download(uri, false, false));
        runStarted();

        assertEquals(List.of("ERROR"), sent());
        // The ERROR broadcast carries the answer's content type in its FILE extra; neither the
        // final file nor the temp file is left.
        assertTrue(extra(last("AudioCache.broadcast.ERROR"), "FILE").contains("text/html"));
        assertEquals(CacheState.ERROR, cache.getStatus(uri));
        assertFalse(cache.isDownloaded(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(new File(cache.getTempPath(uri)).exists());
    }

    @Test
    public void cancelStopsARunningDownloadButNotAQueuedOne() throws Exception {
        String uri = url("/slow.mp3");
        AudioCacheService cache = startCache(null).get();
        cache.download(uri, false, false);
        Intent download = shadowOf(app).getNextStartedService();

        // This first cancel comes while the job is only queued: it starts no cancel service and
        // the item stays QUEUED.
        cache.cancelDownload(uri);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheState.QUEUED, cache.getStatus(uri));

        // The downloader gets its own thread because the slow server blocks in the middle of the
        // body, which would otherwise hold up the test thread.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        firstPartSent.await();
        // The worker posts DOWNLOADING to the main looper: idle it until the cache has taken it.
        for (long end = System.currentTimeMillis() + 10000; cache.getStatus(uri) != CacheState.DOWNLOADING
                && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheState.DOWNLOADING, cache.getStatus(uri));

        // The second cancel comes while the item is DOWNLOADING, so it starts FileDownloader with
        // its CANCEL action. Handing that to the same downloader instance through onStartCommand
        // is what reaches the running transfer.
        cache.cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        downloader.onStartCommand(cancel, 0, 2);
        // The rest of the body is released only after the cancel has been delivered, so the
        // worker's read can return and it ends as cancelled.
        release.countDown();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheState.CANCELLED, cache.getStatus(uri));
        assertNotNull(last("FileDownloader.broadcast.CANCELLED"));
        assertEquals("CANCELLED", extra(last("AudioCache.broadcast.STATUS_CHANGE"), "STATUS"));
        assertFalse(new File(cache.getTempPath(uri)).exists());
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void aServerThatSendsNothingEndsTheDownloadInErrorAndFreesTheQueue() throws Exception {
        String uri = url("/stalled.mp3");
        AudioCacheService cache = startCache(null).get();
        cache.download(uri, false, false);
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // The server never answers, so the worker can only end on its own; the 30 s bound keeps a
        // hanging worker from stalling the suite, and isAlive below checks that it did end.
        worker.join(30000);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(worker.isAlive());
        assertEquals(CacheState.ERROR, cache.getStatus(uri));
        assertFalse(new File(cache.getTempPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndAMissingFileOnlyResetsTheFlags() throws Exception {
        // From here on AsyncTasks run on the calling thread instead of a pool, so whatever the
        // service hands to one has finished once the looper has been idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String uri = url("/track.mp3");
        ServiceController<AudioCacheService> controller = startCache(action("DOWNLOAD", "FROM_URI", uri));
        AudioCacheService cache = controller.get();
        runStarted();
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        // DELETE goes to the same service instance as start id 2.
        controller.withIntent(action("DELETE", "FROM_URI", uri)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals("DELETED", sent().get(sent().size() - 1));
        assertEquals(file.getPath(), extra(last("AudioCache.broadcast.DELETED"), "TO_PATH"));
        assertFalse(cache.isDownloaded(uri));
        assertEquals(CacheState.READY, cache.getStatus(uri));

        cache.download(uri, false, false);
        runStarted();
        // The file is now removed outside the cache. deleteAudio still returns true and resets the
        // item to READY, not downloaded, but it sends no broadcast, since the count stays
        // unchanged.
        assertTrue(file.delete());
        int before = sent().size();
        assertTrue(cache.deleteAudio(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, sent().size());
        assertFalse(cache.isDownloaded(uri));
        assertEquals(CacheState.READY, cache.getStatus(uri));
    }

    @Test
    public void theCacheIsSavedAndLoadedBackAndSwitchSavesBeforeLoading() throws Exception {
        String uri = url("/track.mp3");
        // A null FILENAME loads the default cache file; the loader worker is run by runStarted.
        ServiceController<AudioCacheService> first = startCache(action("LOAD_CACHE", "FILENAME", null));
        runStarted();
        AudioCacheService cache = first.get();
        cache.download(uri, false, false);
        runStarted();
        cache.setProgress(uri, 100);
        String path = cache.getFilePath(uri);
        // An item that is only queued, to show that the QUEUED state also survives a save and a
        // load.
        cache.setStatus("http://other/queued.mp3", CacheState.QUEUED);

        first.withIntent(action("SAVE_CACHE", "FILENAME", null)).startCommand(0, 2);
        runStarted();
        assertEquals("com.mivorio.dev710560.app822050_cache.dat", extra(last("AudioCache.broadcast.SAVED"), "FILENAME"));
        // Destroying the first service and clearing the started-service queue ensures the second
        // service's state comes only from the saved file.
        first.destroy();
        shadowOf(app).clearStartedServices();

        ServiceController<AudioCacheService> second = startCache(action("LOAD_CACHE", "FILENAME", null));
        runStarted();
        AudioCacheService loaded = second.get();
        assertTrue(loaded.isDownloaded(uri));
        assertEquals(CacheState.DOWNLOADED, loaded.getStatus(uri));
        assertEquals(100, loaded.getItem(uri).progress);
        assertEquals(path, loaded.getFilePath(uri));
        assertEquals(CacheState.QUEUED, loaded.getStatus("http://other/queued.mp3"));

        int before = sent().size();
        // The order of the workers (saver, then loader) and of the broadcasts (SAVED, then LOADED)
        // shows the current cache is saved before the new file is loaded. Because the new file
        // holds none of the old items, the track URI is gone afterwards.
        loaded.switchCache("other_cache.dat");
        assertEquals(PKG + "AudioCacheSaver", runStarted().getComponent().getClassName());
        assertEquals(PKG + "AudioCacheLoader", runStarted().getComponent().getClassName());
        assertEquals(List.of("SAVED", "LOADED"), sent().subList(before, sent().size()));
        assertEquals("other_cache.dat", extra(last("AudioCache.broadcast.LOADED"), "FILENAME"));
        assertFalse(loaded.hasItem(uri));
    }

    @Test
    public void statusChangesAreBroadcastAndReachTheListenerAlsoAfterALoad() throws Exception {
        ServiceController<AudioCacheService> controller = startCache(action("LOAD_CACHE", "FILENAME", "status.dat"));
        AudioCacheService cache = controller.get();
        List<String> heard = new ArrayList<>();
        // The listener is set after the LOAD_CACHE start but before the loader runs, to check that
        // a load keeps it.
        cache.setListener((key, status) -> heard.add(key + " " + status));
        runStarted();

        cache.setStatus("a.mp3", CacheState.PLAYING);
        // The same status is set twice but the listener hears it once, so an unchanged status is
        // not reported again. The broadcast names the status in STATUS and the key in FILE.
        cache.setStatus("a.mp3", CacheState.PLAYING);
        Intent change = last("AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("PLAYING", extra(change, "STATUS"));
        assertEquals("a.mp3", extra(change, "FILE"));
        assertEquals(List.of("a.mp3 PLAYING"), heard);
    }
}
