/*
 * End-to-end tests of the UserPerfil_ profile screen against the backend. Each test signs in at a
 * random place, creates another user through Backend, and adds photos and MusicArray rows. It then
 * opens the profile either through a nearby-list row or straight from DataHolder's current visited
 * user. The tests check the header (name, age, distance in km or miles, description), the photo
 * pages, the songs and songs-in-common lists, likes and the vote dialog's daily limit, chat
 * routing by Chat status, and that failing queries open nothing. Helpers poll with waitFor because
 * the screen fills in from background work.
 */
package com.tormetra.spicymusic;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseImageView;
import com.parse.ParseUser;
import com.tormetra.spicymusic.activities.Greeting_;
import com.tormetra.spicymusic.activities.MainActivity_;
import com.tormetra.spicymusic.activities.UserPerfil_;
import com.tormetra.spicymusic.utils.Preferences_;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserPerfilTest extends AppCase {
    /** A place of these tests' own, far from other tests' users. */
    private final double lat = 50 + Math.random() * 5, lon = Math.random() * 340 - 170;
    /**
     * A per-instance suffix for song names, so liked() and the list assertions match only this
     * test's rows.
     */
    private final String id = "" + System.nanoTime();

    /**
     * Encodes a blank RGB image of the given size as PNG; tests tell the photos apart by width.
     */
    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static void musicArray(String userId, String... songs) throws Exception {
        // Creates a MusicArray holding the songs and adds it to the user's MusicArray relation, so
        // one user can hold several arrays.
        String array = Backend.create("MusicArray", new JSONObject().put("ArrayOfSongs", new JSONArray(songs)));
        Backend.addRelation("users/" + userId, "MusicArray", Backend.pointer("MusicArray", array));
    }

    private ParseUser signInHere() throws Exception {
        // The device location is set first, so sign-in happens at this test's own place.
        Device.setLocation(app, lat, lon);
        return signIn("Eu Mesmo", "01/01/1990", "male", "Oslo, Norway");
    }

    /** Another user with the given name and fields. */
    private static String other(String name, JSONObject fields) throws Exception {
        // Every other user is female and born in 1992, and the header test checks an age computed
        // from that birth year, not from fbAge.
        return Backend.createUser(fields.put("fbName", name).put("fbBirthday", "01/01/1992")
                .put("fbGender", "female").put("fbAge", 30));
    }

    /** 0.1 degree north of here: 11 km. */
    private JSONObject near() throws Exception {
        // One degree of latitude is about 111 km, so 0.1 degree shows as 11km, or about 6.9 miles,
        // shown as 7mi.
        return Backend.geoPoint(lat + 0.1, lon);
    }

    /** Opens the nearby list (the GPS fix arriving after it asks) and taps the user's photo. */
    private UserPerfil_ visitFromRow(String userId) {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        Device.setLocation(app, lat, lon);
        ListView list = (ListView) main.findViewById(R.id.musicNearList);
        // A one-element array lets the lambda record the row. It stays -1 until the user is in
        // DataHolder's nearby list and the list has laid out enough children to reach that row.
        int[] row = {-1};
        waitFor(() -> {
            List<ParseUser> near = DataHolder.getInstance().getUsersNear();
            for (int i = 0; near != null && i < near.size(); i++) {
                row[0] = near.get(i).getObjectId().equals(userId) ? i : row[0];
            }
            return row[0] >= 0 && list.getChildCount() > row[0];
        });
        // The row's photo, not the row itself, is the tap target that starts UserPerfil_.
        list.getChildAt(row[0]).findViewById(R.id.musicNearImg).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UserPerfil_.class.getName(), next.getComponent().getClassName());
        // The started intent is passed on, so the profile gets whatever extras the row put in it.
        return Robolectric.buildActivity(UserPerfil_.class, next).setup().get();
    }

    /** Opens the profile as Chat_ and Greeting_ do: the visited user in DataHolder, then the screen. */
    private static UserPerfil_ visit(String userId) throws Exception {
        DataHolder.getInstance().setCurrentVisitUser(ParseUser.getQuery().get(userId));
        UserPerfil_ perfil = Robolectric.buildActivity(UserPerfil_.class).setup().get();
        // The profile is ready once the current song shows and the songs button carries its count
        // in parentheses.
        waitFor(() -> text(perfil, R.id.userCurrentMusic).length() > 0 && text(perfil, R.id.userButtonMusics).contains("("));
        return perfil;
    }

    /**
     * Moves the pager to the page, then picks that page's fragment by its section_number argument,
     * since fragments of other pages stay in the manager. Returns -1 when no fragment has that
     * number.
     */
    private static int photoWidth(UserPerfil_ perfil, int page) {
        ((ViewPager) perfil.findViewById(R.id.pager)).setCurrentItem(page);
        idle();
        for (Fragment f : perfil.getFragmentManager().getFragments()) {
            if (f.getArguments().getInt("section_number") == page) {
                ParseImageView image = (ParseImageView) f.getView().findViewById(R.id.imgUserPerfil);
                waitFor(() -> image.getDrawable() != null);
                // The bitmap's width tells which of the PNGs was loaded.
                return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
            }
        }
        return -1;
    }

    /** Taps a song of the open list and returns the dialog it shows. */
    private static AlertDialog tapSong(UserPerfil_ perfil, int position) {
        shadowOf((ListView) perfil.findViewById(android.R.id.list)).performItemClick(position);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static boolean liked(String song, String type) throws Exception {
        // True when exactly one Like row has this song and type; the id suffix keeps other tests'
        // likes out.
        return Backend.find("Like", new JSONObject().put("song", song).put("type", type), "").length() == 1;
    }

    @Test
    public void nearbyRowOpensTheProfileWithPhotosNameDistanceSongAndLists() throws Exception {
        signInHere();
        String song = "Samba " + id, frevo = "Frevo " + id, common = "Garota de Ipanema - Tom Jobim";
        String other = other("Ana Maria Souza Lima", new JSONObject().put("location", near()).put("description", "Samba e bossa")
                .put("currentMusic", song).put("ringtone", "Marimba").put("deviceType", "android"));
        // Three photos 10, 20 and 30 pixels wide, so page n should load width 10·(n+1).
        for (int size = 10; size <= 30; size += 10) {
            Backend.addPhoto(other, png(size, size));
        }
        musicArray(other, "Velha " + id);
        // The newer array repeats common. The test expects a count of 2 and a two-song list with
        // frevo second, so the repeat counts once and the older Velha array is not shown.
        musicArray(other, common, frevo, common);

        UserPerfil_ perfil = visitFromRow(other);
        waitFor(() -> text(perfil, R.id.userCurrentMusic).equals(song) && text(perfil, R.id.userButtonMusics).contains("(")
                && ((ViewPager) perfil.findViewById(R.id.pager)).getAdapter() != null);
        // Of the four names only the first and last show, followed by the current year minus the
        // birth year.
        assertEquals("Ana Lima, " + (Calendar.getInstance().get(Calendar.YEAR) - 1992) + " ", text(perfil, R.id.userPerfilName));
        assertEquals("11km", text(perfil, R.id.userPerfilDistance));
        assertEquals("Samba e bossa", text(perfil, R.id.textView2));
        assertEquals(perfil.getString(R.string.userPerfilButton1) + " (2)", text(perfil, R.id.userButtonMusics));
        // One song in common, which can only be common, since the other songs carry this run's id.
        assertEquals(perfil.getString(R.string.userPerfilButton2) + " (1)", text(perfil, R.id.userButtonComon));
        assertEquals(3, ((ViewPager) perfil.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, perfil.findViewById(R.id.indicador3).getVisibility());
        for (int page = 0; page < 3; page++) {
            assertEquals(10 * (page + 1), photoWidth(perfil, page));
        }

        // The current song's like is saved and locks both buttons until the song changes.
        perfil.findViewById(R.id.userPerfilLike).performClick();
        waitFor(() -> liked(song, "like"));
        assertFalse(perfil.findViewById(R.id.userPerfilDisLike).isClickable());
        // Changing currentMusic on the backend is what must unlock the buttons once the profile
        // reads the song again.
        Backend.request("PUT", "users/" + other, new JSONObject().put("currentMusic", frevo));

        // Their songs: opening the list refreshes the current song; a tap opens the vote dialog.
        perfil.findViewById(R.id.userButtonMusics).performClick();
        waitFor(() -> text(perfil, R.id.userCurrentMusic).equals(frevo));
        assertTrue(perfil.findViewById(R.id.userPerfilDisLike).isClickable());
        assertEquals(View.GONE, perfil.findViewById(R.id.layout2).getVisibility());
        // Two songs from the newer array: common, then frevo at position 1.
        assertEquals(2, ((ListView) perfil.findViewById(android.R.id.list)).getCount());
        AlertDialog vote = tapSong(perfil, 1);
        assertEquals("2. " + frevo, shadowOf(vote).getMessage().toString());
        // The negative button records a like; the vote test shows that the positive one records a
        // dislike.
        vote.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        waitFor(() -> liked(frevo, "like"));

        perfil.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, perfil.findViewById(R.id.layout2).getVisibility());
        // Back removes the list fragment and shows the profile body again.
        assertNull(perfil.getFragmentManager().findFragmentByTag("list_fragment"));
    }

    @Test
    public void profileRulesNamesMilesIosRingtoneAndSongsInCommonReadHere() throws Exception {
        signInHere();
        // Miles, so the 11 km distance shows as 7mi.
        new Preferences_(app).km().put(false);
        // The device's songs not read at sign-in yet: the profile reads them.
        DataHolder.getInstance().setMyList(new ArrayList<>());
        DataHolder.getInstance().setJaPegouMusicas(false);
        String other = other("Bia Rocha", new JSONObject().put("location", near()).put("currentMusic", "Xote " + id)
                .put("ringtone", "Marimba").put("deviceType", "ios"));
        // The first entry differs from a device song only in letter case, yet it is expected to
        // count as shared.
        musicArray(other, "GAROTA DE IPANEMA - TOM JOBIM", "Frevo " + id, "Aguas de Marco - Elis Regina");

        UserPerfil_ perfil = visitFromRow(other);
        waitFor(() -> text(perfil, R.id.userButtonComon).contains("("));
        assertTrue(text(perfil, R.id.userPerfilName).startsWith("Bia Rocha, "));
        assertEquals("7mi", text(perfil, R.id.userPerfilDistance));
        // Two in common: the Ipanema and Marco songs, while frevo belongs to this run only.
        assertEquals(perfil.getString(R.string.userPerfilButton2) + " (2)", text(perfil, R.id.userButtonComon));

        // Songs in common keep the device's spelling and order; the list button closes the list.
        perfil.findViewById(R.id.userButtonComon).performClick();
        idle();
        ListView list = (ListView) perfil.findViewById(android.R.id.list);
        assertEquals("Aguas de Marco - Elis Regina", list.getAdapter().getItem(0));
        assertEquals("Garota de Ipanema - Tom Jobim", list.getAdapter().getItem(1));
        perfil.findViewById(R.id.buttonList).performClick();
        idle();
        assertEquals(View.VISIBLE, perfil.findViewById(R.id.layout3).getVisibility());

        // An iOS user's ringtone is the fixed text, not the one saved.
        perfil.findViewById(R.id.userButtonRing).performClick();
        idle();
        list = (ListView) perfil.findViewById(android.R.id.list);
        // One row, even though a ringtone is saved for this user.
        assertEquals(1, list.getCount());
        assertEquals(perfil.getString(R.string.ringtoneIos), list.getAdapter().getItem(0));
    }

    @Test
    public void voteDialogVotesOnceCountsTowardTheDailyLimitAndStopsThere() throws Exception {
        signInHere();
        String a = "Baiao " + id, b = "Choro " + id, current = "Maracatu " + id;
        // This user has no location, so the profile is opened through visit() rather than a nearby
        // row.
        String other = other("Caio Nunes", new JSONObject().put("currentMusic", current));
        musicArray(other, a, b);
        UserPerfil_ perfil = visit(other);
        perfil.findViewById(R.id.userButtonMusics).performClick();
        idle();

        AlertDialog vote = tapSong(perfil, 0);
        assertEquals("1. " + a, shadowOf(vote).getMessage().toString());
        vote.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitFor(() -> liked(a, "dislike"));
        Preferences_ prefs = new Preferences_(app);
        // The likes counter goes up for a dislike too, so it counts votes of either kind.
        assertEquals(1, (int) prefs.likes().get());

        vote = tapSong(perfil, 0);
        // A second tap on a voted song adds the already-voted note after two CRLF pairs.
        assertEquals("1. " + a + "\r\n\r\n" + perfil.getString(R.string.alreadyVoted), shadowOf(vote).getMessage().toString());

        // At the day's limit the list and the current song show the limit dialog and save nothing.
        prefs.likes().put(DataHolder.getInstance().getLimit());
        vote = tapSong(perfil, 1);
        assertEquals("2. " + b, shadowOf(vote).getMessage().toString());
        // At the limit, the positive button carries the limit notice instead of casting a vote.
        assertEquals(perfil.getString(R.string.voteLimit), vote.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        perfil.onBackPressed();
        idle();
        perfil.findViewById(R.id.userPerfilDisLike).performClick();
        assertEquals(current, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The dislike button stays clickable and the counter stays at the limit, since nothing was
        // saved.
        assertTrue(perfil.findViewById(R.id.userPerfilDisLike).isClickable());
        assertEquals(DataHolder.getInstance().getLimit(), (int) prefs.likes().get());
    }

    /** Taps the chat button or the menu's chat action; returns the screen opened or the dialog's text. */
    private static String chat(UserPerfil_ perfil, boolean menu) {
        // Clears old dialogs and drains activities already started, so what waitFor sees comes
        // from this tap alone.
        ShadowAlertDialog.reset();
        while (shadowOf(perfil).getNextStartedActivity() != null) {
            idle();
        }
        if (menu) {
            shadowOf(perfil).clickMenuItem(R.id.action_chat);
        } else {
            perfil.findViewById(R.id.userButtonChat).performClick();
        }
        String[] seen = new String[1];
        waitFor(() -> {
            Intent next = shadowOf(perfil).getNextStartedActivity();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // A started activity is reported by its class name with the package stripped, such as
            // Chat_; otherwise the dialog's message is used.
            seen[0] = next != null ? next.getComponent().getShortClassName().replaceAll(".*\\.", "")
                    : dialog != null ? shadowOf(dialog).getMessage().toString() : null;
            return seen[0] != null;
        });
        return seen[0];
    }

    @Test
    public void chatButtonAndMenuRouteByTheChatStatusBetweenTheTwo() throws Exception {
        ParseUser me = signInHere();
        String other = other("Duda Prado", new JSONObject().put("currentMusic", "Coco " + id));
        Backend.addPhoto(other, png(10, 10));
        UserPerfil_ perfil = visit(other);
        String sent = perfil.getString(R.string.alert_sent) + " Duda Prado";

        // No Chat exists yet, so both routes open CreateGreeting_.
        assertEquals("CreateGreeting_", chat(perfil, false));
        assertEquals("CreateGreeting_", chat(perfil, true));

        // Sent to me: the greeting screen, handed the greeting; ignoring it rejects the Chat.
        String chat = Backend.create("Chat", new JSONObject().put("sender", Backend.pointer("_User", other))
                .put("receiver", Backend.pointer("_User", me.getObjectId())).put("status", "sent").put("greeting", "Oi"));
        assertEquals("Greeting_", chat(perfil, true));
        Greeting_ greeting = Robolectric.buildActivity(Greeting_.class).setup().get();
        greeting.findViewById(R.id.buttonIgnore).performClick();
        waitFor(greeting::isFinishing);
        assertEquals("rejected", Backend.request("GET", "classes/Chat/" + chat, null).getString("status"));
        // The status is put back to sent so the button route can be checked against the same Chat.
        Backend.request("PUT", "classes/Chat/" + chat, new JSONObject().put("status", "sent"));
        assertEquals("Greeting_", chat(perfil, false));
        // The greeting handed to Greeting_ is this very Chat.
        assertEquals(chat, DataHolder.getInstance().getCurrentGreeting().getObjectId());

        // Rejected, sent to me: the menu tells it was sent; the button accepts it and opens the chat.
        Backend.request("PUT", "classes/Chat/" + chat, new JSONObject().put("status", "rejected"));
        assertEquals(perfil.getString(R.string.alert_sent) + " Duda Prado", chat(perfil, true));
        // The button accepts the rejected Chat and opens Chat_; after that, both routes go to
        // Chat_.
        assertEquals("Chat_", chat(perfil, false));
        assertEquals("accepted", Backend.request("GET", "classes/Chat/" + chat, null).getString("status"));
        assertEquals("Chat_", chat(perfil, true));
        assertEquals("Chat_", chat(perfil, false));

        // Sent by me, pending or rejected: both tell it was already sent.
        Backend.request("PUT", "classes/Chat/" + chat, new JSONObject().put("status", "sent")
                .put("sender", Backend.pointer("_User", me.getObjectId())).put("receiver", Backend.pointer("_User", other)));
        // The roles are now swapped, so the signed-in user is the sender.
        assertEquals(sent, chat(perfil, false));
        assertEquals(sent, chat(perfil, true));
        Backend.request("PUT", "classes/Chat/" + chat, new JSONObject().put("status", "rejected"));
        assertEquals(sent, chat(perfil, false));
        assertEquals(sent, chat(perfil, true));

        // Blocked: the button shows the dialog; the menu does nothing.
        Backend.request("PUT", "classes/Chat/" + chat, new JSONObject().put("status", "blocked"));
        assertEquals(sent, chat(perfil, false));
        ShadowAlertDialog.reset();
        shadowOf(perfil).clickMenuItem(R.id.action_chat);
        // Waiting a full second shows that nothing appears later, which waitFor alone cannot show.
        runFor(1000);
        assertNull(shadowOf(perfil).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void queriesThatFailLeaveTheProfileAsItIsAndOpenNothing() throws Exception {
        signInHere();
        String other = other("Eva Torres", new JSONObject().put("currentMusic", "Xote " + id));
        Backend.addPhoto(other, png(10, 10));
        DataHolder.getInstance().setCurrentVisitUser(ParseUser.getQuery().get(other));
        UserPerfil_ perfil;
        // Photo and song queries are refused only inside this block, and the screen gets 1.5 s to
        // try and fail.
        try (AutoCloseable photos = Backend.refuse("UserPhoto", "find");
             AutoCloseable songs = Backend.refuse("MusicArray", "find")) {
            perfil = Robolectric.buildActivity(UserPerfil_.class).setup().get();
            runFor(1500);
        }
        // The pager has no adapter, because the refused photo query left it unfilled.
        assertNull(((ViewPager) perfil.findViewById(R.id.pager)).getAdapter());
        while (shadowOf(perfil).getNextStartedActivity() != null) {
            idle();
        }
        // With Chat queries refused, neither the button nor the menu may start an activity.
        try (AutoCloseable chats = Backend.refuse("Chat", "find")) {
            perfil.findViewById(R.id.userButtonChat).performClick();
            shadowOf(perfil).clickMenuItem(R.id.action_chat);
            runFor(1500);
        }
        assertNull(shadowOf(perfil).getNextStartedActivity());
    }
}
