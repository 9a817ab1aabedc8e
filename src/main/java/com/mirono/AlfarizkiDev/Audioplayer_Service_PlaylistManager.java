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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists and
 * broadcasting the results locally. If the maximum playlist file age value provided to
 * {@link #loadPlaylist(String,long)} is positive, a playlist file older than this (or newer,
 * which may occur if the system clock date has been changed) is reported as stale and not loaded.
 */
public class Audioplayer_Service_PlaylistManager extends IntentService {

    /**
     * Action strings must match exactly between the intent factories and onHandleIntent;
     * ACTION_CANCEL is also matched in onStartCommand, before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.mirono.SampleStudio.Audioplayer_1597545016_4603716aae.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mirono.SampleStudio.Audioplayer_1597545016_4603716aae.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mirono.SampleStudio.Audioplayer_1597545016_4603716aae.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mirono.SampleStudio.Audioplayer_1597545016_4603716aae.PlaylistManager.action.CANCEL";

	// Status intents broadcast by the local IntentService manager.
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mirono.SampleStudio.Audioplayer_1597545016_4603716aae.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mirono.SampleStudio.Audioplayer_1597545016_4603716aae.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mirono.SampleStudio.Audioplayer_1597545016_4603716aae.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mirono.SampleStudio.Audioplayer_1597545016_4603716aae.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.mirono.SampleStudio.Audioplayer_1597545016_4603716aae.PlaylistManager.broadcast.ERROR";

	// Status value broadcast for BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED.
	private static final String EXTRA_STATUS = "com.mirono.SampleStudio.PlaylistManager.extra.STATUS";
	// Name of the playlist file.
	private static final String EXTRA_FILENAME = "com.mirono.SampleStudio.PlaylistManager.extra.FILENAME";
	// Resource ID of the file array used for expansion.
	private static final String EXTRA_FILES_RES_ID = "com.mirono.SampleStudio.PlaylistManager.extra.FILES_RES_ID";

	// Extras of ACTION_EXPAND.
	// Resource IDs of the title, description and track type arrays used for expansion.
	private static final String EXTRA_TITLES_RES_ID = "com.mirono.SampleStudio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mirono.SampleStudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mirono.SampleStudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mirono.SampleStudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mirono.SampleStudio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Zero or any negative max age turns the staleness check in loadPlaylist off.
     */
    private static final long FILE_AGE_UNLIMITED_MILLISECS = 0;
	// ID of the playlist for a BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_EXPANDED or BROADCAST_ERROR.
	private static final String EXTRA_PLAYLIST_ID = "com.mirono.SampleStudio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * 86,400,000 ms. This is the fallback max age when a load intent carries no
     * EXTRA_MAX_AGE_MILLISECS extra, so such a load goes stale after one day.
     */
    private static final long MILLISECONDS_IN_DAY = 24 * 60 * 60 * 1000;

    private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so the loaded playlist outlives this service instance; expand and save read it from
	 * here instead of taking it from the intent.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audioplayer_Service_PlaylistManager() {
		super("Audioplayer_1597545016_4603716aae_PlaylistManager");
	}

