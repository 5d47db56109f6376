/*
 * Runs playlist loading, saving and expanding one request at a time on an IntentService worker
 * thread, while a cancel request is handled on the main thread as soon as it arrives. Each step
 * writes a PlaylistStatus both to a volatile field and to private SharedPreferences, so other
 * components can poll it through the static getStatus helpers. Results go out as local broadcasts
 * that carry the filename, the playlist id or the status name. The loaded or expanded playlist is
 * kept in a static field that SAVE and EXPAND read, so those requests only have something to work
 * on after a successful LOAD or a call to setCurrentPlaylist.
 */
package com.brameto.lagujikustikoffline;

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

public class Audioplayer_1594184454_e2e474770d_PlaylistManager extends IntentService {
    /**
     * Also names the SharedPreferences file that holds the status; getActionPrefix returns it with
     * a trailing dot.
     */
    private static final String ACTION_PREFIX = "com.brameto.lagujikustikoffline.Audioplayer_1594184454_e2e474770d.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.brameto.lagujikustikoffline.PlaylistManager";
    /**
     * Key under which saveStatus writes the enum name and getStatus reads it back.
     */
    private static final String STATUS_KEY = "STATUS";

    // Actions this IntentService can perform
    static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    // Broadcasts sent from IntentService
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    // Intent extras
    static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service instance, which IntentService stops once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are written on the worker thread and read in onStartCommand and
     * onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request, and nothing in this class clears it, so it holds for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist whatever its age; a LOAD intent
     * without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1594184454_e2e474770d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when it loaded and is fresh enough; on every other outcome it
     * returns null and leaves the reason in status for onHandleIntent to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled or failed without throwing, no status is set here
                // and status stays LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistAgeMS = now - loader.timestamp;
                    // Example: with maxAgeMS of one day, a timestamp 10 hours old gives FRESH,
                    // while a 30-hour-old one gives STALE and a null result. A timestamp in the
                    // future gives a negative age, which is STALE unless maxAgeMS is 0 or less.
                    if (maxAgeMS <= 0 || (playlistAgeMS >= 0 && playlistAgeMS <= maxAgeMS)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file gives NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename each give ERROR_SAVING; the
        // filename is still passed to the broadcast, which leaves the extra out when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps the playlist, so onDestroy sees this
            // loader; it leaves the loader unflagged while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    /**
     * The field is set before the preferences are written, and sendErrorBroadcast reads the field,
     * so callers must set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Returns UNKNOWN when no status has ever been written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY)) {
            // valueOf needs an exact enum name, which saveStatus always writes.
            status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Lets other components read the playlist that SAVE and EXPAND act on, or replace it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audioplayer_1594184454_e2e474770d_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1594184454_e2e474770d_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtain the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancellation
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelReason = Playlist.PlaylistLoader.LoadCancelReason.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent is still passed to super and queued, and onHandleIntent does
            // nothing with it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not flagged, so a save in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.cancelReason = Playlist.PlaylistLoader.LoadCancelReason.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist importedPlaylist;

        // A null intent is ignored.
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before the filename is checked, so ERROR_LOADING replaces it
            // right away when the name is missing.
            setStatus(PlaylistStatus.LOADING);
            String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                // No filename provided
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            importedPlaylist = loadPlaylist(filename, maxAgeMS);
            // The expander checked here may be left from an earlier EXPAND handled by this same
            // instance.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
            } else if (importedPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced only on success; the other paths keep the
                // previous one.
                currentPlaylist = importedPlaylist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, importedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
                // failed without throwing.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again and turns a null current playlist into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // A local copy, so a concurrent setCurrentPlaylist cannot change the playlist partway
            // through.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            String playlistId = playlist.id;

            // Each resource id defaults to 0 when its extra is absent.
            int filesArrayResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesArrayResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsArrayResourceId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesArrayResourceId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // Saving only follows when the flag is set and the filename is not the empty string.
            if (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                saveAfterExpanding = true;
            }
            importedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlist.id);
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander keeps the original id and title; author, description and
                    // artwork are copied onto it before the tracks are added from the four
                    // parallel arrays.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesArrayResourceId);
                        String[] titles =
                                resources.getStringArray(titlesArrayResourceId);
                        String[] descriptions =
                                resources.getStringArray(descriptionsArrayResourceId);
                        String[] trackTypes =
                                resources.getStringArray(trackTypesArrayResourceId);
                        // Fill-in extra fields
                        expander.author = playlist.author;
                        expander.description = playlist.description;
                        expander.artwork = playlist.artwork;

                        importedPlaylist = expander.addTracks(files, titles, descriptions,
                                trackTypes).build();
                    }
                }
            }
            // Covers a cancel that arrives while the tracks are being built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            } else if (importedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the playlist as it was before expanding; the expanded one
                // replaces currentPlaylist just below.
                AudioService.onPlaylistExpanded(playlist);

                // Send broadcast that a new playlist has been expanded
                if (importedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = importedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, importedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save runs after the EXPANDED broadcast, so status moves on from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(importedPlaylist, filename);
                }
            } else if (!cancelled) {
                // Reached only when nothing was built and no cancel was set; the cancel path above
                // has already sent its own broadcast.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            }
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a poll of getStatus made after a broadcast sees
                // the status set before it.
                editor.commit();
            }
        }
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The filename and playlist id extras are optional, so receivers must check that they are
     * present; the status extra always reflects the last setStatus call.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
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
