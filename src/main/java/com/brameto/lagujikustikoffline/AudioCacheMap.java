/*
 * Tracks which remote audio URLs are cached and how far their downloads got, as a bounded,
 * insertion-ordered map from URL to CacheItem. The setters create entries on demand through
 * item(), which names the file after the URL's MD5 plus its extension, and trim() evicts the
 * oldest entries, deleting their files and telling removalListener. Download code updates state,
 * progress and temp paths; statusListener hears only real state changes and is called outside the
 * lock. load and save move the whole map to and from a file with one JSON object per line; all
 * access to items goes through this object's monitor.
 */
package com.brameto.lagujikustikoffline;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: URL -> CacheItem, in the order the URLs were added. It holds at most maxSize
 * entries; adding more drops the oldest, deleting its downloaded file. Saved to and loaded from
 * an app-private file, one JSON object per line. Methods may be called from worker threads.
 */
public class AudioCacheMap {
    public interface RemovalListener {
        /** An entry was dropped and its file deleted (success) or left (not success). */
        void onRemoval(String key, String filePath, boolean success);
    }

    /** Holds nothing: with a size of 0 every entry added is dropped at once. */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * volatile so a listener set on one thread is seen by workers; each use copies the field to a
     * local first, so it cannot turn null between the check and the call.
     */
    public volatile CacheStatusListener.StatusChangeListener statusListener;
    public volatile RemovalListener removalListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, RemovalListener removalListener) {
        this.maxSize = maxSize;
        this.removalListener = removalListener;
    }

    /** The directory the cached audio files are kept in, under the app's cache directory. */
    public String getDirectory() {
        // Built anew on each call; making the File does not create the directory.
        return new File(NetworkUtils.getAppContext().getCacheDir(), "audio").getPath();
    }

    /** A name for the URL that is safe in file names: the MD5 of the URL in hex; "" for no URL. */
    public String getItemKey(String url) {
        if (url == null || url.isEmpty()) {
            return "";
        }
        try {
            StringBuilder key = new StringBuilder();
            // Each byte gives two lower-case hex digits, high nibble first, so a key is always 32
            // characters; e.g. the byte 0x3a gives "3a". Masking with 0xf strips the sign
            // extension of negative bytes.
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8))) {
                key.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return key.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java requires every platform to provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** The item's file path in the cache directory, or "" when the URL is not in the map. */
    public synchronized String getFilePath(String url) {
        // Only reads: unlike the setters, it never adds the URL.
        CacheItem item = url == null ? null : items.get(url);
        return item == null ? "" : new File(getDirectory(), item.fileName).getPath();
    }

    /** The path a download of the URL is written to before it is complete (see FileDownloader). */
    public String createTempPath(String url) {
        String path = getFilePath(url);
        // The suffix goes on the final path, so the temp file sits beside the finished file in the
        // same directory.
        return path.isEmpty() ? "" : path + FileDownloader.TEMP_SUFFIX;
    }

    public synchronized void setTempPath(String url, String tempPath) {
        // The setters go through item(), so setting a value for an unknown URL creates its entry
        // and may evict the oldest one.
        CacheItem item = item(url);
        if (item != null) {
            item.tempPath = tempPath;
        }
    }

    public synchronized boolean isAvailable(String url) {
        return url != null && items.containsKey(url);
    }

    public synchronized boolean isDownloaded(String url) {
        CacheItem item = url == null ? null : items.get(url);
        return item != null && item.downloaded;
    }

    /** The live item of the URL, or CacheItem.empty() when the URL is not in the map. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = url == null ? null : items.get(url);
        return item == null ? CacheItem.empty() : item;
    }

    public synchronized CacheItem.CacheState getState(String url) {
        return getItem(url).state;
    }

    /** Adds the URL if needed; the status listener is told when the state changes. */
    public void setState(String url, CacheItem.CacheState state) {
        setProgressState(url, -1, state);
    }

    /** As setState, also setting the progress unless it is negative. */
    public void setProgressState(String url, int progress, CacheItem.CacheState state) {
        boolean changed;
        // The state is compared and written under the lock, but the listener is called after the
        // lock is released, so it runs without this map's monitor held.
        synchronized (this) {
            CacheItem item = item(url);
            if (item == null) {
                return;
            }
            if (progress >= 0) {
                item.progress = progress;
            }
            // Only a change is reported; setting the same state twice notifies once.
            changed = item.state != state;
            item.state = state;
        }
        CacheStatusListener.StatusChangeListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChange(url, state);
        }
    }

    public synchronized void setProgress(String url, int progress) {
        CacheItem item = item(url);
        if (item != null) {
            item.progress = progress;
        }
    }

    /** A downloaded item no longer has a temp file. */
    public synchronized void setDownloaded(String url, boolean downloaded) {
        CacheItem item = item(url);
        if (item != null) {
            item.downloaded = downloaded;
            if (downloaded) {
                item.tempPath = "";
            }
        }
    }

    /** Takes in every entry of the other map; where both hold a URL, the other map's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> entries;
        // Copies the other map's entries under its lock and releases that lock before taking this
        // one, so the two monitors are never held together.
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll keeps a key that is already here at its old place in the order, so a merged
            // URL is not moved to newest; new URLs go to the end, and trim may then evict the
            // oldest.
            items.putAll(entries);
            trim();
        }
    }

    /**
     * Reads the entries of the app-private file fileName into this map, stopping early when
     * cancelled. Throws FileNotFoundException when there is no such file.
     */
    public void load(Context context, String fileName, Cancelable cancelable) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {
            String line;
            // Cancellation is checked before each line; an early stop leaves the entries read so
            // far in the map and raises no error.
            while (!cancelable.isCancelled() && (line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                JSONObject json = new JSONObject(line);
                // key, fileName, downloaded and state are required, and a missing one throws
                // JSONException, wrapped below; tempPath and progress default to "" and 0.
                CacheItem item = new CacheItem(json.getString("fileName"));
                item.downloaded = json.getBoolean("downloaded");
                // valueOf throws IllegalArgumentException for an unknown state name, which is
                // turned into an IOException below just like a JSON error.
                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                item.tempPath = json.optString("tempPath");
                item.progress = json.optInt("progress");
                synchronized (this) {
                    // Entries go in one at a time under the lock, so other threads can use the map
                    // during a long load. trim keeps the bound: a file with more lines than
                    // maxSize loses its earliest entries, and their files are deleted.
                    items.put(json.getString("key"), item);
                    trim();
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad audio cache file " + fileName, e);
        }
    }

    /**
     * Writes this map to the app-private file fileName through a temp file, so a cancelled or
     * failed save leaves the old file as it was. Returns false when cancelled.
     */
    public boolean save(Context context, String fileName, Cancelable cancelable) throws IOException {
        List<String> lines = new ArrayList<>();
        try {
            // The lines are built from a snapshot taken under the lock; the file is written after
            // the lock is released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    lines.add(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                            .put("downloaded", item.downloaded).put("state", item.state.name())
                            .put("tempPath", item.tempPath).put("progress", item.progress).toString());
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        String tempName = fileName + ".tmp";
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(tempName, Context.MODE_PRIVATE),
                StandardCharsets.UTF_8)) {
            for (String line : lines) {
                if (cancelable.isCancelled()) {
                    // A cancel midway leaves a short temp file, which the check below deletes
                    // instead of renaming.
                    break;
                }
                writer.write(line);
                writer.write('\n');
            }
        }
        if (cancelable.isCancelled()) {
            context.deleteFile(tempName);
            return false;
        }
        // fileName is replaced only when the rename succeeds; on failure the temp file is removed
        // and the old file stays.
        if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(fileName))) {
            context.deleteFile(tempName);
            throw new IOException("Unable to write " + fileName);
        }
        return true;
    }

    /** The URL's item, added (with its file name) when missing; null for no URL. */
    private CacheItem item(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        CacheItem item = items.get(url);
        if (item == null) {
            // Keeps a short extension from the URL's last path segment, which excludes the query;
            // e.g. ".../song.mp3?x=1" gives the segment "song.mp3" and the name "<md5>.mp3".
            String name = Uri.parse(url).getLastPathSegment();
            int dot = name == null ? -1 : name.lastIndexOf('.');
            // Only the last dot counts, and only with 1 to 5 letters or digits after it:
            // "a.tar.gz" keeps ".gz", while "a.verylong" gets no extension.
            String extension = dot >= 0 && name.substring(dot).matches("\\.[A-Za-z0-9]{1,5}") ? name.substring(dot) : "";
            item = new CacheItem(getItemKey(url) + extension);
            items.put(url, item);
            // With maxSize 0, as in EMPTY_MAP, trim evicts the new item at once, and the item
            // returned is then no longer in the map.
            trim();
        }
        return item;
    }

    /** Drops the oldest entries beyond maxSize and deletes their files. */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // The iterator walks from the oldest insertion, removing entries until the size is back
        // within maxSize.
        while (items.size() > maxSize && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            File file = new File(getDirectory(), eldest.getValue().fileName);
            // An entry with no file on disk is dropped silently; the listener hears only about
            // files that existed, and success tells whether the delete worked.
            if (!eldest.getValue().fileName.isEmpty() && file.exists()) {
                boolean success = file.delete();
                RemovalListener listener = removalListener;
                if (listener != null) {
                    listener.onRemoval(eldest.getKey(), file.getPath(), success);
                }
            }
        }
    }
}
