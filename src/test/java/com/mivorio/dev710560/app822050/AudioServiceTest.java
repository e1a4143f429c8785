/*
 * Tests AudioService and SetRingtoneService under Robolectric, with a shadowed MediaPlayer that
 * gives every source 10 s of media and records each player it creates. setUp creates the service,
 * binds it with the START intent and hands it a three-item playlist of two asset tones and one
 * stream. Each test sends action intents through send(), runs the main looper or advances its
 * clock, then checks service getters and the broadcasts that the shadow application recorded. The
 * last two tests call SetRingtoneService's handler directly with an asset item and with a loopback
 * server that never answers.
 */
package com.mivorio.dev710560.app822050;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives AudioService as a screen does: bound with START, handed a playlist, then its action
 * intents. Both asset tracks are the app's short tone asset; the shadowed MediaPlayer gives every
 * source 10 s of media and prepares at once.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Joined with action, broadcast and extra names to build the full strings the service sends
     * and reads.
     */
    private static final String PREFIX = "com.mivorio.dev710560.app822050.";
    /**
     * Loopback URL used as the third item's source and as the key for the exception injected in
     * the failing-prepare test.
     */
    private static final String STREAM = "http://127.0.0.1:8000/live";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in creation order by the create listener, so a size of 1 shows that a player was
     * reused and index 0 is the first player made in a test.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // 10000 ms of media and a 0 ms preparation delay, so getDuration reports 10 and a track
        // ends once 10 s of looper time pass, hence runFor(11).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Intent bind = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // onBind returns a BinderWrapper, and the instance is taken from its reference so tests
        // call service methods directly instead of through intents.
        service = (AudioService) ((BinderWrapper) controller.get().onBind(bind)).reference.get();
        playlist = new Playlist("test", "Test");
        playlist.folder = "Website612516";
        playlist.items.add(new AudioItem("tone.wav", PlayerType.ASSET, "Track 1", ""));
        playlist.items.add(new AudioItem("tone.wav", PlayerType.ASSET, "Track 2", ""));
        playlist.items.add(new AudioItem(STREAM, PlayerType.STREAM, "Live stream", ""));
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoPlay(false);
    }

    /**
     * A negative index adds no TRACK_INDEX extra, which is how pause, stop, next and previous are
     * sent; idling afterwards runs posted work so broadcasts exist before any assert.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (index >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        }
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        send(service.getPlayAction(), index);
    }

    private void runFor(int seconds) {
        // Advancing the clock also advances the shadow player's position, so 3 s of playing gives
        // a position of 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Filters the recorded broadcasts by full action and turns each extra into a string, so a list
     * compares as text like "[Preparing, Playing]"; an intent without the extra contributes
     * "null".
     */
    private List<String> broadcasts(String action, String extra) {
        List<String> values = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((PREFIX + "broadcast." + action).equals(intent.getAction())) {
                values.add(String.valueOf(intent.getExtras().get(PREFIX + "extra." + extra)));
            }
        }
        return values;
    }

    /**
     * Throws IndexOutOfBoundsException if no STATE_CHANGED broadcast has been sent yet.
     */
    private String lastState() {
        List<String> states = broadcasts("STATE_CHANGED", "STATE");
        return states.get(states.size() - 1);
    }

    @Test
    public void playPreparesAndStartsTheTrackAtTheIndex() {
        play(1);
        assertEquals("[Preparing, Playing]", broadcasts("STATE_CHANGED", "STATE").toString());
        assertEquals("[1]", broadcasts("TRACK_CHANGED", "TRACK_INDEX").toString());
        assertTrue(service.isPlaying());
        assertSame(playlist.items.get(1), service.getCurrentItem());
        assertEquals("Track 2", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(10, service.getDuration());
        runFor(3);
        assertEquals(3, service.getPosition());
        assertFalse(service.isStreaming());
    }

    @Test
    public void pauseResumesAtThePositionAndStopReleasesThePlayer() {
        play(0);
        runFor(2);
        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        assertTrue(service.isPaused());
        runFor(3);
        assertEquals(2, service.getPosition());
        play(0);
        assertEquals("Playing", lastState());
        assertEquals(1, players.size());
        assertEquals(2, service.getPosition());
        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextPreviousAndTheEndOfATrackFollowTheRepeatMode() {
        play(0);
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        runFor(11);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());

        // With repeat off, track 1 ending moves on to the stream at index 2; the stream also lasts
        // 10 s here, so 11 s later playback stops at index 2 without wrapping.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(1);
        runFor(11);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
        runFor(11);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void seekMovesThePosition() {
        play(0);
        service.seekTo(7);
        // The seek is completed through the looper, so idling is needed before the position and
        // its POSITION_CHANGED broadcast are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, service.getPosition());
        List<String> positions = broadcasts("POSITION_CHANGED", "SEEK_POSITION");
        assertEquals("7", positions.get(positions.size() - 1));
    }

    @Test
    public void aTrackThatFailsToPrepareEndsInAnErrorBroadcast() {
        // Makes setting the stream as a data source throw, so preparation fails, state goes to
        // Stopped and the error message uses the item's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("refused"));
        play(2);
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
        assertEquals("[Unable to play Live stream]", broadcasts("ERROR", "ERROR_MESSAGE").toString());
    }

    @Test
    public void aDownloadWithAutoplayPlaysTheTrackFromItsFile() throws Exception {
        // The added item becomes index 3; the broadcast's FROM_URI matches its source, so the
        // service plays the downloaded file at TO_PATH instead of the remote URL.
        String remote = "http://127.0.0.1:8000/track2.mp3";
        playlist.items.add(new AudioItem(remote, PlayerType.FILE, "Remote file", ""));
        File file = File.createTempFile("track2", ".mp3");
        Intent downloaded = new Intent(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        downloaded.putExtra(PREFIX + "extra.FROM_URI", remote);
        downloaded.putExtra(PREFIX + "extra.TO_PATH", file.getPath());
        downloaded.putExtra(PREFIX + "extra.AUTOPLAY", true);
        app.sendBroadcast(downloaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(3, playlist.getCurrentIndex());
        assertFalse(service.isStreaming());
        // Index 0 is the first player made in this test, and its data source shows the local path
        // was used.
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(players.get(0)).getDataSource());
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops when read returns -1 at end of stream, or 0, then closes the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void setRingtoneCopiesTheTrackAndSetsTheDefault() throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, playlist.items.get(0));
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, playlist.folder);
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // onHandleIntent is called directly on the test thread so its work is finished before the
        // asserts.
        SetRingtoneService ringtones = Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get();
        ringtones.onHandleIntent(intent);

        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(uri);
        Cursor entry = app.getContentResolver().query(uri, null, null, null, null);
        assertTrue(entry.moveToFirst());
        // The default ringtone must point to a MediaStore entry under the ringtones directory
        // flagged IS_RINGTONE, whose bytes equal the asset read from the playlist folder.
        assertTrue(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(Environment.DIRECTORY_RINGTONES));
        assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
        entry.close();
        assertArrayEquals(read(app.getAssets().open("Website612516/tone.wav")), read(app.getContentResolver().openInputStream(uri)));
        assertEquals(SetRingtoneService.RINGTONE_SET, shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Reusing the same intent with an asset that does not exist must add an ERROR broadcast as
        // the second recorded intent.
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("missing.wav", PlayerType.ASSET, "Gone", ""));
        ringtones.onHandleIntent(intent);
        assertEquals(SetRingtoneService.ERROR, shadowOf(app).getBroadcastIntents().get(1).getAction());
    }

    @Test
    public void setRingtoneFromAServerThatSendsNothingEndsInError() throws Exception {
        // Port 0 takes a free port; the socket never accepts or writes, so a connection waits in
        // the backlog of 1 with no bytes ever sent.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Intent intent = new Intent(app, SetRingtoneService.class);
            intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("http://127.0.0.1:" + silent.getLocalPort() + "/tone.wav", PlayerType.FILE, "Tone", ""));
            SetRingtoneService ringtones = Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get();
            // Run on another thread so join can cap the wait at 30 s; the worker not being alive
            // afterwards shows the service gave up on the silent server by itself.
            Thread worker = new Thread(() -> ringtones.onHandleIntent(intent));
            worker.start();
            worker.join(30000);

            assertFalse(worker.isAlive());
            assertEquals(SetRingtoneService.ERROR, shadowOf(app).getBroadcastIntents().get(0).getAction());
        }
    }
}
