package com.mivorio.dev710560.app822050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules that the screens and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int tracks, Playlist.RepeatMode repeat) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio1/list", "List");
        expander.repeatMode = repeat;
        return expander.expand(files, files, files, types).build();
    }

    /** The indexes that advance (step 1) or previous (step -1) go through, "-" where it stops. */
    private static String walk(Playlist playlist, Playlist.AdvanceReason reason, int step, int moves) {
        String path = "" + playlist.getCurrentIndex();
        for (int i = 0; i < moves; i++) {
            boolean moved = step > 0 ? playlist.advance(reason) : playlist.previous();
            path += moved ? " " + playlist.getCurrentIndex() : " -";
        }
        return path;
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
        Playlist.AdvanceReason trackEnded = Playlist.AdvanceReason.AUTOMATIC;
        assertEquals("0 1 2 -", walk(playlist(3, Playlist.RepeatMode.OFF), trackEnded, 1, 3));
        assertEquals("0 -", walk(playlist(3, Playlist.RepeatMode.OFF), manual, -1, 1));
        assertEquals("0 1 2 0", walk(playlist(3, Playlist.RepeatMode.ALL_TRACKS), manual, 1, 3));
        assertEquals("0 2 1", walk(playlist(3, Playlist.RepeatMode.ALL_TRACKS), manual, -1, 2));
        assertEquals("0 0 0", walk(playlist(3, Playlist.RepeatMode.ONE_TRACK), trackEnded, 1, 2));
        assertEquals("0 1 2 0", walk(playlist(3, Playlist.RepeatMode.ONE_TRACK), manual, 1, 3));
        assertEquals("0 2", walk(playlist(3, Playlist.RepeatMode.ONE_TRACK), manual, -1, 1));
        assertFalse(playlist(0, Playlist.RepeatMode.ALL_TRACKS).advance(manual));
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = playlist(20, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(7);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> played = new ArrayList<>(Arrays.asList(7));
        while (playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(20, new HashSet<>(played).size());
        assertEquals(20, played.size());
        List<Integer> back = new ArrayList<>(Arrays.asList(playlist.getCurrentIndex()));
        while (playlist.previous()) {
            back.add(0, playlist.getCurrentIndex());
        }
        assertEquals(played, back);
    }

    private static boolean expandable(final String[] types, final String[] files) {
        Resources real = RuntimeEnvironment.getApplication().getResources();
        final Resources arrays = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int res) {
                return res == 1 ? types : files;
            }
        };
        return Playlist.isExpandable(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                return arrays;
            }
        }, 1, 2);
    }

    @Test
    public void onlyARemotePlaylistEntryMakesAPlaylistExpandable() {
        assertFalse(expandable(new String[] {"asset", "file", "stream"}, new String[] {"a.wav", "http://h/f.mp3", "http://h/s"}));
        assertTrue(expandable(new String[] {"asset", " Playlist "}, new String[] {"a.wav", "http://h/list.pls"}));
        assertFalse(expandable(new String[] {"asset", "playlist"}, new String[] {"a.wav"}));
    }

    @Test
    public void plsEntriesTakeTheirNumberedTitlesAndBrokenListsFail() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        byte[] pls = ("[playlist]\nFile1=" + base + "a.mp3\nFile2=" + base + "live\nTitle2=Radio\nTitle1=Song\nNumberOfEntries=2\n").getBytes("UTF-8");
        server.createContext("/list.pls", exchange -> {
            exchange.sendResponseHeaders(200, pls.length);
            exchange.getResponseBody().write(pls);
            exchange.close();
        });
        server.start();
        try {
            Playlist expanded = new Playlist.PlaylistExpander("Audio1/list", "List")
                    .expand(new String[] {base + "list.pls"}, new String[] {"Remote"}, new String[] {"From the list"},
                            new String[] {"playlist"}).build();
            assertEquals(2, expanded.size());
            assertEquals(Arrays.asList("Song", "Radio"), Arrays.asList(expanded.getItem(0).title, expanded.getItem(1).title));
            assertEquals(Arrays.asList(PlayerType.FILE, PlayerType.STREAM), Arrays.asList(expanded.getItem(0).type, expanded.getItem(1).type));

            assertNull(new Playlist.PlaylistExpander("Audio1/list", "List").expand(new String[] {base + "gone.m3u"},
                    new String[] {"x"}, new String[] {"x"}, new String[] {"playlist"}).build());
            assertNull(new Playlist.PlaylistExpander("Audio1/list", "List").expand(new String[] {"a.wav"},
                    new String[] {"x"}, new String[] {"x"}, new String[] {"tape"}).build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anAudioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://h/a.mp3", PlayerType.FILE, "Song", "About it", "Artist", "Album", "1999");
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(item.matches(copy));
        assertEquals(Arrays.asList("Song", "About it", "Artist", "Album", "1999"),
                Arrays.asList(copy.title, copy.description, copy.artist, copy.album, copy.year));
    }
}
