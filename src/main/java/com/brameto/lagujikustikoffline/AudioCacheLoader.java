package com.brameto.lagujikustikoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an AudioCacheMap from a file on a worker thread and registers it with AudioCacheService.
 * The result is broadcast locally as LOADED, CANCELLED, FILE_NOT_FOUND or ERROR, with the
 * request's extras copied in.
 */
public class AudioCacheLoader extends IntentService {
    private volatile Cancelable cacheTask;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops a load still in progress when the service is torn down.
     */
    @Override
    public void onDestroy() {
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcast;
        final String filenameToLoad = intent.getStringExtra("com.brameto.lagujikustikoffline.extra.FILENAME");
        // A null or empty filename skips loading and falls through to the ERROR broadcast.
        if (filenameToLoad != null && filenameToLoad.length() > 0) {
            cacheTask = new CancelFlag();
            AudioCacheMap audios = null;
            try {
                audios = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                audios.load(this, filenameToLoad, cacheTask);
                // Checked before putCacheMap so that a partly loaded map is never registered.
                if (cacheTask.isCancelled()) {
                    broadcast = new Intent();
                    broadcast.setAction("com.brameto.lagujikustikoffline.AudioCacheLoader.broadcast.CANCELLED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcast.putExtras(intent.getExtras());
                    }
                    broadcast.putExtra("com.brameto.lagujikustikoffline.extra.FILENAME", filenameToLoad);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                AudioCacheService.putCacheMap(filenameToLoad, audios);
                broadcast = new Intent();
                broadcast.setAction("com.brameto.lagujikustikoffline.AudioCacheLoader.broadcast.LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (FileNotFoundException e) {
                broadcast = new Intent();
                broadcast.setAction("com.brameto.lagujikustikoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast = new Intent();
        broadcast.setAction("com.brameto.lagujikustikoffline.AudioCacheLoader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent == null) {
            broadcastManager.sendBroadcast(broadcast);
            return;
        }
        broadcast.putExtras(intent);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null && action.equals("com.brameto.lagujikustikoffline.AudioCacheLoader.action.CANCEL")) {
                if (cacheTask != null) {
                    cacheTask.cancel();
                }
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
