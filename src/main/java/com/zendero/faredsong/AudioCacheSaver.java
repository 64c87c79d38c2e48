package com.zendero.faredsong;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME with AudioCacheService to that file of the app's
 * private files. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Id of the notification that the saver and the updater show while they write
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must call startForeground soon after. The
     * notification goes on the "audio_cache" channel that AudioCacheService creates.
     */
    static void startForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.zendero.faredsong.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        String event = "ERROR";
        if (cache != null) {
            try {
                cache.writeTo(this, fileName);
                event = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent answer = new Intent("com.zendero.faredsong.AudioCacheSaver.broadcast." + event);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.zendero.faredsong.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
