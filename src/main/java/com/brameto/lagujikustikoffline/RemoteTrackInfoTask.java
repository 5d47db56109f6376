/*
 * Reads the tags of a remote media file in the background and turns them into one text through the
 * shared readTags. Any failure to open or read the URL gives the shared empty info.
 */
package com.brameto.lagujikustikoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file on a server, given its URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    RemoteTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The variant with headers is the one that takes a URL rather than a file path
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not a media file the retriever can read
            e.printStackTrace();
            // readTags already returns the same empty info when the file opens but carries no
            // tags, so listeners see one value for both cases.
            return ShoutcastInfo.empty();
        } finally {
            // Runs on every path, including the early returns, so the retriever's native resources
            // are always freed.
            release(retriever);
        }
    }
}
