/*
 * Runs one suite of user-level tests once for each audio screen listed in screens(). Each screen
 * is reached by clicking its entry on the home screen and is checked against its own string
 * arrays, such as Audio348932_track_files. The player, cache and worker services run inside an
 * AudioHost that is built fresh for each test and closed afterwards. After a user action, a test
 * calls runServices so that started services and their broadcasts have settled before it checks
 * anything. Screen records the few ways the screens differ in showing track info. tearDown resets
 * DataSource, which the info tests set up to fake metadata.
 */
package com.mivorio.dev710560.app822050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of the audio screens, each opened from its entry on the home screen and checked against
 * its own content arrays; their services and the content's server run in an {@link AudioHost}.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Prefix of the app's action and extra names.
     */
    private static final String PKG = "com.mivorio.dev710560.app822050.";

    /**
     * A screen under test: its class, whose simple name names its home entry, resources and
     * broadcasts, and how its own code shows track info.
     */
    static class Screen {
        /**
         * Its simple name finds the home entry, the content arrays and the playlist broadcast
         * actions.
         */
        final Class<? extends Activity> type;
        /** Whether the info dialog shows a file's tags; else its own code shows the file as a stream. */
        final boolean showsFileTags;
        /** Whether the info dialog titles a tagged file with the item's title instead of the tag's. */
        final boolean showsItemTitle;
        /** The toast of the info lookup with no track; 0 where the screen only takes the progress down. */
        final int noTrackInfoToast;
        /** Whether the screen takes the progress down when it finds no track to look up. */
        final boolean noTrackInfoRemovesProgress;

        Screen(Class<? extends Activity> type, boolean showsFileTags, boolean showsItemTitle, int noTrackInfoToast,
                boolean noTrackInfoRemovesProgress) {
            this.type = type;
            this.showsFileTags = showsFileTags;
            this.showsItemTitle = showsItemTitle;
            this.noTrackInfoToast = noTrackInfoToast;
            this.noTrackInfoRemovesProgress = noTrackInfoRemovesProgress;
        }

        String name() {
            return type.getSimpleName();
        }

        @Override
        public String toString() {
            return name();
        }
    }

    /**
     * name = "{0}" labels each run with Screen.toString, which is the screen's simple class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Columns: showsFileTags, showsItemTitle, the toast expected with no track (0 means none
        // is checked), and whether the progress dialog is taken down. Of all the screens, only
        // Audio348932 keeps the progress dialog.
        return Arrays.asList(new Object[][] {
                {new Screen(Audio348932.class, true, false, R.string.error_getting_track_info, false)},
                {new Screen(Audio348942.class, true, false, 0, true)},
                {new Screen(Audio348952.class, false, true, R.string.track_info_not_allowed, true)},
                {new Screen(Audio348957.class, true, true, R.string.unable_to_get_track_info, true)},
                {new Screen(Audio348969.class, false, true, 0, true)},
                {new Screen(Audio349010.class, true, false, 0, true)},
                {new Screen(Audio349030.class, true, true, 0, true)},
                {new Screen(Audio349046.class, false, true, 0, true)},
                {new Screen(Audio349049.class, false, true, 0, true)},
                {new Screen(Audio349945.class, true, false, R.string.no_track, true)},
                {new Screen(Audio349946.class, true, false, R.string.no_track_selected, true)},
                {new Screen(Audio349947.class, false, true, R.string.error_could_not_get_track_info, true)},
                {new Screen(Audio349948.class, false, true, 0, true)},
                {new Screen(Audio349949.class, false, true, 0, true)},
                {new Screen(Audio349951.class, true, false, 0, true)},
                {new Screen(Audio349955.class, true, false, 0, true)},
        });
    }

    private final Screen screenUnderTest;
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioHost host;
    private String[] files;
    private String[] titles;
    private String[] descriptions;
    private String remoteFile;

    public AudioScreenTest(Screen screen) {
        this.screenUnderTest = screen;
    }

    @Before
    public void setUp() throws Exception {
        // A new host each time gives new service instances and a content server on a new port, so
        // nothing carries over between tests.
        host = new AudioHost();
        files = array("track_files");
        titles = array("track_titles");
        descriptions = array("track_descriptions");
        // The second file is the one the share and download tests use as the track fetched over
        // the network.
        remoteFile = files[1];
    }

    /** The screen's content array of that kind, e.g. Audio348932_track_files. */
    private String[] array(String kind) {
        // getIdentifier returns 0 for an unknown name, and getStringArray then throws, so a screen
        // without such an array fails in setUp.
        int id = app.getResources().getIdentifier(screenUnderTest.name() + "_" + kind, "array", app.getPackageName());
        return app.getResources().getStringArray(id);
    }

    /**
     * For example PKG + "Audio348932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
     */
    private String playlistBroadcast(String what) {
        return PKG + screenUnderTest.name() + ".PlaylistManager.broadcast." + what;
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        DataSource.reset();
    }

    private void runServices() throws Exception {
        host.runServices();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 1000 times with a 10 ms sleep between checks, at least ten seconds in all,
        // and idles the main looper each time so results posted from other threads land. The final
        // assertTrue fails the test if the condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Chooses the screen's entry on the home screen and starts it; its services run when asked. */
    private ActivityController<? extends Activity> start() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.list);
        // The screen's name is found in the targets array, and the title at the same index is the
        // row text to click. An index of -1 would throw when the titles array is read.
        int entry = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_targets)).indexOf(screenUnderTest.name());
        String title = home.getResources().getStringArray(R.array.activity_000_titles)[entry];
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                // Every row showing that title is clicked; the activity the home screen starts is
                // then read back.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screenUnderTest.type.getName(), intent.getComponent().getClassName());
        // The screen is built from the intent the home screen started, so it sees the same extras.
        // setup takes it to resumed, but its services run only when the caller calls runServices.
        return Robolectric.buildActivity(screenUnderTest.type, intent).setup();
    }

    private Activity open() throws Exception {
        Activity screen = start().get();
        runServices();
        return screen;
    }

    private static PlaylistAdapter adapter(Activity screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /** The row of the position, laid out. */
    private static View row(Activity screen, int position) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        rows.scrollToPosition(position);
        // Measuring and laying out at the current size creates the holder for the scrolled-to row;
        // without it findViewHolderForAdapterPosition would return null and this line would throw.
        rows.measure(View.MeasureSpec.makeMeasureSpec(rows.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rows.getHeight(), View.MeasureSpec.EXACTLY));
        rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom());
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Menu optionsMenu(Activity screen) {
        // Runs pending main-looper work first, so the toolbar's menu reflects the screen's latest
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    /** The row's entry of the group in its context menu, built as a long press builds it; null when none. */
    private static MenuItem contextEntry(Activity screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row fills a fresh builder just as a long press would; the entries are then matched
        // by group id, which is how the tests name them.
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Chooses the row's context menu entry of the group. */
    private void chooseInContextMenu(Activity screen, int position, int group) throws Exception {
        MenuItem entry = contextEntry(screen, position, group);
        assertNotNull("no entry of group " + group, entry);
        // A true result means the screen handled the entry itself.
        assertTrue(screen.onContextItemSelected(entry));
        runServices();
    }

    /** The track info dialog (dialog 2, one instance that each lookup shows again) is up. */
    private static boolean infoShowing() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest instanceof AlertDialog && latest.isShowing();
    }

    /**
     * Closes the info dialog. Robolectric prepares a managed dialog only when it creates it, where
     * Android prepares it on every showing: the dialog is removed so that the next showing prepares it.
     */
    private static void closeInfo(Activity screen) {
        ShadowDialog.getLatestDialog().dismiss();
        screen.removeDialog(2);
    }

    private TextView infoField(int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private String sharedText(Activity screen) {
        // getNextStartedActivity removes what it returns, so each call reads the next share.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTheExpandedPlaylistAndRefreshes() throws Exception {
        Activity screen = open();
        PlaylistAdapter adapter = adapter(screen);
        // three tracks as listed, then the remote playlist's file and stream in its place
        assertEquals(5, adapter.getItemCount());
        View firstRow = row(screen, 0);
        assertEquals(titles[0], text(firstRow, R.id.title));
        assertEquals(descriptions[0], text(firstRow, R.id.description));
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], adapter.getItem(i).title);
            assertEquals(descriptions[i], adapter.getItem(i).description);
        }
        // Row 3 holds the remote file with the fourth description, and row 4 holds the third file.
        assertEquals(remoteFile, adapter.getItem(3).uri);
        assertEquals(descriptions[3], adapter.getItem(3).description);
        assertEquals(files[2], adapter.getItem(4).uri);
        // One expansion after opening; the refresh below must cause exactly one more.
        assertEquals(1, broadcasts(playlistBroadcast("PLAYLIST_EXPANDED")).size());

        Menu menu = optionsMenu(screen);
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        // Refresh shows its action view expanded while the playlist reloads; once runServices has
        // let the manager answer, it collapses.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        runServices();
        assertEquals(2, broadcasts(playlistBroadcast("PLAYLIST_EXPANDED")).size());
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(5, adapter(screen).getItemCount());
    }

    @Test
    public void controlsDriveThePlayerAndFollowIt() throws Exception {
        Activity screen = open();
        AudioService service = host.player.get();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(titles[0], text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The shadowed player reports 10 s of media, and the seek bar counts seconds, so its
        // maximum is 10 and the total time reads "0:10".
        assertEquals(10, seekBar.getMax());
        assertEquals("0:10", text(screen.getWindow().getDecorView(), R.id.time_total));
        // Advancing the looper clock by 4 s runs the screen's periodic updates. With progress
        // between 3 and 9, m:ss formatting gives e.g. "0:05", which is what "0:0" + progress
        // builds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(seekBar.getProgress() >= 3);
        assertEquals("0:0" + seekBar.getProgress(), text(screen.getWindow().getDecorView(), R.id.time_current));
        // A change marked as coming from the user makes the player seek, here to 7 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, service.getPosition());
        // The first row's entry of group 18 brings the position back to 0.
        chooseInContextMenu(screen, 0, 18);
        assertEquals(0, service.getPosition());

        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View currentTime = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Checked 600 ms into the pause; after stop the same wait finds the view visible again.
        assertEquals(View.INVISIBLE, currentTime.getVisibility()); // blinks while paused
        click(screen, R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(screen, R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        click(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, currentTime.getVisibility());

        row(screen, 2).performClick();
        runServices();
        // assertSame shows that the player holds the very item object the adapter lists, not a
        // copy.
        assertSame(adapter(screen).getItem(2), service.getCurrentItem());
        assertTrue(service.isStreaming());
        assertTrue(row(screen, 2).isActivated());
        assertNull(contextEntry(screen, 2, 12)); // a live stream is not downloaded
        chooseInContextMenu(screen, 2, 16);
        assertTrue(service.isPaused());
        chooseInContextMenu(screen, 2, 17);
        assertTrue(service.isStopped());

        assertTrue(optionsMenu(screen).performIdentifierAction(R.id.goto_current_track, 0));
        // After stop, going to the current track finds none and says so in a toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatModesShowAndLast() throws Exception {
        // The controller is kept so that this screen can be destroyed and a second one opened on
        // the same host. The modes belong to the player service, which outlives the screen.
        ActivityController<? extends Activity> controller = start();
        runServices();
        Activity screen = controller.get();
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        Object shuffleOff = shuffle.getColorFilter();
        click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The shuffle indicator changes its colour filter when shuffle is on and gets the very
        // same filter back when it is turned off.
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.get().getPlaylist().shuffleMode);
        // Each click moves repeat on: the first to the current song, the second to all songs.
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.get().getRepeatMode());
        optionsMenu(screen).performIdentifierAction(R.id.shuffle_mode_off, 0);
        assertEquals(shuffleOff, shuffle.getColorFilter());

        controller.pause().stop().destroy();
        Activity again = open();
        Menu menu = optionsMenu(again);
        // Called directly so the check marks are set from the player's modes before they are read.
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((ImageView) again.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void trackInfoOfAnAssetALiveStreamAndAFailedStatusPage() throws Exception {
        // Every file-descriptor source becomes "asset", so the metadata registered below answers
        // for any asset the retriever opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Activity screen = open();

        chooseInContextMenu(screen, 0, 6);
        waitFor(AudioScreenTest::infoShowing);
        // Depending on the screen, the title is either the playlist item's own or the file's title
        // tag.
        assertEquals(screenUnderTest.showsItemTitle ? titles[0] : "Tone", infoField(R.id.title_text).getText().toString());
        if (screenUnderTest.showsFileTags) {
            assertEquals("Generator", infoField(R.id.artist_text).getText().toString());
            assertEquals("2026", infoField(R.id.year_text).getText().toString());
            assertEquals(View.GONE, infoField(R.id.shoutcast_text).getVisibility());
        } else {
            assertEquals(View.GONE, infoField(R.id.artist_text).getVisibility());
        }
        assertEquals(View.GONE, infoField(R.id.album_text).getVisibility());
        assertEquals(descriptions[0], infoField(R.id.description_text).getText().toString());
        closeInfo(screen);

        chooseInContextMenu(screen, 2, 6);
        waitFor(AudioScreenTest::infoShowing);
        String newline = System.getProperty("line.separator");
        // For the stream, the item title, a blank line and the server's song title, e.g.
        // "<title>\n\ntrack1" where the separator is "\n".
        assertEquals(titles[2] + newline + newline + "track1", infoField(R.id.title_text).getText().toString());
        String status = infoField(R.id.shoutcast_text).getText().toString();
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 64)));
        closeInfo(screen);

        // With the server closed the status page cannot be read. The dialog still opens with the
        // item's own title and description and hides the status text.
        host.server.close();
        chooseInContextMenu(screen, 2, 6);
        waitFor(AudioScreenTest::infoShowing);
        assertEquals(titles[2], infoField(R.id.title_text).getText().toString());
        assertEquals(descriptions[2], infoField(R.id.description_text).getText().toString());
        assertEquals(View.GONE, infoField(R.id.shoutcast_text).getVisibility());
        closeInfo(screen);

        // the progress dialog shown with no track to look up
        ShadowToast.reset();
        // Shown while no lookup is running: depending on the Screen flags, the screen toasts,
        // takes the dialog down, or both.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        if (screenUnderTest.noTrackInfoToast != 0) {
            assertEquals(screen.getString(screenUnderTest.noTrackInfoToast), ShadowToast.getTextOfLatestToast());
        }
        // (Robolectric's removeDialog forgets the dialog without dismissing it)
        assertEquals(screenUnderTest.noTrackInfoRemovesProgress, shadowOf(screen).getDialogById(3) == null);
    }

    @Test
    public void trackInfoGoesOnWhenTheScreenIsRecreatedBeforeItsPlaylistArrives() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The file lookup is held inside this transform until release opens (at most 10 s), so it
        // is still running when the screen is recreated.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            return "asset";
        });
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ActivityController<? extends Activity> controller = start();
        runServices();
        chooseInContextMenu(controller.get(), 0, 6);

        controller.recreate(); // as on a rotation; the playlist comes later from the manager
        // Android restores the progress dialog it saved; Robolectric saves none, so it is shown here
        controller.get().showDialog(3);
        // Released only after recreation, so the result arrives for the new screen instance, which
        // must then show the dialog.
        release.countDown();
        waitFor(AudioScreenTest::infoShowing);
        assertEquals(screenUnderTest.showsItemTitle ? titles[0] : "Tone", infoField(R.id.title_text).getText().toString());
    }

    @Test
    public void sharesTheTrackOrWhatIsPlaying() throws Exception {
        Activity screen = open();
        chooseInContextMenu(screen, 1, 4);
        // Sharing a row from its context menu puts its title and its address inside listening_to.
        // The toolbar's share with the first track current uses the title alone; once row 1 plays,
        // the address follows the formatted text.
        assertEquals(screen.getString(R.string.listening_to, titles[1] + " " + remoteFile), sharedText(screen));
        assertTrue(optionsMenu(screen).performIdentifierAction(R.id.share, 0));
        assertEquals(screen.getString(R.string.listening_to, titles[0]), sharedText(screen));

        row(screen, 1).performClick();
        runServices();
        assertTrue(optionsMenu(screen).performIdentifierAction(R.id.share, 0));
        assertEquals(screen.getString(R.string.listening_to, titles[1]) + " " + remoteFile, sharedText(screen));
    }

    @Test
    public void downloadsForOfflineAndCancels() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<? extends Activity> firstVisit = start();
        runServices();
        // This entry downloads and then plays. DOWNLOADED carries AUTOPLAY true, and the player
        // plays the remote file from its cached copy.
        chooseInContextMenu(firstVisit.get(), 1, 11);
        Intent downloaded = broadcasts(PKG + "AudioCache.broadcast.DOWNLOADED").get(0);
        assertTrue(downloaded.getBooleanExtra(PKG + "extra.AUTOPLAY", false));
        assertTrue(host.player.get().isPlaying()); // played from its file once downloaded
        assertEquals(remoteFile, host.player.get().getCurrentItem().uri);
        File file = new File(downloaded.getStringExtra(PKG + "extra.TO_PATH"));
        assertTrue(file.isFile());
        assertTrue(host.cache.get().getItem(remoteFile).downloaded);
        assertEquals("Downloaded", text(row(firstVisit.get(), 1), R.id.state));

        // Destroying the screen and restarting the cache makes the next visit depend on what the
        // old cache service saved when it was destroyed.
        firstVisit.pause().stop().destroy(); // a later visit reads what the cache service saved
        host.restartCache();
        Activity screen = open();
        // A downloaded track offers no plain download entry. Group 19 deletes it, after which
        // group 12 downloads it again without autoplay.
        assertNull(contextEntry(screen, 1, 12));
        chooseInContextMenu(screen, 1, 19);
        waitFor(() -> !file.exists() && !host.cache.get().getItem(remoteFile).downloaded);
        chooseInContextMenu(screen, 1, 12);
        assertFalse(broadcasts(PKG + "AudioCache.broadcast.DOWNLOADED").get(1).getBooleanExtra(PKG + "extra.AUTOPLAY", true));

        chooseInContextMenu(screen, 1, 19);
        waitFor(() -> !host.cache.get().getItem(remoteFile).downloaded);
        // From here the download runs on its own thread, so the row can be seen Downloading and
        // the cancel can reach it. The DOWNLOADED count stays at 2.
        host.downloadInBackground = true;
        chooseInContextMenu(screen, 1, 12);
        waitFor(() -> "Downloading".equals(text(row(screen, 1), R.id.state)));
        chooseInContextMenu(screen, 1, 13);
        waitFor(() -> "Cancelled".equals(text(row(screen, 1), R.id.state)));
        assertEquals(2, broadcasts(PKG + "AudioCache.broadcast.DOWNLOADED").size());
        assertFalse(host.cache.get().getItem(remoteFile).downloaded);
    }

    @Test
    public void previousAndNextWithNoPlaylistYet() throws Exception {
        // No runServices, so the playlist manager has not answered: previous and next only toast,
        // and the list has no adapter yet.
        Activity screen = start().get(); // the playlist manager has not answered yet
        screen.findViewById(R.id.prev).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        screen.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        assertNull(adapter(screen));
    }
}
