/*
 * Prepares what the app reads from the device under Robolectric before each test: the clock,
 * runtime permissions, a media store holding a default ringtone and the given songs, media
 * durations, and a GPS fix. setUp registers the media provider before addAudio inserts into it,
 * and AppCase calls it before every test; setLocation can be called again later to move the
 * device.
 */
package com.tormetra.spicymusic;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part under Robolectric, given as Android would: the clock, granted permissions, the
 * media store with a default ringtone, and a location fix.
 */
public final class Device {
    public static final String RINGTONE = "Classic Bell";

    private Device() {
    }

    /** Sets the device up with songs given as {title, artist} pairs. */
    public static void setUp(Application app, String[]... songs) {
        // Sets Robolectric's clock to the wall clock, so times read through SystemClock and
        // System.currentTimeMillis agree.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // The ringtone is stored with IS_MUSIC 0 and each song with 1, so a music query finds only
        // the given songs; the ringtone's URI becomes the system default ringtone.
        Uri ring = addAudio(app, RINGTONE, "<unknown>", 0);
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, ring.toString());
        // Every data source reports a 1000 ms duration and no preparation delay, so MediaPlayer
        // can prepare any URI without a real file.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (String[] song : songs) {
            addAudio(app, song[0], song[1], 1);
        }
        // By default the device is at latitude -23.55, longitude -46.63.
        setLocation(app, -23.55, -46.63);
    }

    static Uri addAudio(Application app, String title, String artist, int isMusic) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.IS_MUSIC, isMusic);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        return app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Turns GPS on with a fix at the given point. */
    public static void setLocation(Application app, double latitude, double longitude) {
        LocationManager manager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current wall-clock time, which setUp also gave SystemClock.
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }
}
