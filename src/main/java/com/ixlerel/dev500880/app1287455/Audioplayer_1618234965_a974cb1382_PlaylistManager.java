/*
 * Runs playlist load, expand and save jobs one at a time on the worker thread of an IntentService,
 * driven by action intents, and reports each outcome through local broadcasts. Progress is kept
 * twice: in the status field of the running instance and, through setStatus, in private
 * SharedPreferences, so the static query methods can read it from any ContextWrapper without
 * holding the service. The current playlist lives in the static sharedPlaylist, which a load or
 * expansion replaces and a save writes out. A cancel intent is caught in onStartCommand on the
 * main thread and marks the loader, expander and cancelled flag, which the worker checks once its
 * load or build returns.
 */
package com.ixlerel.dev500880.app1287455;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1618234965_a974cb1382_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev500880.app1287455.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev500880.app1287455.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlerel.dev500880.app1287455.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev500880.app1287455.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev500880.app1287455.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev500880.app1287455.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev500880.app1287455.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev500880.app1287455.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev500880.app1287455.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    private static final String PLAYLIST_MANAGER_NAME = "com.ixlerel.dev500880.app1287455.Audioplayer_1618234965_a974cb1382.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static Playlist sharedPlaylist = null;

    /**
     * Volatile because the worker thread assigns these for each job, while onStartCommand and
     * onDestroy read them on the main thread to cancel the job in progress.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by a cancel intent on the main thread; the load branch checks it after loading and the
     * expand branch checks it before building.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read it, so
     * setStatus must run before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audioplayer_1618234965_a974cb1382_PlaylistManager() {
        super("Audioplayer_1618234965_a974cb1382_PlaylistManager");
    }

    /**
     * Passing 0 as the maximum age makes loadPlaylist accept the file whatever its timestamp; an
     * intent without this extra gets one day instead, from the default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1618234965_a974cb1382_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file, checks its age against maxAgeMillis and reads it only when it is fresh,
     * returning null otherwise. FRESH is stored as soon as the read succeeds; the other outcomes
     * are held in newStatus and stored once at the end. If open leaves the loader cancelled or in
     * error without throwing, no status is set here, so the stored status stays LOADING from
     * onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
        Playlist result = null;
        PlaylistStatus newStatus = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    // Example: with the one-day default of 86,400,000 ms and a file stamped two
                    // days ago, age is 172,800,000, above the maximum, so the file is STALE and is
                    // not read; a timestamp later than now gives a negative age and is STALE too.
                    long age = now - loader.timestamp;
                    // a non-positive maximum age disables the staleness check
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told before the LOADED broadcast goes out, and it
                        // is told even if a cancellation later turns this result into
                        // CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        newStatus = PlaylistStatus.STALE;
                    }
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status so callers outside the service can check progress; with no stored
     * value it returns UNKNOWN. Enum.valueOf throws IllegalArgumentException for a stored name
     * that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            String statusValue = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusValue);
        }
        return result;
    }

    public static String getPrefix(){
        return "com.ixlerel.dev500880.app1287455.Audioplayer_1618234965_a974cb1382.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist){
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename and an empty filename all end in ERROR_SAVING plus an error
     * broadcast, and so does an IOException from write. On success the status becomes SAVED before
     * the saved broadcast is sent, so a receiver that calls isSaved sees true.
     */
    private void savePlaylist(Playlist playlist, String filename){
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if(loader != null){
                try {
                    loader.write(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if(!success){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preferences together; the instance broadcasts read the field and
     * the static query methods read the preferences, so the two must agree.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling thread, here the worker, so the new status is
     * stored before the next step or broadcast.
     */
    private void saveStatus(String key, PlaylistStatus status){
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the current status field; filename and playlist id are added only when
     * non-null, so receivers must allow either one to be absent.
     */
    private void broadcastError(String filename, String playlistId){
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

    static Playlist getSharedPlaylist(){
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper){
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaved(ContextWrapper wrapper){
        return readStatus(wrapper) == PlaylistStatus.SAVED;
    }

    /**
     * True when a playlist is held: loaded, expanded, or the one an expansion is filling.
     */
    static boolean hasPlaylist(ContextWrapper wrapper){
        return sharedPlaylist != null;
    }

    /**
     * The status comes from preferences, so a state left by an instance that was stopped mid-job
     * stays visible after that instance is gone.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper){
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper){
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager must exist before any job runs, since every outcome path ends in
        // broadcastManager.sendBroadcast; LocalBroadcastManager delivers only within this app's
        // process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running save is left to finish; running loads and expansions are cancelled
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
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
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a rejected intent
                // passes through LOADING before it ends in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes precedence over the result: even a playlist that was read
                    // and handed to AudioService ends as CANCELLED_LOADING and is not stored in
                    // sharedPlaylist. A cancelled expander still referenced by this instance also
                    // counts.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancellation; the
                        // status extra then carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING
                        // when open reported an error without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist original = getSharedPlaylist();
                if(original != null){
                    String sharedPlaylistId = original.id;
                    // These ids go straight to getStringArray, so each must name a string-array
                    // resource; a missing extra gives 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set it still
                    // leads to savePlaylist, which then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // This check runs before any building, so a cancel that arrived earlier stops
                    // the expansion here; a cancel during the build is seen afterwards through
                    // expander.isCancelled.
                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if(original != null){
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the original's id and title and copies its
                            // description, artwork, author and genre, so the expanded playlist
                            // keeps the original's id and metadata alongside the tracks passed to
                            // addTracks.
                            expander = new Playlist.PlaylistBuilder(original.id, original.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = original.description;
                                expander.artwork = original.artwork;
                                expander.author = original.author;
                                expander.genre = original.genre;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if(expander != null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sharedPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist here, before sharedPlaylist
                        // is replaced by the expanded one.
                        AudioService.onPlaylistExpanded(original);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs in the same worker call after the EXPANDED broadcast, so
                        // receivers see EXPANDED first and then SAVED or ERROR_SAVING.
                        if(saveAfterExpanding){
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sharedPlaylistId);
                    }
                } else {
                    // With no playlist loaded there is no id to report, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist stores SAVING again only when its arguments are valid; otherwise
                // the status goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)){
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread for each intent before IntentService queues
            // it, so a cancel reaches a job already running on the worker instead of waiting
            // behind it. The cancel intent is still passed to super and queued, and onHandleIntent
            // then ignores it.
            if(ACTION_CANCEL.equals(action)){
                cancelled = true;
                if(loader != null){
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // stopSelf with no id asks for the service to stop, which leads to onDestroy and
                // its own cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
