/*
 * Shows the playlist as a list of titles and, when one is tapped, looks up that track's tags and
 * shows them in an info dialog. onCreate restores the last shown info from preferences, registers
 * a local receiver and asks the playlist manager service to load the playlist file. A not-loaded
 * answer triggers expandPlaylist, and a loaded or expanded one redraws the list. A tap shows
 * progress dialog 3 and runs a TrackLookup whose listener calls showTrackInfoDialog, which leads
 * to an error toast or to filling the shared info fields, saving them and showing dialog 2.
 */
package com.brameto.lagujikustikoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the playlist its playlist manager provides (loaded from its file, or expanded from the
 * bound-in track arrays and saved) and shows the track info of the item tapped: progress dialog 3
 * while TrackLookup runs, then info dialog 2, or a toast when the lookup fails.
 */
public class Audioplayer_1594184454_e2e474770d extends Activity
        implements AdapterView.OnItemClickListener {
    /**
     * Id the playlist is built under in expandPlaylist; PLAYLIST_FILE is both the file onCreate
     * asks to load and the file an expansion is saved to.
     */
    private static final String PLAYLIST_ID = "Audioplayer_1594184454_e2e474770d/playlist_0";
    private static final String PLAYLIST_FILE = "Audioplayer_1594184454_e2e474770d_playlist.json";
    /**
     * The expand intent's extras are named by this prefix plus a suffix, such as EXTRA_PREFIX +
     * "FILES_RES_ID".
     */
    private static final String EXTRA_PREFIX = "com.brameto.lagujikustikoffline.PlaylistManager.extra.";
    /**
     * Built from the manager's action prefix; onCreate adds it to the receiver's filter alongside
     * the loaded and not-loaded actions.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            Audioplayer_1594184454_e2e474770d_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /** Preferences file savePlayerState writes and onCreate reads back */
    private static final String STATE_PREFS = "Audioplayer_1594184454_e2e474770d";

    /** Track info fields, shown by dialog 2 */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /** True once the fields hold the info of a track */
    boolean trackInfoAvailable;
    /** Message of the last failed lookup, for the codes that keep it */
    String lastTrackInfoError;

    private Playlist playlist;
    private ListView listView;
    /** Dialog 2's view, filled by updateTrackInfoDisplay */
    private View trackInfoView;
    /** The lookup dialog 3 is waiting for */
    private TrackLookup trackLookup;

    /**
     * Only the not-loaded action leads to an expansion; every other action the filter lets through
     * re-reads the manager's current playlist and redraws the list.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1594184454_e2e474770d_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED
                    .equals(intent.getAction())) {
                expandPlaylist();
            } else {
                // Loaded or expanded
                playlist = Audioplayer_1594184454_e2e474770d_PlaylistManager.getCurrentPlaylist();
                updateList();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listView = new ListView(this);
        listView.setOnItemClickListener(this);
        setContentView(listView);

        // On a first start every string here is null and trackInfoAvailable is false.
        SharedPreferences state = getSharedPreferences(STATE_PREFS, MODE_PRIVATE);
        infoTitle = state.getString("InfoTitle", null);
        infoArtist = state.getString("InfoArtist", null);
        infoAlbum = state.getString("InfoAlbum", null);
        infoGenre = state.getString("InfoGenre", null);
        infoComment = state.getString("InfoComment", null);
        infoDescription = state.getString("InfoDescription", null);
        trackInfoAvailable = state.getBoolean("TrackInfoAvailable", false);
        lastTrackInfoError = state.getString("LastTrackInfoError", null);

        IntentFilter filter = new IntentFilter(
                Audioplayer_1594184454_e2e474770d_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1594184454_e2e474770d_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
        // An intent with no categories still matches this filter; the added category also lets
        // intents that carry CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request is sent, so the answer broadcast cannot arrive before
        // the receiver exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
        startService(Audioplayer_1594184454_e2e474770d_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; a lookup still running is cancelled so it no
        // longer has a live screen to report to.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (trackLookup != null) {
            trackLookup.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Asks the manager to build the playlist from the bound-in track arrays, under this screen's
     * id and title, and to save it so the next start loads it.
     */
    private void expandPlaylist() {
        // The builder's playlist becomes the manager's current one before the expand request is
        // sent.
        Audioplayer_1594184454_e2e474770d_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander(PLAYLIST_ID,
                        getString(R.string.Audioplayer_1594184454_e2e474770d_activity_title)).build());

        // The extras carry array resource ids, not their contents: files, titles, descriptions and
        // track types, plus the file name to save to.
        Intent intent = new Intent(Audioplayer_1594184454_e2e474770d_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1594184454_e2e474770d_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio595396_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio595396_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio595396_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio595396_track_types);
        intent.putExtra(Audioplayer_1594184454_e2e474770d_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void updateList() {
        List<String> titles = new ArrayList<String>();
        // A null playlist yields an empty list; the condition is checked on every pass.
        for (int i = 0; playlist != null && i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        // A fresh adapter each time; list positions equal playlist indices, which onItemClick
        // relies on.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items exist in the list only when updateList ran with a non-null playlist, so playlist
        // is set whenever a tap arrives.
        AudioItem item = playlist.getItem(position);

        if (item != null) {
            // Shown before the lookup starts; each result path removes it, and cancelling it
            // cancels the lookup.
            showDialog(3);
            // The reference lets onDestroy and dialog 3's cancel listener stop the lookup; a
            // second tap replaces it.
            trackLookup = new TrackLookup(this, playlist.folder, new TrackResultListener(this, item));
            trackLookup.execute(item);
        }
    }

    /**
     * Takes a lookup result on to the info dialog: with the tags found, with the item alone when
     * it has none, or to the error toast when the lookup failed.
     */
    void showTrackInfoDialog(AudioItem item, TrackLookupResult result) {
        // Cleared first, so a later cancel of dialog 3 or onDestroy does not act on a finished
        // lookup.
        trackLookup = null;

        // The failed and no-tags paths are posted through runOnUiThread, while found tags are
        // handled on the calling thread by TrackInfoCallback.
        if (result.failed) {
            runOnUiThread(new TrackInfoErrorRunnable(this));
        } else if (result.trackInfo == null) {
            runOnUiThread(new ShowTrackInfoRunnable(this, item));
        } else {
            new TrackInfoCallback(this, item).onTrackInfo(result.trackInfo);
        }
    }

    /**
     * Clears every info field, including trackInfoAvailable and lastTrackInfoError; both display
     * paths call it before refilling, so nothing from an earlier track remains.
     */
    void resetLastTrackInfoFields() {
        infoTitle = null;
        infoArtist = null;
        infoAlbum = null;
        infoGenre = null;
        infoComment = null;
        infoDescription = null;
        trackInfoAvailable = false;
        lastTrackInfoError = null;
    }

    /**
     * Puts the track info fields into dialog 2's view, once it exists.
     */
    void updateTrackInfoDisplay() {
        // Before dialog 2 is first created trackInfoView is null and nothing happens;
        // onCreateDialog calls this again right after inflating.
        if (trackInfoView != null) {
            showInfo(R.id.info_title, 0, infoTitle);
            showInfo(R.id.info_artist, R.string.audioplayer_1594184454_info_artist, infoArtist);
            showInfo(R.id.info_album, R.string.audioplayer_1594184454_info_album, infoAlbum);
            showInfo(R.id.info_genre, R.string.audioplayer_1594184454_info_genre, infoGenre);
            showInfo(R.id.info_description, 0, infoDescription);
        }
    }

    /**
     * Shows the text in the view, put into the format string unless formatId is 0; hides the view
     * when the text is empty.
     */
    private void showInfo(int viewId, int formatId, String text) {
        TextView textView = (TextView) trackInfoView.findViewById(viewId);
        // Null and empty both hide the view; for example, an artist of "" from
        // ShowTrackInfoRunnable gives GONE.
        boolean shown = text != null && text.length() > 0;

        // The format is applied only to shown text and only for a non-zero formatId, so an artist
        // of "X" becomes getString(artist format, "X"), while a hidden view gets the raw null or
        // empty text.
        textView.setText(shown && formatId != 0 ? getString(formatId, text) : text);
        textView.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps the track info fields, so a new instance of the screen starts with them.
     */
    void savePlayerState() {
        // Keys match those read in onCreate; putting a null string removes the key, so it reads
        // back as null. apply() writes in the background.
        getSharedPreferences(STATE_PREFS, MODE_PRIVATE).edit()
                .putString("InfoTitle", infoTitle)
                .putString("InfoArtist", infoArtist)
                .putString("InfoAlbum", infoAlbum)
                .putString("InfoGenre", infoGenre)
                .putString("InfoComment", infoComment)
                .putString("InfoDescription", infoDescription)
                .putBoolean("TrackInfoAvailable", trackInfoAvailable)
                .putString("LastTrackInfoError", lastTrackInfoError)
                .apply();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // A dialog is created once per id until it is removed; dialog 2 is never removed
                // here, so later showDialog(2) calls reuse this view, which callers refresh
                // through updateTrackInfoDisplay first.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audioplayer_1594184454_track_info, null);
                // Fills the new view from the fields, which may still be the values restored in
                // onCreate.
                updateTrackInfoDisplay();
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();

            // Dialog 3 is removed after every use, so each showDialog(3) builds a fresh progress
            // dialog with its own listener.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog stops and drops the lookup, and removeDialog lets
                        // the next tap create dialog 3 anew.
                        if (trackLookup != null) {
                            trackLookup.cancel(true);
                            trackLookup = null;
                        }
                        removeDialog(3);
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Callback for the track lookup of one AudioItem. A result opens the track info dialog for that
     * item.
     */
    static final class TrackResultListener implements TrackLookup.Callback {
        final Audioplayer_1594184454_e2e474770d outer;
        final AudioItem item;

        TrackResultListener(Audioplayer_1594184454_e2e474770d activity, AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public void onResult(TrackLookupResult result) {
            // Failed and successful lookups both arrive here as a result; onError only records a
            // message.
            outer.showTrackInfoDialog(item, result); 
        }

        @Override
        public void onError(String message, int errorCode) {
            // Only ERROR_READ and ERROR_OPEN keep the message. Any other code is dropped.
            if (errorCode == TrackLookup.ERROR_READ || errorCode == TrackLookup.ERROR_OPEN) {
                // Kept only in memory: both display paths reset it to null before calling
                // savePlayerState.
                outer.lastTrackInfoError = message;
            }
        }
    }

    /**
     * Fills the track info fields for one item and shows dialog 2. With a null trackInfo, artist,
     * album and genre are empty.
     */
    static final class TrackInfoCallback implements TrackInfoReceiver {
        final Audioplayer_1594184454_e2e474770d outer;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_1594184454_e2e474770d activity, AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
            outer.removeDialog(3);
            // The reset also clears lastTrackInfoError.
            outer.resetLastTrackInfoFields();

            outer.infoTitle = item.title;

            if (trackInfo != null) {
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                outer.infoGenre = trackInfo.genre;
            } else {
                // Empty strings rather than null; showInfo hides these views either way.
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }

            // Always emptied; updateTrackInfoDisplay has no view for the comment.
            outer.infoComment = "";
            outer.infoDescription = item.description;

            outer.updateTrackInfoDisplay();

            // Set only after the fields and display are updated. savePlayerState then runs with the
            // new values.
            outer.trackInfoAvailable = true;

            // Saved before dialog 2 is shown, so the next instance of the screen starts with this
            // track's info.
            outer.savePlayerState();
            outer.showDialog(2);
        }

    }

    /**
     * Shows track info from the item alone. Title and description come from the item; the other fields
     * are empty.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Audioplayer_1594184454_e2e474770d outer;
        final AudioItem item;

        ShowTrackInfoRunnable(Audioplayer_1594184454_e2e474770d activity, AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        public void run() {
            // Same steps as TrackInfoCallback with a null trackInfo, but reached through
            // runOnUiThread.
            outer.removeDialog(3);
            outer.resetLastTrackInfoFields();

            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";

            outer.infoComment = "";
            outer.infoDescription = item.description;

            outer.updateTrackInfoDisplay();

            outer.trackInfoAvailable = true;

            outer.savePlayerState();
            outer.showDialog(2);
        }
    }

    /**
     * Removes dialog 3 and shows a long toast. Toast needs a Looper thread, so run this on the UI
     * thread.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audioplayer_1594184454_e2e474770d outer;

        TrackInfoErrorRunnable(Audioplayer_1594184454_e2e474770d activity) {
            this.outer = activity;
        }

        public void run() {
            // The info fields and saved state are left untouched, so the previous track's info
            // stays in place.
            outer.removeDialog(3);

            Toast.makeText(outer,
                    R.string.unable_to_get_track_info, 
                    Toast.LENGTH_LONG).show();
        }   
    }
}
