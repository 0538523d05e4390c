package com.tormetra.spicymusic;

import android.app.AlertDialog;
import android.graphics.Color;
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

    /** Opens Top100_ as the drawer's top-liked (true) or top-disliked (false) entry does. */
    private static ListView open(boolean liked, int size) {
        DataHolder.getInstance().setUserList(false);
        DataHolder.getInstance().setTop(liked);
        Top100_ top = Robolectric.buildActivity(Top100_.class).setup().get();
        ListView list = (ListView) top.findViewById(R.id.list100);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == size && list.getChildCount() > 0);
        return list;
    }

    private static TextView number(ListView list, int position) {
        return (TextView) list.getChildAt(position).findViewById(R.id.top100number);
    }

    @Test
    public void topListsShowTheNewestArrayNumberedAndColouredAndTapShowsTheRank() throws Exception {
        signIn("Elisa Prado", "05/05/1992", "female", "Natal, Brazil");
        String tag = " " + System.nanoTime();
        JSONArray liked = new JSONArray();
        for (int i = 1; i <= 10; i++) {
            liked.put("Liked " + i + tag);
        }
        Backend.create("TopList", new JSONObject().put("type", "like").put("array", new JSONArray().put("Old" + tag)));
        Backend.create("TopList", new JSONObject().put("type", "like").put("array", liked));
        Backend.create("TopList", new JSONObject().put("type", "dislike").put("array", new JSONArray().put("Disliked" + tag)));

        DataHolder.getInstance().setUserButton(3); // as a profile's ringtone list leaves it
        ListView list = open(true, 10);
        assertEquals("Liked 1" + tag, text(list.getChildAt(0), R.id.top100music));
        assertEquals("01.", number(list, 0).getText().toString());
        assertEquals(Color.parseColor("#20c764"), number(list, 0).getCurrentTextColor());
        assertEquals("10.", ((TextView) list.getAdapter().getView(9, null, list).findViewById(R.id.top100number)).getText().toString());

        shadowOf(list).performItemClick(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("2. Liked 2" + tag, shadowOf(dialog).getMessage().toString());

        Top100_ top = (Top100_) list.getContext();
        shadowOf(top).clickMenuItem(R.id.action_chat);
        assertEquals(Messages_.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());

        ListView disliked = open(false, 1);
        assertEquals("Disliked" + tag, disliked.getAdapter().getItem(0));
        assertEquals("01.", number(disliked, 0).getText().toString());
        assertEquals(Color.RED, number(disliked, 0).getCurrentTextColor());
    }
}
