/*
 * Plays audio as a started and bound service on the main thread. Start intents carry the play,
 * pause, stop, previous and next actions. onPlay either plays from the current playlist at once
 * or, when another playlist is asked for, keeps the request in the pending fields, fires the load
 * PendingIntent and waits until a playlist manager calls onPlaylistLoaded or onPlaylistExpanded,
 * which reach the running service through the static instance. A track goes through startTrack (a
 * new MediaPlayer and prepareAsync), then onPrepared and startPlayback, and completion asks the
 * playlist for the next track. Each state change is copied into the playlist and sent as a local
 * broadcast, and the notification is rebuilt on every transition.
 */
package com.brameto.lagujikustikoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist on a MediaPlayer. The player screens start it with the actions
 * that getPlayAction() and its siblings return, bind it through ServiceBinder, and follow it by
 * the local broadcasts it sends. While playing it runs in the foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    /** Player states; their names travel in the STATE extra */
    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String PREFIX = "com.brameto.lagujikustikoffline.";

    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** Playlist id extra of the playlist managers' broadcasts */
    private static final String MANAGER_EXTRA_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    private static final String NOTIFICATION_CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' calls from their worker threads */
    private static volatile AudioService instance;

    /** Position in milliseconds at which the next prepared track starts; used once */
    public int startPosition;

    /**
     * The static callbacks post to this main-thread handler, so the service's fields are only
     * touched on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    private MediaPlayer player;
    /**
     * Copied to playlist.playerState by setState and setPlaylist, so a playlist always shows the
     * player's state.
     */
    private State state = State.Stopped;
    private Playlist playlist;
    /** The track the player holds */
    private AudioItem currentItem;
    /** Repeat mode kept while there is no playlist */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * STREAM until a start intent carries PLAYER_TYPE; it is only sent along in the state
     * broadcasts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /** True to resume when audio focus comes back after a short loss */
    private boolean autoResume;

    // A PLAY that waits for its playlist to be loaded by a playlist manager
    private String pendingPlaylistId;
    /**
     * -1 asks findTrack for the current track.
     */
    private int pendingIndex;
    private String pendingTitle;
    private PendingIntent pendingLoadIntent;
    /**
     * Set once the load has been asked for again after an expansion, so that a second expansion or
     * a second not-loaded report does not start another round.
     */
    private boolean pendingReloaded;
    /**
     * Registered only while waiting, and unregistered by clearPending.
     */
    private BroadcastReceiver managerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // onDestroy clears this only while it still points at this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Channels exist only from Android O; earlier versions ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_service_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service, through which clients call the
        // public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // PLAYER_TYPE is read with any action; an out-of-range ordinal, e.g. -1, falls back to
            // STREAM.
            if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
                int type = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                playerType = (type >= 0 && type < PlayerType.values().length) ?
                        PlayerType.values()[type] : PlayerType.STREAM;
            }

            String action = intent.getAction();

            if (ACTION_PLAY.equals(action)) {
                onPlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                // A user's pause cancels a pending resume, so getting audio focus back does not
                // restart playback.
                autoResume = false;
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // Nothing happens without a playlist or when moveToPrevious returns false.
                if (playlist != null && playlist.moveToPrevious()) {
                    startTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                // MANUAL lets the playlist tell a user's Next from the end of a track, which
                // onCompletion reports as AUTOMATIC.
                if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) {
                    startTrack(playlist.getCurrentIndex());
                }
            }
        }

        // The system does not restart the service after it is killed; playback starts again only
        // with a new PLAY.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }

        // Unregisters the manager receiver and drops any wait before the player is released.
        clearPending();
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Called by a playlist manager's worker thread when it has loaded a playlist: a PLAY waiting
     * for that playlist now plays.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local. onDestroy empties the handler's queue after clearing instance,
        // so a runnable posted here does not run after teardown.
        final AudioService service = instance;

        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a load of the playlist being waited for counts; other loads, or a load
                    // that arrives after the wait was cleared, are ignored.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        int index = service.pendingIndex;
                        String title = service.pendingTitle;

                        // clearPending wipes the pending fields, so the index and title are copied
                        // out first.
                        service.clearPending();
                        service.playlist = loaded;
                        service.play(findTrack(loaded, index, title));
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager's worker thread when it has expanded a playlist, with the
     * playlist as it was before. The expanded one goes to its screen and is saved by the
     * manager, so a PLAY waiting for that playlist asks for the load again; the manager handles
     * it after the expansion and its save.
     */
    public static void onPlaylistExpanded(final Playlist before) {
        final AudioService service = instance;

        if (service != null && before != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Asks for the load again at most once per waiting PLAY.
                    if (before.id != null && before.id.equals(service.pendingPlaylistId) &&
                            !service.pendingReloaded) {
                        service.pendingReloaded = true;
                        service.requestPendingLoad();
                    }
                }
            });
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while a track from a server (not a bound-in file) is loaded.
     */
    public boolean isStreaming() {
        // Paused and Preparing count too, but not Stopped.
        return state != State.Stopped && currentItem != null && !currentItem.isAsset();
    }

    /**
     * True while a track is playing or paused.
     */
    public boolean hasActiveTrack() {
        return state == State.Playing || state == State.Paused;
    }

    /**
     * Title of the loaded track, or of the one waiting for its playlist, else the "no track"
     * text.
     */
    public String getTrackTitle() {
        if (currentItem != null) {
            return currentItem.title;
        }

        // While a PLAY waits for its playlist there is no currentItem, so the requested title is
        // shown instead.
        return (pendingTitle != null) ? pendingTitle : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Track length in milliseconds, -1 without an active track.
     */
    public int getDuration() {
        // Only Playing and Paused are asked, because the player is null or not yet prepared in the
        // other states.
        return hasActiveTrack() ? player.getDuration() : -1;
    }

    /**
     * Playing position in milliseconds, -1 without an active track.
     */
    public int getCurrentPosition() {
        return hasActiveTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (hasActiveTrack()) {
            player.seekTo(position);

            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            // The broadcast goes out at once, before the player finishes seeking.
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The field answers getRepeatMode while there is no playlist; setPlaylist does not copy it
        // onto a playlist set later.
        repeatMode = mode;

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Sets the playlist that PLAY, Previous, Next and the end of a track work on. A track already
     * loaded plays on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;

        if (playlist != null) {
            // Brings the new playlist up to the player's current state at once.
            playlist.playerState = state;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * PLAY: plays the track at TRACK_INDEX (the current one, else the first, without it), or the
     * one titled TITLE if that index holds another. With a PLAYLIST_ID other than the
     * playlist's, it first has PLAYLIST_LOAD_INTENT load that playlist.
     */
    private void onPlay(Intent intent) {
        // -1 means no index was given; findTrack then uses the current track, or the first.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // A new PLAY drops any earlier wait, even one for the same playlist.
        clearPending();

        // Only a PLAYLIST_ID that differs from the current playlist's id leads to a load; without
        // an id the current playlist is used.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(playlistId, index, title,
                    intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT),
                    intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
        } else {
            play(findTrack(playlist, index, title));
        }
    }

    private static int findTrack(Playlist playlist, int index, String title) {
        if (playlist == null) {
            return -1;
        }

        // e.g. a current index of -1, when none was chosen, becomes 0.
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }

        AudioItem item = playlist.getItem(index);

        // A title overrides a mismatched index: if index 3 holds "B" and TITLE is "A", found at 1,
        // track 1 plays; when no track matches the title, index 3 is kept.
        if (title != null && (item == null || !title.equals(item.title))) {
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    return i;
                }
            }
        }

        // play fails when the playlist has no item at this index.
        return index;
    }

    /**
     * Plays a track of the playlist; the loaded track resumes if paused, and plays on if playing
     * or preparing.
     */
    private void play(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;

        if (item == null) {
            fail(getString(R.string.error_no_playlist));
            return;
        }

        // Same index, same track and a live player: a paused track resumes, and Preparing or
        // Playing returns without restarting. A Stopped state falls through to a fresh start.
        if (player != null && index == playlist.getCurrentIndex() && item.isSameTrack(currentItem)) {
            if (state == State.Paused) {
                startPlayback();
            }

            if (state != State.Stopped) {
                return;
            }
        }

        startTrack(index);
    }

    /**
     * Loads a track of the playlist into a new player and prepares it; onPrepared starts it.
     */
    private void startTrack(int index) {
        // The old player is released first so two never play at once, and the index is set before
        // TRACK_CHANGED goes out, so receivers read the new track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);

        player = new MediaPlayer();
        // Playback goes on with the screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (currentItem.isAsset()) {
                // An asset is opened by descriptor, offset and length; the descriptor is closed
                // right after setDataSource, whether or not that call throws.
                AssetFileDescriptor afd = getAssets().openFd(currentItem.getAssetPath(playlist.folder));

                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }

            broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
            setState(State.Preparing);
            sendNowPlayingText(currentItem.title);
            // The service goes to the foreground before prepareAsync, so it runs as a foreground
            // service while a stream is still loading.
            startForeground(NOTIFICATION_ID, buildNotification());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(getString(R.string.audio_service_error_playing, currentItem.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek comes before start, so the track begins at the saved position; resetting to 0
        // makes later tracks start from their beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }

        startPlayback();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist's repeat mode decides: the same track again, the next one (round to the
        // first), or stop after the last
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
            // The repeat mode may name the same index again, and startTrack then plays it afresh
            // on a new player.
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.audio_service_error_playing,
                (currentItem != null) ? currentItem.title : ""));
        // true tells MediaPlayer the error is handled, so onCompletion is not called as well.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Resumes only what a short focus loss paused, and only if the user has not paused
            // since.
            if (autoResume && state == State.Paused) {
                startPlayback();
            }

            autoResume = false;
        } else if (state == State.Playing) {
            // Every kind of loss while playing pauses; a transient one, ducking included, marks
            // the track to resume.
            pause();
            // Only a short loss comes back by itself
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private void startPlayback() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // The player starts whatever requestAudioFocus returns.
        player.start();
        setState(State.Playing);
        // Rebuilt so the notification offers Pause, and the service is back in the foreground
        // after a pause.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);

            // Keep the notification, with its Play action, out of the foreground
            stopForeground(false);
            // Posted again so the notification shows the Paused state.
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private void stop() {
        // Stopping also ends any wait for a playlist.
        clearPending();
        releasePlayer();
        currentItem = null;
        audioManager.abandonAudioFocus(this);
        // true also removes the notification.
        stopForeground(true);

        // Broadcasts only on a real change, so repeated stops stay quiet.
        if (state != State.Stopped) {
            setState(State.Stopped);
            sendNowPlayingText("");
        }
    }

    private void fail(String message) {
        // Stops first, so receivers see Stopped before the error broadcast.
        stop();

        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            // reset before release returns the player to its idle state before its resources are
            // freed.
            player.reset();
            player.release();
            player = null;
        }
    }

    /**
     * Keeps a PLAY until the playlist manager behind loadIntent has loaded its playlist. The
     * manager's broadcasts, known by their prefix, tell when that load came to nothing.
     */
    private void waitForPlaylist(String playlistId, int index, String title, PendingIntent loadIntent,
                                 String managerPrefix) {
        // Without a load intent the playlist cannot be fetched, so the PLAY fails at once.
        if (loadIntent == null) {
            fail(getString(R.string.audio_service_error_playlist));
            return;
        }

        // The old track is dropped while waiting, and the state below becomes Preparing although
        // no player exists yet.
        releasePlayer();
        currentItem = null;
        stopForeground(true);

        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingTitle = title;
        pendingLoadIntent = loadIntent;
        pendingReloaded = false;

        if (managerPrefix != null) {
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // An error for another playlist id is ignored, while one without an id ends
                    // the wait.
                    String id = intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID);
                    // Tells the two actions the filter registers apart.
                    boolean notLoaded = intent.getAction().endsWith("PLAYLIST_NOT_LOADED");

                    // Not loaded: the screen expands the playlist and onPlaylistExpanded asks
                    // again, once; an error ends the wait
                    if ((notLoaded && pendingReloaded) ||
                            (!notLoaded && (id == null || id.equals(pendingPlaylistId)))) {
                        // A first not-loaded report is let through, since onPlaylistExpanded then
                        // asks for the load again.
                        fail(getString(R.string.audio_service_error_playlist));
                    }
                }
            };
            broadcastManager.registerReceiver(managerReceiver, filter);
        }

        setState(State.Preparing);
        sendNowPlayingText(title);
        requestPendingLoad();
    }

    private void requestPendingLoad() {
        try {
            // Fires the manager's load; the result comes back through onPlaylistLoaded.
            pendingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A PendingIntent that has been cancelled can no longer be sent, so the wait ends in
            // fail.
            fail(getString(R.string.audio_service_error_playlist));
        }
    }

    private void clearPending() {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }

        // pendingIndex and pendingReloaded are left as they are; waitForPlaylist sets both on the
        // next wait.
        pendingPlaylistId = null;
        pendingTitle = null;
        pendingLoadIntent = null;
    }

    private void setState(State newState) {
        state = newState;

        if (playlist != null) {
            // Keeps the playlist's own copy of the state in step with the service.
            playlist.playerState = newState;
        }

        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // Sent as an ordinal, the same form onStartCommand reads.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // Every category of an intent must be listed in a receiver's filter, so receivers must add
        // CATEGORY_DEFAULT, as waitForPlaylist does for its own filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * The playback notification: the track, Previous / Play or Pause / Next, and a tap that
     * opens the playlist's screen.
     */
    private Notification buildNotification() {
        // FLAG_IMMUTABLE exists only from Android M; earlier versions get no extra flag.
        int immutable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;
        // Preparing and Stopped count as playing, so the Pause action shows while a track loads.
        boolean playing = state != State.Paused;
        String text = (playlist != null && playlist.title != null) ?
                playlist.title : getString(R.string.app_name);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getTrackTitle())
                .setContentText(text)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.previous),
                        serviceIntent(ACTION_PREVIOUS, immutable))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.pause : R.string.play),
                        serviceIntent(playing ? ACTION_PAUSE : ACTION_PLAY, immutable))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.next),
                        serviceIntent(ACTION_NEXT, immutable));

        // A tap opens the playlist's owner screen, with fromNotification set; SINGLE_TOP reuses
        // that screen when it is already on top.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName);
            open.putExtra("fromNotification", true);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | immutable));
        }

        return builder.build();
    }

    private PendingIntent serviceIntent(String action, int immutable) {
        // Each action gets its own request code from its hash, and FLAG_UPDATE_CURRENT reuses the
        // PendingIntent already made for that action.
        return PendingIntent.getService(this, action.hashCode(),
                new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | immutable);
    }
}
