/*
 * Runs an audio-player screen that lists a playlist, drives a bound AudioService with action
 * intents, and mirrors the service's state through local broadcasts caught by the inner receivers.
 * The playlist comes from the shared PlaylistManager slot, from a saved file, from resource
 * arrays, or from an expand request whose answer arrives as a broadcast. onStart binds the audio
 * and cache services and registers the receivers. onStop saves, cancels the cache sync task,
 * unbinds and unregisters, so the service fields are filled only between those two calls. Context
 * menus set tracks as ringtones behind a permission flow, share them, manage downloads, or open a
 * track info dialog filled by background tasks.
 */
package com.ixlerel.dev500880.app1287455;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control button and as both the item-click and
 * item-context-menu listener of TrackListAdapter. refreshPlaylistView passes this instance into
 * the adapter for all of those roles.
 */
public class Audioplayer_1618234965_a974cb1382 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.OnItemContextMenuListener, TrackListAdapter.OnItemClickListener {
	/**
	 * Managed-dialog ids. showDialog creates them in onCreateDialog and fills them in
	 * onPrepareDialog. REQUEST_WRITE_SETTINGS is the request code for the system write-settings
	 * screen, and onActivityResult checks for it.
	 */
	private static final int DIALOG_INFO                                = 2;
	private static final int DIALOG_FETCHING_TRACK_INFO                 = 3;
	private static final int REQUEST_WRITE_SETTINGS                     = 50;

	// permission request codes, also used as pending ringtone type
	private static final int REQUEST_RINGTONE                           = 1;
	private static final int REQUEST_NOTIFICATION_SOUND                 = 2;
	private static final int REQUEST_ALARM_SOUND                        = 3;

	/**
	 * The one file name given to PlaylistManager for save, load and expand. It is also packed into
	 * the download autoplay intent's nested load intent, so all of these requests refer to the
	 * same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audioplayer_1618234965_a974cb1382_playlist.json";
	
	private static boolean sFirstBoot = true;
	/**
	 * Static, so every instance of this screen shares one helper. isParentReachable consults it
	 * with the "material" key.
	 */
	private static AndromoActivity.NavigationHelper sNavigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * -1 means not yet resolved. onCreate fills it from ActivityNames, and the share actions use
	 * it for their fallback text when no track text is available.
	 */
	int mTitleResId = -1;
	/**
	 * Together with mPendingTrackPosition, this holds a ringtone request while the user goes
	 * through the write-settings and storage permission steps. -1 in either field means nothing is
	 * pending. Every denial, cancel or finished result resets both.
	 */
	private int mPendingRingtoneType = -1;
	private int mPendingTrackPosition = -1;
	private PlayerType mPlayerType = PlayerType.STREAM;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing, is saved
	 * in the instance state, and is compared with the no_track string to decide whether the title
	 * may be replaced or blanked.
	 */
	private String mStatusText;
	private TextView mTitleView;
	private Toast mToast = null;
	protected LinearLayoutManager mLayoutManager;
	protected RecyclerView mRecyclerView;
	private Playlist mPlaylist;
	private AudioService mAudioService;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private LocalBroadcastManager mLocalBroadcastManager;
	private AudioServiceReceiver mAudioReceiver;
	private SetRingtoneReceiver mRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistReceiver;
	/**
	 * Background task that reconciles cache records with the playlist. onCacheService connection
	 * creates it, and onStop cancels it and drops the reference.
	 */
	private TrackCacheSyncTask mCacheSyncTask;
	private int mToolbarColor;
	private int mActiveColor = -536870913;
	private int mInactiveColor = -536870913;
	/**
	 * mServiceBound turns true only in onServiceConnected. mBindRequested marks a bind that was
	 * sent but has not connected yet, so onStart and playTrackAt do not bind twice. onStop clears
	 * both.
	 */
	private boolean mServiceBound = false;
	private boolean mBindRequested = false;
	private TextView mCurrentTimeView;
	private TextView mTotalTimeView;
	private SeekBar mSeekBar;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility phase of the blinking current-time text. Each mBlinker run flips it.
	 */
	private boolean mBlinkVisible = false;
	private final Handler mHandler = new Handler();
	private int mLastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
	 * refreshPlaylistView and onServiceConnected first has both a playlist and a service consumes
	 * it and resets it to -1.
	 */
	private int mPendingPlayIndex = -1;
	private boolean mRetainingConfiguration;

	/**
	 * Inflated once in onCreateDialog for DIALOG_INFO and reused by onPrepareDialog. The
	 * mTrackInfo strings below hold what it shows, and they go through the saved instance state so
	 * the dialog can be rebuilt after recreation.
	 */
	private View mTrackInfoView;
	int mTrackInfoScrollY;
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	/**
	 * Item whose info is being fetched. onContextItemSelected sets it before showing the progress
	 * dialog, onPrepareDialog reads it to start the fetch, and it is saved as a Parcelable so a
	 * fetch can restart after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch task. The progress dialog's cancel listener and onDestroy cancel it, and
	 * every completion path sets it back to null.
	 */
	Cancelable metadataTaskRunner;
	/**
	 * URL of a live stream whose status page failed. isNewHtml returns false for it, so that page
	 * is not fetched again and the info dialog opens with the item's own fields. The field is
	 * volatile and is saved in the instance state.
	 */
	volatile String mLastBadHtml;
	private boolean mPlaylistExpandable;
	/**
	 * When true, the first point that has both a playlist and a service plays track 0, unless an
	 * intent track index is pending. onCreate sets it to false.
	 */
	private boolean autoPlayOnLoad;
	private MenuItem mRefreshMenuItem;
	/**
	 * mStartProgressWhenActionReady remembers a refresh spinner requested before the refresh menu
	 * item existed. onCreateOptionsMenu starts it later. mNeedRefreshAction decides whether the
	 * refresh item stays in the menu at all.
	 */
	private boolean mStartProgressWhenActionReady;
	private boolean mNeedRefreshAction;
	/**
	 * True while the info dialog is meant to be up. The dialog's OK and cancel handlers clear it,
	 * and onPrepareDialog fills nothing when it is false.
	 */
	boolean mShowingTrackInfo;

	/**
	 * Audio service connection. On connect it refreshes the controls, then reconciles the
	 * activity's playlist with the service's and starts any pending autoplay.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a ServiceBinder that holds a reference to the service. The null checks
			// on mAudioService further down allow for get() returning null.
			mAudioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			mServiceBound = true;

			// Runs before the playlist reconciliation, so the seek bar, title and buttons first
			// reflect whatever the service is already doing.
			updateSeekBar();

			if (mAudioService != null && isPlayingCurrentPlaylist()
					&& mAudioService.getState() == AudioService.PlaybackState.Paused) {
				// service already playing and in paused state
				startBlinking();
			}

			// Three cases. If the service holds a non-empty playlist with the same identity, the
			// activity adopts that object, so both share one cursor and one state. If the service
			// holds nothing or an empty list, it receives the activity's playlist. If it holds a
			// different non-empty playlist, it is left alone.
			if (mPlaylist != null && mAudioService != null) {
				Playlist playlistFromService = mAudioService.getPlaylist();
				if (playlistFromService != null && playlistFromService.size() != 0) {
					if (mPlaylist.isSamePlaylist(playlistFromService)) {
						// take the service's playlist as the current one
						mPlaylist = playlistFromService;
						// The same errorCount reset and background-playback call follow the
						// playlist hand-over in playTrackAt and in the pause, stop and start-over
						// menu actions.
						mAudioService.errorCount = 0;
						mAudioService.setBackgroundPlaybackEnabled(false);
						TrackListAdapter adapter = (TrackListAdapter) mRecyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlistFromService);
						}
					}
				} else {
					// service does not have valid playlist
					// set it from activity's playlist
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.errorCount = 0;
					mAudioService.setBackgroundPlaybackEnabled(false);
				}

				// A track index from the launching intent wins over autoPlayOnLoad. Both are
				// cleared, so one connection starts at most one track. As in refreshPlaylistView,
				// the index plays only on a stopped service or one paused on another playlist, so
				// a recreated screen leaves what plays or pauses alone.
				if (mPendingPlayIndex >= 0) {
					// Example: the service is paused on another screen's playlist.
					// isPlayingCurrentPlaylist is false, so the pending index plays here. If it is
					// paused on this playlist, nothing starts and the index is still discarded.
					if (mAudioService.isStopped() || mAudioService.isPaused() && !isPlayingCurrentPlaylist()) {
						playTrackAt(mPendingPlayIndex);
					}
					mPendingPlayIndex = -1;
					autoPlayOnLoad = false;
				} else if (autoPlayOnLoad) {
					playTrackAt(0);
					autoPlayOnLoad = false;
				}
			}

			// update remaining UI to reflect current state
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. mAudioService keeps its reference until onDestroy.
			mServiceBound = false;
		}
	};
	
	private AudioCacheService mCacheService;
	private boolean mCacheBound;
	private CacheTimer mCacheTimer;
	/**
	 * Cache service connection. It points the service at the shared cache file, merges this
	 * screen's own cache file into it, then starts a TrackCacheSyncTask that reads this activity's
	 * fields from a background thread.
	 */
	private ServiceConnection mCacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			mCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			mCacheBound = true;

