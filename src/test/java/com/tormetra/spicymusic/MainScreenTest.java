/*
 * Drives MainActivity_ for a signed-in user: the nearby list built from backend users around a GPS
 * fix, like and dislike votes with their daily limit, top lists opened from the drawer, drawer
 * navigation and sharing, opening a chat according to its status, and songs reported by music
 * player broadcasts. Each test places its users north of a random point and records their ids, and
 * deleteUsers removes them afterwards. openMain must run before the row helpers, because it sets
 * me, controller, main and list. The tag suffix makes song names unique, so Like and SingleMusic
 * queries see only this run's records.
 */
package com.tormetra.spicymusic;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.parse.ParseImageView;
import com.parse.ParseUser;
import com.tormetra.spicymusic.activities.Chat_;
import com.tormetra.spicymusic.activities.CreateGreeting_;
import com.tormetra.spicymusic.activities.Greeting_;
import com.tormetra.spicymusic.activities.Greetings_;
import com.tormetra.spicymusic.activities.MainActivity_;
import com.tormetra.spicymusic.activities.Messages_;
import com.tormetra.spicymusic.activities.MyPerfil_;
import com.tormetra.spicymusic.activities.Settings2_;
import com.tormetra.spicymusic.activities.Top100_;
import com.tormetra.spicymusic.adapter.MyAdapter2;
import com.tormetra.spicymusic.utils.BackGroundServices;
import com.tormetra.spicymusic.utils.Preferences_;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen as the signed-in app opens it: people nearby, votes, drawer, chats, the playing song. */
public class MainScreenTest extends AppCase {
    /**
     * Birthdays are set to 01/01 of YEAR minus age, so the age computed today equals the requested
     * age.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
    /** A point of these tests' own, far from other tests' users; the users made here are deleted after. */
    private final double lat = -65 - Math.random() * 10, lon = Math.random() * 340 - 170;
    private final List<String> users = new ArrayList<>();
    /**
     * A leading space plus nanoseconds. Songs are named "title" + tag, so they also read as "title
     * <n>".
     */
    private final String tag = " " + System.nanoTime();
    private ParseUser me;
    private ActivityController<MainActivity_> controller;
    private MainActivity_ main;
    private ListView list;
    private Preferences_ prefs;

    /** Signs in, opens the main screen as Login_ starts it, gives the GPS fix and waits for the rows. */
    private void openMain(int rows) throws Exception {
        // signIn leaves the MainActivity_ intent as the application's next started activity. The
        // screen is built from that intent so it gets the same extras.
        me = signIn("Ana Lima", "05/05/1990", "female", "Rio");
        users.add(me.getObjectId());
        controller = Robolectric.buildActivity(MainActivity_.class, shadowOf(app).getNextStartedActivity()).setup();
        main = controller.get();
        list = (ListView) main.findViewById(R.id.musicNearList);
        fixAndWait(rows);
    }

    private void fixAndWait(int rows) {
        Device.setLocation(app, lat, lon);
        // The rows count only after the loading slider is hidden and the adapter holds the
        // expected number. The extra frame lays the rows out so row() can find them.
        waitFor(() -> main.findViewById(R.id.sliderLoading).getVisibility() == View.GONE
                && list.getAdapter().getCount() == rows);
        frame();
    }

    /** Lets a frame pass, where the lists lay their rows out. */
    private static void frame() {
        // Advancing the main looper clock by 50 ms runs layout passes and posted tasks due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Another user of that age, km kilometres north of this test's point; returns its objectId. */
    private String user(String name, String gender, int age, String song, double km) throws Exception {
        // One degree of latitude is taken as 111.195 km, so 10 km north adds about 0.0899 degrees.
        // Every user is placed due north, on the test's longitude.
        users.add(Backend.createUser(new JSONObject().put("fbName", name).put("fbBirthday", "01/01/" + (YEAR - age))
                .put("fbGender", gender).put("fbAge", age).put("currentMusic", song)
                .put("location", Backend.geoPoint(lat + km / 111.195, lon))));
        return users.get(users.size() - 1);
    }

    @After
    public void deleteUsers() {
        // me is in users too, so the signed-in account is deleted as well.
        for (String id : users) {
            Backend.request("DELETE", "users/" + id, null);
        }
    }

    /** Robolectric doesn't draw: the drawer slides on the frames drawn here. */
    private void settle() {
        // Twenty draws, each followed by 50 ms of frame time, give about a second of simulated
        // time for the drawer to slide.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            main.getWindow().getDecorView().draw(canvas);
            frame();
        }
    }

