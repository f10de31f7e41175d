package com.mivorio.dev137436.app231334;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file bundled in the app's assets. The descriptor is closed when the
 * tags have been read.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackMetadata> {

    public AssetInfoTask(BackgroundTaskListener<TrackMetadata> listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return UriInfoTask.readTags(this, retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            failed = true;
            return null;
        } finally {
            UriInfoTask.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
