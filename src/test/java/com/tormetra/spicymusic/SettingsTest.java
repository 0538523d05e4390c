/*
 * Robolectric tests of the Settings2_ screen. Each test seeds Preferences_, opens the activity
 * with open(), then reads and drives the rows of its six-row list through view(), which scrolls a
 * row into range before finding a child view. Assertions run both ways: from stored preferences to
 * what the rows show, and from taps and drags back to stored values. They also cover the contact
 * dialog's mail intents and the emptying of DataHolder's nearby users when the screen stops. The
 * fields controller and list are set by open(), so every row helper needs open() to have run
 * first.
 */
package com.tormetra.spicymusic;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.parse.ParseUser;
import com.tormetra.spicymusic.activities.Settings2_;
import com.tormetra.spicymusic.utils.Preferences_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppCase {

    private ActivityController<Settings2_> controller;
    private ListView list;

    /**
     * Builds and sets up a fresh activity and keeps its controller, so tests can later pause, stop
     * or destroy it. Returns a Preferences_ over the same app, so assertions read what the screen
     * stored.
     */
    private Preferences_ open() {
        controller = Robolectric.buildActivity(Settings2_.class).setup();
        list = (ListView) controller.get().findViewById(R.id.list);
        idle();
        return new Preferences_(app);
    }

    /**
     * ListView only holds children for rows in its window, so getChildAt needs the row's offset
     * from the first visible position.
     */
    private View view(int row, int id) {
        if (row > list.getLastVisiblePosition() || row < list.getFirstVisiblePosition()) {
            // A row below the window is selected to bring it into view; a row above it is reached
            // by going back to position 0, which works for this six-row list.
            list.setSelection(row > list.getLastVisiblePosition() ? row : 0);
            // The list must lay out again before its children match the new position.
            idle();
        }
        return list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(id);
    }

    private String text(int row, int id) {
        return ((TextView) view(row, id)).getText().toString();
    }

    private boolean on(int row, int id) {
        // A switch's state is read from the drawable resource its background was created from, not
        // from a checked flag.
        return shadowOf(view(row, id).getBackground()).getCreatedFromResId() == R.drawable.switch_on;
    }

    /** Drags a seek bar to a progress as a user does: touch, move, let go. */
    private void drag(int row, int id, int progress) {
        SeekBar bar = (SeekBar) view(row, id);
        // The screen's own listener is called by hand around setProgress, so its start and stop
        // tracking handlers run as they would for a real touch.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    private void tap(int row, int id) {
        view(row, id).performClick();
    }

    @Test
    public void rowsShowTheStoredSettingsEachTapStoresItAndLeavingResetsTheNearbyList() throws Exception {
        new Preferences_(app).edit().women().put(false).km().put(false).distancia().put(320)
                .minAge().put(5).maxAge().put(10).vibrate().put(false).apply();
        Preferences_ prefs = open();

        assertEquals(6, list.getAdapter().getCount());
        assertTrue(on(0, R.id.switchMen) && !on(0, R.id.switchWomen));
        // A stored 320 lies past the one-to-one range: a progress p above 150 maps to 150 + (p −
        // 150)·17/3, so 180 gives 150 + 170 = 320. In miles, the label is the stored value.
        assertEquals(180, ((SeekBar) view(1, R.id.seekBar)).getProgress());
        assertEquals("320mi", text(1, R.id.valorSeek));
        // Age labels are offsets: the minimum shows 18 + stored (5 → 23), and the maximum shows 57
        // − stored (10 → 47).
        assertEquals("23", text(2, R.id.valorSeek2));
        assertEquals("47", text(2, R.id.valorSeek3));
        assertTrue(on(3, R.id.switchMiles) && !on(3, R.id.switchKm));
        assertTrue(!on(4, R.id.switchVib) && on(4, R.id.switchToq));

        tap(0, R.id.switchWomen);
        drag(1, R.id.seekBar, 100);
        drag(2, R.id.seekBar2, 7);
        tap(3, R.id.switchKm);
        tap(4, R.id.switchVib);
        tap(4, R.id.switchToq);
        assertTrue(prefs.women().get() && prefs.km().get() && prefs.vibrate().get() && !prefs.music().get());
        assertEquals(100, (int) prefs.distancia().get());
        assertEquals(7, (int) prefs.minAge().get());
        // Distance 100 with km now on shows 100 × 1.6 = 160km, so the stored value stays in miles
        // and only the label converts.
        assertEquals("160km", text(1, R.id.valorSeek));
        // A stored minimum of 7 shows 18 + 7 = 25.
        assertEquals("25", text(2, R.id.valorSeek2));
        assertTrue(on(0, R.id.switchWomen) && on(3, R.id.switchKm) && !on(3, R.id.switchMiles));
        assertTrue(on(4, R.id.switchVib) && !on(4, R.id.switchToq));

        // Each pair holds string resource names, resolved by string(), for the address and the
        // subject that the nth dialog item puts in the mail.
        String[][] contacts = {{"email5", "menu11"}, {"email6", "menu13"}, {"email7", "menu12"}};
        for (int i = 0; i < 3; i++) {
            tap(5, R.id.buttonContact);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(dialog).clickOnItem(i);
            idle();
            // The item starts a chooser that wraps the mail intent, so the mail is read from the
            // chooser's EXTRA_INTENT.
            Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("message/rfc822", mail.getType());
            assertArrayEquals(new String[]{string(contacts[i][0])}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals(string(contacts[i][1]), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        }

        // One placeholder user is put in the nearby list, so the check after stopping shows that
        // leaving the screen emptied it.
        DataHolder.getInstance().setUsersNear(new ArrayList<>(Arrays.asList(new ParseUser())));
        controller.pause().stop();
        assertTrue(DataHolder.getInstance().getUsersNear().isEmpty());
    }

    @Test
    public void genderSwitchesKeepOneOnAndFollowEachTap() {
        new Preferences_(app).edit().women().put(false).apply();
        Preferences_ prefs = open();

        // Women is off, so men is the only switch on, and tapping it leaves it on.
        tap(0, R.id.switchMen);
        assertTrue(prefs.men().get() && on(0, R.id.switchMen));
        tap(0, R.id.switchWomen);
        tap(0, R.id.switchMen);
        // With women on, men can be turned off.
        assertTrue(!prefs.men().get() && !on(0, R.id.switchMen));
        tap(0, R.id.switchWomen);
        // Women is now the only switch on, so the tap keeps it on.
        assertTrue(prefs.women().get() && on(0, R.id.switchWomen));
        tap(0, R.id.switchMen);
        assertTrue(prefs.men().get() && on(0, R.id.switchMen));
    }

    @Test
    public void distanceBarStoresFreeAndStretchedPaidRangesAndShowsThemBackInKmOrMi() {
        Preferences_ prefs = open();
        // Pairs of progress and stored distance: 0 clamps to 1, and 150 ends the one-to-one range.
        // Past 150, each step adds 17/3, so 300 gives 150 + 850 = 1000 and 225 gives 150 + 425 =
        // 575.
        int[][] cases = {{0, 1}, {150, 150}, {300, 1000}, {225, 575}};
        // Km labels are the stored value × 1.6: 1 → 1, 150 → 240, 1000 → 1600, 575 → 920.
        String[] labels = {"1km", "240km", "1600km", "920km"};
        for (int i = 0; i < cases.length; i++) {
            drag(1, R.id.seekBar, cases[i][0]);
            assertEquals(cases[i][1], (int) prefs.distancia().get());
            assertEquals(labels[i], text(1, R.id.valorSeek));
        }
        tap(3, R.id.switchMiles);
        assertEquals("575mi", text(1, R.id.valorSeek));

        // Destroying and reopening shows that the distance and the unit survive as preferences;
        // the stored 575 maps back to progress 225.
        controller.pause().stop().destroy();
        open();
        assertEquals(225, ((SeekBar) view(1, R.id.seekBar)).getProgress());
        assertEquals("575mi", text(1, R.id.valorSeek));
        tap(3, R.id.switchKm);
        // The Preferences_ from before the reopen still reads the new value.
        assertTrue(prefs.km().get());
        assertEquals("920km", text(1, R.id.valorSeek));
    }

    @Test
    public void ageBarsClampSoTheMinimumStaysUnderTheMaximum() {
        Preferences_ prefs = open();
        // Max progress 10 shows 47. A minimum of 35 would show 53, above that, so it is held at
        // 29, where both labels read 47; the two progresses may sum to at most 39.
        drag(2, R.id.seekBar3, 10);
        drag(2, R.id.seekBar2, 35);
        assertEquals(29, (int) prefs.minAge().get());
        assertEquals("47", text(2, R.id.valorSeek2));
        assertEquals("47", text(2, R.id.valorSeek3));

        // Max 20 would show 37, under the minimum's 47, so it stays at 10.
        drag(2, R.id.seekBar3, 20);
        assertEquals(10, (int) prefs.maxAge().get());
        assertEquals("47", text(2, R.id.valorSeek3));

        // Max 0 shows 57+, which leaves the minimum free up to 39, shown as 57.
        drag(2, R.id.seekBar3, 0);
        drag(2, R.id.seekBar2, 39);
        assertEquals(0, (int) prefs.maxAge().get());
        assertEquals(39, (int) prefs.minAge().get());
        assertEquals("57+", text(2, R.id.valorSeek3));
        assertEquals("57", text(2, R.id.valorSeek2));
    }

    /**
     * Looks up a string resource by name, so the contact table can hold names rather than ids.
     */
    private String string(String name) {
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }
}
