package com.zendero.faredsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download that finished after the active cache switched to another file: in cache file
 * AUDIO_CACHE_FILENAME the item KEY gets path PATH, its flag and DOWNLOADED, and the map
 * registered under that name, if any, gets the same. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null
                || !"com.zendero.faredsong.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.zendero.faredsong.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zendero.faredsong.extra.KEY");
        String path = intent.getStringExtra("com.zendero.faredsong.extra.PATH");
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        String event = "ERROR";
        try {
            if (getFileStreamPath(fileName).exists()) {
                cache.readFrom(this, fileName);
            }
            for (AudioCacheMap map : new AudioCacheMap[]{cache, AudioCacheService.findCache(fileName)}) {
                if (map != null) {
                    map.setItemPath(key, path);
                    map.setItemFlag(key, true);
                    map.setItemStatus(key, CacheItem.State.DOWNLOADED);
                }
            }
            cache.writeTo(this, fileName);
            event = "SAVED";
        } catch (IOException e) {
            // reported as ERROR
        }
        Intent answer = new Intent("com.zendero.faredsong.AudioCacheUpdater.broadcast." + event);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
