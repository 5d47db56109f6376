/*
 * Records a finished download in a saved cache map. It uses the live map registered with
 * AudioCacheService when there is one, so the map in memory and the file agree; otherwise it loads
 * a fresh map from the file, marks the key and writes it back with AudioCacheMap.save.
 * IntentService runs the requests one at a time, a CancelFlag is shared with onDestroy, and each
 * request ends with a local broadcast that carries its extras.
 */
package com.brameto.lagujikustikoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file's content) and saves that file, on a worker thread.
 * Broadcasts locally SAVED, CANCELLED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT, ...). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.brameto.lagujikustikoffline.AudioCacheUpdater.action.SET_DOWNLOADED";

    private final CancelFlag cancelFlag = new CancelFlag();
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops an update still in progress when the service is torn down; the file is left as it was.
     */
    @Override
    public void onDestroy() {
        cancelFlag.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, R.id.audio_cache_update_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.brameto.lagujikustikoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brameto.lagujikustikoffline.extra.KEY");
        String path = intent.getStringExtra("com.brameto.lagujikustikoffline.extra.PATH");
        String event = "ERROR";
        // The action must match and all three extras must be non-empty; anything else ends in
        // ERROR without touching the file.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && fileName != null && !fileName.isEmpty()
                && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    // The fresh map has the default size, so when the file holds more entries,
                    // load's trim drops the oldest ones and deletes their files.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    try {
                        map.load(this, fileName, cancelFlag);
                    } catch (FileNotFoundException e) {
                        // no such file yet: it is created with this item
                    }
                }
                // A partly loaded map is never saved over the file.
                event = "CANCELLED";
                // A cancel during the load leaves the event at CANCELLED and skips the save.
                if (!cancelFlag.isCancelled()) {
                    // setDownloaded and setState add the key when it is missing. The file name is
                    // then replaced by the last element of PATH; e.g. PATH ".../audio/abc.mp3"
                    // gives "abc.mp3", which getFilePath resolves inside the cache directory.
                    map.setDownloaded(key, true);
                    map.getItem(key).fileName = new File(path).getName();
                    // On a registered map, the status listener is told here if the state changes.
                    map.setState(key, CacheItem.CacheState.DOWNLOADED);
                    if (map.save(this, fileName, cancelFlag)) {
                        event = "SAVED";
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // ERROR also covers a malformed file, which load reports as an IOException.
                event = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.brameto.lagujikustikoffline.AudioCacheUpdater.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras are copied, so receivers get back KEY, PATH and any autoplay
        // data they sent.
        broadcast.putExtras(intent);
        broadcastManager.sendBroadcast(broadcast);
    }
}
