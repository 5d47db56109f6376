/*
 * doInBackground reads the tags with MediaMetadataRetriever, taking bound-in files from the
 * AssetManager and other items from their uri. A failure goes through fail, which stores the code
 * and message for onPostExecute to report. The callback always runs on the main thread: onError
 * before onResult for a failure, onResult alone for success, and onError alone for a cancel.
 */
package com.brameto.lagujikustikoffline;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Looks up the tags (artist, album, genre) of one playlist item off the main thread, and answers
 * its callback on the main thread. A failed lookup first reports its reason to onError and then
 * ends with a failed result; a cancelled one (cancel(true)) only reports ERROR_CANCELLED.
 */
final class TrackLookup extends AsyncTask<AudioItem, Void, TrackLookupResult> {
    /** The item's file could not be opened: a missing asset, or a remote file that cannot be read */
    static final int ERROR_OPEN = -1;
    /** The lookup was cancelled before it ended */
    static final int ERROR_CANCELLED = -2;
    /** The bound-in file was opened but is no media file whose tags can be read */
    static final int ERROR_READ = -3;

    interface Callback {
        void onResult(TrackLookupResult result);

        void onError(String message, int errorCode);
    }

    /**
     * Only the AssetManager is taken from the context, so the task keeps no reference to the
     * Context itself.
     */
    private final AssetManager assets;
    /** Folder of the playlist's bound-in files under assets/, or empty */
    private final String folder;
    private final Callback callback;
    /**
     * Set only by fail during doInBackground and read afterwards in onPostExecute; both stay unset
     * on success.
     */
    private int errorCode;
    private String errorMessage;

    TrackLookup(Context context, String folder, Callback callback) {
        this.assets = context.getAssets();
        this.folder = folder;
        this.callback = callback;
    }

    @Override
    protected TrackLookupResult doInBackground(AudioItem... items) {
        // Only the first item is looked up; any further items are ignored.
        AudioItem item = items[0];

        // A live stream has no file to read tags from
        if (item.trackType.isLiveStream()) {
            // Not a failure: the result has no info and no error is reported.
            return new TrackLookupResult(null, false);
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            if (item.isAsset()) {
                String fileName = item.getAssetPath(folder);
                AssetFileDescriptor afd;

                try {
                    // openFd also fails for an asset stored compressed in the package, which is
                    // reported as ERROR_OPEN as well.
                    afd = assets.openFd(fileName);
                } catch (IOException e) {
                    return fail(ERROR_OPEN, "Cannot open " + fileName + ": " + e);
                }

                try {
                    // The offset and length are needed because the descriptor refers to the
                    // package file, with the asset as a slice inside it.
                    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                } catch (RuntimeException e) {
                    return fail(ERROR_READ, "Cannot read the tags of " + fileName + ": " + e);
                } finally {
                    // The descriptor is closed after either outcome, and a close failure is only
                    // logged, so a return from fail above still stands.
                    try {
                        afd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    // The variant with headers is the one that takes a URL rather than a file
                    // path.
                    retriever.setDataSource(item.uri, new HashMap<String, String>());
                } catch (RuntimeException e) {
                    // For non-asset items, opening and reading are not told apart: any failure
                    // counts as ERROR_OPEN.
                    return fail(ERROR_OPEN, "Cannot open " + item.uri + ": " + e);
                }
            }

            String artist = TrackInfoTask.tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = TrackInfoTask.tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = TrackInfoTask.tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);

            // A file without these three tags gives null info but is not a failure.
            if (artist.length() == 0 && album.length() == 0 && genre.length() == 0) {
                return new TrackLookupResult(null, false);
            }

            return new TrackLookupResult(new TrackInfo(artist, album, genre), false);
        } finally {
            // Covers every return after the retriever is made, the fail paths included.
            TrackInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackLookupResult result) {
        // The reason is reported first, so by the time onResult sees a failed result its message
        // has already arrived.
        if (result.failed) {
            callback.onError(errorMessage, errorCode);
        }
        callback.onResult(result);
    }

    @Override
    protected void onCancelled(TrackLookupResult result) {
        // AsyncTask calls this instead of onPostExecute after cancel, so onResult is never called
        // for a cancelled lookup.
        callback.onError("Track lookup cancelled", ERROR_CANCELLED);
    }

    /**
     * Records the reason for onPostExecute and returns a failed result with no info.
     */
    private TrackLookupResult fail(int code, String message) {
        errorCode = code;
        errorMessage = message;
        return new TrackLookupResult(null, true);
    }
}
