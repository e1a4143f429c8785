package com.mivorio.dev710560.app822050;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part for the audio screens under Robolectric: one bound instance each of AudioService
 * and AudioCacheService (a new cache service after {@link #restartCache}), the started services run
 * as the system would run them, and the content's addresses (localhost:8000) led to a SHOUTcast
 * stand-in on its own loopback port. The shadowed MediaPlayer gives every source 10 s of media.
 */
public class AudioHost {
    private final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
    ServiceController<AudioCacheService> cache;
    private final Intent bindPlayer = new Intent("com.mivorio.dev710560.app822050.audio.action.START", null, app, AudioService.class);
    private final Intent bindCache = new Intent(app, AudioCacheService.class);
    final ShoutcastServer server;
    private final ProxySelector systemProxies = ProxySelector.getDefault();
    /** Downloads run on their own thread, so that they can be seen running and cancelled. */
    boolean downloadInBackground;
    private FileDownloader runningDownload;
    private int startId;

    public AudioHost() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindPlayer,
                new ComponentName(app, AudioService.class), player.get().onBind(bindPlayer));
        serveNewCache();
        server = new ShoutcastServer(0, new File("src/main/assets"), null).start();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList("localhost".equals(uri.getHost()) && uri.getPort() == 8000
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getPort())) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                // else HttpURLConnection tries localhost:8000 itself, where a started app's server may answer
                throw new UncheckedIOException(e);
            }
        });
    }

    private void serveNewCache() {
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(bindCache));
    }

    /**
     * What Android does once a screen that held the last binding goes: the cache service is destroyed,
     * which saves its cache, and the next binding gets a new one.
     */
    public void restartCache() throws Exception {
        cache.destroy();
        runServices();
        serveNewCache();
    }

    public void close() throws IOException {
        ProxySelector.setDefault(systemProxies);
        server.close();
    }

    /** Runs the services the app started until none is left. */
    public void runServices() throws Exception {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (intent.filterEquals(bindPlayer) || intent.filterEquals(bindCache)) {
                continue; // a binding, already served
            } else if (type == AudioService.class) {
                player.withIntent(intent).startCommand(0, ++startId);
            } else if (type == AudioCacheService.class) {
                cache.withIntent(intent).startCommand(0, ++startId);
            } else if (type == FileDownloader.class && runningDownload != null) {
                runningDownload.onStartCommand(intent, 0, ++startId);
            } else if (type == FileDownloader.class && downloadInBackground) {
                runningDownload = (FileDownloader) Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
                runningDownload.onStartCommand(intent, 0, ++startId); // IntentService: handled on its own thread
            } else {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            }
        }
    }
}
