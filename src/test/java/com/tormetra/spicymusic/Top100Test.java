/*
 * Checks Top100_ in its top-liked mode. Two TopList rows of type like are stored, and the screen
 * must list only the newer row's ten songs, numbered with a dot. A tap on a song shows its rank in
 * a dialog, and the chat menu item opens Messages_.
 */
package com.tormetra.spicymusic;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.tormetra.spicymusic.activities.Messages_;
import com.tormetra.spicymusic.activities.Top100_;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class Top100Test extends AppCase {

    @Test
    public void topLikedShowsTheNewestListWithTwoDigitNumbersAndTapShowsTheRank() throws Exception {
        signIn("Elisa Prado", "05/05/1992", "female", "Natal, Brazil");
        // The nanoTime suffix keeps these song names apart from rows left by earlier runs.
        String tag = " " + System.nanoTime();
        JSONArray liked = new JSONArray();
        for (int i = 1; i <= 10; i++) {
            liked.put("Liked " + i + tag);
        }
        Backend.create("TopList", new JSONObject().put("type", "like").put("array", new JSONArray().put("Old" + tag)));
        Backend.create("TopList", new JSONObject().put("type", "like").put("array", liked));

        DataHolder.getInstance().setUserButton(3); // as a profile's ringtone list leaves it
        DataHolder.getInstance().setUserList(false);
        DataHolder.getInstance().setTop(true);
        ListView list = (ListView) Robolectric.buildActivity(Top100_.class).setup().get().findViewById(R.id.list100);
        // The test waits on a count of 10 because the list is filled in the background.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10 && list.getChildCount() > 0);
        assertEquals("Liked 1" + tag, text(list.getChildAt(0), R.id.top100music));
        // Row 9 may not be laid out, so its view is built straight from the adapter; a two-digit
        // rank still reads "10.".
        assertEquals("10.", ((TextView) list.getAdapter().getView(9, null, list).findViewById(R.id.top100number)).getText().toString());

        shadowOf(list).performItemClick(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Position 1 is rank 2, and the message joins the rank, a dot and the song.
        assertEquals("2. Liked 2" + tag, shadowOf(dialog).getMessage().toString());

        Top100_ top = (Top100_) list.getContext();
        shadowOf(top).clickMenuItem(R.id.action_chat);
        assertEquals(Messages_.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }
}
