package com.mivorio.dev137436.app231334;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService.putCacheMap under FILENAME to the app's
 * private file of that name, and broadcasts SAVED, or CANCELLED when no map is registered, or
 * ERROR when writing failed. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.mivorio.dev137436.app231334.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app231334.extra.FILENAME";
    /** The channel the cache service creates. */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /** A cache service started with startForegroundService must show a notification at once. */
    static void enterForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

        if (map == null) {
            broadcast("CANCELLED", fileName);
            return;
        }

        try {
            map.writeTo(getFileStreamPath(fileName));
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", fileName);
            return;
        }

        broadcast("SAVED", fileName);
    }

    private void broadcast(String name, String fileName) {
        Intent intent = new Intent(BROADCAST_PREFIX + name)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
