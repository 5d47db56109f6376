/*
 * Drives an audio player screen: it shows a playlist in a RecyclerView and controls playback in a
 * bound AudioService by sending it action intents through startService. The playlist is either
 * built in memory from four string-array resources or, when Playlist.isExpandable says so, loaded
 * and expanded by Audio595396_PlaylistManager, which returns results through a static current
 * playlist and local broadcasts. onCreate sets up views and the playlist, onStart binds the
 * service and registers three local receivers, and onStop saves, unbinds and unregisters, so
 * service-driven UI updates arrive only between onStart and onStop. Shuffle and repeat modes
 * persist in shared preferences, and the row context menu adds sharing, track info, cache
 * downloads and setting a track as a device sound behind a write-settings then storage permission
 * chain.
 */
package com.brameto.lagujikustikoffline;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Streaming audio player
 */
public class Audio595396 extends AndromoActivity implements View.OnClickListener,
        AudioPlaylistAdapter.OnItemClickListener, AudioPlaylistAdapter.OnItemContextMenuListener {
    private static boolean trackingEnabled = true;

    /** Checks whether the parent activity can be reached */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** True if setting a ringtone is offered */
    private boolean ringtoneAllowed = true;

    /** True if setting a notification sound is offered */
    private boolean notificationSoundAllowed = true;

    /** True if setting an alarm sound is offered */
    private boolean alarmSoundAllowed = true;

    /** True if sharing a track is offered */
    private boolean shareAllowed = true;

    /** If true, show Share as action on toolbar */
    private boolean showShareAction = true;

    /** Track title */
    private TextView trackTitleView;

    /** Current playing time view */
    private TextView timeCurrentView;

    /** Total track time view */
    private TextView timeTotalView;

    /** Seek bar */
    private SeekBar seekBar;

    /** Play button */
    private ImageButton playButton;

    /** Pause button */
    private ImageButton pauseButton;

    /** Toolbar color */
    private int toolbarColor;

    /** Status string */
    private String statusText;

    /** If not -1, auto-play the indicated track index number */
    private int autoPlayTrack = -1;

    /** True if time should be visible while blinking */
    private boolean timeVisible = false;

    /** Time blinker */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time view between shown and hidden. timeVisible starts
        // false, so the first tick after start() hides the time, the second shows it, and so on.
        // The phase carries over between blink sessions because stopTimeBlink forces the view
        // visible without resetting timeVisible.
        @Override
        public void run() {
            // timeCurrentView is looked up lazily by setCurrentTimeText; until that has run, ticks
            // do nothing and timeVisible is not flipped either.
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                timeVisible = !timeVisible;
            }
        }
    });

    /** Last device rotation */
    private int lastRotation = -1;

    /** Audio player service */
    private AudioService audioService;

    /** True if Audio service is bound */
    private boolean serviceBound = false;

    /** True if Audio service binding is in process */
    private boolean bindingInProgress = false;

    /** Audio service connection */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs once bindService from onStart or playTrack connects. It takes the service from the
        // binder, refreshes the player views, starts blinking if our playlist is paused in the
        // service, then reconciles which Playlist object the screen and service share and finally
        // consumes any pending auto-play request.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceRef.get() is dereferenced through the binder cast; every later use in this
            // method checks audioService for null before touching it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // bindingInProgress is left true here; onStart tests both flags, and onStop clears
            // both together, so a second bind is never issued while one is pending or connected.
            serviceBound = true;

            // Update from the service
            updatePlayerViews();

            // Show the time if paused
            if (audioService != null) {
                // Blinking is limited to the case where the service holds this screen's playlist,
                // so pausing another screen's playlist does not make this time view blink.
                if (isCurrentPlaylistActive()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        // Make the time view blink
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }

            // Check to see if the service has a playlist
            if (currentPlaylist != null && audioService != null) {
                // Three outcomes: the service has no playlist or an empty one, so ours is handed
                // over; it already holds the same playlist, so this screen adopts the service's
                // instance; or it holds some other playlist, which is left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service gets our playlist with a start position of 0 and auto-resume
                // off, so it does not start playing just because it received a playlist.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service is empty; copy our playlist into it
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // If it is playing the same playlist, just use it
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        // After this assignment both sides share one object, so later changes made
                        // here, such as shuffle or moveToNext, also change the service's playlist
                        // and its current index.
                        currentPlaylist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // recyclerView is set in onCreate, which always runs before onStart binds,
                        // so only the adapter needs a null check.
                        AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            // Make sure the list is showing the current playlist
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Check for auto-play
                if (autoPlayTrack >= 0) {
                    // Auto-play takes priority over a pending refresh. Both flags are cleared so
                    // updateList does not start the same track a second time. Example: launched
                    // with AutoPlayTrack 3, index 3 starts as soon as the service connects.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                } else if (pendingPlaylistRefresh) {
                    // A pending refresh with no explicit track starts from the first track.
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // Indicators read the saved preferences first, so they are correct even when no
            // playlist has been set up yet.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference itself is kept until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /** Audio Cache service */
    private AudioCacheService cacheService;

    /** True if Audio cache service is bound */
    private boolean cacheServiceBound = false;

    /** Audio cache service connection */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder pattern as the playback connection: the service is fetched through
            // ServiceBinder.serviceRef.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // cacheServiceBound is only read by code that tests it; the cacheService reference is
            // what the context menu and CacheSyncTask check instead.
            cacheServiceBound = true;

            // Set the shared cache file
            cacheService.setCurrentFile("audio_cache.dat");

            // Merge this activity's cache file
            cacheService.requestMergeAndDelete("Audio595396_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Dropping the listener on disconnect prevents status callbacks aimed at a service
            // that is no longer bound from being held.
            cacheServiceBound = false;

            // Clean up the status listener
            cacheStatusListener = null;
        }
    };

    /** Source type used for the default share text */
    int sourceType = -1;

    /** Current playlist */
    private Playlist currentPlaylist;

    /** Refresh action on toolbar */
    private MenuItem refreshMenuItem;

    /** Broadcast receiver for changes to Audio Service state */
    private AudioServiceReceiver audioReceiver;

    /** Broadcast receiver for Set Ringtone Service */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Broadcast receiver for Playlist Manager Service */
    private PlaylistManagerReceiver playlistReceiver;

    /** Receiver broadcast manager */
    private LocalBroadcastManager broadcastManager;

    /** Start progress bar when action bar is created? */
    private boolean startProgressWhenActionReady;

    /** Need to display refresh action? */
    private boolean needRefreshAction;

    /** Primary color */
    private int primaryColor = 0xDFFFFFFF;

    /** Secondary color */
    private int secondaryColor = 0xDFFFFFFF;

    /** Pending playlist refresh? */
    private boolean pendingPlaylistRefresh;

    /** If true, playlist is expandable */
    private boolean playlistExpandable;

    /** Recycler view for list */
    protected RecyclerView recyclerView;

    /** Layout manager for list */
    protected LinearLayoutManager layoutManager;

    /** Saved item cache listener */
    private CacheStatusListener cacheStatusListener;

    /** Sync task instance, so that it can be cancelled if necessary */
    private Audio595396.CacheSyncTask cacheSyncTask;

    /** Permission request for external storage write access */
    private int pendingPermissionRequest = -1;

    /** Track for external storage write access permission request */
    private int pendingPermissionTrack = -1;

    /** Dialog view for showing track info */
    private View trackInfoView;

    /** True if we are retaining instance */
    private boolean retainingInstance;

    /** Track info station name to be displayed */
    String trackInfoTitle;

    /** Track info album name to be displayed */
    String trackInfoAlbum;

    /** Track info artist name to be displayed */
    String trackInfoArtist;

    /** Track info year to be displayed */
    String trackInfoYear;

    /** Track info shoutcast metadata to be displayed */
    String trackInfoShoutcast;

    /** Track info description to be displayed */
    String trackInfoDescription;

    /** Scroll Y position for Track info dialog */
    int trackInfoScrollY;

    /** Track whose info is being retrieved */
    AudioItem gettingTrackItem;

    /** Track info async task */
    TrackInfoTask infoTask;

    /** Last html checked */
    volatile String lastHtml;

    /** True if track info is showing */
    boolean showingTrackInfo;

    /** Player type */
    private PlayerType playerType = PlayerType.STREAM;

    /** Toast */
    private Toast toast = null;

    /** Handler */
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed category string reported with the analytics title below.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource used for the toolbar title in onCreate.
        return getString(R.string.Audio595396_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens come from a string-array resource rather than
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource holds share, refresh, shuffle, repeat, stop and go-to-current items;
        // the branches below prune or adjust them.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show share menu option as action
        if (showShareAction) {
            // When share is shown as an action it is pinned to the toolbar and given the share
            // icon; otherwise the item is removed entirely.
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The refresh item is kept in a field so startRefreshProgress and stopRefreshProgress
            // can expand and collapse its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A refresh may have started before the menu existed; startRefreshProgress then only
            // set startProgressWhenActionReady, and the spinner is started here instead.
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            // With no refresh item, start and stop of the refresh progress reduce to updating the
            // flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes menu setup through its overload that takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before the menu is shown, so the radio checks always mirror the current modes, which
     * come from saved preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set repeat and shuffle modes
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu playlistSubMenu = menuItem.getSubMenu();

            if (playlistSubMenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                // Any mode other than SEQUENTIAL maps to the shuffle-on item.
                int menuItemId = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = playlistSubMenu.findItem(menuItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu repeatSubMenu = menuItem.getSubMenu();

            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;

                // Unrecognised repeat modes fall back to the off item, matching the default branch
                // of updateRepeatIndicator.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatSubMenu.findItem(menuItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;

        switch (item.getItemId()) {
            // This screen never jumps to a current track; the item only shows the no-current-track
            // message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // handled stays false for both shuffle items, so after the mode change the item is
                // also passed on to the superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items are only treated as handled when a playlist exists; without one the
                // selection falls through to the superclass unchanged.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop action name comes from the bound service, and the intent targets
                    // the service's own class. With no service bound the item is still reported as
                    // handled.
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }

                handled = true;
                break;

            // The scroll position is written to preferences before expanding, because the expanded
            // playlist is applied through updateList, which restores that saved position.
            case R.id.refresh:
                // Save the list scroll position
                saveListState();

                // Refresh the playlist
                expandPlaylist();

                // Event name and title for analytics
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Share text is built from the service when it has an active track, otherwise from the
            // local playlist's current item, and finally from the source type name if both give
            // nothing.
            case R.id.share: {
                String shareString = "";

                if (audioService != null && audioService.hasActiveTrack()) {
                    // Music is playing or paused
                    String trackTitle = audioService.getTrackTitle();

                    // The no_track placeholder is not a real title, so it is excluded; in that
                    // case the text becomes just the item's uri, if shareable.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();

                    if (trackItem != null && trackItem.hasShareableUri()) {
                        // Append the URL
                        if (shareString.length() > 0) {
                            // Result for a titled, shareable track: the listening_to string
                            // formatted with the title, then one space, then the item's uri.
                            shareString += " ";
                        }

                        shareString += trackItem.uri;
                    }
                } else {
                    // Media is likely stopped, get track from the playlist
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        AudioItem trackItem = currentPlaylist.getCurrentItem();
                        shareString = getNowPlayingText(trackItem);
                    }
                }

                if (shareString.length() == 0) {
                    // If there is no now playing string, just pick a default
                    shareString =
                            getString(R.string.listening_to, AudioSourceTypes.getName(this, sourceType));
                }

                // The send intent is started directly, without a chooser wrapper.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
                startActivity(intent);
                handled = true;
            }
            break;

            default:
                break;
        }

        // Unhandled items, including both shuffle items, reach the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first; every findViewById below depends on the content layout being
        // in place.
        super.onCreate(savedInstanceState);

        // Get the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Configure the toolbar if it is enabled
        setToolbarTitle(R.string.Audio595396_activity_title);

        // Inflate the music controls from the stub
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            // The stub is replaced by the music_controls layout. NO_ID leaves the ids defined
            // inside that layout intact, so the play, pause, seek and time views can be found by
            // their own ids.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(android.view.View.NO_ID);

            View inflated = viewStub.inflate();

            if (inflated == null) {
                // Hide the stub view
                if (viewStub != null) {
                    viewStub.setVisibility(View.GONE);
                }
            }
        }

        // Set up play and pause buttons
        if (playButton == null) {
            // Play button
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            // All player buttons share this activity's onClick, which dispatches on view id.
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            // Pause button
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Set up previous button
        ImageButton backButton = (ImageButton) findViewById(R.id.prev);

        if (backButton != null) {
            backButton.setOnClickListener(this);
        }

        // Set up next button
        ImageButton fwdButton = (ImageButton) findViewById(R.id.next);

        if (fwdButton != null) {
            fwdButton.setOnClickListener(this);
        }

        // Set up shuffle indicator
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        // Set up repeat indicator
        indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        // Configure the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in several methods, so the layout
        // must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        // Add a layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set the source type
        if (sourceType == -1) {
            // The source type is resolved once; it is only used to name the source in default
            // share text.
            sourceType = AudioSourceTypes.getDefault(this);
        }

        // True if track info was being shown or retrieved
        boolean trackInfoPending = false;

        // Restore from saved instance
        if (savedInstanceState != null) {
            // Showing track info?
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // trackInfoPending is true while the info dialog was open or a lookup was running, and
            // it selects the 0 max age below.
            trackInfoPending = showingTrackInfo;

            // Last checked html
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // Track whose info is being obtained?
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // Set trackInfoPending if we are getting track info
            if (gettingTrackItem != null) {
                // A lookup that was still running when the screen was recreated is resumed later
                // when dialog 3 is prepared, which reads gettingTrackItem.
                trackInfoPending = true;
            }

            // Title of track whose info is being obtained
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            // Album of track whose info is being obtained
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

            // Artist of track whose info is being obtained
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

            // Year of track whose info is being obtained
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            // Shoutcast metadata of track whose info is being obtained
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            // Description of track whose info is being obtained
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Track info scroll position
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Status text
            statusText = savedInstanceState.getString("StatusText");

            // Restoring the status text through setTrackTitle both puts it on screen and keeps
            // statusText in step for later comparisons.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // If the action should start the progress bar when it is ready
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Status of progress bar
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Is playlist expandable?
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for any intent that contains an auto-play instruction; a recreated screen took it
        // already
        Intent intent = getIntent();

        // Intent extras are read only on first creation. On recreation the auto-play request was
        // already taken, and reading it again would restart the track.
        if (intent != null && savedInstanceState == null) {

            // Determine auto-play
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset here so that a refresh flag from an earlier instance never triggers playback of
        // track 0.
        pendingPlaylistRefresh = false;

        // Set up the playlist to use
        if (!Audio595396_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check to see if this playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio595396_track_types,
                                                       R.array.Audio595396_track_files);

            // Expandable playlists are fetched asynchronously; the result arrives later as a
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
            if (playlistExpandable) {
                // Set the refresh action
                needRefreshAction = true;

                // Because we are not loading, we need to request loading now
                long maxAge = (showingTrackInfo || trackInfoPending) ? 0L : DateUtils.DAY_IN_MILLIS;

                // While track info was shown or being fetched, a max age of 0 is passed instead.
                requestPlaylistLoad(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the file, title,
                // description and type arrays, with a fixed id, automatic ordering, the saved
                // shuffle and repeat modes, and this class as owner, then shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.id = "Audio595396/playlist_0";

                Playlist.PlaylistExpander tracksExpander = playlistExpander.addTracks(this,
                                                           R.array.Audio595396_track_files,
                                                           R.array.Audio595396_track_titles,
                                                           R.array.Audio595396_track_descriptions,
                                                           R.array.Audio595396_track_types);

                tracksExpander.orderMode = Playlist.OrderMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();

                // The fixed id is what isSamePlaylist comparisons can use to match this playlist
                // against the one held by the service.
                currentPlaylist = tracksExpander.build();

                updateList();
            }
        } else {
            // Being restored. Need to figure the playlist mode again.
            if (savedInstanceState == null) {
                // Check to see if this playlist is expandable
                playlistExpandable =
                        Playlist.isExpandable(this,
                                              R.array.Audio595396_track_types,
                                              R.array.Audio595396_track_files);

                // If playlist is expandable, set the refresh action
                needRefreshAction = playlistExpandable;
            }

            // While the manager is still working, the spinner is restarted; its result will arrive
            // through the playlist receiver registered in onStart.
            if (Audio595396_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Use the music stream for volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad layout
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember display parameters
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The display rotation at creation is kept in lastRotation.
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color; onToolbarSwatchReady may later reapply colors
        // with a real title color.
        applyColors(-1);
    }

    @Override
    public void onStart() {
        // The player type is re-read on every start, since preferences may have changed while the
        // screen was stopped.
        super.onStart();

        // Determine type of player
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Audio Service
        if (!serviceBound && !bindingInProgress) {
            // Set before bindService so that a second onStart, or playTrack, does not issue
            // another bind while this one is pending.
            bindingInProgress = true;

            // Start the service to make it stick around if it is not running
            // already
            Intent serviceIntent = new Intent("com.brameto.lagujikustikoffline.audio.action.START",
                                              null,
                                              this,
                                              AudioService.class);
            // The intent carries the START action and a player type of 0, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            serviceIntent.putExtra("com.brameto.lagujikustikoffline.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent,
                        playbackConnection,
                        Context.BIND_AUTO_CREATE);
        }

        // Receive broadcasts from Audio Service but only if visible
        if (audioReceiver == null) {
            // One receiver handles state, now-playing text, position, track change and error
            // broadcasts. LocalBroadcastManager delivers them only inside this process.
            IntentFilter audioStateFilter =
                    new IntentFilter("com.brameto.lagujikustikoffline.broadcast.STATE_CHANGED");
            audioStateFilter.addAction("com.brameto.lagujikustikoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioStateFilter.addAction("com.brameto.lagujikustikoffline.broadcast.POSITION_CHANGED");
            audioStateFilter.addAction("com.brameto.lagujikustikoffline.broadcast.TRACK_CHANGED");
            audioStateFilter.addAction("com.brameto.lagujikustikoffline.broadcast.ERROR");
            audioStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            // Each receiver is created only when its field is null, and onStop sets the field back
            // to null, so registration happens exactly once per start.
            if (audioReceiver != null) {
                // Register for local broadcasts
                broadcastManager.registerReceiver(audioReceiver, audioStateFilter);
            }
        }

        // Receive broadcasts from Set Ringtone Service
        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter =
                    new IntentFilter("com.brameto.lagujikustikoffline.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.brameto.lagujikustikoffline.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Ringtone results are received but AdHelper-style feedback is not shown; the
            // receiver's branches are both empty.
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                // Register for local broadcasts
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        // Receive broadcasts from Playlist Manager
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.brameto.lagujikustikoffline.Audio595396.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.brameto.lagujikustikoffline.Audio595396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.brameto.lagujikustikoffline.Audio595396.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.brameto.lagujikustikoffline.Audio595396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.brameto.lagujikustikoffline.Audio595396.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Playlist manager broadcasts drive all asynchronous playlist updates, so they must be
            // registered before any LOAD or EXPAND result arrives.
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                // Register for local broadcasts
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Update the display
        updatePlayerViews();
    }

    @Override
    protected void onRestart() {
        // onRestart runs only when returning from stopped, not on first creation, so the playlist
        // is re-requested only for a returning user.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            // Request the playlist
            PlaylistStatus status = Audio595396_PlaylistManager.getStatus(this);

            // An expanded playlist is expanded again; a saved one is reloaded with a one-day
            // maximum age. Any other status does nothing here.
            if (status == PlaylistStatus.EXPANDED) {
                // Re-expand the playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Attempt to load the playlist that was saved
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress dialog shown while the info is
        // fetched.
        Dialog dialog = null;

        switch (id) {
            // Track info dialog
            case 2:
                // Inflate the layout
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Build the dialog
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both dismissal paths clear showingTrackInfo, so a recreated screen
                            // does not reopen the dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // No longer showing track info dialog
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // No longer showing track info dialog
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Getting track info in progress
            case 3:
                // Indeterminate because the lookup gives no progress figures.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling stops the task and forgets the track. removeDialog discards the
                    // dialog so the next showDialog(3) creates a new one and onPrepareDialog
                    // starts a fresh lookup. If no task is set, the dialog is kept.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs each time a dialog is shown, so the fields are written into the
        // views anew on every display.
        super.onPrepareDialog(id, dialog);

        // Track info
        if (id == 2) {
            // The dialog is only filled while showingTrackInfo is true and the view exists;
            // otherwise it keeps whatever it last showed.
            if (showingTrackInfo && trackInfoView != null) {
                // Display the information
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // Show track title
                    String trackTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    textView.setText(trackTitle);
                }

                // Artist
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional section follows the same rule: heading, divider line and text are
                // shown together when the value is non-empty, and all three are set GONE
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast meta data
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore state
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll restore is posted to run after the current message, when
                            // the dialog has been laid out; scrolling earlier could be limited by
                            // the unmeasured content. It only happens when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {
            // Getting track info. Kick off the task again if we have a parcelable
            // item
            final AudioItem trackItem = gettingTrackItem;

            // A null gettingTrackItem means there is nothing to fetch, and the dialog is removed
            // instead.
            if (trackItem != null) {
                if (trackItem.trackType.isLiveStream()) {
                    // Live streams are queried only when their uri differs from lastHtml; a repeat
                    // shows empty info at once. Example: lastHtml null and uri non-null gives a
                    // fresh query.
                    if (isNewHtml(trackItem.uri)) {
                        gettingTrackItem = trackItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoRetrieved(ShoutcastInfo trackInfo) {
                                showTrackInfo(trackItem, trackInfo);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        infoTask = task;
                        // The listener calls showTrackInfo, which clears the task fields and posts
                        // the UI update to the handler.
                        task.execute(trackItem.uri);
                    } else {
                        // Same html as before; show empty track info
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackItem = trackItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoRetrieved(ShoutcastInfo trackInfo) {
                            showTrackInfo(trackItem, trackInfo);
                        }
                    };

                    // Asset tracks are read through an AssetFileDescriptor; other non-live tracks
                    // are looked up remotely by uri.
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);

                        infoTask = task;

                        AssetFileDescriptor afd = null;

                        try {
                            String fileName = trackItem.uri;

                            if (currentPlaylist != null) {
                                // Determine folder to use
                                String folder = currentPlaylist.folder;

                                // A non-empty playlist folder is prefixed. Example: folder music
                                // and uri song.mp3 give music/song.mp3.
                                if (folder != null && !folder.equals("")) {
                                    fileName = folder + "/" + fileName;
                                }
                            }

                            // openFd throws an IOException when the asset is missing, and also
                            // when it is stored compressed in the package.
                            afd = getAssets().openFd(fileName);

                        } catch (IOException e) {
                            // Clear out the task. We are not going to process here
                            e.printStackTrace();
                            // On failure the task and track are cleared, and the dialog removal
                            // and empty info display are posted, not done during this prepare
                            // call.
                            infoTask = null;
                            gettingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(trackItem,
                                                      ShoutcastInfo.empty());
                                    }
                                });
                            }

                            // Returning skips task.execute, which would otherwise run with a null
                            // descriptor.
                            return;
                        }

                        task.execute(afd);
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        infoTask = task;
                        // The remote task receives the track's uri as its only argument.
                        task.execute(trackItem.uri);
                    }
                }
            } else {
                // Removal is deferred through the handler rather than performed inside the prepare
                // callback of the same dialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both ringtone-service results are accepted, and neither changes the screen.
            if ("com.brameto.lagujikustikoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.brameto.lagujikustikoffline.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No broadcasts handled
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service is playing this screen's playlist, so
            // another screen's playback never changes this screen's controls or title.
            if (!isCurrentPlaylistActive()) {
                // Ignore broadcasts for a different playlist
                return;
            }

            if ("com.brameto.lagujikustikoffline.broadcast.STATE_CHANGED".equals(action)) {
                // Get the state
                String state = intent.getStringExtra("com.brameto.lagujikustikoffline.extra.STATE");
                intent.getIntExtra("com.brameto.lagujikustikoffline.extra.PLAYER_TYPE", 0);

                // valueOf requires the extra to be a State name; a null or unknown value throws.
                switch (AudioService.State.valueOf(state)) {
                    case Paused: {
                        // Paused shows the play button and starts blinking the elapsed time.
                        updatePlayPauseButtons(false);

                        // Make the time view blink
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                    break;

                    case Playing:
                    case Preparing:
                        // Playing and Preparing share a case. Preparing resets the position to
                        // 0:00 and shows the new title, while Playing reloads all times from the
                        // service, which also reschedules the per-second progress updater.
                        if (state.equals(AudioService.State.Preparing.name())) {
                            // Set the title of the track being prepared
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            // Next song in the list is playing
                            updatePlayPauseButtons(true);

                            // Stop the time blinker
                            stopTimeBlink();

                            // Set the time view
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                        } else {
                            // Query the service for the current times
                            updatePlayerViews();

                            // Next song in the list is playing
                            updatePlayPauseButtons(true);

                            // Stop the time blinker
                            stopTimeBlink();
                        }
                        break;

                    case Stopped:
                        // Set seekbar state in case we missed the preparing state (screen
                        // turned off)
                        if (seekBar == null) {
                            // onStop nulls seekBar, so it may need looking up again here.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // Stop the time blinker
                        stopTimeBlink();

                        // Clear the track title
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Notify the adapter to update itself
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // The adapter is refreshed after every state change so the row state shown for the
                // current track follows the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brameto.lagujikustikoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seekbar
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // updatePlayerViews sets from getDuration.
                    int position = intent.getIntExtra("com.brameto.lagujikustikoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.brameto.lagujikustikoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the track title
                String title = intent.getStringExtra("com.brameto.lagujikustikoffline.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track placeholder. A real title while stopped and
                // already showing a title is cleared instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // Stopped with a title already shown; clear it
                    title = "";
                }

                setTrackTitle(title);
            } else if ("com.brameto.lagujikustikoffline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.brameto.lagujikustikoffline.broadcast.ERROR".equals(action)) {
                // Something went wrong in Audio Service, display the error
                String errorMessage = intent.getStringExtra("com.brameto.lagujikustikoffline.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    // The error replaces the track title in the same text view, and statusText
                    // takes its value too.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The manager loaded a saved playlist. It replaces the local one, the saved modes
            // override whatever was stored with it, and it is pushed to the service, shown, and
            // saved again.
            if ("com.brameto.lagujikustikoffline.Audio595396.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // See if the service is using our playlist
                boolean applyToService = true;

                // Computed against the old currentPlaylist, before it is replaced: true when the
                // service has no playlist or holds the same one; false when it is absent or holds
                // a different playlist.
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
                    applyToService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                // The loaded playlist is passed through the manager's static current playlist, not
                // through the broadcast intent.
                Playlist playlist = Audio595396_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    // Modes come from preferences, so a playlist saved with other modes is brought
                    // back in line with the indicators.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = playlistMode;

                    applyPlaylistToService(currentPlaylist);
                    updateList();
                    updateIndicators();

                    // Save the playlist
                    savePlaylistToStorage();

                    if (applyToService) {
                        // When the service was using our playlist, the new object is set again
                        // with start position 0, after applyPlaylistToService has already aligned
                        // its current index.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    // Update indicators
                    updatePlayerViews();

                    // Show the time if paused
                    if (audioService != null) {
                        // Same blink rule as onServiceConnected: only when this playlist is paused
                        // in the service.
                        if (isCurrentPlaylistActive()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                // Make the time view blink
                                if (timeBlinker != null) {
                                    timeBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.brameto.lagujikustikoffline.Audio595396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No playlist was loaded from the local file
                expandPlaylist();
            } else if ("com.brameto.lagujikustikoffline.Audio595396.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // See if the service is using our playlist
                boolean applyToService = true;

                // Same applyToService rule as for a loaded playlist.
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
                    applyToService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist playlist = Audio595396_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = playlistMode;

                    applyPlaylistToService(currentPlaylist);
                    updateList();
                    updateIndicators();

                    // No save is issued on this path; the expand request from expandPlaylist
                    // already carries SAVE_AFTER_EXPANDING set to true.
                    if (applyToService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop the spinner
                stopRefreshProgress();
            } else if ("com.brameto.lagujikustikoffline.Audio595396.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.brameto.lagujikustikoffline.Audio595396.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Something happened to our playlist
                String status =
                        intent.getStringExtra("com.brameto.lagujikustikoffline.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING has an effect: the refresh spinner is stopped.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Applies a playlist to the audio service
         *
         * @param playlist The playlist to apply
         */
        private void applyPlaylistToService(Playlist playlist) {
            // See if we need to be pointing at a different track
            if (audioService != null && playlist != null) {
                // A service with no playlist just receives the new one. A service holding a
                // different playlist is left alone by the early return. A service holding the same
                // playlist has its current track carried over to the new object first.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null) {
                    Playlist.verifyState();

                    // Callers assign currentPlaylist to the new playlist before calling, so this
                    // compares the service's playlist against the new object.
                    if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            return;
                        }

                        // Use current track, if we can match it
                        int newTrack = servicePlaylist.getCurrentIndex();

                        // The service's own index is kept when it still points at the item being
                        // played. Otherwise that item is looked up in the new playlist, by item
                        // first, then by uri. Example: index -1 while b.mp3 plays, found at
                        // position 2, gives 2.
                        if (newTrack == -1 ||
                                !AudioItem.areSame(
                                        servicePlaylist.getItem(newTrack),
                                        audioService.getCurrentItem())) {
                            AudioItem trackItem =
                                    audioService.getCurrentItem();

                            if (trackItem != null) {
                                // Find the updated version
                                newTrack = playlist.indexOfItem(trackItem);

                                if (newTrack == -1) {
                                    newTrack = playlist.indexOfUri(trackItem.uri);
                                }
                            } else {
                                // No current item in the service means there is no track to carry
                                // over; -1 then fails the validity test below.
                                newTrack = -1;
                            }
                        }

                        // Ensure index points to the correct track
                        if (playlist.isValidIndex(newTrack)) {
                            // An index not found in the new playlist is not applied, so the new
                            // playlist keeps its own current index.
                            playlist.setCurrentIndex(newTrack);
                        }
                    }

                    // The player state is copied from the service so the list can show the state
                    // of the current row.
                    playlist.playerState = audioService.getState();
                }

                // Apply the playlist
                audioService.setPlaylist(playlist);
                // Reached for a service with no playlist and for a matching one; the
                // different-playlist case returned earlier.
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * Synchronizes the cache item states with the playlist and the player
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * owner must be assigned before execute, because doInBackground reads the playlist,
         * services and cache check through it.
         */
        Audio595396 owner;

        /**
         * Runs off the UI thread and returns a Boolean that is true when any cache entry was
         * changed, which tells onPostExecute whether to refresh the list.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean updateCache = false;

            // Without a playlist or a bound cache service there is nothing to compare, and the
            // result stays false.
            if (owner.currentPlaylist != null && owner.cacheService != null) {
                // Network state is sampled once per run, so every item in one pass sees the same
                // values.
                boolean networkAvailable = NetworkUtils.isConnected();
                boolean wifiAvailable = NetworkUtils.isWifiConnected();

                if (owner.audioService != null) {
                    // See if we are playing this playlist
                    boolean playingThisPlaylist =
                            owner.currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem nowPlayingItem;

                    // Get the current now playing item
                    if (playingThisPlaylist) {
                        // When the service plays another playlist, an empty item is used as the
                        // comparison target for isSameTrack.
                        nowPlayingItem = owner.audioService.getCurrentItem();
                    } else {
                        nowPlayingItem = AudioItem.empty();
                    }

                    // Get the playlist size
                    int size = owner.currentPlaylist.size();

                    // The loop checks isCancelled before each item, so cancel from onStop ends it
                    // at the next item.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem playlistItem = owner.currentPlaylist.getItem(i);

                        if (playlistItem != null) {
                            // See if this is the track that is playing
                            String fromUri = playlistItem.uri;
                            boolean isNowPlayingItem =
                                    playlistItem.isSameTrack(nowPlayingItem);

                            // Only uris the cache service knows about get their download state
                            // checked.
                            if (owner.cacheService.isAvailable(fromUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(fromUri);
                                boolean fileExists;

                                if (cacheItem.downloaded) {
                                    // fileExists needs both a network and the file on disk, so
                                    // with no network a downloaded item is marked not downloaded.
                                    fileExists = networkAvailable &&
                                            owner.isCachedFileAvailable(cacheItem.fileName);

                                    if (!fileExists) {
                                        owner.cacheService.setItemDownloaded(fromUri, false);
                                        updateCache = true;
                                    }
                                } else {
                                    // An item in the DOWNLOADED state without the downloaded flag
                                    // gets the flag set if its file is present, or its state set
                                    // to NONE if not.
                                    if (cacheItem.state ==
                                            CacheItem.CacheState.DOWNLOADED) {
                                        fileExists =
                                                networkAvailable &&
                                                        owner.isCachedFileAvailable(cacheItem.fileName);

                                        if (fileExists) {
                                            // Mark as already in cache
                                            owner.cacheService.setItemDownloaded(fromUri, true);
                                        } else {
                                            // No longer marked as downloaded
                                            owner.cacheService.setItemState(fromUri,
                                                                            CacheItem.CacheState.NONE);
                                        }

                                        updateCache = true;
                                    }
                                }

                                // For queued items, start downloading if we have Wifi
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading only over Wi-Fi, and only when
                                // the track is downloadable and not a live stream.
                                if (wifiAvailable &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
                                        owner.cacheService.download(playlistItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked as playing or streaming is set to STOPPED
                                    // unless it is the track the service is playing from this
                                    // playlist.
                                    if (!playingThisPlaylist || !isNowPlayingItem) {
                                        // Mark as stopped if not currently playing this playlist
                                        owner.cacheService.setItemState(fromUri,
                                                                        CacheItem.CacheState.STOPPED);
                                        updateCache = true;
                                    }
                                }

                            }

                            // Now, if we are playing this playlist, update the state of the item
                            if (playingThisPlaylist && isNowPlayingItem) {
                                // The now-playing row gets STREAMING, PLAYING or PAUSED from the
                                // service, whether or not the cache service knows its uri.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemState(
                                                fromUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemState(fromUri,
                                                                        CacheItem.CacheState.PLAYING);
                                    }

                                    updateCache = true;
                                } else if (owner.audioService.isPaused()) {
                                    // Player is paused
                                    owner.cacheService.setItemState(fromUri,
                                                                    CacheItem.CacheState.PAUSED);
                                    updateCache = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service; only check the downloaded files
                    int size = owner.currentPlaylist.size();

                    // Without a playback service, only the downloaded flags and states are
                    // checked; playback states are left as they are.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem playlistItem = owner.currentPlaylist.getItem(i);

                        if (playlistItem != null) {
                            String fromUri = playlistItem.uri;

                            if (owner.cacheService.isAvailable(fromUri)) {
                                CacheItem cacheItem =
                                        owner.cacheService.getItem(fromUri);
                                boolean fileExists;

                                if (cacheItem.downloaded) {
                                    fileExists =
                                            networkAvailable &&
                                                    owner.isCachedFileAvailable(cacheItem.fileName);

                                    if (!fileExists) {
                                        // No longer marked as downloaded
                                        owner.cacheService.setItemDownloaded(fromUri, false);
                                        updateCache = true;
                                    }
                                } else {
                                    if (cacheItem.state ==
                                            CacheItem.CacheState.DOWNLOADED) {
                                        fileExists =
                                                networkAvailable &&
                                                        owner.isCachedFileAvailable(cacheItem.fileName);

                                        if (fileExists) {
                                            // Mark as already in cache
                                            owner.cacheService.setItemDownloaded(fromUri, true);
                                        } else {
                                            // No longer marked as downloaded
                                            owner.cacheService.setItemState(fromUri,
                                                                            CacheItem.CacheState.NONE);
                                        }

                                        updateCache = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean, which onPostExecute casts back.
            return updateCache;
        }

        /**
         * Runs on the UI thread and refreshes the list only when the pass was not cancelled and
         * changed something.
         */
        @Override
        protected void onPostExecute(Object updateCache) {
            // Update the view
            if (!isCancelled() && ((Boolean) updateCache && owner.recyclerView != null)) {
                // Notify the adapter to update itself
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private void applyColors(int color) {
        // -1 means use the toolbar theme. An opaque white title color, 0xFFFFFFFF, is also -1 as
        // an int and takes this path too.
        if (color == -1) {
            // Use primary theme color
            int themeId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);

            // If the toolbar theme attribute is missing, the previous primary color is kept, which
            // starts as 0xDFFFFFFF.
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, themeId));
            }
        } else {
            primaryColor = color;
        }

        // The secondary color equals the primary unless the toolbar theme supplies a secondary
        // text color derived from the primary.
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeAttributes(this, themeId),
                                                              primaryColor);
        }

        // Control highlights
        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            // Play, pause, previous, next, the title and both times use the primary color; the
            // shuffle and repeat indicators use the secondary color until updateShuffleIndicator
            // or updateRepeatIndicator tints them by mode.
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat indicators
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Total time text
        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Shows the play or the pause button. The pause button is shown only if
     * playing and the current playlist is the one being played
     *
     * @param playing True if playing, false if paused
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause stays visible. Example: playing is true but the service
        // holds another playlist, so showPause stays false and play is shown.
        boolean showPause = false;

        if (playing) {
            // See if this is the current playlist
            showPause = isCurrentPlaylistActive();
        }

        // The buttons are found again if not yet cached, since this can run from broadcasts before
        // onCreate's lookups matter.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the current loaded playlist is the one being played
     */
    private boolean isCurrentPlaylistActive() {
        // True only when a service is bound, a playlist exists, and the service's playlist is the
        // same playlist as this screen's. Most controls and broadcasts are gated on this.
        return audioService != null &&
                currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stops the time blinking and shows the time
     */
    private void stopTimeBlink() {
        // The blinker is stopped only when the time view has been found; the view is then forced
        // visible whatever phase the blink was in.
        if (timeBlinker != null) {
            if (timeCurrentView != null) {
                timeBlinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Updates the shuffle and repeat indicators
     */
    private void updateIndicators() {
        // Both indicators use the get methods, so saved preferences decide what is shown.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Checks whether a cached file exists locally
     *
     * @param fileName Name of the cached file
     *
     * @return True if the file exists
     */
    private boolean isCachedFileAvailable(String fileName) {
        // False with no cache service or an empty name; otherwise the file is resolved inside the
        // cache service's directory. Example: name a1.dat is checked as a1.dat under
        // getCacheDirectory().
        return cacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio595396_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToStorage();
        }

        // Cancel any sync task
        if (cacheSyncTask != null) {
            // The sync task is cancelled so it stops reading this screen's fields after it is
            // stopped.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from services
        if (serviceBound || bindingInProgress) {
            // A pending bind is also unbound, because bindService was already called for it; both
            // flags are cleared so onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        // Unregister broadcast receivers
        if (audioReceiver != null) {
            // Each receiver is unregistered and nulled, which lets onStart register a new one on
            // the next start.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear references to UI so GC can clean them up
        trackTitleView = null;
        // The title view and seek bar are dropped; setTrackTitle and updatePlayerViews look them
        // up again when needed.
        seekBar = null;

        // Clearing startProgressWhenActionReady keeps a new menu from restarting the spinner on
        // its own.
        stopRefreshProgress();
    }

    /**
     * Saves the playlist to storage
     */
    private void savePlaylistToStorage() {
        // Start service to save it to storage
        Intent serviceIntent =
                new Intent("com.brameto.lagujikustikoffline.Audio595396.PlaylistManager.action.SAVE",
                           null,
                           this,
                           Audio595396_PlaylistManager.class);
        // The save request carries only the file name.
        serviceIntent.putExtra(
                "com.brameto.lagujikustikoffline.PlaylistManager.extra.FILENAME",
                "Audio595396_playlist.json");

        // Set the playlist to the playlist manager
        Audio595396_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        // The playlist itself was handed to the manager through its static setter just before, so
        // it is in place when the service handles the SAVE intent.
        startService(serviceIntent);
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled so its listener does not post dialog work for a
        // destroyed screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        gettingTrackItem = null;

        // Allow audio service to be garbage collected
        audioService = null;

        // The service reference is cleared before the superclass runs its own teardown.
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play always hands the current playlist to the service and starts it at the
            // playlist's current index. Example: current index 2 gives TRACK_INDEX 2; with no
            // playlist, index 0 is sent.
            if (id == R.id.play) {
                // Click Play button
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;

                    // Start the service
                    Intent i = new Intent(audioService.getPlayAction(),
                                          null,
                                          this,
                                          audioService.getClass());
                    i.putExtra("com.brameto.lagujikustikoffline.extra.TRACK_INDEX",
                               (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                    i.putExtra("com.brameto.lagujikustikoffline.extra.PLAYER_TYPE",
                               0);
                    startService(i);

                    // Event name and title for analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Click Pause button
                if (audioService != null) {
                    // Pause only sends the pause action; the button swap comes later from the
                    // STATE_CHANGED broadcast.
                    startService(new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                // Click Stop button
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Click Back button
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        // Move the current track index to the previous track
                        currentPlaylist.moveToPrevious();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                // Click Next button
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        // Forward current track index to the next track
                        currentPlaylist.moveToNext(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggle
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a short
                // toast for the new mode.
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat toggle
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Gets the player preferences
     *
     * @return SharedPreferences for player settings
     */
    private SharedPreferences getPlayerPreferences() {
        // Shuffle and repeat modes are stored in this private preferences file under the keys
        // PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.brameto.lagujikustikoffline.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * Updates the shuffle indicator
     *
     * @param mode The playlist mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            // SEQUENTIAL resets the shuffle drawable and dims it with the secondary color; SHUFFLE
            // keeps the current drawable and tints it with the primary color.
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor,
                                               android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor,
                                               android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor,
                                               android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode for the current playlist
     *
     * @param mode The playlist mode to apply
     * @param message Toast message to be displayed
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            // The local playlist is shuffled whenever shuffle is turned on, including when it was
            // already on.
            currentPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        // Save state of audio player too
        Playlist playlist;

        // The service's playlist receives the same mode so playback order follows the setting.
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        } else {
            playlist = null;
        }

        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Shuffle the list if it is a different playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (currentPlaylist == null || !playlist.isSameContent(currentPlaylist))) {
                playlist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Save the mode in the player preferences
        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is on disk before the next
                // getShuffleMode reads it.
                editor.commit();
            }
        }

        // Menu selections pass null, so only the toggle button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * Gets the current playlist mode
     *
     * @return Playlist.ShuffleMode for the playlist mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Get the current playlist mode
        Playlist.ShuffleMode playlistMode = getSavedShuffleMode();

        // The saved preference always wins; the playlist, then the service, then SEQUENTIAL are
        // consulted only when no saved mode is returned.
        if (playlistMode == null) {
            // No saved player mode, check the current playlist
            if (currentPlaylist != null) {
                playlistMode = currentPlaylist.shuffleMode;
            } else {
                // Check player
                if (audioService != null) {
                    playlistMode = audioService.getShuffleMode();
                } else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return playlistMode;
    }

    /**
     * Gets the saved playlist mode
     *
     * @return Playlist.ShuffleMode for the playlist mode
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            // An absent key yields SEQUENTIAL. valueOf throws if the stored string is not a
            // ShuffleMode name.
            String stringValue = prefs.getString("PLAYLIST_MODE",
                                                 Playlist.ShuffleMode.SEQUENTIAL.
                                                         name());
            mode = Playlist.ShuffleMode.valueOf(stringValue);
        }

        return mode;
    }

    /**
     * Updates the repeat indicator
     *
     * @param mode The repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            // OFF uses the plain repeat drawable in the secondary color. ONE_TRACK uses the
            // repeat-one drawable and ALL_TRACKS the plain drawable, both ending with the primary
            // color.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor,
                                             android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor,
                                             android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor,
                                             android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor,
                                             android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode for the current playlist
     *
     * @param mode The repeat mode to apply
     * @param message Toast message to be displayed
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Propagate to audio service
        if (audioService != null) {
            // The service is told first so a track ending now already follows the new mode; the
            // local playlist keeps the same value for later hand-overs.
            audioService.setRepeatMode(mode);
        }

        // Save in current playlist
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the mode in the player preferences
        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored by enum name, so getSavedRepeatMode can parse it back with valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Gets the repeat mode to use for audio player
     *
     * @return Playlist.RepeatMode value
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get the current repeat mode
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        // Same order as getShuffleMode: saved preference, then playlist, then service, then OFF.
        if (repeatMode == null) {
            // No saved player mode, check the current playlist
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else {
                // Check player
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Gets the saved repeat mode
     *
     * @return Playlist.RepeatMode for the repeat mode
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            // Absent key gives OFF; an unknown stored string makes valueOf throw.
            String stringValue = prefs.getString("REPEAT_MODE",
                                                 Playlist.RepeatMode.OFF.
                                                         name());
            mode = Playlist.RepeatMode.valueOf(stringValue);
        }

        return mode;
    }

    /**
     * Restores the position of the list
     */
    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class, separate from the player
        // preferences file.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                // With no saved index the list scrolls to position 0.
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the position of the list
     */
    private void saveListState() {
        if (layoutManager != null) {
            // The first completely visible row is saved; NO_POSITION, as with an empty list, is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Save current playlist playback status
                    if (currentPlaylist != null) {
                        // playerState must be non-null here, since name() is called on it; the
                        // current index is stored beside it.
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Pops up a confirmation dialog
     *
     * @param message The message to show in the dialog
     * @param listener Listener for the result
     * @param cancelListener Listener specifically for cancel event
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; back-key
        // cancel goes to the separate cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The menu item id carries the playlist index and the group id the action, which
        // onContextItemSelected decodes. Invalid indexes get no menu entries.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);

            if (item != null) {
                // The info entry is added only when the row has an item; otherwise a generic
                // header is used.
                menu.setHeaderTitle(item.title);

                // Add a menu item to get the track information
                menu.add(6,
                         index,
                         0,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony, in addition to its allowed flag.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                // This method adds groups 1, 2, 3, 4 and 6; groups 11 to 19 handled in
                // onContextItemSelected are not added here.
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // The item id is the playlist index set when the menu was built.
        int index = item.getItemId();

        // -1 cannot be a playlist index, so such items are left to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: // Ringtone
                // Android 6+ require explicit permission grant.
                if (ringtoneAllowed) {
                    // Setting a sound needs write-settings access first. If it is missing, the
                    // settings screen is opened and onActivityResult continues with the storage
                    // permission. Example: ringtone on row 5 records type 1 and track 5.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2: // Notification sound
                // Android 6+ require explicit permission grant.
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3: // Alarm sound
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                // Share
                if (shareAllowed) {
                    intent = null;

                    // Get menu info to retrieve position of item
                    if (currentPlaylist != null) {
                        AudioItem trackItem = currentPlaylist.getItem(index);
                        String now;

                        if (trackItem != null) {
                            // getNowPlayingText returns an empty string when the track has neither
                            // title nor uri, and the source type name is used instead.
                            now = getNowPlayingText(trackItem);

                            // If there is no current text, get one based on type
                            if (now.length() == 0) {
                                now = getString(R.string.listening_to,
                                                AudioSourceTypes.getName(this, sourceType));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, now);
                        } else {
                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    // Start the activity
                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            case 6:
                // Get information about this track
                if (currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(index);

                    if (trackItem != null) {
                        // The track is remembered before showing the progress dialog, because
                        // onPrepareDialog for dialog 3 reads it to start the lookup.
                        gettingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Download a stream for full track playback
                if (currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(index);

                    if (trackItem != null) {
                        // Only valid for non-Internet radio streams
                        if (trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                            Intent serviceIntent = null;
                            // Each PendingIntent gets its own request code from UniqueIds, because
                            // PendingIntents built from equal intents with the same code are
                            // treated as one, and extras alone do not tell them apart.
                            int pendingIntentId = UniqueIds.next();
                            PendingIntent pendingIntent = null;
                            Playlist playlist =
                                    currentPlaylist;
                            String title = trackItem.title;

                            // Create the intent to start playing the track
                            Intent intentAudioPlay =
                                    new Intent("com.brameto.lagujikustikoffline.audio.action.PLAY",
                                               null,
                                               this,
                                               AudioService.class);
                            intentAudioPlay.putExtra("com.brameto.lagujikustikoffline.extra.TRACK_INDEX",
                                                     index);
                            intentAudioPlay.putExtra("com.brameto.lagujikustikoffline.extra.PLAYER_TYPE",
                                                     0);

                            if (playlist != null) {
                                intentAudioPlay.putExtra("com.brameto.lagujikustikoffline.extra.PLAYLIST_ID",
                                                         playlist.id);
                            }

                            intentAudioPlay.putExtra(
                                    "com.brameto.lagujikustikoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio595396_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intentAudioPlay.putExtra("com.brameto.lagujikustikoffline.extra.TITLE",
                                                         title);
                            }

                            // A PendingIntent for loading the saved playlist file travels with the
                            // play intent inside its extras.
                            Intent playlistLoadIntent =
                                    Audio595396_PlaylistManager.createLoadIntent(this, "Audio595396_playlist.json");
                            intentAudioPlay.putExtra(
                                    "com.brameto.lagujikustikoffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, UniqueIds.next(), playlistLoadIntent, 0));

                            // Create a new pending intent for auto-play
                            pendingIntent = PendingIntent.getService(this,
                                                                     pendingIntentId,
                                                                     intentAudioPlay,
                                                                     0);

                            // Start downloading the track
                            if (pendingIntent != null) {
                                // With the cache service bound, the download is enqueued with the
                                // auto-play PendingIntent; otherwise a DOWNLOAD intent with
                                // AUTOPLAY true and the same PendingIntent starts the service.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(trackItem.uri,
                                                                 false,
                                                                 true,
                                                                 pendingIntent);
                                } else {
                                    serviceIntent = new Intent(
                                            "com.brameto.lagujikustikoffline.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    serviceIntent.putExtra("com.brameto.lagujikustikoffline.extra.FROM_URI",
                                                           trackItem.uri);
                                    serviceIntent.putExtra("com.brameto.lagujikustikoffline.extra.AUTOPLAY",
                                                           true);
                                    serviceIntent.putExtra("com.brameto.lagujikustikoffline.extra.AUTOPLAY_INTENT",
                                                           pendingIntent);
                                    startService(serviceIntent);
                                }

                                // Event name and title for analytics
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12:
                // Add a stream to the download queue
                if (currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(index);
                    Intent serviceIntent = null;

                    if (trackItem != null) {
                        // Streaming-only Internet radio streams don't make sense
                        // to be downloaded
                        if (trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                            if (cacheService == null) {
                                serviceIntent = new Intent(
                                        "com.brameto.lagujikustikoffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                serviceIntent.putExtra("com.brameto.lagujikustikoffline.extra.FROM_URI",
                                                       trackItem.uri);
                                serviceIntent.putExtra("com.brameto.lagujikustikoffline.extra.AUTOPLAY",
                                                       false);
                                startService(serviceIntent);
                            } else {
                                cacheService.download(trackItem.uri);
                            }
                        }
                    }
                }
                break;

            case 13:
                // Cancel queued or active download
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem trackItem = currentPlaylist.getItem(index);

                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Play the selected track
                playTrack(index);

                // Event name and title for analytics
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause
                // Pause if selected index is currently playing
                boolean isCurrentTrack = false;

                if (audioService != null) {
                    if (currentPlaylist != null) {
                        // Pause applies only if the service holds this playlist and the selected
                        // row is its current index; any other row is ignored.
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(index)) {
                            // If the same playlist, make sure it is the current
                            // selected track is the one already playing.
                            isCurrentTrack = true;
                        }
                    }

                    // Do nothing if we are asked to pause a track that is not
                    // playing
                    if (isCurrentTrack) {
                        // Start position 0 and auto-resume off are set on the service before the
                        // pause intent is sent.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Pause
                        startService(new Intent(audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                    }
                }

                break;

            case 17: // Stop
                // Stop if selected index is currently playing
                isCurrentTrack = false;

                if (audioService != null) {
                    if (currentPlaylist != null) {
                        // Same current-track rule as pause.
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(index)) {
                            // If the same playlist, make sure it is the current
                            // selected track is the one already playing.
                            isCurrentTrack = true;
                        }
                    }

                    // Do nothing if we are asked to stop a track that is not
                    // playing
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Stop
                        startService(new Intent(audioService.getStopAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                    }
                }

                break;

            case 18: // Reset
                // Reset if selected index is currently playing
                isCurrentTrack = false;

                if (audioService != null) {
                    if (currentPlaylist != null) {
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(index)) {
                            // If the same playlist, make sure it is the current
                            // selected track is the one already playing.
                            isCurrentTrack = true;
                        }

                        boolean shouldUpdate = false;

                        // The current track is also sought back to 0 in the service. Any row has
                        // its saved cache progress set to 0 when the cache service is bound.
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            // Seek back to the start
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(currentPlaylist.getItemUri(index), 0);
                            }

                            shouldUpdate = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(currentPlaylist.getItemUri(index), 0);
                                shouldUpdate = true;
                            }
                        }

                        // The list is redrawn only when some progress or position was reset.
                        if (shouldUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                break;

            case 19: // Mark as not downloaded
                // Mark as not downloaded
                if (currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(index);
                    Intent serviceIntent = null;

                    if (trackItem != null) {
                        // Deletion goes straight to the bound cache service, or through a DELETE
                        // intent when it is not bound.
                        if (cacheService == null) {
                            serviceIntent = new Intent(
                                    "com.brameto.lagujikustikoffline.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            serviceIntent.putExtra("com.brameto.lagujikustikoffline.extra.FROM_URI",
                                                   trackItem.uri);
                            startService(serviceIntent);
                        } else {
                            cacheService.deleteItem(trackItem.uri);
                        }
                    }
                }
                break;


            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true, even when its checks led to no action.
        return true;
    }

    /**
     * Plays the track at the given index
     *
     * @param index Index to play
     */
    private void playTrack(int index) {
        // Set the index for the target track
        if (currentPlaylist != null) {
            // The index is set before the adapter lookup, so an index with no adapter item still
            // moves the playlist's current track.
            currentPlaylist.setCurrentIndex(index);
        }

        // Look up the item in the adapter
        AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) recyclerView.getAdapter();
        // The adapter's item confirms the index is backed by a row; without it no playback is
        // started.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (item != null) {
            // Configure specified track to auto-play
            if (audioService != null) {
                // The playlist is handed over with start position 0 and auto-resume off, so the
                // PLAY intent decides which track starts.
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                // Start service and bind
                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                intent.putExtra("com.brameto.lagujikustikoffline.extra.TRACK_INDEX", index);
                startService(intent);

                // Drop the cached title view
                trackTitleView = null;

                if (!serviceBound) {
                    // If the connection was lost, the same PLAY intent is used to bind again;
                    // onServiceConnected then refreshes the views.
                    bindingInProgress = true;
                    bindService(intent,
                                playbackConnection,
                                Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerViews();
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions are ignored.
        if (index < 0) {
            return;
        }

        // Play the track
        playTrack(index);

        // Event name and title for analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Updates the seek bar, times, title and buttons from the audio service
     */
    private void updatePlayerViews() {
        // The seek bar is looked up on every call, since onStop clears the cached one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // With our playlist active the bar is enabled and loaded from the service; otherwise
            // everything is reset to 0:00 and no_track, blinking stops and the list is redrawn.
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasActiveTrack()) {
                    // The maximum is the track duration, in the same units as getCurrentPosition
                    // and the seek bar progress.
                    seekBar.setMax(audioService.getDuration());

                    // If the track title is not there, set it
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getCurrentPosition();

                    // -1 from the service shows as position 0 and 0:00; -1 as a duration shows
                    // 0:00 total.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set time text
                    String totalTime = "0:00";
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    }

                    setTotalTimeText(totalTime);

                    // Update the seek bar if it is playing
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second update chain in progressUpdater while
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only when our playlist is active; the elapsed
                        // text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService was checked non-null at the top of this branch.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                // Reset time text
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                // Show the time again
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the seek bar and current time every second while playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run reads the position once and reschedules itself only while the service is
            // playing, so the chain ends by itself on pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        // A position of -1 is passed to setProgress, which ProgressBar clamps to
                        // 0.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Notify every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Displays the string for the current track time
     *
     * @param text Text to display
     */
    private void setCurrentTimeText(String text) {
        // The view is looked up on first use and cached afterwards.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Displays the string for the track total time
     *
     * @param text Text to display
     */
    private void setTotalTimeText(String text) {
        // Same lazy lookup as setCurrentTimeText.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Sets the status text for the audio player
     *
     * @param title Text to display
     */
    private void setTrackTitle(String title) {
        // statusText is updated even if the view is missing, because it is saved in instance state
        // and compared against no_track elsewhere.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Gets the now playing text for a track
     *
     * @param trackItem The track to get text for
     *
     * @return The "listening to" text for the track
     */
    private String getNowPlayingText(AudioItem trackItem) {
        // Trace: title Song, genre Rock, no album, year 1999 gives Song (Rock, 1999); album Live
        // alone gives Song (Live); no extras gives Song. A shareable uri is appended after one
        // space.
        String now = "";

        if (trackItem != null) {
            // Check to see if there is a genre, album, and year
            String trackTitle = trackItem.title;

            // Without a title the uri alone is used, whether or not it is marked shareable.
            if (trackTitle != null && trackTitle.length() > 0) {
                // Try to get genre, album, and year
                String genre = trackItem.genre;
                String album = trackItem.album;
                String year = trackItem.year;

                boolean hasGenre = (genre != null && genre.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasGenre || hasAlbum || hasYear) {
                    now = trackTitle + " (";

                    if (hasGenre) {
                        now += genre;

                        if (hasAlbum) {
                            now += ", " + album;

                            if (hasYear) {
                                now += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                now += ", " + year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            now += album;

                            if (hasYear) {
                                now += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                now += year;
                            }
                        }
                    }

                    now += ")";
                } else {
                    now = trackTitle;
                }

                if (trackItem.hasShareableUri()) {
                    // Append the URL
                    if (now.length() > 0) {
                        now += " ";
                    }

                    now += trackItem.uri;
                }
            } else {
                String uri = trackItem.uri;

                if (uri != null && uri.length() > 0) {
                    now = trackItem.uri;
                }
            }
        }

        // The result is wrapped in the listening_to string, unless now is empty.
        return now.length() > 0 ? getString(R.string.listening_to, now) : now;
    }

    /**
     * Gets the analytics event name
     *
     * @return String for analytics reporting
     */
    private static String getEventName() {
        // Always yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts the playlist manager service to expand the playlist
     */
    private void expandPlaylist() {
        // Start the service to expand the playlist
        Intent serviceIntent =
                new Intent("com.brameto.lagujikustikoffline.Audio595396.PlaylistManager.action.EXPAND",
                           null,
                           getApplicationContext(),
                           Audio595396_PlaylistManager.class);

        // A playlist with only its id, modes and owner set is passed to the manager through its
        // static setter; the EXPAND intent then names the four resource arrays it expands from.
        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);

        playlistExpander.id = "Audio595396/playlist_0";
        playlistExpander.orderMode = Playlist.OrderMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        Audio595396_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        serviceIntent.putExtra(
                "com.brameto.lagujikustikoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio595396_track_files);

        serviceIntent.putExtra(
                "com.brameto.lagujikustikoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio595396_track_titles);

        serviceIntent.putExtra(
                "com.brameto.lagujikustikoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio595396_track_descriptions);

        serviceIntent.putExtra(
                "com.brameto.lagujikustikoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio595396_track_types);

        serviceIntent.putExtra(
                "com.brameto.lagujikustikoffline.PlaylistManager.extra.FILENAME",
                "Audio595396_playlist.json");

        // With SAVE_AFTER_EXPANDING true the manager saves the result to the same file that LOAD
        // requests read.
        serviceIntent.putExtra(
                "com.brameto.lagujikustikoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);

        // The spinner runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshProgress();
    }

    /**
     * Requests the playlist for this activity
     *
     * @param maxAgeMillis Maximum age of the playlist in milliseconds
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent playlistIntent =
                new Intent("com.brameto.lagujikustikoffline.Audio595396.PlaylistManager.action.LOAD",
                           null,
                           this,
                           Audio595396_PlaylistManager.class);
        playlistIntent.putExtra("com.brameto.lagujikustikoffline.PlaylistManager.extra.FILENAME",
                                "Audio595396_playlist.json");
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to
        // expandPlaylist. Example: DateUtils.DAY_IN_MILLIS is 86,400,000 ms.
        playlistIntent.putExtra(
                "com.brameto.lagujikustikoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(playlistIntent);

    }

    /**
     * Updates the user list recycler view
     */
    private void updateList() {
        // Bind the recycler view to the playlist
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as context, click listener and
        // context-menu listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioPlaylistAdapter(this,
                                                             this,
                                                             this,
                                                             currentPlaylist,
                                                             R.layout.audio_list_row_audio595396));
        } else {
            AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                // Show the new playlist
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // The saved scroll position is applied after each swap, which is why refresh saves it
        // first.
        restoreListPosition();

        // Start playing the new playlist
        if (currentPlaylist != null && audioService != null) {
            boolean samePlaylist = true;

            // Check for auto-play
            if (autoPlayTrack >= 0) {
                // Set up and play
                samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (pendingPlaylistRefresh) {
                samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Without auto-play or a pending refresh the method returns here, leaving
                // pendingPlaylistRefresh as it was.
                return;
            }

            pendingPlaylistRefresh = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackItem != null) {
            // The track being looked up is saved so a recreated screen resumes the lookup when
            // dialog 3 is prepared again.
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        // Save last checked html
        savedInstanceState.putString("LastBad7Html", lastHtml);

        // Showing track info?
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Info associated with getting track info
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll location if the view is non-null
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            // The scroll offset is read only while the dialog is showing; otherwise the last
            // stored trackInfoScrollY is kept for the bundle.
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Title, album, artist, year, shoutcast, and description
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save if the refresh action should start when it is ready
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);

        // Save needs refresh action state
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save whether playlist is expandable
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Checks to see if the settings manager will allow write access. This
     * capability was added to Android SDK 23
     *
     * @return True if it is OK to write settings
     */
    private boolean canWriteSettings() {
        boolean status = true;

        // Before API level M there is no write-settings grant to check, so the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            status = Settings.System.canWrite(this);
        }

        return status;
    }

    /**
     * Checks to see if the device has telephony
     *
     * @return True if the device has telephony
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Only an explicit PHONE_TYPE_NONE reports no telephony; a missing TelephonyManager counts
        // as telephony present.
        if (telephony != null &&
                telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * Checks to see if the external storage is available
     *
     * @return True if external storage is mounted
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        // Any state other than mounted, including read-only mounts, counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Sets an audio item as a sound for the device. Possible types are
     * ringtone, alarm sound, and notification sound.
     *
     * @param index Index of the track to set as a sound
     * @param type One of RingtoneManager.TYPE_*
     */
    private void setAsSound(int index, int type) {
        // See if external storage is available
        if (isExternalStorageMounted()) {
            // Checks run in order: storage mounted, playlist present, valid index, not a live
            // stream, then telephony for ringtones; each failure shows its own toast.
            if (currentPlaylist != null) {
                AudioItem item;

                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    // Can't save live Internet radio streams as sounds
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                          getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() ||
                            type != RingtoneManager.TYPE_RINGTONE) {
                        // Start the service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist folder and the RingtoneManager type are sent to
                        // SetRingtoneService, whose results come back to SetRingtoneReceiver.
                        intent.putExtra("com.brameto.lagujikustikoffline.SetRingtoneService.AUDIO_ITEM",
                                        item);
                        intent.putExtra("com.brameto.lagujikustikoffline.SetRingtoneService.AUDIO_FOLDER",
                                        currentPlaylist.
                                                folder);
                        intent.putExtra("com.brameto.lagujikustikoffline.SetRingtoneService.RINGTONE_TYPE",
                                        type);
                        startService(intent);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getTypeLabel(type)),
                           Toast.LENGTH_LONG)
                    .show();
        }
    }

    private String getTypeLabel(int type) {
        int stringId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                // Only the three RingtoneManager types used by this screen have labels; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int titleTextColor) {
        // A swatch of -1 leaves the control panel background unchanged; the title color is applied
        // either way.
        if (toolbarSwatchColor != -1) {
            // Remember the toolbar color
            toolbarColor = toolbarSwatchColor;

            // Apply the color to the control panel
            LinearLayout controlPanel =
                    (LinearLayout) findViewById(R.id.music_controls);

            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(titleTextColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        // The toolbar is always enabled for this screen.
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Configure with our own colors
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked by the shared static checker with the material key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout after the base class handles the
        // delayed load.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the layout that onCreate's lookups depend on.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause, so restoreListPosition sees it after
        // recreation.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set true only while the framework asks for a retained instance; onPause sets it back to
        // false.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Displays track info from remote parsing
     *
     * @param trackItem Track whose info is being obtained
     * @param trackInfo Track information
     */
    private void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo trackInfo) {
        // Clear the task
        infoTask = null;
        gettingTrackItem = null;

        // Update the UI on the handler thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The shoutcast block is built only for a non-null result that is not the
                    // empty instance; otherwise the title is the track's own and the block is
                    // empty.
                    if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {

                        // Show information
                        String lineDelim = System.getProperty("line.separator");

                        // Title
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Remote server knows title
                            trackInfoTitle =
                                    trackItem.title + lineDelim +
                                            lineDelim +
                                            trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }

                        // Shoutcast information
                        String shoutcastText;

                        // Server status
                        shoutcastText = getString(
                                (trackInfo.serverStatus != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);

                        // Current listeners
                        shoutcastText += lineDelim;
                        shoutcastText +=
                                getString(R.string.metadata_current_listeners,
                                          trackInfo.currentListeners,
                                          trackInfo.uniqueListeners);

                        // Peak listeners
                        shoutcastText += lineDelim;
                        shoutcastText +=
                                getString(R.string.metadata_peak_listeners,
                                          trackInfo.peakListeners);

                        // Maximum listeners
                        shoutcastText += lineDelim;
                        shoutcastText +=
                                getString(R.string.metadata_max_listeners,
                                          trackInfo.maxListeners);

                        // Mean bitrate
                        shoutcastText += lineDelim;
                        shoutcastText +=
                                getString(R.string.metadata_bitrate,
                                          trackInfo.bitrate);

                        trackInfoShoutcast = shoutcastText;
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared, so their sections are hidden; the
                    // description comes from the track item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;

                    // Display it
                    showingTrackInfo = true;

                    // showingTrackInfo is set before showDialog, because onPrepareDialog only
                    // fills the view while it is true.
                    showDialog(2);

                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Request external storage permission. If user has previously rejected
     * ask once with rationale.
     *
     * @param type Type of sound to set (e.g. alarm, ringtone, etc)
     * @param track Index in current playlist
     */
    private void requestStoragePermission(final int type, int track) {
        // Save the request
        pendingPermissionRequest = type;
        // The type and track are kept in fields because the permission result arrives later in a
        // separate callback.
        pendingPermissionTrack = track;

        // Check for permission
        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.
                                                      WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // If we failed once, give them a rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.
                                                                            WRITE_EXTERNAL_STORAGE)) {
                // After an earlier denial a rationale dialog is shown first; accepting it requests
                // again with the pending type as request code.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // Ask again
                                                  ActivityCompat.requestPermissions(Audio595396
                                                                                            .this,
                                                                                    new String[]{Manifest
                                                                                            .permission.WRITE_EXTERNAL_STORAGE},
                                                                                    pendingPermissionRequest);

                                                  break;

                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  pendingPermissionRequest = -1;
                                                  pendingPermissionTrack = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          // Cancelled, don't request perms
                                          pendingPermissionRequest = -1;
                                          pendingPermissionTrack = -1;
                                      }
                                  });
            } else {
                // Directly request permission
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.
                                                          WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        } else {
            // Permission is granted
            switch (type) {
                // With storage already granted the sound is set at once; setAsSound reads the
                // pending track, which is cleared only afterwards.
                case 1:
                    setAsSound(pendingPermissionTrack,
                               RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(pendingPermissionTrack,
                               RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(pendingPermissionTrack,
                               RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Handles the callback from user on granting permissions
     *
     * @param requestCode The request code passed in
     * @param permissions The requested permissions
     * @param grantResults The grant results for the corresponding permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code is the sound type. Only the first result is checked, and the sound is
        // set only when it was granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack,
                               RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack,
                               RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack,
                               RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                                                 permissions,
                                                 grantResults);
                break;
        }

        // The pending pair is cleared after any result, including codes passed to the superclass.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Request settings modification permission
     *
     * @param type Type of sound to set (e.g. alarm, ringtone, etc)
     * @param track Index in current playlist
     */
    private void requestWriteSettingsPermission(int type, int track) {
        // Save the request
        pendingPermissionRequest = type;
        // The pair is kept so onActivityResult can continue with the storage permission after the
        // settings screen returns.
        pendingPermissionTrack = track;

        // Give a confirmation dialog that we are going to do this
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Directly request permission from Settings manager
                                Intent intent = new
                                        Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The system settings screen opens for this package with request
                                // code 50, which onActivityResult recognises.
                                intent.setData(Uri.parse("package:" +
                                                                 "com.brameto.lagujikustikoffline"));
                                startActivityForResult(intent, 50);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancelled out
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelled, don't request perms
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Handles the result of a manual settings permission request
     *
     * @param requestCode The request code passed in startActivityForResult(int,
     * Intent)
     * @param resultCode The result code of the manual permission request
     * @param intent Passed-in data from the result, if needed
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // If this is the write settings permission request, make sure it is
        // cleared so that we don't ask for it repeatedly
        if (requestCode == 50) {
            // If write access was granted the saved request continues with the storage permission;
            // otherwise the pending pair is dropped. Example: pending type 1 on track 5 calls
            // requestStoragePermission with 1 and 5.
            if (canWriteSettings()) {
                // Permission was granted, request storage permission next
                if (pendingPermissionRequest != -1 &&
                        pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionRequest,
                                             pendingPermissionTrack);
                }
            } else {
                // Permission grant not given
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        // The superclass receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Checks whether the html differs from the last one checked
     *
     * @param html Html to test
     *
     * @return True if the html is non-null and differs from the last one
     */
    private boolean isNewHtml(String html) {
        // False for null. Example: lastHtml null and a non-null uri give true; a uri equal to
        // lastHtml gives false.
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Displays a toast message
     *
     * @param message The message to be displayed
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick repeated toggles replace its text instead of queueing
            // several messages.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Starts and activates the progress bar if the action is available.
     */
    private void startRefreshProgress() {
        // Start the load
        boolean startProgress = true;

        // With the refresh item present its action view expands now; otherwise the flag asks
        // onCreateOptionsMenu to start the spinner once the menu exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }

        startProgressWhenActionReady = startProgress;
    }

    /**
     * Stops and hides progress bar if the action is available.
     */
    private void stopRefreshProgress() {
        // Stop the spinner
        if (refreshMenuItem != null) {
            // Collapsing needs the menu item; the flag is cleared in any case so a later menu does
            // not restart the spinner.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenActionReady = false;
    }

}
