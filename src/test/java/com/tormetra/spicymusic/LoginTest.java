/*
 * Checks the sign-in screen: the Facebook button path, automatic mode that signs in with no tap, a
 * cancelled sign-in that shows the retry button, and how retry checks location providers. Each
 * test stages an account with account(), or clears it through the facebook.account property, then
 * launches Login_. It checks the activity started next, DataHolder state, and what was saved to
 * the backend. Writes land asynchronously, so backend fields are polled one at a time.
 */
package com.tormetra.spicymusic;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.parse.ParseUser;
import com.tormetra.spicymusic.activities.Login_;
import com.tormetra.spicymusic.activities.MainActivity_;
import com.tormetra.spicymusic.utils.ParseManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppCase {

    /**
     * The song list expected in DataHolder.getMyList and in the saved MusicArray. The cancel test
     * expects it too, so it is loaded even when sign-in fails.
     */
    private static final String[] SONGS = {"Aguas de Marco - Elis Regina", "Garota de Ipanema - Tom Jobim"};

    private static void assertStartedMain(Login_ login) {
        // Login_ finishes itself before MainActivity_ is checked. getNextStartedActivity removes
        // the intent it returns, so each started screen is checked once.
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
    }

    private static JSONObject savedUser(String facebookId, String field) {
        JSONObject[] user = new JSONObject[1];
        waitFor(() -> {
            // Finds the _User through its Facebook id, keeps it only when there is exactly one
            // match, and retries until that record has the given field.
            JSONArray found = Backend.find("_User", new JSONObject().put("authData.facebook.id", facebookId), "");
            user[0] = found.length() == 1 ? found.getJSONObject(0) : null;
            return user[0] != null && user[0].has(field);
        });
        return user[0];
    }

    @Test
    public void facebookButtonSignsInPublishesTheProfileAndOpensTheMainScreen() throws Exception {
        // account() returns the Facebook id that savedUser searches for.
        String id = account("Bruno Costa Lima", "01/01/1990", "male", "Recife, Brazil");
        Login_ login = (Login_) launch();

        login.findViewById(R.id.facebook).performClick();
        assertStartedMain(login);

        ParseUser user = ParseManager.getInstance().getUser();
        assertEquals(Arrays.asList(SONGS), DataHolder.getInstance().getMyList());
        assertEquals(Device.RINGTONE, DataHolder.getInstance().getRingtone());

        // The ringtone field is waited for first, then fbLocation. Fields can be written in
        // separate saves, so each one is waited for.
        savedUser(id, "ringtone");
        JSONObject saved = savedUser(id, "fbLocation");
        assertEquals(user.getObjectId(), saved.getString("objectId"));
        assertEquals("Bruno Costa Lima", saved.getString("fbName"));
        assertEquals("01/01/1990", saved.getString("fbBirthday"));
        assertEquals("male", saved.getString("fbGender"));
        // The birthday is 01/01/1990, and 1 January has always passed in the current year, so the
        // expected age is the current year minus 1990 with no birthday adjustment.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 1990, saved.getInt("fbAge"));
        assertEquals("Recife, Brazil", saved.getString("fbLocation"));
        assertEquals(Device.RINGTONE, saved.getString("ringtone"));

        // The user has exactly one MusicArray in its "MusicArray" relation, and its ArrayOfSongs
        // keeps SONGS in order.
        JSONArray musicArrays = Backend.find("MusicArray",
                Backend.relatedTo("_User", user.getObjectId(), "MusicArray"), "");
        assertEquals(1, musicArrays.length());
        JSONArray songs = musicArrays.getJSONObject(0).getJSONArray("ArrayOfSongs");
        assertEquals(Arrays.asList(SONGS), Arrays.asList(songs.getString(0), songs.getString(1)));

        JSONObject installation = new JSONObject().put("userId", user.getObjectId());
        // Sign-in also registers this device's installation with the user's objectId.
        waitFor(() -> Backend.find("_Installation", installation, "").length() == 1);
    }

    @Test
    public void automaticModeShowsTheSpinnerAndSignsInWithNoTap() throws Exception {
        account("Carla Dias", "07/30/1995", "female", "Lisboa, Portugal");
        DataHolder.getInstance().setAutomatic(true);
        // A device whose default ringtone can't be read.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        Login_ login = (Login_) launch();

        // Automatic mode hides the login content and shows the loading panel and spinner before
        // any tap.
        assertEquals(View.VISIBLE, login.findViewById(R.id.contentLoading).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.contentLogin).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.progressBar1).getVisibility());
        assertStartedMain(login);
        assertEquals(Arrays.asList(SONGS), DataHolder.getInstance().getMyList());
    }

    @Test
    public void cancelShowsTheRetryButtonAndOnTheManualPathTheTimedOutDialog() throws Exception {
        // With an empty account property, sign-in doesn't complete, so the retry button appears.
        System.setProperty("facebook.account", "");
        Login_ login = (Login_) launch();
        login.findViewById(R.id.facebook).performClick();
        waitFor(() -> login.findViewById(R.id.buttonRetry).getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, login.findViewById(R.id.progressBar1).getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // On the manual path the failure also shows the timed_out dialog, and no activity is
        // started.
        assertEquals(login.getString(R.string.timed_out), shadowOf(dialog).getMessage().toString());
        assertEquals(Arrays.asList(SONGS), DataHolder.getInstance().getMyList());
        assertNull(shadowOf(login).getNextStartedActivity());

        // The dialog record is cleared, so the check below sees only dialogs raised by the
        // automatic launch, which must show none.
        ShadowAlertDialog.reset();
        DataHolder.getInstance().setAutomatic(true);
        Login_ automatic = (Login_) launch();
        waitFor(() -> automatic.findViewById(R.id.buttonRetry).getVisibility() == View.VISIBLE);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void retryAsksForLocationWithBothProvidersOffElseTriesAgain() throws Exception {
        System.setProperty("facebook.account", "");
        Login_ login = (Login_) launch();
        login.findViewById(R.id.facebook).performClick();
        waitFor(() -> login.findViewById(R.id.buttonRetry).getVisibility() == View.VISIBLE);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
        // With both GPS and network off, retry shows the no_gps dialog instead of trying again.
        // Its positive button opens the location source settings.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        login.findViewById(R.id.buttonRetry).performClick();
        AlertDialog noGps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.no_gps), shadowOf(noGps).getMessage().toString());
        noGps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle() runs the work queued by the dialog click before the started intent is read.
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(login).getNextStartedActivity().getAction());

        // With a provider on, the manual path rebuilds the tutorial pager...
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ViewPager pager = (ViewPager) login.findViewById(R.id.pager);
        Object before = pager.getAdapter();
        login.findViewById(R.id.buttonRetry).performClick();
        // With one provider on, manual retry installs a new adapter on the tutorial pager rather
        // than reusing the old one.
        assertNotSame(before, pager.getAdapter());

        // ...and the automatic path swaps the button for the spinner and signs in again.
        DataHolder.getInstance().setAutomatic(true);
        Login_ automatic = (Login_) launch();
        waitFor(() -> automatic.findViewById(R.id.buttonRetry).getVisibility() == View.VISIBLE);
        // The account is staged only after the first automatic attempt has failed, so the retry
        // tap is the one that succeeds.
        account("Davi Rocha", "11/11/1988", "male", "Porto, Portugal");
        automatic.findViewById(R.id.buttonRetry).performClick();
        assertEquals(View.VISIBLE, automatic.findViewById(R.id.progressBar1).getVisibility());
        assertStartedMain(automatic);
        assertTrue(ParseManager.getInstance().getUser().isAuthenticated());
    }
}
