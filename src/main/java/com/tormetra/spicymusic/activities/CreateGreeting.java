/*
 * Shows the profile of the user being visited and lets the signed-in user send that user a first
 * greeting. afterViews fills in the name, age, location and oldest profile photo, then wires the
 * keyboard Done action to the no-argument sendGreeting. Each send builds a Chat with status "sent"
 * and a linked Message, saves the Message and then the Chat, pushes a notification to the
 * receiver's devices and closes the screen. The send button's clickable flag is shared state: it
 * blocks a second send while one is running and is turned back on when a save fails.
 */
package com.tormetra.spicymusic.activities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.tormetra.spicymusic.DataHolder;
import com.tormetra.spicymusic.R;
import com.tormetra.spicymusic.views.EditCustom;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_create_greeting)
public class CreateGreeting extends AppCompatActivity {

    @ViewById
    protected TextView name,location;
    @ViewById(R.id.editText)
    protected EditCustom et;
    @ViewById(R.id.greetingImg)
    protected ParseImageView imageView;
    @ViewById
    protected Button greetingSend;
    /**
     * parseUser is the signed-in sender. user is the visited profile, which becomes the Chat
     * receiver.
     */
    ParseUser parseUser;
    ParseObject user;
    /**
     * Hold the objects of the send in progress so the nested save callbacks can reach them. Each
     * new send replaces both.
     */
    ParseObject greeting,message;

