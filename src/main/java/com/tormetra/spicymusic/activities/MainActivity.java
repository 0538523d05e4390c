/*
 * Shows a paged list of nearby users with per-song like and dislike buttons, plus a navigation
 * drawer. It also has share actions and a chat entry point. atualizarNear gets a location or a
 * fallback, then calls nearUsers. nearUsers runs a count query and a page query built by
 * getParseUserParseQuery. Results go into the list held by the DataHolder singleton, which the row
 * adapter and the row click handlers both read by position. A Handler reruns the refresh every
 * three minutes while the activity is started. The scroll listener asks for the next page when the
 * last row becomes visible. The static page counter and the shared user list let resetList clear
 * paging from outside the instance.
 */
package com.tormetra.spicymusic.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormetra.spicymusic.DataHolder;
import com.tormetra.spicymusic.R;
import com.tormetra.spicymusic.adapter.MyAdapter;
import com.tormetra.spicymusic.adapter.MyAdapter2;
import com.tormetra.spicymusic.utils.BackGroundServices;
import com.tormetra.spicymusic.utils.Message;
import com.tormetra.spicymusic.utils.MyLike;
import com.tormetra.spicymusic.utils.ParseManager;
import com.tormetra.spicymusic.utils.Preferences_;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.LocationCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.activity_main)
public class MainActivity extends AppCompatActivity {

    @ViewById(R.id.drawer_layout)
    protected DrawerLayout mDrawerLayout;

    @ViewById(R.id.content_frame)
    protected SwipeRefreshLayout swipeLayout;

    @Pref
    protected Preferences_ prefs;

    @ViewById(R.id.left_drawer)
    protected ListView mDrawerList;

    private ColorDrawable bgColor;

    private MyAdapter adapter;

    private MyAdapter2 adapter2;

    private ActionBarDrawerToggle mDrawerToggle;

    private ActionBar actionBar;

    /**
     * Server-side count of users matching the current filters, set asynchronously by the count
     * query in nearUsers; hasMore compares it with the rows already loaded.
     */
    private int totalUsers;

    /**
     * Set to true when a page load starts so repeated onScroll calls do not stack requests; in
     * this class it is only cleared through setIsLoading.
     */
    private boolean isLoading = false;

    @ViewById(R.id.musicNearList)
    protected ListView list;
    /**
     * Process-wide singleton that holds the nearby users, likes and the current visit, chat and
     * greeting objects handed to other screens.
     */
    private DataHolder dataHolder = DataHolder.getInstance();

    @ViewById
    protected RelativeLayout sliderLoading;

    /**
     * Created on the main thread, so the posted runnable and its UI updates run there.
     */
    private Handler handler = new Handler();

    /**
     * Drawer labels; index 0 is a blank entry so that drawer positions 1 to 9 match the menu1 to
     * menu9 strings.
     */
    private List<String> menuItems = new ArrayList<>();

    /**
     * Current user captured in afterViews. It is excluded from results, used as one side of chat
     * queries, and gives a stored location when a fix fails.
     */
    private ParseUser parseUser;

    private List<ParseUser> usersNear;

    /**
     * Static, so the page index outlives this instance and can be reset by resetList; it is raised
     * in the location callback and set back to 0 after a non-paged load succeeds.
     */
    private static int page = 0;

    /**
     * Page size for the users query; the skip offset is page times this value.
     */
    private static int DISPLAY_LIMIT = 30;

