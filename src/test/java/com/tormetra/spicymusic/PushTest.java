/*
 * Sends Parse push intents to the app as broadcasts and checks what they cause. A received push
 * posts a notification aimed at Chat_, Greeting_ or the main screen, depending on whether the
 * payload has "chat", "greeting" or neither. Vibration and sound follow the preferences. An opened
 * push starts the matching screen with the chat loaded. A push for the chat already on screen only
 * reloads it. The played list records every media source the app prepares, which is how sound is
 * detected.
 */
package com.tormetra.spicymusic;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ListView;

import com.parse.ParseUser;
import com.tormetra.spicymusic.activities.Chat_;
import com.tormetra.spicymusic.activities.Greeting_;
import com.tormetra.spicymusic.activities.MainActivity_;
import com.tormetra.spicymusic.utils.Preferences_;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static com.tormetra.spicymusic.GreetingTest.addMessage;
import static com.tormetra.spicymusic.GreetingTest.chat;
import static com.tormetra.spicymusic.GreetingTest.otherUser;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppCase {

    /**
     * Filled by the media info provider that deliver installs, one entry per source the app
     * prepares.
     */
    private final List<DataSource> played = new ArrayList<>();

    /** Delivers a push intent to the app as Android does, with its payload in com.parse.Data. */
    private void deliver(String action, JSONObject data) {
        // Installed before every broadcast so that any player the app prepares gets a 1000 ms
        // duration with no preparation delay and is recorded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // The payload goes in as a JSON string in com.parse.Data, and the package is set so only
        // this app receives it.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra("com.parse.Data", data.toString()));
        idle();
    }

    private Notification notification() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Waits for exactly one notification, so a test that posts a second notification must
        // cancel the earlier one first.
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private static String target(Notification notification) {
        // Reads the activity named by the intent stored in the notification's PendingIntent.
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    /** Waits for the app to start that activity; the starts before it are passed over. */
    private Intent started(Class<?> activity) {
        // A one-element array lets the lambda write the match back out.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains the queue of started activities until one matches; earlier non-matching
            // starts are consumed and dropped. The loop runs inside waitFor, so starts that happen
            // later are also seen.
            for (Intent next; found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                found[0] = activity.getName().equals(next.getComponent().getClassName()) ? next : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void aChatPushNotifiesToTheChatAndOpeningItStartsTheChatLoaded() throws Exception {
        ParseUser me = signIn("Dalva Neves", "01/15/1990", "female", "Recife, Brazil");
        String chat = chat(otherUser("Edu Farias", "02/16/1985"), me.getObjectId(), "accepted", "Oi");
        JSONObject data = new JSONObject().put("chat", chat).put("alert", "Edu Farias: Oi").put("sound", "default");

        deliver("com.parse.push.intent.RECEIVE", data);
        Notification notification = notification();
        assertEquals("Edu Farias: Oi", shadowOf(notification).getContentText());
        assertEquals(Chat_.class.getName(), target(notification));
        // The pattern alternates off and on times in milliseconds, starting with a 150 ms pause.
        assertArrayEquals(new long[]{150, 300, 150, 300}, notification.vibrate);
        waitFor(() -> !played.isEmpty());
        // Receiving the push has already made this chat the current greeting.
        assertEquals(chat, DataHolder.getInstance().getCurrentGreeting().getObjectId());

        // Clearing it shows that it is the open action that loads the chat again.
        DataHolder.getInstance().setCurrentGreeting(null);
        deliver("com.parse.push.intent.OPEN", data);
        started(Chat_.class);
        assertEquals(chat, DataHolder.getInstance().getCurrentGreeting().getObjectId());
        // The sender comes back populated, so its fbName is readable without another fetch.
        assertEquals("Edu Farias", DataHolder.getInstance().getCurrentGreeting().getParseUser("sender").getString("fbName"));
    }

    @Test
    public void eachPayloadTakesItsBranchAndTheOpenChatReloadsInPlace() throws Exception {
        ParseUser me = signIn("Fabia Gomes", "03/17/1992", "female", "Recife, Brazil");
        String gil = otherUser("Gil Antunes", "04/18/1986");
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        // A push for the chat on screen reloads it and posts nothing.
        String chat = chat(gil, me.getObjectId(), "accepted", "Oi", new String[]{gil, "Primeira"});
        ListView list = ChatTest.list(ChatTest.open(chat));
        // The chat opens with the one message it was created with.
        waitFor(() -> list.getAdapter().getCount() == 1);
        addMessage(chat, gil, "Segunda");
        deliver("com.parse.push.intent.RECEIVE", new JSONObject().put("chat", chat).put("alert", "Gil Antunes: Segunda"));
        // The new message shows up only if the push reloads the open chat; no notification may be
        // posted for it.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        // Marks the chat as closed so the pushes below are handled as if no chat were on screen.
        DataHolder.getInstance().setChatOpen(false);

        // A greeting notifies to Greeting_, without vibration or sound when they are off, and
        // opening it shows that greeting.
        Preferences_ prefs = new Preferences_(app);
        prefs.vibrate().put(false);
        prefs.music().put(false);
        String greeting = chat(gil, me.getObjectId(), "sent", "Quer conversar?");
        JSONObject data = new JSONObject().put("greeting", greeting).put("alert", "Gil Antunes sent you a greeting");
        deliver("com.parse.push.intent.RECEIVE", data);
        Notification notification = notification();
        assertEquals(Greeting_.class.getName(), target(notification));
        // With vibration off, the notification has no pattern at all, not an empty one.
        assertNull(notification.vibrate);
        // Receiving a greeting push stores the sender's name with age and the greeting text as the
        // current message.
        assertEquals("Gil Antunes, " + DataHolder.getInstance().age("04/18/1986"),
                DataHolder.getInstance().getCurrentMessage().getName());
        assertEquals("Quer conversar?", DataHolder.getInstance().getCurrentMessage().getText());
        DataHolder.getInstance().setCurrentGreeting(null);
        deliver("com.parse.push.intent.OPEN", data);
        started(Greeting_.class);
        assertEquals(greeting, DataHolder.getInstance().getCurrentGreeting().getObjectId());
        // Checked after both greeting pushes: with music off, neither played a sound.
        assertTrue(played.isEmpty());

        // Any other push notifies to, and opens, the main screen.
        manager.cancelAll();
        data = new JSONObject().put("alert", "Novidades");
        deliver("com.parse.push.intent.RECEIVE", data);
        assertEquals(MainActivity_.class.getName(), target(notification()));
        deliver("com.parse.push.intent.OPEN", data);
        started(MainActivity_.class);
    }

    @Test
    public void withTheMainScreenRunningOpeningAPushStartsItsScreenAlone() throws Exception {
        ParseUser me = signIn("Heloisa Dias", "05/19/1991", "female", "Recife, Brazil");
        String ivo = otherUser("Ivo Paiva", "06/20/1984");
        // Marks the main screen as already running.
        DataHolder.getInstance().setMainStarted(true);
        // Empties the queue of started activities so the first start read below comes from the
        // push.
        while (shadowOf(app).getNextStartedActivity() != null) {
            idle();
        }
        String chat = chat(ivo, me.getObjectId(), "accepted", "Oi");
        String greeting = chat(ivo, me.getObjectId(), "sent", "Oi Heloisa");
        Class<?>[] screens = {Chat_.class, Greeting_.class};
        JSONObject[] payloads = {new JSONObject().put("chat", chat), new JSONObject().put("greeting", greeting)};
        for (int i = 0; i < 2; i++) {
            // put returns the same payload object, which then carries the alert.
            deliver("com.parse.push.intent.OPEN", payloads[i].put("alert", "Ivo Paiva"));
            Intent[] next = new Intent[1];
            // Takes the very first start after the push, unlike started(), so anything started
            // before the expected screen would fail the assertion.
            waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
            assertEquals(screens[i].getName(), next[0].getComponent().getClassName());
            // The activity is started from a broadcast, outside any activity, so it needs a new
            // task.
            assertTrue((next[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            runFor(500);
            // No second start follows, so with the main screen running only the push's own screen
            // is opened.
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }
}