	/**
	 * Creates an intent that loads a playlist file with no age limit.
	 * @param context: the caller context.
	 * @param filename: name of playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_Service_PlaylistManager.class);
		intent.putExtra(Audioplayer_Service_PlaylistManager.EXTRA_FILENAME, filename);
		// An explicit 0 means no age limit; without it the one-day default at the ACTION_LOAD
		// handler would apply.
		intent.putExtra(Audioplayer_Service_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, FILE_AGE_UNLIMITED_MILLISECS);
		return intent;
	}

    /**
     * Loads a playlist file, rejecting it as stale if it is older than the maximum age.
     * @param filename: name of playlist file.
     * @param maxAgeMillisecs: maximum playlist file age in milliseconds, or zero or less for unlimited age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist;
        if (playlistLoader == null) {
            playlist = null;
        } else {
            try {
                // The clock is read before the header so the age is measured from the start of the
                // load.
                final long time = System.currentTimeMillis();

                playlistLoader.readHeader(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    playlist = null;
                    // A header read that failed without throwing must not leave LOADING stored.
                    if (playlistLoader.isFailed()) {
                        setStatus(LoadStatus.ERROR_LOADING);
                    }
                } else {
                    final long lastAccessMillisecs = time - playlistLoader.timestamp;
                    // A negative age means the file timestamp lies in the future, for example
                    // after the clock was set back. It is treated as stale like an old file.
                    // Example: max 86,400,000 and age 90,000,000 gives STALE.
                    if ((maxAgeMillisecs > FILE_AGE_UNLIMITED_MILLISECS) && (lastAccessMillisecs < 0 || lastAccessMillisecs > maxAgeMillisecs)) {
                        playlist = null;
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told before the caller receives
                        // BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, so receivers can tell it apart
                // from a read error.
                playlist = null;
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns load status of playlist manager.
     *
     * @param wrapper context reference in wrapper.
     * @return LoadStatus value.
     */
    static LoadStatus readStatus(ContextWrapper wrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;

        final String statusKey = "com.mirono.SampleStudio.Audioplayer_1597545016_4603716aae.PlaylistManager";
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences(statusKey, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                // valueOf throws if the stored name matches no LoadStatus constant.
                status = LoadStatus.valueOf(sharedPreferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPackagePrefix() {
        return "com.mirono.SampleStudio.Audioplayer_1597545016_4603716aae.PlaylistManager.";
    }

    /**
	 * Static setter for currently loaded playlist or null if none.
	 *
	 * @param playlist reference to playlist.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Static getter for currently loaded playlist.
	 *
	 * @return playlist or null if none.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

    /**
     * Returns playlist expanding flag.
     * @param wrapper context reference in wrapper.
     * @return true if expanding or false if not.
     */
	static boolean isExpanding(ContextWrapper wrapper) {
		// Status is read from shared preferences, not from a live instance, so it works without a
		// running service and keeps the last written value even after the process ends.
		return (readStatus(wrapper) == LoadStatus.EXPANDING);
	}

    /**
     * Returns playlist loading flag.
     * @param wrapper context reference in wrapper.
     * @return true if loading or expanding otherwise false.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        LoadStatus status = readStatus(wrapper);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    /**
     * Returns playlist saving flag.
     * @param wrapper context reference in wrapper.
     * @return true if saving or expanding otherwise false.
     */
    static boolean isSaving(ContextWrapper wrapper) {
        LoadStatus status = readStatus(wrapper);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

	@Override
	public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy, so a playlist file is not left half
		// written.
		if (status != LoadStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isReading() || playlistLoader.isWriting()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
	}

	/**
	 * Handle action loading, expanding or saving a local playlist in a
	 * background thread passed by intent.
	 *
	 * @param intent: An Intent providing input.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(Audioplayer_Service_PlaylistManager.EXTRA_FILENAME);
                // The fallback is one day. Intents from createLoadIntent always carry 0, which
                // means unlimited.
                final long maxAgeMillisecs = intent.getLongExtra(Audioplayer_Service_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_IN_DAY);
				if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING rather than NOT_LOADED.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent loadErrorIntent = new Intent();
                        loadErrorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        loadErrorIntent.putExtra(EXTRA_STATUS, status.name());
                        loadErrorIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(loadErrorIntent);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast, so receivers that call
                        // getLoadedPlaylist see the new one.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(loadedIntent);
                    }
                }
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);

                final Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The ID is captured first so error broadcasts can still name the playlist
                    // whatever happens to loadedPlaylist.
                    final String playlistId = playlist.id;
                    // A resource ID of 0 makes getStringArray throw Resources.NotFoundException,
                    // so all four array extras are required.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this check; savePlaylist then rejects it with
                    // ERROR_SAVING after a successful expand.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist expandedPlaylist;
                    if (cancelled) {
                        // Reported below, once, as a cancel that arrives during expand() is.
                        expandedPlaylist = null;
                    } else {
                        Resources res = getResources();
                        if (res == null) {
                            expandedPlaylist = null;
                        } else {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander == null) {
                                expandedPlaylist = null;
                            } else {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(typesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;
                                playlistExpander.artwork = playlist.artwork;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).toPlaylist();
                            }
                        }
                    }
                    // A cancel from onStartCommand that arrives during expand() takes precedence
                    // over the result.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService receives the original, unexpanded playlist, while
                        // loadedPlaylist becomes the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            // The save runs only after EXPANDED has been broadcast, so receivers
                            // then see SAVING and SAVED follow.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				// This saves whatever is in the static loadedPlaylist. A null playlist or an empty
				// filename produces ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				/*
				  Leave cancel action handler empty. Cancelling is handled in onStartCommand().
				 */
			}
		}
	}

	/**
	 * Each status change is persisted with a synchronous commit, so readStatus from other
	 * components sees it right away.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which operation failed and how.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
	    Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

	// Saves the playlist to the given file and broadcasts the result.
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
            setStatus(LoadStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.writePlaylist(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
		}
	}

    private void writeStatus(String fieldName, LoadStatus status) {
        final String statusKey = "com.mirono.SampleStudio.Audioplayer_1597545016_4603716aae.PlaylistManager";
        SharedPreferences sharedPreferences = getSharedPreferences(statusKey, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(fieldName, status.name());
                // commit blocks until the write is done. This runs on the worker thread for every
                // status change.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set on the main thread before the cancel intent is queued, so the
                // running or next handled load or expand sees it.
                cancelled = true;
                // A running save is not cancelled, as in onDestroy, so its file is not left half
                // written.
                if (playlistLoader != null && status != LoadStatus.SAVING) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels a running expander again. A running
                // save is left alone there.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
