package com.zendero.faredsong;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start example, not a test: Android's part played by AndroidHost under Robolectric, it starts
 * AudioCacheService, asks it to download the URL given as -Durl=..., runs each service that the app
 * asks Android to start, and prints the AudioCache broadcasts and the path of the downloaded file.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
    @Test
    public void download() throws Exception {
        String url = System.getProperty("url");
        AndroidHost host = new AndroidHost();
        List<Intent> received = host.record(AndroidHost.AUDIO_CACHE_EVENTS);
        host.start(new Intent(host.app, AudioCacheService.class)
                .setAction("com.zendero.faredsong.AudioCache.action.START"));
        host.start(new Intent(host.app, AudioCacheService.class)
                .setAction("com.zendero.faredsong.AudioCache.action.DOWNLOAD")
                .putExtra("com.zendero.faredsong.extra.FROM_URI", url));
        for (Intent intent : received) {
            System.out.println(intent.getAction().substring(AndroidHost.AUDIO_CACHE_BROADCAST.length())
                    + " " + intent.getExtras());
        }
        String path = host.service(AudioCacheService.class).getItemPath(url);
        System.out.println("File: " + path + " (" + new java.io.File(path).length() + " bytes)");
    }
}
