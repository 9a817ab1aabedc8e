/*
 * Runs playlist load, save and expand jobs on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action to
 * loadPlaylist, savePlaylist or the expand steps. Every step records a LoadStatus both in a
 * volatile field and in private shared preferences, so other components can poll it through
 * readStatus and its helpers without binding. The loaded or expanded playlist is kept in a static
 * field that SAVE writes out and EXPAND starts from, so those actions need a playlist already
 * loaded, expanded or set through setCurrentPlaylist. A CANCEL intent is acted on in
 * onStartCommand on the main thread, which flags the running loader or expander while the worker
 * is still busy.
 */
package com.mirono.AlfarizkiDev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597545019_8b636b3dd7_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that holds the status, and also the base of every action and
     * broadcast name through PACKAGE_PREFIX.
     */
    private static final String PREFERENCES_NAME = "com.mirono.exampleapps.Audioplayer_1597545019_8b636b3dd7.PlaylistManager";
    private static final String PACKAGE_PREFIX = PREFERENCES_NAME + '.';
    /**
     * Extras use their own prefix rather than PACKAGE_PREFIX, so their keys differ from the action
     * and broadcast strings.
     */
    private static final String EXTRA_PREFIX = "com.mirono.exampleapps.PlaylistManager.extra.";

    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Key under which the status enum name is stored in the preferences file.
     */
    private static final String INTERNAL_STATUS = "STATUS";

    /**
     * Static, so it outlives this service instance, which stops once its queue is empty. It is
     * replaced only when a loaded or expanded broadcast is sent, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never reset, so once set, every later load or expand job of this
     * service instance reports itself cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1597545019_8b636b3dd7_PlaylistManager() {
        super("Audioplayer_1597545019_8b636b3dd7_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no staleness
     * limit. An intent without this extra gets the one-day default in onHandleIntent instead.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1597545019_8b636b3dd7_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that is not a LoadStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(INTERNAL_STATUS))
            result = LoadStatus.valueOf(sharedPreferences.getString(INTERNAL_STATUS, LoadStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Like the other checks, this reads the persisted status rather than the field, so it works
     * from any component even when no service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus loadStatus = readStatus(contextWrapper);
        return loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus loadStatus = readStatus(contextWrapper);
        return loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        LoadStatus loadStatus = readStatus(contextWrapper);
        return loadStatus == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the job the worker is running now instead of waiting behind it.
            if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // A running save is left to finish, as in onDestroy, so its file is not half written.
            if (loader != null && status != LoadStatus.SAVING)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
                expander.cancel();

            this.stopSelf();
        }

        // The CANCEL intent is still queued by the base class, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the header is read without cancel or failure and its
     * timestamp lies within maxAgeMillis of the start time. Otherwise it returns null with the
     * status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the loader was
     * cancelled. Example: maxAgeMillis 86400000 and a timestamp 1000 ms before now give an age of
     * 1000, so the playlist is read and marked FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in the field so onStartCommand and onDestroy can cancel it while it reads.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the header read, so the time spent reading does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();

                loader.readHeader(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()){
                    // A timestamp later than now gives a negative age, which counts as stale
                    // unless the check is disabled.
                    long age = now - loader.timestamp;
                    // A non-positive maximum age disables the staleness check.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(LoadStatus.STALE);
                } else if (loader.isFailed())
                    // A header read that failed without throwing must not leave LOADING stored.
                    setStatus(LoadStatus.ERROR_LOADING);
            } catch (FileNotFoundException fnf) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist to filename and ends in SAVED plus a saved broadcast. It ends in
     * ERROR_SAVING plus an error broadcast when the playlist is null, the filename is null or
     * empty, or the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING keeps a CANCEL or onDestroy from cancelling this loader while it writes.
            setStatus(LoadStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.writePlaylist(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // The early return skips the error path below, which every other outcome falls
                    // through to.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(LoadStatus.ERROR_SAVING);
        // A save has no playlist ID to report, so the broadcast carries only the filename.
        broadcastError(filename, null);
    }

    /**
     * Field and preference are updated together. Callers set the status before broadcasting
     * because the broadcasts read the field.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        storeStatus(INTERNAL_STATUS, this.status);
    }

    private void storeStatus(String preferenceName, LoadStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(preferenceName, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows, and a receiver calling readStatus sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status together with whichever of the filename and playlist ID is
     * non-null. Receivers tell the failed action apart by the status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // A loader or expander still pending or running when the service is destroyed is
        // cancelled, except a loader that is saving.
        if (status != LoadStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, playlists older than 86400000 ms, one day, are treated as
                // stale.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a load cancelled after the playlist was
                    // read still reports CANCELLED_LOADING and sends no loaded broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        // Note the use of null for playlist ID, there isn't one for Load
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // The broadcast carries the status loadPlaylist left, such as STALE or
                        // NOT_FOUND, so receivers can tell why nothing loaded.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Marks the job as saving from its start, before savePlaylist checks its inputs.
                setStatus(LoadStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared current playlist, so a null one ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();

                if (playlist != null) {
                    // Kept for the error broadcasts below, which report the playlist ID but no
                    // filename.
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;

                    // Each ID must name a string array resource, since getStringArray throws
                    // Resources.NotFoundException for one it cannot find.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A missing filename is null and passes this test, so the save that follows
                    // fails in savePlaylist with ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        // Reported below, once, as a cancel that arrives during expand() is.
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a CANCEL can call cancel on it while expand
                            // runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.artist = playlist.artist;
                                expander.album = playlist.album;
                                expander.artwork = playlist.artwork;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }

                    // A cancel that arrived before or during expand reports CANCELLED_EXPANDING,
                    // even if a playlist was produced.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null)
                            broadcastPlaylistExpanded(expandedPlaylist);

                        // Runs after the expanded broadcast, so the status then moves on from
                        // EXPANDED to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so neither a filename nor a playlist
                    // ID is reported.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Makes the loaded playlist current before sending, so a receiver calling getCurrentPlaylist
     * gets it.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent loadIntent = new Intent();
            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);

            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(loadIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent loadIntent = new Intent();
        loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadIntent.putExtra(EXTRA_STATUS, status.name());
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(loadIntent);
    }

    /**
     * Like the loaded broadcast, this replaces the current playlist first, so a later SAVE or
     * EXPAND uses the expanded one.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent expandIntent = new Intent();
            expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);

            expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expandIntent);
        }
    }

}
