/*
 * Runs SetRingtoneService's handler directly with a bundled asset and checks what each sound type
 * leaves behind: the bytes copied into the media store, the inserted row's flags and name, the
 * system default for that type, the local broadcast and the toast. A local receiver registered
 * before each test records the broadcast actions in order, so the n-th call can be matched with
 * results.get(n).
 */
package com.selvario.kou.faouzia;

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
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** SetRingtoneService as a screen starts it: a bundled track, its folder and a sound type. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Actions and extra keys are all the service's full class name followed by a dot and the name.
     */
    private static final String P = "com.selvario.kou.faouzia.SetRingtoneService.";
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        // Success and failure are both recorded in one list, so a test can check which one came,
        // in order.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(String file, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem(file, "Tone", "", AudioItem.Source.ASSET));
        intent.putExtra(P + "AUDIO_FOLDER", "");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent is called on the test thread after create(), so the work is done when the
        // call returns. Idling the main looper then delivers the local broadcast and shows the
        // toast.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    private byte[] asset(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = context.getAssets().open(name);
        byte[] buffer = new byte[8192];
        // The loop reads until read returns -1, so the whole asset is compared, not only the first
        // buffer.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void eachSoundTypeBecomesItsDefault() throws IOException {
        // flags, types and toasts are parallel arrays: index 0 is the ringtone, 1 the notification
        // and 2 the alarm.
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] toasts = {"Ringtone set", "Notification sound set", "Alarm sound set"};
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        ByteArrayOutputStream[] copies = new ByteArrayOutputStream[types.length];
        for (int i = 0; i < types.length; i++) {
            // The shadow resolver numbers inserted rows from 1; the copy is written to that row.
            copies[i] = new ByteArrayOutputStream();
            resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(i + 1)), copies[i]);
        }
        for (int i = 0; i < types.length; i++) {
            // Each call inserts a new row, so the i-th call writes row i + 1 and its copy lands in
            // copies[i].
            setSound("tone_c.wav", types[i]);
            assertArrayEquals(asset("tone_c.wav"), copies[i].toByteArray());
            // Insert statements are kept in call order, so the i-th one holds the values of the
            // i-th type.
            ContentValues values = resolver.getInsertStatements().get(i).getContentValues();
            assertTrue(values.getAsBoolean(flags[i]));
            assertEquals("tone_c.wav", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            // The new default for this type must point into the media store, proving the copied
            // row was made the default.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getAuthority(), uri.getAuthority());
            assertEquals(P + "RINGTONE_SET", results.get(i));
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void unreadableAudioGivesError() {
        // An asset that does not exist is used to make the copy fail.
        setSound("missing.wav", RingtoneManager.TYPE_ALARM);
        assertEquals(P + "ERROR", results.get(0));
        // On failure no default is written, so the alarm default stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        assertEquals("Unable to set the sound", ShadowToast.getTextOfLatestToast());
    }
}
