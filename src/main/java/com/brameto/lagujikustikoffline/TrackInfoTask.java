/*
 * Base of the one-shot track info tasks: a subclass does the lookup in doInBackground, and this
 * class delivers its result to the listener. The static helpers readTags, tag and release are
 * shared with the tasks and with TrackLookup, which uses tag and release directly.
 */
package com.brameto.lagujikustikoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up the info of one track off the main thread and hands it to the listener on the main
 * thread. A cancelled task (cancel(true)) never calls the listener. Subclasses return
 * ShoutcastInfo.empty() when nothing can be read.
 *
 * @param <Params> What the track is given as: an asset file descriptor or a URL
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {

    public interface Listener {
        void onTrackInfoRetrieved(ShoutcastInfo trackInfo);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo trackInfo) {
        // AsyncTask calls this on the main thread, and only when the task was not cancelled.
        listener.onTrackInfoRetrieved(trackInfo);
    }

    /**
     * Tags of the retriever's data source as one text: "artist - title", then "album (year)",
     * then the genre, each on its own line and each part left out when missing. Empty info when
     * the file has none of these tags.
     */
    static ShoutcastInfo readTags(MediaMetadataRetriever retriever) {
        // For artist A, title T, album B, year 1999 and no genre: the song is "A - T", the release
        // "B (1999)", and the text "A - T" and "B (1999)" on two lines.
        String song = join(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST), " - ",
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE));
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        String release = join(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM), " ",
                year.length() > 0 ? "(" + year + ")" : "");
        String text = join(join(song, "\n", release), "\n",
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));

        // Empty only when every tag is missing, so a file without tags gives the shared empty info
        // rather than an empty title.
        return text.length() > 0 ? new ShoutcastInfo(text) : ShoutcastInfo.empty();
    }

    /**
     * One tag, trimmed; empty when the file does not have it.
     */
    static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag comes back from extractMetadata as null and is turned into an empty
        // string, so callers can test length without a null check.
        return value != null ? value.trim() : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // A failed release is only logged, so it never replaces the result the caller is
            // returning.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty part drops the separator too: join of "", " - " and "T" gives "T".
     */
    private static String join(String first, String separator, String second) {
        if (first.length() == 0) {
            return second;
        }
        return second.length() == 0 ? first : first + separator + second;
    }
}
