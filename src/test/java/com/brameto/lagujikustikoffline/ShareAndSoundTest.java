/*
 * Drives the player screen Audio595396 through sharing a track and setting a track as the
 * ringtone, notification or alarm sound. The track is copied through SetRingtoneService into an
 * in-memory media store, and the test checks the broadcasts that service sends. Set-up mounts
 * external storage, registers the media store, grants the storage permission and binds
 * AudioService before the activity starts, then runs the queued services. The menu helpers pick an
 * action by group id and a track by item id; the shared text is read from the next started
 * activity.
 */
package com.brameto.lagujikustikoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareAndSoundTest {
    /**
     * Prefix of the service's actions and extra names.
     */
    private static final String SERVICE = "com.brameto.lagujikustikoffline.SetRingtoneService.";

    private final AndroidSystem system = new AndroidSystem();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private Audio595396 activity;
    private AudioService service;
    /**
     * Kept so tests can read the rows SetRingtoneService wrote.
     */
    private MediaStoreProvider mediaStore;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under MediaStore's authority, so the app's MediaStore calls reach this
        // provider.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Bound before the activity is built, so the activity connects to this service instance
        // when it starts.
        service = system.bind(AudioService.class);
        activity = Robolectric.buildActivity(Audio595396.class).setup().get();
        system.runServices();
        // Only success and error replies are recorded, as bare action names.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void shareSendsTheListeningToText() {
        // Nothing playing nor chosen: the source type's name
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to music", sharedText());

        // Every source reports a 4000 ms duration, so preparing the player succeeds and a track
        // becomes active.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        activity.findViewById(R.id.play).performClick();
        system.runServices();
        assertTrue(service.hasActiveTrack());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Tone in A", sharedText());

        // Group 4 with item 1 shares the second track from the context menu, overriding the
        // playing one.
        contextItem(4, 1);
        assertEquals("Listening to Tone in C", sharedText());
    }

    @Test
    public void setAsSoundCopiesTheTrackAndMakesItTheDefault() throws Exception {
        byte[] track;
        try (InputStream in = app.getAssets().open("track1.wav")) {
            track = in.readAllBytes();
        }
        // The three arrays are indexed together: for i = 0 the context group is 1, the type is
        // RINGTONE, the folder is Ringtones and the flag is IS_RINGTONE.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};

        for (int i = 0; i < 3; i++) {
            // Item 0 is the first track, "Tone in A"; the group chooses which sound type to set.
            contextItem(i + 1, 0);
            system.runServices();

            // The default sound's URI ends in the row id the provider handed out, so it leads back
            // to the stored row.
            ContentValues entry = mediaStore.row(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            File copy = new File(entry.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), copy.getParentFile());
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
            assertEquals("Tone in A", entry.getAsString(MediaStore.MediaColumns.TITLE));
            // IS_PENDING 0 shows the row was marked finished after the copy.
            assertEquals(0, (int) entry.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
            for (int j = 0; j < 3; j++) {
                // Only the flag of the type just set is true; the other two are false.
                assertEquals(i == j, entry.getAsBoolean(flags[j]));
            }
            // One RINGTONE_SET per round, so the i-th broadcast belongs to the i-th type.
            assertEquals(SERVICE + "RINGTONE_SET", broadcasts.get(i));
        }
    }

    @Test
    public void aLiveStreamCannotBeSet() {
        // The activity's playlist is private, so it is read by reflection and changed in place.
        Playlist playlist = ReflectionHelpers.getField(activity, "currentPlaylist");
        playlist.getItem(2).trackType = AudioItem.TrackType.STREAM;

        // Group 3 asks for the alarm sound for item 2, the track just made a stream.
        contextItem(3, 2);
        system.runServices();

        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void refusedWriteSettingsSetsNothing() {
        // MODE_ERRORED denies WRITE_SETTINGS, so the activity first asks and then sends the user
        // to the system settings.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);

        contextItem(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Coming back cancelled, with the permission still denied, must leave every default unset
        // and send no broadcast.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        system.runServices();

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void aTrackThatCannotBeReadIsAnError() {
        // Started directly with an asset that does not exist and an empty folder, skipping the
        // activity's checks.
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM",
                        new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET))
                .putExtra(SERVICE + "AUDIO_FOLDER", "")
                .putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        system.runServices();

        assertEquals(SERVICE + "ERROR", broadcasts.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /**
     * The group id picks the action and the item id picks the track's index.
     */
    private void contextItem(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private String sharedText() {
        // Takes the next started activity off the queue, so each share assertion reads the intent
        // its own action started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The device's media store, rows in memory: Robolectric's own keeps them in its native SQLite,
     * which it does not have for Linux on Arm.
     */
    static class MediaStoreProvider extends ContentProvider {
        private final List<ContentValues> rows = new ArrayList<>();

        ContentValues row(Uri uri) {
            // Converts the id back to a list position: id 1 is index 0; an unknown id throws
            // IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Copies the values and adds a DATA path of external storage + RELATIVE_PATH +
            // DISPLAY_NAME, which the test's folder check reads back.
            ContentValues row = new ContentValues(values);
            File folder = new File(Environment.getExternalStorageDirectory(),
                    values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            row.put(MediaStore.MediaColumns.DATA,
                    new File(folder, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
            rows.add(row);
            // The returned URI's id is the new list size, which matches row()'s minus one.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(row(uri).getAsString(MediaStore.MediaColumns.DATA));
            // The folder may not exist yet, so it is made before the file is opened for the copy.
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Merges the new values into the row, so a later IS_PENDING of 0 replaces the first
            // one; it always reports one row changed.
            row(uri).putAll(values);
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deleting and querying are not supported; any call to them throws and fails the test.
            throw new UnsupportedOperationException();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean onCreate() {
            return true;
        }
    }
}
