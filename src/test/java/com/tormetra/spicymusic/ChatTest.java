/*
 * Drives the chat screen against the local Parse server: both sides of a conversation with day
 * headers, times and photos; sending, which updates the Chat's lastMessage, adds to its Messages
 * relation and pushes to the other user; a periodic reload that rebuilds the list only when the
 * message count changes; and blocking, denouncing, or opening with no chat. Each test signs in,
 * creates the other user and the Chat through GreetingTest's helpers, puts the Chat in DataHolder
 * as the current greeting, and only then builds Chat_, which reads it from there.
 */
package com.tormetra.spicymusic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.tormetra.spicymusic.activities.Chat_;
import com.tormetra.spicymusic.activities.Messages_;
import com.tormetra.spicymusic.activities.UserPerfil_;
import com.tormetra.spicymusic.adapter.MyAdapter5;
import com.tormetra.spicymusic.utils.ChatMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import static com.tormetra.spicymusic.GreetingTest.PNG;
import static com.tormetra.spicymusic.GreetingTest.addMessage;
import static com.tormetra.spicymusic.GreetingTest.chat;
import static com.tormetra.spicymusic.GreetingTest.otherUser;
import static com.tormetra.spicymusic.GreetingTest.push;
import static com.tormetra.spicymusic.GreetingTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppCase {

    /** Opens Chat_ on a Chat loaded as Messages_ loads it. */
    static Chat_ open(String chat) throws Exception {
        // The greeting must be set before the activity is built; include brings the sender and
        // receiver users' fields in the same query.
        DataHolder.getInstance().setCurrentGreeting(
                ParseQuery.getQuery("Chat").include("sender").include("receiver").get(chat));
        // setup() takes the activity through create, start and resume, so its first load is
        // already under way when this returns.
        return Robolectric.buildActivity(Chat_.class).setup().get();
    }

    static ListView list(Chat_ chat) {
        return (ListView) chat.findViewById(R.id.list);
    }

    private static Bitmap bitmap(View row, int id) {
        // Casts the drawable to BitmapDrawable; the test calls it only after waiting for
        // DataHolder's pictures.
        return ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap();
    }

    @Test
    public void chatShowsBothSidesAndSendSavesTheMessagePushesAndReloads() throws Exception {
        ParseUser me = signIn("Xenia Prado", "05/05/1990", "female", "Recife, Brazil");
        Backend.addPhoto(me.getObjectId(), PNG);
        String yuri = otherUser("Yuri Costa", "07/07/1988");
        // The two {authorId, text} pairs give the chat one message from each side, the signed-in
        // user's first.
        String chat = chat(me.getObjectId(), yuri, "accepted", "Oi Yuri",
                new String[]{me.getObjectId(), "Oi Yuri"}, new String[]{yuri, "Oi Xenia"});
        Chat_ screen = open(chat);
        ListView list = list(screen);

        assertEquals("Yuri Costa", screen.getSupportActionBar().getTitle());
        // Messages load in background, so the test waits for both rows instead of asserting at
        // once.
        waitFor(() -> list.getAdapter().getCount() == 2);
        View mine = list.getAdapter().getView(0, null, list);
        Calendar today = Calendar.getInstance();
        assertEquals(View.VISIBLE, mine.findViewById(R.id.header).getVisibility());
        // The header reads the day, " de " and the month's name; the month name for today is
        // expected in English here.
        assertEquals(today.get(Calendar.DAY_OF_MONTH) + " de " + today.getDisplayName(Calendar.MONTH, Calendar.LONG,
                Locale.ENGLISH), text(mine, R.id.date));
        // Own messages use myLayout with lineRed and hide userLayout; the other side's use
        // userLayout with lineVerde.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.myLayout).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.userLayout).getVisibility());
        assertEquals("Oi Yuri", text(mine, R.id.lineRed));
        // The hour is not zero-padded, so both "9:05" and "14:30" match.
        assertTrue(text(mine, R.id.myTime).matches("\\d{1,2}:\\d\\d"));
        View theirs = list.getAdapter().getView(1, null, list);
        // Same day as the row above, so no header.
        assertEquals(View.GONE, theirs.findViewById(R.id.header).getVisibility());
        assertEquals(View.VISIBLE, theirs.findViewById(R.id.userLayout).getVisibility());
        assertEquals("Oi Xenia", text(theirs, R.id.lineVerde));
        // Both pictures download separately, and rows show them only once DataHolder holds both,
        // so rows are built again after this wait.
        waitFor(() -> DataHolder.getInstance().getProfilePic() != null && DataHolder.getInstance().getUserPic() != null);
        assertNotNull(bitmap(list.getAdapter().getView(0, null, list), R.id.myPic));
        // A fresh row, since the earlier one was made before the pictures arrived.
        theirs = list.getAdapter().getView(1, null, list);
        assertNotNull(bitmap(theirs, R.id.userPic));
        assertEquals("Oi Yuri", ((ChatMessage) list.getItemAtPosition(0)).getMessage());

        // Tapping the other user's photo opens their profile and records them in DataHolder as the
        // visited user.
        theirs.findViewById(R.id.userPic).performClick();
        assertEquals(UserPerfil_.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(yuri, DataHolder.getInstance().getCurrentVisitUser().getObjectId());

        EditText text = (EditText) screen.findViewById(R.id.text);
        // A message of only blanks and line breaks is not sent: the field keeps its text.
        text.setText(" \n ");
        screen.findViewById(R.id.buttonSend).performClick();
        assertEquals(" \n ", text.getText().toString());
        text.setText("Tudo bem?");
        screen.findViewById(R.id.buttonSend).performClick();
        // A sent message becomes the third row and the Chat's lastMessage, the Messages relation
        // grows to three, and a "chat" push goes to Yuri's installation with the alert "sender
        // name: text".
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Tudo bem?", text(list.getAdapter().getView(2, null, list), R.id.lineRed));
        assertEquals("Tudo bem?", Backend.request("GET", "classes/Chat/" + chat, null).getString("lastMessage"));
        assertEquals(3, Backend.find("Message", Backend.relatedTo("Chat", chat, "Messages"), "").length());
        JSONObject push = push("chat", chat);
        assertEquals("Xenia Prado: Tudo bem?", push.getJSONObject("data").getString("alert"));
        assertEquals(yuri, push.getJSONArray("installations").getJSONObject(0).getString("userId"));

        // A message the server doesn't take changes nothing and stays in the field to send again.
        int pushes = Backend.pushes().size();
        // Only create on Message is refused; closing the handle at the end of the try gives the
        // permission back before the resend below.
        try (AutoCloseable refused = Backend.refuse("Message", "create")) {
            text.setText("Perdida?");
            screen.findViewById(R.id.buttonSend).performClick();
            waitFor(() -> text.getText().toString().equals("Perdida?"));
            // Gives the failed request time to finish while the permission is still refused, so it
            // cannot succeed late.
            runFor(1000);
        }
        // Neither lastMessage nor the number of recorded pushes changed.
        assertEquals("Tudo bem?", Backend.request("GET", "classes/Chat/" + chat, null).getString("lastMessage"));
        assertEquals(pushes, Backend.pushes().size());
        // Sending again with the kept text now succeeds, as a fourth row.
        screen.findViewById(R.id.buttonSend).performClick();
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals("Perdida?", Backend.request("GET", "classes/Chat/" + chat, null).getString("lastMessage"));
    }

    @Test
    public void thePollReloadsOnlyWhenTheCountChangedAndDaysGetHeaders() throws Exception {
        ParseUser me = signIn("Zilda Rocha", "08/08/1993", "female", "Recife, Brazil");
        String alan = otherUser("Alan Souto", "09/09/1989");
        // Alan started this chat and wrote its one message, so it shows on the other side, in
        // lineVerde.
        String chat = chat(alan, me.getObjectId(), "accepted", "Oi", new String[]{alan, "Primeira"});
        DataHolder.getInstance().setCurrentGreeting(
                ParseQuery.getQuery("Chat").include("sender").include("receiver").get(chat));
        // The controller is kept so the activity can be paused, stopped and destroyed later.
        ActivityController<Chat_> controller = Robolectric.buildActivity(Chat_.class).setup();
        ListView list = list(controller.get());
        waitFor(() -> list.getAdapter().getCount() == 1);

        JSONArray messages = Backend.find("Message", Backend.relatedTo("Chat", chat, "Messages"), "");
        // Changes the message's text on the server without changing the message count.
        Backend.request("PUT", "classes/Message/" + messages.getJSONObject(0).getString("objectId"),
                new JSONObject().put("text", "Editada"));
        // Moving the main looper's clock 15 seconds fires the poll; the count is still one, so the
        // list is not reloaded and the old text stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        runFor(1500);
        assertEquals("Primeira", text(list.getAdapter().getView(0, null, list), R.id.lineVerde));

        // A new message makes the count two, so the next poll reloads and brings both messages,
        // the edited one included.
        addMessage(chat, alan, "Segunda");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Editada", text(list.getAdapter().getView(0, null, list), R.id.lineVerde));
        assertEquals("Segunda", text(list.getAdapter().getView(1, null, list), R.id.lineVerde));

        // Once the screen is gone, the poll stops.
        controller.pause().stop().destroy();
        // After destroy the clock moves again, yet the list keeps two rows though the server now
        // has three messages.
        addMessage(chat, alan, "Terceira");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        runFor(1500);
        assertEquals(2, list.getAdapter().getCount());

        // A header on the first message and on each message of a new day (day and month).
        MyAdapter5 days = new MyAdapter5(null, app, Arrays.asList(new ChatMessage(5, 3, "9:05", alan, "a"),
                new ChatMessage(5, 3, "9:06", alan, "b"), new ChatMessage(6, 3, "9:07", alan, "c"),
                new ChatMessage(6, 4, "9:08", alan, "d")), 1080, 3f);
        // Day/month 5/3, 5/3, 6/3, 6/4: the first message gets a header, the second shares its day
        // and month, the third changes day, and the fourth changes month on the same day.
        int[] shown = {View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i], days.getView(i, null, list).findViewById(R.id.header).getVisibility());
        }
        // Month 4 takes its name from R.string.april.
        assertEquals("6 de " + app.getString(R.string.april), text(days.getView(3, null, list), R.id.date));
    }

    @Test
    public void blockAndDenounceSaveBlockedAndWithNoChatItGoesToMessages() throws Exception {
        ParseUser me = signIn("Bruna Telles", "10/10/1995", "female", "Recife, Brazil");
        String caio = otherUser("Caio Duarte", "11/11/1987");
        String blocked = chat(caio, me.getObjectId(), "accepted", "Oi");
        // Blocking is tried on a chat Caio started, denouncing on one the signed-in user started.
        String denounced = chat(me.getObjectId(), caio, "accepted", "Olá");

        Chat_ screen = open(blocked);
        // Blocking sets the Chat's status to "blocked", closes the screen and clears DataHolder's
        // chat-open flag.
        shadowOf(screen).clickMenuItem(R.id.action_block);
        waitFor(screen::isFinishing);
        assertEquals("blocked", status(blocked));
        assertFalse(DataHolder.getInstance().isChatOpen());

        screen = open(denounced);
        shadowOf(screen).clickMenuItem(R.id.action_denounce);
        waitFor(screen::isFinishing);
        assertEquals("blocked", status(denounced));
        assertFalse(DataHolder.getInstance().isChatOpen());
        // Denouncing also blocks and then opens a chooser around an ACTION_SEND email to the
        // address in R.string.email2, whose subject ends with a space and Caio's objectId.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" " + caio));
        assertEquals(app.getString(R.string.email2), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // With no current greeting, Chat_ finishes at once and starts Messages_ instead.
        DataHolder.getInstance().setCurrentGreeting(null);
        Chat_ none = Robolectric.buildActivity(Chat_.class).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(Messages_.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
    }
}
