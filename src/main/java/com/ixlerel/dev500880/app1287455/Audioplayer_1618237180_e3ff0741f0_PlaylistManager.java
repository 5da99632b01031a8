/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and publishes each result through LocalBroadcastManager. Every step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so other components can poll
 * progress through readStatus and the is... helpers without holding the service. LOAD reads a file
 * through Playlist.PlaylistFile, EXPAND builds a new playlist from the static currentPlaylist plus
 * string-array resources through Playlist.PlaylistBuilder, and SAVE writes the static
 * currentPlaylist. A CANCEL intent is acted on in onStartCommand on the main thread: it flags the
 * loader and expander, and the worker checks those flags after each step.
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

public class Audioplayer_1618237180_e3ff0741f0_PlaylistManager extends IntentService {
 
	/**
	 * Reused for reading in loadPlaylist and for writing in savePlaylist. It is volatile because
	 * onStartCommand and onDestroy mark it cancelled from the main thread while the worker is
	 * using it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Only a CANCEL intent sets this, and nothing resets it. LOAD checks it after reading and
	 * EXPAND checks it before building; SAVE never reads it.
	 */
	private volatile boolean cancelled;
    
    private static final String ACTION_PREFIX = "com.ixlerel.dev500880.app1287455.Audioplayer_1618237180_e3ff0741f0.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * broadcastError and the not-loaded broadcast send this value, so callers set the failure
	 * status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager localBroadcastManager;

	private static final String EXTRA_PREFIX = "com.ixlerel.dev500880.app1287455.PlaylistManager."; 
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	private static final String PREFS_NAME = "com.ixlerel.dev500880.app1287455.Audioplayer_1618237180_e3ff0741f0.PlaylistManager";
	
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Shared between the service and its callers: a successful LOAD or EXPAND replaces it, EXPAND
	 * and SAVE read it, and the static accessors expose it.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1618237180_e3ff0741f0_PlaylistManager() {
		super("Audioplayer_1618237180_e3ff0741f0_PlaylistManager");
	}

