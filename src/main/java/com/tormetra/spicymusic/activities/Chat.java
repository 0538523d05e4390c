/*
 * Shows one chat between the logged-in user and the other party, taken from DataHolder's current
 * greeting, and keeps it in step with Parse. afterViews resolves the partner, loads their earliest
 * profile photo into DataHolder, sets up the list adapter, loads messages and starts a poll that
 * calls getChat every 15 seconds until onDestroy. getChat refetches the newest 200 messages only
 * when the server count differs from the local list, and rebuilds the list oldest first. sendChat
 * saves a new message, links it to the chat with its text as lastMessage, pushes a notification to
 * the partner and reloads. The chat, message list and adapter are static so the static getChat can
 * reach them.
 */
package com.tormetra.spicymusic.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.tormetra.spicymusic.DataHolder;
import com.tormetra.spicymusic.R;
import com.tormetra.spicymusic.adapter.MyAdapter5;
import com.tormetra.spicymusic.utils.ChatMessage;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_chat)
public class Chat extends AppCompatActivity {
    ParseUser user;
    ParseObject message;
    ParseUser chatUser;
    /**
     * Static and shared with getChat; each afterViews replaces it with the current greeting.
     */
    static ParseObject chat;
    String newMessage;

    /**
     * Static together with adapter so getChat can refill the list and notify the adapter; each
     * afterViews recreates it.
     */
    static ArrayList<ChatMessage> messageItems;
    static MyAdapter5 adapter;

    @ViewById
    EditText text;

    @ViewById
    ListView list;
    /**
     * Screen width in pixels, handed to the adapter together with the display density.
     */
    int width;

    View view;

    /**
     * Created while the activity is built on the main thread, so the runnable and its getChat
     * calls start on the UI thread.
     */
    private Handler handler = new Handler();

