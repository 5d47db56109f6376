/*
 * Saves a registered cache map in the background. onStartCommand first puts the service in the
 * foreground; the IntentService worker then calls AudioCacheMap.save with a CancelFlag that
 * onDestroy can set, and the outcome goes out as a local broadcast whose action ends in the event
 * name. Requests run one at a time, in the order they arrive.
 */
package com.brameto.lagujikustikoffline;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under the FILENAME extra to the
 * app-private file of that name, on a worker thread. Broadcasts locally SAVED, CANCELLED or ERROR
 * with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Shared by the worker thread, where save checks it, and onDestroy, which sets it.
     */
    private final CancelFlag cancelFlag = new CancelFlag();
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts the service in the foreground with a silent notification on the "audio_cache" channel,
     * creating the channel when AudioCacheService has not.
     */
    static void startForeground(Service service, int id) {
        NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; on earlier versions the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("audio_cache") == null) {
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync).setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true).setShowWhen(false).build();
        // The id keeps the saver's and the updater's notifications apart.
        service.startForeground(id, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops a save still in progress when the service is torn down; the old file is kept.
     */
    @Override
    public void onDestroy() {
        cancelFlag.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, before the IntentService queues the intent, so the
        // notification shows while the request waits and while it runs.
        startForeground(this, R.id.audio_cache_save_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent == null ? null : intent.getStringExtra("com.brameto.lagujikustikoffline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // Stays ERROR when FILENAME is missing, no map is registered under it, or save throws.
        String event = "ERROR";
        if (map != null) {
            try {
                // save returns false only when the flag is set, that is when onDestroy ran during
                // the save.
                event = map.save(this, fileName, cancelFlag) ? "SAVED" : "CANCELLED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.brameto.lagujikustikoffline.AudioCacheSaver.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is sent back, null included, so receivers can match the broadcast to their
        // request.
        broadcast.putExtra("com.brameto.lagujikustikoffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }
}
