package com.mivorio.dev710560.app822050;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of one {@link Playlist} on {@link MediaPlayer}. The screens bind with the
 * START action and get the service itself from its {@link ServiceBinder}, hand it their list with
 * {@link #setPlaylist} and drive it with started intents of the actions below: PLAY (extra
 * TRACK_INDEX, else {@link #startIndex}), PAUSE, STOP, NEXT, PREVIOUS; {@link #seekTo} is called
 * directly. An asset track is opened in the playlist's folder, a remote track that the download
 * cache has reported (DOWNLOADED or ALREADY_IN_CACHE) from that file, any other by its URL.
 * <p>
 * Every change is broadcast: STATE_CHANGED (extras STATE, a {@link PlaybackState} name, and
 * PLAYER_TYPE), TRACK_CHANGED (TRACK_INDEX), NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT),
 * POSITION_CHANGED (SEEK_POSITION) and ERROR (ERROR_MESSAGE). Positions and durations are in
 * seconds, -1 while unknown.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String PREFIX = "com.mivorio.dev710560.app822050.";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * The track that PLAY starts when its intent names none, and that {@link #setAutoPlay} starts.
     * The screens set it to 0 whenever they hand over or take control of playback.
     */
    public int startIndex = 0;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private int playerType;
    /** Remote track URL to the file the download cache holds for it. */
    private final Map<String, String> downloads = new HashMap<String, String>();
    private BroadcastReceiver cacheReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction(PREFIX + "AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        cacheReceiver = new CacheReceiver();
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cacheReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Plays the track at index of the current playlist. PLAY on the paused track resumes it;
     * any other index stops what plays and prepares the new track.
     */
    void play(int index) {
        if (playlist == null || index < 0 || index >= playlist.size()) {
            broadcastError(getString(R.string.audio_service_no_track));
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;
        broadcastTrack(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                trackEnded();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                return true;
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                Intent msg = message(BROADCAST_POSITION_CHANGED);
                msg.putExtra(EXTRA_SEEK_POSITION, getPosition());
                sendBroadcast(msg);
            }
        });
        try {
            String local = downloads.get(item.uri);
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            } else if (local != null && new File(local).exists()) {
                player.setDataSource(local);
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    /** NEXT: the playlist moves on as its shuffle and repeat modes say. */
    void next() {
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
            play(playlist.getCurrentIndex());
        }
    }

    void previous() {
        if (playlist != null && playlist.previous()) {
            play(playlist.getCurrentIndex());
        }
    }

    /** The end of a track: the playlist advances as its repeat mode says, or playback stops. */
    private void trackEnded() {
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /** The track can't be played: the player is let go and the error is broadcast. */
    private void fail() {
        release();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.audio_service_unable_to_play, getNowPlayingText()));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent msg = message(BROADCAST_STATE_CHANGED);
        msg.putExtra(EXTRA_STATE, newState.name());
        msg.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(msg);
    }

    private void broadcastTrack(int index) {
        Intent msg = message(BROADCAST_TRACK_CHANGED);
        msg.putExtra(EXTRA_TRACK_INDEX, index);
        sendBroadcast(msg);
        msg = message(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        msg.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(msg);
    }

    private void broadcastError(String text) {
        Intent msg = message(BROADCAST_ERROR);
        msg.putExtra(EXTRA_ERROR_MESSAGE, text);
        sendBroadcast(msg);
    }

    private Intent message(String action) {
        Intent msg = new Intent(action);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.setPackage(getPackageName());
        return msg;
    }

    /**
     * The download cache's reports: a downloaded track is played from its file from now on, and
     * at once when the download asked for AUTOPLAY and the track is in the current playlist.
     */
    private class CacheReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (fromUri == null) {
                return;
            }
            if (intent.getAction().endsWith(".DELETED")) {
                downloads.remove(fromUri);
                return;
            }
            downloads.put(fromUri, intent.getStringExtra(PREFIX + "extra.TO_PATH"));
            if (intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false) && playlist != null
                    && playlist.indexOf(fromUri) != -1) {
                play(playlist.indexOf(fromUri));
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list that PLAY, NEXT and PREVIOUS work on; a track that plays keeps playing. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** On: the track at {@link #startIndex} starts now, unless one plays or is being prepared. */
    public void setAutoPlay(boolean autoPlay) {
        if (autoPlay && state == PlaybackState.Stopped && playlist != null) {
            play(startIndex);
        }
    }

    public void seekTo(int seconds) {
        if (player != null && isPrepared()) {
            player.seekTo(seconds * 1000);
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** True while the player holds a prepared track: playing or paused. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** True when the current track comes over the network rather than from the device. */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    public int getDuration() {
        return isPrepared() && player.getDuration() >= 0 ? player.getDuration() / 1000 : -1;
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() / 1000 : -1;
    }

    /** The track being played, or an empty item when there is none. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /** The current track's title, else its description, else its location; "" with none. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        if (currentItem.description != null && currentItem.description.length() > 0) {
            return currentItem.description;
        }
        return currentItem.uri;
    }

    /** The repeat mode is the current playlist's; with no playlist it is OFF. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    // The other names the screens use.

    public Playlist currentPlaylist() { return getPlaylist(); }
    public AudioItem currentItem() { return getCurrentItem(); }
    public PlaybackState getState() { return getPlaybackState(); }
    public PlaybackState playbackState() { return getPlaybackState(); }
    public boolean isIdle() { return isStopped(); }
    public boolean isLoading() { return isPreparing(); }
    public boolean hasTrack() { return isPrepared(); }
    public boolean hasMedia() { return isPrepared(); }
    public int duration() { return getDuration(); }
    public int getCurrentPosition() { return getPosition(); }
    public int position() { return getPosition(); }
    public String getTrackTitle() { return getNowPlayingText(); }
    public String getTitle() { return getNowPlayingText(); }
    public String getCurrentTitle() { return getNowPlayingText(); }
    public String currentTitle() { return getNowPlayingText(); }
    public Playlist.RepeatMode repeatMode() { return getRepeatMode(); }
    public Playlist.RepeatMode getDefaultRepeatMode() { return getRepeatMode(); }
    public Playlist.ShuffleMode shuffleMode() { return getShuffleMode(); }
    public Playlist.ShuffleMode getDefaultShuffleMode() { return getShuffleMode(); }
    public Playlist.ShuffleMode getPlaylistMode() { return getShuffleMode(); }
    public void setAutoplay(boolean on) { setAutoPlay(on); }
    public void setAutoStart(boolean on) { setAutoPlay(on); }
    public void setAutoResume(boolean on) { setAutoPlay(on); }
    public void setPlayOnLoad(boolean on) { setAutoPlay(on); }
    public void setResumePlayback(boolean on) { setAutoPlay(on); }
    public void setContinuePlayback(boolean on) { setAutoPlay(on); }
    public void setResuming(boolean on) { setAutoPlay(on); }
    public void setPlaying(boolean on) { setAutoPlay(on); }
    public void setSyncEnabled(boolean on) { setAutoPlay(on); }
    public String playAction() { return getPlayAction(); }
    public String getActionPlay() { return getPlayAction(); }
    public String getStartAction() { return getPlayAction(); }
    public String pauseAction() { return getPauseAction(); }
    public String getActionPause() { return getPauseAction(); }
    public String stopAction() { return getStopAction(); }
    public String getActionStop() { return getStopAction(); }
    public String nextAction() { return getNextAction(); }
    public String getActionNext() { return getNextAction(); }
    public String previousAction() { return getPreviousAction(); }
    public String getPrevAction() { return getPreviousAction(); }
    public String getActionPrev() { return getPreviousAction(); }
}