	// Create an intent to load the given file.
	static Intent createLoadIntent(Context context, String fileName) {
		// A max age of 0 turns off the staleness check in loadPlaylist. An intent built without
		// this extra gets a one-day limit in onHandleIntent instead.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1618237180_e3ff0741f0_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
 
	// Loads the playlist from the given file, unless it is older than maxAgeMillis.
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		// The new reader is stored in the field so that a cancel arriving during open or read can
		// reach it.
		loader = new Playlist.PlaylistFile();
 
		if (loader != null) {		
			PlaylistStatus newStatus = null;
			try {
				// The time is taken before open, so the file's age is measured from the start of
				// the load.
				final long currentTime = System.currentTimeMillis();
				loader.open(this, fileName);
				// If open left the loader cancelled or in error, this returns null without
				// touching status, so status stays LOADING.
				if (!loader.isCancelled() && !loader.hasError()) {
					// For example, a timestamp one hour old with a one-day limit gives 3,600,000
					// ms, which is within 86,400,000, so reading goes ahead. A timestamp in the
					// future gives a negative difference and is treated as stale.
					final long timeDiff = currentTime - loader.timestamp;

					if (maxAgeMillis > 0L) {
						// Check to see if the playlist is too old.
						if (timeDiff < 0 || timeDiff > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}

					playlist = loader.read(this);

					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the new playlist before onHandleIntent sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught ahead of IOException because it is a subclass. A
				// missing file becomes NOT_FOUND, while any other I/O failure becomes
				// ERROR_LOADING.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// This is reached only through the two catch blocks, so newStatus is never null here.
			setStatus(newStatus);
		}
		return playlist;
	}
 
	// Reads the current status of the PlaylistManager.
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when nothing has been stored yet. A stored name that is not a
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				ret = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}

 

	// Sets the status of the PlaylistManager.
	private void setStatus(PlaylistStatus newStatus) {
		// The field and the stored value change together, so readStatus sees what this instance
		// reports.
		status = newStatus;
		persistStatus(PREFS_KEY_STATUS, newStatus);
	}
 
	// Save the status to persistent storage.
	private void persistStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = this.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the worker blocks until the status is stored.
				editor.commit();
			}
		}
	}

	/**
	 * Called only after a write has completed without an IOException.
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	// Notifies subscribers that an error has occurred.
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The file name and playlist id extras are added only when they are non-null, so receivers
		// must handle their absence.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here because every broadcast is sent later, from onHandleIntent or from methods
		// it calls.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
 
	@Override
	public void onDestroy() {
		// Abort any ongoing loading or expanding.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isAdding() || expander.isBuilding())) {
			expander.cancel();
		}

		super.onDestroy();
	}
 
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService delivers intents here one at a time on its worker thread, so only one
			// job runs at once.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				
				// An intent without the extra gets a one-day limit.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// A missing or empty file name fails at once with ERROR_LOADING, and no loader is
				// created.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				} 
				final Playlist playlist = loadPlaylist(fileName,
						maxAgeMillis);
				
				// This check comes after loadPlaylist returns, so a cancel that arrived during
				// loading overrides any playlist that was read.
				if (cancelled ||
						((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						// Notify subscribers that a playlist has been loaded.
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The static playlist is replaced before the broadcast goes out, so
						// receivers calling getCurrentPlaylist get the new one.
						Audioplayer_1618237180_e3ff0741f0_PlaylistManager.currentPlaylist = playlist;
						resultIntent.putExtra(EXTRA_FILENAME, fileName);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						localBroadcastManager.sendBroadcast(resultIntent);
					}
				} else {
					// Status tells receivers why nothing was loaded: it can be STALE, NOT_FOUND or
					// ERROR_LOADING, or it can still be LOADING when the loader reported an error.
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_STATUS, status.name());
					resultIntent.putExtra(EXTRA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast(resultIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {			
				setStatus(PlaylistStatus.EXPANDING);
				
				// A local snapshot is taken so that this run keeps the same source playlist even
				// if the static field is reassigned meanwhile.
				final Playlist currentPlaylist = Audioplayer_1618237180_e3ff0741f0_PlaylistManager.currentPlaylist;

				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String sourcePlaylistId = currentPlaylist.id;
				// All four resource ids come from the intent; a missing extra yields 0.
				final int filesResId = intent
						.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
 
				// Save the playlist when expanding is complete.
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name turns off saving. A null name passes this test, and savePlaylist
				// then reports ERROR_SAVING.
				boolean saveAfterExpand = !"".equals(fileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					final Resources resources = getResources();
					if (resources != null) {
						// The builder starts from the source playlist's id and title, and the
						// copies below carry over its remaining metadata. The four string arrays
						// are passed together to addTracks.
						expander = new Playlist.PlaylistBuilder(
								currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources
									.getStringArray(titlesResId);
							final String[] descriptions = resources
									.getStringArray(descriptionsResId);
							final String[] trackTypes = resources
									.getStringArray(trackTypesResId);

							expander.description = currentPlaylist.description;
							expander.artwork = currentPlaylist.artwork;
							expander.author = currentPlaylist.author;
							expander.genre = currentPlaylist.genre;
							playlist = expander.addTracks(files,
									titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel that lands during addTracks or build is reported against the source
				// playlist's id.
				if (expander != null && expander.isCancelled()) {
					// Cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,
							sourcePlaylistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
																		
					// AudioService receives the local snapshot, which is the playlist before
					// expansion, and is called before the static field is replaced.
					AudioService.onPlaylistExpanded(currentPlaylist);

					if (playlist != null) {
						// Notify subscribers that a playlist has been expanded.
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The expanded playlist replaces the static one before the broadcast is
						// sent.
						Audioplayer_1618237180_e3ff0741f0_PlaylistManager.currentPlaylist = playlist;

						resultIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						localBroadcastManager.sendBroadcast(resultIntent);
					}
					// The save uses the expanded playlist, and savePlaylist then moves status to
					// SAVING and on to SAVED or ERROR_SAVING.
					if (saveAfterExpand) {
						savePlaylist(playlist, fileName);
					}
				} else {
					// Reached when getResources returned null or build produced no playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}				
			} else {						
				if (ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);		
					final String fileName = intent
							.getStringExtra(EXTRA_FILENAME);

					// SAVE writes whatever the static field holds; a null playlist ends in
					// ERROR_SAVING.
					savePlaylist(Audioplayer_1618237180_e3ff0741f0_PlaylistManager.currentPlaylist,
							fileName);
				
				} else if (ACTION_CANCEL.equals(action)) {
					// Cancelling is handled in onStartCommand.
				}
			}
		}
	}

	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";

	/**
	 * Validates its input, wraps the playlist in a new PlaylistFile and writes it. Status ends as
	 * SAVED with a saved broadcast, or as ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, String fileName) {

		boolean error = false;
		if (playlist == null || fileName == null
				|| "".equals(fileName)) {
			error = true;
		}
		if (!error) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field points any later cancel or onDestroy check at this
			// writer.
			loader = new Playlist.PlaylistFile(
					playlist);
			if (loader != null) {
				try {
					loader.write(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {					
					e.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Returns the shared static playlist, which may be null before any successful load, expand or
	 * setCurrentPlaylist call.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Sets the current playlist.
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}

	/**
	 * Reads the stored status rather than the field, so it reflects the last status any instance
	 * wrote, even when the service is not running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	
	// Returns whether or not the current playlist is being loaded or expanded.	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Callers can use this to avoid starting another load or expand while one is recorded as
		// in progress.
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// Returns whether or not the current playlist is being saved or expanded.

	static boolean isSavingOrExpanding(ContextWrapper context) {
		// As with isLoadingOrExpanding, this reads the stored status rather than asking the
		// service.
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {		
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();

			}
		}
		// super still queues every intent, CANCEL included, and onHandleIntent later treats CANCEL
		// as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
