package com.mivorio.dev710560.app822050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the track-info lookups rest on: the 7.html status line and the lookup's errors. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {
    private ShoutcastServer server;

    @Before
    public void startServer() throws Exception {
        server = new ShoutcastServer(0, new File("src/main/assets"), null).start();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /** Runs a status lookup of the address and returns what its callback heard. */
    static List<Object> lookUp(String url) throws InterruptedException {
        final List<Object> heard = new ArrayList<>();
        new Downloader(new RequestCallback() {
            @Override
            public void onBadRequest(String badUrl) {
                heard.add("bad " + badUrl);
            }

            @Override
            public void onRequestComplete(ResultItem results) {
                heard.add(results);
            }
        }).execute(url);
        for (int i = 0; i < 500 && heard.isEmpty() || heard.size() == 1 && heard.get(0) instanceof String; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return heard;
    }

    @Test
    public void statusLineParsing() {
        ResultItem item = ResultItem.parseStatus("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,7,32,5,128,Artist - Song, live, again</body></html>");
        assertEquals(3, item.currentListeners);
        assertEquals(1, item.online);
        assertEquals(7, item.peakListeners);
        assertEquals(32, item.maxListeners);
        assertEquals(5, item.uniqueListeners);
        assertEquals(128, item.bitrate);
        assertEquals("Artist - Song, live, again", item.getSongTitle());
        assertNull(ResultItem.parseStatus("<html><body>Not found</body></html>"));
        assertNull(ResultItem.parseStatus("<html><body>1,1,2,3,x,128,Song</body></html>"));
        assertNull(ResultItem.parseStatus("1,1,2,3,4,128"));
    }

    @Test
    public void statusFollowsTheServersListeners() throws Exception {
        String stream = "http://127.0.0.1:" + server.getPort() + "/stream";
        ResultItem before = (ResultItem) lookUp(stream).get(0);
        assertEquals(0, before.currentListeners);
        assertEquals(1, before.online);
        assertEquals(64, before.bitrate);
        assertEquals("track1", before.getSongTitle());
        try (Socket listener = new Socket("127.0.0.1", server.getPort())) {
            listener.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = listener.getInputStream();
            in.read(new byte[64]);
            ResultItem during = (ResultItem) lookUp(stream).get(0);
            assertEquals(1, during.currentListeners);
            assertEquals(1, during.peakListeners);
            assertEquals(1, during.uniqueListeners);
        }
    }

    @Test
    public void failedLookupHandsOnTheEmptyResult() throws Exception {
        server.close();
        String stream = "http://127.0.0.1:" + server.getPort() + "/stream";
        List<Object> heard = lookUp(stream);
        assertEquals("bad " + stream, heard.get(0));
        assertSame(ResultItem.empty(), heard.get(1));
    }
}
