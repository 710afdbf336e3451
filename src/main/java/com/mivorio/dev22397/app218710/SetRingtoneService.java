/*
 * An IntentService that handles each intent in turn on its worker thread. It picks the public
 * folder for the requested sound type and inserts a media-store row flagged for that type. It then
 * streams the track's bytes into the row and makes the row the system default for that type.
 * Success or failure goes out as a local broadcast. A failed copy deletes the row, so no empty
 * entry stays in the media store.
 */
package com.mivorio.dev22397.app218710;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager type):
 * adds it to the media store in the shared folder for that kind of sound and sets it as the
 * default. A bundled track is read from AUDIO_FOLDER in the assets. Broadcasts RINGTONE_SET,
 * or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev22397.app218710.SetRingtoneService.";

    public SetRingtoneService() {
        // IntentService uses this name for its worker thread.
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the track becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The success intent is built first; the outer catch replaces it with an ERROR intent.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Any type other than ringtone or notification falls through to the alarms folder.
            String folderName = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // From Android 10 (Q) the media store places the file itself from RELATIVE_PATH and
            // DISPLAY_NAME. Before that the row names an absolute path in DATA, so the folder is
            // created first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(folderName);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null row means the provider refused the insert. It is turned into an IOException
            // so the ERROR broadcast carries a message.
            if (sound == null) {
                throw new IOException("the media store took no " + name);
            }
            // Try-with-resources closes both streams before the default is set, and also when the
            // copy fails.
            try (InputStream in = open(item, folder); OutputStream out = getContentResolver().openOutputStream(sound)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the source.
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            } catch (IOException | RuntimeException e) {
                // Removes the half-written row, then rethrows so the outer catch sends ERROR.
                getContentResolver().delete(sound, null, null);
                throw e;
            }
            // Reached only after a complete copy.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null", so the extra is never
            // null.
            result = new Intent(PREFIX + "ERROR").putExtra("com.mivorio.dev22397.app218710.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The track's bytes: from the assets, a file on this device, or the network. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder is prefixed, so folder "audio" and URI "a.mp3" open
            // "audio/a.mp3"; a null or empty folder opens the URI as an asset path.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isLocalFile()) {
            return new FileInputStream(Uri.parse(item.uri).getPath());
        }
        // Anything neither an asset nor a local file is fetched through java.net.URL.
        return new URL(item.uri).openStream();
    }
}
