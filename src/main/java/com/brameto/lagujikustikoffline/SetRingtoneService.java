/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the track, folder and
 * sound type from the intent extras, and copyTrack picks the target folder with getDirectory,
 * opens the source with openTrack and streams it out with copy. The resulting media store uri is
 * then made the default sound of that type. Success or failure ends with exactly one local
 * broadcast, and the requests run one at a time in the order they arrive.
 */
package com.brameto.lagujikustikoffline;

import android.app.IntentService;
import android.content.ContentResolver;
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
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the device's ringtone, notification sound or alarm sound: copies it to the
 * shared storage folder for that kind of sound, lists it in the media store as such and makes it
 * the default of its type. Reports the outcome with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes both the extra keys and the broadcast actions, so senders and receivers must build
     * the same strings from it.
     */
    private static final String PREFIX = "com.brameto.lagujikustikoffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item is null and makes copyTrack throw a NullPointerException, which the catch
        // turns into an ERROR broadcast.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type reads as -1, which getDirectory rejects with IllegalArgumentException, so
        // it too ends as ERROR.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1);
        // Stays ERROR unless both the copy and the default setting succeed.
        String result = "ERROR";

        try {
            Uri uri = copyTrack(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // A missing or unreadable track, no room or no right to write it, no media store
            // entry, or settings this app may not write
            e.printStackTrace();
        }

        // The action is PREFIX plus the outcome, for example the prefix followed by RINGTONE_SET.
        Intent broadcast = new Intent(PREFIX + result);
        // Every category of the intent has to be in a filter for it to match, so receivers'
        // filters must list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // A local broadcast reaches only receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * @return The shared storage folder for the RingtoneManager type
     */
    private static String getDirectory(int type) {
        // Only the three RingtoneManager types map to a folder; any other value, -1 included,
        // throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;

            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;

            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Opens the track: a bound-in one from the assets (under the playlist's folder, if it has
     * one), a remote one from its URL and any other from its file.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // Assets are checked first, so an asset item is never opened by its uri.
        if (item.isAsset()) {
            return getAssets().open(item.getAssetPath(folder));
        } else if (item.hasShareableUri()) {
            // Opens the remote file over the network; a failed connection throws IOException.
            return new URL(item.uri).openStream();
        } else {
            // Any other item's uri is taken as a plain file path.
            return new FileInputStream(item.uri);
        }
    }

    /**
     * Copies the track, under its own file name, into the shared storage folder and lists it in
     * the media store as a sound of the type only. From Android 10 the media store creates the
     * file; before, the file is written to the folder and then listed.
     *
     * @return The copy's media store uri
     */
    @SuppressWarnings("deprecation")
    private Uri copyTrack(AudioItem item, String folder, int type) throws IOException {
        // Runs first, so a bad type fails before any stream is opened or any entry is made.
        String directory = getDirectory(type);
        // A remote uri gives its last path segment, so a path ending in music/song.mp3 gives
        // song.mp3; a file path gives its file name. getLastPathSegment returns null for a uri
        // with no path, which the check below rejects.
        String name = item.hasShareableUri() ? Uri.parse(item.uri).getLastPathSegment()
                                             : new File(item.uri).getName();

        if (name == null || name.length() == 0) {
            throw new IOException("No file name in " + item.uri);
        }

        // An item without a title is listed under its file name.
        String title = (item.title != null && item.title.length() > 0) ? item.title : name;
        // The extension is the text after the last dot, lower-cased: Song.MP3 gives mp3. A name
        // without a dot gives lastIndexOf -1, so the whole name is looked up as the extension.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        // When the extension maps to no type, the column is left out rather than set to null.
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Exactly one of the three flags is true, the one matching the requested type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                   type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                   type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // The copy is marked as no music.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        // Opened only after the values are built; if opening throws, no stream exists that would
        // need closing.
        InputStream in = openTrack(item, folder);
        Uri uri;

        try {
            // From Android 10 the file is created through the media store instead of by path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // The relative path puts the file in the shared folder of its type, for example
                // Ringtones for TYPE_RINGTONE.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // A pending entry is hidden from other apps until it is cleared below, so a
                // half-written file is never offered as a sound.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = resolver.insert(
                        MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                        values);

                if (uri == null) {
                    throw new IOException("The media store did not take " + name);
                }

                try {
                    // copy closes the output stream itself, on success and on failure.
                    copy(in, resolver.openOutputStream(uri, "w"));
                } catch (IOException | RuntimeException e) {
                    // No half-written entry is left listed
                    resolver.delete(uri, null, null);
                    throw e;
                }

                // Clearing the values makes the update change only IS_PENDING and leaves the other
                // columns as inserted.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            } else {
                // The result of mkdirs is ignored; if the folder is still missing,
                // FileOutputStream throws FileNotFoundException, which is an IOException.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                // A file already at this name is overwritten.
                copy(in, new FileOutputStream(file));

                // An entry left from an earlier copy to the same path is replaced
                String path = file.getAbsolutePath();
                Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?",
                                new String[]{path});
                values.put(MediaStore.MediaColumns.DATA, path);
                // Read after copy has closed the output, so the length is that of the finished
                // file.
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                uri = resolver.insert(collection, values);

                if (uri == null) {
                    throw new IOException("The media store did not list " + path);
                }
            }
        } finally {
            // Only the input is closed here, since copy has already closed the output.
            in.close();
        }

        return uri;
    }

    /**
     * Copies in to out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // The buffer size bounds memory use only; any size would copy the same bytes.
            byte[] buffer = new byte[8192];
            int count;

            // read returns -1 at the end of the stream, which ends the loop; every chunk read
            // before that is written out in full.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
