/*
 * Each test here runs twice under Robolectric, once for Audioplayer_Service_PlaylistManager and
 * once for Audioplayer_1597545019_8b636b3dd7_PlaylistManager. setUp builds the chosen manager,
 * reads its action and extra prefixes, and registers a local receiver that logs each broadcast as
 * its action suffix plus any STATUS extra. run() hands an intent straight to onHandleIntent, then
 * drains the main looper so those broadcasts arrive. The manager's static current playlist and its
 * private files carry state from one run() to the next within a test.
 */
package com.mirono.AlfarizkiDev;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of both playlist managers, each run through its own names as Android runs it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The dump() tail expected after the playlist fields: artwork "art", then two tracks, each as
     * file|title|description|type, which the resource arrays in expandIntent are expected to
     * yield.
     */
    private static final String TRACKS = "|art|track1.mp3|Track 1|The first track|audio/mpeg|track2.mp3|Track 2|The second track|audio/mpeg";

    @ParameterizedRobolectricTestRunner.Parameters(name = "service={0}")
    public static List<Object[]> managers() {
        // Two parameter sets, so every test runs once with service true and once with it false.
        return Arrays.asList(new Object[] {true}, new Object[] {false});
    }

    // Audioplayer_Service_PlaylistManager if true, else Audioplayer_1597545019_8b636b3dd7_PlaylistManager.
    private final boolean service;
    /**
     * Cleared by each run(), so it holds only that call's broadcasts, such as "PLAYLIST_NOT_LOADED
     * STALE".
     */
    private final List<String> received = new ArrayList<>();
    private Application app;
    private IntentService manager;
    /**
     * Actions are prefix + "action." + name and broadcasts are prefix + "broadcast." + name.
     * Without its last character it also names the preferences file read in statusReaders.
     */
    private String prefix;
    /**
     * The common start of the manager's extra keys, found in setUp from the load intent.
     */
    private String extra;
    private BroadcastReceiver receiver;
    // Kept here because preferences hold their listeners weakly.
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    public PlaylistManagerTest(boolean service) {
        this.service = service;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the static current playlist so each test starts with none loaded; expand and save
        // then fail in errors unless a test sets one.
        setCurrent(null);
        manager = service ? Robolectric.buildService(Audioplayer_Service_PlaylistManager.class).create().get()
                : Robolectric.buildService(Audioplayer_1597545019_8b636b3dd7_PlaylistManager.class).create().get();
        // Each manager exposes the same prefix getter, so later code builds names without knowing
        // which manager it has.
        prefix = service ? Audioplayer_Service_PlaylistManager.getPackagePrefix() : Audioplayer_1597545019_8b636b3dd7_PlaylistManager.getPackagePrefix();
        // The manager's extras share the prefix of the file name extra of its load intent.
        for (String key : loadIntent("").getExtras().keySet()) {
            // For example, a key "abcFILENAME" gives extra "abc". The empty filename only supplies
            // the keys and is never run.
            if (key.endsWith("FILENAME")) {
                extra = key.substring(0, key.length() - "FILENAME".length());
            }
        }
        IntentFilter filter = new IntentFilter();
        // The managers' broadcasts carry CATEGORY_DEFAULT, which a filter must name to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The five outcomes a run can broadcast; others would go unrecorded.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(extra + "STATUS");
                // Strips prefix + "broadcast." and adds " " + STATUS only when that extra is
                // present, so a plain success reads just "PLAYLIST_LOADED".
                received.add(intent.getAction().substring(prefix.length() + "broadcast.".length()) + (status == null ? "" : " " + status));
            }
        };
        // Local broadcasts are delivered through the main looper, which run() idles after each
        // job.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering stops this test's receiver from logging broadcasts sent in later tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void load() throws Exception {
        // Writes a valid file through the same loader the managers use, so its header carries a
        // save time within a day of now.
        save("fresh");
        // Within the default maximum age of a day; older than 1 ms; dated in the future.
        assertEquals("PLAYLIST_LOADED", run(intent("LOAD", "fresh")));
        assertEquals(dump(playlist()), dump(current()));
        // A hand-written header whose first tab field is the saved time; it is older than the 1 ms
        // maximum age set below.
        write("old", "1\tp\t\t\t\t\t\t\t\n");
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(intent("LOAD", "old").putExtra(extra + "MAX_AGE_MILLISECS", 1L)));
        // A saved time far ahead of now; the default age limit still reports it as stale.
        write("future", Long.MAX_VALUE / 2 + "\tp\t\t\t\t\t\t\t\n");
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(intent("LOAD", "future")));
        // A file that does not exist is reported as NOT_FOUND rather than as an error.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(loadIntent("missing")));
    }

    @Test
    public void expandThenSave() {
        setCurrent(playlist());
        // Each manager copies its own two of the four detail fields.
        String expected = "p|T|d|" + (service ? "au|cat|null|null" : "null|null|ar|al") + TRACKS;
        // SAVE_AFTER_EXPANDING makes one run broadcast both steps, in this order.
        assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED", run(expandIntent()));
        assertEquals(expected, dump(current()));
        // With the current playlist cleared, the loaded match can only come from the file "saved"
        // written during the expand.
        setCurrent(null);
        assertEquals("PLAYLIST_LOADED", run(loadIntent("saved")));
        assertEquals(expected, dump(current()));
    }

    @Test
    public void cancel() throws Exception {
        save("fresh");
        // CANCEL goes through onStartCommand, not onHandleIntent, and the flag it sets stays in
        // force: the next load and the expand after it both report cancellation.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        assertEquals("ERROR CANCELLED_LOADING", run(loadIntent("fresh")));
        setCurrent(playlist());
        assertEquals("ERROR CANCELLED_EXPANDING", run(expandIntent()));
        // The cancel that onStartCommand sets on a loader whose read has begun stops the read.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readHeader(app, "fresh");
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // readPlaylist returns null once the state is CANCELLED, even though the header was read.
        assertNull(loader.readPlaylist(app));
    }

    @Test
    public void statusReaders() throws Exception {
        // Before any job, the status reads UNKNOWN and all three readers are false.
        assertEquals("UNKNOWN false false false", readers());
        List<String> stored = new ArrayList<>();
        // Takes a snapshot after every preference write, recording each status the managers store,
        // in order.
        listener = (preferences, key) -> stored.add(readers());
        app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);
        save("fresh");
        run(loadIntent("fresh"));
        run(expandIntent());
        // A load stores two statuses and an expand with save stores four. Both managers must give
        // the same snapshots, so their differently named readers agree position by position.
        assertEquals(Arrays.asList("LOADING true false false", "FRESH false false false", "EXPANDING true true true",
                "EXPANDED false false false", "SAVING false true false", "SAVED false false false"), stored);
    }

    @Test
    public void errors() throws Exception {
        // The first line is not a valid header, so the load fails with ERROR_LOADING.
        write("garbage", "not a playlist\n");
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(loadIntent("garbage")));
        // An empty filename yields an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING", run(loadIntent("")));
        // No current playlist is set here, so expanding and then saving both fail.
        assertEquals("ERROR ERROR_EXPANDING", run(expandIntent()));
        assertEquals("ERROR ERROR_SAVING", run(intent("SAVE", "saved")));
    }

    // Hands the intent to the manager as its worker thread would and returns the broadcasts sent.
    private String run(Intent intent) {
        received.clear();
        // Called on the test thread, so the job finishes before the looper is idled, with no
        // worker thread involved.
        if (service) {
            ((Audioplayer_Service_PlaylistManager) manager).onHandleIntent(intent);
        } else {
            ((Audioplayer_1597545019_8b636b3dd7_PlaylistManager) manager).onHandleIntent(intent);
        }
        shadowOf(getMainLooper()).idle();
        // Joined in arrival order; the result is empty if the job broadcast nothing.
        return String.join(", ", received);
    }

    private Intent loadIntent(String filename) {
        // The two managers name their load-intent factories differently.
        return service ? Audioplayer_Service_PlaylistManager.createLoadIntent(app, filename) : Audioplayer_1597545019_8b636b3dd7_PlaylistManager.newLoadIntent(app, filename);
    }

    private Intent intent(String action, String filename) {
        // The filename may be null, as for CANCEL.
        return new Intent(prefix + "action." + action).putExtra(extra + "FILENAME", filename);
    }

    private Intent expandIntent() {
        // Points the expand at the four resource arrays that hold track files, titles,
        // descriptions and types.
        return intent("EXPAND", "saved").putExtra(extra + "SAVE_AFTER_EXPANDING", true)
                .putExtra(extra + "FILES_RES_ID", R.array.playlist_files).putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions).putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private Playlist current() {
        return service ? Audioplayer_Service_PlaylistManager.getLoadedPlaylist() : Audioplayer_1597545019_8b636b3dd7_PlaylistManager.getCurrentPlaylist();
    }

    private void setCurrent(Playlist playlist) {
        if (service) {
            Audioplayer_Service_PlaylistManager.setLoadedPlaylist(playlist);
        } else {
            Audioplayer_1597545019_8b636b3dd7_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    // The stored status and the is... readers: loading, saving, expanding.
    private String readers() {
        // Same positions for both managers: the first reader covers loading, the second saving,
        // the third expanding, even where a manager's reader also covers expanding.
        return service
                ? Audioplayer_Service_PlaylistManager.readStatus(app) + " " + Audioplayer_Service_PlaylistManager.isLoading(app) + " "
                        + Audioplayer_Service_PlaylistManager.isSaving(app) + " " + Audioplayer_Service_PlaylistManager.isExpanding(app)
                : Audioplayer_1597545019_8b636b3dd7_PlaylistManager.readStatus(app) + " " + Audioplayer_1597545019_8b636b3dd7_PlaylistManager.isLoadingOrExpanding(app) + " "
                        + Audioplayer_1597545019_8b636b3dd7_PlaylistManager.isSavingOrExpanding(app) + " " + Audioplayer_1597545019_8b636b3dd7_PlaylistManager.isExpanding(app);
    }

    private static Playlist playlist() {
        Playlist playlist = new Playlist("p", "T");
        playlist.description = "d";
        playlist.author = "au";
        playlist.category = "cat";
        playlist.artist = "ar";
        playlist.album = "al";
        playlist.artwork = "art";
        return playlist;
    }

    private void save(String filename) throws Exception {
        // Writes through the loader so the file's format matches what the managers read back.
        new Playlist.PlaylistLoader(playlist()).writePlaylist(app, filename);
    }

    private void write(String filename, String text) throws Exception {
        try (FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes());
        }
    }

    /**
     * Null fields print as "null" through string concatenation, as in "null|null|ar|al".
     */
    private static String dump(Playlist playlist) {
        StringBuilder s = new StringBuilder(playlist.id + "|" + playlist.title + "|" + playlist.description + "|" + playlist.author + "|"
                + playlist.category + "|" + playlist.artist + "|" + playlist.album + "|" + playlist.artwork);
        // Tracks follow in playlist order, four fields each.
        for (AudioItem track : playlist.tracks) {
            s.append("|" + track.file + "|" + track.title + "|" + track.description + "|" + track.type);
        }
        return s.toString();
    }
}
