package com.mivorio.dev137436.app231334;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a playlist track the default ringtone, notification or alarm sound. The track is copied
 * into the matching public folder, registered with the media store and set through
 * RingtoneManager. Only an asset, or a remote file that the audio cache has downloaded, can be
 * used. The outcome is a local broadcast: RINGTONE_SET, or ERROR for a live stream, a file that is
 * not on the device, or a failed copy.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev137436.app231334.SetRingtoneService.";
    /** The cache index that all screens switch AudioCacheService to; it maps URLs to downloaded files. */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        Uri uri = null;
        try {
            uri = setSound(item, folder, type);
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            // A missing or unreadable file, a type the media store refuses, or no right to write settings.
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + (uri != null ? "RINGTONE_SET" : "ERROR")));
    }

    /**
     * Returns the media store URI that became the default sound, or null when the item has no
     * file to copy or the media store refused it.
     */
    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        String fileName;
        if (item.isAsset()) {
            // Assets are opened the way AudioService plays them: relative to the playlist's folder.
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
            fileName = new File(item.url).getName();
        } else if (item.isDownloadable()) {
            AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
            File file = cache != null && cache.hasItem(item.url) ? new File(cache.getFilePath(item.url)) : null;
            if (file == null || !file.exists()) return null;
            in = new FileInputStream(file);
            fileName = file.getName();
        } else {
            // Live streams and playlists have no file.
            return null;
        }

        try (InputStream input = in) {
            String directoryName = getDirectoryForType(type);
            int dot = fileName.lastIndexOf('.');
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US)) : null);
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store creates the file in the public folder (it refuses
                // a _data path), and the copy is written through the new row.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) return null;
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copy(input, out);
                }
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(directoryName);
                directory.mkdirs();
                File soundFile = new File(directory, fileName);
                try (OutputStream out = new FileOutputStream(soundFile)) {
                    copy(input, out);
                }
                values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
                values.put(MediaStore.MediaColumns.SIZE, soundFile.length());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(soundFile.getAbsolutePath()), values);
                if (uri == null) return null;
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return uri;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }

    /** The public folder for a RingtoneManager type; callers pass only the three below. */
    private static String getDirectoryForType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
