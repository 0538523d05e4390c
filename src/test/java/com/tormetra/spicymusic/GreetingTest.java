/*
 * Checks the greeting flow against the backend: sending a first message from the create-greeting
 * screen, listing incoming greetings, and accepting or rejecting one. The static helpers seed
 * users, installations, chats and messages through Backend and return objectIds. Each test signs
 * in, seeds data, drives the activities through Robolectric, then reads the backend and the
 * recorded pushes. Saves and pushes finish asynchronously, so results are polled with waitFor
 * instead of being read right after a click.
 */
package com.tormetra.spicymusic;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.tormetra.spicymusic.activities.Chat_;
import com.tormetra.spicymusic.activities.CreateGreeting_;
import com.tormetra.spicymusic.activities.Greeting_;
import com.tormetra.spicymusic.activities.Greetings_;
import com.tormetra.spicymusic.activities.MainActivity_;
import com.tormetra.spicymusic.activities.UserPerfil_;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Instant;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GreetingTest extends AppCase {

    /**
     * Uploaded by otherUser as each seeded user's photo, so screens that load the other user's
     * picture have one to draw.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /**
     * Another user with a photo who signed in once on another device (an installation with its
     * userId); returns its objectId. Shared with MessagesTest, ChatTest and PushTest.
     */
    static String otherUser(String name, String birthday) throws Exception {
        // The screens read these fields for their name, age and location labels: CreateGreeting_
        // shows fbLocation as given.
        String id = Backend.createUser(new JSONObject().put("fbName", name).put("fbBirthday", birthday)
                .put("fbLocation", "Natal, Brazil"));
        Backend.addPhoto(id, PNG);
        // The installation carries the user's id, so a push aimed at that user reaches exactly one
        // device; the send test asserts that single installation.
        Backend.create("_Installation", new JSONObject().put("deviceType", "android")
                .put("installationId", UUID.randomUUID().toString()).put("userId", id));
        return id;
    }

    /** A Chat from sender to receiver with its messages, each {author's objectId, text}; returns its objectId. */
    static String chat(String sender, String receiver, String status, String greeting, String[]... messages)
            throws Exception {
        // Sender and receiver are stored as _User pointers. Tests use the statuses "sent",
        // "accepted", "rejected" and "blocked". The chat is created before its messages because
        // each message is linked through this chat's objectId.
        String chat = Backend.create("Chat", new JSONObject().put("sender", Backend.pointer("_User", sender))
                .put("receiver", Backend.pointer("_User", receiver)).put("status", status).put("greeting", greeting));
        // With no varargs no messages are added. Each array must hold at least the author id at
        // [0] and the text at [1], or indexing throws.
        for (String[] message : messages) {
            addMessage(chat, message[0], message[1]);
        }
        return chat;
    }

    static void addMessage(String chat, String author, String text) throws Exception {
        // The message is saved first, because the relation entry needs its objectId.
        String message = Backend.create("Message", new JSONObject()
                .put("author", Backend.pointer("_User", author)).put("text", text));
        Backend.addRelation("classes/Chat/" + chat, "Messages", Backend.pointer("Message", message));
    }

    static String status(String chat) throws Exception {
        // Reads the chat fresh from the server, so it sees a status that an activity changed after
        // the chat was seeded.
        return Backend.request("GET", "classes/Chat/" + chat, null).getString("status");
    }

    /** Opens Greetings_, waits for its list and taps the first row; returns the Greeting_ it opens. */
    private static Greeting_ openFirstGreeting() {
        // setup() takes the activity through create, start and resume. Its adapter is set only
        // after the greetings query returns, so the list is polled before row 0 is read.
        Greetings_ greetings = Robolectric.buildActivity(Greetings_.class).setup().get();
        ListView list = (ListView) greetings.findViewById(R.id.messageList);
        waitFor(() -> list.getAdapter() != null);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Tapping a row finishes Greetings_. The intent it started is replayed into Greeting_ so
        // that screen gets the same extras the app would pass.
        assertTrue(greetings.isFinishing());
        Intent next = shadowOf(greetings).getNextStartedActivity();
        return Robolectric.buildActivity(Greeting_.class, next).setup().get();
    }

    /** The push the stand-in recorded with that value under that key, once it appears. */
    static JSONObject push(String key, String value) {
        // A one-element array lets the polling lambda hand its result out. If several pushes
        // match, the last one in the list wins.
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            for (JSONObject push : Backend.pushes()) {
                if (value.equals(push.getJSONObject("data").optString(key))) {
                    found[0] = push;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The Chats with that sender, as the backend holds them. */
    static JSONArray chatsFrom(String senderId) throws Exception {
        // The empty third argument adds no extra query options, so every Chat whose sender pointer
        // matches is returned.
        return Backend.find("Chat", new JSONObject().put("sender", Backend.pointer("_User", senderId)), "");
    }

    @Test
    public void sendButtonSavesTheChatWithItsMessageAndPushesToTheReceiver() throws Exception {
        ParseUser me = signIn("Helena Prado", "02/03/1991", "female", "Recife, Brazil");
        String other = otherUser("Igor Matos", "06/07/1985");
        // The visited user is set before the screen is built, because CreateGreeting_ reads it to
        // fill its header.
        DataHolder.getInstance().setCurrentVisitUser(ParseUser.getQuery().get(other));
        CreateGreeting_ create = Robolectric.buildActivity(CreateGreeting_.class).setup().get();

        // The name label is the name, a comma, the age from DataHolder.age, and a trailing space.
        assertEquals("Igor Matos, " + DataHolder.getInstance().age("06/07/1985") + " ",
                text(create, R.id.name));
        assertEquals("Natal, Brazil", text(create, R.id.location));
        // The photo loads in the background, so the test waits for a drawable instead of checking
        // it at once.
        waitFor(() -> ((ImageView) create.findViewById(R.id.greetingImg)).getDrawable() != null);
        TextView text = (TextView) create.findViewById(R.id.editText);
        text.setText("Oi, tudo bem?");

        // A send the server doesn't take leaves the screen open to send again, with no push.
        int pushes = Backend.pushes().size();
        // First the Message create is refused, then the Chat create. Either failure must bring the
        // button back and leave the screen open. runFor(500) lets late callbacks run, so a push
        // sent after the failure would still be counted before the refusal is lifted.
        for (String refused : new String[]{"Message", "Chat"}) {
            try (AutoCloseable refusal = Backend.refuse(refused, "create")) {
                create.findViewById(R.id.greetingSend).performClick();
                waitFor(() -> create.findViewById(R.id.greetingSend).isClickable());
                runFor(500);
            }
            assertFalse(create.isFinishing());
            assertEquals(pushes, Backend.pushes().size());
        }
        // Nothing is refused now, so this third attempt completes and the screen finishes itself.
        create.findViewById(R.id.greetingSend).performClick();
        waitFor(create::isFinishing);

        JSONObject chat = chatsFrom(me.getObjectId()).getJSONObject(0);
        assertEquals("sent", chat.getString("status"));
        assertEquals("Oi, tudo bem?", chat.getString("greeting"));
        assertEquals(other, chat.getJSONObject("receiver").getString("objectId"));
        // The send button doesn't fill lastMessage; the Done key path in the next test does.
        assertFalse(chat.has("lastMessage"));
        // relatedTo limits the query to the Message rows held in this chat's "Messages" relation.
        JSONObject message = Backend.find("Message",
                Backend.relatedTo("Chat", chat.getString("objectId"), "Messages"), "").getJSONObject(0);
        assertEquals("Oi, tudo bem?", message.getString("text"));
        assertEquals(me.getObjectId(), message.getJSONObject("author").getString("objectId"));

        // The push is matched by data.greeting equal to the chat id. Its alert is the sender's
        // fbName, a space and the push_greeting string.
        JSONObject push = push("greeting", chat.getString("objectId"));
        assertEquals("Helena Prado " + app.getString(R.string.push_greeting), push.getJSONObject("data").getString("alert"));
        JSONArray reached = push.getJSONArray("installations");
        assertEquals(1, reached.length());
        assertEquals(other, reached.getJSONObject(0).getString("userId"));
    }

    @Test
    public void doneKeySendsOnlyWithTextAndAlsoSetsTheLastMessage() throws Exception {
        ParseUser me = signIn("Joana Reis", "09/10/1992", "female", "Recife, Brazil");
        String other = otherUser("Kleber Nunes", "12/01/1980");
        DataHolder.getInstance().setCurrentVisitUser(ParseUser.getQuery().get(other));
        CreateGreeting_ create = Robolectric.buildActivity(CreateGreeting_.class).setup().get();
        TextView text = (TextView) create.findViewById(R.id.editText);

        // With the text box empty, neither the Done key nor the send button saves anything: the
        // button stays clickable and the screen stays open.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        create.findViewById(R.id.greetingSend).performClick();
        assertTrue(create.findViewById(R.id.greetingSend).isClickable());
        assertFalse(create.isFinishing());

        text.setText("Bom dia");
        // The Done key goes through the same save as the button: a refused Message create leaves
        // the screen open for another try.
        try (AutoCloseable refused = Backend.refuse("Message", "create")) {
            text.onEditorAction(EditorInfo.IME_ACTION_DONE);
            waitFor(() -> create.findViewById(R.id.greetingSend).isClickable());
            runFor(500);
        }
        assertFalse(create.isFinishing());
        // Two Done presses in a row still give one chat and one message, so the second press
        // doesn't save a duplicate.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(create::isFinishing);
        JSONArray chats = chatsFrom(me.getObjectId());
        assertEquals(1, chats.length());
        assertEquals(1, Backend.find("Message", new JSONObject().put("author", Backend.pointer("_User", me.getObjectId())), "").length());
        // Sending with the Done key also copies the text into the chat's lastMessage.
        assertEquals("Bom dia", chats.getJSONObject(0).getString("lastMessage"));
        assertEquals("sent", chats.getJSONObject(0).getString("status"));
        push("greeting", chats.getJSONObject(0).getString("objectId"));
    }

    @Test
    public void greetingsListsPendingOnesNewestFirstAndTalkAcceptsAndOpensTheChat() throws Exception {
        ParseUser me = signIn("Lara Campos", "03/04/1993", "female", "Recife, Brazil");
        String mateus = otherUser("Mateus Lopes", "05/06/1987");
        String nina = otherUser("Nina Freitas", "07/08/1990");
        // Three chats are sent to me: a pending one, an accepted one, and the newest, pending.
        // Only the two "sent" ones should be listed.
        chat(mateus, me.getObjectId(), "sent", "Oi Lara");
        chat(nina, me.getObjectId(), "accepted", "Aceito");
        String newest = chat(nina, me.getObjectId(), "sent", "Olá!");

        Greetings_ greetings = Robolectric.buildActivity(Greetings_.class).setup().get();
        ListView list = (ListView) greetings.findViewById(R.id.messageList);
        waitFor(() -> list.getAdapter() != null);
        // The accepted chat is left out, and the newest pending chat comes first.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Nina Freitas, " + DataHolder.getInstance().age("07/08/1990"), text(row, R.id.msgName));
        assertEquals("Olá!", text(row, R.id.msgText));
        Calendar sent = Calendar.getInstance();
        // The row shows the hour of the chat's createdAt in the device's time zone, so the
        // expected prefix is built from a Calendar in the default zone, e.g. createdAt 14:05 local
        // gives "14:".
        sent.setTime(Date.from(Instant.parse(Backend.request("GET", "classes/Chat/" + newest, null).getString("createdAt"))));
        assertTrue(text(row, R.id.msgDate).startsWith(sent.get(Calendar.HOUR_OF_DAY) + ":"));
        assertEquals("Mateus Lopes, " + DataHolder.getInstance().age("05/06/1987"),
                text(list.getAdapter().getView(1, null, list), R.id.msgName));

        Greeting_ greeting = openFirstGreeting();
        assertEquals("Nina Freitas, " + DataHolder.getInstance().age("07/08/1990"), text(greeting.getWindow().getDecorView(), R.id.greetingName));
        assertEquals("Olá!", text(greeting.getWindow().getDecorView(), R.id.greetingText));
        ImageView photo = (ImageView) greeting.findViewById(R.id.greetingImg);
        waitFor(() -> photo.getDrawable() != null);
        // Talk changes the chat status to "accepted", opens Chat_, and leaves the chat as
        // DataHolder's current greeting.
        greeting.findViewById(R.id.buttonTalk).performClick();
        waitFor(greeting::isFinishing);
        assertEquals("accepted", status(newest));
        assertEquals(Chat_.class.getName(), shadowOf(greeting).getNextStartedActivity().getComponent().getClassName());
        assertEquals(newest, DataHolder.getInstance().getCurrentGreeting().getObjectId());
    }

    @Test
    public void thePhotoOpensTheSendersProfileAndIgnoreRejectsAndDropsTheGreeting() throws Exception {
        ParseUser me = signIn("Olga Pires", "11/12/1994", "female", "Recife, Brazil");
        String paulo = otherUser("Paulo Reis", "01/02/1986");
        String chat = chat(paulo, me.getObjectId(), "sent", "Oi Olga");
        Greeting_ greeting = openFirstGreeting();

        // Tapping the photo opens UserPerfil_ with the greeting's sender as the visited user.
        greeting.findViewById(R.id.greetingImg).performClick();
        assertEquals(UserPerfil_.class.getName(), shadowOf(greeting).getNextStartedActivity().getComponent().getClassName());
        assertEquals(paulo, DataHolder.getInstance().getCurrentVisitUser().getObjectId());

        // Ignore changes the status to "rejected", empties DataHolder's message list and returns
        // to MainActivity_.
        greeting.findViewById(R.id.buttonIgnore).performClick();
        waitFor(greeting::isFinishing);
        assertEquals("rejected", status(chat));
        assertTrue(DataHolder.getInstance().getMessages().isEmpty());
        assertEquals(MainActivity_.class.getName(), shadowOf(greeting).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aUserWithNoPhotoCanBeGreetedAndTheirGreetingAnswered() throws Exception {
        ParseUser me = signIn("Rita Lemos", "04/05/1995", "female", "Recife, Brazil");
        // The user is created directly, with no photo and no installation, unlike those from
        // otherUser.
        String sem = Backend.createUser(new JSONObject().put("fbName", "Sem Foto").put("fbBirthday", "01/01/1990")
                .put("fbLocation", "Natal, Brazil"));
        DataHolder.getInstance().setCurrentVisitUser(ParseUser.getQuery().get(sem));
        CreateGreeting_ create = Robolectric.buildActivity(CreateGreeting_.class).setup().get();
        ((TextView) create.findViewById(R.id.editText)).setText("Oi!");
        create.findViewById(R.id.greetingSend).performClick();
        waitFor(create::isFinishing);
        assertEquals(sem, chatsFrom(me.getObjectId()).getJSONObject(0).getJSONObject("receiver").getString("objectId"));

        // The user with no photo now sends a greeting back, so the incoming screen must also cope
        // without a photo.
        String chat = chat(sem, me.getObjectId(), "sent", "Oi Rita");
        Greeting_ greeting = openFirstGreeting();
        greeting.findViewById(R.id.buttonTalk).performClick();
        waitFor(greeting::isFinishing);
        assertEquals("accepted", status(chat));
        assertEquals(Chat_.class.getName(), shadowOf(greeting).getNextStartedActivity().getComponent().getClassName());
    }
}
