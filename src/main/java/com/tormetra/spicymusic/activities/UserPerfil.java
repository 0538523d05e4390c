/*
 * Shows another user's profile, the one held as DataHolder's current visit user, and lets the
 * signed-in user vote on that user's current song, open song lists and start or resume a chat.
 * afterViews builds the screen once the views are injected. It sizes the photo area and loads up
 * to three profile photos into static fields that the pager's fragments read. It also stores the
 * visited user's songs in DataHolder and fills in the ringtone, name, age and distance. atualiza
 * re-reads the visited user in the background and keeps the current-song text and the vote buttons
 * in step; it runs after setup, on each resume and on each list toggle. The list buttons store
 * their choice in DataHolder and toggle a sliding list over the info panels, and the chat action
 * picks a screen from the status of the Chat object between the two users.
 */
package com.tormetra.spicymusic.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.tormetra.spicymusic.DataHolder;
import com.tormetra.spicymusic.R;
import com.tormetra.spicymusic.fragments.SlidingFragmentSupport;
import com.tormetra.spicymusic.fragments.SlidingListFragment;
import com.tormetra.spicymusic.utils.Message;
import com.tormetra.spicymusic.utils.MyLike;
import com.tormetra.spicymusic.utils.Preferences_;
import com.tormetra.spicymusic.views.LockableScrollView;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.RefreshCallback;
import com.parse.SaveCallback;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.activity_user_perfil)
public class UserPerfil extends AppCompatActivity {
    
    @ViewById(R.id.list_fragment_container)
    protected FrameLayout listView;
    @ViewById(R.id.indicador1)
    protected ImageView iv1;
    @ViewById(R.id.indicador2)
    protected ImageView iv2;
    @ViewById(R.id.indicador3)
    protected ImageView iv3;
    @ViewById(R.id.userButtonMusics)
    protected Button userMusicsButton;
    @ViewById(R.id.userButtonComon)
    protected Button commonMusicsButton;
    
    @ViewById(R.id.userCurrentMusic)
    protected TextView tv;
    @ViewById(R.id.userPerfilName)
    protected TextView tv2;
    @ViewById(R.id.userPerfilDistance)
    protected TextView tv3;
    @ViewById(R.id.textView2)
    protected TextView tv4;
    
    @ViewById(R.id.ScrlView)
    protected LockableScrollView sv;
    @ViewById(R.id.layout2)
    protected RelativeLayout infoLayout;
    @ViewById(R.id.layout3)
    protected RelativeLayout buttonsLayout;
    @ViewById(R.id.layout4)
    protected RelativeLayout chatLayout;
    @ViewById(R.id.relativeLayout)
    protected RelativeLayout relativeLayout;
    
    @ViewById(R.id.userPerfilDisLike)
    protected ImageView dislike;
    @ViewById(R.id.userPerfilLike)
    protected ImageView like;
    
    /**
     * Built only after both the photo count and the photo query succeed; until then the pager has
     * no adapter and shows no pages.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    @ViewById(R.id.pager)
    protected ViewPager mViewPager;
    /**
     * Holds the support list fragment added by toggleListSupport, so that the next toggle can
     * remove that same instance; it is null until the list has been opened once on that path.
     */
    SlidingFragmentSupport newsList;
    
    /**
     * Static so that the static PlaceholderFragment can read them. They hold the first three
     * profile photos in creation order, and as static fields they keep their values from one
     * activity instance to the next until afterViews clears them.
     */
    public static ParseFile image, image2, image3;
    
    /**
     * Tag under which toggleList adds the platform list fragment; finding a fragment with this tag
     * is how toggleList tells that the list is open.
     */
    private static final String LIST_FRAGMENT_TAG = "list_fragment";
    
    SharedPreferences.Editor editor;
    /**
     * The visited profile, taken from DataHolder in afterViews; the photo, music and chat queries
     * and every refresh read it.
     */
    ParseObject user;
    /**
     * The signed-in user, used as the other side of both chat queries and as the second point of
     * the distance.
     */
    ParseUser parseUser;
    ParseObject message;
    /**
     * Screen width and height in pixels from the default display, read once in afterViews to size
     * the photo area and the list container.
     */
    int width;
    /**
     * Number of profile photos from the count query; getCount caps it at three pages.
     */
    int fotos;
    int heigth;
    @Pref
    protected Preferences_ prefs;
    
