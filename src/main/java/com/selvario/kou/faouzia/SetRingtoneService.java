/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the track, folder and
 * sound type. setSound picks the shared folder, opens the audio through openAudio, copies it with
 * copy into a new MediaStore entry and makes that entry the default for the type. Whatever
 * happens, exactly one broadcast is sent and one toast is posted to the main thread. Requests are
 * handled one at a time in the order they arrive.
 */
package com.selvario.kou.faouzia;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Installs a track as the default ringtone, notification sound or alarm sound. The audio is copied
 * to shared storage, registered with MediaStore and set with RingtoneManager; the outcome is
 * broadcast as RINGTONE_SET or ERROR and shown in a toast, since the screens' receivers show nothing.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extras the caller sets: the AudioItem parcelable, the folder used to find an asset track,
     * and a RingtoneManager TYPE_ constant.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.selvario.kou.faouzia.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.selvario.kou.faouzia.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.selvario.kou.faouzia.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them.
     */
    public static final String ACTION_RINGTONE_SET = "com.selvario.kou.faouzia.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.selvario.kou.faouzia.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent != null ? intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        // A missing type falls back to TYPE_RINGTONE, so an intent without it sets the ringtone.
        int type = intent != null ? intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE) : RingtoneManager.TYPE_RINGTONE;
        boolean set = false;
        // A missing track, or one without a uri, skips the copy and goes straight to ACTION_ERROR.
        if (item != null && item.uri != null) {
            try {
                this.setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
                set = true;
            } catch (IOException | SecurityException e) {
                set = false;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR));
        final int message;
        if (!set) {
            message = R.string.unable_to_set_sound;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            message = R.string.sound_set_notification;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            message = R.string.sound_set_alarm;
        } else {
            message = R.string.sound_set_ringtone;
        }
        // Toast needs a thread with a Looper, which the worker thread lacks, so the toast is
        // posted to the main thread. The application context is used because the service stops
        // itself once its queue is empty, which can happen before the post runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // TYPE_NOTIFICATION and TYPE_ALARM get their own shared folders; every other type goes to
        // the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Only the flag that matches the type is true; IS_MUSIC is false so the sound is not
        // listed as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = this.getContentResolver();
        // Opened before either branch so that the finally below closes it on both paths, including
        // when the insert or the copy throws.
        InputStream in = this.openAudio(item, folder);
        Uri uri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore makes the file under the shared folder and hands back
                // a stream to fill.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // insert returns null when MediaStore refuses the entry; that case and a null
                // output stream both end as an IOException.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                OutputStream out = uri != null ? resolver.openOutputStream(uri) : null;
                if (out == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                copy(in, out);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // Creates the folder when it is missing; if it cannot be made, opening the file
                // below throws FileNotFoundException, which is an IOException.
                dir.mkdirs();
                File file = new File(dir, name);
                // Before Q the file is written first and then registered by its absolute path in
                // DATA; an existing file with the same name is overwritten.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
            }
        } finally {
            in.close();
        }
        // Reached only after the copy and the insert have both succeeded, so the default is never
        // pointed at an entry this call failed to write.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * An asset is read at its asset path in folder, a local file from its path and
     * anything else from the network.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return this.getAssets().open(item.getAssetPath(folder));
        }
        if (item.uri.startsWith("/")) {
            return new FileInputStream(item.uri);
        }
        // A uri that neither names an asset nor starts with a slash is opened as a URL; a
        // malformed one throws MalformedURLException, an IOException, so the request ends as
        // ACTION_ERROR.
        return new URL(item.uri).openStream();
    }

    /**
     * Copies in 8 KB chunks until read returns -1 and always closes out, even on failure; in is
     * left open for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