    /**
     * Refreshes the nearby list every 180000 ms (3 minutes) and reschedules itself. The first run
     * is posted in afterViews, and again in onRestart after onStop removed it.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            atualizarNear(false);
            handler.postDelayed(this, 180000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BackGroundServices.register(this);
    }


    @AfterViews
    public void afterViews() {

        // First timed refresh; the runnable then reschedules itself every 180000 ms until onStop
        // removes it.
        handler.postDelayed(runnable, 180000);
        dataHolder.setMainOpen(true);

        parseUser = ParseManager.getInstance().getUser();
        dataHolder.setSettings_km(prefs.km().get());
        dataHolder.setMainStarted(true);
        actionBar = getSupportActionBar();
        bgColor = new ColorDrawable(Color.parseColor("#da392d"));
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setBackgroundDrawable(bgColor);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer2);
        actionBar.setIcon(R.drawable.spicy_music);
        adapter2 = new MyAdapter2(MainActivity.this, usersNear);
        list.setAdapter(adapter2);

        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean loadMore = false;
                if (totalItemCount > 0) {
                    // Raising the first index by one makes loadMore true only once the last row is
                    // on screen: with 30 rows and 10 visible, first index 20 gives 21 + 10 = 31 >
                    // 30, while index 19 gives 30, which is not greater.
                    firstVisibleItem++;
                    loadMore = firstVisibleItem + visibleItemCount > totalItemCount;


                }
                Log.i("SCROLL", " totalUsers=" + totalUsers);
                Log.i("SCROLL", " adapterCount=" + adapter2.getCount());
                Log.i("SCROLL", " firstVisibleItem=" + firstVisibleItem);
                Log.i("SCROLL", " visibleItemCount=" + visibleItemCount);
                boolean enable = false;
                // A new page is requested only if more users exist on the server than the adapter
                // shows and no page load is running.
                if (loadMore && hasMore() && !isLoading) {
                    isLoading = true;
                    Log.i("SCROLL", "LOAD MORE INTENS");
                    atualizarNear(true);
                }

                // Pull-to-refresh is enabled only when row 0 is the first visible row and its top
                // sits at the list's top edge; otherwise swiping down would refresh instead of
                // scrolling up. An empty list leaves it disabled.
                if (list != null && list.getChildCount() > 0) {
                    boolean firstItemVisible = list.getFirstVisiblePosition() == 0;
                    boolean topOfFirstItemVisible = list.getChildAt(0).getTop() == 0;
                    enable = firstItemVisible && topOfFirstItemVisible;
                }

                swipeLayout.setEnabled(enable);
            }
        });
        swipeLayout.setColorScheme(android.R.color.holo_green_dark,
                android.R.color.holo_red_dark,
                android.R.color.holo_green_dark,
                android.R.color.holo_red_dark);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeLayout.setRefreshing(true);
                // A non-paged refresh replaces the whole list and sets page back to 0 on success;
                // the spinner is stopped in the location callback.
                atualizarNear(false);
            }
        });

        int totalMenus = 9;
        menuItems.add("");
        // Looks up string resources menu1 to menu9 by name at runtime, so each of those nine
        // strings must exist or getString fails.
        for (int i = 1; i <= totalMenus; i++) {
            int txtID = getResources().getIdentifier("menu" + i, "string", getPackageName());

            String txt = getResources().getString(txtID);
            menuItems.add(txt);
        }
        adapter = new MyAdapter(MainActivity.this, menuItems);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        // Reads the shared list after the adapter was built; row handlers below always read
        // DataHolder again rather than this field.
        usersNear = DataHolder.getInstance().getUsersNear();

        // The same menu1 string serves as both the open and the close accessibility description.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer2,  /* nav drawer image to replace 'Up' caret */
                R.string.menu1,  /* "open drawer" description for accessibility */
                R.string.menu1  /* "close drawer" description for accessibility */
        ) {

            public void onDrawerClosed(View view) {

                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // When the toggle consumes the home button, the drawer is opened or closed here by its
        // current state; the super result is returned in every case.
        if (mDrawerToggle.onOptionsItemSelected(menuItem)) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawers();
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Positions follow menuItems: 0 is the blank row and 9 has no case, so both do
            // nothing.
            switch (position) {
                case 1:
                    Intent i = new Intent(MainActivity.this, MyPerfil_.class);
                    startActivity(i);
                    break;
                case 2:
                    Intent intent = new Intent(MainActivity.this, Messages_.class);
                    startActivity(intent);
                    break;
                case 3:
                    Intent intent1 = new Intent(MainActivity.this, Greetings_.class);
                    startActivity(intent1);
                    break;
                case 4:
                    Intent intent2 = new Intent(MainActivity.this, Settings2_.class);
                    startActivity(intent2);
                    break;
                // Cases 5 and 6 open the same Top100_ screen and differ only in the top flag set
                // on DataHolder before launch.
                case 5:
                    DataHolder.getInstance().setUserList(false);
                    DataHolder.getInstance().setTop(true);
                    Intent intent3 = new Intent(MainActivity.this, Top100_.class);
                    startActivity(intent3);
                    break;
                case 6:
                    DataHolder.getInstance().setUserList(false);

                    DataHolder.getInstance().setTop(false);
                    Intent intent4 = new Intent(MainActivity.this, Top100_.class);
                    startActivity(intent4);
                    break;
                case 7:
                    // The rfc822 type limits the chooser to mail apps; recipient, subject and body
                    // come from string resources.
                    Intent intent5 = new Intent(Intent.ACTION_SEND);
                    intent5.setType("message/rfc822");
                    intent5.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.email6)});
                    intent5.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email1));
                    intent5.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.email3));

                    startActivity(
                            Intent.createChooser(intent5, getResources().getString(R.string.menu7)));
                    break;
                case 8:
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT,
                            getResources().getString(R.string.email_share));
                    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.menu8)));
                    break;
            }
        }
    }

    public void enterPerfil(View v) {
        // The tapped button's parent is the row view, so its list position indexes the shared
        // users list, which must be in the same order as the adapter rows.
        int position = list.getPositionForView((View) v.getParent());
        List<ParseUser> usersNear = DataHolder.getInstance().getUsersNear();
        ParseUser currentVisitUser = usersNear.get(position);
        DataHolder.getInstance().setCurrentVisitUser(currentVisitUser);
        Intent i = new Intent(MainActivity.this, UserPerfil_.class);
        startActivity(i);

    }

    public void like(View v) {
        int position = list.getPositionForView((View) v.getParent());
        // getChildAt takes an index among on-screen children, so the first visible position is
        // subtracted: position 12 with first visible 10 gives child 2.
        View view = list.getChildAt(position - list.getFirstVisiblePosition());
        TextView current = (TextView) view.findViewById(R.id.nearItemSong);
        ImageView like = (ImageView) view.findViewById(R.id.imageView4);
        ImageView dislike = (ImageView) view.findViewById(R.id.imageView5);
        // Rows with no song text cannot be voted on, and a song already in the user's likes is
        // ignored, so each song gets at most one vote.
        if (!current.getText().toString().isEmpty()) {
            String song = current.getText().toString();
            if (!DataHolder.getInstance().containsMyLike(song)) {
                // The stored daily vote count is compared with the limit from DataHolder; at or
                // above it only the alert is shown and nothing is saved.
                if (prefs.likes().get() >= DataHolder.getInstance().getLimit()) {
                    buildAlertMaxVote(song);
                } else {
                    // Both buttons become unclickable so the row cannot send a second vote before
                    // the adapter redraws it.
                    like.setClickable(false);
                    dislike.setClickable(false);
                    like.setBackgroundDrawable(getResources().getDrawable(R.drawable.like_on));
                    ParseObject music = new ParseObject("Like");
                    music.put("type", "like");
                    music.put("song", song);
                    music.saveInBackground();
                    MyLike m = new MyLike(song, "like");
                    DataHolder.getInstance().addMyLikes(m);
                    // Counts toward the daily limit; atualizarNear sets this count back to 0 when
                    // the stored day changes.
                    prefs.likes().put(prefs.likes().get() + 1);
                }
            }
        }
    }

    public void dislike(View v) {
        // Same flow as like, except it stores type "dislike" and highlights the dislike button.
        int position = list.getPositionForView((View) v.getParent());
        View view = list.getChildAt(position-list.getFirstVisiblePosition());
        TextView current=(TextView)view.findViewById(R.id.nearItemSong);
        ImageView like = (ImageView) view.findViewById(R.id.imageView4);
        ImageView dislike=(ImageView)view.findViewById(R.id.imageView5);
        if (!current.getText().toString().isEmpty()) {
            String song = current.getText().toString();
            if (!DataHolder.getInstance().containsMyLike(song)) {
                if (prefs.likes().get() >= DataHolder.getInstance().getLimit()) {
                    buildAlertMaxVote(song);
                } else {
                    dislike.setClickable(false);
                    like.setClickable(false);
                    dislike.setBackgroundDrawable(getResources().getDrawable(R.drawable.dislike_on));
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

    @Override
    public void onBackPressed() {

        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            // The task goes to the background instead of finishing, so the activity and its state
            // stay alive.
            moveTaskToBack(true);
        }
    }


    public void sendChat(View v) throws ParseException {
        //entrar chat usuario desejado
        int position = list.getPositionForView((View) v.getParent());
        List<ParseUser> usersNear = DataHolder.getInstance().getUsersNear();
        final ParseUser user = usersNear.get(position);

        // Two queries cover a chat in either direction between the current user and the row's
        // user.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Chat");
        query.whereEqualTo("sender", parseUser);
        query.whereEqualTo("receiver", user);

        ParseQuery<ParseObject> query2 = ParseQuery.getQuery("Chat");
        query2.whereEqualTo("sender", user);
        query2.whereEqualTo("receiver", parseUser);

        List<ParseQuery<ParseObject>> lista = new ArrayList<>();
        lista.add(query);
        lista.add(query2);

        // Combining them with OR returns chats where either user is sender; include fetches both
        // user objects so their fields can be read in the callback.
        ParseQuery<ParseObject> combinedQuery = ParseQuery.or(lista);
        combinedQuery.include("sender");
        combinedQuery.include("receiver");
        combinedQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                // A failed query opens nothing.
                if (e != null) {
                    return;
                }
                // No chat yet in either direction, so the user is stored as the visit target and
                // the greeting composer opens.
                if (objects.isEmpty()) {

                    DataHolder.getInstance().setCurrentVisitUser(user);
                    Intent createIntent = new Intent(MainActivity.this, CreateGreeting_.class);
                    startActivity(createIntent);
                } else {
                    // Only the first returned chat is used; its status picks the screen, and a
                    // status other than sent, rejected, blocked or accepted opens nothing.
                    ParseObject greeting = objects.get(0);
                    if (greeting.getString("status").equals("sent")) {
                        ParseUser aux;
                        // The current user received a pending greeting: the screen shows the
                        // sender's name with age, the creation time and the greeting text.
                        if (greeting.getParseObject("receiver").getObjectId().equals(parseUser.getObjectId())) {

                            aux = (ParseUser) greeting.getParseObject("sender");

                            String nome = aux.getString("fbName");
                            int age = DataHolder.getInstance().age(aux.getString("fbBirthday"));
                            String name = nome + ", " + age;
                            Date hora = greeting.getCreatedAt();
                            int hours = hora.getHours();
                            int minutes = hora.getMinutes();
                            // Only minutes are zero-padded, so 9:05 shows as "9:05".
                            String hour = hours + ":" + (minutes < 10 ? "0" + minutes : "" + minutes);

                            String texto = (String) greeting.get("greeting");
                            Message m = new Message(aux, name, hour, texto);
                            DataHolder.getInstance().setCurrentMessage(m);
                            DataHolder.getInstance().setCurrentGreeting(greeting);
                            Intent gree = new Intent(MainActivity.this, Greeting_.class);
                            startActivity(gree);
                        } else {
                            // The current user sent the pending greeting; the object is saved
                            // unchanged and Chat_ opens when the save ends, whether or not it
                            // failed.
                            DataHolder.getInstance().setCurrentGreeting(greeting);
                            greeting.saveInBackground(new SaveCallback() {
                                public void done(ParseException e) {
                                    Intent i = new Intent(MainActivity.this, Chat_.class);
                                    startActivity(i);
                                }
                            });
                        }
                    } else if (greeting.getString("status").equals("rejected") || greeting.getString("status").equals("blocked")) {

                        ParseUser aux;
                        // Tapping chat on a rejected or blocked greeting the current user received
                        // flips it to accepted. Chat opens only after the save succeeds.
                        if (greeting.getParseObject("receiver").getObjectId().equals(parseUser.getObjectId())) {

                            DataHolder.getInstance().setCurrentGreeting(greeting);
                            greeting.put("status", "accepted");
                            greeting.saveInBackground(new SaveCallback() {
                                public void done(ParseException e) {
                                    if (e != null) {
                                        return;
                                    }
                                    Intent i = new Intent(MainActivity.this, Chat_.class);
                                    startActivity(i);
                                }
                            });
                        } else {
                            // The current user's own greeting was rejected or blocked, so only an
                            // alert naming the receiver is shown.
                            aux = (ParseUser) greeting.getParseObject("receiver");
                            String nome = aux.getString("fbName");
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.AlertDialogCustom));
                            builder.setMessage(getResources().getString(R.string.alert_sent) + " " + nome)
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            final AlertDialog alert = builder.create();
                            alert.setCanceledOnTouchOutside(true);

                            alert.show();
                        }

                    } else if (greeting.getString("status").equals("accepted")) {
                        // An accepted chat opens directly without any save.
                        DataHolder.getInstance().setCurrentGreeting(greeting);
                        Intent i = new Intent(MainActivity.this, Chat_.class);
                        startActivity(i);
                    }
                }
            }
        });

    }

    public void shareFacebook(View v) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.tormetra.spicymusic&hl=pt_BR"))
                .build();

        ShareDialog.show(this, content);
    }

    public void shareTwitter(View v) {
        String message = getResources().getString(R.string.email_share);
        try
        {
            Intent share = new Intent(Intent.ACTION_SEND);
            // Targets the app's post activity by explicit class; if it is not installed,
            // startActivity throws and the catch opens the web compose page instead.
            share.setClassName("com.twitter.android", "com.twitter.android.PostActivity");
            share.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(share);
        }
        catch(Exception e)
        {
            //if the Twitter app is not installed, start browser
            Intent i = new Intent();
            i.putExtra(Intent.EXTRA_TEXT, message);
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://mobile.twitter.com/compose/tweet"));

            startActivity(i);
        }

    }

    public void atualizarNear(final boolean isPaginate) {

        // The overlay stays visible until the users query ends or the location step finds nothing
        // to query with.
        sliderLoading.setVisibility(View.VISIBLE);


        // When today's yyyyMMdd string differs from the stored one, the daily vote count goes back
        // to 0 and the new day is stored.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String dia = sdf.format(new Date());
        if (!prefs.date().get().equals(dia)) {
            prefs.likes().put(0);
            prefs.date().put(dia);
        }

        // Asks for a fine, high-power fix with a 15000 ms timeout; altitude and bearing are not
        // needed.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        ParseGeoPoint.getCurrentLocationInBackground(15000, criteria, new LocationCallback() {
            @Override
            public void done(ParseGeoPoint geoPoint, ParseException e) {
                // Raised before the query on every callback, even on failure: a refresh goes from
                // 0 to 1 with skip 0 and is reset to 0 on success, then scroll loads use page 1
                // and page 2, which give skips of 30 and 60.
                page++;
                // On devices whose build fingerprint starts with "generic", a fixed point is saved
                // and queried instead of the real fix.
                if (Build.FINGERPRINT.startsWith("generic")) {
                    ParseUser parseUser = ParseUser.getCurrentUser();

                    // Asynchronous Call
                    ParseGeoPoint point = new ParseGeoPoint(-23, -46);
                    parseUser.put("location", point);
                    parseUser.saveInBackground();

                    nearUsers(point, isPaginate);
                } else {
                    if (e == null) {
                        ParseUser parseUser = ParseUser.getCurrentUser();

                        // Asynchronous Call
                        parseUser.put("location", geoPoint);
                        parseUser.saveInBackground();

                        nearUsers(geoPoint, isPaginate);

                    } else if (parseUser.get("location") != null) {
                        nearUsers((ParseGeoPoint) parseUser.get("location"), isPaginate);
                    } else {
                        e.printStackTrace();
                        sliderLoading.setVisibility(View.GONE);
                    }
                }
                // The pull-to-refresh spinner stops in every branch. sliderLoading is hidden when
                // the users query ends, or here when there is no location to query with.
                swipeLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Clears paging and the shared list from outside the activity; the next paged request then
     * counts from 1.
     */
    public static void resetList() {
        page = 0;
        DataHolder.getInstance().setUsersNear(new ArrayList<ParseUser>());
    }

    /**
     * False until the count query has answered, because totalUsers starts at 0.
     */
    public boolean hasMore() {
        return totalUsers > adapter2.getCount();
    }

    public void nearUsers(ParseGeoPoint geoPoint, final boolean isPaginate) {
        // Two separate queries with the same filters are built, since one gets a limit and skip
        // for paging while the other counts every match.
        ParseQuery<ParseUser> queryPagination = getParseUserParseQuery(geoPoint);
        ParseQuery<ParseUser> queryCount = getParseUserParseQuery(geoPoint);
        queryCount.countInBackground(new CountCallback() {
            @Override
            public void done(int i, ParseException e) {
                totalUsers = i;
            }
        });
        queryPagination.setLimit(DISPLAY_LIMIT);
        // Paged loads skip page times 30 rows; a refresh always starts at row 0 whatever page
        // holds.
        queryPagination.setSkip((isPaginate ? page : 0) * DISPLAY_LIMIT);

        queryPagination.findInBackground(new FindCallback<ParseUser>() {
            public void done(List<ParseUser> objects, ParseException e) {
                if (e == null) {
                    Log.i("SCROLL", "page=" + page);
                    // Paged results are appended to the shared list, which is created if
                    // DataHolder has none yet.
                    if (isPaginate) {
                        List<ParseUser> listUser = DataHolder.getInstance().getUsersNear();
                        if (listUser == null) {
                            listUser = new ArrayList<ParseUser>();
                        }

                        listUser.addAll(objects);
                        DataHolder.getInstance().setUsersNear(listUser);
                    } else {
                        // A refresh replaces the list with the first page and resets paging.
                        page = 0;
                        DataHolder.getInstance().setUsersNear(objects);
                    }

                    // Whether paged or not, the adapter is refreshed only after DataHolder holds
                    // the new list.
                    adapter2.atualiza();

                    sliderLoading.setVisibility(View.GONE);
                } else {
                    e.printStackTrace();
                    sliderLoading.setVisibility(View.GONE);
                }
            }
        });
    }

    @NonNull
    private ParseQuery<ParseUser> getParseUserParseQuery(ParseGeoPoint geoPoint) {
        // Every filter comes from the saved preferences, and the current user is always excluded.
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereNotEqualTo("objectId", parseUser.getObjectId());
        // Gender is filtered only when exactly one of the women and men options is on; both on or
        // both off add no gender condition.
        if (!prefs.women().get() && prefs.men().get())
            query.whereEqualTo("fbGender", "male");
        if (prefs.women().get() && !prefs.men().get())
            query.whereEqualTo("fbGender", "female");
        if (prefs.km().get()) {
            // In km mode the stored distance is multiplied by 1.6 before the kilometre query, so
            // 10 gives 16 km; otherwise the stored value is used as miles unchanged.
            query.whereWithinKilometers("location", geoPoint, prefs.distancia().get() * 1.6);
        } else {
            query.whereWithinMiles("location", geoPoint, prefs.distancia().get());
        }
        // The minimum age preference is an offset from 18, so 0 means 18 and 5 means 23.
        query.whereGreaterThanOrEqualTo("fbAge", prefs.minAge().get() + 18);
        // A max age of 0 means no upper bound; other values are mapped through
        // DataHolder.myIntArrayItem before use.
        if (prefs.maxAge().get() != 0)
            query.whereLessThanOrEqualTo("fbAge", DataHolder.getInstance().myIntArrayItem(prefs.maxAge().get()));
        return query;
    }

    @Override
    protected void onStop() {
        // The refresh every 3 minutes stops in the background and starts again on return.
        handler.removeCallbacks(runnable);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Restarts the timed refresh removed in onStop; the first run comes 180000 ms later, and
        // onResume already refreshes right away.
        handler.postDelayed(runnable, 180000);
    }

    @Override
    protected void onResume() {
        // Every return to the screen starts a full refresh with the spinner shown.
        swipeLayout.setRefreshing(true);
        atualizarNear(false);
        if (DataHolder.getInstance().isAbreMenu()) {
            // When the open-menu flag is set, a second full refresh is started after opening the
            // drawer.
            mDrawerLayout.openDrawer(Gravity.LEFT);
            swipeLayout.setRefreshing(true);
            atualizarNear(false);
        }
        // Keeps DataHolder's km flag in step with the preference, which a settings screen may have
        // changed.
        DataHolder.getInstance().setSettings_km(prefs.km().get());
        super.onResume();
    }

    /**
     * Shows the song name with a button labelled by the vote-limit string; the dialog can be
     * dismissed by back, by touching outside or by the button.
     */
    private void buildAlertMaxVote(String musica) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setMessage(musica)
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.voteLimit), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();

                    }
                });
        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Lets other code clear or set the page-loading flag that guards new page requests in
     * onScroll.
     */
    public void setIsLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }
}
