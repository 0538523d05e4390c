/*
 * Checks what the first launch shows: the app's own application class, Facebook set up with the
 * app id, the Parse installation subscribed to the "global" channel, and Login_ with its login
 * panel shown, the loading panel hidden, the Facebook button image and a three-page tutorial.
 */
package com.tormetra.spicymusic;

import android.app.Activity;
import android.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.facebook.FacebookSdk;
import com.parse.ParseInstallation;
import com.tormetra.spicymusic.activities.Login_;

import org.junit.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppCase {

    @Test
    public void launcherShowsTheLoginPanelWithItsTutorialAndTheFacebookButton() throws Exception {
        Activity login = launch();

        assertTrue(app instanceof MyApplication);
        assertEquals(app.getString(R.string.facebook_app_id), FacebookSdk.getApplicationId());
        // The subscription finishes in background, so the main looper runs until the
        // installation's channel list contains "global".
        waitFor(() -> {
            List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
            return channels != null && channels.contains("global");
        });

        assertTrue(login instanceof Login_);
        assertEquals(View.VISIBLE, login.findViewById(R.id.contentLogin).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.contentLoading).getVisibility());
        ImageView facebook = (ImageView) login.findViewById(R.id.facebook);
        assertEquals(R.drawable.button_facebook_eng, shadowOf(facebook.getDrawable()).getCreatedFromResId());

        ViewPager pager = (ViewPager) login.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        // A condition that is already true runs the main looper once, so the page change takes
        // effect before the fragments are read.
        waitFor(() -> true);
        Set<String> texts = new HashSet<>();
        for (Fragment page : login.getFragmentManager().getFragments()) {
            texts.add(text(page.getView(), R.id.section_label));
        }
        Set<String> tutorial = new HashSet<>();
        // The expected texts are looked up by the resource names tutorial1 to tutorial3; comparing
        // sets ignores the order in which the fragment manager lists the pages.
        for (int i = 1; i <= 3; i++) {
            tutorial.add(app.getString(app.getResources().getIdentifier("tutorial" + i, "string", app.getPackageName())));
        }
        assertEquals(tutorial, texts);
    }
}