    @AfterViews
    protected void afterViews() {
        // The photo fields are static, so without this reset a previously viewed profile's photos
        // would still be there for this profile's pager fragments.
        image = null;
        image2 = null;
        image3 = null;
        DataHolder.getInstance().setAbreMenu(false);
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor("#da392d")));
        getSupportActionBar().setIcon(R.drawable.spicy_music);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // The device song scan runs only while DataHolder's flag is unset; pegarMusicas sets that
        // flag, so later profile visits reuse the stored list.
        if (!DataHolder.getInstance().isJaPegouMusicas()) {
            pegarMusicas();
        }
        
        // The first indicator starts highlighted because the pager opens on page 0; the page
        // listener moves the highlight after that.
        iv1.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.polegar));
        
        // Without a visited user the screen closes at once and returns before any other field is
        // read, so user is non-null for the rest of this method.
        if (DataHolder.getInstance().getCurrentVisitUser() != null) {
            user = DataHolder.getInstance().getCurrentVisitUser();
        } else {
            finish();
            return;
        }
        
        parseUser = ParseUser.getCurrentUser();
        
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        
        // Display.getSize exists from API 13; older devices fall back to getWidth and getHeight.
        // The same API 13 check later chooses between the pager and a single image, and between
        // the two list toggles.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            width = size.x;
            heigth = size.y;
        } else {
            width = display.getWidth();
            heigth = display.getHeight();
        }
        
        // The photo area and the list container both get the full width and half the height, e.g.
        // a 1080 by 1920 screen gives 1080 by 960 for each, so the list container matches the
        // photo area in size.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,
                heigth / 2);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                width, heigth / 2);
        relativeLayout.setLayoutParams(lp);
        listView.setLayoutParams(lp2);
        
        // Leaves 100 pixels beside the description text; on a screen 1080 pixels wide the text may
        // be up to 980 pixels wide.
        tv4.setMaxWidth(width - 100);
        
        // The second and third indicators stay hidden unless the photo query returns a second or a
        // third photo.
        iv2.setVisibility(View.GONE);
        iv3.setVisibility(View.GONE);
        
        // A TextView marquee only runs while the view is selected, so this lets the song title
        // that atualiza sets later scroll when the layout asks for a marquee.
        tv.setSelected(true);
        tv.setScroller(new Scroller(UserPerfil.this));
        
        // A missing description leaves whatever text the layout gives tv4.
        String description = user.getString("description");
        
        if (description != null) {
            tv4.setText(description);
        }
        
        // From API 13 all loaded photos go into the swipeable pager; below it only the first photo
        // is shown, in the single imgSub view.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            
            ParseRelation<ParseObject> relationPhoto = user
                    .getRelation("ProfilePhoto");
            final ParseQuery<ParseObject> query = relationPhoto.getQuery();
            // Ascending creation order makes the oldest photo the first page and the first
            // indicator.
            query.addAscendingOrder("createdAt");
            
            query.countInBackground(new CountCallback() {
                @Override
                public void done(int arg0, ParseException arg1) {
                    // A failed count leaves the pager without pages.
                    if (arg1 != null) {
                        return;
                    }
                    // fotos is set before the photo query starts, so getCount already sees the
                    // right value when the adapter is attached below.
                    fotos = arg0;
                    
                    query.findInBackground(new FindCallback<ParseObject>() {
                        
                        @Override
                        public void done(List<ParseObject> arg0,
                                ParseException arg1) {
                            // A failed query leaves the pager without pages.
                            if (arg1 != null) {
                                return;
                            }
                            // Photos are taken by position. One result fills only image, two also
                            // fill image2 and show the second indicator, and three or more also
                            // fill image3 and show the third; any later photos are not used.
                            if (arg0.size() > 0) {
                                image = arg0.get(0).getParseFile("imageFile");
                                if (arg0.size() > 1) {
                                    image2 = arg0.get(1).getParseFile(
                                            "imageFile");
                                    iv2.setVisibility(View.VISIBLE);
                                    if (arg0.size() > 2) {
                                        image3 = arg0.get(2).getParseFile(
                                                "imageFile");
                                        iv3.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                            
                            // The adapter is created only after the static image fields are
                            // filled, because its fragments read them in onCreateView. With fotos
                            // at 0, getCount returns 0 and the pager stays empty.
                            mSectionsPagerAdapter = new SectionsPagerAdapter(
                                    getFragmentManager());
                            mViewPager.setAdapter(mSectionsPagerAdapter);
                        }
                    });
                }
            });
            
            // Highlights the indicator that matches the selected page and dims the other two;
            // there is no page past index 2 because getCount caps the count at three.
            mViewPager
                    .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        
                        @Override
                        public void onPageSelected(int arg0) {
                            
                            switch (arg0) {
                                
                                case 0:
                                    iv1.setBackgroundDrawable(getResources().getDrawable(R.drawable.polegar));
                                    iv2.setBackgroundDrawable(getResources().getDrawable(R.drawable.polegar2));
                                    iv3.setBackgroundDrawable(getResources().getDrawable(R.drawable.polegar2));
                                    break;
                                
                                case 1:
                                    iv1.setBackgroundDrawable(getResources().getDrawable(R.drawable.polegar2));
                                    iv2.setBackgroundDrawable(getResources().getDrawable(R.drawable.polegar));
                                    iv3.setBackgroundDrawable(getResources().getDrawable(R.drawable.polegar2));
                                    break;
                                
                                case 2:
                                    iv1.setBackgroundDrawable(getResources().getDrawable(R.drawable.polegar2));
                                    iv2.setBackgroundDrawable(getResources().getDrawable(R.drawable.polegar2));
                                    iv3.setBackgroundDrawable(getResources().getDrawable(R.drawable.polegar));
                                    break;
                            }
                        }
                        
                        @Override
                        public void onPageScrolled(int arg0, float arg1,
                                int arg2) {
                            
                        }
                        
                        @Override
                        public void onPageScrollStateChanged(int arg0) {
                        }
                    });
            
        } else {
            
            // Only this older-API path makes imgSub visible; it shows the oldest photo with no
            // paging.
            final ParseImageView iv = (ParseImageView) findViewById(R.id.imgSub);
            iv.setVisibility(View.VISIBLE);
            
            ParseRelation<ParseObject> relationPhoto = user
                    .getRelation("ProfilePhoto");
            ParseQuery<ParseObject> query = relationPhoto.getQuery();
            query.addAscendingOrder("createdAt");
            // getFirstInBackground with the ascending order fetches only the oldest photo, the
            // same one the pager shows first on newer devices.
            query.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject arg0, ParseException arg1) {
                    // No photo, or a failed query: the image view stays empty.
                    if (arg0 == null) {
                        return;
                    }
                    // The file is also kept in the static image field, like on the pager path.
                    image = arg0.getParseFile("imageFile");
                    iv.setParseFile(image);
                    iv.loadInBackground();
                }
            });
        }
        
        // MusicArray is a relation; with the descending order below, only its newest object
        // supplies the song list.
        ParseRelation<ParseObject> relationMusic = user
                .getRelation("MusicArray");
        
        ParseQuery<ParseObject> query = relationMusic.getQuery();
        query.addDescendingOrder("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            
            @Override
            public void done(List<ParseObject> arg0, ParseException arg1) {
                // A failed query stores nothing.
                if (arg1 != null) {
                    return;
                }
                // songs starts as an empty list, so an empty relation or a missing ArrayOfSongs
                // still stores an empty list and labels the first button with (0).
                List<String> songs = new ArrayList<>();
                
                if (!arg0.isEmpty()) {
                    
                    if (arg0.get(0).getList("ArrayOfSongs") != null) {
                        songs = arg0.get(0).getList("ArrayOfSongs");
                        
                        // A LinkedHashSet drops repeated titles while keeping the first position
                        // of each, e.g. [a, b, a, c] becomes [a, b, c]; the list is then cleared
                        // and refilled in that order.
                        LinkedHashSet<String> lhs = new LinkedHashSet<String>();
                        lhs.addAll(songs);
                        
                        songs.clear();
                        
                        songs.addAll(lhs);
                        
                    }
                }
                
                // The visited user's songs are stored first and configureComonMusics runs straight
                // after, so the common list read next is built after this user's songs are in
                // place.
                DataHolder.getInstance().setUserMusics(songs);
                
                DataHolder.getInstance().configureComonMusics();
                
                List<String> commonMusics = DataHolder.getInstance()
                        .getComomMusics();
                
                // Each button label ends with its count, e.g. the first label followed by " (12)"
                // for twelve distinct songs.
                userMusicsButton.setText(getResources().getString(
                        R.string.userPerfilButton1)
                        + " (" + songs.size() + ")");
                commonMusicsButton.setText(getResources().getString(
                        R.string.userPerfilButton2)
                        + " ("
                        + commonMusics.size() + ")");
                
            }
        });
        
        // The call ringtone is stored as a one-element list. It holds the ringtoneIos string for
        // deviceType "ios", otherwise the user's ringtone field, or an empty string when that
        // field is missing. A missing deviceType is handled like a non-ios one.
        if (user.getString("deviceType") != null) {
            if (user.getString("deviceType").equals("ios")) {
                DataHolder
                        .getInstance()
                        .setCallRing(
                                Arrays.asList(getResources().getString(
                                        R.string.ringtoneIos)));
            } else {
                if (user.getString("ringtone") != null) {
                    DataHolder.getInstance().setCallRing(
                            Arrays.asList(user.getString("ringtone")));
                } else {
                    DataHolder.getInstance().setCallRing(Arrays.asList(""));
                }
            }
        } else {
            if (user.getString("ringtone") != null) {
                DataHolder.getInstance().setCallRing(
                        Arrays.asList(user.getString("ringtone")));
            } else {
                DataHolder.getInstance().setCallRing(Arrays.asList(""));
            }
        }
        
        // Name and age are shown only when both fbName and fbBirthday are present; otherwise the
        // name text stays as the layout sets it.
        if (user.getString("fbName") != null
                && user.getString("fbBirthday") != null) {
            
            String name = user.getString("fbName");
            // A name of three or more space-separated parts is cut to first and last, e.g. "First
            // Middle Last" becomes "First Last"; one or two parts are kept whole. Because the
            // split is on a single space, a double space adds an empty part to the count.
            String[] name2 = name.split(" ");
            
            String name3 = null;
            
            int nameCount = name2.length;
            
            if (nameCount > 2) {
                name3 = name2[0] + " " + name2[nameCount - 1];
            } else {
                name3 = name;
            }
            int age = DataHolder.getInstance().age(
                    user.getString("fbBirthday"));
            
            // The text ends with a space after the age, e.g. "First Last, 30 ".
            tv2.setText(name3 + ", " + age + " ");
        }
        
        // The distance is shown only when the visited user has a location; the signed-in user's
        // location is passed in as it is.
        if (user.getParseGeoPoint("location") != null) {
            
            // The km preference selects kilometres; when it is false the distance is shown in
            // miles.
            if (prefs.km().get()) {
                
                double distance = user.getParseGeoPoint("location").distanceInKilometersTo(parseUser.getParseGeoPoint("location"));
                
                // The "##" pattern prints no decimals and rounds half-even, so 12.6 gives "13km"
                // and 12.5 gives "12km"; a value with more than two integer digits is still
                // printed in full.
                tv3.setText(new DecimalFormat("##").format(distance) + "km");
                
            } else {
                
                double distance = user.getParseGeoPoint("location").distanceInMilesTo(parseUser.getParseGeoPoint("location"));
                
                tv3.setText(new DecimalFormat("##").format(distance) + "mi");
            }
        }
        
        // Fills the current song and vote buttons now; onResume, which follows creation, calls
        // atualiza a second time.
        atualiza();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_perfil, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn;
        int id = item.getItemId();
        
        switch (id) {
            
            // Up closes the profile directly, even while a list is open, whereas the back key
            // first closes the list.
            case android.R.id.home: {
                finish();
                toReturn = true;
                break;
            }
            
            // The menu action uses the no-argument sendChat; its declared ParseException is caught
            // and printed, and the item counts as handled either way.
            case R.id.action_chat:
                try {
                    sendChat();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                
                toReturn = true;
                break;
            
            default:
                toReturn = super.onOptionsItemSelected(item);
                break;
        }
        return toReturn;
    }
    
    /**
     * Click handler for the user's songs: stores 1 as DataHolder's selected button and sets its
     * list flag, then opens or closes the sliding list. Both values are stored before the toggle,
     * so they are already set when a new list fragment is added.
     */
    public void userMusics(View v) {
        DataHolder.getInstance().setUserButton(1);
        DataHolder.getInstance().setUserList(true);
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            toggleList();
        } else {
            toggleListSupport();
        }
        
    }
    
    /**
     * Same as userMusics with 2 as the selected button, for the common songs.
     */
    public void comomMusics(View v) {
        DataHolder.getInstance().setUserButton(2);
        DataHolder.getInstance().setUserList(true);
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            toggleList();
        } else {
            toggleListSupport();
        }
        
    }
    
    /**
     * Same as userMusics with 3 as the selected button, for the call ringtone.
     */
    public void callRing(View v) {
        DataHolder.getInstance().setUserButton(3);
        DataHolder.getInstance().setUserList(true);
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            toggleList();
        } else {
            toggleListSupport();
        }
        
    }
    
    /**
     * Toggles without changing the stored button choice, so when it is called while the list is
     * open it closes the list.
     */
    public void volta(View v) {
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            toggleList();
        } else {
            toggleListSupport();
        }
    }
    
    /**
     * Support-fragment toggle for devices below API 13. Whether infoLayout is on screen decides
     * the direction. If it is shown, a list fragment is added and the info, buttons and chat
     * panels are hidden with scrolling locked. If it is hidden, newsList is removed, the panels
     * return and the scroll view goes back to the top. The fragment is not put on the back stack,
     * so onBackPressed closes it by calling this method.
     */
    private void toggleListSupport() {
        // atualiza runs on every toggle, so the current song and the vote buttons are refreshed
        // each time the list opens or closes.
        atualiza();
        
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        
        if (infoLayout.isShown()) {
            // A new fragment is created on each opening and kept in newsList for the removal in
            // the other branch.
            newsList = new SlidingFragmentSupport();
            fragmentTransaction.add(R.id.list_fragment_container, newsList);
            fragmentTransaction
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.commit();
            
            // The outer scroll view stays locked for as long as the list is open; the closing
            // branch unlocks it again.
            infoLayout.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.GONE);
            chatLayout.setVisibility(View.GONE);
            sv.setScrollingEnabled(false);
        } else {
            
            // newsList is the instance added by the opening branch; the panels being hidden is
            // what marks this branch as the closing one.
            fragmentTransaction.remove(newsList);
            fragmentTransaction
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.commit();
            
            infoLayout.setVisibility(View.VISIBLE);
            buttonsLayout.setVisibility(View.VISIBLE);
            chatLayout.setVisibility(View.VISIBLE);
            sv.setScrollingEnabled(true);
            // After the panels come back the scroll view is moved to the top, so the profile is
            // seen from its start.
            sv.fullScroll(View.FOCUS_UP);
        }
        
    }
    
    /**
     * Platform-fragment toggle from API 13. The fragment found under LIST_FRAGMENT_TAG decides
     * what happens to the list. If present, it is popped off the back stack; otherwise a
     * SlidingListFragment is added under the tag with a back-stack entry. The panels are flipped
     * separately by infoLayout.isShown, so the two tests must keep agreeing: the list is present
     * exactly while the panels are hidden.
     */
    private void toggleList() {
        atualiza();
        
        Fragment f = getFragmentManager().findFragmentByTag(LIST_FRAGMENT_TAG);
        if (f != null) {
            // popBackStack undoes the most recent back-stack transaction, which here is the list
            // addition, so the list leaves with its pop-exit animation.
            getFragmentManager().popBackStack();
        } else {
            // Animations are given for enter, exit, pop enter and pop exit, so slide_up plays when
            // the list is added and slide_down when it is popped off again.
            getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.animator.slide_up,
                            R.animator.slide_down, R.animator.slide_up,
                            R.animator.slide_down)
                    .add(R.id.list_fragment_container,
                            SlidingListFragment.instantiate(this,
                                    SlidingListFragment.class.getName()),
                            LIST_FRAGMENT_TAG).addToBackStack(null).commit();
        }
        
        // The panel flip mirrors the fragment step above: hiding the panels and locking scrolling
        // when the list opens, and restoring both and scrolling to the top when it closes.
        if (infoLayout.isShown()) {
            infoLayout.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.GONE);
            chatLayout.setVisibility(View.GONE);
            sv.setScrollingEnabled(false);
        } else {
            infoLayout.setVisibility(View.VISIBLE);
            buttonsLayout.setVisibility(View.VISIBLE);
            chatLayout.setVisibility(View.VISIBLE);
            sv.setScrollingEnabled(true);
            sv.fullScroll(View.FOCUS_UP);
        }
        
    }
    
    /**
     * Back leaves the screen only while the info panels are showing; while a list covers them,
     * back closes the list through the same toggle the buttons use.
     */
    @Override
    public void onBackPressed() {
        
        if (infoLayout.isShown()) {
            super.onBackPressed();
            
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                toggleList();
            } else {
                toggleListSupport();
            }
        }
    }
    
    /**
     * Refreshes the visited user in the background and, when the callback runs, syncs the song
     * text and the vote buttons with currentMusic. The callback reads the fields whether or not
     * the refresh failed, so on failure it uses the values already held. A null currentMusic
     * changes nothing.
     */
    public void atualiza() {
        
        user.refreshInBackground(new RefreshCallback() {
            
            @Override
            public void done(ParseObject arg0, ParseException arg1) {
                String current = user.getString("currentMusic");
                if (current != null) {
                    // The new song is compared with the text still on screen; only a changed song
                    // resets both buttons to clickable and off, so an unchanged song keeps its
                    // current button state.
                    if (!tv.getText().toString().equals(current)) {
                        like.setClickable(true);
                        dislike.setClickable(true);
                        like.setBackgroundDrawable(getResources().getDrawable(R.drawable.like_off));
                        dislike.setBackgroundDrawable(getResources().getDrawable(R.drawable.dislike_off));
                    }
                    
                    // A song already in DataHolder's vote list locks both buttons and lights the
                    // recorded vote, so a song cannot be voted on twice from this screen.
                    if (DataHolder.getInstance().containsMyLike(current)) {
                        like.setClickable(false);
                        dislike.setClickable(false);
                        
                        // typeMyLike returning "like" lights the like button; any other value is
                        // shown as a dislike.
                        if (DataHolder.getInstance().typeMyLike(current).equals("like")) {
                            like.setBackgroundDrawable(getResources().getDrawable(R.drawable.like_on));
                            dislike.setBackgroundDrawable(getResources().getDrawable(R.drawable.dislike_off));
                        } else {
                            like.setBackgroundDrawable(getResources().getDrawable(R.drawable.like_off));
                            dislike.setBackgroundDrawable(getResources().getDrawable(R.drawable.dislike_on));
                        }
                    }
                    
                    // The text is replaced last, because the comparison above has to see the old
                    // text.
                    tv.setText(current);
                }
            }
        });
        
    }
    
    /**
     * Each return to the screen restarts the background refresh of the song and the vote state.
     */
    @Override
    protected void onResume() {
        atualiza();
        super.onResume();
    }
    
    /**
     * Votes like for the song currently shown; nothing happens while the song text is empty. When
     * the stored vote count has reached DataHolder's limit the vote is refused with an alert. For
     * example, with a limit of 10 a count of 9 allows one more vote, which raises it to 10, and
     * every vote after that shows the alert.
     */
    public void like(View v) {
        if (!tv.getText().toString().isEmpty()) {
            String song = tv.getText().toString();
            if (prefs.likes().get() >= (DataHolder.getInstance().getLimit())) {
                buildAlertMaxVote(song);
            } else {
                // A song already in DataHolder's vote list is not voted again and the counter is
                // not raised.
                if (!DataHolder.getInstance().containsMyLike(song)) {
                    
                    like.setBackgroundDrawable(getResources().getDrawable(R.drawable.like_on));
                    like.setClickable(false);
                    dislike.setClickable(false);
                    
                    // The Like object is saved in the background with no callback, while the local
                    // record and the counter change at once, so they are updated even if the save
                    // later fails.
                    ParseObject music = new ParseObject("Like");
                    music.put("type", "like");
                    music.put("song", song);
                    music.saveInBackground();
                    
                    MyLike m = new MyLike(song, "like");
                    
                    DataHolder.getInstance().addMyLikes(m);
                    // The counter is kept in the preferences, so it persists across screens and
                    // restarts; nothing in this class lowers it.
                    prefs.likes().put(prefs.likes().get() + 1);
                    
                }
            }
        }
    }
    
    /**
     * Mirror of like that records type "dislike" and lights the dislike button. It uses the same
     * counter and limit, so likes and dislikes together count toward the limit.
     */
    public void dislike(View v) {
        if (!tv.getText().toString().isEmpty()) {
            String song = tv.getText().toString();
            if (prefs.likes().get() >= (DataHolder.getInstance().getLimit())) {
                buildAlertMaxVote(song);
            } else {
                
                if (!DataHolder.getInstance().containsMyLike(song)) {
                    dislike.setClickable(false);
                    dislike.setBackgroundDrawable(getResources().getDrawable(R.drawable.dislike_on));
                    like.setClickable(false);
                    
                    ParseObject music = new ParseObject("Like");
                    music.put("type", "dislike");
                    music.put("song", song);
                    music.saveInBackground();
                    
                    MyLike m = new MyLike(song, "dislike");
                    
                    DataHolder.getInstance().addMyLikes(m);
                    prefs.likes().put(prefs.likes().get() + 1);
                    
                }
            }
        }
    }
    
    /**
     * Click-handler chat lookup. It finds Chat objects between the signed-in user and the visited
     * user in either direction and uses only the first result. No order is set, so with several
     * Chat objects the query's result order decides which is used. That object's status opens a
     * greeting, the chat, an alert or, with no result, CreateGreeting; any status other than the
     * four handled does nothing.
     */
    public void sendChat(View v) throws ParseException {
        
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Chat");
        query.whereEqualTo("sender", parseUser);
        query.whereEqualTo("receiver", user);
        
        ParseQuery<ParseObject> query2 = ParseQuery.getQuery("Chat");
        query2.whereEqualTo("sender", user);
        query2.whereEqualTo("receiver", parseUser);
        
        List<ParseQuery<ParseObject>> lista = new ArrayList<ParseQuery<ParseObject>>();
        lista.add(query);
        lista.add(query2);
        
        // ParseQuery.or matches Chat objects that satisfy either query, and including both
        // pointers lets the callback read the sender's and receiver's fields without another
        // fetch.
        final ParseQuery<ParseObject> query3 = ParseQuery.or(lista);
        query3.include("sender");
        query3.include("receiver");
        query3.findInBackground(new FindCallback<ParseObject>() {
            
            @Override
            public void done(List<ParseObject> arg0, ParseException arg1) {
                
                // A failed query opens nothing.
                if (arg1 != null) {
                    return;
                }
                if (!arg0.isEmpty()) {
                    final ParseObject greeting = arg0.get(0);
                    
                    // A greeting sent to the current user is stored in DataHolder and opens the
                    // Greeting screen.
                    if (greeting.getString("status").equals("sent")) {
                        if (greeting
                                .getParseObject("receiver")
                                .getObjectId()
                                .equals(parseUser.getObjectId())) {
                            // The included sender pointer supplies the name and birthday used to
                            // build the Message shown on the Greeting screen.
                            ParseUser aux = (ParseUser) greeting
                                    .getParseObject("sender");
                            
                            String nome = aux.getString("fbName");
                            int age = DataHolder.getInstance().age(
                                    aux.getString("fbBirthday"));
                            String name = nome + ", " + age;
                            
                            Date hora = greeting.getCreatedAt();
                            
                            // Hour and minute come from the creation date in the device's time
                            // zone and are not padded, e.g. 9:05 gives "9:5".
                            int hours = hora.getHours();
                            int minutes = hora.getMinutes();
                            String hour = hours + ":" + minutes;
                            
                            String texto = (String) greeting.get("greeting");
                            
                            Message m = new Message(aux, name, hour, texto);
                            
                            // The intent carries no extras, so the message and the greeting are
                            // stored in DataHolder before Greeting starts.
                            DataHolder.getInstance().setCurrentMessage(m);
                            DataHolder.getInstance().setCurrentGreeting(greeting);
                            startActivity(new Intent(UserPerfil.this, Greeting_.class));
                        } else {
                            // A pending greeting that the signed-in user sent shows the alert_sent
                            // text followed by the receiver's name.
                            String nome = ((ParseUser) greeting
                                    .getParseObject("receiver"))
                                    .getString("fbName");
                            
                            // ContextThemeWrapper applies the AlertDialogCustom style; after
                            // create, setCanceledOnTouchOutside lets a touch outside close the
                            // dialog as well as OK.
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    new ContextThemeWrapper(UserPerfil.this,
                                            R.style.AlertDialogCustom));
                            builder.setMessage(
                                    getResources().getString(
                                            R.string.alert_sent)
                                            + " " + nome)
                                    .setCancelable(false)
                                    .setPositiveButton(
                                            "OK",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.setCanceledOnTouchOutside(true);
                            alert.show();
                        }
                    } else if (greeting.getString("status").equals("blocked")) {
                        
                        // For a blocked conversation the alert names the other person: the sender
                        // when the signed-in user is the receiver, otherwise the receiver.
                        ParseUser aux;
                        
                        if (greeting
                                .getParseObject("receiver")
                                .getObjectId()
                                .equals(parseUser.getObjectId())) {
                            
                            aux = (ParseUser) greeting
                                    .getParseObject("sender");
                            
                        } else {
                            
                            aux = (ParseUser) greeting
                                    .getParseObject("receiver");
                        }
                        
                        String nome = aux.getString("fbName");
                        
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                new ContextThemeWrapper(UserPerfil.this,
                                        R.style.AlertDialogCustom));
                        builder.setMessage(
                                getResources().getString(R.string.alert_sent)
                                        + " " + nome)
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {
                                                
                                                dialog.dismiss();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.setCanceledOnTouchOutside(true);
                        alert.show();
                    } else if (greeting.getString("status").equals("rejected")) {
                        
                        // A rejected greeting that was sent to the current user is changed to
                        // accepted. The chat opens only after that save succeeds.
                        if (greeting
                                .getParseObject("receiver")
                                .getObjectId()
                                .equals(parseUser.getObjectId())) {
                            // The greeting is stored in DataHolder before the save starts, so it
                            // is already in place when Chat opens from the save callback.
                            DataHolder.getInstance().setCurrentGreeting(greeting);
                            
                            greeting.put("status", "accepted");
                            
                            greeting.saveInBackground(new SaveCallback() {
                                
                                @Override
                                public void done(ParseException arg0) {
                                    if (arg0 != null) {
                                        return;
                                    }
                                    Intent i = new Intent(UserPerfil.this,
                                            Chat_.class);
                                    startActivity(i);
                                }
                            });
                            
                        } else {
                            // When the signed-in user sent the rejected greeting, nothing is saved
                            // and the alert shows the receiver's name.
                            String nome = ((ParseUser) greeting
                                    .getParseObject("receiver"))
                                    .getString("fbName");
                            
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    new ContextThemeWrapper(UserPerfil.this,
                                            R.style.AlertDialogCustom));
                            builder.setMessage(
                                    getResources().getString(
                                            R.string.alert_sent)
                                            + " " + nome)
                                    .setCancelable(false)
                                    .setPositiveButton(
                                            "OK",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.setCanceledOnTouchOutside(true);
                            alert.show();
                        }
                    } else if (greeting.getString("status").equals("accepted")) {
                        // An accepted greeting opens the chat at once, with the greeting stored in
                        // DataHolder first.
                        DataHolder.getInstance().setCurrentGreeting(greeting);
                        Intent i = new Intent(UserPerfil.this, Chat_.class);
                        startActivity(i);
                    }
                    
                } else {
                    // No Chat object in either direction means no contact yet, so the screen for
                    // writing a new greeting opens.
                    Intent intent = new Intent(UserPerfil.this,
                            CreateGreeting_.class);
                    startActivity(intent);
                    
                }
            }
        });
    }
    
    /**
     * Menu variant of the chat lookup, called from the chat action. It differs from the
     * click-handler version in how "rejected" is handled and in not handling "blocked".
     */
    public void sendChat() throws ParseException {
        
        // The same two-way OR query as the click-handler version, with both user pointers included
        // for the callback.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Chat");
        query.whereEqualTo("sender", parseUser);
        query.whereEqualTo("receiver", user);
        
        ParseQuery<ParseObject> query2 = ParseQuery.getQuery("Chat");
        query2.whereEqualTo("sender", user);
        query2.whereEqualTo("receiver", parseUser);
        
        List<ParseQuery<ParseObject>> lista = new ArrayList<ParseQuery<ParseObject>>();
        lista.add(query);
        lista.add(query2);
        
        final ParseQuery<ParseObject> query3 = ParseQuery.or(lista);
        query3.include("sender");
        query3.include("receiver");
        query3.findInBackground(new FindCallback<ParseObject>() {
            
            @Override
            public void done(List<ParseObject> arg0, ParseException arg1) {
                
                if (arg1 != null) {
                    return;
                }
                if (!arg0.isEmpty()) {
                    ParseObject greeting = arg0.get(0);
                    
                    // A "sent" status is handled as in the click-handler version: a greeting
                    // received by the signed-in user opens Greeting, one they sent shows the
                    // alert.
                    if (greeting.getString("status").equals("sent")) {
                        
                        if (greeting
                                .getParseObject("receiver")
                                .getObjectId()
                                .equals(parseUser.getObjectId())) {
                            ParseUser aux = (ParseUser) greeting
                                    .getParseObject("sender");
                            
                            String nome = aux.getString("fbName");
                            int age = DataHolder.getInstance().age(
                                    aux.getString("fbBirthday"));
                            String name = nome + ", " + age;
                            
                            Date hora = greeting.getCreatedAt();
                            
                            int hours = hora.getHours();
                            int minutes = hora.getMinutes();
                            String hour = hours + ":" + minutes;
                            
                            String texto = (String) greeting.get("greeting");
                            
                            Message m = new Message(aux, name, hour, texto);
                            
                            DataHolder.getInstance().setCurrentMessage(m);
                            DataHolder.getInstance().setCurrentGreeting(greeting);
                            Intent gree = new Intent(UserPerfil.this,
                                    Greeting_.class);
                            startActivity(gree);
                        } else {
                            ParseUser aux = (ParseUser) greeting
                                    .getParseObject("receiver");
                            String nome = aux.getString("fbName");
                            
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    new ContextThemeWrapper(UserPerfil.this,
                                            R.style.AlertDialogCustom));
                            builder.setMessage(
                                    getResources().getString(
                                            R.string.alert_sent)
                                            + " " + nome)
                                    .setCancelable(false)
                                    .setPositiveButton(
                                            "OK",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.setCanceledOnTouchOutside(true);
                            alert.show();
                        }
                    } else if (greeting.getString("status").equals("rejected")) {
                        
                        // A rejected greeting received by the signed-in user only shows the alert
                        // with the sender's name; its status is left as it is and nothing is
                        // saved.
                        if (greeting
                                .getParseObject("receiver")
                                .getObjectId()
                                .equals(parseUser.getObjectId())) {
                            ParseUser aux = (ParseUser) greeting
                                    .getParseObject("sender");
                            String nome = aux.getString("fbName");
                            
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    new ContextThemeWrapper(UserPerfil.this,
                                            R.style.AlertDialogCustom));
                            builder.setMessage(
                                    getResources().getString(
                                            R.string.alert_sent)
                                            + " " + nome)
                                    .setCancelable(false)
                                    .setPositiveButton(
                                            "OK",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.setCanceledOnTouchOutside(true);
                            alert.show();
                        } else {
                            ParseUser aux = (ParseUser) greeting
                                    .getParseObject("receiver");
                            String nome = aux.getString("fbName");
                            
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    new ContextThemeWrapper(UserPerfil.this,
                                            R.style.AlertDialogCustom));
                            builder.setMessage(
                                    getResources().getString(
                                            R.string.alert_sent)
                                            + " " + nome)
                                    .setCancelable(false)
                                    .setPositiveButton(
                                            "OK",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.setCanceledOnTouchOutside(true);
                            alert.show();
                        }
                    } else if (greeting.getString("status").equals("accepted")) {
                        DataHolder.getInstance().setCurrentGreeting(greeting);
                        Intent i = new Intent(UserPerfil.this, Chat_.class);
                        startActivity(i);
                    }
                
                } else {
                    // With no Chat object found the new-greeting screen opens, as in the
                    // click-handler version.
                    Intent intent = new Intent(UserPerfil.this,
                            CreateGreeting_.class);
                    startActivity(intent);
                    
                }
            }
        });
    }
    
    /**
     * Scans the device: it stores the default ringtone's name and the list of music files in
     * DataHolder, then sets the flag that afterViews checks before calling this method again.
     */
    public void pegarMusicas() {
        Uri uriR = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        Ringtone ringtone = RingtoneManager.getRingtone(this, uriR);
        String titleR = ringtone.getTitle(this);
        
        // Matches each part in parentheses and keeps its inner text. Every match overwrites the
        // stored ringtone, so the last one wins, e.g. "Alpha (Beta) (Gamma)" stores "Gamma". A
        // title with no parentheses stores nothing here.
        Pattern p = Pattern.compile("\\(([^)]+)\\)");
        Matcher m = p.matcher(titleR);
        while (m.find()) {
            if (m.group(1) != null) {
                DataHolder.getInstance().setRingtone(m.group(1));
            } else {
                DataHolder.getInstance().setRingtone(titleR);
            }
        }
        
        // A null projection asks the provider for all columns; only the artist and title columns
        // are read below.
        ContentResolver cr = getContentResolver();
        List<String> listTemp = new ArrayList<>();
        
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Only files flagged as music and whose artist is not the '<unknown>' value are listed,
        // sorted by title in ascending order.
        String selection = MediaStore.Audio.Media.IS_MUSIC + "!= 0 AND "
                + MediaStore.Audio.Media.ARTIST + " != '<unknown>'";
        String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
        
        Cursor cur = cr.query(uri, null, selection, null, sortOrder);
        if (cur != null) {
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String artist = cur.getString(cur
                            .getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    String title = cur.getString(cur
                            .getColumnIndex(MediaStore.Audio.Media.TITLE));
                    
                    // Each entry reads "title - artist", e.g. "Song - Band".
                    listTemp.add(title + " - " + artist);
                    
                }
            }
            // With a null cursor no list is stored, but createMyListLower and the done flag still
            // run, so afterViews does not repeat the scan while the flag stays set.
            DataHolder.getInstance().setMyList(listTemp);
            cur.close();
        }
        DataHolder.getInstance().createMyListLower();
        DataHolder.getInstance().setJaPegouMusicas(true);
    }
    
    /**
     * Pager adapter for the profile photos; it is the support-v13 adapter over the platform
     * FragmentManager, so its pages are platform fragments.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        /**
         * Each page is a new PlaceholderFragment given its position, which it uses to pick the
         * matching static photo field.
         */
        @Override
        public Fragment getItem(int position) {
            return PlaceholderFragment.newInstance(position);
        }
        
        /**
         * The page count is the number of profile photos, at most the three that are loaded.
         */
        @Override
        public int getCount() {
            return Math.min(fotos, 3);
        }
        
        /**
         * Titles exist for positions 0 to 2, upper-cased in the default locale; any other position
         * gets null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.title_section1).toUpperCase(l);
                case 1:
                    return getString(R.string.title_section2).toUpperCase(l);
                case 2:
                    return getString(R.string.title_section3).toUpperCase(l);
                
            }
            return null;
        }
    }
    
    /**
     * Static so the framework can recreate it without an outer activity instance, which is why it
     * reads the outer class's static photo fields rather than instance state.
     */
    public static class PlaceholderFragment extends Fragment {
        
        private static final String ARG_SECTION_NUMBER = "section_number";
        
        /**
         * The position goes into the arguments bundle, which the framework restores when it
         * recreates the fragment through the no-argument constructor.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }
        
        /**
         * The framework needs this public no-argument constructor to recreate the fragment.
         */
        public PlaceholderFragment() {
        }
        
        @SuppressLint("NewApi")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_user_perfil,
                    container, false);
            
            Bundle args = getArguments();
            
            ParseImageView imageView = (ParseImageView) rootView
                    .findViewById(R.id.imgUserPerfil);
            
            // Positions 0, 1 and 2 load image, image2 and image3. The callbacks are empty, so the
            // result is not checked and a failed load leaves the view blank.
            switch (args.getInt(ARG_SECTION_NUMBER)) {
                case 0:
                    imageView.setParseFile(image);
                    imageView.loadInBackground(new GetDataCallback() {
                        
                        @Override
                        public void done(byte[] arg0, ParseException arg1) {
                            
                        }
                    });
                    break;
                case 1:
                    imageView.setParseFile(image2);
                    imageView.loadInBackground(new GetDataCallback() {
                        
                        @Override
                        public void done(byte[] arg0, ParseException arg1) {
                            
                        }
                    });
                    break;
                case 2:
                    imageView.setParseFile(image3);
                    imageView.loadInBackground(new GetDataCallback() {
                        
                        @Override
                        public void done(byte[] arg0, ParseException arg1) {
                            
                        }
                    });
                    break;
            }
            
            return rootView;
        }
    }
    
    /**
     * Shown when the vote limit has been reached. The song title is the message, and the single
     * button, labelled with the voteLimit string, just closes the dialog; back or a touch outside
     * also close it.
     */
    private void buildAlertMaxVote(String musica) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setMessage(musica).setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.voteLimit),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }
}
