/*
 * Drives the Messages_ screen against chats written straight to the backend. It checks that only
 * accepted chats are listed, whichever side sent them. The expected order puts the most recently
 * written chat first. Each row must show the other user's name and age, the last message and the
 * update time. Tapping a row must open Chat_ with that chat as the current greeting. The search
 * box filters the rows, and a tap then follows the filtered row, not the unfiltered position.
 */
package com.tormetra.spicymusic;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseUser;
import com.tormetra.spicymusic.activities.Chat_;
import com.tormetra.spicymusic.activities.Greetings_;
import com.tormetra.spicymusic.activities.Messages_;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Instant;
import java.util.Calendar;
import java.util.Date;

import static com.tormetra.spicymusic.GreetingTest.chat;
import static com.tormetra.spicymusic.GreetingTest.otherUser;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends AppCase {

    @Test
    public void messagesListsAcceptedChatsBothWaysAndATapOpensTheChat() throws Exception {
        ParseUser me = signIn("Quitéria Alves", "04/05/1989", "female", "Recife, Brazil");
        String rui = otherUser("Rui Barros", "08/09/1984");
        String sara = otherUser("Sara Torres", "10/11/1996");
        String mine = chat(me.getObjectId(), rui, "accepted", "Oi Rui");
        // Changing lastMessage here makes the row show "Até logo" rather than the text the chat
        // was created with. This write comes before Sara's chat is created, so Sara's chat is
        // still the newer one.
        Backend.request("PUT", "classes/Chat/" + mine, new JSONObject().put("lastMessage", "Até logo"));
        // A chat that is only "sent" must not be listed, which is why the count below is 2 and not
        // 3.
        chat(sara, me.getObjectId(), "sent", "Pendente");
        String theirs = chat(sara, me.getObjectId(), "accepted", "Oi Quitéria");

        ActivityController<Messages_> controller = Robolectric.buildActivity(Messages_.class).setup();
        Messages_ messages = controller.get();
        ListView list = (ListView) messages.findViewById(R.id.messageList);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Sara's accepted chat was written last, so it is expected at position 0, ahead of the
        // chat with Rui.
        assertEquals("Sara Torres, " + DataHolder.getInstance().age("10/11/1996"), text(row, R.id.msgName));
        assertEquals("Oi Quitéria", text(row, R.id.msgText));
        Calendar updated = Calendar.getInstance();
        // updatedAt is an ISO-8601 UTC instant; the Calendar converts it to local time, as the
        // screen's label does.
        updated.setTime(Date.from(Instant.parse(Backend.request("GET", "classes/Chat/" + theirs, null).getString("updatedAt"))));
        // The hour is not padded but the minutes are, so 9 hours 5 minutes reads "9:05".
        assertEquals(String.format("%d:%02d", updated.get(Calendar.HOUR_OF_DAY), updated.get(Calendar.MINUTE)),
                text(row, R.id.msgDate));
        // An accepted chat shows the green status mark and hides the red one.
        assertEquals(View.VISIBLE, row.findViewById(R.id.statusGreen).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.statusRed).getVisibility());
        row = list.getAdapter().getView(1, null, list);
        assertEquals("Rui Barros, " + DataHolder.getInstance().age("08/09/1984"), text(row, R.id.msgName));
        assertEquals("Até logo", text(row, R.id.msgText));

        // Position 1 is the chat with Rui, so the current greeting must become that chat, not
        // Sara's.
        list.performItemClick(row, 1, 1);
        assertEquals(Chat_.class.getName(), shadowOf(messages).getNextStartedActivity().getComponent().getClassName());
        assertEquals(mine, DataHolder.getInstance().getCurrentGreeting().getObjectId());

        shadowOf(messages).clickMenuItem(R.id.greetings);
        assertEquals(Greetings_.class.getName(), shadowOf(messages).getNextStartedActivity().getComponent().getClassName());

        chat(otherUser("Tiago Melo", "01/01/1990"), me.getObjectId(), "accepted", "Novo");
        // Pausing and resuming reloads the list; the chat just written is the newest, so it takes
        // row 0 and the count grows to 3.
        controller.pause().resume();
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Novo", text(list.getAdapter().getView(0, null, list), R.id.msgText));
    }

    @Test
    public void searchFiltersByNameAndATapOpensTheChatOfTheRowShown() throws Exception {
        ParseUser me = signIn("Úrsula Dantas", "06/06/1991", "female", "Recife, Brazil");
        String vera = chat(otherUser("Vera Lima", "02/02/1992"), me.getObjectId(), "accepted", "Oi");
        chat(otherUser("Wagner Cruz", "03/03/1983"), me.getObjectId(), "accepted", "Olá");
        Messages_ messages = Robolectric.buildActivity(Messages_.class).setup().get();
        ListView list = (ListView) messages.findViewById(R.id.messageList);
        waitFor(() -> list.getAdapter() != null);
        EditText search = (EditText) messages.findViewById(R.id.search);

        // The count is checked right after setText with no wait, so the filter must apply at once;
        // "VER" matching "Vera" shows that case is ignored.
        search.setText("VER");
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Vera Lima, " + DataHolder.getInstance().age("02/02/1992"), text(row, R.id.msgName));
        // Wagner's chat was written later, so it would head the unfiltered list. Position 0
        // opening Vera's chat therefore shows that positions are resolved against the filtered
        // rows.
        list.performItemClick(row, 0, 0);
        assertEquals(vera, DataHolder.getInstance().getCurrentGreeting().getObjectId());

        search.setText("");
        assertEquals(2, list.getAdapter().getCount());
    }
}