    private View row(int position) {
        // A ListView only holds children for visible positions, so the index is offset by the
        // first visible one. Callers select a position first, or this returns null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String text(int position, int id) {
        return text(row(position), id);
    }

    private int background(int position, int id) {
        // Gives the drawable resource the background was inflated from, so states compare as
        // like_off, like_on and so on.
        return shadowOf(row(position).findViewById(id).getBackground()).getCreatedFromResId();
    }

    private JSONArray likes(String song) throws Exception {
        return Backend.find("Like", new JSONObject().put("song", song), "");
    }

    @Test
    public void nearbyListShowsTheUsersAroundAndRefreshes() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG image is encoded here and uploaded as the first user's photo, so its row image
        // can load a bitmap.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        Backend.addPhoto(user("Bia", "female", 30, "Trem Azul - Lo Borges", 10), png.toByteArray());
        user("Caio", "male", 25, "Oceano - Djavan", 20);
        // Far is 200 km away and must be left out, so only two rows are expected.
        user("Far", "male", 25, "Oceano - Djavan", 200);
        openMain(2);

        JSONObject saved = Backend.find("_User", new JSONObject().put("objectId", me.getObjectId()), "").getJSONObject(0);
        assertEquals(lat, saved.getJSONObject("location").getDouble("latitude"), 1e-6);
        assertEquals("Bia, 30", text(0, R.id.nearItemName));
        assertEquals("Trem Azul - Lo Borges", text(0, R.id.nearItemSong));
        // Distances show in whole kilometres with a "km" suffix.
        assertEquals("10km", text(0, R.id.nearItemDistance));
        assertEquals(R.drawable.like_off, background(0, R.id.imageView4));
        assertEquals("Caio, 25", text(1, R.id.nearItemName));
        ParseImageView photo = (ParseImageView) row(0).findViewById(R.id.musicNearImg);
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);

        user("Duda", "female", 40, "Sina - Djavan", 5);
        // Three minutes of looper time start the periodic reload. Duda, at 5 km, becomes row 0
        // because rows are ordered by distance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        fixAndWait(3);
        assertEquals("Duda, 40", text(0, R.id.nearItemName));

        user("Edu", "male", 40, "Sina - Djavan", 7);
        // A pull ends in a view animation that Robolectric doesn't run: its listener is called.
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(main.findViewById(R.id.content_frame))).onRefresh();
        fixAndWait(4);
        assertEquals("Edu, 40", text(1, R.id.nearItemName));

        // Not refreshed while the screen is in the background; back on it, every 3 minutes again.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(View.GONE, main.findViewById(R.id.sliderLoading).getVisibility());
        controller.restart().resume();
        fixAndWait(4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(View.VISIBLE, main.findViewById(R.id.sliderLoading).getVisibility());
    }

    @Test
    public void rowsBindWithoutMyOwnLocationAndARecycledRowDropsTheOldName() throws Exception {
        String bia = user("Bia", "female", 30, "A", 1);
        // A user with only a location, and no name or age, stands at the test's point. openMain(1)
        // shows it isn't listed.
        users.add(Backend.createUser(new JSONObject().put("location", Backend.geoPoint(lat, lon))));
        openMain(1);
        // With my own location removed, the adapter leaves the distance text empty instead of
        // failing.
        me.remove("location");
        // users now holds Bia, the nameless user and me in that order, so size() - 2 is the
        // nameless user.
        MyAdapter2 adapter = new MyAdapter2(main, Arrays.asList(ParseUser.getQuery().get(bia),
                ParseUser.getQuery().get(users.get(users.size() - 2))));
        View row = adapter.getView(0, null, list);
        assertEquals("Bia, 30", text(row, R.id.nearItemName));
        assertEquals("", text(row, R.id.nearItemDistance));
        // Bia's row is passed as convertView for the nameless user; the name field must be
        // cleared, not keep "Bia, 30".
        assertEquals("", text(adapter.getView(1, row, list), R.id.nearItemName));
    }

    @Test
    public void nearbyPagesByThirtyWithinTheGenderAgeAndDistanceSettings() throws Exception {
        prefs = new Preferences_(app);
        // These settings hide men and keep the ages tested below: 23 to 47 are shown, while 22 and
        // 48 are hidden. Distances and the km unit are also read from preferences.
        prefs.edit().men().put(false).minAge().put(5).maxAge().put(10).apply();
        // 16.0934 km is 10 miles, so the same row reads "16km" and later "10mi".
        user("First", "female", 30, "A", 16.0934);
        for (int i = 1; i < 31; i++) {
            // The ages cycle from 24 up to 47, then 23 to 28 for i = 25 to 30, so F30 is 28 and
            // sits 47 km away.
            user("F" + i, "female", 23 + i % 25, "A", 17 + i);
        }
        user("Man", "male", 30, "A", 2);
        user("Young", "female", 22, "A", 3);
        user("Old", "female", 48, "A", 4);
        user("Far", "female", 30, "A", 81);
        // Man, Young, Old and Far at 81 km are left out, leaving 31 matches. The first page holds
        // 30.
        openMain(30);
        assertEquals("16km", text(0, R.id.nearItemDistance));

        // Scrolling to the last row of the page loads the next page, which brings the count to 31.
        list.setSelection(29);
        frame();
        fixAndWait(31);
        list.setSelection(30);
        frame();
        assertEquals("F30, 28", text(30, R.id.nearItemName));

        list.setSelection(0);
        frame();
        // With km off, distances show in whole miles. A pause and resume reloads the list so the
        // change applies.
        prefs.km().put(false);
        controller.pause().resume();
        fixAndWait(30);
        assertEquals("10mi", text(0, R.id.nearItemDistance));
    }

    @Test
    public void likeOnARowSavesTheVoteAndLocksTheRow() throws Exception {
        user("Bia", "female", 30, "Trem Azul" + tag, 10);
        openMain(1);

        // A like sets like_on and makes both vote buttons unclickable. It saves a Like of type
        // "like" and raises the daily count in preferences to 1.
        row(0).findViewById(R.id.imageView4).performClick();
        assertEquals(R.drawable.like_on, background(0, R.id.imageView4));
        assertFalse(row(0).findViewById(R.id.imageView4).isClickable());
        assertFalse(row(0).findViewById(R.id.imageView5).isClickable());
        waitFor(() -> likes("Trem Azul" + tag).length() == 1);
        assertEquals("like", likes("Trem Azul" + tag).getJSONObject(0).getString("type"));
        assertEquals(1, (int) new Preferences_(app).likes().get());
    }

    @Test
    public void votesAreOneASongAndTwentyADayWithTheCountStartingAgainEachDay() throws Exception {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        prefs = new Preferences_(app);
        // Twenty votes already dated today reach the daily limit.
        prefs.edit().likes().put(20).date().put(today).apply();
        user("Bia", "female", 30, "Trem Azul" + tag, 1);
        user("Caio", "male", 30, "Trem Azul" + tag, 2);
        user("Duda", "female", 30, "Sina" + tag, 3);
        openMain(3);

        // At the limit, voting shows a dialog with the song title and voteLimit on its button, and
        // leaves the button clickable.
        row(2).findViewById(R.id.imageView4).performClick();
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sina" + tag, shadowOf(limit).getMessage().toString());
        assertEquals(main.getString(R.string.voteLimit), limit.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertTrue(row(2).findViewById(R.id.imageView4).isClickable());
        limit.dismiss();

        // Yesterday's count is dropped when the list next loads.
        prefs.date().put("20000101");
        controller.pause().resume();
        fixAndWait(3);
        assertEquals(0, (int) prefs.likes().get());
        assertEquals(today, prefs.date().get());

        // Bia and Caio play the same song. After the dislike on Bia's row, liking Caio's row saves
        // nothing: one vote per song, so the count stays 1 and the only Like is the dislike.
        row(0).findViewById(R.id.imageView5).performClick();
        assertEquals(R.drawable.dislike_on, background(0, R.id.imageView5));
        row(1).findViewById(R.id.imageView4).performClick();
        assertEquals(R.drawable.like_off, background(1, R.id.imageView4));
        assertEquals(1, (int) prefs.likes().get());
        waitFor(() -> likes("Trem Azul" + tag).length() == 1);
        assertEquals("dislike", likes("Trem Azul" + tag).getJSONObject(0).getString("type"));

        // Rows bound again show the vote on each row of that song.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        fixAndWait(3);
        assertEquals(R.drawable.dislike_on, background(1, R.id.imageView5));
        assertFalse(row(1).findViewById(R.id.imageView4).isClickable());
    }

    /** The songs of the newest TopList of a type, as Top100_ reads it. */
    private static String top(String type) throws Exception {
        // Takes only the most recently updated list of that type. With none it returns "", which
        // never equals an expected list.
        JSONArray lists = Backend.find("TopList", new JSONObject().put("type", type), "&order=-updatedAt&limit=1");
        return lists.length() == 0 ? "" : lists.getJSONObject(0).optJSONArray("array").toString();
    }

    @Test
    public void votesOnTheRowsMakeTheTopListsThatTheDrawerShowsInVoteOrder() throws Exception {
        // The backend counts every Like there is: only this test's votes are left.
        for (JSONArray likes; (likes = Backend.find("Like", new JSONObject(), "&limit=1000")).length() > 0; ) {
            for (int i = 0; i < likes.length(); i++) {
                Backend.request("DELETE", "classes/Like/" + likes.getJSONObject(i).getString("objectId"), null);
            }
        }
        String[] songs = {"Oceano" + tag, "Sina" + tag, "Lanterna" + tag, "Trem Azul" + tag};
        // Seeded votes: one like for songs[0] and two dislikes for songs[3].
        Backend.create("Like", new JSONObject().put("type", "like").put("song", songs[0]));
        Backend.create("Like", new JSONObject().put("type", "dislike").put("song", songs[3]));
        Backend.create("Like", new JSONObject().put("type", "dislike").put("song", songs[3]));
        for (int i = 0; i < 3; i++) {
            user("U" + i, "female", 30, songs[i], i + 1);
        }
        openMain(3);

        // Row n plays songs[n]. After these clicks, likes are songs[0]=2 and songs[1]=1, and
        // dislikes are songs[3]=2 and songs[2]=1. That gives the like list [0, 1] and the dislike
        // list [3, 2].
        row(1).findViewById(R.id.imageView4).performClick();
        row(0).findViewById(R.id.imageView4).performClick();
        row(2).findViewById(R.id.imageView5).performClick();
        String liked = new JSONArray().put(songs[0]).put(songs[1]).toString();
        String disliked = new JSONArray().put(songs[3]).put(songs[2]).toString();
        waitFor(() -> top("like").equals(liked) && top("dislike").equals(disliked));

        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        String[][] shown = {{songs[0], songs[1]}, {songs[3], songs[2]}};
        int[] colours = {Color.parseColor("#20c764"), Color.RED};
        for (int i = 0; i < 2; i++) {
            // Drawer positions 5 and 6 open Top100_ for the like and dislike lists. Ranks are
            // numbered "01.", "02.", and the first rank is coloured green or red.
            shadowOf(drawer).performItemClick(5 + i);
            Top100_ top = Robolectric.buildActivity(Top100_.class, shadowOf(main).getNextStartedActivity()).setup().get();
            ListView ranks = (ListView) top.findViewById(R.id.list100);
            waitFor(() -> ranks.getChildCount() == 2);
            for (int rank = 0; rank < 2; rank++) {
                assertEquals("0" + (rank + 1) + ".", text(ranks.getChildAt(rank), R.id.top100number));
                assertEquals(shown[i][rank], text(ranks.getChildAt(rank), R.id.top100music));
            }
            assertEquals(colours[i], ((TextView) ranks.getChildAt(0).findViewById(R.id.top100number)).getCurrentTextColor());
        }
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndBackClosesTheDrawerFirst() throws Exception {
        openMain(0);
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        Class<?>[] screens = {MyPerfil_.class, Messages_.class, Greetings_.class, Settings2_.class, Top100_.class};
        // Positions 1 to 4 open their screens. Positions 5 and 6 both open Top100_, and only 5
        // sets isTop.
        for (int i = 1; i <= 6; i++) {
            shadowOf(drawer).performItemClick(i);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[Math.min(i, 5) - 1].getName(), next.getComponent().getClassName());
            assertEquals(i == 5, DataHolder.getInstance().isTop());
        }
        // Position 1's view is passed as convertView to position 2; it must show position 2's
        // label.
        View recycled = drawer.getAdapter().getView(1, null, drawer);
        assertEquals(main.getString(R.string.menu2), text(drawer.getAdapter().getView(2, recycled, drawer), R.id.item));
        shadowOf(drawer).performItemClick(7);
        // Positions 7 and 8 start choosers. The wrapped intent is an email with a fixed recipient,
        // then a text share.
        Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{main.getString(R.string.email6)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        shadowOf(drawer).performItemClick(8);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.email_share), share.getStringExtra(Intent.EXTRA_TEXT));

        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        settle();
        assertTrue(layout.isDrawerOpen(GravityCompat.START));
        // Position 9 holds the share buttons. The first share link carries the app's package as
        // its id parameter.
        drawer.setSelection(9);
        frame();
        View last = drawer.getChildAt(9 - drawer.getFirstVisiblePosition());
        last.findViewById(R.id.buttonShareFacebook).performClick();
        assertEquals("com.tormetra.spicymusic", ((ShareLinkContent) ShareDialog.getLastShown()).getContentUrl().getQueryParameter("id"));
        // The second share button first starts another app's package.
        last.findViewById(R.id.buttonShareTwitter).performClick();
        assertEquals("com.twitter.android", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
        // With activity checks on, an intent no activity resolves throws. Once only the browser
        // URL resolves, the same button starts that URL.
        shadowOf(app).checkActivities(true);
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mobile.twitter.com/compose/tweet"));
        ResolveInfo browserApp = new ResolveInfo();
        browserApp.activityInfo = new ActivityInfo();
        browserApp.activityInfo.packageName = "com.android.browser";
        browserApp.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browser, browserApp);
        last.findViewById(R.id.buttonShareTwitter).performClick();
        assertEquals(browser.getData(), shadowOf(main).getNextStartedActivity().getData());

        // The first back press closes the open drawer. Only the second one moves the task to the
        // back.
        main.onBackPressed();
        settle();
        assertFalse(layout.isDrawerOpen(GravityCompat.START));
        assertFalse(shadowOf(main).isTaskMovedToBack());
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void chatWithSomeoneNewStartsAGreeting() throws Exception {
        String bia = user("Bia", "female", 30, "A", 1);
        openMain(1);
        // While the Chat lookup is refused, tapping chat starts nothing. Once allowed, a user with
        // no chat gets CreateGreeting_ as the visited user.
        try (AutoCloseable refused = Backend.refuse("Chat", "find")) {
            row(0).findViewById(R.id.nearItemChat).performClick();
            runFor(1000);
        }
        assertNull(shadowOf(main).getNextStartedActivity());
        row(0).findViewById(R.id.nearItemChat).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(CreateGreeting_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(bia, DataHolder.getInstance().getCurrentVisitUser().getObjectId());
    }

    /** Opens the chat of a row and returns the screen it starts, or null when a dialog shows instead. */
    private String chatFrom(int position) {
        // Old dialogs are cleared so the wait below sees only one raised by this tap.
        ShadowAlertDialog.reset();
        list.setSelection(position);
        frame();
        row(position).findViewById(R.id.nearItemChat).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void chatOpensByTheStatusOfTheChatBetweenTheTwo() throws Exception {
        String[] names = {"Sent to me", "Sent by me", "Rejected", "Blocked", "Accepted"};
        String[] ids = new String[5];
        for (int i = 0; i < 5; i++) {
            ids[i] = user(names[i], "female", 30, "A", i + 1);
        }
        openMain(5);
        // Row i, at i + 1 km, is paired with chat i.
        String[][] chats = {{ids[0], me.getObjectId(), "sent"}, {me.getObjectId(), ids[1], "sent"},
                {ids[2], me.getObjectId(), "rejected"}, {me.getObjectId(), ids[3], "blocked"},
                {ids[4], me.getObjectId(), "accepted"}};
        String[] chatIds = new String[5];
        for (int i = 0; i < 5; i++) {
            chatIds[i] = Backend.create("Chat", new JSONObject().put("sender", Backend.pointer("_User", chats[i][0]))
                    .put("receiver", Backend.pointer("_User", chats[i][1])).put("status", chats[i][2]).put("greeting", "Oi " + i));
        }

        // A pending chat sent to me opens Greeting_ with its text and the sender's "name, age".
        assertEquals(Greeting_.class.getName(), chatFrom(0));
        assertEquals("Oi 0", DataHolder.getInstance().getCurrentMessage().getText());
        assertEquals("Sent to me, 30", DataHolder.getInstance().getCurrentMessage().getName());
        assertEquals(Chat_.class.getName(), chatFrom(1));
        assertEquals(chatIds[1], DataHolder.getInstance().getCurrentGreeting().getObjectId());
        // A chat the other user sent and that was rejected opens Chat_ and turns to "accepted".
        assertEquals(Chat_.class.getName(), chatFrom(2));
        assertEquals("accepted", Backend.find("Chat", new JSONObject().put("objectId", chatIds[2]), "").getJSONObject(0).getString("status"));
        assertNull(chatFrom(3));
        assertEquals(main.getString(R.string.alert_sent) + " Blocked",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(Chat_.class.getName(), chatFrom(4));
        assertEquals(chatIds[4], DataHolder.getInstance().getCurrentGreeting().getObjectId());
    }

    private static boolean sending() throws Exception {
        // The service's private static sending flag is read by reflection, so a test can wait
        // until a save finishes.
        Field field = BackGroundServices.class.getDeclaredField("mandando");
        field.setAccessible(true);
        return field.getBoolean(null);
    }

    private JSONArray listened() throws Exception {
        // This user's "Listened" songs, oldest first, so indexes follow play order.
        return Backend.find("SingleMusic", Backend.relatedTo("_User", me.getObjectId(), "Listened"), "&order=createdAt");
    }

    private void play(String player, String artist, String track) throws Exception {
        // The broadcast carries the artist and track. idle() delivers it, then the wait lets the
        // service finish its save.
        app.sendBroadcast(new Intent(player).putExtra("artist", artist).putExtra("track", track));
        idle();
        waitFor(() -> !sending());
    }

    @Test
    public void songPlayingOnSpotifyBecomesTheCurrentSongAndIsListened() throws Exception {
        openMain(0);
        // Playback must be reported as playing before metadata counts.
        app.sendBroadcast(new Intent("com.spotify.music.playbackstatechanged").putExtra("playing", true));
        play("com.spotify.music.metadatachanged", "Lo Borges", "Trem Azul" + tag);

        // The song is stored as "track - artist", both as the user's currentMusic and as one
        // Listened entry.
        String song = "Trem Azul" + tag + " - Lo Borges";
        waitFor(() -> listened().length() == 1 && song.equals(Backend.find("_User",
                new JSONObject().put("objectId", me.getObjectId()), "").getJSONObject(0).optString("currentMusic")));
        assertEquals(song, listened().getJSONObject(0).getString("song"));
    }

    @Test
    public void playersSkipTheirPlaceholderArtistsAndTheSameSongTwice() throws Exception {
        openMain(0);
        app.sendBroadcast(new Intent("com.spotify.music.playbackstatechanged").putExtra("playing", true));
        app.sendBroadcast(new Intent("com.android.music.playstatechanged").putExtra("playing", true));
        // These three broadcasts have artists the service skips, including an empty one, so none
        // is saved.
        play("com.spotify.music.metadatachanged", "Spotify", "Ad");
        play("com.android.music.metachanged", "Deezer", "Flow");
        play("com.android.music.metachanged", "", "Nobody");
        play("com.android.music.metachanged", "Djavan", "Sina" + tag);
        // Waits until the first song is saved, so the repeat below is compared with a stored
        // value.
        waitFor(() -> me.getString("currentMusic") != null && !me.isDirty());
        // The same song from another player isn't counted again; the next different song is.
        play("com.spotify.music.metadatachanged", "Djavan", "Sina" + tag);
        play("com.spotify.music.metadatachanged", "Djavan", "Oceano" + tag);
        waitFor(() -> listened().length() == 2);

        assertEquals("Sina" + tag + " - Djavan", listened().getJSONObject(0).getString("song"));
        assertEquals("Oceano" + tag + " - Djavan", listened().getJSONObject(1).getString("song"));
    }

    @Test
    public void aSongTheServerRefusesOrThatPlaysSignedOutIsNotTakenAndTheNextIs() throws Exception {
        openMain(0);
        app.sendBroadcast(new Intent("com.spotify.music.playbackstatechanged").putExtra("playing", true));
        // When the SingleMusic save is refused, currentMusic stays unset.
        try (AutoCloseable refused = Backend.refuse("SingleMusic", "create")) {
            play("com.spotify.music.metadatachanged", "Djavan", "Sina" + tag);
        }
        assertNull(me.getString("currentMusic"));

        // A song played while signed out is dropped.
        ParseUser.logOut();
        play("com.spotify.music.metadatachanged", "Djavan", "Flor" + tag);
        JSONObject other = new JSONObject();
        // createUser writes the new username into the object passed, and the login reads it from
        // there.
        users.add(Backend.createUser(other));
        ParseUser.logIn(other.getString("username"), "secret");
        play("com.spotify.music.metadatachanged", "Djavan", "Oceano" + tag);
        JSONArray[] listened = new JSONArray[1];
        // users.get(1) is the new user, since me was added first. Only the song played after its
        // login is recorded.
        waitFor(() -> (listened[0] = Backend.find("SingleMusic", Backend.relatedTo("_User", users.get(1), "Listened"), "")).length() == 1);
        assertEquals("Oceano" + tag + " - Djavan", listened[0].getJSONObject(0).getString("song"));
    }
}