    // Define the code block to be executed
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Repeat this the same runnable code block again another 15 seconds
            getChat();
            // Reschedules itself, so one post keeps the poll running until onDestroy removes it.
            handler.postDelayed(this, 15000);
        }
    };

    /**
     * Runs after AndroidAnnotations has injected text and list, so both views can be used here.
     */
    @AfterViews
    public void afterViews(){
        messageItems = new ArrayList<>();

        // Marks a chat as open; the block, denounce, up and back paths clear it again.
        DataHolder.getInstance().setChatOpen(true);


        user = ParseUser.getCurrentUser();
        chat = DataHolder.getInstance().getCurrentGreeting();

        if(chat != null) {
            // The partner is whichever of sender and receiver is not the logged-in user.
            if (user.getObjectId().equals(chat.getParseObject("sender").getObjectId())) {
                chatUser = (ParseUser) chat.getParseObject("receiver");
            } else {
                chatUser = (ParseUser) chat.getParseObject("sender");
            }

            DataHolder.getInstance().setCurrentChattUser(chatUser);
        }else{
            Intent i = new Intent(Chat.this, Messages_.class);
            startActivity(i);
            Chat.this.finish();
        }
        // When chat is null, chatUser was never set, so this check also covers that case and
        // returns before any view setup.
        if(chatUser == null){
            Intent i = new Intent(Chat.this, Messages_.class);
            startActivity(i);
            Chat.this.finish();
            return;
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        // Display.getSize needs API 13; older devices fall back to getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth();
        }


        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;

        ParseRelation<ParseObject> relation = chatUser.getRelation("ProfilePhoto");
        ParseQuery<ParseObject> query = relation.getQuery();
        // Ascending createdAt makes getFirst return the earliest photo.
        query.addAscendingOrder("createdAt");
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                // No profile photo found
                if (parseObject == null) {
                    return;
                }
                // The file bytes are read inside the callback; if the read fails the error is
                // logged and userPic keeps its old value.
                ParseFile imageFile = parseObject.getParseFile("imageFile");
                try {
                    byte[] file = imageFile.getData();
                    Bitmap image = BitmapFactory.decodeByteArray(file , 0, file.length);

                    DataHolder.getInstance().setUserPic(image);


                } catch (ParseException e1) {
                    e1.printStackTrace();
                }

            }
        });

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#da392d")));

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setTitle(chatUser.getString("fbName"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        adapter = new MyAdapter5(chatUser, this, messageItems, width, density);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                hideKeyboard(arg1);
            }
        });

        // Loads once now so the first messages don't wait for the 15-second delay.
        getChat(); // load data from server
        // Start the initial runnable task by posting through the handler
        handler.postDelayed(runnable, 15000);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.action_block:
                // Blocking only changes the chat status. The screen closes after the save, whether
                // or not it succeeded, and no chat counts as open any more.
                chat.put("status", "blocked");
                chat.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        DataHolder.getInstance().setChatOpen(false);
                        Chat.this.finish();
                    }
                });
                break;
            case R.id.action_denounce:
                // Denouncing also blocks the chat. Then, whatever the save result, it opens an
                // email chooser whose subject ends with the partner's objectId and closes the
                // screen.
                chat.put("status", "blocked");
                chat.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        Intent i2 = new Intent(Intent.ACTION_SEND);
                        i2.setType("message/rfc822");
                        i2.putExtra(Intent.EXTRA_EMAIL,
                                new String[]{getResources().getString(R.string.email2)});
                        i2.putExtra(Intent.EXTRA_SUBJECT,
                                getResources().getString(R.string.email1)+" : "
                                        +getResources().getString(R.string.denounce)
                                        +" "+chatUser.getObjectId());
                        i2.putExtra(Intent.EXTRA_TEXT,
                                getResources().getString(R.string.email4));
                        startActivity(Intent.createChooser(i2,
                                getResources().getString(R.string.denounce)));
                        DataHolder.getInstance().setChatOpen(false);
                        Chat.this.finish();
                    }
                });

                break;
            // Up finishes when the main screen is open and otherwise starts MainActivity_;
            // returning true skips the default handling.
            case android.R.id.home:
                DataHolder.getInstance().setChatOpen(false);
                if(DataHolder.getInstance().isMainOpen()){
                    Chat.this.finish();
                }else{
                    Intent i = new Intent(Chat.this, MainActivity_.class);
                    startActivity(i);
                }

                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    public static void getChat(){

        // Needs chat set by afterViews; reads only the Messages relation, newest first, capped at
        // 200.
        ParseRelation<ParseObject> relation = chat.getRelation("Messages");
        final ParseQuery<ParseObject> query = relation.getQuery();
        query.addDescendingOrder("createdAt");
        query.setLimit(200);



        query.countInBackground(new CountCallback() {
            @Override
            public void done(int i, ParseException e) {
                // A failed count is logged and the list is left as it is.
                if (e == null) {
                    // The full fetch, with author included, runs only when the server count
                    // differs from the number of messages held locally.
                    if(i != messageItems.size()){
                        query.include("author");
                        query.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> objects, ParseException e) {
                                if (e == null) {
                                    // Rebuilt from scratch on each fetch, so the list matches the
                                    // latest page from the server.
                                    messageItems.clear();

                                    for (int i = 0; i < objects.size(); i++) {

                                        Date hora = objects.get(i).getCreatedAt();
                                        Calendar horaC = Calendar.getInstance();
                                        horaC.setTime(hora);
                                        int a = horaC.get(Calendar.HOUR_OF_DAY);
                                        int b = horaC.get(Calendar.MINUTE);

                                        String hour;
                                        // Only minutes are padded: hour 9 and minute 5 give
                                        // "9:05", and hour 14 and minute 30 give "14:30".
                                        if (b < 10) {
                                            String b2 = "0" + b;
                                            hour = a + ":" + b2;
                                        } else {
                                            hour = a + ":" + b;
                                        }

                                        int c = horaC.get(Calendar.DAY_OF_MONTH);
                                        // Calendar months count from 0, so +1 gives the usual
                                        // month number.
                                        int d = horaC.get(Calendar.MONTH) + 1;

                                        String author = objects.get(i).getParseObject("author").getObjectId();
                                        String text = objects.get(i).getString("text");

                                        ChatMessage chatMessage = new ChatMessage(c, d, hour, author, text);

                                        messageItems.add(chatMessage);


                                    }

                                    // The query returned newest first; reversing puts the oldest
                                    // at the top and the newest at the bottom.
                                    Collections.reverse(messageItems);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    public void sendChat(View view){
        // Surrounding whitespace is trimmed, so a blank entry sends nothing.
        newMessage = text.getText().toString().trim();
        Log.d("EMOJI",""+newMessage);
        if(newMessage.length()>0){
            hideKeyboard(view);
            text.setText("");

            message = new ParseObject("Message");
            message.put("author", user);
            message.put("text", newMessage);

            // Added before the message is saved, so the failure branch below can revert it.
            ParseRelation<ParseObject> relation = chat.getRelation("Messages");
            relation.add(message);

            message.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // Not stored: the message leaves the chat's relation and its text goes back
                    // to the field to be sent again.
                    if (e != null) {
                        chat.revert("Messages");
                        text.setText(newMessage);
                        return;
                    }

                    // After a successful message save, the message is added to the relation again
                    // and the chat stores the text as lastMessage.
                    ParseRelation<ParseObject> relation = chat.getRelation("Messages");
                    relation.add(message);
                    chat.put("lastMessage", newMessage);
                    chat.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                return;
                            }
                            // The push targets installations whose userId matches the partner, and
                            // runs only after the chat save succeeds.
                            ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
                            pushQuery.whereEqualTo("userId", chatUser.getObjectId());

                            ParsePush push = new ParsePush();
                            push.setQuery(pushQuery);

                            // The payload carries the chat's objectId, an alert of the sender's
                            // fbName and the text, and the default sound; a JSON error is only
                            // logged and the push still goes out.
                            JSONObject data = new JSONObject();
                            try {
                                data.put("chat", chat.getObjectId());
                                String a = user.getString("fbName")+": "+newMessage;
                                data.put("alert", a);
                                data.put("sound", "default");
                            }catch (JSONException exception){
                                exception.printStackTrace();
                            }

                            push.setData(data);
                            push.sendInBackground();

                            // Reloads so the sent message appears without waiting for the next
                            // poll.
                            getChat();
                        }
                    });
                }
            });
        }
    }

    protected void hideKeyboard(View view)
    {
        InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED on screen.
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onDestroy() {
        // The poll stops with the screen.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Restores the logged-in user if it is not set, since sendChat stores it as the author.
        if(user == null) {
            user = ParseUser.getCurrentUser();
        }
        super.onResume();
    }

    public void enterPerfil(View v){

        // Sets the visited user to the chat partner before opening the profile screen.
        DataHolder.getInstance().setCurrentVisitUser(chatUser);
        Intent i = new Intent(Chat.this, UserPerfil_.class);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // Same rule as the up button: go back normally when the main screen is open, otherwise
        // start MainActivity_.
        DataHolder.getInstance().setChatOpen(false);
        if(DataHolder.getInstance().isMainOpen()){
            super.onBackPressed();
        }else{
            Intent i = new Intent(Chat.this, MainActivity_.class);
            startActivity(i);
        }
    }
}