    @AfterViews
    public void afterViews(){
        //ACTION BAR
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#da392d")));
        getSupportActionBar().setIcon(R.drawable.spicy_music);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The visited user must already be stored in DataHolder before this screen opens, because
        // every field below is read from it.
        user = DataHolder.getInstance().getCurrentVisitUser();
        parseUser = ParseUser.getCurrentUser();
        DataHolder.getInstance().setAbreMenu(false);

        String dados = user.getString("fbName");
        int age= DataHolder.getInstance().age(user.getString("fbBirthday"));
        // The label is the fbName, a comma, the value DataHolder.age returns for fbBirthday, and a
        // trailing space. For example, an age of 25 gives "name, 25 ".
        name.setText(dados+", "+age+" ");
        et.setHint(getResources().getString(R.string.messageHint));
        dados = user.getString("fbLocation");
        location.setText(dados);

        ParseRelation<ParseObject> relation = user.getRelation("ProfilePhoto");
        // generate a query based on that relation
        ParseQuery<ParseObject> query = relation.getQuery();
        // Ascending createdAt puts the oldest ProfilePhoto first, so get(0) below picks the
        // earliest upload.
        query.addAscendingOrder("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> result, ParseException e) {
                // Results is a list of server side post objects
                // No profile photo found: the image stays as it is
                if (result == null || result.isEmpty()) {
                    return;
                }
                final ParseFile image = result.get(0).getParseFile("imageFile");

                imageView.setParseFile(image);
                // The callback is empty. The view shows the image once loadInBackground has
                // fetched it.
                imageView.loadInBackground(new GetDataCallback() {

                    @Override
                    public void done(byte[] bytes, ParseException e) {
                        //Aqui retorna quando a imagem finaliza de downloadar.
                    }
                });

            }
        });

        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done sends only when the text is not empty and no send is running. Returning
                // true consumes the action. Returning false leaves the default editor handling in
                // place.
                if (actionId == EditorInfo.IME_ACTION_DONE && !et.getText().toString().equals("") && greetingSend.isClickable()) {

                    sendGreeting();
                    // Runs after the send has only started. The keyboard closes while the saves
                    // are still pending.
                    hideKeyboard(v);

                    return true;
                }
                return false;
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // Closes this screen and returns to whatever activity is below it in the back
                // stack.
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a View, so it can be bound as a click handler. It runs the same save chain as
     * sendGreeting() but does not set lastMessage on the Chat. An empty field does nothing, while
     * a single space counts as text and is sent.
     */
    public void sendGreeting(View view){
        if(!et.getText().toString().equals("")) {

            // Status "sent" is the value the Greetings inbox query matches for the receiver.
            greeting = new ParseObject("Chat");
            greeting.put("status", "sent");
            greeting.put("greeting", et.getText().toString());
            greeting.put("receiver", user);
            greeting.put("sender", parseUser);


            message = new ParseObject("Message");
            message.put("author", parseUser);
            message.put("text", et.getText().toString());

            // Links the Message to the Chat while both are still unsaved. The link is added again
            // after the Message is saved.
            ParseRelation<ParseObject> relation = greeting.getRelation("Messages");
            relation.add(message);

            // Stops another tap from starting a second save chain while one is running. The
            // activity finishes at the end of the chain; a failed save re-enables the button.
            greetingSend.setClickable(false);

            // Saves in order: the Message first, then the Chat that points to it, then the push.
            // Each step starts only after the previous save succeeds.
            message.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        greetingSend.setClickable(true);
                        return;
                    }

                    // Adds the Message again now that its save has finished, before the Chat
                    // itself is saved.
                    ParseRelation<ParseObject> relation = greeting.getRelation("Messages");
                    relation.add(message);
                    greeting.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                greetingSend.setClickable(true);
                                return;
                            }

                            // Only installations whose userId equals the receiver's objectId get
                            // the push.
                            ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
                            // Restrict recipient devices
                            pushQuery.whereEqualTo("userId", user.getObjectId());
                            // Send push notification to query
                            ParsePush push = new ParsePush();
                            push.setQuery(pushQuery); // Set our Installation query
                            JSONObject jo = new JSONObject();
                            try {
                                // The payload carries the new Chat's objectId under "greeting",
                                // and an alert made of the sender's fbName, a space and the
                                // push_greeting string.
                                jo.put("greeting", greeting.getObjectId());

                                String dados = parseUser.getString("fbName");
                                dados = dados + " " + getResources().getString(R.string.push_greeting);
                                jo.put("alert", dados);

                                jo.put("sound", "default");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            push.setData(jo);
                            push.sendInBackground();

                            // Finishes without waiting for the push result. The button stays
                            // unclickable because the screen is closing.
                            finish();

                        }
                    });


                }
            });
        }
    }


    /**
     * Called by the keyboard Done action. It runs the same chain as sendGreeting(View) and also
     * writes lastMessage on the Chat before saving it.
     */
    public void sendGreeting(){
        if(!et.getText().toString().equals("")) {

            greeting = new ParseObject("Chat");
            greeting.put("status", "sent");
            greeting.put("greeting", et.getText().toString());
            greeting.put("receiver", user);
            greeting.put("sender", parseUser);

            message = new ParseObject("Message");
            message.put("author", parseUser);
            message.put("text", et.getText().toString());

            ParseRelation<ParseObject> relation = greeting.getRelation("Messages");
            relation.add(message);

            // The Done handler checks this flag before it calls here, so turning it off also
            // blocks keyboard sends until a save fails.
            greetingSend.setClickable(false);

            message.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        greetingSend.setClickable(true);
                        return;
                    }

                    ParseRelation<ParseObject> relation = greeting.getRelation("Messages");
                    relation.add(message);
                    // Reads the field's text when the Message save completes, not when the send
                    // started.
                    greeting.put("lastMessage", et.getText().toString());
                    greeting.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                greetingSend.setClickable(true);
                                return;
                            }

                            ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
                            // Restrict recipient devices
                            pushQuery.whereEqualTo("userId", user.getObjectId());
                            // Send push notification to query
                            ParsePush push = new ParsePush();
                            push.setQuery(pushQuery); // Set our Installation query
                            JSONObject jo = new JSONObject();
                            try {
                                jo.put("greeting", greeting.getObjectId());

                                String dados = parseUser.getString("fbName");
                                dados = dados + " " + getResources().getString(R.string.push_greeting);
                                jo.put("alert", dados);

                                jo.put("sound", "default");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            push.setData(jo);
                            push.sendInBackground();

                            finish();

                        }
                    });


                }
            });
        }
    }

    /**
     * HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
     */
    protected void hideKeyboard(View v) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    }
}
