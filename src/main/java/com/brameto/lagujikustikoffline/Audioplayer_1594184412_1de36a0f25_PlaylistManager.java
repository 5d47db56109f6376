/*
 * Runs playlist loading, expansion and saving one request at a time on a background worker thread,
 * reports each outcome as an in-process local broadcast, and records the latest status in shared
 * preferences. Cancel requests are caught in onStartCommand on the main thread, which sets flags
 * that the worker checks. Every other intent goes to onHandleIntent, which dispatches by action to
 * loadPlaylist, the inline expansion code or savePlaylist. Each step calls setStatus before it
 * broadcasts, so receivers and readStatus see the same status. The static currentPlaylist is
 * shared by all instances: the load and expand broadcasts write it, and expansion and saving read
 * it, so expanding needs an earlier load or setCurrentPlaylist.
 */
package com.brameto.lagujikustikoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Instances are created by the system from the intents that createLoadIntent builds; the static
 * helpers below let other components query status and the shared playlist without binding to the
 * service.
 */
public class Audioplayer_1594184412_1de36a0f25_PlaylistManager extends IntentService {
    
    
    private static final String EXTRA_FILENAME =
            "com.brameto.lagujikustikoffline.PlaylistManager.extra.FILENAME";
    
    private static final String EXTRA_PLAYLIST_ID =
            "com.brameto.lagujikustikoffline.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.brameto.lagujikustikoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.brameto.lagujikustikoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private static final String EXTRA_STATUS =
            "com.brameto.lagujikustikoffline.PlaylistManager.extra.STATUS";
    
    /**
     * These four extras carry resource ids of string arrays, which expansion reads in parallel as
     * files, titles, descriptions and track types.
     */
    private static final String EXTRA_FILES_RES_ID = 
            "com.brameto.lagujikustikoffline.PlaylistManager.extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID = 
            "com.brameto.lagujikustikoffline.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.brameto.lagujikustikoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = 
            "com.brameto.lagujikustikoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * The first three actions are handled on the worker thread; CANCEL is acted on in
     * onStartCommand instead.
     */
    private static final String ACTION_LOAD =
            "com.brameto.lagujikustikoffline.Audioplayer_1594184412_1de36a0f25.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND =
            "com.brameto.lagujikustikoffline.Audioplayer_1594184412_1de36a0f25.PlaylistManager.action.EXPAND";
    
    private static final String ACTION_SAVE =
            "com.brameto.lagujikustikoffline.Audioplayer_1594184412_1de36a0f25.PlaylistManager.action.SAVE";
    
    private static final String ACTION_CANCEL =
            "com.brameto.lagujikustikoffline.Audioplayer_1594184412_1de36a0f25.PlaylistManager.action.CANCEL";
    
    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.brameto.lagujikustikoffline.Audioplayer_1594184412_1de36a0f25.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.brameto.lagujikustikoffline.Audioplayer_1594184412_1de36a0f25.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.brameto.lagujikustikoffline.Audioplayer_1594184412_1de36a0f25.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR =
            "com.brameto.lagujikustikoffline.Audioplayer_1594184412_1de36a0f25.PlaylistManager.broadcast.ERROR";
    
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.brameto.lagujikustikoffline.Audioplayer_1594184412_1de36a0f25.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Preferences file in which setStatus stores the status name under KEY_STATUS for readStatus.
     */
    private static final String PREFS_NAME =
            "com.brameto.lagujikustikoffline.Audioplayer_1594184412_1de36a0f25.PlaylistManager";
    
    private static final String KEY_STATUS = "STATUS";
    
    
    /**
     * Assigned in onCreate; every broadcast helper depends on it, so none may run before onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because onStartCommand and onDestroy touch it on the main thread while
     * onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set only by a cancel intent and never reset, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives a single service instance; callers read it through getCurrentPlaylist
     * once a loaded or expanded broadcast arrives.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Status of the latest operation the PlaylistManager has performed or is being performed on a
     * playlist.
     * 
     * <p>
     * The status is also stored in the shared preferences, so it can be read with
     * {@link #readStatus(ContextWrapper)}.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    
    
    
    /**
     * The name passed to super names the worker thread that runs onHandleIntent.
     */
    public Audioplayer_1594184412_1de36a0f25_PlaylistManager() {
        super("Audioplayer_1594184412_1de36a0f25_PlaylistManager");
    }

    
    

