package com.zendero.faredsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files and registers the map it holds under
 * that name with AudioCacheService. A MERGE_AND_DELETE request passes that extra on in its answer.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.zendero.faredsong.extra.FILENAME");
        String event = "LOADED";
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            cache.readFrom(this, fileName);
            AudioCacheService.registerCache(fileName, cache);
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            event = "ERROR";
        }
        Intent answer = new Intent("com.zendero.faredsong.AudioCacheLoader.broadcast." + event);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.zendero.faredsong.extra.FILENAME", fileName);
        if (intent.getBooleanExtra("com.zendero.faredsong.extra.MERGE_AND_DELETE", false)) {
            answer.putExtra("com.zendero.faredsong.extra.MERGE_AND_DELETE", true);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
