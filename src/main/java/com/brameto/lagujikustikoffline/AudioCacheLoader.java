/*
 * Loads an audio cache map from a named file on the IntentService worker thread, hands it to
 * AudioCacheService on success, and reports the outcome as a local broadcast: LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR, each copying the request's extras. A cancel request is handled in
 * onStartCommand and sets the cancel flag of the load in progress, and onDestroy sets it as well.
 */
package com.brameto.lagujikustikoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
    /**
     * Created fresh for each load. Volatile because the main thread cancels it while the worker
     * thread reads it.
     */
    private volatile Cancelable cancelFlag;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cancelFlag != null) {
            cancelFlag.cancel();
            cancelFlag = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcast;
        final String filenameToLoad = intent.getStringExtra("com.brameto.lagujikustikoffline.extra.FILENAME");
        // A missing or empty filename skips loading and falls through to the ERROR broadcast. An
        // IOException other than FileNotFoundException also ends there.
        if (filenameToLoad != null && filenameToLoad.length() > 0) {
            cancelFlag = new CancelFlag();
            AudioCacheMap map = null;
            try {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                map.load(this, filenameToLoad, cancelFlag);
                // A cancelled load is not stored in AudioCacheService, and the map is dropped.
                if (cancelFlag.isCancelled()) {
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
                // Stored before LOADED is sent, so receivers can fetch the map as soon as they get
                // the broadcast.
                AudioCacheService.putCacheMap(filenameToLoad, map);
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
        // This overload copies every extra from the request intent.
        broadcast.putExtras(intent);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Returns START_NOT_STICKY without calling super, so the cancel intent is never
            // queued. If it were queued, onHandleIntent would treat it as a load with no filename
            // and broadcast ERROR.
            if (action != null && action.equals("com.brameto.lagujikustikoffline.AudioCacheLoader.action.CANCEL")) {
                if (cancelFlag != null) {
                    cancelFlag.cancel();
                }
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