    /**
     * Returns a playlist only when the load succeeds and passes the age check; it returns null for
     * cancelled, failed, stale, missing or unreadable files. Example: with maxAgeMillisecs at
     * DAY_IN_MILLIS (86,400,000) and a file stamped 25 hours ago, duration is 90,000,000, so the
     * status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {        
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) { 
            try {
                // Taken before loading, so the time the load itself takes does not count toward
                // the file's age.
                long timeNow = System.currentTimeMillis();
                // A missing file surfaces as FileNotFoundException and is reported as NOT_FOUND
                // rather than as a general IO error.
                loader.load(this, filename);
                
                /*
                 * Loading was cancelled or did not succeed.
                 */
                if (loader.isCancelled() || loader.isFailed()) {
                    // The status is left at LOADING here; onHandleIntent then reports the
                    // cancellation or a not-loaded broadcast.
                    return null;
                }
                
                /*
                 * Age of the saved playlist file.
                 */
                long duration = timeNow - loader.timestamp;
                
                /*
                 * A negative age is treated as stale; a non-positive maximum age disables the check.
                 */
                if (maxAgeMillisecs > 0 && (duration < 0 || duration > maxAgeMillisecs)) { 
                    /*
                     * Playlist is out-of-date.
                     */
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } // end else
            } catch (FileNotFoundException e) {
                /*
                 * There's no such saved playlist.
                 */
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } // end if
        
        return playlist;
    }
    
    
    /**
     * Rejects a null playlist or an empty filename up front, then saves through a loader that
     * wraps the playlist. Success ends in SAVED plus a saved broadcast; any IOException ends in
     * ERROR_SAVING plus an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        
        if (playlist == null) {
            error = true;
        } else if (filename == null || "".equals(filename)) {   // null or ""
            error = true;
        }
        
        /*
         * Error in parameters - nothing to do.
         */
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null here, in which case broadcastError leaves it out.
            broadcastError(filename, null);
            return;
        }
        
        
        setStatus(PlaylistStatus.SAVING);
        
        error = false;  // reset
        
        // Replacing the shared loader means onDestroy sees this save loader, but it leaves it
        // alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        } // end if
        
        /*
         * Something has failed and we really don't know what state the playlist is in.
         */
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    
    /**
     * The status is stored as its enum name, which readStatus turns back with valueOf; commit
     * writes synchronously, so a reader in another component sees the value as soon as this
     * returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        
        if (prefs == null) {
            return;
        }
        
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        
        editor.putString(key, status.name());
        editor.commit();
    }
    
    
    /**
     * Keeps the field and the stored copy in step; broadcastError and broadcastPlaylistNotLoaded
     * send the field's value, so callers set the status first.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }

    
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Assigned before sending, so a receiver that calls getCurrentPlaylist gets this playlist;
        // the intent carries only its id, so playlist must be non-null.
        currentPlaylist = playlist;
        
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    
    private void broadcastPlaylistSaved(String filename) {            
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    
    private void broadcastError(String filename, String playlistId) {            
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Reports whatever status was set last, so the caller's preceding setStatus decides what
        // the receiver sees as the reason.
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }
    
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Replaces the shared playlist with the expanded one; later saves and expansions use it.
        currentPlaylist = playlist;
        
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Carries the status so receivers can tell STALE, NOT_FOUND or ERROR_LOADING apart from a
        // plain failed or cancelled load, which leaves LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    
    public static String getActionPrefix() {
        // Every action and broadcast string here starts with this prefix; adding "action.LOAD" to
        // it gives ACTION_LOAD.
        return "com.brameto.lagujikustikoffline.Audioplayer_1594184412_1de36a0f25.PlaylistManager.";
    }
    
    
    /**
     * Create an intent that loads a saved playlist from a file in a background thread,
     * without any limit on the age of the saved file.
     * 
     * <p>
     * The caller can use {@link #readStatus(ContextWrapper)}
     * to check on the status of the PlaylistManager.
     * 
     * @see IntentService
     * 
     * @param context the context invoking this method
     * @param filename name of the file the playlist may have been saved to
     * @return Intent that starts this service
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1594184412_1de36a0f25_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist, which only tests age when the limit is
        // positive; without this extra, onHandleIntent would use one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    
    /**
    @see com.brameto.lagujikustikoffline.PlaylistStatus#LOADING
    */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Gives UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException
        // if the stored string is not a constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status =
                PlaylistStatus
                    .valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    
    /**
    @see com.brameto.lagujikustikoffline.PlaylistStatus#EXPANDING
    */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    
    /**
    @see com.brameto.lagujikustikoffline.PlaylistStatus#LOADING
    @see com.brameto.lagujikustikoffline.PlaylistStatus#EXPANDING
    */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context); 
        
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    
    /**
    @see com.brameto.lagujikustikoffline.PlaylistStatus#SAVING
    @see com.brameto.lagujikustikoffline.PlaylistStatus#EXPANDING
    */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    
    /**
     * Get the last Playlist object that was loaded/expanded by the PlaylistManager.
     * 
     * @return the last Playlist object that was found/loaded, if any; null, otherwise 
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    
    /**
     * Lets a caller supply the playlist that ACTION_EXPAND and ACTION_SAVE will work on without
     * loading one first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Runs on the main thread, possibly while the worker is busy; a running or pending save is
        // not marked cancelled, so a file write is not cut short.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            loader.cancelReason = Playlist.PlaylistLoader.LoadCancelReason.CANCELLED;
        }
        
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    
    /**
     * This method is invoked on the worker thread with a request to process.
     * 
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers queued intents here one at a time, in the order they were
        // started.
        if (intent == null) {
            return;
        }
        
        final String action = intent.getAction();
        
        if (ACTION_LOAD.equals(action)) {
            
            // Set first, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            
            String filename = intent.getStringExtra(EXTRA_FILENAME);
                
            
            // When the extra is absent the limit is one day; createLoadIntent always sends 0 to
            // disable it.
            long maxReadAgeMillisecs =
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxReadAgeMillisecs);    
                
                // Checked before the null test because a cancelled load also returns null; a
                // cancelled expander from an earlier request also counts.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // The status set inside loadPlaylist tells receivers which of stale, missing,
                    // unreadable or failed applies.
                    broadcastPlaylistNotLoaded(filename);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                }
            } else {
                // A null or empty filename cannot be loaded and is reported as ERROR_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            
        } else if (ACTION_EXPAND.equals(action)) {
            Playlist playlist = null;
            
            
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist in the
            // middle of expansion.
            Playlist existingPlaylist = currentPlaylist;
            
            String playlistId = null;
            
            if (existingPlaylist != null) {
                playlistId = existingPlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            
            
            // All four ids must be supplied; the default 0 is not a valid resource id, and
            // getStringArray throws Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            
            boolean doSave = false;
            
            // A null filename passes this test, because "".equals(null) is false; with the save
            // extra true, savePlaylist then rejects it and sets ERROR_SAVING.
            doSave = !"".equals(filename);
            if (doSave) {  // is not ""
                doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            
            // A cancel that arrived before this request started skips expansion, leaving playlist
            // null.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, existingPlaylist.id);
            } else if (existingPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander starts from the existing id and title; description, author and
                    // artwork are copied in below before expand runs.
                    expander = new Playlist.PlaylistExpander(existingPlaylist.id,
                            existingPlaylist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        
                        String[] titles = resources.getStringArray(titlesResId);
                        
                        String[] descriptions = resources.getStringArray(
                                descriptionsResId);
                        
                        
                        String[] trackTypes =
                            resources.getStringArray(trackTypesResId);
                        
                        
                        expander.description = existingPlaylist.description;
                        expander.author = existingPlaylist.author;
                        expander.artwork = existingPlaylist.artwork;
                        // build returns a new Playlist; existingPlaylist is not replaced here.
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            
            
            // Cancellation takes precedence even if expansion produced a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                
                // AudioService receives the snapshot taken before expansion, while the broadcast
                // and currentPlaylist get the expanded playlist.
                AudioService.onPlaylistExpanded(existingPlaylist);
                
                if (playlist != null) {
                    broadcastPlaylistExpanded(playlist);
                }
                
                // Saving runs after the expanded broadcast, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (doSave) {
                    savePlaylist(playlist, filename);
                }
            } else if (!cancelled) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            
        } else if (ACTION_SAVE.equals(action)) {
            // Set before savePlaylist validates its inputs, so onDestroy already sees SAVING and
            // does not cancel the loader.
            setStatus(PlaylistStatus.SAVING);
            
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            
            // Saves the shared playlist; if none is set, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // nothing here - in onStartCommand
        }
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelReason = Playlist.PlaylistLoader.LoadCancelReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                
                // Asks the system to stop the service, which leads to onDestroy and its
                // cancellation of any pending loader or expander.
                stopSelf();
            }
        } // end if
        
        // The superclass queues every intent for onHandleIntent, including CANCEL, which does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    
} // end class PlaylistManager
