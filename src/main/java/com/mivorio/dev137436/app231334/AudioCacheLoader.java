package com.mivorio.dev137436.app231334;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache index file from the app's private files into a new {@link AudioCacheMap},
 * registers that map with AudioCacheService.putCacheMap and then broadcasts LOADED. A missing file
 * is reported as FILE_NOT_FOUND and a read failure as ERROR. Every broadcast carries the
 * FILENAME and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.mivorio.dev137436.app231334.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app231334.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev137436.app231334.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            broadcast("FILE_NOT_FOUND", fileName, mergeAndDelete);
            return;
        }

        AudioCacheMap map = new AudioCacheMap(null);
        try {
            map.readFrom(file);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", fileName, mergeAndDelete);
            return;
        }

        // The receiver of LOADED looks the map up by file name, so it is registered first.
        AudioCacheService.putCacheMap(fileName, map);
        broadcast("LOADED", fileName, mergeAndDelete);
    }

    private void broadcast(String name, String fileName, boolean mergeAndDelete) {
        Intent intent = new Intent(BROADCAST_PREFIX + name)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
