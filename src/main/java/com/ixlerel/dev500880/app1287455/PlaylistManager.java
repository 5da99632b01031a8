/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, picking the job from the intent action, and reports each outcome to in-process receivers
 * through local broadcasts. Each step records a PlaylistStatus both in a volatile field and in
 * shared preferences, so the static query helpers can check progress from other components without
 * a running service. The playlist object is passed through the static sharedPlaylist field rather
 * than in extras: a load stores it, an expand reads and replaces it, and a save writes it out.
 * Cancel requests are handled in onStartCommand on the main thread, which flags the current loader
 * and expander so the worker sees the cancellation when it checks afterwards.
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

public class PlaylistManager extends IntentService {
	/**
	 * Ends with a dot so action and broadcast names can be appended directly; readStatus and
	 * saveStatus drop that last character to get the shared preferences file name.
	 */
	private static final String PREFIX = "com.ixlerel.dev500880.app1287455.Audioplayer_1618234689_bc95fd113b.PlaylistManager.";

	// actions
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	// broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	// extras
	private static final String EXTRA_FILENAME = "com.ixlerel.dev500880.app1287455.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev500880.app1287455.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev500880.app1287455.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev500880.app1287455.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev500880.app1287455.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev500880.app1287455.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev500880.app1287455.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.ixlerel.dev500880.app1287455.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev500880.app1287455.PlaylistManager.extra.PLAYLIST_ID";

	// The shared preference keys are saved using <PREFIX>
	private static final String SHARED_PREF_KEY_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives the service instance, which stops once its queue is empty; it holds
	 * the most recently loaded or expanded playlist for receivers to fetch after a broadcast.
	 */
	private static Playlist sharedPlaylist;

	public PlaylistManager() {
		super("Audioplayer_1618234689_bc95fd113b_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
	 * its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when opening ends cancelled or with an error (status stays as the caller set
	 * it), when the file is stale, missing or unreadable; only a full read sets FRESH and notifies
	 * AudioService before onHandleIntent broadcasts. The new loader is kept in the field so a
	 * cancel can mark it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();

		if (loader != null) {
			try {
				long start, age;

				start = System.currentTimeMillis();

				loader.open(this, filename);

				if (loader.isCancelled() || loader.hasError()) {
					// nothing to do
				} else {
					// Example: with maxAgeMilliSecs of one day (86,400,000) and a timestamp
					// 90,000,000 ms before start, age exceeds the limit and the result is STALE; a
					// negative age, meaning a timestamp later than start, is stale too.
					age = start - loader.timestamp;
					if (maxAgeMilliSecs > 0
							&& (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}

					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored value reflects the last
	 * setStatus call even after the service has stopped. valueOf throws IllegalArgumentException
	 * if the stored name matches no enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN; // initial value

		SharedPreferences sharedPref = context.getSharedPreferences(
				PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);

		if (sharedPref != null && sharedPref.contains(SHARED_PREF_KEY_STATUS)) {
			String name = sharedPref.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN
					.name());

			currentStatus = PlaylistStatus.valueOf(name);
		}

		return currentStatus;
	}

	/**
	 * Reads the persisted status, so callers in other components can ask without binding to the
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);

		// check current status for loading or expanding
		if (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING) {
			// playlist loading or expanding
			return true;
		}

		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);

		if (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);

		if (currentStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING before touching the
	 * file. The writer replaces loader, and onDestroy leaves it running while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistFile(playlist);

		if (loader != null) {
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field feeds the status extra of broadcasts and the check in onDestroy; the preference
	 * serves the static readers. commit writes synchronously on the worker thread, so the stored
	 * value is up to date when this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		saveStatus(SHARED_PREF_KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPref = getSharedPreferences(
				PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);

		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is the current field, so callers set the specific error or cancel status
	 * first; receivers tell failure kinds apart by that value.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any intent is handled, since every broadcast path relies on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs when the queue empties or after stopSelf from a cancel; an ongoing read or write is
	 * marked cancelled unless a save is in progress, and a builder still adding or building is
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		// cancel loading
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			// can't interrupt saving
			loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}

		// cancel expanding
		if (expander != null && (expander.isAdding() || expander.isBuilding())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Called on the worker thread for each queued intent in order; ACTION_CANCEL also arrives here
	 * but its work is already done in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcastIntent;

		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist;
			if (ACTION_LOAD.equals(action)) {
				String filename;
				long maxAgeMilliSecs;

				// Set before validation so status queries report loading at once; every branch
				// below overwrites it.
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the default is one day.
				// createLoadIntent always passes 0 instead.
				maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// The cancelled flag is only ever set to true, and expander can remain from an
					// earlier expand in the same instance, so any of these three makes the load
					// count as cancelled.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// success: send broadcast with playlist
						// playlist loading terminated
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// the playlist itself is handed over through the static field
							sharedPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							// Only the id travels in the broadcast; receivers fetch the object
							// through getSharedPlaylist.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// not loaded: send broadcast
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
						// the open ended with an error.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				String filename;
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				Resources resources;
				boolean saveAfterExpanding;

				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a playlist already loaded; a snapshot of the static field is
				// used for the whole step.
				Playlist currentPlaylist = sharedPlaylist;

				// check shared playlist
				if (currentPlaylist == null) {
					// abort quickly
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				playlist = null;

				String playlistId = currentPlaylist.id;

				// A missing extra yields 0, which is not a valid resource id.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				filename = intent.getStringExtra(EXTRA_FILENAME);

				// An empty filename turns saving off; a missing filename is null, passes this
				// check, and then makes savePlaylist report ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					if (currentPlaylist != null && (resources = getResources()) != null) {
						// Builds a new playlist under the same id and title, copies the
						// descriptive fields, then appends tracks from the four resource string
						// arrays.
						expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
								currentPlaylist.title);

						if (expander != null) {
							String[] trackFiles = resources.getStringArray(filesResId);
							String[] trackTitles = resources.getStringArray(titlesResId);
							String[] trackDescriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// take over the track info settings of the loaded playlist
							expander.description = currentPlaylist.description;
							expander.artwork = currentPlaylist.artwork;
							expander.author = currentPlaylist.author;
							expander.genre = currentPlaylist.genre;

							// expand the playlist with the tracks from the resources
							playlist = expander.addTracks(trackFiles, trackTitles, trackDescriptions,
									trackTypes).build();
						}
					}
				}
				// cancel expanding
				if (expander != null && expander.isCancelled()) {
					// A cancel received through onStartCommand while addTracks or build ran is
					// caught here.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					// success: send broadcast with playlist
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(currentPlaylist);
					if (playlist != null) {
						// playlist expanding terminated
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// the playlist itself is handed over through the static field
						sharedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Runs after the expanded broadcast, so receivers then get a second broadcast
					// for the save and the status moves on to SAVING and then SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				String filename;
				// Saves whatever sharedPlaylist holds; savePlaylist sets SAVING again unless
				// validation fails.
				setStatus(PlaylistStatus.SAVING);

				playlist = sharedPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy; stopSelf then ends the service, which runs onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// cancel loading
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}

				// cancel expanding
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
