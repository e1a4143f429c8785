/*
 * Drives each playlist manager IntentService with one shared harness, one run per id. The id names
 * both the class, Audio<id>_PlaylistManager, and the prefix of its actions and broadcasts, while
 * extra keys share one prefix for all services. Before each test a loopback HTTP server starts
 * with a remote .m3u and a response that blocks until released; create then swaps the service's
 * base context so string arrays 1 to 4 come from this test. The service's static getter, setter
 * and status reader are found by signature, not by name, and broadcasts reads and clears what the
 * shadow application recorded, so each check sees only what was sent since the last one.
 */
package com.mivorio.dev710560.app822050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * Runs each of the 28 playlist managers through its intents, as a screen does: expand four track
 * arrays (with a remote .m3u served here on loopback) and save, load the file again, the load
 * errors, a cancel during an expand, and the status helpers that read the preferences.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package with a trailing dot, reused to build the class name, the action and broadcast names
     * and the extra keys.
     */
    static final String PACKAGE = "com.mivorio.dev710560.app822050.";
    static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * Resource ids passed in the intent; the Resources built in create answers getStringArray for
     * these four numbers and hands any other id to the real resources.
     */
    static final int FILES = 1, TITLES = 2, DESCRIPTIONS = 3, TYPES = 4;

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}_PlaylistManager")
    public static Collection<Object[]> services() {
        List<Object[]> ids = new ArrayList<>();
        // Audio348992_PlaylistManager is left out: its action and extra names are hidden in its source.
        for (String id : ("348924 348932 348939 348942 348952 348957 348969 348979 348987 349010 "
                + "349030 349040 349046 349049 349943 349944 349945 349946 349947 349948 349949 349951 "
                + "349953 349954 349955 349956 349957").split(" ")) {
            ids.add(new Object[] {id});
        }
        return ids;
    }

    private final String id;
    private final Class<? extends IntentService> serviceClass;
    private HttpServer server;
    private String base;
    /**
     * release lets the slow handler answer and slowAsked signals that the service has started
     * fetching slow.pls; JUnit creates a new instance per test, so both latches start fresh each
     * time.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final CountDownLatch slowAsked = new CountDownLatch(1);
    private String[] files;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String id) throws ClassNotFoundException {
        this.id = id;
        this.serviceClass = (Class<? extends IntentService>) Class.forName(PACKAGE + "Audio" + id + "_PlaylistManager");
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port and base uses the port actually bound; a
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/list.m3u", exchange -> {
            // One entry has an EXTINF title and one has none; the expected tracks show the first
            // becoming file "Remote one" and the second stream "radio" titled with the parent
            // entry's "Remote list".
            byte[] body = ("#EXTM3U\n#EXTINF:-1,Remote one\n" + base + "one.ogg\n\n" + base + "radio\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/slow.pls", exchange -> {
            slowAsked.countDown();
            try {
                // Waits at most 20 seconds; stopServer counts release down so a test that never
                // cancels does not leave this handler waiting.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The four entries line up with the four types in create: an asset, a remote file, a
        // stream and a remote playlist; the cancel test replaces the last one with slow.pls.
        files = new String[] {"track1.wav", base + "song.mp3", base + "live", base + "list.m3u"};
    }

    @After
    public void stopServer() {
        // Releasing first lets any handler still blocked on slow.pls finish before the server
        // stops.
        release.countDown();
        server.stop(0);
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(PACKAGE + "Audio" + id + ".PlaylistManager.action." + action);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "FILES_RES_ID", FILES);
        intent.putExtra(EXTRA + "TITLES_RES_ID", TITLES);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCRIPTIONS);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** A created service whose resources hold the four test arrays under the ids 1 to 4. */
    private IntentServiceController<? extends IntentService> create(Intent intent) throws Exception {
        // create runs onCreate without handling the intent, so the context swap below is in place
        // before handleIntent.
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(serviceClass, intent).create();
        Application app = RuntimeEnvironment.getApplication();
        Resources real = app.getResources();
        final Resources arrays = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int res) {
                switch (res) {
                    case FILES: return files;
                    case TITLES: return new String[] {"Track 1", "Remote file", "Live stream", "Remote list"};
                    case DESCRIPTIONS: return new String[] {"An asset", "A file", "A stream", "A list"};
                    case TYPES: return new String[] {"asset", "file", "stream", "playlist"};
                    default: return super.getStringArray(res);
                }
            }
        };
        // mBase is ContextWrapper's private delegate; replacing it makes the service's
        // getResources return the test arrays while every other call reaches the application's
        // base context.
        Field baseContext = ContextWrapper.class.getDeclaredField("mBase");
        baseContext.setAccessible(true);
        baseContext.set(controller.get(), new ContextWrapper(app.getBaseContext()) {
            @Override
            public Resources getResources() {
                return arrays;
            }
        });
        return controller;
    }

    private void run(Intent intent) throws Exception {
        // Create, handle the one intent, then destroy, as for a single start of the service.
        create(intent).handleIntent().destroy();
    }

    /**
     * Picks the first declared static method whose return type and parameter list match exactly,
     * so the test does not depend on method names; if none matches, the test fails with an
     * AssertionError.
     */
    private Method staticMethod(Class<?> returns, Class<?>... params) {
        for (Method method : serviceClass.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && Arrays.equals(method.getParameterTypes(), params)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError("No static " + returns.getSimpleName() + " method in " + serviceClass.getSimpleName());
    }

    private Playlist current() throws Exception {
        return (Playlist) staticMethod(Playlist.class).invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        staticMethod(void.class, Playlist.class).invoke(null, playlist);
    }

    private PlaylistStatus status() throws Exception {
        // The status reader takes a ContextWrapper and is given the application.
        return (PlaylistStatus) staticMethod(PlaylistStatus.class, ContextWrapper.class).invoke(null, RuntimeEnvironment.getApplication());
    }

    /** The broadcasts sent so far, by the last part of their action, with their extras. */
    private List<String> broadcasts() {
        // Each entry is the action without the prefix followed by whichever of STATUS, FILENAME
        // and PLAYLIST_ID are present, in that order, such as "PLAYLIST_SAVED
        // FILENAME=Audio348924_playlist.json".
        List<String> sent = new ArrayList<>();
        String prefix = PACKAGE + "Audio" + id + ".PlaylistManager.broadcast.";
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            String extras = "";
            for (String key : new String[] {"STATUS", "FILENAME", "PLAYLIST_ID"}) {
                if (intent.hasExtra(EXTRA + key)) {
                    extras += " " + key + "=" + intent.getStringExtra(EXTRA + key);
                }
            }
            sent.add(intent.getAction().replace(prefix, "") + extras);
        }
        // Clearing makes the next call report only broadcasts sent after this one.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        return sent;
    }

    private Playlist unexpanded() {
        // An unexpanded playlist whose name follows the service's own folder and id, used as the
        // current playlist before EXPAND or SAVE.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.playlistName = "Audio" + id + "/playlist_" + id;
        return expander.build();
    }

    private static String tracks(Playlist playlist) {
        String text = "";
        for (AudioItem item : playlist.items) {
            text += item.type.word + " " + item.uri.replaceAll("http://[^/]+/", "") + " " + item.title + "; ";
        }
        return text;
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception {
        String file = "Audio" + id + "_playlist.json";
        // EXPAND works on the current playlist, so one has to be set first.
        setCurrent(unexpanded());
        run(intent("EXPAND", file));
        String playlistId = "Audio" + id + "/playlist_" + id;
        // With SAVE_AFTER_EXPANDING true, the expanded broadcast is followed by the saved one, in
        // that order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED PLAYLIST_ID=" + playlistId, "PLAYLIST_SAVED FILENAME=" + file), broadcasts());
        String expected = "asset track1.wav Track 1; file song.mp3 Remote file; stream live Live stream; "
                + "file one.ogg Remote one; stream radio Remote list; ";
        Playlist expanded = current();
        assertEquals(expected, tracks(expanded));
        assertEquals("Audio" + id, expanded.folder);
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the current playlist shows that what LOAD sets came from the file.
        setCurrent(null);
        run(intent("LOAD", file));
        assertEquals(Arrays.asList("PLAYLIST_LOADED FILENAME=" + file), broadcasts());
        assertEquals(expected, tracks(current()));
        assertEquals(playlistId, current().id);
        assertEquals("Audio" + id, current().folder);
        // After a load the status is FRESH rather than SAVED.
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadTellsStaleMissingAndUnnamedFiles() throws Exception {
        String file = "Audio" + id + "_playlist.json";
        setCurrent(unexpanded());
        run(intent("SAVE", file));
        assertEquals(Arrays.asList("PLAYLIST_SAVED FILENAME=" + file), broadcasts());
        // Sleeps past the 10 ms maximum age passed next, so the saved file counts as stale.
        Thread.sleep(20);

        run(intent("LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STATUS=STALE FILENAME=" + file), broadcasts());
        assertEquals(PlaylistStatus.STALE, status());

        run(intent("LOAD", "missing.json"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STATUS=NOT_FOUND FILENAME=missing.json"), broadcasts());

        // An empty filename is reported as ERROR with ERROR_LOADING, not as NOT_FOUND.
        run(intent("LOAD", ""));
        assertEquals(Arrays.asList("ERROR STATUS=ERROR_LOADING FILENAME="), broadcasts());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void cancelDuringAnExpandKeepsThePreviousPlaylist() throws Exception {
        // The remote playlist entry now points at the handler that blocks until release.
        files[3] = base + "slow.pls";
        Playlist previous = unexpanded();
        setCurrent(previous);
        final IntentServiceController<? extends IntentService> controller = create(intent("EXPAND", "Audio" + id + "_playlist.json"));
        // onHandleIntent is protected in IntentService, so it is invoked by reflection on a
        // separate thread, leaving the test thread free to send CANCEL while the fetch blocks.
        final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Thread worker = new Thread(() -> {
            try {
                handle.invoke(controller.get(), intent("EXPAND", "Audio" + id + "_playlist.json"));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        worker.start();
        // Waiting on slowAsked ensures the service is inside the expand before the status helpers
        // are read.
        assertTrue(slowAsked.await(10, TimeUnit.SECONDS));
        assertEquals(PlaylistStatus.EXPANDING, status());
        assertTrue(isStatus("Expanding"));
        assertTrue(isStatus("Loading"));
        assertTrue(isStatus("Saving"));

        Intent cancel = new Intent(PACKAGE + "Audio" + id + ".PlaylistManager.action.CANCEL");
        // CANCEL goes through onStartCommand while the worker is still blocked inside the expand;
        // start id 2 follows the EXPAND.
        controller.get().onStartCommand(cancel, 0, 2);
        // The server still holds the slow response, which only stopServer releases, so the worker
        // can end here only if the service abandons the expand on cancel.
        worker.join(10000);
        assertFalse(worker.isAlive());
        controller.destroy();

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // The cancel broadcast names the previous playlist's id, and no save follows it.
        assertEquals(Arrays.asList("ERROR STATUS=CANCELLED_EXPANDING PLAYLIST_ID=" + previous.id), broadcasts());
        assertSame(previous, current());
        // A cancelled expand writes no playlist file.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio" + id + "_playlist.json").exists());
        assertFalse(isStatus("Expanding"));
        assertFalse(isStatus("Loading"));
        assertFalse(isStatus("Saving"));
    }

    @Test
    public void cancelBeforeAQueuedExpandReportsOneCancel() throws Exception {
        Playlist previous = unexpanded();
        setCurrent(previous);
        IntentServiceController<? extends IntentService> controller = create(intent("EXPAND", "Audio" + id + "_playlist.json"));
        // CANCEL arrives before the queued EXPAND is handled; exactly one cancel broadcast is
        // expected and the previous playlist stays current.
        controller.get().onStartCommand(new Intent(PACKAGE + "Audio" + id + ".PlaylistManager.action.CANCEL"), 0, 2);
        controller.handleIntent().destroy();

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(Arrays.asList("ERROR STATUS=CANCELLED_EXPANDING PLAYLIST_ID=" + previous.id), broadcasts());
        assertSame(previous, current());
    }

    /** The static helper whose name holds word, such as isLoading or isLoadingOrExpanding. */
    private boolean isStatus(String word) throws Exception {
        // Matching is by name prefix, so "Loading" would also match isLoadingOrExpanding; the
        // first match in getDeclaredMethods order is used.
        for (Method method : serviceClass.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == boolean.class
                    && method.getName().startsWith("is" + word)) {
                method.setAccessible(true);
                return (Boolean) method.invoke(null, RuntimeEnvironment.getApplication());
            }
        }
        throw new AssertionError("No is" + word + " helper in " + serviceClass.getSimpleName());
    }

    @Test
    public void expandWithoutAPlaylistIsAnError() throws Exception {
        setCurrent(null);
        run(intent("EXPAND", "x.json"));
        // With no current playlist, EXPAND sends a single ERROR broadcast carrying neither a
        // filename nor a playlist id.
        assertEquals(Arrays.asList("ERROR STATUS=ERROR_EXPANDING"), broadcasts());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }
}
