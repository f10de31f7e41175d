/*
 * Starts SetRingtoneService with the intent the screens send, running its onHandleIntent directly
 * on the test thread. A LocalBroadcastManager receiver records each answer's action in arrival
 * order. Once a sound is set, the type's default URI from RingtoneManager is read back: its media
 * store row and the exact bytes of its file. The cases are an asset copied as the notification
 * sound, a live stream refused with no change, and a remote file refused until the cache map holds
 * its downloaded copy. tearDown clears the process-wide cache map entry that the remote-file case
 * registers.
 */
package com.mivorio.dev137436.app231334;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** SetRingtoneService started with the intents the screens send; its answers are heard as they hear them. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "com.mivorio.dev137436.app231334.SetRingtoneService.";
    /**
     * A short fixed byte array used as the sound's content, compared byte for byte when read back
     * from the media store.
     */
    private static final byte[] SOUND = {'O', 'g', 'g', 'S', 0, 2, 0, 0, 1, 2, 3};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions are kept in order, so a test can assert the exact sequence of answers across several
     * sends.
     */
    private final List<String> answers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            answers.add(intent.getAction());
        }
    };

    @Before
    public void setUp() {
        // Only the two answer actions are heard. Anything else the service broadcasts is ignored.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private void send(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", folder)
                .putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly after create, so the work ends on this thread before
        // the assertions run.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so idling it runs the receiver
        // before answers is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The default sound of the type, read back from the media store: its columns, and the bytes of its file. */
    private ContentValues defaultSound(int type, byte[] expected) throws Exception {
        // The default for each type is read separately. This returns null for a type with no
        // default set.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        ContentValues values = new ContentValues();
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(uri.toString(), cursor.moveToFirst());
            // The row is copied out so its columns can still be read once the cursor is closed.
            DatabaseUtils.cursorRowToContentValues(cursor, values);
        }
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(expected, in.readAllBytes());
        }
        return values;
    }

    @Test
    public void assetBecomesTheNotificationSound() throws Exception {
        // Test-only asset: an APK-style zip holding assets/tones/chime.ogg, added to the app's assets.
        File apk = new File(app.getCacheDir(), "test-assets.zip");
        // Entries under assets/ in an APK-style zip become asset paths once the zip is added to
        // the AssetManager.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/tones/chime.ogg"));
            zip.write(SOUND);
        }
        // addAssetPath is not public API, so it is called by reflection. After the call,
        // tones/chime.ogg opens as an asset.
        ReflectionHelpers.callInstanceMethod(app.getAssets(), "addAssetPath",
                ReflectionHelpers.ClassParameter.from(String.class, apk.getPath()));

        // The folder passed with the item, tones, together with its name, locates the asset zipped
        // above.
        AudioItem item = new AudioItem(AudioItem.TrackType.ASSET, "chime.ogg", "Chime", "");
        send(item, "tones", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(List.of(P + "RINGTONE_SET"), answers);
        ContentValues sound = defaultSound(RingtoneManager.TYPE_NOTIFICATION, SOUND);
        assertTrue(sound.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).startsWith(Environment.DIRECTORY_NOTIFICATIONS));
        assertEquals("chime.ogg", sound.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Chime", sound.getAsString(MediaStore.MediaColumns.TITLE));
        // Boolean columns read back as "1" or "0" through getAsString.
        assertEquals("1", sound.getAsString(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals("0", sound.getAsString(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // Only the notification default changes. The ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamGivesErrorAndChangesNothing() {
        send(new AudioItem(AudioItem.TrackType.STREAM, "http://127.0.0.1:9/live", "Live", ""), "", RingtoneManager.TYPE_RINGTONE);

        assertEquals(List.of(P + "ERROR"), answers);
        // The shadow content resolver recorded no insert, so nothing reached the media store.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** A remote file is usable only once the audio cache holds its downloaded file. */
    @Test
    public void remoteFileNeedsItsDownloadedCopy() throws Exception {
        ConnectivityChecker.setContext(app);
        // The map is registered under audio_cache.dat, the same name tearDown clears.
        AudioCacheMap cache = new AudioCacheMap(null);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        String url = "http://127.0.0.1:9/bell.mp3";
        AudioItem item = new AudioItem(AudioItem.TrackType.FILE, url, "Bell", "");

        send(item, "", RingtoneManager.TYPE_ALARM);   // not downloaded yet
        assertEquals(List.of(P + "ERROR"), answers);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // createFilePath gives the path the cache would download to. The bytes are written there,
        // and setFilePath records the file as downloaded.
        File file = new File(cache.createFilePath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SOUND);
        cache.setFilePath(url, file.getPath());
        send(item, "", RingtoneManager.TYPE_ALARM);

        // Answers build up across both sends: the first refusal, then the success.
        assertEquals(List.of(P + "ERROR", P + "RINGTONE_SET"), answers);
        ContentValues sound = defaultSound(RingtoneManager.TYPE_ALARM, SOUND);
        assertTrue(sound.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).startsWith(Environment.DIRECTORY_ALARMS));
        assertEquals("bell.mp3", sound.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("1", sound.getAsString(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The MIME type matches the item's .mp3 name.
        assertEquals("audio/mpeg", sound.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }
}
