/*
 * Reads the title and other tags of a track stored in the app's assets, on the task's background
 * thread, through a MediaMetadataRetriever pointed at the asset descriptor's byte range; readTags
 * and release come from TrackInfoTask.
 */
package com.brameto.lagujikustikoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file bound into the app. The task closes the descriptor it is given.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The offset and length select the track inside the packed asset file, not the whole
            // file behind the descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a media file the retriever can read
            e.printStackTrace();
            // Callers get an empty info rather than an exception.
            return ShoutcastInfo.empty();
        } finally {
            // Runs on both paths, so the retriever and the descriptor are always released.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
