/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each request first records a status with
 * setStatus, which keeps it in a volatile field and in shared preferences so other components can
 * poll it through readStatus and the is... helpers. A load parses a file into a Playlist and
 * publishes it in a static slot, an expand rebuilds that published playlist with tracks taken from
 * string-array resources and can chain a save, and a save writes the published playlist to a file.
 * Cancel requests are handled on the main thread in onStartCommand, which flags the worker's
 * current loader and expander so the running step is seen as cancelled.
 */
package com.ixlerel.dev500880.app1287455;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1618235000_3f4a49f210_PlaylistManager extends IntentService {

	/**
	 * Names the preferences file that holds the status and, with the trailing dot added by
	 * getPrefix, prefixes every action and broadcast name below.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev500880.app1287455.Audioplayer_1618235000_3f4a49f210.PlaylistManager";
    public static String getPrefix() {
        return PREFS_NAME + ".";
    }
    /**
     * Request actions read by onHandleIntent and onStartCommand, and result actions sent through
     * LocalBroadcastManager.
     */
    private static final String
            PLAYLIST_ACTION_LOAD              = getPrefix() + "action.LOAD",
            PLAYLIST_ACTION_SAVE              = getPrefix() + "action.SAVE",
            PLAYLIST_ACTION_CANCEL            = getPrefix() + "action.CANCEL",
            PLAYLIST_ACTION_EXPAND            = getPrefix() + "action.EXPAND",
            PLAYLIST_BROADCAST_PREFIX         = getPrefix() + "broadcast.",
            PLAYLIST_BROADCAST_ERROR          = PLAYLIST_BROADCAST_PREFIX + "ERROR",
            PLAYLIST_BROADCAST_LOADED         = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_LOADED",
            PLAYLIST_BROADCAST_SAVED          = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_SAVED",
            PLAYLIST_BROADCAST_EXPANDED       = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
            PLAYLIST_BROADCAST_NOT_LOADED     = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * Extra keys shared by request intents (filename, max age, resource ids, save flag) and by
     * result broadcasts (filename, status name, playlist id).
     */
    private static final String
            EXTRA_PREFIX                      = "com.ixlerel.dev500880.app1287455.PlaylistManager.extra.",
            EXTRA_FILENAME                    = EXTRA_PREFIX + "FILENAME",
            EXTRA_MAX_AGE_MILLISECS           = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
            EXTRA_STATUS                      = EXTRA_PREFIX + "STATUS",
            EXTRA_PLAYLIST_ID                 = EXTRA_PREFIX + "PLAYLIST_ID",
            EXTRA_FILES_RES_ID                = EXTRA_PREFIX + "FILES_RES_ID",
            EXTRA_TITLES_RES_ID               = EXTRA_PREFIX + "TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID         = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID          = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING        = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Builds a LOAD request for this service; a LOAD sent without the max-age extra is instead
     * limited to files at most one day old.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(PLAYLIST_ACTION_LOAD, null, context, Audioplayer_1618235000_3f4a49f210_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return intent;
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are written on the worker thread and read from onStartCommand and onDestroy on
     * the main thread, so they are volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * File object of the current load or save; the cancel paths set its state to CANCELLED so the
     * worker later sees it as cancelled.
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * Persists the status with a synchronous commit, so a readStatus call made right afterwards
     * sees the new value; a null preferences object or editor drops the write without notice.
     */
    private void storeStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putString(key, playlistStatus.name());
        editor.commit();
    }
    
    /**
     * Returns UNKNOWN until setStatus has stored a value; values are written with name(), so
     * valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus playlistState = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            playlistState = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistState;
    }
    
    /**
     * Every status change goes through here so the in-memory status used in broadcasts and the
     * persisted status seen by readStatus stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Hands a playlist between requests: LOAD and EXPAND publish into it, and EXPAND and SAVE read
	 * from it; being static, it outlives each service instance within the process.
	 */
	private static Playlist sharedPlaylist;
	
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    public Audioplayer_1618235000_3f4a49f210_PlaylistManager() {
        super("Audioplayer_1618235000_3f4a49f210_PlaylistManager");
    }

	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
        // A save in progress is left running when the service is destroyed; any other read or
        // write is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistFile.State.CANCELLED; // cancel loading
        }
        if (expander != null && (expander.isAdding() || expander.isBuilding())) {
            expander.cancel(); // cancel items expanding
        }

		super.onDestroy();
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is acted on here because onHandleIntent runs queued intents one after another, so
        // a CANCEL queued behind a long load would reach it only after the load ended; this method
        // runs on the main thread and flags the worker's objects at once.
        if (intent != null) {
            String action = intent.getAction();
            if (PLAYLIST_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED; // cancel loading
                }
                if (expander != null) {
                    expander.cancel(); // cancel items expanding
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued for the worker, where onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * Returns null when the file is missing, unreadable, cancelled, in error or too old, and
	 * notifies AudioService on success. With maxAgeMillis 86,400,000 and a timestamp two hours
	 * old, age is 7,200,000 and the file is FRESH; a timestamp in the future gives a negative age
	 * and STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If open was cancelled or flagged an error, no status is set here, so it stays
                // LOADING and null is returned.
                if (!loader.isCancelled() && !loader.hasError()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.read(this); // grab parsed data
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();

        if (PLAYLIST_ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of the three cancel signals overrides the load result, even when a playlist
                // was parsed.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // The NOT_LOADED broadcast carries the status left by loadPlaylist: NOT_FOUND,
                    // STALE, ERROR_LOADING, or LOADING when open reported an error without
                    // throwing.
                    if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_BROADCAST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_BROADCAST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Published before the broadcast goes out, so receivers can fetch the
                            // playlist through getSharedPlaylist and match it by the id sent with
                            // it.
                            setSharedPlaylist(playlist);

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }

        } else if (PLAYLIST_ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a playlist already published by an earlier LOAD or EXPAND.
            Playlist sourcePlaylist = getSharedPlaylist();
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
            } else {
				String sourcePlaylistId = sourcePlaylist.id;
                Playlist playlist = null;
                // A missing resource id defaults to 0, which is never a valid Android resource id,
                // so callers have to supply all four arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is chained only when the flag is set and the filename is not empty; a
                // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel flagged before building starts ends the request here, before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
                } else if (sourcePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The new playlist keeps the source's metadata and takes its tracks
                            // from the four resource arrays.
                            expander.title = sourcePlaylist.title;
                            expander.author = sourcePlaylist.author;
                            expander.description = sourcePlaylist.description;
                            expander.artwork = sourcePlaylist.artwork;

                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during addTracks or build is reported as cancelled, not as an error.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setSharedPlaylist(playlist);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save writes the expanded playlist, which is now the shared one, and
                        // moves the status from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
                    }
                }
            }
        } else if (PLAYLIST_ACTION_SAVE.equals(action)) {
            // SAVE writes whatever playlist is currently shared, so it needs a prior LOAD or
            // EXPAND; savePlaylist rejects a null playlist.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getSharedPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (PLAYLIST_ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it writes
     * through a PlaylistFile kept in loader, so a CANCEL during the write can mark it cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) return;
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the current status name so receivers can tell which operation failed and how; filename
     * and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(broadcastIntent);
    }
}
