/*
 * Exercises the My profile screen, opened the way the drawer opens it, against photos and users
 * stored in the backend. photos() reads the user's photos oldest first, so each index matches the
 * order of addition. download() fetches a stored image's real pixels, while page() reads the
 * bitmap a pager page shows. The tests check edit mode, saving the description, adding a photo
 * from the gallery or the camera, deleting the photo on the shown page, and that a failing photo
 * query changes nothing.
 */
package com.tormetra.spicymusic;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.parse.ParseUser;
import com.tormetra.spicymusic.activities.MainActivity_;
import com.tormetra.spicymusic.activities.Messages_;
import com.tormetra.spicymusic.activities.MyPerfil_;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class MyPerfilTest extends AppCase {

    /** Opens My profile from the main screen's drawer, as the app does. */
    private MyPerfil_ openFromDrawer() {
        // The intent the main screen starts is reused below, so My profile receives whatever
        // extras the drawer puts on it.
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(1);
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(MyPerfil_.class, next).setup().get();
    }

    private static JSONArray photos(String userId) throws Exception {
        // Uses the user's ProfilePhoto relation ordered by createdAt ascending, so index 0 is the
        // first photo added.
        return Backend.find("UserPhoto", Backend.relatedTo("_User", userId, "ProfilePhoto"), "&order=createdAt");
    }

    private static BufferedImage download(JSONObject photo) throws Exception {
        try (InputStream in = new URL(photo.getJSONObject("imageFile").getString("url")).openStream()) {
            // ImageIO.read returns null when the bytes are not a readable image.
            return ImageIO.read(in);
        }
    }

    /**
     * Moves the pager as a side effect, so a test that checks getCurrentItem must do so before
     * calling this.
     */
    private static Bitmap page(MyPerfil_ perfil, int page) {
        ViewPager pager = (ViewPager) perfil.findViewById(R.id.pager);
        pager.setCurrentItem(page);
        // Idling lets the pager create that page's fragment and view before they are searched.
        idle();
        for (android.app.Fragment f : perfil.getFragmentManager().getFragments()) {
            // Pages are matched by their section_number argument, not by list order, because the
            // fragment manager may hold the pages in any order. Fragments without a view yet are
            // skipped.
            if (f.getArguments().getInt("section_number") == page && f.getView() != null) {
                ImageView iv = (ImageView) f.getView().findViewById(R.id.perfil);
                return iv.getDrawable() == null ? null : ((BitmapDrawable) iv.getDrawable()).getBitmap();
            }
        }
        // Null means the page or its image is not ready yet, which lets waitFor keep polling.
        return null;
    }

    @Test
    public void drawerOpensMyProfileSavesTheDescriptionAndAddsAGalleryPhoto() throws Exception {
        ParseUser me = signIn("Lia Moura", "01/01/1991", "female", "Natal, Brazil");
        Backend.addPhoto(me.getObjectId(), UserPerfilTest.png(40, 40));
        MyPerfil_ perfil = openFromDrawer();
        ViewPager pager = (ViewPager) perfil.findViewById(R.id.pager);
        // One photo: its page shows it, downloaded.
        waitFor(() -> pager.getAdapter().getCount() == 1 && page(perfil, 0) != null);
        assertEquals(40, page(perfil, 0).getWidth());
        // With one photo there is no second page, so the second indicator stays hidden.
        assertEquals(View.GONE, perfil.findViewById(R.id.indicador2).getVisibility());
        // The age expected here is just the year difference; the birthday falls on 1 January, so
        // it has always passed.
        assertEquals("Lia Moura, " + (Calendar.getInstance().get(Calendar.YEAR) - 1991), text(perfil, R.id.myPerfilName));
        assertEquals(perfil.getString(R.string.perfil_provisorio), text(perfil, R.id.textView2));

        // The first click enters edit mode: the button becomes "conclude", and with a single photo
        // there is nothing the delete button may remove.
        perfil.findViewById(R.id.buttonUpdate).performClick();
        assertEquals(perfil.getString(R.string.conclude), text(perfil, R.id.buttonUpdate));
        assertEquals(View.GONE, perfil.findViewById(R.id.buttonDeleteImg).getVisibility());
        ((EditText) perfil.findViewById(R.id.editText2)).setText("Forro e xote");
        perfil.findViewById(R.id.buttonUpdate).performClick();
        assertEquals("Forro e xote", text(perfil, R.id.textView2));
        assertEquals(View.GONE, perfil.findViewById(R.id.buttonNewImg).getVisibility());
        // The description reaches the backend asynchronously, so the test polls the user record
        // instead of asserting at once.
        waitFor(() -> Backend.request("GET", "users/" + me.getObjectId(), null).optString("description").equals("Forro e xote"));

        // A gallery pick: a 600x400 image is saved 300x200 as the second photo, and shown.
        perfil.findViewById(R.id.buttonUpdate).performClick();
        perfil.findViewById(R.id.buttonNewImg).performClick();
        // The chooser's result is delivered back below to the same activity.
        Intent chooser = shadowOf(perfil).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Inserting an empty row gives a content URI whose bytes are then supplied by the
        // registered stream, like a real gallery pick.
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(UserPerfilTest.png(600, 400)));
        shadowOf(perfil).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> photos(me.getObjectId()).length() == 2);
        // Index 1 is the newest photo, because photos() orders by creation time.
        BufferedImage added = download(photos(me.getObjectId()).getJSONObject(1));
        // The stored copy is reduced: across these tests the longer side always ends at 300, so
        // 600x400 is saved as 300x200.
        assertEquals(300, added.getWidth());
        assertEquals(200, added.getHeight());
        assertEquals(1, pager.getCurrentItem());
        // The page shows the picked bitmap at its full 600 width, not the reduced copy that was
        // uploaded.
        assertEquals(600, page(perfil, 1).getWidth());
        // With two photos, delete becomes available.
        assertEquals(View.VISIBLE, perfil.findViewById(R.id.buttonDeleteImg).getVisibility());

        shadowOf(perfil).clickMenuItem(R.id.action_chat);
        assertEquals(Messages_.class.getName(), shadowOf(perfil).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cameraPhotoGoesThirdAndDeleteRemovesTheShownPage() throws Exception {
        ParseUser me = signIn("Rui Alves", "01/01/1985", "male", "Braga, Portugal");
        String first = Backend.addPhoto(me.getObjectId(), UserPerfilTest.png(40, 40));
        String second = Backend.addPhoto(me.getObjectId(), UserPerfilTest.png(50, 50));
        MyPerfil_ perfil = openFromDrawer();
        ViewPager pager = (ViewPager) perfil.findViewById(R.id.pager);
        // Polling page 1 also leaves the pager on the second page.
        waitFor(() -> pager.getAdapter().getCount() == 2 && page(perfil, 1) != null);
        assertEquals(50, page(perfil, 1).getWidth());

        // The camera writes its shot into the media store row the chooser named, and returns no data.
        perfil.findViewById(R.id.buttonUpdate).performClick();
        perfil.findViewById(R.id.buttonNewImg).performClick();
        Intent chooser = shadowOf(perfil).getNextStartedActivityForResult().intent;
        // The first initial intent of the chooser is the camera intent; its EXTRA_OUTPUT names the
        // media row the shot must go to.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        File shot = File.createTempFile("shot", ".png");
        shot.deleteOnExit();
        Files.write(shot.toPath(), UserPerfilTest.png(450, 900));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, shot.getPath());
        // Setting _data on that row points it at the written file; MediaProvider's update matches
        // the row by the id at the end of the URI.
        app.getContentResolver().update((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), values, null, null);
        // A null result intent is what a camera returns, so the app must read the image back from
        // the output URI it chose.
        shadowOf(perfil).receiveResult(chooser, Activity.RESULT_OK, null);
        waitFor(() -> photos(me.getObjectId()).length() == 3);
        BufferedImage added = download(photos(me.getObjectId()).getJSONObject(2));
        // The longer side of 900 scaled to 300 is a factor of one third, so 450x900 is saved as
        // 150x300.
        assertEquals(150, added.getWidth());
        assertEquals(300, added.getHeight());
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, perfil.findViewById(R.id.indicador3).getVisibility());
        // With three photos the add button is hidden.
        assertEquals(View.GONE, perfil.findViewById(R.id.buttonNewImg).getVisibility());

        // Delete on the second page removes the second photo; the third takes its page.
        pager.setCurrentItem(1);
        idle();
        perfil.findViewById(R.id.buttonDeleteImg).performClick();
        waitFor(() -> photos(me.getObjectId()).length() == 2);
        JSONArray left = photos(me.getObjectId());
        assertEquals(first, left.getJSONObject(0).getString("objectId"));
        assertFalse(left.getJSONObject(1).getString("objectId").equals(second));
        assertEquals(2, pager.getAdapter().getCount());
        // After the delete the pager is expected to go back to the first page. This is checked
        // before page() moves it.
        assertEquals(0, pager.getCurrentItem());
        // The camera shot, 450 wide, has moved up into the deleted photo's slot at page 1.
        assertEquals(450, page(perfil, 1).getWidth());
        assertEquals(View.GONE, perfil.findViewById(R.id.indicador3).getVisibility());
    }

    @Test
    public void aFirstPhotoIsAddedAndQueriesThatFailLeaveThePhotosAsTheyAre() throws Exception {
        ParseUser me = signIn("Caua Reis", "01/01/1993", "male", "Natal, Brazil");
        MyPerfil_ perfil = openFromDrawer();
        // There is no photo to wait for, so a fixed wait lets the initial load finish before edit
        // mode is entered.
        runFor(500);
        perfil.findViewById(R.id.buttonUpdate).performClick();
        perfil.findViewById(R.id.buttonNewImg).performClick();
        Intent chooser = shadowOf(perfil).getNextStartedActivityForResult().intent;
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(UserPerfilTest.png(400, 600)));
        shadowOf(perfil).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> photos(me.getObjectId()).length() == 1);
        // 400x600 has 600 as its longer side, so it is saved 200x300.
        assertEquals(300, download(photos(me.getObjectId()).getJSONObject(0)).getHeight());
        assertEquals(1, ((ViewPager) perfil.findViewById(R.id.pager)).getAdapter().getCount());

        // Written straight to the backend, so only a fresh screen would load it.
        Backend.addPhoto(me.getObjectId(), UserPerfilTest.png(40, 40));
        // While photo queries are refused, both loading and deleting run against a failing find.
        // Closing the resource restores queries before the count is read.
        try (AutoCloseable refused = Backend.refuse("UserPhoto", "find")) {
            MyPerfil_ again = openFromDrawer();
            runFor(1000);
            again.findViewById(R.id.buttonUpdate).performClick();
            again.findViewById(R.id.buttonDeleteImg).performClick();
            runFor(1000);
        }
        // Both photos survive: the failed query lets the delete remove nothing.
        assertEquals(2, photos(me.getObjectId()).length());
    }
}
