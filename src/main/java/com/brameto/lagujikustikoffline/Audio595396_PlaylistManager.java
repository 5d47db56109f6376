/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the result in a static current playlist that the static accessors share. Each step
 * writes a PlaylistStatus to a field and to shared preferences, so other components can poll
 * progress through getStatus and the is... helpers, even when no instance of this service is
 * running. Outcomes go out as local broadcasts that carry the filename, playlist id or status as
 * extras. Cancel requests skip the queue in onStartCommand and flag the running loader or
 * expander, so the worker can notice the flag and report a cancelled status.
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

public class Audio595396_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by callers of the static getter and setter. LOAD and EXPAND
     * replace it on success, EXPAND reads it as input, and SAVE writes it to a file.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
     * creates and uses these objects. savePlaylist also assigns playlistLoader, so during a save
     * it holds the saver rather than a loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set from the main thread by a cancel request. Once set, it stays set for the life of this
     * service instance, so later requests handled by the same instance also see it.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status. The static query methods read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String ACTION_PREFIX = "com.brameto.lagujikustikoffline.Audio595396.PlaylistManager.";

    private static final String PREF_NAME = "com.brameto.lagujikustikoffline.Audio595396.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String EXTRA_PREFIX = "com.brameto.lagujikustikoffline.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Reads the persisted status, so it works without a service instance, and returns UNKNOWN when
     * nothing has been stored yet. A stored string that is not a PlaylistStatus constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus _status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_KEY_STATUS)) {
            _status = PlaylistStatus.valueOf(pref.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return _status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading, and isSavingOrExpanding below counts it as saving too, because an
     * expand may end with a save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus _status = getStatus(context);

        return (_status == PlaylistStatus.LOADING || _status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus _status = getStatus(context);

        return (_status == PlaylistStatus.SAVING || _status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        Audio595396_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a saved copy of any age is
     * accepted. Without this extra, LOAD would default to one day.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio595396_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Audio595396_PlaylistManager() {
        super("Audio595396_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs queued intents one by one on its worker thread, so a cancel sent
        // through the queue would only run after the work it is meant to stop. Handling it here on
        // the main thread lets it reach the running loader or expander right away. The cancel
        // intent is still passed to super and queued, and onHandleIntent then ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.cancelReason = Playlist.PlaylistLoader.LoadCancelReason.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While a save runs, playlistLoader holds the saver created in savePlaylist, so it is left
        // alone and the save can finish.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.cancelReason = Playlist.PlaylistLoader.LoadCancelReason.CANCELLED;
        }

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist _loadedPlaylist = null;

                // Persisted first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                boolean success = true;

                if (filename != null && !"".equals(filename)) {
                    _loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                }
                else {
                    success = false;
                }

                // Outcomes are checked in this order: bad filename, then cancellation, then no
                // playlist, then success. A null result that was not cancelled covers the STALE,
                // NOT_FOUND and ERROR_LOADING statuses set in loadPlaylist, and also a failed
                // load, which leaves the status at LOADING. That status goes out with the
                // NOT_LOADED broadcast.
                if (!success) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (_loadedPlaylist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
                else {
                    if (_loadedPlaylist != null) {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The shared playlist changes only on success, so a failed load keeps
                        // whatever playlist was current before.
                        currentPlaylist = _loadedPlaylist;
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        loadIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

                        broadcastManager.sendBroadcast(loadIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist _expandedPlaylist = null;

                PlaylistStatus expandErrorStatus = PlaylistStatus.ERROR_EXPANDING;

                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so the whole expand works on one playlist, even if
                // setCurrentPlaylist is called meanwhile.
                Playlist _currentPlaylist = Audio595396_PlaylistManager.currentPlaylist;

                if (_currentPlaylist == null) {
                    setStatus(expandErrorStatus);
                    broadcastError(null, null);
                } else {
                    Resources res = null;

                    final String _playlistId = _currentPlaylist.id;

                    // Each array resource id defaults to 0 when its extra is absent. The four
                    // arrays are passed to expand in this same order.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // True unless the filename is the empty string or the flag is false. A missing
                    // filename still gives true here, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, _currentPlaylist.id);
                    } else {
                        if (_currentPlaylist != null) {
                            res = getResources();
                            if (res != null) {
                                playlistExpander = new Playlist.PlaylistExpander(_currentPlaylist.id, _currentPlaylist.type);

                                if (playlistExpander != null) {
                                    final String[] filenamesToLoad = (res != null) ? res.getStringArray(filesResId) : null;
                                    final String[] titles = (res != null) ? res.getStringArray(titlesResId) : null;
                                    final String[] descriptions = (res != null) ? res.getStringArray(descriptionsResId) : null;
                                    final String[] trackTypes = (res != null) ? res.getStringArray(trackTypesResId) : null;

                                    // The header fields are copied from the current playlist, so
                                    // only the track list comes from the resource arrays.
                                    playlistExpander.title = _currentPlaylist.title;
                                    playlistExpander.author = _currentPlaylist.author;
                                    playlistExpander.description = _currentPlaylist.description;

                                    playlistExpander.artwork = _currentPlaylist.artwork;

                                    _expandedPlaylist = playlistExpander.expand(filenamesToLoad, titles, descriptions, trackTypes).build();

                                }
                            }
                        }
                    }

                    // Cancellation takes priority over every other outcome. When the flag is set
                    // and nothing was built, the second branch is skipped, because the
                    // cancellation was already broadcast above.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, _playlistId);
                    } else if (_expandedPlaylist == null && !cancelled) {
                        setStatus(expandErrorStatus);
                        broadcastError(null, _playlistId);
                    } else if (_expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the playlist as it was before expanding. The
                        // shared playlist is replaced with the expanded one just after.
                        AudioService.onPlaylistExpanded(_currentPlaylist);

                        if (_expandedPlaylist != null) {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = _expandedPlaylist;
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

                            broadcastManager.sendBroadcast(expandIntent);
                        }

                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(_expandedPlaylist, filenameToSave);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here so the persisted status reads SAVING even when savePlaylist rejects its
                // input at once.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Callers must set the status before broadcasting, because broadcastError and the NOT_LOADED
     * broadcast read the status field for EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus _status) {
        status = _status;
        putStatus(PREF_KEY_STATUS, _status);
    }

    private void putStatus(String key, PlaylistStatus _status) {
        SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, _status.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent saveIntent = new Intent();
        saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);

        saveIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(saveIntent);
    }

    /**
     * A null filename or playlist id leaves that extra out, so receivers must check whether it is
     * present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    private Playlist loadPlaylist(final String filename, long maxAgeInMillisecs) {
        Playlist _loadedPlaylist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                long start = System.currentTimeMillis();

                // A cancel or failure inside load is reported through the flags below, not through
                // an exception. A cancel flagged in onStartCommand reaches this loader through the
                // volatile field.
                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // nothing was loaded
                } else {
                    // The age is the time from the loader's timestamp to the start of this load.
                    // Example: a start of 10,000 and a timestamp of 4,000 give an age of 6,000,
                    // which is accepted with a max age of 6,000 or more and STALE with 5,000. A
                    // timestamp later than the start gives a negative age, which is STALE unless
                    // the max age is 0 or less.
                    final long loadAge = start - playlistLoader.timestamp;

                    if (maxAgeInMillisecs <= 0 || (loadAge >= 0 && loadAge <= maxAgeInMillisecs)) {
                        _loadedPlaylist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only about a fresh playlist. A stale one is never
                        // fetched, and the method returns null.
                        AudioService.onPlaylistLoaded(_loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets NOT_FOUND rather than an error status. Both cases end in the
                // NOT_LOADED broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return _loadedPlaylist;
    }

    /**
     * Writes the playlist through a loader built around it. A null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying the
     * filename. Success ends in SAVED and a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;

        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            try {
                setStatus(PlaylistStatus.SAVING);

                // Stored in the shared field so that onDestroy sees SAVING and leaves this save
                // running.
                playlistLoader = new Playlist.PlaylistLoader(playlist);

                if (playlistLoader == null) {
                    return;
                } else {
                    playlistLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                }
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }
}