			// make sure we are using the right cache
			mCacheService.switchCacheFile("audio_cache.dat");
			// Runs after switchCacheFile, so the merge lands in the cache file that was just
			// selected.
			mCacheService.mergeAndDeleteCache("Audioplayer_1618234965_a974cb1382_cache.dat");
			mCacheSyncTask = new TrackCacheSyncTask();
			mCacheSyncTask.activity = Audioplayer_1618234965_a974cb1382.this;
			mCacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			mCacheBound = false;
			mCacheTimer = null;
		}
	};
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1618234965_a974cb1382_activity_title);
    }
	
	/**
	 * Evaluates to "audio_event", the lower-cased type string with a suffix.
	 */
	private static String getEventPrefix() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Whether up-navigation to a parent is possible is decided by the shared helper, using
		// this activity and the "material" key.
		return sNavigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
    public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch color. The controls background then keeps its current color, but the
		// foreground colors are still applied. A textColor of -1 makes applyToolbarColors fall
		// back to the theme.
		if (color != -1) {
			mToolbarColor = color;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(mToolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	/**
	 * Dispatches on the view id. Every branch returns after acting, and an id that matches no
	 * branch does nothing.
	 */
	@Override
	public void onClick(View view) {
		final String action;
		final Intent serviceIntent;

		int viewId = -1;
		// A null view returns before any id comparison.
		if (view != null) {
			viewId = view.getId();
		} else {
			return;
		}

		if (viewId == R.id.play) {
			// Nothing happens until the audio service is connected. The playlist is handed over
			// first so that the TRACK_INDEX in the play intent refers to it.
			if (mAudioService != null) {
				// first make sure service is connected to right playlist
				mAudioService.setPlaylist(mPlaylist);
				mAudioService.errorCount = 0;
				
				// use intent to play, not setPlaylist call
				serviceIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
				// Use playlist's cursor, then zero
				int trackIndex = (mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
				// PLAYER_TYPE is sent as 0 here, as in onStart and the download autoplay intent.
				serviceIntent.putExtra("com.ixlerel.dev500880.app1287455.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.ixlerel.dev500880.app1287455.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				getEventPrefix();
				getActivityTitleForAnalytics();
			}
			
			return;
		}

		if (viewId == R.id.pause) {
			if (mAudioService != null) {
				action = mAudioService.getPauseAction();
				serviceIntent = new Intent(action, null, this, mAudioService.getClass());
				startService(serviceIntent);
			}
			
			return;
		}

		if (viewId == R.id.stop) {
			if (mAudioService != null) {
				action = mAudioService.getStopAction();
				serviceIntent = new Intent(action, null, this, mAudioService.getClass());
				startService(serviceIntent);
			}
			
			return;
		}

		if (viewId == R.id.prev) {
			// If the service is playing this playlist, the service moves to the previous track.
			// Otherwise only the local cursor moves and the list is rebound. With no playlist, an
			// error toast is shown.
			if (isPlayingCurrentPlaylist()) {
				serviceIntent = new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass());
				startService(serviceIntent);
			} else if (mPlaylist != null) {
				mPlaylist.previous();
				
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			return;
		}

		if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				serviceIntent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
				startService(serviceIntent);
			} else if (mPlaylist != null) {
				mPlaylist.next(Playlist.TrackAdvanceReason.MANUAL);
			
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			return;
		}
			
		if (viewId == R.id.indicator_shuffle) 
		{
			// Only SEQUENTIAL switches to SHUFFLE. Any other mode switches to SEQUENTIAL.
			Playlist.ShuffleMode mode = getShuffleMode();

			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on)); 
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));	

			return;
		}
			
		if (viewId == R.id.indicator_repeat) 
		{
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming
			// the new mode each time.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					return;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					return;
				default:
					return;
			}	
		}
	}
	
	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			
			getEventPrefix();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		// Encoding used by onContextItemSelected: each entry's group id names the action and its
		// item id carries the row position.
		if (mPlaylist == null) {
			return;
		}
		if (!mPlaylist.isValidIndex(position)) {
			return;
		}
		
		// The track info entry is added only when the row has an item. A missing item just gets a
		// generic header.
		AudioItem item = mPlaylist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_TRACK_INFORMATION, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a phone radio, as reported by hasTelephony.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
		menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
		menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
		menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The row position travels as the item id. Items with id -1 did not come from the row menu
		// and go to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Only records the item and shows the progress dialog. The fetch itself starts in
		// onPrepareDialog when the dialog is shown.
		if (groupId == MENU_TRACK_INFORMATION) {
			if (mPlaylist != null) {
				AudioItem audioItem = mPlaylist.getItem(position);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(DIALOG_FETCHING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId) {
		case MENU_RINGTONE:
			if (ringtoneEnabled) {
				// Two steps: on Android M and later the write-settings grant is checked first,
				// then the storage permission. The type and position are stored as pending, so
				// onActivityResult or onRequestPermissionsResult can resume the flow.
				if (canWriteSettings()) {
					// Check if we can write to external storage
					showPermissionDialogForStorage(REQUEST_RINGTONE, position);
				} else {
					requestWriteSettingsPermission(REQUEST_RINGTONE, position);
				}
			}
			break;
		case MENU_NOTIFICATION_SOUND:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					// Check if we can write to external storage
					showPermissionDialogForStorage(REQUEST_NOTIFICATION_SOUND, position);
				} else {
					requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
				}
			}
			break;
		case MENU_ALARM_SOUND:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					// Check if we can write to external storage
					showPermissionDialogForStorage(REQUEST_ALARM_SOUND, position);
				} else {
					requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
				}
			}
			break;
		// Builds a plain-text ACTION_SEND intent from describeTrack. The activity title is used
		// instead only when that text comes back empty.
		case MENU_SHARE:
			if (shareEnabled) {
				Intent sharingIntent = null;
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(position);
					if (audioItem != null) {
						String shareThis = describeTrack(audioItem);
						if (shareThis.length() == 0) {
							shareThis = getString(R.string.listening_to, ActivityNames.getTitle(this, mTitleResId));
						}
						sharingIntent = new Intent(Intent.ACTION_SEND); 
						sharingIntent.setType("text/plain");
						sharingIntent.putExtra(Intent.EXTRA_TEXT, shareThis);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sharingIntent != null) {
					startActivity(sharingIntent);
				}
			}
			break;
		// Builds a PendingIntent that asks AudioService to play this row of this playlist once the
		// download finishes. It carries the playlist id, the manager prefix, the title, and a
		// nested PendingIntent that starts a PlaylistManager load of PLAYLIST_FILENAME.
		case MENU_DOWNLOAD:
			if (mPlaylist != null) {
				AudioItem audioItem = mPlaylist.getItem(position);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					
					// Each PendingIntent gets a fresh request code from NotificationIds.nextId.
					// With flags 0, PendingIntents with equal intents and equal codes would be
					// shared, so distinct codes keep the downloads from overwriting each other.
					int autoplayRequestCode = NotificationIds.nextId();
					Playlist playlist = mPlaylist;
					String itemName = audioItem.title;
					Intent autoplayIntent = new Intent("com.ixlerel.dev500880.app1287455.audio.action.PLAY", null,
							this, AudioService.class);
					autoplayIntent.putExtra("com.ixlerel.dev500880.app1287455.extra.TRACK_INDEX", position);
					autoplayIntent.putExtra("com.ixlerel.dev500880.app1287455.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						autoplayIntent.putExtra("com.ixlerel.dev500880.app1287455.extra.PLAYLIST_ID",
								playlist.id);
					}
					autoplayIntent.putExtra("com.ixlerel.dev500880.app1287455.extra.PLAYLIST_MANAGER_PREFIX",
							Audioplayer_1618234965_a974cb1382_PlaylistManager.getPrefix());
					if (itemName != null && !itemName.isEmpty()) {
						autoplayIntent.putExtra("com.ixlerel.dev500880.app1287455.extra.TITLE", itemName);
					}
					Intent loadIntent = Audioplayer_1618234965_a974cb1382_PlaylistManager.createLoadIntent(this,
							PLAYLIST_FILENAME);
					autoplayIntent.putExtra("com.ixlerel.dev500880.app1287455.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
					PendingIntent autoplayPendingIntent = PendingIntent.getService(this, autoplayRequestCode,
							autoplayIntent, 0);
					if (autoplayPendingIntent != null) {
						// If the cache service is bound, it is called directly. Otherwise a
						// DOWNLOAD intent carries the same URL, autoplay flag and PendingIntent,
						// and starting it also starts the service.
						if (mCacheService != null) {
							mCacheService.queueDownload(audioItem.url, false, true, autoplayPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.ixlerel.dev500880.app1287455.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlerel.dev500880.app1287455.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.ixlerel.dev500880.app1287455.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.ixlerel.dev500880.app1287455.extra.AUTOPLAY_INTENT",
									autoplayPendingIntent);
							startService(downloadIntent);
						}
						getEventPrefix();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Queues a download without autoplay. Live streams and non-downloadable items are skipped,
		// as in MENU_DOWNLOAD.
		case MENU_QUEUE:
			if (mPlaylist != null) {
				AudioItem audioItem = mPlaylist.getItem(position);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (mCacheService != null) {
						mCacheService.startDownload(audioItem.url);
					} else {
						Intent intent = new Intent("com.ixlerel.dev500880.app1287455.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixlerel.dev500880.app1287455.extra.FROM_URI", audioItem.url);
						intent.putExtra("com.ixlerel.dev500880.app1287455.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case MENU_CANCEL_DOWNLOAD:
			// Cancelling needs a bound cache service. There is no fallback intent for it.
			if (mPlaylist != null && mCacheService != null) {
				AudioItem audioItem = mPlaylist.getItem(position);
				if (audioItem != null) {
					mCacheService.cancelDownload(audioItem.url);
				}
			}
			break;
		// Playing a finished download and resuming both just play the row through playTrackAt.
		case MENU_PLAY_DOWNLOAD:
		case MENU_RESUME:
			playTrackAt(position);
			getEventPrefix();
			getActivityTitleForAnalytics();
			break;
		case MENU_PAUSE:
			// Pause and stop act only when the row is the service's current track on this same
			// playlist. Any other row is ignored.
			if (mAudioService != null && mPlaylist != null
					&& mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
				mAudioService.errorCount = 0;
				mAudioService.setBackgroundPlaybackEnabled(false);
				Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
				startService(intent);
			}
			break;
		case MENU_STOP:
			if (mAudioService != null && mPlaylist != null
					&& mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
				mAudioService.errorCount = 0;
				mAudioService.setBackgroundPlaybackEnabled(false);
				Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
				startService(intent);
			}
			break;
		// Example: the service is on row 5 of this playlist. Choosing row 5 seeks to 0 and clears
		// its saved progress if the cache is bound. Choosing row 3 only clears row 3's progress,
		// and only with a bound cache. The list is rebound only if something was cleared.
		case MENU_START_OVER:
			if (mAudioService != null && mPlaylist != null) {
				boolean progressCleared = false;
				if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
					mAudioService.errorCount = 0;
					mAudioService.setBackgroundPlaybackEnabled(false);
					mAudioService.seekTo(0);
					
					if (mCacheService != null) {
						mCacheService.setItemProgress(mPlaylist.getUrl(position), 0);
					}
					progressCleared = true;
				} else if (mCacheService != null) {
					mCacheService.setItemProgress(mPlaylist.getUrl(position), 0);
					progressCleared = true;
				}

				if (progressCleared) {
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case MENU_DELETE_DOWNLOAD:
			if (mPlaylist != null) {
				AudioItem audioItem = mPlaylist.getItem(position);
				if (audioItem != null) {
					// Without a bound cache service, a DELETE intent with the file's URL is sent
					// to start it.
					if (mCacheService == null) {
						Intent intent = new Intent("com.ixlerel.dev500880.app1287455.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixlerel.dev500880.app1287455.extra.FROM_URI", audioItem.url);
						startService(intent);
					} else {
						mCacheService.deleteCachedFile(audioItem.url);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}
	
	/**
	 * Context menu group ids decoded in onContextItemSelected. Their values overlap the REQUEST_
	 * codes, but the two sets are used in different places: menu groups here, permission request
	 * codes there.
	 */
	private static final int MENU_RINGTONE                  = 1;
	private static final int MENU_NOTIFICATION_SOUND        = 2;
	private static final int MENU_ALARM_SOUND               = 3;
	private static final int MENU_SHARE			            = 4;
	private static final int MENU_TRACK_INFORMATION         = 6;
	private static final int MENU_DOWNLOAD                  = 11;
	private static final int MENU_QUEUE			            = 12;
	private static final int MENU_CANCEL_DOWNLOAD           = 13;
	private static final int MENU_PLAY_DOWNLOAD		        = 14;
	private static final int MENU_RESUME			        = 15;
	private static final int MENU_PAUSE				        = 16;
	private static final int MENU_STOP				        = 17;
	private static final int MENU_START_OVER                = 18;
	private static final int MENU_DELETE_DOWNLOAD	        = 19;

	/**
	 * Order: inflate the controls stub, wire up the buttons, set up the list, restore the saved
	 * state, pick the playlist source, then ads and toolbar colors. Services and receivers are set
	 * up later, in onStart.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audioplayer_1618234965_a974cb1382_activity_title);
		
		// The controls are inflated from a ViewStub. If the stub is missing, the button lookups
		// below find nothing and each null check skips that button.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its own layout rather than taking a new one.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// The buttons may already have been looked up by updatePlayPauseButtons. Each lookup runs
		// only while the field is still null.
		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
		mPlayButton.setOnClickListener(this);
		}
		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
		mPauseButton.setOnClickListener(this);
		}
		ImageButton ib = (ImageButton) findViewById(R.id.prev);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.next);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		
		mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The row views do not change the list's own size, so RecyclerView can skip relayout when
		// items change.
		mRecyclerView.setHasFixedSize(true);
		
        // use a linear layout manager
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		if (mTitleResId == -1) {
			mTitleResId = ActivityNames.getTitleResId(this);
		}

		boolean restoringTrackInfo;
		// The bundle keys here must match the ones written in onSaveInstanceState.
		// restoringTrackInfo becomes true when the info dialog was showing or when a fetch was
		// still pending.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			mShowingTrackInfo = restoringTrackInfo;
			mLastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
			mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	
			mStatusText = savedInstanceState.getString("StatusText");
			// Restores the title text before any service connects. updateSeekBar may later replace
			// it.
			if (mStatusText != null) {
				setTrackTitle(mStatusText);
			}

			mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent. The index is consumed later in refreshPlaylistView or
			// onServiceConnected.
			mPendingPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
       	autoPlayOnLoad = false;

		// Three sources. With no shared playlist and expandable resources, the saved file is
		// requested and the answer arrives as a broadcast. With plain resources, the playlist is
		// built right away. With a shared playlist held by PlaylistManager, that one is used.
		if (!Audioplayer_1618234965_a974cb1382_PlaylistManager.hasPlaylist(this)) {
			// PlaylistManager doesn't have any playlist
			mPlaylistExpandable = Playlist.isExpandable(this,
				R.array.Audioplayer_1618234965_a974cb1382_track_types,
				R.array.Audioplayer_1618234965_a974cb1382_track_files);
			if (mPlaylistExpandable) {
				// Keeps the refresh menu item, because an expandable playlist can be re-expanded
				// on demand.
				mNeedRefreshAction = true;
				// One day is the maximum age allowed for the
				// saved playlist file. While track info is shown or being restored, 0 is passed
				// instead.
				loadPlaylistFromFile(!mShowingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Activity does not have any expandable playlist, so create it from
				// its local string resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The name, source, modes and identifier match what expandPlaylist sets, so both
				// paths describe the same playlist.
				builder.name = "Audioplayer_1618234965_a974cb1382/playlist_1";
				Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this,
						R.array.Audioplayer_1618234965_a974cb1382_track_files,
						R.array.Audioplayer_1618234965_a974cb1382_track_titles,
						R.array.Audioplayer_1618234965_a974cb1382_track_descriptions,
						R.array.Audioplayer_1618234965_a974cb1382_track_types);
				loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedBuilder.shuffleMode = getShuffleMode();
				loadedBuilder.repeatMode = getRepeatMode();
				loadedBuilder.identifier = getClass().getName();
				mPlaylist = loadedBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// PlaylistManager has a playlist available, try to use it
			mPlaylist = Audioplayer_1618234965_a974cb1382_PlaylistManager.getSharedPlaylist();
			// The list is filled at once from the shared playlist. No service is bound yet, so no
			// autoplay happens here.
			refreshPlaylistView();
			// On a fresh start, expandability is recomputed from resources. After recreation, the
			// values restored from the bundle are kept.
			if (savedInstanceState == null) {
				mNeedRefreshAction = mPlaylistExpandable = Playlist.isExpandable(this,
						R.array.Audioplayer_1618234965_a974cb1382_track_types,
						R.array.Audioplayer_1618234965_a974cb1382_track_files);
			}
			// An expand request still running, for example one started before recreation, gets its
			// spinner back.
			if (Audioplayer_1618234965_a974cb1382_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
        
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			mLastRotation = display.getRotation();
		}
		
		// -1 means no swatch yet, so the colors come from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// DIALOG_INFO keeps its inflated view in mTrackInfoView for onPrepareDialog. OK and cancel
		// both clear mShowingTrackInfo, so a later recreation does not reopen it.
		switch (id) {
			case DIALOG_INFO:
				mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(mTrackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						mShowingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						mShowingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_FETCHING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and removes the dialog,
				// so the next showDialog builds a new one. Without a running task, the cancel only
				// dismisses it.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (metadataTaskRunner != null) {
							metadataTaskRunner.cancel(true);
							metadataTaskRunner = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_FETCHING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
    protected void onRestart()
    {
		super.onRestart();

		// Only expandable playlists are re-checked on restart. An EXPANDED status triggers a fresh
		// expand, SAVED reloads the file with a one-day age limit, and other statuses change
		// nothing.
		if (mPlaylistExpandable) {
			AdHelper.reset();

			PlaylistStatus pmState = Audioplayer_1618234965_a974cb1382_PlaylistManager.readStatus(this);
        	if (pmState == PlaylistStatus.EXPANDED) {
        		expandPlaylist();
        		return;
        	}
        	if (pmState == PlaylistStatus.SAVED) {
        		loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
    		}
        }
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change. onPause clears
		// the flag.
		mRetainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not consulted. canWriteSettings is checked again directly, and on
		// success the storage step resumes with the stored type and position.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((mPendingRingtoneType != -1) && (mPendingTrackPosition != -1)) {
					showPermissionDialogForStorage(mPendingRingtoneType, mPendingTrackPosition);
				}
			} else {
				// The grant was not given, so the pending request is dropped.
				mPendingRingtoneType = -1;
				mPendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the request as pending, then explains the need. OK opens the system write-settings
	 * screen for this package for a result. Cancel, any other button, or dismissing the dialog
	 * clears the pending request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackPosition) {
		mPendingRingtoneType = ringtoneType;
		mPendingTrackPosition = trackPosition;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent requestIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI names this app, so the settings screen opens on its own
						// entry.
						requestIntent.setData(Uri.parse("package:com.ixlerel.dev500880.app1287455"));
						startActivityForResult(requestIntent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						mPendingRingtoneType = -1;
						mPendingTrackPosition = -1;
						break;
					default:
						mPendingRingtoneType = -1;
						mPendingTrackPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mPendingRingtoneType = -1;
				mPendingTrackPosition = -1;
			}
		});
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings grant, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * If storage permission is already granted, the ringtone service starts at once for the
	 * pending type, and the pending fields are cleared. Otherwise the permission is requested,
	 * with an explanation dialog first when the system asks for one. The ringtone type is the
	 * request code, so the result handler can tell the types apart.
	 */
	private void showPermissionDialogForStorage(final int ringtoneType,
			final int trackPosition) {
		mPendingRingtoneType = ringtoneType;
		mPendingTrackPosition = trackPosition;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; after the user
				// sees the explanation, try again to request the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is read from mPendingRingtoneType when
										// OK is tapped, which is the type stored when this dialog
										// was opened.
										ActivityCompat.requestPermissions(Audioplayer_1618234965_a974cb1382.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												mPendingRingtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										mPendingRingtoneType = -1;
										mPendingTrackPosition = -1;
										break;
									default:
										mPendingRingtoneType = -1;
										mPendingTrackPosition = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								mPendingRingtoneType = -1;
								mPendingTrackPosition = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// Permission has already been granted
			switch (mPendingRingtoneType) {
				// Maps the REQUEST_ codes to RingtoneManager types: 1 to ringtone, 2 to
				// notification, 3 to alarm.
				case REQUEST_RINGTONE:
					startSetRingtoneService(mPendingTrackPosition,
							RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_SOUND:
					startSetRingtoneService(mPendingTrackPosition,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_SOUND:
					startSetRingtoneService(mPendingTrackPosition,
							RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Cleared after the service starts, so a later result cannot repeat the request.
			mPendingRingtoneType = -1;
			mPendingTrackPosition = -1;
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by which. The back key or an
	 * outside touch reaches cancelListener instead.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
		alert.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			// Each code is its own ringtone type. The service starts only if the first result is a
			// grant.
			case REQUEST_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(mPendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(mPendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(mPendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			// Codes this screen did not issue go to the superclass.
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared after every result, including codes handed to the
		// superclass.
		mPendingRingtoneType = -1;
		mPendingTrackPosition = -1;
	}
	
	/**
	 * Works out the colors and paints the controls. Play, pause, previous, next and the time and
	 * title texts get the active color. Shuffle and repeat get the inactive color until
	 * updateShuffleIcon or updateRepeatIcon recolors them by mode.
	 */
	private void applyToolbarColors(int foregroundColor) {
		// With -1 and no toolbar theme attribute, mActiveColor keeps its previous value.
		if (foregroundColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int primaryColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
				mActiveColor = ThemeUtils.getForegroundColor(primaryColor);
			}
		} else {
			mActiveColor = foregroundColor;
		}
		
		mInactiveColor = mActiveColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int primaryColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
			// The inactive color is the theme's primary color blended with the active one. Without
			// a toolbar theme, inactive equals active.
			mInactiveColor = ThemeUtils.blendColors(primaryColor, mActiveColor);
		}
		
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(mActiveColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(mActiveColor);
		}
		
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView tv2 = (TextView) findViewById(R.id.time_total);
		if (tv2 != null) {
			tv2.setTextColor(mActiveColor);
		}
	}
	
	/**
	 * One Toast instance is created lazily and reused, with its text replaced each time. Null or
	 * empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (mToast == null) {
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (mToast != null) {
				mToast.setText(text);
				mToast.show();
			}
		}
	}
	
	/**
	 * Moves the playlist cursor, then reads the item through the adapter, so the index must be
	 * valid for the adapter. If the adapter is missing, the item is null, or no service is
	 * connected, only the cursor changes.
	 */
	private void playTrackAt(int index) {
        if (mPlaylist != null) {
        	mPlaylist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
		TrackListAdapter adapter = (TrackListAdapter) mRecyclerView.getAdapter();
        if (adapter != null) {
    		audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null) {
    		if (mAudioService != null) {
    			mAudioService.setPlaylist(mPlaylist);
    			mAudioService.errorCount = 0;
    			mAudioService.setBackgroundPlaybackEnabled(false);
    			// use intent to play, not setPlaylist call
    			Intent serviceIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
    			// The index travels in the intent. The setPlaylist call above only makes sure the
    			// service holds this playlist.
    			serviceIntent.putExtra("com.ixlerel.dev500880.app1287455.extra.TRACK_INDEX", index);
    			startService(serviceIntent);

    			// Dropping the cached title view makes the next updateSeekBar take the service's
    			// now-playing text, because its title check treats a null view as stale.
    			mTitleView = null;

				// If not bound yet, the service is bound with the same play intent and
				// mBindRequested is set so onStart does not bind again. The controls are refreshed
				// once onServiceConnected runs.
				if (!mServiceBound) {
					mBindRequested = true;
					bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
	    			updateSeekBar();
				}
    		}
        }
	}
	
	private void updateSeekBar() {
		// Looked up on every call, because onStop clears mSeekBar.
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);

		if ((mSeekBar != null)) {
			// Idle case: no service, or the service is on another playlist. Everything resets to
			// zero and no_track, blinking stops, and the list is rebound.
			if ((mAudioService == null) || !isPlayingCurrentPlaylist()) {
				mSeekBar.setEnabled(false);
				mSeekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));

				stopBlinking();
				
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			mSeekBar.setEnabled(true);
			// Max, progress and times are set before the listener is attached, so these
			// programmatic changes are not mistaken for user seeks.
			if (mAudioService.isTrackLoaded()) {
				// set seek bar values before setting listener to avoid notifications:
				mSeekBar.setMax(mAudioService.getDuration());
				// The service title replaces the shown text only when the view reference was
				// dropped, no text is stored yet, or the text is the no_track placeholder.
				if ((mTitleView == null) || (mStatusText == null) || mStatusText.equals(getString(R.string.no_track))) {
					setTrackTitle(mAudioService.getNowPlayingText());
				}
				
	            int posn = mAudioService.getCurrentPosition();
	            // -1 from the service means no position is known, and it is shown as 0:00.
	            if (posn != -1) {
	            	mSeekBar.setProgress(posn);
	            	setCurrentTimeText(TimeFormat.format(posn));
	            } else {
	            	mSeekBar.setProgress(0);
	            	setCurrentTimeText("0:00");
	            }
	            int duration = mAudioService.getDuration();
	            if (duration != -1) {
	            	setTotalTimeText(TimeFormat.format(duration));
	            } else {
	            	setTotalTimeText("0:00");
	            }
	            // Starts the once-a-second progress updates only while playing. progressRunnable
	            // keeps re-posting itself from then on.
	            if (mAudioService.isPlaying()) {
	            	mSeekBar.postDelayed(progressRunnable, 1000L);
	            }
			} else {
				mSeekBar.setProgress(0);
			}
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags by the user count. Seeking happens only while the service is on
					// this playlist, but the time text follows the thumb in either case.
					if (fromUser) {
						if (mAudioService != null) {
							if (isPlayingCurrentPlaylist()) {
								// seek directly
								mAudioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				}
			});
			
			// The listener is replaced on every call, which drops any earlier one.
			updatePlayPauseButtons(mAudioService.isPlaying());
		}
	}
	
	private String getRingtoneTypeName(int ringtoneType) {
		final int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types that this screen uses are accepted.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private void startSetRingtoneService(int position, int ringtoneType) {
		// Checks in order: storage mounted, a playlist, a valid index, an item, not a live stream,
		// and for the ringtone type a phone radio. Each failure shows its own toast instead of
		// starting the service.
		boolean mounted = isExternalStorageMounted();
		if (mounted) {
			AudioItem audioItem = null;
			if (mPlaylist != null) {
				if (mPlaylist.isValidIndex(position)) {
					audioItem = mPlaylist.getItem(position);
				}
				if (audioItem != null) {
					
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service gets the item, the playlist's asset folder and the ringtone
						// type.
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.ixlerel.dev500880.app1287455.SetRingtoneService.AUDIO_ITEM", audioItem);
						serviceIntent.putExtra("com.ixlerel.dev500880.app1287455.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
						serviceIntent.putExtra("com.ixlerel.dev500880.app1287455.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True only when the primary external storage state is MEDIA_MOUNTED, which excludes read-only
	 * mounts.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	private boolean hasTelephony() {
	    TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	    // With no TelephonyManager available, telephony is assumed to be present.
	    if (tm == null) {
	    	return true;
	    }
	    // Only PHONE_TYPE_NONE counts as having no telephony.
	    int phoneType = tm.getPhoneType();
	    if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
	      return false;
	    } else {
	    	return true;
	    }
	}

	private void startBlinking() {
		if (mBlinker != null) {
			mBlinker.start();
		}
	}
	
	private void stopBlinking() {
    	// Stops only when the time view is known, then forces it visible, so a stop in the middle
    	// of a blink cannot leave the time hidden.
    	if (mBlinker != null && mCurrentTimeView != null) { 
    		mBlinker.stop();
    		mCurrentTimeView.setVisibility(View.VISIBLE);
    	}
    }
    
	// blinks the current time while playback is paused
    private RepeatingTask mBlinker = new RepeatingTask(new Runnable() { 
   		@Override
   		public final void run() {
   			// Example: mBlinkVisible starts false, so the first run hides the time and sets it
   			// true, and the next run shows it again. Until the time view has been looked up, runs
   			// change nothing.
   			if (mCurrentTimeView != null) {
   				if (mBlinkVisible) {
   					mCurrentTimeView.setVisibility(View.VISIBLE);
   				} else {
   					mCurrentTimeView.setVisibility(View.INVISIBLE);
   				}
   				mBlinkVisible = !mBlinkVisible;
   			}
   		}
   	});
	
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when the service is playing and is on this playlist. Play shows
		// otherwise, so exactly one of the two is visible whenever both views exist.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		
		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			if (showPause) {
				mPlayButton.setVisibility(View.GONE);
			} else {
				mPlayButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			if (showPause) {
				mPauseButton.setVisibility(View.VISIBLE);
			} else {
				mPauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private boolean isNewHtml(String url) {
		if (url == null)
			return false;
		// A null URL and the last failed status page both count as not new.
		if (url.equals(mLastBadHtml)) {
			return false;
		}
		
		return true;
	}
	
	private void setTotalTimeText(String text) {
		if (mTotalTimeView == null) {
			mTotalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (mTotalTimeView != null) {
			mTotalTimeView.setText(text);
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (mCurrentTimeView == null) {
			mCurrentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (mCurrentTimeView != null) {
			mCurrentTimeView.setText(text);
		}
	}
	
	private void setTrackTitle(String text) {
		// Stored before the view lookup, so the text survives in the instance state even without a
		// title view.
		mStatusText = text;
		if (mTitleView == null) {
			mTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (mTitleView != null) {
			mTitleView.setText(text);
		}
	}
	
	/**
	 * Polls the service position once a second while it is playing. It stops re-posting when
	 * playback pauses or stops, and returns at once after onStop clears mSeekBar or onDestroy
	 * clears the service.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (mAudioService == null) {
				return;
			}
			if (mSeekBar == null) {
				return;
			}
            
            int posn = mAudioService.getCurrentPosition();
            if (posn != -1) {
            	mSeekBar.setProgress(posn);
            	setCurrentTimeText(TimeFormat.format(posn));
            } else {
            	// The service's -1 reaches setProgress here. ProgressBar clamps the value into its
            	// range, and the text shows 0:00.
            	mSeekBar.setProgress(posn);
            	setCurrentTimeText("0:00");
            }
            if (mAudioService.isPlaying()) {
            	mSeekBar.postDelayed(Audioplayer_1618234965_a974cb1382.this.progressRunnable, 1000L);
            }
		}
	};
	
    private void resetSeekBar() {
    	if (mSeekBar == null) {
    		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
    	if (mSeekBar != null) {
    		mSeekBar.setProgress(0);
    	}
        setCurrentTimeText("0:00");
    }

    /**
     * True only when both exist and the service's playlist has the same identity. This gate
     * decides whether the controls talk to the service and whether AudioServiceReceiver handles an
     * event at all.
     */
    private boolean isPlayingCurrentPlaylist() {
    	return (mAudioService != null) && (mPlaylist != null) && mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
    }

	/**
	 * Called from the sync task's background thread. It needs a bound cache service, a non-empty
	 * name, and the file present on disk.
	 */
	private boolean hasCachedFile(String fileName) {
		return mCacheService != null && fileName != null && fileName.length() > 0
				&& new File(mCacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * Repaints both mode icons from the saved preferences.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping the service's current
	 * track in it.
	 */
	private void applyPlaylist(Playlist playlist) {
		if (mAudioService != null && playlist != null) {
			Playlist playlistFromService = mAudioService.getPlaylist();
			if (playlistFromService != null) {
				Playlist.verifyState();
				// If the service's playlist differs in content from mPlaylist but has the same
				// identity, the track position is carried over. A playlist with a different
				// identity makes the method return without handing anything to the service.
				if (!playlistFromService.isEqualTo(mPlaylist)) {
					if (!playlistFromService.isSamePlaylist(playlist)) {
						return;
					}
					// keep the track the service is on as the current one
					int index = playlistFromService.getCurrentIndex();
					// The service's own index is trusted only if it points at the service's
					// current item. Otherwise that item is searched in the new list, first as an
					// item and then by URL. Example: found at 6, so the cursor becomes 6. Not
					// found gives -1, and the cursor is left unchanged.
					if (index == -1 || !AudioItem.areSameTrack(playlistFromService.getItem(index),
							mAudioService.getCurrentItem())) {
						AudioItem currentItem = mAudioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state, which saveScrollPosition
				// later stores.
				playlist.playbackState = mAudioService.getState();
			}
			// Reached when the service held no playlist or held one of the same identity.
			mAudioService.setPlaylist(playlist);
			mAudioService.errorCount = 0;
		}
	}

	private void refreshPlaylistView() {
		if (mRecyclerView == null) {
			return;
		}
		// The first call creates the adapter, with this activity as its listeners. Later calls
		// only swap the playlist.
		if (mRecyclerView.getAdapter() == null) {
			mRecyclerView.setAdapter(new TrackListAdapter(this, this, this, mPlaylist,
					R.layout.audio_list_row_audioplayer_1618234965_a974cb1382));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) mRecyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(mPlaylist);
			}
		}
		// The scroll position is restored every time, so a refresh after expanding returns to the
		// row saved in onOptionsItemSelected.
		restoreScrollPosition();
		// Autoplay waits until both a playlist and a connected service exist. Otherwise
		// onServiceConnected handles it later.
		if (mPlaylist != null && mAudioService != null) {
			if (mPendingPlayIndex >= 0) {
				boolean samePlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
				if (mAudioService.isStopped() || mAudioService.isPaused() && !samePlaylist) {
					playTrackAt(mPendingPlayIndex);
				}
				mPendingPlayIndex = -1;
			} else {
				// Without autoplay, this returns before autoPlayOnLoad is reset.
				if (!autoPlayOnLoad) {
					return;
				}
				boolean samePlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
				if (mAudioService.isStopped() || mAudioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}
			autoPlayOnLoad = false;
		}
	}

	/**
	 * Handles PlaylistManager answers. A loaded or expanded list replaces mPlaylist, keeps the
	 * saved modes, and is reconciled with the service. A failed load falls back to expanding. An
	 * expanding error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev500880.app1287455.Audioplayer_1618234965_a974cb1382.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before mPlaylist is replaced, so it compares the service against the
				// old playlist. The service is updated only if it had no playlist or was on this
				// one.
				boolean notify = mAudioService != null && (mAudioService.getPlaylist() == null ||
						mAudioService.getPlaylist().isSamePlaylist(mPlaylist));

				// The modes come from preferences, so the user's choice overrides whatever the
				// stored playlist carried.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist playlist = Audioplayer_1618234965_a974cb1382_PlaylistManager.getSharedPlaylist();
				if (playlist != null) {
					mPlaylist = playlist;
					mPlaylist.repeatMode = savedRepeatMode;
					mPlaylist.shuffleMode = savedShuffleMode;
					if (savedShuffleMode == Playlist.ShuffleMode.SHUFFLE) mPlaylist.shuffle();
					// applyPlaylist runs before the list is refreshed, so the row cursor already
					// follows the service's track when rows are bound.
					applyPlaylist(mPlaylist);
					refreshPlaylistView();
					updateModeIcons();
					// playlist is ready, so save it for quicker load next time
					savePlaylist();

					if (notify) {
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.errorCount = 0;
					}
					// Redraws the controls for the new playlist object. The blink check below
					// resumes the paused indicator.
					updateSeekBar();

					if (mAudioService != null && isPlayingCurrentPlaylist()
							&& mAudioService.getState() == AudioService.PlaybackState.Paused) {
						// service already playing and in paused state
						startBlinking();
					}
				}
			} else if ("com.ixlerel.dev500880.app1287455.Audioplayer_1618234965_a974cb1382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from its sources and saved
				// afterwards.
				expandPlaylist();
			} else if ("com.ixlerel.dev500880.app1287455.Audioplayer_1618234965_a974cb1382.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as PLAYLIST_LOADED, except that it does not save, because expandPlaylist
				// asked the manager to save after expanding, and it stops the refresh spinner.
				boolean notify = mAudioService != null && (mAudioService.getPlaylist() == null ||
						mAudioService.getPlaylist().isSamePlaylist(mPlaylist));

				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist playlist = Audioplayer_1618234965_a974cb1382_PlaylistManager.getSharedPlaylist();
				if (playlist != null) {
					mPlaylist = playlist;
					mPlaylist.repeatMode = savedRepeatMode;
					mPlaylist.shuffleMode = savedShuffleMode;
					if (savedShuffleMode == Playlist.ShuffleMode.SHUFFLE) mPlaylist.shuffle();
					applyPlaylist(mPlaylist);
					refreshPlaylistView();
					updateModeIcons();
					
					if (notify) {
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.errorCount = 0;
					}
				}
	        	stopRefreshAnimation();
			} else if ("com.ixlerel.dev500880.app1287455.Audioplayer_1618234965_a974cb1382.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlerel.dev500880.app1287455.Audioplayer_1618234965_a974cb1382.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect. A missing status extra does nothing.
				String stateName = intent.getStringExtra("com.ixlerel.dev500880.app1287455.PlaylistManager.extra.STATUS");
				if (stateName != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus pmState = PlaylistStatus.valueOf(stateName);
					switch (pmState) {
					case ERROR_EXPANDING:
			        	stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Runs on a background thread. It reconciles each playlist item's cache record with Wi-Fi
	 * state, the files on disk, and the service's playback, then returns whether anything changed
	 * so onPostExecute can rebind the list.
	 */
	final class TrackCacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audioplayer_1618234965_a974cb1382 activity;

		@Override
		protected final Object doInBackground(final Object... objs) {
			Playlist playlist = activity.mPlaylist;
			boolean needUpdate = false;

			// Needs both a playlist and a bound cache service. Otherwise it returns false without
			// touching anything.
			if (playlist != null && activity.mCacheService != null) {
				boolean connectedWifi = ConnectivityUtil.isWifiConnected();
				boolean connected = ConnectivityUtil.isConnected();
				if (activity.mAudioService != null) {
					// Reads activity.mPlaylist again instead of the local copy taken above.
					boolean samePlaylist = activity.mPlaylist.isSamePlaylist(activity.mAudioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.mAudioService.getCurrentItem() : AudioItem.empty();
					int size = activity.mPlaylist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem audioItem = activity.mPlaylist.getItem(index);
						if (audioItem != null) {
							String origin = audioItem.url;
							boolean isCurrentItem = audioItem.isSameTrack(currentItem);

							if (activity.mCacheService.hasItem(origin)) {
								// item is a snapshot taken before the updates below. Example: a
								// DOWNLOADED item off Wi-Fi is set to NONE, yet cis still reads
								// DOWNLOADED, so neither the queue branch nor the stop branch
								// applies to it on this pass.
								CacheItem item = activity.mCacheService.getCacheItem(origin);

								// A flagged item stays flagged only on Wi-Fi with its file
								// present. A downloaded unflagged item becomes flagged under that
								// condition and drops to NONE otherwise.
								if (item.flagged) {
									if (!(connectedWifi && activity.hasCachedFile(item.fileName))) {
										activity.mCacheService.setItemFlag(origin, false);
										needUpdate = true;
									}
								} else if (item.status == CacheItem.CacheItemType.DOWNLOADED) {
									if (connectedWifi && activity.hasCachedFile(item.fileName)) {
										activity.mCacheService.setItemFlag(origin, true);
									} else {
										activity.mCacheService.setItemStatus(origin, CacheItem.CacheItemType.NONE);
									}
									needUpdate = true;
								}

								CacheItem.CacheItemType cis = item.status;
								// Queued items start downloading once any connection exists. A
								// PLAYING or STREAMING record that is not the service's current
								// track on this playlist becomes STOPPED.
								if (connected && (cis == CacheItem.CacheItemType.QUEUED)) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.mCacheService.startDownload(audioItem.url);
									}
								} else if (((cis == CacheItem.CacheItemType.PLAYING) || (cis == CacheItem.CacheItemType.STREAMING))
										&& (!samePlaylist || !isCurrentItem)) {
									activity.mCacheService.setItemStatus(origin, CacheItem.CacheItemType.STOPPED);
									needUpdate = true;
								}
							}

							// The service's current item takes STREAMING or PLAYING while playing,
							// or PAUSED while paused, whether or not it has a cache record.
							if (samePlaylist && isCurrentItem) {
								CacheItem.CacheItemType status;
								if (activity.mAudioService.isPlaying()) {
									if (activity.mAudioService.isStreaming()) {
										status = CacheItem.CacheItemType.STREAMING;
									} else {
										status = CacheItem.CacheItemType.PLAYING;
									}
								} else if (activity.mAudioService.isPaused()) {
									status = CacheItem.CacheItemType.PAUSED;
								} else {
									// A stopped service leaves the current item's status
									// untouched.
									continue;
								}
								activity.mCacheService.setItemStatus(origin, status);
								needUpdate = true;
							}
						}
					}
				} else {
					// Without an audio service, only the flag and downloaded-status step runs.
					// Items in other states are skipped by the continue statements.
					int size = activity.mPlaylist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem audioItem = activity.mPlaylist.getItem(index);
						if (audioItem != null) {
							String origin = audioItem.url;
							if (activity.mCacheService.hasItem(origin)) {
								CacheItem item = activity.mCacheService.getCacheItem(origin);
								if (item.flagged) {
									if (connectedWifi && activity.hasCachedFile(item.fileName)) {
										continue;
									}
									activity.mCacheService.setItemFlag(origin, false);
								} else {
									if (item.status != CacheItem.CacheItemType.DOWNLOADED) {
										continue;
									}
									if (connectedWifi && activity.hasCachedFile(item.fileName)) {
										activity.mCacheService.setItemFlag(origin, true);
									} else {
										activity.mCacheService.setItemStatus(origin, CacheItem.CacheItemType.NONE);
									}
								}
								needUpdate = true;
							}
						}
					}
				}
			}

			return needUpdate;
        }
	
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(final Object res) {
			Boolean needUpdate = (Boolean) res;
			
			// Rebinds the list only if the task was not cancelled and reported a change.
			if (!isCancelled() && needUpdate && activity.mRecyclerView != null) {
				RecyclerView.Adapter adapter  = activity.mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Reflects service events in the controls and the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {	
    	@Override
		public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		// Events are dropped while the service plays a different playlist, so another screen's
    		// playback cannot change these controls.
    		if (!isPlayingCurrentPlaylist()) {
    			// only look at events coming from active player, otherwise ignore them
    			return;
    		}
    		
    		if ("com.ixlerel.dev500880.app1287455.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev500880.app1287455.extra.PLAYER_TYPE", 0);

                // stateName must be the name of a PlaybackState constant, because Enum.valueOf
                // rejects anything else.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                // Preparing shows the new title and the pause button, stops blinking, and zeroes
                // the progress while loading.
                case Preparing:
        			if (mAudioService != null) {
        		    	setTrackTitle(mAudioService.getNowPlayingText());
        			}

            		updatePlayPauseButtons(true);

        			stopBlinking();
        			if (mSeekBar != null) {
        				mSeekBar.setProgress(0);
        			}
                	setCurrentTimeText("0:00");

                	break;
                // Stopped blanks the title unless it already shows the no_track placeholder.
                case Stopped:
                	resetSeekBar();

                	updatePlayPauseButtons(false);

                	stopBlinking();

                	if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                    	setTrackTitle("");
                	}
                	
                	break;
                // Playing calls updateSeekBar, which sets the duration and restarts progress
                // polling.
                case Playing:
                	updateSeekBar();

                	updatePlayPauseButtons(true);
                	
                	stopBlinking();

                	break;
                case Paused:
        			updatePlayPauseButtons(false);

        			startBlinking();

                	break;
                default:
                	break;
                }

				// Every state change rebinds the rows, so row state follows the service.
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
    		} else if ("com.ixlerel.dev500880.app1287455.broadcast.POSITION_CHANGED".equals(action)) {
    			if (mSeekBar != null) {
                	// The extra defaults to 0 when missing.
                	int posn = intent.getIntExtra("com.ixlerel.dev500880.app1287455.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(posn);
                    setCurrentTimeText(TimeFormat.format(posn));
        		}
    		} else if ("com.ixlerel.dev500880.app1287455.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			String npText = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.NOW_PLAYING_TEXT");
    			// Empty or missing text shows no_track. While the service is stopped and some
    			// title other than no_track is showing, the new text is replaced by an empty
    			// string.
    			if (npText != null && npText.length() != 0) {
    				if (mAudioService != null) {
    					if (mAudioService.getState() == AudioService.PlaybackState.Stopped) {
    						if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
    							npText = "";
    						}
    					}
    				}
    			} else {
    				npText = getString(R.string.no_track);
    			}
    			setTrackTitle(npText);
    		} else if ("com.ixlerel.dev500880.app1287455.broadcast.TRACK_CHANGED".equals(action)) {
    			
    		} else if ("com.ixlerel.dev500880.app1287455.broadcast.ERROR".equals(action)) {
    			// A service error message replaces the track title. A missing message leaves it
    			// unchanged.
    			String errorMessage = intent.getStringExtra("com.ixlerel.dev500880.app1287455.extra.ERROR_MESSAGE");
    			if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
    		}
    	}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev500880.app1287455.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.ixlerel.dev500880.app1287455.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}

    // start and bind the service when the activity starts
    @Override
    public void onStart() {
        // Mirrors onStop. The audio service is bound unless it is bound or already requested, the
        // cache service unless it is bound, and each receiver is registered once because of the
        // null checks.
        super.onStart();

        // Read on every start, so a preference change takes effect when the screen returns.
        mPlayerType = PodcastPreferences.getPlayerType(this);
        
        if (!mServiceBound && !mBindRequested) {
        	mBindRequested = true;
        	// Binds with the START action. onServiceConnected does the rest once the connection
        	// arrives.
        	Intent intent = new Intent("com.ixlerel.dev500880.app1287455.audio.action.START", null, this, AudioService.class);
        	intent.putExtra("com.ixlerel.dev500880.app1287455.extra.PLAYER_TYPE", 0);
        	bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!mCacheBound) {
        	bindService(new Intent("com.ixlerel.dev500880.app1287455.AudioCache.action.START", null, this, AudioCacheService.class),
        			mCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
   
        // Receivers go to LocalBroadcastManager, so they receive only broadcasts sent inside this
        // app process.
        if (mAudioReceiver == null) {
        	IntentFilter audioFilter = new IntentFilter("com.ixlerel.dev500880.app1287455.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.ixlerel.dev500880.app1287455.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.ixlerel.dev500880.app1287455.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.ixlerel.dev500880.app1287455.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.ixlerel.dev500880.app1287455.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioReceiver = new AudioServiceReceiver();
			if (mAudioReceiver != null) {
				mLocalBroadcastManager.registerReceiver(mAudioReceiver, audioFilter);
			}
        }

        if (mRingtoneReceiver == null) {
        	IntentFilter srtFilter = new IntentFilter("com.ixlerel.dev500880.app1287455.SetRingtoneService.RINGTONE_SET");
			srtFilter.addAction("com.ixlerel.dev500880.app1287455.SetRingtoneService.ERROR");
			srtFilter.addCategory(Intent.CATEGORY_DEFAULT);

			mRingtoneReceiver = new SetRingtoneReceiver();
			if (mRingtoneReceiver != null) {
				mLocalBroadcastManager.registerReceiver(mRingtoneReceiver, srtFilter);
			}
        }

        if (mPlaylistReceiver == null) {
        	IntentFilter plFilter = new IntentFilter("com.ixlerel.dev500880.app1287455.Audioplayer_1618234965_a974cb1382.PlaylistManager.broadcast.PLAYLIST_LOADED");
			plFilter.addAction("com.ixlerel.dev500880.app1287455.Audioplayer_1618234965_a974cb1382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			plFilter.addAction("com.ixlerel.dev500880.app1287455.Audioplayer_1618234965_a974cb1382.PlaylistManager.broadcast.PLAYLIST_SAVED");
			plFilter.addAction("com.ixlerel.dev500880.app1287455.Audioplayer_1618234965_a974cb1382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			plFilter.addAction("com.ixlerel.dev500880.app1287455.Audioplayer_1618234965_a974cb1382.PlaylistManager.broadcast.ERROR");
			plFilter.addCategory(Intent.CATEGORY_DEFAULT);

			mPlaylistReceiver = new PlaylistManagerReceiver();
			if (mPlaylistReceiver != null) {
				mLocalBroadcastManager.registerReceiver(mPlaylistReceiver, plFilter);
			}
        }
        
		// Shows the idle controls until the service connects, because mAudioService is null or
		// stale here.
		updateSeekBar();
    }
    
    // unbind when the activity stops
    @Override
	public void onStop() {
		super.onStop();
		// An expandable playlist not yet saved is written out before stopping.
		if (mPlaylistExpandable && !Audioplayer_1618234965_a974cb1382_PlaylistManager.isSaved(this)) {
			savePlaylist();
		}
     
		// The running sync task is cancelled so it does not keep reading this activity after the
		// services are unbound.
		if (mCacheSyncTask != null) {
			mCacheSyncTask.cancel(true);
			mCacheSyncTask = null;
		}

		// Clearing mBindRequested lets the next onStart bind again.
		if (mServiceBound) {
			unbindService(mServiceConnection);
			mServiceBound = false;
			mBindRequested = false;
		}
		if (mCacheBound) {
			unbindService(mCacheServiceConnection);
			mCacheBound = false;
		}

		if (mAudioReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(mAudioReceiver);
			mAudioReceiver = null;
		}

		if (mRingtoneReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(mRingtoneReceiver);
			mRingtoneReceiver = null;
		}

		if (mPlaylistReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(mPlaylistReceiver);
			mPlaylistReceiver = null;
		}

		// Dropping the views makes the next lookups fresh. Clearing mSeekBar also ends the
		// progressRunnable loop.
		mTitleView = null;
		mSeekBar = null;

        stopRefreshAnimation();
	}
    
    @Override
    public void onDestroy() {
    	// Cancels any running metadata fetch so its callbacks cannot reach a destroyed activity.
    	if (metadataTaskRunner != null) {
			metadataTaskRunner.cancel(true);
			metadataTaskRunner = null;
		}
    	pendingTrackItem = null;
    	mAudioService = null;

    	super.onDestroy();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share stays as a toolbar action when enabled and is removed otherwise.
		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed starts now.
		if (mNeedRefreshAction) {
			mRefreshMenuItem = menu.findItem(R.id.refresh);
			if (mStartProgressWhenActionReady) {
				startRefreshAnimation();
			}
		} else {
			mRefreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    MenuItem item = menu.findItem(R.id.shuffle_mode);
	    if (item != null) {
	    	SubMenu subMenu = item.getSubMenu();
	    	if (subMenu != null) {
	    		Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		// Checks the submenu entry for the current mode. SHUFFLE and unknown modes mark
	    		// shuffle on. OFF and unknown repeat modes mark repeat off.
	    		switch (shuffleMode) {
	    		case SEQUENTIAL:
	    			item = subMenu.findItem(R.id.shuffle_mode_off);
	    			if (item != null) {
	    				item.setChecked(true);
	    			}
	    			break;
	    		case SHUFFLE:
	    		default:
	    			item = subMenu.findItem(R.id.shuffle_mode_on);
	    			if (item != null) {
	    				item.setChecked(true);
	    			}
	    			break;
	    		}
	    	}
	    }
	    item = menu.findItem(R.id.repeat_mode);
	    if (item != null) {
	    	SubMenu subMenu = item.getSubMenu();
	    	if (subMenu != null) {
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
	    		switch (repeatMode) {
	    		case ONE_TRACK:
	    			item = subMenu.findItem(R.id.repeat_mode_single);
	    			if (item != null) {
	    				item.setChecked(true);
	    			}
	    			break;
	    		case ALL_TRACKS:
	    			item = subMenu.findItem(R.id.repeat_mode_all);
	    			if (item != null) {
	    				item.setChecked(true);
	    			}
	    			break;
	    		case OFF:
	    		default:
	    			item = subMenu.findItem(R.id.repeat_mode_off);
	    			if (item != null) {
	    				item.setChecked(true);
	    			}
	    			break;
	    		}
	    	}
	    }
	    
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Items not marked handled go to the superclass at the end.
		boolean handled = false;

		switch (item.getItemId())
		{
	        case R.id.stop:
	        	if (mAudioService != null)
				{
					String action = mAudioService.getStopAction();
					Intent serviceIntent = new Intent(action, null, this, mAudioService.getClass());
					startService(serviceIntent);
				}
        	    handled = true;
				break;
			// The repeat items act only with a playlist. Without one, they fall through to the
			// superclass.
			case R.id.repeat_mode_off:
		        if (mPlaylist != null) {
		        	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		        	setRepeatMode(repeatMode, null);
	        	    handled = true;
		        }
				break;
			case R.id.repeat_mode_single:
		        if (mPlaylist != null) {
		        	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
		        	setRepeatMode(repeatMode, null);
	        	    handled = true;
		        }
				break;
			case R.id.repeat_mode_all:
		        if (mPlaylist != null) {
		        	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		        	setRepeatMode(repeatMode, null);
			        handled = true;
		        }
				break;
			// Shuffle choices work without a playlist and never set handled, so after applying the
			// mode they also reach the superclass.
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	        	setShuffleMode(shuffleMode, null);
	        	break;
		    case R.id.shuffle_mode_on:
		    	shuffleMode = Playlist.ShuffleMode.SHUFFLE;
	        	setShuffleMode(shuffleMode, null);
	        	break;		
		    // Scrolls to the cursor row. With no playlist or cursor -1, a toast says there is no
		    // current track.
		    case R.id.goto_current_track:
				if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
					mLayoutManager.scrollToPosition(mPlaylist.getCurrentIndex());
				} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
	    	 case R.id.share:
		    		String shareThis = "";
		    		// A loaded service track is preferred: its now-playing text wrapped in
		    		// listening_to, then a space and its URL. Otherwise the playlist's current
		    		// item goes through describeTrack. Empty text falls back to the activity
		    		// title.
		    		if (mAudioService != null && mAudioService.isTrackLoaded()) {
		    			// is currently playing... use the current title instead
		    			String title = mAudioService.getNowPlayingText();
		                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
		                	shareThis = getString(R.string.listening_to, title);
		                }
		                AudioItem audioItem = mAudioService.getCurrentItem();
		                if (audioItem != null && audioItem.hasUrl()) {
		                	if (shareThis.length() > 0) {
		                		shareThis += " ";
		                	}
		                	shareThis += audioItem.url;
		                }
		    		} else if (mPlaylist != null) {
		    			if (mPlaylist.getCurrentIndex() != -1) {
		    				AudioItem audioItem = mPlaylist.getCurrentItem();
		    				shareThis = describeTrack(audioItem);
		    			}
		    		}

	                if (shareThis.length() == 0) {
	                	shareThis = getString(R.string.listening_to, ActivityNames.getTitle(this, mTitleResId));
	                }
	                
		    		Intent sharingIntent = new Intent(Intent.ACTION_SEND); 
		    		sharingIntent.setType("text/plain");
		    		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareThis);
		    		startActivity(sharingIntent);
	        	    handled = true;
	        	break;
	    	case R.id.refresh:
	    		// The scroll position is saved before expanding, so refreshPlaylistView can
	    		// restore it when the expanded list arrives.
	    		saveScrollPosition();
	    		expandPlaylist();
	        	getEventPrefix();
	        	getActivityTitleForAnalytics();
	            handled = true;
	        	break;
		}
		
		if (!handled) {
			return super.onOptionsItemSelected(item);
		} else {
			return true;
		}
	}

	/**
	 * If the menu item does not exist yet, the request is remembered in
	 * mStartProgressWhenActionReady and applied in onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (mRefreshMenuItem != null) {
			MenuItemCompat.setActionView(mRefreshMenuItem, R.layout.refresh_progress_action_view);
			mStartProgressWhenActionReady = false;
		} else {
			// start once the menu item is available
			mStartProgressWhenActionReady = true;
		}
	}

	/**
	 * Also clears the remembered request, so a later menu build does not start the spinner again.
	 */
	private void stopRefreshAnimation() {
		if (mRefreshMenuItem != null) {
			MenuItemCompat.setActionView(mRefreshMenuItem, (android.view.View) null);
		}
		mStartProgressWhenActionReady = false;
	}

	/**
	 * The SAVE intent carries only the file name. The playlist itself goes through
	 * setSharedPlaylist, which is set before the service is started.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.ixlerel.dev500880.app1287455.Audioplayer_1618234965_a974cb1382.PlaylistManager.action.SAVE", null, this,
				Audioplayer_1618234965_a974cb1382_PlaylistManager.class);
		serviceIntent.putExtra("com.ixlerel.dev500880.app1287455.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Audioplayer_1618234965_a974cb1382_PlaylistManager.setSharedPlaylist(mPlaylist);
		
		startService(serviceIntent);
	}
	
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.ixlerel.dev500880.app1287455.Audioplayer_1618234965_a974cb1382.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audioplayer_1618234965_a974cb1382_PlaylistManager.class);
		// Seeds the shared slot with a playlist from a fresh builder that has only name, source,
		// modes and identifier set. The intent carries the resource array ids to expand from.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audioplayer_1618234965_a974cb1382/playlist_1";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.identifier = getClass().getName();
		Audioplayer_1618234965_a974cb1382_PlaylistManager.setSharedPlaylist(builder.build());

		serviceIntent.putExtra("com.ixlerel.dev500880.app1287455.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1618234965_a974cb1382_track_files);
		serviceIntent.putExtra("com.ixlerel.dev500880.app1287455.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1618234965_a974cb1382_track_titles);
		serviceIntent.putExtra("com.ixlerel.dev500880.app1287455.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1618234965_a974cb1382_track_descriptions);
		serviceIntent.putExtra("com.ixlerel.dev500880.app1287455.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1618234965_a974cb1382_track_types);
		serviceIntent.putExtra("com.ixlerel.dev500880.app1287455.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);

		// Asks the manager to save once it has expanded, so the PLAYLIST_EXPANDED handler does not
		// need to.
		serviceIntent.putExtra("com.ixlerel.dev500880.app1287455.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(serviceIntent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
		startRefreshAnimation();
	}

	private void loadPlaylistFromFile(long maxAgeMs) {
		Intent serviceIntent = new Intent("com.ixlerel.dev500880.app1287455.Audioplayer_1618234965_a974cb1382.PlaylistManager.action.LOAD", null, this,
				Audioplayer_1618234965_a974cb1382_PlaylistManager.class);
		serviceIntent.putExtra("com.ixlerel.dev500880.app1287455.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		// The maximum age goes to the manager in milliseconds. onCreate and onRestart pass one day
		// or 0.
		serviceIntent.putExtra("com.ixlerel.dev500880.app1287455.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		
		startService(serviceIntent);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the first fully visible row, the playback state and the cursor each time the
		// screen loses focus.
		saveScrollPosition();
		
		mRetainingConfiguration = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// An unfinished fetch is saved so the progress dialog can restart it after recreation.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", mLastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
		// The dialog's scroll offset is read only while it shows. Otherwise the last stored value
		// is written.
		if (mShowingTrackInfo && mTrackInfoView != null) {
			final View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				mTrackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", mTrackInfoTitle);
		outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
		outState.putString("TrackInfoArtist", mTrackInfoArtist);
		outState.putString("TrackInfoYear", mTrackInfoYear);
		outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
		outState.putString("TrackInfoDescription", mTrackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);

		outState.putString("StatusText", mStatusText);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * May be called from a task callback. Work is posted to mHandler, which was created on the
	 * main thread during construction, so the dialog calls run on the UI thread. The runner and
	 * pending item are cleared at once.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo scInfo) {
		metadataTaskRunner = null;
		pendingTrackItem = null;
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_FETCHING_TRACK_INFO);
					setTrackInfo(audioItem, scInfo);
					mTrackInfoScrollY = 0;
					mShowingTrackInfo = true;
					showDialog(DIALOG_INFO);
					isNewHtml(audioItem.url);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem audioItem, ShoutcastInfo scInfo) {
		String shoutcastText;
		// The empty marker is compared by reference.
		if (scInfo != null && scInfo != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// Example: title "Live" with current song "Hit" gives "Live", two line separators,
			// then "Hit". An empty song leaves only the title.
			mTrackInfoTitle = scInfo.getCurrentSong().length() > 0
					? audioItem.title + lineSeparator + lineSeparator + scInfo.getCurrentSong() : audioItem.title;
			// Five lines: online status, current and unique listeners, peak, maximum, and bitrate.
			shoutcastText = new StringBuilder()
					.append(getString(scInfo.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(scInfo.currentListeners), Integer.valueOf(scInfo.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(scInfo.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(scInfo.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(scInfo.bitrate))).toString();
		} else {
			mTrackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		mTrackInfoShoutcast = shoutcastText;
		// Stream info has no tags, so artist, album and year are emptied and those rows hide.
		mTrackInfoArtist = "";
		mTrackInfoAlbum = "";
		mTrackInfoYear = "";
		mTrackInfoDescription = audioItem.description;
	}

	/** A further screen starts its own fetch of the item's info here and returns true. */
	boolean fetchTrackInfo(AudioItem audioItem) {
		return false;
	}

	/**
	 * Fetches the item's info for a further screen's callbacks: a live stream's status page through
	 * downloadListener, else the file's tags through trackInfoListener. knownBad runs for a stream
	 * whose page failed before or an asset that cannot be opened, failed when the page fails now.
	 */
	void fetchTrackInfo(AudioItem audioItem, MetadataTask.DownloadListener downloadListener,
			TrackInfoListener trackInfoListener, Runnable knownBad, final Runnable failed) {
		if (audioItem.type.isLiveStream()) {
			// A stream whose page failed before runs knownBad on the handler instead of fetching
			// again.
			if (!isNewHtml(audioItem.url)) {
				mHandler.post(knownBad);
				return;
			}
			// This listener acts only on ShoutcastInfo.empty(). It clears the fetch state and runs
			// failed, and it does not open the info dialog itself.
			MetadataTask metadataTask = new MetadataTask(new MetadataTask.Listener() {
				@Override
				public final void onMetadataRetrieved(ShoutcastInfo scInfo) {
					if (scInfo == ShoutcastInfo.empty()) {
						metadataTaskRunner = null;
						pendingTrackItem = null;
						failed.run();
					}
				}
			}, downloadListener);
			metadataTaskRunner = metadataTask;
			metadataTask.execute(new String[]{audioItem.url});
			return;
		}
		TrackInfoTask trackInfoTask = new TrackInfoTask(trackInfoListener);
		metadataTaskRunner = trackInfoTask;
		try {
			String folder = mPlaylist.folder;
			// An asset is opened relative to the playlist folder. Example: folder "audio" and URL
			// "a.mp3" give "audio/a.mp3". Other items pass the URL string.
			trackInfoTask.execute(audioItem.isAsset()
					? getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + audioItem.url : audioItem.url)
					: audioItem.url);
		} catch (IOException e) {
			// An asset that cannot be opened clears the fetch state and runs knownBad on the
			// handler.
			metadataTaskRunner = null;
			pendingTrackItem = null;
			mHandler.post(knownBad);
		}
	}

	/**
	 * A further screen's fetch of the item's info into the info dialog. Title and description
	 * always come from the item; without track info, or for a stream whose page failed, the other
	 * fields are emptied, so values from an earlier item never show.
	 */
	void fetchTrackInfoIntoDialog(final AudioItem item) {
		fetchTrackInfo(item, new MetadataTask.DownloadListener() {
			@Override
			public void onComplete(ShoutcastInfo info) {
				// Status page info goes through showTrackInfo, which also builds the listener
				// lines.
				showTrackInfo(item, info);
			}

			@Override
			public void onError(String url, int errorCode) {
				// Only a bad or missing status page is kept; any other code is ignored.
				if (errorCode == MetadataTask.ERROR_BAD_PAGE || errorCode == MetadataTask.ERROR_NO_PAGE) {
					// The failed URL is recorded so isNewHtml skips it next time.
					mLastBadHtml = url;
				}
			}
		}, new TrackInfoListener() {
			@Override
			public void onTrackInfo(TrackInfo info) {
				// The progress dialog is removed before the info dialog is shown.
				removeDialog(DIALOG_FETCHING_TRACK_INFO);
				metadataTaskRunner = null;
				pendingTrackItem = null;
				mTrackInfoTitle = item.title;
				// Without tags, artist, album and year are emptied so those rows hide. The year
				// row text comes from yearRowOf.
				if (info != null) {
					mTrackInfoArtist = info.artist;
					mTrackInfoAlbum = info.album;
					mTrackInfoYear = yearRowOf(info);
				} else {
					mTrackInfoArtist = "";
					mTrackInfoAlbum = "";
					mTrackInfoYear = "";
				}
				mTrackInfoShoutcast = "";
				mTrackInfoDescription = item.description;
				mTrackInfoScrollY = 0;
				mShowingTrackInfo = true;
				showDialog(DIALOG_INFO);
			}
		}, new Runnable() {
			@Override
			public void run() {
				// Used for a stream whose page failed earlier, or an asset that cannot be opened.
				// The dialog still opens, with only the title and description.
				removeDialog(DIALOG_FETCHING_TRACK_INFO);
				metadataTaskRunner = null;
				pendingTrackItem = null;
				mTrackInfoScrollY = 0;
				mShowingTrackInfo = true;
				mTrackInfoTitle = item.title;
				mTrackInfoArtist = "";
				mTrackInfoAlbum = "";
				mTrackInfoYear = "";
				mTrackInfoShoutcast = "";
				mTrackInfoDescription = item.description;
				showDialog(DIALOG_INFO);
			}
		}, new Runnable() {
			@Override
			public void run() {
				// The page failed now, so only a toast is shown and the info dialog is not opened.
				removeDialog(DIALOG_FETCHING_TRACK_INFO);
				Toast.makeText(Audioplayer_1618234965_a974cb1382.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			}
		});
	}

	/** The tag that fetchTrackInfoIntoDialog shows in the info dialog's year row. */
	String yearRowOf(TrackInfo info) {
		return info.year;
	}

	/**
	 * Runs each time a managed dialog is shown. The info dialog is filled from the stored fields,
	 * and the progress dialog starts the fetch.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		
		View view = null;
		TextView textView = null;
		
		switch (dialogId)
		{
			case DIALOG_INFO:
				// Fills nothing unless the dialog is meant to show and its view exists.
				if (!mShowingTrackInfo) {
					return;
				}
				if (mTrackInfoView == null) {
					return;
				}
				
				// An empty or null title shows the track_has_no_title string.
				view = mTrackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					textView = (TextView) view;
					if (mTrackInfoTitle == null || mTrackInfoTitle.length() == 0) {
						textView.setText(getString(R.string.track_has_no_title));
					} else {
						textView.setText(mTrackInfoTitle);
					}
				}
				
				final View artistHeadingView = mTrackInfoView.findViewById(R.id.artist_heading);
				final View artistLineView = mTrackInfoView.findViewById(R.id.artist_line);
				view = mTrackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text show only when its value is non-empty
				// and are hidden otherwise. The same rule applies to album, year, stream status
				// and description below.
				if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						textView = (TextView) view;
						textView.setText(mTrackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (view != null) { 
						view.setVisibility(View.GONE);
					}
				}

				final View albumHeadingView = mTrackInfoView.findViewById(R.id.album_heading);
				final View albumLineView = mTrackInfoView.findViewById(R.id.album_line);
				view = mTrackInfoView.findViewById(R.id.album_text);
				if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (view != null) { 
						textView = (TextView) view;
						textView.setText(mTrackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (view != null) { 
						view.setVisibility(View.GONE);
					}
				}

				final View yearHeadingView = mTrackInfoView.findViewById(R.id.year_heading);
				final View yearLineView = mTrackInfoView.findViewById(R.id.year_line);
				view = mTrackInfoView.findViewById(R.id.year_text);
				if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (view != null) { 
						textView = (TextView) view;
						textView.setText(mTrackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (view != null) { 
						view.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeadingView = mTrackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLineView = mTrackInfoView.findViewById(R.id.shoutcast_line);
				view = mTrackInfoView.findViewById(R.id.shoutcast_text);
				if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (view != null) { 
						textView = (TextView) view;
						textView.setText(mTrackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (view != null) { 
						view.setVisibility(View.GONE);
					}
				}
				
				final View descriptionHeadingView = mTrackInfoView.findViewById(R.id.description_heading);
				final View descriptionLineView = mTrackInfoView.findViewById(R.id.description_line);
				view = mTrackInfoView.findViewById(R.id.description_text);
				if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
					
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (view != null) { 
						textView = (TextView) view;
						textView.setText(mTrackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The saved scroll offset is restored only in this branch, so a dialog
						// without a description stays at the top.
						final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog lays out its content.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, mTrackInfoScrollY);
								}	
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (view != null) { 
						view.setVisibility(View.GONE);
					}
				}
				
				break;
			case DIALOG_FETCHING_TRACK_INFO:
				final AudioItem audioItem = pendingTrackItem;

				// With no item to fetch, for example after a cancel, the dialog is removed in a
				// posted runnable.
				if (audioItem == null) {
					if (mHandler != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_FETCHING_TRACK_INFO);
							}
						});
					}

					return;
				}
				// The single-argument hook returns false here, so the built-in fetch below runs.
				if (fetchTrackInfo(audioItem)) {
					return;
				}
						
				if (audioItem.type.isLiveStream()) {
					// A stream whose page failed before opens the dialog with
					// ShoutcastInfo.empty(), so only the title and description show.
					if (!isNewHtml(audioItem.url)) {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
						return;
					}
					
					pendingTrackItem = audioItem;

		        	MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
		    			@Override
		    			public final void onMetadataRetrieved(final ShoutcastInfo scInfo) {
		    		        showTrackInfo(audioItem, scInfo);
		    			}
		    		};
	
		    		// use AsyncTask to retrieve metadata
					MetadataTask metadataTask = new MetadataTask(metadataListener);
					// Stored so that a cancel or onDestroy can stop the task.
					metadataTaskRunner = metadataTask;
					metadataTask.execute(new String[]{audioItem.url});
					return;
				}

				pendingTrackItem = audioItem;

	        	MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
	    			@Override
	    			public final void onMetadataRetrieved(final ShoutcastInfo scInfo) {
	    		        showTrackInfo(audioItem, scInfo);
	    			}
	    		};

	    		// Assets go through AssetMetadataTask on an opened file descriptor. Other items go
	    		// through RemoteMetadataTask on the URL.
	    		if (audioItem.isAsset()) {
	    			// load the asset to retrieve the description
	    			AssetMetadataTask metadataTask = new AssetMetadataTask(metadataListener);
	    			metadataTaskRunner = metadataTask;

	    			try {
	    				String url = audioItem.url;
	    				String folder = mPlaylist.folder;
	    				// The same folder-relative path rule as fetchTrackInfo.
	    				String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
	    				metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
	    				return;
	    			} catch (IOException e) {
	    				e.printStackTrace();

	    				// An asset that cannot be opened still gets a dialog, with empty stream
	    				// info, posted to the main thread.
	    				metadataTaskRunner = null;
	    				pendingTrackItem = null;

	    				if (mHandler != null) {
	    					mHandler.post(new Runnable() {
	    						@Override
	    						public void run() {
	    							showTrackInfo(audioItem, ShoutcastInfo.empty());
	    						}
	    					});
	    				}
	    				return;
	    			}
	    		}

	    		// load remote http(s) to retrieve the description
	    		RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
	    		metadataTaskRunner = remoteTask;
	    		remoteTask.execute(new String[]{audioItem.url});
				
				break;
		}
	}

	@Override
	public void onDelayedAdLoad() {
		// When a delayed ad arrives, the content ad is loaded into the same layout as in onCreate.
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				// SEQUENTIAL restores the plain shuffle icon in the inactive color. SHUFFLE keeps
				// the icon and uses the active color.
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = mInactiveColor;
					break;
				case SHUFFLE:
					color = mActiveColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			// OFF shows the repeat icon in the inactive color. ONE_TRACK shows the repeat-one icon
			// and ALL_TRACKS the repeat icon, both ending in the active color.
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = mInactiveColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = mActiveColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = mActiveColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's, saves it as PLAYLIST_MODE,
	 * and shows the message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (mPlaylist != null) {
			mPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				mPlaylist.shuffle();
			}
		}
		Playlist playlistFromService = null;
		if (mAudioService != null) {
			playlistFromService = mAudioService.getPlaylist();
		}
		if (playlistFromService != null) {
			playlistFromService.shuffleMode = mode;
			// The service's playlist is shuffled only when its order no longer matches mPlaylist
			// or there is no activity playlist. When both already share the order after the first
			// shuffle, it is not shuffled again.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (mPlaylist != null ? !playlistFromService.hasSameOrder(mPlaylist) : true)) {
				playlistFromService.shuffle();
			}
		}
		updateShuffleIcon(mode);

		// commit writes synchronously, so getShuffleMode reads the new value at once.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString("PLAYLIST_MODE", mode.name());
        		editor.commit();
        	}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Sets the mode on the service and on the activity's playlist, repaints the icon, saves it
		// as REPEAT_MODE, and shows any message.
		if (mAudioService != null) {
			mAudioService.setRepeatMode(mode);
		}
		if (mPlaylist != null) {
			mPlaylist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private SharedPreferences getPrefs() {
		// A named preferences file for the modes, separate from getPreferences, which holds the
		// scroll and track state.
		SharedPreferences prefs =
        	getSharedPreferences("com.ixlerel.dev500880.app1287455.AudioActivity", Context.MODE_PRIVATE);
		
		return prefs;
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		// The saved value wins. Because the loaders default to SEQUENTIAL and OFF, the fallbacks
		// below apply only when getPrefs returns null.
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			// no saved preference, so determine what it should probably be
			Playlist locList = mPlaylist;
			if (locList != null) {
				mode = locList.shuffleMode;
			} else if (mAudioService != null) {
				mode = mAudioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Same precedence as getShuffleMode: the saved preference first, then the playlist, then the
	 * service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			// no saved preference, so determine what it should probably be
			Playlist locList = mPlaylist;
			if (locList != null) {
				mode = locList.repeatMode;
			} else if (mAudioService != null) {
				mode = mAudioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
    private Playlist.ShuffleMode loadSavedShuffleMode() {
    	Playlist.ShuffleMode mode = null;
    	
    	SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = 
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf requires the stored string to be a ShuffleMode constant name and throws
			// otherwise.
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		
		return mode;
	}
    
    /**
     * Reads REPEAT_MODE with OFF as the default. A stored name that is not a constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
    	Playlist.RepeatMode mode = null;
    	
    	SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = 
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		
		return mode;
	}
    
    private void restoreScrollPosition() {
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs != null) {
			// Defaults to row 0 when nothing has been saved.
			int scrollIndex = prefs.getInt("listIndex", 0);
			if (mLayoutManager != null) {
				mLayoutManager.scrollToPosition(scrollIndex);
			}
		}
    }
    
    private void saveScrollPosition() {		
    	if (mLayoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
			// visible; 0 is stored then.
			int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        	if (prefs != null) {
        		SharedPreferences.Editor editor = prefs.edit();
        		if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (mPlaylist != null) {
						// The playback state name and cursor are written next to the scroll index
						// in the activity's own preferences.
						editor.putString("playerState", mPlaylist.playbackState.name());
						editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
					}
        			editor.commit();
        		}
        	}
		}
    }
    
    /**
     * Builds share text: the title with known artist, album and year in parentheses, a space and
     * the URL when there is one, all wrapped in listening_to. Without a title, the URL alone is
     * used.
     */
    private String describeTrack(final AudioItem audioItem) {
    	String text = "";
    	if (audioItem != null) {
    		String desc = audioItem.title;
    		if (desc != null && desc.length() > 0) {
    			String artist = audioItem.artist;
    			String album = audioItem.album;
    			String year = audioItem.year;
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			// Examples: artist "A" with year "Y" gives "T (A, Y)". Album "B" only gives "T
    			// (B)". Album "B" with year "Y" gives "T (B, Y)".
    			if (hasArtist || hasAlbum || hasYear) {
    				// append the known details in parentheses
    				String details = desc + " (";
    				if (hasArtist) {
    					details = details + artist;
    					if (hasAlbum) {
    						details = details + ", " + album;
    					}
    					if (hasYear) {
    						details = details + ", " + year;
    					}
    				} else if (!hasAlbum) {
    					if (hasYear) {
    						details = details + year;
    					}
    				} else {
    					details = details + album;
    					if (hasYear) {
    						details = details + ", " + year;
    					}
    				}
    				desc = details + ")";
    			}
    			text = audioItem.hasUrl() ? (desc.length() > 0 ? desc + " " : desc) + audioItem.url : desc;
    		} else {
    			// Without a title, the URL alone is used. With neither a title nor a URL, the text
    			// stays empty.
    			String url = audioItem.url;
    			if (url != null && url.length() > 0) {
    				text = audioItem.url;
    			}
    		}
    	}
		
		// The result is the listening_to string with the text inserted.
		return getString(R.string.listening_to, text);
	}
}
