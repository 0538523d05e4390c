/*
 * Shows one received greeting, with the sender's name, text and oldest profile photo, and lets the
 * receiver ignore it, answer it or open the sender's profile. The Message and the Chat ParseObject
 * come from DataHolder, where the inbox list stored them as a pair. Ignoring saves status
 * "rejected" and removes the local entry, and talking saves status "accepted" and opens the chat
 * screen. Back, Up, ignore and an empty entry all finish this screen and open MainActivity_ when
 * DataHolder reports that the main screen has not been started.
 */
package com.tormetra.spicymusic.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.tormetra.spicymusic.DataHolder;
import com.tormetra.spicymusic.R;
import com.tormetra.spicymusic.utils.Message;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.SaveCallback;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_greeting)
public class Greeting extends AppCompatActivity {

    /**
     * Looked up with findViewById in afterViews instead of being injected like the TextViews.
     */
    ParseImageView imageView;
    Message entry;
    /**
     * greeting is the Chat row whose status ignore and talk change.
     */
    ParseObject message, greeting;

    @ViewById(R.id.greetingName)
    TextView tv1;
    @ViewById(R.id.greetingText)
    TextView tv2;

    @AfterViews
    public void afterViews() {
        getSupportActionBar().setIcon(R.drawable.spicy_music);
        imageView = (ParseImageView) findViewById(R.id.greetingImg);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#da392d")));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The inbox click handler sets these two together, from the same list position.
        entry = DataHolder.getInstance().getCurrentMessage();
        greeting = DataHolder.getInstance().getCurrentGreeting();

        //check se veio de notificacao sem abrir
        if (entry == null) {
            // If the main screen is already running, finishing returns to it. Otherwise
            // MainActivity_ is started so the user does not leave the app.
            if (DataHolder.getInstance().isMainStarted()) {
                this.finish();
            } else {
                this.finish();
                Intent i = new Intent(this, MainActivity_.class);
                startActivity(i);
            }
            return;
        }
        
        // The photo shown belongs to the greeting's sender, which is the user held in the Message
        // entry.
        ParseRelation<ParseObject> relation = entry.getUser().getRelation("ProfilePhoto");
        // generate a query based on that relation
        ParseQuery<ParseObject> query = relation.getQuery();
        query.addAscendingOrder("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> result, ParseException e) {
                // Results is a list of server side post objects
                // No profile photo found: the image stays as it is
                if (result == null || result.isEmpty()) {
                    return;
                }
                // Because of the ascending createdAt order, index 0 is the oldest ProfilePhoto.
                final ParseFile image = result.get(0).getParseFile("imageFile");

                imageView.setParseFile(image);
                imageView.loadInBackground(new GetDataCallback() {

                    @Override
                    public void done(byte[] bytes, ParseException e) {
                        //Aqui retorna quando a imagem finaliza de downloadar.
                    }
                });

            }
        });



        tv1.setText(entry.getName());
        tv2.setText(entry.getText());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                if (DataHolder.getInstance().isMainStarted()) {
                    this.finish();
                } else {
                    this.finish();
                    Intent i = new Intent(this, MainActivity_.class);
                    startActivity(i);
                }
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * If the save fails, nothing changes on screen and the button can be pressed again.
     */
    public void ignore(View view) {

        // Once the status is not "sent", the Chat drops out of the Greetings inbox query. The
        // local entry is removed only after the save succeeds.
        greeting.put("status", "rejected");
        greeting.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    return;
                }
                // Removes only the local copy held by DataHolder, so the Greetings list no longer
                // shows it when it is next refreshed.
                DataHolder.getInstance().deleteMessage(entry);

                if (DataHolder.getInstance().isMainStarted()) {
                    Greeting.this.finish();
                } else {
                    Greeting.this.finish();
                    Intent i = new Intent(Greeting.this, MainActivity_.class);
                    startActivity(i);
                }
            }
        });


    }

    /**
     * Stores the sender as the visited user, which is the DataHolder slot that profile screens
     * read.
     */
    public void visitPerfil(View view) {

        DataHolder.getInstance().setCurrentVisitUser(entry.getUser());
        Intent i = new Intent(this, UserPerfil_.class);
        startActivity(i);
    }

    /**
     * Unlike ignore, this does not remove the local entry. A failed save leaves the screen open.
     */
    public void talk(View view) {

        // "accepted" keeps the Chat out of the inbox. The chat screen opens only after the save
        // succeeds.
        greeting.put("status", "accepted");
        greeting.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    return;
                }
                Greeting.this.finish();
                Intent i = new Intent(Greeting.this, Chat_.class);
                startActivity(i);
            }
        });


    }

    /**
     * Uses the same rule as Up: finish, and start MainActivity_ only when the main screen is not
     * already running.
     */
    @Override
    public void onBackPressed() {
        if (DataHolder.getInstance().isMainStarted()) {
            this.finish();
        } else {
            this.finish();
            Intent i = new Intent(this, MainActivity_.class);
            startActivity(i);
        }
    }

}
